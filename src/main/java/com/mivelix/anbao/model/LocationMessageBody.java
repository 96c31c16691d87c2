/*
 * Adds no fields of its own, so its Parcel form is exactly the three inherited strings and it
 * keeps the inherited writeToParcel unchanged.
 */
package com.mivelix.anbao.model;

import android.os.Parcel;

/**
 * 位置消息类。Address, Lat and Lon live in MessageBody.
 */
public class LocationMessageBody extends MessageBody {

    /**
     * Without this CREATOR, Android cannot rebuild the class from a Parcel.
     */
    public static final Creator<LocationMessageBody> CREATOR = new Creator<LocationMessageBody>() {
        @Override
        public LocationMessageBody createFromParcel(Parcel in) {
            return new LocationMessageBody(in);
        }

        @Override
        public LocationMessageBody[] newArray(int size) {
            return new LocationMessageBody[size];
        }
    };

    public LocationMessageBody() {
    }

    public LocationMessageBody(Parcel in) {
        super(in);
    }
}
