/*
 * Lists recorded journeys from the database; tapping a row opens the map screen with that
 * journey's id, and a long press offers delete. The database is opened in onResume and closed in
 * onPause, and the list is loaded through a handler message posted in onCreate. Deleting removes
 * the .json file named after each video of the journey and then the journey rows inside one
 * transaction held under Constants.lock, and afterwards reloads the list. A banner ad sits below
 * the list.
 */
package com.ixrevo.carrecorder.activity;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.ixrevo.carrecorder.Constants;
import com.ixrevo.carrecorder.R;
import com.ixrevo.carrecorder.dao.JourneyDao;
import com.ixrevo.carrecorder.dao.VideoLatLngInfoDao;
import com.ixrevo.carrecorder.entity.VideoLatLngInfo;
import com.ixrevo.carrecorder.util.CarRecorderUtil;
import com.ixrevo.carrecorder.util.DatabaseHelper;
import com.ixrevo.common.FeedbackUtil;
import com.qq.e.ads.banner.ADSize;
import com.qq.e.ads.banner.BannerView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

public class TrackListActivity extends BaseActivity {

    /**
     * 删除菜单
     */
    private static final int MENU_DELETE = 1;

    private ListView trackListView;

    private SQLiteDatabase db;

    /**
     * Journey id of the row last long-pressed, set in onCreateContextMenu and read by
     * deleteJourney.
     */
    private String targetJourneyId;

    private Cursor cursor;

    /**
     * Static and replaced on each onCreate; it reaches the activity only through MyHandler's weak
     * reference.
     */
    private static Handler mHandler;

    BannerView bv;
    ViewGroup bannerContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_track_list);

        trackListView = (ListView) findViewById(R.id.track_listView);

        registerForContextMenu(trackListView);

        mHandler = new TrackListActivity.MyHandler(this);

        // The load is posted rather than called, so it runs after the current launch step, by
        // which time onResume has opened db, which loadTrackList needs.
        Message message = new Message();
        message.what = 0;
        mHandler.sendMessage(message);


        initAdBanner();
    }

    private void initAdBanner() {
        bannerContainer = (ViewGroup) findViewById(R.id.bannerContainer);
        bv = new BannerView(this, ADSize.BANNER, Constants.APPID, Constants.BannerPosID);
        bannerContainer.addView(bv);
        bv.loadAD();
    }

    /**
     * Holds the activity weakly so queued messages don't keep a finished activity alive; what 0
     * means reload the list.
     */
    static class MyHandler extends Handler {
        WeakReference<TrackListActivity> weakReference;

        public MyHandler(TrackListActivity activity) {
            weakReference = new WeakReference<TrackListActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            TrackListActivity activity = weakReference.get();
            if (msg.what == 0) {
                activity.loadTrackList();
            }
            super.handleMessage(msg);
        }

    }

    protected void loadTrackList() {
        JourneyDao journeyDao = new JourneyDao(db);
        // The previous cursor is closed before a new one replaces it; onDestroy closes the last.
        if (cursor != null) {
            cursor.close();
        }
        // The cursor must supply the journeyId, startTime and endTime columns bound below;
        // startManagingCursor ties it to the activity lifecycle until onPause stops that.
        cursor = journeyDao.getTrackListCursor();
        startManagingCursor(cursor);
        final SimpleCursorAdapter listAdapter = new SimpleCursorAdapter(
                this,
                R.layout.track_item,
                cursor,
                new String[]{"journeyId", "startTime", "endTime"},
                new int[]{R.id.journeyId, R.id.trackItemStartTime,
                        R.id.trackItemEndTime});
        trackListView.setAdapter(listAdapter);
        trackListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // getItem returns the adapter's cursor moved to the tapped row, so journeyId is
                // read from that row.
                SQLiteCursor selectedItem = (SQLiteCursor) listAdapter
                        .getItem(position);
                String journeyId = selectedItem
                        .getString(selectedItem.getColumnIndex("journeyId"));
                Intent intent = new Intent();

                intent.setClass(TrackListActivity.this, BaiduMapActivity.class);
                intent.putExtra("journeyId", journeyId);
                startActivity(intent);
            }

        });
        ((BaseAdapter) trackListView.getAdapter()).notifyDataSetChanged();
    }

    @Override
    protected void onPause() {
        // Cursor management stops first, then db is closed; onResume opens a new database.
        stopManagingCursor(cursor);
        if (db != null && db.isOpen()) {
            db.close();
        }

        super.onPause();

    }

    @Override
    protected void onDestroy() {
        if (cursor != null) {
            cursor.close();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        DatabaseHelper dbHelper = DatabaseHelper.newInstance(this);
        // A fresh writable database on each resume, used by the posted load and by deleteJourney.
        db = dbHelper.getWritableDatabase();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info;
        try {
            // If the menu info isn't adapter info, the error is reported and no menu item is
            // added.
            info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        } catch (ClassCastException e) {
            FeedbackUtil.sendErrorFeedback(this, e);
            return;
        }
        // The id is read from the row's journeyId TextView and kept for the delete item chosen
        // next.
        TextView journeyIdTextView = (TextView) info.targetView
                .findViewById(R.id.journeyId);
        targetJourneyId = journeyIdTextView.getText().toString();
        menu.add(Menu.NONE, MENU_DELETE, Menu.FIRST, R.string.delete);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_DELETE:
                deleteJourney();
                return true;
            default:
                break;
        }

        return super.onContextItemSelected(item);
    }

    private void deleteJourney() {
        // An unset or empty id does nothing, not even a reload.
        if (targetJourneyId != null && targetJourneyId.length() > 0) {

            // Serializes with other code that locks Constants.lock; nothing is deleted if db is
            // already closed.
            synchronized (Constants.lock) {
                if (db.isOpen()) {
                    db.beginTransaction();
                    try {
                        VideoLatLngInfoDao videoLatLngInfoDao = new VideoLatLngInfoDao(
                                db);
                        List<VideoLatLngInfo> videoInfos = videoLatLngInfoDao
                                .getVideoLatLngInfoList(targetJourneyId);
                        for (VideoLatLngInfo videoInfo : videoInfos) {
                            // Each video of the journey has a file named its video id plus .json
                            // in the video folder; File.delete simply returns false when the file
                            // is missing.
                            File file = new File(CarRecorderUtil
                                    .getVideoPath(this) + videoInfo.getVideoId()
                                    + ".json");
                            file.delete();
                        }
                        JourneyDao journeyDao = new JourneyDao(db);
                        journeyDao.deleteJourney(targetJourneyId);
                        // Commits only if the file loop and row delete ran without exception;
                        // otherwise endTransaction rolls the rows back.
                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }
                }
            }
            // A new cursor is built so the deleted journey leaves the list.
            loadTrackList();

        }
    }
}
