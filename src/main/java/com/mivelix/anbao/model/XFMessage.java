/*
 * Models a chat message: enums for its kind, direction, delivery status and chat type, from and to
 * contacts, a body, a free-form attribute map, and many string fields reached through getters and
 * setters. createSendMessage builds an outgoing message with defaults. Only part of this state
 * travels through a Parcel. writeToParcel and the private Parcel constructor share one fixed order
 * of eight values: type, body, direction, status, chat type, topic id, created time and from
 * contact. CREATOR hands each incoming Parcel to that constructor.
 */
package com.mivelix.anbao.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

public class XFMessage implements Parcelable, Cloneable {
    /**
     * Not written by writeToParcel, and the transient modifier also keeps it out of Java
     * serialization, so a rebuilt copy always starts it at 0.
     */
    public transient int progress;
    public Direct direct;
    Type type;
    Status status;
    ChatType chatType;
    /**
     * Only from is carried through the Parcel; to stays null in a copy rebuilt from one.
     */
    XFContact from;
    XFContact to;
    private String AccountType;
    private String MessageId;
    private String MsgType;
    private String ContentType;
    private String TopicId;
    private String CreatedTime;
    private String Name;
    private String SenderId;
    private String SenderName;
    private String SenderPhone;
    private String SenderTitle;
    private String SenderOrg;
    private String SenderAddress;
    private String SenderIcon;
    private String MsgContent;
    private String Remarks;
    private String BaiduLat;
    private String BaiduLng;
    private String OriginFileName;
    private String EncodedFileName;
    private String FileUrl;
    private String ThumbnailUrl;
    private String Duartion;
    private String ExtensionName;
    private String FileSize;
    private String IsVideo;
    private String IsPanoramic;
    private String RealName;
    private String OrgCode;
    private String OrgId;
    private String OrgName;
    private String OrgTree;
    private String HlsUrl;

    /**
     * Starts as an empty map for every instance. setAttributes can replace it with another map or
     * null, and the boolean helpers below read and write it by key.
     */
    HashMap<String, Object> attributes = new HashMap<>();
    MessageBody messageBody;

    public String getAccountType() {
        return AccountType;
    }

    public void setAccountType(String accountType) {
        AccountType = accountType;
    }

    public String getHlsUrl() {
        return HlsUrl;
    }

    public void setHlsUrl(String hlsUrl) {
        HlsUrl = hlsUrl;
    }

    public String getSenderName() {
        return SenderName;
    }

    public void setSenderName(String senderName) {
        SenderName = senderName;
    }

    public String getSenderPhone() {
        return SenderPhone;
    }

    public void setSenderPhone(String senderPhone) {
        SenderPhone = senderPhone;
    }

    public String getSenderTitle() {
        return SenderTitle;
    }

    public void setSenderTitle(String senderTitle) {
        SenderTitle = senderTitle;
    }

    public String getSenderOrg() {
        return SenderOrg;
    }

    public void setSenderOrg(String senderOrg) {
        SenderOrg = senderOrg;
    }

    public String getSenderIcon() {
        return SenderIcon;
    }

    public void setSenderIcon(String senderIcon) {
        SenderIcon = senderIcon;
    }

    public XFMessage() {

    }

    /**
     * Reads values in exactly the order writeToParcel writes them. Adding, removing or swapping a
     * read without the matching write shifts every later value and makes the casts fail. Fields
     * not read here, such as to, MessageId and MsgContent, stay null, and attributes stays an
     * empty map.
     */
    private XFMessage(Parcel in) {
        type = (Type) in.readValue(Type.class.getClassLoader());
        messageBody = (MessageBody) in.readValue(MessageBody.class.getClassLoader());
        direct = (Direct) in.readValue(Direct.class.getClassLoader());
        status = (Status) in.readValue(Status.class.getClassLoader());
        chatType = (ChatType) in.readValue(ChatType.class.getClassLoader());
        TopicId = in.readString();
        CreatedTime = in.readString();
        from = (XFContact) in.readValue(XFContact.class.getClassLoader());
    }

    /**
     * Returns the field itself, so changes the caller makes to the map show up in this message.
     */
    public HashMap<String, Object> getAttributes() {
        return attributes;
    }

    public void setAttributes(HashMap<String, Object> attributes) {
        this.attributes = attributes;
    }

    /**
     * The value is autoboxed to a Boolean. If attributes was set to null, put throws and the catch
     * swallows it, so the value is silently dropped.
     */
    public void setBooleanAttribute(String key, boolean value) {
        try {
            attributes.put(key, value);
        } catch (Exception ex) {

        }
    }

    /**
     * Falls back to false through the catch in two cases. A missing key yields null, whose
     * unboxing throws NullPointerException. A value of another type, say the String "true", throws
     * ClassCastException. So only a stored Boolean.TRUE returns true.
     */
    public boolean getBooleanAttribute(String key) {
        boolean value = false;
        try {
            value = (boolean) attributes.get(key);
        } catch (Exception ex) {
        }
        return value;
    }

    public String getSenderId() {
        return SenderId;
    }

    public void setSenderId(String senderId) {
        SenderId = senderId;
    }

    public MessageBody getMessageBody() {
        return messageBody;
    }

    public void setMessageBody(MessageBody messageBody) {
        this.messageBody = messageBody;
    }

    public XFContact getFrom() {
        return from;
    }

    public void setFrom(XFContact from) {
        this.from = from;
    }

    public XFContact getTo() {
        return to;
    }

    public void setTo(XFContact to) {
        this.to = to;
    }

    public Type getType() {
        return type;
    }

    public ChatType getChatType() {
        return chatType;
    }

    public void setChatType(ChatType chatType) {
        this.chatType = chatType;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public Direct getDirect() {
        return direct;
    }

    public void setDirect(Direct direct) {
        this.direct = direct;
    }

    public String getMessageId() {
        return MessageId;
    }

    public void setMessageId(String messageId) {
        MessageId = messageId;
    }

    public String getMsgType() {
        return MsgType;
    }

    public void setMsgType(String msgType) {
        MsgType = msgType;
    }

    public String getTopicId() {
        return TopicId;
    }

    public void setTopicId(String topicId) {
        TopicId = topicId;
    }

    public String getContentType() {
        return ContentType;
    }

    public void setContentType(String contentType) {
        ContentType = contentType;
    }

    public String getMsgContent() {
        return MsgContent;
    }

    public void setMsgContent(String msgContent) {
        MsgContent = msgContent;
    }

    public String getRemarks() {
        return Remarks;
    }

    public void setRemarks(String remarks) {
        Remarks = remarks;
    }

    public String getSenderAddress() {
        return SenderAddress;
    }

    public void setSenderAddress(String senderAddress) {
        SenderAddress = senderAddress;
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

    public String getCreatedTime() {
        return CreatedTime;
    }

    public void setCreatedTime(String createdTime) {
        CreatedTime = createdTime;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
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

    public String getDuartion() {
        return Duartion;
    }

    public void setDuartion(String duartion) {
        Duartion = duartion;
    }

    public String getExtensionName() {
        return ExtensionName;
    }

    public void setExtensionName(String extensionName) {
        ExtensionName = extensionName;
    }

    public String getFileSize() {
        return FileSize;
    }

    public void setFileSize(String fileSize) {
        FileSize = fileSize;
    }

    public String getIsVideo() {
        return IsVideo;
    }

    public void setIsVideo(String isVideo) {
        IsVideo = isVideo;
    }

    public String getIsPanoramic() {
        return IsPanoramic;
    }

    public void setIsPanoramic(String isPanoramic) {
        IsPanoramic = isPanoramic;
    }

    public String getRealName() {
        return RealName;
    }

    public void setRealName(String realName) {
        RealName = realName;
    }

    public String getOrgCode() {
        return OrgCode;
    }

    public void setOrgCode(String orgCode) {
        OrgCode = orgCode;
    }

    public String getOrgId() {
        return OrgId;
    }

    public void setOrgId(String orgId) {
        OrgId = orgId;
    }

    public String getOrgName() {
        return OrgName;
    }

    public void setOrgName(String orgName) {
        OrgName = orgName;
    }

    public String getOrgTree() {
        return OrgTree;
    }

    public void setOrgTree(String orgTree) {
        OrgTree = orgTree;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes eight values in the order the Parcel constructor reads them. writeValue accepts
        // null, enums (written as Serializable) and Parcelable objects such as XFContact. A
        // messageBody of a type Parcel cannot handle makes this call throw.
        dest.writeValue(type);
        dest.writeValue(messageBody);
        dest.writeValue(direct);
        dest.writeValue(status);
        dest.writeValue(chatType);
        dest.writeString(TopicId);
        dest.writeString(CreatedTime);
        dest.writeValue(from);
    }

    /**
     * Rebuilds through the private constructor, so the copy holds only the eight parceled values.
     */
    public static final Creator<XFMessage> CREATOR = new Creator<XFMessage>() {
        @Override
        public XFMessage createFromParcel(Parcel in) {
            return new XFMessage(in);
        }

        @Override
        public XFMessage[] newArray(int size) {
            return new XFMessage[size];
        }
    };


    /**
     * Sets the type, marks the message as outgoing and defaults it to a group chat. Status,
     * contacts and all string fields are left null for the caller to fill in.
     */
    public static XFMessage createSendMessage(Type type) {
        XFMessage message = new XFMessage();
        message.type = type;
        message.direct = Direct.SEND;
        message.chatType = ChatType.GroupChat;
        return message;
    }

    /**
     * writeValue parcels enum constants as Serializable, which records them by name. Renaming a
     * constant therefore breaks reading Parcels written with the old name, while reordering
     * constants does not.
     */
    public enum Type {
        TXT, IMAGE, VIDEO, LOCATION, VOICE, FILE
    }

    public enum Direct {
        SEND, RECEIVE
    }

    public enum Status {
        SUCCESS, FAIL, INPROGRESS
    }

    /**
     * createSendMessage picks GroupChat as the default among these values.
     */
    public enum ChatType {
        TaskChat, GroupChat, PttChat, SgChat, VideoChat, PersonageChat;
    }

}
