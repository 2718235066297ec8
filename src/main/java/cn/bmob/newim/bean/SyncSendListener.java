/*
 * Bridge for a blocking send. done stores the message in the shared Result and then counts down
 * the latch, which releases the thread waiting on it.
 */
package cn.bmob.newim.bean;

import cn.bmob.newim.listener.MessageSendListener;
import cn.bmob.newim.listener.OperationListener;
import cn.bmob.v3.exception.BmobException;

import java.util.concurrent.CountDownLatch;

/**
 * 同步发送：记下结果并唤醒等待的线程
 */
final class SyncSendListener extends MessageSendListener {

    private OperationListener.Result<BmobIMMessage> result;
    private CountDownLatch latch;

    SyncSendListener(BmobIMConversation conversation, OperationListener.Result<BmobIMMessage> result, CountDownLatch latch) {
        this.result = result;
        this.latch = latch;
    }

    @Override
    public void done(BmobIMMessage msg, BmobException e) {
        // Written before countDown, so a thread that returns from await on this latch sees the
        // value.
        result.value = msg;
        latch.countDown();
    }
}
