/*
 * Stand-in for the Baidu map SDK (com.baidu.mapapi), which no package registry serves. Only the
 * members the app calls; it draws nothing and keeps what it is given.
 */
package com.baidu.mapapi.map;

/**
 * Makes BitmapDescriptors.
 */
public class BitmapDescriptorFactory {

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
