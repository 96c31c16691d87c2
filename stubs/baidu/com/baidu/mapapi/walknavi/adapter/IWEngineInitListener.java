/* Stand-in for the Baidu walking-navigation SDK's engine start-up listener (no registry serves the SDK). */
package com.baidu.mapapi.walknavi.adapter;

public interface IWEngineInitListener {
    void engineInitSuccess();

    void engineInitFail();
}
