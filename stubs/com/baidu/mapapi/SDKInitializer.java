/*
 * Stand-in for the Baidu map SDK (com.baidu.mapapi), which no package registry serves. Only the
 * members the app calls; it draws nothing and keeps what it is given.
 */
package com.baidu.mapapi;

import android.content.Context;

/**
 * Set-up of the map SDK.
 */
public class SDKInitializer {

    /** Nothing to set up here. */
    public static void initialize(Context context) {
    }
}
