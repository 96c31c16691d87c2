/* Stand-in for the Linphone SDK's CoreService, which no registry serves: a plain started Service with the notification hooks its subclass overrides. */
package org.linphone.core.tools.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class CoreService extends Service {
    @Override
    public void onCreate() {
        super.onCreate();
        createServiceNotificationChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        showForegroundServiceNotification();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        hideForegroundServiceNotification();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The stand-in has no notification of its own.
     */
    public void createServiceNotificationChannel() {
    }

    /**
     * Does nothing here, while the SDK's service calls startForeground with its notification.
     */
    public void showForegroundServiceNotification() {
    }

    public void hideForegroundServiceNotification() {
        stopForeground(true);
    }
}
