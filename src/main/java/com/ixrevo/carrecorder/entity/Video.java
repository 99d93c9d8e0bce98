package com.ixrevo.carrecorder.entity;

/**
 * One row of the VIDEO table: one recorded segment of a journey. isSave is stored as the text
 * "1" or "0".
 */
public class Video {

    /** 视频ID */
    private String videoId;
    /** 行车ID */
    private String journeyId;
    /** 文件名（不含扩展名） */
    private String name;
    /** 文件路径 */
    private String path;
    /** 行程内顺序 */
    private int orderNo;
    /** 开始时间 */
    private String startTime;
    /** 是否保存 */
    private boolean save;

    /**
     * @return videoId
     */
    public String getVideoId() {
        return videoId;
    }
    /**
     * @param videoId videoId
     */
    public void setVideoId(final String videoId) {
        this.videoId = videoId;
    }
    /**
     * @return journeyId
     */
    public String getJourneyId() {
        return journeyId;
    }
    /**
     * @param journeyId journeyId
     */
    public void setJourneyId(final String journeyId) {
        this.journeyId = journeyId;
    }
    /**
     * @return name
     */
    public String getName() {
        return name;
    }
    /**
     * @param name name
     */
    public void setName(final String name) {
        this.name = name;
    }
    /**
     * @return path
     */
    public String getPath() {
        return path;
    }
    /**
     * @param path path
     */
    public void setPath(final String path) {
        this.path = path;
    }
    /**
     * @return orderNo
     */
    public int getOrderNo() {
        return orderNo;
    }
    /**
     * @param orderNo orderNo
     */
    public void setOrderNo(final int orderNo) {
        this.orderNo = orderNo;
    }
    /**
     * @return startTime
     */
    public String getStartTime() {
        return startTime;
    }
    /**
     * @param startTime startTime
     */
    public void setStartTime(final String startTime) {
        this.startTime = startTime;
    }
    /**
     * @return save
     */
    public boolean isSave() {
        return save;
    }
    /**
     * @param save save
     */
    public void setSave(final boolean save) {
        this.save = save;
    }

}
