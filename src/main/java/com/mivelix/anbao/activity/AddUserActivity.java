package com.mivelix.anbao.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.mivelix.anbao.R;
import com.mivelix.anbao.base.BaseActivity;
import com.mivelix.anbao.fragment.AddressFragment;
import com.mivelix.anbao.model.XFMessage;
import com.mivelix.anbao.utils.StatusBarUtil;
import com.mivelix.anbao.utils.Util;

/**
 * Contact picker that hosts AddressFragment with checkboxes. The chosen users are returned as the
 * "UserInfo" list with RESULT_OK.
 */
public class AddUserActivity extends BaseActivity {

    private AddressFragment addressListFragment;
    private TextView txt_title, txt_img_left_title, txt_right;
    private XFMessage.ChatType strType;

    String strBtnName = "确定";
    private String groupId = null;
    private boolean isAddUser = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_user);
        StatusBarUtil.setRootViewFitsSystemWindows(this, true);
        StatusBarUtil.setStatusBarDarkTheme(this, true);
        // txt_right must exist before initData sets its label and visibility. setCheckBox is
        // called before the fragment's view is made. A recreated screen keeps the fragment it
        // restored instead of adding a second one.
        initView();
        initData();
        addressListFragment = (AddressFragment) getSupportFragmentManager().findFragmentById(R.id.activityFragment);
        if (addressListFragment == null) {
            addressListFragment = new AddressFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.activityFragment, addressListFragment).commit();
        }
        addressListFragment.setCheckBox(true);
    }

    private void initView() {
        txt_title = findViewById(R.id.txt_title);
        txt_title.setVisibility(View.GONE);
        txt_title.setText("通信录");

        txt_img_left_title = findViewById(R.id.txt_image_left);
        txt_img_left_title.setVisibility(View.VISIBLE);
        txt_img_left_title.setOnClickListener(view -> {
            Util.finish(AddUserActivity.this);
        });
        String title = getIntent().getStringExtra("title");
        if (title != null) {
            txt_img_left_title.setText(title);
        } else {
            txt_img_left_title.setText("通信录");
        }

        txt_right = findViewById(R.id.txt_right);
        txt_right.setText("确定");
        txt_right.setOnClickListener(view -> {
            // With nothing selected, the activity stays open and no result is set.
            if (!addressListFragment.getAddList().isEmpty()) {
                Intent intent = new Intent();
                intent.putParcelableArrayListExtra("UserInfo", addressListFragment.getAddList());
                setResult(Activity.RESULT_OK, intent);
                Util.finish(AddUserActivity.this);

            } else {
                Toast.makeText(this, "请选择用户", Toast.LENGTH_SHORT).show();
            }


        });

    }

    private void initData() {
        try {
            // The catch covers a wrongly typed extra and falls back to TaskChat. A missing extra
            // gives null, not TaskChat.
            strType = (XFMessage.ChatType) getIntent().getSerializableExtra("TYPE");
        } catch (Exception e) {
            strType = XFMessage.ChatType.TaskChat;
        }
        groupId = getIntent().getStringExtra("id");
        // The confirm button shows when a non-empty group id is given or the type is PttChat,
        // GroupChat or TaskChat. A null type with no id hides it.
        if ((groupId != null && !groupId.isEmpty()) || strType == XFMessage.ChatType.PttChat || strType == XFMessage.ChatType.GroupChat || strType == XFMessage.ChatType.TaskChat) {
            isAddUser = true;
        }
        if (isAddUser) {
            txt_right.setVisibility(View.VISIBLE);
        } else {
            txt_right.setVisibility(View.GONE);
        }
        if (strType == XFMessage.ChatType.PttChat) {
            strBtnName = "发起对讲";
            txt_right.setText("发起对讲");
        } else if (strType == XFMessage.ChatType.GroupChat) {
            strBtnName = "发起聊天";
            txt_right.setText("发起聊天");
        } else {
            strBtnName = "保存";
            txt_right.setText("保存");
        }
    }

    /**
     * Changes only the button text; strBtnName keeps its value.
     */
    public void setTxtTitle(String title) {
        txt_right.setText(title);
    }
}
