/*
 * Lets background work report start, progress and finish on the main thread. Each internal method
 * runs its post step at once when already on the main thread, and otherwise posts a task to the
 * main looper. Each post step calls the matching hook, which subclasses may override and which
 * does nothing by default.
 */
package cn.bmob.newim.listener;

import android.os.Handler;
import android.os.Looper;

import cn.bmob.newim.core.utils.BmobIMUtils;

/**
 * 带开始、进度、结束步骤的操作监听器，每一步都在UI线程回调
 */
public abstract class OperationListener<T> extends BmobListener1<T> implements IListener {

    /**
     * 同步操作的结果容器
     */
    public static class Result<T> {
        public T value;
    }

    public void internalStart(T t) {
        if (BmobIMUtils.isMainThread()) {
            postStart(t);
        } else {
            // On the main thread the hook has finished before internalStart returns; from any
            // other thread it runs later, in the order the tasks were posted.
            new Handler(Looper.getMainLooper()).post(new PostStartTask(this, t));
        }
    }

    public void internalProgress(int value) {
        if (BmobIMUtils.isMainThread()) {
            postProgress(value);
        } else {
            new Handler(Looper.getMainLooper()).post(new PostProgressTask(this, value));
        }
    }

    public void internalFinish() {
        if (BmobIMUtils.isMainThread()) {
            postFinish();
        } else {
            new Handler(Looper.getMainLooper()).post(new PostFinishTask(this));
        }
    }

    protected void postStart(T t) {
        onStart(t);
    }

    protected void postProgress(int value) {
        onProgress(value);
    }

    protected void postFinish() {
        onFinish();
    }

    /** 操作开始 */
    public void onStart(T t) {
    }

    /** 操作进度 */
    public void onProgress(int value) {
    }

    /** 操作结束 */
    public void onFinish() {
    }
}
