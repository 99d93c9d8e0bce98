/*
 * Shows recorded videos in a grid with cached thumbnails, names and saved marks, and lets the user
 * play, delete, save or unsave a video, or open its track on the map. Each resume opens the
 * database, reloads the video list and starts a background thread that creates any missing
 * thumbnail files; the thread posts message 0 after each file and the handler redraws the grid.
 * The database is closed on pause. Delete, save and unsave run in transactions through VideoDao,
 * and a banner ad sits below the grid.
 */
package com.ixrevo.carrecorder.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.ixrevo.carrecorder.Constants;
import com.ixrevo.carrecorder.R;
import com.ixrevo.carrecorder.dao.VideoDao;
import com.ixrevo.carrecorder.entity.Video;
import com.ixrevo.carrecorder.util.CarRecorderUtil;
import com.ixrevo.carrecorder.util.DatabaseHelper;
import com.ixrevo.common.FeedbackUtil;
import com.qq.e.ads.banner.ADSize;
import com.qq.e.ads.banner.BannerView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.List;

public class VideoListActivity extends Activity {

    /**
     * 删除菜单
     */
    private static final int MENU_DELETE = 1;

    /**
     * 保存视频
     */
    private static final int MENU_SAVE = 6;

    /**
     * 已保存视频,取消保存
     */
    private static final int MENU_CANCEL_SAVE = 11;

    /**
     * 显示轨迹
     */
    private static final int MENU_SHOW_JOURNEY = 16;

    private GridView videoListGridView;

    /**
     * Loaded in onResume and null before that; VideoAdapter treats null as empty.
     */
    private List<Video> videoList;

    private SQLiteDatabase db;
    /**
     * Static and replaced on each onCreate; the thumbnail thread posts to it.
     */
    private static Handler mHandler;
    BannerView bv;
    ViewGroup bannerContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_list);

        videoListGridView = (GridView) findViewById(R.id.videoListGridView);
        // The adapter is set before any list exists; getCount returns 0 until onResume loads
        // videoList.
        videoListGridView.setAdapter(new VideoAdapter());
        videoListGridView
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        File videoFile = new File(videoList.get(position)
                                .getPath());
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        Uri uri = null;
                        // Before Android N a file URI is passed directly; from N on, exposing a
                        // file URI to another app throws FileUriExposedException, so a
                        // FileProvider content URI with authority package name plus .fileprovider
                        // is used and the intent flag grants the viewer read access.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                            uri = Uri.fromFile(videoFile);
                        } else {
                            uri = FileProvider.getUriForFile(VideoListActivity.this, getPackageName() + ".fileprovider",
                                    videoFile);
                            grantUriPermission(getPackageName(), uri,
                                    Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }
                        intent.setDataAndType(uri, "video/*");
                        startActivity(intent);
                    }

                });
        registerForContextMenu(videoListGridView);
        mHandler = new VideoListActivity.MyHandler(this);

        initAdBanner();
    }

    private void initAdBanner() {
        bannerContainer = (ViewGroup) findViewById(R.id.bannerContainer);
        bv = new BannerView(this, ADSize.BANNER, Constants.APPID, Constants.BannerPosID);
        bannerContainer.addView(bv);
        bv.loadAD();
    }

    static class MyHandler extends Handler {
        WeakReference<VideoListActivity> weakReference;

        public MyHandler(VideoListActivity activity) {
            weakReference = new WeakReference<VideoListActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            VideoListActivity activity = weakReference.get();
            // Message 0 follows each new thumbnail; notifying the adapter rebinds rows, and
            // getView then finds the new file.
            if (msg.what == 0) {
                ((BaseAdapter) activity.videoListGridView.getAdapter())
                        .notifyDataSetChanged();
            }
            super.handleMessage(msg);
        }

    }

    protected void loadVideoList() {
        VideoDao videoDao = new VideoDao(db);
        // Replaces the list with a fresh query and redraws; context menu positions index this
        // list.
        videoList = videoDao.getVideoList();
        ((BaseAdapter) videoListGridView.getAdapter()).notifyDataSetChanged();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info;
        try {
            info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        } catch (ClassCastException e) {
            FeedbackUtil.sendErrorFeedback(this, e);
            return;
        }

        // info.position indexes videoList directly, so the menu belongs to the pressed video and
        // its name is the header.
        Video video = videoList.get(info.position);
        menu.setHeaderTitle(video.getName());
        // Each id doubles as its order value, so items appear as delete, then save or unsave, then
        // show track; only one of save and unsave is offered, chosen by the current flag.
        menu.add(Menu.NONE, MENU_DELETE, MENU_DELETE, R.string.delete);

        if (video.isSave()) {
            menu.add(Menu.NONE, MENU_CANCEL_SAVE, MENU_CANCEL_SAVE, R.string.unsave_video);
        } else {
            menu.add(Menu.NONE, MENU_SAVE, MENU_SAVE, R.string.save_video);
        }
        menu.add(Menu.NONE, MENU_SHOW_JOURNEY, MENU_SHOW_JOURNEY, R.string.show_track);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo adapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo) item
                .getMenuInfo();
        // The pressed video is looked up again from the menu info's position.
        Video video = videoList.get(adapterContextMenuInfo.position);
        switch (item.getItemId()) {
            case MENU_SAVE:

                // The flag is re-checked before changing it, then the grid is redrawn so the saved
                // mark updates without a reload.
                if (!video.isSave()) {
                    saveVideo(video);
                    ((BaseAdapter) videoListGridView.getAdapter())
                            .notifyDataSetChanged();
                }
                return true;
            case MENU_CANCEL_SAVE:
                if (video.isSave()) {
                    cancelSavedVideo(video);
                    ((BaseAdapter) videoListGridView.getAdapter())
                            .notifyDataSetChanged();
                }
                return true;
            case MENU_SHOW_JOURNEY:
                // Opens the map with the video id; this case breaks instead of returning, so the
                // superclass result is returned.
                Intent intent = new Intent();

                intent.setClass(this, BaiduMapActivity.class);
                intent.putExtra("videoId", video.getVideoId());
                startActivity(intent);
                break;
            case MENU_DELETE:
                deleteVideo(video);
                return true;
            default:
                break;
        }
        return super.onContextItemSelected(item);
    }


    private void deleteVideo(Video video) {
        // The file deletes come after the row delete, so if that throws no file is touched and
        // endTransaction rolls back.
        db.beginTransaction();
        try {
            VideoDao videoDao = new VideoDao(db);
            videoDao.deleteVideo(video);

            File thumbnailFile = CarRecorderUtil.getThumbnailFile(video);
            if (thumbnailFile.exists()) {
                thumbnailFile.delete();
            }
            File videoFile = new File(video.getPath());
            if (videoFile.exists()) {
                videoFile.delete();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        // Reload so the removed video leaves the grid and later positions shift down by one.
        loadVideoList();
    }

    private void saveVideo(Video video) {
        db.beginTransaction();
        try {
            // The in-memory Video is flagged first, so the grid shows the new state without a
            // reload; updateVideo then writes it.
            video.setSave(true);

            VideoDao videoDao = new VideoDao(db);
            videoDao.updateVideo(video);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void cancelSavedVideo(Video video) {
        db.beginTransaction();
        try {
            video.setSave(false);
            VideoDao videoDao = new VideoDao(db);
            videoDao.updateVideo(video);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    protected void onPause() {
        // Closed on every pause and reopened in onResume, so db is only usable while the activity
        // is resumed.
        if (db != null && db.isOpen()) {
            db.close();
        }

        super.onPause();
        StatService.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatService.onResume(this);
        DatabaseHelper dbHelper = DatabaseHelper.newInstance(this);
        db = dbHelper.getWritableDatabase();
        // The list must be loaded before the thumbnail thread starts, because the thread walks
        // videoList.
        loadVideoList();

        // A new thread on each resume, so thumbnails for videos added since the last visit get
        // created.
        new Thread(new VideoThumbnailRunnable()).start();
    }

    class VideoThumbnailRunnable implements Runnable {

        @Override
        public void run() {

            try {
                // Videos that already have a thumbnail file are skipped, so each run only fills in
                // missing ones.
                for (Video video : videoList) {
                    File thumbnailFile = CarRecorderUtil
                            .getThumbnailFile(video);
                    if (!thumbnailFile.exists()) {
                        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(
                                video.getPath(), MediaStore.Images.Thumbnails.MINI_KIND);
                        if (bitmap != null) {
                            // Only when both sides exceed 320x240 is the frame center-cropped and
                            // scaled to exactly 320x240: 512x384 becomes 320x240, while 320x480 is
                            // kept as is.
                            if (bitmap.getWidth() > 320
                                    && bitmap.getHeight() > 240) {
                                bitmap = ThumbnailUtils.extractThumbnail(bitmap,
                                        320, 240);
                            }

                            if (!thumbnailFile.getParentFile().exists()) {
                                thumbnailFile.getParentFile().mkdirs();
                            }
                            // createNewFile returns false if the file appeared in the meantime,
                            // and then nothing is written. A failed write leaves no file behind,
                            // so the next list makes it again.
                            if (thumbnailFile.createNewFile()) {
                                BufferedOutputStream out = new BufferedOutputStream(
                                        new FileOutputStream(thumbnailFile));
                                try {
                                    // JPEG at quality 80; on a write error the partial file is
                                    // deleted and rethrown, which ends the whole loop.
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80,
                                            out);
                                    out.flush();
                                } catch (Exception e) {
                                    thumbnailFile.delete();
                                    throw e;
                                } finally {
                                    out.close();
                                }
                                // One redraw per new thumbnail, so the grid fills in gradually.
                                Message message = new Message();
                                message.what = 0;
                                mHandler.sendMessage(message);
                            }
                        }
                    }
                }

            } catch (Exception e) {
                // Any exception stops the remaining videos and is reported; they are tried again
                // on the next resume.
                FeedbackUtil.sendErrorFeedback(VideoListActivity.this, e);
            }
        }

    }

    class VideoAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Null until onResume first loads, so the grid starts empty.
            return videoList == null ? 0 : videoList.size();
        }

        @Override
        public Object getItem(int position) {
            if (videoList != null) {
                return videoList.get(position);
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            // Position doubles as id; rows have no stable ids.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Reuses a recycled row view when the grid provides one and inflates video_item
            // otherwise.
            if (view == null) {
                LayoutInflater inflater = getLayoutInflater();
                view = inflater.inflate(R.layout.video_item, null);
            }
            ImageView videoItemImageView = (ImageView) view
                    .findViewById(R.id.videoItemImageView);
            if (videoItemImageView != null) {
                File thumbnailFile = CarRecorderUtil
                        .getThumbnailFile(videoList.get(position));
                // Shows the cached thumbnail when it exists, else the default video drawable, so a
                // row shows a placeholder until the background thread writes its file.
                if (thumbnailFile.exists()) {
                    videoItemImageView.setImageURI(Uri.fromFile(thumbnailFile));
                } else {
                    videoItemImageView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.video));
                }
            }
            TextView videoItemName = (TextView) view
                    .findViewById(R.id.videoItemName);
            if (videoItemName != null) {
                videoItemName.setText(videoList.get(position).getName());
            }
            TextView videoItemSavedFlag = (TextView) view
                    .findViewById(R.id.videoItemSavedFlag);
            // INVISIBLE rather than GONE keeps the mark's space, so rows lay out the same whether
            // saved or not.
            if (videoList.get(position).isSave()) {
                videoItemSavedFlag.setVisibility(View.VISIBLE);
            } else {
                videoItemSavedFlag.setVisibility(View.INVISIBLE);
            }
            return view;
        }

    }

}
