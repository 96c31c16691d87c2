/*
 * Holds seven string properties of a contact, each with a getter and setter, and makes the object
 * Parcelable. writeToParcel and CREATOR use one fixed field order, so an instance sent through a
 * Parcel is rebuilt field by field on the other side. A null or empty value is always parceled as
 * an empty string.
 */
package com.mivelix.anbao.model;

import android.os.Parcel;
import android.os.Parcelable;

public class XFContact implements Parcelable{
    protected String username;
    protected String eid;
    protected String nick;
    protected String jgjc;
    protected String title;
    protected String icon;
    protected String userPhone;

    /**
     * Leaves every field null until a setter or the Parcel creator fills it.
     */
    public XFContact() {

    }

    public String getJgjc() {
        return jgjc;
    }

    public void setJgjc(String jgjc) {
        this.jgjc = jgjc;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUsername() {
        return username;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getNick(){
        return nick;
    }

    public String getEid() {
        return eid;
    }

    public void setEid(String eid) {
        this.eid = eid;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getUserPhone() {
        return userPhone;
    }

    public void setUserPhone(String userPhone) {
        this.userPhone = userPhone;
    }
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each field is written as itself when non-empty and as "" otherwise, so no null ever
        // enters the Parcel. After a round trip, a field that was null reads back as "", so code
        // inspecting a rebuilt copy has to test for empty rather than null.
        if(eid!=null&&!eid.isEmpty())
            dest.writeString(eid);
        else
            dest.writeString("");
        if(username!=null&&!username.isEmpty())
            dest.writeString(username);
        else
            dest.writeString("");
        if(nick!=null&&!nick.isEmpty())
            dest.writeString(nick);
        else
            dest.writeString("");
        if(jgjc!=null&&!jgjc.isEmpty())
            dest.writeString(jgjc);
        else
            dest.writeString("");
        if(title!=null&&!title.isEmpty())
            dest.writeString(title);
        else
            dest.writeString("");
        if(icon!=null&&!icon.isEmpty())
            dest.writeString(icon);
        else
            dest.writeString("");
        if(userPhone!=null&&!userPhone.isEmpty())
            dest.writeString(userPhone);
        else
            dest.writeString("");
    }

    public static final Creator<XFContact> CREATOR = new Creator<XFContact>() {
        @Override
        public XFContact createFromParcel(Parcel in) {
            // Reads the strings in exactly the order writeToParcel wrote them: eid, username,
            // nick, jgjc, title, icon, userPhone. Changing the order on only one side silently
            // swaps values between fields rather than failing.
            XFContact contact = new XFContact();
            contact.eid = in.readString();
            contact.username = in.readString();
            contact.nick = in.readString();
            contact.jgjc = in.readString();
            contact.title = in.readString();
            contact.icon = in.readString();
            contact.userPhone = in.readString();
            return contact;
        }

        @Override
        public XFContact[] newArray(int size) {
            return new XFContact[size];
        }
    };

}
