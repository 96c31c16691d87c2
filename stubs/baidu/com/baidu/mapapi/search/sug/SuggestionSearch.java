/* Stand-in for the Baidu search SDK's place-name suggestions, which no registry serves: with no search server here, every request answers "not found" on the main looper. */
package com.baidu.mapapi.search.sug;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.core.SearchResult;

public class SuggestionSearch {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnGetSuggestionResultListener listener;

    public static SuggestionSearch newInstance() {
        return new SuggestionSearch();
    }

    public void setOnGetSuggestionResultListener(OnGetSuggestionResultListener listener) {
        this.listener = listener;
    }

    public boolean requestSuggestion(SuggestionSearchOption option) {
        handler.post(() -> {
            if (listener != null) {
                SuggestionResult result = new SuggestionResult();
                result.error = SearchResult.ERRORNO.RESULT_NOT_FOUND;
                listener.onGetSuggestionResult(result);
            }
        });
        return true;
    }

    public void destroy() {
        handler.removeCallbacksAndMessages(null);
        listener = null;
    }
}
