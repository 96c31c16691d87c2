/* Stand-in for the Baidu walking-navigation SDK, which no registry serves: there is no navigation engine here, so engine start-up and route planning report failure. */
package com.baidu.mapapi.walknavi;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.baidu.mapapi.walknavi.adapter.IWEngineInitListener;
import com.baidu.mapapi.walknavi.adapter.IWRoutePlanListener;
import com.baidu.mapapi.walknavi.adapter.IWTTSPlayer;
import com.baidu.mapapi.walknavi.model.WalkRoutePlanError;
import com.baidu.mapapi.walknavi.params.WalkNaviLaunchParam;

public class WalkNavigateHelper {
    private static WalkNavigateHelper instance;

    public static synchronized WalkNavigateHelper getInstance() {
        if (instance == null) {
            instance = new WalkNavigateHelper();
        }
        return instance;
    }

    /**
     * Tells the listener, from the main looper, that the engine could not be started.
     */
    public void initNaviEngine(Activity activity, final IWEngineInitListener listener) {
        new Handler(Looper.getMainLooper()).post(listener::engineInitFail);
    }

    /**
     * Tells the listener, from the main looper, that no route could be planned.
     */
    public void routePlanWithParams(WalkNaviLaunchParam param, final IWRoutePlanListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            listener.onRoutePlanStart();
            listener.onRoutePlanFail(WalkRoutePlanError.NET_ERR);
        });
    }

    /**
     * Nothing is spoken: there is no engine to give guidance.
     */
    public void setTTsPlayer(IWTTSPlayer player) {
    }

    /**
     * No guidance view: there is no engine to draw one.
     */
    public View onCreate(Activity activity) {
        return null;
    }

    public boolean startWalkNavi(Activity activity) {
        return false;
    }

    public void resume() {
    }

    public void pause() {
    }

    public void quit() {
    }
}
