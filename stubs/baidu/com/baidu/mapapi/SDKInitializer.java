/* Stand-in for the Baidu Map SDK's initializer, which no registry serves: it records the settings and reaches no network. */
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
    private static Context context;
    private static CoordType coordType = CoordType.BD09LL;

    public static void initialize(Context ctx) {
        context = ctx.getApplicationContext();
    }

    public static void setCoordType(CoordType type) {
        // Never read here; the SDK applies it to every coordinate.
        coordType = type;
    }


    /**
     * The context given to initialize, or null before it; the search stand-ins need it for
     * Android's Geocoder.
     */
    public static Context getContext() {
        return context;
    }
}
