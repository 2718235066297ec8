package cn.bmob.newim.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.SparseArray;

/**
 * 可持有WakeLock启动服务的广播接收器
 */
public abstract class BaseReceiver extends BroadcastReceiver {

    private static final String EXTRA_WAKE_LOCK_ID = "cn.bmob.newim.wakelockid";

    private static final SparseArray<PowerManager.WakeLock> wakeLocks = new SparseArray<>();

    private static int nextId = 1;

    /**
     * 启动服务并持有WakeLock，服务完成后需调用completeWakefulIntent释放
     */
    public static void startWakefulService(Context context, Intent intent) {
        synchronized (wakeLocks) {
            int id = nextId++;
            intent.putExtra(EXTRA_WAKE_LOCK_ID, id);
            if (context.startService(intent) == null) {
                return;
            }
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "bmob:wake:" + intent.getComponent().flattenToShortString());
            wakeLock.setReferenceCounted(false);
            wakeLock.acquire(60 * 1000L);
            wakeLocks.put(id, wakeLock);
        }
    }

    /**
     * 释放startWakefulService所持有的WakeLock
     */
    public static void completeWakefulIntent(Intent intent) {
        int id = intent.getIntExtra(EXTRA_WAKE_LOCK_ID, 0);
        if (id == 0) {
            return;
        }
        synchronized (wakeLocks) {
            PowerManager.WakeLock wakeLock = wakeLocks.get(id);
            if (wakeLock != null) {
                wakeLock.release();
                wakeLocks.remove(id);
            }
        }
    }
}
