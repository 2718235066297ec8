/*
 * Runnable that stores an OperationListener and a start value, then passes the value to the
 * listener's postStart when run.
 */
package cn.bmob.newim.listener;

final class PostStartTask implements Runnable {
    private OperationListener listener;
    private Object value;

    PostStartTask(OperationListener listener, Object value) {
        this.listener = listener;
        this.value = value;
    }

    @Override
    public final void run() {
        listener.postStart(value);
    }
}
