/* Stand-in for the Baidu search SDK's PoiDetailResult (no registry serves the SDK); the app only names the type. */
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.search.core.SearchResult;

public class PoiDetailResult extends SearchResult {
}
