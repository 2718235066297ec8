/*
 * Callback for a query that returns one string; postDone forwards the string and the error to done
 * on the main thread.
 */
package cn.bmob.newim.listener;

import cn.bmob.v3.exception.BmobException;

/**
 * 自定义查询接口
 */
public abstract class QueryListener extends BmobListener1<String> implements IListener{

    public abstract void done(String s, BmobException e);

    @Override
    protected void postDone(String s, BmobException e) {
        done(s,e);
    }
}
