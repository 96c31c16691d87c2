/*
 * Opens a screen titled for alarm messages that hosts a MessageGjFragment in the myFrame
 * container; tapping the title closes it.
 */
package com.mivelix.anbao.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.mivelix.anbao.R;
import com.mivelix.anbao.base.BaseActivity;
import com.mivelix.anbao.fragment.MessageGjFragment;
import com.mivelix.anbao.utils.StatusBarUtil;

public class MessageActivity extends BaseActivity {
    private TextView titleName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment);
        StatusBarUtil.setRootViewFitsSystemWindows(this, true);
        StatusBarUtil.setStatusBarDarkTheme(this, true);
        initTitle();
        initView();
    }

    private void initTitle() {
        findViewById(R.id.txt_title).setVisibility(View.GONE);
        titleName = (TextView) findViewById(R.id.txt_image_left);
        titleName.setVisibility(View.VISIBLE);
        titleName.setText("报警消息");
        // The left-hand title view serves as the back button, and txt_title is hidden in its
        // favour.
        titleName.setOnClickListener(v -> finish());
    }

    private void initView() {
        // The fragment is added through a new transaction each time onCreate runs.
        getSupportFragmentManager().beginTransaction().add(R.id.myFrame, new MessageGjFragment()).commit();
    }
}
