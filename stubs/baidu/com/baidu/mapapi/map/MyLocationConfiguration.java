/* Stand-in for the Baidu Map SDK's MyLocationConfiguration (no registry serves the SDK): only its mode enum is used. */
package com.baidu.mapapi.map;

public class MyLocationConfiguration {
    public enum LocationMode {
        /**
         * Only NORMAL here; Baidu's LocationMode also has FOLLOWING and COMPASS.
         */
        NORMAL
    }
}
