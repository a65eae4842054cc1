/*
 * Restarts LocationService whenever this receiver fires, but only if the LocationService
 * preference says tracking was left on; MainActivity writes that flag and the service clears it
 * when its connection fails.
 */
package eu.fenlelor.thetracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class AutoStart extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences prefs = context.getSharedPreferences("MyPrefTheTracker", Context.MODE_PRIVATE);
        boolean is_running = prefs.getBoolean("LocationService", false);

        if (is_running) {
            Intent serviceIntent = new Intent(context, LocationService.class);
            context.startService(serviceIntent);
        }
    }
}
