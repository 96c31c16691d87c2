/*
 * Installs an outline provider in the constructor and clips drawing to it, so the rounded shape
 * always follows the view's current size.
 */
package com.mivelix.anbao.components;

import android.content.Context;
import android.graphics.Outline;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.View;
import android.view.ViewOutlineProvider;

/**
 * TextureView for the call's local video preview, clipped to a rectangle with rounded corners.
 */
public class RoundCornersTextureView extends TextureView {

    public RoundCornersTextureView(Context context) {
        this(context, null);
    }

    public RoundCornersTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Corner radius of 8 dp, converted to pixels once.
        final float radius = 8 * getResources().getDisplayMetrics().density;
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // Reads the view's size on every outline query, so after a resize the rounded rect
                // matches the new bounds.
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
            }
        });
        // On its own the outline only shapes shadows; clipping to it makes the video itself
        // rounded.
        setClipToOutline(true);
    }
}
