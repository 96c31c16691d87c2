/*
 * Static helpers shared across the app: password hashing, a stable device id, MIME lookup, network
 * and package checks, screen metrics, window dimming, battery-optimisation requests and text
 * filtering. The methods are mostly independent. getPackageInfo feeds checkVersion, and
 * getMediaType and isAvilible are also used when files are opened elsewhere. Nothing is held in
 * fields here; the only persistent state is the fallback device id stored through
 * PreferencesManager.
 */
package com.mivelix.anbao.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.mivelix.anbao.preferences.PreferencesManager;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * 通用工具: device, network, screen and package helpers used across the app.
 */
public class Util {

    /**
     * Preferences file and key that hold the generated device id, so the fallback id stays the
     * same across restarts.
     */
    private static final String PREFS_DEVICE = "device";
    private static final String KEY_DEVICE_UID = "DeviceUID";

    /**
     * SHA-256 of the UTF-8 bytes as lowercase hex; the server stores passwords hashed the same way.
     */
    public static String shaEncrypt(String text) {
        try {
            // The 32-byte digest becomes 64 hex characters.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking widens the byte without its sign, so -1 becomes 255 and prints as "ff";
                // %02x pads small values, so 10 prints as "0a".
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this path is not expected. It is
            // rethrown unchecked rather than returning a wrong hash.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The device id, never null: the telephony id where the platform gives it, else ANDROID_ID,
     * else a random id made once and kept in the "device" preferences.
     */
    @SuppressLint({"HardwareIds", "MissingPermission"})
    public static String getIMEI(Context context) {
        String id = null;
        // Checking the permission first skips the call when it would be refused. getDeviceId can
        // still throw SecurityException on newer platforms even when the permission is granted,
        // hence the catch.
        if (context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            try {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (tm != null) {
                    id = tm.getDeviceId();
                }
            } catch (SecurityException e) {
                id = null;
            }
        }
        // Empty strings count as missing, so each fallback also runs when a source returns ""
        // instead of null.
        if (TextUtils.isEmpty(id)) {
            id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        if (TextUtils.isEmpty(id)) {
            PreferencesManager prefs = PreferencesManager.getInstance(context, PREFS_DEVICE);
            id = prefs.get(KEY_DEVICE_UID);
            if (TextUtils.isEmpty(id)) {
                // A random UUID with its dashes removed gives 32 hex characters. Storing it means
                // later calls return this same id rather than making a new one.
                id = UUID.randomUUID().toString().replace("-", "");
                prefs.put(KEY_DEVICE_UID, id);
            }
        }
        return id;
    }

    /**
     * MIME type from the file extension, "application/octet-stream" when unknown.
     */
    public static String getMediaType(String path) {
        String type = null;
        int dot = path.lastIndexOf('.');
        if (dot >= 0) {
            // Only the text after the last dot is looked up, lowercased so that "a.JPG" resolves
            // like "a.jpg". A name with no dot skips the lookup.
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(path.substring(dot + 1).toLowerCase());
        }
        return type == null ? "application/octet-stream" : type;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // A missing service and a missing active network both count as offline; a network that
        // exists but is still connecting also gives false.
        return info != null && info.isConnected();
    }

    public static boolean isWifi(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // Only the active network's type is checked, not whether it is connected.
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Asks the server for a newer version; the update is installed automatically when accepted.
     * type "nwe" also reports "already newest".
     */
    public static void checkVersion(Activity activity, String type, boolean isHttps) {
        PackageInfo info = getPackageInfo(activity);
        // A missing package info is sent as version code 0.
        new CheckVersionUtil(activity, 1).checkVersion(info == null ? 0 : info.versionCode, type, isHttps);
    }

    public static void chmod(String mode, String path) {
        try {
            // exec starts chmod as a separate process and returns without waiting, so the mode may
            // not be applied yet when this method returns; failures to start are only printed.
            Runtime.getRuntime().exec(new String[]{"chmod", mode, path});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This app's package info, or null.
     */
    public static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static int dip2Px(Context context, float dp) {
        // Adding 0.5 before the cast rounds to the nearest pixel: 3dp at density 1.5 is 4.5, plus
        // 0.5 gives 5.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static DisplayMetrics getMetrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    public static int getWight(Context context) {
        return getMetrics(context).widthPixels;
    }

    public static int getHight(Context context) {
        return getMetrics(context).heightPixels;
    }

    public static void finish(Activity activity) {
        activity.finish();
    }

    /**
     * Closes every screen of the app; the caller ends the process.
     */
    public static void destoryApp(Activity activity) {
        AppManager.getAppManager().finishAllActivityAndExit(activity);
    }

    /**
     * Dims (alpha below 1) or restores (1) the activity window, e.g. behind a popup.
     */
    public static void setWindowAlpha(Activity activity, float alpha) {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.alpha = alpha;
        // The attributes object is changed in place, but the window picks the change up only when
        // it is set back.
        activity.getWindow().setAttributes(lp);
    }

    public static boolean isAvilible(Context context, String packageName) {
        try {
            // Flag 0 asks for no extra details; only whether the lookup throws matters.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isExitsSdcard() {
        // Only a read-write mount counts; read-only, removed or shared storage all give false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Plays the default notification sound once.
     */
    public static void ringtonePlay(Context context) {
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Ringtone ringtone = RingtoneManager.getRingtone(context, uri);
        // getRingtone may return null, for example when the default sound cannot be opened, so
        // play is guarded.
        if (ringtone != null) {
            ringtone.play();
        }
    }

    /**
     * Asks the user to exempt the app from battery optimisation, so the background services keep
     * running.
     */
    public static void ignoreBatteryOptimization(Activity activity) {
        // The battery-optimisation settings screen and isIgnoringBatteryOptimizations exist only
        // from API 23.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        // An app that is already exempted gets only a short confirming toast, and the request
        // screen is not shown again.
        if (pm != null && pm.isIgnoringBatteryOptimizations(activity.getPackageName())) {
            Toast.makeText(activity, "已忽略电池优化", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + activity.getPackageName()));
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, "无法打开电池优化设置", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Keeps only the Chinese characters of the text, e.g. a SIP display name "张三(8001)" gives
     * "张三". Null gives null.
     */
    public static String GetChineseWord(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) {
            // The range U+4E00 to U+9FA5 covers the common CJK unified ideographs. Digits, Latin
            // letters, brackets and CJK punctuation are dropped, so text without any such
            // character gives "" rather than null.
            if (c >= '\u4e00' && c <= '\u9fa5') {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
