/* Stand-in for the Baidu search SDK's suggestion listener (no registry serves the SDK). */
package com.baidu.mapapi.search.sug;

public interface OnGetSuggestionResultListener {
    void onGetSuggestionResult(SuggestionResult result);
}
