/* Stand-in for the Baidu search SDK's point of interest (no registry serves the SDK). */
package com.baidu.mapapi.search.core;

import com.baidu.mapapi.model.LatLng;

public class PoiInfo {
    public String name;
    public String address;
    public LatLng location;
}
