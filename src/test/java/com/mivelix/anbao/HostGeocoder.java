package com.mivelix.anbao;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The phone's geocoding service, which a device has and Robolectric's Geocoder lacks: every point lies at the
 * address the test sets (none while it is null). Tests that use it name it in their @Config shadows.
 */
@Implements(Geocoder.class)
public class HostGeocoder {
    static String address;
    static String city = "示范市";

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        List<Address> found = new ArrayList<>();
        if (address != null) {
            Address a = new Address(Locale.CHINA);
            a.setAddressLine(0, address);
            a.setLocality(city);
            a.setLatitude(latitude);
            a.setLongitude(longitude);
            found.add(a);
        }
        return found;
    }
}
