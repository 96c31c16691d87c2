/*
 * Ties a camera preview on an inflated SurfaceView to a MediaRecorder and a one-second Timer. The
 * surface callbacks drive the camera: creation opens the preview when is_open_camera is set, and
 * destruction calls stop. record reuses or opens the camera, hands it to a new recorder and starts
 * it, then schedules the timer that advances the progress bar and ends the clip at the maximum.
 * stop is the shared teardown for timer, recorder and camera, and holds the object lock because it
 * runs on both the UI and the timer thread.
 */
package com.mivelix.anbao.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.mivelix.anbao.R;
import com.mivelix.anbao.data.Constants;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Camera preview that records a clip with the back camera and the microphone into an MP4 under
 * Constants.DIR_APP_MICRO_VIDEO. A progress bar shows the seconds used of the maximum; at the
 * maximum recording stops by itself and the finish listener is called (from a timer thread).
 */
public class VideoRecorderView extends FrameLayout implements SurfaceHolder.Callback {

    /** Video encoding bit rate, bits per second. */
    public static final int C_RATE = 1024 * 1024;

    private final SurfaceHolder mSurfaceHolder;
    private final ProgressBar mProgressBar;
    /**
     * From is_open_camera (default true): whether the preview opens as soon as the surface exists
     * or only when record starts.
     */
    private final boolean mOpenCamera;
    /**
     * Maximum length in seconds; the XML value (default 10) until record replaces it.
     */
    private int mMaxTime;
    /**
     * Video size in pixels, 640x480 by default from XML; record replaces both values with its
     * arguments.
     */
    private int mWidth;
    private int mHeight;
    private Camera mCamera;
    private MediaRecorder mMediaRecorder;
    private Timer mTimer;
    private File mRecordFile;
    /**
     * Seconds counted by the timer; stop keeps it, so the finish listener and getTimeCount report
     * the clip length.
     */
    private int mTimeCount;
    private OnRecordFinishListener mOnRecordFinishListener;
    private OnCloseRecorderListener mOnCloseRecorderListener;

    public VideoRecorderView(Context context) {
        this(context, null);
    }

    public VideoRecorderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.VideoRecorderView);
        mOpenCamera = a.getBoolean(R.styleable.VideoRecorderView_is_open_camera, true);
        mMaxTime = a.getInteger(R.styleable.VideoRecorderView_record_max_time, 10);
        mWidth = a.getInteger(R.styleable.VideoRecorderView_video_width, 640);
        mHeight = a.getInteger(R.styleable.VideoRecorderView_video_height, 480);
        a.recycle();
        LayoutInflater.from(context).inflate(R.layout.video_recorder_view, this, true);
        SurfaceView surfaceView = findViewById(R.id.surfaceview);
        mProgressBar = findViewById(R.id.progressBar1);
        mProgressBar.setMax(mMaxTime);
        ImageView close = findViewById(R.id.img_close);
        close.setImageResource(R.mipmap.wt_close);
        // The close button only notifies the listener; it does not stop recording or release the
        // camera.
        close.setOnClickListener(v -> {
            if (mOnCloseRecorderListener != null) {
                mOnCloseRecorderListener.OnCloseRecorder();
            }
        });
        mSurfaceHolder = surfaceView.getHolder();
        // Camera work waits for the surface callbacks, because the preview needs a created
        // surface.
        mSurfaceHolder.addCallback(this);
    }

    public void setonCloseRecorderListener(OnCloseRecorderListener listener) {
        mOnCloseRecorderListener = listener;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (mOpenCamera) {
            openCamera();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The preview surface is gone, so any recording ends and the camera is released.
        stop();
    }

    private void openCamera() {
        // Keeps a single camera: one already opened by surfaceCreated is reused by record.
        if (mCamera != null) {
            return;
        }
        try {
            mCamera = Camera.open();
            // Camera.open returns null when the device has no back-facing camera.
            if (mCamera == null) {
                return;
            }
            // Rotates the preview 90 degrees for a portrait screen; record gives the file the same
            // rotation with setOrientationHint.
            mCamera.setDisplayOrientation(90);
            mCamera.setPreviewDisplay(mSurfaceHolder);
            mCamera.startPreview();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // On failure the camera is released, so mCamera is null again and a later call can
            // retry.
            releaseCamera();
        }
    }

    /**
     * Starts recording; a failure to start leaves nothing recording.
     *
     * @param maxSeconds recording stops by itself after this many seconds
     * @param bitRate    video bit rate, e.g. C_RATE
     */
    public void record(int maxSeconds, int width, int height, int bitRate, OnRecordFinishListener listener) {
        // The arguments replace the XML values for this recording and later ones.
        mMaxTime = maxSeconds;
        mWidth = width;
        mHeight = height;
        mOnRecordFinishListener = listener;
        mProgressBar.setMax(mMaxTime);
        File dir = new File(Constants.DIR_APP_MICRO_VIDEO);
        dir.mkdirs();
        // Named by the current time in milliseconds, so each recording gets its own file.
        mRecordFile = new File(dir, "video_" + System.currentTimeMillis() + ".mp4");
        // Reuses the camera the surface callback opened, or opens it now.
        openCamera();
        try {
            mMediaRecorder = new MediaRecorder();
            if (mCamera != null) {
                // The camera must be unlocked before MediaRecorder can take it over.
                mCamera.unlock();
                mMediaRecorder.setCamera(mCamera);
            }
            // The setters follow MediaRecorder's required order: sources before the output format,
            // then size, rate and encoders, then the output file and prepare; a call out of order
            // throws and ends in the catch.
            mMediaRecorder.setPreviewDisplay(mSurfaceHolder.getSurface());
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mMediaRecorder.setVideoSize(mWidth, mHeight);
            mMediaRecorder.setVideoEncodingBitRate(bitRate);
            // Marks the file as rotated 90 degrees, matching the preview.
            mMediaRecorder.setOrientationHint(90);
            mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mMediaRecorder.setOutputFile(mRecordFile.getAbsolutePath());
            mMediaRecorder.prepare();
            mMediaRecorder.start();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            releaseRecorder();
            // Returns before the timer is made, so a failed start never counts time or calls the
            // finish listener.
            return;
        }
        // The count restarts from zero for each clip.
        mTimeCount = 0;
        mProgressBar.setProgress(0);
        mTimer = new Timer();
        // First tick after one second, then every second, on the Timer's own thread; with a 10 s
        // maximum the tenth tick sets the count to 10, stops and reports 10.
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mTimeCount++;
                mProgressBar.setProgress(mTimeCount);
                if (mTimeCount >= mMaxTime) {
                    // stop cancels this timer from inside its own task, so no tick follows; it
                    // also releases the camera.
                    stop();
                    if (mOnRecordFinishListener != null) {
                        mOnRecordFinishListener.onRecordFinish(Constants.DIR_APP_MICRO_VIDEO, mRecordFile, mTimeCount);
                    }
                }
            }
        }, 1000, 1000);
    }

    /**
     * Stops recording and the preview and releases the camera; safe to call at any time.
     */
    public synchronized void stop() {
        // Each part is nulled after release, so repeated calls fall through, e.g. the timer's stop
        // followed by surfaceDestroyed.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        if (mMediaRecorder != null) {
            try {
                mMediaRecorder.stop();
            } catch (RuntimeException e) {
                // Stopping right after start leaves no valid file; the caller checks the time.
                e.printStackTrace();
            }
            // Released whether or not stop succeeded.
            releaseRecorder();
        }
        // The camera goes too, so the preview ends; the next record reopens it.
        releaseCamera();
    }

    private void releaseRecorder() {
        if (mMediaRecorder != null) {
            mMediaRecorder.release();
            mMediaRecorder = null;
        }
    }

    private void releaseCamera() {
        if (mCamera != null) {
            // The preview stops before release, and mCamera is nulled so openCamera can open the
            // camera again.
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * Whole seconds recorded so far.
     */
    public int getTimeCount() {
        return mTimeCount;
    }

    public File getmRecordFile() {
        return mRecordFile;
    }

    public interface OnRecordFinishListener {
        /**
         * Receives the directory path, the recorded file and the whole seconds counted when the
         * maximum was reached.
         */
        void onRecordFinish(String outputDirectory, File mRecordFile, int recordTime);
    }

    public interface OnCloseRecorderListener {
        /**
         * Called when the close button is tapped.
         */
        void OnCloseRecorder();
    }
}
