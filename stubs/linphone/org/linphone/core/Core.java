/* Stand-in for the Linphone SDK's Core, which no registry serves: no SIP network and no media, only state and events. */
package org.linphone.core;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Keeps the accounts, calls and device settings, registers at once, has the far end answer outgoing
 * calls at once, and tells its listeners of every change on the main looper. A call arrives only
 * through simulateIncomingCall.
 */
public class Core {
    private static final String[] VIDEO_DEVICES = {"Android1: FrontFacingCamera", "Android0: BackFacingCamera"};

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Config config;
    private final List<CoreListenerStub> listeners = new ArrayList<>();
    private final List<Call> calls = new ArrayList<>();
    private final List<ProxyConfig> proxyConfigs = new ArrayList<>();
    private final List<AuthInfo> authInfos = new ArrayList<>();
    private final AudioDevice earpiece = new AudioDevice(AudioDevice.Type.Earpiece);
    private final AudioDevice speaker = new AudioDevice(AudioDevice.Type.Speaker);
    private ProxyConfig defaultProxyConfig;
    private boolean started;
    private boolean micEnabled = true;
    private AudioDevice outputAudioDevice = earpiece;
    private String videoDevice = VIDEO_DEVICES[0];
    private Object nativePreviewWindowId;
    private Object nativeVideoWindowId;
    private int deviceRotation;

    Core(Config config) {
        this.config = config;
    }

    public void addListener(CoreListenerStub listener) {
        listeners.add(listener);
    }

    public void removeListener(CoreListenerStub listener) {
        listeners.remove(listener);
    }

    /**
     * Registers every account added so far.
     */
    public void start() {
        started = true;
        refreshRegisters();
    }

    /**
     * Ends all calls and drops the registrations.
     */
    public void stop() {
        terminateAllCalls();
        for (ProxyConfig proxyConfig : proxyConfigs) {
            setRegistrationState(proxyConfig, RegistrationState.Cleared);
        }
        started = false;
    }

    public void addAuthInfo(AuthInfo authInfo) {
        authInfos.add(authInfo);
    }

    public AuthInfo[] getAuthInfoList() {
        return authInfos.toArray(new AuthInfo[0]);
    }

    public void clearAllAuthInfo() {
        authInfos.clear();
    }

    public ProxyConfig createProxyConfig() {
        return new ProxyConfig();
    }

    public void addProxyConfig(ProxyConfig proxyConfig) {
        proxyConfigs.add(proxyConfig);
        if (started) {
            register(proxyConfig);
        }
    }

    public void clearProxyConfig() {
        for (ProxyConfig proxyConfig : proxyConfigs) {
            setRegistrationState(proxyConfig, RegistrationState.Cleared);
        }
        proxyConfigs.clear();
        defaultProxyConfig = null;
    }

    public void setDefaultProxyConfig(ProxyConfig proxyConfig) {
        defaultProxyConfig = proxyConfig;
    }

    public ProxyConfig getDefaultProxyConfig() {
        return defaultProxyConfig;
    }

    /**
     * Each account goes to Progress and, on the next main-looper turn, to Ok.
     */
    public void refreshRegisters() {
        if (started) {
            for (ProxyConfig proxyConfig : proxyConfigs) {
                register(proxyConfig);
            }
        }
    }

    private void register(ProxyConfig proxyConfig) {
        if (!proxyConfig.registerEnabled) {
            return;
        }
        setRegistrationState(proxyConfig, RegistrationState.Progress);
        // Registration always reaches Ok here without contacting any server, unlike Linphone,
        // where the registrar can refuse it and the state goes to Failed.
        handler.post(() -> {
            if (started && proxyConfigs.contains(proxyConfig)) {
                setRegistrationState(proxyConfig, RegistrationState.Ok);
            }
        });
    }

    private void setRegistrationState(ProxyConfig proxyConfig, RegistrationState state) {
        proxyConfig.state = state;
        notifyListeners(l -> l.onRegistrationStateChanged(this, proxyConfig, state, state.name()));
    }

    /**
     * The far end answers on the next main-looper turn: OutgoingProgress, then Connected.
     */
    public Call inviteAddressWithParams(Address address, CallParams params) {
        Call call = new Call(this, address, new CallParams(params.isVideoEnabled()));
        calls.add(call);
        setCallState(call, Call.State.OutgoingProgress);
        handler.post(() -> {
            if (call.state == Call.State.OutgoingProgress) {
                setCallState(call, Call.State.Connected);
            }
        });
        return call;
    }

    /**
     * Makes a call from remoteAddress ("sip:1001@host" or "\"Name\" <sip:1001@host>") arrive, in IncomingReceived.
     */
    public Call simulateIncomingCall(String remoteAddress, boolean withVideo) {
        // Linphone's Core has no such method, and there incoming calls arrive only from the SIP
        // network.
        Call call = new Call(this, new Address(remoteAddress), new CallParams(withVideo));
        calls.add(call);
        setCallState(call, Call.State.IncomingReceived);
        return call;
    }

    void setCallState(Call call, Call.State state) {
        call.state = state;
        if (state == Call.State.Released) {
            calls.remove(call);
        }
        notifyListeners(l -> l.onCallStateChanged(this, call, state, state.name()));
    }

    public void terminateAllCalls() {
        for (Call call : getCalls()) {
            call.terminate();
        }
    }

    public Call[] getCalls() {
        return calls.toArray(new Call[0]);
    }

    /**
     * The newest connected call, or null.
     */
    public Call getCurrentCall() {
        for (int i = calls.size() - 1; i >= 0; i--) {
            if (calls.get(i).state == Call.State.Connected) {
                return calls.get(i);
            }
        }
        return null;
    }

    /**
     * New parameters: video as in the given call, off without one.
     */
    public CallParams createCallParams(Call call) {
        return new CallParams(call != null && call.getCurrentParams().isVideoEnabled());
    }

    public boolean isMicEnabled() {
        return micEnabled;
    }

    public void setMicEnabled(boolean enabled) {
        micEnabled = enabled;
    }

    public AudioDevice[] getAudioDevices() {
        return new AudioDevice[]{earpiece, speaker};
    }

    public AudioDevice getOutputAudioDevice() {
        return outputAudioDevice;
    }

    public void setOutputAudioDevice(AudioDevice device) {
        outputAudioDevice = device;
    }

    public String[] getVideoDevicesList() {
        return VIDEO_DEVICES.clone();
    }

    public String getVideoDevice() {
        return videoDevice;
    }

    public void setVideoDevice(String device) {
        videoDevice = device;
    }

    public VideoDefinition getPreferredVideoDefinition() {
        String name = config.getString("video", "size", "vga");
        for (VideoDefinition definition : Factory.instance().getSupportedVideoDefinitions()) {
            if (definition.getName().equals(name)) {
                return definition;
            }
        }
        return new VideoDefinition(name);
    }

    /**
     * Kept in the config's [video] size.
     */
    public void setPreferredVideoDefinitionByName(String name) {
        config.setString("video", "size", name);
    }


    /**
     * The window is only stored and nothing is drawn into it, whereas Linphone renders video
     * there.
     */
    public void setNativePreviewWindowId(Object windowId) {
        nativePreviewWindowId = windowId;
    }


    public void setNativeVideoWindowId(Object windowId) {
        nativeVideoWindowId = windowId;
    }


    public void setDeviceRotation(int rotation) {
        deviceRotation = rotation;
    }

    private void notifyListeners(Consumer<CoreListenerStub> event) {
        List<CoreListenerStub> snapshot = new ArrayList<>(listeners);
        // Listeners hear of each change on a later main-looper turn, from a copy of the list taken
        // now, while Linphone calls them from within iterate(). By the time they run, the state
        // they read may have moved on: after terminate, a listener handling End already finds the
        // call Released and gone from getCalls.
        handler.post(() -> {
            for (CoreListenerStub listener : snapshot) {
                event.accept(listener);
            }
        });
    }
}
