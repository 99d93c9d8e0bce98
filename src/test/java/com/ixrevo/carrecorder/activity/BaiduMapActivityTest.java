/*
 * Records journeys through Recorded.journey, whose arrays are one segment each of flattened
 * latitude, longitude pairs. It then opens BaiduMapActivity from the track list or with a videoId
 * extra. The drawing is read by reflection from the Baidu map's overlays field. A drawn journey
 * gives three overlays: a polyline of every point in segment order, a start marker with icon_marka
 * and an end marker with icon_markb. draw also checks that the map was fitted to the route's box.
 */
package com.ixrevo.carrecorder.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.ixrevo.carrecorder.Phone;
import com.ixrevo.carrecorder.R;
import com.ixrevo.carrecorder.entity.Video;
import com.ixrevo.carrecorder.util.CarRecorderUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BaiduMapActivityTest {

    // Two segments of a journey; the middle points lie inside the box of the first and the last.
    private static final double[] FIRST = {31.2, 121.4, 31.25, 121.5};
    private static final double[] SECOND = {31.22, 121.45, 31.3, 121.6};

    @Before
    public void setUp() {
        Phone.setUp();
    }

    @Test
    public void drawsTheRouteOfAJourneyTappedInTheTrackList() throws Exception {
        Recorded.journey(1709626500000L, FIRST, SECOND);
        TrackListActivity list = Recorded.fromHome(2, TrackListActivity.class);
        // Runs pending main-thread work before the list's first row is read and tapped.
        shadowOf(Looper.getMainLooper()).idle();
        ListView listView = list.findViewById(R.id.track_listView);
        listView.performItemClick(listView.getChildAt(0), 0, listView.getItemIdAtPosition(0));

        List<Object> overlays = draw(shadowOf(list).getNextStartedActivity());
        assertEquals(3, overlays.size());
        List<String> points = new ArrayList<>();
        for (Object point : (List<?>) getField(overlays.get(0), "points")) {
            points.add(at(point));
        }
        // FIRST gives 31.2,121.4 then 31.25,121.5 and SECOND gives 31.22,121.45 then 31.3,121.6,
        // joined in segment order.
        assertEquals("[31.2,121.4, 31.25,121.5, 31.22,121.45, 31.3,121.6]", points.toString());
        // The start marker sits on the first point of the first segment, and the end marker on the
        // last point of the last segment.
        assertEquals("31.2,121.4", at(getField(overlays.get(1), "position")));
        assertEquals(R.drawable.icon_marka, (int) getField(getField(overlays.get(1), "icon"), "resourceId"));
        assertEquals("31.3,121.6", at(getField(overlays.get(2), "position")));
        assertEquals(R.drawable.icon_markb, (int) getField(getField(overlays.get(2), "icon"), "resourceId"));
    }

    @Test
    public void drawsTheJourneyOfAVideoSkipsAnEmptyTrackFileAndToastsAMissingOne() throws Exception {
        // A third segment of one point, on the same place as the second segment's end, so the
        // markers and the box stay as in the first test.
        List<Video> videos = Recorded.journey(1709626500000L, FIRST, SECOND, new double[]{31.3, 121.6});
        Intent byVideo = new Intent(RuntimeEnvironment.getApplication(), BaiduMapActivity.class)
                .putExtra("videoId", videos.get(1).getVideoId());
        // Opened by the middle video, yet the box's southwest corner 31.2,121.4 lies only in the
        // first segment, so the whole journey is drawn and not only the chosen segment.
        assertEquals(3, draw(byVideo).size());
        assertNull(ShadowToast.getLatestToast());

        // A segment whose first points are not written yet.
        new FileWriter(CarRecorderUtil.getVideoPath(RuntimeEnvironment.getApplication())
                + videos.get(2).getVideoId() + ".json").close();
        assertEquals(3, draw(byVideo).size());

        // A missing file, unlike an empty one, leaves the whole map empty and raises a toast.
        assertTrue(new File(CarRecorderUtil.getVideoPath(RuntimeEnvironment.getApplication())
                + videos.get(0).getVideoId() + ".json").delete());
        assertTrue(draw(byVideo).isEmpty());
        assertEquals("No Track Info.", ShadowToast.getTextOfLatestToast());
    }

    /** Opens the map, waits the 300 ms it waits before drawing; returns the overlays drawn. */
    private static List<Object> draw(Intent intent) {
        BaiduMapActivity map = Robolectric.buildActivity(BaiduMapActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Object baiduMap = ((MapView) map.findViewById(R.id.bmapView)).getMap();
        List<Object> overlays = getField(baiduMap, "overlays");
        if (!overlays.isEmpty()) { // fitted to the route
            Object bounds = getField(getField(baiduMap, "mapStatus"), "bounds");
            // Latitudes 31.2 to 31.3 and longitudes 121.4 to 121.6; the middle points fall inside,
            // so the corners come from the first and last points.
            assertEquals("31.3,121.6", at(getField(bounds, "northeast")));
            assertEquals("31.2,121.4", at(getField(bounds, "southwest")));
        }
        return overlays;
    }

    /**
     * Uses Java's double text, e.g. 31.25 gives "31.25", which is what the expected strings above
     * rely on.
     */
    private static String at(Object point) {
        return ((LatLng) point).latitude + "," + ((LatLng) point).longitude;
    }
}
