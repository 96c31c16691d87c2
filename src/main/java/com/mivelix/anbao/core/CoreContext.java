/*
 * Wraps one calling core for the whole process. getCoreContext creates and starts it once,
 * createAccount registers the account, and the call methods act on core.getCalls(), treating the
 * last entry as the newest call. A single listener turns core events into effects elsewhere in the
 * app: the SysInfo flags, the incoming-call notification, activities started in a new task, the
 * CALL_TERMINATE broadcast, and updates pushed to MainActivity when it was the last context passed
 * in. destroy stops the core and clears the singleton so the next getCoreContext starts afresh.
 */
package com.mivelix.anbao.core;

import android.content.Context;
import android.content.Intent;

import com.mivelix.anbao.activity.MainActivity;
import com.mivelix.anbao.base.BaseApplication;
import com.mivelix.anbao.data.Constants;
import com.mivelix.anbao.data.SysInfo;
import com.mivelix.anbao.data.UrlContent;
import com.mivelix.anbao.model.UserInfo;
import com.mivelix.anbao.notification.XFNotificationManager;
import com.mivelix.anbao.utils.SipUtils;

import java.util.Objects;

import org.linphone.core.AudioDevice;
import org.linphone.core.Call;
import org.linphone.core.CallParams;
import org.linphone.core.Config;
import org.linphone.core.Core;
import org.linphone.core.CoreListenerStub;
import org.linphone.core.Factory;
import org.linphone.core.ProxyConfig;
import org.linphone.core.RegistrationState;

/**
 * Owns the calling core: registers the user's SIP account, places and answers calls, routes sound
 * and camera, and turns the core's events into screens, the incoming-call notification, the
 * terminate broadcast and the registration text on MainActivity.
 */
public class CoreContext {
    /**
     * Guarded by the class lock in both getCoreContext and destroy.
     */
    private static CoreContext instance;

    /**
     * Used for screens, notifications and broadcasts, so the core is not tied to any one activity.
     */
    private final Context appContext;
    private final Core core;
    /**
     * The context of the latest getCoreContext call; registration changes are shown on it when it
     * is the MainActivity.
     */
    private Context context;

    private final CoreListenerStub listener = new CoreListenerStub() {
        @Override
        public void onRegistrationStateChanged(Core core, ProxyConfig proxyConfig, RegistrationState state, String message) {
            // Other contexts get nothing; MainActivity refreshes its text from the default
            // account's state.
            if (context instanceof MainActivity) {
                ((MainActivity) context).setLinphoneStuta(getStateStr());
            }
        }

        @Override
        public void onCallStateChanged(Core core, Call call, Call.State state, String message) {
            switch (state) {
                case IncomingReceived:
                    SysInfo.isCall = true;
                    // The notification shows the caller's full SIP address.
                    XFNotificationManager.getInstance(appContext).createCallIncomingNofification(appContext, call.getRemoteAddress().asString());
                    // Each incoming call opens the ringing screen, even while another call is in
                    // progress.
                    startScreen(CallIncomingActivity.class);
                    break;
                case Connected:
                    // Talk-group calls are shown by DuplexActivity.
                    if (call != SipUtils.getCall()) {
                        // SysInfo.isLive picks the live view over the plain call screen.
                        startScreen(SysInfo.isLive ? LiveActivity.class : CallActivity.class);
                    }
                    // Runs for talk-group calls as well, so MainActivity's group is looked up
                    // again whenever any call connects.
                    updatePttGroup();
                    break;
                case End:
                    // isCall stays true while another call still rings, so its screen stays open.
                    if (!hasIncomingCall()) {
                        SysInfo.isCall = false;
                        XFNotificationManager.getInstance(appContext).getmNotificationManager().cancel(XFNotificationManager.NOTIFICATION_CALL_INCOMING);
                    }
                    if (core.getCalls().length == 0) {
                        SysInfo.isAlarms = false;
                    }
                    // The same constant names both the action and the extra carrying the ended
                    // call's remote address, so receivers can tell which call ended.
                    Intent intent = new Intent(Constants.CALL_TERMINATE);
                    intent.putExtra(Constants.CALL_TERMINATE, call.getRemoteAddress().asString());
                    appContext.sendBroadcast(intent);
                    updatePttGroup();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * The listener is attached before start, so events raised while starting reach it.
     */
    private CoreContext(Context context, Config config) {
        appContext = context.getApplicationContext();
        core = Factory.instance().createCoreWithConfig(config, appContext);
        core.addListener(listener);
        core.start();
    }

    /**
     * Creates the single core on the first call; later calls return it and keep the new context.
     */
    public static synchronized CoreContext getCoreContext(Context context, Config config) {
        // config is used only here; later calls ignore it.
        if (instance == null) {
            instance = new CoreContext(context, config);
        }
        // The last caller wins, so MainActivity gets updates only while it was the most recent
        // context passed in.
        instance.context = context;
        return instance;
    }

    /**
     * Registers the user's phone number with its SIP password at SIP_IP:SIP_PORT, over TCP when
     * SysInfo.LinphoneRegistration is "Tcp" and over UDP otherwise. Replaces any earlier account.
     */
    public void createAccount() {
        UserInfo userInfo = BaseApplication.getInstance().getUserInfo();
        String domain = UrlContent.SIP_IP + ":" + UrlContent.SIP_PORT;
        String transport = "Tcp".equals(SysInfo.LinphoneRegistration) ? "tcp" : "udp";
        // Clearing first leaves exactly one account and one password, so a second call after a
        // login or a settings change does not add another registration.
        core.clearProxyConfig();
        core.clearAllAuthInfo();
        // The username is the phone number; user id, hash and realm are left null and the password
        // is bound to the SIP domain.
        core.addAuthInfo(Factory.instance().createAuthInfo(userInfo.getPhoneNumber(), null, userInfo.getSipPwd(), null, null, domain));
        ProxyConfig proxyConfig = core.createProxyConfig();
        // For example, number <n> gives identity sip:<n>@<SIP_IP>:<SIP_PORT> and proxy
        // sip:<SIP_IP>:<SIP_PORT>;transport=udp.
        proxyConfig.setIdentityAddress(Factory.instance().createAddress("sip:" + userInfo.getPhoneNumber() + "@" + domain));
        proxyConfig.setServerAddr("sip:" + domain + ";transport=" + transport);
        proxyConfig.setRegisterEnabled(true);
        core.addProxyConfig(proxyConfig);
        // Making it the default is what lets getStateStr report its state.
        core.setDefaultProxyConfig(proxyConfig);
    }

    public Core getCore() {
        return core;
    }

    public void outgoingAudio(String number) {
        outgoing(number, false);
    }

    /**
     * A video call to the user's alarm number runs in alarm mode (SysInfo.isAlarms) until the
     * calls are over.
     */
    public void outgoingVideo(String number) {
        SysInfo.isAlarms = Objects.equals(number, BaseApplication.getInstance().getUserInfo().getAlarmPhone());
        outgoing(number, true);
    }

    private void outgoing(String number, boolean video) {
        // Null asks for the parameters of a new outgoing call rather than one tied to an existing
        // call.
        CallParams params = core.createCallParams(null);
        params.setVideoEnabled(video);
        // The number is dialled on the same SIP server the account registers with.
        core.inviteAddressWithParams(Factory.instance().createAddress("sip:" + number + "@" + UrlContent.SIP_IP + ":" + UrlContent.SIP_PORT), params);
    }

    /**
     * Answers the newest ringing call, with video when asked for and offered.
     */
    public void accept(boolean video) {
        Call[] calls = core.getCalls();
        // Walks from the end so the newest ringing call is answered; the return leaves any older
        // ringing calls untouched.
        for (int i = calls.length - 1; i >= 0; i--) {
            if (calls[i].getState() == Call.State.IncomingReceived) {
                CallParams params = core.createCallParams(calls[i]);
                params.setVideoEnabled(video && params.isVideoEnabled());
                calls[i].acceptWithParams(params);
                return;
            }
        }
    }

    /**
     * Ends the newest call, as hang-up and decline do; an earlier call goes on.
     */
    public void terminate() {
        Call[] calls = core.getCalls();
        if (calls.length > 0) {
            // With no calls this does nothing.
            calls[calls.length - 1].terminate();
        }
    }

    public void enableMic(boolean enabled) {
        core.setMicEnabled(enabled);
    }

    public void enableMic() {
        // Flips whatever the current state is.
        core.setMicEnabled(!core.isMicEnabled());
    }

    /**
     * Toggles the output between speaker and earpiece.
     */
    public void callSpeaker() {
        // Any output other than the speaker, earpiece included, switches to the speaker.
        if (core.getOutputAudioDevice().getType() == AudioDevice.Type.Speaker) {
            audioEarpiece();
        } else {
            audioSpeaker();
        }
    }

    public void audioSpeaker() {
        routeAudio(AudioDevice.Type.Speaker);
    }

    public void audioEarpiece() {
        routeAudio(AudioDevice.Type.Earpiece);
    }

    private void routeAudio(AudioDevice.Type type) {
        // The first device of the type wins; if there is none the output stays as it is.
        for (AudioDevice device : core.getAudioDevices()) {
            if (device.getType() == type) {
                core.setOutputAudioDevice(device);
                return;
            }
        }
    }

    /**
     * Moves to the next camera in the core's list.
     */
    public void switchCamera() {
        String current = core.getVideoDevice();
        for (String device : core.getVideoDevicesList()) {
            // The first entry that differs from the current one is chosen; with a single camera
            // nothing changes.
            if (!device.equals(current)) {
                core.setVideoDevice(device);
                return;
            }
        }
    }

    /**
     * The registration state of the account as shown to the user; it equals
     * R.string.status_connected while registered.
     */
    public String getStateStr() {
        ProxyConfig proxyConfig = core.getDefaultProxyConfig();
        // Without a default account a null state is passed, and SipUtils decides the text for it.
        return SipUtils.getStatusIconText(appContext, proxyConfig == null ? null : proxyConfig.getState());
    }

    public void refreshRegisters() {
        core.refreshRegisters();
    }

    /**
     * Stops the core; the next getCoreContext creates a new one.
     */
    public void destroy() {
        core.stop();
        // The listener is removed only after stop, so events raised while stopping still reach it.
        core.removeListener(listener);
        synchronized (CoreContext.class) {
            // Uses the same lock as getCoreContext, so a concurrent call sees either the old
            // instance or null.
            instance = null;
        }
    }

    /**
     * The talk group of the current call is looked up again when a call starts or ends.
     */
    private void updatePttGroup() {
        // Only MainActivity shows the talk group; any other context is skipped.
        if (context instanceof MainActivity) {
            ((MainActivity) context).getPttListItem();
        }
    }

    private boolean hasIncomingCall() {
        for (Call call : core.getCalls()) {
            // Used when a call ends to tell whether another call is still ringing.
            if (call.getState() == Call.State.IncomingReceived) {
                return true;
            }
        }
        return false;
    }

    private void startScreen(Class<?> screen) {
        // NEW_TASK is required because the start comes from the application context, not from an
        // activity.
        appContext.startActivity(new Intent(appContext, screen).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
