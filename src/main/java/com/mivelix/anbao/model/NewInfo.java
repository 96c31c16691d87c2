/*
 * Holds one news item whose server fields are read-only. count alone has a setter, so code can
 * attach a total after the rows are parsed. Being Serializable, a whole item can go through object
 * serialisation.
 */
package com.mivelix.anbao.model;

import java.io.Serializable;

/**
 * 新闻 (news/read row). count is the total copied from the page.
 */
public class NewInfo implements Serializable {

    private int count;
    private String NewsId;
    private String Title;
    private String TypeName;
    private String OrgName;
    private String Time;
    private String Content;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getNewsId() {
        return NewsId;
    }

    public String getTitle() {
        return Title;
    }

    public String getTypeName() {
        return TypeName;
    }

    public String getOrgName() {
        return OrgName;
    }

    public String getTime() {
        return Time;
    }

    public String getContent() {
        return Content;
    }
}
