/*
 * Runs when the async socket closes. It logs either a normal close or the error, then asks the
 * client to reconnect only when the client's shouldReconnect flag is set.
 */
package cn.bmob.newim.core;

import cn.bmob.newim.util.IMLogger;

import com.koushikdutta.async.callback.CompletedCallback;

/**
 * 监听socket断开
 */
final class ClosedCallback implements CompletedCallback {

    private BmobIMClient client;

    ClosedCallback(BmobIMClient client) {
        this.client = client;
    }

    @Override
    public final void onCompleted(Exception e) {
        if (e == null) {
            IMLogger.info("setClosedCallback");
        } else {
            IMLogger.error(e);
        }
        IMLogger.debug("need reconnect：" + client.shouldReconnect);
        // 需要重连时自动重连
        if (client.shouldReconnect) {
            client.reConnect(null);
        }
    }
}
