/*
 * Receives incoming messages through BmobListener2's two channels on the main thread. The first
 * channel carries live MessageEvents to onMessageReceive, and the second carries
 * OfflineMessageEvents to onOfflineReceive.
 */
package cn.bmob.newim.listener;

import cn.bmob.newim.event.MessageEvent;
import cn.bmob.newim.event.OfflineMessageEvent;

/**
 * 消息监听回调接口，用户可自定义消息接收回调接口
 */
public abstract class MessageHandler extends BmobListener2<MessageEvent, OfflineMessageEvent> {



    @Override
    protected void post2(OfflineMessageEvent o) {
        onOfflineReceive(o);
    }

    @Override
    protected void post1(MessageEvent m) {
        onMessageReceive(m);
    }

    /**
     * 接收到服务器发来的消息
     */
    public abstract void onMessageReceive(MessageEvent event);

    /**
     * 接收到离线消息
     */
    public abstract void onOfflineReceive(OfflineMessageEvent event);
}
