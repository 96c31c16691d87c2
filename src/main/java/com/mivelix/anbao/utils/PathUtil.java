/*
 * A lazily created singleton that hands out the app's storage folders; it keeps no state of its
 * own, and the image folder comes straight from Constants.
 */
package com.mivelix.anbao.utils;

import com.mivelix.anbao.data.Constants;

/**
 * Folders the app stores its files in.
 */
public class PathUtil {

    private static PathUtil instance;

    private PathUtil() {
    }

    /**
     * synchronized so that two threads calling for the first time at once still share one
     * instance.
     */
    public static synchronized PathUtil getInstance() {
        if (instance == null) {
            instance = new PathUtil();
        }
        return instance;
    }

    /**
     * Folder for photos taken by the app (callers create it before use).
     */
    public String getImagePath() {
        return Constants.DIR_APP_IMAGE;
    }
}
