/*
 * End-to-end tests of tracking through the real activity, service and command sender, run against
 * a local TrackingServer or, where none is started, with nothing answering. Each test switches
 * tracking on from the main screen. It then waits on the sender's state, stored Realm records, the
 * preferences or the locations the server received. Replies either arrive through the sender's
 * reader thread or are injected as local broadcasts in the same form. Work the app posts to the
 * main looper runs only when a test idles it, which some tests use to hold replies back.
 */
package eu.fenlelor.thetracker;

import android.app.NotificationManager;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashSet;
import java.util.Set;

import io.realm.Realm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LocationServiceTest extends AppTestBase {
    /**
     * Builds a fresh activity, taps the switch and starts the service that the tap requested,
     * returning its controller.
     */
    private ServiceController<LocationService> switchOn() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        tapSwitch();
        return startRequestedService();
    }

    private CommandSender sender(ServiceController<LocationService> service) {
        // Reads the service's private commandSender field by name, so renaming that field breaks
        // these tests.
        return ReflectionHelpers.getField(service.get(), "commandSender");
    }

    /** The switch starts tracking and stops it. */
    @Test
    public void switchStartsAndStopsTracking() throws Exception {
        startServer(IMEI);
        ServiceController<LocationService> service = switchOn();
        assertTrue(prefs.getBoolean("LocationService", false));
        assertEquals(IMEI, prefs.getString("IMEI", null));
        assertEquals(1, shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        // State 2 means the server answered the registration with OK.
        await(() -> sender(service).getState() == 2, true);

        tapSwitch();
        assertFalse(prefs.getBoolean("LocationService", false));
        assertEquals(LocationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Destroying the service is what removes the GPS listener and the notification; the switch
        // only asked for it to stop.
        service.destroy();
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
        // The sender closes on its own network thread, so this waits instead of asserting at once.
        await(() -> sender(service).getState() == 0, false);
        // After stopping, the message shows just the IMEI line, with no network or registration
        // part.
        assertEquals(main.get().getString(R.string.imei) + "\n" + IMEI, message());
    }

    /** The start command registers; the reply is saved and shown, for a registered IMEI and an unknown one. */
    @Test
    public void registrationReplyIsSavedAndShown() throws Exception {
        startServer(IMEI);
        switchOn();
        await(() -> prefs.contains("IsRegisteredIMEI"), true);
        assertTrue(prefs.getBoolean("IsRegisteredIMEI", false));
        assertTrue(message(), message().contains(main.get().getString(R.string.show_position)));

        // P1 is not among the server's registered IMEIs; tapping off and on makes the next service
        // register this IMEI instead.
        prefs.edit().putString("IMEI", "P1").commit();
        tapSwitch();
        tapSwitch();
        shadowOf(app).getNextStoppedService();
        startRequestedService();
        // The default of true makes the wait pass only once false has actually been stored.
        await(() -> !prefs.getBoolean("IsRegisteredIMEI", true), true);
        assertTrue(message(), message().contains(main.get().getString(R.string.register_imei_via_app)));
    }

    /** An accurate fix is sent while registered and kept until the server confirms it. */
    @Test
    public void accurateFixIsSentAndDeletedOnReply() throws Exception {
        startServer(IMEI);
        ServiceController<LocationService> service = switchOn();
        await(() -> sender(service).getState() == 2, true);

        // Accuracy 5 is stored and sent, unlike accuracy 40, which repliesDeleteOnlyTheirFix shows
        // is dropped.
        feedFix(5f);
        await(() -> server.locations.size() == 1, false);
        JSONObject sent = server.locations.get(0);
        assertEquals(IMEI, sent.getString("imei"));
        JSONObject location = sent.getJSONArray("locations").getJSONObject(0);
        assertEquals(4.5, location.getDouble("lng"), 0);
        assertEquals(36.0, location.getDouble("speed"), 0.01);
        // The record is deleted when the server's reply is broadcast on the main looper, hence the
        // idling while waiting.
        await(() -> stored() == 0, true);
    }

    /** The server's replies delete only the fix they confirm; an inaccurate fix is not stored. */
    @Test
    public void repliesDeleteOnlyTheirFix() throws Exception {
        ServiceController<LocationService> service = switchOn();
        // No server is started here, so every reply below is injected directly; the fix with
        // accuracy 40 is rejected before storing.
        feedFix(40f);
        assertEquals(0, stored());
        feedFix(5f);
        assertEquals(1, stored());
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);
        // An unknown uuid, a registration reply and text that is not JSON each leave the stored
        // fix in place.
        for (String reply : new String[]{"{\"cmd_id\":\"P0f8e\",\"status\":\"OK\"}", "{\"cmd_id\":\"registered-1\",\"status\":\"OK\"}", "bad"}) {
            broadcasts.sendBroadcast(new Intent("msgLbmFromServer").putExtra("keyMsgFromServer", reply));
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, stored());
        Realm realm = Realm.getDefaultInstance();
        String uuid = realm.where(LocationRecord.class).findFirst().getUuid();
        // The cmd_id is "P" followed by the record's uuid, the form whose reply deletes the
        // record.
        broadcasts.sendBroadcast(new Intent("msgLbmFromServer").putExtra("keyMsgFromServer", "{\"cmd_id\":\"P" + uuid + "\",\"status\":\"OK\"}"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, stored());
        // no server: the state falls back to 0
        await(() -> sender(service).getState() == 0, false);
    }

    /**
     * Writes a record straight into Realm, bypassing the location path, with a chosen last send
     * time.
     */
    private void storeFix(String uuid, long sentTime) {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        LocationRecord record = realm.createObject(LocationRecord.class);
        record.setUuid(uuid);
        record.setSpeed(10f);
        record.setSentTime(sentTime);
        realm.commitTransaction();
    }

    /** Fixes last tried over a minute ago are resent, ten a batch, after an inaccurate fix, a reply or a connectivity change. */
    @Test
    public void backlogIsResentInBatches() throws Exception {
        startServer(IMEI);
        ServiceController<LocationService> service = switchOn();
        // Waits for the registration result and for the service's isSending flag to clear, so the
        // backlog starts from an idle sender.
        await(() -> prefs.contains("IsRegisteredIMEI") && !(boolean) ReflectionHelpers.getField(service.get(), "isSending"), true);
        // Two minutes back is past the one-minute resend limit; the fresh record stored below, at
        // the current time, is within it.
        long stale = System.currentTimeMillis() - 2 * 60 * 1000;
        for (int i = 0; i < 12; i++) {
            storeFix("stale" + i, stale);
        }
        storeFix("fresh", System.currentTimeMillis());

        // the location client hands over an inaccurate fix; the replies wait on the main looper
        service.get().onLocationChanged(fix(40f));
        await(() -> server.locations.size() == 10, false);
        // This pause gives an eleventh send time to show up; with the replies held back, none
        // should.
        Thread.sleep(300);
        assertEquals(10, server.locations.size());
        // The stored speed of 10 goes out as 36.
        assertEquals(36.0, server.locations.get(0).getJSONArray("locations").getJSONObject(0).getDouble("speed"), 0.01);
        // the replies delete what they confirm and send the other two
        await(() -> server.locations.size() == 12 && stored() == 1, true);
        Set<String> sent = new HashSet<>();
        for (JSONObject location : server.locations) {
            sent.add(location.getString("cmd_id"));
        }
        assertEquals(12, sent.size());
        assertFalse(sent.contains("Pfresh"));

        storeFix("later", stale);
        // A connectivity change alone triggers another resend, which picks up the one new stale
        // record.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await(() -> server.locations.size() == 13, true);
        assertEquals("Plater", server.locations.get(12).getString("cmd_id"));
    }

    /** With no server listening, fixes are still kept and the link stays unregistered. */
    @Test
    public void noServerKeepsFixes() throws Exception {
        ServiceController<LocationService> service = switchOn();
        feedFix(5f);
        // With nothing answering, connecting fails and state returns to 0, while the fix stays
        // stored and no registration result is saved.
        await(() -> sender(service).getState() == 0, false);
        assertEquals(1, stored());
        assertFalse(prefs.contains("IsRegisteredIMEI"));
    }
}
