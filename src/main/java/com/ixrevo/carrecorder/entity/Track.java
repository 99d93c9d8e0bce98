package com.ixrevo.carrecorder.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * The points recorded during one video segment, kept as JSON in "&lt;video path&gt;&lt;videoId&gt;.json".
 * Times are milliseconds since the epoch.
 */
public class Track {

    /** 开始时间 */
    private long startTime;
    /** 结束时间 */
    private long endTime;
    /** 位置列表 */
    private List<LocationInfo> locationInfoList = new ArrayList<LocationInfo>();

    /**
     * @return startTime
     */
    public long getStartTime() {
        return startTime;
    }
    /**
     * @param startTime startTime
     */
    public void setStartTime(final long startTime) {
        this.startTime = startTime;
    }
    /**
     * @return endTime
     */
    public long getEndTime() {
        return endTime;
    }
    /**
     * @param endTime endTime
     */
    public void setEndTime(final long endTime) {
        this.endTime = endTime;
    }
    /**
     * @return locationInfoList, never null
     */
    public List<LocationInfo> getLocationInfoList() {
        return locationInfoList;
    }
    /**
     * @param locationInfoList locationInfoList
     */
    public void setLocationInfoList(final List<LocationInfo> locationInfoList) {
        this.locationInfoList = locationInfoList;
    }

}
