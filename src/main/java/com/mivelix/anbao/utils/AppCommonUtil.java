/*
 * Two stateless helpers. One asks the system which services are running and matches a class name;
 * the other builds a reusable rotation for a busy indicator.
 */
package com.mivelix.anbao.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

import java.util.List;

/**
 * Service and animation helpers.
 */
public class AppCommonUtil {

    /**
     * Whether a service of this app with the given class name is running.
     */
    public static boolean isServiceRunning(Context context, String className) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every entry the system will return; on newer Android versions
        // that list is limited to the caller's own services.
        List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
        if (services != null) {
            for (ActivityManager.RunningServiceInfo info : services) {
                // The match is on the full name, as Class.getName() gives it; a simple class name
                // never matches.
                if (info.service.getClassName().equals(className)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * An endless clockwise turn about the view's centre (the "searching" ring).
     */
    public static Animation createRotateAnimation() {
        RotateAnimation animation = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        // One full turn per 1000 ms, repeated without end at constant speed because of the linear
        // interpolator. The caller must cancel or clear it to stop it.
        animation.setDuration(1000);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setInterpolator(new LinearInterpolator());
        return animation;
    }
}
