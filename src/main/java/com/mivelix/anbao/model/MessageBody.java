/*
 * Defines the Parcel prefix that every message body shares: the Parcel constructor and
 * writeToParcel handle address, lat and lon in one fixed order. Because each subclass calls the
 * super version before its own fields, reordering them here shifts every subclass's fields.
 */
package com.mivelix.anbao.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 消息体基类。Holds the location fields that a LOCATION message uses; subclasses add their own
 * fields and write them after these.
 */
public abstract class MessageBody implements Parcelable {

    String address;
    /**
     * Coordinates are stored as text exactly as set; no parsing or range check happens here.
     */
    String lat;
    String lon;

    public MessageBody() {
    }

    public MessageBody(Parcel in) {
        address = in.readString();
        lat = in.readString();
        lon = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(address);
        dest.writeString(lat);
        dest.writeString(lon);
    }

    @Override
    public int describeContents() {
        // 0 declares that no file descriptors are written into the Parcel.
        return 0;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getLat() {
        return lat;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public String getLon() {
        return lon;
    }

    public void setLon(String lon) {
        this.lon = lon;
    }
}
