package com.ixrevo.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * Feedback from the user, and reports of errors the app catches.
 */
public class FeedbackUtil {

    private static final String TAG = "FeedbackUtil";

    /**
     * Opens the phone's chooser to send a text message, its subject the app's label and version
     * name, e.g. "Car Recorder 1.0".
     */
    public static void showFeedback(Activity activity) {
        PackageManager pm = activity.getPackageManager();
        String subject = activity.getApplicationInfo().loadLabel(pm).toString();
        try {
            subject += " " + pm.getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        activity.startActivity(Intent.createChooser(intent, subject));
    }

    /**
     * Reports an error: there is no server, so it goes to the log with its stack trace.
     */
    public static void sendErrorFeedback(Context context, Throwable e) {
        Log.e(TAG, "Error reported: " + e, e);
    }
}
