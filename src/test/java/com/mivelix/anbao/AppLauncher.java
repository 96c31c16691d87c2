/*
 * Starts the app on a simulated 360x640dp xhdpi phone under Robolectric with native graphics, lets
 * it run, then reports what a user would see. launch writes the host settings and optionally saves
 * a login, then runs the main looper. It prints the top activity, the visible texts, the latest
 * toast and any intents no app component handled. Finally it renders all windows through
 * screenshot into a PNG.
 */
package com.mivelix.anbao;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.util.List;

/**
 * Not a test: runs the app in Robolectric as a phone would (README, "Start the app"). The real BaseApplication, the
 * manifest's launcher activity, the main looper running for launch.seconds; then it prints the resumed activity and
 * its visible texts (dialogs included) and writes a PNG of the window to launch.png.
 * Host settings, written as the app itself writes them: launch.server (the server IP, 127.0.0.1 unless given),
 * and optionally launch.port, launch.user and launch.password (a saved login, as after a sign-in).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        PhoneHost host = new PhoneHost();
        // Settings are written before launch so the app reads them at start. The server IP is
        // always written; the port is written only when a value is given.
        host.cfg("serverIP", System.getProperty("launch.server", "127.0.0.1"));
        String port = System.getProperty("launch.port", "");
        if (!port.isEmpty()) {
            host.cfg("serverPort", port);
        }
        String user = System.getProperty("launch.user", "");
        if (!user.isEmpty()) {
            // A login is saved only when launch.user is set, and the password defaults to empty.
            host.login(user, System.getProperty("launch.password", ""));
        }
        // launch.seconds is in whole seconds, so the default 10 runs the looper for 10000 ms.
        host.launch().run(Long.parseLong(System.getProperty("launch.seconds", "10")) * 1000);

        System.out.println("== resumed activity: " + (host.top() == null ? "none" : host.top().getClass().getName()));
        for (String text : host.texts()) {
            System.out.println("   " + text);
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("== last toast: " + ShadowToast.getTextOfLatestToast());
        }
        // Intents the host collected because nothing in the app could handle them.
        for (android.content.Intent intent : host.unhandled) {
            System.out.println("== no app component for: " + intent);
        }
        // The default path is relative to the working directory of the test run.
        String png = System.getProperty("launch.png", "target/launch.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            screenshot(host.windows()).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== window written to " + png);
    }

    /**
     * Expects the base activity window first, followed by any dialogs or popups. The base must
     * already be laid out, because createBitmap rejects a zero width or height.
     */
    static Bitmap screenshot(List<View> windows) {
        View base = windows.get(0);
        Bitmap bitmap = Bitmap.createBitmap(base.getWidth(), base.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // A white background, so that areas the window leaves transparent do not come out black in
        // the PNG.
        canvas.drawColor(Color.WHITE);
        base.draw(canvas);
        for (View w : windows.subList(1, windows.size())) {
            int gravity = w.getLayoutParams() instanceof WindowManager.LayoutParams
                    ? ((WindowManager.LayoutParams) w.getLayoutParams()).gravity : Gravity.CENTER;
            // Each later window is centred horizontally and placed vertically by its gravity. With
            // a 720x1280 base, a 600x400 dialog lands at x 60 and y 440 when centred, or at y 880
            // when its gravity is bottom.
            float x = (base.getWidth() - w.getWidth()) / 2f;
            float y = (gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM ? base.getHeight() - w.getHeight()
                    : (gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP ? 0 : (base.getHeight() - w.getHeight()) / 2f;
            // The dim covers everything drawn so far, including earlier dialogs, before the next
            // window is drawn, much like the dim the system draws behind a dialog.
            canvas.drawColor(0x66000000);
            // save and restore undo the translation, so each window is offset from the canvas
            // origin and not from the previous window.
            canvas.save();
            canvas.translate(x, y);
            w.draw(canvas);
            canvas.restore();
        }
        return bitmap;
    }
}
