/*
 * Holds one route at a time and the overlays it put on the map, so it can redraw or remove exactly
 * its own shapes. setData chooses the route, and addToMap draws it after clearing the earlier
 * drawing. removeFromMap takes it off, and zoomToSpan fits the view to it. Until a route is set,
 * drawing and zooming do nothing.
 */
package com.mivelix.anbao.utils;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.baidu.mapapi.search.route.DrivingRouteLine;
import com.mivelix.anbao.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws one driving route on a map: a line through the way points of its steps and a pin at
 * each end (the start and end icons of the route screen).
 */
public class DrivingRouteOverlay {
    private final BaiduMap mBaiduMap;
    /**
     * Holds only the handles this object created, so removing them never touches other overlays on
     * the same map.
     */
    private final List<Overlay> overlays = new ArrayList<>();
    private DrivingRouteLine routeLine;

    public DrivingRouteOverlay(BaiduMap baiduMap) {
        this.mBaiduMap = baiduMap;
    }

    public void setData(DrivingRouteLine routeLine) {
        // Setting a route does not redraw; call addToMap afterwards.
        this.routeLine = routeLine;
    }

    /**
     * Replaces whatever this overlay drew before with the current route.
     */
    public void addToMap() {
        // Clearing first keeps repeated calls from stacking copies of the route.
        removeFromMap();
        if (routeLine == null) {
            return;
        }
        List<LatLng> wayPoints = new ArrayList<>();
        for (DrivingRouteLine.DrivingStep step : routeLine.getAllStep()) {
            wayPoints.addAll(step.getWayPoints());
        }
        // A polyline needs at least two points.
        if (wayPoints.size() > 1) {
            // A 10-wide line in a semi-transparent blue given as an ARGB value.
            overlays.add(mBaiduMap.addOverlay(new PolylineOptions().points(wayPoints).width(10).color(0xAA1E6FD9)));
        }
        // zIndex 10 keeps both end pins above the route line.
        overlays.add(mBaiduMap.addOverlay(new MarkerOptions().position(routeLine.getStarting().getLocation())
                .icon(BitmapDescriptorFactory.fromResource(R.mipmap.nav_map_st)).zIndex(10)));
        overlays.add(mBaiduMap.addOverlay(new MarkerOptions().position(routeLine.getTerminal().getLocation())
                .icon(BitmapDescriptorFactory.fromResource(R.mipmap.nav_map_ed)).zIndex(10)));
    }

    public void removeFromMap() {
        for (Overlay overlay : overlays) {
            overlay.remove();
        }
        overlays.clear();
    }

    /**
     * Moves and zooms the map so that the start, the end and every way point are in view.
     */
    public void zoomToSpan() {
        if (routeLine == null) {
            return;
        }
        // Including start and end as well means a route with no way points still gives valid
        // bounds.
        LatLngBounds.Builder builder = new LatLngBounds.Builder()
                .include(routeLine.getStarting().getLocation())
                .include(routeLine.getTerminal().getLocation());
        for (DrivingRouteLine.DrivingStep step : routeLine.getAllStep()) {
            for (LatLng point : step.getWayPoints()) {
                builder.include(point);
            }
        }
        mBaiduMap.setMapStatus(MapStatusUpdateFactory.newLatLngBounds(builder.build()));
    }
}
