/* Stand-in for Google Play services: available when the package com.google.android.gms is installed on the device. */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

public class GoogleApiAvailability {
    static final String PACKAGE = "com.google.android.gms";
    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        try {
            // Only checks that the package is installed, unlike Google Play services, which also
            // checks its version and whether it is enabled, and can answer other codes.
            context.getPackageManager().getPackageInfo(PACKAGE, 0);
            return ConnectionResult.SUCCESS;
        } catch (PackageManager.NameNotFoundException e) {
            return ConnectionResult.SERVICE_MISSING;
        }
    }

    public boolean isUserResolvableError(int errorCode) {
        return errorCode == ConnectionResult.SERVICE_MISSING;
    }

    /** A dialog whose button opens the store page of Google Play services for a result. */
    public Dialog getErrorDialog(final Activity activity, int errorCode, final int requestCode) {
        // Ignores errorCode and always builds a dialog, unlike the library, which gives null for
        // an error the user can't resolve.
        return new AlertDialog.Builder(activity)
                .setTitle("Get Google Play services")
                .setMessage("This app needs Google Play services, which your phone lacks.")
                .setPositiveButton("Get Google Play services", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivityForResult(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + PACKAGE)), requestCode);
                    }
                })
                .create();
    }
}
