/*
 * Tests the home screen's grid, the defaults and storage line written on first resume, the
 * auto-start countdown, the permission dialog and CameraManager's camera release. The expected
 * storage figures come from the device prepared in setUp. The storage line is filled in after the
 * screen appears, so storageLine waits for text before reading it. Grid taps go through
 * Recorded.tap, which returns the intent the home screen started.
 */
package com.ixrevo.carrecorder.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.GridView;
import android.widget.TextView;

import com.ixrevo.carrecorder.Phone;
import com.ixrevo.carrecorder.R;
import com.ixrevo.carrecorder.util.CameraManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        Phone.setUp();
    }

    @Test
    public void showsTheSixActionsWithTheirNames() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        GridView grid = activity.findViewById(R.id.main_action);
        String[] names = {"Record", "Video List", "Show Track", "Fuel Consumption", "Feedback", "Settings"};
        assertEquals(6, grid.getAdapter().getCount());
        for (int i = 0; i < 6; i++) {
            // getView with a null convert view builds each item fresh, so names are read even for
            // items not laid out.
            TextView name = grid.getAdapter().getView(i, null, grid).findViewById(R.id.actionItemName);
            assertEquals(names[i], name.getText().toString());
        }
    }

    /** The first resume stores the camera defaults and the storage line; "record" starts the recorder. */
    @Test
    public void firstResumeStoresCameraDefaultsAndRecordStartsTheRecorder() throws Exception {
        // setup() runs the first resume, which writes the camera and video-path preferences
        // checked below.
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals("0", prefs.getString("camera_id", null));
        assertEquals("1280x720", prefs.getString("video_pixel", null));
        // In the storage line, MB are divided by 1024 and shown to two decimals: 31250 / 1024 =
        // 30.517 gives 30.52GB, and 15625 / 1024 = 15.258 gives 15.26GB.
        assertEquals(Phone.storage() + "/Android/data/com.ixrevo.carrecorder/video",
                prefs.getString("video_path", null));
        // 8000000 and 4000000 blocks of 4096 bytes: 31250 MB and 15625 MB.
        assertEquals("Total: 30.52GB, Free: 15.26GB", storageLine(activity));

        // Item 0 is "Record"; tapping it also sets the static isRecording flag.
        Intent started = Recorded.tap(activity, 0);
        assertEquals(RecorderActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(MainActivity.isRecording);
    }

    /** The storage line: MB up to 1000 MB, GB above without trailing zeros; 400 MB free or less warns. */
    @Test
    public void storageLineUsesMbUpTo1000AndWarnsWhenLow() throws Exception {
        // 524288 blocks = 2048 MB, 250000 blocks = 976 MB.
        ShadowStatFs.registerStats(Phone.storage(), 524288, 250000, 250000);
        // 2048 MB is over 1000, so it shows as 2048 / 1024 = 2GB with no zeros. 250000 blocks are
        // 976.56 MB, cut to 976, which is above 400, so no warning dialog appears.
        assertEquals("Total: 2GB, Free: 976MB", storageLine(Robolectric.setupActivity(MainActivity.class)));
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

        // 200000 blocks = 781 MB, 100000 blocks = 390 MB.
        ShadowStatFs.registerStats(Phone.storage(), 200000, 100000, 100000);
        // 781.25 and 390.625 MB are cut to 781 and 390. Both stay in MB, and 390 is at most 400,
        // so the warning is showing.
        assertEquals("Total: 781MB, Free: 390MB", storageLine(Robolectric.setupActivity(MainActivity.class)));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    /** Auto start: the countdown starts the recorder after 10 s; the back key on its dialog cancels it. */
    @Test
    public void autoStartCountsDownToTheRecorderAndBackCancelsIt() {
        // Committed before the activity is built, so its start-up already sees auto start on.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("enable_auto_start", true).commit();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Back on the countdown dialog cancels it. Eleven seconds, past the ten-second countdown,
        // then start nothing.
        ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A second home screen left alone reaches the recorder once the countdown runs out.
        activity = Robolectric.setupActivity(MainActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(RecorderActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** A permission refused with "don't ask again" is named in the dialog that opens the app's settings. */
    @Test
    public void aPermissionRefusedForGoodLeadsToTheSettingsPage() {
        // The denied permission makes setup() request it, recorded as the last request.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
        // Only the first requested permission is reported denied; the rest stay 0, which is
        // PERMISSION_GRANTED.
        int[] results = new int[request.requestedPermissions.length];
        results[0] = PackageManager.PERMISSION_DENIED;
        controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        // The refusal is acted on at the next resume, which shows the dialog naming the
        // permission.
        controller.pause().resume();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The app needs the following permission(s): Camera. Please grant them in the system settings.",
                shadowOf(dialog).getMessage());
        // Earlier starts are dropped so the next started activity read is the one the positive
        // button starts.
        shadowOf(controller.get()).clearNextStartedActivities();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS",
                shadowOf(controller.get()).getNextStartedActivity().getAction());
    }

    /** Reading the camera's parameters releases only a camera that it opened, and forgets it. */
    @Test
    public void cameraParametersLeaveNoReleasedCameraBehind() {
        // Clears the static field so the call below cannot find a value left by an earlier test or
        // call.
        ReflectionHelpers.setStaticField(CameraManager.class, "parameters", null);
        CameraManager.getCameraParameters(0);
        // This camera is opened through CameraManager itself; the second parameter read must leave
        // it open.
        Camera camera = CameraManager.openCamera(0);
        assertFalse(shadowOf(camera).isReleased());
        ReflectionHelpers.setStaticField(CameraManager.class, "parameters", null);
        CameraManager.getCameraParameters(0);
        assertFalse(shadowOf(camera).isReleased());
        // Releases the camera held by CameraManager so later tests can open it.
        CameraManager.releaseCamera();
    }

    private static String storageLine(MainActivity activity) throws InterruptedException {
        TextView line = activity.findViewById(R.id.freeUsageTextView);
        // The line stays empty until the home screen fills it in, so it waits for any text before
        // reading.
        Phone.waitFor(() -> line.getText().length() > 0);
        return line.getText().toString();
    }
}
