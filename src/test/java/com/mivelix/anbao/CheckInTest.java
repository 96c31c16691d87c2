/*
 * Robolectric tests that drive the check-in screen for the user zhaomin and then read the
 * resulting record back from the server. Each test sets the static HostGeocoder.address, places
 * the phone with standAt, signs in and opens the card screen with openCard. It then picks a check
 * point, supplies a photo through takePhoto and presses upload. The point helper queries the
 * server through a second client and returns the stored row so its Status, Address or FileUrl can
 * be asserted.
 */
package com.mivelix.anbao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordTrans;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mivelix.anbao.activity.CardActivity;
import com.mivelix.anbao.activity.MainActivity;
import com.mivelix.anbao.utils.PathUtil;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Attendance check-in (打卡) of zhaomin, whose check points of the day lie at one place: 早班打卡 and
 * 巡逻打卡 due since midnight, 上班打卡 at nine, 晚班打卡 due only at the day's last second.
 */
@Config(qualifiers = "w600dp-h1000dp", shadows = HostGeocoder.class)
public class CheckInTest extends AppTest {
    /** Where zhaomin's check points are (BD-09). */
    static final LatLng POINT = new LatLng(34.7590, 113.6700);

    /** The phone stands at this BD-09 point. */
    void standAt(LatLng point) {
        // Converts BD-09 to WGS-84 before handing the fix to host.at, so a fix converted back to
        // BD-09 lands on the given point.
        LatLng wgs = CoordTrans.bd09ToWgs84(point);
        host.at(wgs.latitude, wgs.longitude);
    }

    CardActivity openCard(MainActivity main) {
        main.findViewById(R.id.id_indicator_two).performClick();
        // Lets the tab switch settle before the button labelled 打卡 is looked up by its text.
        host.run(300);
        host.tap("打卡");
        CardActivity card = host.await(CardActivity.class, 2000);
        // Gives the new screen time to load its check points and take a first location fix before
        // the caller inspects it.
        host.run(1500);
        return card;
    }

    /** The camera app takes a picture into the file the app hands it (in the app's image folder). */
    void takePhoto(CardActivity card) throws IOException {
        card.findViewById(R.id.card_img).performClick();
        host.run(300);
        // No camera app handles the capture intent here, so it ends up as the latest entry in
        // host.unhandled.
        Intent camera = host.unhandled.get(host.unhandled.size() - 1);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writes under the image folder with the file name the output Uri ends in, so the file
        // lands where the app later reads its photo.
        File file = new File(PathUtil.getInstance().getImagePath(), out.getLastPathSegment());
        try (OutputStream o = new FileOutputStream(file)) {
            // A blank 640x480 bitmap compressed as JPEG at quality 90 gives the upload a real
            // image, which the first test checks by content type.
            Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, o);
        }
        // The result carries no data Intent, because the picture already sits in the output file.
        shadowOf(card).receiveResult(camera, Activity.RESULT_OK, null);
        host.run(1500);
    }

    /** The check point of the day as the server keeps it. */
    static JsonObject point(String checkType) {
        // Today's date as year, month and day joined by hyphens, the same day format the query
        // sends as Day.
        String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        String page = otherPhone("/api/frequency/toDay", "UserId=u-gj-zhao&Day=" + day);
        // Returns the first row in data.rows whose CheckType matches; when none matches, the whole
        // response goes into the failure message.
        for (JsonElement e : JsonParser.parseString(page).getAsJsonObject().getAsJsonObject("data").getAsJsonArray("rows")) {
            if (checkType.equals(e.getAsJsonObject().get("CheckType").getAsString())) {
                return e.getAsJsonObject();
            }
        }
        throw new AssertionError("no check point " + checkType + " in " + page);
    }

    @Test
    public void checkingInWithinRangeUploadsThePhoto() throws IOException {
        HostGeocoder.address = "示范市城东路20号";
        standAt(POINT);
        CardActivity card = openCard(signIn("zhaomin"));
        assertTrue(host.texts().toString(), host.texts().containsAll(List.of("早班打卡", "巡逻打卡", "上班打卡", "晚班打卡", "示范市城东路20号")));
        // The wait lets a fix arrive and be compared against the check point's range.
        host.tap("早班打卡").run(2500);
        assertTrue(host.texts().contains("你已在打卡范围内"));
        takePhoto(card);
        card.findViewById(R.id.card_up).performClick();
        host.run(1500);
        assertTrue(host.texts().contains("打卡成功"));

        JsonObject point = point("早班打卡");
        // Y is the status stored for a check-in made within range.
        assertEquals("Y", point.get("Status").getAsString());
        assertEquals("示范市城东路20号", point.get("Address").getAsString());
        // FileUrl holds only a path, so it is fetched from the server on port 7977 to show the
        // photo was stored.
        HttpURLConnection photo = (HttpURLConnection) new URL("http://" + SERVER + ":7977" + point.get("FileUrl").getAsString()).openConnection();
        assertEquals(200, photo.getResponseCode());
        assertEquals("image/jpeg", photo.getContentType());
    }

    @Test
    public void eachFixIsCheckedAgainstTheRangeAndACheckInOutsideIsRecordedSo() throws IOException {
        HostGeocoder.address = "示范市城东路20号";
        standAt(POINT);
        CardActivity card = openCard(signIn("zhaomin"));
        host.tap("巡逻打卡").run(2500);
        assertTrue(host.texts().contains("你已在打卡范围内"));
        // Moving to PhoneHost's default coordinates gives a fresh fix, and the wait lets the range
        // message update to out of range.
        host.at(PhoneHost.LATITUDE, PhoneHost.LONGITUDE).run(2500);
        assertTrue(host.texts().contains("你不在打卡范围内"));
        takePhoto(card);
        card.findViewById(R.id.card_up).performClick();
        host.run(1500);
        assertTrue(host.texts().contains("打卡成功"));
        assertEquals("N", point("巡逻打卡").get("Status").getAsString());
    }

    @Test
    public void aCheckInWantsAnAddressAPhotoAndItsTime() throws IOException {
        // With no address from the geocoder the screen has no location text, so upload is refused
        // before the photo is checked.
        HostGeocoder.address = null;
        standAt(POINT);
        CardActivity card = openCard(signIn("zhaomin"));
        host.tap("晚班打卡");
        card.findViewById(R.id.card_up).performClick();
        assertEquals("没有位置，请打开位置信息", ShadowToast.getTextOfLatestToast());
        HostGeocoder.address = "示范市城东路20号";
        // The wait brings a new fix that now geocodes to an address, letting the next press reach
        // the photo check.
        host.run(2500);
        card.findViewById(R.id.card_up).performClick();
        assertEquals("请拍照", ShadowToast.getTextOfLatestToast());
        takePhoto(card);
        card.findViewById(R.id.card_up).performClick();
        host.run(300);
        // 晚班打卡 is not yet due, so upload shows a dialog and the stored status stays W.
        assertTrue(host.texts().contains("未到打卡时间"));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        assertEquals("W", point("晚班打卡").get("Status").getAsString());
    }

    @Test
    public void aCheckPointChangedElsewhereIsPushedReloadedAndNotified() throws PendingIntent.CanceledException {
        MainActivity main = signIn("zhaomin");
        LocationManager lm = host.app.getSystemService(LocationManager.class);
        // Counting location listeners before the card screen opens lets the final assertion show
        // that finishing it removes its own listener.
        int listening = shadowOf(lm).getLocationUpdateListeners().size();
        CardActivity card = openCard(main);
        // A second client checks in 上班打卡 at the check point with a URL-encoded address, which the
        // app should learn of by push.
        otherPhone("/api/frequency/check", "CheckId=" + point("上班打卡").get("CheckId").getAsString()
                + "&BaiduLat=34.7590&BaiduLng=113.6700&Address=" + CaseTest.enc("示范市城东路20号"));
        host.run(2000);
        RecyclerView list = card.findViewById(R.id.card_list);
        // Checked points are listed after unchecked ones, so the changed row must be the last
        // child, with its final text ending in 已打卡.
        View last = list.getChildAt(list.getChildCount() - 1);
        List<String> row = CaseTest.texts(last);
        assertTrue("a checked point goes last: " + row, row.contains("上班打卡") && row.get(row.size() - 1).endsWith("已打卡"));

        Notification notice = null;
        // Scans every posted notification and keeps the last one whose text matches.
        for (Notification n : shadowOf(host.app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            if ("您有新的打卡记录,注意打卡".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
                notice = n;
            }
        }
        assertNotNull(notice);
        card.finish();
        host.run(300);
        assertEquals("the screen leaves no location client behind", listening, shadowOf(lm).getLocationUpdateListeners().size());
        // Sending the notification's intent must bring the card screen back even though it was
        // finished.
        notice.contentIntent.send();
        assertNotNull(host.await(CardActivity.class, 2000));
    }
}
