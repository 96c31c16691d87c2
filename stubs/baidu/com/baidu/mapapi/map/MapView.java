/* Stand-in for the Baidu Map SDK's MapView, which no registry serves: a plain view in a placeholder colour (there is no map renderer) that owns one BaiduMap. */
package com.baidu.mapapi.map;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private final BaiduMap map = new BaiduMap(this);

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xFFE8E4DA);
    }

    public BaiduMap getMap() {
        return map;
    }

    /**
     * The stand-in draws no zoom controls, so there is nothing to show or hide.
     */
    public void showZoomControls(boolean show) {
    }

    /**
     * onResume and onPause are empty in this stub, while Baidu's MapView resumes and pauses its
     * map rendering here.
     */
    public void onResume() {
    }

    public void onPause() {
    }

    /**
     * Releases the map: no status change is delivered after this.
     */
    public void onDestroy() {
        map.destroy();
    }
}
