/*
 * Shared helpers for the activity tests. tap clicks a home-grid item and returns the intent the
 * home screen started, and fromHome builds the target screen from that intent after checking its
 * class. journey writes a finished recording through the app's DAOs: one journey, one video row
 * and .mp4 per segment, and for segments with points a location row plus a JSON track, then the
 * journey's end time. It closes the database it opened and returns the videos in segment order,
 * each carrying the id read back after addVideo.
 */
package com.ixrevo.carrecorder.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.GridView;

import com.alibaba.fastjson.JSON;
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
import com.ixrevo.carrecorder.util.DateUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Data as RecorderActivity leaves it: rows through the app's DAOs, .mp4 files and .json tracks. */
final class Recorded {

    /** Launches the home screen, taps its grid item and starts the screen it asks for. */
    /** Taps item of the home screen's grid and returns the intent that it started. */
    static Intent tap(MainActivity main, int item) {
        GridView grid = main.findViewById(R.id.main_action);
        // Clicks with the child view, position and adapter id, the same arguments a real tap gives
        // the grid's item listener.
        grid.performItemClick(grid.getChildAt(item), item, grid.getAdapter().getItemId(item));
        // The intent is consumed here, so callers must use the returned value.
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * Each call builds a fresh home screen; the assertion fails if the tapped item starts any
     * other screen.
     */
    static <T extends Activity> T fromHome(int item, Class<T> screen) {
        Intent intent = tap(Robolectric.buildActivity(MainActivity.class).setup().get(), item);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static SQLiteDatabase db() {
        return DatabaseHelper.newInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
    }

    /**
     * A journey started at start, one video a minute per segment; a segment given points
     * (latitude, longitude, ...) also gets its VIDEO_LATLNG_INFO row and its .json track.
     */
    static List<Video> journey(long start, double[]... segments) throws IOException {
        SQLiteDatabase db = db();
        String dir = CarRecorderUtil.getVideoPath(RuntimeEnvironment.getApplication());
        // Creates the video directory so the file writes below have somewhere to go.
        new File(dir).mkdirs();
        Journey journey = new Journey();
        journey.setStartTime(DateUtil.format(new Date(start)));
        String journeyId = new JourneyDao(db).addJourney(journey);
        List<Video> videos = new ArrayList<>();
        for (int i = 0; i < segments.length; i++) {
            // Segment i starts i minutes after start; with start = t, three segments begin at t, t
            // + 60000 and t + 120000 ms.
            Date time = new Date(start + i * 60000L);
            Video video = new Video();
            video.setJourneyId(journeyId);
            // Video names are the segment's start as yyyyMMddHHmmss, formatted with Locale.US so
            // the digits never depend on the default locale.
            video.setName(new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(time));
            video.setPath(dir + video.getName() + ".mp4");
            video.setOrderNo(i);
            video.setStartTime(DateUtil.format(time));
            new VideoDao(db).addVideo(video);
            // The .mp4 must exist on disk; its content does not matter to the tests.
            Files.write(Paths.get(video.getPath()), new byte[]{0, 0, 0, 24}); // any bytes
            videos.add(video);
            if (segments[i].length > 0) {
                VideoLatLngInfo info = new VideoLatLngInfo();
                info.setJourneyId(journeyId);
                info.setVideoId(video.getVideoId());
                info.setCreateTime(DateUtil.format(time));
                // The track is named after the video id, the same layout RecorderActivityTest
                // expects from a real recording.
                info.setPath(dir + video.getVideoId() + ".json");
                new VideoLatLngInfoDao(db).addVideoLatLngInfo(info);
                Track track = new Track();
                for (int p = 0; p < segments[i].length; p += 2) {
                    LocationInfo point = new LocationInfo();
                    point.setLa(segments[i][p]);
                    point.setLo(segments[i][p + 1]);
                    // Every point of a segment carries the segment's start time.
                    point.setT(DateUtil.format(time));
                    track.getLocationInfoList().add(point);
                }
                Files.write(Paths.get(info.getPath()), JSON.toJSONString(track).getBytes());
            }
        }
        // The end time follows the last segment: three segments end at start + 180000 ms.
        new JourneyDao(db).updateJourneyEndTime(journeyId, DateUtil.format(new Date(start + segments.length * 60000L)));
        db.close();
        return videos;
    }
}
