/*
 * Lets a logged-in user change their password. The button handler checks the three fields in a
 * fixed order and shows a toast at the first check that fails. Only when every check passes does
 * it send the new password through LoginPresenter.saveUser. On success it tears the session down
 * with destoryApp, clears the remembered-login flag in saved settings and in SysInfo, opens
 * LoginActivity and destroys SysInfo.core, so the user must sign in again with the new password.
 */
package com.mivelix.anbao.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.mivelix.anbao.R;
import com.mivelix.anbao.base.BaseActivity;
import com.mivelix.anbao.base.BaseApplication;
import com.mivelix.anbao.components.PasteEditText;
import com.mivelix.anbao.data.SysInfo;
import com.mivelix.anbao.http.callback.BaseView;
import com.mivelix.anbao.preferences.PreferencesManager;
import com.mivelix.anbao.presenter.LoginPresenter;
import com.mivelix.anbao.utils.AppManager;
import com.mivelix.anbao.utils.StatusBarUtil;

public class ChangePasswordActivity extends BaseActivity {

    private PasteEditText old_password, new_password, change_new_password;
    private TextView back;
    private Button btn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        StatusBarUtil.setRootViewFitsSystemWindows(this, true);
        StatusBarUtil.setStatusBarDarkTheme(this, true);
        initTitle();
        ininView();
    }

    /**
     * Hides the centred title and uses the left back label as the heading; tapping it finishes the
     * screen without saving anything.
     */
    private void initTitle() {
        TextView title = (TextView) findViewById(R.id.txt_title);
        title.setVisibility(View.GONE);
        back = (TextView) findViewById(R.id.txt_image_left);
        back.setVisibility(View.VISIBLE);
        back.setText("修改密码");
        back.setOnClickListener(view -> {
            finish();
        });
    }

    private void ininView() {
        old_password = (PasteEditText) findViewById(R.id.old_password);
        new_password = (PasteEditText) findViewById(R.id.new_password);
        change_new_password = (PasteEditText) findViewById(R.id.change_new_password);
        btn = (Button) findViewById(R.id.change__password_btn);
        // Because the checks run in order, an empty old password is reported before a wrong one.
        // The old password is compared with "loginpassword" from the "login" preferences, which
        // defaults to the empty string when nothing is stored.
        btn.setOnClickListener(view -> {
            if(old_password.getText().toString()==null||old_password.getText().toString().equals("")){
                Toast.makeText(ChangePasswordActivity.this, "请输入旧密码", Toast.LENGTH_SHORT).show();
            }else if(!old_password.getText().toString().equals(PreferencesManager.getInstance(this, "login").get("loginpassword", ""))){
                // 旧密码须与登录时的密码一致
                Toast.makeText(ChangePasswordActivity.this, "旧密码错误", Toast.LENGTH_SHORT).show();
            }else if(new_password.getText().toString()==null||new_password.getText().toString().equals("")){
                Toast.makeText(ChangePasswordActivity.this, "请输入新密码", Toast.LENGTH_SHORT).show();
            }else if(!new_password.getText().toString().equals(change_new_password.getText().toString())){
                // On a mismatch only the confirmation field is cleared; the new password is kept,
                // so the user retypes just the confirmation.
                change_new_password.setText("");
                Toast.makeText(ChangePasswordActivity.this, "确认密码和新密码不一样，请从新输入", Toast.LENGTH_SHORT).show();
            }else{
                LoginPresenter loginPresenter = new LoginPresenter();
                // The user id comes from the application-wide user info, so this path assumes a
                // logged-in user is present.
                loginPresenter.saveUser(BaseApplication.getInstance().getUserInfo().getUserId(),new_password.getText().toString(), new BaseView() {
                    @Override
                    public void onSuccess(Object o) {
                        Toast.makeText(ChangePasswordActivity.this, "修改成功", Toast.LENGTH_SHORT).show();
                        // Logout and activity teardown run before LoginActivity is started, so the
                        // activities closed through AppManager do not include the new login
                        // screen.
                        destoryApp(ChangePasswordActivity.this);
                        SysInfo.saveBooleanSettings(ChangePasswordActivity.this, "bLastLoginSuc", false);
                        SysInfo.bLastLoginSuc=false;
                        startActivity(new Intent(ChangePasswordActivity.this, LoginActivity.class));
                        SysInfo.core.destroy();
                    }
                    @Override
                    public void onFailed(String t) { }
                });
            }

        });

    }

    /**
     * Logs out through a fresh LoginPresenter, clears SysInfo, finishes every activity through
     * AppManager and then destroys the application object. Any exception from that last step is
     * swallowed, so the caller's success steps still run.
     */
    public void destoryApp(Activity context) {
        LoginPresenter presenter = new LoginPresenter();
        presenter.logOut();
        SysInfo.destroy();
        AppManager.getAppManager().finishAllActivityAndExit(context);
        try {
            BaseApplication.getInstance().destory();
        } catch (Exception e) {

        }
    }
}
