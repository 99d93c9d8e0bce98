/*
 * Stores and reads recorded video clips in the video table, mapping rows to Video objects. Each
 * clip gets a random UUID on insert, belongs to a trip through journeyId, and carries a save flag
 * stored as the text "1" or "0". Readers treat anything but "1", including null, as not saved;
 * getUnSavedVideoList matches that by also selecting null flags. updateVideo changes only the flag
 * and, when given, the file path. The list methods share the same row mapping, and each returns
 * null only if the query yields no cursor.
 */
package com.ixrevo.carrecorder.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixrevo.carrecorder.Constants;
import com.ixrevo.carrecorder.entity.Video;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * 视频
 */
public class VideoDao extends BaseDao {

    public VideoDao(SQLiteDatabase db){
        this.db = db;
    }

    /**
     * 获取视频
     * @param videoId 视频号
     * @return 视频
     */
    public Video getVideo(String videoId){
        // Reads the first row for this videoId, or returns null when there is none; the cursor is
        // closed on both paths.
        Cursor cursor = db.rawQuery("select * from video where videoId=?", new String[]{videoId});
        Video video = null;
        if(cursor != null && cursor.moveToNext()){
            video = new Video();
            video.setVideoId(cursor.getString(cursor.getColumnIndex("videoId")));
            video.setJourneyId(cursor.getString(cursor.getColumnIndex("journeyId")));
            video.setName(cursor.getString(cursor.getColumnIndex("name")));
            video.setPath(cursor.getString(cursor.getColumnIndex("path")));
            video.setOrderNo(cursor.getInt(cursor.getColumnIndex("orderNo")));
            video.setStartTime(cursor.getString(cursor.getColumnIndex("startTime")));
            // Only the text "1" means saved; "0", null or any other value reads as false.
            video.setSave("1".equals(cursor.getString(cursor.getColumnIndex("isSave"))));
        }
        if(cursor != null){
            cursor.close();
        }
        return video;
    }

    /**
     * 添加视频信息
     * @param video
     */
    public void addVideo(Video video){
        //唯一标识
        video.setVideoId(UUID.randomUUID().toString());
        // The new UUID is written into the caller's object, so the caller can read the key after
        // the insert.
        ContentValues contentValues = new ContentValues();
        contentValues.put("videoId", video.getVideoId());
        contentValues.put("journeyId", video.getJourneyId());
        contentValues.put("name", video.getName());
        contentValues.put("orderNo", video.getOrderNo());
        contentValues.put("path", video.getPath());
        contentValues.put("startTime", video.getStartTime());
        // The boolean is stored as text so that the reads can compare with "1".
        contentValues.put("isSave", video.isSave() ? "1" : "0");
        db.insert(Constants.TABLE_VIDEO, null, contentValues);
    }

    /**
     * 删除视频信息
     * @param video
     */
    public void deleteVideo(Video video){
        // Deletes by videoId only; the video file and any location row are not touched here.
        db.delete(Constants.TABLE_VIDEO, "videoId=?", new String[]{video.getVideoId()});
    }

    /**
     * 更新视频是否保存<br>
     * 如传入路径，同时更新路径
     * @param video
     */
    public void updateVideo(Video video){
        // The save flag is always written, even when only the path was meant to change.
        ContentValues contentValues = new ContentValues();
        contentValues.put("isSave", video.isSave() ? "1" : "0");
        // A null path leaves the stored path unchanged, so a path cannot be cleared through this
        // method.
        if(video.getPath() != null){
            contentValues.put("path", video.getPath());
        }
        db.update(Constants.TABLE_VIDEO, contentValues, "videoId=?", new String[]{video.getVideoId()});
    }

    /**
     * 获取视频未保存列表
     * @return 视频列表
     */
    public List<Video> getUnSavedVideoList(){
        // Null flags are included because the readers treat them as not saved. Oldest clips come
        // first.
        Cursor cursor = db.rawQuery("select * from video where isSave = '0' or isSave is null order by startTime", null);
        List<Video> list = null;
        if(cursor != null){
            list = new ArrayList<>();
            Video video;
            while(cursor.moveToNext()){
                video = new Video();
                video.setVideoId(cursor.getString(cursor.getColumnIndex("videoId")));
                video.setJourneyId(cursor.getString(cursor.getColumnIndex("journeyId")));
                video.setName(cursor.getString(cursor.getColumnIndex("name")));
                video.setPath(cursor.getString(cursor.getColumnIndex("path")));
                video.setOrderNo(cursor.getInt(cursor.getColumnIndex("orderNo")));
                video.setStartTime(cursor.getString(cursor.getColumnIndex("startTime")));
                video.setSave("1".equals(cursor.getString(cursor.getColumnIndex("isSave"))));
                list.add(video);
            }
            cursor.close();
        }
        return list;
    }

    /**
     * 获取行程ID对应的视频列表<br>
     * @param journeyId 行程Id
     * @return 视频列表
     */
    public List<Video> getVideoListByJourneyId(String journeyId){
        // Newest clip of the trip first; an unknown journeyId gives an empty list.
        List<Video> list = null;
        Cursor cursor = db.rawQuery("select * from video where journeyId = ? order by startTime desc", new String[]{journeyId});

        if(cursor != null){
            list = new ArrayList<>();
            Video video;
            while(cursor.moveToNext()){
                video = new Video();
                video.setVideoId(cursor.getString(cursor.getColumnIndex("videoId")));
                video.setJourneyId(cursor.getString(cursor.getColumnIndex("journeyId")));
                video.setName(cursor.getString(cursor.getColumnIndex("name")));
                video.setPath(cursor.getString(cursor.getColumnIndex("path")));
                video.setOrderNo(cursor.getInt(cursor.getColumnIndex("orderNo")));
                video.setStartTime(cursor.getString(cursor.getColumnIndex("startTime")));
                video.setSave("1".equals(cursor.getString(cursor.getColumnIndex("isSave"))));
                list.add(video);
            }
            cursor.close();
        }
        return list;
    }

    /**
     * 获取所有视频列表<br>
     * @return 视频列表
     */
    public List<Video> getVideoList(){
        // Every clip, newest first, whatever its save flag or trip.
        Cursor cursor = db.rawQuery("select * from video order by startTime desc", null);
        List<Video> list = null;
        if(cursor != null){
            list = new ArrayList<>();
            Video video;
            while(cursor.moveToNext()){
                video = new Video();
                video.setVideoId(cursor.getString(cursor.getColumnIndex("videoId")));
                video.setJourneyId(cursor.getString(cursor.getColumnIndex("journeyId")));
                video.setName(cursor.getString(cursor.getColumnIndex("name")));
                video.setPath(cursor.getString(cursor.getColumnIndex("path")));
                video.setOrderNo(cursor.getInt(cursor.getColumnIndex("orderNo")));
                video.setStartTime(cursor.getString(cursor.getColumnIndex("startTime")));
                video.setSave("1".equals(cursor.getString(cursor.getColumnIndex("isSave"))));
                list.add(video);
            }
            cursor.close();
        }
        return list;
    }
}
