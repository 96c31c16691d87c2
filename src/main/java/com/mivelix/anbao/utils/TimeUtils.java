/*
 * Keeps one shared timer that counts a speaking window in one-second ticks and plays audio prompts
 * around it: a looping prompt from tick 35, start and end tones, and a prompt repeated a set
 * number of times. On tick 40 the prompt stops, the timer ends and the callback is told to stop
 * the microphone. setContext must come before any method that plays sound, since every player and
 * the AudioManager come from mContext.
 */
package com.mivelix.anbao.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;

import com.mivelix.anbao.R;
import com.mivelix.anbao.data.SysInfo;

public class TimeUtils {

    /**
     * Ticks counted since startTime; put back to 0 on the 40th tick, and read by endTime to decide
     * whether the end tone plays.
     */
    private int timeNumber = 0;
    private boolean isTime = false;
    /**
     * The no-argument Handler binds to the looper of the thread that builds this object, so ticks
     * run on that thread and the first getInstance call needs a thread with a Looper.
     */
    private Handler playHandler = new Handler();
    private Runnable playRunnable;
    private MediaPlayer palyMedia;
    private MediaPlayer mMediaPlayer;
    private MediaPlayer startMediaPlayer;
    private MediaPlayer endMediaPlayer;
    private int soundCount;

    public boolean isTime() {
        return isTime;
    }

    public void setTime(boolean time) {
        isTime = time;
    }

    private TimeCallBack callBack;
    private Context mContext;

    public TimeCallBack getCallBack() {
        return callBack;
    }

    public void setCallBack(TimeCallBack callBack) {
        this.callBack = callBack;
    }

    public interface TimeCallBack {
        void stopToggleMicro();
    }

    public Context getContext() {
        return mContext;
    }

    public void setContext(Context mContext) {
        this.mContext = mContext;
    }

    private static TimeUtils timeUtils;

    public static TimeUtils getInstance() {
        if (timeUtils == null) {
            timeUtils = new TimeUtils();
        }
        return timeUtils;
    }


    public void startTime() {
        // A second start while a window runs is ignored, so the count is not reset and no second
        // chain of ticks is posted.
        if (isTime) {
            return;
        }
        isTime = true;
        //初始化时间数据
        timeNumber = 0;
        //每秒计时一次
        playHandler.postDelayed(playRunnable = new Runnable() {

            @Override
            public void run() {
                timeNumber++;
                if (timeNumber == 35) {
                    showPlayTime();
                }
                // The first tick lands one second after startTime, so tick 35 comes about 35
                // seconds in and tick 40 about 40 seconds in, giving the looping prompt roughly
                // five seconds.
                if (timeNumber == 40) {
                    timeNumber = 0;
                    showEndTime();
                    if (playHandler != null && playRunnable != null) {
                        isTime = false;
                        playHandler.removeCallbacks(playRunnable);
                        // Clearing the reference makes a later endTime or onDestroy skip
                        // removeCallbacks; no tick is pending here because the repost below is
                        // skipped on this path.
                        playRunnable = null;
                    }
                    // 关闭话筒推流
                    if (callBack != null) {
                        callBack.stopToggleMicro();
                    }
                } else {
                    playHandler.postDelayed(this, 1000);
                }
            }
        }, 1000);
    }

    /*播放询问提示语音*/
    private void showPlayTime() {
        if (palyMedia == null) {
            palyMedia = MediaPlayer.create(mContext, R.raw.kd);
        }

        // Looping keeps the prompt going until showEndTime stops it on tick 40 or onDestroy
        // releases it; after showEndTime drops it, the next call creates it again.
        palyMedia.setLooping(true);
        if (!palyMedia.isPlaying()) {
            palyMedia.start();
        }

    }

    private void getAudioManager() {
        AudioManager mAudioManager = (AudioManager) mContext.getSystemService(
            Context.AUDIO_SERVICE);
        // Sets ringtone mode first; only when the speaker is off does it switch to in-call mode,
        // turn the speaker on and raise the voice-call stream to its maximum.
        mAudioManager.setMode(AudioManager.MODE_RINGTONE);
        if (!mAudioManager.isSpeakerphoneOn()) {
            mAudioManager.setMode(AudioManager.MODE_IN_CALL);
            mAudioManager.setSpeakerphoneOn(true);
            mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
                mAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL),
                0);
        }
        if (Build.MODEL.replace(" ", "").toUpperCase().contains("XNXF")) {
            SysInfo.core.audioSpeaker();
        }
    }

    public void endTime() {
        //话筒说话倒计时过程中，如果话筒手动关闭
        if (timeNumber < 35) {
            showEndMediaPlayer();
        }

        isTime = false;
        if (playHandler != null && playRunnable != null) {
            playHandler.removeCallbacks(playRunnable);
            playRunnable = null;
        }
    }

    //关闭宣传询问提示音
    public void showEndTime() {
        if (palyMedia != null && palyMedia.isPlaying()) {
            palyMedia.stop();
            palyMedia.release();
            palyMedia = null;
        }
    }

    /**
     * 结束话筒说话语音
     */
    public void showEndMediaPlayer() {
        getAudioManager();

        if (endMediaPlayer == null) {
            endMediaPlayer = MediaPlayer.create(mContext, R.raw.end1);
        }

        if (!endMediaPlayer.isPlaying()) {
            endMediaPlayer.start();
        }
    }

    /**
     * 开启话筒语音
     */
    public void showStartMediaPlayer() {
        getAudioManager();

        if (startMediaPlayer == null) {
            startMediaPlayer = MediaPlayer.create(mContext, R.raw.start);
        }

        if (!startMediaPlayer.isPlaying()) {
            startMediaPlayer.start();
        }
    }

    /**
     * 询问对讲提示音
     */
    public void showMediaPlayer(final int number) {
        getAudioManager();

        if (mMediaPlayer == null) {
            mMediaPlayer = MediaPlayer.create(mContext, R.raw.bk);
        }

        // The count restarts on every call and the listener is replaced, so the latest number
        // rules; with number 3, start gives play 1, the next two completions give plays 2 and 3,
        // and the third completion stops; number 1 or less plays once.
        soundCount = 1;
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer player) {
                try {
                    if (soundCount < number) {
                        if (!mMediaPlayer.isPlaying()) {
                            mMediaPlayer.start();
                        }
                        soundCount++;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        if (!mMediaPlayer.isPlaying()) {
            mMediaPlayer.start();
        }
    }

    /**
     * 退出页面
     */
    public void onDestroy() {
        // Players are nulled after release so the next show call creates fresh ones from mContext;
        // the shared instance itself stays.
        isTime = false;
        if (playHandler != null && playRunnable != null) {
            playHandler.removeCallbacks(playRunnable);
            playRunnable = null;
        }
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        if (palyMedia != null) {
            palyMedia.release();
            palyMedia = null;
        }

        if (startMediaPlayer != null) {
            startMediaPlayer.release();
            startMediaPlayer = null;
        }

        if (endMediaPlayer != null) {
            endMediaPlayer.release();
            endMediaPlayer = null;
        }
    }
}
