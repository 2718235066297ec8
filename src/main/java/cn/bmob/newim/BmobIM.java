/*
 * Static entry point for the app. init and connect delegate to BmobIMClient. Registered
 * MessageHandlers are kept in a static copy-on-write list, and each handerMessage overload walks
 * that list to pass an online or offline event to every handler in the order of registration.
 */
package cn.bmob.newim;

import android.content.Context;

import cn.bmob.newim.core.BmobIMClient;
import cn.bmob.newim.event.MessageEvent;
import cn.bmob.newim.event.OfflineMessageEvent;
import cn.bmob.newim.listener.ConnectListener;
import cn.bmob.newim.listener.MessageHandler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 应用使用IM的入口：初始化、连接、注册消息处理器
 */
public class BmobIM {

    /**
     * Application context, set only after the client's init has returned.
     */
    public static Context appContext;

    private static final BmobIM instance = new BmobIM();

    /**
     * Copy-on-write, so a handler registered while handerMessage is iterating does not disturb
     * that loop. Duplicates are kept, so a handler registered twice gets each event twice.
     */
    private static final List<MessageHandler> handlers = new CopyOnWriteArrayList<>();

    private BmobIM() {
    }

    public static BmobIM getInstance() {
        return instance;
    }

    /**
     * 初始化，应用启动时调用一次，AndroidManifest.xml中需有Bmob_APP_KEY
     */
    public static void init(Context context) {
        // The client is initialized first, so appContext still holds its earlier value, or null,
        // while the client's init runs.
        BmobIMClient.init(context);
        appContext = context.getApplicationContext();
    }

    /**
     * 以uid连接服务器
     */
    public static void connect(String uid, ConnectListener listener) {
        BmobIMClient.connect(uid, listener);
    }

    /**
     * 当前连接的用户id
     */
    public String getCurrentUid() {
        return BmobIMClient.getInstance().getCurrentUid();
    }

    /**
     * 注册消息处理器，接收在线及离线消息
     */
    public static void registerMessageHandler(MessageHandler handler) {
        handlers.add(handler);
    }

    /**
     * Passes an online message event to each registered handler through internalPost1.
     */
    public static void handerMessage(MessageEvent event) {
        for (MessageHandler handler : handlers) {
            handler.internalPost1(event);
        }
    }

    /**
     * Passes an offline batch event to each registered handler through internalPost2.
     */
    public static void handerMessage(OfflineMessageEvent event) {
        for (MessageHandler handler : handlers) {
            handler.internalPost2(event);
        }
    }
}
