/*
 * Keeps the location trace recorded for each video clip in VIDEO_LATLNG_INFO, one row per clip
 * holding a latLngInfo text, and links it to its trip by journeyId. Unlike the other DAOs, no key
 * is generated: the caller supplies videoId and journeyId on insert, and later updates and lookups
 * find the row by videoId. JourneyDao uses the existence of these rows to decide which trips have
 * a track, and it also deletes them together with a trip.
 */
package com.ixrevo.carrecorder.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixrevo.carrecorder.Constants;
import com.ixrevo.carrecorder.entity.VideoLatLngInfo;

import java.util.ArrayList;
import java.util.List;

public class VideoLatLngInfoDao extends BaseDao {

    public VideoLatLngInfoDao(SQLiteDatabase db){
        this.db = db;
    }

    /**
     * 获取视频信息
     * @param videoId 视频号
     * @return 视频信息
     */
    public VideoLatLngInfo getVideoLatLngInfo(String videoId){
        // Returns the first row for this videoId, or null when there is none; the cursor is closed
        // on both paths.
        Cursor cursor = db.query(Constants.TABLE_VIDEO_LATLNG_INFO,
                                 new String[]{"journeyId", "videoId", "path", "latLngInfo", "createTime"},
                                 "videoId = ?",
                                 new String[]{videoId}, null, null, null);
        VideoLatLngInfo videoLatLngInfo = null;
        if(cursor != null && cursor.moveToNext()){
            videoLatLngInfo = new VideoLatLngInfo();
            videoLatLngInfo.setJourneyId(cursor.getString(cursor.getColumnIndex("journeyId")));
            videoLatLngInfo.setVideoId(cursor.getString(cursor.getColumnIndex("videoId")));
            videoLatLngInfo.setPath(cursor.getString(cursor.getColumnIndex("path")));
            videoLatLngInfo.setLatLngInfo(cursor.getString(cursor.getColumnIndex("latLngInfo")));
            videoLatLngInfo.setCreateTime(cursor.getString(cursor.getColumnIndex("createTime")));
        }
        if(cursor != null){
            cursor.close();
        }
        return videoLatLngInfo;
    }

    /**
     * 添加视频信息
     * @param videoLatLngInfo
     */
    public void addVideoLatLngInfo(VideoLatLngInfo videoLatLngInfo){
        // No id is generated; the caller must set videoId and journeyId, or the row cannot be
        // found or grouped later.
        ContentValues contentValues = new ContentValues();
        contentValues.put("journeyId", videoLatLngInfo.getJourneyId());
        contentValues.put("videoId", videoLatLngInfo.getVideoId());
        contentValues.put("path", videoLatLngInfo.getPath());
        contentValues.put("latLngInfo", videoLatLngInfo.getLatLngInfo());
        contentValues.put("createTime", videoLatLngInfo.getCreateTime());
        db.insert(Constants.TABLE_VIDEO_LATLNG_INFO, null, contentValues);
    }

    /**
     * 更新视频信息<br>
     * @param videoLatLngInfo
     */
    public void updateVideoLatLngInfo(VideoLatLngInfo videoLatLngInfo){
        // Only latLngInfo is replaced, in every row whose videoId matches; an unknown videoId
        // changes nothing.
        ContentValues contentValues = new ContentValues();
        contentValues.put("latLngInfo", videoLatLngInfo.getLatLngInfo());
        db.update(Constants.TABLE_VIDEO_LATLNG_INFO, contentValues, "videoId = ?", new String[]{videoLatLngInfo.getVideoId()});
    }

    /**
     * 获取行程ID对应的视频位置信息列表<br>
     * @return 视频列表
     */
    public List<VideoLatLngInfo> getVideoLatLngInfoList(String journeyId){
        List<VideoLatLngInfo> list = null;
        // Rows come in ascending createTime order, so the clips' traces follow the order in which
        // they were recorded.
        Cursor cursor = db.query(Constants.TABLE_VIDEO_LATLNG_INFO,
                                 new String[]{"journeyId", "videoId", "path", "latLngInfo", "createTime"},
                                 "journeyId = ?", new String[]{journeyId}, null, null, "createTime");
        if(cursor != null){
            list = new ArrayList<>();
            VideoLatLngInfo videoLatLngInfo;
            while(cursor.moveToNext()){
                videoLatLngInfo = new VideoLatLngInfo();
                videoLatLngInfo.setJourneyId(cursor.getString(cursor.getColumnIndex("journeyId")));
                videoLatLngInfo.setVideoId(cursor.getString(cursor.getColumnIndex("videoId")));
                videoLatLngInfo.setPath(cursor.getString(cursor.getColumnIndex("path")));
                videoLatLngInfo.setLatLngInfo(cursor.getString(cursor.getColumnIndex("latLngInfo")));
                videoLatLngInfo.setCreateTime(cursor.getString(cursor.getColumnIndex("createTime")));
                list.add(videoLatLngInfo);
            }
            cursor.close();
        }
        return list;
    }

    /**
     * 根据行程删除行程-视频详细信息下的记录
     *
     * @param journeyId 行程id
     */
    public void deleteVideoLatLngInfoList(String journeyId){
        // Removes the same rows as the second delete in JourneyDao.deleteJourney, but leaves the
        // trip row, so the trip no longer shows in the track lists.
        db.delete(Constants.TABLE_VIDEO_LATLNG_INFO, "journeyId = ?", new String[]{journeyId});
    }
}
