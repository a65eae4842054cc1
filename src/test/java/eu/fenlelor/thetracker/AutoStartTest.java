/*
 * Checks the boot receiver against the persisted tracking flag. The first boot, with no flag
 * stored, starts nothing. Once LocationService is true in the preferences, a second boot makes the
 * app request LocationService, which startRequestedService verifies and starts.
 */
package eu.fenlelor.thetracker;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** At boot the service starts only when tracking was on. */
public class AutoStartTest extends AppTestBase {
    @Test
    public void bootStartsTheServiceOnlyWhenTheFlagIsSet() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());

        prefs.edit().putBoolean("LocationService", true).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        startRequestedService();
    }
}
