/*
 * Disconnects on purpose. The reconnect flag is cleared before the socket closes so ClosedCallback
 * does not reconnect; then the disconnect is announced and the conversation cache is emptied.
 */
package cn.bmob.newim.core;

import cn.bmob.newim.core.utils.BmobIMUtils;

/**
 * 断开连接
 * @hide
 */
final class DisconnectTask implements Runnable {

    private BmobIMClient client;

    DisconnectTask(BmobIMClient client) {
        this.client = client;
    }

    @Override
    public final void run() {
        client.shouldReconnect = false;
        client.closeSocket();
        BmobIMUtils.onDisconnected(client.context);
        client.conversationCache.clear();
    }
}
