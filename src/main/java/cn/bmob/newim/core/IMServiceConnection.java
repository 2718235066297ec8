/*
 * Tracks the binding to the IM service. On connect it stores the binder interface, resets the
 * reconnect count, registers the connect receiver and initialises the service. It then reconnects
 * unless a connection is up or in progress, and links the binder for death notice. On disconnect
 * it clears the binding, marks the status as disconnected and unregisters the receiver. If the
 * app's process is still listed as running, it calls BmobIMClient.init again.
 */
package cn.bmob.newim.core;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import cn.bmob.newim.core.ipc.BaseConnectStub;
import cn.bmob.newim.util.IMLogger;

/**
 * ServiceConnection--绑定、解除绑定service
 */
final class IMServiceConnection implements ServiceConnection {

    private BmobIMClient client;

    IMServiceConnection(BmobIMClient client) {
        this.client = client;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        client.service = BaseConnectStub.asInterface(service);
        client.serviceBound = true;
        // Reset on each successful bind.
        client.reconnectCount = 0;
        BmobIMClient.registerConnectReceiver(client);
        //服务绑定后初始化
        try {
            // A RemoteException from init is only logged; the reconnect check below still runs.
            client.service.init();
        } catch (RemoteException e) {
            IMLogger.info("onServiceConnected-->init error：" + e.getMessage());
            e.printStackTrace();
        }
        // A bind that happens while a connection is up or pending does not start another connect.
        if (client.connectionStatus != ConnectionStatus.CONNECTED && client.connectionStatus != ConnectionStatus.CONNECTING) {
            client.reConnect(null);
        }
        //监听service的情况
        try {
            // A failed link is only printed, and then binder death will not reach
            // BinderDeathRecipient.
            service.linkToDeath(client.deathRecipient, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        client.service = null;
        client.serviceBound = false;
        client.setConnectStatus(ConnectionStatus.DISCONNECT);
        BmobIMClient.unregisterConnectReceiver(client);
        boolean running = false;
        // An empty package name leaves running false, so no re-init happens.
        String mPackageName = client.context.getPackageName();
        if (!TextUtils.isEmpty(mPackageName)) {
            ActivityManager mActivityManager = (ActivityManager) client.context.getSystemService(Context.ACTIVITY_SERVICE);
            // Only a process whose name equals the package name counts; a process named with a
            // suffix after the package name does not match.
            for (ActivityManager.RunningAppProcessInfo process : mActivityManager.getRunningAppProcesses()) {
                if (process.processName.equals(mPackageName)) {
                    running = true;
                    break;
                }
            }
        }
        //进程仍在运行，则重新初始化
        if (running) {
            BmobIMClient.init(client.context);
        }
    }
}
