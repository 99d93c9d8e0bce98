/*
 * Checks both ways an error reaches FeedbackUtil.sendErrorFeedback by reading the log items tagged
 * "FeedbackUtil", whose throwable field holds the reported error. First, an error caught while the
 * recorder starts with no camcorder profile must be reported and end that activity. Then an
 * uncaught error passed to the default handler must be reported and handed on to the handler that
 * was default before. The test's own handler is replaced by the earlier one in finally, so later
 * tests keep theirs.
 */
package com.ixrevo.carrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;

import com.ixrevo.carrecorder.activity.MainActivity;
import com.ixrevo.carrecorder.activity.RecorderActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ErrorReportTest {

    @Before
    public void setUp() {
        Phone.setUp();
    }

    private static List<Throwable> reported() {
        List<Throwable> errors = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FeedbackUtil")) {
            errors.add(item.throwable);
        }
        return errors;
    }

    @Test
    public void caughtAndUncaughtErrorsAreReportedAndTheUncaughtOneHandedOn() {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handedOn = new ArrayList<>();
        // Set before any activity starts, so ExceptionHandler.init finds this lambda as the
        // current default and keeps it as previousHandler.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
        try {
            // A camera without a camcorder profile: the recording cannot start.
            ShadowCamcorderProfile.reset();
            MainActivity main = Robolectric.setupActivity(MainActivity.class);
            GridView grid = main.findViewById(R.id.main_action);
            // Tapping the first action only records the started intent; Robolectric does not
            // launch it, so the recorder is built from that intent next.
            grid.performItemClick(null, 0, grid.getAdapter().getItemId(0));
            Intent intent = shadowOf(main).getNextStartedActivity();
            ActivityController<RecorderActivity> recorder =
                    Robolectric.buildActivity(RecorderActivity.class, intent).setup();
            // Runs the main looper 100 ms ahead, so delayed work posted during setup runs before
            // the preview is looked for.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The preview is searched for among the views added to the application's
            // WindowManager; the first view that holds R.id.video_view is kept.
            WindowManager wm = (WindowManager) main.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            SurfaceView preview = null;
            for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
                preview = preview != null ? preview : v.findViewById(R.id.video_view);
            }
            // The fake holder does not call its callbacks itself, so surfaceCreated is called by
            // hand; the list is copied so callbacks may change it meanwhile.
            for (SurfaceHolder.Callback c : new ArrayList<>(shadowOf(preview).getFakeSurfaceHolder().getCallbacks())) {
                c.surfaceCreated(preview.getHolder());
            }
            // The failure is caught, reported as a NullPointerException and ends the recorder
            // instead of reaching the default handler.
            assertTrue(recorder.get().isFinishing());
            assertTrue(reported().stream().anyMatch(e -> e instanceof NullPointerException));
            recorder.pause().stop().destroy();

            RuntimeException crash = new RuntimeException("crash");
            // Calls whatever handler is default now, which reports the error and then passes it to
            // the lambda.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            assertTrue(reported().contains(crash));
            // Exactly one error was handed on: the earlier NullPointerException was caught and so
            // never reached the lambda.
            assertEquals(List.of(crash), handedOn);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
