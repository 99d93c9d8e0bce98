/*
 * Stand-in for the Baidu map SDK (com.baidu.mapapi), which no package registry serves. Only the
 * members the app calls; it draws nothing and keeps what it is given.
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLngBounds;

/**
 * A change of the map's view: fit it to bounds.
 */
public class MapStatusUpdate {

    final LatLngBounds bounds;

    MapStatusUpdate(LatLngBounds bounds) {
        this.bounds = bounds;
    }
}
