/*
 * Each test drives the app through the host harness it inherits from AppTest. A test seeds
 * preferences with login or cfg, launches, and moves the phone's clock with run or await. It then
 * checks the top activity, the stored preferences and the latest toast. A successful sign-in must
 * store the user, the login name, the MQTT subscriptions and the device id, which a restart then
 * reuses to reach MainActivity. The failing paths are a wrong password, a port with no server, and
 * a local HTTPS server that answers 502, and each must end on LoginActivity with a toast.
 */
package com.mivelix.anbao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.mivelix.anbao.activity.LoginActivity;
import com.mivelix.anbao.activity.MainActivity;
import com.mivelix.anbao.activity.SplashActivity;
import com.mivelix.anbao.base.BaseApplication;
import com.mivelix.anbao.data.Constants;
import com.mivelix.anbao.service.MqttService;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/** Sign in, its error paths, and the automatic sign-in of a later start. */
public class SignInTest extends AppTest {

    @Test
    public void signInStoresUserStartsMqttAndLaterStartsSignInByThemselves() {
        // signIn must return a result; the user id checked next is the one the server gives this
        // login name.
        assertNotNull(signIn("lihua"));
        assertEquals("u-ba-li", BaseApplication.getInstance().getUserInfo().getUserId());
        // The login name goes to the "login" preferences under "loginname", which the restart
        // below relies on.
        assertEquals("lihua", host.app.getSharedPreferences("login", 0).getString("loginname", null));
        // The subscribed topics are kept as one string, so the check is for a substring; passing
        // topics as the message shows the whole list if it fails.
        String topics = host.app.getSharedPreferences("MqttService", 0).getString("PREF_SUBSCRIBED_LIST", "");
        assertTrue(topics, topics.contains(Constants.TOPIC_LOGIN_KICK + "u-ba-li"));
        // The device id is the login name in upper case: "lihua" gives "LIHUA".
        assertEquals("LIHUA", host.app.getSharedPreferences("MqttService", 0).getString("deviceID", null));
        // The MQTT service must have been started, not just configured.
        assertTrue(host.services.containsKey(MqttService.class.getName()));

        // restart replaces host, so later calls must use the new one; the stored login lets a
        // plain launch reach MainActivity without the login screen.
        host = host.restart();
        host.launch();
        assertNotNull(host.await(MainActivity.class, 10000));
    }

    @Test
    public void backDuringTheSplashsWaitOpensNothingAfterwards() {
        // login seeds stored credentials, so the launch starts signing in from the splash screen.
        host.login("lihua", PASSWORD).launch();
        SplashActivity splash = (SplashActivity) host.top();
        host.awaitSignIn();
        // Sign-in has finished but the splash screen is still on top, which is the wait that back
        // interrupts.
        assertTrue("signed in, still waiting", host.top() == splash);
        splash.onBackPressed();
        // Three seconds is enough to let any pending move to MainActivity happen if back had not
        // stopped it.
        host.run(3000);
        // The whole activity stack is searched, not just the top, so a MainActivity opened behind
        // anything else also fails the test.
        assertFalse(host.activities().stream().anyMatch(a -> a instanceof MainActivity));
    }

    @Test
    public void wrongPasswordShowsServerMessageAndReturnsToLogin() {
        // With isFirstLogin false the privacy dialog is skipped and the login screen opens.
        host.cfg("isFirstLogin", false).launch();
        LoginActivity login = host.await(LoginActivity.class, 3000);
        ((EditText) login.findViewById(R.id.userName)).setText("lihua");
        ((EditText) login.findViewById(R.id.passWord)).setText("wrong");
        login.findViewById(R.id.loginBtn).performClick();
        host.run(1000);
        assertNotNull(host.await(LoginActivity.class, 5000));
        // The toast shows the server's own error text, not a text of the app.
        assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unreachableServerReturnsToLogin() {
        // The stored server port is changed so that the sign-in request cannot connect.
        host.login("lihua", PASSWORD).cfg("serverPort", "9").launch();
        assertNotNull(host.await(LoginActivity.class, 8000));
        assertEquals("连接服务器失败,请联系相关工作人员", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void serverAnsweringAnErrorStatusReturnsToLogin() throws Exception {
        // A server (behind the replacement server's certificate) that answers every request with 502.
        char[] password = "anbao-server".toCharArray();
        // The key store is the stub server's certificate, so this server presents the same
        // certificate the app already accepts from the stub.
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get("stubs/server/src/main/resources/server.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        // Only key managers are given; null trust managers and a null random leave the TLS
        // defaults in place.
        tls.init(kmf.getKeyManagers(), null, null);
        // Port 0 lets the system pick a free port, read back when the app is configured; a backlog
        // of 0 takes the system default.
        HttpsServer failing = HttpsServer.create(new InetSocketAddress(SERVER, 0), 0);
        failing.setHttpsConfigurator(new HttpsConfigurator(tls));
        failing.createContext("/", exchange -> {
            // A length of -1 sends the 502 with no body.
            exchange.sendResponseHeaders(502, -1);
            exchange.close();
        });
        failing.start();
        try {
            // The app is pointed at this server's port, so its sign-in gets the 502.
            host.login("lihua", PASSWORD).cfg("serverPort", failing.getAddress().getPort()).launch();
            assertNotNull(host.await(LoginActivity.class, 8000));
            // An error status gives the same toast as a failed connection.
            assertEquals("连接服务器失败,请联系相关工作人员", ShadowToast.getTextOfLatestToast());
        } finally {
            // stop runs in finally so the port is freed even when an assertion fails; 0 means no
            // grace period.
            failing.stop(0);
        }
    }

    @Test
    public void emptyFieldsAreRefused() {
        host.cfg("isFirstLogin", false).launch();
        LoginActivity login = host.await(LoginActivity.class, 3000);
        // With both fields empty, only the user name is reported: it is checked first.
        login.findViewById(R.id.loginBtn).performClick();
        assertEquals(login.getString(R.string.not_null_username), ShadowToast.getTextOfLatestToast());
        ((EditText) login.findViewById(R.id.userName)).setText("lihua");
        login.findViewById(R.id.loginBtn).performClick();
        // Once a name is entered, the empty password is reported next.
        assertEquals(login.getString(R.string.not_null_passwrod), ShadowToast.getTextOfLatestToast());
        host.run(500);
        // After half a second the login screen is still on top, so a refused sign-in opens no
        // other screen.
        assertTrue(host.top() instanceof LoginActivity);
    }
}
