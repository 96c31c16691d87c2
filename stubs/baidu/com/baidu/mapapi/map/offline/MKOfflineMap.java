/* Stand-in for the Baidu Map SDK's offline map manager, which no registry serves: it keeps a short list of cities of its own, and a download only counts its share up over a few seconds (no map data is fetched); what is downloading or downloaded is kept for the process, as the SDK keeps it for the app. */
package com.baidu.mapapi.map.offline;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class MKOfflineMap {
    /** The state type of a download's progress. */
    private static final int TYPE_DOWNLOAD_UPDATE = 0;
    private static final int DOWNLOADING = 1;
    private static final int SUSPENDED = 3;
    private static final int FINISHED = 4;
    /** A download grows by this share (percent) at each step, a step every STEP_MILLIS. */
    private static final int STEP = 10;
    private static final long STEP_MILLIS = 300;
    /** The cities the stand-in offers: id, name, size in bytes. */
    private static final Object[][] CITIES = {
            {1, "北京市", 96_468_992},
            {2, "上海市", 71_303_168},
            {3, "郑州市", 38_797_312},
            {4, "长沙市", 33_554_432},
    };
    private static final Map<Integer, MKOLUpdateElement> downloads = new LinkedHashMap<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private MKOfflineMapListener listener;

    public boolean init(MKOfflineMapListener listener) {
        this.listener = listener;
        return true;
    }

    /**
     * What is downloading or downloaded, or null when nothing is.
     */
    public ArrayList<MKOLUpdateElement> getAllUpdateInfo() {
        return downloads.isEmpty() ? null : new ArrayList<>(downloads.values());
    }

    public ArrayList<MKOLSearchRecord> getOfflineCityList() {
        return searchCity("");
    }

    /**
     * The cities whose name holds this text, or null when none does.
     */
    public ArrayList<MKOLSearchRecord> searchCity(String cityName) {
        ArrayList<MKOLSearchRecord> found = new ArrayList<>();
        for (Object[] city : CITIES) {
            if (((String) city[1]).contains(cityName)) {
                MKOLSearchRecord record = new MKOLSearchRecord();
                record.cityID = (Integer) city[0];
                record.cityName = (String) city[1];
                record.size = (Integer) city[2];
                found.add(record);
            }
        }
        return found.isEmpty() ? null : found;
    }

    public MKOLUpdateElement getUpdateInfo(int cityID) {
        return downloads.get(cityID);
    }

    /**
     * Starts or resumes a city's download; false for a city it does not offer or one already downloaded.
     */
    public boolean start(final int cityID) {
        MKOLUpdateElement element = downloads.get(cityID);
        if (element == null) {
            for (MKOLSearchRecord record : getOfflineCityList()) {
                if (record.cityID == cityID) {
                    element = new MKOLUpdateElement();
                    element.cityID = cityID;
                    element.cityName = record.cityName;
                }
            }
            if (element == null) {
                return false;
            }
            downloads.put(cityID, element);
        }
        if (element.status == FINISHED || element.status == DOWNLOADING) {
            return false;
        }
        element.status = DOWNLOADING;
        step(element);
        return true;
    }

    /**
     * The download's next share, told to the listener, until it is whole.
     */
    private void step(final MKOLUpdateElement element) {
        handler.postDelayed(() -> {
            element.ratio = Math.min(100, element.ratio + STEP);
            if (element.ratio == 100) {
                element.status = FINISHED;
            } else {
                step(element);
            }
            if (listener != null) {
                listener.onGetOfflineMapState(TYPE_DOWNLOAD_UPDATE, element.cityID);
            }
        }, element, STEP_MILLIS);
    }

    public boolean pause(int cityID) {
        MKOLUpdateElement element = downloads.get(cityID);
        if (element == null || element.status != DOWNLOADING) {
            return false;
        }
        element.status = SUSPENDED;
        handler.removeCallbacksAndMessages(element);
        return true;
    }

    public boolean remove(int cityID) {
        MKOLUpdateElement element = downloads.remove(cityID);
        if (element == null) {
            return false;
        }
        handler.removeCallbacksAndMessages(element);
        return true;
    }

    /**
     * Releases this manager: its downloads still in progress are suspended.
     */
    public void destroy() {
        handler.removeCallbacksAndMessages(null);
        listener = null;
        for (MKOLUpdateElement element : downloads.values()) {
            if (element.status == DOWNLOADING) {
                element.status = SUSPENDED;
            }
        }
    }
}
