/* Stand-in for the Baidu Map SDK's Polyline (no registry serves the SDK): a line through points on a BaiduMap. */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.List;

public final class Polyline extends Overlay {
    /**
     * This stub has no getPoints, unlike Baidu's Polyline.
     */
    private final List<LatLng> points;

    Polyline(List<LatLng> points) {
        this.points = points;
    }

}
