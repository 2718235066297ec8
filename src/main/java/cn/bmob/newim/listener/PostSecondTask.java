/*
 * Runnable that BmobListener2.internalPost2 posts to the main looper so that post2 receives the
 * second-channel value there.
 */
package cn.bmob.newim.listener;

final class PostSecondTask implements Runnable {
    private Object t2;
    private BmobListener2 listener;

    PostSecondTask(BmobListener2 listener, Object t2) {
        this.listener = listener;
        this.t2 = t2;
    }

    @Override
    public final void run() {
        listener.post2(t2);
    }
}
