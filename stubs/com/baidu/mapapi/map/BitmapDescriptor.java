/*
 * Stand-in for the Baidu map SDK (com.baidu.mapapi), which no package registry serves. Only the
 * members the app calls; it draws nothing and keeps what it is given.
 */
package com.baidu.mapapi.map;

/**
 * An image for a marker, named by its drawable resource id.
 */
public class BitmapDescriptor {

    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
