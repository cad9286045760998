/*
 * Holds one location fix as plain fields, filled by LocationClient.transLoaction and delivered to
 * a LocationReceiver. A new instance reads zero for every measurement and LOCAL_TYPE_NET for
 * locType until the setters run.
 */
package app.cytatia;

public class LocationInfo {
    /**
     * locType values: transLoaction picks NET for the network provider, GPS for the gps provider
     * and CATCHE for any other provider name.
     */
    public static final int LOCAL_TYPE_NET = 1;
    public static final int LOCAL_TYPE_GPS = 2;
    public static final int LOCAL_TYPE_CATCHE = 3;
    private double latitude;
    private double longitude;
    private float accuracy;
    private double altitude;
    private float bearing;
    private float speed;
    /**
     * Fix time copied from Location.getTime, in milliseconds since the epoch.
     */
    private long time;
    private int locType;

    public LocationInfo() {
        this.latitude = 0;
        this.longitude = 0;
        this.accuracy = 0;
        this.altitude = 0;
        this.bearing = 0;
        this.speed = 0;
        this.time = 0;
        // Defaults to the network type, so an instance never filled by transLoaction reports
        // LOCAL_TYPE_NET.
        this.locType = LOCAL_TYPE_NET;
    }

    public float getAccuracy() {
        return accuracy;
    }

    public double getAltitude() {
        return altitude;
    }

    public float getBearing() {
        return bearing;
    }

    public double getLatitude() {
        return latitude;
    }

    public int getLocType() {
        return locType;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getSpeed() {
        return speed;
    }

    public long getTime() {
        return time;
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

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLocType(int locType) {
        this.locType = locType;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
