/* Stand-in for the Linphone SDK's Address, which no registry serves: a SIP URI with an optional display name. */
package org.linphone.core;

public class Address {
    private final String uri;
    private final String displayName;

    Address(String address) {
        int open = address.indexOf('<');
        if (open >= 0) {
            String name = address.substring(0, open).trim().replace("\"", "");
            displayName = name.isEmpty() ? null : name;
            uri = address.substring(open + 1, address.indexOf('>', open)).trim();
        } else {
            displayName = null;
            uri = address.trim();
        }
    }

    public String asString() {
        return displayName == null ? uri : "\"" + displayName + "\" <" + uri + ">";
    }

    public String getDisplayName() {
        return displayName;
    }
}
