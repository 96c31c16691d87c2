/* Stand-in for the Baidu Map SDK's BitmapDescriptor (no registry serves the SDK): a marker image, kept as given since nothing draws it. */
package com.baidu.mapapi.map;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final int resourceId;
    private final Bitmap bitmap;

    BitmapDescriptor(int resourceId, Bitmap bitmap) {
        this.resourceId = resourceId;
        this.bitmap = bitmap;
    }


    public Bitmap getBitmap() {
        return bitmap;
    }
}
