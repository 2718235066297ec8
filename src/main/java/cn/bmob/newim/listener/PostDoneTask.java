/*
 * Runnable that BmobListener1 posts to the main looper. It holds the listener, result and error
 * captured on the calling thread and, when run, hands them to the listener's postDone.
 */
package cn.bmob.newim.listener;

import cn.bmob.v3.exception.BmobException;

final class PostDoneTask implements Runnable {
    private Object value;
    private BmobException exception;
    private BmobListener1 listener;

    PostDoneTask(BmobListener1 listener, Object value, BmobException exception) {
        this.listener = listener;
        this.value = value;
        this.exception = exception;
    }

    @Override
    public final void run() {
        listener.postDone(value, exception);
    }
}
