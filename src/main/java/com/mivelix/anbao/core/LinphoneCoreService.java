/*
 * Keeps the Linphone core service in the foreground and refreshes its status notification on a
 * timer. onCreate builds the notification and starts the service in the foreground with id 1. On
 * Android 8.0+ it first creates a silent, low-importance channel named after the package. Ten
 * seconds later it starts a Timer that posts message 1 to mHandler every 10 s. The handler reads
 * the shared SysInfo.core, picks the icon and text, and reposts the notification under the same
 * id. onDestroy cancels the timer and removes the notification.
 */
package com.mivelix.anbao.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.mivelix.anbao.R;
import com.mivelix.anbao.activity.MainActivity;
import com.mivelix.anbao.data.SysInfo;

import java.util.Timer;
import java.util.TimerTask;

import org.linphone.core.tools.service.CoreService;

public class LinphoneCoreService extends CoreService
{
   private Notification.Builder builder;
   private Notification notification;
   private NotificationManager notificationManager;
   private Timer timer;
   private boolean isPlay=false;
   private TimerTask timerTask;
   /**
    * Created on the service's main thread, so messages sent from the Timer's background thread are
    * handled here, where builder and startForeground are used.
    */
   private Handler mHandler=new Handler(){
     @Override
     public void handleMessage(Message msg) {
       super.handleMessage(msg);
       // Only message 1 is acted on, and only the timer task sends it.
       if (msg.what==1){
         // Connected means the core's state text equals the localized connected string; a null
         // core or null state falls into the else branch.
         if (SysInfo.core!=null&&SysInfo.core.getStateStr()!=null&&
                 SysInfo.core.getStateStr().equals(getString(R.string.status_connected))){
           isPlay=false;
           builder.setSmallIcon(R.mipmap.xfc_icon);
           builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.xfc_icon));
         }else {
           if (SysInfo.core!=null) {
              // While not connected, each tick asks the core to refresh registrations, so retries
              // happen about every 10 s.
              SysInfo.core.refreshRegisters();
           }
           builder.setSmallIcon(R.mipmap.xfc_icon1);
           builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.xfc_icon1));
         }
         if (SysInfo.core!=null) {
           // Any active call takes precedence over the registration state text; with a null core
           // the previous text is kept.
           if (SysInfo.core.getCore().getCalls() != null && SysInfo.core.getCore().getCalls().length > 0) {
             builder.setContentText("正在通话中...");
           } else {
             builder.setContentText(SysInfo.core.getStateStr());
           }
         }
         notification = builder.build();
         // Calling startForeground again with the same id 1 replaces the shown notification
         // instead of adding a second one.
         startForeground(1, notification);
       }
     }
   };
   @Override
   public void onCreate() {
      super.onCreate();
      builder = new Notification.Builder(getApplicationContext());
      Intent nfIntent = new Intent(getApplicationContext(), MainActivity.class);
      builder.setContentIntent(PendingIntent.getActivity(this, 0, nfIntent, 0)) //设置PendingIntent
              .setContentTitle("视频通话服务") // 设置下拉列表里的标题
              .setSmallIcon(R.mipmap.xfc_icon) // 设置状态栏内的小图标
              .setContentText("") // 设置上下文内容
              .setAutoCancel(true)
              .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.xfc_icon))
              .setWhen(System.currentTimeMillis()); // 设置该通知发生的时间

      if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
         builder.setChannelId(getPackageName());
         NotificationChannel channel = new NotificationChannel(getPackageName(), "提示",
                 NotificationManager.IMPORTANCE_LOW);
         // Clearing the channel sound keeps the 10-second updates silent.
         channel.setSound(null,null);
         notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
         notificationManager.createNotificationChannel(channel);
      }
      notification = builder.build(); // 获取构建好的Notification
      startForeground(1, notification);
      // The first tick runs at 0 delay after this 10 s wait, so the first refresh comes about 10 s
      // after onCreate and repeats every 10 000 ms.
      new Handler().postDelayed(() -> {
         timer = new Timer();
         timerTask=new TimerTask(){
            @Override
            public void run() {
               mHandler.sendEmptyMessage(1);
            }};
         timer.schedule(timerTask,0,10000);
      }, 10000);
   }
   /**
    * Both overrides have empty bodies, so base-class calls to them do nothing; the channel and
    * notification come from onCreate.
    */
   @Override
   public void createServiceNotificationChannel() {

   }
   @Override
   public void showForegroundServiceNotification() {

   }
   @Override
   public void hideForegroundServiceNotification() {
      super.hideForegroundServiceNotification();

   }
   @Override
   public synchronized void onDestroy() {
      super.onDestroy();
      // The null check covers a destroy before the 10 s delay has created the timer and task.
      if (timerTask!=null){
         timerTask.cancel();
         timer.cancel();
         timer.purge();
         timer=null;
         timerTask=null;
      }
      // Passing true also removes the notification.
      stopForeground(true);
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      return super.onStartCommand(intent, flags, startId);
   }

}
