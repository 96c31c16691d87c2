/*
 * Posts the app's status-bar notifications: a lasting login notice, chat and instruction messages,
 * photo, check, push-to-talk, general, fire-event and incoming-call notices, plus an inbox-style
 * sample, a progress sample and a vibration helper. A lazily made singleton stores the system
 * NotificationManager and the app name in static fields, so getInstance must run before any
 * instance method, because each one reads those fields. On Android O and later most notices go to
 * a channel whose ID is the package name, made either by channel() or inline. Most notices share
 * the ID NOTIFICATION_VIDEO, so a new one replaces the one before it, and each tap opens an
 * activity through a PendingIntent.
 */
package com.mivelix.anbao.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.mivelix.anbao.R;
import com.mivelix.anbao.activity.CardActivity;
import com.mivelix.anbao.activity.ChatActivity;
import com.mivelix.anbao.activity.DuplexActivity;
import com.mivelix.anbao.activity.MainActivity;
import com.mivelix.anbao.base.BaseApplication;
import com.mivelix.anbao.core.CallIncomingActivity;
import com.mivelix.anbao.data.Constants;
import com.mivelix.anbao.data.SysInfo;
import com.mivelix.anbao.model.ChatInfo;
import com.mivelix.anbao.model.XFMessage;

import java.util.Random;

/**
 * Singleton whose instance methods hold no state of their own; everything they share sits in the
 * static fields below.
 */
public class XFNotificationManager {
    /**
     * Set once in getInstance; every notify, cancel and channel call in this class goes through
     * it.
     */
    private static NotificationManager mNotificationManager;
    private static XFNotificationManager notificationManager;
    /**
     * Notification IDs: posting again with the same ID replaces the notice shown, so notices that
     * share an ID cannot stack up.
     */
    public static int NOTIFICATION_CALL_INCOMING = 20;
    private static int NOTIFICATION_LOGIN = 50;
    private static int NOTIFICATION_VIDEO = 10;
    /**
     * Read once in getInstance and used in titles and ticker texts.
     */
    private static String APP_NAME;

    private XFNotificationManager() {

    }

    /**
     * The context counts only on the first call, when the static fields are filled; later calls
     * ignore it and return the stored instance.
     */
    public static XFNotificationManager getInstance(Context context) {
        if (notificationManager == null) {
            notificationManager = new XFNotificationManager();
            // The application context is used so the stored service is not tied to the activity or
            // service that made the first call.
            mNotificationManager = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            APP_NAME = BaseApplication.getInstance().getString(R.string.app_name);
        }
        return notificationManager;
    }

    /**
     * Gives direct access to the stored service; this is null until getInstance has run.
     */
    public NotificationManager getmNotificationManager() {
        return mNotificationManager;
    }

    /**
     * Builds a legacy Notification that carries the ongoing, no-clear and light flags, passes it
     * to NotificationCompat.Builder as the base, then adds the title, text and tap action. Any
     * exception, including a null user info, is caught and dropped, so on failure nothing is shown
     * or logged.
     */
    public void createLoginNofification(Context context) {
        try {
            Notification n = new Notification(R.mipmap.xfc_icon, "", System.currentTimeMillis());
            n.flags |= Notification.FLAG_ONGOING_EVENT;            //设置为ture，表示它为一个正在进行的通知。他们通常是用来表示一个后台任务,用户积极参与(如播放音乐)或以某种方式等待,因此占用设备(如一个文件下载,同步操作,主动网络连接)
            n.flags |= Notification.FLAG_NO_CLEAR;                //设置为true,表示通知不能被清除
            n.flags |= Notification.FLAG_SHOW_LIGHTS;            //设置为true,显示LED灯光
            n.defaults = Notification.DEFAULT_LIGHTS;            //使用灯光特效
            n.ledARGB = Color.BLUE;                        //控制灯光颜色
            // The LED stays on for 5000 ms each cycle; ledOffMS keeps its default.
            n.ledOnMS = 5000;
            String orgName = BaseApplication.getInstance().getUserInfo().getOrgName();
            String displayName = BaseApplication.getInstance().getUserInfo().getDisplayName();
            // Request code 0 with flags 0: if a matching PendingIntent for MainActivity already
            // exists, it is reused as it is.
            PendingIntent intent = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), 0);
            // The names and the tap action go into the notification, on the package's channel.
            mNotificationManager.notify(NOTIFICATION_LOGIN, new NotificationCompat.Builder(context, n).setChannelId(channel(context, "提示"))
                    .setContentTitle(orgName).setContentText(displayName).setContentIntent(intent).build()); //发送通知
        } catch (Exception e) {

        }
    }

    /**
     * Same ID as createLoginNofification, so whichever runs last replaces the other's notice.
     */
    public void createLoginNofificationX(Context context) {

        long when = System.currentTimeMillis(); //获取时间戳
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel(context, "提示"));
        builder.setSmallIcon(R.mipmap.xfc_icon);
        // For an org name "A" and a display name "B", the title is "A-B".
        String notyTitle = BaseApplication.getInstance().getUserInfo().getOrgName() + "-" + BaseApplication.getInstance().getUserInfo().getDisplayName();
        builder.setContentTitle(notyTitle);
        String msg = "点击返回" + APP_NAME;
        builder.setContentText(msg);
        builder.setTicker("欢迎使用" + APP_NAME);
        builder.setWhen(when);
        // An implicit intent: the activity is found by this action string, not by a class.
        Intent intent = new Intent("com.mivelix.action.mainui");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Its action differs from the explicit MainActivity intents, so it gets its own
        // PendingIntent even with request code 0.
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setOngoing(true); // 设置通知为正在进行的状态，一般用于等待的情景，如下载
        // Posting again under ID 50 updates the notice without sounding or vibrating again.
        builder.setOnlyAlertOnce(true); // 设置通知只反应一次
        builder.setContentIntent(pIntent); // 设置消息页面
        Notification noty = builder.build();
        // The flag is added after build(); together with setOngoing the user cannot swipe it away
        // or clear it, so only cancel or cancelAll removes it.
        noty.flags |= Notification.FLAG_NO_CLEAR;
        mNotificationManager.notify(NOTIFICATION_LOGIN, noty); //发送通知
    }

    /**
     * Chooses the chat that a tap opens from the message: group chats come from
     * SysInfo.listZaiQingInfos and personal chats from the sender. Type 0 shows the message text,
     * and any other type shows a fixed prompt.
     */
    public void createMsgNofification(Context context, XFMessage myMessage, int type) {
        String msg = SysInfo.getMsgFromXFMessage(myMessage);
        Intent intent = new Intent(context, ChatActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(ChatActivity.class);
        // Any chat type other than PersonageChat is handled as a group chat.
        if (myMessage.getChatType() != XFMessage.ChatType.PersonageChat) {
            ChatInfo aimCase = null;
            // Linear scan where the first group whose ID equals the topic ID wins; if none
            // matches, the intent carries no extras at all.
            for (ChatInfo temp : SysInfo.listZaiQingInfos) {
                if (temp.getChatGroupId().equals(myMessage.getTopicId())) {
                    aimCase = temp;
                    break;
                }
            }
            if (aimCase != null) {
                intent.putExtra("id", aimCase.getChatGroupId());
                intent.putExtra("NAME", aimCase.getCaseName());
                // TYPE is 0 for a group chat here and 2 for a personal chat.
                intent.putExtra("TYPE", 0);
            }
        } else {
            intent.putExtra("id", myMessage.getTopicId());
            intent.putExtra("NAME", myMessage.getFrom().getNick());
            intent.putExtra("PhoneNumber", myMessage.getFrom().getUserPhone());
            intent.putExtra("TYPE", 2);
        }
        stackBuilder.addNextIntent(intent);

        //获取pendingIntent，点击的时候启动，最后一个参数是PendingIntent.FLAG_UPDATE_CURRENT
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder notification = null;

        // Type 0 shows the message text; any other value hides it behind a fixed prompt.
        if (type == 0) {
            notification = new Notification.Builder(context)
                    .setSmallIcon(R.mipmap.push_msg)
                    .setContentTitle(APP_NAME + "指令") //设置通知栏标题
                    .setContentText(msg) //设置通知栏显示内容
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent);
        } else {
            notification = new Notification.Builder(context)
                    .setSmallIcon(R.mipmap.push_msg)
                    .setContentTitle(APP_NAME) //设置通知栏标题
                    .setContentText("您有一条重要指令待签收") //设置通知栏显示内容
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent);
        }

        // Below Android O this builder sound is what plays; from O on the channel decides.
        if (SysInfo.isJingqingHint) {
            notification.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.msg_tip)); //设置显示通知时的提示音
        }
        // From Android O on, a notification's sound comes from its channel and the builder's
        // setSound is ignored. The channel ID must be set before build() and the channel must
        // exist before notify(). A channel's sound cannot change once it is made, so messages
        // have a channel with the tone and a silent one, chosen by the hint setting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // For a package "p", the ID is "p.msg_tip" with the hint on and "p.silent" with it
            // off.
            String channelId = context.getPackageName() + (SysInfo.isJingqingHint ? ".msg_tip" : ".silent");
            notification.setChannelId(channelId);
            NotificationChannel notificationChannel = null;
            // Making a channel that already exists only updates its name, so calling this for
            // every message keeps the settings the channel was first made with.
            notificationChannel = new NotificationChannel(channelId, "指令", NotificationManager.IMPORTANCE_DEFAULT);
            // A null sound makes the ".silent" channel post with no tone.
            notificationChannel.setSound(SysInfo.isJingqingHint ? Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.msg_tip) : null, Notification.AUDIO_ATTRIBUTES_DEFAULT);
            mNotificationManager.createNotificationChannel(notificationChannel);
        }

        // ID 10 is shared with the photo, check, PTT, notify and fire-event notices, so this
        // replaces whichever of them is shown.
        mNotificationManager.notify(NOTIFICATION_VIDEO, notification.build()); //发送通知

    }


    /**
     * The icon argument goes into the title ("APP_NAME:icon") and, on Android O and later, becomes
     * the package channel's name.
     */
    public void createPhotoNofification(Context context, String icon, String msg) {
        Intent intent = new Intent(context, MainActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(intent);
        //获取pendingIntent，点击的时候启动，最后一个参数是PendingIntent.FLAG_UPDATE_CURRENT
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder notification = new Notification.Builder(context)
                .setSmallIcon(R.mipmap.push_msg)
                .setContentTitle(APP_NAME + ":" + icon) //设置通知栏标题
                .setContentText(msg) //设置通知栏显示内容
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        if (SysInfo.isJingqingHint) {
            notification.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.msg_tip)); //设置显示通知时的提示音
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification.setChannelId(context.getPackageName());
            NotificationChannel notificationChannel = null;
            // The channel already exists after the first call, so each later call only renames it
            // to the latest icon string; its sound stays as first set.
            notificationChannel = new NotificationChannel(context.getPackageName(), icon, NotificationManager.IMPORTANCE_DEFAULT);
            mNotificationManager.createNotificationChannel(notificationChannel);
        }
        mNotificationManager.notify(NOTIFICATION_VIDEO, notification.build()); //发送通知
    }

    /**
     * Same flow as createPhotoNofification, but a tap opens CardActivity.
     */
    public void createCheckNofification(Context context, String icon, String msg) {
        Intent intent = new Intent(context, CardActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(CardActivity.class);
        stackBuilder.addNextIntent(intent);
        //获取pendingIntent，点击的时候启动，最后一个参数是PendingIntent.FLAG_UPDATE_CURRENT
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder notification = new Notification.Builder(context)
                .setSmallIcon(R.mipmap.push_msg)
                .setContentTitle(APP_NAME + ":" + icon) //设置通知栏标题
                .setContentText(msg) //设置通知栏显示内容
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        if (SysInfo.isJingqingHint) {
            notification.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.msg_tip)); //设置显示通知时的提示音
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification.setChannelId(context.getPackageName());
            NotificationChannel notificationChannel = null;
            // As in createPhotoNofification, this renames the shared package channel to the given
            // icon string.
            notificationChannel = new NotificationChannel(context.getPackageName(), icon, NotificationManager.IMPORTANCE_DEFAULT);
            mNotificationManager.createNotificationChannel(notificationChannel);
        }
        mNotificationManager.notify(NOTIFICATION_VIDEO, notification.build()); //发送通知
    }

    /**
     * A tap opens DuplexActivity with the PTT number as an extra.
     */
    public void createPttNofification(Context context, String pttNumber) {
        Intent intent = new Intent(context, DuplexActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(DuplexActivity.class);
        intent.putExtra("pttNumber", pttNumber);
        stackBuilder.addNextIntent(intent);
        // FLAG_UPDATE_CURRENT makes an existing PendingIntent for DuplexActivity take the newest
        // pttNumber extra instead of keeping an old one.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder notification = new Notification.Builder(context)
                .setSmallIcon(R.mipmap.push_msg)
                .setContentTitle(APP_NAME) //设置通知栏标题
                .setContentText("您有语音对讲正在进行") //设置通知栏显示内容
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        if (SysInfo.isJingqingHint) {
            notification.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.msg_tip)); //设置显示通知时的提示音
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification.setChannelId(context.getPackageName());
            NotificationChannel notificationChannel = null;
            // Renames the shared package channel to the prompt name each time this runs.
            notificationChannel = new NotificationChannel(context.getPackageName(), "提示", NotificationManager.IMPORTANCE_DEFAULT);
            mNotificationManager.createNotificationChannel(notificationChannel);
        }
        mNotificationManager.notify(NOTIFICATION_VIDEO, notification.build()); //发送通知
    }

    /**
     * Static, so it works without getInstance. It vibrates in a loop and stops after the given
     * time; for example, 3000 ms covers 500 off, 1000 on, 500 off and 1000 on, and then cancel
     * runs.
     */
    public static void setVibrator(Context context, long time) {    //参数是震动持续时间(long类型)
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);  //振动
        // Values alternate between off and on durations in ms, starting with a delay.
        long[] pattern = {500, 1000, 500, 1000};  // 停止 开启 停止 开启
        // Repeat index 0 restarts the pattern from its start until cancel is called.
        vibrator.vibrate(pattern, 0);
        // A Handler with no Looper argument binds to the calling thread's Looper, so the caller's
        // thread must have one or this throws.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                vibrator.cancel();
            }
        }, time);
    }

    public void createVideoNofification(Context context, String pageUrl) {

    }

    /**
     * Shows msg as the collapsed text and, through BigTextStyle, in full when expanded, with msg
     * also as the summary line.
     */
    public void createNotifyNofification(Context context, String msg) {
        Intent notifyIntent = new Intent(context, MainActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0
                , notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        new NotificationCompat.Builder(context).setContentIntent(contentIntent);
        // The name "通知" is used only if the package channel does not exist yet.
        NotificationCompat.Builder bigText = new NotificationCompat.Builder(context, channel(context, "通知"));
        bigText.setStyle(new NotificationCompat.BigTextStyle()
                .bigText("" + msg).setSummaryText(msg));
        bigText.setSmallIcon(R.mipmap.xfc_icon)
                .setContentTitle("通知")
                .setContentText(msg)
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
        Notification notification = bigText.build();
        // Build the notification and issues it with notification manager.
        mNotificationManager.notify(NOTIFICATION_VIDEO, notification);
    }

    /**
     * The package's channel (the one the other notifications use), made if it does not exist yet.
     */
    private static String channel(Context context, String name) {
        // Below Android O the ID is still returned, and the builder does not use it there. The
        // name counts only when the channel is first made, unlike the inline
        // createNotificationChannel calls, which rename the channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && mNotificationManager.getNotificationChannel(context.getPackageName()) == null) {
            mNotificationManager.createNotificationChannel(new NotificationChannel(context.getPackageName(), name, NotificationManager.IMPORTANCE_DEFAULT));
        }
        return context.getPackageName();
    }

    /**
     * A tap opens MainActivity with MSG set to the fire-event topic constant.
     */
    public void createFireEventNofification(Context context, String msg) {
        Intent intent = new Intent(context, MainActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(MainActivity.class);
        intent.putExtra("MSG", Constants.TOPIC_NEW_FIRE_EVENT);
        stackBuilder.addNextIntent(intent);
        // Request code 1 keeps it apart from the other MainActivity notifications' PendingIntent
        // (request code 0), whose intent has no MSG extra. Flags 0: if it already exists it is
        // reused as is; the MSG extra is a constant, so this gives the same result.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 1, intent, 0);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel(context, "指令"))
                .setSmallIcon(R.mipmap.xfc_icon)
                .setContentTitle(APP_NAME + "指令") //设置通知栏标题
                .setContentText(msg) //设置通知栏显示内容
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        if (SysInfo.isJingqingHint) {
        }
        mNotificationManager.notify(NOTIFICATION_VIDEO, builder.build()); //发送通知
    }

    //来电通知
    public void createCallIncomingNofification(Context context, String msg) {
        Intent intent = new Intent(context, CallIncomingActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(CallIncomingActivity.class);
        stackBuilder.addNextIntent(intent);
        //获取pendingIntent，点击的时候启动，最后一个参数是PendingIntent.FLAG_UPDATE_CURRENT
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder notification = new Notification.Builder(context)
                .setSmallIcon(R.mipmap.b8e)
                .setContentTitle("您有新的来电") //设置通知栏标题
                .setAutoCancel(true)
                .setContentText(msg) //设置通知栏显示内容

                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.b8e))
                .setContentIntent(pendingIntent);
        // Renames the shared package channel to "提示" as the PTT notice does; a channel made
        // earlier keeps its sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification.setChannelId(context.getPackageName());
            NotificationChannel notificationChannel = null;
            notificationChannel = new NotificationChannel(context.getPackageName(), "提示", NotificationManager.IMPORTANCE_DEFAULT);
            mNotificationManager.createNotificationChannel(notificationChannel);
        }
        mNotificationManager.notify(NOTIFICATION_CALL_INCOMING, notification.build()); //发送通知
    }

    /**
     * Each dot-separated part of the app name becomes one inbox line; for example, "a.b" gives the
     * lines "a" and "b", and a name with no dot gives one line.
     */
    public void createExpandableNotification(Context context) {
        NotificationCompat.InboxStyle iStyle = new NotificationCompat.InboxStyle();

        String[] array = context.getResources().getString(R.string.app_name).split("\\.");
        iStyle.setBigContentTitle("This is a big title");

        for (String str : array) {
            iStyle.addLine(str);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.mipmap.xfc_icon)
                .setContentTitle("Expandable notification")
                .setContentText("This is an example of an expandable notification")
                .setStyle(iStyle);

        // The fixed ID 11 means a repeat call replaces the earlier sample.
        mNotificationManager.notify(11, builder.build());
    }

    /**
     * Posts a progress sample under a random ID from 0 to 999, so each call usually adds a
     * separate notice. onPreExecute posts the indeterminate state on the main thread,
     * doInBackground posts the steps, and onPostExecute posts the finished texts.
     */
    public void createProgressNotification(Context context) {
        final int progresID = new Random().nextInt(1000);
        final NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.mipmap.xfc_icon)
                .setContentTitle("Progres notification")
                .setContentText("Now waiting")
                .setTicker("Progress notification created")
                .setUsesChronometer(true)
                .setProgress(100, 0, true);

        AsyncTask<Integer, Integer, Integer> aTask = new AsyncTask<Integer, Integer, Integer>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                mNotificationManager.notify(progresID, nBuilder.build());
            }

            @Override
            protected Integer doInBackground(Integer... integers) {
                try {
                    Thread.sleep(5000);

                    // i runs 0, 5, …, 100, which gives 21 updates 500 ms apart after the first 5 s
                    // wait.
                    for (int i = 0; i < 101; i = i + 5) {
                        nBuilder.setContentTitle("Progress running...")
                                .setContentText("Now running...")
                                .setProgress(100, i, false)
                                .setSmallIcon(R.mipmap.xfc_icon)
                                .setContentInfo(i + " %");
                        mNotificationManager.notify(progresID, nBuilder.build());
                        Thread.sleep(500);
                    }
                } catch (InterruptedException e) {
                    // An interrupt ends the loop early; doInBackground still returns normally, so
                    // onPostExecute posts the finished state anyway.
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Integer integer) {
                super.onPostExecute(integer);
                nBuilder.setContentText("Progress finished :D")
                        .setContentTitle("Progress finished !!")
                        .setTicker("Progress finished !!!")
                        .setSmallIcon(R.mipmap.xfc_icon)
                        .setUsesChronometer(false);
                // setProgress is not reset, so the bar keeps the last value posted.
                mNotificationManager.notify(progresID, nBuilder.build());
            }
        }.execute();

    }

    /**
     * Also removes the ongoing login notice, which the user cannot clear.
     */
    public void clearAllNotification() {
        mNotificationManager.cancelAll();
    }

    public void createButtonNotification(Context context) {

    }

    public void createSimpleNotification(Context context) {

    }

}
