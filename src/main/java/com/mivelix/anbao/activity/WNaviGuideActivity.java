/*
 * Runs Baidu walking navigation. The static nav method starts the walk navigation engine, plans a
 * route between two coordinates behind a progress dialog, and on success opens this activity.
 * onCreate then takes the view from WalkNavigateHelper, shows it and starts navigating. The
 * lifecycle callbacks pass resume, pause and quit on to the same helper singleton.
 */
package com.mivelix.anbao.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.walknavi.WalkNavigateHelper;
import com.baidu.mapapi.walknavi.adapter.IWEngineInitListener;
import com.baidu.mapapi.walknavi.adapter.IWRoutePlanListener;
import com.baidu.mapapi.walknavi.adapter.IWTTSPlayer;
import com.baidu.mapapi.walknavi.model.WalkRoutePlanError;
import com.baidu.mapapi.walknavi.params.WalkNaviLaunchParam;
import com.mivelix.anbao.base.BaseActivity;

public class WNaviGuideActivity extends BaseActivity {
    private WalkNavigateHelper mNaviHelper;
    /**
     * Static so the route-planning callbacks, which run after nav has returned, can close it. Each
     * planning run replaces it.
     */
    private static ProgressDialog mProgressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        mNaviHelper = WalkNavigateHelper.getInstance();
        // 不播放语音提示
        IWTTSPlayer ttsPlayer = new IWTTSPlayer() {

            @Override
            public int playTTSText(String speech, boolean isQueue) {
                return 0;
            }
        };
        mNaviHelper.setTTsPlayer(ttsPlayer);
        // If the helper gives no view, no content view is set, but navigation is still started.
        View view = mNaviHelper.onCreate(this);
        if (view != null) {
            setContentView(view);
        }
        // Navigation follows the route that nav planned before it opened this activity.
        mNaviHelper.startWalkNavi(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mNaviHelper.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mNaviHelper.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the helper's navigation session when the screen goes away.
        mNaviHelper.quit();
    }

    /**
     * Planning needs the engine first. The start and end points and the request are built only in
     * engineInitSuccess, and the activity opens only from onRoutePlanSuccess. A failure at either
     * stage shows a toast and opens nothing.
     */
    public static void nav(final Activity activity, double startLatitude, double startLongitude, String startAddress, double endLatitude
            , double endLongitude, String endAddress){
        final WalkNavigateHelper mNaviHelper = WalkNavigateHelper.getInstance();
        mNaviHelper.initNaviEngine(activity, new IWEngineInitListener(){

            @Override
            public void engineInitSuccess() {
                final LatLng sNode = new LatLng(startLatitude, startLongitude);
                final LatLng eNode = new LatLng(endLatitude, endLongitude);
                // 路径规划
                WalkNaviLaunchParam param = new WalkNaviLaunchParam().stPt(sNode).endPt(eNode);
                // A new dialog is made for each planning run and kept in the static field for the
                // listener below.
                mProgressDialog = new ProgressDialog(activity);
                if (mProgressDialog != null && !mProgressDialog.isShowing()) {
                    mProgressDialog.setMessage("路径规划中");
                    mProgressDialog.show();
                }
                WalkNavigateHelper.getInstance().routePlanWithParams(param, new IWRoutePlanListener() {
                    @Override
                    public void onRoutePlanStart() {
                    }

                    @Override
                    public void onRoutePlanSuccess() {
                        // The dialog is closed before the navigation screen opens.
                        mProgressDialog.dismiss();
                        mProgressDialog.cancel();
                        Intent intent = new Intent(activity, WNaviGuideActivity.class);
                        activity.startActivity(intent);
                    }

                    @Override
                    public void onRoutePlanFail(WalkRoutePlanError error) {
                        // Planning failure closes the dialog and leaves the caller's screen in
                        // place.
                        mProgressDialog.dismiss();
                        Toast.makeText(activity, "步行路线规划失败", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void engineInitFail() {
                Toast.makeText(activity, "步行导航引擎初始化失败", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
