/*
 * Forwarding listener for pages of older messages; it behaves exactly like LoadMessagesListener
 * and adds nothing of its own.
 */
package cn.bmob.newim.bean;

import cn.bmob.newim.listener.MessagesQueryListener;

/**
 * 把更早的一页消息交给调用方
 */
final class LoadMoreMessagesListener extends LoadMessagesListener {

    LoadMoreMessagesListener(BmobIMConversation conversation, MessagesQueryListener listener) {
        super(conversation, listener);
    }
}
