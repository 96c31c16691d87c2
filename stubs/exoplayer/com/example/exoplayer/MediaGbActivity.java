/* Stand-in for the in-house player module com.example.exoplayer, which no registry serves: the player screen for national-standard camera streams. */
package com.example.exoplayer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class MediaGbActivity extends MediaActivity {
    public static Intent getMediaIntent(Context context, Uri uri, String title) {
        return MediaActivity.getMediaIntent(context, uri, title).setClass(context, MediaGbActivity.class);
    }
}
