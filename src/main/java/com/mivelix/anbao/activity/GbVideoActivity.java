/*
 * Video screen with two tabs that host GbViewFragment and LiveViewFragment in the videoContext
 * container. onCreate picks the starting tab from the SPCK_GBSP module right; without that right,
 * the title changes and the tab bar is hidden, leaving only the live view. switchView recolors the
 * tab labels and indicators and commits the transaction built by switchFragment, which keeps both
 * fragments alive by hiding and showing them instead of replacing them.
 */
package com.mivelix.anbao.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.mivelix.anbao.R;
import com.mivelix.anbao.base.BaseActivity;
import com.mivelix.anbao.fragment.GbViewFragment;
import com.mivelix.anbao.fragment.LiveViewFragment;
import com.mivelix.anbao.utils.StatusBarUtil;

public class GbVideoActivity extends BaseActivity {


    private TextView titleName;
    private TextView viewGbName;
    private TextView viewLiveName;
    private View viewGbImg;
    private View viewLiveImg;


    private GbViewFragment gbViewFragment;
    private LiveViewFragment liveViewFragment;
    private Fragment currentFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_gb);
        //透明状态栏
        StatusBarUtil.setRootViewFitsSystemWindows(this, true);
        //设置状态栏文字颜色及图标为深色
        StatusBarUtil.setStatusBarDarkTheme(this, true);

        initTitle();
        initView();
        if (!getTheModuleRight("SPCK_GBSP")) {
            titleName.setText("直播视频");
            findViewById(R.id.gb_title).setVisibility(View.GONE);
            switchView(1);
        } else {
            switchView(0);
        }
    }

    private void initView() {
        viewGbName = (TextView) findViewById(R.id.viewGbName);
        viewLiveName = (TextView) findViewById(R.id.viewLiveName);
        viewGbImg = findViewById(R.id.viewGbImg);
        viewLiveImg = findViewById(R.id.viewLiveImg);

        gbViewFragment = new GbViewFragment();
        liveViewFragment = new LiveViewFragment();

        findViewById(R.id.viewGb).setOnClickListener((v) -> switchView(0));
        findViewById(R.id.viewLive).setOnClickListener((v) -> switchView(1));
    }

    /**
     * 0 selects the first tab and 1 the live tab; both labels are reset to black and both
     * indicators hidden first so that only the chosen tab is highlighted. Any other value
     * highlights nothing and commits no transaction.
     */
    private void switchView(int type) {
        viewGbName.setTextColor(getColor(R.color.black));
        viewGbImg.setVisibility(View.GONE);
        viewLiveName.setTextColor(getColor(R.color.black));
        viewLiveImg.setVisibility(View.GONE);
        if (type == 0) {
            viewGbName.setTextColor(getColor(R.color.bar_color_blue1));
            viewGbImg.setVisibility(View.VISIBLE);
            switchFragment(gbViewFragment).commit();
        } else if (type == 1) {
            viewLiveName.setTextColor(getColor(R.color.bar_color_blue1));
            viewLiveImg.setVisibility(View.VISIBLE);
            switchFragment(liveViewFragment).commit();
        }
    }


    /**
     * On the first visit to a fragment, it is added, tagged with its class name, and the previous
     * fragment is hidden; later visits hide currentFragment and show the target. For example,
     * tapping 0, 1, 0 adds the first fragment, then hides it and adds the live fragment, then
     * hides the live fragment and shows the first one.
     */
    private FragmentTransaction switchFragment(Fragment targetFragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (!targetFragment.isAdded()) {
            if (currentFragment != null) {
                transaction.hide(currentFragment);
            }
            transaction.add(R.id.videoContext, targetFragment, targetFragment.getClass().getName());
        } else {
            transaction.hide(currentFragment).show(targetFragment);
        }
        currentFragment = targetFragment;
        return transaction;
    }

    private void initTitle() {
        findViewById(R.id.txt_title).setVisibility(View.GONE);
        titleName = (TextView) findViewById(R.id.txt_image_left);
        titleName.setVisibility(View.VISIBLE);
        // The left title view doubles as the back button.
        titleName.setOnClickListener((v) -> {
            finish();
        });
        titleName.setText("视频查看");
    }

}
