/*
 * Draws one journey's recorded route on a Baidu map. The journey id comes from the "journeyId"
 * extra or, when only "videoId" is given, from that video's record. Each VideoLatLngInfo row for
 * the journey points to a JSON file, which is read whole and parsed with fastjson into a Track;
 * its points are appended in row order. The joined points become one polyline with an A marker on
 * the first point and a B marker on the last, and the map is fitted to them. The MapView follows
 * the activity's lifecycle, and the delayed drawing is cancelled on destroy.
 */
package com.ixrevo.carrecorder.activity;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.ixrevo.carrecorder.R;
import com.ixrevo.carrecorder.dao.VideoDao;
import com.ixrevo.carrecorder.dao.VideoLatLngInfoDao;
import com.ixrevo.carrecorder.entity.LocationInfo;
import com.ixrevo.carrecorder.entity.Track;
import com.ixrevo.carrecorder.entity.VideoLatLngInfo;
import com.ixrevo.carrecorder.util.DatabaseHelper;
import com.ixrevo.common.ExceptionHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class BaiduMapActivity extends Activity {
    MapView mMapView = null;
    int zoomLevel = 12;
    String videoId;
    String journeyId;
    long startOverlayId;
    LatLng startGeoPoint;
    LatLng endGeoPoint;
    /**
     * Static, so it is shared by every instance; each posted callback is tagged with its activity,
     * which lets onDestroy remove only that instance's callbacks.
     */
    private static Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ExceptionHandler.init(this);
        // The SDK is initialised before setContentView, because the layout inflates the MapView
        // that needs it.
        SDKInitializer.initialize(getApplicationContext());
        setContentView(R.layout.activity_baidu_map);
        mMapView = (MapView) findViewById(R.id.bmapView);
        // Either id may be absent; init decides which one to use.
        Bundle bundle= getIntent().getExtras();
        videoId = bundle.getString("videoId");
        journeyId = bundle.getString("journeyId");
        // Track loading and drawing run on the main thread 300 ms after creation, not inside
        // onCreate. The activity is the token that onDestroy removes them by.
        mHandler.postAtTime(new Runnable() {
            @Override
            public void run() {
                init();
            }
        }, this, SystemClock.uptimeMillis() + 300);
    }

    /**
     * Uses getLa as latitude and getLo as longitude, the argument order of LatLng's constructor.
     */
    private LatLng getGeoPoint(LocationInfo locationInfo) {
        return new LatLng(locationInfo.getLa(), locationInfo.getLo());
    }

    @Override
    protected void onDestroy() {
        // Removing the pending callback first keeps init from drawing on a map that is being
        // destroyed when the activity closes within the 300 ms.
        mHandler.removeCallbacksAndMessages(this);
        super.onDestroy();
        //在activity执行onDestroy时执行mMapView.onDestroy()，实现地图生命周期管理
        mMapView.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        //在activity执行onPause时执行mMapView. onPause ()，实现地图生命周期管理
        mMapView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        //在activity执行onResume时执行mMapView. onResume ()，实现地图生命周期管理
        mMapView.onResume();
    }

    /**
     * The database opened here is closed in the finally block on every path, including when
     * reading a file fails.
     */
    private void init() {
        DatabaseHelper dbHelper = DatabaseHelper.newInstance(this);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        try {
            List<LocationInfo> locationInfoList = new ArrayList<LocationInfo>();
            // A journey id from the extras takes precedence; the video lookup runs only when it is
            // missing.
            if (journeyId == null && videoId != null) {
                VideoDao videoDao = new VideoDao(db);
                journeyId = videoDao.getVideo(videoId).getJourneyId();
            }
            VideoLatLngInfoDao videoLatLngInfoDao = new VideoLatLngInfoDao(db);
            List<VideoLatLngInfo> videoLatLngInfoList = videoLatLngInfoDao.getVideoLatLngInfoList(journeyId);
            // A null list draws nothing and leaves the map as it is.
            if (videoLatLngInfoList != null) {
                for (VideoLatLngInfo videoLatLngInfo : videoLatLngInfoList) {
                    BufferedReader bufferedReader = null;
                    FileReader fr = null;
                    StringBuilder sb = new StringBuilder();
                    try {
                        File f = new File(videoLatLngInfo.getPath());
                        fr = new FileReader(f);
                        bufferedReader = new BufferedReader(fr);
                        String line = null;
                        // Lines are concatenated without newline characters; the JSON parser does
                        // not need them between tokens.
                        while (true) {
                            line = bufferedReader.readLine();
                            if (line == null) {
                                break;
                            }
                            sb.append(line);
                        }
                    } finally {
                        // Both readers are closed even when reading throws.
                        if (bufferedReader != null)
                            bufferedReader.close();
                        if (fr != null)
                            fr.close();
                    }
                    String json = sb.toString();
                    Track track = JSON.parseObject(json, Track.class);
                    // An empty file, such as a track whose first points are not written yet,
                    // parses to null and adds no points.
                    if (track != null) {
                        locationInfoList.addAll(track.getLocationInfoList());
                    }
                }
                // With no points read, nothing is drawn and the map keeps its default view.
                if (!locationInfoList.isEmpty()) {
                    List<LatLng> points = new ArrayList<LatLng>(
                            locationInfoList.size());
                    for (LocationInfo locationInfo : locationInfoList) {
                        points.add(getGeoPoint(locationInfo));
                    }
                    // a polyline needs at least two points
                    if(points.size()==1)
                        points.add(points.get(0));
                    //设定样式
                    PolylineOptions ooPolyline = new PolylineOptions().width(6)
                            .color(0xAAFF0000).points(points);
                    //在地图上画出线路图层
                    mMapView.getMap().addOverlay(ooPolyline);

                    // The route is six pixels wide in semi-transparent ARGB red. The start and end
                    // markers use their own icons, and with a single point both sit on the same
                    // spot.
                    BitmapDescriptor aPoint = BitmapDescriptorFactory
                            .fromResource(R.drawable.icon_marka);
                    MarkerOptions aOption = new MarkerOptions()
                            .position(points.get(0))
                            .icon(aPoint);
                    mMapView.getMap().addOverlay(aOption);

                    BitmapDescriptor bPoint = BitmapDescriptorFactory
                            .fromResource(R.drawable.icon_markb);
                    MarkerOptions bOption = new MarkerOptions()
                            .position(points.get(points.size() - 1))
                            .icon(bPoint);
                    mMapView.getMap().addOverlay(bOption);
                    //创建LatLngBounds对象并设定经纬度范围
                    LatLngBounds.Builder builder = new LatLngBounds.Builder();
                    // The view is fitted to every point, so a round trip that ends where it began
                    // shows whole too.
                    for (LatLng point : points) {
                        builder.include(point);
                    }
                    LatLngBounds llb = builder.build();
                    //定义MapStatusUpdate对象，并设定经纬度范围
                    MapStatusUpdate u = MapStatusUpdateFactory.newLatLngBounds(llb);
                    // newLatLngBounds moves and zooms the map so that the box built above is
                    // visible.
                    mMapView.getMap().setMapStatus(u);
                }
            }
        } catch (FileNotFoundException e) {
            // A missing file ends the loop at once, so points already read from earlier files are
            // not drawn either, and a toast reports that there is no track.
            Toast.makeText(this,"No Track Info.",Toast.LENGTH_LONG).show();
            e.printStackTrace();
        } catch (IOException e) {
            // Any other read error is only printed, and likewise nothing is drawn.
            e.printStackTrace();
        } finally {
            if(db!=null)
                db.close();
        }
    }
}
