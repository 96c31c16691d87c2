/* Stand-in for the Baidu Location SDK's abstract listener (no registry serves the SDK). */
package com.baidu.location;

public abstract class BDAbstractLocationListener {
    public abstract void onReceiveLocation(BDLocation location);
}
