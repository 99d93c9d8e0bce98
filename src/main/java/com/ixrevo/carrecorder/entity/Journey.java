package com.ixrevo.carrecorder.entity;

/**
 * One row of the JOURNEY table: one drive, from the first segment's start to the last stop.
 */
public class Journey {

    /** 行车ID */
    private String journeyId;
    /** 开始时间 */
    private String startTime;
    /** 结束时间 */
    private String endTime;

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
     * @return endTime
     */
    public String getEndTime() {
        return endTime;
    }
    /**
     * @param endTime endTime
     */
    public void setEndTime(final String endTime) {
        this.endTime = endTime;
    }

}
