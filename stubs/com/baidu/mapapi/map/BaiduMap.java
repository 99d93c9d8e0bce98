/*
 * Stand-in for the Baidu map SDK (com.baidu.mapapi), which no package registry serves. Only the
 * members the app calls; it draws nothing and keeps what it is given.
 */
package com.baidu.mapapi.map;

import java.util.ArrayList;
import java.util.List;

/**
 * The map shown by a MapView: keeps the overlays added and the last map status set.
 */
public class BaiduMap {

    List<OverlayOptions> overlays = new ArrayList<OverlayOptions>();
    MapStatusUpdate mapStatus;

    public void addOverlay(OverlayOptions options) {
        overlays.add(options);
    }

    public void setMapStatus(MapStatusUpdate update) {
        mapStatus = update;
    }
}
