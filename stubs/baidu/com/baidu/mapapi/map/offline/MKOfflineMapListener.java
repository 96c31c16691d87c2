/* Stand-in for the Baidu Map SDK's offline map listener (no registry serves the SDK). */
package com.baidu.mapapi.map.offline;

public interface MKOfflineMapListener {
    void onGetOfflineMapState(int type, int state);
}
