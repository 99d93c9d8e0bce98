/*
 * Stand-in for the Baidu mobile statistics SDK (com.baidu.mobstat), which no package registry
 * serves. Only the members the app calls; it records nothing.
 */
package com.baidu.mobstat;

import android.content.Context;

/**
 * Page statistics; does nothing here.
 */
public class StatService {

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
