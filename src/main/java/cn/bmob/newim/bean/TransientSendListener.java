/*
 * Completes a send in a transient conversation by passing the original message and any error to
 * the caller's listener. It sets no send status and does not write to the database.
 */
package cn.bmob.newim.bean;

import cn.bmob.newim.listener.MessageListener;
import cn.bmob.newim.listener.MessageSendListener;
import cn.bmob.v3.exception.BmobException;

/**
 * 暂态会话的发送回调，不保存消息
 */
final class TransientSendListener extends MessageListener {

    private MessageSendListener listener;
    private BmobIMMessage message;

    TransientSendListener(BmobIMConversation conversation, MessageSendListener listener, BmobIMMessage message) {
        this.listener = listener;
        this.message = message;
    }

    @Override
    public void done(BmobException e) {
        listener.internalDone(message, e);
    }
}
