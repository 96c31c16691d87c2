/* Stand-in for the Linphone SDK's AuthInfo, which no registry serves: the credentials of one SIP account. */
package org.linphone.core;

public class AuthInfo {
    private final String username;
    private final String password;

    AuthInfo(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

}
