/*
 * Drives the live video screen: local camera preview, microphone and camera switches, orientation
 * toggle, hang-up and an elapsed-time label. onCreate requests camera and audio permissions,
 * starts CallTimerService, fills the views, registers a receiver for terminate and timer-tick
 * broadcasts, and starts location updates. Every control acts on the shared SysInfo.core, which
 * initView uses without a null check, so it must be set before this activity starts. onResume and
 * onPause attach and detach the preview surface. onDestroy clears SysInfo.isLive, unregisters the
 * receiver, and stops the timer and location updates.
 */
package com.mivelix.anbao.core;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.mivelix.anbao.R;
import com.mivelix.anbao.base.BaseActivity;
import com.mivelix.anbao.data.SysInfo;
import com.mivelix.anbao.presenter.GpsPresenter;
import com.mivelix.anbao.service.CallTimerService;
import com.mivelix.anbao.utils.StatusBarUtil;
import com.mivelix.anbao.utils.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.linphone.core.Call;
import org.linphone.mediastream.video.capture.CaptureTextureView;

public class LiveActivity extends BaseActivity {

    private TextView txt_title,txt_right;
    private LinearLayout duplexMicroSwich;
    private LinearLayout duplexCameraSwich;
    private LinearLayout duplexCallHangup;
    private LinearLayout liveScreenll;
    private TextView liveScreenText;
    private ImageView duplexMicro;
    private ImageView duplexCamera;
    private TextView duplexCameraText;
    private TextView duplexMicroText;
    private CaptureTextureView live_video_surface;
    private RelativeLayout duplexCallDown;
    private LocationClient mLocationClient;
    private MyLocationListener myLocationListener;
    /**
     * Filled as strings by MyLocationListener; they stay null until the first accepted fix.
     */
    public String latitude,longitude,address;
    /**
     * Cleared on the first request, so setPermission asks the system at most once per instance;
     * later denials only show the toast.
     */
    private boolean isPermission=true; //是否允许获取权限
    private CallBroadcastReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live);
        StatusBarUtil.setRootViewFitsSystemWindows(this,false);
        StatusBarUtil.setStatusBarDarkTheme(this,true);
        setPermission();
        //开启计时器
        startService(new Intent(this, CallTimerService.class));
        initTitle();
        initView();
        initReceiver();
        initLocation();
    }
    /**
     * Collects whichever of CAMERA and RECORD_AUDIO are not yet granted and requests only those,
     * with request code 101; when both are granted nothing happens.
     */
    private void setPermission() {
        List<String> permissions=new ArrayList<>();
        //拨打电话 与 接听电话需要授权
        permissions.add(Manifest.permission.CAMERA);//相机权限
        permissions.add(Manifest.permission.RECORD_AUDIO);//录制音频
        List<String> denPermissions = new ArrayList<String>();
        for (String permission : permissions) {
            if (checkSelfPermission(permission)!= PackageManager.PERMISSION_GRANTED) {
                denPermissions.add(permission);
            }
        }
        if (denPermissions.size() > 0) {
            Toast.makeText(this, "无权限,请同意权限", Toast.LENGTH_SHORT).show();
            if (isPermission){
                isPermission=false;
                requestPermissions(denPermissions.toArray(new String[denPermissions.size()]), 101);
            }
        }
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Any orientation other than landscape, including square or undefined, gets the portrait
        // label.
        if (newConfig.orientation==Configuration.ORIENTATION_LANDSCAPE){
            //横屏
            liveScreenText.setText("横屏");
        }else {
            //竖屏
            liveScreenText.setText("竖屏");
        }

    }

    private void initTitle() {
        txt_title = findViewById(R.id.txt_title);
        txt_right = findViewById(R.id.txt_right);
        txt_title.setTextSize(20);
        txt_title.setText("直播中");
        txt_right.setVisibility(View.VISIBLE);
        // Shows 00:00 until the first timer broadcast arrives.
        txt_right.setText(getStringTime(0));
    }
    private void initReceiver(){
        receiver=new CallBroadcastReceiver( );
        IntentFilter intentFilter=new IntentFilter();
        intentFilter.addAction("com.mivelix.call.terminate");
        intentFilter.addAction("com.call.duplex.timer");
        // Priority only affects ordered broadcasts; normal ones reach every receiver.
        intentFilter.setPriority(30);
        registerReceiver(receiver,intentFilter);
    }
    class CallBroadcastReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter admits only these two actions, so getAction is never null here.
            if (intent.getAction().equals("com.mivelix.call.terminate")){
                // A terminate broadcast closes the screen through Util.finish, the same path the
                // hang-up button uses.
                Util.finish(LiveActivity.this);
            }else if (intent.getAction().equals("com.call.duplex.timer")){
                if (txt_right!=null){
                    // CallTimerService.time is read as elapsed seconds and formatted as minutes
                    // and seconds; the null check guards a tick arriving before initTitle.
                    txt_right.setText(getStringTime(CallTimerService.time));
                }
            }
        }
    }
    /**
     * Requests high-accuracy fixes every 5000 ms in bd09ll coordinates with the full address; if
     * any step throws, the trace is printed and no location is collected.
     */
    private void initLocation() {

        try {
            mLocationClient = new LocationClient(this);
            LocationClientOption option = new LocationClientOption();
            option.setLocationMode(LocationClientOption.LocationMode.
                    Hight_Accuracy);
            option.setCoorType("bd09ll");
            option.setScanSpan(5000);
            option.setIsNeedAddress(true);
            option.setOpenGps(true);
            option.setAddrType("all");
            mLocationClient.setLocOption(option);
            mLocationClient.start();
            myLocationListener=new MyLocationListener();
            // The listener is registered after start, so only fixes delivered after registration
            // are seen.
            mLocationClient.registerLocationListener(myLocationListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    class MyLocationListener extends BDAbstractLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location) {
            if (location != null) {
                // Only GPS, network, offline and cache fixes are accepted; any other type, such as
                // an error code, is ignored and updates keep coming every 5 s.
                switch (location.getLocType()) {
                    case BDLocation.TypeGpsLocation:
                    case BDLocation.TypeNetWorkLocation:
                    case BDLocation.TypeOffLineLocation:
                    case BDLocation.TypeCacheLocation:
                        latitude = location.getLatitude() + "";
                        longitude = location.getLongitude() + "";
                        address = location.getAddrStr();
                        // The first accepted fix stops the client and unregisters the listener, so
                        // at most one position is saved per activity instance.
                        stopLocation();
                        new GpsPresenter().saveGps(LiveActivity.this, latitude, longitude, null);
                        break;

                }
            }
        }
    }
    private void stopLocation(){
        if (mLocationClient != null) {
            mLocationClient.stop();
            if (myLocationListener!=null){
                mLocationClient.unRegisterLocationListener(myLocationListener);
            }
        }
    }
    private void initView() {
        duplexMicroSwich=findViewById(R.id.duplexMicroSwich);
        duplexCameraSwich=findViewById(R.id.duplexCameraSwich);
        duplexCallHangup=findViewById(R.id.duplexCallHangup);
        liveScreenll=findViewById(R.id.liveScreenll);
        liveScreenText=findViewById(R.id.liveScreenText);
        duplexMicro=findViewById(R.id.duplexMicro);
        duplexCamera=findViewById(R.id.duplexCamera);
        duplexMicroText=findViewById(R.id.duplexMicroText);
        duplexCameraText=findViewById(R.id.duplexCameraText);
        live_video_surface=findViewById(R.id.live_video_surface);
        duplexCallDown=findViewById(R.id.duplexCallDown);

        duplexCallHangup.setOnClickListener(v -> {
            // Terminates only the last call in the core's call array, if there is one; the
            // activity finishes either way.
            if (SysInfo.core.getCore().getCalls().length>0) {
                SysInfo.core.getCore().getCalls()[SysInfo.core.getCore().getCalls().length - 1].terminate();
            }
            Util.finish(this);
        });
        duplexMicroSwich.setOnClickListener(v -> {
            SysInfo.core.enableMic();
            // The icon and label are re-read from the core's isMicEnabled after the change instead
            // of being toggled locally.
            updataMicro();
        });
        duplexCameraSwich.setOnClickListener(v -> {
            SysInfo.core.switchCamera();
            Animation operatingAnim = AnimationUtils.loadAnimation(this, R.anim.anim_degrees);
            operatingAnim.setInterpolator(new LinearInterpolator());
            duplexCamera.startAnimation(operatingAnim);
            // The label is refreshed from the core's video device name after the switch.
            updataCamera();
        });
        liveScreenll.setOnClickListener(v -> {
            // Spaces are removed and the name is uppercased so any spelling containing DSJ
            // matches. Those models use rotations 90 degrees above the rest: 180 instead of 90 for
            // landscape, and 90 instead of 0 for portrait.
            String strModel = Build.MODEL.replace(" ", "").toUpperCase();
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                //横屏
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                if (strModel.contains("DSJ")) {
                    SwitchScreen(180);
                } else {
                    SwitchScreen(90);
                }

            }
            else if(getResources().getConfiguration().orientation== Configuration.ORIENTATION_LANDSCAPE){
                //竖屏
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                if (strModel.contains("DSJ")) {
                    SwitchScreen(90);
                } else {
                    SwitchScreen(0);
                }
            }
        });
        // Tapping the video toggles the control bar between visible and gone.
        live_video_surface.setOnClickListener(v -> {
            if (duplexCallDown.getVisibility()==View.VISIBLE){
                duplexCallDown.setVisibility(View.GONE);
            }else {
                duplexCallDown.setVisibility(View.VISIBLE);
            }
        });
        //设置默认值
        SysInfo.core.enableMic(true);
        SysInfo.core.audioSpeaker();

        updataMicro();
        updataCamera();
    }
    /**
     * Sets the core's device rotation in degrees. If the current call has its camera and video
     * enabled, it calls update with null parameters so the call picks up the new rotation.
     */
    private void SwitchScreen(int rotation) {
        if (SysInfo.core.getCore()!=null) {
            SysInfo.core.getCore().setDeviceRotation(rotation);
            Call call = SysInfo.core.getCore().getCurrentCall();
            if (call != null) {
                if (call.isCameraEnabled() && call.getCurrentParams().isVideoEnabled()) {
                    call.update(null);
                }
            }
        }
    }
     private void updataMicro() {
        if (SysInfo.core.getCore().isMicEnabled()){
            duplexMicro.setImageResource(R.mipmap.duplex_micro_selected);
            duplexMicroText.setText(getXmlString(R.string.callStartMic));
        }else {
            duplexMicro.setImageResource(R.mipmap.duplex_micro_default);
            duplexMicroText.setText(getXmlString(R.string.callEndMic));
        }
    }
    private void updataCamera() {
        // Matches substrings of the current video device id; if neither name is found, the label
        // keeps its previous text.
        if (SysInfo.core.getCore().getVideoDevice().contains("BackFacingCamera")){
            //表示切换成了后置摄像头
            duplexCameraText.setText(getXmlString(R.string.callBackCamera));
        }else if (SysInfo.core.getCore().getVideoDevice().contains("FrontFacingCamera")){
            //表示切换成了前置摄像头
            duplexCameraText.setText(getXmlString(R.string.callFrontCamera));
        }

    }
    /**
     * Splits seconds into minutes and seconds, e.g. 125 gives 2 and 5, formatted as 02:05; from
     * 6000 seconds up the minutes take three digits, as in 100:00.
     */
    private String getStringTime(int cnt) {
        int min = cnt/60;
        int sec = cnt%60;
        return String.format(Locale.CHINA,"%02d:%02d", min, sec);//返回一个格式化的时间戳
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The preview is attached on resume and detached in onPause, so the core does not draw
        // into the view while the activity is not in the foreground.
        SysInfo.core.getCore().setNativePreviewWindowId(live_video_surface);
    }

    @Override
    protected void onPause() {
        super.onPause();
        SysInfo.core.getCore().setNativePreviewWindowId(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SysInfo.isLive=false;
        // This matches the registerReceiver call in initReceiver; the timer started in onCreate is
        // stopped through the service's static stopTimer.
        unregisterReceiver(receiver);
        //关闭计时器
        CallTimerService.stopTimer();
        stopLocation();
    }
}
