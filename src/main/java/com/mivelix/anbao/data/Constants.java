/*
 * Holds the app's shared string constants: key names, action strings, module codes, storage
 * directories and MQTT topic names. Fields set from a literal are compile-time constants that Java
 * copies into the code that uses them, so reading one of them does not load this class. The
 * directory and topic fields are computed once, when the class first loads. That load needs the
 * application instance and its external files directory to be available, and it reads UrlContent's
 * topic prefix as it is at that moment.
 */
package com.mivelix.anbao.data;

import com.mivelix.anbao.base.BaseApplication;

public class Constants {


    public static final String TASKTYPE = "taskType";


    /**
     * Key values follow no single casing, and some pairs differ only in case, such as Icon "Icon"
     * versus ICON "icon" and Status "Status" versus STATUS "STATUS". Lookups match the exact text,
     * so use the constant rather than retyping the value.
     */
    public final static String NAME = "NAME";
    public final static String UserName = "UserName";
    public final static String PWD = "PWD";
    public final static String Time = "Time";
    public final static String UserInfo = "UserInfo";
    public final static String URL = "URL";
    public final static String VersionInfo = "VersionInfo";
    public final static String ContactMsg = "ContactMsg";
    public final static String Title = "Title";
    public final static String AccessToken = "AccessToken";
    public final static String Groups = "Groups";
    public final static String Status = "Status";
    public final static String Icon = "Icon";
    public final static String OrgName = "OrgName";
    public final static String SIPNumber = "SIPNumber";
    public final static String PhoneNumber = "PhoneNumber";
    public final static String User_ID = "User_ID";
    public final static String LoginState = "LoginState";
    public final static String SeeMe = "SeeMe";
    public final static String LokeMe = "LokeMe";
    public final static String IsMsg = "IsMsg";
    public final static String IsVideo = "IsVideo";
    public final static String IsZhen = "IsZhen";
    public final static String BaiduLat = "BaiduLat";
    public final static String BaiduLon = "BaiduLon";
    /**
     * The stored value is "Levle", not the field name. Data saved under this key is found only
     * through this constant or that exact text.
     */
    public final static String Level = "Levle";
    public final static String Address = "address";
    public final static String Description = "Description";
    public final static String Latitude = "latitude";
    public final static String Longitude = "longitude";
    public final static String SYSTEM_NOTICE = "systemNotice";
    public final static String PttID = "PttID";
    public final static String PTT_NAME = "pttName";
    public final static String PTT_NUMBER = "pttNumber";


    /**
     * ICON and ID hold lower-case values, so they are separate keys from Icon and from any "ID"
     * key.
     */
    public final static String ICON = "icon";
    public final static String ID = "id";

    public final static String GROUP_ID = "GROUP_ID";
    public final static String NEW_FRIENDS_USERNAME = "item_new_friends";


    public final static String STATUS = "STATUS";


    public final static String TYPE = "TYPE";


    public final static String isFriend = "isFriend";

    /**
     * Action strings are matched by exact value, so a sender and every receiver must use the same
     * constant. The values do not share one prefix; ACTION_PUBLISH_REALTIME_GPSPOINTS, for
     * example, uses an android.intent.action name.
     */
    public final static String ACTION_NEW_MESSAGE = "com.mivelix.newmessage";
    public final static String ACTION_NEW_MESSAGE_PERSONAGE = "com.mivelix.newmessage.personage";
    public final static String ACTION_LOAD_TASK = "com.mivelix.loadtask";
    public final static String ACTION_NEW_TASK = "com.mivelix.newtask";

    public final static String ACTION_NEW_VOICEMESSAGE = "com.mivelix.newviocemessage";
    public final static String ACTION_CAMCTRL = "com.mivelix.action.camctrl";
    public final static String ACTION_PUBLISH_REALTIME_GPSPOINTS = "android.intent.action.MQTTGpspointsReceiver";
    public final static String ACTION_MAIN_UI = "com.mivelix.action.mainui";
    public final static String ACTION_PTT_UI = "com.mivelix.action.ptt";
    public final static String ACTION_REFRESH_MAIN_UI = "com.mivelix.refresh_main_ui";


    /**
     * 智米应用包名
     */
    public final static String RUNBO_ZHIMI = "com.android.zhimi";

    //任务完成

    public final static String DATA_TASK_DONE = "com.mivelix.taskdone";

    public final static String ACTION_PHOTOTRAN_SPEAK = "com.mivelix.action.phototran";
    //挂断电话
    public final static String CALL_TERMINATE = "com.mivelix.call.terminate";
    //在线查询
    public final static String ACTION_ONLINE_CHECK = "com.huebang.check";
    //重新登录
    public final static String ACTION_ONLINE_LOGIN = "com.huebang.login";
    //在线查询广播
    public final static String ACTION_ONLINE_USERS = "com.huebang.onlineusers";
    //在线消息推送广播
    public final static String ACTION_ONLINE_NOTICE = "com.huebang.notice";
    //在线消息预警推送广播
    public final static String ACTION_ONLINE_GAOJING = "com.huebang.gaojing";
    //双工计时
    public final static String ACTION_DUPLEX_TIMER = "com.duplex.timer";
    //智运消息
    public final static String ACTION_ZY_MESSAGE = "com.mivelix.zy.message";

    //duplex phone
    public final static String ACTION_DUPLEX_PHONE = "com.duplex.phone";
    //双工通话计时
    public final static String ACTION_DUPLEX_CALL_TIMER = "com.call.duplex.timer";
    //duplex micro
    public final static String ACTION_DUPLEX_MICRO = "com.duplex.micro";

    //duplex Q6 up
    public final static String ACTION_DUPLEX_Q6_UP = "com.duplex.q6.up";
    //duplex Q6 down
    public final static String ACTION_DUPLEX_Q6_DOWN = "com.duplex.q6.dowm";

    //呼叫监听
    public final static String ACTION_INERCOM_SPEAK = "com.huebang.duplex.speak";

    /**
     * getExternalFilesDir(null) returns the app-specific external directory, or null when shared
     * storage is unavailable. In that case getAbsolutePath throws and the whole class fails to
     * initialize. BaseApplication's instance must exist before any code touches a non-literal
     * field here.
     */
    public static final String DIR_SDCARD = BaseApplication.getInstance().getExternalFilesDir(null).getAbsolutePath();
    /**
     * Paths built from DIR_APP have no trailing slash, while DIR_DOC_APP, DIR_VOICE_APP and
     * DIR_WEB_APP end in one. With a base of /ext, DIR_APP_IMAGE is /ext/anbao/image and
     * DIR_DOC_APP is /ext/AccidentCalculator/doc/, so a file name is joined differently to each
     * group.
     */
    public static final String DIR_APP = DIR_SDCARD + "/anbao";
    public static final String DIR_APP_CRASHLOG = DIR_APP + "/crash";
    public static final String DIR_APP_IMAGE = DIR_APP + "/image";
    /**
     * The doc, voice and web folders sit beside anbao directly under DIR_SDCARD, not inside
     * DIR_APP.
     */
    public static final String DIR_DOC_APP = DIR_SDCARD + "/AccidentCalculator/doc/";
    public static final String DIR_VOICE_APP = DIR_SDCARD + "/AccidentCalculator/voice/";
    public static final String DIR_APP_MICRO_VIDEO = DIR_APP + "/microVideo";
    public static final String DIR_WEB_APP = DIR_SDCARD + "/AccidentCalculator/web/";


    /**
     * This copies UrlContent.MQTT_PREFIX once at class load, and the final topics below are fixed
     * from the copy. With the default /mqtt/zhihuianbao, TOPIC_GROUP_MESSAGE is
     * /mqtt/zhihuianbao/groupmsg/. Topics ending in a slash need an id appended, as SysInfo does
     * with a group id or a PTT number. TOPIC_JPSJG and TOPIC_FOR_GPS end in the MQTT wildcard #,
     * which matches every deeper level and is valid only when subscribing. DUPLEX_PTT,
     * INERCOM_SPEAK, PHOTOTRAN and TOPIC_FOR_ANY read UrlContent.MQTT_PREFIX directly and are not
     * final.
     */
    public static final String MQTT_PREFIX = UrlContent.MQTT_PREFIX;
    // 新消息通知
    public static final String TOPIC_NEW_FIRE_EVENT = MQTT_PREFIX + "/zaiQing/message/";
    //发布实时位置
    public static final String PUBLISH_REALTIME_GPSPOINTS = MQTT_PREFIX + "/xfgps/hnxf/yyxf/";

    //普通消息
    public static final String TOPIC_GROUP_MESSAGE = MQTT_PREFIX + "/groupmsg/";
    //普通预案消息
    public static final String TOPIC_ZAIQING_MESSAGE = MQTT_PREFIX + "/zaiqingmsg/";
    //在情修改
    public static final String TOPIC_ZAI_QING_UPDATE = MQTT_PREFIX + "/zaiqingupdate";
    //群修改
    public static final String TOPIC_GROUP_UPDATE = MQTT_PREFIX + "/groupupdate";
    //在情关闭
    public static final String TOPIC_ZAI_QING_CLOSE = MQTT_PREFIX + "/zaiqingclose";
    //群关闭
    public static final String TOPIC_GROUP_CLOSE = MQTT_PREFIX + "/groupclose";
    //图传控制
    public static final String TOPIC_CAMCTRL = MQTT_PREFIX + "/camctrl/";
    //图传主题
    public static final String TOPIC_STATUS = MQTT_PREFIX + "/camstatus/";
    //直播控制主题
    public static final String TOPIC_VIDEO_CONTROL = MQTT_PREFIX + "/videoctl/";
    //直播更新主题(建群和视频通知)
    public static final String TOPIC_NEW_VIDEO_JG_PREFIX = MQTT_PREFIX + "/livevideojg/";
    //直播更新主题(指令群和视频通知)
    public static final String TOPIC_NEW_VIDEO_ZQ_PREFIX = MQTT_PREFIX + "/livevideozq/";
    //直播更新主题(个人和视频通知)
    public static final String TOPIC_NEW_VIDEO_GP_PREFIX = MQTT_PREFIX + "/livevideogp/";
    //直播完成
    public static final String TOPIC_LIVE_DONE = MQTT_PREFIX + "/livevideodone";
    //通知主题
    public static final String TOPIC_NOTIFY = MQTT_PREFIX + "/notify/";
    //PTT状态信息
    public static final String TOPIC_PTT_MSG_PREFIX = UrlContent.MQTT_PREFIX + "/PTT/STATUS/";
    //车辆用户信息
    public static final String TOPIC_VEHICLE_USER = MQTT_PREFIX + "/VEHICLE/USER/";

    //GPS监管
    public static final String TOPIC_JPSJG = MQTT_PREFIX + "/gpsjg/#";



    /**
     * --------------------------------------for 消息-----------------------------------------------------------------
     **/

    //个人消息主题
    public static final String TOPIC_FOR_ONE = MQTT_PREFIX  +  "/for/one/";
    //群消息主题
    public static final String TOPIC_FOR_GROUP = MQTT_PREFIX  +  "/for/any/mes/";
    //智运消息主题
    public static final String TOPIC_ZY_GROUP = MQTT_PREFIX  +  "/for/any/ImpMsg/";
    //新直播通知主题
    public static final String TOPIC_FOR_NEWLIVE = MQTT_PREFIX  +  "/for/any/newlive/forGroup/";
    //新直播通知主题(不分群)
    public static final String TOPIC_FOR_NEWLIVE_JGJC = MQTT_PREFIX  +  "/for/any/newlive/";
    //直播完成主题
    public static final String TOPIC_FOR_LIVEDONE = MQTT_PREFIX  +  "/for/any/livedone";
    //gps主题
    public static final String TOPIC_FOR_GPS = MQTT_PREFIX  +  "/for/any/gps/#";
    //告警主题
    public static final String TOPIC_FOR_GAOJING = MQTT_PREFIX  +  "/for/any/gaojing/";
    /**
     * --------------------------------------for 消息-----------------------------------------------------------------
     **/




    // 双工机通知主题
    public static String DUPLEX_PTT = UrlContent.MQTT_PREFIX + "/duplex/ptt/";

    // 语音对讲主题,后接PTT号码
    public static String INERCOM_SPEAK = UrlContent.MQTT_PREFIX + "/Inercom/Speak/PttNumber/";
    // 图传主题
    public static String PHOTOTRAN = UrlContent.MQTT_PREFIX + "/PhotoTran/";
    //通知主题
    public static String TOPIC_FOR_ANY = UrlContent.MQTT_PREFIX + "/for/any/notice/";
    //登录踢出主题
    public static final String TOPIC_LOGIN_KICK = MQTT_PREFIX + "/Login/Kick/";
    //登录频率检测主题
    public static final String TOPIC_CHECK_FREQUENCY = MQTT_PREFIX + "/Frequency/";








    //功能模块UI跳转
    public final static String SPCK_GBSP = "SPCK_GBSP";

    /**
     * Each MODULE_ value is "APP_" followed by the part of the field name after MODULE_;
     * MODULE_TPPC, for example, is "APP_TPPC". SPCK_GBSP above has no such prefix. Code that
     * compares module codes must match these exact strings.
     */
    public final static String MODULE_TPPC = "APP_TPPC";//图片拍摄
    public final static String MODULE_MY = "APP_MY";//我的页面
    public final static String MODULE_WORK = "APP_WORK";//工作页面
    public final static String MODULE_YJBJ = "APP_YJBJ";//一键报警
    public final static String MODULE_RWXF = "APP_RWXF";//任务下发
    public final static String MODULE_JJJL = "APP_JJJL";//简捷记录
    public final static String MODULE_BHJP = "APP_BHJP";//拨号键盘
    public final static String MODULE_SPCK = "APP_SPCK";//视频查看
    public final static String MODULE_HYSX = "APP_HYSX";//会议
    public final static String MODULE_YJZB = "APP_YJZB";

    public final static String MODULE_GZZY = "APP_GZZY";
    public final static String MODULE_WDRW = "APP_WDRW";
    public final static String MODULE_JBXT = "APP_JBXT";
    public final static String MODULE_GZYB = "APP_GZYB";
    public final static String MODULE_AQYHSB = "APP_AQYHSB";

    public final static String MODULE_TBSJSB = "APP_TBSJSB";
    public final static String MODULE_WTSB = "APP_WTSB";//问题上报
    public final static String MODULE_GJXX = "APP_GJXX";//告警信息
    public final static String MODULE_PCJL = "APP_PCJL";
    public final static String MODULE_NBWTFK = "APP_NBWTFK";//内部问题反馈模块
    public final static String MODULE_KQ = "APP_KQ";//考勤模块
    public final static String MODULE_DK = "APP_DK";//打卡模块
    public final static String MODULE_ADDRESS = "APP_ADDRESS";//通信录模块
    public final static String MODULE_DTWX = "APP_DTWX";
}
