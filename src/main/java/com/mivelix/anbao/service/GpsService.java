/*
 * Tracks the device through the location SDK and hands good fixes to an upload task. onCreate
 * reads the upload interval from the "ipAddressInfo" preferences, starts the client with a
 * span_time-second scan, registers MyLocationListenner and puts location into foreground mode with
 * a notification. The listener queues each accurate GPS or network fix in lstGeoInfo. Once TIMES
 * are queued, the next such fix moves the batch into SysInfo.listGeoIfos and starts a thread. That
 * thread either launches UploadGpsAsynctask with a success beep or, with SysInfo.bOpenGps off,
 * runs the lose alerts. Each accurate fix is also broadcast with its coordinates.
 */
package com.mivelix.anbao.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.mivelix.anbao.R;
import com.mivelix.anbao.activity.MainActivity;
import com.mivelix.anbao.base.BaseApplication;
import com.mivelix.anbao.data.SysInfo;
import com.mivelix.anbao.data.UrlContent;
import com.mivelix.anbao.http.UploadGpsAsynctask;
import com.mivelix.anbao.model.GeoInfo;
import com.mivelix.anbao.utils.DateUtils;
import com.mivelix.anbao.utils.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class GpsService extends Service {
    LocationClient mLocClient;
    private Vibrator mVibrator = null;

    private MediaPlayer mMediaPlayer;
    public static boolean ISOPEN = false;// 全局服务开启状态
    int requestSpaceTime = 0;// 发送时间间隔
    /**
     * Read only by _init_location_sdk during onCreate, so a new value affects only a service
     * created afterwards; 180 gives a 180000 ms scan span.
     */
    public static int span_time = 180;// 定位请求间隔.默认n秒
    /**
     * Counts fixes queued since the last hand-over; it is set back to 0 when a batch is flushed.
     */
    int points = 0;// 记录点的个数

    String nowposition;
    private String phoneNumber;

    /**
     * Its text becomes the upload payload through getPath at each flush, after which it is
     * replaced by a new empty buffer.
     */
    StringBuffer sb = new StringBuffer();
    // 用于配置文件存储
    SharedPreferences configSp;

    int connection = 1;
    /**
     * Batch size. With 1, a fix is queued while the list is empty and the next accurate fix
     * flushes it without being queued, so queueing and uploading alternate.
     */
    public static int TIMES = 1;
    // 存放需要上报的数据源
    ArrayList<GeoInfo> lstGeoInfo = new ArrayList<>();

    /**
     * A fix whose reported radius exceeds this is neither queued nor broadcast.
     */
    int radius = 50;
    int psilon = 5;
    // 开启声音,文字或震动提示方式
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Message 257 comes from lose when the text preference is on. Messages 256, 258 and
            // 259 are consumed with no action, and any other code returns false so the Handler's
            // own handleMessage runs.
            if (msg.what == 257) {
                Looper looper = handler.getLooper();
                Thread thread = looper.getThread();
                handler.removeCallbacks(thread);
                return true;
            } else if (msg.what == 256) {
                return true;
            } else if (msg.what == 258) {
                return true;
            } else if (msg.what == 259) {
                return true;
            } else {
                return false;
            }
        }
    });

    // 用于上传的url
    private String WEB_SERVER;
    /**
     * Counts consecutive fixes of an unaccepted type; any accepted type resets it to 0.
     */
    int warn_count = 0;

    double totalPoints = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        ISOPEN = true;
        nowTime = System.currentTimeMillis();
        configSp = getSharedPreferences("ipAddressInfo", Context.MODE_PRIVATE);
        if (configSp != null) {
            requestSpaceTime = configSp.getInt("time", 3);
            // The stored value is in minutes, default 3: 3 becomes 3 × 60 × 1000 = 180000 ms.
            requestSpaceTime = requestSpaceTime * 60 * 1000;
        }

        WEB_SERVER = UrlContent.UPLOAD_GPS_URL;
        // 创建定位SDK实例
        mLocClient = new LocationClient(BaseApplication.getInstance());
        // 初始化定位SDK
        _init_location_sdk();
        // 注册定位监听函数
        mLocClient.registerLocationListener(new MyLocationListenner());
        // 获取本地电话号码
        TelephonyManager tManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // Used only by the four-argument getPath; the platform may return null or an empty string
        // when no number is stored.
        phoneNumber = tManager.getLine1Number();

        mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        Notification.Builder builder = new Notification.Builder(getApplicationContext()); //获取Notification实例
        Intent mIntent = new Intent(getApplicationContext(), MainActivity.class);

        PendingIntent pendingIntent = PendingIntent.getActivity(GpsService.this, 0, mIntent, 0);
        //设置点击之后的Intent
        builder.setContentIntent(pendingIntent)
                .setContentTitle("正在进行后台定位") //设置标题
                .setSmallIcon(R.mipmap.xfc_icon)
                .setContentText("后台定位通知") //设置内容
                .setAutoCancel(true)//点击后取消
                .setWhen(System.currentTimeMillis()); //设置通知时间
        // From API 26 a notification needs a channel, so one is created under the package name
        // with low importance and no sound, and the builder is pointed at it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(this.getPackageName());
            NotificationChannel notificationChannel = new NotificationChannel(getPackageName(), "提示", NotificationManager.IMPORTANCE_LOW);
            //声音静音
            notificationChannel.setSound(null, null);
            notificationManager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // Built after the channel id is set, so the notification carries it.
        Notification notification = builder.build();//获取普通Notification实例
        // On API 26 and above the channel's sound setting governs instead, so this default matters
        // only on older releases.
        notification.defaults = Notification.DEFAULT_SOUND;//设置为默认的声音
        // Lets the client keep locating with this notification under id 1001; onDestroy undoes it
        // with disableLocInForeground.
        mLocClient.enableLocInForeground(1001, notification);
    }

    private NotificationManager notificationManager;

    public class MyLocationListenner extends BDAbstractLocationListener {
        @Override
        public void onReceiveLocation(BDLocation location) {
            if (location != null) {
                int result = location.getLocType();
                // Only these four types count as a fix; any other type increments warn_count and
                // returns before the log line.
                if (result == BDLocation.TypeGpsLocation || result == BDLocation.TypeNetWorkLocation
                        || result == BDLocation.TypeOffLineLocation
                        || result == BDLocation.TypeCacheLocation) {
                    warn_count = 0;
                    // Of the accepted types, only GPS and network fixes within radius go further.
                    // Offline and cache fixes reset warn_count and reach only the log line.
                    if (location.getRadius() <= radius
                            && (location.getLocType() == BDLocation.TypeGpsLocation
                            || location.getLocType() == BDLocation.TypeNetWorkLocation)) {
                        // 有效的精确定位，视为可用轨迹
                        GeoInfo geoInfo = new GeoInfo();
                        // Scaled by one million, e.g. latitude 39.9 becomes 39900000.0.
                        geoInfo.lat = location.getLatitude() * 1e6;
                        geoInfo.lon = location.getLongitude() * 1e6;

                        // Once TIMES fixes are queued, this fix triggers the hand-over instead of
                        // being queued itself.
                        if (lstGeoInfo != null && lstGeoInfo.size() >= TIMES) {
                            if (SysInfo.listGeoIfos != null) {
                                SysInfo.listGeoIfos.addAll(lstGeoInfo);
                            } else {
                                SysInfo.listGeoIfos = lstGeoInfo;
                            }
                            lstGeoInfo.clear();
                            // Set before the thread starts; the thread reads it back through
                            // getNowPosition.
                            setNowPosition(getPath(sb.toString()));
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // The success beep follows the launch at once, without waiting
                                    // for the task. lose gets repeat index -1, so its vibration
                                    // pattern plays once.
                                    if (SysInfo.bOpenGps) {
                                        new UploadGpsAsynctask(GpsService.this, handler).execute(getNowPosition());
                                        success();
                                    } else if (!SysInfo.bOpenGps) {
                                        lose(-1);
                                    }
                                }
                            }).start();
                            points = 0;
                            sb = null;
                            sb = new StringBuffer();
                        } else {
                            // The queued record takes the logged-in user's details, the device
                            // IMEI, the current time, the speed and the coordinates in plain
                            // degrees.
                            GeoInfo geo = new GeoInfo();
                            geo.setBatchId(SysInfo.batchId);
                            geo.setUserId(BaseApplication.getInstance().getUserInfo().getUserId());
                            geo.setUserName(BaseApplication.getInstance().getUserInfo().getUserName());
                            geo.setDeviceType("Phone");
                            geo.setDeviceNumber(Util.getIMEI(BaseApplication.getInstance()));
                            geo.setLatitude(location.getLatitude());
                            geo.setLongitude(location.getLongitude());
                            geo.setSpeed("" + location.getSpeed());
                            geo.setEventTime(DateUtils.getCurrentDate());
                            geo.setCreatedBy(BaseApplication.getInstance().getUserInfo().getUserName());
                            geo.setShortNumber(BaseApplication.getInstance().getUserInfo().getPhoneNumber());
                            geo.setAccountType(BaseApplication.getInstance().getUserInfo().getAccountType());
                            if (lstGeoInfo != null) {
                                lstGeoInfo.add(geo);
                            }
                            points++;
                            totalPoints += 1.0;
                        }

                        // 把最新点位置信息广播出去
                        Intent intent = new Intent();
                        intent.putExtra("lat", location == null ? 0.0 : "" + location.getLatitude());
                        intent.putExtra("lon", location == null ? 0.0 : "" + location.getLongitude());
                        intent.putExtra("rad", location == null ? 0.0 : "" + location.getRadius());
                        // Sent for every accurate fix, queued or flushed, with latitude, longitude
                        // and radius as strings under lat, lon and rad.
                        intent.setAction("com.ljq.activity.CopyOfOverlay");
                        sendBroadcast(intent);
                    }
                } else {
                    warn_count++;
                    return;
                }
                // Reached for any accepted type, including offline and cache fixes, and needs
                // SysInfo.listGeoIfos to be non-null here.
                Log.i("geos.size。。。。", SysInfo.listGeoIfos.size() + "     g");
            }

        }

    }

    long nowTime = 0;

    @Override
    public void onDestroy() {
        mLocClient.disableLocInForeground(true);
        ISOPEN = false;
        SysInfo.batchId = "";
        if (mLocClient != null) {
            mLocClient.stop();
        }
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        super.onDestroy();
    }

    public String getPath(double lon, double lat, double speed, String addrString) {
        // Builds a query string with the stored phoneNumber and the speed; addrString is not
        // included.
        return WEB_SERVER + "?latitude=" + lon + "&longitude=" + lat + "&phoneNumber=" + phoneNumber + "&speed=" + speed;
    }

    public String getPath(String jsonData) {
        // Joins URL and payload with "##" into the single string UploadGpsAsynctask receives: the
        // server URL, then ##, then the buffer text.
        return WEB_SERVER + "##" + jsonData;
    }

    public String getUserTime() {
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String currentTime = sdf.format(date);
        return currentTime + "";
    }

    public void success() {
        boolean text = configSp.getBoolean("text", true);
        boolean vibrator = configSp.getBoolean("vibrator", true);
        boolean sound = configSp.getBoolean("sound", true);
        // With the sound preference on, default true, plays one beep from its own player.
        if (sound) {
            MediaPlayer mp = MediaPlayer.create(this, R.raw.beep);
            mp.start();
            // The beep plays to its end, then its player is released.
            mp.setOnCompletionListener(player -> player.release());
        }
    }

    /**
     * time is the Vibrator repeat index. With -1, as the listener passes, the twelve 100 ms steps
     * of alternating pause and buzz run once, about 1200 ms in all.
     */
    public void lose(int time) {
        boolean text = configSp.getBoolean("text", true);
        boolean vibrator = configSp.getBoolean("vibrator", true);
        boolean sound = configSp.getBoolean("sound", true);
        if (text) {
            handler.sendEmptyMessage(257);
        }
        if (vibrator) {
            long[] pattern = {100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100};
            mVibrator.vibrate(pattern, time);
        }
        if (sound) {
            // Starts three beeps 300 ms apart, about 900 ms in total. Each one replaces
            // mMediaPlayer, so onDestroy stops only the last; each player is released when its
            // beep ends.
            for (int i = 0; i < 3; i++) {
                mMediaPlayer = MediaPlayer.create(this, R.raw.beep);
                mMediaPlayer.start();
                mMediaPlayer.setOnCompletionListener(player -> {
                    player.release();
                    if (mMediaPlayer == player) {
                        mMediaPlayer = null;
                    }
                });
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Must run after mLocClient exists. It sets high-accuracy mode, bd09ll coordinates, address
     * data and GPS, then starts the client before onCreate registers the listener.
     */
    private void _init_location_sdk() {
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy); // 设置定位模式
        option.setCoorType("bd09ll"); // 返回的定位结果是百度经纬度
        option.setScanSpan(span_time * 1000); // 设置发起定位请求的间隔时间为span_time秒
        option.setIsNeedAddress(true); // 返回的定位结果包含地址信息
        option.setOpenGps(true);
        option.setAddrType("all");
        mLocClient.setLocOption(option);
        mLocClient.start();
    }

    public String getNowPosition() {
        return nowposition;
    }

    public void setNowPosition(String msg) {
        nowposition = msg;
    }

    public boolean getServiceState() {
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
