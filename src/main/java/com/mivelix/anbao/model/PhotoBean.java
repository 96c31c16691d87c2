/*
 * Holds one photo record with its sender, remark, location, record state and created/updated
 * fields, plus attachments kept two ways: as a single string and as a list of the nested
 * Attachments type, where each file has a type, two file names, a URL, a thumbnail URL and a size.
 * The string and the list are set through separate setters, and neither setter touches the other,
 * so they can disagree. Each accessor reads or writes only its own field, so no call order is
 * needed.
 */
package com.mivelix.anbao.model;

import java.io.Serializable;
import java.util.List;

/**
 * Java serialization writes every instance field here, including AttachmentList, which works only
 * if the list object itself is serializable.
 */
public class PhotoBean implements Serializable {
    /**
     * count starts at 0, and nothing in this class derives it from the attachment list or the
     * attachment string.
     */
    private int count;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /**
     * All record fields are strings, including times and coordinates; none is parsed or validated
     * in this class.
     */
    private String TranId;
    private String SenderId;
    private String RecordState;
    private String CreatedBy;
    private String UpdatedBy;
    private String CreatedTime;
    private String UpdatedTime;
    private String Remark;
    private String Gis_X;
    private String Gis_Y;
    private String Address;
    private String BaiduLng;
    private String BaiduLat;
    private String DisplayName;
    private String OrgName;
    private String Attachments;
    /**
     * The String field Attachments and the nested type Attachments live in different Java
     * namespaces, so List<Attachments> here names the nested class, not the field.
     */
    private List<Attachments> AttachmentList;

    public String getTranId() {
        return TranId;
    }

    public void setTranId(String tranId) {
        TranId = tranId;
    }

    public String getSenderId() {
        return SenderId;
    }

    public void setSenderId(String senderId) {
        SenderId = senderId;
    }

    public String getRemark() {
        return Remark;
    }

    public void setRemark(String remark) {
        Remark = remark;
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

    /**
     * Returns the stored list itself, not a copy, so changes made through it show in this bean; it
     * is null until setAttachmentList is called.
     */
    public List<Attachments> getAttachmentList() {
        return AttachmentList;
    }

    /**
     * Stores the given reference without copying, null included, and leaves the Attachments string
     * untouched.
     */
    public void setAttachmentList(List<Attachments> attachmentList) {
        AttachmentList = attachmentList;
    }


    /**
     * Not static, so each instance keeps a hidden reference to a PhotoBean: creating one needs an
     * enclosing instance, as in outer.new Attachments(), and serializing one also writes that
     * enclosing PhotoBean.
     */
    public class Attachments implements Serializable {
        private String FileType;
        private String OriginFileName;
        private String EncodedFileName;
        private String FileUrl;
        private String ThumbnailUrl;
        /**
         * FileSize is a string, so no unit, number format or range is enforced here.
         */
        private String FileSize;

        public String getFileType() {
            return FileType;
        }

        public void setFileType(String fileType) {
            FileType = fileType;
        }

        public String getOriginFileName() {
            return OriginFileName;
        }

        public void setOriginFileName(String originFileName) {
            OriginFileName = originFileName;
        }

        public String getEncodedFileName() {
            return EncodedFileName;
        }

        public void setEncodedFileName(String encodedFileName) {
            EncodedFileName = encodedFileName;
        }

        public String getFileUrl() {
            return FileUrl;
        }

        public void setFileUrl(String fileUrl) {
            FileUrl = fileUrl;
        }

        public String getThumbnailUrl() {
            return ThumbnailUrl;
        }

        public void setThumbnailUrl(String thumbnailUrl) {
            ThumbnailUrl = thumbnailUrl;
        }

        public String getFileSize() {
            return FileSize;
        }

        public void setFileSize(String fileSize) {
            FileSize = fileSize;
        }
    }
}
