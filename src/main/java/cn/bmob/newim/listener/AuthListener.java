/*
 * Callback for a socket authentication result: BmobListener1 brings the AsyncSocket and the error
 * onto the main thread, and postDone forwards them to done.
 */
package cn.bmob.newim.listener;

import cn.bmob.v3.exception.BmobException;

import com.koushikdutta.async.AsyncSocket;

/**
 * Socket验证监听器
 */
public abstract class AuthListener extends BmobListener1<AsyncSocket> implements IListener {

    public abstract void done(AsyncSocket socket, BmobException e);
    @Override
    protected void postDone(AsyncSocket socket, BmobException e) {
        done(socket, e);
    }
}
