/*
 * Base class for tests that drive the whole app on a simulated phone. Before each test it empties
 * the shared storage and creates a host pointed at the local replacement server; after each test
 * it ends the app's process. Subclasses sign in through signIn, which works the real login screen.
 * They act as a second client through otherPhone, which talks to the server's plain-http port
 * directly.
 */
package com.mivelix.anbao;

import android.widget.EditText;

import com.mivelix.anbao.activity.LoginActivity;
import com.mivelix.anbao.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Each test is one run of the app on the phone: the host is set up before it, and the app's process ends after it.
 * The replacement server (stubs/server) and mosquitto must be running (README).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static final String SERVER = "127.0.0.1";
    protected static final String PASSWORD = "123456";

    protected PhoneHost host;

    @Before
    public void startHost() throws java.io.IOException {
        // A new phone: its shared storage starts empty, as its settings files do.
        if (java.nio.file.Files.isDirectory(PhoneHost.STORAGE)) {
            try (java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.walk(PhoneHost.STORAGE)) {
                files.sorted(java.util.Comparator.reverseOrder()).filter(f -> !f.equals(PhoneHost.STORAGE)).forEach(f -> f.toFile().delete());
            }
        }
        // cfg returns the host, so settings can be chained. The app reaches the server on port
        // 7978, while otherPhone uses port 7977.
        host = new PhoneHost().cfg("serverIP", SERVER).cfg("serverPort", "7978");
    }

    @After
    public void endProcess() {
        host.endProcess();
    }

    /** Signs in on the login screen as a user does, and waits for the main screen. */
    protected MainActivity signIn(String user) {
        // isFirstLogin is set before launch so that the app reads it as it starts.
        host.cfg("isFirstLogin", false).launch();
        // Waits up to 3000 ms for the login screen, and later up to 10000 ms for the main screen
        // after the tap, since signing in goes through the server.
        LoginActivity login = host.await(LoginActivity.class, 3000);
        ((EditText) login.findViewById(R.id.userName)).setText(user);
        ((EditText) login.findViewById(R.id.passWord)).setText(PASSWORD);
        login.findViewById(R.id.loginBtn).performClick();
        MainActivity main = host.await(MainActivity.class, 10000);
        // A further 1500 ms of looper time lets work queued by the main screen run before the
        // caller inspects it.
        host.run(1500);
        return main;
    }

    /** Another phone's request to the replacement server (plain http port), as the given device. */
    protected static String otherPhone(String path, String query) {
        try {
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(
                    "http://" + SERVER + ":7977" + path + "?" + query).openConnection();
            c.setRequestMethod("POST");
            c.setRequestProperty("User-Agent", "other-phone");
            try (java.io.InputStream in = c.getInputStream()) {
                // An error status makes getInputStream throw, which surfaces here as
                // IllegalStateException and fails the calling test.
                return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
