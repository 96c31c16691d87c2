/* Stand-in for the Baidu walking-navigation SDK, which no registry serves: the engine starts, a plan with both ends succeeds, and navigation keeps its state (planned, guiding, paused, ended); there is no guidance, only a plain map view at the start, and nothing is spoken. */
package com.baidu.mapapi.walknavi;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.walknavi.adapter.IWEngineInitListener;
import com.baidu.mapapi.walknavi.adapter.IWRoutePlanListener;
import com.baidu.mapapi.walknavi.adapter.IWTTSPlayer;
import com.baidu.mapapi.walknavi.model.WalkRoutePlanError;
import com.baidu.mapapi.walknavi.params.WalkNaviLaunchParam;

public class WalkNavigateHelper {
    private enum State { IDLE, PLANNED, GUIDING, PAUSED }

    private static WalkNavigateHelper instance;

    private State state = State.IDLE;
    private LatLng start;

    public static synchronized WalkNavigateHelper getInstance() {
        if (instance == null) {
            instance = new WalkNavigateHelper();
        }
        return instance;
    }

    /**
     * Tells the listener, from the main looper, that the engine has started.
     */
    public void initNaviEngine(Activity activity, final IWEngineInitListener listener) {
        // Start-up always succeeds here and engineInitFail is never called, whereas Baidu's SDK
        // can report that the engine failed to start.
        new Handler(Looper.getMainLooper()).post(listener::engineInitSuccess);
    }

    /**
     * Plans from the start to the end, telling the listener from the main looper: a plan needs both ends.
     */
    public void routePlanWithParams(final WalkNaviLaunchParam param, final IWRoutePlanListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            // Planning succeeds whenever both ends are set, with no check for a walkable path,
            // unlike Baidu's SDK, which plans over its map data and can fail.
            listener.onRoutePlanStart();
            if (param.getStart() == null || param.getEnd() == null) {
                listener.onRoutePlanFail(WalkRoutePlanError.NET_ERR);
            } else {
                start = param.getStart();
                state = State.PLANNED;
                listener.onRoutePlanSuccess();
            }
        });
    }

    /**
     * Nothing is spoken: there is no engine to give guidance.
     */
    public void setTTsPlayer(IWTTSPlayer player) {
    }

    /**
     * The guidance view: a plain map at the planned start, or null with no plan.
     */
    public View onCreate(Activity activity) {
        if (state == State.IDLE) {
            return null;
        }
        MapView view = new MapView(activity);
        view.getMap().setMapStatus(MapStatusUpdateFactory.newLatLng(start));
        return view;
    }

    public boolean startWalkNavi(Activity activity) {
        if (state != State.PLANNED) {
            return false;
        }
        state = State.GUIDING;
        return true;
    }

    public void resume() {
        if (state == State.PAUSED) {
            state = State.GUIDING;
        }
    }

    public void pause() {
        if (state == State.GUIDING) {
            state = State.PAUSED;
        }
    }

    public void quit() {
        state = State.IDLE;
        start = null;
    }
}
