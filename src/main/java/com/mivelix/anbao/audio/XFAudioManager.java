/*
 * Process-wide recorder: prepareAudio stops any running recording, starts MediaRecorder into a
 * fresh random-named file in the folder and notifies the current listener. release then stops and
 * keeps the file, cancel stops and deletes it, and getCurrentFilePath names the last file. Every
 * caller of getInstance shares this recording state.
 */
package com.mivelix.anbao.audio;

import android.media.MediaRecorder;

import java.io.File;
import java.util.UUID;

/**
 * Records voice messages with MediaRecorder (AMR, ".amr") into one folder. One shared instance:
 * the chat button, the photo report and the hardware PTT keys record through it.
 */
public class XFAudioManager {

    private static XFAudioManager instance;

    private final String dir;
    private MediaRecorder recorder;
    private String currentFilePath;
    private AudioStateListener listener;

    /**
     * Told when recording has actually started.
     */
    public interface AudioStateListener {
        void wellPrepared();
    }

    private XFAudioManager(String dir) {
        this.dir = dir;
    }

    /**
     * The folder is fixed by the first call.
     */
    public static synchronized XFAudioManager getInstance(String dir) {
        if (instance == null) {
            instance = new XFAudioManager(dir);
        }
        return instance;
    }

    public void setOnAudioStateListener(AudioStateListener listener) {
        this.listener = listener;
    }

    /**
     * Starts recording into a new file and tells the listener. A failure (no microphone, no
     * permission) leaves nothing recording and the listener untold.
     */
    public synchronized void prepareAudio() {
        // Stops a recording still running from an earlier prepare, so only one MediaRecorder is
        // active; that earlier file is kept.
        release();
        File folder = new File(dir);
        folder.mkdirs();
        File file = new File(folder, UUID.randomUUID().toString() + ".amr");
        currentFilePath = file.getAbsolutePath();
        MediaRecorder mr = new MediaRecorder();
        try {
            // MediaRecorder needs this order: source, format, encoder, output file, prepare,
            // start. Calling them out of order throws IllegalStateException, which lands in the
            // catch.
            mr.setAudioSource(MediaRecorder.AudioSource.MIC);
            mr.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            mr.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mr.setOutputFile(currentFilePath);
            mr.prepare();
            mr.start();
        } catch (Exception e) {
            e.printStackTrace();
            mr.release();
            return;
        }
        recorder = mr;
        // wellPrepared runs synchronously on the calling thread before prepareAudio returns.
        if (listener != null) {
            listener.wellPrepared();
        }
    }

    /**
     * Loudness of the last moments as 1..maxLevel (1 when not recording).
     */
    public int getVoiceLevel(int maxLevel) {
        if (recorder != null) {
            try {
                // getMaxAmplitude gives the peak since the previous call, 0..32767. With maxLevel
                // 7 and a peak of 16384, 7 × 16384 / 32768 + 1 = 4, and min keeps the result at
                // most maxLevel.
                return Math.min(maxLevel, maxLevel * recorder.getMaxAmplitude() / 32768 + 1);
            } catch (Exception e) {
                return 1;
            }
        }
        return 1;
    }

    /**
     * Stops recording and keeps the file.
     */
    public synchronized void release() {
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (Exception e) {
                // stop() right after start() throws; the file is then unusable.
            }
            // release runs even when stop threw, so the recorder is always freed.
            recorder.release();
            recorder = null;
        }
    }

    /**
     * Stops recording and deletes the file.
     */
    public synchronized void cancel() {
        release();
        if (currentFilePath != null) {
            new File(currentFilePath).delete();
            currentFilePath = null;
        }
    }

    public String getCurrentFilePath() {
        return currentFilePath;
    }
}
