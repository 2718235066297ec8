/*
 * Wraps a caller's message listener. On a send error it first lets the client decide on
 * reconnecting from the error code. It then forwards the result, null on success, to the caller's
 * listener if there is one.
 */
package cn.bmob.newim.core;

import cn.bmob.newim.listener.MessageListener;
import cn.bmob.v3.exception.BmobException;

/**
 * 消息发送的监听
 */
final class MessageDoneListener extends MessageListener {

    private BmobIMClient client;
    private MessageListener listener;

    MessageDoneListener(BmobIMClient client, MessageListener listener) {
        this.client = client;
        this.listener = listener;
    }

    @Override
    public final void done(BmobException e) {
        if (e != null) {
            BmobIMClient.reconnectOnError(client, e.getErrorCode());
        }
        //通知调用的发送方消息发送情况
        if (listener != null) {
            listener.done(e);
        }
    }
}
