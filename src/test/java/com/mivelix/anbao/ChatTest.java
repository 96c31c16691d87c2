/*
 * Exercises chat and the MQTT push channel end to end. It pairs this phone, driven through
 * Robolectric, with a second client made by otherPhone, by raw HTTP or by a separate Paho
 * MqttClient. Most checks wait with until, which runs the host's looper in 100 ms steps for up to
 * about ten real seconds, because both the server and the broker answer asynchronously. Message
 * fixtures are built here as AMR, MP4 and JPEG bytes that are just enough for the app to read a
 * duration or decode an image. Tests that change grp-case-1 membership undo the change in finally
 * blocks so that later tests see the same members.
 */
package com.mivelix.anbao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.example.exoplayer.MediaActivity;
import com.mivelix.anbao.activity.AccountMsgActivity;
import com.mivelix.anbao.activity.AddGroupChatActivity;
import com.mivelix.anbao.activity.AddUserActivity;
import com.mivelix.anbao.activity.BaiduMapLocationActivity;
import com.mivelix.anbao.activity.ChatActivity;
import com.mivelix.anbao.activity.ChatSettingActivity;
import com.mivelix.anbao.activity.DuplexActivity;
import com.mivelix.anbao.activity.LoginActivity;
import com.mivelix.anbao.activity.MainActivity;
import com.mivelix.anbao.activity.PlActivity;
import com.mivelix.anbao.activity.ShowMutilImageActivity;
import com.mivelix.anbao.audio.XFAudioManager;
import com.mivelix.anbao.cache.FileCacheManger;
import com.mivelix.anbao.data.Constants;
import com.mivelix.anbao.data.SysInfo;
import com.mivelix.anbao.data.UrlContent;
import com.mivelix.anbao.model.ChatInfo;
import com.mivelix.anbao.model.TextMessageBody;
import com.mivelix.anbao.model.UserInfo;
import com.mivelix.anbao.model.XFMessage;
import com.mivelix.anbao.preferences.PreferencesManager;
import com.mivelix.anbao.service.MqttService;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Chat and the MQTT push channel: group and personal chats with their kinds of message, group settings, adding
 * members, message notifications, and the push channel's connection, keep-alive, reconnect and stop.
 */
@Config(qualifiers = "w360dp-h1400dp", shadows = ChatTest.PhoneGeocoder.class)
public class ChatTest extends AppTest {
    /**
     * The display name of the grp-case-1 case in the message list. Tapping it opens the case's
     * chat settings.
     */
    static final String CASE = "示范商场节日安保巡查";
    /**
     * Every point the app reverse-geocodes resolves to this street, so the location tests can
     * expect it.
     */
    static final String STREET = "长沙市芙蓉区五一大道";

    /** The phone's geocoding service: every point lies on one street. */
    @Implements(Geocoder.class)
    public static class PhoneGeocoder {
        /**
         * Ignores the coordinates and maxResults and always returns a one-element list.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.CHINA);
            address.setAddressLine(0, STREET);
            return List.of(address);
        }
    }

    /** A text that no earlier run has sent. */
    static String unique(String text) {
        // Adds up to six digits of the millisecond clock. For example, a clock at …1700123456
        // gives "<text>123456", so texts from earlier runs still stored on the server do not
        // match.
        return text + (System.currentTimeMillis() % 1000000);
    }

    /** Runs the phone until the condition holds or about 10 s have passed. */
    boolean until(BooleanSupplier condition) {
        // The limit is real time and not looper time, because the server and the broker run on
        // their own threads.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            host.run(100);
        }
        // Evaluates the condition once more after the wait, so a condition that became true in the
        // last step still counts.
        return condition.getAsBoolean();
    }

    /** Signs in and opens the case's chat from its settings, as the message list leads there. */
    ChatActivity openCaseChat(String user) {
        signIn(user);
        // The case row on the guard side opens the settings screen. 进入聊天 then opens the chat
        // itself.
        host.tap(CASE);
        host.await(ChatSettingActivity.class, 3000);
        host.tap("进入聊天");
        ChatActivity chat = host.await(ChatActivity.class, 3000);
        // The chat loads its history page after it opens.
        host.run(1500);
        return chat;
    }

    /** The text of the view with this id in the chat's newest message, once the user has scrolled to it. */
    String newestRow(ChatActivity chat, int id) {
        ListView list = chat.findViewById(R.id.list);
        // Skips the footer, so last is the adapter position of the newest message. For example, 13
        // items with one footer give 11.
        int last = list.getCount() - 1 - list.getFooterViewsCount();
        list.setSelection(last);
        host.run(300);
        // getChildAt takes an index among the laid-out children, so the position is shifted by the
        // first visible position.
        View row = list.getChildAt(last - list.getFirstVisiblePosition());
        // Returns null while the row is not laid out or has no such view. Callers retry through
        // until.
        TextView view = row == null ? null : row.findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    /** Whether the chat lists a text message with this text (the user scrolls to it). */
    static boolean listed(ChatActivity chat, String text) {
        ListView list = chat.findViewById(R.id.list);
        // Walks the adapter items and not the views, so a message counts even when it is scrolled
        // off screen. Only text bodies are compared.
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof XFMessage && ((XFMessage) item).getMessageBody() instanceof TextMessageBody
                    && text.equals(((TextMessageBody) ((XFMessage) item).getMessageBody()).getMessage())) {
                return true;
            }
        }
        return false;
    }

    void type(ChatActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.et_sendmessage)).setText(text);
        // 发送 is the send button beside the input field.
        host.tap("发送");
    }

    /** Taps a tool of the chat's tool page, opening the page with "+" first. */
    void tool(String name) {
        // The tools sit on a page that "+" opens. Tapping "+" while the page is open would close
        // it, so the page is only opened when the tool is not yet shown.
        if (host.find(name) == null) {
            host.tap("+");
        }
        host.tap(name);
    }

    /** The other phone sends a text to a group (G) or a user (U). */
    static void send(String msgType, String topic, String text) {
        // MsgType G sends to a group topic and U sends to a user topic. TopicId is the group id or
        // user id accordingly.
        otherPhone("/api/message/save", "MsgType=" + msgType + "&TopicId=" + topic + "&MsgContent="
                + URLEncoder.encode(text, StandardCharsets.UTF_8));
    }

    /** The other phone sends a file to a group, as the app does (one multipart part "common"). */
    static void sendFile(String topic, String name, byte[] data) throws IOException {
        // The request is built by hand because otherPhone sends form fields only. A file needs a
        // multipart body.
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + SERVER + ":7977/api/message/save?MsgType=G&TopicId="
                + topic).openConnection();
        c.setRequestMethod("POST");
        // A fixed User-Agent sets these requests apart from the app's own.
        c.setRequestProperty("User-Agent", "other-phone");
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=part");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            // The part is named "common" and carries the file name. The server uses that name as
            // OriginFileName.
            out.write(("--part\r\nContent-Disposition: form-data; name=\"common\"; filename=\"" + name + "\"\r\n\r\n")
                    .getBytes(StandardCharsets.UTF_8));
            out.write(data);
            out.write("\r\n--part--\r\n".getBytes(StandardCharsets.UTF_8));
        }
        // Reading the whole response waits for the server to finish storing the file before the
        // next send.
        c.getInputStream().readAllBytes();
    }

    /** A chat's messages as the server keeps them, read by the other phone. */
    static String history(String msgType, String topic) {
        // One page of up to 50 messages is enough for the texts each test sends.
        return otherPhone("/api/message/read", "MsgType=" + msgType + "&TopicId=" + topic + "&pageSize=50&pageIndex=1");
    }

    /** An AMR-NB recording of this many seconds (50 frames of 12.2 kbit/s a second). */
    static byte[] amr(int seconds) {
        // Uses a 6-byte header plus 32 bytes per frame at 50 frames a second. For example, 65 s
        // gives 6 + 65×50×32 = 104006 bytes, and 3 s gives 4806.
        byte[] data = new byte[6 + seconds * 50 * 32];
        System.arraycopy("#!AMR\n".getBytes(StandardCharsets.US_ASCII), 0, data, 0, 6);
        for (int i = 6; i < data.length; i += 32) {
            // The first byte of every 32-byte frame is set, and the rest stay zero.
            data[i] = 0x3C;
        }
        return data;
    }

    /** An MP4 file reduced to its movie header: 12 s at a time scale of 1000. */
    static byte[] mp4() {
        // The movie header box is 32 bytes long. The app reads the video's duration from it, and
        // the result is shown as 00:00:12.
        byte[] data = new byte[32];
        byte[] head = {0, 0, 0, 32, 'm', 'v', 'h', 'd'};
        System.arraycopy(head, 0, data, 0, 8);
        data[22] = 0x03;
        data[23] = (byte) 0xE8;
        data[26] = 0x2E;
        data[27] = (byte) 0xE0;
        return data;
    }

    static void jpeg(File file) throws IOException {
        // The camera and gallery targets live in the app's image folder, which may not exist yet
        // in a fresh test run.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // A 40×30 bitmap compressed as JPEG is a real image the app can decode and upload.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** Scrolls the chat up from its newest message until a view shows the text, and returns that view. */
    View scrollTo(ChatActivity chat, String text) {
        ListView list = chat.findViewById(R.id.list);
        // Moves one position at a time from the newest message up and stops as soon as the text is
        // laid out. It returns null if no row shows it.
        for (int i = list.getCount() - 1; i >= 0 && host.find(text) == null; i--) {
            list.setSelection(i);
            host.run(200);
        }
        return host.find(text);
    }

    /** The view with this id in the row (or tile) that shows the text. */
    View inRow(String text, int id) {
        View v = host.find(text);
        // Climbs from the text to the first ancestor that holds the wanted id, so it works for
        // list rows and grid tiles alike.
        while (v.findViewById(id) == null) {
            v = (View) v.getParent();
        }
        return v.findViewById(id);
    }

    /** The intent the app last sent to another app (camera, gallery, file picker, dialer, viewer). */
    Intent lastToOtherApp() {
        // Intents that no installed app takes, such as the camera, the gallery or the dialer, are
        // collected in host.unhandled in order.
        return host.unhandled.get(host.unhandled.size() - 1);
    }

    NotificationManager notifications() {
        return host.app.getSystemService(NotificationManager.class);
    }

    /** The alarm manager fires the app's keep-alive alarm, as it does each minute. */
    void keepAliveAlarmFires() {
        AlarmManager am = host.app.getSystemService(AlarmManager.class);
        // Fires only the scheduled alarms whose PendingIntent carries the keep-alive action, so
        // other alarms the app set are left alone.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
            if (alarm.operation != null && MqttService.ACTION_KEEPALIVE.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                shadowOf(am).fireAlarm(alarm);
            }
        }
    }

    /** Whether the keep-alive alarm, once fired, makes the app publish the user's keep-alive. */
    boolean keepsAlive(String user) throws Exception {
        List<String> keepAlives = new CopyOnWriteArrayList<>();
        // A separate client with a fresh id reads the keep-alive topic as the server would. A
        // fixed id would make the broker drop an earlier session that still used it.
        MqttClient server = new MqttClient("tcp://" + SERVER + ":1883", "keepalive-reader-" + System.nanoTime(), new MemoryPersistence());
        server.connect();
        try {
            // Subscribes before the alarm fires, so the publish it triggers cannot arrive unseen.
            server.subscribe(UrlContent.MQTT_PREFIX + UrlContent.KEEP_ALIVE_TOPIC,
                    (topic, message) -> keepAlives.add(new String(message.getPayload(), StandardCharsets.UTF_8)));
            keepAliveAlarmFires();
            // Keep-alives from all users share one topic, so only a payload with this user's
            // UserName counts.
            return until(() -> keepAlives.stream().anyMatch(p -> p.contains("\"UserName\":\"" + user + "\"")));
        } finally {
            // Disconnects even when the wait fails, so no reader client stays connected for later
            // tests.
            server.disconnect();
        }
    }

    /** How often the push channel logged a message with this text on a topic ending so. */
    static long arrived(String topicEnd, String text) {
        // The app's MQTT connection logs every arrival as "messageArrived: <topic> ----
        // <payload>". Counting matching lines shows which topics delivered a text.
        return ShadowLog.getLogsForTag("Mqtt.MqttConnection").stream()
                .filter(item -> item.msg.startsWith("messageArrived: ") && item.msg.contains(topicEnd + " ----") && item.msg.contains(text)).count();
    }

    // ---- one test a job ----

    @Test
    public void pushChannelKeepsAliveAndTurnsAPushIntoANotification() throws Exception {
        signIn("zhaomin");
        // Signing in starts the push service, and firing the alarm must make it publish a
        // keep-alive for this user.
        assertTrue(keepsAlive("zhaomin"));

        MainScreenTest.signInElsewhere("zhangwei");
        try {
            // Adding this user to the case group makes the server push a case-join message to
            // them.
            otherPhone("/api/group/joinMember", "ChatGroupId=grp-case-1&Users=u-gj-zhao");
            // Id 10 is where the app posts its push notifications.
            assertTrue("the server's case_join push", until(() -> shadowOf(notifications()).getNotification(10) != null));
            Notification n = shadowOf(notifications()).getNotification(10);
            assertEquals("安保指令", shadowOf(n).getContentTitle());
            assertNotNull("posted on a channel", n.getChannelId());
            // The notification's channel must exist, because Android drops notifications posted to
            // a channel that was never created.
            assertNotNull("an existing one", notifications().getNotificationChannel(n.getChannelId()));
        } finally {
            // Removes the member again, so other tests find grp-case-1 with its usual members.
            otherPhone("/api/group/levelMember", "ChatGroupId=grp-case-1&Users=u-gj-zhao");
        }
    }

    @Test
    public void groupChatShowsHistoryLiveMessagesAndSendsText() {
        String before = unique("早班到岗");
        String mine = unique("收到马上到");
        String live = unique("北门集合");
        MainScreenTest.signInElsewhere("wangqiang");
        // Sent before the chat opens, so it can only arrive through the history load.
        send("G", "grp-case-1", before);
        ChatActivity chat = openCaseChat("lihua");
        assertTrue(until(() -> listed(chat, before)));

        type(chat, mine);
        // The typed message must reach the server and not only the local list.
        assertTrue(until(() -> history("G", "grp-case-1").contains(mine)));
        // Sent while the chat is open, so it arrives by push.
        send("G", "grp-case-1", live);
        assertTrue(until(() -> listed(chat, live)));
        // The chat record is stored per user id in preferences and must include this group with
        // its latest text.
        String record = PreferencesManager.getInstance(host.app, "u-ba-li").get("chatRecordList");
        assertTrue(record, record.contains("\"id\":\"grp-case-1\"") && record.contains(live));
    }

    @Test
    public void groupSettingsListMembersAndHistoryAddAndRemoveMembersAndCallASender() {
        String said = unique("请大家注意安全");
        MainScreenTest.signInElsewhere("wangqiang");
        send("G", "grp-case-1", said);
        signIn("zhangwei");
        host.tap(CASE);
        ChatSettingActivity settings = host.await(ChatSettingActivity.class, 3000);
        host.run(1500);
        // The settings list the members and the group's recent messages.
        assertTrue(host.texts().containsAll(List.of("李华", "王强", "张伟", said)));

        GridView grid = settings.findViewById(R.id.gridview);
        // The second-last tile in the grid opens the add-member screen.
        grid.getChildAt(grid.getChildCount() - 2).findViewById(R.id.iv_avatar).performClick();
        AddUserActivity add = host.await(AddUserActivity.class, 2000);
        host.run(1500);
        // Turned: the screen is made again with the address book it had.
        add = host.recreate(add);
        host.run(1500);
        assertEquals(1, add.getSupportFragmentManager().getFragments().size());
        host.tap("城东派出所").run(1500);
        // Ticking a person and then txt_right, the confirm button, adds them to the group and
        // returns to the settings.
        inRow("赵敏(zhaomin)", R.id.checkbox).performClick();
        add.findViewById(R.id.txt_right).performClick();
        assertTrue(until(() -> host.top() == settings && host.texts().contains("赵敏")));
        assertTrue(otherPhone("/api/group/readMembers", "ChatGroupId=grp-case-1").contains("u-gj-zhao"));

        // The last tile switches the grid into removal mode. Tapping a member's avatar in that
        // mode removes that member.
        grid.getChildAt(grid.getChildCount() - 1).findViewById(R.id.iv_avatar).performClick();
        host.run(300);
        for (int i = 0; i < grid.getChildCount(); i++) {
            if ("赵敏".contentEquals(((TextView) grid.getChildAt(i).findViewById(R.id.tv_username)).getText())) {
                grid.getChildAt(i).findViewById(R.id.iv_avatar).performClick();
            }
        }
        // The member must be gone both from the screen and from the server.
        assertTrue(until(() -> !host.texts().contains("赵敏")
                && !otherPhone("/api/group/readMembers", "ChatGroupId=grp-case-1").contains("u-gj-zhao")));

        // A call needs only the right to call.
        shadowOf(host.app).denyPermissions(Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.READ_PHONE_STATE);
        // Tapping a member's number sends a dial intent even though the phone-number and
        // phone-state permissions are denied.
        host.tap("18600000004");
        assertEquals("tel:18600000004", lastToOtherApp().getDataString());
        host.tap("点评");
        // Rating from the settings works on the group and receives the group id.
        assertEquals("grp-case-1", host.await(PlActivity.class, 2000).getIntent().getStringExtra("id"));
        host.top().finish();
        host.run(300);
        settings.findViewById(R.id.img_back).performClick();
        assertTrue(host.await(MainActivity.class, 2000) != null);
    }

    @Test
    public void talkScreenAddTileListsUsersWithTheMembersCheckedAndHandsTheSelectionBack() {
        signIn("lihua");
        // Opens the talk group from the message list. Its grid has an add tile second from the
        // end.
        host.tap("城东对讲组");
        DuplexActivity duplex = host.await(DuplexActivity.class, 2000);
        host.run(1500);
        GridView grid = duplex.findViewById(R.id.gridview);
        grid.getChildAt(grid.getChildCount() - 2).findViewById(R.id.iv_avatar).performClick();
        AddGroupChatActivity add = host.await(AddGroupChatActivity.class, 2000);
        // The user list loads from the server, so the test waits until a known name appears.
        assertTrue(until(() -> host.texts().contains("陈军")));

        ((EditText) add.findViewById(R.id.et_search)).setText("赵");
        // Typing in the search box filters by name. Here only matching users remain.
        assertTrue(until(() -> !host.texts().contains("陈军") && host.texts().contains("赵敏")));
        CheckBox checkbox = (CheckBox) inRow("赵敏", R.id.checkbox);
        // Users who are already members start checked.
        assertTrue("a member is checked", checkbox.isChecked());
        checkbox.performClick();
        // Two clicks leave the box checked as before, so the selection count stays unchanged.
        checkbox.performClick();
        ((EditText) add.findViewById(R.id.et_search)).setText("");
        host.run(500);
        // Typed and cleared before the filter answers: the late answer does not replace the full list.
        ((EditText) add.findViewById(R.id.et_search)).setText("张");
        ((EditText) add.findViewById(R.id.et_search)).setText("");
        // A filter result that arrives after the box was cleared must not replace the full list.
        // Both names must show again.
        host.run(500);
        assertTrue(host.texts().containsAll(List.of("陈军", "赵敏")));
        // The button label carries the count of ticked users, five here, and tapping it hands them
        // back instead of creating a group.
        host.tap("发起聊天(5)");

        // The selection comes back as a parcelable UserInfo list in the result intent.
        ArrayList<UserInfo> chosen = shadowOf(add).getResultIntent().getParcelableArrayListExtra("UserInfo");
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        assertEquals(5, chosen.size());
        assertTrue(host.top() instanceof DuplexActivity);
    }

    @Test
    public void talkGroupTypeAsksForTheNameAndMakesTheGroup() {
        String name = unique("夜巡对讲");
        signIn("chenjun");
        // The PttChat type makes the screen create a talk group. FLAG_ACTIVITY_NEW_TASK is needed
        // because the activity is started from the application context.
        host.app.startActivity(new Intent(host.app, AddGroupChatActivity.class).putExtra("TYPE", XFMessage.ChatType.PttChat)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.await(AddGroupChatActivity.class, 2000);
        assertTrue(until(() -> host.texts().contains("张伟")));
        inRow("张伟", R.id.checkbox).performClick();
        host.tap("发起对讲(1)");
        View dialog = host.windows().get(host.windows().size() - 1);
        // The name dialog is the newest window, and its field is filled with the chosen user's
        // name.
        assertEquals("the name comes filled with the chosen", "张伟", ((EditText) dialog.findViewById(R.id.edtReason)).getText().toString());
        ((EditText) dialog.findViewById(R.id.edtReason)).setText(name);
        host.tap("确定");

        DuplexActivity duplex = host.await(DuplexActivity.class, 3000);
        // The new talk screen receives the entered name, and its id extra is the new group's id.
        assertEquals(name, duplex.getIntent().getStringExtra("pttName"));
        String group = "ChatGroupId=" + duplex.getIntent().getStringExtra("id");
        // The server's group holds both the creator and the chosen user.
        assertTrue(until(() -> otherPhone("/api/group/readMembers", group).contains("u-ga-chen")
                && otherPhone("/api/group/readMembers", group).contains("u-ga-zhang")));
    }

    @Test
    public void aTaskGroupGetsTheChosenAndAGroupGivenByIdHasThemHandedBack() {
        String name = unique("夜巡任务组");
        signIn("chenjun");
        // The TaskChat type saves a task group, and the screen finishes once the group is made.
        host.app.startActivity(new Intent(host.app, AddGroupChatActivity.class).putExtra("TYPE", XFMessage.ChatType.TaskChat)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        AddGroupChatActivity add = host.await(AddGroupChatActivity.class, 2000);
        assertTrue(until(() -> host.texts().contains("张伟")));
        inRow("张伟", R.id.checkbox).performClick();
        host.tap("保存(1)");
        ((EditText) host.windows().get(host.windows().size() - 1).findViewById(R.id.edtReason)).setText(name);
        host.tap("确定");
        assertTrue(until(() -> add.isFinishing()));
        MainScreenTest.signInElsewhere("zhangwei");
        // The group list read as the chosen user contains the new group's name.
        assertTrue("张伟 is in it", otherPhone("/api/group/read", "pageSize=1000&pageIndex=1").contains(name));

        // Given an id extra, the screen only returns its selection and does not save a group.
        host.app.startActivity(new Intent(host.app, AddGroupChatActivity.class).putExtra("id", "grp-chat-1")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        AddGroupChatActivity chosen = host.await(AddGroupChatActivity.class, 2000);
        assertTrue(until(() -> host.texts().contains("张伟")));
        inRow("张伟", R.id.checkbox).performClick();
        host.tap("保存(1)");
        assertEquals(Activity.RESULT_OK, shadowOf(chosen).getResultCode());
        // The result holds exactly the ticked user's id.
        assertEquals("u-ga-zhang", shadowOf(chosen).getResultIntent().<UserInfo>getParcelableArrayListExtra("UserInfo").get(0).getUserId());
    }

    @Test
    public void messageNotificationOpensThatChat() throws Exception {
        String text = unique("到我这里来");
        signIn("lihua");
        MainScreenTest.signInElsewhere("wangqiang");
        // A personal message (U) to this user produces a notification while the app is in the
        // background of the message list.
        send("U", "u-ba-li", text);
        assertTrue(until(() -> shadowOf(notifications()).getNotification(10) != null));
        Notification n = shadowOf(notifications()).getNotification(10);
        // The message tone is the sound of the notification's channel and not a sound set on the
        // notification, so the test reads it from the channel.
        assertEquals("the message tone is its channel's sound", Uri.parse("android.resource://" + host.app.getPackageName() + "/" + R.raw.msg_tip),
                notifications().getNotificationChannel(n.getChannelId()).getSound());
        // Sending the content intent acts as a tap on the notification and opens the chat with the
        // sender.
        n.contentIntent.send();
        ChatActivity chat = host.await(ChatActivity.class, 2000);
        assertEquals("u-ba-wang", chat.getIntent().getStringExtra("id"));
        assertTrue(until(() -> listed(chat, text)));
        assertTrue(host.texts().contains("王强"));
    }

    // ---- the chat's kinds of message ----

    @Test
    public void personalChatFromAContactCardLoadsOlderPagesAndAnswers() {
        String tag = unique("第");
        MainScreenTest.signInElsewhere("zhaomin");
        // Twenty-one personal messages are one more than a page, so the oldest one is only on the
        // second page.
        for (int i = 1; i <= 21; i++) {
            send("U", "u-ga-chen", tag + "-" + i);
        }
        MainActivity main = signIn("chenjun");
        main.findViewById(R.id.id_indicator_three).performClick();
        host.run(1500);
        host.tap("城东派出所").run(1500);
        host.tap("赵敏(zhaomin)");
        // The contact card's send-message button opens a personal chat with that contact.
        host.await(AccountMsgActivity.class, 2000).findViewById(R.id.accountSendMessage).performClick();
        ChatActivity chat = host.await(ChatActivity.class, 2000);
        assertTrue(until(() -> listed(chat, tag + "-21")));
        // The first history page shows messages 2 to 21 and not message 1.
        assertFalse("20 a page", listed(chat, tag + "-1"));

        ListView list = chat.findViewById(R.id.list);
        list.setSelection(0);
        host.run(500);
        // Builds a drag from the top of the list: down at y 10, a move every 60 px down to y 600,
        // and then up. This pulls the list down to load the older page.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 60; y <= 600; y += 60) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 100, 600, 0));
        assertTrue("the pull loads the older page", until(() -> listed(chat, tag + "-1")));

        type(chat, tag + "-回复");
        assertTrue(until(() -> history("U", "u-ga-chen").contains(tag + "-回复")));
    }

    @Test
    public void voicePhotoVideoAndLocationAreSentAndReachTheOtherSide() throws Exception {
        MainScreenTest.signInElsewhere("wangqiang");
        ChatActivity chat = openCaseChat("lihua");
        host.tap("语音");
        View talk = chat.findViewById(R.id.btn_press_to_speak);
        long t = SystemClock.uptimeMillis();
        // Holding the talk button starts recording into the recorder's current file.
        talk.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // The test overwrites that file with a 65-second AMR, so the app reads 65 s as the clip
        // length on release.
        try (OutputStream mic = new FileOutputStream(XFAudioManager.getInstance(FileCacheManger.CACHE_AUDIO_SEND_PATH).getCurrentFilePath())) {
            mic.write(amr(65));
        }
        host.run(1000);
        talk.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        // The length label shows seconds followed by a double quote.
        assertTrue("a clip of 1 min 5 s", until(() -> "65\"".equals(newestRow(chat, R.id.tv_length))));
        // Switches the input back to the keyboard so the "+" tool page can be reached.
        host.tap("键盘");

        tool("拍照");
        // The camera intent carries the output Uri, and the test writes a JPEG under its last path
        // segment in the app image folder, as a camera app would.
        Uri output = lastToOtherApp().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        jpeg(new File(Constants.DIR_APP_IMAGE, output.getLastPathSegment()));
        // The camera result carries no data. The app reads the file it named itself.
        shadowOf(chat).callOnActivityResult(ChatActivity.REQUEST_CODE_CAMERA, Activity.RESULT_OK, null);

        File picked = new File(Constants.DIR_APP_IMAGE, "picked.jpg");
        jpeg(picked);
        tool("图片");
        assertEquals(Intent.ACTION_PICK, lastToOtherApp().getAction());
        // The gallery result gives the picked file's Uri.
        shadowOf(chat).callOnActivityResult(ChatActivity.REQUEST_CODE_LOCAL, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        File video = new File(Constants.DIR_APP_IMAGE, "patrol.mp4");
        try (OutputStream out = new FileOutputStream(video)) {
            out.write(mp4());
        }
        tool("视频");
        host.tap("选择视频文件");
        // A video is chosen through a file picker, and the app then asks for confirmation before
        // sending.
        shadowOf(chat).callOnActivityResult(ChatActivity.REQUEST_CODE_XPHC, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));
        host.tap("确定");

        tool("位置");
        host.await(BaiduMapLocationActivity.class, 2000);
        // The location screen reverse-geocodes its position with PhoneGeocoder, so the street
        // appears.
        assertTrue(until(() -> host.texts().contains(STREET)));
        host.tap("发送");
        assertTrue(until(() -> host.top() == chat && STREET.equals(newestRow(chat, R.id.tv_location))));

        // Checks each sent message in the server's history by a field of its JSON. The 65-second
        // clip is stored as 00:01:05 under the key Duartion, spelled that way, and the location is
        // stored as SenderAddress.
        for (String sent : new String[]{"\"Duartion\":\"00:01:05\"", "\"OriginFileName\":\"" + output.getLastPathSegment(),
                "\"OriginFileName\":\"picked.jpg", "\"OriginFileName\":\"patrol.mp4", "\"SenderAddress\":\"" + STREET}) {
            assertTrue(sent, until(() -> history("G", "grp-case-1").contains(sent)));
        }
    }

    @Test
    public void receivedMessagesOpenByTheirKind() throws Exception {
        String text = unique("今晚加强巡逻");
        MainScreenTest.signInElsewhere("wangqiang");
        // A four-byte body with a .jpg name is enough for the chat to list it as a picture.
        sendFile("grp-case-1", "现场.jpg", new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        sendFile("grp-case-1", "方案.pdf", "%PDF-1.4".getBytes(StandardCharsets.US_ASCII));
        sendFile("grp-case-1", "巡逻.mp4", mp4());
        sendFile("grp-case-1", "语音.amr", amr(3));
        // A location message has coordinates and an address but no text.
        otherPhone("/api/message/save", "MsgType=G&TopicId=grp-case-1&BaiduLat=28.2&BaiduLng=112.9&SenderAddress="
                + URLEncoder.encode("北门岗亭", StandardCharsets.UTF_8));
        send("G", "grp-case-1", text);
        // Every media source reports a 3000 ms duration to the shadow MediaPlayer, so the voice
        // clip can play in the test.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        ChatActivity chat = openCaseChat("lihua");
        assertTrue(until(() -> listed(chat, text)));

        // Tapping the location bubble opens the map at the sent point.
        scrollTo(chat, "北门岗亭").performClick();
        BaiduMapLocationActivity map = host.await(BaiduMapLocationActivity.class, 2000);
        assertEquals(28.2, map.getIntent().getDoubleExtra("latitude", 0), 1e-9);
        // The map's label is "sender: place".
        assertTrue(host.texts().contains("王强: 北门岗亭"));
        map.finish();
        host.run(300);

        scrollTo(chat, "方案.pdf");
        inRow("方案.pdf", R.id.iv_sendPicture).performClick();
        assertTrue(until(() -> !host.unhandled.isEmpty() && Intent.ACTION_VIEW.equals(lastToOtherApp().getAction())));
        // A document opens in another app through ACTION_VIEW. The file name is percent-encoded in
        // the Uri.
        assertTrue(lastToOtherApp().getDataString().endsWith("/%E6%96%B9%E6%A1%88.pdf"));

        // The video row is found by the duration read from its header.
        scrollTo(chat, "00:00:12");
        inRow("00:00:12", R.id.iv_sendPicture).performClick();
        MediaActivity player = host.await(MediaActivity.class, 2000);
        assertTrue(player.getIntent().getData().toString().endsWith(".mp4"));
        player.finish();
        host.run(300);

        scrollTo(chat, "03\"");
        inRow("03\"", R.id.iv_voice).performClick();
        host.run(300);
        // While the clip plays, its icon's background is an AnimationDrawable.
        assertTrue("the clip plays", inRow("03\"", R.id.iv_voice_view).getBackground() instanceof AnimationDrawable);

        View said = scrollTo(chat, text);
        // Two taps on a text open it full screen, and one tap on the enlarged text closes it
        // again.
        said.performClick();
        said.performClick();
        View zoom = chat.findViewById(R.id.fl_chatzoom_text);
        assertEquals(View.VISIBLE, zoom.getVisibility());
        host.tap("王强:" + text);
        assertEquals(View.GONE, zoom.getVisibility());

        ListView list = chat.findViewById(R.id.list);
        // Walks up from the newest message and opens the first image row, which is one whose
        // file-name label is hidden; file rows show their name. The walk stops once the image
        // pager is on top.
        for (int i = list.getCount() - 1; i >= 0 && !(host.top() instanceof ShowMutilImageActivity); i--) {
            list.setSelection(i);
            host.run(200);
            View name = list.getChildAt(0).findViewById(R.id.iv_sendPicture_name);
            if (name != null && name.getVisibility() == View.GONE) {
                list.getChildAt(0).findViewById(R.id.iv_sendPicture).performClick();
                host.run(300);
            }
        }
        assertTrue("a picture opens in the pager", host.top() instanceof ShowMutilImageActivity);
    }

    // ---- the rules the jobs rest on ----

    @Test
    public void openChatFilesOnlyItsOwnMessagesAndLeavesTheOthersToTheMessageList() {
        String other = unique("工作群通知");
        openCaseChat("lihua");
        // The message list's entry for a different group. Its unread count is the baseline.
        ChatInfo group = SysInfo.listZaiQingInfos.stream().filter(g -> "grp-chat-1".equals(g.getChatGroupId())).findFirst().get();
        int unread = group.getUnRedMessageCount();
        MainScreenTest.signInElsewhere("wangqiang");
        send("G", "grp-chat-1", other);
        // A message for a group whose chat is not open only raises that group's unread count by
        // one.
        assertTrue("the message list counts it", until(() -> group.getUnRedMessageCount() == unread + 1));
        assertFalse(host.texts().contains(other));
        String record = PreferencesManager.getInstance(host.app, "u-ba-li").get("chatRecordList");
        // Neither the open chat nor the stored chat record takes in another group's message.
        assertTrue(record == null || !record.contains(other));
    }

    @Test
    public void pushChannelReconnectsAfterTheBrokerDropsIt() throws Exception {
        signIn("lihua");
        // Reads the service's private connection and client by reflection to learn the client id
        // the app uses with the broker.
        Object connection = ReflectionHelpers.getField(host.services.get(MqttService.class.getName()).get(), "mqConnection");
        Object client = ReflectionHelpers.getField(connection, "mClient");
        String clientId = (String) client.getClass().getMethod("getClientId").invoke(client);
        // The broker drops a session when another one comes with its client id.
        MqttClient intruder = new MqttClient("tcp://" + SERVER + ":1883", clientId, new MemoryPersistence());
        intruder.connect();
        // Connecting and then leaving drops the app's session and does not replace it. The
        // 3-second run gives the app time to notice and reconnect.
        intruder.disconnect();
        host.run(3000);

        String text = unique("断线后还能收到");
        MainScreenTest.signInElsewhere("wangqiang");
        send("U", "u-ba-li", text);
        assertTrue(until(() -> shadowOf(notifications()).getNotification(10) != null));
        // Both a pushed notification and a fresh keep-alive show that the new session works.
        assertTrue("the keep-alive goes on", keepsAlive("lihua"));
    }

    @Test
    public void aTopicBoundWhileConnectingMakesNoSecondConnection() {
        signIn("zhangwei");
        MqttService.actionStop(host.app);
        host.run(1500);
        // Clears the log after the stop, so only the restart's connection messages are counted.
        ShadowLog.clear();
        // As at a sign-in, a group topic comes while the connection is still on its way.
        MqttService.actionStart(host.app);
        // The subscribe request arrives while the connection is still being made. It must be
        // applied to that connection and must not start another.
        MqttService.actionSubcribe(host.app, Constants.TOPIC_FOR_GROUP + "grp-case-1");
        host.run(1500);
        // Exactly one "Successfully connected" line is logged after the restart.
        assertEquals("connections made", 1, ShadowLog.getLogsForTag("Mqtt.MqttConnection").stream()
                .filter(item -> item.msg.startsWith("Successfully connected")).count());
        String text = unique("只来一次");
        MainScreenTest.signInElsewhere("chenjun");
        send("G", "grp-case-1", text);
        // The group topic ends in /for/any/mes/<group id>, and the subscription made during
        // connecting delivers on it.
        assertTrue(until(() -> arrived("/for/any/mes/grp-case-1", text) > 0));
    }

    @Test
    public void signingOutElsewhereStopsThePushChannelWithEveryTopicUnsubscribed() {
        ShadowLog.clear();
        signIn("lihua");
        // Signing the same user in on the other phone ends this session, and the app shows a
        // dialog about it.
        MainScreenTest.signInElsewhere("lihua");
        assertTrue(until(() -> ShadowAlertDialog.getLatestDialog() != null));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertNotNull(host.await(LoginActivity.class, 3000));
        host.run(1500);
        List<String> subscribed = new ArrayList<>();
        List<String> unsubscribed = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Mqtt.MqttConnection")) {
            // Collects topics from both kinds of log line, those subscribed at connect and those
            // subscribed later. Each topic follows the first ": ".
            if (item.msg.startsWith("connected to server and subscribed: ") || item.msg.startsWith("subscribed on topic: ")) {
                subscribed.add(item.msg.substring(item.msg.indexOf(": ") + 2));
            } else if (item.msg.startsWith("unsubscribed on topic: ")) {
                unsubscribed.add(item.msg.substring(item.msg.indexOf(": ") + 2));
            }
        }
        assertTrue(subscribed.size() > 10);
        // Every subscribed topic is later unsubscribed when the channel stops. More than ten
        // topics show that the group topics were included.
        assertTrue(unsubscribed.containsAll(subscribed));
    }

    @Test
    public void leavingACaseUnsubscribesItsMessages() {
        MainScreenTest.signInElsewhere("zhangwei");
        // Adds this user to grp-case-1 only for this test. The finally block removes them again
        // even if leaveTheCase fails.
        otherPhone("/api/group/joinMember", "ChatGroupId=grp-case-1&Users=u-gj-zhao");
        try {
            leaveTheCase();
        } finally {
            otherPhone("/api/group/levelMember", "ChatGroupId=grp-case-1&Users=u-gj-zhao");
        }
    }

    void leaveTheCase() {
        signIn("zhaomin");
        host.tap(CASE);
        host.await(ChatSettingActivity.class, 3000);
        // 退出任务 leaves the case after confirmation, and the screen returns to the main screen.
        host.tap("退出任务").tap("确定");
        assertTrue(until(() -> !otherPhone("/api/group/readMembers", "ChatGroupId=grp-case-1").contains("u-gj-zhao")));
        assertTrue(host.top() instanceof MainActivity);
        // Clears the log after leaving, so only arrivals after the leave are counted.
        ShadowLog.clear();
        String gone = unique("已退出的人不该收到");
        send("G", "grp-case-1", gone);
        // The personal message is sent after the group one. Once it arrives, the group message has
        // had time to arrive too.
        send("U", "u-gj-zhao", gone);
        // The personal topic, /for/one/<user id>, still delivers, so the channel itself is up.
        assertTrue(until(() -> arrived("/for/one/u-gj-zhao", gone) > 0));
        // The case's group topic delivers nothing, so leaving the case also unsubscribed its
        // messages.
        assertEquals("the case's message does not come", 0, arrived("/for/any/mes/grp-case-1", gone));
    }
}
