/* Stand-in for the Baidu Map SDK's BaiduMap (no registry serves the SDK): keeps the overlays and the map status; with no renderer, a run or test delivers marker taps through performMarkerClick. */
package com.baidu.mapapi.map;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
    /** The reason the SDK gives for a change the app asked for. */
    private static final int REASON_DEVELOPER_ANIMATION = 3;

    private final View view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Overlay> overlays = new ArrayList<>();
    private MapStatus status = new MapStatus(new LatLng(39.915, 116.404), 12);
    private OnMapStatusChangeListener statusListener;
    private OnMarkerClickListener markerListener;
    private boolean statusChangePending;
    private boolean myLocationEnabled;

    BaiduMap(View view) {
        this.view = view;
    }

    public MapStatus getMapStatus() {
        return status;
    }

    public void setMapStatus(MapStatusUpdate update) {
        changeStatus(update);
    }

    /**
     * With no renderer there is nothing to animate: the status moves at once, like setMapStatus.
     */
    public void animateMapStatus(MapStatusUpdate update) {
        changeStatus(update);
    }

    /**
     * The new status holds at once; the listener hears of it from the main looper, and changes
     * made before it runs reach it as one change, as a renderer does within a frame.
     */
    private void changeStatus(MapStatusUpdate update) {
        status = update.apply(status, view.getWidth(), view.getHeight());
        if (!statusChangePending) {
            statusChangePending = true;
            handler.post(() -> {
                statusChangePending = false;
                OnMapStatusChangeListener listener = statusListener;
                if (listener != null) {
                    MapStatus current = status;
                    listener.onMapStatusChangeStart(current);
                    listener.onMapStatusChangeStart(current, REASON_DEVELOPER_ANIMATION);
                    listener.onMapStatusChange(current);
                    listener.onMapStatusChangeFinish(current);
                }
            });
        }
    }

    public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
        statusListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerListener = listener;
    }

    public void setMyLocationEnabled(boolean enabled) {
        // Only stored: this stub draws no location layer, which the SDK turns on with this flag.
        myLocationEnabled = enabled;
    }


    public Overlay addOverlay(OverlayOptions options) {
        Overlay overlay = options.newOverlay();
        overlay.map = this;
        overlays.add(overlay);
        return overlay;
    }

    void removeOverlay(Overlay overlay) {
        overlays.remove(overlay);
    }


    /**
     * Stand-in only: a tap on a marker, which a real map gets from its renderer. Call it on the
     * main thread, as View.performClick. It returns the listener's answer, or false when no
     * listener is set or the marker is not on this map.
     */
    public boolean performMarkerClick(Marker marker) {
        OnMarkerClickListener listener = markerListener;
        return listener != null && overlays.contains(marker) && listener.onMarkerClick(marker);
    }

    void destroy() {
        handler.removeCallbacksAndMessages(null);
        statusListener = null;
        markerListener = null;
        statusChangePending = false;
    }

    public interface OnMapStatusChangeListener {
        void onMapStatusChangeStart(MapStatus status);

        void onMapStatusChangeStart(MapStatus status, int reason);

        void onMapStatusChange(MapStatus status);

        void onMapStatusChangeFinish(MapStatus status);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }
}
