/*
 * Shows the image at the path extra in a CropImageView with a 150 by 150 crop box. Save writes the
 * crop to a fixed PNG file on a worker thread, signals mHandler, and sets a RESULT_OK intent
 * carrying that path. The handler uploads the file for the current user through LoginPresenter and
 * finishes the activity only when the upload succeeds.
 */
package com.mivelix.anbao.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.widget.Toast;

import com.mivelix.anbao.R;
import com.mivelix.anbao.base.BaseActivity;
import com.mivelix.anbao.base.BaseApplication;
import com.mivelix.anbao.components.CropImageView;
import com.mivelix.anbao.data.Constants;
import com.mivelix.anbao.http.callback.BaseView;
import com.mivelix.anbao.presenter.LoginPresenter;
import com.mivelix.anbao.utils.FileUtil;

import java.io.File;

public class FaceCropUI extends BaseActivity {
	Activity activity;
	private final int UPLOAD_FACE = 0x1001;

	/**
	 * Fixed file name, so each save overwrites the previous crop.
	 */
	private String pic_name = "eb_crop.png";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_facecropui);
		activity = this;
		final CropImageView mCropImage = (CropImageView) findViewById(R.id.cropImg);
		Drawable drawable = BitmapDrawable.createFromPath(getIntent().getStringExtra("path"));
		mCropImage.setDrawable(drawable, 150, 150);

		findViewById(R.id.save).setOnClickListener(view -> new Thread(new Runnable() {
			@Override
			public void run() {

				// Written at quality 100 off the main thread; the message then passes control to
				// mHandler, which was created on the main thread.
				FileUtil.writeImage(mCropImage.getCropImage(), Constants.DIR_APP_IMAGE + "/" + pic_name, 100);
				mHandler.sendEmptyMessage(UPLOAD_FACE);

				Intent data = new Intent();
				data.putExtra("cropImagePath", Constants.DIR_APP_IMAGE + "/" + pic_name);
				setResult(RESULT_OK, data);
			}
		}).start());
	}

	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// The upload is skipped without notice when the write left no file.
			File file = new File(Constants.DIR_APP_IMAGE + "/" + pic_name);
			if (file.exists()) {
				LoginPresenter presenter = new LoginPresenter();
				presenter.saveUser(BaseApplication.getInstance().getUserInfo().getUserId(), file, new BaseView<String>() {
					@Override
					public void onSuccess(String data) {
						Toast.makeText(activity, "上传头像成功", Toast.LENGTH_LONG).show();
						finish();
					}

					@Override
					public void onFailed(String msg) {
						Toast.makeText(activity, "上传头像失败", Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	};
}
