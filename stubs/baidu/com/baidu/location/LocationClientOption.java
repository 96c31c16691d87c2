/* Stand-in for the Baidu Location SDK's request options (no registry serves the SDK): kept for LocationClient to follow. */
package com.baidu.location;

public class LocationClientOption {
    LocationMode locationMode = LocationMode.Hight_Accuracy;
    String coorType;
    int scanSpan;
    boolean isNeedAddress;
    boolean openGps;
    String addrType;

    /**
     * Hight_Accuracy: GPS (when setOpenGps allows it) and the network provider both.
     */
    public void setLocationMode(LocationMode mode) {
        // Never read: LocationClient picks its providers from openGps alone, whatever the mode.
        locationMode = mode;
    }

    /**
     * "bd09ll" gives Baidu's BD-09 coordinates; other types give the provider's WGS-84 ones.
     */
    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }

    /**
     * Under 1000 ms: one fix per start; otherwise a fix every scanSpan ms.
     */
    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }

    public void setIsNeedAddress(boolean isNeedAddress) {
        this.isNeedAddress = isNeedAddress;
    }

    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }

    public void setAddrType(String addrType) {
        // Never read here; only setIsNeedAddress turns on the address lookup.
        this.addrType = addrType;
    }

    public enum LocationMode {
        Hight_Accuracy
    }
}
