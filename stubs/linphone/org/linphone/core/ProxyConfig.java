/* Stand-in for the Linphone SDK's ProxyConfig, which no registry serves: one SIP account registration and its state. */
package org.linphone.core;

public class ProxyConfig {
    private Address identityAddress;
    private String serverAddr;
    boolean registerEnabled;
    /**
     * This class never changes it, while in the SDK it follows the registration.
     */
    RegistrationState state = RegistrationState.None;

    ProxyConfig() {
    }

    public void setIdentityAddress(Address address) {
        identityAddress = address;
    }


    public void setServerAddr(String serverAddr) {
        this.serverAddr = serverAddr;
    }


    public void setRegisterEnabled(boolean enabled) {
        registerEnabled = enabled;
    }

    public RegistrationState getState() {
        return state;
    }
}
