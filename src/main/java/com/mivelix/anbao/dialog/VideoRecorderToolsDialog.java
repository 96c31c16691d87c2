/*
 * Dialog with three choices (record, file and play) that reports the tapped one as an
 * ENUM_VIDEORECORDER_TOOLS value through OnCustomDialogListener and then closes. Views and the
 * window width are set in onCreate, which runs when the dialog is first shown, so showVideoPlay
 * has an effect only after that.
 */
package com.mivelix.anbao.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivelix.anbao.R;
import com.mivelix.anbao.utils.Util;

public class VideoRecorderToolsDialog extends Dialog implements
		android.view.View.OnClickListener {

	private LinearLayout lnyVideoRecorder;
	private LinearLayout lnyVideoFile;
	private TextView videoPlay;
	private Context mContext;

	public static enum ENUM_VIDEORECORDER_TOOLS {
		/**
		 * VIDEO_PALY is the value sent when the videoPlay view is tapped.
		 */
		VIDEO_RECORDER, VIDEO_FILE,VIDEO_PALY
	}

	public VideoRecorderToolsDialog(Context context) {
		super(context);
		this.mContext = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_videorecorder_tools);
		initView();
		// The width is applied after setContentView, once the window's attributes can be read for
		// this layout.
		initWindowSize();
	}

	private void initView() {

		lnyVideoRecorder = (LinearLayout) findViewById(R.id.lnyVideoRecorder);
		lnyVideoRecorder.setOnClickListener(this);
		lnyVideoFile = (LinearLayout) findViewById(R.id.lnyVideoFile);
		lnyVideoFile.setOnClickListener(this);
		videoPlay = (TextView) findViewById(R.id.videoPlay);
		videoPlay.setOnClickListener(this);

	}
	
	/**
	 * Before onCreate, videoPlay is null and this call does nothing.
	 */
	public void showVideoPlay(){
		if(videoPlay!=null){
			videoPlay.setVisibility(View.VISIBLE);
		}
	}

	private void initWindowSize() {
		Window dialogWindow = getWindow();
		DisplayMetrics metrics = Util.getMetrics(mContext);
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		// 宽度设置为屏幕的0.8
		lp.width = (int) (metrics.widthPixels * 0.8);
		dialogWindow.setAttributes(lp);
	}

	@Override
	public void onClick(View v) {
		// Each branch dismisses even with no listener set, so a tap always closes the dialog.
		int viewId = v.getId();
		if (viewId == R.id.lnyVideoRecorder) {
			if (onCustomDialogListener != null)
				onCustomDialogListener
						.back(ENUM_VIDEORECORDER_TOOLS.VIDEO_RECORDER);
			this.dismiss();
		} else if (viewId == R.id.lnyVideoFile) {
			if (onCustomDialogListener != null)
				onCustomDialogListener
						.back(ENUM_VIDEORECORDER_TOOLS.VIDEO_FILE);
			this.dismiss();
		} else if (viewId == R.id.videoPlay) {
			if (onCustomDialogListener != null)
				onCustomDialogListener
						.back(ENUM_VIDEORECORDER_TOOLS.VIDEO_PALY);
			this.dismiss();
		}

	}

	public interface OnCustomDialogListener {
		public void back(ENUM_VIDEORECORDER_TOOLS tools);
	}

	/**
	 * Null until setOnCustomDialogListener is called.
	 */
	OnCustomDialogListener onCustomDialogListener;

	public void setOnCustomDialogListener(OnCustomDialogListener listener) {
		this.onCustomDialogListener = listener;
	}

}
