/* Stand-in for the Baidu search SDK's result base class (no registry serves the SDK). */
package com.baidu.mapapi.search.core;

public class SearchResult {
    public ERRORNO error = ERRORNO.NO_ERROR;

    /**
     * Baidu's ERRORNO has many more values than these four.
     */
    public enum ERRORNO {
        NO_ERROR,
        RESULT_NOT_FOUND,
        NETWORK_ERROR,
        /** The SDK was not initialised (SDKInitializer.initialize). */
        PERMISSION_UNFINISHED
    }
}
