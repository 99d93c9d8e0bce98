/*
 * Stand-in for the Baidu location SDK (com.baidu.location), which no package registry serves.
 * Only the members the app calls; LocationClient fills it from Android's LocationManager.
 */
package com.baidu.location;

/**
 * One position fix.
 */
public class BDLocation {

    /** A GPS fix. */
    public static final int TypeGpsLocation = 61;
    /** A network fix. */
    public static final int TypeNetWorkLocation = 161;
    /** A cached fix. */
    public static final int TypeCacheLocation = 65;
    /** An offline fix. */
    public static final int TypeOffLineLocation = 66;
    /** An offline fix after a network failure. */
    public static final int TypeOffLineLocationNetworkFail = 68;
    /** A failed offline fix. */
    public static final int TypeOffLineLocationFail = 67;

    private int locType;
    private double latitude;
    private double longitude;
    private boolean hasRadius;
    private float radius;
    private String time;

    public int getLocType() {
        return locType;
    }

    public void setLocType(int locType) {
        this.locType = locType;
    }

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

    public boolean hasRadius() {
        return hasRadius;
    }

    /** The accuracy radius in metres; hasRadius becomes true. */
    public void setRadius(float radius) {
        this.radius = radius;
        this.hasRadius = true;
    }

    public float getRadius() {
        return radius;
    }

    /** The time of the fix, "yyyy-MM-dd HH:mm:ss". */
    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
