/*
 * Drives RecorderActivity: it is started from the home screen's "Record" item, then the tests
 * check the rows, files and camera settings it produces. startFromHome fires the surface callbacks
 * by hand, waits for the writer to set videoId, and takes Constants.lock so that the video and
 * journey rows are committed before the test reads them. The tests read the activity's recorder,
 * buttons, ids and camera directly. The focus-mode test uses focusModeUsed to start and stop a
 * recorder, and supportedFocusModes to reshape the camera's modes between runs.
 */
package com.ixrevo.carrecorder.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.SurfaceHolder;

import com.alibaba.fastjson.JSON;
import com.ixrevo.carrecorder.Constants;
import com.ixrevo.carrecorder.Phone;
import com.ixrevo.carrecorder.R;
import com.ixrevo.carrecorder.dao.JourneyDao;
import com.ixrevo.carrecorder.dao.VideoDao;
import com.ixrevo.carrecorder.dao.VideoLatLngInfoDao;
import com.ixrevo.carrecorder.entity.Journey;
import com.ixrevo.carrecorder.entity.LocationInfo;
import com.ixrevo.carrecorder.entity.Track;
import com.ixrevo.carrecorder.entity.Video;
import com.ixrevo.carrecorder.entity.VideoLatLngInfo;
import com.ixrevo.carrecorder.util.CarRecorderUtil;
import com.ixrevo.carrecorder.util.DatabaseHelper;
import com.ixrevo.common.CommonUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class RecorderActivityTest {

    @Before
    public void setUp() {
        // Auto-rotate is set on before any recorder is built, since the value is read from system
        // settings.
        Phone.setUp();
        // A phone with auto-rotate on.
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.System.ACCELEROMETER_ROTATION, 1);
    }

    /** Started from the home screen, the recorder records a segment once its surface exists. */
    @Test
    public void recordsASegmentThatCanBeSavedAndStopped() throws Exception {
        ActivityController<RecorderActivity> controller = startFromHome();
        RecorderActivity activity = controller.get();
        SQLiteDatabase db = DatabaseHelper.newInstance(activity).getReadableDatabase();
        // Once the surface exists, recording has begun and the video row points at the file being
        // written.
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(activity.mMediaRecorder).getState());
        Video video = new VideoDao(db).getVideo(activity.videoId);
        assertEquals(activity.newFile.getAbsolutePath(), video.getPath());
        assertEquals(activity.journeyId, video.getJourneyId());
        // A new segment is not marked saved until the save toggle is pressed.
        assertFalse(video.isSave());
        Journey journey = new JourneyDao(db).getJourney(activity.journeyId);
        assertEquals(video.getStartTime(), journey.getStartTime());
        // The journey's start matches its first video, and the journey stays open while recording.
        assertNull(journey.getEndTime());

        activity.toggleButtonSave.performClick();
        assertTrue(new VideoDao(db).getVideo(activity.videoId).isSave());

        // Stop sets the journey's end time and finishes the activity.
        activity.btnStop.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(new JourneyDao(db).getJourney(activity.journeyId).getEndTime());
        assertTrue(activity.isFinishing());
        // Driving the lifecycle to destroy releases the recorder and camera before the next test.
        controller.pause().stop().destroy();
        db.close();
    }

    /** Fixes given while recording give a VIDEO_LATLNG_INFO row and, on stop, the track file. */
    @Test
    public void fixesWhileRecordingAreWrittenToTheTrackFile() throws Exception {
        ActivityController<RecorderActivity> controller = startFromHome();
        RecorderActivity activity = controller.get();
        LocationManager locationManager = activity.getSystemService(LocationManager.class);
        // Three seconds of looper time pass between the two locations, so they arrive at different
        // times.
        shadowOf(locationManager).simulateLocation(fix(31.23, 121.47));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        shadowOf(locationManager).simulateLocation(fix(31.24, 121.48));
        shadowOf(Looper.getMainLooper()).idle();

        SQLiteDatabase db = DatabaseHelper.newInstance(activity).getReadableDatabase();
        // The location row exists while still recording; the track file itself is written on stop.
        VideoLatLngInfo info = new VideoLatLngInfoDao(db).getVideoLatLngInfo(activity.videoId);
        assertEquals(activity.journeyId, info.getJourneyId());
        String path = CarRecorderUtil.getVideoPath(activity) + activity.videoId + ".json";
        assertEquals(path, info.getPath());
        db.close();

        activity.btnStop.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        controller.pause().stop().destroy();
        // Read after destroy, when the track has been written. Points must come back in the order
        // they were given.
        Track track = JSON.parseObject(new String(Files.readAllBytes(new File(path).toPath()), "UTF-8"), Track.class);
        StringBuilder points = new StringBuilder();
        for (LocationInfo point : track.getLocationInfoList()) {
            points.append(point.getLa()).append(',').append(point.getLo()).append(' ');
        }
        assertEquals("31.23,121.47 31.24,121.48 ", points.toString());
    }

    /** The focus mode: a stored supported one is kept, else the first supported of the fallbacks is stored. */
    @Test
    public void focusModeFallsBackToASupportedModeAndStoresIt() {
        // With nothing stored, the recorder uses continuous-video.
        assertEquals("continuous-video", focusModeUsed());
        CommonUtil.saveProperties(RuntimeEnvironment.getApplication(), "video_focus_mode", "macro");
        // A stored mode that the camera supports is kept.
        assertEquals("macro", focusModeUsed());
        supportedFocusModes("auto", "infinity");
        // Each call stores the mode it used, so "macro" is now unsupported. Infinity is chosen
        // over auto even though auto comes first in the camera's list.
        assertEquals("infinity", focusModeUsed());
        supportedFocusModes("auto", "fixed");
        // The stored "infinity" is no longer offered; fixed wins over auto.
        assertEquals("fixed", focusModeUsed());
        supportedFocusModes("macro", "auto");
        // The stored "fixed" is gone. Auto is chosen and macro is not, though the camera lists
        // macro first.
        assertEquals("auto", focusModeUsed());
    }

    private static void supportedFocusModes(String... modes) {
        Camera camera = Camera.open(0);
        // The shadow camera's parameters are reached by reflection. The change outlives release(),
        // so the next recorder's camera reports these modes.
        Camera.Parameters parameters = ReflectionHelpers.getField(shadowOf(camera), "parameters");
        shadowOf(parameters).setSupportedFocusModes(modes);
        camera.release();
    }

    /** Starts the recorder, returns the focus mode it gave the camera and checks that it is stored. */
    private static String focusModeUsed() {
        ActivityController<RecorderActivity> controller = Robolectric.buildActivity(RecorderActivity.class).setup();
        // The recorder's camera setup runs from the looper, so 100 ms are idled before the mode is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        String used = controller.get().camera.getParameters().getFocusMode();
        // Tearing down releases the camera so the next call can open it.
        controller.pause().stop().destroy();
        assertEquals(used, CommonUtil.getProperties(RuntimeEnvironment.getApplication(), "video_focus_mode"));
        return used;
    }

    /**
     * Provider, accuracy, wall time and elapsed-realtime are all set, so the location carries
     * every field a complete Android location has.
     */
    private static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /** Taps "record" on the home screen, starts the recorder it asks for and lets the surface appear. */
    private static ActivityController<RecorderActivity> startFromHome() throws InterruptedException {
        // Item 0 is "Record". Building the recorder from this intent makes it start the way the
        // home screen launches it.
        Intent intent = Recorded.tap(Robolectric.setupActivity(MainActivity.class), 0);
        ActivityController<RecorderActivity> controller = Robolectric.buildActivity(RecorderActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        RecorderActivity activity = controller.get();
        // The fake holder never creates a surface itself, so surfaceCreated is called on each
        // registered callback.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(activity.mSurfaceview).getFakeSurfaceHolder();
        // Iterates over a copy in case a callback registers or removes callbacks while it runs.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        // videoId is set by the recorder's writer once recording starts; this waits for it.
        Phone.waitFor(() -> activity.videoId != null);
        // videoId is set inside the writer's lock: once the lock is free, its rows are committed.
        synchronized (Constants.lock) {
            return controller;
        }
    }
}
