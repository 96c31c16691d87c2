/* Stand-in for the Baidu Location SDK's listener interface (no registry serves the SDK). */
package com.baidu.location;

public interface BDLocationListener {
    void onReceiveLocation(BDLocation location);
}
