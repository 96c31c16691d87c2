/*
 * Bottom popup offering take photo, pick from gallery or view the large image, reporting the
 * tapped choice as a PHOTO_* code through OnSelectPhoto and then closing itself. The constructor
 * sets up the window and inflates the content. Closing it by any route runs the dismiss listener,
 * which resets the host window alpha to 1.
 */
package com.mivelix.anbao.dialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.mivelix.anbao.R;
import com.mivelix.anbao.utils.Util;

public class PhotoSelectDialog extends PopupWindow implements View.OnClickListener {

	private Context context;

	private OnSelectPhoto onSelectPhoto;
    private LinearLayout tvPhotoPreview;
	public final static int PHOTO_TAKE = 0;//拍照
	public final static int PHOTO_GALLERY = 1;//图库
	public final static int PHOTO_PREVIEW = 2;//查看大图

	public PhotoSelectDialog(Context context) {
		super();
		this.context = context;
		// With outside touch, focus and a background drawable all set, a tap outside the popup or
		// the back key dismisses it.
		setOutsideTouchable(true);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));//透明背景
		setAnimationStyle(R.style.bottom_enter_anim);
		setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				// The cast requires the constructor's context to be an Activity; 1f is full
				// opacity.
				Util.setWindowAlpha((Activity) context, 1f);
			}
		});
		initView();
	}

	private void initView() {
		View contentView = LayoutInflater.from(context).inflate(R.layout.dialog_photo_select, null);
		contentView.findViewById(R.id.tvPhotoTake).setOnClickListener(this);
		contentView.findViewById(R.id.tvPhotoGallery).setOnClickListener(this);
		tvPhotoPreview=((LinearLayout) contentView.findViewById(R.id.tvPhotoPreview));
		tvPhotoPreview.setOnClickListener(this);
		setContentView(contentView);
		update();
	}

	/**
	 * This is the only place the preview row is made visible, and this class never hides it again.
	 */
	public void showPhotoPreview(){
		if(tvPhotoPreview!=null)
			tvPhotoPreview.setVisibility(View.VISIBLE);
	}

	public void setOnSelectPhoto(OnSelectPhoto onSelectPhoto) {
		this.onSelectPhoto = onSelectPhoto;
	}

	@Override
	public void onClick(View v) {
		// Every branch dismisses even when no listener is set, so any of the three taps closes the
		// popup.
		int viewId = v.getId();
		if (viewId == R.id.tvPhotoTake) {
			if (onSelectPhoto != null) {
				onSelectPhoto.onSelected(PHOTO_TAKE);
			}
			dismiss();
		} else if (viewId == R.id.tvPhotoGallery) {
			if (onSelectPhoto != null) {
				onSelectPhoto.onSelected(PHOTO_GALLERY);
			}
			dismiss();
		} else if (viewId == R.id.tvPhotoPreview) {
			if (onSelectPhoto != null) {
				onSelectPhoto.onSelected(PHOTO_PREVIEW);
			}
			dismiss();
		}
	}

	public interface OnSelectPhoto {
		/**
		 * type is one of PHOTO_TAKE, PHOTO_GALLERY or PHOTO_PREVIEW.
		 */
		void onSelected(int type);
	}

}
