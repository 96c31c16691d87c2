/*
 * Opens video playback screens for a stream address. Each method builds a full URI and starts the
 * intent returned by MediaActivity or MediaGbActivity. The URI is either the address as given or
 * the address prefixed with the base from HttpService, and the live variants also append the
 * logged-in user's token as a query parameter.
 */
package com.mivelix.anbao.controller;

import android.content.Context;
import android.net.Uri;

import com.example.exoplayer.MediaActivity;
import com.example.exoplayer.MediaGbActivity;
import com.mivelix.anbao.base.BaseApplication;
import com.mivelix.anbao.http.HttpService;

public class VideoInfoController {
    /**
     * The address is parsed as a complete URI. Any exception from parsing or from starting the
     * player is caught and dropped, so the caller sees no error.
     */
    public void watchSDKVideo(Context ctx, String url, String p_vz_title) {
        try {
            ctx.startActivity(MediaActivity.getMediaIntent(ctx, Uri.parse(url), "历史视频"));
        } catch (Exception e) {

        }
    }

    /**
     * Differs from watchHisVideo only in calling getHttpUrl with false instead of with no
     * argument.
     */
    public void watchMsgVideo(Context ctx, String url, String p_vz_title) {
        try {
            ctx.startActivity(MediaActivity.getMediaIntent(ctx, Uri.parse(HttpService.getHttpUrl(false) + url),
                    "历史视频"));
        } catch (Exception e) {

        }
    }

    public void watchHisVideo(Context ctx, String url, String p_vz_title) {
        try {
            ctx.startActivity(MediaActivity.getMediaIntent(ctx, Uri.parse(HttpService.getHttpUrl() + url),
                    "历史视频"));
        } catch (Exception e) {

        }
    }

    /**
     * Unlike the history methods this has no try/catch, so an exception from building the URI or
     * from starting the activity reaches the caller.
     */
    public void watchLiveVideo(String us_address, String title, Context ctx) {
        ctx.startActivity(MediaActivity.getMediaIntent(ctx, Uri.parse(HttpService.getHttpUrl(false) + us_address + "?token=" +
                BaseApplication.getInstance().getUserInfo().getToken()), title));
    }

    /**
     * The address is used as a full URL with no HTTP base prefix, and only the token query is
     * appended.
     */
    public void watchGbLiveVideo(String us_address, String title, Context ctx) {
        ctx.startActivity(MediaGbActivity.getMediaIntent(ctx, Uri.parse( us_address + "?token=" +
                BaseApplication.getInstance().getUserInfo().getToken()), title));
    }

}
