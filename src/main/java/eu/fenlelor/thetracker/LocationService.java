/*
 * Runs a background service that takes high-accuracy fused location fixes, sends accurate ones to
 * the server through CommandSender and keeps each accurate fix in Realm until a server reply
 * carrying its UUID deletes it. onCreate reads or caches the IMEI, builds and connects the API
 * client and registers two receivers; onConnected starts updates, which arrive in
 * onLocationChanged. Server replies come in as local broadcasts on serverReceiver, which stores
 * the registration status, deletes the confirmed record and starts a resend pass.
 * sendPendingLocations runs that pass on a worker thread, and the volatile isSending flag keeps a
 * second pass from starting while one runs. Problems are reported to MainActivity as numeric codes
 * over local broadcasts.
 */
package eu.fenlelor.thetracker;

import android.Manifest;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.NotificationCompat;
import android.telephony.TelephonyManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;

import io.realm.Realm;
import io.realm.RealmResults;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

/**
 * The class is its own connection callback, failure listener and LocationListener, so this same
 * instance is passed to requestLocationUpdates and later to removeLocationUpdates.
 */
public class LocationService extends Service
    implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * Same preference file that MainActivity and AutoStart open; this service writes the IMEI,
     * IsRegisteredIMEI and LocationService keys through prefsEditor.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    /**
     * Built in onCreate by createLocationRequest before connect(), because onConnected and
     * startLocationUpdates both need it.
     */
    private LocationRequest locationRequest;
    private GoogleApiClient apiClient;
    private BroadcastReceiver connectivityReceiver;
    /**
     * Set to true on the calling thread before the worker starts and reset by the worker when it
     * ends; volatile so the main-thread callbacks see the reset and can start the next pass.
     */
    private volatile boolean isSending = false;
    /**
     * Handles msgLbmFromServer replies: a reply whose cmd_id contains "registered-" updates the
     * registration flag, and any reply is used to delete the stored record whose UUID it carries.
     */
    private BroadcastReceiver serverReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String result = intent.getStringExtra("keyMsgFromServer");
            CommandParser cp = new CommandParser();
            String status = cp.extractStatus(result, "registered-");
            // Strips the partner identifier from cmd_id, reversing how the location messages build
            // it; for a cmd_id of that prefix followed by a UUID, location_uuid is the bare UUID.
            String location_uuid = cp.extractCmdId(result, getString(R.string.partner_identificator));

            // "No status" is the parser's sentinel for a reply that is not a registration answer
            // or not valid JSON, and it is compared by value.
            if (status.equals("No status"))  {
                // the reply carries no registration status
            } else {
                if (status.equals("OK")) {
                    prefsEditor.putBoolean("IsRegisteredIMEI", true);
                } else {
                    prefsEditor.putBoolean("IsRegisteredIMEI", false);
                }
                // commit() writes synchronously, so MainActivity reads the new value when code 22
                // below makes it refresh.
                prefsEditor.commit();
                sendErrorCode(22, false);
            }

            // the server confirmed this location, drop it from the local store
            Realm realm = Realm.getDefaultInstance();
            // Matches the record saved under this UUID; if nothing matches, the result is empty
            // and the delete below removes nothing.
            final RealmResults<LocationRecord> confirmedRecords = realm.where(LocationRecord.class)
                    .equalTo("uuid", location_uuid)
                    .findAll();
            // executeTransaction runs synchronously on this thread, and the results come from this
            // same Realm instance, so they can be deleted inside it before the close below.
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm bgRealm) {
                    confirmedRecords.deleteAllFromRealm();
                }
            });
            realm.close();
            // A reply shows the server is reachable, so stored records are flushed unless a pass
            // is already running.
            if (!isSending) {
                sendPendingLocations();
            }
        }
    };
    private CommandSender commandSender;
    private String imei;

    /**
     * what is the error code read by MainActivity.statusReceiver: 12 means no phone-state
     * permission, 20 no location permission, 21 the API client failed and 22 the state changed.
     * With bringToFront, MainActivity is also brought to the front.
     */
    private void sendErrorCode(int what, boolean bringToFront) {
        if (bringToFront) {
            // to MainActivity for GPS and other Errors !!!
            Intent mainIntent = new Intent(this, MainActivity.class);
            // A service is not an activity, so starting an activity from it needs
            // FLAG_ACTIVITY_NEW_TASK.
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(mainIntent);
        }
        // broadcast the error code
        Intent intentFromService = new Intent("msgLbmErrorCode");
        intentFromService.putExtra("keyErrorCodeServiceToMain", what);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentFromService);
    }

    /**
     * Stores one fix in its own transaction. sentTime is the moment it was sent, so
     * sendPendingLocations leaves it alone for a minute: a record sent at t becomes eligible once
     * now minus 60000 ms passes t.
     */
    private void saveLocation(Location location, String uuid, long timestamp) {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        LocationRecord location_record = realm.createObject(LocationRecord.class);
        location_record.setLatitude(location.getLatitude());
        location_record.setLongitude(location.getLongitude());
        location_record.setTime(location.getTime());
        // Speed is stored as returned by Location, in metres per second, and converted only when
        // the JSON is built.
        location_record.setSpeed(location.getSpeed());
        location_record.setAccuracy(location.getAccuracy());
        location_record.setAltitude(location.getAltitude());
        location_record.setBearing(location.getBearing());
        location_record.setUuid(uuid);
        location_record.setSentTime(timestamp);
        realm.commitTransaction();
        realm.close();
    }

    /**
     * Hands the Status parcelable to MainActivity under this extra key; MainActivity.onResume
     * reads it and calls startResolutionForResult, which needs an activity.
     */
    private void showResolution(Status status) {
        Intent mainIntent = new Intent(this, MainActivity.class);
        mainIntent.putExtra("eu.reddishblue.thetracker.gps", status);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(mainIntent);
    }

    private void sendPendingLocations() {
        // Set before the thread starts so that callbacks arriving before it runs do not start a
        // second pass.
        isSending = true;

        Runnable r = new Runnable() {
            @Override
            public void run() {
                // The worker opens its own Realm instance because Realm instances are confined to
                // the thread that opened them; it is closed at the end of the run.
                Realm realm = Realm.getDefaultInstance();
                Date date = Calendar.getInstance().getTime();
                Timestamp timestamp = new Timestamp(date.getTime());

                // Cut-off for records not sent within the last minute: with now at 1,000,000 ms,
                // oneMinuteAgo is 940,000 and only records with sentTime below that qualify.
                long oneMinuteAgo = timestamp.getTime()- (1000 * 60 * 1); // 1 minute before now

                // At most ten records per pass. Stamping each record with the current time before
                // sending is what moves the loop forward: the next findFirst no longer matches it,
                // and it waits another minute unless a server reply deletes it first.
                for (int i = 0; i < 10; i++) {
                    LocationRecord record = realm.where(LocationRecord.class).lessThan("sentTime", oneMinuteAgo).findFirst();
                    if (record == null) {
                        break;
                    }
                    realm.beginTransaction();
                    record.setSentTime(timestamp.getTime());
                    realm.commitTransaction();

                    String json_location = "{\"lat\":" + record.getLatitude() + ",\"lng\":" + record.getLongitude() +
                            ",\"timestamp\":" + record.getTime()/1000 + ",\"speed\":" + record.getSpeed()*3.6 + "}";
                    // cmd_id is the partner identifier followed by the record UUID; serverReceiver
                    // strips the identifier back off to find this record.
                    String msg = "{\"location\":{\"cmd_id\":\"" + getString(R.string.partner_identificator) +
                            record.getUuid() + "\",\"imei\":\"" + imei + "\",\"locations\":[" + json_location +"]}}";

                    // In state 0 the registration goes out instead of this record; in any state
                    // other than 0 or 2 nothing is sent, yet sentTime was already stamped, so the
                    // record waits another minute.
                    switch (commandSender.getState()) {
                        case 0: {
                            // state 0: send the registration first
                            String uuid = UUID.randomUUID().toString();
                            // The "registered-" prefix is what serverReceiver's extractStatus
                            // looks for when it picks out the registration reply.
                            commandSender.register("{\"location\":{\"cmd_id\":\"registered-" + uuid + "\",\"imei\":\"" + imei + "\"}}");
                            break;
                        }
                        case 2:
                            commandSender.send(msg);
                            break;
                    }
                }
                realm.close();
                isSending = false;
            }
        };
        new Thread(r).start();
    }

    /**
     * The IMEI is cached in prefs with the partner prefix. Returns false, and notifies the UI with
     * code 12, when it is not cached and READ_PHONE_STATE is not granted. Returns false too when the
     * device has no ID.
     */
    private boolean obtainImei() {
        imei = prefs.getString("IMEI", null);
        if (imei == null) {
            // get IMEI
            if (hasPermission(Manifest.permission.READ_PHONE_STATE)) {
                TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                // Reading the device ID needs READ_PHONE_STATE, checked just above; a null result
                // means the device reports none.
                imei = telephonyManager.getDeviceId();
                if (imei == null) {
                    return false;
                }
                // The cached value already carries the partner prefix, the same form MainActivity
                // stores, so either can fill the cache for the other.
                imei = getString(R.string.partner_identificator) + imei;
                prefsEditor.putString("IMEI", imei);
                prefsEditor.commit();
                return true;
            } else {
                sendErrorCode(12, true);
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Posts an ongoing notification with ID 0 whose tap opens MainActivity; onDestroy cancels it
     * with cancelAll.
     */
    private void showNotification() {
        // show notification
        Intent mainIntent = new Intent(this, MainActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, mainIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder notificationBuilder = (NotificationCompat.Builder)
                new NotificationCompat.Builder(this)
                        .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher))
                        .setSmallIcon(R.drawable.power_button_on)
                        .setContentTitle(getString(R.string.notification_title))
                        .setContentText(getString(R.string.notification_text))
                        .setContentIntent(contentIntent)
                        .setOngoing(true);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(0, notificationBuilder.build());
    }

    protected synchronized void buildApiClient() {
        // connect() in onCreate leads to onConnected or onConnectionFailed, because this instance
        // is registered for both.
        apiClient = new GoogleApiClient.Builder(this)
            .addConnectionCallbacks(this)
            .addOnConnectionFailedListener(this)
            .addApi(LocationServices.API)
            .build();
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onLocationChanged(Location location) {
        // A fresh UUID per fix; it becomes part of cmd_id and is the key by which the server's
        // reply deletes the stored record.
        String uuid = UUID.randomUUID().toString();

        // test on accuracy - only accurate fixes are sent right away
        float accuracy = location.getAccuracy();
        // Only fixes that report an accuracy strictly between 0 and 25 metres are sent and saved.
        // A fix with 12.5 m is sent; one with 30 m is dropped and only triggers a resend pass.
        if (accuracy > 0 && accuracy < 25.0f && location.hasAccuracy()) {
            String json_location = "{\"lat\":" + location.getLatitude() + ",\"lng\":" + location.getLongitude() +
                    ",\"timestamp\":" + location.getTime()/1000 + ",\"speed\":" + location.getSpeed()*3.6 + "}";
            String msg = "{\"location\":{\"cmd_id\":\"" + getString(R.string.partner_identificator) +
                    uuid + "\",\"imei\":\"" + imei + "\",\"locations\":[" + json_location +"]}}";

            Date date = Calendar.getInstance().getTime();
            Timestamp timestamp = new Timestamp(date.getTime());
            long sentTime = timestamp.getTime();

            switch (commandSender.getState()) {
                case 0:
                    // state 0: send the registration first
                    uuid = UUID.randomUUID().toString();
                    commandSender.register("{\"location\":{\"cmd_id\":\"registered-" + uuid + "\",\"imei\":\"" + imei + "\"}}");
                    break;
                case 2:
                    commandSender.send(msg);
                    break;
            }

            // Saved whatever the sender state, with sentTime set to now, so an unsent fix becomes
            // eligible for the resend pass one minute later.
            saveLocation(location, uuid, sentTime);
        } else {
            // An inaccurate fix is not stored; it is only used as a chance to flush records that
            // are still waiting.
            if (!isSending) {
                sendPendingLocations();
            }
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        if (hasPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)) {
            // Updates start right away; startLocationUpdates then checks the device location
            // settings and may ask the user to change them.
            LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
            startLocationUpdates();
        } else {
            // Code 20 makes MainActivity ask for the location permission; the service stops
            // because it cannot receive fixes without it.
            sendErrorCode(20, true);
            this.stopSelf();
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Clearing the flag keeps AutoStart from restarting the service and makes MainActivity
        // show tracking as off.
        prefsEditor.putBoolean("LocationService", false);
        prefsEditor.commit();
        sendErrorCode(21, true);
        this.stopSelf();
    }

    public boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    protected void createLocationRequest() {
        locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // Fixes come every 5 s at most and never faster than every 3 s, and only after the device
        // has moved at least 35 m.
        locationRequest.setInterval(5000L);
        locationRequest.setFastestInterval(3000L);
        locationRequest.setSmallestDisplacement(35.0F); //minimum distance for location change
    }

    /**
     * Called from onConnected and again whenever location providers change. Only
     * RESOLUTION_REQUIRED leads to action, which sends the user to MainActivity; all other results
     * are ignored.
     */
    public void startLocationUpdates() {
        if (hasPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)) {
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                    .addLocationRequest(locationRequest);
            LocationSettingsRequest locationSettingsRequest = builder.setAlwaysShow(true).build();
            LocationServices.SettingsApi.checkLocationSettings(apiClient, locationSettingsRequest)
                    .setResultCallback(new ResultCallback<LocationSettingsResult>() {
                        @Override
                        public void onResult(LocationSettingsResult locationSettingsResult) {
                            final Status status = locationSettingsResult.getStatus();
                            switch (status.getStatusCode()) {
                                case CommonStatusCodes.RESOLUTION_REQUIRED:
                                    // location settings need a resolution by the user
                                    showResolution(status);
                                    break;
                            }
                        }
                    });
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service can only be started, not bound; any bind attempt throws.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created first because onStartCommand and onDestroy use it even when IMEI lookup fails.
        commandSender = new CommandSender(this);
        prefs = getSharedPreferences("MyPrefTheTracker", MODE_PRIVATE);
        prefsEditor = prefs.edit();

        // Without an IMEI the API client is never built. stopSelf does not end onCreate, so the
        // receivers below are still registered, and the unregister calls in onDestroy find them.
        if (obtainImei()) {
            buildApiClient();
            createLocationRequest();
            if (apiClient != null) {
                apiClient.connect();
            }
            showNotification();
        } else {
            stopSelf();
        }

        // handle network events - if network is on send locations to remote server
        IntentFilter filter = new IntentFilter();
        // A connectivity change triggers a resend pass; a provider change, for example GPS being
        // switched off, repeats the settings check.
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);

        connectivityReceiver = new BroadcastReceiver () {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equalsIgnoreCase(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    // Code 22 makes MainActivity refresh its network and registration message.
                    sendErrorCode(22, false);
                    if (!isSending) {
                        sendPendingLocations();
                    }
                }
                if (intent.getAction().equalsIgnoreCase(LocationManager.PROVIDERS_CHANGED_ACTION)) {
                    // turned/turn off GPS
                    startLocationUpdates();
                }
            }
        };
        registerReceiver(connectivityReceiver, filter);

        // The keyMsgFromServer extra of these local broadcasts is what serverReceiver parses.
        LocalBroadcastManager.getInstance(this).registerReceiver(serverReceiver, new IntentFilter("msgLbmFromServer"));
    }

    @Override
    public void onDestroy() {
        if (connectivityReceiver != null) {
            unregisterReceiver(connectivityReceiver); connectivityReceiver = null;
        }
        if (apiClient != null) {
            // removeLocationUpdates needs a connected client, so both calls are skipped when the
            // client never connected.
            if (apiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
                apiClient.disconnect();
            }
        }
        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
        // Removes the ongoing notification with ID 0 along with any other notification this app
        // has posted.
        notificationManager.cancelAll();
        commandSender.disconnect();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(serverReceiver);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start command retries registration while the state is 0 and the IMEI is known.
        // START_STICKY lets the system recreate the service after it is killed.
        if (imei != null && commandSender.getState() == 0) {
            // Each retry uses a fresh registration UUID, so the reply's cmd_id still contains
            // "registered-" and serverReceiver recognises it.
            String uuid = UUID.randomUUID().toString();
            commandSender.register("{\"location\":{\"cmd_id\":\"registered-" + uuid + "\",\"imei\":\"" + imei + "\"}}");
        }
        return START_STICKY;
    }
}
