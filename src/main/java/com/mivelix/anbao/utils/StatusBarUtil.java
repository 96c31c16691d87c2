/*
 * Adjusts the activity window's status bar: it makes the bar transparent with content drawn
 * beneath it, switches between dark and light icons, and lets the root view pad itself back below
 * the bar. setTranslucentStatus replaces all system UI visibility flags, while
 * setStatusBarDarkTheme edits only its own flag. The dark-icon call must therefore come after
 * setTranslucentStatus, or its flag is wiped.
 */
package com.mivelix.anbao.utils;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

/**
 * Status bar helpers: a transparent bar drawn over the content, and dark or light bar icons.
 */
public class StatusBarUtil {

    /**
     * Sets fitsSystemWindows on the content's root view, so it is padded below the status bar.
     * Does nothing before setContentView.
     */
    public static void setRootViewFitsSystemWindows(Activity activity, boolean fitSystemWindows) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        if (content != null && content.getChildCount() > 0) {
            View root = content.getChildAt(0);
            root.setFitsSystemWindows(fitSystemWindows);
            // requestApplyInsets asks for the window insets to be dispatched again, so the changed
            // flag takes effect now rather than at the next insets change.
            root.requestApplyInsets();
        }
    }

    /**
     * Makes the status bar transparent, with the layout extending under it.
     */
    public static void setTranslucentStatus(Activity activity) {
        Window window = activity.getWindow();
        // The translucent flag makes the system draw its own tinted scrim and overrides
        // setStatusBarColor, so it is cleared first.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        // Without this flag the window ignores the status bar colour set on the next line.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
    }

    /**
     * dark true gives dark status bar icons and text (for a light background); API 23 and up.
     */
    public static void setStatusBarDarkTheme(Activity activity, boolean dark) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        View decor = activity.getWindow().getDecorView();
        // Read-modify-write keeps the layout flags set by setTranslucentStatus, and only the
        // light-status-bar bit is set or cleared.
        int flags = decor.getSystemUiVisibility();
        if (dark) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decor.setSystemUiVisibility(flags);
    }
}
