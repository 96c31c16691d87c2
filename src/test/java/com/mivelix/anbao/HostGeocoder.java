/*
 * A Robolectric Geocoder shadow whose answers come from static fields the tests set.
 * getFromLocation answers any point with at most one address, built from address and city; the
 * name lookups search places. The fields are static, so they outlive a test unless cleared, and
 * MapTest resets address and places before each test. place reads city when it is called, so
 * changing city later does not alter places already added.
 */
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
 * address the test sets (none while it is null), and a name finds the places the test sets whose name holds it.
 * Tests that use it name it in their @Config shadows.
 */
@Implements(Geocoder.class)
public class HostGeocoder {
    static String address;
    static String city = "示范市";
    static final List<Address> places = new ArrayList<>();

    /** A place the phone's geocoder knows by name, at this GPS point (WGS-84). */
    static void place(String name, String district, double latitude, double longitude) {
        Address a = new Address(Locale.CHINA);
        a.setFeatureName(name);
        a.setLocality(city);
        a.setSubLocality(district);
        // The full address line joins city, district and name with no separators.
        a.setAddressLine(0, city + district + name);
        a.setLatitude(latitude);
        a.setLongitude(longitude);
        places.add(a);
    }

    @Implementation
    protected static boolean isPresent() {
        // Reporting true lets the app take the geocoder path instead of treating it as
        // unavailable.
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        List<Address> found = new ArrayList<>();
        // A null address yields an empty list. Otherwise the single result echoes the queried
        // coordinates, so any point lies at that address.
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

    @Implementation
    protected List<Address> getFromLocationName(String name, int maxResults) {
        // Delegates with a box covering the whole globe, so only the name and maxResults limit the
        // results.
        return getFromLocationName(name, maxResults, -90, -180, 90, 180);
    }

    @Implementation
    protected List<Address> getFromLocationName(String name, int maxResults, double lowerLeftLatitude,
            double lowerLeftLongitude, double upperRightLatitude, double upperRightLongitude) {
        List<Address> found = new ArrayList<>();
        for (Address a : places) {
            // The name must be a substring of the feature name, and the bounds are inclusive.
            // Results keep the order of places and stop growing at maxResults; for example, with
            // maxResults 1 and two matches, only the first added is returned.
            if (a.getFeatureName().contains(name) && found.size() < maxResults
                    && a.getLatitude() >= lowerLeftLatitude && a.getLatitude() <= upperRightLatitude
                    && a.getLongitude() >= lowerLeftLongitude && a.getLongitude() <= upperRightLongitude) {
                found.add(a);
            }
        }
        return found;
    }
}
