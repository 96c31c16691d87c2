/*
 * Shows the images passed in the "datalist" extra in a swipeable pager, starting at the
 * "currentitem" index, with a 1-based "n / total" counter that updates on each page change. On
 * destroy it recycles the shared static bitmap; a result with request code 26 is passed back to
 * the caller, and the activity then closes.
 */
package com.mivelix.anbao.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.mivelix.anbao.R;
import com.mivelix.anbao.adapters.EBPagerAdapter;
import com.mivelix.anbao.base.BaseActivity;
import com.mivelix.anbao.utils.StatusBarUtil;
import com.mivelix.anbao.utils.Util;

import java.util.ArrayList;

/**
 * 显示图片
 */
public class ShowMutilImageActivity extends BaseActivity {
    /**
     * A static bitmap shared with other code; it is recycled and cleared here in onDestroy, and
     * cleared on result 26.
     */
    public static Bitmap M_BITMAP;

    ViewPager mViewPager;
    EBPagerAdapter mAdapter;
    View mCurrView;
    int mCurrentitem = 0;
    int totalSize = 0;
    TextView txtMsg;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_mutilimage);
        StatusBarUtil.setRootViewFitsSystemWindows(this, true);
        //设置状态栏文字颜色及图标为深色
        StatusBarUtil.setStatusBarDarkTheme(this, true);
        // Both extras must be present; the list size becomes the counter's total.
        ArrayList dataList = this.getIntent().getExtras().getParcelableArrayList("datalist");
        totalSize = dataList.size();
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mAdapter = new EBPagerAdapter(this);
        mAdapter.change(dataList);
        mViewPager.setAdapter(mAdapter);

        txtMsg=(TextView)findViewById(R.id.tvMsg);
        mCurrentitem = this.getIntent().getExtras().getInt("currentitem");
        // The counter is 1-based: item 0 of 5 shows "1 / 5".
        txtMsg.setText((mCurrentitem+1)+" / "+totalSize);

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener(){

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                mCurrentitem = position;

                txtMsg.setText((mCurrentitem+1)+" / "+totalSize);
            }});
        // Set after the listener is attached; the counter for this item was already written above.
        mViewPager.setCurrentItem(mCurrentitem);
    }

    @Override
    protected void onDestroy() {
        // The cleanup is wrapped in a try so that a failure cannot skip super.onDestroy.
        try {
            if (M_BITMAP != null) {
                M_BITMAP.recycle();
                M_BITMAP = null;
            }
            if (mAdapter != null) {
                mAdapter = null;
                System.gc();
            }
        } catch (Exception ex) {

        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // For request 26, the result code and returned data are passed back to the caller and this
        // screen closes.
        if (requestCode==26){

            M_BITMAP = null;
                setResult(26);
                setResult(26, data);

            Util.finish(this);
        }
    }
}
