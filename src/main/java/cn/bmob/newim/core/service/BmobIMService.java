/*
 * Keeps the IM SDK alive in the background. On creation it registers a receiver for the
 * once-a-minute system time tick and installs a process-wide crash handler. Each start request
 * moves the service to the foreground and re-arms a repeating wake-up alarm. Binding hands out a
 * stub that initializes the client when it is missing.
 */
package cn.bmob.newim.core.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;

import cn.bmob.newim.core.crash.CrashHandler;
import cn.bmob.newim.util.IMLogger;

/**
 * SDK入口Service
 */
public class BmobIMService extends Service {

    /**
     * Built in the constructor so that the same instance is registered in onCreate and
     * unregistered in onDestroy; unregistering an instance that was never registered throws.
     */
    private TimeTickReceiver timeTickReceiver;

    public BmobIMService() {
        timeTickReceiver = new TimeTickReceiver(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        IMLogger.info("onCreate");
        IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
        registerReceiver(timeTickReceiver, filter);
        // This replaces the default handler for every thread in the process, not only the main
        // thread.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
    }

    @Override
    public IBinder onBind(Intent intent) {
        IMLogger.info("onBind:" + ((intent != null) ? intent.toString() : ""));
        // Each call builds a new stub that holds this service as its context.
        return new ConnectStub(this);
    }

    /**
     * 返回START_STICKY，被kill后会重启，重启后intent为null
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The null checks are needed because a sticky restart delivers a null intent.
        IMLogger.info("onStartCommand:" + ((intent != null) ? intent.toString() : "") + "," + flags + "," + startId);

        // Below API 18 the service goes straight to the foreground; from 18 on it first starts
        // NotifyService. Both branches use id 10000 and an empty Notification.
        if (Build.VERSION.SDK_INT < 18) {
            startForeground(10000, new Notification());
        } else {
            startService(new Intent(this, NotifyService.class));
            startForeground(10000, new Notification());
        }
        IMLogger.info("sendWakeBroadcast:" + this.getPackageName());
        // Request code 0, the same action and FLAG_UPDATE_CURRENT make every start resolve to the
        // same PendingIntent, so the cancel below removes the alarm set by an earlier start.
        PendingIntent pi = PendingIntent.getBroadcast(this, 0, new Intent("cn.bmob.action.WAKE"), PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmMgr = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
        //取消之前设置的重复闹钟
        alarmMgr.cancel(pi);
        long alarmAt = SystemClock.elapsedRealtime();
        long oneTick = 5 * 60 * 1000;//5分钟
        // The alarm first fires at once, at the current elapsed time, and then every 300000 ms.
        // The ELAPSED_REALTIME_WAKEUP type wakes a sleeping device and ignores wall-clock changes.
        alarmMgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarmAt, oneTick, pi);

        return START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        IMLogger.info("onUnbind");
        // Returning false means onRebind is not called when clients bind again.
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        IMLogger.info("onDestroy, pid=" + android.os.Process.myPid());
        unregisterReceiver(timeTickReceiver);
    }
}
