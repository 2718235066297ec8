package cn.bmob.newim.core;

import android.content.Intent;

import cn.bmob.newim.util.IMLogger;

/**
 * 即时性重连
 * @hide
 */
final class ReconnectTask implements Runnable {

    private BmobIMClient client;

    public ReconnectTask(BmobIMClient client) {
        this.client = client;
    }

    /**
     * Sends an explicit RECONNECT broadcast to ConnectChangeReceiver, which starts
     * ReConnectService if there is a network, and then clears itself from the client.
     */
    @Override
    public final void run() {
        IMLogger.trace("ReconnectRunnable--->send reconnecting broadcast...");
        Intent intent = new Intent(client.context, ConnectChangeReceiver.class);
        intent.setAction("cn.bmob.action.RECONNECT");
        client.context.sendBroadcast(intent);
        client.reconnectRunnable = null;
    }
}
