/*
 * Base for single-result callbacks. internalDone may be called from any thread; it calls postDone
 * directly when already on the main thread and otherwise posts a PostDoneTask to the main looper.
 */
package cn.bmob.newim.listener;

import android.os.Handler;
import android.os.Looper;

import cn.bmob.newim.core.utils.BmobIMUtils;
import cn.bmob.v3.exception.BmobException;

/**
 *  定义支持返回一个参数和一个泛型的监听器
 */
public abstract class BmobListener1<T> {

    /**
     * 请求完成时的回调方法
     */
    public void internalDone(BmobException e) {
        // The error-only form passes null as the result, so subclasses may receive a null value.
        this.internalDone(null, e);
    }

    public void internalDone(T t, BmobException e) {
        if (BmobIMUtils.isMainThread()) {// UI线程
            postDone(t, e);
        } else {//子线程
            // The value and error are captured in the task, and the caller returns before postDone
            // runs.
            new Handler(Looper.getMainLooper()).post(new PostDoneTask(this, t, e));
        }
    }

    /**
     * 在UI线程里执行此回调方法
     */
    protected abstract void postDone(T t, BmobException e);
}
