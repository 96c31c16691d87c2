/*
 * init records the context later used for package info and the device id, and puts this handler in
 * place of the current default. On a crash, saveError gathers the user name, device id, app
 * version, device model, OS release, time and stack trace into a BeanError and writes it through
 * PreferencesManager. Only after that does the earlier handler run.
 */
package com.mivelix.anbao.crash;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.mivelix.anbao.base.BaseApplication;
import com.mivelix.anbao.model.BeanError;
import com.mivelix.anbao.model.UserInfo;
import com.mivelix.anbao.preferences.PreferencesManager;
import com.mivelix.anbao.utils.DateUtils;
import com.mivelix.anbao.utils.Util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Saves an uncaught exception as a BeanError under "errorinfo" (MainActivity uploads it on the
 * next start), then hands the exception on to the previous handler.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final String ERROR_INFO = "errorinfo";

    private static CrashHandler instance;

    private Context context;
    private Thread.UncaughtExceptionHandler defaultHandler;

    private CrashHandler() {
    }

    public static synchronized CrashHandler getInstance() {
        if (instance == null) {
            instance = new CrashHandler();
        }
        return instance;
    }

    /**
     * A second call (a new Application in the same process) keeps the handler found first.
     */
    public void init(Context context) {
        this.context = context;
        // Without this check a second init would store this handler as the previous one, and a
        // crash would then call it again endlessly.
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            // Any failure while saving is caught, so the original exception still reaches the
            // previous handler.
            saveError(ex);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        // Null when no handler existed before; then nothing further happens here.
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }

    private void saveError(Throwable ex) {
        StringWriter trace = new StringWriter();
        ex.printStackTrace(new PrintWriter(trace));
        UserInfo user = BaseApplication.getInstance() == null ? null : BaseApplication.getInstance().getUserInfo();
        PackageInfo info = Util.getPackageInfo(context);
        // A missing user or name gives an empty string, and missing package info gives an empty
        // version; otherwise the version reads like name(code).
        BeanError error = new BeanError(
                user == null || user.getUserName() == null ? "" : user.getUserName(),
                Util.getIMEI(context),
                info == null ? "" : info.versionName + "(" + info.versionCode + ")",
                Build.MANUFACTURER + " " + Build.MODEL,
                "Android " + Build.VERSION.RELEASE,
                DateUtils.getUserTime(),
                trace.toString());
        // The preferences file and the key share the same name.
        PreferencesManager.getInstance(context, ERROR_INFO).setObjectValue(ERROR_INFO, error);
    }
}
