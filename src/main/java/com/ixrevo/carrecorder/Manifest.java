/*
 * Permission name strings for the app, kept as constants so they are not retyped.
 */
package com.ixrevo.carrecorder;

public final class Manifest {
	public static final class permission {
    public static final String BAIDU_LOCATION_SERVICE="android.permission.BAIDU_LOCATION_SERVICE";
    public static final String MAPS_RECEIVE="com.ixrevo.carrecorder.permission.MAPS_RECEIVE";
}
}
