/*
 * Error-only callback for message operations: postDone ignores any result value and calls done
 * with the error.
 */
package cn.bmob.newim.listener;

import cn.bmob.v3.exception.BmobException;

/**
 * 消息操作的回调
 */
public abstract class MessageListener extends BmobListener1 implements IListener{

    public abstract void done(BmobException e);

    @Override
    protected void postDone(Object o, BmobException e) {
        done(e);
    }
}
