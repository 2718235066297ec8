/*
 * Callback for operations that yield one BmobIMConversation; BmobListener1 delivers the
 * conversation and the error on the main thread, and postDone passes them to done.
 */
package cn.bmob.newim.listener;

import cn.bmob.newim.bean.BmobIMConversation;
import cn.bmob.v3.exception.BmobException;

/**
 * 会话的回调接口
 */
public abstract class ConversationListener extends BmobListener1<BmobIMConversation> implements IListener{

    public abstract void done(BmobIMConversation c, BmobException e);

    @Override
    protected void postDone(BmobIMConversation c, BmobException e) {
        done(c,e);
    }
}
