/*
 * Pages through image messages for a full-screen viewer. Each page is a new TouchImageView, filled
 * either from the message's local file or, when there is none, from the server URL through Glide.
 * change must be called with XFMessage items that carry an ImageMessageBody before the pager calls
 * getCount. The context given to the constructor must be an Activity.
 */
package com.mivelix.anbao.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.mivelix.anbao.R;
import com.mivelix.anbao.activity.ShowMutilImageActivity;
import com.mivelix.anbao.components.touchimageview.TouchImageView;
import com.mivelix.anbao.http.HttpService;
import com.mivelix.anbao.model.ImageMessageBody;
import com.mivelix.anbao.model.XFMessage;
import com.mivelix.anbao.utils.BitmapUtil;
import com.mivelix.anbao.utils.Util;

import java.util.ArrayList;
import java.util.HashMap;

public class EBPagerAdapter extends PagerAdapter {

    private ArrayList<? extends Parcelable> mPaths;
    private Context mContext;
    private Activity mActivity;

    private Bitmap bitmap;

    HashMap<String, View> viewContainter = new HashMap<>();

    public EBPagerAdapter(Context context) {
        mActivity = (Activity) context;
        this.mContext = context;
    }

    public void change(ArrayList<? extends Parcelable> pathList) {
        this.mPaths = pathList;
    }

    @Override
    public int getCount() {
        return mPaths.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    private ProgressBar loadLocalPb;

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        try {
            TouchImageView img = new TouchImageView(mContext);
            loadLocalPb = (ProgressBar) mActivity.findViewById(R.id.pb_load_local);
            XFMessage msg = (XFMessage) mPaths.get(position);
            try {
                if (((ImageMessageBody) msg.getMessageBody()).getFile() == null) {
                    // The remote image is scaled to the width from Util.getWight by 600 pixels,
                    // and default_image is shown if the load fails.
                    Glide.with(mActivity).load(HttpService.getHttpUrl(false) + ((ImageMessageBody) msg.getMessageBody()).getImageUrl()).error(R.mipmap.default_image)
                    .override(Util.getWight(mContext), 600).fitCenter().into(img);
                } else {
                    bitmap = BitmapUtil.fileToBitmap(((ImageMessageBody) msg.getMessageBody()).getFile(), mContext);
                    img.setImageBitmap(bitmap);
                }
                // Shares the most recently decoded local bitmap with ShowMutilImageActivity. Glide
                // loads do not change the field.
                ShowMutilImageActivity.M_BITMAP = bitmap;
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }

            ((ViewPager) container).addView(img, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // The tag "myview" plus the position lets other code find this page's view with
            // findViewWithTag.
            img.setTag("myview" + position);
            return img;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        try {
            // Removes the view that instantiateItem returned, and swallows any failure.
            container.removeView((View) object);
        } catch (Exception e) {

        }
    }
}
