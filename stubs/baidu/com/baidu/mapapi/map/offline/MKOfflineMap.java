/* Stand-in for the Baidu Map SDK's offline map manager: there is no city list or download server here, so it knows no city and reports each download as failed. */
package com.baidu.mapapi.map.offline;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public class MKOfflineMap {
    /** The state type the SDK reports for a download that cannot reach its server. */
    private static final int TYPE_NETWORK_ERROR = 2;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private MKOfflineMapListener listener;

    public boolean init(MKOfflineMapListener listener) {
        this.listener = listener;
        return true;
    }

    /**
     * Null: nothing has been downloaded.
     */
    public ArrayList<MKOLUpdateElement> getAllUpdateInfo() {
        return null;
    }

    /**
     * Empty: the city list is not available.
     */
    public ArrayList<MKOLSearchRecord> getOfflineCityList() {
        return new ArrayList<>();
    }

    /**
     * Null: no city matches, since there is no city list.
     */
    public ArrayList<MKOLSearchRecord> searchCity(String cityName) {
        return null;
    }

    public MKOLUpdateElement getUpdateInfo(int cityID) {
        return null;
    }

    /**
     * Refuses the download and tells the listener, from the main looper, that the server could
     * not be reached.
     */
    public boolean start(final int cityID) {
        handler.post(() -> {
            if (listener != null) {
                listener.onGetOfflineMapState(TYPE_NETWORK_ERROR, cityID);
            }
        });
        return false;
    }

    public boolean pause(int cityID) {
        return false;
    }

    public boolean remove(int cityID) {
        return false;
    }

    public void destroy() {
        handler.removeCallbacksAndMessages(null);
        listener = null;
    }
}
