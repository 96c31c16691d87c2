/*
 * Press-to-talk button built on RecordSession. ACTION_DOWN saves the button's text and background
 * and starts a session, and ACTION_MOVE lets the session decide whether release will cancel.
 * ACTION_UP or ACTION_CANCEL restores the look, stops the session and passes a kept recording to
 * the listener. RecordSession drives the shared XFAudioManager singleton and a feedback dialog,
 * and AudioView uses it too.
 */
package com.mivelix.anbao.audio;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mivelix.anbao.R;
import com.mivelix.anbao.cache.FileCacheManger;
import com.mivelix.anbao.utils.Util;

/**
 * "按住说话" button of the chat screen: recording runs while it is held, sliding up cancels, and
 * releasing hands the recording to the listener.
 */
public class AudioRecorderButton extends Button {

    /**
     * Told when a recording long enough to send has been kept.
     */
    public interface AudioFinishRecordListener {
        /**
         * seconds is always above 0, and filePath is the recording manager's current file.
         */
        void onFinish(float seconds, String filePath);
    }

    private AudioFinishRecordListener listener;
    private RecordSession session;
    private CharSequence normalText;
    private Drawable normalBackground;

    public AudioRecorderButton(Context context) {
        this(context, null);
    }

    public AudioRecorderButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAudioFinishRecordListener(AudioFinishRecordListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (session == null) {
            session = new RecordSession(getContext());
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Saved on every press so the release can put back whatever text and background
                // the button had.
                normalText = getText();
                normalBackground = getBackground();
                setBackgroundResource(R.mipmap.btn_speak_pressed);
                setText("松开 结束");
                session.start();
                break;
            case MotionEvent.ACTION_MOVE:
                if (session.onMove(this, event)) {
                    setText(R.string.release_to_cancel);
                } else {
                    setText("松开 结束");
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setText(normalText);
                setBackground(normalBackground);
                // ACTION_CANCEL, where the gesture is taken away (for example by a scrolling
                // parent), always discards the recording. ACTION_UP keeps it unless the finger was
                // slid up or the recording was too short.
                float seconds = session.stop(event.getActionMasked() == MotionEvent.ACTION_CANCEL);
                if (seconds > 0 && listener != null) {
                    listener.onFinish(seconds, session.getFilePath());
                }
                break;
            default:
                break;
        }
        // Always consumes the event, so this view keeps receiving the whole gesture after
        // ACTION_DOWN.
        return true;
    }

    /**
     * One recording with its feedback dialog (R.layout.dialog_recorder): a microphone with the
     * voice level, a cancel sign while the finger is slid up, or a too-short sign. Shared by
     * AudioRecorderButton and AudioView.
     */
    static class RecordSession implements XFAudioManager.AudioStateListener {

        /**
         * Recordings shorter than 0.6 s are deleted and reported as too short.
         */
        private static final float MIN_SECONDS = 0.6f;
        private static final int[] VOICE_LEVELS = {R.mipmap.v1, R.mipmap.v2, R.mipmap.v3, R.mipmap.v4,
                R.mipmap.v5, R.mipmap.v6, R.mipmap.v7};

        private final Context context;
        private final Dialog dialog;
        private final ImageView icon;
        private final ImageView voice;
        private final TextView message;
        private final XFAudioManager audioManager = XFAudioManager.getInstance(FileCacheManger.CACHE_AUDIO_SEND_PATH);
        private final Handler handler = new Handler(Looper.getMainLooper());
        private long startTime;
        private boolean wantToCancel;

        /**
         * Runs every 100 ms on the main thread while recording. XFAudioManager returns a level
         * from 1 to 7, so subtracting 1 gives an index 0..6 into VOICE_LEVELS.
         */
        private final Runnable levelUpdater = new Runnable() {
            @Override
            public void run() {
                voice.setImageResource(VOICE_LEVELS[audioManager.getVoiceLevel(VOICE_LEVELS.length) - 1]);
                handler.postDelayed(this, 100);
            }
        };

        RecordSession(Context context) {
            this.context = context;
            dialog = new Dialog(context, R.style.Theme_Light_CustomDialog);
            dialog.setContentView(R.layout.dialog_recorder);
            icon = dialog.findViewById(R.id.img_recorder_icon);
            voice = dialog.findViewById(R.id.img_recorder_voice);
            message = dialog.findViewById(R.id.tv_recorder_message);
        }

        void start() {
            // Clears a pending too-short dismiss and any level updates left from the last press,
            // so they cannot act on this recording.
            handler.removeCallbacksAndMessages(null);
            dialog.dismiss();
            wantToCancel = false;
            // Rebound on every start because the manager is a shared singleton: only the listener
            // set by the last starter gets wellPrepared.
            audioManager.setOnAudioStateListener(this);
            audioManager.prepareAudio();
            // prepareAudio calls wellPrepared synchronously on success, which sets startTime; a 0
            // here means the recorder failed to start.
            if (startTime == 0) {
                Toast.makeText(context, "无法录音，请检查录音权限", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void wellPrepared() {
            startTime = SystemClock.elapsedRealtime();
            showState();
            dialog.show();
            handler.post(levelUpdater);
        }

        /**
         * Follows the finger: above the view by more than 50dp means release will cancel.
         * Returns whether release will cancel.
         */
        boolean onMove(View view, MotionEvent event) {
            // getY is relative to this view's top, so only a position above the view counts.
            // Before recording has started, the state is left alone.
            boolean cancel = event.getY() < -Util.dip2Px(context, 50);
            if (startTime != 0 && cancel != wantToCancel) {
                wantToCancel = cancel;
                showState();
            }
            return wantToCancel;
        }

        private void showState() {
            icon.setImageResource(wantToCancel ? R.mipmap.cancel : R.drawable.voicesearch_feedback001);
            voice.setVisibility(wantToCancel ? View.GONE : View.VISIBLE);
            message.setText(wantToCancel ? R.string.release_to_cancel : R.string.move_up_to_cancel);
        }

        /**
         * Ends the recording. Returns its length in seconds when the file is kept, 0 when nothing
         * was recording, the user cancelled (or cancel is true), or it was too short.
         */
        float stop(boolean cancel) {
            // startTime == 0 covers a press that never started recording, such as a plain tap on
            // AudioView or a failed start.
            handler.removeCallbacks(levelUpdater);
            if (startTime == 0) {
                return 0;
            }
            // Example: started at 12000 ms of elapsedRealtime and stopped at 12400 ms gives 0.4 s,
            // which is below MIN_SECONDS, so the too-short branch runs.
            float seconds = (SystemClock.elapsedRealtime() - startTime) / 1000f;
            startTime = 0;
            if (cancel || wantToCancel) {
                audioManager.cancel();
                dialog.dismiss();
                return 0;
            }
            if (seconds < MIN_SECONDS) {
                audioManager.cancel();
                icon.setImageResource(R.mipmap.voice_to_short);
                voice.setVisibility(View.GONE);
                message.setText("录音时间太短");
                // The too-short sign stays for one second; a new press within that second removes
                // this dismiss in start.
                handler.postDelayed(dialog::dismiss, 1000);
                return 0;
            }
            // release stops the recorder and keeps the file, while the cancel calls above delete
            // it.
            audioManager.release();
            dialog.dismiss();
            return seconds;
        }

        String getFilePath() {
            return audioManager.getCurrentFilePath();
        }
    }
}
