/*
 * Shows a floating voice view and keeps its timer text current. onCreate registers
 * LocalBroadcastReceiver for the show and dismiss actions. A show, by broadcast or by a start
 * intent with isShow, also registers DuplexBroadcastReceiver. On each "com.duplex.timer"
 * broadcast, that receiver passes TimerService.time and the speaker's display name to the view.
 * Dismiss removes that receiver, and a long press on the view opens DuplexActivity for
 * SysInfo.duplexPtt.
 */
package com.mivelix.anbao.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

import com.mivelix.anbao.activity.DuplexActivity;
import com.mivelix.anbao.components.VoiceFloatingView;
import com.mivelix.anbao.data.SysInfo;

public class VoiceFloatingService extends Service {
    public static final String ACTION_SHOW_FLOATING = "action_show_floating";
    public static final String ACTION_DISMISS_FLOATING = "action_dismiss_floating";

    /**
     * Set in onCreate so the static stopSelfService can stop the running instance; it is cleared
     * after that stop.
     */
    private static VoiceFloatingService mServiceVoice;

    private VoiceFloatingView mVoiceFloatingView;
    private LocalBroadcastReceiver mLocalBroadcastReceiver;
    public static boolean isStart = false;
    private DuplexBroadcastReceiver duplexBroadcastReceiver;

    public static void stopSelfService(){
        if (mServiceVoice!=null){
            mServiceVoice.stopSelf();
            mServiceVoice = null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mServiceVoice = this;
        isStart = true;
        mLocalBroadcastReceiver = new LocalBroadcastReceiver();
        mVoiceFloatingView = new VoiceFloatingView(this);
        IntentFilter filter = new IntentFilter(ACTION_SHOW_FLOATING);
        filter.addAction(ACTION_DISMISS_FLOATING);
        filter.setPriority(30);
        // From API 33 a runtime receiver must declare whether it is exported;
        // RECEIVER_NOT_EXPORTED takes broadcasts from this app only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mLocalBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mLocalBroadcastReceiver, filter);
        }
    }

    class LocalBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_SHOW_FLOATING.equals(intent.getAction())) {
                mVoiceFloatingView.show();
                initReceiver();
            } else if (ACTION_DISMISS_FLOATING.equals(intent.getAction())) {
                mVoiceFloatingView.dismiss();
                unReceiver();
            }
        }
    }

    private void initReceiver() {
        duplexBroadcastReceiver = new DuplexBroadcastReceiver();
        // Matches the ordered broadcast TimerService sends each second, so the view's time
        // refreshes once a second while shown.
        IntentFilter filter = new IntentFilter("com.duplex.timer");
        filter.setPriority(30);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(duplexBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(duplexBroadcastReceiver,filter);
        }
    }

    private void unReceiver() {
        if (duplexBroadcastReceiver!=null){
            // unregisterReceiver throws for a receiver that is not registered; the catch logs it
            // and leaves the field set.
            try {
                unregisterReceiver(duplexBroadcastReceiver);
                duplexBroadcastReceiver = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    class DuplexBroadcastReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.duplex.timer")){
                if (mVoiceFloatingView!=null){
                    // Stays null when SysInfo.speakUser is null, and the view then receives null.
                    String displayName = null;
                    if (SysInfo.speakUser != null){
                        displayName = SysInfo.speakUser.getDisplayName();
                    }
                    // The count comes from TimerService's static field, not from the intent.
                    mVoiceFloatingView.setTime(TimerService.time, displayName);
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as on a sticky restart, skips the show step but still sets the long-press
        // listener.
        if (intent != null) {
            if (intent.getBooleanExtra("isShow", false)) {
                mVoiceFloatingView.show();
                initReceiver();
            }
        }
        // Set anew on each start command. The long press opens DuplexActivity only when
        // SysInfo.duplexPtt is set, yet it always dismisses the view and consumes the event.
        mVoiceFloatingView.setOnLongClickListener(v -> {
            if (SysInfo.duplexPtt != null){
                Intent duplexIntent = new Intent(this, DuplexActivity.class);
                // Needed to start an activity from a service context, which has no task of its
                // own.
                duplexIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                duplexIntent.putExtra("id",SysInfo.duplexPtt.getChatGroupId());
                duplexIntent.putExtra("pttName",SysInfo.duplexPtt.getGroupName());
                duplexIntent.putExtra("pttNumber",SysInfo.duplexPtt.getGroupNumber());
                startActivity(duplexIntent);
            }
            mVoiceFloatingView.dismiss();
            return true;
        });

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        mVoiceFloatingView.dismiss();
        mVoiceFloatingView = null;
        isStart = false;
        // The local receiver registered in onCreate is removed unconditionally; the duplex
        // receiver is removed only if show registered it.
        unregisterReceiver(mLocalBroadcastReceiver);
        mLocalBroadcastReceiver = null;
        unReceiver();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
