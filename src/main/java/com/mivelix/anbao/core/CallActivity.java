/*
 * Shows an ongoing linphone call with mute, speaker, camera-switch and hang-up controls, all
 * acting on the shared SysInfo.core. onCreate checks camera and microphone permissions, starts
 * CallTimerService and sets up the title and buttons. It then registers a broadcast receiver and
 * picks the voice or video layout from the newest call. Timer broadcasts refresh the elapsed time,
 * and a terminate broadcast closes the screen once this call has ended. onResume attaches the
 * video surfaces to the core and onPause detaches them. A single Baidu location fix is uploaded
 * through GpsPresenter, and onDestroy unregisters the receiver, stops the timer and stops
 * location.
 */
package com.mivelix.anbao.core;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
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
import com.mivelix.anbao.base.BaseApplication;
import com.mivelix.anbao.data.SysInfo;
import com.mivelix.anbao.presenter.GpsPresenter;
import com.mivelix.anbao.service.CallTimerService;
import com.mivelix.anbao.utils.StatusBarUtil;
import com.mivelix.anbao.utils.Util;

import java.util.ArrayList;
import java.util.Locale;

import org.linphone.core.AudioDevice;
import org.linphone.core.Call;

public class CallActivity extends BaseActivity {
    private ImageView duplexMicro;
    private ImageView duplexSpeaker;
    private ImageView duplexCamera;
    private TextView duplexMicroText;
    private TextView duplexSpeakerText;
    private TextView duplexCameraText;
    private LinearLayout duplexMicroSwich;
    private LinearLayout duplexSpeakerSwich;
    private LinearLayout duplexCameraSwich;
    private LinearLayout duplexCallHangup;
    private RelativeLayout avatarLayout;

    private TextView txt_title;
    private TextView txt_right;

    /**
     * Decided once in initVideo; onResume and onPause read it to decide whether to attach or
     * detach video windows.
     */
    private boolean isVideoEnabled;// 是否开启视频
    /**
     * The last entry of the core's call list at creation time; the terminate receiver checks only
     * this call's state.
     */
    private Call call;// 本界面的通话
    private CallBroadcastReceiver receiver;// 广播接收器

    private LocationClient mLocationClient;
    private MyLocationListener myLocationListener;
    /**
     * Text values from the first accepted location fix; they stay null until one arrives.
     */
    public String address;
    public String longitude;
    public String latitude;

    /**
     * Limits the permission dialog to one request per activity instance, while the toast still
     * shows whenever a permission is missing.
     */
    private boolean isPermission = true;// 是否还可以申请权限
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call);
        StatusBarUtil.setRootViewFitsSystemWindows(this,false);
        //设置状态栏深色主题
        StatusBarUtil.setStatusBarDarkTheme(this, true);
        // requestPermissions returns at once, so the rest of onCreate runs before the user answers
        // the dialog.
        setPermission();
        // 计时服务
        startService(new Intent(this,CallTimerService.class));
        initTitle();
        initView();
        initReceiver();
        // initVideo must come after initView, because it sets visibility on duplexCameraSwich and
        // avatarLayout, which initView looks up.
        initVideo();
        // 定位坐标信息
        initLocation();
    }

    /**
     * Collects which of CAMERA and RECORD_AUDIO are not granted. If any are missing, it shows a
     * toast and, on the first call only, requests just those with request code 101. With both
     * granted it does nothing.
     */
    private void setPermission() {

        ArrayList<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.CAMERA);
        permissions.add(Manifest.permission.RECORD_AUDIO);
        ArrayList<String> permissionsList = new ArrayList<>();
        for (String perm : permissions) {
            if (PackageManager.PERMISSION_GRANTED != checkSelfPermission(perm)) {
                permissionsList.add(perm);
            }
        }
        if (permissionsList.size() > 0) {
            Toast.makeText(this,"无权限,请同意权限",Toast.LENGTH_SHORT).show();
            if(isPermission) {
                isPermission = false;
                String[] strings = new String[permissionsList.size()];
                requestPermissions(permissionsList.toArray(strings), 101);
            }
        }
    }

    /**
     * 获取定位信息
     */
    private void initLocation() {
        // Sets up a high-accuracy Baidu client with bd09ll coordinates, full address and GPS that
        // scans every 5000 ms. The listener stops the client after the first usable result, so
        // normally one fix is uploaded. Any setup exception is only printed and the call screen
        // continues without location.
        try{
            mLocationClient = new LocationClient(this);
            LocationClientOption mLocationClientOption = new LocationClientOption();
            mLocationClientOption.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
            mLocationClientOption.setCoorType("bd09ll");
            mLocationClientOption.setScanSpan(5000);
            mLocationClientOption.setIsNeedAddress(true);
            mLocationClientOption.setOpenGps(true);
            mLocationClientOption.setAddrType("all");
            mLocationClient.setLocOption(mLocationClientOption);
            // 开启位置服务
            mLocationClient.start();
            myLocationListener=new CallActivity.MyLocationListener();
            mLocationClient.registerLocationListener(myLocationListener);
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * 获取定位信息
     */
    class MyLocationListener extends BDAbstractLocationListener {
        @Override
        public void onReceiveLocation(BDLocation location) {
            if (location != null) {        //接受到定位结果
                int errCode = location.getLocType();
                // Only GPS, network, offline and cache fix types count; any other type is ignored
                // and the client keeps scanning for the next result.
                if (errCode == BDLocation.TypeGpsLocation
                        || errCode == BDLocation.TypeNetWorkLocation
                        || errCode == BDLocation.TypeOffLineLocation
                        || errCode == BDLocation.TypeCacheLocation) {
                    // Coordinates are turned into strings by concatenating an empty string,
                    // because saveGps receives them as text.
                    latitude = location.getLatitude()+"";
                    longitude = location.getLongitude()+"";
                    address = location.getAddrStr();
                    // Stopping before the upload keeps this to one report per screen, even if
                    // further results were already queued.
                    stopLocation();
                    // 保存定位信息同步上传到后台
                    GpsPresenter gpsPresenter = new GpsPresenter();
                    gpsPresenter.saveGps(CallActivity.this, latitude,longitude, null);
                }
            }
        }
    }

    /**
     * 停止位置获取
     */
    private void stopLocation(){
        // Null checks let this run from both the listener and onDestroy, whether or not
        // initLocation got as far as creating the client and listener.
        if(mLocationClient != null) {
            mLocationClient.stop();
            if (myLocationListener != null) {
                mLocationClient.unRegisterLocationListener(myLocationListener);
            }
        }


    }

    /**
     * Precondition: the core holds at least one call when the activity is created, since the last
     * index of its call array is read directly.
     */
    private void initVideo() {
        // 获取当前通话
        call = SysInfo.core.getCore().getCalls()[SysInfo.core.getCore().getCalls().length - 1];
        // 通过调用端的状态获取通话类型（语音通话 or 视频通话）
        isVideoEnabled = SysInfo.core.getCore().createCallParams(call).isVideoEnabled();
        // Video layout is chosen only when the call params enable video and the remote address
        // string does not contain "TEL". Otherwise both surfaces and the camera switch are hidden
        // and the avatar shows.
        if (isVideoEnabled && !call.getRemoteAddress().asString().contains("TEL")) {
            findViewById(R.id.remote_video_surface).setVisibility(View.VISIBLE);
            findViewById(R.id.local_preview_video_surface).setVisibility(View.VISIBLE);
            // 显示摄像头转换按钮
            duplexCameraSwich.setVisibility(View.VISIBLE);
            avatarLayout.setVisibility(View.GONE);
        } else {
            findViewById(R.id.remote_video_surface).setVisibility(View.GONE);
            findViewById(R.id.local_preview_video_surface).setVisibility(View.GONE);
            duplexCameraSwich.setVisibility(View.GONE);
            avatarLayout.setVisibility(View.VISIBLE);
        }
        // In alarm mode the local preview surface stays hidden even in a video call; onResume then
        // draws the preview on the remote surface instead.
        if(SysInfo.isAlarms){
            findViewById(R.id.local_preview_video_surface).setVisibility(View.GONE);
        }
    }

    /**
     * Shows the user's display name and an initial "00:00" on the right, which the timer
     * broadcasts then overwrite.
     */
    private void initTitle() {
        txt_title = (TextView) findViewById(R.id.txt_title);
        txt_right = (TextView) findViewById(R.id.txt_right);
        txt_title.setTextSize(20);
        txt_title.setText(BaseApplication.getInstance().getUserInfo().getDisplayName());
        txt_right.setVisibility(View.VISIBLE);
        txt_right.setText(getStringTime(0));
    }

    /**
     * Listens for the terminate and timer-tick actions. The priority matters only for ordered
     * broadcasts. onDestroy must unregister this receiver.
     */
    private void initReceiver() {
        receiver = new CallBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.mivelix.call.terminate");
        filter.addAction("com.call.duplex.timer");
        filter.setPriority(30);
        registerReceiver(receiver, filter);
    }

    private void initView() {
        duplexMicroSwich = (LinearLayout) findViewById(R.id.duplexMicroSwich);
        duplexSpeakerSwich = (LinearLayout) findViewById(R.id.duplexSpeakerSwich);
        duplexCameraSwich = (LinearLayout) findViewById(R.id.duplexCameraSwich);
        duplexCallHangup = (LinearLayout) findViewById(R.id.duplexCallHangup);
        duplexMicro = (ImageView) findViewById(R.id.duplexMicro);
        duplexSpeaker = (ImageView) findViewById(R.id.duplexSpeaker);
        duplexCamera = (ImageView) findViewById(R.id.duplexCamera);
        duplexMicroText = (TextView) findViewById(R.id.duplexMicroText);
        duplexSpeakerText = (TextView) findViewById(R.id.duplexSpeakerText);
        duplexCameraText = (TextView) findViewById(R.id.duplexCameraText);
        avatarLayout = (RelativeLayout) findViewById(R.id.avatarLayout);
        // 主动挂断
        duplexCallHangup.setOnClickListener(v -> {
            // Terminates the newest call only if one remains, and closes the screen either way, so
            // tapping after the remote side hung up still exits.
            if (SysInfo.core.getCore().getCalls().length > 0) {
                SysInfo.core.getCore().getCalls()[SysInfo.core.getCore().getCalls().length - 1].terminate();
            }
            Util.finish(CallActivity.this);
        });
        // 是否开启静音
        duplexMicroSwich.setOnClickListener(v -> {
            // Each toggle asks the core to change state and then redraws the button from what the
            // core reports, not from a local flag, so the UI follows the core.
            SysInfo.core.enableMic();
            updataMicro();
        });
        // 是否开启摄像头转换
        duplexCameraSwich.setOnClickListener(v -> {
            // The rotation animation only decorates the button; the label comes from the device
            // name the core reports after switching.
            SysInfo.core.switchCamera();
            Animation animation = AnimationUtils.loadAnimation(this,R.anim.anim_degrees);
            //设置匀速旋转
            animation.setInterpolator(new LinearInterpolator());
            //对ImageView控件播放一个旋转的动画
            duplexCamera.startAnimation(animation);
            updataCamera();
        });
        // 是否选择内置扬声器
        duplexSpeakerSwich.setOnClickListener(v -> {
            SysInfo.core.callSpeaker();
            updataSpeaker();
        });
    }

    /**
     * 切换静音
     */
    private void updataMicro() {
        // Mic enabled shows the selected icon and callStartMic text; disabled shows the default
        // icon and callEndMic.
        if (SysInfo.core.getCore().isMicEnabled()) {
            duplexMicro.setImageResource(R.mipmap.duplex_micro_selected);
            duplexMicroText.setText(getXmlString(R.string.callStartMic));
        } else {
            duplexMicro.setImageResource(R.mipmap.duplex_micro_default);
            duplexMicroText.setText(getXmlString(R.string.callEndMic));
        }
    }

    /**
     * 切换扬声器
     */
    private void updataSpeaker() {
        // Every link of the chain is null-checked, so a missing core or output device falls to the
        // default icon. Only an output device of type Speaker counts as selected.
        if (SysInfo.core != null && SysInfo.core.getCore() != null && SysInfo.core.getCore().getOutputAudioDevice() != null
                && SysInfo.core.getCore().getOutputAudioDevice().getType() == AudioDevice.Type.Speaker) {
            duplexSpeaker.setImageResource(R.mipmap.duplex_speaker_selected);
            duplexSpeakerText.setText(getXmlString(R.string.callStartMic));
        } else {
            duplexSpeaker.setImageResource(R.mipmap.duplex_speaker_default);
            duplexSpeakerText.setText(getXmlString(R.string.callEndMic));
        }
    }

    /**
     * 切换前后摄像头
     */
    private void updataCamera() {
        // Matches the device name against the back-facing and front-facing names; a name
        // containing neither leaves the label unchanged.
        String currentCamera = SysInfo.core.getCore().getVideoDevice();
        if (currentCamera.contains("BackFacingCamera")) {
            duplexCameraText.setText(getXmlString(R.string.callBackCamera));
        } else if (currentCamera.contains("FrontFacingCamera")) {
            duplexCameraText.setText(getXmlString(R.string.callFrontCamera));
        }
    }

    /**
     * 计时timer
     */
    private String getStringTime(int cnt) {
        // Splits a seconds count into zero-padded minutes and seconds: 125 gives 2 and 5, shown as
        // "02:05". Minutes are not capped, so 3725 shows "62:05".
        int min = cnt / 60;
        int sec = cnt % 60;
        return String.format(Locale.CHINA, "%02d:%02d", min, sec);
    }

    /**
     * Runs on the main thread for both registered actions: a terminate closes the screen only once
     * this screen's own call is End or Released, and a tick redraws the time from
     * CallTimerService.time.
     */
    class CallBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Another call ending (a second call declined) leaves this screen open.
            if (intent.getAction().equals("com.mivelix.call.terminate")
                    && (call.getState() == Call.State.End || call.getState() == Call.State.Released)) {
                Util.finish(CallActivity.this);
            } else if (intent.getAction().equals("com.call.duplex.timer")) {
                if (txt_right != null) {
                    txt_right.setText(getStringTime(CallTimerService.time));
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Windows are bound again on every resume because onPause clears them. In alarm mode only
        // the preview is bound, to the remote surface. Otherwise the remote video and the local
        // preview each get their own surface.
        if (isVideoEnabled) {
            if (SysInfo.isAlarms) {
                SysInfo.core.getCore().setNativePreviewWindowId(findViewById(R.id.remote_video_surface));
            } else {
                SysInfo.core.getCore().setNativeVideoWindowId(findViewById(R.id.remote_video_surface));
                SysInfo.core.getCore().setNativePreviewWindowId(findViewById(R.id.local_preview_video_surface));
            }
        }
        // The mic is enabled and audioSpeaker is called on each resume, then all three buttons are
        // redrawn from the core's current state.
        SysInfo.core.enableMic(true);
        SysInfo.core.audioSpeaker();
        updataMicro();
        updataSpeaker();
        updataCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Mirrors onResume and clears only the windows it set: in alarm mode the video window was
        // never bound, so only the preview is cleared.
        if (isVideoEnabled) {
            if (!SysInfo.isAlarms) {
                SysInfo.core.getCore().setNativeVideoWindowId(null);
            }
            SysInfo.core.getCore().setNativePreviewWindowId(null);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes onCreate's setup: the receiver from initReceiver, the timer started for this
        // call, and location in case no fix had arrived yet.
        unregisterReceiver(receiver);
        CallTimerService.stopTimer();
        stopLocation();
    }

}
