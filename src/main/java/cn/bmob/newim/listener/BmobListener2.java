/*
 * Base for callbacks with two separate event channels. internalPost1 and internalPost2 route their
 * value to post1 or post2 on the main thread, either directly or through a PostFirstTask or
 * PostSecondTask posted to the main looper.
 */
package cn.bmob.newim.listener;

import android.os.Handler;
import android.os.Looper;

import cn.bmob.newim.core.utils.BmobIMUtils;

/**
 * 定义支持返回两个参数和一个泛型的监听器
 */
public abstract class BmobListener2<T1, T2> {

    public void internalPost1(T1 t1) {
        if (BmobIMUtils.isMainThread()) {// UI线程
            post1(t1);
        } else {//子线程
            // Posting is asynchronous, so events sent off the main thread are delivered later, in
            // posting order.
            new Handler(Looper.getMainLooper()).post(new PostFirstTask(this, t1));
        }
    }

    public void internalPost2(T2 t2) {
        if (BmobIMUtils.isMainThread()) {// UI线程
            post2(t2);
        } else {//子线程
            new Handler(Looper.getMainLooper()).post(new PostSecondTask(this, t2));
        }
    }


    /**
     * 在UI线程里执行此回调方法
     */
    protected abstract void post1(T1 t);

    /**
     * 在UI线程里执行此回调方法
     */
    protected abstract void post2(T2 t);
}
