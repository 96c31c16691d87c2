/*
 * Builds the login screen: it restores the saved user name and password, walks the user through
 * runtime permission requests one group at a time, and opens SplashActivity after a non-blank
 * login. onCreate must fill the permission groups before the first request, because
 * showPermissionDialog reads beans through the shared index number, which both it and
 * onRequestPermissionsResult advance. A tap on the version label opens a dialog that rewrites the
 * server address and port in UrlContent and in saved settings. The device-code panel slides in and
 * out, and its open flag changes how key presses are handled.
 */
package com.mivelix.anbao.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.mivelix.anbao.R;
import com.mivelix.anbao.base.BaseActivity;
import com.mivelix.anbao.data.SysInfo;
import com.mivelix.anbao.data.UrlContent;
import com.mivelix.anbao.model.PremessionBean;
import com.mivelix.anbao.preferences.PreferencesManager;
import com.mivelix.anbao.utils.StatusBarUtil;
import com.mivelix.anbao.utils.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * 登录页面
 * 实现功能：登陆，检查版本，修改服务器信息
 */

public class LoginActivity extends BaseActivity implements View.OnClickListener {
    private EditText userName;
    private EditText passWord;
    private FrameLayout fl_newdevice;
    private EditText edt_device_id;
    private TextView tvNewCode;
    private Animation inAnimation;
    /**
     * True only while the device-code panel is shown; showImei's setup sets it and
     * hide_fl_newdevice clears it, and onKeyDown checks it.
     */
    private Boolean isOpenNewDevice = false;

    private boolean isShowPass = false;

    private TextView txt_image_left, txt_title;

    private final int REQUEST_CODE = 200;//请求码
    /**
     * Index into beans of the permission group being handled; it only increases, and once it
     * reaches beans.size() no further groups are requested.
     */
    private int number = 0;
    /**
     * Permission groups, each holding its permissions, hint text and request code, in the order
     * they are asked.
     */
    private List<PremessionBean> beans = new ArrayList<PremessionBean>();
    /**
     * Group whose request is pending; onRequestPermissionsResult compares its code with the
     * incoming requestCode.
     */
    private PremessionBean bean;
    /**
     * Hint dialog shown above the system prompt for the pending group; it is closed when that
     * group's result arrives.
     */
    private AlertDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // The groups must exist before showPermissionDialog runs, since it calls beans.get(number)
        // with number starting at 0.
        registerPermission();
        showPermissionDialog();
        StatusBarUtil.setRootViewFitsSystemWindows(this, true);

        initView();

        //检查版本更新
        Util.checkVersion(this, "", false);
    }

    private void initView() {
        userName = (EditText) findViewById(R.id.userName);
        passWord = (EditText) findViewById(R.id.passWord);
        fl_newdevice = (FrameLayout) findViewById(R.id.fl_newdevice);
        edt_device_id = (EditText) findViewById(R.id.edt_device_id);

        // Both fields are refilled from the "login" preferences that loginBtn writes, so the last
        // credentials entered reappear.
        String loginname = PreferencesManager.getInstance(this, "login").get("loginname", "");
        userName.setText(loginname);
        String loginpassword = PreferencesManager.getInstance(this, "login").get("loginpassword", "");
        passWord.setText(loginpassword);
        findViewById(R.id.loginBtn).setOnClickListener(this);
        findViewById(R.id.tvNewDevice).setOnClickListener(this);
        findViewById(R.id.showPass).setOnClickListener(this); //显示密码钮
        tvNewCode = (TextView) findViewById(R.id.tvNewCode);
        PackageInfo packageInfo = Util.getPackageInfo(context);
        if (packageInfo != null) {
            // Shows the version as, for example, "v1.2 - 12" for versionName 1.2 and versionCode
            // 12; without package info the label is left blank.
            tvNewCode.setText("v" + packageInfo.versionName + " - " + packageInfo.versionCode);
        } else {
            tvNewCode.setText("");
        }
        tvNewCode.setOnClickListener(this);

        findViewById(R.id.tvNewDian).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.loginBtn://登录按钮
                loginBtn();
                break;
            case R.id.tvNewDevice://查看设备码
                showImei();
                break;
            case R.id.txt_image_left: //查看设备码左上角返回按钮
            case R.id.btn_close_newdevice: //查看设备码取消按钮
                hide_fl_newdevice();
                break;
            case R.id.showPass: //点击显示密码铵钮
                // Flips between visible text and masked password input on each tap.
                isShowPass =! isShowPass;
                if (isShowPass) {
                    passWord.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else {
                    passWord.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
                break;
            case R.id.tvNewCode: //修改服务器信息按钮, 输入服务器地址和端口
                LayoutInflater inflater = LayoutInflater.from(LoginActivity.this);
                View sv = inflater.inflate(R.layout.dialog_item_ipsetting, null);
                final EditText edit_serverip = (EditText) sv.findViewById(R.id.edit_serverip);
                final EditText edit_serverport = (EditText) sv.findViewById(R.id.edit_serverport);
                // The dialog starts from the current static server values, so cancelling leaves
                // them unchanged.
                edit_serverip.setText(UrlContent.IP);
                edit_serverport.setText(UrlContent.PORT);
                new android.app.AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
                        .setTitle("").setIcon(R.mipmap.xfc_icon).setView(sv)
                        .setNegativeButton(getString(R.string.exit_dialog_negbutton), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The new address and port are persisted through SysInfo and also written
                        // to the statics used by the running process.
                        SysInfo.saveStringSettings(LoginActivity.this, "serverIP", edit_serverip.getText().toString());
                        SysInfo.saveStringSettings(LoginActivity.this, "serverPort", edit_serverport.getText().toString());
                        UrlContent.IP = edit_serverip.getText().toString();
                        UrlContent.PORT = edit_serverport.getText().toString();
                        // Runs after IP and PORT are assigned, so the rebuild sees the values just
                        // entered.
                        UrlContent.initUrl();
                        dialog.dismiss();
                    }
                }).show();
                break;
            case R.id.tvNewDian:
                //请电池忽略优化
                Util.ignoreBatteryOptimization(this);
                break;
        }
    }

    //隐藏frameLayoutNeed 动画
    public void hide_fl_newdevice() {
        // The keyboard is hidden first, using the panel's window token, so it does not stay open
        // over the login form.
        hide_input_method();
        Animation animationOut;
        animationOut = inAnimation = AnimationUtils.loadAnimation(this,
                R.anim.push_bottom_out);
        fl_newdevice.startAnimation(animationOut);
        // Visibility is set to GONE right after the slide-out animation starts.
        fl_newdevice.setVisibility(View.GONE);
        isOpenNewDevice = false;
    }

    //隐藏输入法
    public void hide_input_method() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // hideSoftInputFromWindow is called only when the input method manager reports it is
        // active.
        if (inputMethodManager.isActive()) {
            inputMethodManager.hideSoftInputFromWindow(fl_newdevice.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    //查看设备码
    private void showImei() {
        // The panel is made visible before the slide-in animation starts, so the animation has
        // something to draw.
        fl_newdevice.setVisibility(View.VISIBLE);
        Animation animationIn = inAnimation = AnimationUtils.loadAnimation(this,
                R.anim.push_bottom_in);
        fl_newdevice.startAnimation(animationIn);
        // Fills the panel's header and device code, and sets the open flag used by onKeyDown.
        initNewDeviceFrame();
    }

    //为页面中间内容赋值
    private void initNewDeviceFrame() {
        txt_image_left = (TextView) fl_newdevice
                .findViewById(R.id.txt_image_left);
        txt_title = (TextView) fl_newdevice.findViewById(R.id.txt_title);
        txt_title.setVisibility(View.GONE);
        txt_image_left.setVisibility(View.VISIBLE);
        // This activity handles the header's click and routes it to hide_fl_newdevice through
        // onClick.
        txt_image_left.setOnClickListener(this);
        txt_image_left.setText(getResources().getString(R.string.app_name));
        // The device code comes from Util.getIMEI and is placed in the read-only view of the
        // panel.
        String imei = Util.getIMEI(this);
        edt_device_id.setText(imei);
        isOpenNewDevice = true;
    }

    //登陆按钮监听
    private void loginBtn() {
        // Fields are checked after trimming, so a value of only spaces counts as empty, but the
        // untrimmed text is what gets saved.
        if (userName.getText().toString().trim().equals("")
                || passWord.getText().toString().trim().equals("")) {
            if (userName.getText().toString().trim().equals("")) {
                showToast(getStringById(R.string.not_null_username));
                return;
            }
            if (passWord.getText().toString().trim().equals("")) {
                // The user name is saved even when the password is missing, so it is already
                // filled in on the next visit.
                PreferencesManager.getInstance(this, "login").put("loginname", userName.getText().toString());
                showToast(getStringById(R.string.not_null_passwrod));
                return;
            }

        } else {
            // On a complete entry both values are stored before leaving, which is what initView
            // reads back later.
            PreferencesManager.getInstance(this, "login").put("loginname", userName.getText().toString());
            PreferencesManager.getInstance(this, "login").put("loginpassword", passWord.getText().toString());
            // The success flag is set both in the SysInfo static and in saved settings.
            SysInfo.bLastLoginSuc = true;
            SysInfo.saveBooleanSettings(this, "bLastLoginSuc", true);

            Intent intent = new Intent(LoginActivity.this, SplashActivity.class);
            startActivity(intent);
            // Finishing removes the login screen from the back stack, so Back from SplashActivity
            // does not return here.
            this.finish();
            return;
        }
    }

// ==================================  权限requestPermissions=========================

    private void registerPermission() {
        // Groups are added in the order they are requested, and each gets its own request code
        // from 101 to 106.
        List<String> storages = new ArrayList<>();
        storages.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        storages.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        beans.add(new PremessionBean(storages, "照片、媒体、文件权限使用说明:\n用于聊天发送图片、视频、文件和上报选择文件等场景", 101));
        //位置权限信息
        List<String> locations = new ArrayList<>();
        locations.add(Manifest.permission.ACCESS_FINE_LOCATION);
        locations.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        beans.add(new PremessionBean(locations, "位置信息权限使用说明:\n用于聊天发送位置、打卡、位置上报等场景", 102));
        //相机相关
        List<String> cameras = new ArrayList<>();
        cameras.add(Manifest.permission.CAMERA);
        beans.add(new PremessionBean(cameras, "相机权限使用说明:\n用于聊天拍照和录制视频、打卡拍照、视频会商、图片上报等场景", 103));
        //麦克风
        List<String> maikes = new ArrayList<>();
        maikes.add(Manifest.permission.RECORD_AUDIO);
        beans.add(new PremessionBean(maikes, "麦克风权限使用说明:\n用于聊天发送语音、视频会商、直播等场景", 104));
        //电话和通话相关
        List<String> callphones = new ArrayList<>();
        callphones.add(Manifest.permission.READ_PHONE_NUMBERS);
        callphones.add(Manifest.permission.READ_PHONE_STATE);
        callphones.add(Manifest.permission.CALL_PHONE);
        beans.add(new PremessionBean(callphones, "电话和通话权限使用说明:\n用于任务通知相关人员和视频通话等场景", 105));
        //短信
        List<String> smss = new ArrayList<>();
        smss.add(Manifest.permission.READ_SMS);
        smss.add(Manifest.permission.DISABLE_KEYGUARD);
        beans.add(new PremessionBean(smss, "短信权限使用说明:\n用于任务通知相关人员等场景", 106));
    }

    /**
     * Recurses over the groups: it requests only the permissions in the current group that are not
     * yet granted, and silently skips fully granted groups. For example, if storage and location
     * are already granted, number goes 0, 1, 2 and the camera group is requested with code 103.
     */
    private void showPermissionDialog() {
        List<String> deniedPermission = new ArrayList<>();
        // A check result other than PERMISSION_GRANTED (0) marks the permission as still needed.
        for (String per : beans.get(number).getList()) {
            int checkSelfPermissionResult = this.checkSelfPermission(per);//返回结果 0 有该权限
            if (checkSelfPermissionResult != PackageManager.PERMISSION_GRANTED) {   //不具有该权限
                deniedPermission.add(per);
            }
        }
        if (deniedPermission.size() > 0) {
            bean = beans.get(number);
            // The system prompt is requested first, and then the hint dialog explaining the group
            // is shown with it.
            requestPermissions(deniedPermission.toArray(new String[deniedPermission.size()]), beans.get(number).getCode());
            dialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT).setMessage(beans.get(number).getHintText()).create();
            dialog.show();
            Window dialogWindow = dialog.getWindow();
            if (dialogWindow != null) {
                WindowManager.LayoutParams lp = dialogWindow.getAttributes();
                // The hint dialog is pinned to the top of the screen, 100 pixels down, so it stays
                // clear of the centred system prompt.
                lp.gravity = Gravity.TOP;
                lp.y = 100;
                dialogWindow.setAttributes(lp);
            }
        } else {
            // A fully granted group produces no callback, so the index is advanced here rather
            // than in onRequestPermissionsResult.
            number++;
            if (number < beans.size()) { //判断是否已弹至最后一个权限
                showPermissionDialog();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the result for the pending group moves on to the next group; any other request code
        // is passed to the superclass and ignored here.
        if (requestCode == bean.getCode()) { //判断请求码是否一致
            //关闭当前提示框
            dialog.dismiss();
            dialog.cancel();
            // Moves on whether or not the permissions were granted, so each group is asked once
            // per launch.
            number++;
            if (number < beans.size()) { //判断是否已弹至最后一个权限
                showPermissionDialog();
            }
        }
    }

    /**
     * 返回功能键
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the panel is open, any key closes it instead of acting as usual.
        if (isOpenNewDevice) {
            hide_fl_newdevice();
            return false;
        }
        // Back on the plain login screen ends the whole process through System.exit instead of
        // only finishing the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            System.exit(0);
        }
        return false;
    }
}
