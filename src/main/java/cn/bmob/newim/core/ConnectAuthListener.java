/*
 * Receives the auth result for a new socket connection. On success it stores the socket on the
 * client and fetches offline messages, and that fetch completes the connect listener. On failure
 * it closes the socket and reports the error to the listener, or logs it when there is none.
 */
package cn.bmob.newim.core;

import cn.bmob.newim.listener.AuthListener;
import cn.bmob.newim.listener.ConnectListener;
import cn.bmob.newim.util.IMLogger;
import cn.bmob.v3.exception.BmobException;

import com.koushikdutta.async.AsyncSocket;

/**
 * socket连接认证监听
 */
final class ConnectAuthListener extends AuthListener {

    private BmobIMClient client;
    private String token;
    private ConnectListener listener;

    ConnectAuthListener(BmobIMClient client, String token, ConnectListener listener) {
        this.client = client;
        this.token = token;
        this.listener = listener;
    }

    @Override
    public final void done(AsyncSocket socket, BmobException e) {
        //请求认证成功
        if (e == null) {
            //保存socket
            BmobIMClient.onSocketConnected(client, token, socket);
            // The connect listener is passed on, so its success callback comes from
            // OfflineMessagesListener after the offline fetch, not from here.
            BmobIMClient.fetchOfflineMessages(client, token, listener);
        } else {
            client.closeSocket();
            if (listener != null) {
                listener.internalDone(e);
            } else {
                IMLogger.error(e);
            }
        }
    }
}
