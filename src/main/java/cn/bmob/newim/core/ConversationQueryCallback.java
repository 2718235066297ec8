/*
 * Receives a conversation loaded from the database, caches it on the client by conversation id,
 * and passes it to the listener with no error.
 */
package cn.bmob.newim.core;

import cn.bmob.newim.bean.BmobIMConversation;
import cn.bmob.newim.db.BmobIMDBManager;
import cn.bmob.newim.listener.ConversationListener;

/**
 * @hide
 */
final class ConversationQueryCallback implements BmobIMDBManager.DBQueryCallback {

    private BmobIMClient client;
    private ConversationListener listener;

    ConversationQueryCallback(BmobIMClient client, ConversationListener listener) {
        this.client = client;
        this.listener = listener;
    }

    @Override
    public final void done(BmobIMConversation conversation) {
        // put replaces any cached conversation with the same id; DisconnectTask empties this
        // cache.
        client.conversationCache.put(conversation.getConversationId(), conversation);
        if (listener != null) {
            listener.internalDone(conversation, null);
        }
    }
}
