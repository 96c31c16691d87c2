/* Stand-in for the Baidu walking-navigation SDK's voice player interface (no registry serves the SDK). */
package com.baidu.mapapi.walknavi.adapter;

public interface IWTTSPlayer {
    int playTTSText(String speech, boolean isQueue);
}
