/*
 * Holds one notice record as plain mutable properties: identifiers, type and content, an address
 * with two coordinate pairs, record state, created/updated by and time, the sender's display and
 * organisation names, and attachments as a single string. Each accessor reads or writes only its
 * own field, so the class shares no state between methods and needs no call order. Every field
 * starts null except count, which starts at 0.
 */
package com.mivelix.anbao.model;

public class NoticeBean {
    /**
     * count is the only primitive field, so it starts at 0 rather than null, and nothing in this
     * class derives it from the other fields.
     */
    private int count;
    private String NoticeId;
    private String SenderId;
    private String Type;
    private String Content;
    private String Address;
    /**
     * Two coordinate pairs, Gis_X/Gis_Y and BaiduLng/BaiduLat, are stored side by side as strings;
     * this class neither parses them nor keeps one pair in step with the other when one is set.
     */
    private String Gis_X;
    private String Gis_Y;
    private String BaiduLng;
    private String BaiduLat;
    private String RecordState;
    private String CreatedBy;
    private String UpdatedBy;
    /**
     * Created and updated times are plain strings; no date parsing, formatting or ordering check
     * happens here.
     */
    private String CreatedTime;
    private String UpdatedTime;
    /**
     * IsAll is a String rather than a boolean, so any text or null can be stored and read back
     * unchanged.
     */
    private String IsAll;
    private String DisplayName;
    private String OrgName;
    /**
     * Attachments is a single string here, whereas PhotoBean keeps both such a string and a typed
     * AttachmentList.
     */
    private String Attachments;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getNoticeId() {
        return NoticeId;
    }

    public void setNoticeId(String noticeId) {
        NoticeId = noticeId;
    }

    public String getSenderId() {
        return SenderId;
    }

    public void setSenderId(String senderId) {
        SenderId = senderId;
    }

    public String getType() {
        return Type;
    }

    public void setType(String type) {
        Type = type;
    }

    public String getContent() {
        return Content;
    }

    public void setContent(String content) {
        Content = content;
    }

    public String getAddress() {
        return Address;
    }

    public void setAddress(String address) {
        Address = address;
    }

    public String getGis_X() {
        return Gis_X;
    }

    public void setGis_X(String gis_X) {
        Gis_X = gis_X;
    }

    public String getGis_Y() {
        return Gis_Y;
    }

    public void setGis_Y(String gis_Y) {
        Gis_Y = gis_Y;
    }

    public String getBaiduLng() {
        return BaiduLng;
    }

    public void setBaiduLng(String baiduLng) {
        BaiduLng = baiduLng;
    }

    public String getBaiduLat() {
        return BaiduLat;
    }

    public void setBaiduLat(String baiduLat) {
        BaiduLat = baiduLat;
    }

    public String getRecordState() {
        return RecordState;
    }

    public void setRecordState(String recordState) {
        RecordState = recordState;
    }

    public String getCreatedBy() {
        return CreatedBy;
    }

    public void setCreatedBy(String createdBy) {
        CreatedBy = createdBy;
    }

    public String getUpdatedBy() {
        return UpdatedBy;
    }

    public void setUpdatedBy(String updatedBy) {
        UpdatedBy = updatedBy;
    }

    public String getCreatedTime() {
        return CreatedTime;
    }

    public void setCreatedTime(String createdTime) {
        CreatedTime = createdTime;
    }

    public String getUpdatedTime() {
        return UpdatedTime;
    }

    public void setUpdatedTime(String updatedTime) {
        UpdatedTime = updatedTime;
    }

    public String getIsAll() {
        return IsAll;
    }

    public void setIsAll(String isAll) {
        IsAll = isAll;
    }

    public String getDisplayName() {
        return DisplayName;
    }

    public void setDisplayName(String displayName) {
        DisplayName = displayName;
    }

    public String getOrgName() {
        return OrgName;
    }

    public void setOrgName(String orgName) {
        OrgName = orgName;
    }

    public String getAttachments() {
        return Attachments;
    }

    public void setAttachments(String attachments) {
        Attachments = attachments;
    }
}
