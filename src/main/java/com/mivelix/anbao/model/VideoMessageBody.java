/*
 * Adds the video's file reference, a thumbnail URL and a duration to the shared location fields.
 * It carries them through a Parcel in the order encodedFileName, imageUrl, seconds, after the
 * inherited three, and the Parcel constructor must read them in that same order.
 */
package com.mivelix.anbao.model;

import android.os.Parcel;

/**
 * 视频消息类。encodedFileName is the local video path while sending and the server FileUrl
 * afterwards; imageUrl is the thumbnail.
 */
public class VideoMessageBody extends MessageBody {

    /**
     * One field holds both of the values described above; nothing here marks which one it
     * currently holds.
     */
    String encodedFileName;
    String imageUrl;
    /**
     * Duration kept as text exactly as set; no format is checked.
     */
    String seconds;

    public static final Creator<VideoMessageBody> CREATOR = new Creator<VideoMessageBody>() {
        @Override
        public VideoMessageBody createFromParcel(Parcel in) {
            return new VideoMessageBody(in);
        }

        @Override
        public VideoMessageBody[] newArray(int size) {
            return new VideoMessageBody[size];
        }
    };

    public VideoMessageBody() {
    }

    public VideoMessageBody(Parcel in) {
        super(in);
        encodedFileName = in.readString();
        imageUrl = in.readString();
        seconds = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(encodedFileName);
        dest.writeString(imageUrl);
        dest.writeString(seconds);
    }

    public String getEncodedFileName() {
        return encodedFileName;
    }

    public void setEncodedFileName(String encodedFileName) {
        this.encodedFileName = encodedFileName;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getSeconds() {
        return seconds;
    }

    public void setSeconds(String seconds) {
        this.seconds = seconds;
    }
}
