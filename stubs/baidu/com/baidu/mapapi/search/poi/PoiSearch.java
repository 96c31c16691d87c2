/* Stand-in for the Baidu search SDK's place search, which no registry serves: a nearby search hands its keyword on to Android's Geocoder, bounded to a box around the point, and keeps the places within the radius; the answer comes on the main looper. */
package com.baidu.mapapi.search.poi;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.utils.CoordTrans;
import com.baidu.mapapi.utils.DistanceUtil;

import java.io.IOException;
import java.util.List;

public class PoiSearch {
    private static final int MAX_RESULTS = 10;
    /** Metres in a degree of latitude. */
    private static final double METRES_PER_DEGREE = 111195;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnGetPoiSearchResultListener listener;

    public static PoiSearch newInstance() {
        return new PoiSearch();
    }

    public void setOnGetPoiSearchResultListener(OnGetPoiSearchResultListener listener) {
        this.listener = listener;
    }

    /**
     * This stub offers only the nearby search; Baidu's PoiSearch also searches within a city and
     * within a bound.
     */
    public boolean searchNearby(final PoiNearbySearchOption option) {
        handler.post(() -> {
            if (listener != null) {
                listener.onGetPoiResult(nearby(option.keyword, option.location, option.radius));
            }
        });
        return true;
    }

    /**
     * Places of this keyword within radius metres of a BD-09 point, as Android's Geocoder finds them in WGS-84.
     */
    private static PoiResult nearby(String keyword, LatLng point, int radius) {
        PoiResult result = new PoiResult();
        Context context = SDKInitializer.getContext();
        if (context == null) {
            result.error = SearchResult.ERRORNO.PERMISSION_UNFINISHED;
            return result;
        }
        LatLng centre = CoordTrans.bd09ToWgs84(point);
        double dLat = radius / METRES_PER_DEGREE;
        double dLng = dLat / Math.cos(Math.toRadians(centre.latitude));
        try {
            List<Address> found = new Geocoder(context).getFromLocationName(keyword, MAX_RESULTS,
                    centre.latitude - dLat, centre.longitude - dLng, centre.latitude + dLat, centre.longitude + dLng);
            if (found != null) {
                for (Address a : found) {
                    LatLng location = CoordTrans.wgs84ToBd09(a.getLatitude(), a.getLongitude());
                    if (DistanceUtil.getDistance(point, location) <= radius) {
                        PoiInfo poi = new PoiInfo();
                        poi.name = a.getFeatureName();
                        poi.address = a.getAddressLine(0);
                        poi.location = location;
                        result.getAllPoi().add(poi);
                    }
                }
            }
            if (result.getAllPoi().isEmpty()) {
                result.error = SearchResult.ERRORNO.RESULT_NOT_FOUND;
            }
        } catch (IOException e) {
            result.error = SearchResult.ERRORNO.NETWORK_ERROR;
        }
        return result;
    }

    public void destroy() {
        handler.removeCallbacksAndMessages(null);
        listener = null;
    }
}
