/* Stand-in for Google Play services: the settings check answers 0 when the requests' providers are on, else 6 with a resolution
 * that opens the location settings screen. */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class SettingsApi {
    public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client,
                                                                       LocationSettingsRequest request) {
        Context context = client.getContext();
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        for (LocationRequest r : request.requests) {
            // Checks only whether each request's provider is enabled and stops at the first one
            // that is off; the library resolves with its own dialog, not the system settings
            // screen.
            if (!manager.isProviderEnabled(r.provider())) {
                PendingIntent resolution = PendingIntent.getActivity(context, 0,
                        new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_UPDATE_CURRENT);
                return new PendingResult<>(new LocationSettingsResult(
                        new Status(CommonStatusCodes.RESOLUTION_REQUIRED, resolution)));
            }
        }
        return new PendingResult<>(new LocationSettingsResult(new Status(0, null)));
    }
}
