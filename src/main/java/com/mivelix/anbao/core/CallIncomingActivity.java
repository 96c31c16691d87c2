/*
 * Shows an incoming linphone call and rings until the call is answered, declined, ended elsewhere
 * or 30 seconds pass. onCreate reads the caller's number and name from the newest call in
 * SysInfo.core and registers a terminate receiver. It then switches audio to speakerphone, starts
 * a looping default ringtone and posts a timeout that hangs up. Answer and decline both cancel the
 * incoming-call notification, stop the ringtone and clear SysInfo.isCall before finishing.
 * onDestroy removes the timeout, gives back audio focus, restores normal audio mode unless the
 * call was answered, and unregisters the receiver.
 */
package com.mivelix.anbao.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.mivelix.anbao.R;
import com.mivelix.anbao.base.BaseActivity;
import com.mivelix.anbao.data.SysInfo;
import com.mivelix.anbao.notification.XFNotificationManager;
import com.mivelix.anbao.utils.StatusBarUtil;
import com.mivelix.anbao.utils.Util;

import java.io.IOException;

import org.linphone.mediastream.Log;

public class CallIncomingActivity extends BaseActivity {
    private TextView txt_title;
    private TextView incomingName;
    private TextView callName;
    private TextView callNumber;
    /**
     * Runs the auto-hangup timeout on the main thread; onDestroy removes the callback so a closed
     * screen cannot hang up later.
     */
    private Handler mHandler = new Handler();
    private Runnable mRunable;
    private CallBroadcastReceiver receiver;// 广播接收器
    private MediaPlayer mediaPlayer;// 铃声播放器
    private AudioManager mAudioManager;// 音频管理

    /**
     * Set only when focus is granted, so requestAudioFocus does not ask again after a grant; a
     * denial leaves it false.
     */
    private boolean mAudioFocused;

    /** Set when the call is answered: its audio then keeps the mode ringing set. */
    private boolean mAccepted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_incoming);
        StatusBarUtil.setRootViewFitsSystemWindows(this, false);
        //设置状态栏深色主题
        StatusBarUtil.setStatusBarDarkTheme(this, true);
        initTitle();
        initView();
        initReceiver();
        startRinging();
        // 30秒未接听则自动挂断
        mRunable = () -> {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            if (SysInfo.core.getCore().getCalls().length > 0) {
                SysInfo.core.terminate();
            }
            SysInfo.isCall = false;
            Util.finish(CallIncomingActivity.this);
        };
        // The timeout fires after 30000 ms unless onDestroy removes it first, which happens once
        // answer or decline finishes the screen.
        mHandler.postDelayed(mRunable, 30000);
    }

    /**
     * Requests transient focus for the given stream with no change listener and logs whether it
     * was granted.
     */
    private void requestAudioFocus(int stream) {
        if (!mAudioFocused) {
            int res =
                    mAudioManager.requestAudioFocus(
                            null, stream, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            Log.d("Audio focus requested: " + (res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED ? "Granted" : "Denied"));
            if (res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                mAudioFocused = true;
            }
        }
    }

    /**
     * Sets ringtone mode. If speakerphone is off, it switches to in-call mode, turns the speaker
     * on and sets voice-call volume to its maximum. With speakerphone already on, the mode stays
     * ringtone. The player is created once; an existing one only logs. Any failure is logged and
     * the screen stays up.
     */
    private void startRinging() {
        mAudioManager = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
        mAudioManager.setMode(AudioManager.MODE_RINGTONE);
        try {
            if (!mAudioManager.isSpeakerphoneOn()) {
                mAudioManager.setMode(AudioManager.MODE_IN_CALL);
                mAudioManager.setSpeakerphoneOn(true);
                mAudioManager.setStreamVolume(
                        AudioManager.STREAM_VOICE_CALL,
                        mAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL),
                        0);
            }
            if (mediaPlayer == null) {
                requestAudioFocus(AudioManager.STREAM_RING);
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
                Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                // A failed data source is only logged here; prepare then throws and the outer
                // catch logs it, leaving mediaPlayer set but silent.
                try {
                    mediaPlayer.setDataSource(context, ringtoneUri);
                } catch (IOException e) {
                    Log.e(e, "Cannot set ringtone");
                }
                mediaPlayer.prepare();
                mediaPlayer.setLooping(true);
                mediaPlayer.start();
            } else {
                Log.w("already ringing");
            }
        } catch (Exception e) {
            Log.e(e, "cannot handle incoming call");
        }
    }

    private void initTitle() {
        txt_title = (TextView) findViewById(R.id.txt_title);
        callNumber = (TextView) findViewById(R.id.callNumber);
        callName = (TextView) findViewById(R.id.callName);
        txt_title.setTextSize(20);
        // 获取来电号码
        if (SysInfo.core.getCore().getCalls().length > 0) {
            String sipNumber = SysInfo.core.getCore().getCalls()[SysInfo.core.getCore().getCalls().length - 1].getRemoteAddress().asString();
            String sipGbChinese = SysInfo.core.getCore().getCalls()[SysInfo.core.getCore().getCalls().length - 1].getRemoteAddress().getDisplayName();
            // 截取指定位置电话号码
            String phoneNumber = sipNumber.substring(sipNumber.indexOf(":") + 1, sipNumber.indexOf("@"));
            txt_title.setText(phoneNumber);
            // callName is set only when Util.GetChineseWord returns a non-null, non-empty string
            // for the display name; otherwise the layout's text stays.
            if(Util.GetChineseWord(sipGbChinese) != null && !Util.GetChineseWord(sipGbChinese).equals("")) {
                String gbChinese = Util.GetChineseWord(sipGbChinese);
                callName.setText(gbChinese);
            }
            callNumber.setText(phoneNumber);
        }
    }

    private void initReceiver() {
        receiver = new CallBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.mivelix.call.terminate");
        filter.setPriority(30);
        // Registered as not exported, so only broadcasts sent from this app reach it.
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private void initView() {
        incomingName = (TextView) findViewById(R.id.incomingName);
        // Falls back to the fixed incoming-call text when the core has no call.
        if (SysInfo.core.getCore().getCalls().length > 0) {
            incomingName.setText(SysInfo.core.getCore().getCalls()[SysInfo.core.getCore().getCalls().length - 1].getRemoteAddress().asString());
        } else {
            incomingName.setText("来电");
        }
        // 拒绝
        findViewById(R.id.decline).setOnClickListener(v -> {
            XFNotificationManager.getInstance(this).getmNotificationManager().cancel(XFNotificationManager.NOTIFICATION_CALL_INCOMING);
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            // The caller may have hung up already.
            if (SysInfo.core.getCore().getCalls().length > 0) {
                SysInfo.core.getCore().getCalls()[SysInfo.core.getCore().getCalls().length - 1].terminate();
            }
            SysInfo.isCall = false;
            Util.finish(CallIncomingActivity.this);
        });
        // 接听
        findViewById(R.id.accept).setOnClickListener(v -> {
            XFNotificationManager.getInstance(this).getmNotificationManager().cancel(XFNotificationManager.NOTIFICATION_CALL_INCOMING);
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            SysInfo.core.enableMic(true);
            SysInfo.core.audioSpeaker();
            // Mic and speaker are set before accepting, so the call starts with them.
            SysInfo.core.accept(true);
            // Must be set before finishing, because onDestroy reads it to decide whether to
            // restore normal audio mode.
            mAccepted = true;
            SysInfo.isCall = false;
            Util.finish(CallIncomingActivity.this);
        });
    }

    class CallBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.mivelix.call.terminate")) {
                // Closes only while SysInfo.isCall is false; with it set, a terminate broadcast
                // leaves the screen ringing.
                if (!SysInfo.isCall) Util.finish(CallIncomingActivity.this);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared on every exit path, including a back press or a system finish, not only answer,
        // decline and timeout.
        SysInfo.isCall = false;
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            mediaPlayer = null;
        }
        // Removing the callback stops a pending timeout from terminating a call after this screen
        // is gone.
        if (mHandler != null && mRunable != null) {
            mHandler.removeCallbacks(mRunable);
            mHandler = null;
        }
        if (mAudioManager != null) {
            // The ring's focus is given back, and a call that was not answered leaves the mode
            // normal again.
            mAudioManager.abandonAudioFocus(null);
            if (!mAccepted) {
                mAudioManager.setMode(AudioManager.MODE_NORMAL);
            }
            mAudioManager = null;
        }
        unregisterReceiver(receiver);
    }

}
