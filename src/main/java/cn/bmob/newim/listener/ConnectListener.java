/*
 * Connection result callback: BmobListener1 brings the user id and the error onto the main thread,
 * and postDone passes them to done.
 */
package cn.bmob.newim.listener;

import cn.bmob.v3.exception.BmobException;

/**
 * 自定义连接请求的回调
 */
public abstract class ConnectListener extends BmobListener1<String> implements IListener {

    public abstract void done(String userId, BmobException e);

    @Override
    protected void postDone(String userId, BmobException e) {
        done(userId, e);
    }
}
