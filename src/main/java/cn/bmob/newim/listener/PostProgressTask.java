/*
 * Runnable that captures a progress value when it is created and passes it to an
 * OperationListener's postProgress when run.
 */
package cn.bmob.newim.listener;

final class PostProgressTask implements Runnable {
    private OperationListener listener;
    private int progress;

    PostProgressTask(OperationListener listener, int progress) {
        this.listener = listener;
        this.progress = progress;
    }

    @Override
    public final void run() {
        listener.postProgress(progress);
    }
}
