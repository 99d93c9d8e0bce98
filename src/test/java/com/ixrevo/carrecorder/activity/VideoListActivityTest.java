/*
 * Robolectric test of the video grid reached from the home screen. It seeds one journey of two
 * videos, where the first has one track point and the second has none, and marks the older video
 * as saved. It then checks that the grid lists the newest video first with the right saved flags,
 * and that a click plays a video through a content URI. Through the long-press menu it toggles
 * saving, opens a track and deletes a video, checking the database and the disk after each step.
 */
package com.ixrevo.carrecorder.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.ixrevo.carrecorder.Phone;
import com.ixrevo.carrecorder.R;
import com.ixrevo.carrecorder.dao.VideoDao;
import com.ixrevo.carrecorder.entity.Video;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoListActivityTest {

    @Before
    public void setUp() {
        Phone.setUp();
    }

    @Test
    public void listsPlaysSavesDeletesAndShowsTheTrackOfVideos() throws Exception {
        // The first video gets a one-point track and the second gets an empty one; the test names
        // them by their list order.
        List<Video> videos = Recorded.journey(1709626500000L, new double[]{31.2, 121.4}, new double[0]);
        Video older = videos.get(0), newer = videos.get(1);
        // Saved by the record screen's toggle.
        older.setSave(true);
        SQLiteDatabase db = Recorded.db();
        // Written back to the database so the grid reads the saved flag from there when it loads.
        new VideoDao(db).updateVideo(older);
        db.close();

        VideoListActivity list = Recorded.fromHome(1, VideoListActivity.class);
        GridView grid = list.findViewById(R.id.videoListGridView);
        assertEquals(2, grid.getCount());
        // The newest video comes first, and only the video marked saved shows its flag.
        assertCell(grid, 0, newer, View.INVISIBLE);
        assertCell(grid, 1, older, View.VISIBLE);

        grid.performItemClick(grid.getChildAt(1), 1, 1);
        Intent play = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/*", play.getType());
        // The expected URI is the provider authority, then the "external" root, then the video
        // path relative to Phone.storage(). The +1 drops the separator, so a storage of /s and a
        // path of /s/v/a.mp4 give v/a.mp4.
        assertEquals("content://com.ixrevo.carrecorder.fileprovider/external/"
                + older.getPath().substring(Phone.storage().getPath().length() + 1), play.getData().toString());

        // Menu entry 1 flips the saved state, so the same entry saves the newer video and unsaves
        // the older one.
        longPress(grid, 0, 1); // save
        longPress(grid, 1, 1); // unsave
        assertCell(grid, 0, newer, View.VISIBLE);
        assertCell(grid, 1, older, View.INVISIBLE);
        db = Recorded.db();
        // The toggles must also be stored, not only shown in the grid.
        assertTrue(new VideoDao(db).getVideo(newer.getVideoId()).isSave());
        assertFalse(new VideoDao(db).getVideo(older.getVideoId()).isSave());
        db.close();

        // Entry 2 opens the map for one video, so its extra is videoId, not journeyId.
        longPress(grid, 1, 2); // show track
        Intent map = shadowOf(list).getNextStartedActivity();
        assertEquals(BaiduMapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals(older.getVideoId(), map.getStringExtra("videoId"));

        // Entry 0 deletes the newer video. Only that row, its database row and its file go, and
        // the older file must stay on disk.
        longPress(grid, 0, 0); // delete
        assertEquals(1, grid.getCount());
        assertCell(grid, 0, older, View.INVISIBLE);
        db = Recorded.db();
        assertNull(new VideoDao(db).getVideo(newer.getVideoId()));
        db.close();
        assertFalse(new File(newer.getPath()).exists());
        assertTrue(new File(older.getPath()).exists());
    }

    private static void assertCell(GridView grid, int position, Video video, int savedFlag) {
        // Builds a fresh cell from the adapter rather than reading a laid-out child, so it
        // reflects the adapter's current data.
        View cell = grid.getAdapter().getView(position, null, grid);
        assertEquals(video.getName(), ((TextView) cell.findViewById(R.id.videoItemName)).getText().toString());
        assertEquals(savedFlag, cell.findViewById(R.id.videoItemSavedFlag).getVisibility());
    }

    /** Long-presses a cell and picks an entry of the context menu that opens. */
    private static void longPress(GridView grid, int position, int entry) {
        // Idling first lets the grid lay out its children before getChildAt is used to press one.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(grid.showContextMenuForChild(grid.getChildAt(position)));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
