/* Stand-in for the Baidu Map SDK's MapStatusUpdate (no registry serves the SDK): a change of centre, zoom, or both to fit a box. */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

public final class MapStatusUpdate {
    private static final double EARTH_RADIUS = 6378137.0;

    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;

    MapStatusUpdate(LatLng target, float zoom, LatLngBounds bounds) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
    }

    /**
     * The status after this change; a NaN zoom or null target keeps the current one. A box is
     * centred, and fitted into a view of the given size when the view has one: at Baidu zoom z a
     * pixel spans 2^(18 - z) Mercator metres.
     */
    MapStatus apply(MapStatus current, int width, int height) {
        if (bounds == null) {
            return new MapStatus(target != null ? target : current.target, Float.isNaN(zoom) ? current.zoom : zoom);
        }
        float fitted = current.zoom;
        if (width > 0 && height > 0) {
            double spanX = Math.toRadians(bounds.northeast.longitude - bounds.southwest.longitude) * EARTH_RADIUS;
            double spanY = mercatorY(bounds.northeast.latitude) - mercatorY(bounds.southwest.latitude);
            double z = 18 - Math.log(Math.max(spanX / width, spanY / height)) / Math.log(2);
            fitted = (float) Math.max(4, Math.min(21, z));
        }
        return new MapStatus(bounds.getCenter(), fitted);
    }

    private static double mercatorY(double latitude) {
        return EARTH_RADIUS * Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2));
    }
}
