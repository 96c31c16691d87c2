/* Stand-in for the Baidu walking-navigation SDK's route parameters (no registry serves the SDK). */
package com.baidu.mapapi.walknavi.params;

import com.baidu.mapapi.model.LatLng;

public class WalkNaviLaunchParam {
    private LatLng start;
    private LatLng end;

    public WalkNaviLaunchParam stPt(LatLng start) {
        this.start = start;
        return this;
    }

    public WalkNaviLaunchParam endPt(LatLng end) {
        this.end = end;
        return this;
    }

    public LatLng getStart() {
        return start;
    }

    public LatLng getEnd() {
        return end;
    }
}
