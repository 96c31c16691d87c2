/*
 * Keeps a process-wide stack of live activities so that all of them can be finished in one call.
 * The stack holds strong references to each activity until it is removed or the stack is cleared.
 */
package com.mivelix.anbao.utils;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Stack;

/**
 * Stack of the app's open activities; BaseActivity adds and removes each one.
 */
public class AppManager {

    private static AppManager instance;

    private final Stack<Activity> activityStack = new Stack<>();

    private AppManager() {
    }

    public static synchronized AppManager getAppManager() {
        if (instance == null) {
            instance = new AppManager();
        }
        return instance;
    }

    public void addActivity(Activity activity) {
        activityStack.add(activity);
    }

    public void removeActivity(Activity activity) {
        activityStack.remove(activity);
    }

    /**
     * Finishes every open activity. The process keeps running: callers go on to start
     * LoginActivity, or end the process themselves.
     */
    public void finishAllActivityAndExit(Context context) {
        // Iterates over a copy because finishing an activity can lead to removeActivity on this
        // same stack, which would break iteration over the live one.
        for (Activity activity : new ArrayList<>(activityStack)) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        // Clearing afterwards also drops entries whose own removal has not run yet.
        activityStack.clear();
    }
}
