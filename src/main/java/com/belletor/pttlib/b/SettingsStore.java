/*
 * Reads and writes two settings in a private preferences file: a bt_no_click flag that defaults to
 * false, and the last device address.
 */
package com.belletor.pttlib.b;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The library's persistent settings, kept in the SharedPreferences file "pttlib".
 */
public class SettingsStore {

    private static final String KEY_BT_NO_CLICK = "bt_no_click";
    private static final String KEY_LAST_DEVICE_ADDRESS = "last_device_address";

    private final SharedPreferences prefs;

    private SettingsStore(Context context) {
        // MODE_PRIVATE keeps the file readable only by this app's user ID.
        prefs = context.getSharedPreferences("pttlib", Context.MODE_PRIVATE);
    }

    /**
     * A new light wrapper on each call; the platform caches the preferences file itself.
     */
    public static SettingsStore getInstance(Context context) {
        return new SettingsStore(context);
    }

    public boolean getBtNoClick() {
        return prefs.getBoolean(KEY_BT_NO_CLICK, false);
    }

    public void setBtNoClick(boolean noClick) {
        // apply() updates memory at once and saves to disk in the background, so a getter called
        // right after sees the value, but no write error is reported.
        prefs.edit().putBoolean(KEY_BT_NO_CLICK, noClick).apply();
    }

    /**
     * The address of the last authenticated hand mic, or null when none is stored.
     */
    public String getLastDeviceAddress() {
        return prefs.getString(KEY_LAST_DEVICE_ADDRESS, null);
    }

    public void setLastDeviceAddress(String address) {
        prefs.edit().putString(KEY_LAST_DEVICE_ADDRESS, address).apply();
    }
}
