/* Stand-in for the Baidu Map SDK's Marker (no registry serves the SDK): a pin on a BaiduMap. */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class Marker extends Overlay {
    /**
     * This stub has no getPosition, unlike Baidu's Marker, which has one.
     */
    private final LatLng position;
    private final BitmapDescriptor icon;

    Marker(LatLng position, BitmapDescriptor icon) {
        this.position = position;
        this.icon = icon;
    }


    public BitmapDescriptor getIcon() {
        return icon;
    }
}
