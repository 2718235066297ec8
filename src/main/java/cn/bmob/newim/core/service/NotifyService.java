/*
 * Puts itself in the foreground with notification id 10000 and an empty Notification, then stops
 * itself straight away.
 */
package cn.bmob.newim.core.service;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * 与BmobIMService使用同一个前台通知id，然后停止自身
 */
public class NotifyService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(10000, new Notification());
        stopSelf();
        // Not restarted by the system if killed.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
