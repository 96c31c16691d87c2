/* Stand-in for the Baidu search SDK's place-name suggestions, which no registry serves: the keyword is handed on to Android's Geocoder, and each address it finds becomes a suggestion; the answer comes on the main looper. */
package com.baidu.mapapi.search.sug;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.utils.CoordTrans;

import java.io.IOException;
import java.util.List;

public class SuggestionSearch {
    private static final int MAX_RESULTS = 10;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnGetSuggestionResultListener listener;

    public static SuggestionSearch newInstance() {
        return new SuggestionSearch();
    }

    public void setOnGetSuggestionResultListener(OnGetSuggestionResultListener listener) {
        this.listener = listener;
    }

    public boolean requestSuggestion(SuggestionSearchOption option) {
        final String keyword = option.keyword;
        handler.post(() -> {
            if (listener != null) {
                listener.onGetSuggestionResult(suggest(keyword));
            }
        });
        return true;
    }

    /**
     * Asks Android's Geocoder for places of this name: each one's name, city, district and point (taken from
     * WGS-84 to BD-09). The city of the request is not asked: each address carries its own.
     */
    private static SuggestionResult suggest(String keyword) {
        SuggestionResult result = new SuggestionResult();
        Context context = SDKInitializer.getContext();
        if (context == null) {
            result.error = SearchResult.ERRORNO.PERMISSION_UNFINISHED;
            return result;
        }
        try {
            // Places come from Android's Geocoder in this stub, and the lookup runs on the main
            // thread inside the posted task, while Baidu's SDK asks its own suggestion service.
            List<Address> found = new Geocoder(context).getFromLocationName(keyword, MAX_RESULTS);
            if (found != null) {
                for (Address a : found) {
                    SuggestionResult.SuggestionInfo info = new SuggestionResult.SuggestionInfo();
                    info.key = a.getFeatureName();
                    info.city = a.getLocality();
                    info.district = a.getSubLocality();
                    info.pt = CoordTrans.wgs84ToBd09(a.getLatitude(), a.getLongitude());
                    result.getAllSuggestions().add(info);
                }
            }
            if (result.getAllSuggestions().isEmpty()) {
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
