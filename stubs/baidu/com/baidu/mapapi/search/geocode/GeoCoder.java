/* Stand-in for the Baidu search SDK's geocoder, which no registry serves: reverse geocoding hands on to Android's Geocoder; the answer comes on the main looper. */
package com.baidu.mapapi.search.geocode;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.utils.CoordTrans;

import java.io.IOException;
import java.util.List;

public class GeoCoder {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnGetGeoCoderResultListener listener;

    public static GeoCoder newInstance() {
        return new GeoCoder();
    }

    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
        this.listener = listener;
    }

    public boolean reverseGeoCode(ReverseGeoCodeOption option) {
        final LatLng point = option.location;
        handler.post(() -> {
            if (listener != null) {
                listener.onGetReverseGeoCodeResult(reverse(point));
            }
        });
        return true;
    }

    /**
     * Asks Android's Geocoder about a BD-09 point (taken back to WGS-84 first). Its first address
     * line becomes the address.
     */
    private static ReverseGeoCodeResult reverse(LatLng point) {
        ReverseGeoCodeResult result = new ReverseGeoCodeResult(point);
        Context context = SDKInitializer.getContext();
        if (context == null) {
            result.error = SearchResult.ERRORNO.PERMISSION_UNFINISHED;
            return result;
        }
        LatLng wgs = CoordTrans.bd09ToWgs84(point);
        try {
            List<Address> found = new Geocoder(context).getFromLocation(wgs.latitude, wgs.longitude, 1);
            if (found == null || found.isEmpty() || found.get(0).getMaxAddressLineIndex() < 0) {
                result.error = SearchResult.ERRORNO.RESULT_NOT_FOUND;
            } else {
                result.address = found.get(0).getAddressLine(0);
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
