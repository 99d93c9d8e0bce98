package com.ixrevo.carrecorder.entity;

/**
 * One row of VIDEO_LATLNG_INFO. journeyId and videoId together form the table's primary key, so
 * there is one location record per video of a journey.
 */
public class VideoLatLngInfo {

    /** 行车ID */
    private String journeyId;
    /** 视频ID */
    private String videoId;
    /** 位置信息 */
    private String latLngInfo;
    /** 创建时间 */
    private String createTime;
    /** path **/
    private String path;

    /**
     * @return path
     */
    public String getPath() {
        // The column exists from database version 4. Rows that were upgraded from version 3 hold
        // DEFAULT_VIDEO_PATH + journeyId + "json".
        return path;
    }
    /**
     * @param path セットする path
     */
    public void setPath(final String path) {
        this.path = path;
    }
    /**
     * @return journeyId
     */
    public String getJourneyId() {
        return journeyId;
    }
    /**
     * @param journeyId セットする journeyId
     */
    public void setJourneyId(final String journeyId) {
        this.journeyId = journeyId;
    }
    /**
     * @return videoId
     */
    public String getVideoId() {
        return videoId;
    }
    /**
     * @param videoId セットする videoId
     */
    public void setVideoId(final String videoId) {
        this.videoId = videoId;
    }
    /**
     * @return latLngInfo
     */
    public String getLatLngInfo() {
        return latLngInfo;
    }
    /**
     * @param latLngInfo セットする latLngInfo
     */
    public void setLatLngInfo(final String latLngInfo) {
        this.latLngInfo = latLngInfo;
    }
    /**
     * @return createTime
     */
    public String getCreateTime() {
        return createTime;
    }
    /**
     * @param createTime セットする createTime
     */
    public void setCreateTime(final String createTime) {
        this.createTime = createTime;
    }

}
