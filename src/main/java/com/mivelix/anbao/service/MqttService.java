/*
 * Keeps one MQTT client connection alive inside an Android service and turns incoming MQTT
 * messages into broadcasts and notifications for the rest of the app. Callers send start intents,
 * often through the static action helpers, and onStartCommand dispatches them to start, stop,
 * publish, subscribe, keep-alive or reconnect. All connect and teardown work is posted to a single
 * background handler thread. The inner MqttConnection owns the client and receives its callbacks,
 * and messageArrived routes each payload by topic substring. AlarmManager pending intents drive
 * the one-minute keep-alive and the backed-off reconnect. The in-memory mStarted flag and the
 * persisted PREF_STARTED flag together decide whether a reconnect or a crash restart should
 * connect again.
 */
package com.mivelix.anbao.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mivelix.anbao.R;
import com.mivelix.anbao.base.BaseApplication;
import com.mivelix.anbao.data.Constants;
import com.mivelix.anbao.data.SysInfo;
import com.mivelix.anbao.data.UrlContent;
import com.mivelix.anbao.model.AudioMessageBody;
import com.mivelix.anbao.model.ChatInfo;
import com.mivelix.anbao.model.ImageMessageBody;
import com.mivelix.anbao.model.LocationMessageBody;
import com.mivelix.anbao.model.TextMessageBody;
import com.mivelix.anbao.model.UserInfo;
import com.mivelix.anbao.model.XFContact;
import com.mivelix.anbao.model.XFMessage;
import com.mivelix.anbao.notification.XFNotificationManager;
import com.mivelix.anbao.utils.DateUtils;
import com.mivelix.anbao.utils.Util;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttPersistenceException;
import org.eclipse.paho.client.mqttv3.MqttSecurityException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.eclipse.paho.client.mqttv3.persist.MqttDefaultFilePersistence;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * State is split between mStarted, held in memory, and PREF_STARTED, held in preferences.
 * setStarted writes both, while onFailure and the connectivity receiver change only mStarted, so
 * the two can differ until the next setStarted.
 */
public class MqttService extends Service {
    /**
     * sendKeepAlive throws this when isConnected() reports no live connection. keepAlive answers
     * it with reconnectIfNecessary instead of the full stop-and-reschedule that other MQTT errors
     * get.
     */
    private class MqttConnectivityException extends Exception {
        private static final long serialVersionUID = -7385866796799469420L;
    }

    /**
     * Owns the MqttAndroidClient and receives its callbacks. The service drops the whole object,
     * by setting mqConnection to null, when the network goes away or stop() finishes, and creates
     * a new one from the same MqttOptions, so the topic list carries over.
     */
    private class MqttConnection implements MqttCallback {

        private static final String DEBUG_TAG = "Mqtt.MqttConnection";
        /**
         * connect() replaces it on every call, and connectionLost and stop() set it to null, so
         * every use checks for null first.
         */
        private MqttAndroidClient mClient;
        /**
         * Holds the same instance the service keeps as mqOptions, so SubscribedTopicList changes
         * made through subscribe or unsubscribe are seen by every later connection.
         */
        private MqttOptions mOption;

        private MemoryPersistence mMemStore = new MemoryPersistence();
        /**
         * File persistence under the app cache directory. Because the constructor always creates
         * it, connect() hands it to each new client.
         */
        private MqttDefaultFilePersistence mDataStore;
        /** Set while a connect is on its way, so that no second connection starts beside it. */
        private boolean mConnecting;

        /**
         * A null option is refused at once, because connect() and every callback read mOption
         * without checking it.
         */
        public MqttConnection(MqttOptions option) {

            if (option == null) {
                throw new IllegalArgumentException();
            }

            mOption = option;

            // getCacheDir resolves against the enclosing service, so the persistence files live in
            // the app's own cache directory.
            String tmpDir = getCacheDir().getAbsolutePath();
            mDataStore = new MqttDefaultFilePersistence(tmpDir);

            Log.i(DEBUG_TAG, "MqttConnection constructor completed successfully!");
        }

        /**
         * Reports the client's own view of the link. It is false before the first connect()
         * creates a client and after connectionLost clears it.
         */
        public boolean isConnected() {
            if (mClient != null) {
                return mClient.isConnected();
            }
            return false;
        }

        /**
         * Closes the link only when a connected client exists; otherwise it just logs, so calling
         * it twice does nothing. The MqttException from the client reaches the caller.
         */
        public void disconnect() throws MqttException {
            if (mClient != null && mClient.isConnected()) {
                mClient.disconnect();
                Log.d(DEBUG_TAG, "disconnect()");
            } else {
                Log.w(DEBUG_TAG, "Attempting disconnect() when not connected");
            }
        }



        @Override
        public void connectionLost(Throwable cause) {
            // The keep-alive alarm is cancelled first. Otherwise its next tick would find no
            // connection and call start() beside the reconnect below.
            stopKeepAlives();

            // Dropping the client makes isConnected() false, which is what lets
            // reconnectIfNecessary call connect() again when mStarted is true.
            mClient = null;

            // With no network nothing is scheduled here. mConnectivityReceiver calls
            // reconnectIfNecessary once connectivity returns.
            if (isNetworkAvailable()) {
                reconnectIfNecessary();
                Log.w(DEBUG_TAG, "connection lost and reconnected!");
            } else {
                Log.w(DEBUG_TAG, "connection lost and netowrk is not available!");
            }
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
            Log.i(DEBUG_TAG, "message deliveryCompleted");
        }

        /**
         * Forwards the raw payload to app receivers as the online-user list whenever the topic
         * falls under the GPS subscription.
         */
        private void getOnlineUsers(String topic, String payload) {
            // The '#' wildcard is removed from the subscription filter so that this plain
            // substring test matches the concrete topics under it.
            if (topic.contains(Constants.TOPIC_FOR_GPS.replace("#", ""))) {

                Intent intent = new Intent();
                intent.setAction("com.huebang.onlineusers");
                intent.putExtra("onlineUsers", payload);
                sendAppBroadcast(intent);
            }
        }

        private void getOnlineGaojing(String topic, String payload) {
            // Forwards the payload unchanged as an alarm broadcast for any topic containing the
            // alarm topic constant.
            if (topic.contains(Constants.TOPIC_FOR_GAOJING)) {
                Intent intent = new Intent();
                intent.setAction("com.huebang.gaojing");
                intent.putExtra("gaojing", payload);
                sendAppBroadcast(intent);
            }
        }


        private void getAnyNotice(String topic, String payload) {
            // Forwards a broadcast notice to the app unless the payload text contains the current
            // user's id, which marks it as the user's own.
            if (topic.contains(Constants.TOPIC_FOR_ANY)) {
                // Without a stored user no notice is this user's own.
                UserInfo me = BaseApplication.getInstance().getUserInfo();
                // For example, with user id "u7" a payload holding "u7" anywhere is dropped, and
                // one without it is forwarded. A missing user or id always forwards.
                if (me == null || me.getUserId() == null || !payload.contains(me.getUserId())) {
                    Intent intent = new Intent();
                    intent.setAction("com.huebang.notice");
                    intent.putExtra("notice", payload);
                    sendAppBroadcast(intent);
                }
            }
        }

        private void getLoginKick(String topic, String payload) {
            // Sends a bare login broadcast with no extras. The receiver learns only that the kick
            // topic fired.
            if (topic.contains(Constants.TOPIC_LOGIN_KICK)) {
                Intent intent = new Intent();
                intent.setAction("com.huebang.login");
                sendAppBroadcast(intent);
            }
        }


        /**
         * The four get* checks run for every message. After them, only the first matching branch
         * of the chain runs, and since every test uses contains, a topic matching two constants
         * goes to the earlier branch.
         */
        @Override
        public void messageArrived(String topic, MqttMessage message) {
            // The payload bytes are decoded with the platform default charset, and every branch
            // below parses this string.
            String payload = new String(message.getPayload());
            // Every message, whatever its topic, first goes out on the local broadcast. The topic
            // key carries a text made of the receive timestamp followed by the topic, and the
            // message key carries the payload.
            Intent boradcastIntent = new Intent(MIVELIX_MQTT_BROADCAST_NAME);
            String toastMessage = "Recevied message @ " + new Timestamp((new Date()).getTime())
                    .toString() + topic;
            boradcastIntent.putExtra(EBANG_MQTT_TOPIC_KEY, toastMessage);
            boradcastIntent.putExtra(EBANG_MQTT_MESSAGE_KEY, payload);
            localBroadcast.sendBroadcast(boradcastIntent);


            Log.i(DEBUG_TAG, "messageArrived: " + topic + " ---- " + payload);

            // These checks sit outside the if/else chain, so a topic can trigger one of them and a
            // chain branch as well.
            getOnlineUsers(topic, payload);
            getOnlineGaojing(topic, payload);
            getAnyNotice(topic, payload);
            getLoginKick(topic, payload);
            // The frequency, photo and intercom branches forward the payload untouched; the last
            // two use ordered broadcasts, so receivers get it one after another.
            if (topic.contains(Constants.TOPIC_CHECK_FREQUENCY)) {
                Intent intent1 = new Intent();
                intent1.setAction("com.huebang.check");
                intent1.putExtra("Frequency", payload);
                sendAppBroadcast(intent1);
            } else if (topic.contains(Constants.PHOTOTRAN)) {
                Intent intent1 = new Intent();
                intent1.setAction("com.mivelix.action.phototran");
                intent1.putExtra("com.mivelix.action.phototran", payload);
                sendOrderedAppBroadcast(intent1);
            } else if (topic.contains(Constants.INERCOM_SPEAK)) {
                Intent intent1 = new Intent();
                intent1.setAction("com.huebang.duplex.speak");
                intent1.putExtra("com.huebang.duplex.speak", payload);
                sendOrderedAppBroadcast(intent1);
            } else if (BaseApplication.getInstance().getUserInfo() != null
                    && topic.contains(Constants.TOPIC_CAMCTRL + BaseApplication.getInstance()
                    .getUserInfo().getUserName())) {
                // This branch is reached only for camera-control topics ending in the current
                // user's name. START_VIDEO is forwarded only while listZaiQingInfos has at least
                // one entry, and STOP_VIDEO is always forwarded.
                if (payload.contains("START_VIDEO")) {
                    if (SysInfo.listZaiQingInfos.iterator().hasNext()) {
                        Intent intent1 = new Intent();
                        intent1.setAction("com.mivelix.action.camctrl");
                        intent1.putExtra("action", payload);
                        sendAppBroadcast(intent1);
                    }
                } else if (payload.contains("STOP_VIDEO")) {
                    Intent intent1 = new Intent();
                    intent1.setAction("com.mivelix.action.camctrl");
                    intent1.putExtra("action", payload);
                    sendAppBroadcast(intent1);
                }
            } else if (topic.contains(Constants.TOPIC_PTT_MSG_PREFIX)) {
                // PTT payloads go out as a package broadcast under the data_mqtt extra, with no
                // parsing.
                Intent intent1 = new Intent("com.mivelix.action.ptt");
                intent1.putExtra("data_mqtt", payload);
                sendAppBroadcast(intent1);
            } else if (topic.contains(Constants.PUBLISH_REALTIME_GPSPOINTS)) {
                // Real-time GPS points go through the in-process local broadcast, not a system
                // broadcast, so only receivers registered with LocalBroadcastManager get them.
                Intent rPointsIntent = new Intent("android.intent.action.MQTTGpspointsReceiver");
                rPointsIntent.putExtra("msg", payload);
                localBroadcast.sendBroadcast(rPointsIntent);
            } else if (topic.contains(Constants.TOPIC_NEW_FIRE_EVENT)) {
                // A fire-event notification with a fixed title is raised only when a user with a
                // non-empty id is stored.
                if (BaseApplication.getInstance().getUserInfo() != null
                        && BaseApplication.getInstance().getUserInfo().getUserId() != null
                        && !BaseApplication.getInstance().getUserInfo().getUserId().equals("")) {
                    XFNotificationManager.getInstance(getApplicationContext()).createFireEventNofification(getApplicationContext(),"新的接警");
                }
            } else if (topic.contains(Constants.TOPIC_NOTIFY)) {

                // The payload must be a JSON object whose "Type" is one of the three movement
                // kinds; its "Content" becomes the notification text. Bad JSON, missing keys or a
                // null user all end silently in the catch below.
                try {
                    JSONObject obj = new JSONObject(payload);
                    if (BaseApplication.getInstance().getUserInfo().getUserId() != null
                            && (!BaseApplication.getInstance().getUserInfo().getUserId().equals(""))
                            && obj.getString("Type").equals("PersonnelMovementNotify")) {

                        XFNotificationManager.getInstance(getApplicationContext()).createNotifyNofification(getApplicationContext(), obj.getString("Content"));
                    } else if (BaseApplication.getInstance().getUserInfo().getUserId() != null
                            && !BaseApplication.getInstance().getUserInfo().getUserId().equals("")
                            && (obj.getString("Type").equals("VehicleMovementNotify") || obj.getString("Type").equals("CarMovementNotify"))) {
                        XFNotificationManager.getInstance(getApplicationContext()).createNotifyNofification(getApplicationContext(), obj.getString("Content"));
                    }
                } catch (Exception E) {

                }
            } else if (topic.contains(Constants.TOPIC_FOR_ONE)) {
                // Direct messages carry a JSON object whose "type" selects case_join, case_level
                // or message. Any parse failure or missing key falls into the empty catch at the
                // end.
                try {
                    JSONObject obj = new JSONObject(payload);
                    if (obj.getString("type").equals("case_join")) {
                        // A joined case is new only if no known ChatInfo has the same ChatGroupId.
                        // For example, when the list already holds "g1" and data.ChatGroupId is
                        // "g1", no notification or refresh is sent.
                        boolean isNew = true;
                        for (ChatInfo info : SysInfo.listZaiQingInfos) {
                            if (info.getChatGroupId()
                                    .equals(obj.getJSONObject("data").getString("ChatGroupId"))) {
                                isNew = false;
                                break;
                            }
                        }
                        if (isNew) {
                            XFNotificationManager.getInstance(getApplicationContext())
                                    .createFireEventNofification(getApplicationContext(),
                                            getString(R.string.app_name));
                            Intent intent1 = new Intent();
                            intent1.setAction("com.mivelix.refresh_main_ui");
                            intent1.putExtra("type", "com.mivelix.newtask");
                            sendAppBroadcast(intent1);
                        }
                    } else if (obj.getString("type").equals("case_level")) {
                        // The ringtone plays only when the SysInfo hint flag is set, but the
                        // refresh broadcast below is sent either way.
                        if (SysInfo.isJingqingHint) {
                            Util.ringtonePlay(getApplicationContext());
                        }
                        Intent intent1 = new Intent();
                        intent1.setAction("com.mivelix.refresh_main_ui");
                        intent1.putExtra("type", "com.mivelix.newtask");
                        String name = getString(R.string.app_name);
                        intent1.putExtra("com.mivelix.taskdone", name);
                        sendAppBroadcast(intent1);
                    } else if (obj.getString("type").equals("message")) {
                        // "data" holds a JSON array as a string, and only its first element is
                        // read. An empty array throws and the message is dropped.
                        JSONArray array = new JSONArray(obj.getString("data"));
                        JSONObject obm = array.getJSONObject(0);
                        // Messages created by the current user are ignored, so the user's own
                        // echoes are never shown as received.
                        if (obm.getString("CreatedBy")
                                .equals(BaseApplication.getInstance().getUserInfo()
                                        .getUserName())) {
                            return;
                        }
                        // Only MsgType "U" is handled as a personal chat here; any other type ends
                        // processing.
                        if (!obm.getString("MsgType").equals("U")) {
                            return;
                        }
                        // A VIDEO message only raises a notification titled with SenderOrg and
                        // SenderName joined by a dash, such as "org-sender", and is never
                        // broadcast.
                        if (obm.getString("ContentType").equals("VIDEO")) {
                            String vid = obm.getString("SenderOrg") + "-" + obm.getString(
                                    "SenderName");
                            XFNotificationManager.getInstance(getApplicationContext())
                                    .createVideoNofification(getApplicationContext(), vid);
                            return;
                        } else if (obm.getString("ContentType").equals("Z")) {
                            return;
                        }

                        // The message is always marked as received, with the sender's id as the
                        // topic id, so the chat screen files it under that sender.
                        Intent intent1 = new Intent();
                        intent1.setAction("com.mivelix.newmessage.personage");
                        XFMessage mMessage1 = new XFMessage();
                        mMessage1.setDirect(XFMessage.Direct.RECEIVE);

                        mMessage1.setChatType(XFMessage.ChatType.PersonageChat);
                        mMessage1.setCreatedTime(obm.getString("CreatedTime"));
                        mMessage1.setTopicId(obm.getString("SenderId"));
                        XFContact contact1 = new XFContact();

                        contact1.setUsername(obm.getString("CreatedBy"));
                        contact1.setNick(obm.getString("SenderName"));
                        // The optional sender fields fall back to an empty string when missing, so
                        // only CreatedBy, SenderName, CreatedTime and SenderId are required.
                        try {
                            contact1.setUserPhone(obm.getString("SenderPhone"));
                        } catch (Exception e) {
                            contact1.setUserPhone("");
                        }
                        try {
                            contact1.setIcon(obm.getString("SenderIcon"));
                        } catch (Exception e) {
                            contact1.setIcon("");
                        }
                        try {
                            contact1.setJgjc(obm.getString("SenderOrg"));
                        } catch (Exception e) {
                            contact1.setJgjc("");
                        }
                        try {
                            contact1.setTitle(obm.getString("Title"));
                        } catch (Exception e) {
                            contact1.setTitle("");
                        }
                        mMessage1.setFrom(contact1);
                        // The content type picks the body: TEXT and S become text; PIC and the
                        // document and file types share the image body with FileUrl; GPS becomes a
                        // location; AUDIO becomes voice. Any other type is still broadcast, with
                        // no type or body set.
                        if (obm.getString("ContentType")
                                .equals("TEXT") || obm.getString("ContentType").equals("S")) {
                            TextMessageBody txtBody1 = new TextMessageBody(obm.getString("MsgContent"));
                            mMessage1.setType(XFMessage.Type.TXT);
                            mMessage1.setMessageBody(txtBody1);
                        } else if (obm.getString("ContentType")
                                .equals("PIC") || obm.getString("ContentType")
                                .equals("WORD") || obm.getString("ContentType")
                                .equals("PPT") || obm.getString("ContentType")
                                .equals("EXCEL") || obm.getString("ContentType")
                                .equals("TXT") || obm.getString("ContentType")
                                .equals("PDF") || obm.getString("ContentType").equals("FILE")) {
                            ImageMessageBody imgBody = new ImageMessageBody();
                            mMessage1.setType(XFMessage.Type.IMAGE);
                            imgBody.setImageUrl(obm.getString("FileUrl"));
                            mMessage1.setMessageBody(imgBody);
                        } else if (obm.getString("ContentType").equals("GPS")) {
                            LocationMessageBody locBody = new LocationMessageBody();
                            mMessage1.setType(XFMessage.Type.LOCATION);
                            // The location body takes the BaiduLat, BaiduLng and SenderAddress
                            // keys, and any of them missing drops the whole message.
                            locBody.setLat(obm.getString("BaiduLat"));
                            locBody.setLon(obm.getString("BaiduLng"));
                            locBody.setAddress(obm.getString("SenderAddress"));
                            mMessage1.setMessageBody(locBody);
                        } else if (obm.getString("ContentType").equals("AUDIO")) {
                            AudioMessageBody audioBody = new AudioMessageBody();
                            try {
                                audioBody.setUrl(
                                        obm.getString("FileUrl") == null ? "" : obm.getString(
                                                "FileUrl"));
                            } catch (Exception e) {
                                audioBody.setUrl("");
                            }
                            try {
                                // A missing duration falls back to an empty string in this branch,
                                // while the group branch below uses "0".
                                audioBody.setSeconds(obm.getString("Duartion") == null ? "0" : obm
                                        .getString("Duartion"));
                            } catch (Exception e) {
                                audioBody.setSeconds("");
                            }
                            mMessage1.setType(XFMessage.Type.VOICE);
                            mMessage1.setMessageBody(audioBody);
                        }
                        intent1.putExtra("data_mqtt", mMessage1);
                        // The built XFMessage travels as the data_mqtt extra of an ordered
                        // broadcast, so receivers get it one at a time in priority order.
                        sendOrderedAppBroadcast(intent1);
                    }
                } catch (Exception e) {

                }
            } else if (topic.contains(Constants.TOPIC_FOR_NEWLIVE)) {
                // A new live stream first triggers a plain UI refresh, and then, if the payload
                // parses, a chat entry announcing the video.
                Intent intent1 = new Intent();
                intent1.setAction("com.mivelix.refresh_main_ui");
                intent1.putExtra("type", "com.mivelix.refresh_main_ui");
                sendAppBroadcast(intent1);
                try {
                    JSONObject obje = new JSONObject(payload);
                    Intent intent2 = new Intent();
                    intent2.setAction("com.mivelix.newmessage");
                    XFMessage mMessage = new XFMessage();
                    // A stream started by the current user is marked as sent, and one from anyone
                    // else as received. A null stored user throws, so only the refresh goes out.
                    if (obje.getString("CreatedBy").equals(BaseApplication.getInstance()
                            .getUserInfo().getUserName())) {
                        mMessage.setDirect(XFMessage.Direct.SEND);
                    } else {
                        mMessage.setDirect(XFMessage.Direct.RECEIVE);
                    }
                    mMessage.setCreatedTime(obje.getString("CreatedTime"));
                    mMessage.setTopicId(obje.getString("TopicId"));
                    XFContact contact = new XFContact();
                    contact.setUsername(obje.getString("UserName"));
                    contact.setNick(obje.getString("SenderName"));
                    try {
                        contact.setUserPhone(obje.getString("SenderPhone"));
                    } catch (Exception e) {
                        contact.setUserPhone("");
                    }
                    try {
                        contact.setIcon(obje.getString("SenderIcon"));
                    } catch (Exception e) {
                        contact.setIcon("");
                    }
                    try {
                        contact.setJgjc(obje.getString("SenderOrg"));
                    } catch (Exception e) {
                        contact.setJgjc("");
                    }
                    mMessage.setFrom(contact);
                    TextMessageBody txtBody = new TextMessageBody("发布了新的视频直播");
                    // The attribute map marks the entry as video, and the concatenation with ""
                    // stores FileUrl as a string under videoUrl.
                    HashMap hashMap = new HashMap();
                    hashMap.put("is_video",true);
                    hashMap.put("videoUrl",""+obje.getString("FileUrl"));
                    mMessage.setAttributes(hashMap);
                    mMessage.setType(XFMessage.Type.TXT);
                    mMessage.setMessageBody(txtBody);
                    intent2.putExtra("data_mqtt", mMessage);
                    sendOrderedAppBroadcast(intent2);
                } catch (Exception E) {

                }
            } else if (topic.contains(Constants.TOPIC_FOR_LIVEDONE)) {
                // A finished live stream only asks the main UI to refresh and carries no payload.
                Intent intent1 = new Intent();
                intent1.setAction("com.mivelix.refresh_main_ui");
                intent1.putExtra("type", "com.mivelix.refresh_main_ui");
                sendAppBroadcast(intent1);
            } else {
                // Every other topic is handled as a group chat message whose payload is a single
                // JSON object. Exceptions are printed, and the message is dropped.
                try {
                    JSONObject obj = new JSONObject(payload);
                    // The own-message and VIDEO checks run before the MsgType test, so a VIDEO
                    // from another user raises a notification whatever its MsgType.
                    if (obj.getString("CreatedBy").equals(BaseApplication.getInstance().getUserInfo()
                            .getUserName())) {
                        return;
                    }
                    if (obj.getString("ContentType").equals("VIDEO")) {
                        String vid = obj.getString("SenderOrg") + "-" + obj.getString("SenderName");
                        XFNotificationManager.getInstance(getApplicationContext())
                                .createVideoNofification(getApplicationContext(), vid);
                        return;
                    } else if (obj.getString("ContentType").equals("Z")) {
                        return;
                    }
                    Intent intent1 = new Intent();
                    // The action follows the topic. When neither group constant matches, the
                    // intent keeps no action and is still sent, limited to this package.
                    if (topic.contains(Constants.TOPIC_FOR_GROUP)) {
                        intent1.setAction("com.mivelix.newmessage");
                    } else if (topic.contains(Constants.TOPIC_ZY_GROUP)) {
                        intent1.setAction("com.mivelix.zy.message");
                    }

                    XFMessage mMessage1 = new XFMessage();
                    mMessage1.setDirect(XFMessage.Direct.RECEIVE);

                    // Only MsgType "G" continues, and anything else is dropped after the intent
                    // was built.
                    if (!obj.getString("MsgType").equals("G")) {
                        return;
                    }
                    mMessage1.setChatType(XFMessage.ChatType.GroupChat);
                    // CreatedTime is parsed and reformatted through DateUtils, unlike the personal
                    // branch, which stores the raw string.
                    mMessage1.setCreatedTime(DateUtils.getNormalTime(DateUtils.getStringToDate(
                            obj.getString("CreatedTime"))));
                    mMessage1.setTopicId(obj.getString("TopicId"));
                    XFContact contact1 = new XFContact();
                    contact1.setUsername(obj.getString("CreatedBy"));
                    contact1.setEid(obj.getString("SenderId"));
                    try {
                        contact1.setNick(obj.getString("SenderName"));
                    } catch (Exception e) {
                        contact1.setNick("");
                    }
                    try {
                        contact1.setIcon(obj.getString("SenderIcon"));
                    } catch (Exception e) {
                        contact1.setIcon("");
                    }
                    try {
                        contact1.setJgjc(obj.getString("SenderOrg"));
                    } catch (Exception e) {
                        contact1.setJgjc("");
                    }
                    try {
                        contact1.setTitle(obj.getString("Title"));
                    } catch (Exception e) {
                        contact1.setTitle("");
                    }
                    mMessage1.setFrom(contact1);
                    try {
                        // MessageId is optional and falls back to an empty string.
                        mMessage1.setMessageId(
                                obj.getString("MessageId") == null ? "" : obj.getString(
                                        "MessageId"));
                    } catch (Exception e) {
                        mMessage1.setMessageId("");
                    }
                    if (obj.getString("ContentType").equals("TEXT")
                            || obj.getString("ContentType").equals("S")) {
                        TextMessageBody txtBody1 = new TextMessageBody(obj.getString("MsgContent"));
                        mMessage1.setType(XFMessage.Type.TXT);
                        mMessage1.setMessageBody(txtBody1);
                    } else if (obj.getString("ContentType").equals("PIC") || obj.getString(
                            "ContentType").equals("WORD") || obj.getString("ContentType").equals(
                            "PPT") || obj.getString("ContentType").equals("EXCEL") || obj
                            .getString(
                            "ContentType").equals("TXT") || obj.getString("ContentType").equals(
                            "PDF") || obj.getString("ContentType").equals("FILE")) {
                        ImageMessageBody imgBody = new ImageMessageBody();
                        mMessage1.setType(XFMessage.Type.IMAGE);
                        imgBody.setImageUrl(obj.getString("FileUrl"));
                        mMessage1.setMessageBody(imgBody);
                    } else if (obj.getString("ContentType").equals("GPS")) {
                        LocationMessageBody locBody = new LocationMessageBody();
                        mMessage1.setType(XFMessage.Type.LOCATION);
                        locBody.setLat(obj.getString("BaiduLat"));
                        locBody.setLon(obj.getString("BaiduLng"));
                        locBody.setAddress(obj.getString("SenderAddress"));
                        mMessage1.setMessageBody(locBody);
                    } else if (obj.getString("ContentType").equals("AUDIO")) {
                        AudioMessageBody audioBody = new AudioMessageBody();
                        try {
                            audioBody.setUrl(
                                    obj.getString("FileUrl") == null ? "" : obj.getString(
                                            "FileUrl"));
                        } catch (Exception e) {
                            audioBody.setUrl("");
                        }
                        try {
                            // The duration key is read under the name "Duartion"; a missing value
                            // gives "0".
                            audioBody.setSeconds(obj.getString("Duartion") == null ? "0" : obj
                                    .getString("Duartion"));
                        } catch (Exception e) {
                            audioBody.setSeconds("0");
                        }
                        mMessage1.setType(XFMessage.Type.VOICE);
                        mMessage1.setMessageBody(audioBody);
                    }
                    intent1.putExtra("data_mqtt", mMessage1);
                    sendOrderedAppBroadcast(intent1);
                } catch (Exception E) {
                    E.printStackTrace();
                }


            }
        }

        /**
         * It is synchronized and guarded by mConnecting, so only one attempt is in flight. The
         * real connect runs later on the handler thread, and this method returns before it ends.
         */
        private synchronized void connect() {
            if (mConnecting) {
                return;
            }
            try {
                // The shared topic text is emptied so that onSuccess can rebuild it from the
                // subscribed list. Any failure replaces it with a fresh builder.
                if (SysInfo.MQTT_TOPIC != null) {
                    SysInfo.MQTT_TOPIC.delete(0, SysInfo.MQTT_TOPIC.length());
                }
            } catch (Exception e) {
                SysInfo.MQTT_TOPIC = new StringBuilder();
            }
            String url = null;
            try {

                // The server address is re-read from UrlContent on every attempt, so a change
                // there takes effect on the next reconnect.
                mOption.ServerIp = UrlContent.MQTT_PUSH_URL;

                url = String.format(Locale.US, "tcp://%s:%d", mOption.ServerIp, mOption.Port);
                Log.i(DEBUG_TAG, "Connecting with URL: " + url);
            } catch (Exception e) {
            }

            // Without a stored device id the method only logs. No client is created, mConnecting
            // stays false and no retry is scheduled.
            String deviceID = mPrefs.getString(PREF_DEVICE_ID, null);

            if (deviceID == null) {
                Log.e(DEBUG_TAG, "deviceId not defined!");
            } else {
                try {
                    // Each attempt gets a new client id, for example "abc-1000" for device "abc"
                    // at 1000 ms, so the broker never sees two live clients with the same id.
                    String clientId = deviceID + "-" + System.currentTimeMillis();
                    if (mDataStore != null) {
                        Log.i(DEBUG_TAG, "Connecting with DataStore");
                        mClient = new MqttAndroidClient(
                                BaseApplication.getInstance(), url, clientId, mDataStore);
                    } else {
                        Log.i(DEBUG_TAG, "Connecting with MemStore");
                        mClient = new MqttAndroidClient(
                                BaseApplication.getInstance(), url, clientId, mMemStore);
                    }

                } catch (Exception e) {
                    Log.e(DEBUG_TAG, e.getMessage(), e);
                }

                // The flag is set before posting, so any connect() call made while the attempt is
                // pending returns at the guard. onSuccess, onFailure and the catch below each
                // clear it.
                mConnecting = true;
                // The blocking client setup runs on the service's HandlerThread, not on the
                // caller's thread.
                mConnHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            // The connection options come from MqttOptions. The listener below
                            // reports the result of this one attempt.
                            mClient.connect(mOption.ConnectionOption, null, new IMqttActionListener() {

                                @Override
                                public void onSuccess(IMqttToken asyncActionToken) {
                                    // Success persists PREF_STARTED, so a restart of the process
                                    // reconnects through handleCrashedService.
                                    mConnecting = false;
                                    setStarted(true);
                                    try {
                                        // Every non-empty topic in the list is subscribed again at
                                        // QoS 2, because each connect uses a new client id. The
                                        // default list from onCreate is just "hello".
                                        for (int i = 0; i < mOption.SubscribedTopicList.size(); i++) {
                                            String subscribedTopic = mOption.SubscribedTopicList
                                                    .get(i);
                                            if (subscribedTopic != null && !subscribedTopic.isEmpty()) {
                                                mClient.subscribe(subscribedTopic, 2);
                                                Log.i(DEBUG_TAG,
                                                        "connected to server and subscribed: "
                                                                + subscribedTopic);
                                                try {
                                                    // SysInfo.MQTT_TOPIC keeps the active topics as
                                                    // newline-ended lines; a topic already present in
                                                    // the text is not added again.
                                                    if (!SysInfo.MQTT_TOPIC.toString()
                                                            .contains(subscribedTopic)) {
                                                        SysInfo.MQTT_TOPIC
                                                                .append(subscribedTopic + "\n");
                                                    }

                                                } catch (Exception e) {

                                                }
                                            }
                                        }
                                        String pubTopic = UrlContent.MQTT_PREFIX + UrlContent.KEEP_ALIVE_TOPIC;
                                        // String.format with no arguments gives back the joined
                                        // prefix and topic, which sendKeepAlive later publishes
                                        // to.
                                        mKeepAliveTopic = String.format(Locale.US, pubTopic);
                                    } catch (Exception e) {
                                    }


                                    Timestamp timestamp = new Timestamp((new Date()).getTime());
                                    String toastMessage = "Connented @" + timestamp.toString();
                                    Intent boradcastIntent = new Intent(MIVELIX_MQTT_BROADCAST_NAME);
                                    boradcastIntent.putExtra(EBANG_MQTT_MESSAGE_KEY, toastMessage);
                                    localBroadcast.sendBroadcast(boradcastIntent);
                                    // The repeating alarm is created only when none exists, so
                                    // reconnects never stack a second keep-alive schedule.
                                    if (!hasScheduledKeepAlives()) {
                                        startKeepAlives();
                                    }

                                    Log.i(DEBUG_TAG, "Successfully connected and subscribed starting " +
                                            "keep alives");
                                }

                                @Override
                                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                                    mConnecting = false;
                                    // Still started: the scheduled ACTION_RECONNECT retries.
                                    mStarted = true;
                                    // The retry is scheduled only with a network present. Without
                                    // one, mConnectivityReceiver starts the next attempt.
                                    if (isNetworkAvailable()) {
                                        scheduleReconnect(mStartTime);
                                    }
                                    Log.e(DEBUG_TAG, "failed to get connection when trying " +
                                            "connect and scheduled reconnect!");
                                }

                            });
                            // The callback is set right after the connect call is made, so
                            // connectionLost and messageArrived reach this object.
                            mClient.setCallback(MqttConnection.this);
                        } catch (Exception e) {
                            // A failure before or during the call, such as a null client, clears
                            // the in-flight flag so that the scheduled retry can call connect
                            // again.
                            mConnecting = false;
                            Log.e(DEBUG_TAG, "mClient mqtt try catch error", e);
                            if (isNetworkAvailable()) {
                                scheduleReconnect(mStartTime);
                            }
                        }
                    }
                });
            }
        }

        /**
         * Publishes at QoS 2 and returns true once the client accepts the message, not once it is
         * delivered; deliveryComplete only logs.
         */
        public boolean publish(String topic, String message) {
            if (mClient != null) {
                // The text is encoded with the platform default charset. A null message throws
                // before the try and reaches the caller.
                MqttMessage pubMessage = new MqttMessage(message.getBytes());
                pubMessage.setQos(2);
                try {
                    mqConnection.mClient.publish(topic, pubMessage);

                    Log.i(DEBUG_TAG, "published message: " + topic + pubMessage);
                    return true;
                } catch (MqttPersistenceException e) {
                    Log.e(DEBUG_TAG, e.getMessage(), e);
                } catch (MqttException e) {

                    Log.e(DEBUG_TAG, e.getMessage(), e);
                } catch (Exception e) {

                }
            }
            Log.w(DEBUG_TAG, "message publish failed");
            return false;

        }

        /**
         * Works only on a live connection. It records the topic in the shared list without
         * duplicates, so later reconnects subscribe to it again, and then subscribes at QoS 2.
         */
        public boolean subscribe(String topicName) {
            if (mClient != null && mClient.isConnected()) {
                try {
                    if (!mOption.SubscribedTopicList.contains(topicName)) {
                        mOption.SubscribedTopicList.add(topicName);
                    }
                    mClient.subscribe(topicName, 2);

                    try {
                        if (!(SysInfo.MQTT_TOPIC.toString().contains(topicName))) {
                            SysInfo.MQTT_TOPIC
                                    .append(topicName + "\n");
                        }

                    } catch (Exception e) {

                    }
                    Log.i(DEBUG_TAG, "subscribed on topic: " + topicName);
                    return true;
                } catch (MqttSecurityException e) {
                    Log.e(DEBUG_TAG, e.getMessage(), e);
                } catch (MqttException e) {
                    Log.e(DEBUG_TAG, e.getMessage(), e);
                }
            }
            Log.w(DEBUG_TAG, "failed on subscribing on topic: " + topicName);
            return false;
        }

        /**
         * Works only on a live connection. It removes the topic from the shared list, so
         * reconnects no longer subscribe to it, and then unsubscribes at the broker.
         */
        public boolean unsubscribe(String topicName) {
            if (mClient != null && mClient.isConnected()) {
                try {
                    if (mOption.SubscribedTopicList.contains(topicName)) {
                        mOption.SubscribedTopicList.remove(topicName);
                    }
                    mClient.unsubscribe(topicName);
                    try {
                        // Only the exact line is removed. For example, "a\nb\n" with topic "a"
                        // becomes "b\n".
                        if ((SysInfo.MQTT_TOPIC.toString().contains(topicName + "\n"))) {

                            String string = SysInfo.MQTT_TOPIC.toString()
                                    .replace(topicName + "\n", "");
                            SysInfo.MQTT_TOPIC.setLength(0);
                            SysInfo.MQTT_TOPIC.append(string);
                        }
                    } catch (Exception e2) {

                    }
                    Log.i(DEBUG_TAG, "unsubscribed on topic: " + topicName);
                    return true;
                } catch (MqttException e) {
                    Log.e(DEBUG_TAG, e.getMessage(), e);
                }
            }
            Log.w(DEBUG_TAG, "failed on unsubscribing on topic: " + topicName);
            return false;
        }
    }

    /**
     * These action strings select the branch in onStartCommand; the static action* helpers build
     * the matching intents.
     */
    public static final String ACTION_MIVELIX_MQTT_STATUS = "ACTION_MIVELIX_MQTT_STATUS";
    public static final String ACTION_MIVELIX_MQTT_MSG_RECEIVED = "ACTION_MIVELIX_MQTT_MSG_RECEIVED";
    public static final String ACTION_MIVELIX_MQTT_MSG = "ACTION_MIVELIX_MQTT_MSG";
    public static final String ACTION_MIVELIX_MQTT_SUBSCRIBE = "ACTION_MIVELIX_MQTT_SUBSCRIBE";
    public static final String ACTION_MIVELIX_MQTT_UNSUBSCRIBE = "ACTION_MIVELIX_MQTT_UNSUBSCRIBE";
    public static final String ACTION_MIVELIX_MQTT_SEND_MSG = "ACTION_MIVELIX_MQTT_SEND_MSG";

    /**
     * These are the extra keys that carry the topic and the payload in start intents and in local
     * broadcasts.
     */
    public static final String EBANG_MQTT_BROADCAST_ACTION_KEY = "EBANG_MQTT_BROADCAST_ACTION_KEY";
    public static final String EBANG_MQTT_MESSAGE_KEY = "EBANG_MQTT_MESSAGE_KEY";
    public static final String EBANG_MQTT_TOPIC_KEY = "EBANG_MQTT_TOPIC_KEY";

    public static final String MIVELIX_MQTT_BROADCAST_NAME = "MIVELIX_MQTT_BROADCAST_NAME";

    public static final String DEBUG_TAG = "MqttService";
    public static final String ACTION_START = "MqttService.START";
    public static final String ACTION_STOP = "MqttService.STOP";
    public static final String ACTION_KEEPALIVE = "MqttService.KEEPALIVE";
    public static final String ACTION_RECONNECT = "MqttService.RECONNECT";
    public static final String ACTION_CANCEL_RECONNECT = "MqttService.CANCEL_RECONNECT";
    public static final String ACTION_STOP_KEEPALIVE = "MqttService.STOP_KEEPALIVE";
    public static final String PREF_STARTED = "isStarted";
    public static final String PREF_RETRY = "retryInterval";
    public static final String PREF_DEVICE_ID = "deviceID";
    public static final String PREF_SUBSCRIBED_LIST = "PREF_SUBSCRIBED_LIST";

    private static final String EXCEPTION_MESSAGE_NA = "exception message (null)";

    /**
     * Keep-alives fire every 60000 ms. Reconnect delays start at 60000 ms and double up to 300000
     * ms.
     */
    private static final long KEEP_ALIVE_INTERVAL = 1000 * 60;
    private static final long INITIAL_RETRY_INTERVAL = 1000 * 60;
    private static final long MAXIMUM_RETRY_INTERVAL = 1000 * 60 * 5;

    private SharedPreferences mPrefs;
    private AlarmManager mAlarmManager;
    private ConnectivityManager mConnectivityManager;
    /**
     * The topic keep-alives go to. onSuccess sets it, and sendKeepAlive fills it if it is still
     * null.
     */
    private String mKeepAliveTopic;
    /**
     * Set once in onCreate and passed as startTime to every scheduleReconnect, so the backoff
     * measures from the service's creation.
     */
    private long mStartTime;
    /**
     * True while the service means to stay connected. reconnectIfNecessary and isConnected only
     * act when it is set.
     */
    private boolean mStarted = false;

    /**
     * Runs on its own HandlerThread, so connect and teardown work queues up in order there.
     */
    private Handler mConnHandler;

    private MqttConnection mqConnection;

    private MqttOptions mqOptions;

    private static final String MQTT_THREAD_NAME = "MqttService[" + DEBUG_TAG + "]";
    /**
     * Static and set in onCreate. Every status and message echo goes through it to in-process
     * receivers.
     */
    private static LocalBroadcastManager localBroadcast;
    Timer heartTimer=null;
    @Override
    public void onCreate() {
        super.onCreate();
       Log.e("initHeartTimer","service onCreate ii="+"");
        // This timestamp is the fixed base for the reconnect backoff.
        mStartTime = System.currentTimeMillis();

        final HandlerThread thread = new HandlerThread(MQTT_THREAD_NAME);
        thread.start();

        mConnHandler = new Handler(thread.getLooper());

        // The preferences hold the started flag, the current retry interval, the device id and the
        // topic list.
        mPrefs = getSharedPreferences(DEBUG_TAG, MODE_PRIVATE);

        // Subscribed topics are stored as one colon-separated string
        String TopicsStr = mPrefs.getString(PREF_SUBSCRIBED_LIST, "hello");

        // The stored topics are split on ':'. For example, "a:b" gives ["a","b"], and with nothing
        // stored the list is just ["hello"].
        String[] topics = TopicsStr.split(":");
        List<String> sTopicList = new ArrayList<String>();
        for (String sTopic : topics) {
            sTopicList.add(sTopic);
        }
        mqOptions = new MqttOptions(sTopicList);

        mAlarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        localBroadcast = LocalBroadcastManager.getInstance(this);
        // A previous instance that recorded itself as started is restarted before the heart timer
        // starts.
        handleCrashedService();
        initHeartTimer();
    }

    private void handleCrashedService() {
        // PREF_STARTED survives process death, so true here means the last instance went away
        // without stop() clearing it.
        if (wasStarted() == true) {
            Log.w(DEBUG_TAG, "Handling crashed service...");

            // Leftover keep-alive alarms from the previous process are cancelled, so start()
            // begins with a clean schedule.
            stopKeepAlives();

            start();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, which Android passes when it recreates a sticky service, is not made
        // sticky again. onCreate has already restarted the connection if needed.
        if (intent == null) {
            return START_NOT_STICKY;
        }
        String action = intent.getAction();
        Log.i(DEBUG_TAG, "Received action of " + action);
        if (action == null) {
            Log.i(DEBUG_TAG, "Starting service with no action\n Probably from a crash");
        } else if (action.equals(ACTION_MIVELIX_MQTT_SEND_MSG)) {
            // Publishing assumes the intent has extras. The message is sent only if a connection
            // object exists and is not queued otherwise.
            String topic = intent.getExtras().getString(EBANG_MQTT_TOPIC_KEY);
            String message = intent.getExtras().getString(EBANG_MQTT_MESSAGE_KEY);

            if (mqConnection != null) {
                mqConnection.publish(topic, message);
            } else {
                Log.e(DEBUG_TAG, "attempt to publish message with mqConnection == null");
            }
        } else if (action.equals(ACTION_MIVELIX_MQTT_SUBSCRIBE)) {
            // The topic defaults to an empty string when the extra is absent.
            String topic = intent.getExtras().getString(EBANG_MQTT_TOPIC_KEY, "");

            if (mqConnection != null && mqConnection.mClient != null &&
                    mqConnection.mClient.isConnected()) {
                mqConnection.subscribe(topic);
            } else {
                Log.e(DEBUG_TAG, "attempt to subscribe message with mqConnection == null");
                if (mqConnection != null && mqConnection.mOption != null) {
                    // While there is no live link the topic is only remembered in the shared list;
                    // onSuccess subscribes to it after the forced start.
                    if (!mqConnection.mOption.SubscribedTopicList.contains(topic)) {
                        mqConnection.mOption.SubscribedTopicList.add(topic);
                    }
                }
                // Clearing mStarted keeps start() from returning early, so a new connect attempt
                // is made even if the service thought it was running.
                mStarted = false;
                start();
            }
        } else if (action.equals(ACTION_MIVELIX_MQTT_UNSUBSCRIBE)) {
            String topic = intent.getExtras().getString(EBANG_MQTT_TOPIC_KEY, "");

            // Unsubscribing needs a client, and MqttConnection.unsubscribe also requires it to be
            // connected; otherwise the topic stays in the list.
            if (mqConnection != null && mqConnection.mClient != null) {
                mqConnection.unsubscribe(topic);
            } else {
                Log.e(DEBUG_TAG, "attempt to unsubscribe message with mqConnection == null");
            }
        } else if (action.equals(ACTION_START)) {
            start();
        } else if (action.equals(ACTION_STOP)) {
            stop();
        } else if (action.equals(ACTION_KEEPALIVE)) {
            keepAlive();
        } else if (action.equals(ACTION_RECONNECT)) {
            reconnectIfNecessary();
        } else {
            Log.e(DEBUG_TAG, "Action not caputured: " + action);

        }
        // Every handled action returns the default start mode of Service.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The timer is created only once per service instance. It first fires after 3000 ms and then
     * every 600000 ms, and onDestroy cancels it.
     */
    public void initHeartTimer() {
        if (heartTimer == null) {
            heartTimer = new Timer();
            // Asks the app to reload its tasks every ten minutes
            heartTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Intent intentRefresh = new Intent("com.mivelix.loadtask");
                    // This runs on the Timer's own thread, not the handler thread.
                    sendAppBroadcast(intentRefresh);
                }
            }, 3 * 1000, 1000 * 60 * 10);
        }
    }

    @Override
    public void onDestroy() {
        // Stops only when mStarted is true. stop() is otherwise also reached through ACTION_STOP.
        if (mStarted == true) {
            stop();
        }
        if (heartTimer != null) {
            heartTimer.cancel();
            heartTimer = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Each helper sends a start intent to the service, which creates it if it is not running, and
     * the action then goes through onStartCommand.
     */
    public static void actionStart(Context context) {
        Intent i = new Intent(context, MqttService.class);
        i.setAction(MqttService.ACTION_START);
        context.startService(i);
    }

    public static void actionStop(Context context) {
        Intent i = new Intent(context, MqttService.class);
        i.setAction(MqttService.ACTION_STOP);
        context.startService(i);
    }

    /**
     * If the service has no live connection, this subscribe request forces a new connect that
     * includes the topic.
     */
    public static void actionSubcribe(Context context, String topic) {
        Intent i = new Intent(context, MqttService.class);
        i.setAction(MqttService.ACTION_MIVELIX_MQTT_SUBSCRIBE);
        i.putExtra(MqttService.EBANG_MQTT_TOPIC_KEY, topic);
        context.startService(i);
    }

    public static void actionUnSubcribe(Context context, String topic) {
        Intent i = new Intent(context, MqttService.class);
        i.setAction(MqttService.ACTION_MIVELIX_MQTT_UNSUBSCRIBE);
        i.putExtra(MqttService.EBANG_MQTT_TOPIC_KEY, topic);
        context.startService(i);
    }

    /**
     * The message is published only if a connection object already exists when the intent arrives.
     */
    public static void actionPublishMsg(Context context, String topic, String message) {
        Intent i = new Intent(context, MqttService.class);
        i.setAction(MqttService.ACTION_MIVELIX_MQTT_SEND_MSG);
        i.putExtra(MqttService.EBANG_MQTT_TOPIC_KEY, topic);
        i.putExtra(MqttService.EBANG_MQTT_MESSAGE_KEY, message);
        context.startService(i);
    }

    public static void actionKeepalive(Context context) {
        Intent i = new Intent(context, MqttService.class);
        i.setAction(MqttService.ACTION_KEEPALIVE);
        context.startService(i);
    }

    /**
     * It does nothing while mStarted is true. Otherwise it makes sure a connection object exists,
     * clears stale keep-alives, starts an asynchronous connect and watches connectivity.
     */
    private synchronized void start() {
        if (mStarted == true) {
            Log.i(DEBUG_TAG, "Attempt to start while already started");
            return;
        }

        if (mqConnection == null) {
            mqConnection = new MqttConnection(mqOptions);
        }

        // Old alarms are removed because onSuccess starts keep-alives only when none are
        // scheduled.
        if (hasScheduledKeepAlives() == true) {
            stopKeepAlives();
        }

        // This returns right away, and mStarted becomes true only in onSuccess or onFailure.
        mqConnection.connect();

        try {
            // The connectivity receiver is registered only once, through ReceiverManager.
            // Registration errors are ignored.
            if (!ReceiverManager.init(getApplicationContext())
                    .isReceiverRegistered(mConnectivityReceiver)) {
                ReceiverManager.init(getApplicationContext()).registerReceiver(
                        mConnectivityReceiver,
                        new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            }

        } catch (Exception e) {
        }
    }

    /**
     * The teardown is split. The broadcast and receiver removal happen at once on the calling
     * thread, while the MQTT unsubscribe and disconnect are queued on the handler thread.
     */
    private synchronized void stop() {

        // The topic text is cleared at once, before the queued unsubscribes run.
        if (SysInfo.MQTT_TOPIC != null) {
            SysInfo.MQTT_TOPIC.delete(0, SysInfo.MQTT_TOPIC.length());
        }
        if (mqConnection != null) {
            // Posting puts the teardown after any connect already queued on the same thread.
            mConnHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The loop works on a copy because each unsubscribe removes its topic from
                        // the shared list. When connected, this leaves mqOptions with no topics
                        // for a later start.
                        for (String subscribedTopic : new ArrayList<>(mqConnection.mOption.SubscribedTopicList)) {
                            if (subscribedTopic != null && !subscribedTopic.isEmpty()) {
                                mqConnection.unsubscribe(subscribedTopic);
                            }
                        }
                    } catch (Exception e) {
                        Log.e(DEBUG_TAG, e.getMessage(), e);
                    }
                    try {
                        mqConnection.disconnect();
                    } catch (Exception e) {
                        Log.e(DEBUG_TAG, e.getMessage(), e);
                    }

                    // The connection is dropped so that the next start() or reconnect builds a
                    // fresh one.
                    if (mqConnection != null) {
                        mqConnection.mClient = null;
                        mqConnection = null;
                    }

                    setStarted(false);

                    stopKeepAlives();

                    // The pending reconnect alarm is cancelled, so a stopped service is not woken
                    // again to reconnect.
                    cancelReconnect();

                    final Intent stopRefreshService = new Intent(getApplicationContext(), MqttService.class);
                    // The service stops itself after the teardown, and with no connection it does
                    // so at once.
                    stopService(stopRefreshService);
                }
            });
        } else {
            final Intent stopRefreshService = new Intent(getApplicationContext(), MqttService.class);
            stopService(stopRefreshService);
        }
        // This runs before the posted teardown, so listeners see "Disconnected" while the
        // disconnect may still be pending.
        try {
            Timestamp timestamp = new Timestamp(new Date().getTime());
            timestamp = new Timestamp((new Date()).getTime());
            String toastMessage = "Disconnected @" + timestamp.toString();

            Intent boradcastIntent = new Intent(MIVELIX_MQTT_BROADCAST_NAME);
            boradcastIntent.putExtra(EBANG_MQTT_MESSAGE_KEY, toastMessage);
            localBroadcast.sendBroadcast(boradcastIntent);

            if (ReceiverManager.init(getApplicationContext())
                    .isReceiverRegistered(mConnectivityReceiver)) {
                ReceiverManager.init(getApplicationContext())
                        .unregisterReceiver(mConnectivityReceiver);
            }
            Log.i(DEBUG_TAG, "MqttClient stop() involked");
            // The started flag is also cleared here, so a start() arriving before the posted
            // teardown runs makes a new connect attempt.
            setStarted(false);
        } catch (Exception e) {
            Log.e(DEBUG_TAG, e.getMessage(), e);
        }

    }

    // Doubles the retry interval (up to the maximum) when the last attempt was recent
    public void scheduleReconnect(long startTime) {

        // The interval is the last one stored, starting at 60000 ms.
        long interval = mPrefs.getLong(PREF_RETRY, INITIAL_RETRY_INTERVAL);

        long now = System.currentTimeMillis();
        long elapsed = now - startTime;

        // The interval doubles while the start time lies within the last interval. For example,
        // 60000 gives 120000 and then 240000, capped at 300000. When more time has passed it
        // resets to 60000.
        if (elapsed < interval) {
            interval = Math.min(interval * 2, MAXIMUM_RETRY_INTERVAL);
        } else {
            interval = INITIAL_RETRY_INTERVAL;
        }

        Log.i(DEBUG_TAG, "Rescheduling connection in " + interval + "ms.");

        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putLong(PREF_RETRY, interval);
        // commit writes at once, so the next call reads the new interval.
        editor.commit();

        Intent i = new Intent();
        i.setClass(this, MqttService.class);
        i.setAction(ACTION_RECONNECT);
        // The same intent and request code 0 are used as in cancelReconnect, so the cancel matches
        // this alarm.
        PendingIntent pi = PendingIntent.getService(this, 0, i, 0);
        AlarmManager alarmMgr = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP wakes the device for the reconnect. set replaces any earlier alarm for the
        // same pending intent.
        alarmMgr.set(AlarmManager.RTC_WAKEUP, now + interval, pi);
    }

    /**
     * Cancels the reconnect alarm set by scheduleReconnect. Matching works because the intent is
     * built the same way.
     */
    public void cancelReconnect() {
        Intent i = new Intent();
        i.setClass(this, MqttService.class);
        i.setAction(ACTION_RECONNECT);
        PendingIntent pi = PendingIntent.getService(this, 0, i, 0);
        AlarmManager alarmMgr = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
        alarmMgr.cancel(pi);
    }

    private BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            NetworkInfo info = (NetworkInfo) intent
                    .getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            // A missing network-info extra counts as disconnected.
            boolean hasConnectivity = (info != null && info.isConnected()) ? true : false;

            Log.w(DEBUG_TAG, "NetworkConnectivity changed to " + (hasConnectivity ? "CONNECTED" :
                    "DISCONNECTED"));

            if (hasConnectivity) {
                // A restored network reconnects. If the connection object was dropped,
                // reconnectIfNecessary builds a new one and connects even while mStarted is false.
                reconnectIfNecessary();
            } else if (mqConnection != null) {
                try {
                    mqConnection.disconnect();
                } catch (MqttException e) {
                    Log.e(DEBUG_TAG, e.getMessage(), e);

                }

                // After a loss the connection object is dropped and mStarted is cleared only in
                // memory. PREF_STARTED is kept, so a crash restart still reconnects.
                mqConnection = null;
                mStarted = false;
                stopKeepAlives();
            }
        }
    };

    /**
     * The first keep-alive fires one interval from now and then repeats, waking the device each
     * time.
     */
    private void startKeepAlives() {
        Intent i = new Intent();
        i.setClass(this, MqttService.class);
        i.setAction(ACTION_KEEPALIVE);
        PendingIntent pi = PendingIntent.getService(this, 0, i, 0);
        mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + KEEP_ALIVE_INTERVAL, KEEP_ALIVE_INTERVAL, pi);
    }

    private void stopKeepAlives() {
        Intent i = new Intent();
        i.setClass(this, MqttService.class);
        i.setAction(ACTION_KEEPALIVE);
        PendingIntent pi = PendingIntent.getService(this, 0, i, 0);

        mAlarmManager.cancel(pi);
        // Cancelling the pending intent itself, not only the alarm, makes hasScheduledKeepAlives
        // see it as gone.
        pi.cancel();
    }

    /**
     * When connected, it sends one keep-alive. Errors lead to a reconnect attempt or a full stop
     * with a scheduled retry, and with no connection it forces a fresh start().
     */
    private synchronized void keepAlive() {
        if (isConnected() == true) {
            try {
                sendKeepAlive();
                return;
            }
            catch (MqttConnectivityException e) {

                // A lost link found here only triggers a reconnect. The connection object, the
                // flags and the alarms stay as they are.
                Log.e(DEBUG_TAG, e.getMessage(), e);
                reconnectIfNecessary();
                return;
            } catch (MqttPersistenceException e) {

                Log.e(DEBUG_TAG, e.getMessage(), e);
                // Other errors tear everything down, which also cancels the reconnect alarm, and
                // then schedule a new reconnect alarm.
                stop();
                scheduleReconnect(mStartTime);
                return;
            } catch (MqttException e) {
                Log.e(DEBUG_TAG, e.getMessage(), e);
                stop();
                scheduleReconnect(mStartTime);
                return;
            } catch (Exception e) {
                stop();
                scheduleReconnect(mStartTime);
                return;

            }

        }

        Log.w(DEBUG_TAG, "calling keepAlive() without connection made ==> start()");
        // mStarted is cleared so that start() does not return early.
        setStarted(false);
        start();
    }

    /**
     * With no connection object it creates one and connects. If the service is started but not
     * connected, it connects again, and the in-flight guard in connect() stops a duplicate.
     */
    private synchronized void reconnectIfNecessary() {
        if (mqConnection == null) {
            mqConnection = new MqttConnection(mqOptions);
            mqConnection.connect();
        }
        // An unstarted service with an existing connection object is left alone.
        if (mStarted == true && mqConnection.isConnected() == false) {
            if (hasScheduledKeepAlives() == true) {
                stopKeepAlives();
            }

            mqConnection.connect();
        }

    }

    /**
     * It is true only when the system reports an active network that is connected. No active
     * network gives false.
     */
    private boolean isNetworkAvailable() {
        NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();

        if (info == null) {
            return false;
        }

        return info.isConnected();
    }

    /**
     * It needs the started flag and a live client together. When the service thinks it is started
     * but the client is down, it logs that and returns false.
     */
    private boolean isConnected() {
        if (mStarted == true && mqConnection != null
                && mqConnection.isConnected() == false) {
            Log.i(DEBUG_TAG, "Mismatch between what we think is connected and what is connected");
        }

        if (mqConnection != null && mStarted == true && mqConnection.isConnected() == true) {
            if (mqConnection.mClient != null) {
                return mqConnection.mClient.isConnected();
            }
        }

        return false;
    }

    /**
     * Publishes the current user's details as JSON at QoS 1 to the keep-alive topic. Any error
     * during the send gives null instead of an exception.
     */
    private synchronized IMqttDeliveryToken sendKeepAlive() throws MqttConnectivityException,
            MqttPersistenceException, MqttException {

        // This is the only failure reported to the caller. All later errors are caught below.
        if (!isConnected()) {
            throw new MqttConnectivityException();
        }


        if (mKeepAliveTopic == null) {
            String pubTopic = UrlContent.MQTT_PREFIX + UrlContent.KEEP_ALIVE_TOPIC;
            mKeepAliveTopic = String.format(Locale.US, pubTopic);
        }

        Log.i(DEBUG_TAG, "Sending Keepalive to " + mqOptions.ServerIp);
        try {
            UserInfo mUser = BaseApplication.getInstance().getUserInfo();
            JSONObject json = new JSONObject();
            // With no stored user the keep-alive payload is just "{}".
            if (mUser != null) {
                json.put("OrgName", mUser.getOrgName());
                json.put("OrgCode", mUser.getOrgCode());
                json.put("OrgTree", mUser.getOrgTree());
                json.put("PhoneNumber", mUser.getPhoneNumber());
                json.put("UserId", mUser.getUserId());
                json.put("UserName", mUser.getUserName());
                json.put("DisplayName", mUser.getDisplayName());
                json.put("OrgId", mUser.getOrgId());
            }
            MqttMessage message = new MqttMessage(json.toString().getBytes());
            // QoS 1 here, against QoS 2 for normal publishes, means the broker acknowledges each
            // keep-alive once.
            message.setQos(1);
            if (mKeepAliveTopic != null) {
                IMqttDeliveryToken token = mqConnection.mClient.publish(mKeepAliveTopic, message);
                return token;
            }
        } catch (Exception e) {

        }

        return null;
    }

    /**
     * FLAG_NO_CREATE returns null unless a matching keep-alive pending intent still exists, so no
     * new one is made just by checking.
     */
    private synchronized boolean hasScheduledKeepAlives() {
        Intent i = new Intent();
        i.setClass(this, MqttService.class);
        i.setAction(ACTION_KEEPALIVE);

        PendingIntent pi = PendingIntent.getService(this, 0, i, PendingIntent.FLAG_NO_CREATE);

        return (pi != null);
    }

    /**
     * It reads the persisted flag, which can still be true after the process died without stop().
     */
    private boolean wasStarted() {
        return mPrefs.getBoolean(PREF_STARTED, false);
    }

    /**
     * It writes the persisted flag and the in-memory one together, committing at once.
     */
    private void setStarted(boolean started) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putBoolean(PREF_STARTED, started);
        editor.commit();

        mStarted = started;
        Log.i(DEBUG_TAG, "setStarted to: " + (started ? "TRUE" : "FALSE"));
    }

    private void sendAppBroadcast(Intent intent) {
        // Setting the package keeps the broadcast inside this app's own receivers.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    private void sendOrderedAppBroadcast(Intent intent) {
        intent.setPackage(getPackageName());
        // Ordered delivery lets receivers run one at a time by priority and stop the broadcast.
        sendOrderedBroadcast(intent, null);
    }

    public static final String IMG_PACKAGE_NAME = "EBangXFImage";
    public static final int IMG_TYPE = 1;
    public static final int SEV_SEND = 3;

    /**
     * The payload is parsed only to report bad JSON. For chat topics it sends an ordered broadcast
     * with no extras.
     */
    private void showNotification(String topic, String payload) {
        getResources();
        try {
            new JSONObject(payload);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (topic.contains(Constants.TOPIC_ZAIQING_MESSAGE)) {
            Intent intent = new Intent();
            intent.setAction("com.mivelix.newmessage");
            sendOrderedAppBroadcast(intent);
        }

    }

    /**
     * Formats the current time as "yyyy-MM-dd HH:mm:ss" in the default locale and time zone.
     */
    public String getUserTime() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd " + "HH:mm:ss");
        long nowTime = System.currentTimeMillis();
        Date serverTime = new Date(nowTime);
        String dd = format.format(serverTime);
        return dd + "";
    }
}
