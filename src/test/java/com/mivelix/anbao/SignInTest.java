package com.mivelix.anbao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.mivelix.anbao.activity.LoginActivity;
import com.mivelix.anbao.activity.MainActivity;
import com.mivelix.anbao.base.BaseApplication;
import com.mivelix.anbao.data.Constants;
import com.mivelix.anbao.service.MqttService;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Sign in, its error paths, and the automatic sign-in of a later start. */
public class SignInTest extends AppTest {

    @Test
    public void signInStoresUserStartsMqttAndLaterStartsSignInByThemselves() {
        assertNotNull(signIn("lihua"));
        assertEquals("u-ba-li", BaseApplication.getInstance().getUserInfo().getUserId());
        assertEquals("lihua", host.app.getSharedPreferences("login", 0).getString("loginname", null));
        String topics = host.app.getSharedPreferences("MqttService", 0).getString("PREF_SUBSCRIBED_LIST", "");
        assertTrue(topics, topics.contains(Constants.TOPIC_LOGIN_KICK + "u-ba-li"));
        assertEquals("LIHUA", host.app.getSharedPreferences("MqttService", 0).getString("deviceID", null));
        assertTrue(host.services.containsKey(MqttService.class.getName()));

        host = host.restart();
        host.launch();
        assertNotNull(host.await(MainActivity.class, 10000));
    }

    @Test
    public void wrongPasswordShowsServerMessageAndReturnsToLogin() {
        host.cfg("isFirstLogin", false).launch();
        LoginActivity login = host.await(LoginActivity.class, 3000);
        ((EditText) login.findViewById(R.id.userName)).setText("lihua");
        ((EditText) login.findViewById(R.id.passWord)).setText("wrong");
        login.findViewById(R.id.loginBtn).performClick();
        host.run(1000);
        assertNotNull(host.await(LoginActivity.class, 5000));
        assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unreachableServerReturnsToLogin() {
        host.login("lihua", PASSWORD).cfg("serverPort", "9").launch();
        assertNotNull(host.await(LoginActivity.class, 8000));
        assertEquals("连接服务器失败,请联系相关工作人员", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyFieldsAreRefused() {
        host.cfg("isFirstLogin", false).launch();
        LoginActivity login = host.await(LoginActivity.class, 3000);
        login.findViewById(R.id.loginBtn).performClick();
        assertEquals(login.getString(R.string.not_null_username), ShadowToast.getTextOfLatestToast());
        ((EditText) login.findViewById(R.id.userName)).setText("lihua");
        login.findViewById(R.id.loginBtn).performClick();
        assertEquals(login.getString(R.string.not_null_passwrod), ShadowToast.getTextOfLatestToast());
        host.run(500);
        assertTrue(host.top() instanceof LoginActivity);
    }
}
