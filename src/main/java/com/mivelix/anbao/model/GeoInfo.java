/*
 * Collects one GPS sample plus identifying details for upload. Most fields are write-only, set one
 * by one before the object is sent. Two coordinate pairs coexist: the public lat/lon fields and
 * the private latitude/longitude, which have accessors.
 */
package com.mivelix.anbao.model;

/**
 * 一个待上传的GPS点. lat/lon hold micro-degrees; latitude/longitude hold degrees and are the
 * values uploaded.
 */
public class GeoInfo {

    /**
     * Public and not linked to latitude/longitude: setting one pair never updates the other. Code
     * that fills only lat/lon leaves the uploaded degrees at 0.0.
     */
    public double lat;
    public double lon;
    private double latitude;
    private double longitude;
    private String eventTime;
    private String batchId;
    private String userId;
    private String userName;
    private String deviceType;
    private String deviceNumber;
    /**
     * Speed is text, not a number, so the caller formats it before calling setSpeed.
     */
    private String speed;
    private String createdBy;
    private String shortNumber;
    private String accountType;

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getEventTime() {
        return eventTime;
    }

    public void setEventTime(String eventTime) {
        this.eventTime = eventTime;
    }

    public void setBatchId(String batchId) {
        this.batchId = batchId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public void setDeviceNumber(String deviceNumber) {
        this.deviceNumber = deviceNumber;
    }

    public void setSpeed(String speed) {
        this.speed = speed;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public void setShortNumber(String shortNumber) {
        this.shortNumber = shortNumber;
    }

    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }
}
