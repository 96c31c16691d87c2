/* Stand-in for the Baidu search SDK's WalkingRouteResult (no registry serves the SDK); the app only names the type. */
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.search.core.SearchResult;

public class WalkingRouteResult extends SearchResult {
}
