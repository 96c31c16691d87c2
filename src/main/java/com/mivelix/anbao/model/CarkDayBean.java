/*
 * Holds one check-in point as strings, with field names that stand as the JSON keys. The plan
 * fields and identifiers are read-only. Only Status and the recorded check-in values (time,
 * coordinates, address, file URL) have setters, so local code can mark a point as checked without
 * altering its plan.
 */
package com.mivelix.anbao.model;

/**
 * 打卡点 (frequency/toDay row and frequency/check result). The F fields are the planned time, place
 * and radius; the others record the check-in. Status "W" is pending, "Y"/"N" checked; Type "D"
 * scheduled, "L" temporary.
 */
public class CarkDayBean {

    private String CheckId;
    private String CheckType;
    private String Type;
    private String Status;
    private String FCheckTime;
    private String FBaiduLat;
    private String FBaiduLng;
    /**
     * The radius is text like the coordinates, so any distance comparison has to parse it first.
     */
    private String FRadius;
    /**
     * Actual check-in time, separate from FCheckTime; filled through setCheckTime once the check
     * is recorded.
     */
    private String CheckTime;
    private String BaiduLat;
    private String BaiduLng;
    private String Address;
    private String FileUrl;

    public String getCheckId() {
        return CheckId;
    }

    public String getCheckType() {
        return CheckType;
    }

    public String getType() {
        return Type;
    }

    public String getStatus() {
        return Status;
    }

    public void setStatus(String status) {
        Status = status;
    }

    public String getFCheckTime() {
        return FCheckTime;
    }

    public String getFBaiduLat() {
        return FBaiduLat;
    }

    public String getFBaiduLng() {
        return FBaiduLng;
    }

    public String getFRadius() {
        return FRadius;
    }

    public String getCheckTime() {
        return CheckTime;
    }

    public void setCheckTime(String checkTime) {
        CheckTime = checkTime;
    }

    public String getBaiduLat() {
        return BaiduLat;
    }

    public void setBaiduLat(String baiduLat) {
        BaiduLat = baiduLat;
    }

    public String getBaiduLng() {
        return BaiduLng;
    }

    public void setBaiduLng(String baiduLng) {
        BaiduLng = baiduLng;
    }

    public String getAddress() {
        return Address;
    }

    public void setAddress(String address) {
        Address = address;
    }

    public String getFileUrl() {
        return FileUrl;
    }

    public void setFileUrl(String fileUrl) {
        FileUrl = fileUrl;
    }
}
