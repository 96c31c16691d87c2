/* Stand-in for the Baidu Location SDK's address parts (no registry serves the SDK): only the city is read. */
package com.baidu.location;

public final class Address {
    public final String city;

    Address(String city) {
        this.city = city;
    }
}
