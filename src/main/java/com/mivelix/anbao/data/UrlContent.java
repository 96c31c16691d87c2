/*
 * Holds the server address, the ports and the URLs built from them as mutable static strings. The
 * built URLs are concatenated once at class load, so initUrl must run after IP or PORT changes to
 * rebuild them.
 */
package com.mivelix.anbao.data;

public class UrlContent {
    public static String IP = "203.0.113.10";
    public static String PORT = "7978";
    public static String HTTP_PORT = "7977";
    public static String MQTT_PUSH_URL = "203.0.113.10";

    public static String RTMP_NAME = "zhihuianbao";
    public static String RTMP_VOD_NAME = "zhihuianbao-vod";
    public static String RTMP_VOD_VIDEO = "video-vod";
    public static String RTMP_PORT = "1935";
    public static String PUSH_LIVE_VIDEO_URL = "rtmp://" + IP + ":" + RTMP_PORT + "/" + RTMP_NAME + "/";
    public static String PUSH_HIS_VIDEO_URL = "rtmp://" + IP + ":" + RTMP_PORT + "/" + RTMP_VOD_VIDEO;

    public static String SIP_IP = "203.0.113.10";
    public static String SIP_PORT = "15060";

    /**
     * %s takes the content id through String.format.
     */
    public static String GET_OFFLINE_IMAGE_URL = "https://" + IP + ":" + PORT + "/Content/downloadContent?contentId=%s";
    public static String GET_OTHER_IMAGE_URL = "https://" + IP + ":" + PORT + "/api/auth/downloadOtherPic";
    public static String UPLOAD_GPS_URL = "https://" + IP + ":" + PORT + "/gps/save";
    public static String MQTT_PREFIX = "/mqtt/zhihuianbao";

    public static String KEEP_ALIVE_TOPIC = "/user/keepalive";

    public static void initUrl(){
        MQTT_PUSH_URL = IP;
        PUSH_LIVE_VIDEO_URL = "rtmp://" + IP + ":" + RTMP_PORT + "/" + RTMP_NAME + "/";
        GET_OFFLINE_IMAGE_URL = "https://" + IP + ":" + PORT + "/Content/downloadContent?contentId=%s";
        GET_OTHER_IMAGE_URL = "https://" + IP + ":" + PORT + "/api/auth/downloadOtherPic";
        UPLOAD_GPS_URL = "https://" + IP + ":" + PORT + "/gps/save";
    }

}
