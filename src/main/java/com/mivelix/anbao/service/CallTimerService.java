/*
 * Counts seconds and announces each one by an ordered broadcast. onCreate zeroes the static time
 * and starts a Timer whose task increments it and posts message 1 to mHandler, which sends
 * "com.call.duplex.timer". The static stopTimer cancels the Timer, zeroes time and stops the
 * running instance.
 */
package com.mivelix.anbao.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import java.util.Timer;
import java.util.TimerTask;

public class CallTimerService extends Service {

    private static CallTimerService mServiceVoice;
    public static int time = 0;
    private static Timer timer;
    private static TimerTask timerTask;

    @Override
    public void onCreate() {
        super.onCreate();
        time = 0;
        mServiceVoice = this;
        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                time++;
                mHandler.sendEmptyMessage(1);
            }
        };
        // With no delay, time reaches 1 almost at once and then rises by one each 1000 ms.
        timer.schedule(timerTask, 0, 1000);
    }

    /**
     * Built with the service on the main thread, so the broadcasts leave from there and not from
     * the Timer thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                Intent intent = new Intent("com.call.duplex.timer");
                CallTimerService.this.sendOrderedBroadcast(intent, null);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * A service stopped without stopTimer (stopService, the system) ends its timer too.
     */
    @Override
    public void onDestroy() {
        stopTimer();
        super.onDestroy();
    }

    public static void stopTimer() {
        if (timerTask != null) {
            time = 0;
            timerTask.cancel();
            timer.cancel();
            timer.purge();
            timer = null;
            timerTask = null;
        }
        if (mServiceVoice != null) {
            mServiceVoice.stopSelf();
            mServiceVoice = null;
        }
    }
}
