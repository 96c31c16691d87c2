package com.mivelix.anbao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;

import com.mivelix.anbao.activity.MainActivity;
import com.mivelix.anbao.core.CallActivity;
import com.mivelix.anbao.core.CallIncomingActivity;
import com.mivelix.anbao.data.SysInfo;
import com.mivelix.anbao.fragment.MyFragment;
import com.mivelix.anbao.notification.XFNotificationManager;

import org.junit.Test;
import org.linphone.core.Call;

/** Calls through the app's Linphone glue (CoreContext): registration, a ringing call, answering, the far end hanging up. */
public class CallTest extends AppTest {

    @Test
    public void incomingCallRingsIsAnsweredAndEndsWhenTheFarEndHangsUp() {
        MainActivity main = signIn("lihua");
        main.findViewById(R.id.id_indicator_four).performClick();
        host.run(300);
        assertTrue("registered", MainScreenTest.texts(main, MyFragment.class).contains("已连接:18600000003"));

        Call call = SysInfo.core.getCore().simulateIncomingCall("sip:18600000002@127.0.0.1", false);
        CallIncomingActivity ringing = host.await(CallIncomingActivity.class, 2000);
        assertNotNull(ringing);
        assertTrue(SysInfo.isCall);
        NotificationManager nm = (NotificationManager) host.app.getSystemService(NotificationManager.class);
        assertNotNull(shadowOf(nm).getNotification(XFNotificationManager.NOTIFICATION_CALL_INCOMING));

        ringing.findViewById(R.id.accept).performClick();
        assertNotNull(host.await(CallActivity.class, 2000));
        assertEquals(Call.State.Connected, call.getState());

        call.terminate();
        host.run(500);
        assertTrue("the call screen closes", host.top() instanceof MainActivity);
        assertNull(shadowOf(nm).getNotification(XFNotificationManager.NOTIFICATION_CALL_INCOMING));
    }
}
