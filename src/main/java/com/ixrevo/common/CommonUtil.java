package com.ixrevo.common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.WindowManager;
import android.widget.Toast;

/**
 * Small helpers shared by the apps: settings in the default SharedPreferences, the screen and
 * toasts.
 */
public class CommonUtil {

    /**
     * The string stored under key in the default SharedPreferences, or null when unset.
     */
    public static String getProperties(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, null);
    }

    /**
     * The value stored under key, in the type of defaultValue (Boolean, Integer or String), or
     * defaultValue when unset. The settings screen stores numbers as text, so "15" gives 15 for an
     * Integer default.
     */
    public static Object getProperties(Context context, String key, Object defaultValue) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Object v = prefs.getAll().get(key);
        if (v == null) {
            return defaultValue;
        }
        if (defaultValue instanceof Boolean) {
            return v instanceof Boolean ? v : Boolean.valueOf(v.toString());
        }
        if (defaultValue instanceof Integer) {
            return v instanceof Integer ? v : Integer.valueOf(v.toString().trim());
        }
        return v.toString();
    }

    /**
     * Stores value under key in the default SharedPreferences. commit, so it can be read back at
     * once.
     */
    public static void saveProperties(Context context, String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(key, value).commit();
    }

    /**
     * Keeps the screen on while the activity's window is shown, or lets it turn off again.
     */
    public static void keepScreenOn(Activity activity, boolean on) {
        if (on) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * The height of the status bar in pixels, 0 when the system does not define it.
     */
    public static int getStatusBarHeight(Context context) {
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen",
                "android");
        if (resourceId > 0) {
            return context.getResources().getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    /**
     * Shows the string resId as a toast; duration is Toast.LENGTH_SHORT or LENGTH_LONG.
     */
    public static void showToast(Context context, int resId, int duration) {
        Toast.makeText(context, resId, duration).show();
    }
}
