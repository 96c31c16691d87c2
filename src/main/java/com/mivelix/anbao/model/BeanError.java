/*
 * Holds one crash record as seven strings fixed at construction; with no setters, a record cannot
 * change after it is built. It implements Serializable, which PreferencesManager.setObjectValue
 * needs in order to store it.
 */
package com.mivelix.anbao.model;

import java.io.Serializable;

/**
 * 崩溃记录: what the crash handler saves and the next start uploads to /api/AppLog/save.
 */
public class BeanError implements Serializable {

    /**
     * Fixed version id: changing it, or changing the fields incompatibly, makes previously stored
     * records unreadable, and getObjectValue then returns null.
     */
    private static final long serialVersionUID = 1L;

    private String UserName;
    private String DeviceUID;
    private String AppVersion;
    private String PhoneModel;
    private String OsVersion;
    private String ErrorTime;
    private String ErrorInfo;

    public BeanError(String userName, String deviceUID, String appVersion, String phoneModel,
                     String osVersion, String errorTime, String errorInfo) {
        UserName = userName;
        DeviceUID = deviceUID;
        AppVersion = appVersion;
        PhoneModel = phoneModel;
        OsVersion = osVersion;
        ErrorTime = errorTime;
        ErrorInfo = errorInfo;
    }

    public String getUserName() {
        return UserName;
    }

    public String getDeviceUID() {
        return DeviceUID;
    }

    public String getAppVersion() {
        return AppVersion;
    }

    public String getPhoneModel() {
        return PhoneModel;
    }

    public String getOsVersion() {
        return OsVersion;
    }

    public String getErrorTime() {
        return ErrorTime;
    }

    public String getErrorInfo() {
        return ErrorInfo;
    }
}
