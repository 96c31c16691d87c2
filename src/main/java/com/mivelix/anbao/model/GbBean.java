/*
 * Two read-only strings filled only by deserialisation; both stay null if the keys are absent.
 */
package com.mivelix.anbao.model;

/**
 * 视频专业类型 (catalog/readDoMain row).
 */
public class GbBean {

    private String Name;
    private String Unified_code;

    public String getName() {
        return Name;
    }

    public String getUnified_code() {
        return Unified_code;
    }
}
