/*
 * Gathers static device and storage helpers for the recorder. These cover a one-time MIUI check
 * read from a system property at class load, the recording folder taken from shared preferences
 * with a storage-volume default, and thumbnail locations beside each video. It also holds AppOps
 * permission checks and an intent resolvability test. The video folder is cached in a static
 * field, and other code sets configChanged to make the next getVideoPath call reread the
 * preference.
 */
package com.ixrevo.carrecorder.util;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ApplicationInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.ixrevo.carrecorder.Constants;
import com.ixrevo.carrecorder.entity.Video;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.List;

public class CarRecorderUtil {

    public static String miuiVersion;

    private static String videoPath;

    public static boolean configChanged;

    static {
        // Runs once when the class loads; if the getprop process cannot start, miuiVersion stays
        // null and isMiui reports false.
        BufferedReader reader = null;
        try {
            Process process = Runtime.getRuntime()
                    .exec("getprop ro.miui.ui.version.name");

            reader = new BufferedReader(new InputStreamReader(process.getInputStream()),
                    1024);
            // Only the first output line is kept, and readLine returns null when the process
            // prints nothing.
            miuiVersion = reader.readLine();
        } catch (final IOException e) {
            Log.e("MainActity", e.getMessage(), e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static boolean isMiui() {
        return miuiVersion != null && miuiVersion.length() > 0;
    }

    public static String getVideoPath(Context context) {
        if (videoPath == null || configChanged) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            // The default argument is computed on every reload, even when the preference already
            // holds a path, so getExtSDCardPath runs each time.
            videoPath = sp.getString(Constants.VIDEO_PATH, getDefalutVideoPath(context));
            // A trailing slash lets callers append file names directly, so "/sdcard/video" becomes
            // "/sdcard/video/", and an empty default with no saved preference becomes "/".
            if (!videoPath.endsWith("/")) {
                videoPath += "/";
            }
            configChanged = false;
        }
        return videoPath;
    }

    public static String getDefalutVideoPath(Context context) {

        String[] paths = getExtSDCardPath(context);
        // Uses the first path that getExtSDCardPath reports, and returns an empty string when that
        // array is empty.
        if (paths.length > 0) {
            return paths[0] + "/Android/data/com.ixrevo.carrecorder/video";
        }
        return "";
    }

    public static File getThumbnailFile(final Video video) {
        // delete the old file next to the video if it exists.
        String fileName;
        // A video without a path puts its thumbnail under the default video folder instead of
        // beside the file.
        if (video.getPath() == null) {
            fileName = Constants.DEFAULT_VIDEO_PATH + Constants.VIDEO_THUMBNAIL_FORDER_NAME + File.separator + video.getName();
        } else {
            // Keeps the directory up to and including the last separator. A video at /a/b/c.mp4
            // named c gives /a/b/ plus the thumbnail folder plus /c, and the deleted old file is
            // /a/b/c.
            fileName = video.getPath().substring(0, video.getPath().lastIndexOf(File.separator) + 1)
                    + Constants.VIDEO_THUMBNAIL_FORDER_NAME + File.separator + video.getName();
            File oldFile = new File(video.getPath().substring(0, video.getPath().lastIndexOf(File.separator) + 1)
                    + video.getName());
            if (oldFile.exists()) {
                oldFile.delete();
            }
        }
        return new File(fileName);
    }

    public static boolean checkMiuiPermission(final Context context, String permission) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            @SuppressWarnings("ResourceType")
            AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            int mode;
            try {

                mode = appOpsManager.checkOp(permission,
                        Binder.getCallingUid(), context.getPackageName());
            } catch (Exception e) {
                try {
                    // When the string-based checkOp throws, the int-based overload is called
                    // through reflection with a fixed op code, so the permission argument is not
                    // used on this path.
                    Method method = AppOpsManager.class.getMethod("checkOp",
                            int.class, int.class, String.class);
                    mode = (Integer) method.invoke(appOpsManager, 24,
                            Binder.getCallingUid(), context.getApplicationContext().getPackageName());
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // If reflection also fails, mode is forced to 0 before the comparison below.
                    mode = 0;
                }
            }
            return (mode == AppOpsManager.MODE_ALLOWED);
        } else {
            ApplicationInfo info = context.getApplicationInfo();
            // Before KitKat the answer comes from a bit in the application flags instead of
            // AppOps.
            return ((info.flags & 0x8000000) != 0);
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static boolean checkSystemAlertWindow(final Context context) {

        // Follows the same steps as checkMiuiPermission, but with the overlay op name fixed
        // instead of passed in.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            @SuppressWarnings("ResourceType")
            AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            int mode;
            try {

                mode = appOpsManager.checkOp("android:system_alert_window",
                        Binder.getCallingUid(), context.getPackageName());
            } catch (Exception e) {
                try {
                    Method method = AppOpsManager.class.getMethod("checkOp",
                            int.class, int.class, String.class);
                    mode = (Integer) method.invoke(appOpsManager, 24,
                            Binder.getCallingUid(), context.getApplicationContext().getPackageName());
                } catch (Exception ex) {
                    ex.printStackTrace();
                    mode = 0;
                }
            }
            return (mode == AppOpsManager.MODE_ALLOWED);
        } else {
            ApplicationInfo info = context.getApplicationInfo();
            return ((info.flags & 0x8000000) != 0);
        }
    }

    /**
     * 判断传入的Intent是否能正常使用
     */
    public static boolean isIntentAvailable(final Context context,
                                            final Intent intent) {
        if (intent == null) {
            return false;
        }
        final PackageManager packageManager = context.getPackageManager();
        // Only activities that accept CATEGORY_DEFAULT are counted, and one match is enough for
        // true.
        final List<ResolveInfo> list = packageManager.queryIntentActivities(
                intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (list.size() > 0) {
            return true;
        } else {
            return false;
        }
    }

    public static String[] getExtSDCardPath(final Context ctx) {
        try {
            StorageManager storageManager = (StorageManager) ctx.getSystemService(Context.STORAGE_SERVICE);
            // getVolumePaths is not public API, so it is looked up by reflection on every call.
            Method volumePathsMethod = StorageManager.class
                    .getMethod("getVolumePaths");
            return (String[]) volumePathsMethod.invoke(storageManager);
        } catch (final Exception e) {
            Log.e("ixrevo", "getSecondaryStoragePath() failed", e); //$NON-NLS-1$
        }
        // Any reflection failure falls back to a one-element array holding the primary external
        // storage directory, so callers get at least one path in that case.
        return new String[]{Environment.getExternalStorageDirectory().getAbsolutePath()};
    }
}
