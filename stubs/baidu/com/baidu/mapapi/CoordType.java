/* Stand-in for the Baidu Map SDK's coordinate type enum (no registry serves the SDK). */
package com.baidu.mapapi;

public enum CoordType {
    /**
     * The SDK also has GCJ02; this stub offers only BD09LL.
     */
    BD09LL
}
