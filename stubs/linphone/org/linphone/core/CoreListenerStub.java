/* Stand-in for the Linphone SDK's CoreListenerStub, which no registry serves: the core's events, delivered on the main looper. */
package org.linphone.core;

/**
 * Only two callbacks here, unlike the SDK's many.
 */
public abstract class CoreListenerStub {
    public void onRegistrationStateChanged(Core core, ProxyConfig proxyConfig, RegistrationState state, String message) {
    }

    public void onCallStateChanged(Core core, Call call, Call.State state, String message) {
    }
}
