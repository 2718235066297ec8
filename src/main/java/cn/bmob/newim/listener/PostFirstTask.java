/*
 * Runnable that BmobListener2.internalPost1 posts to the main looper so that post1 receives the
 * first-channel value there.
 */
package cn.bmob.newim.listener;

final class PostFirstTask implements Runnable {
    private Object t1;
    private BmobListener2 listener;

    PostFirstTask(BmobListener2 listener, Object t1) {
        this.listener = listener;
        this.t1 = t1;
    }

    @Override
    public final void run() {
        listener.post1(t1);
    }
}
