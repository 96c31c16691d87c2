/* Stand-in for the Linphone SDK's CaptureTextureView, which no registry serves: a plain TextureView for the camera preview. */
package org.linphone.mediastream.video.capture;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * Does no aspect-ratio fitting, unlike the SDK's view.
 */
public class CaptureTextureView extends TextureView {
    public CaptureTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
