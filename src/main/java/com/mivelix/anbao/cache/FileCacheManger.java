package com.mivelix.anbao.cache;

import com.mivelix.anbao.data.Constants;

/**
 * Cache folders the app writes to and "clear cache" empties.
 */
public class FileCacheManger {

    /**
     * Folder for voice recordings made for sending.
     */
    public static final String CACHE_AUDIO_SEND_PATH = Constants.DIR_APP + "/voice";
}
