/*
 * Exercises voice and video calls end to end. Each test signs in, drives the screens through the
 * host, and creates or ends calls directly on the Linphone Core held by SysInfo.core. It then
 * checks call states, which activity is on top, the audio state and the notifications. Incoming
 * calls come from simulateIncomingCall and outgoing ones from tapping the app's own buttons. The
 * far end hanging up is played by terminate on the Call, and awaitServiceText polls the
 * registration service's notification, read by id 1.
 */
package com.mivelix.anbao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.mivelix.anbao.activity.AccountMsgActivity;
import com.mivelix.anbao.activity.DuplexActivity;
import com.mivelix.anbao.activity.MainActivity;
import com.mivelix.anbao.activity.SipGroupActivity;
import com.mivelix.anbao.core.CallActivity;
import com.mivelix.anbao.core.CallIncomingActivity;
import com.mivelix.anbao.data.SysInfo;
import com.mivelix.anbao.fragment.MyFragment;
import com.mivelix.anbao.notification.XFNotificationManager;

import org.junit.Test;
import org.linphone.core.AudioDevice;
import org.linphone.core.Call;
import org.linphone.core.Core;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** Calls through the app's Linphone glue (CoreContext): registration, placing, ringing, answering, ending; talk groups. */
public class CallTest extends AppTest {

    @Test
    public void incomingCallRingsIsAnsweredAndEndsWhenTheFarEndHangsUp() {
        MainActivity main = signIn("lihua");
        // The fourth tab holds MyFragment, where the registration status text is shown.
        main.findViewById(R.id.id_indicator_four).performClick();
        host.run(300);
        // The signed-in user's number must show as connected before a call is simulated.
        assertTrue("registered", MainScreenTest.texts(main, MyFragment.class).contains("已连接:18600000003"));

        Call call = SysInfo.core.getCore().simulateIncomingCall("sip:18600000002@127.0.0.1", false);
        // The arriving call must open the ringing screen within 2000 ms, mark SysInfo.isCall and
        // post the incoming-call notification.
        CallIncomingActivity ringing = host.await(CallIncomingActivity.class, 2000);
        assertNotNull(ringing);
        assertTrue(SysInfo.isCall);
        NotificationManager nm = (NotificationManager) host.app.getSystemService(NotificationManager.class);
        assertNotNull(shadowOf(nm).getNotification(XFNotificationManager.NOTIFICATION_CALL_INCOMING));

        ringing.findViewById(R.id.accept).performClick();
        assertNotNull(host.await(CallActivity.class, 2000));
        assertEquals(Call.State.Connected, call.getState());

        // terminate plays the caller hanging up. Within 500 ms the call screen must close back to
        // the main screen, and the incoming-call notification must be gone.
        call.terminate();
        host.run(500);
        assertTrue("the call screen closes", host.top() instanceof MainActivity);
        assertNull(shadowOf(nm).getNotification(XFNotificationManager.NOTIFICATION_CALL_INCOMING));
    }

    @Test
    public void videoCallToAContactWithMuteSpeakerCameraTimerAndHangUp() {
        MainActivity main = signIn("zhangwei");
        // The third tab lists the contact groups. The group row is tapped first and then the
        // contact inside it, and each step is given 1500 ms to load.
        main.findViewById(R.id.id_indicator_three).performClick();
        host.run(1500);
        host.tap("城东保安队").run(1500);
        host.tap("李华(lihua)");
        host.await(AccountMsgActivity.class, 2000).findViewById(R.id.accountSendVideo).performClick();
        CallActivity screen = host.await(CallActivity.class, 3000);
        Core core = SysInfo.core.getCore();
        Call call = core.getCurrentCall();
        // The call goes to the contact's SIP number with video on, so the remote video and the
        // camera switch are shown while the avatar is hidden.
        assertTrue(call.getRemoteAddress().asString().startsWith("sip:18600000003@"));
        assertTrue(call.getCurrentParams().isVideoEnabled());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.remote_video_surface).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.duplexCameraSwich).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.avatarLayout).getVisibility());

        // 2500 ms of running lets the call timer move past "00:00".
        host.run(2500);
        assertFalse("the timer runs", "00:00".equals(((TextView) screen.findViewById(R.id.txt_right)).getText().toString()));
        // One tap on each switch turns the microphone off, moves output from the speaker to the
        // earpiece and swaps to the back camera; the labels follow each change.
        screen.findViewById(R.id.duplexMicroSwich).performClick();
        screen.findViewById(R.id.duplexSpeakerSwich).performClick();
        screen.findViewById(R.id.duplexCameraSwich).performClick();
        assertFalse(core.isMicEnabled());
        assertEquals(AudioDevice.Type.Earpiece, core.getOutputAudioDevice().getType());
        assertTrue(core.getVideoDevice().contains("BackFacingCamera"));
        assertEquals("已关闭", ((TextView) screen.findViewById(R.id.duplexMicroText)).getText().toString());
        assertEquals("已关闭", ((TextView) screen.findViewById(R.id.duplexSpeakerText)).getText().toString());
        assertTrue(host.texts().contains("后置摄像头"));

        // Hanging up releases the call and returns to the contact screen the call was placed from.
        screen.findViewById(R.id.duplexCallHangup).performClick();
        host.run(500);
        assertEquals(Call.State.Released, call.getState());
        assertTrue(host.top() instanceof AccountMsgActivity);
    }

    /** Job 2's other ends, during a call in progress: a declined call and one left ringing end, and only they. */
    @Test
    public void aDeclinedCallAndOneThatRingsOutEndWhileTheCallInProgressGoesOn() {
        signIn("lihua");
        Core core = SysInfo.core.getCore();
        Call first = core.simulateIncomingCall("sip:18600000002@127.0.0.1", false);
        host.await(CallIncomingActivity.class, 2000).findViewById(R.id.accept).performClick();
        CallActivity inCall = host.await(CallActivity.class, 2000);

        // A second call with a display name arrives while the first one is connected, and the
        // ringing screen must show both the number and the name.
        Call declined = core.simulateIncomingCall("\"王强\" <sip:18600000004@127.0.0.1>", false);
        CallIncomingActivity ringing = host.await(CallIncomingActivity.class, 2000);
        assertTrue(host.texts().containsAll(List.of("18600000004", "王强")));
        // The ringtone player is read by reflection from the screen's mediaPlayer field.
        MediaPlayer ringtone = ReflectionHelpers.getField(ringing, "mediaPlayer");
        assertTrue(ringtone.isPlaying());
        // Declining stops the ringtone, releases only that call and removes the notification; the
        // call screen stays on top with the first call still connected.
        ringing.findViewById(R.id.decline).performClick();
        host.run(500);
        assertFalse(ringtone.isPlaying());
        assertEquals(Call.State.Released, declined.getState());
        NotificationManager nm = (NotificationManager) host.app.getSystemService(NotificationManager.class);
        assertNull(shadowOf(nm).getNotification(XFNotificationManager.NOTIFICATION_CALL_INCOMING));
        assertSame(inCall, host.top());
        assertEquals(Call.State.Connected, first.getState());

        // The ring-out time is measured from the moment the call is simulated. The loop polls
        // every 200 ms and gives up after 40000 ms, so a call that never times out fails on the
        // duration check instead of hanging the test.
        long start = SystemClock.uptimeMillis();
        Call unanswered = core.simulateIncomingCall("sip:18600000001@127.0.0.1", false);
        host.await(CallIncomingActivity.class, 2000);
        while (host.top() instanceof CallIncomingActivity && SystemClock.uptimeMillis() - start < 40000) {
            host.run(200);
        }
        long rang = SystemClock.uptimeMillis() - start;
        assertTrue("rang " + rang + " ms", rang >= 30000 && rang < 32000);
        assertEquals(Call.State.Released, unanswered.getState());
        assertSame(inCall, host.top());
        assertEquals(Call.State.Connected, first.getState());
    }

    @Test
    public void declineTappedAsTheCallerHangsUpEndsTheRingingAndGivesTheAudioBack() {
        signIn("lihua");
        AudioManager audio = host.app.getSystemService(AudioManager.class);
        Call call = SysInfo.core.getCore().simulateIncomingCall("sip:18600000002@127.0.0.1", false);
        // Ringing already switches the audio mode to in-call.
        CallIncomingActivity ringing = host.await(CallIncomingActivity.class, 2000);
        assertEquals(AudioManager.MODE_IN_CALL, audio.getMode());
        // The caller hangs up just before decline is tapped, so decline acts on a call that has
        // already ended. The screen must still close and the audio mode must return to normal.
        call.terminate();
        ringing.findViewById(R.id.decline).performClick();
        host.run(500);
        assertTrue(host.top() instanceof MainActivity);
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
    }

    @Test
    public void registrationServiceNotificationShowsTheStateThenTheCall() {
        signIn("lihua");
        NotificationManager nm = (NotificationManager) host.app.getSystemService(NotificationManager.class);
        // Notification id 1 belongs to the registration service, and its channel id is the package
        // name.
        Notification shown = shadowOf(nm).getNotification(1);
        assertEquals("视频通话服务", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(host.app.getPackageName(), shown.getChannelId());
        // The notification text starts empty and must change to the connected state within 8000
        // ms.
        assertEquals("已连接", awaitServiceText(nm, "", 8000));

        Call call = SysInfo.core.getCore().simulateIncomingCall("sip:18600000002@127.0.0.1", false);
        host.await(CallIncomingActivity.class, 2000).findViewById(R.id.accept).performClick();
        // Once a call is answered, the text changes on the service's next refresh, so the 12000 ms
        // wait covers one 10 s period.
        assertEquals("refreshed every 10 s", "正在通话中...", awaitServiceText(nm, "已连接", 12000));
        call.terminate();
    }

    @Test
    public void talkGroupListShowsTalkGroupsWithUnreadBadgesAndOpensTheTalkScreen() {
        // Another device signs in and posts a group message through the plain-http port, so the
        // signed-in user has an unread message to badge.
        MainScreenTest.signInElsewhere("zhangwei");
        otherPhone("/api/message/save", "TopicId=grp-ptt-1&MsgType=G&MsgContent=hello");
        MainActivity main = signIn("lihua");
        // The server cannot be reached as the list opens: its groups and their kinds come with a pull.
        SipGroupActivity list = PhoneHost.unreachable(() -> {
            main.findViewById(R.id.messageSipGroup).performClick();
            return host.await(SipGroupActivity.class, 2000);
        });
        host.run(1500);
        PhoneHost.pull(list.findViewById(R.id.sipList));
        host.run(1500);
        List<String> rows = host.texts();
        assertTrue(rows.toString(), rows.contains("城东对讲组"));
        assertFalse("a phone conference is no talk group", rows.contains("城东工作群"));
        TextView badge = list.findViewById(R.id.badgeView);
        assertEquals(View.VISIBLE, badge.getVisibility());
        // The badge must count at least the message posted above.
        assertTrue(Integer.parseInt(badge.getText().toString()) >= 1);

        host.tap("城东对讲组");
        DuplexActivity talk = host.await(DuplexActivity.class, 2000);
        // Tapping the group opens the talk screen, with the group's talk number and group id in
        // the intent extras.
        assertEquals("80001", talk.getIntent().getStringExtra("pttNumber"));
        assertEquals("grp-ptt-1", talk.getIntent().getStringExtra("id"));
    }

    /** A message-list row of a phone conference calls the group's number by audio: the avatar, no cameras. */
    @Test
    @Config(qualifiers = "w360dp-h1400dp")
    public void phoneConferenceRowPlacesAnAudioCallToTheGroup() {
        signIn("lihua");
        host.tap("城东工作群");
        CallActivity screen = host.await(CallActivity.class, 3000);
        Call call = SysInfo.core.getCore().getCurrentCall();
        // The call goes to the group's number, audio only, so the avatar shows while the remote
        // video and the camera switch stay hidden.
        assertTrue(call.getRemoteAddress().asString().startsWith("sip:7001@"));
        assertFalse(call.getCurrentParams().isVideoEnabled());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.avatarLayout).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.remote_video_surface).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.duplexCameraSwich).getVisibility());
        call.terminate();
        host.run(500);
        assertTrue(host.top() instanceof MainActivity);
    }

    /** The text of the registration service's notification once it differs from the one before. */
    String awaitServiceText(NotificationManager nm, String before, long millis) {
        // The deadline is in wall-clock time, while each host.run step advances the app by 200 ms;
        // if the deadline passes with no change, before itself is returned.
        long end = System.currentTimeMillis() + millis;
        String text = before;
        while (before.equals(text) && System.currentTimeMillis() < end) {
            host.run(200);
            // String.valueOf turns a missing text into "null", which also ends the wait because it
            // differs from before.
            text = String.valueOf(shadowOf(nm).getNotification(1).extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        return text;
    }
}
