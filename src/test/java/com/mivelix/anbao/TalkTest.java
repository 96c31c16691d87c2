/*
 * These tests run the push-to-talk features against the server, with a second phone played through
 * otherPhone requests. A test signs in, opens the talk group's screen, and joins by answering a
 * simulated incoming call. It then presses the talk button or sends the key broadcasts a phone
 * model uses, and waits with until for the screen's speaker label, the server's answer to the
 * other phone's request, the MediaPlayer fields of TimeUtils and XFMediaPlayerManager, or the
 * floating bubble. The server's talk right and group members carry over between tests, so a test
 * that leaves the other phone holding the right releases it at the end.
 */
package com.mivelix.anbao;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mivelix.anbao.activity.AccountMsgActivity;
import com.mivelix.anbao.activity.AddGroupChatActivity;
import com.mivelix.anbao.activity.ChatSettingActivity;
import com.mivelix.anbao.activity.DuplexActivity;
import com.mivelix.anbao.activity.MainActivity;
import com.mivelix.anbao.audio.XFAudioManager;
import com.mivelix.anbao.audio.XFMediaPlayerManager;
import com.mivelix.anbao.cache.FileCacheManger;
import com.mivelix.anbao.components.VoiceFloatingView;
import com.mivelix.anbao.core.CallIncomingActivity;
import com.mivelix.anbao.data.Constants;
import com.mivelix.anbao.data.SysInfo;
import com.mivelix.anbao.service.TimerService;
import com.mivelix.anbao.service.VoiceFloatingService;
import com.mivelix.anbao.utils.TimeUtils;

import org.junit.Test;
import org.linphone.core.Call;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/**
 * Push-to-talk: the talk screen of a talk group, the floating bubble, the phones' hardware PTT keys and the
 * auto-play of received voice clips. The other phone of the talk group is played through the server's endpoints.
 */
@Config(qualifiers = "w360dp-h1400dp", shadows = TalkTest.Receiver.class)
public class TalkTest extends AppTest {
    /**
     * The talk group's name as it appears in the message list and in the talk screen's title.
     */
    static final String GROUP = "城东对讲组";
    /**
     * The talk group's number, used in the SIP address of the incoming call and in the requests to
     * take and release the talk right.
     */
    static final String NUMBER = "80001";

    /**
     * A receiver gets its broadcasts one after another, each with its own result, as on the phone. (Robolectric
     * gives an ordered broadcast's result to the receiver when the broadcast is sent, so a second one sent before
     * the first was delivered took the first one's place: the talk screen, the bubble and the pushes send several.)
     */
    @Implements(BroadcastReceiver.class)
    public static class Receiver extends ShadowBroadcastReceiver {
        /**
         * The receiver this shadow stands in front of; its mPendingResult field is what the
         * receiver's own result calls use.
         */
        @RealObject
        BroadcastReceiver real;
        /**
         * Results of ordered broadcasts in the order they were sent; each delivery takes the
         * oldest one.
         */
        final Deque<BroadcastReceiver.PendingResult> ordered = new ArrayDeque<>();
        /**
         * The result of the latest plain broadcast; it holds one value because it is used up by
         * the next delivery.
         */
        BroadcastReceiver.PendingResult plain;

        /**
         * Called when a broadcast is sent to the receiver, before onReceive runs; the shadow keeps
         * the result and hands it back at delivery.
         */
        @Implementation
        protected void setPendingResult(BroadcastReceiver.PendingResult result) {
            // mOrderedHint tells an ordered broadcast's result from a plain one; null results go
            // to the plain slot.
            if (result != null && ReflectionHelpers.<Boolean>getField(result, "mOrderedHint")) {
                ordered.add(result);
            } else {
                plain = result;
            }
            // The real field is also set at once, which is what the receiver would see without
            // this shadow.
            ReflectionHelpers.setField(real, "mPendingResult", result);
        }

        /**
         * Runs at delivery and puts back the result that belongs to this broadcast. For example,
         * ordered broadcasts A and B sent before delivery queue up as [A, B], so A's delivery gets
         * A and B's gets B, where otherwise both would see B.
         */
        @Override
        public void onReceive(Context context, Intent intent, AtomicBoolean abort) {
            // A pending plain result takes priority over the queue.
            ReflectionHelpers.setField(real, "mPendingResult", plain != null ? plain : ordered.poll());
            // Cleared so the next delivery falls back to the ordered queue.
            plain = null;
            // The receiver's own code runs only after its result is in place.
            super.onReceive(context, intent, abort);
        }
    }

    /** Runs the phone until the condition holds or about 10 s have passed. */
    boolean until(BooleanSupplier condition) {
        // The deadline is wall-clock time, while each step moves the phone's clock by 100 ms, so
        // the phone time covered depends on how fast the steps run.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            host.run(100);
        }
        // The condition is checked once more, so a timeout returns false and fails the caller's
        // assertTrue.
        return condition.getAsBoolean();
    }

    /** Signs in and opens the talk group's screen from the message list, the user having let the app draw over others. */
    DuplexActivity openTalk(String user) {
        // Allowing overlays lets the app show its floating bubble when the talk screen goes
        // behind.
        ShadowSettings.setCanDrawOverlays(true);
        signIn(user);
        // The talk group is opened by tapping its name in the message list.
        host.tap(GROUP);
        DuplexActivity talk = host.await(DuplexActivity.class, 2000);
        // The extra 1.5 s lets the screen load its members before the tests read the tiles.
        host.run(1500);
        return talk;
    }

    /** Joins the talk group; the server's talk-group bridge then calls the phone, and the user answers. */
    void join(DuplexActivity talk) {
        // The join button's label is "加入对讲"; the call then comes from the server.
        host.tap("加入对讲");
        host.run(1000);
        // The incoming call is raised on the app's core from the talk group's number at the
        // server's address; the second argument is false.
        SysInfo.core.getCore().simulateIncomingCall("sip:" + NUMBER + "@" + SERVER, false);
        // Answering on the incoming-call screen leads back to the talk screen, awaited next.
        host.await(CallIncomingActivity.class, 2000).findViewById(R.id.accept).performClick();
        host.await(DuplexActivity.class, 2000);
        // A further second lets the answered call settle before the tests press the talk button.
        host.run(1000);
    }

    /** The other phone asks for the talk right: the answer names who holds it. */
    static String otherAsks() {
        // If the app holds the right, the answer names the app's user. If the right is free, the
        // other phone takes it and the answer names its user, so that phone must later call
        // otherReleases.
        return otherPhone("/api/group/requestSpeak", "PttNumber=" + NUMBER);
    }

    static void otherReleases() {
        // Gives up the talk right the other phone took through otherAsks.
        otherPhone("/api/group/releaseSpeak", "PttNumber=" + NUMBER);
    }

    static void touch(View v, int action) {
        // Both the down time and the event time are now, and the touch point (5, 5) lies inside
        // the view.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 5, 5, 0));
    }

    static String text(DuplexActivity talk, int id) {
        return ((TextView) talk.findViewById(id)).getText().toString();
    }

    /** The member's tile on the talk screen. */
    static View tile(DuplexActivity talk, String name) {
        // Only the grid's laid-out children are searched; the tall screen set in @Config lets all
        // tiles be laid out.
        GridView grid = talk.findViewById(R.id.gridview);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View tile = grid.getChildAt(i);
            // contentEquals compares with the TextView's CharSequence without turning it into a
            // String first.
            if (name.contentEquals(((TextView) tile.findViewById(R.id.tv_username)).getText())) {
                return tile;
            }
        }
        // A missing tile fails the test at once, instead of returning null to the caller.
        throw new AssertionError("no tile of " + name);
    }

    /** The members' names in the order of their tiles. */
    static List<String> names(DuplexActivity talk) {
        GridView grid = talk.findViewById(R.id.gridview);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Names are read in child order, which is the on-screen order that the polling test
            // compares before and after a poll.
            names.add(((TextView) grid.getChildAt(i).findViewById(R.id.tv_username)).getText().toString());
        }
        return names;
    }

    /** Whether the member's tile shows the member as online (no grey veil). */
    static boolean online(DuplexActivity talk, String name) {
        // An online member's avatar has its grey background gone; any other visibility counts as
        // offline.
        return tile(talk, name).findViewById(R.id.iv_avatar_bg).getVisibility() == View.GONE;
    }

    /** The talk group's members as the server keeps them. */
    static String members() {
        // The answer is raw text; tests check it for a member's user id.
        return otherPhone("/api/group/readMembers", "ChatGroupId=grp-ptt-1");
    }

    /** Whether the warning that the turn is about to end plays. */
    static boolean warning() {
        // The warning player is read from TimeUtils' field palyMedia; a player that was never made
        // counts as silent.
        MediaPlayer kd = ReflectionHelpers.getField(TimeUtils.getInstance(), "palyMedia");
        return kd != null && kd.isPlaying();
    }

    /** Whether the talk screen's tone of this name has been started (TimeUtils keeps one player a tone). */
    static boolean played(String name) {
        // The player is read by its field name in the TimeUtils singleton.
        MediaPlayer tone = ReflectionHelpers.getField(TimeUtils.getInstance(), name);
        // A finished tone also counts, because short tones may have ended by the time the test
        // looks.
        return tone != null && List.of(ShadowMediaPlayer.State.STARTED, ShadowMediaPlayer.State.PLAYBACK_COMPLETED)
                .contains(shadowOf(tone).getState());
    }

    // ---- one test a job ----

    @Test
    public void talkScreenJoinsTheGroupHoldsAndReleasesTheTalkRightAndHangsUp() {
        // The other phone's user is signed in first, so they show as online and can take the talk
        // right.
        MainScreenTest.signInElsewhere("wangqiang");
        // The other phone joins the talk group's call on the server, which the screen shows as
        // online.
        otherPhone("/api/Free/callIn", "ChatGroupId=grp-ptt-1");
        DuplexActivity talk = openTalk("lihua");
        // The title is the group name followed by its number in brackets.
        assertTrue(host.texts().containsAll(List.of(GROUP + "(" + NUMBER + ")", "陈军", "张伟", "李华", "王强", "赵敏")));

        join(talk);
        // The hang-up button shows only once the call is up.
        assertEquals(View.VISIBLE, talk.findViewById(R.id.duplexCallDown).getVisibility());
        assertTrue("the members online", until(() -> online(talk, "李华") && online(talk, "王强")));
        // This member never signs in, so their tile stays grey.
        assertFalse(online(talk, "陈军"));

        View button = talk.findViewById(R.id.duplexMicroSwich);
        touch(button, MotionEvent.ACTION_DOWN);
        // Pressing the talk button puts the app's user into the speaker label.
        assertTrue(until(() -> host.texts().contains("讲话人:李华")));
        // The server confirms the app holds the right: the other phone's request names the app's
        // user.
        assertTrue("the server gives the app the right", otherAsks().contains("李华"));
        assertEquals("已开启", text(talk, R.id.duplexMicroText));
        assertTrue("the start tone", played("startMediaPlayer"));
        touch(button, MotionEvent.ACTION_UP);
        // Letting go switches the microphone off at once; the server release follows.
        assertEquals("已关闭", text(talk, R.id.duplexMicroText));
        assertTrue("the end tone", played("endMediaPlayer"));
        // The texts are joined into one string, so any label beginning with the speaker text makes
        // the check fail.
        assertTrue("nobody speaks", until(() -> !host.texts().toString().contains("讲话人")));
        // With the right free, the other phone's request now gets it.
        assertTrue("released", otherAsks().contains("王强"));
        // The app shows the other phone as speaker, taken from the server.
        assertTrue(until(() -> host.texts().contains("讲话人:王强")));
        otherReleases();
        assertTrue(until(() -> !host.texts().toString().contains("讲话人")));

        // The loudspeaker starts switched on, and one tap switches it off.
        assertEquals("已开启", text(talk, R.id.duplexSpeakerText));
        host.tap("扬声器");
        assertEquals("已关闭", text(talk, R.id.duplexSpeakerText));

        // The call is kept before hanging up, because the core has no current call afterwards.
        Call call = SysInfo.core.getCore().getCurrentCall();
        host.tap("挂断");
        assertEquals(Call.State.Released, call.getState());
        assertTrue("the talk screen closes with the call", host.top() instanceof MainActivity);
        // Hanging up resets the talk timer and stops the bubble's service.
        assertEquals(0, TimerService.time);
        assertFalse(VoiceFloatingService.isStart);
    }

    @Test
    public void bubbleShowsTimeAndSpeakerWhileTheTalkScreenIsBehindAndALongPressBringsItBack() {
        MainScreenTest.signInElsewhere("wangqiang");
        DuplexActivity talk = openTalk("lihua");
        join(talk);
        // Opening a member's card puts the talk screen behind, which brings up the bubble.
        tile(talk, "张伟").findViewById(R.id.iv_avatar).performClick();
        assertTrue(host.await(AccountMsgActivity.class, 2000) != null);
        // With nobody speaking, the bubble shows "对讲中" over the elapsed time as 00:ss.
        assertTrue("the bubble over the card", until(() -> bubble() != null && bubble().getText().toString().matches("对讲中\\n00:\\d\\d")));

        assertTrue(otherAsks().contains("王强"));
        // While the other phone speaks, the bubble's first line is the speaker's name.
        assertTrue(until(() -> bubble().getText().toString().startsWith("王强\n")));
        int before = TimerService.time;
        host.run(1500);
        // The bubble's seconds match TimerService.time, and the timer has moved on. For example,
        // time 7 must end the text with "00:07"; the format holds below one minute.
        assertTrue("the time goes on", bubble().getText().toString().endsWith(String.format("00:%02d", TimerService.time)) && TimerService.time > before);

        // A long press on the bubble reopens the talk screen and removes the bubble.
        bubble().performLongClick();
        host.run(500);
        assertTrue(host.top() instanceof DuplexActivity);
        assertNull("the bubble goes", bubble());
        // The other phone still holds the right from above, so it is given back on the server.
        otherReleases();
    }

    @Test
    public void aHardwarePttKeySendsTheRecordedVoiceToTheChosenCase() throws Exception {
        // The model is set before sign-in, so the app runs with this model's key handling; the
        // zzx_* broadcasts below are its keys.
        ShadowBuild.setModel("DSJ");
        MainScreenTest.signInElsewhere("wangqiang");
        signIn("lihua");
        // Opening the case's chat chooses the case the key sends to.
        host.tap(ChatTest.CASE);
        host.await(ChatSettingActivity.class, 3000);
        // The case's current voice message count on the server, so one new message can be spotted.
        int before = audios("grp-case-1");

        // State 1 is the key going down, which starts a recording.
        host.app.sendBroadcast(new Intent("zzx_action_ppt").putExtra("zzx_state", 1));
        host.run(300);
        // Three seconds of AMR are written into the file the app is recording to.
        speak(3);
        host.run(1500);
        // State 0 is the key going up, which sends the recording.
        host.app.sendBroadcast(new Intent("zzx_action_ppt").putExtra("zzx_state", 0));
        assertTrue("a voice message of the case", until(() -> audios("grp-case-1") == before + 1));
        JsonObject sent = newest("grp-case-1");
        assertEquals("u-ba-li", sent.get("SenderId").getAsString());
        // The 3 s clip written above gives a duration of "00:00:03"; the field name Duartion is
        // the server's.
        assertEquals("00:00:03", sent.get("Duartion").getAsString());
    }

    @Test
    public void aReceivedVoiceClipIsFetchedAndPlayedWithAutoPlayOn() throws Exception {
        MainScreenTest.signInElsewhere("wangqiang");
        signIn("lihua");
        // A 2 s AMR clip is sent to the case by the other phone.
        byte[] clip = ChatTest.amr(2);
        ChatTest.sendFile("grp-case-1", "对讲.amr", clip);
        // With auto-play on, the app fetches and plays the clip without any tap.
        assertTrue("played", until(() -> playing() != null));
        File file = new File(playing());
        // The clip is saved under the app's voice directory before it plays.
        assertTrue(file.getPath(), file.getPath().startsWith(Constants.DIR_VOICE_APP));
        // The played file holds exactly the bytes that were sent.
        assertArrayEquals(clip, Files.readAllBytes(file.toPath()));
    }

    // ---- the rules the jobs rest on ----

    @Test
    public void aPressWhileTheOtherPhoneHoldsTheRightIsRefusedWithTheBusyTone() {
        MainScreenTest.signInElsewhere("wangqiang");
        DuplexActivity talk = openTalk("lihua");
        join(talk);
        // The other phone holds the right before the app's user presses.
        assertTrue(otherAsks().contains("王强"));
        assertTrue(until(() -> host.texts().contains("讲话人:王强")));

        View button = talk.findViewById(R.id.duplexMicroSwich);
        touch(button, MotionEvent.ACTION_DOWN);
        // The refusal shows the toast "对讲被占用，请稍后".
        assertTrue(until(() -> "对讲被占用，请稍后".equals(ShadowToast.getTextOfLatestToast())));
        // The busy tone plays and the start tone does not, so the press never got the right.
        assertTrue("the busy tone", played("mMediaPlayer"));
        assertFalse(played("startMediaPlayer"));
        touch(button, MotionEvent.ACTION_UP);
        host.run(1500);
        // Letting go after a refusal does not release the other phone's right.
        assertTrue("the other phone keeps the right", host.texts().contains("讲话人:王强"));
        otherReleases();
        assertTrue(until(() -> !host.texts().toString().contains("讲话人")));
    }

    @Test
    public void aTurnEndsAfter40SecondsWithAWarningFromThe35th() {
        MainScreenTest.signInElsewhere("wangqiang");
        DuplexActivity talk = openTalk("lihua");
        join(talk);
        // SystemClock.uptimeMillis is the phone's clock, which run moves forward, so the times
        // below are phone time.
        long start = SystemClock.uptimeMillis();
        touch(talk.findViewById(R.id.duplexMicroSwich), MotionEvent.ACTION_DOWN);
        assertTrue(until(() -> host.texts().contains("讲话人:李华")));
        // Run in 100 ms steps until the warning plays, giving up at 45 s.
        while (!warning() && SystemClock.uptimeMillis() - start < 45000) {
            host.run(100);
        }
        long warned = SystemClock.uptimeMillis() - start;
        // The warning must start between 35 and 37 s; the 2 s margin covers the 100 ms steps and
        // the time the server took to grant the right.
        assertTrue("warned at " + warned, warned >= 35000 && warned < 37000);
        // The turn is taken to end when the warning stops.
        while (warning() && SystemClock.uptimeMillis() - start < 45000) {
            host.run(100);
        }
        long ended = SystemClock.uptimeMillis() - start;
        // The end must come between 40 and 42 s after the press.
        assertTrue("ended at " + ended, ended >= 40000 && ended < 42000);
        assertEquals("已关闭", text(talk, R.id.duplexMicroText));
        assertTrue("the end tone", played("endMediaPlayer"));
        assertTrue(until(() -> !host.texts().toString().contains("讲话人")));
        // The right is free after the turn ends: the other phone's request gets it.
        assertTrue("the right is free", otherAsks().contains("王强"));
        otherReleases();
    }

    @Test
    public void leavingTheAppDuringATalkEndsTheTalkTimer() {
        DuplexActivity talk = openTalk("lihua");
        join(talk);
        // The talk timer has started counting once the call is up.
        assertTrue(until(() -> TimerService.time > 0));
        // Back leaves the talk screen for the main screen, and finishing that leaves the app with
        // the call still up.
        host.tap("返回");
        host.top().finish();
        host.run(500);
        // Leaving the app resets the timer at once.
        assertEquals(0, TimerService.time);
        host.run(1500);
        // Still zero after another 1.5 s, so the timer is not ticking behind.
        assertEquals("the timer ended with its service", 0, TimerService.time);
    }

    @Test
    public void theRemoveTileTakesAMemberOutAndTheAddTileBringsTheChosenIn() {
        try {
            DuplexActivity talk = openTalk("lihua");
            GridView grid = talk.findViewById(R.id.gridview);
            // The last tile is the remove tile; clicking it before a member's tile takes that
            // member out.
            grid.getChildAt(grid.getChildCount() - 1).findViewById(R.id.iv_avatar).performClick();
            host.run(300);
            tile(talk, "赵敏").findViewById(R.id.iv_avatar).performClick();
            // The member is gone from the screen and from the server's member list.
            assertTrue(until(() -> !host.texts().contains("赵敏") && !members().contains("u-gj-zhao")));
            // The back key is sent to the screen directly; the screen stays open, since the add
            // step below clicks its tiles.
            talk.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            host.run(300);

            // The tile before the last one is the add tile, which opens the member picker.
            grid.getChildAt(grid.getChildCount() - 2).findViewById(R.id.iv_avatar).performClick();
            AddGroupChatActivity add = host.await(AddGroupChatActivity.class, 2000);
            ((EditText) add.findViewById(R.id.et_search)).setText("赵");
            assertTrue(until(() -> host.texts().contains("赵敏")));
            View row = host.find("赵敏");
            // Climb from the name's view to the row that holds the row's checkbox.
            while (row.findViewById(R.id.checkbox) == null) {
                row = (View) row.getParent();
            }
            row.findViewById(R.id.checkbox).performClick();
            // Confirming returns to the talk screen, and the member is added on the server.
            add.findViewById(R.id.txt_right).performClick();
            assertTrue(until(() -> host.top() == talk && members().contains("u-gj-zhao")));
            assertTrue(host.texts().containsAll(List.of("赵敏", "陈军", "张伟", "李华", "王强")));
        } finally {
            // The member is added back on the server even when the test fails, as the other tests
            // expect the full group.
            otherPhone("/api/group/joinMember", "ChatGroupId=grp-ptt-1&Users=u-gj-zhao");
        }
    }

    @Test
    public void onlineStateIsPolledAgainAfterThePauseAndAMemberWhoLeavesShowsOffline() {
        MainScreenTest.signInElsewhere("wangqiang");
        otherPhone("/api/Free/callIn", "ChatGroupId=grp-ptt-1");
        DuplexActivity talk = openTalk("lihua");
        // The other phone's user, in the call on the server, shows as online.
        assertTrue(until(() -> online(talk, "王强")));
        List<String> order = names(talk);
        // The next poll, 5 s on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Another second lets the poll's answer come back and the grid redraw.
        host.run(1000);
        // A poll that changes nobody's state keeps the tiles in their order.
        assertEquals("members of the same state keep their places", order, names(talk));
        tile(talk, "张伟").findViewById(R.id.iv_avatar).performClick();
        // Opening and closing a member's card pauses and resumes the talk screen.
        host.await(AccountMsgActivity.class, 2000).finish();
        // The same screen instance comes back, so the polls must go on after the resume.
        assertTrue(host.await(DuplexActivity.class, 2000) == talk);

        // The other phone logs out, with an empty body.
        otherPhone("/api/logout", "");
        // The next poll shows that member as offline.
        assertTrue("shown offline", until(() -> !online(talk, "王强")));
    }

    @Test
    public void loudspeakerCannotBeSwitchedWhileAHeadsetIsPluggedIn() {
        DuplexActivity talk = openTalk("lihua");
        join(talk);
        AudioManager audio = host.app.getSystemService(AudioManager.class);
        AudioDeviceInfo headset = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build();
        // A wired headset is added as an output device, with a notification, before the plug
        // broadcast.
        shadowOf(audio).addOutputDevice(headset, true);
        // State 1 of the plug broadcast means plugged in.
        host.app.sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 1));
        host.run(300);
        // While the headset is in, the loudspeaker switch cannot be clicked.
        assertFalse(talk.findViewById(R.id.duplexSpeakerSwich).isClickable());

        shadowOf(audio).removeOutputDevice(headset, true);
        // With the headset removed and state 0 broadcast, the switch works again.
        host.app.sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 0));
        host.run(300);
        host.tap("扬声器");
        // The loudspeaker was on, so one tap switches it off.
        assertEquals("已关闭", text(talk, R.id.duplexSpeakerText));
    }

    /** EbangReceiver's models: the phone's keys and the hand mic's button (the same key broadcasts) hold the talk right. */
    @Test
    public void onAnEbangPhoneTheKeysHoldTheTalkRightAndALostHandMicReleasesIt() {
        // The model is set before sign-in, so the app uses this model's key broadcasts.
        ShadowBuild.setModel("EBANG Q6");
        MainScreenTest.signInElsewhere("wangqiang");
        DuplexActivity talk = openTalk("lihua");
        // Key broadcasts are sent as ordered broadcasts; the Receiver shadow gives each its own
        // result.
        host.app.sendOrderedBroadcast(new Intent("com.android.poc.key.up"), null);
        host.run(300);
        // A key press before joining gets the toast "该账号没有对讲组".
        assertEquals("no talk call yet", "该账号没有对讲组", ShadowToast.getTextOfLatestToast());

        join(talk);
        host.app.sendOrderedBroadcast(new Intent("com.android.poc.key.down"), null);
        // Key down takes the right, the same as pressing the talk button.
        assertTrue(until(() -> host.texts().contains("讲话人:李华")));
        assertEquals("已开启", text(talk, R.id.duplexMicroText));
        assertTrue(otherAsks().contains("李华"));
        host.app.sendOrderedBroadcast(new Intent("com.android.poc.key.up"), null);
        // Key up gives the right back.
        assertTrue(until(() -> !host.texts().toString().contains("讲话人")));
        assertEquals("已关闭", text(talk, R.id.duplexMicroText));

        // This key action arrives as a plain broadcast, not an ordered one.
        host.app.sendBroadcast(new Intent("com.runbo.ptt.key.down"));
        assertTrue("the phone's own key", until(() -> host.texts().contains("讲话人:李华")));
        // isDown false on "com.duplex.micro" is the hand mic being lost, which releases the right.
        host.app.sendOrderedBroadcast(new Intent("com.duplex.micro").putExtra("isDown", false), null);
        assertTrue("the lost mic lets go", until(() -> !host.texts().toString().contains("讲话人")));
        assertEquals("已关闭", text(talk, R.id.duplexMicroText));
        // The right is free: the other phone's request gets it.
        assertTrue(otherAsks().contains("王强"));
        otherReleases();
    }

    @Test
    public void aKeyHeldDownAwayFromTheTalkScreenLetsTheRightGoAfter60Seconds() {
        ShadowBuild.setModel("EBANG Q6");
        MainScreenTest.signInElsewhere("wangqiang");
        DuplexActivity talk = openTalk("lihua");
        join(talk);
        // The talk screen is left, and the main screen must be on top.
        host.tap("返回");
        assertTrue(host.top() instanceof MainActivity);
        long start = SystemClock.uptimeMillis();
        // The key goes down and never comes up.
        host.app.sendOrderedBroadcast(new Intent("com.android.poc.key.down"), null);
        host.run(1500);
        assertTrue(otherAsks().contains("李华"));
        // Every 500 ms of phone time the other phone asks; while the app holds the right the
        // answer names the app's user, and the first other answer shows the release.
        while (otherAsks().contains("李华") && SystemClock.uptimeMillis() - start < 65000) {
            host.run(500);
        }
        long released = SystemClock.uptimeMillis() - start;
        // The release must come between 60 and 62 s after the key went down.
        assertTrue("released at " + released, released >= 60000 && released < 62000);
        otherReleases();
    }

    @Test
    public void theRecordKeysSendNothingWithoutAChosenCaseOrForAShortPress() throws Exception {
        ShadowBuild.setModel("DSJ");
        MainScreenTest.signInElsewhere("wangqiang");
        signIn("lihua");
        int before = audios("grp-case-1");
        // The path of the recording file before any key, used to see whether a key starts a new
        // recording.
        String recorded = XFAudioManager.getInstance(FileCacheManger.CACHE_AUDIO_SEND_PATH).getCurrentFilePath();
        // The record key with no case chosen only shows the toast "请在列表中选择一个案件".
        host.app.sendBroadcast(new Intent("zzx_action_record"));
        host.run(300);
        assertEquals("请在列表中选择一个案件", ShadowToast.getTextOfLatestToast());
        host.app.sendBroadcast(new Intent("zzx_action_ppt").putExtra("zzx_state", 1));
        host.run(300);
        // The path has not changed, so the talk key started no recording without a case.
        assertEquals("no recording", recorded, XFAudioManager.getInstance(FileCacheManger.CACHE_AUDIO_SEND_PATH).getCurrentFilePath());
        host.app.sendBroadcast(new Intent("zzx_action_ppt").putExtra("zzx_state", 0));

        host.tap(ChatTest.CASE);
        host.await(ChatSettingActivity.class, 3000);
        // With the case chosen, the key starts a recording.
        host.app.sendBroadcast(new Intent("zzx_action_ppt").putExtra("zzx_state", 1));
        host.run(100);
        speak(1);
        // The path of this short recording, read before the key goes up.
        String shortOne = XFAudioManager.getInstance(FileCacheManger.CACHE_AUDIO_SEND_PATH).getCurrentFilePath();
        host.app.sendBroadcast(new Intent("zzx_action_ppt").putExtra("zzx_state", 0));
        host.run(1500);
        // The one-second recording is deleted rather than sent.
        assertFalse("a short press is dropped", new File(shortOne).exists());
        // No voice message was added to the case.
        assertEquals(before, audios("grp-case-1"));
    }

    @Test
    public void withVoiceToPttTheClipIsPlayedBetweenKeyingAndReleasingThePtt() throws Exception {
        // Voice-to-PTT is switched on in preferences before sign-in.
        host.cfg("bVoiceToPTT", true);
        MainScreenTest.signInElsewhere("wangqiang");
        signIn("lihua");
        // Clips of 3 s: the second one comes while the first plays, and waits for it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        ChatTest.sendFile("grp-case-1", "对讲.amr", ChatTest.amr(2));
        assertTrue(until(() -> playing() != null));
        // While the first clip plays, the app has sent one key start and no release.
        assertEquals(List.of("com.runbo.ptt.key.pttTxStart"), keying());
        ChatTest.sendFile("grp-case-1", "对讲2.amr", ChatTest.amr(2));
        // Both clips played one after the other: two start and release pairs, and nothing plays at
        // the end.
        assertTrue(until(() -> playing() == null && keying().size() == 4));
        assertEquals(List.of("com.runbo.ptt.key.pttTxStart", "com.runbo.ptt.key.pttTxRelease",
                "com.runbo.ptt.key.pttTxStart", "com.runbo.ptt.key.pttTxRelease"), keying());
    }

    /** The PTT keying broadcasts the app has sent to the phone's firmware, in order. */
    List<String> keying() {
        List<String> actions = new ArrayList<>();
        // All broadcasts the app has sent, in order, filtered to the PTT keying actions; a
        // broadcast with no action is skipped.
        for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
            if (intent.getAction() != null && intent.getAction().startsWith("com.runbo.ptt.key.pttTx")) {
                actions.add(intent.getAction());
            }
        }
        return actions;
    }

    /** The user speaks into the recording the app has started, for this many seconds. */
    static void speak(int seconds) throws IOException {
        // The AMR bytes overwrite the file the recorder is writing; their length decides the
        // duration of the sent message.
        try (OutputStream mic = new FileOutputStream(XFAudioManager.getInstance(FileCacheManger.CACHE_AUDIO_SEND_PATH).getCurrentFilePath())) {
            mic.write(ChatTest.amr(seconds));
        }
    }

    static JsonObject newest(String group) {
        // The first row of the group's history is taken as the newest; an empty history gives
        // null.
        JsonArray rows = JsonParser.parseString(ChatTest.history("G", group)).getAsJsonObject().getAsJsonObject("data").getAsJsonArray("rows");
        return rows.size() == 0 ? null : rows.get(0).getAsJsonObject();
    }

    /** How many voice messages the group has on the server. */
    static int audios(String group) {
        int count = 0;
        for (JsonElement m : JsonParser.parseString(ChatTest.history("G", group)).getAsJsonObject().getAsJsonObject("data").getAsJsonArray("rows")) {
            // Only rows whose ContentType is AUDIO are counted; every row must have a ContentType.
            count += "AUDIO".equals(m.getAsJsonObject().get("ContentType").getAsString()) ? 1 : 0;
        }
        return count;
    }

    /** The file the app's voice player plays, if it plays. */
    static String playing() {
        // The player is the static field mMediaPlayer of XFMediaPlayerManager. Its data source
        // path is returned only while it plays, so null means idle, and until can wait for the end
        // of playback.
        MediaPlayer player = ReflectionHelpers.getStaticField(XFMediaPlayerManager.class, "mMediaPlayer");
        return player != null && player.isPlaying() ? ReflectionHelpers.<String>getField(shadowOf(player).getDataSource(), "dataSource") : null;
    }

    /** The floating bubble, if shown. */
    VoiceFloatingView bubble() {
        // The first VoiceFloatingView among the host's windows is the bubble; with none, null.
        for (View v : host.windows()) {
            if (v instanceof VoiceFloatingView) {
                return (VoiceFloatingView) v;
            }
        }
        return null;
    }
}
