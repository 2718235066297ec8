/*
 * Error-only callback for conversation queries: postDone drops the Void result, so done receives
 * just the error on the main thread.
 */
package cn.bmob.newim.listener;

import cn.bmob.v3.exception.BmobException;

/**
 * 会话查询的回调
 */

public abstract class ConversationQueryListener extends BmobListener1<Void> implements IListener {

    public abstract void done(BmobException e);

    @Override
    protected void postDone(Void v, BmobException e) {
       done(e);
    }
}
