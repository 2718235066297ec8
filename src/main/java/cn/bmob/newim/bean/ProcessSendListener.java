/*
 * Ends a send by recording its outcome: SENDSUCCESS when there is no error, otherwise SENDFAILED.
 * The message is saved to uid's database and then given to the caller's listener. Only the
 * message, uid and listener are kept from the constructor.
 */
package cn.bmob.newim.bean;

import cn.bmob.newim.db.BmobIMDBManager;
import cn.bmob.newim.listener.MessageListener;
import cn.bmob.newim.listener.MessageSendListener;
import cn.bmob.v3.exception.BmobException;

/**
 * 发送完成后保存消息的最终发送状态并回调
 */
final class ProcessSendListener extends MessageListener {

    private BmobIMMessage message;
    private String uid;
    private MessageSendListener listener;

    ProcessSendListener(BmobIMConversation conversation, boolean resend, BmobIMMessage message, String uid, String local, MessageSendListener listener) {
        this.message = message;
        this.uid = uid;
        this.listener = listener;
    }

    @Override
    public void done(BmobException e) {
        // The status is set and saved before the callback, so the listener receives the message in
        // the state that was stored.
        message.setSendStatus(e == null ? BmobIMSendStatus.SENDSUCCESS.getStatus() : BmobIMSendStatus.SENDFAILED.getStatus());
        BmobIMDBManager.getInstance(uid).insertOrUpdateMessage(message);
        listener.internalDone(message, e);
    }
}
