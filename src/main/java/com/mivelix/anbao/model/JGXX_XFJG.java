/*
 * Holds one organisation record. Being Serializable, a whole record can be stored through
 * PreferencesManager.setObjectValue.
 */
package com.mivelix.anbao.model;

import java.io.Serializable;

/**
 * 组织机构 (org/read row). OrgTree is the org path of 8-character codes; BaiduLat/BaiduLng are
 * null when the org has no location.
 */
public class JGXX_XFJG implements Serializable {

    private String OrgId;
    private String OrgCode;
    private String OrgName;
    private String OrgTree;
    private String Address;
    /**
     * Boxed Double rather than double, so a missing location stays null instead of 0.0. Unboxing a
     * null, for example double lat = getBaiduLat(), throws NullPointerException.
     */
    private Double BaiduLat;
    private Double BaiduLng;

    public String getOrgId() {
        return OrgId;
    }

    public void setOrgId(String orgId) {
        OrgId = orgId;
    }

    public String getOrgCode() {
        return OrgCode;
    }

    public void setOrgCode(String orgCode) {
        OrgCode = orgCode;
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

    public String getAddress() {
        return Address;
    }

    public Double getBaiduLat() {
        return BaiduLat;
    }

    public Double getBaiduLng() {
        return BaiduLng;
    }
}
