/*
 * Carries one received message to a MessageHandler, together with the conversation it belongs to
 * and the sender's user info. All three values are set once in the constructor and only read
 * afterwards, and none of them is checked for null.
 */
package cn.bmob.newim.event;

import cn.bmob.newim.bean.BmobIMConversation;
import cn.bmob.newim.bean.BmobIMMessage;
import cn.bmob.newim.bean.BmobIMUserInfo;

/**
 * 接收到一条消息的事件：消息、所在会话及发送方资料
 */
public class MessageEvent {

    private BmobIMMessage message;
    private BmobIMConversation conversation;
    private BmobIMUserInfo fromUserInfo;

    public MessageEvent(BmobIMMessage message, BmobIMConversation conversation, BmobIMUserInfo fromUserInfo) {
        this.message = message;
        this.conversation = conversation;
        this.fromUserInfo = fromUserInfo;
    }

    public BmobIMMessage getMessage() {
        return message;
    }

    public BmobIMConversation getConversation() {
        return conversation;
    }

    public BmobIMUserInfo getFromUserInfo() {
        return fromUserInfo;
    }
}
