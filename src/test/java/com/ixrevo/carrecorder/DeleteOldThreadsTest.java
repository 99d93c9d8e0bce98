/*
 * Tests the two cleanup threads against a real SQLite database from DatabaseHelper and real files
 * in the app's video folder. Each test seeds rows through the DAOs and creates an empty file
 * beside each row. It stores a limit as text through CommonUtil.saveProperties, calls the thread's
 * run() and then checks which rows and files survive. No test shares rows with another, because
 * each opens its own database in setUp and closes it in tearDown.
 */
package com.ixrevo.carrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.ixrevo.carrecorder.dao.JourneyDao;
import com.ixrevo.carrecorder.dao.VideoDao;
import com.ixrevo.carrecorder.dao.VideoLatLngInfoDao;
import com.ixrevo.carrecorder.entity.Journey;
import com.ixrevo.carrecorder.entity.Video;
import com.ixrevo.carrecorder.entity.VideoLatLngInfo;
import com.ixrevo.carrecorder.util.CarRecorderUtil;
import com.ixrevo.carrecorder.util.DatabaseHelper;
import com.ixrevo.common.CommonUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class DeleteOldThreadsTest {

    private Application app;
    private SQLiteDatabase db;
    private String dir;

    @Before
    public void setUp() {
        // Runs first, so every test starts from the same device state before the database and the
        // video folder are touched.
        Phone.setUp();
        app = RuntimeEnvironment.getApplication();
        db = DatabaseHelper.newInstance(app).getWritableDatabase();
        dir = CarRecorderUtil.getVideoPath(app);
        // The folder must exist, or createNewFile in the helpers would throw IOException instead
        // of making the files.
        new File(dir).mkdirs();
    }

    @After
    public void tearDown() {
        db.close();
    }

    /** With number_video unsaved videos or more, the oldest go with their files, leaving room for one more. */
    @Test
    public void deleteOldVideoThreadRemovesTheOldestUnsavedVideosOnly() throws IOException {
        // Four unsaved videos against a limit of 3: leaving room for one more keeps 3 - 1 = 2, so
        // the two oldest (days 2 and 3) go.
        CommonUtil.saveProperties(app, "number_video", "3");
        // Day 1 makes the saved video the oldest of all, yet it must survive.
        Video saved = video(1, true);
        Video[] unsaved = {video(2, false), video(3, false), video(4, false), video(5, false)};

        // run() is called directly, not start(), so the work is done on the test thread before the
        // asserts and nothing has to be awaited.
        new DeleteOldVideoThread(app, db).run();

        VideoDao dao = new VideoDao(db);
        for (int i = 0; i < 4; i++) {
            // Index 0 and 1 are days 2 and 3 and must be gone; index 2 and 3 are days 4 and 5 and
            // must remain, both row and file.
            boolean kept = i >= 2;
            assertEquals(kept, dao.getVideo(unsaved[i].getVideoId()) != null);
            assertEquals(kept, new File(unsaved[i].getPath()).exists());
        }
        assertTrue(dao.getVideo(saved.getVideoId()).isSave());
        assertTrue(new File(saved.getPath()).exists());
    }

    /** With number_track tracked journeys or more, the oldest go with their rows and .json files. */
    @Test
    public void deleteOldVideoLatLngInfoThreadRemovesTheOldestTracks() throws IOException {
        // Three tracked journeys against a limit of 2 keep 2 - 1 = 1, so only day 3 (index 2)
        // stays.
        CommonUtil.saveProperties(app, "number_track", "2");
        String[] journeys = {track(1), track(2), track(3)};

        new DeleteOldVideoLatLngInfoThread(app, db).run();

        for (int i = 0; i < 3; i++) {
            boolean kept = i == 2;
            assertEquals(kept, new JourneyDao(db).getJourney(journeys[i]) != null);
            // Index i was built by track(i + 1), so its video id is "v" + (i + 1).
            assertEquals(kept, new VideoLatLngInfoDao(db).getVideoLatLngInfo("v" + (i + 1)) != null);
            assertEquals(kept, new File(dir + "v" + (i + 1) + ".json").exists());
        }
    }

    /**
     * One video per day: day 2 gives name "20240102", path dir + "20240102.mp4" and start
     * "2024-01-02 08:00:00". The single "0" before day means day must be 1 to 9, and the start
     * texts then sort in day order.
     */
    private Video video(int day, boolean save) throws IOException {
        Video video = new Video();
        video.setName("2024010" + day);
        video.setPath(dir + video.getName() + ".mp4");
        video.setStartTime("2024-01-0" + day + " 08:00:00");
        video.setSave(save);
        new VideoDao(db).addVideo(video);
        // true from createNewFile also shows that no earlier file had this path; an empty file is
        // enough, as only its existence is checked.
        assertTrue(new File(video.getPath()).createNewFile());
        return video;
    }

    /**
     * A journey, its VIDEO_LATLNG_INFO row with video id "v" + day, and an empty .json file;
     * createTime is copied from the journey start, so age follows day.
     */
    private String track(int day) throws IOException {
        Journey journey = new Journey();
        journey.setStartTime("2024-01-0" + day + " 08:00:00");
        String journeyId = new JourneyDao(db).addJourney(journey);
        VideoLatLngInfo info = new VideoLatLngInfo();
        info.setJourneyId(journeyId);
        info.setVideoId("v" + day);
        info.setPath(dir + "v" + day + ".json");
        info.setCreateTime(journey.getStartTime());
        new VideoLatLngInfoDao(db).addVideoLatLngInfo(info);
        assertTrue(new File(info.getPath()).createNewFile());
        return journeyId;
    }
}
