/*
 * Drives MainActivity through its visible states and dialogs on the device that AppTestBase sets
 * up. Each test starts from a freshly set-up activity. Preferences are seeded directly, and a
 * pause followed by resume makes the screen read them again. The permission, location-settings and
 * Play services tests tap the switch and start the requested service, then check that it stops
 * itself or hands the problem to the screen. Dialogs are checked by title and message and
 * confirmed through their positive button.
 */
package eu.fenlelor.thetracker;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTestBase {
    /**
     * Package of the companion app, which the screen either launches or links to in the store.
     */
    private static final String GETPOSITION = "eu.reddishblue.getposition";

    @Before
    public void launch() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
    }

    private String text(int id) {
        return main.get().getString(id);
    }

    private void resume() {
        // The pause makes the following resume a real lifecycle step, so onResume reads the
        // preferences and the network again.
        main.pause().resume();
    }

    private AlertDialog dialog() {
        // The most recently created dialog must also be showing, or the test fails here.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return (AlertDialog) dialog;
    }

    private void assertDialog(int title, String message) {
        AlertDialog dialog = dialog();
        assertEquals(text(title), ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    private void pressOk() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles so that work posted by the click runs before the test checks its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Off, connecting, IMEI with no network, registered, not registered. */
    @Test
    public void screenShowsTheState() {
        ToggleButton toggle = (ToggleButton) main.get().findViewById(R.id.toggleButtonLocation);
        // Tracking has not been switched on yet, so the switch is off and the message is empty.
        assertFalse(toggle.isChecked());
        assertEquals("", message());
        tapSwitch();
        // The tap switches tracking on before any IMEI is stored, so the screen shows the
        // connecting text.
        assertEquals(text(R.string.connecting), message());

        prefs.edit().putString("IMEI", IMEI).commit();
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // The active network is kept here so it can be restored below.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        resume();
        // The switch follows the tracking flag that the earlier tap stored.
        assertTrue(toggle.isChecked());
        assertEquals(text(R.string.imei) + "\n" + IMEI + "\n" + text(R.string.no_network), message());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        resume();
        // With a network and no stored registration result, the IMEI is followed by a blank line
        // and the prompt to register.
        assertEquals(text(R.string.imei) + "\n" + IMEI + "\n\n" + text(R.string.register_imei_via_app) + text(R.string.next), message());
        prefs.edit().putBoolean("IsRegisteredIMEI", true).commit();
        resume();
        assertEquals(text(R.string.imei) + "\n" + IMEI + "\n\n" + text(R.string.show_position) + text(R.string.next), message());
    }

    private void installGetPosition() {
        installPackage(GETPOSITION);
        // Gives GetPosition a main activity with a launcher filter, as a real install would, so
        // the screen can start it.
        ComponentName launcher = new ComponentName(GETPOSITION, GETPOSITION + ".MainActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
    }

    private void tapMessage() {
        main.get().findViewById(R.id.textViewMessage).performClick();
    }

    /** The dialog that fits; OK copies the IMEI and opens GetPosition or its store page. */
    @Test
    public void companionDialogs() {
        // Tracking is on with a stored IMEI, but there is no registration result and GetPosition
        // is not installed, so the install dialog carries the register description.
        prefs.edit().putString("IMEI", IMEI).putBoolean("LocationService", true).commit();
        resume();
        tapMessage();
        assertDialog(R.string.install_getposition, text(R.string.install_app_and_register_imei_description) + "\n" + text(R.string.click_ok));

        // Registered but GetPosition still missing: OK copies the IMEI to the clipboard and opens
        // GetPosition's store page.
        prefs.edit().putBoolean("IsRegisteredIMEI", true).commit();
        tapMessage();
        assertDialog(R.string.install_getposition, text(R.string.imei_registered_no_getposition));
        pressOk();
        ClipboardManager clipboard = main.get().getSystemService(ClipboardManager.class);
        assertEquals(IMEI, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("market://details?id=" + GETPOSITION, shadowOf(app).getNextStartedActivity().getDataString());

        installGetPosition();
        // Clearing the last dialog lets the null check prove that this tap showed none.
        ShadowDialog.reset();
        tapMessage();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(GETPOSITION, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());

        // Installed but not registered: the register dialog, whose OK copies the IMEI and launches
        // GetPosition.
        prefs.edit().putBoolean("IsRegisteredIMEI", false).commit();
        // Cleared first so the clipboard check proves this OK copied the IMEI again.
        clipboard.clearPrimaryClip();
        tapMessage();
        assertDialog(R.string.register_imei, text(R.string.register_imei_description) + "\n" + text(R.string.click_ok));
        pressOk();
        assertEquals(IMEI, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(GETPOSITION, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
    }

    /**
     * A permission that the service lacks: its code makes the screen ask for it; granted starts tracking,
     * denied shows the rationale that asks again, or else the way to the app's settings.
     */
    private void permissionFlow(String permission, int requestCode, int title, int rationale, int toSettings) {
        // Only this permission is denied; the other stays granted from AppTestBase.
        shadowOf(app).denyPermissions(permission);
        tapSwitch();
        ServiceController<LocationService> service = startRequestedService();
        // Lacking the permission, the service stops itself and the screen requests it with the
        // given code.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        ShadowActivity activity = shadowOf((Activity) main.get());
        assertEquals(requestCode, activity.getLastRequestedPermission().requestCode);
        assertEquals(permission, activity.getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        // A denial while a rationale should be shown: the dialog explains, and its OK asks again.
        main.get().onRequestPermissionsResult(requestCode, new String[]{permission}, new int[]{PackageManager.PERMISSION_DENIED});
        assertDialog(title, text(rationale));
        ShadowActivity.PermissionsRequest asked = activity.getLastRequestedPermission();
        pressOk();
        // A new request object proves that OK asked again, rather than the old request simply
        // still being the last.
        assertNotSame(asked, activity.getLastRequestedPermission());
        assertEquals(requestCode, activity.getLastRequestedPermission().requestCode);

        // A denial with no rationale to show, as after the user chose not to be asked again: OK
        // clears the flag and opens this app's details page in settings.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, false);
        main.get().onRequestPermissionsResult(requestCode, new String[]{permission}, new int[]{PackageManager.PERMISSION_DENIED});
        assertDialog(title, text(toSettings));
        pressOk();
        assertFalse(prefs.getBoolean("LocationService", true));
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());

        shadowOf(app).grantPermissions(permission);
        // Clears earlier starts so that startRequestedService sees the one the grant causes.
        shadowOf(app).clearStartedServices();
        main.get().onRequestPermissionsResult(requestCode, new String[]{permission}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(prefs.getBoolean("LocationService", false));
        startRequestedService();
    }

    /** No phone-state permission: code 12, request 69; granted, the IMEI is stored. */
    @Test
    public void phoneStatePermission() {
        // The IMEI is stored once the grant lets the restarted service read the device ID.
        permissionFlow(Manifest.permission.READ_PHONE_STATE, 69, R.string.imei, R.string.find_imei_msg, R.string.find_imei_msg2);
        assertEquals(IMEI, prefs.getString("IMEI", null));
    }

    /** On a device with no ID, no IMEI is stored, and the service stops. */
    @Test
    public void deviceWithoutId() {
        // With a null device ID, the service restarted after the grant stops itself and stores
        // nothing.
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId(null);
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        tapSwitch();
        startRequestedService();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        main.get().onRequestPermissionsResult(69, new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{PackageManager.PERMISSION_GRANTED});
        // This second startRequestedService picks up the start that the grant caused.
        assertTrue(shadowOf(startRequestedService().get()).isStoppedBySelf());
        assertNull(prefs.getString("IMEI", null));
    }

    /** No location permission: code 20, request 88. */
    @Test
    public void locationPermission() {
        permissionFlow(Manifest.permission.ACCESS_FINE_LOCATION, 88, R.string.gps, R.string.allow_gps, R.string.allow_gps_msg2);
    }

    /** GPS off: the settings check's resolution runs on the screen; OK tracks, cancel stops; a provider change checks again. */
    @Test
    public void locationSettingsResolution() {
        // With GPS disabled, the service cannot track and starts the main screen to resolve it.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        tapSwitch();
        startRequestedService();
        Intent toMain = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
        // Delivers the service's intent to the existing activity through onNewIntent before
        // resuming it.
        main.pause().newIntent(toMain).resume();
        ShadowActivity.IntentForResult resolution = shadowOf((Activity) main.get()).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, resolution.intent.getAction());
        // The screen starts the location source settings for a result under request code 77.
        assertEquals(77, resolution.requestCode);

        // Cancelling clears the tracking flag; OK below sets it again and starts the service.
        shadowOf((Activity) main.get()).receiveResult(resolution.intent, Activity.RESULT_CANCELED, null);
        assertFalse(prefs.getBoolean("LocationService", true));
        // Clears earlier starts so that the next startRequestedService sees the one caused by OK.
        shadowOf(app).clearStartedServices();
        shadowOf((Activity) main.get()).receiveResult(resolution.intent, Activity.RESULT_OK, null);
        assertTrue(prefs.getBoolean("LocationService", false));
        startRequestedService();

        shadowOf(app).clearNextStartedActivities();
        // A provider change reaches the app's receiver, and the activity it starts must carry the
        // gps extra.
        app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(app).getNextStartedActivity().hasExtra("eu.reddishblue.thetracker.gps"));
    }

    /** Without Google Play services the flag is cleared and the error dialog shows. */
    @Test
    public void noPlayServices() {
        // Removing the package makes the Play services check fail.
        shadowOf(app.getPackageManager()).deletePackage("com.google.android.gms");
        tapSwitch();
        ServiceController<LocationService> service = startRequestedService();
        assertFalse(prefs.getBoolean("LocationService", true));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // Only that a dialog is showing is checked, not its contents.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
