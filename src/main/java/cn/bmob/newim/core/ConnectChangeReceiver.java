/*
 * Starts ReConnectService under a wake lock, when an active network is available, for connectivity
 * changes, explicit reconnect requests and screen unlocks. For boot or wake broadcasts it starts
 * BmobIMService if that service is not already running. ReconnectTask sends the reconnect action
 * to this receiver. The network state is read once per broadcast, before branching on the action,
 * and actions matched by no branch are ignored.
 */
package cn.bmob.newim.core;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.WakefulBroadcastReceiver;

import cn.bmob.newim.core.utils.BmobIMUtils;
import cn.bmob.newim.core.service.BmobIMService;
import cn.bmob.newim.core.service.ReConnectService;
import cn.bmob.newim.util.IMLogger;

/** 网络变化、重连、解锁及开机广播接收器
 *  @hide
 */
public class ConnectChangeReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts with no intent or no action are dropped, so the action can be compared below
        // without a null check.
        if (intent == null || intent.getAction() == null)
            return;
        ConnectivityManager connec = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = null;
        // If the active network can't be read, info stays null, and each branch below treats that
        // as no network.
        try {
            info = connec.getActiveNetworkInfo();
        } catch (Exception e) {
            e.printStackTrace();
        }
        final String action = intent.getAction();
        //网络连接变化的广播
        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            if (info != null
                    && info.isAvailable()) {// 当前有可用网络
                IMLogger.debug("receive connectivity change broadcast: send reconnecting broadcast...");
                // startWakefulService acquires a wake lock tied to this intent, which stays held
                // until completeWakefulIntent is called with it.
                Intent mIntent = new Intent(context, ReConnectService.class);
                //以带有WakeLock的方式启动重连服务
                startWakefulService(context, mIntent);
            } else {// 当前无网络
                IMLogger.debug("receive connectivity change broadcast：no network");
            }
        } else if (action.equals("cn.bmob.action.RECONNECT")) {//即时性重连的广播
            IMLogger.debug("receive reconnect broadcast...");
            if (info != null
                    && info.isAvailable()) {// 当前有可用网络
                IMLogger.debug("receive reconnect broadcast:start reconnect service...");
                Intent mIntent = new Intent(context, ReConnectService.class);
                // Same start as for a connectivity change; only the log lines differ.
                startWakefulService(context, mIntent);
            } else {
                IMLogger.debug("receive reconnect broadcast:no network");
            }
        } else if (action.equals(Intent.ACTION_USER_PRESENT)) {//屏幕锁屏后，用户回到界面时发出的广播
            if (info != null
                    && info.isAvailable()) {// 当前有可用网络
                IMLogger.debug("receive user present broadcast：send reconnecting broadcast...");
                Intent mIntent = new Intent(context, ReConnectService.class);
                startWakefulService(context, mIntent);
            } else {// 当前无网络
                IMLogger.debug("receive user present broadcast：no network");
            }
        } else if (action.equals(Intent.ACTION_BOOT_COMPLETED) || action.equals("cn.bmob.action.WAKE")) {
            //开机完成或收到唤醒广播时，若服务未运行则启动服务
            if (!BmobIMUtils.isServiceRunning(context)) {
                IMLogger.debug("receive ( boot completed | wake action ) broadcast:service has be killed，start BmobIMService....");
                // A plain startService without a wake lock, unlike the reconnect branches above.
                context.startService(new Intent(context, BmobIMService.class));
            } else {
                IMLogger.debug("receive ( boot completed | wake action ) broadcast:service is running...");
            }
        }
    }
}
