/*
 * Shared Robolectric setup for the app's tests. Each test starts on a device with a phone ID, both
 * runtime permissions granted, the Play services package installed and GPS enabled. A test may
 * also start a local tracking server on the port the app uses. Helpers drive the main screen and
 * start whichever service the app asked for. Others feed GPS fixes through the shadow location
 * manager, count stored Realm records and poll for work done on other threads. Subclasses must set
 * main before calling tapSwitch or message.
 */
package eu.fenlelor.thetracker;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import io.realm.Realm;
import trackingserver.TrackingServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The device as the app finds it (an IMEI, permissions, Google Play services, GPS on) and the tracking server. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static final String IMEI = "P356938035643809";
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * This is the same preferences file the app writes, so tests read and seed its keys directly.
     */
    final SharedPreferences prefs = app.getSharedPreferences("MyPrefTheTracker", Context.MODE_PRIVATE);
    final LocationManager locationManager = app.getSystemService(LocationManager.class);
    TrackingServer server;
    ActivityController<MainActivity> main;

    @Before
    public void device() {
        // The device reports the IMEI without its first character, 356938035643809, and the tests
        // expect the app to store it with the "P" in front.
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId(IMEI.substring(1));
        // Only the package's presence is faked; MainActivityTest deletes it again to make the
        // app's Play services check fail.
        installPackage("com.google.android.gms");
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @After
    public void tearDown() throws Exception {
        // Tests that never call startServer leave this null.
        if (server != null) {
            server.close();
        }
        // the app's local broadcasts start anew with each test, as with each process
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    void tapSwitch() {
        ((ToggleButton) main.get().findViewById(R.id.toggleButtonLocation)).performClick();
    }

    String message() {
        return ((TextView) main.get().findViewById(R.id.textViewMessage)).getText().toString();
    }

    void installPackage(String name) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    void startServer(String... registeredImeis) throws Exception {
        // The server uses the same port the app connects to and knows only the IMEIs given; an
        // IMEI not listed gets a registration reply that leaves the app unregistered, as
        // registrationReplyIsSavedAndShown checks.
        server = new TrackingServer(app.getResources().getInteger(R.integer.server_port), Arrays.asList(registeredImeis));
    }

    /** Starts the service that the app asked Android to start, as Android does. */
    ServiceController<LocationService> startRequestedService() {
        // Each call takes the oldest start request still recorded, so a test that calls this twice
        // gets the first start, then the second.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(LocationService.class.getName(), intent.getComponent().getClassName());
        // Flags 0 and start id 1; idling the main looper afterwards runs whatever onCreate and
        // onStartCommand posted to it.
        ServiceController<LocationService> service = Robolectric.buildService(LocationService.class, intent).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    /** A GPS fix about 55 m north of the last one, 10 s later. */
    Location fix(float accuracy) {
        // Robolectric's clock advances by 10 s without real waiting, so each fix's latitude grows
        // by 10,000 ms × 5e-8 = 0.0005°, about 55 m.
        SystemClock.sleep(10_000);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(52.0 + SystemClock.elapsedRealtime() * 5e-8);
        location.setLongitude(4.5);
        location.setAccuracy(accuracy);
        // The value is 10 m/s; the tests expect the server to receive 36, that is 10 × 3.6.
        location.setSpeed(10f);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /** The device's GPS gets a fix, which Android hands to the app. */
    void feedFix(float accuracy) {
        // The fix goes to every GPS listener the shadow location manager holds, so it reaches the
        // app only while the app has requested updates.
        shadowOf(locationManager).simulateLocation(fix(accuracy));
        shadowOf(Looper.getMainLooper()).idle();
    }

    int stored() {
        Realm realm = Realm.getDefaultInstance();
        // Opens and closes its own Realm instance on the test thread, so the count reflects
        // commits already made by the app.
        int count = realm.where(LocationRecord.class).findAll().size();
        realm.close();
        return count;
    }

    /** Waits for what other threads do; with idle, the main looper runs what they hand to it. */
    static void await(BooleanSupplier condition, boolean idle) throws InterruptedException {
        // The loop polls at most 250 times, 20 ms apart, so it waits about 5 s before the final
        // assert fails with "timed out".
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            if (idle) {
                // Without this, work that other threads post to the main looper stays queued while
                // this thread sleeps, and conditions that depend on it never become true.
                shadowOf(Looper.getMainLooper()).idle();
            }
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
