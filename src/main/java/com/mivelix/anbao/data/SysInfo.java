/*
 * Keeps the app's process-wide state in static fields: connection and feature settings, the group
 * chat lists, the PTT and call flags and the unread total. init must run first with a context.
 * readSettings then fills the settings from the "cfg" preferences file, which the save methods
 * write one key at a time. Incoming messages update the matching group entries through
 * setZaiqingInfos, and getAllUnReadMessageCount sums those entries. bindMqtt and unbindMtt post
 * MQTT subscribe or unsubscribe requests for each group on the UI thread, and destroy empties the
 * per-session lists.
 */
package com.mivelix.anbao.data;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.mivelix.anbao.base.BaseApplication;
import com.mivelix.anbao.core.CoreContext;
import com.mivelix.anbao.model.ChatInfo;
import com.mivelix.anbao.model.DeviceBean;
import com.mivelix.anbao.model.GeoInfo;
import com.mivelix.anbao.model.TextMessageBody;
import com.mivelix.anbao.model.UserInfo;
import com.mivelix.anbao.model.XFMessage;
import com.mivelix.anbao.service.GpsService;
import com.mivelix.anbao.service.MqttService;
import com.mivelix.anbao.utils.DateUtils;

import java.util.ArrayList;
import java.util.List;

public class SysInfo {
    public static boolean bSPTC = true;
    /**
     * These stay null until readSettings runs. They then take the saved value, or UrlContent.IP
     * and UrlContent.PORT as read at that moment.
     */
    public static String serverIP = null;
    public static String serverPort = null;
    public static String batchId = "";
    public static boolean bLastLoginSuc = false;
    public static boolean bVoiceToPTT = false;
    public static String LinphoneRegistration;

    public static boolean bOpenGps = false;
    public static int GPS_TIMER = 3000;

    public static boolean isAlarms = false;
    public static boolean bPttMonitor = true;   //PTT监听 || 呼叫 || 开关
    public static boolean bPttTransmit = false;   //PTT发送语音
    public static long lastNotificationTime;    // 上次收到消息的时间
    public static CoreContext core;
    public static boolean isCall = false;        //是否正在呼叫
    public static DeviceBean deviceBean;         //设备信息
    public static boolean isHttps = false;
    public static boolean isFirstLogin = true;     //是否第一次登录app
    public static boolean isLive = false;        //是否开启了直播
    public static boolean isFiastVideo = true;
    public static boolean bAutoAudioPlay = true;
    public static boolean isJingqingHint = true;
    public static UserInfo speakUser;
    public static ChatInfo duplexPtt;

    /**
     * destroy empties this builder in place rather than replacing it, so a reference held
     * elsewhere sees the cleared text.
     */
    public static StringBuilder MQTT_TOPIC = new StringBuilder();

    //在情列表及数据模型
    public static List<ChatInfo> listZaiQingInfos = new ArrayList<>();
    /**
     * The group last chosen in the main screen's list (where the PTT keys send their voice); null until one is chosen.
     */
    public static ChatInfo mainChatInfo;
    public static List<ChatInfo> listPttInfos = new ArrayList<>();
    public static ArrayList<GeoInfo> listGeoIfos = new ArrayList<>();

    /**
     * Overwritten on every getAllUnReadMessageCount call, so it holds only the last computed sum.
     */
    public static int MESSAGE_TAB_COUNT = 0;    //未读消息数目

    /**
     * Set once by the constructor from the first init call. readSettings and the
     * preferences-argument saveBooleanSettings reach "cfg" through this context.
     */
    private Context mContext;
    private static SysInfo mInstance;

    private SysInfo(Context context) {
        mContext = context;
    }

    /**
     * Only the first context passed is kept. Later calls are ignored.
     */
    public static void init(Context context) {
        // The unlocked check lets later calls skip the lock. The second check inside the lock
        // keeps two racing first calls from both creating an instance.
        if (mInstance == null) {
            synchronized (SysInfo.class) {
                if (mInstance == null) {
                    mInstance = new SysInfo(context);
                }
            }
        }
    }

    /**
     * Does nothing if init() has not run. The fields then keep their declared defaults.
     */
    public static void readSettings() {
        if (mInstance == null || mInstance.mContext == null) {
            return;
        }

        // Every settings method in this class reads and writes the same "cfg" file.
        SharedPreferences preferences = mInstance.mContext.getSharedPreferences("cfg", Context.MODE_PRIVATE);
        // Each read falls back to a default when its key is absent. For example, an empty file
        // gives serverPort "7978" from UrlContent.PORT, unless that field was changed first.
        SysInfo.serverIP = preferences.getString("serverIP", UrlContent.IP);
        SysInfo.serverPort = preferences.getString("serverPort", UrlContent.PORT);
        SysInfo.bLastLoginSuc = preferences.getBoolean("bLastLoginSuc", false);

        SysInfo.isFiastVideo = preferences.getBoolean("isFiastVideo", true);
        SysInfo.bSPTC = preferences.getBoolean("bSPTC", true);
        SysInfo.bAutoAudioPlay = preferences.getBoolean("bAutoAudioPlay", true);
        SysInfo.isJingqingHint = preferences.getBoolean("isJingqingHint", true);
        SysInfo.bOpenGps = preferences.getBoolean("bOpenGps", false);
        SysInfo.bVoiceToPTT = preferences.getBoolean("bVoiceToPTT", false);
        // gpsTime is stored as a string and parsed here, so it must be saved with
        // saveStringSettings. getString throws ClassCastException on a stored boolean, and
        // non-numeric text throws NumberFormatException.
        GpsService.span_time = Integer.valueOf(preferences.getString("gpsTime", "180"));
        SysInfo.LinphoneRegistration = preferences.getString("GBREG", "Udp");
        SysInfo.isFirstLogin = preferences.getBoolean("isFirstLogin", true);
    }

    /**
     * commit writes synchronously before returning, and its success result is not passed back to
     * the caller.
     */
    public static void saveBooleanSettings(Context context, String var, Boolean bValue) {
        SharedPreferences preferences = context.getSharedPreferences("cfg", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(var, bValue);
        editor.commit();
    }

    public static void saveBooleanSettings(SharedPreferences preferences, String var, Boolean bValue) {
        // The preferences argument is replaced, so the value always goes to "cfg" of the context
        // given to init(). This throws if init() has not run.
        preferences = mInstance.mContext.getSharedPreferences("cfg", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(var, bValue);
        editor.commit();
    }

    public static void saveStringSettings(Context context, String var, String strValue) {
        SharedPreferences preferences = context.getSharedPreferences("cfg", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(var, strValue);
        editor.commit();
    }

    /**
     * function：获取XFMessage实体内容
     **/
    public static String getMsgFromXFMessage(XFMessage message) {
        if (message == null)
            return "";

        String msg = "";

        // For a personal chat, the result is the sender's nick plus a fixed text, whatever the
        // message type.
        if (message.getChatType() == XFMessage.ChatType.PersonageChat) {
            return message.getFrom().getNick() + "发送消息给您";
        }

        // Types without a case leave msg empty, so the method returns "". For a VOICE message from
        // nick A, the result is "A:语音信息".
        switch (message.getType()) {
            case TXT:
                msg += message.getFrom().getNick() + ":";
                // Assumes a TXT message's body is a TextMessageBody; any other body type throws
                // ClassCastException.
                msg += ((TextMessageBody) message.getMessageBody()).getMessage();
                break;
            case VIDEO:
                msg += message.getFrom().getNick() + ":" + "直播视频";
                break;
            case IMAGE:
                msg += message.getFrom().getNick() + ":" + "图片指令";
                break;
            case LOCATION:
                msg += message.getFrom().getNick() + ":" + "位置信息";
                break;
            case VOICE:
                msg += message.getFrom().getNick() + ":" + "语音信息";
                break;
        }

        return msg;
    }

    /**
     * function：刷新在情列表
     **/
    public static void setZaiqingInfos(XFMessage message, int count) {
        if (listZaiQingInfos == null)
            return;
        // There is no break, so every entry whose group id equals the topic id is updated. An
        // entry with 2 unread and count 3 ends at 5. message and its topic id must be non-null.
        for (int i = 0; i < listZaiQingInfos.size(); i++) {
            if (message.getTopicId().equals(listZaiQingInfos.get(i).getChatGroupId())) {

                listZaiQingInfos.get(i).setUnRedMessageCount(listZaiQingInfos.get(i).getUnRedMessageCount() + count);
                listZaiQingInfos.get(i).setUpdatedTime(DateUtils.getUserTime());
                listZaiQingInfos.get(i).setChatType(message.getType());
                // Only text messages replace the preview text. Other types change the chat type
                // but keep the previous text.
                if (message.getType() == XFMessage.Type.TXT)
                    listZaiQingInfos.get(i).setMessageText(((TextMessageBody) message.getMessageBody()).getMessage());
            }
        }
    }

    /**
     * function：在情列表更新后 || 绑定Mqtt监听
     **/
    public static void bindMqtt(Activity activity) {
        if (activity == null)
            return;
        // The list is read when the UI thread runs this runnable, not at call time.
        activity.runOnUiThread(() -> {
            // Three topics per group get the group id appended. TOPIC_FOR_LIVEDONE has no id and
            // is requested once per entry. An empty list subscribes nothing, not even that shared
            // topic.
            for (int i = 0; i < listZaiQingInfos.size(); i++) {
                //订阅普通消息
                MqttService.actionSubcribe(BaseApplication.getInstance(), Constants.TOPIC_FOR_GROUP + listZaiQingInfos.get(i).getChatGroupId());
                //订阅智运消息
                MqttService.actionSubcribe(BaseApplication.getInstance(), Constants.TOPIC_ZY_GROUP + listZaiQingInfos.get(i).getChatGroupId());
                //订阅新直播视频消息(指令群)
                MqttService.actionSubcribe(BaseApplication.getInstance(), Constants.TOPIC_FOR_NEWLIVE + listZaiQingInfos.get(i).getChatGroupId());
                //订阅直播完成消息
                MqttService.actionSubcribe(BaseApplication.getInstance(), Constants.TOPIC_FOR_LIVEDONE);
            }
        });
    }

    /**
     * function：在情列表更新后 || 取消Mqtt监听
     **/
    public static void unbindMtt(Activity activity, List<ChatInfo> list) {

        // Unlike bindMqtt, there is no null check here, so activity must be non-null. list is read
        // when the runnable runs, so the caller must not change it before then.
        activity.runOnUiThread(() -> {
            for (ChatInfo info : list) {
                //取消订阅普通消息
                MqttService.actionUnSubcribe(BaseApplication.getInstance(), Constants.TOPIC_FOR_GROUP + info.getChatGroupId());
                //取消订阅智运消息
                MqttService.actionUnSubcribe(BaseApplication.getInstance(), Constants.TOPIC_ZY_GROUP + info.getChatGroupId());
                //取消订阅新直播视频消息(指令群)
                MqttService.actionUnSubcribe(BaseApplication.getInstance(), Constants.TOPIC_FOR_NEWLIVE + info.getChatGroupId());
                //取消订阅直播完成消息
                MqttService.actionUnSubcribe(BaseApplication.getInstance(), Constants.TOPIC_FOR_LIVEDONE);
            }
        });
    }

    /**
     * function：呼叫监听 || 绑定Mqtt监听
     **/
    public static void bindSgPttMqtt(Activity activity, String pttNumber) {
        // With the default prefix and pttNumber 1001, the topic is
        // /mqtt/zhihuianbao/Inercom/Speak/PttNumber/1001. unbindSgPttMtt needs the same number to
        // remove it.
        activity.runOnUiThread(() -> MqttService.actionSubcribe(BaseApplication.getInstance(), Constants.INERCOM_SPEAK + pttNumber));
    }

    /**
     * function：呼叫监听 || 取消Mqtt监听
     **/
    public static void unbindSgPttMtt(Activity activity, String pttNumber) {
        activity.runOnUiThread(() -> MqttService.actionUnSubcribe(BaseApplication.getInstance(), Constants.INERCOM_SPEAK + pttNumber));
    }

    /**
     * function：获取指令tab红点数量
     **/
    public static int getAllUnReadMessageCount() {
        // The total is reset first and then summed; counts 2, 0 and 5 give 7. An exception partway
        // through is swallowed, and the sum reached so far is returned.
        MESSAGE_TAB_COUNT = 0;
        try {
            for (ChatInfo info : listZaiQingInfos) {
                MESSAGE_TAB_COUNT += info.getUnRedMessageCount();
            }
        } catch (Exception e) {

        }
        return MESSAGE_TAB_COUNT;
    }

    /**
     * listPttInfos, mainChatInfo and the flags are left untouched. The instance stays, so the
     * settings can still be read and saved when the user signs in again in the same process.
     */
    public static void destroy() {
        // The lists are cleared in place, so references held elsewhere also see them empty.
        listGeoIfos.clear();
        MQTT_TOPIC.delete(0, MQTT_TOPIC.length());
        listZaiQingInfos.clear();
    }
}
