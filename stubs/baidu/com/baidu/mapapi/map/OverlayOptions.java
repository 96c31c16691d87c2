/* Stand-in for the Baidu Map SDK's OverlayOptions (no registry serves the SDK): the description an overlay is made from. */
package com.baidu.mapapi.map;

public abstract class OverlayOptions {
    abstract Overlay newOverlay();
}
