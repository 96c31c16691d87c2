/*
 * Describes one chat history entry as plain fields for JSON storage. The seven-argument
 * constructor fills the identity, display, unread count, time and type fields, leaving context,
 * chatType and xfmessageType null until their setters run. time, context, chatType and
 * xfmessageType have setters but no getters, so they are seen only by whatever reads the stored
 * JSON.
 */
package com.mivelix.anbao.model;

/**
 * 聊天记录列表项, kept as JSON in the user's preferences by ChatUtil. type is the chat screen's
 * type (2 = personal chat).
 */
public class MessageHistoryBean {

    private String id;
    private String userNick;
    private String userIcon;
    private String shortNumber;
    /**
     * Stored as given, with no bound; callers work out the new count before calling
     * setUnRedMessageCount.
     */
    private int unRedMessageCount;
    private String time;
    /**
     * A plain int with no check, so any value is kept.
     */
    private int type;
    private String context;
    private XFMessage.ChatType chatType;
    private XFMessage.Type xfmessageType;

    /**
     * No-argument constructor for building an entry field by field, and for a deserialiser that
     * needs one.
     */
    public MessageHistoryBean() {
    }

    public MessageHistoryBean(String id, String userNick, String userIcon, String shortNumber, int unRedMessageCount, String time, int type) {
        this.id = id;
        this.userNick = userNick;
        this.userIcon = userIcon;
        this.shortNumber = shortNumber;
        this.unRedMessageCount = unRedMessageCount;
        this.time = time;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUserNick() {
        return userNick;
    }

    public void setUserNick(String userNick) {
        this.userNick = userNick;
    }

    public String getUserIcon() {
        return userIcon;
    }

    public void setUserIcon(String userIcon) {
        this.userIcon = userIcon;
    }

    public String getShortNumber() {
        return shortNumber;
    }

    public void setShortNumber(String shortNumber) {
        this.shortNumber = shortNumber;
    }

    public int getUnRedMessageCount() {
        return unRedMessageCount;
    }

    public void setUnRedMessageCount(int unRedMessageCount) {
        this.unRedMessageCount = unRedMessageCount;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setContext(String context) {
        this.context = context;
    }

    public void setChatType(XFMessage.ChatType chatType) {
        this.chatType = chatType;
    }

    public void setXfmessageType(XFMessage.Type xfmessageType) {
        this.xfmessageType = xfmessageType;
    }
}
