/*
 * Shows the welcome screen, loads the server settings into UrlContent once, and then routes the
 * user. After an earlier successful login, it logs in again with the stored name and password,
 * starts the MQTT service, and opens MainActivity no sooner than two seconds after creation. If
 * that login fails, it opens LoginActivity instead. Without an earlier login, it shows a first-run
 * dialog or goes straight to LoginActivity. mHandler carries the delayed hand-off; onDestroy
 * clears it, and the login callbacks check it before posting.
 */
package com.mivelix.anbao.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.mivelix.anbao.R;
import com.mivelix.anbao.base.BaseActivity;
import com.mivelix.anbao.base.BaseApplication;
import com.mivelix.anbao.data.Constants;
import com.mivelix.anbao.data.SysInfo;
import com.mivelix.anbao.data.UrlContent;
import com.mivelix.anbao.dialog.HintDialog;
import com.mivelix.anbao.http.callback.BaseView;
import com.mivelix.anbao.model.UserInfo;
import com.mivelix.anbao.preferences.PreferencesManager;
import com.mivelix.anbao.presenter.LoginPresenter;
import com.mivelix.anbao.service.MqttService;
import com.mivelix.anbao.utils.Util;

public class SplashActivity extends BaseActivity {
    private TextView description;
    private LoginPresenter presenter;

    /**
     * Both runnables finish the splash after starting the next screen, so Back does not return to
     * it.
     */
    Runnable goToMainActivity = () -> {
        Intent intent = new Intent(SplashActivity.this, MainActivity.class);
        startActivity(intent);
        finish();
    };
    Runnable goToLoginActivity = () -> {
        Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses a LoginActivity already in the task rather than
        // stacking a new one on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    };
    private Handler mHandler;
    private long mStartTime;
    private long loadingTime;
    /**
     * Minimum time, in milliseconds, that the splash stays up on the auto-login path.
     */
    private static final int SHOW_TIME_MIN = 2000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        description = findViewById(R.id.tvDescription);
        description.setText("欢迎使用"+getResources().getString(R.string.app_name));
        mStartTime = System.currentTimeMillis();
        // Settings are read only while serverIP is still null. A null or empty stored IP or port
        // keeps the UrlContent default, and initUrl rebuilds the addresses from the chosen pair.
        if (SysInfo.serverIP == null){
            SysInfo.readSettings();
            UrlContent.IP = SysInfo.serverIP == null || SysInfo.serverIP.isEmpty() ? UrlContent.IP : SysInfo.serverIP;
            UrlContent.PORT = SysInfo.serverPort == null || SysInfo.serverPort.isEmpty() ? UrlContent.PORT : SysInfo.serverPort;
            UrlContent.initUrl();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so coming back to this screen logs in again. The handler is made
        // on the current looper and used for the hand-off posts.
        if (SysInfo.bLastLoginSuc){
            String name = PreferencesManager.getInstance(SplashActivity.this,"login").get("loginname");
            String password = PreferencesManager.getInstance(SplashActivity.this,"login").get("loginpassword");
            String macid = Util.getIMEI(this);
            mHandler = new Handler(Looper.myLooper());
            if (presenter == null) {
                presenter = new LoginPresenter();
            }
            presenter.login(name, password,macid, new BaseView<UserInfo>() {
                @Override
                public void onSuccess(UserInfo loginInfo) {
                    SysInfo.bLastLoginSuc = true;
                    SysInfo.saveBooleanSettings(SplashActivity.this,"bLastLoginSuc",true);
                    // The MQTT topics are built from the user name in upper case, the user id, the
                    // org tree and the org id.
                    runOnUiThread(new MqttRunnable(loginInfo.getUserName().toUpperCase(),loginInfo.getUserId(),loginInfo.getOrgTree(),loginInfo.getOrgId()));
                    loadingTime = System.currentTimeMillis() - mStartTime;

                    // The handler is cleared once the activity is destroyed
                    if (mHandler == null) {
                        return;
                    }
                    //如果还没到规定显示时间就再发个延时处理
                    if (loadingTime < SHOW_TIME_MIN) {
                        // Example: a login that returns 700 ms after onCreate posts the hand-off
                        // 1300 ms later, while one returning at 2500 ms posts it at once.
                        mHandler.postDelayed(goToMainActivity, SHOW_TIME_MIN - loadingTime);
                    } else {
                        mHandler.post(goToMainActivity);
                    }
                }
                @Override
                public void onFailed(String msg) {
                    Toast.makeText(SplashActivity.this, msg, Toast.LENGTH_SHORT).show();
                    // A failed login goes to LoginActivity through the same handler, and nothing
                    // is posted once the screen is destroyed.
                    if (mHandler!= null){
                        mHandler.post(goToLoginActivity);
                    }
                }
            });

        }else{
            // SysInfo.isFirstLogin brings up the first-run dialog, whose accept button clears the
            // flag.
            if(SysInfo.isFirstLogin){
                showTitle();
            } else {
                Intent intent = new Intent();
                intent.setClass(SplashActivity.this,LoginActivity.class);
                startActivity(intent);
                finish();
            }

        }
    }

    /**
     * Saves the MQTT device id and the colon-separated list of topics to subscribe in the
     * MqttService preferences, then starts the service. The list mixes shared topics with ones
     * suffixed by the user name, user id, org tree or org id.
     */
    class MqttRunnable implements Runnable{

        String username ;
        String userId;
        String tree;
        String orgId;
        MqttRunnable(String username,String userId,String tree,String orgId){
            this.username = username;
            this.userId = userId;
            this.tree = tree;
            this.orgId = orgId;
        }

        @Override
        public void run() {
            // 拼接orgtree
            tree = tree.replaceAll("(.{8})", "$1/");
            // The replaceAll above puts a slash after every eight characters, and this line drops
            // the trailing slash. Example: AAAAAAAABBBBBBBB becomes AAAAAAAA/BBBBBBBB, which below
            // prefixes a wildcard topic ending in /#.
            tree = tree.substring(0, tree.length() - 1);

            PreferencesManager.getInstance(BaseApplication.getInstance(), "MqttService").put("deviceID", username);
            PreferencesManager.getInstance(BaseApplication.getInstance(), "MqttService").put("PREF_SUBSCRIBED_LIST",
                    Constants.TOPIC_ZAI_QING_UPDATE + ":" +
                            Constants.TOPIC_GROUP_UPDATE + ":" +
                            Constants.TOPIC_ZAI_QING_CLOSE + ":" +
                            Constants.TOPIC_GROUP_CLOSE + ":" +
                            Constants.TOPIC_LIVE_DONE + ":" +

                            Constants.TOPIC_CAMCTRL + username + ":" +
                            Constants.TOPIC_NOTIFY + username + ":" +
                            Constants.TOPIC_VIDEO_CONTROL + username + ":" +

                            Constants.TOPIC_FOR_ONE + userId + ":" +
                            Constants.TOPIC_FOR_GAOJING + userId + ":" +
                            Constants.PHOTOTRAN + tree + "/#"+":" +
                            Constants.TOPIC_FOR_ANY +  orgId + ":" +
                            Constants.TOPIC_LOGIN_KICK + userId + ":" +
                            Constants.TOPIC_CHECK_FREQUENCY + userId);

            //发送命令启动mqtt服务
            try {
                MqttService.actionStart(BaseApplication.getInstance());
            } catch (Exception e) {

            }
        }
    }

    /**
     * The accept button saves isFirstLogin as false and opens LoginActivity. The other button ends
     * the whole process with System.exit.
     */
    private void showTitle() {

        final HintDialog customDialog = new HintDialog(this);
        // Touches outside the dialog cannot dismiss it, so one of its two buttons has to be
        // pressed.
        customDialog.setCanceledOnTouchOutside(false);
        customDialog.show();

        customDialog.setHintLogin(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                customDialog.dismiss();
                customDialog.cancel();
                SysInfo.saveBooleanSettings(SplashActivity.this,"isFirstLogin",false);
                Intent intent = new Intent();
                intent.setClass(SplashActivity.this,LoginActivity.class);
                startActivity(intent);
                finish();
            }
        });

        customDialog.setHintNo(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                customDialog.dismiss();
                customDialog.cancel();
                System.exit(0);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mHandler!=null) {
            // A screen closed during the wait opens nothing afterwards.
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
        if (presenter != null) {
            presenter = null;
        }
    }
}
