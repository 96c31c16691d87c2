/*
 * Drives the app end to end under Robolectric, covering field reports and their history, video
 * recording and playback, camera monitoring, live publishing and mini-app tiles. Each test signs
 * the phone in and taps through screens via host. It then checks either the screen or the server:
 * login switches a second device's session, rows reads that session's newest list entries, and
 * served downloads an uploaded file to compare bytes. hold, answer and report stand in for a
 * finger press, the camera or picker replying, and another phone's upload. The geocoder address
 * and the player's one-second media are set before every test, and recordings are deleted after
 * it.
 */
package com.mivelix.anbao;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;

import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.example.exoplayer.MediaActivity;
import com.example.exoplayer.MediaGbActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mivelix.anbao.activity.GbVideoActivity;
import com.mivelix.anbao.activity.MainActivity;
import com.mivelix.anbao.activity.PhotoTranActivity;
import com.mivelix.anbao.activity.PhotoTranListActivity;
import com.mivelix.anbao.activity.ShowMutilImageActivity;
import com.mivelix.anbao.activity.VideoRecorderActivity;
import com.mivelix.anbao.audio.XFAudioManager;
import com.mivelix.anbao.cache.FileCacheManger;
import com.mivelix.anbao.audio.XFMediaPlayerManager;
import com.mivelix.anbao.core.CallIncomingActivity;
import com.mivelix.anbao.core.LiveActivity;
import com.mivelix.anbao.data.Constants;
import com.mivelix.anbao.data.SysInfo;
import com.mivelix.anbao.fragment.MessageFragment;
import com.mivelix.anbao.model.ImageMessageBody;
import com.mivelix.anbao.model.TreeNode;
import com.mivelix.anbao.model.XFMessage;
import com.mivelix.anbao.utils.Util;

import io.dcloud.PandoraEntry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Field reports and their history, video recording and playback, video monitoring, live publishing, the mini-app tile. */
@Config(qualifiers = "w360dp-h1400dp", shadows = {MediaTest.Recorder.class, HostGeocoder.class})
public class MediaTest extends AppTest {

    /** The phone's microphone and camera: a recording holds 20 ms frames for the time it ran. */
    @Implements(MediaRecorder.class)
    public static class Recorder extends ShadowMediaRecorder {
        /**
         * Elapsed-realtime timestamp taken when recording starts; stop counts 20 ms frames from it
         * up to its own call.
         */
        long started;

        @Implementation
        protected void start() {
            super.start();
            // Taken after super.start, so the counted span runs from when the shadow has entered
            // its started state.
            started = SystemClock.elapsedRealtime();
        }

        @Implementation
        protected void stop() {
            super.stop();
            // Overwrites whatever path the app passed to setOutputFile, so the app finds a real
            // file there after stop.
            try (OutputStream out = new FileOutputStream(getOutputPath())) {
                // The header depends on the output format: MPEG_4 gets an 8-byte header and every
                // other format gets a 6-byte text header. A recording stopped at once is therefore
                // header-only, which is why the video test checks for more than 8 bytes.
                out.write(getOutputFormat() == MediaRecorder.OutputFormat.MPEG_4 ? new byte[]{0, 0, 0, 8, 'f', 't', 'y', 'p'} : "#!AMR\n".getBytes());
                byte[] frame = new byte[32];
                frame[0] = 0x3C;
                // One 32-byte frame per 20 ms elapsed; for example, 1000 ms gives t = started,
                // started+20, …, started+980, which is 50 frames. When stop runs in the same
                // instant as start, no frame is written.
                for (long t = started; t < SystemClock.elapsedRealtime(); t += 20) {
                    out.write(frame);
                }
            } catch (IOException e) {
                // Wrapped unchecked because the shadowed stop declares no IOException.
                throw new IllegalStateException(e);
            }
        }
    }

    @Before
    public void placesAndPlayer() {
        // Static, so it is reset for every test; the map-placement test changes it partway through
        // to make the picked point geocode to another address.
        HostGeocoder.address = "示范市城东路88号";
        // The phone's player plays any source for a second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** This test's recordings leave the cache folders, which the phone keeps for every run (SettingsTest sizes them). */
    @After
    public void clearRecordings() {
        // Both the video clip folder and the voice-message folder receive files from these tests.
        for (String dir : new String[]{Constants.DIR_APP_MICRO_VIDEO, FileCacheManger.CACHE_AUDIO_SEND_PATH}) {
            File[] files = new File(dir).listFiles();
            // listFiles returns null when the folder does not exist or is not a directory, so an
            // empty array is used instead.
            for (File f : files == null ? new File[0] : files) {
                f.delete();
            }
        }
    }

    /** Holds a finger on the view: a long press, then this much longer; then lifts it. */
    void hold(View v, long millis) {
        // Both events share this down time, so the view treats the down and the up as one gesture.
        long down = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Idling the main looper past the long-press timeout, plus a 100 ms margin, lets the
        // view's long-press callback fire, which is what starts a recording in the report and
        // video screens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        // With millis 0, the finger lifts right after the long press, which the app rejects as too
        // short.
        host.run(millis);
        v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        // Lets the release handlers, such as stopping the recorder and the toast or screen change,
        // run before the caller asserts.
        host.run(300);
    }

    /** The camera app (RESULT_OK: it wrote a photo into the file it was handed) or the picker answering with a file. */
    void answer(Activity from, int result, byte[] content) throws IOException {
        // Answers the most recent unhandled intent, so call this straight after the tap that
        // launched the camera or picker.
        Intent asked = host.unhandled.get(host.unhandled.size() - 1);
        Intent data = null;
        // For the camera, the result carries no data intent. The photo exists only if it was
        // written to the file named in EXTRA_OUTPUT.
        if (MediaStore.ACTION_IMAGE_CAPTURE.equals(asked.getAction())) {
            Uri out = asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            if (result == Activity.RESULT_OK) {
                // Writes a 64×48 JPEG into the ebang folder under the app's external files
                // directory, using the last segment of the output URI as the file name; it only
                // works if the app's URI names a file there.
                try (OutputStream o = new FileOutputStream(new File(host.app.getExternalFilesDir(null), "ebang/" + out.getLastPathSegment()))) {
                    Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, o);
                }
            }
        } else if (content != null) {
            // The uptime suffix gives each answer its own content URI.
            data = new Intent().setData(Uri.parse("content://media/external/file/" + SystemClock.uptimeMillis()));
            // When the app opens this URI through the content resolver, it reads exactly these
            // bytes, so the test can compare them later.
            shadowOf(host.app.getContentResolver()).registerInputStream(data.getData(), new ByteArrayInputStream(content));
        }
        // When the answer is neither a camera photo nor picked content, data stays null, as a
        // cancelled picker would return.
        shadowOf(from).receiveResult(asked, result, data);
        host.run(300);
    }

    PhotoTranActivity openReport() {
        host.tap("图片拍传");
        // Waits up to 2000 ms for the report screen, then runs 500 ms more so the first location
        // fix and its geocoded address reach the screen.
        PhotoTranActivity report = host.await(PhotoTranActivity.class, 2000);
        host.run(500);
        return report;
    }

    static void login(String user) {
        // The password is hashed with the app's own Util.shaEncrypt, the same way the phone sends
        // it. Later otherPhone calls act as this user.
        otherPhone("/api/login", "userName=" + user + "&password=" + Util.shaEncrypt(PASSWORD) + "&DeviceUID=other-phone");
    }

    /** The newest rows of a list as another phone (the last one logged in there) reads it. */
    static JsonArray rows(String path, String query) {
        // Fails with an exception if the reply lacks data.rows, for instance when the session is
        // not logged in.
        return JsonParser.parseString(otherPhone(path, query)).getAsJsonObject().getAsJsonObject("data").getAsJsonArray("rows");
    }

    /** Another phone's field report with one file; the phone gets the news of it. */
    void report(String filename, byte[] data) throws IOException {
        // Posts a report with a fixed address and coordinates; the User-Agent marks it as coming
        // from the other device.
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + SERVER + ":7977/api/PhotoTran/save?Address=a&BaiduLat=28.2&BaiduLng=112.9").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("User-Agent", "other-phone");
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=b0");
        try (OutputStream out = c.getOutputStream()) {
            // A hand-built multipart body holding one file part named common. Its boundary b0 must
            // match the Content-Type header above.
            out.write(("--b0\r\nContent-Disposition: form-data; name=\"common\"; filename=\"" + filename + "\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(data);
            out.write("\r\n--b0--\r\n".getBytes(StandardCharsets.UTF_8));
        }
        // Reading the reply completes the request, and the check requires the server's success
        // code in the body.
        assertTrue(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("\"code\":200"));
        // Gives the push notice about the new report one second to reach the phone.
        host.run(1000);
    }

    static byte[] served(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void fieldReportSendsRemarkVoiceAndPhotoAtTheFirstFix() throws IOException {
        signIn("lihua");
        PhotoTranActivity report = openReport();
        assertTrue(host.texts().contains("示范市城东路88号"));
        ((EditText) report.findViewById(R.id.dataDirections)).setText("东门有可疑人员");
        // A one-second press records a voice note, which at 20 ms per frame is 50 frames.
        hold(report.findViewById(R.id.dataAudio), 1000);
        // Path of the file the audio manager just recorded, used both for the playback check and
        // the upload comparison.
        String voice = XFAudioManager.getInstance(null).getCurrentFilePath();
        // A click on the same control, once a note exists, plays it back instead of recording.
        report.findViewById(R.id.dataAudio).performClick();
        MediaPlayer player = XFMediaPlayerManager.getMediaPlayer();
        assertEquals(DataSource.toDataSource(voice), shadowOf(player).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        // Adds a photo through the camera option; answer then writes the JPEG the app expects.
        host.tap("图片").tap("拍照");
        answer(report, Activity.RESULT_OK, null);
        host.tap("提交").run(2000);
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
        assertTrue(host.top() instanceof MainActivity);

        // Read back as a different user, so the check sees what the server stored rather than what
        // the phone shows.
        login("wangqiang");
        JsonObject sent = rows("/api/PhotoTran/read", "pageSize=1&pageIndex=1").get(0).getAsJsonObject();
        assertEquals("东门有可疑人员", sent.get("Remark").getAsString());
        assertEquals("示范市城东路88号", sent.get("Address").getAsString());
        JsonArray files = JsonParser.parseString(sent.get("Attachments").getAsString()).getAsJsonArray();
        // Attachments are stored as a JSON string inside the row, with the voice note first and
        // the photo second.
        assertEquals("AUDIO", files.get(0).getAsJsonObject().get("FileType").getAsString());
        assertEquals("PIC", files.get(1).getAsJsonObject().get("FileType").getAsString());
        // The server holds exactly the bytes the shadow recorder wrote.
        assertArrayEquals(Files.readAllBytes(new File(voice).toPath()), served("http://" + SERVER + ":7977" + files.get(0).getAsJsonObject().get("FileUrl").getAsString()));
    }

    @Test
    public void reportHistoryOpensEachAttachmentByItsType() throws IOException {
        MainActivity main = signIn("lihua");
        login("wangqiang");
        report("p.jpg", new byte[]{1, 2, 3});
        report("v.amr", new byte[]{4, 5});
        report("m.mp4", new byte[]{6});
        // The messages tab shows a count of 3 after the three uploads.
        assertTrue(MainScreenTest.texts(main, MessageFragment.class).contains("3"));
        host.tap("拍传记录");
        assertNotNull(host.await(PhotoTranListActivity.class, 2000));
        host.run(1000);
        String base = "http://" + SERVER + ":7977";

        // History rows are labelled by attachment type; each type opens a different viewer.
        host.tap("文件类型:图片");
        List<XFMessage> pages = host.await(ShowMutilImageActivity.class, 2000).getIntent().getParcelableArrayListExtra("datalist");
        assertTrue(host.texts().contains("1 / 1"));
        assertArrayEquals(new byte[]{1, 2, 3}, served(base + ((ImageMessageBody) pages.get(0).getMessageBody()).getImageUrl()));
        host.top().finish();
        host.run(300);

        host.tap("文件类型:语音");
        MediaPlayer player = XFMediaPlayerManager.getMediaPlayer();
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        // The player's data source keeps the URL in a private field, read through reflection and
        // downloaded to compare.
        assertArrayEquals(new byte[]{4, 5}, served(ReflectionHelpers.getField(shadowOf(player).getDataSource(), "dataSource")));

        host.tap("文件类型:视频");
        MediaActivity video = host.await(MediaActivity.class, 2000);
        assertTrue(host.texts().contains("历史视频"));
        // The video viewer gets the full URL as intent data.
        assertArrayEquals(new byte[]{6}, served(video.getIntent().getDataString()));
    }

    @Test
    public void recordedVideoComesBackToTheReportAndIsSent() throws IOException {
        signIn("lihua");
        PhotoTranActivity report = openReport();
        host.tap("视频").tap("拍照");
        // A three-second hold on the shoot button gives about 150 frames after the MPEG_4 header.
        hold(host.await(VideoRecorderActivity.class, 2000).findViewById(R.id.shoot_button), 3000);
        // Recording ends by returning to the very same report activity instance.
        assertSame(report, host.top());
        host.tap("提交").run(2000);
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast());

        login("wangqiang");
        JsonObject video = JsonParser.parseString(rows("/api/PhotoTran/read", "pageSize=1&pageIndex=1").get(0).getAsJsonObject()
                .get("Attachments").getAsString()).getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("VIDEO", video.get("FileType").getAsString());
        // More than 8 bytes means at least one frame came through after the header.
        assertTrue(served("http://" + SERVER + ":7977" + video.get("FileUrl").getAsString()).length > 8);
    }

    @Test
    public void pickedVideoPlaysWithItsTitle() throws IOException {
        signIn("lihua");
        PhotoTranActivity report = openReport();
        host.tap("视频").tap("从相册选择");
        // The picker answers with two bytes through the content resolver.
        answer(report, Activity.RESULT_OK, new byte[]{7, 7});
        host.tap("视频").tap("查看大图");
        MediaActivity player = host.await(MediaActivity.class, 2000);
        assertTrue(host.texts().contains("历史视频"));
        String path = player.getIntent().getData().getPath();
        // The player is handed a local file path whose content equals the picked bytes, so the app
        // copied the stream to a file.
        assertArrayEquals(new byte[]{7, 7}, Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void videoMonitoringOpensCamerasFromTheTreeAndStreamsFromTheLiveList() {
        login("lihua");
        // A stream for no case group.
        otherPhone("/api/Intercom/sendRtmp", "groupId=1");
        signIn("zhangwei");
        host.tap("视频查看");
        assertNotNull(host.await(GbVideoActivity.class, 2000));
        host.run(1000);
        // Each tap expands one level of the camera tree; the one-second runs let each level's
        // children load.
        host.tap("城东视频专网").run(1000);
        host.tap("城东派出所辖区").run(1000);
        host.tap("示范商场东门");
        MediaGbActivity camera = host.await(MediaGbActivity.class, 2000);
        assertTrue(host.texts().contains("示范商场东门"));
        // clearQuery drops any query parameters, so only the stream address is compared.
        assertEquals("http://" + SERVER + ":7977/zhihuianbao/41010200001320000001.flv", camera.getIntent().getData().buildUpon().clearQuery().toString());
        camera.finish();
        host.run(300);

        host.tap("直播视频").run(1500);
        host.tap("李华的直播");
        MediaActivity live = host.await(MediaActivity.class, 2000);
        // Live entries open as HLS playlists, while tree cameras open as FLV streams.
        assertEquals("http://" + SERVER + ":7977/zhihuianbao/lihua.m3u8", live.getIntent().getData().buildUpon().clearQuery().toString());
    }

    @Test
    public void publishedLiveShowsTheLiveScreenAndIsListed() {
        signIn("lihua");
        host.tap("一键直播");
        // The publish form is filled in before the user touches it.
        assertTrue(host.texts().containsAll(List.of("发布人", "李华", "示范商场节日安保巡查")));
        host.tap("发布").run(1500);
        // isLive is a static flag set once publishing succeeds.
        assertTrue(SysInfo.isLive);
        // The media server takes the stream by calling the phone.
        SysInfo.core.getCore().simulateIncomingCall("sip:live@127.0.0.1", true);
        host.await(CallIncomingActivity.class, 2000).findViewById(R.id.accept).performClick();
        assertNotNull(host.await(LiveActivity.class, 2000));
        assertTrue(host.texts().contains("直播中"));

        login("zhangwei");
        // Filters the message list to live entries of one case group.
        JsonObject stream = rows("/api/message/read", "pageSize=1&pageIndex=1&ContentType=LIVE&TopicId=grp-case-1").get(0).getAsJsonObject();
        assertEquals("李华", stream.get("SenderName").getAsString());
        assertEquals("示范商场节日安保巡查", stream.get("Name").getAsString());

        // Hanging up returns to the main screen and clears the live flag.
        host.tap("挂断");
        assertTrue(host.top() instanceof MainActivity);
        assertFalse(SysInfo.isLive);
    }

    @Test
    public void miniAppTileOpensTheMiniAppHostWithTheUser() {
        signIn("chenjun");
        host.tap("安全隐患上报");
        PandoraEntry entry = host.await(PandoraEntry.class, 2000);
        // The tile hands the mini-app host a page path and the signed-in user as JSON.
        assertEquals("/pagesAnbao/list/aqyhList", entry.getIntent().getStringExtra("url"));
        assertEquals("chenjun", JsonParser.parseString(entry.getIntent().getStringExtra("data")).getAsJsonObject().get("UserName").getAsString());
    }

    // ---- the rules these jobs rest on ----

    @Test
    public void withoutAFixTheReportTakesItsPlaceFromTheMapAndNeedsAFileThatExists() throws IOException {
        // Obtained before sign-in so both providers can be turned off before the report screen
        // asks for a fix.
        LocationManager lm = (LocationManager) host.app.getSystemService(LocationManager.class);
        signIn("lihua");
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        PhotoTranActivity report = openReport();
        host.tap("提交");
        // With no fix and no place picked, submitting is refused.
        assertEquals("请选择地点", ShadowToast.getTextOfLatestToast());

        // Opens the map dialog, whose centre becomes the report's place.
        report.findViewById(R.id.dataAddressTv).performClick();
        // The user drags the map to the place.
        ((MapView) report.findViewById(R.id.mMapView)).getMap().setMapStatus(MapStatusUpdateFactory.newLatLng(new LatLng(28.2312, 112.9521)));
        // Changed before confirming, so the new address shows the place was geocoded from the map
        // centre.
        HostGeocoder.address = "示范市建设路1号";
        host.run(300).tap("确定");
        assertEquals(View.GONE, report.findViewById(R.id.mapDiolog).getVisibility());
        assertTrue(host.texts().toString(), host.texts().contains("示范市建设路1号"));

        host.tap("图片").tap("拍照");
        // A cancelled camera adds no photo.
        answer(report, Activity.RESULT_CANCELED, null);
        // A zero-length hold trips the recording-too-short check, so no voice note is added.
        hold(report.findViewById(R.id.dataAudio), 0);
        assertTrue(host.texts().contains("录音时间太短"));
        host.run(1000).tap("提交");
        // At least one voice, photo or video attachment is required.
        assertEquals("请添加语音或图片或视频", ShadowToast.getTextOfLatestToast());

        host.tap("图片").tap("从相册选择");
        answer(report, Activity.RESULT_OK, new byte[]{9, 9, 9});
        host.tap("图片").tap("查看大图");
        assertNotNull(host.await(ShowMutilImageActivity.class, 2000));
        assertTrue(host.texts().contains("1 / 1"));
        host.top().finish();
        host.run(300).tap("提交").run(2000);
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
        login("wangqiang");
        JsonObject sent = rows("/api/PhotoTran/read", "pageSize=1&pageIndex=1").get(0).getAsJsonObject();
        // The latitude is the map centre the user set, stored as a string.
        assertEquals("28.2312", sent.get("BaiduLat").getAsString());
        assertArrayEquals(new byte[]{9, 9, 9}, served("http://" + SERVER + ":7977" + JsonParser.parseString(
                sent.get("Attachments").getAsString()).getAsJsonArray().get(0).getAsJsonObject().get("FileUrl").getAsString()));
    }

    @Test
    public void tooShortAVideoIsDroppedAndTheReportKeepsNone() {
        signIn("lihua");
        PhotoTranActivity report = openReport();
        host.tap("视频").tap("拍照");
        File dir = new File(Constants.DIR_APP_MICRO_VIDEO);
        // Counts clips before recording; the folder may not exist yet.
        int clips = dir.exists() ? dir.list().length : 0;
        // Releasing right after the long press yields a clip the recorder screen rejects.
        hold(host.await(VideoRecorderActivity.class, 2000).findViewById(R.id.shoot_button), 0);
        assertEquals("时间太短", ShadowToast.getTextOfLatestToast());
        assertSame(report, host.top());
        host.tap("视频");
        // Without a kept video, the video menu offers no viewing option.
        assertFalse(host.texts().contains("查看大图"));
        // The rejected clip's file is removed too.
        assertEquals(clips, dir.list().length);
    }

    @Test
    public void refreshingTheReportHistoryKeepsTheTalkGroups() throws IOException {
        signIn("lihua");
        // Group count as loaded at sign-in; it must be non-zero so that a cleared list would be
        // noticed.
        int groups = SysInfo.listPttInfos.size();
        assertTrue(groups > 0);
        login("wangqiang");
        report("r.jpg", new byte[]{8});
        host.tap("拍传记录");
        PhotoTranListActivity history = host.await(PhotoTranListActivity.class, 2000);
        host.run(1000);
        View list = history.findViewById(R.id.sipList);
        long t = SystemClock.uptimeMillis();
        // A pull-down from y 100 to 700 in 50-pixel steps, all with one timestamp, which triggers
        // the list's refresh.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        for (int y = 150; y <= 700; y += 50) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 700, 0));
        host.run(1500);
        assertTrue(host.texts().toString(), host.texts().contains("拍传描述:"));
        // The talk groups that DuplexActivity looks its group up in.
        assertEquals(groups, SysInfo.listPttInfos.size());
    }

    @Test
    public void theCameraTreeFiltersDomainsByNameAndFoldsBack() {
        signIn("zhangwei");
        host.tap("视频查看");
        GbVideoActivity tree = host.await(GbVideoActivity.class, 2000);
        host.run(1000);
        host.tap("城东视频专网").run(1000);
        assertTrue(host.texts().contains("建设路社区北门"));
        // A second tap on an open domain folds its cameras away.
        host.tap("城东视频专网");
        assertFalse(host.texts().contains("建设路社区北门"));

        EditText search = tree.findViewById(R.id.et_search);
        // Opened, and a search made before its cameras arrive: they have no place in the new list.
        View row = host.find("城东视频专网");
        // Walks up from the text view to the row that is a direct child of the list, which
        // performItemClick needs.
        while (!(row.getParent() instanceof AdapterView)) {
            row = (View) row.getParent();
        }
        AdapterView<?> rows = (AdapterView<?>) row.getParent();
        // Opens the domain and searches straight away, before its cameras have loaded.
        rows.performItemClick(row, rows.getPositionForView(row), 0);
        search.setText("专网");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        host.run(1000);
        // Only the matching domain remains; cameras arriving late are not added to the filtered
        // list.
        assertEquals(List.of("城东视频专网"), treeRows(rows));

        search.setText("专网");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        host.run(1000);
        assertTrue(host.texts().contains("城东视频专网"));
        // A name that matches no domain hides it.
        search.setText("城西");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        host.run(1000);
        assertFalse(host.texts().contains("城东视频专网"));
    }

    static List<String> treeRows(AdapterView<?> rows) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rows.getCount(); i++) {
            // Every adapter item must be a TreeNode, or the cast throws.
            names.add(((TreeNode) rows.getItemAtPosition(i)).getContentText());
        }
        return names;
    }

    @Test
    public void miniAppPagesThatTakePhotosWaitForTheCamera() {
        // Denied before sign-in, so the tile's permission check fails.
        shadowOf(host.app).denyPermissions(Manifest.permission.CAMERA);
        signIn("chenjun");
        host.tap("安全隐患上报");
        assertEquals("无权限,请同意权限", ShadowToast.getTextOfLatestToast());
        // The mini-app host is not opened while the camera is denied.
        assertFalse(host.top() instanceof PandoraEntry);
        host.tap("工作月报");
        // A tile whose page takes no photos still opens without the camera permission.
        assertEquals("/pagesAnbao/list/gzybList", host.await(PandoraEntry.class, 2000).getIntent().getStringExtra("url"));
    }
}
