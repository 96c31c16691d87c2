/* Stand-in for the Baidu Map SDK's SpatialRelationUtil (no registry serves the SDK): the containment test computed here. */
package com.baidu.mapapi.utils;

import com.baidu.mapapi.model.LatLng;

public class SpatialRelationUtil {
    /**
     * True when point lies within radius metres of center.
     */
    public static boolean isCircleContainsPoint(LatLng center, int radius, LatLng point) {
        return DistanceUtil.getDistance(center, point) <= radius;
    }
}
