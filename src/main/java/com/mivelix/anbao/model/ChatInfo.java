/*
 * Represents a chat group or a case in one shape, so a row from either source fills only the
 * fields it carries and leaves the rest null. The server-keyed fields are mostly read-only. The
 * few setters (group type, org name, status, updated time) let local code adjust a row after
 * loading. The list-display fields sit alongside them and change only through their own setters.
 */
package com.mivelix.anbao.model;

/**
 * 组群/警情 (group/read, case/read and group/save rows). The capitalised fields are the server's
 * JSON keys; count, unRedMessageCount, messageText and chatType are kept locally for the lists.
 */
public class ChatInfo {

    /**
     * Defaults to 0 until setCount is called; it is not derived from any other field.
     */
    private int count;
    /**
     * setUnRedMessageCount stores the value as given, so a caller adding one must read the old
     * value first. No bound is checked, so even a negative value is kept.
     */
    private int unRedMessageCount;
    /**
     * Text of the last message shown in the list; null until set.
     */
    private String messageText;
    private XFMessage.Type chatType;
    private String ChatGroupId;
    private String GroupName;
    private String GroupNumber;
    private String GroupType;
    private String GroupCategory;
    private String CaseId;
    private String CaseName;
    private String OrgName;
    private String Status;
    private String Address;
    private String BaiduLat;
    private String BaiduLng;
    private String CategoryName;
    private String LevelName;
    private String PhoneNumber;
    /**
     * SendTime and SendName have no setters, so only deserialisation can fill them; the locally
     * kept last-message text lives in messageText instead.
     */
    private String SendTime;
    private String SendName;
    private String CreatedTime;
    private String UpdatedTime;
    private String Description;
    private String PF;
    private String BZ;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getUnRedMessageCount() {
        return unRedMessageCount;
    }

    public void setUnRedMessageCount(int unRedMessageCount) {
        this.unRedMessageCount = unRedMessageCount;
    }

    /**
     * Resets only the badge counter; count and messageText are left as they are.
     */
    public void clearUnreadMessageCount() {
        unRedMessageCount = 0;
    }

    public String getMessageText() {
        return messageText;
    }

    public void setMessageText(String messageText) {
        this.messageText = messageText;
    }

    /**
     * Type of the last message received in this group.
     */
    public XFMessage.Type getChatType() {
        return chatType;
    }

    public void setChatType(XFMessage.Type chatType) {
        this.chatType = chatType;
    }

    public String getChatGroupId() {
        return ChatGroupId;
    }

    public String getGroupName() {
        return GroupName;
    }

    public String getGroupNumber() {
        return GroupNumber;
    }

    public String getGroupType() {
        return GroupType;
    }

    public void setGroupType(String groupType) {
        GroupType = groupType;
    }

    public String getGroupCategory() {
        return GroupCategory;
    }

    public String getCaseId() {
        return CaseId;
    }

    public String getCaseName() {
        return CaseName;
    }

    public String getOrgName() {
        return OrgName;
    }

    public void setOrgName(String orgName) {
        OrgName = orgName;
    }

    public String getStatus() {
        return Status;
    }

    public void setStatus(String status) {
        Status = status;
    }

    public String getAddress() {
        return Address;
    }

    public String getBaiduLat() {
        return BaiduLat;
    }

    public String getBaiduLng() {
        return BaiduLng;
    }

    public String getCategoryName() {
        return CategoryName;
    }

    public String getLevelName() {
        return LevelName;
    }

    public String getPhoneNumber() {
        return PhoneNumber;
    }

    public String getSendTime() {
        return SendTime;
    }

    public String getSendName() {
        return SendName;
    }

    public String getCreatedTime() {
        return CreatedTime;
    }

    public String getUpdatedTime() {
        return UpdatedTime;
    }

    public void setUpdatedTime(String updatedTime) {
        UpdatedTime = updatedTime;
    }

    public String getDescription() {
        return Description;
    }

    public String getPF() {
        return PF;
    }

    public String getBZ() {
        return BZ;
    }
}
