/*
 * Shows the tracking toggle and a status message, starts and stops LocationService, and acts on
 * the service's numeric codes. The service reports through local broadcasts to statusReceiver,
 * which is registered in onResume and unregistered in onPause, so codes sent while the activity is
 * paused are lost. The codes lead to asking for the phone-state or location permission, to a Play
 * services availability check, or to a UI refresh, and granted permissions come back through
 * setTracking. The LocationService, IMEI and IsRegisteredIMEI values live in the same preference
 * file the service uses. A location-settings Status in the launching intent is resolved in
 * onResume, and its result arrives in onActivityResult.
 */
package eu.fenlelor.thetracker;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

public class MainActivity extends AppCompatActivity {
    /**
     * Bound in onCreate. updateUi sets its checked state from the LocationService flag, and
     * startLocation reads it after a tap.
     */
    public ToggleButton locationToggle;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    /**
     * Holds this activity so the dialog listeners, where this is the listener, can reach it for
     * requestPermissions and getPackageName.
     */
    Context context;
    /**
     * Prefixed IMEI read from the preference cache; shown in messages and copied to the clipboard.
     */
    public String imei;
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // receive message from service
            int result = -1;
            Status status = null;
            if (intent.getAction().equalsIgnoreCase("msgLbmErrorCode")) {
                result = intent.getIntExtra("keyErrorCodeServiceToMain", -1);
            }
            if (intent.getAction().equalsIgnoreCase("msgLbmStatus")) {
                status = intent.getParcelableExtra("keyErrorCodeServiceToMain");

            }
            if (result == 12) {
                // Code 12: the service had no phone-state permission, so loadImei(true) either
                // reads the ID or asks for READ_PHONE_STATE with request code 69.
                loadImei(true);
            }
            if (result == 20) {
                // Code 20: the answer comes back in onRequestPermissionsResult with request code
                // 88.
                requestLocationPermission();
            }
            if (result == 22) {
                updateUi();
            }
            if (result == 21) {
                // Google Play Services error
                checkPlayServices();
            }
        }
    };

    private void resolveStatus(Status status) { // call GPS activation!
        // remove from intent to avoid death resolution loop
        getIntent().removeExtra("eu.reddishblue.thetracker.gps");
        try {
            // Request code 77 is the one onActivityResult matches to turn tracking on or off.
            status.startResolutionForResult(this, 77);
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }

    private void showMessage(String msg, boolean clickable) {
        TextView textViewMessage = (TextView) findViewById(R.id.textViewMessage);
        // Only the messages updateUi shows while tracking is on and a network is up are made
        // clickable.
        textViewMessage.setClickable(clickable);
        textViewMessage.setText(msg);
    }

    /**
     * The LocationService flag is committed before the service is started or stopped, so AutoStart
     * and updateUi read the new state. Turning on shows the connecting message and leaves the
     * later refresh to the service's code 22; turning off refreshes at once.
     */
    private void setTracking(boolean isOn) {
        if (isOn) {
            // start the location service
            showMessage(getString(R.string.connecting), false);
            prefsEditor.putBoolean("LocationService", true);
            prefsEditor.commit();
            Intent serviceIntent = new Intent(context, LocationService.class);
            startService(serviceIntent);
        } else {
            // stop the location service
            prefsEditor.putBoolean("LocationService", false);
            prefsEditor.commit();
            Intent serviceIntent = new Intent(context, LocationService.class);
            stopService(serviceIntent);
            updateUi();
        }
    }

    /**
     * With create false this only reads the cache. With create true and no cached value, it reads
     * and caches the prefixed device ID if READ_PHONE_STATE is granted, and otherwise asks for it
     * with request code 69; a null device ID leaves imei null and caches nothing.
     */
    private void loadImei(boolean create) {
        imei = prefs.getString("IMEI", null);
        if (imei == null && create) {
            // get IMEI
            if (hasPermission(Manifest.permission.READ_PHONE_STATE)) {
                TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                imei = telephonyManager.getDeviceId();
                if (imei != null) {
                    imei = getString(R.string.partner_identificator) + imei;
                    prefsEditor.putString("IMEI", imei);
                    prefsEditor.commit();
                }
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_PHONE_STATE},
                        69);
            }
        }
    }

    private void requestLocationPermission() {
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
            88);
    }

    /**
     * A user-resolvable result shows the library's error dialog with request code 100; any other
     * result leads to no action.
     */
    private void checkPlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(context);
        if (googleAPI.isUserResolvableError(result)) {
            googleAPI.getErrorDialog(this, result,
                100)
                    .show();
        } else {
            switch (result) {
                default:
                    break;
            }
        }
    }

    /**
     * A null IMEI means not yet fetched, no permission or no device ID, so only the toggle state is
     * shown. Otherwise the message reflects network and registration state.
     */
    private void updateUi() {
        // Reads only the cache, so refreshing the UI never triggers a permission request.
        loadImei(false);
        if (imei == null) {
            if (prefs.getBoolean("LocationService", false)) {
                // service is starting
                locationToggle.setChecked(true);
                showMessage(getString(R.string.connecting), false);
            } else {
                // you are off
                locationToggle.setChecked(false);
                showMessage("", false);
            }
        } else {
            if (prefs.getBoolean("LocationService", false)) {
                // check Internet
                locationToggle.setChecked(true);
                if (isNetworkAvailable()) {
                    //check registration
                    if (prefs.getBoolean("IsRegisteredIMEI", false)) {
                        showMessage(getString(R.string.imei)+ "\n" + imei + "\n\n" + getString(R.string.show_position) +
                                getString(R.string.next), true);
                    } else {

                        showMessage(getString(R.string.imei) + "\n" + imei + "\n\n" + getString(R.string.register_imei_via_app) +
                                getString(R.string.next), true);
                    }
                } else {
                    // warn about missing network
                    showMessage(getString(R.string.imei)+ "\n" + imei + "\n" +
                            getString(R.string.no_network), false);
                }
            } else {
                // you are off
                locationToggle.setChecked(false);
                showMessage(getString(R.string.imei) + "\n" + imei, false);
            }
        }
    }

    private void copyImeiToClipboard() {
        ClipboardManager clipboard = (ClipboardManager)
                getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("clipboard data ", imei); //label and text
        clipboard.setPrimaryClip(clip);
    }

    private void openGetPositionApp() {
        // Launches the installed companion package; if it is not installed, it opens the package's
        // market: details page instead. NEW_TASK lets either target open in its own task.
        Intent intent = getPackageManager().getLaunchIntentForPackage("eu.reddishblue.getposition");
        if(intent == null) {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=eu.reddishblue.getposition"));
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Takes a View, as click handlers do. A registered IMEI with the package installed opens it
     * directly; every other case shows a dialog whose text depends on registration and
     * installation, and whose OK copies the IMEI to the clipboard before opening the package or
     * its store page. Cancel only closes the dialog.
     */
    public void checkGetPosition(View view) {
        // check if GetPosition is there and then:
        Intent intent = getPackageManager().getLaunchIntentForPackage("eu.reddishblue.getposition");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (prefs.getBoolean("IsRegisteredIMEI", false)) {
            // show dialog
            if (intent == null) {
                builder.setTitle(getString(R.string.install_getposition));
                builder.setMessage(getString(R.string.imei_registered_no_getposition));
                builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        copyImeiToClipboard();
                        openGetPositionApp();
                    }
                });
                builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.show();
            } else {
                openGetPositionApp();
            }
        } else {
            // dialog "Install GetPosition and register with your imei!"
            if (intent == null) {
                builder.setTitle(getString(R.string.install_getposition));
                builder.setMessage(getString(R.string.install_app_and_register_imei_description) + "\n" +
                    getString(R.string.click_ok));
                builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        copyImeiToClipboard();
                        openGetPositionApp();
                    }
                });
                builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.show();
            } else {
                builder.setTitle(getString(R.string.register_imei));
                builder.setMessage(getString(R.string.register_imei_description) + "\n" + getString(R.string.click_ok));
                builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        copyImeiToClipboard();
                        openGetPositionApp();
                    }
                });
                builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.show();
            }
        }
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager connectManager = (ConnectivityManager) getSystemService(
            Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, which counts as
        // unavailable.
        return networkInfo != null && networkInfo.isConnected();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 77) {
            // handle return when retuning from location dialog after status resolution
            switch (resultCode) {
                // After the user accepts the settings change, tracking is switched on again; after
                // a cancel, it is switched off and the flag is cleared. Other result codes leave
                // things as they are.
                case Activity.RESULT_OK:
                    setTracking(true);
                break;
                case Activity.RESULT_CANCELED:
                    setTracking(false);
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Kept for the dialog listeners in onRequestPermissionsResult and for the service intents
        // in setTracking.
        context = this;
        locationToggle = (ToggleButton) findViewById(R.id.toggleButtonLocation);
        prefs = getSharedPreferences("MyPrefTheTracker", MODE_PRIVATE);
        prefsEditor = prefs.edit();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent lets onResume's getIntent see a Status extra sent by
        // LocationService.showResolution when the activity gets a new intent instead of being
        // recreated.
        setIntent (intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so the receiver is never registered twice.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(statusReceiver);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Request code 88 is location. A grant restarts tracking. A denial re-asks through a
        // dialog while the system still offers a rationale; once it does not, as after a
        // don't-ask-again answer, only the app's settings page can grant it, and the flag is
        // cleared before going there.
        if (requestCode == 88) {
            // An empty grantResults, as on a cancelled request, counts as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setTracking(true);
            } else {
                // ALLOW button is not presented - ask for ALLOW
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {
                    // inform friendly and (re)ask for permission
                    builder.setCancelable(false);
                    builder.setTitle(R.string.gps);
                    builder.setMessage(R.string.allow_gps);
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions((Activity) context,
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                88);
                        }
                    });
                    builder.show();
                } else {
                    // inform friendly and push user to permission
                    builder.setCancelable(false);
                    builder.setTitle(R.string.gps);
                    builder.setMessage(R.string.allow_gps_msg2);
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.parse("package:" + context.getPackageName());
                            intent.setData(uri);
                            prefsEditor.putBoolean("LocationService", false);
                            prefsEditor.commit();
                            startActivity(intent); // to Application Info
                        }
                    });
                    builder.show();
                }
            }
        }
        // Request code 69 is phone state. A grant lets loadImei(true) read and cache the ID before
        // the service starts, so the service's obtainImei finds it cached; a denial follows the
        // same rationale or settings branches as location.
        if (requestCode == 69) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // use new obtained READ_PHONE_STATE (permission)
                loadImei(true);
                setTracking(true);
            } else {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.READ_PHONE_STATE)) {
                    // display a dialog explaining flow
                    builder.setCancelable(false);
                    builder.setTitle(R.string.imei);
                    builder.setMessage(R.string.find_imei_msg);
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            ActivityCompat.requestPermissions((Activity) context,
                                    new String[]{Manifest.permission.READ_PHONE_STATE},
                                    69);
                        }
                    });
                    builder.show();
                } else {
                    builder.setCancelable(false);
                    builder.setTitle(R.string.imei);
                    builder.setMessage(R.string.find_imei_msg2);
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.parse("package:" + context.getPackageName());
                            intent.setData(uri);
                            prefsEditor.putBoolean("LocationService", false);
                            prefsEditor.commit();
                            startActivity(intent); // to Application Info
                        }
                    });
                    builder.show();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set by LocationService.showResolution; only RESOLUTION_REQUIRED statuses are resolved.
        Status myStatus = getIntent().getParcelableExtra("eu.reddishblue.thetracker.gps");
        if (myStatus != null) {
            // 6: resolution required
            if (myStatus.getStatusCode() == CommonStatusCodes.RESOLUTION_REQUIRED) {
                resolveStatus(myStatus);
            }
        }
        // Refreshed before the receiver is registered, so the view reflects the stored flags even
        // if no code arrives.
        updateUi();
        IntentFilter filter = new IntentFilter();
        filter.addAction("msgLbmErrorCode");
        filter.addAction("msgLbmStatus");
        LocalBroadcastManager.getInstance(this).registerReceiver(statusReceiver, filter);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    public void startLocation(View view) {
        // The toggle has already changed its checked state by the time this click handler runs, so
        // that new state decides start or stop.
        if (locationToggle.isChecked()) {
            setTracking(true);
        } else {
            setTracking(false);
        }
    }
}
