/*
 * These tests cover the app's first starts. On the first launch the splash screen shows the
 * privacy dialog. Agreeing writes isFirstLogin false to the "cfg" preferences, so later starts
 * open the login screen directly. The login screen's server dialog writes the address to "cfg",
 * and UrlContent and HttpService pick it up at once and again on the next start.
 */
package com.mivelix.anbao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.mivelix.anbao.activity.LoginActivity;
import com.mivelix.anbao.activity.SplashActivity;
import com.mivelix.anbao.data.UrlContent;
import com.mivelix.anbao.http.HttpService;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The app's start: the first start's privacy dialog, the login screen, and its server-address dialog. */
public class StartTest extends AppTest {

    @Test
    public void firstStartShowsSplashWithPrivacyDialog() {
        // Half a second lets the splash screen put up its dialog before its texts are read.
        host.launch().run(500);
        assertTrue(host.top() instanceof SplashActivity);
        // The dialog's title is built from the app's name resource.
        assertTrue(host.texts().contains("欢迎使用" + host.app.getString(R.string.app_name)));
        assertTrue(host.texts().contains("隐私政策"));
        assertNotNull(host.find("同意"));
    }

    @Test
    public void agreeingOpensLoginAndIsRemembered() {
        // tap finds the button by its visible text.
        host.launch().run(500).tap("同意");
        assertNotNull(host.await(LoginActivity.class, 2000));
        // The default is true, so a missing key fails the check as well as a wrong value.
        assertFalse(host.app.getSharedPreferences("cfg", 0).getBoolean("isFirstLogin", true));

        host = host.restart();
        host.launch().run(500);
        // The stored agreement alone decides this: no dialog is shown again.
        assertTrue("a later start goes straight to the login screen", host.top() instanceof LoginActivity);
    }

    @Test
    public void serverDialogStoresAddressThatTheAppUses() {
        host.cfg("isFirstLogin", false).launch();
        LoginActivity login = host.await(LoginActivity.class, 2000);
        // tvNewCode opens the server-address dialog.
        login.findViewById(R.id.tvNewCode).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_serverip)).setText(SERVER);
        ((EditText) dialog.findViewById(R.id.edit_serverport)).setText("7978");
        // The positive button stores both fields.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(100);

        assertEquals(SERVER, host.app.getSharedPreferences("cfg", 0).getString("serverIP", null));
        // The HTTPS address uses the port typed into the dialog.
        assertEquals("https://127.0.0.1:7978", HttpService.getHttpUrl(true));
        // The plain HTTP address keeps UrlContent.HTTP_PORT, whatever port was typed.
        assertEquals("http://127.0.0.1:" + UrlContent.HTTP_PORT, HttpService.getHttpUrl(false));
        // The MQTT push address is the bare host, without scheme or port.
        assertEquals(SERVER, UrlContent.MQTT_PUSH_URL);

        // The next start reads it back before anything else.
        host.cfg("serverIP", "localhost");
        // The value is written straight to preferences before the restart, so the new address can
        // only come from what the app reads at start.
        host = host.restart();
        host.launch().run(300);
        assertEquals("localhost", UrlContent.IP);
        // The port typed before the restart is still in use.
        assertEquals("https://localhost:7978", HttpService.getHttpUrl(true));
    }
}
