/*
 * Forwards a page of messages loaded from local storage to the caller's listener. The list and the
 * error are passed to internalDone unchanged; the conversation argument is not stored.
 */
package cn.bmob.newim.bean;

import cn.bmob.newim.listener.MessagesQueryListener;
import cn.bmob.v3.exception.BmobException;

import java.util.List;

/**
 * 把本地查询到的一页消息交给调用方
 */
class LoadMessagesListener extends MessagesQueryListener {

    private MessagesQueryListener listener;

    LoadMessagesListener(BmobIMConversation conversation, MessagesQueryListener listener) {
        this.listener = listener;
    }

    @Override
    public void done(List<BmobIMMessage> list, BmobException e) {
        listener.internalDone(list, e);
    }
}
