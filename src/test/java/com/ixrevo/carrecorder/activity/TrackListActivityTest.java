/*
 * Robolectric test of the track list opened from the home screen. Three journeys are seeded
 * through Recorded.journey, one coordinate array per video, and one of them has no points at all.
 * The test checks which journeys are listed and in what order, that clicking a row opens the map
 * for that journey, and that deleting one through the context menu removes its database rows and
 * track files while the other journey keeps its own.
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
import android.widget.ListView;
import android.widget.TextView;

import com.ixrevo.carrecorder.Phone;
import com.ixrevo.carrecorder.R;
import com.ixrevo.carrecorder.dao.JourneyDao;
import com.ixrevo.carrecorder.dao.VideoLatLngInfoDao;
import com.ixrevo.carrecorder.entity.Video;
import com.ixrevo.carrecorder.util.CarRecorderUtil;
import com.ixrevo.carrecorder.util.DateUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackListActivityTest {

    @Before
    public void setUp() {
        Phone.setUp();
    }

    @Test
    public void listsJourneysWithATrackNewestFirstOpensAndDeletesThem() throws Exception {
        // The older journey has a single video with one point, so it is expected to keep exactly
        // one track row after the newer journey is deleted.
        String older = Recorded.journey(1709626500000L, new double[]{31.2, 121.4}).get(0).getJourneyId();
        List<Video> newer = Recorded.journey(1709712900000L, new double[]{31.3, 121.5}, new double[]{31.4, 121.6});
        String newerId = newer.get(0).getJourneyId();
        Recorded.journey(1709799300000L, new double[0]); // no track: not listed

        TrackListActivity list = Recorded.fromHome(2, TrackListActivity.class);
        // Runs the work posted to the main looper, so the list has its rows before they are
        // counted.
        shadowOf(Looper.getMainLooper()).idle();
        ListView listView = list.findViewById(R.id.track_listView);
        // Two rows, not three: the journey whose only array is empty is left out.
        assertEquals(2, listView.getCount());
        assertEquals(newerId, text(listView, 0, R.id.journeyId));
        assertEquals(DateUtil.format(new Date(1709712900000L)), text(listView, 0, R.id.trackItemStartTime));
        // The end time is 120000 ms after this journey's start; the journey has two videos.
        assertEquals(DateUtil.format(new Date(1709713020000L)), text(listView, 0, R.id.trackItemEndTime));
        assertEquals(older, text(listView, 1, R.id.journeyId));

        // Row 0 is the newest journey, so the map must be asked to show that journey by its id.
        listView.performItemClick(listView.getChildAt(0), 0, listView.getItemIdAtPosition(0));
        Intent map = shadowOf(list).getNextStartedActivity();
        assertEquals(BaiduMapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals(newerId, map.getStringExtra("journeyId"));

        // Robolectric shows the context menu as an alert dialog, which the next line reads back.
        assertTrue(listView.showContextMenuForChild(listView.getChildAt(0)));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // delete
        // The delete and the refresh of the list finish only once the main looper runs them.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, listView.getCount());
        assertEquals(older, text(listView, 0, R.id.journeyId));
        SQLiteDatabase db = Recorded.db();
        assertNull(new JourneyDao(db).getJourney(newerId));
        assertTrue(new VideoLatLngInfoDao(db).getVideoLatLngInfoList(newerId).isEmpty());
        assertEquals(1, new VideoLatLngInfoDao(db).getVideoLatLngInfoList(older).size());
        db.close();
        // Each video of the deleted journey had its track stored as videoId plus ".json" in the
        // video folder, and none of these files may be left.
        for (Video video : newer) {
            assertFalse(new File(CarRecorderUtil.getVideoPath(list) + video.getVideoId() + ".json").exists());
        }
    }

    private static String text(ListView listView, int position, int id) {
        // getChildAt counts the row views that are laid out, so a position matches a list row only
        // while the list is not scrolled.
        return ((TextView) listView.getChildAt(position).findViewById(id)).getText().toString();
    }
}
