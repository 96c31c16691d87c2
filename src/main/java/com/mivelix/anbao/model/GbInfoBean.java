/*
 * Holds one catalog entry whose server fields are read-only text. Only count has a setter, so the
 * page total is attached after parsing.
 */
package com.mivelix.anbao.model;

import java.io.Serializable;

/**
 * 视频目录项 (catalog/readCataLog row). Type "0" is a folder, Status "1" is online; Latitude and
 * Longitude are numeric text. count is the total copied from the page.
 */
public class GbInfoBean implements Serializable {

    private int count;
    private String Name;
    private String Unifield_code;
    private String Type;
    private String Status;
    /**
     * Coordinates arrive as text, so callers parse them before numeric use and must handle a null
     * or malformed value there.
     */
    private String Latitude;
    private String Longitude;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getName() {
        return Name;
    }

    public String getUnifield_code() {
        return Unifield_code;
    }

    public String getType() {
        return Type;
    }

    public String getStatus() {
        return Status;
    }

    public String getLatitude() {
        return Latitude;
    }

    public String getLongitude() {
        return Longitude;
    }
}
