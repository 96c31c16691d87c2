/*
 * Carries one text message on top of MessageBody and moves it through a Parcel: writeToParcel
 * writes the superclass data first and then the message, and the Parcel constructor reads them
 * back in that same order, so the two must stay in step.
 */
package com.mivelix.anbao.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 文本返回类
 */
public class TextMessageBody extends MessageBody implements Parcelable {

    String message;

    public static final Creator<TextMessageBody> CREATOR = new Creator<TextMessageBody>() {
        @Override
        public TextMessageBody createFromParcel(Parcel in) {
            return new TextMessageBody(in);
        }

        @Override
        public TextMessageBody[] newArray(int size) {
            return new TextMessageBody[size];
        }
    };

    public String getMessage() {
        return message;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(message);
    }

    /**
     * The implicit super() call relies on MessageBody having a no-argument constructor.
     */
    public TextMessageBody(String message) {
        this.message = message;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public TextMessageBody(Parcel in) {
        super(in);
        message = in.readString();
    }
}
