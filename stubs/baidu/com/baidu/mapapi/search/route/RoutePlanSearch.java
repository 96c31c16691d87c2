/* Stand-in for the Baidu search SDK's route planner, which no registry serves: with no routing server here, a driving route is one straight step from start to end at a steady town speed; ends without a location answer "not found". Answers come on the main looper. */
package com.baidu.mapapi.search.route;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.core.SearchResult;

public class RoutePlanSearch {
    /** A steady town speed, 30 km/h, in metres per second. */
    private static final double TOWN_SPEED = 30 / 3.6;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnGetRoutePlanResultListener listener;

    public static RoutePlanSearch newInstance() {
        return new RoutePlanSearch();
    }

    public void setOnGetRoutePlanResultListener(OnGetRoutePlanResultListener listener) {
        this.listener = listener;
    }

    public boolean drivingSearch(DrivingRoutePlanOption option) {
        final DrivingRouteResult result = new DrivingRouteResult();
        if (option.from == null || option.from.getLocation() == null || option.to == null || option.to.getLocation() == null) {
            result.error = SearchResult.ERRORNO.RESULT_NOT_FOUND;
        } else {
            // This stub makes one straight line from start to end at a fixed speed, while Baidu's
            // SDK asks its routing server for routes along roads.
            result.getRouteLines().add(DrivingRouteLine.straight(option.from.getLocation(), option.to.getLocation(), TOWN_SPEED));
        }
        handler.post(() -> {
            if (listener != null) {
                listener.onGetDrivingRouteResult(result);
            }
        });
        return true;
    }

    public void destroy() {
        handler.removeCallbacksAndMessages(null);
        listener = null;
    }
}
