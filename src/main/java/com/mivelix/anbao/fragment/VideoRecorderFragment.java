/*
 * Records a video with a VideoRecorderView while the shoot button is held, and returns the file's
 * path to the calling activity. A long press starts recording and installs a touch listener.
 * Releasing the finger stops the recorder, then either hands the file to finishActivity or, if it
 * is too short, deletes it and closes. The recorder's finish callback also reaches finishActivity,
 * through the handler. isStart links the two listeners so that a release matters only while
 * recording.
 */
package com.mivelix.anbao.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.mivelix.anbao.R;
import com.mivelix.anbao.base.BaseFragment;
import com.mivelix.anbao.components.VideoRecorderView;

import java.io.File;

public class VideoRecorderFragment extends BaseFragment implements BaseFragment.IFragmentInit, View.OnClickListener {
    public static String TAG = "com.mivelix.anbao.fragment.VideoRecorderFragment";
    public static final String TITLE = "title";

    /**
     * Replaced by the TITLE argument whenever arguments exist, and becomes null if that key is
     * absent.
     */
    private String mTitle = "Default";

    /**
     * Kept across onCreateView calls; a reused view is first detached from its old parent, because
     * a view can have only one parent.
     */
    private View mView;
    private VideoRecorderView mRecorderView;
    private Button mShootBtn;
    /**
     * Gate checked by finishActivity; it starts true.
     */
    private boolean isFinish = true;
    /**
     * True from the long press until the recorder reports it has finished.
     */
    private boolean isStart = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (getArguments() != null) {
            mTitle = getArguments().getString(TITLE);
        }

        if (mView == null) {
            mView = inflater.inflate(R.layout.fragment_videorecorder, null);
            initView(mView);
        } else {
            ViewGroup parent = (ViewGroup) mView.getParent();
            if (parent != null) {
                parent.removeView(mView);
            }
        }
        return mView;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void initView(View view) {

        mRecorderView = (VideoRecorderView) view.findViewById(R.id.movieRecorderView);
        mRecorderView.setonCloseRecorderListener(new VideoRecorderView.OnCloseRecorderListener() {
            @Override
            public void OnCloseRecorder() {
                // Errors while stopping or finishing are swallowed, so closing never throws out of
                // the listener.
                try {
                    if (mRecorderView != null)
                        mRecorderView.stop();
                    mActivity.finish();
                } catch (Exception e) {

                }
            }
        });
        mShootBtn = (Button) view.findViewById(R.id.shoot_button);
        mShootBtn.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                isStart = true;
                mRecorderView.record(60, 640, 480, VideoRecorderView.C_RATE, new VideoRecorderView.OnRecordFinishListener() {
                    @Override
                    public void onRecordFinish(String outputDirectory, File mRecordFile, int recordTime) {
                        isStart = false;
                        // Posting to handler makes finishActivity run on the handler's thread, not
                        // in the recorder's callback.
                        handler.sendEmptyMessage(1);
                    }
                });
                // Installed only after the first long press, so the release that ends that press
                // is seen. Returning true consumes every touch, so later touches skip the button's
                // own handling, including long-click detection.
                mShootBtn.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (isStart) {
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_UP:
                                    if (mRecorderView != null) {
                                        mRecorderView.stop();
                                        // A count above 1 keeps the video. A count of 1 or less
                                        // deletes the file, shows "时间太短" and closes without a
                                        // result.
                                        if (mRecorderView.getTimeCount() > 1) {
                                            finishActivity();
                                        } else {
                                            if (mRecorderView.getmRecordFile().exists()) {
                                                mRecorderView.getmRecordFile()
                                                        .delete();
                                            }
                                            Toast.makeText(mActivity, "时间太短", Toast.LENGTH_SHORT).show();
                                            mActivity.finish();
                                        }
                                    }
                                    break;
                            }
                        }
                        return true;
                    }
                });
                return true;
            }
        });


    }

    /**
     * Bound to the Looper of the constructing thread; what 1 means the recording has finished.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1)
                finishActivity();
        }
    };

    /**
     * 录制视频完成，通知媒体库扫描文件，并把视频路径返回给父界面
     */
    private void finishActivity() {
        if (isFinish) {
            if (mRecorderView != null) {
                // The media scanner is asked to index the file so other apps can see it.
                if (mRecorderView.getmRecordFile() != null) {
                    Intent intent = new Intent(
                            Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    intent.setData(Uri.fromFile(mRecorderView.getmRecordFile()));
                    getActivity().sendBroadcast(intent);
                }
                String savePath = mRecorderView.getmRecordFile()
                        .getAbsolutePath();
                // The activity's launching intent is reused as the result, so its extras go back
                // along with "videoPath".
                Intent data = mActivity.getIntent();
                data.putExtra("videoPath", savePath);
                mActivity.setResult(Activity.RESULT_OK, data);
                mActivity.finish();
            } else {
                mActivity.finish();
            }
        }

    }

    @Override
    public void initDatas() {

    }

    @Override
    public void onClick(View v) {

    }
}
