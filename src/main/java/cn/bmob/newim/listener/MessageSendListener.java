package cn.bmob.newim.listener;

import cn.bmob.newim.bean.BmobIMMessage;
import cn.bmob.v3.exception.BmobException;

/**
 * 消息发送的回调：消息保存后onStart，发送完成后done
 */
public abstract class MessageSendListener extends OperationListener<BmobIMMessage> {

    /**
     * Called on the main thread with the message and the error, if any.
     */
    public abstract void done(BmobIMMessage msg, BmobException e);

    @Override
    protected void postDone(BmobIMMessage msg, BmobException e) {
        // Passes the message and the error to done unchanged.
        done(msg, e);
    }
}
