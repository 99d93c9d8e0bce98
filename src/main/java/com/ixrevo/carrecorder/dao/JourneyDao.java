/*
 * Manages trip records in the JOURNEY table and their link to recorded location rows in
 * VIDEO_LATLNG_INFO through journeyId. A trip is created with only a generated id and a start
 * time; its end time is written later by updateJourneyEndTime using the id that addJourney
 * returns. Trips count as having a track when at least one location row carries their journeyId;
 * the list queries return only those trips, and deleteNoTrackJourney purges older trips that have
 * none. Deleting a trip also removes its location rows.
 */
package com.ixrevo.carrecorder.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixrevo.carrecorder.Constants;
import com.ixrevo.carrecorder.entity.Journey;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class JourneyDao extends BaseDao {

    public JourneyDao(SQLiteDatabase db){
        this.db = db;
    }

    /**
     * 获取行程
     * @param journeyId 行程号
     * @return 行程
     */
    public Journey getJourney(String journeyId){
        // Reads only id, start and end time; returns null when the id is unknown, and the end time
        // stays null until it is updated.
        Cursor cursor = db.query(Constants.TABLE_JOURNEY, new String[]{"journeyId", "startTime", "endTime"}, "journeyId=?", new String[]{journeyId}, null, null, null);
        Journey journey = null;
        if(cursor != null && cursor.moveToNext()){
            journey = new Journey();
            journey.setJourneyId(cursor.getString(cursor.getColumnIndex("journeyId")));
            journey.setStartTime(cursor.getString(cursor.getColumnIndex("startTime")));
            journey.setEndTime(cursor.getString(cursor.getColumnIndex("endTime")));
        }
        if(cursor != null){
            cursor.close();
        }
        return journey;
    }

    /**
     * 添加行程信息
     * @param journey
     */
    public String addJourney(Journey journey){
        //唯一标识
        journey.setJourneyId(UUID.randomUUID().toString());
        // The generated id is set on the caller's object and also returned, because
        // updateJourneyEndTime and the video and location rows need it.
        ContentValues contentValues = new ContentValues();
        contentValues.put("journeyId", journey.getJourneyId());
        contentValues.put("startTime", journey.getStartTime());
        db.insert(Constants.TABLE_JOURNEY, null, contentValues);
        return journey.getJourneyId();
    }

    /**
     * 更新行程结束时间<br>
     * @param journeyId 行程Id
     * @param endTime 结束时间
     */
    public void updateJourneyEndTime(String journeyId, String endTime){
        ContentValues contentValues = new ContentValues();
        contentValues.put("endTime", endTime);
        // Changes only endTime; an unknown journeyId updates no row.
        db.update(Constants.TABLE_JOURNEY, contentValues, "journeyId=?",
                new String[]{journeyId});
    }

    /**
     * 删除行程<br>
     * 同时删除对应的视频位置信息<br>
     * @param journeyId
     */
    public void deleteJourney(String journeyId){
        // The trip row and its location rows are removed one after the other; rows in the video
        // table are not touched here.
        db.delete(Constants.TABLE_JOURNEY, "journeyId = ?", new String[]{journeyId});
        db.delete(Constants.TABLE_VIDEO_LATLNG_INFO, "journeyId = ?", new String[]{journeyId});
    }

    /**
     * 获取轨迹列表
     * @return 轨迹列表
     */
    public List<Journey> getTrackList(){
        // Oldest trip first; trips with no location row are left out, and the result is an empty
        // list rather than null when nothing matches.
        List<Journey> journeyList = new ArrayList<>();
        Cursor cursor = db.rawQuery("select journeyId, startTime, endTime " +
                " from JOURNEY t1 where exists (select 1 from VIDEO_LATLNG_INFO t2 where t1.journeyId = t2.journeyId) order by startTime",
                null);
        if(cursor != null){
            Journey journey;
            while(cursor.moveToNext()){
                journey = new Journey();
                journey.setJourneyId(cursor.getString(cursor.getColumnIndex("journeyId")));
                journey.setStartTime(cursor.getString(cursor.getColumnIndex("startTime")));
                journey.setEndTime(cursor.getString(cursor.getColumnIndex("endTime")));
                journeyList.add(journey);
            }
            cursor.close();
        }
        return journeyList;
    }

    /**
     * 删除无视频对应的行程<br>
     * 开始时间为当前3天前
     */
    public void deleteNoTrackJourney(){
        // Age is the difference of calendar days, also across a new year: started on 12-28 and
        // today 01-01 gives 4 and is deleted, 12-29 gives 3 and is kept.
        db.execSQL("delete from JOURNEY where journeyId not in (select journeyId from VIDEO_LATLNG_INFO) and julianday(date(current_timestamp)) - julianday(date(starttime)) > 3");
    }

    /**
     * 获取轨迹列表Cursor<br>
     * 只取有轨迹记录视频的行程
     * @return listCursor
     */
    public Cursor getTrackListCursor(){
        // The _id alias is needed by Android's CursorAdapter. Unlike getTrackList, this cursor
        // lists the newest trip first.
        StringBuffer sBuffer = new StringBuffer();
        sBuffer.append("select ");
        sBuffer.append("journeyId");
        sBuffer.append(" as ");
        sBuffer.append("_id");
        sBuffer.append(",");
        sBuffer.append("journeyId");
        sBuffer.append(", ");
        sBuffer.append("startTime");
        sBuffer.append(", ");
        sBuffer.append("endTime");
        sBuffer.append(" ");
        sBuffer.append(" from JOURNEY t1");
        sBuffer.append(" where exists (select 1 from VIDEO_LATLNG_INFO t2 where t1.journeyId = t2.journeyId) order by startTime desc");

        // The cursor is returned open; the caller must close it.
        return db.rawQuery(sBuffer.toString(), null);
    }
}
