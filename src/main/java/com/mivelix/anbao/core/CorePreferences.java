/*
 * Locates the core's two rc files in app-private storage and reads app settings from the Config
 * passed to setConfig, which the getters need first.
 */
package com.mivelix.anbao.core;

import android.content.Context;

import java.io.File;
import java.io.IOException;

import org.linphone.core.Config;

/**
 * Paths of the calling core's rc files and the settings read from its Config.
 */
public class CorePreferences {
    private final Context context;
    private Config config;

    public CorePreferences(Context context) {
        this.context = context;
    }

    /**
     * The app ships no rc files, so empty ones are created where none exist yet.
     */
    public void copyAssetsFromPackage() {
        try {
            // createNewFile leaves an existing file untouched, so saved settings survive; a
            // failure is only printed.
            new File(getConfigPath()).createNewFile();
            new File(getFactoryConfigPath()).createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public String getConfigPath() {
        return context.getFilesDir().getAbsolutePath() + "/linphonerc";
    }

    public String getFactoryConfigPath() {
        return context.getFilesDir().getAbsolutePath() + "/linphonerc_factory";
    }

    public void setConfig(Config config) {
        this.config = config;
    }

    public Config getConfig() {
        return config;
    }

    public boolean getLogcatLogsOutput() {
        // Missing keys fall back to defaults: logs go to logcat and debug logging stays off.
        return config.getBool("app", "print_logs_into_logcat", true);
    }

    public boolean getDebugLogs() {
        return config.getBool("app", "debug", false);
    }
}
