package com.ixrevo.carrecorder.entity;

/**
 * One point of a track, as written to the track's JSON file: la and lo in degrees, t the time of
 * the fix.
 */
public class LocationInfo {

    /** 纬度 */
    private double la;
    /** 经度 */
    private double lo;
    /** 定位时间 */
    private String t;

    /**
     * @return la
     */
    public double getLa() {
        return la;
    }
    /**
     * @param la la
     */
    public void setLa(final double la) {
        this.la = la;
    }
    /**
     * @return lo
     */
    public double getLo() {
        return lo;
    }
    /**
     * @param lo lo
     */
    public void setLo(final double lo) {
        this.lo = lo;
    }
    /**
     * @return t
     */
    public String getT() {
        return t;
    }
    /**
     * @param t t
     */
    public void setT(final String t) {
        this.t = t;
    }

}
