/*
 * Drives the My tab's settings, password, avatar, update and crash-log flows end to end through
 * PhoneHost against the test server. It checks what each flow leaves behind: stored preferences,
 * the app's static settings, toasts, the screen on top, intents handed to other apps and server
 * state. The helpers at the top chain host calls and run the looper briefly, so each result is in
 * place before the next assertion. Tests that change the server or a static port restore them in
 * finally, so later tests start from the same state.
 */
package com.mivelix.anbao;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.bumptech.glide.request.Request;
import com.mivelix.anbao.activity.AlarmMsgActivity;
import com.mivelix.anbao.activity.ChangePasswordActivity;
import com.mivelix.anbao.activity.FaceChangeActivity;
import com.mivelix.anbao.activity.FaceCropUI;
import com.mivelix.anbao.activity.LoginActivity;
import com.mivelix.anbao.activity.MainActivity;
import com.mivelix.anbao.activity.SettingActivity;
import com.mivelix.anbao.activity.WebViewActivity;
import com.mivelix.anbao.base.BaseApplication;
import com.mivelix.anbao.components.SwitchButton;
import com.mivelix.anbao.data.Constants;
import com.mivelix.anbao.data.SysInfo;
import com.mivelix.anbao.data.UrlContent;
import com.mivelix.anbao.service.GpsService;
import com.mivelix.anbao.utils.Util;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

/** The My tab's settings and account jobs: the settings screen, password, avatar, app update and crash log. */
@Config(qualifiers = "w360dp-h1400dp")
public class SettingsTest extends AppTest {

    /** A gallery app that lists the picked image without a file path, as an album kept online does. */
    public static class CloudGallery extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor rows = new MatrixCursor(new String[]{"_id", "_display_name"});
            rows.addRow(new Object[]{1, "night.png"});
            return rows;
        }

        @Override
        public String getType(Uri uri) {
            // Every URI reports itself as a PNG image.
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes do nothing: insert returns no URI, and delete and update change 0 rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    MainActivity myTab(String user) {
        MainActivity main = signIn(user);
        // Opens the fourth bottom tab and runs 300 ms for it to draw.
        main.findViewById(R.id.id_indicator_four).performClick();
        host.run(300);
        return main;
    }

    SettingActivity settings(String user) {
        myTab(user);
        host.tap("设置");
        // Returns null if the settings screen is not on top within 2 s.
        return host.await(SettingActivity.class, 2000);
    }

    /** Signs in on a login screen the app opened itself. */
    MainActivity signInOn(LoginActivity login, String user, String password) {
        ((EditText) login.findViewById(R.id.userName)).setText(user);
        ((EditText) login.findViewById(R.id.passWord)).setText(password);
        login.findViewById(R.id.loginBtn).performClick();
        // Waits up to 10 s for the main screen; null on timeout.
        return host.await(MainActivity.class, 10000);
    }

    SharedPreferences cfg() {
        // Mode 0 is MODE_PRIVATE; this is the same file PhoneHost.cfg writes.
        return host.app.getSharedPreferences("cfg", 0);
    }

    /** Taps a switch of the settings screen by its id. */
    SwitchButton toggle(Activity screen, int id) {
        SwitchButton button = screen.findViewById(id);
        // The 300 ms run lets PhoneHost dispatch any service the switch starts or stops before the
        // test looks.
        button.performClick();
        host.run(300);
        return button;
    }

    void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(300);
    }

    /** Picks an entry of the list dialog on top. */
    void choose(String item) {
        ShadowAlertDialog list = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // Finds the item's index by its exact text among the dialog's items.
        list.clickOnItem(List.of(list.getItems()).indexOf(item));
        host.run(300);
    }

    boolean gpsRuns() {
        // True while PhoneHost holds a started GpsService.
        return host.services.containsKey(GpsService.class.getName());
    }

    FaceChangeActivity avatarScreen(MainActivity main) {
        main.findViewById(R.id.my_head_portrait).performClick();
        return host.await(FaceChangeActivity.class, 2000);
    }

    /** Taps an entry that hands an intent to another app (camera, gallery), and returns that intent. */
    Intent handedOut(String text) {
        host.tap(text);
        // Relies on PhoneHost recording intents it cannot launch in unhandled; the last entry is
        // the one this tap produced.
        return host.unhandled.get(host.unhandled.size() - 1);
    }

    /** A photo file as a camera or the gallery leaves it. */
    static void photo(File file) throws IOException {
        // Writes a 400×300 PNG at full quality, creating missing parent folders first.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** A release published on the server as its console does: version code, notes and the APK. */
    static String publish(String version, byte[] apk) throws IOException {
        // The version and notes go as form fields and the APK bytes as the file part; execute is
        // synchronous, and the raw response body is returned for the caller to check.
        MultipartBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("AppVersion", version).addFormDataPart("ReleaseNotes", "修复定位上报")
                .addFormDataPart("common", "anbao.apk", RequestBody.create(MediaType.parse("application/octet-stream"), apk))
                .build();
        okhttp3.Request request = new okhttp3.Request.Builder().url("http://" + SERVER + ":7977/api/appinfo/save").post(body).build();
        return new OkHttpClient().newCall(request).execute().body().string();
    }

    @Test
    public void settingsStoreTheSwitchesAndGpsStartsAndStopsItsService() {
        SettingActivity settings = settings("lihua");
        // Turning GPS on must start GpsService and store bOpenGps true, and turning it off must
        // stop it and store false. The three other switches start on, so one tap each turns them
        // off, and both SysInfo's statics and cfg must follow.
        assertTrue(host.texts().toString(), host.texts().containsAll(List.of("180秒", "127.0.0.1", "v1.0 - 1", "vga", "Udp")));

        assertTrue(toggle(settings, R.id.swb_gps).isOn());
        assertTrue(gpsRuns());
        assertTrue(cfg().getBoolean("bOpenGps", false));
        assertFalse(toggle(settings, R.id.swb_gps).isOn());
        assertFalse(gpsRuns());
        assertFalse(cfg().getBoolean("bOpenGps", true));

        for (int id : new int[]{R.id.swb_sptc, R.id.swb_audioplay, R.id.swb_updata_jingqing}) {
            assertFalse(toggle(settings, id).isOn());
        }
        assertFalse(SysInfo.bSPTC || SysInfo.bAutoAudioPlay || SysInfo.isJingqingHint);
        assertFalse(cfg().getBoolean("bSPTC", true) || cfg().getBoolean("bAutoAudioPlay", true) || cfg().getBoolean("isJingqingHint", true));

        // Runs 1.5 s so the server's answer arrives before the toast is read.
        host.tap("检查更新").run(1500);
        assertEquals("已是最新版本", ShadowToast.getTextOfLatestToast());
        host.tap("隐私政策");
        // The privacy-policy row opens WebViewActivity with the page passed in its url extra.
        assertEquals("https://app.example:7978/yszc.html", host.await(WebViewActivity.class, 2000).getIntent().getStringExtra("url"));
    }

    @Test
    public void gpsIntervalIsRefusedWhileGpsRunsOrWhenTooShortAndStartsNoServiceWhileGpsIsOff() {
        SettingActivity settings = settings("lihua");
        // With GPS on, tapping the interval only shows a toast, and no input dialog opens. With
        // GPS off, an empty entry and 3 are both refused, and span_time stays 180. An entry of 30
        // is shown, stored as the string "30", and starts no service until GPS is switched on.
        toggle(settings, R.id.swb_gps);
        host.tap("180秒");
        assertEquals("定位已开启,无法修改", ShadowToast.getTextOfLatestToast());
        assertNull(host.find("请输入定位间隔(秒)"));
        toggle(settings, R.id.swb_gps);

        for (String value : new String[]{"", "3"}) {
            host.tap("180秒");
            ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(value);
            confirm();
            assertEquals("定位间隔太短", ShadowToast.getTextOfLatestToast());
        }
        assertEquals(180, GpsService.span_time);

        host.tap("180秒");
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("30");
        confirm();
        assertNotNull(host.find("30秒"));
        assertEquals("30", cfg().getString("gpsTime", null));
        // Runs 800 ms so any service the new interval started would have been dispatched before
        // asserting that none was.
        host.run(800);
        assertFalse("GPS is off: no location service", gpsRuns());
        toggle(settings, R.id.swb_gps);
        assertTrue(gpsRuns());
    }

    @Test
    public void signingOutAndInAgainInOneProcessKeepsTheSwitchesWorking() {
        settings("lihua");
        // Signing out clears bLastLoginSuc. After signing in again in the same process, without
        // endProcess, the GPS and alert switches must still flip and store their values.
        host.tap("退出登录");
        confirm();
        LoginActivity login = host.await(LoginActivity.class, 3000);
        assertFalse(cfg().getBoolean("bLastLoginSuc", true));

        signInOn(login, "lihua", PASSWORD).findViewById(R.id.id_indicator_four).performClick();
        host.run(300);
        host.tap("设置");
        SettingActivity settings = host.await(SettingActivity.class, 2000);
        assertTrue(toggle(settings, R.id.swb_gps).isOn());
        assertTrue(cfg().getBoolean("bOpenGps", false));
        assertFalse(toggle(settings, R.id.swb_updata_jingqing).isOn());
        assertFalse(cfg().getBoolean("isJingqingHint", true));
    }

    @Test
    public void lockScreenPopUpOpensOnANewMessageOnlyWhenSwitchedOn() {
        signIn("wangqiang");
        // This makes inKeyguardRestrictedInputMode return true, so a group message from another
        // account opens AlarmMsgActivity over the main screen.
        shadowOf(host.app.getSystemService(KeyguardManager.class)).setInRestrictedInputMode(true);
        MainScreenTest.signInElsewhere("lihua");
        otherPhone("/api/message/save", "TopicId=grp-chat-1&MsgType=G&MsgContent=hello");
        assertNotNull(host.await(AlarmMsgActivity.class, 3000));
        host.top().finish();
        host.run(300);

        ((MainActivity) host.top()).findViewById(R.id.id_indicator_four).performClick();
        host.run(300);
        host.tap("设置");
        // One tap turns the pop-up switch off; the second message must then leave the settings
        // screen on top after 3 s.
        toggle(host.await(SettingActivity.class, 2000), R.id.swb_sptc);
        otherPhone("/api/message/save", "TopicId=grp-chat-1&MsgType=G&MsgContent=again");
        host.run(3000);
        assertTrue(host.top() instanceof SettingActivity);
    }

    @Test
    public void cacheSizeIsShownAndClearingEmptiesTheCacheFolders() throws IOException {
        // 2048 bytes in the micro-video folder show as 2.00KB, that is 2048 / 1024. Clearing
        // removes the file but keeps its folder, and the size then reads 0B.
        File video = new File(Constants.DIR_APP_MICRO_VIDEO, "a.mp4");
        video.getParentFile().mkdirs();
        Files.write(video.toPath(), new byte[2048]);
        settings("lihua");
        host.run(300);
        assertNotNull(host.texts().toString(), host.find("2.00KB"));
        host.tap("清除缓存");
        assertTrue(host.texts().contains("您确定清除缓存文件吗?"));
        // The confirmation is the last window, and its btn_ok is clicked directly.
        host.windows().get(host.windows().size() - 1).findViewById(R.id.btn_ok).performClick();
        host.run(300);
        assertFalse(video.exists());
        assertTrue(video.getParentFile().isDirectory());
        assertNotNull(host.find("0B"));
    }

    @Test
    public void listsAndTheServerRowStoreTheChoiceAndANewAddressSignsOut() {
        SettingActivity settings = settings("lihua");
        // Choosing 720p must reach the video core's preferred definition, and Tcp must be stored
        // under GBREG.
        host.tap("vga");
        choose("720p");
        assertEquals("720p", SysInfo.core.getCore().getPreferredVideoDefinition().getName());
        host.tap("Udp");
        choose("Tcp");
        assertEquals("Tcp", cfg().getString("GBREG", null));

        View topics = settings.findViewById(R.id.lnyTopic);
        // After two clicks on the server row the topic list must be visible, with a topic path
        // among the texts.
        settings.findViewById(R.id.rlyServer).performClick();
        settings.findViewById(R.id.rlyServer).performClick();
        assertEquals(View.VISIBLE, topics.getVisibility());
        assertTrue(host.texts().toString(), host.texts().stream().anyMatch(t -> t.contains("/mqtt/zhihuianbao/Login/Kick/u-ba-li")));

        // A new server address updates UrlContent.IP and cfg, then asks to sign out; confirming
        // opens the login screen.
        host.tap("127.0.0.1");
        View dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        ((EditText) dialog.findViewById(R.id.edit_serverip)).setText("127.0.0.2");
        confirm();
        assertEquals("127.0.0.2", UrlContent.IP);
        assertEquals("127.0.0.2", cfg().getString("serverIP", null));
        assertTrue(host.texts().contains("确定要退出登录吗？"));
        confirm();
        assertNotNull(host.await(LoginActivity.class, 3000));
    }

    @Test
    public void changedPasswordSignsOutAndTheNewOneSignsIn() {
        // Changing the password shows success and signs out; the new password must sign in and the
        // old one must get 401 from the server. The finally block puts the original password back
        // on the server, hashed as the app sends it, so other tests can still sign in.
        try {
            myTab("zhaomin");
            host.tap("修改密码");
            ChangePasswordActivity change = host.await(ChangePasswordActivity.class, 2000);
            ((EditText) change.findViewById(R.id.old_password)).setText(PASSWORD);
            ((EditText) change.findViewById(R.id.new_password)).setText("654321");
            ((EditText) change.findViewById(R.id.change_new_password)).setText("654321");
            host.tap("确定修改").run(1500);
            assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
            LoginActivity login = host.await(LoginActivity.class, 3000);
            assertFalse(cfg().getBoolean("bLastLoginSuc", true));

            assertNotNull(signInOn(login, "zhaomin", "654321"));
            assertTrue(otherPhone("/api/login", "userName=zhaomin&password=" + Util.shaEncrypt(PASSWORD)).contains("\"code\":401"));
        } finally {
            otherPhone("/api/user/save", "UserId=u-gj-zhao&Password=" + Util.shaEncrypt(PASSWORD));
        }
    }

    @Test
    public void passwordFieldsAreCheckedBeforeSaving() {
        myTab("zhaomin");
        host.tap("修改密码");
        ChangePasswordActivity change = host.await(ChangePasswordActivity.class, 2000);
        EditText old = change.findViewById(R.id.old_password);
        EditText fresh = change.findViewById(R.id.new_password);
        EditText again = change.findViewById(R.id.change_new_password);
        // The checks come in order: a missing old password, a missing new one, then a differing
        // confirmation, which also empties that field. A wrong old password keeps the screen open.
        // The server must still accept the original password, so nothing was saved.
        host.tap("确定修改");
        assertEquals("请输入旧密码", ShadowToast.getTextOfLatestToast());
        old.setText(PASSWORD);
        host.tap("确定修改");
        assertEquals("请输入新密码", ShadowToast.getTextOfLatestToast());
        fresh.setText("654321");
        again.setText("654322");
        host.tap("确定修改").run(1000);
        assertEquals("确认密码和新密码不一样，请从新输入", ShadowToast.getTextOfLatestToast());
        assertEquals("", again.getText().toString());
        old.setText("000000");
        again.setText("654321");
        host.tap("确定修改").run(1000);
        assertEquals("旧密码错误", ShadowToast.getTextOfLatestToast());
        assertTrue(host.top() instanceof ChangePasswordActivity);
        assertTrue(otherPhone("/api/login", "userName=zhaomin&password=" + Util.shaEncrypt(PASSWORD)).contains("\"code\":200"));
    }

    @Test
    public void avatarFromTheCameraIsCroppedUploadedAndShownOnTheMyTab() throws Exception {
        MainActivity main = myTab("lihua");
        FaceChangeActivity face = avatarScreen(main);
        // The camera request carries a FileProvider output URI. The test plays the camera app by
        // writing a photo where that URI points and handing RESULT_OK back to the avatar screen.
        Intent camera = handedOut("拍照");
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera app writes to the FileProvider address it was given (root external_files).
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Stripping the /external_files/ prefix leaves the path relative to
        // getExternalFilesDir(null), the root that URI maps to.
        photo(new File(host.app.getExternalFilesDir(null), output.getPath().substring("/external_files/".length())));
        shadowOf(face).receiveResult(camera, Activity.RESULT_OK, null);
        host.run(300);
        assertNotNull(host.await(FaceCropUI.class, 2000));

        // Saving uploads the crop and returns to the avatar screen, which shows it. The bytes the
        // server serves at the new icon path must equal eb_crop.png.
        host.tap("保存").run(2000);
        assertEquals("上传头像成功", ShadowToast.getTextOfLatestToast());
        assertTrue(host.top() == face);
        assertNotNull(((ImageView) face.findViewById(R.id.head)).getDrawable());
        String icon = BaseApplication.getInstance().getUserInfo().getIcon();
        byte[] crop = Files.readAllBytes(new File(Constants.DIR_APP_IMAGE, "eb_crop.png").toPath());
        try (java.io.InputStream in = new URL("http://" + SERVER + ":7977" + icon).openStream()) {
            assertArrayEquals(crop, in.readAllBytes());
        }

        face.finish();
        host.run(2000);
        // Glide keeps its request as a tag on the view, and its model field holds the URL it
        // loaded; complete means the real picture loaded, not the fallback.
        Request shown = (Request) main.findViewById(R.id.my_head_portrait).getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag);
        assertEquals("http://" + SERVER + ":7977" + icon, ReflectionHelpers.getField(shown, "model"));
        assertTrue("loaded, not the fallback", shown.isComplete());
    }

    @Test
    public void galleryPhotoIsCroppedAndAPhotoWithoutAFileIsRefused() throws Exception {
        FaceChangeActivity face = avatarScreen(myTab("lihua"));
        Intent pick = handedOut("从相册选择");
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // A file URI to a missing file is refused with a toast, and the avatar screen stays on
        // top.
        shadowOf(face).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File("/nowhere.png"))));
        host.run(300);
        assertEquals("找不到图片", ShadowToast.getTextOfLatestToast());
        assertTrue(host.top() == face);
        Robolectric.setupContentProvider(CloudGallery.class, "cloud.gallery");
        pick = handedOut("从相册选择");
        // Clears the earlier toast, so the same text must be shown again by this second refusal.
        ShadowToast.reset();
        // A content URI from CloudGallery has no file path and is refused the same way; only a
        // real file's path reaches the crop screen, as its path extra.
        shadowOf(face).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://cloud.gallery/images/1")));
        host.run(300);
        assertEquals("找不到图片", ShadowToast.getTextOfLatestToast());
        assertTrue(host.top() == face);

        File picked = new File(host.app.getCacheDir(), "picked.png");
        photo(picked);
        pick = handedOut("从相册选择");
        shadowOf(face).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        host.run(300);
        assertEquals(picked.getPath(), host.await(FaceCropUI.class, 2000).getIntent().getStringExtra("path"));
    }

    @Test
    public void newerVersionIsOfferedDownloadedAndHandedToTheInstaller() throws Exception {
        byte[] apk = new byte[300000];
        // Seed 7 makes every run publish the same 300000 bytes. The update must be offered on
        // sign-in with its notes, and confirming downloads it while the phone is locked. The
        // install request, which nothing here handles, must point at the app's provider for the
        // saved file. The file must match byte for byte, be unwritable by others, and have its
        // progress channel. Republishing version 1 in finally stops later tests from seeing an
        // update.
        new java.util.Random(7).nextBytes(apk);
        try {
            assertTrue(publish("2", apk).contains("\"AppVersion\":\"2\""));
            signIn("lihua");
            host.run(1000);
            assertTrue(host.texts().toString(), host.texts().contains("发现新版本"));
            assertTrue(host.texts().stream().anyMatch(t -> t.contains("修复定位上报")));
            // The phone is locked while it downloads (the installer asks to dismiss the lock screen).
            shadowOf(host.app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
            confirm();
            host.run(2000);

            Intent install = host.unhandled.get(host.unhandled.size() - 1);
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());
            assertEquals("content://com.mivelix.anbao.provider/files/vxft_v2.apk", install.getData().toString());
            File file = new File(host.app.getFilesDir(), "vxft_v2.apk");
            assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
            assertFalse("no other app may replace it", Files.getPosixFilePermissions(file.toPath()).contains(PosixFilePermission.OTHERS_WRITE));
            assertNotNull("progress notification's channel", host.app.getSystemService(NotificationManager.class).getNotificationChannel("down"));
        } finally {
            publish("1", new byte[1]);
        }
    }

    @Test
    public void aDownloadThatFailsClosesItsProgressAndSaysSo() throws Exception {
        try {
            publish("2", new byte[1000]);
            signIn("lihua");
            host.run(1000);
            assertTrue(host.texts().contains("发现新版本"));
            // The offer is fetched on the working port first; only then does HTTP_PORT move to 9,
            // so the download itself fails. finally restores 7977 and republishes version 1.
            UrlContent.HTTP_PORT = "9";
            confirm();
            host.run(2000);
            assertEquals(host.app.getString(R.string.version_is_error), ShadowToast.getTextOfLatestToast());
            assertFalse("the progress dialog is gone", ShadowAlertDialog.getLatestDialog().isShowing());
        } finally {
            UrlContent.HTTP_PORT = "7977";
            publish("1", new byte[1]);
        }
    }

    @Test
    public void crashIsStoredAndUploadedOnTheNextStart() throws Exception {
        signIn("wangqiang");
        // The uncaught exception on a plain thread must end up stored under errorinfo. A new
        // process must then upload it with the signed-in user's name, and the stored entry must be
        // gone so it is sent only once.
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("定位线程崩溃");
        });
        worker.start();
        worker.join();
        assertNotNull(host.app.getSharedPreferences("errorinfo", 0).getString("errorinfo", null));

        // host must be replaced by the returned PhoneHost; the old one no longer tracks any
        // screen.
        host = host.restart();
        host.launch();
        assertNotNull(host.await(MainActivity.class, 10000));
        host.run(1500);
        String logs = otherPhone("/api/AppLog/read", "pageSize=100");
        assertTrue(logs, logs.contains("定位线程崩溃") && logs.contains("\"UserName\":\"wangqiang\""));
        assertNull("sent once", host.app.getSharedPreferences("errorinfo", 0).getString("errorinfo", null));
    }
}
