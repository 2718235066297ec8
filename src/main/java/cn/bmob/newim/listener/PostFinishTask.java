/*
 * Runnable that holds an OperationListener and calls its postFinish when run.
 */
package cn.bmob.newim.listener;

final class PostFinishTask implements Runnable {
    private OperationListener listener;

    PostFinishTask(OperationListener listener) {
        this.listener = listener;
    }

    @Override
    public final void run() {
        listener.postFinish();
    }
}
