/* Stand-in for the Baidu search SDK's reverse geocoding request (no registry serves the SDK). */
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.model.LatLng;

public class ReverseGeoCodeOption {
    LatLng location;

    public ReverseGeoCodeOption location(LatLng location) {
        this.location = location;
        return this;
    }

    /**
     * Android's Geocoder has no data versions to choose from.
     */
    public ReverseGeoCodeOption newVersion(int newVersion) {
        return this;
    }
}
