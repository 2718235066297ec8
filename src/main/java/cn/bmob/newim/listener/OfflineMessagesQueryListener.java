/*
 * Callback for an offline-message query: the MessageEvent list and the error are forwarded to done
 * on the main thread. The error-only internalDone form gives a null list.
 */
package cn.bmob.newim.listener;

import cn.bmob.newim.event.MessageEvent;
import cn.bmob.v3.exception.BmobException;

import java.util.List;

/**
 * 查询离线消息的回调接口
 */
public abstract class OfflineMessagesQueryListener extends BmobListener1<List<MessageEvent>> implements IListener{

    public abstract void done(List<MessageEvent> list, BmobException e);

    @Override
    protected void postDone(List<MessageEvent> list, BmobException e) {
        done(list,e);
    }
}
