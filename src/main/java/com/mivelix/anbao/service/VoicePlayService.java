package com.mivelix.anbao.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.mivelix.anbao.audio.XFMediaPlayerManager;
import com.mivelix.anbao.data.SysInfo;
import com.mivelix.anbao.presenter.PTTPresenter;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Plays queued voice files one at a time on a worker thread. Paths arrive by the
 * "com.mivelix.newviocemessage" broadcast, and PTT is optionally keyed around each clip.
 */
public class VoicePlayService extends Service {

    /**
     * Static, so queued paths outlive a service instance.
     */
    public static Queue<String> queue = new LinkedList<>();
    private InnserReceiver receiver;
    private Thread workThread;
    private boolean threadLoop = false;//控制线程停止
    private boolean isPlaying = false;//是否正在播放
    private VoicePlayBinder binder = new VoicePlayBinder();//定义自己的binder实例

    //实现自己的Binder方法
    public class VoicePlayBinder extends Binder {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;//返回自己定义的binder实例
    }

    @Override
    public void onCreate() {
        super.onCreate();
        System.out.println("Service is Created");
        threadLoop = true;
        //添加启动线程
        workThread = new Thread(new Runnable() {

            @Override
            public void run() {
                // Polls every 100 ms. isPlaying ensures only one clip starts at a time.
                while (threadLoop) {
                    try {
                        if (!isPlaying) {
                            // Set before polling so the next pass cannot start a second clip.
                            isPlaying = true;
                            String mp3Path;
                            synchronized (queue) {
                                mp3Path = queue.poll();
                            }
                            if (mp3Path != null) {
                                if (SysInfo.bVoiceToPTT){
                                    // PTT is keyed before playback and released in onCompletion
                                    // before the 1 s pause.
                                    PTTPresenter.pttTxStart(VoicePlayService.this);
                                }
                                XFMediaPlayerManager.playSound(mp3Path, new MediaPlayer.OnCompletionListener() {
                                    @Override
                                    public void onCompletion(MediaPlayer player) {
                                        // Runs on the main thread, so it does not wait: the worker
                                        // keeps the 1 s gap before the next clip.
                                        if (SysInfo.bVoiceToPTT){
                                            PTTPresenter.pttTxRelease(VoicePlayService.this);
                                        }
                                        player.release();
                                        Log.e("mediplay", "mediplay onCompletion");
                                    }
                                }, new MediaPlayer.OnErrorListener() {
                                    @Override
                                    public boolean onError(MediaPlayer player, int what, int extra) {
                                        player.reset();
                                        isPlaying = false;
                                        Log.e("mediplay", "mediplay onError");
                                        // Returning false makes MediaPlayer also call
                                        // onCompletion, which releases PTT and the player.
                                        return false;
                                    }
                                });
                            } else {
                                isPlaying = false;
                            }
                        }
                        // Clears isPlaying whenever the shared player is missing, idle or released,
                        // independently of the callbacks, after a 1 s gap when a clip has just
                        // ended (its completion callback runs meanwhile). An
                        // IllegalStateException from a released player resets it through
                        // setMediaPlayer().
                        if (XFMediaPlayerManager.getMediaPlayer() != null) {
                            try {
                                if (!XFMediaPlayerManager.getMediaPlayer().isPlaying()) {
                                    if (isPlaying) {
                                        Thread.sleep(1000);
                                    }
                                    isPlaying = false;
                                }
                            } catch (IllegalStateException e) {
                                XFMediaPlayerManager.setMediaPlayer();
                                if (isPlaying) {
                                    Thread.sleep(1000);
                                }
                                isPlaying = false;
                            }
                        } else {
                            isPlaying = false;
                        }

                        Thread.sleep(100);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any failure clears isPlaying so the loop keeps going.
                        isPlaying = false;
                    }
                }
            }
        });
        workThread.start();
        receiver = new InnserReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.mivelix.newviocemessage");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    private class InnserReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.mivelix.newviocemessage".equals(intent.getAction())) {
                // A missing "voice_path" queues null. The worker polls it, treats it as an empty
                // queue and drops it. The queue is shared with the worker thread.
                synchronized (queue) {
                    queue.offer(intent.getStringExtra("voice_path"));
                }
            }
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        System.out.println("Service is Unbinded");
        // Returning true makes a later bind call onRebind.
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The worker exits after its current pass, within about 100 ms. It is not joined.
        threadLoop = false;//停止线程循环
        synchronized (workThread) {
            try {
                workThread.notify();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        unregisterReceiver(receiver);
    }


}
