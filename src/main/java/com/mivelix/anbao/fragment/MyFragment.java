/*
 * Shows the signed-in user's name, organisation, avatar and the registration state from
 * SysInfo.core, with entries to the avatar change, settings, password change and device settings
 * screens and to the system app-details screen. onCreateView inflates once and returns the cached
 * view afterwards, detached from its old parent. initView fills the labels from BaseApplication's
 * user info, setLinphoneStuta is public so the status label can be updated from elsewhere, and
 * onResume reloads the avatar.
 */
package com.mivelix.anbao.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.mivelix.anbao.R;
import com.mivelix.anbao.activity.ChangePasswordActivity;
import com.mivelix.anbao.activity.DeviceSettingActivity;
import com.mivelix.anbao.activity.FaceChangeActivity;
import com.mivelix.anbao.activity.SettingActivity;
import com.mivelix.anbao.base.BaseApplication;
import com.mivelix.anbao.base.BaseFragment;
import com.mivelix.anbao.data.SysInfo;
import com.mivelix.anbao.http.HttpService;

/**
 * 我的
 */
public class MyFragment extends BaseFragment {


    private View mView;
    private ImageView myHeadPortrait;
    private TextView my_name, my_title, myLinponeStatu;
    private LinearLayout lnyActionSetting;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mView == null) {
            mView = inflater.inflate(R.layout.fragment_my, null);
            initView();
        } else {
            ViewGroup parent = (ViewGroup) mView.getParent();
            if (parent != null) {
                parent.removeView(mView);
            }
        }
        return mView;
    }

    private void initView() {
        myHeadPortrait = mView.findViewById(R.id.my_head_portrait);
        my_name = mView.findViewById(R.id.my_name);
        my_title = mView.findViewById(R.id.my_title);
        myLinponeStatu = mView.findViewById(R.id.myLinponeStatu);
        lnyActionSetting = mView.findViewById(R.id.lnyActionSetting);
        myHeadPortrait.setOnClickListener(view -> startActivity(new Intent(getContext(), FaceChangeActivity.class)));
        mView.findViewById(R.id.lnySetting).setOnClickListener(view -> startActivity(new Intent(getContext(), SettingActivity.class)));
        mView.findViewById(R.id.lnyXGMM).setOnClickListener(view -> startActivity(new Intent(getContext(), ChangePasswordActivity.class)));
        // Tapping the status label asks the core to refresh its registrations.
        myLinponeStatu.setOnClickListener(view -> SysInfo.core.getCore().refreshRegisters());
        setNameText();
        setLinphoneStuta(SysInfo.core.getStateStr());
        mView.findViewById(R.id.lnyDeviceSetting).setOnClickListener(view -> startActivity(new Intent(getContext(), DeviceSettingActivity.class)));
        lnyActionSetting.setOnClickListener(view -> {
            // Opens the system details screen for this app's own package, built from "package:"
            // plus the package name.
            Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
            Uri uri = Uri.parse("package:" + getActivity().getPackageName());
            intent.setData(uri);
            startActivityForResult(intent, 1000);
        });
    }

    /**
     * The label reads the state, a colon and the user's phone number, for example "Ok:1001";
     * before initView the field is null and the call does nothing.
     */
    public void setLinphoneStuta(String message) {
        if (myLinponeStatu != null) {
            myLinponeStatu.setText(message + ":" + BaseApplication.getInstance().getUserInfo().getPhoneNumber());
        }
    }

    private void setNameText() {
        my_name.setText(BaseApplication.getInstance().getUserInfo().getDisplayName());
        my_title.setText(BaseApplication.getInstance().getUserInfo().getOrgName());
    }

    @Override
    public void onResume() {
        super.onResume();
        // The image URL is the HTTP base URL with the user's icon path appended, and the hugh
        // mipmap is shown if loading fails. The image is reloaded on each resume, so it follows
        // any icon change made while the fragment was away.
        Glide.with(getActivity()).load(HttpService.getHttpUrl() + BaseApplication.getInstance().getUserInfo().getIcon()).error(R.mipmap.hugh).into(myHeadPortrait);
    }


}
