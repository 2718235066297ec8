package cn.bmob.newim.listener;

import cn.bmob.newim.core.ConnectionStatus;
import cn.bmob.v3.exception.BmobException;

/**
 * 连接状态变化的回调
 */
public abstract class ConnectStatusChangeListener extends BmobListener1<ConnectionStatus> implements IListener {

    /**
     * Called on the main thread with the new status.
     */
    public abstract void onChange(ConnectionStatus status);

    @Override
    protected void postDone(ConnectionStatus status, BmobException e) {
        // The error argument is dropped, and only the status reaches onChange.
        onChange(status);
    }
}
