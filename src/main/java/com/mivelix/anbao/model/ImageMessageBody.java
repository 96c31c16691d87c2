/*
 * Extends the message body with a local file path, a remote image URL and two file names, and
 * moves them across a Parcel after the inherited location fields. writeToParcel and the Parcel
 * constructor must list filePath, imageUrl, originFileName and encodedFileName in the same order,
 * or the fields come back shifted.
 */
package com.mivelix.anbao.model;

import android.os.Parcel;

import java.io.File;

/**
 * 图片(及文件)消息类。The local file is kept as a path so that it can go into a Parcel.
 */
public class ImageMessageBody extends MessageBody {

    String filePath;
    String imageUrl;
    String originFileName;
    String encodedFileName;

    /**
     * Required by Parcelable: Android calls createFromParcel to rebuild an ImageMessageBody from
     * what writeToParcel wrote.
     */
    public static final Creator<ImageMessageBody> CREATOR = new Creator<ImageMessageBody>() {
        @Override
        public ImageMessageBody createFromParcel(Parcel in) {
            return new ImageMessageBody(in);
        }

        @Override
        public ImageMessageBody[] newArray(int size) {
            return new ImageMessageBody[size];
        }
    };

    public ImageMessageBody() {
    }

    public ImageMessageBody(File file) {
        setFile(file);
    }

    public ImageMessageBody(Parcel in) {
        super(in);
        filePath = in.readString();
        imageUrl = in.readString();
        originFileName = in.readString();
        encodedFileName = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(filePath);
        dest.writeString(imageUrl);
        dest.writeString(originFileName);
        dest.writeString(encodedFileName);
    }

    /**
     * Null when the message has no local file (e.g. one read from the server).
     */
    public File getFile() {
        return filePath == null ? null : new File(filePath);
    }

    public void setFile(File file) {
        // Stores the absolute path, so a relative File is resolved against the working directory
        // at the moment of this call; a null file clears the path.
        filePath = file == null ? null : file.getAbsolutePath();
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getOriginFileName() {
        return originFileName;
    }

    public void setOriginFileName(String originFileName) {
        this.originFileName = originFileName;
    }

    public void setEncodedFileName(String encodedFileName) {
        this.encodedFileName = encodedFileName;
    }
}
