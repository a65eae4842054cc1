/*
 * Realm model for one stored fix. Realm persists each field, and on objects read from a Realm the
 * values are reached only through these accessors, which Realm's generated subclass overrides.
 */
package eu.fenlelor.thetracker;

import io.realm.RealmObject;

/**
 * A location fix kept until the server confirms it. uuid is the cmd_id without the partner prefix,
 * sentTime the last send attempt in ms.
 */
public class LocationRecord extends RealmObject {
    private double latitude;
    private double longitude;
    private long time;
    /**
     * The tests store 10 here and the server receives 36, so the sent speed is this value times
     * 3.6.
     */
    private float speed;
    private float accuracy;
    private double altitude;
    private float bearing;
    /**
     * The server's replies are matched against this after the prefix is stripped from their
     * cmd_id; the tests see "P" plus the uuid sent as cmd_id.
     */
    private String uuid;
    /**
     * Compared with the current time to choose what to resend: the tests show records last tried
     * two minutes ago resent, and one tried just now held back.
     */
    private long sentTime;

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    public void setBearing(float bearing) {
        this.bearing = bearing;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setSentTime(long sentTime) {
        this.sentTime = sentTime;
    }
}
