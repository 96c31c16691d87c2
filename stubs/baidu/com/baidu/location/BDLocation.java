/* Stand-in for the Baidu Location SDK's fix, which no registry serves: position, accuracy, speed and address of one location result. */
package com.baidu.location;

public class BDLocation {
    public static final int TypeGpsLocation = 61;
    /** No fix could be had: no location permission or no enabled provider. */
    public static final int TypeCriteriaException = 62;
    /**
     * The LocationClient here never gives 65 or 66: even a cached last known fix is typed 61 or
     * 161 by its provider.
     */
    public static final int TypeCacheLocation = 65;
    public static final int TypeOffLineLocation = 66;
    public static final int TypeNetWorkLocation = 161;

    private final int locType;
    private final double latitude;
    private final double longitude;
    private final float radius;
    private final float speed;
    private final String addrStr;
    private final Address address;

    BDLocation(int locType, double latitude, double longitude, float radius, float speed, String addrStr, Address address) {
        this.locType = locType;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.speed = speed;
        this.addrStr = addrStr;
        this.address = address;
    }

    public int getLocType() {
        return locType;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * Accuracy radius in metres.
     */
    public float getRadius() {
        return radius;
    }

    /**
     * Speed in km/h.
     */
    public float getSpeed() {
        return speed;
    }

    /**
     * The full address, or null when none was asked for or found.
     */
    public String getAddrStr() {
        return addrStr;
    }

    /**
     * Never null; its fields are null when no address was found.
     */
    public Address getAddress() {
        return address;
    }
}
