/*
 * Stand-in for the Baidu location SDK (com.baidu.location), which can't be had here: one fix.
 * Location types: 61 GPS, 161 network, 62 no fix.
 */
package com.baidu.location;

public class BDLocation {
    public static final int TypeGpsLocation = 61;
    public static final int TypeCriteriaException = 62;
    public static final int TypeNetWorkLocation = 161;

    private final int locType;
    private final double latitude;
    private final double longitude;
    private final double altitude;
    private final float radius;
    private final float speed;
    private final String time;

    BDLocation(int locType, double latitude, double longitude, double altitude, float radius, float speed, String time) {
        this.locType = locType;
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.radius = radius;
        this.speed = speed;
        this.time = time;
    }

    public int getLocType() {
        return locType;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getAltitude() {
        return altitude;
    }

    /** Accuracy in metres. */
    public float getRadius() {
        return radius;
    }

    public float getSpeed() {
        return speed;
    }

    /** "yy-MM-dd HH:mm:ss" in the default time zone. */
    public String getTime() {
        return time;
    }
}
