/*
 * Attaches voice recording to an existing layout: a long click starts a RecordSession, and a touch
 * listener forwards later moves and the final up or cancel to it. A kept recording is passed to
 * the listener.
 */
package com.mivelix.anbao.audio;

import android.app.Activity;
import android.view.MotionEvent;
import android.widget.LinearLayout;

/**
 * Voice recording on a layout that also has a click action: a long press records, sliding up
 * cancels, and releasing hands the recording to the listener. Clicks reach the layout's own
 * click listener as before.
 */
public class AudioView {

    /**
     * Told when a recording long enough to keep has been made.
     */
    public interface OnRecordFinishListener {
        void onListener(String filePath, float seconds);
    }

    private OnRecordFinishListener listener;

    public AudioView(LinearLayout layout, Activity activity) {
        // One session, and so one feedback dialog, per AudioView, created with the activity as its
        // context.
        AudioRecorderButton.RecordSession session = new AudioRecorderButton.RecordSession(activity);
        layout.setOnLongClickListener(v -> {
            session.start();
            return true;
        });
        layout.setOnTouchListener((v, event) -> {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_MOVE:
                    session.onMove(v, event);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Runs on every release, plain clicks included; with no recording started,
                    // stop returns 0 and nothing is reported.
                    float seconds = session.stop(event.getActionMasked() == MotionEvent.ACTION_CANCEL);
                    if (seconds > 0 && listener != null) {
                        listener.onListener(session.getFilePath(), seconds);
                    }
                    break;
                default:
                    break;
            }
            // Not consumed, so the layout still detects its click and long press.
            return false;
        });
    }

    public void setListener(OnRecordFinishListener listener) {
        this.listener = listener;
    }
}
