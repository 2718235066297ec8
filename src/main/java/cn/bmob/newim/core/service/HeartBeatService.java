/*
 * Each start, triggered by a repeating alarm, sends one heartbeat through the client singleton,
 * then stops the service.
 */
package cn.bmob.newim.core.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import cn.bmob.newim.core.BmobIMClient;
import cn.bmob.newim.util.IMLogger;

/**
 * 由连接成功后设置的重复闹钟启动，每次启动发送一次心跳
 */
public class HeartBeatService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (BmobIMClient.getInstance() != null) {
            BmobIMClient.getInstance().sendHeartbeat();
        } else {
            IMLogger.e("HeartBeatService-->BmobIMClient is null");
        }
        // stopSelf(startId) only stops when no newer start has arrived, and START_NOT_STICKY keeps
        // the system from restarting it after a kill; the next alarm starts it again.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
