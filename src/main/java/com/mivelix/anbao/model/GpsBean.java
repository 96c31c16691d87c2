/*
 * Built one field at a time through its setters. With no getters, nothing in this class hands the
 * values back, so readers must reach the fields another way, such as a serialiser.
 */
package com.mivelix.anbao.model;

/**
 * 人员位置点, filled from the gps/read result.
 */
public class GpsBean {

    private double lat;
    private double lon;
    private String userName;
    private String displayName;
    private String type;

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setType(String type) {
        this.type = type;
    }
}
