/*
 * Holds one refuelling record as a plain mutable bean whose fields line up with the columns of the
 * FUEL_CONSUMPTION table that DatabaseHelper creates. Times are kept as strings, and the numeric
 * values use boxed Float and Integer, so any of them stays null until its setter is called.
 */
package com.ixrevo.carrecorder.entity;

/**
 * Fields have package access, so other classes in the entity package can read or set them without
 * going through the accessors.
 */
public class FuelConsumption {

    /** 主键 */
    String fuelId;
    /** 加油时间 */
    String refuelTime;
    /** 单价 */
    Float unitPrice;
    /** 里程 */
    Integer mileage;
    /** 油量L */
    Float litre;
    /** 金额 */
    Float amount;
    /** 备注 */
    String mark;
    /** 用户 */
    String userId;
    /** 创建时间 */
    String createTime;

    public String getFuelId() {
        return fuelId;
    }

    public void setFuelId(String fuelId) {
        this.fuelId = fuelId;
    }

    public String getRefuelTime() {
        return refuelTime;
    }

    public void setRefuelTime(String refuelTime) {
        this.refuelTime = refuelTime;
    }

    /**
     * Returns null until setUnitPrice is called, and unboxing that null into a float throws
     * NullPointerException.
     */
    public Float getUnitPrice() {
        return unitPrice;
    }

    public void setUnitPrice(final Float unitPrice) {
        this.unitPrice = unitPrice;
    }

    public Integer getMileage() {
        return mileage;
    }

    public void setMileage(Integer mileage) {
        this.mileage = mileage;
    }

    public Float getLitre() {
        return litre;
    }

    public void setLitre(Float litre) {
        this.litre = litre;
    }

    public Float getAmount() {
        return amount;
    }

    public void setAmount(Float amount) {
        this.amount = amount;
    }

    /**
     * @return mark
     */
    public String getMark() {
        return mark;
    }

    /**
     * @param mark セットする mark
     */
    public void setMark(final String mark) {
        this.mark = mark;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }
}
