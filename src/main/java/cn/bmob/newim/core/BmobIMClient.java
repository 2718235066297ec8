/*
 * Keeps the single IM client for the app's main process. It binds the IM service, opens a socket
 * session for one user id, tracks the connection status, and schedules heartbeats and reconnects.
 * It also serves conversations and user info from a per-uid database manager and two in-memory
 * caches. A connect runs through connectInternal or connectWithoutCheck into doConnect, which sets
 * CONNECTING and asks CommandManager for the server address; connectSocket, onSocketConnected,
 * fetchOfflineMessages and reconnectOnError are static steps that take the client explicitly.
 * Status is stored only by setConnectStatus. Socket work runs on a dedicated HandlerThread,
 * reconnect tasks run on the main looper, and init must run before connect, connectWithoutCheck or
 * getContext, which read the static instance.
 */
package cn.bmob.newim.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import cn.bmob.newim.bean.BmobIMConversation;
import cn.bmob.newim.bean.BmobIMConversationType;
import cn.bmob.newim.bean.BmobIMMessage;
import cn.bmob.newim.bean.BmobIMUserInfo;
import cn.bmob.newim.core.command.AuthReplyCommand;
import cn.bmob.newim.core.command.CommandFactory;
import cn.bmob.newim.core.command.CommandType;
import cn.bmob.newim.core.command.HandshakeReplyCommand;
import cn.bmob.newim.core.command.MessageReplyCommand;
import cn.bmob.newim.core.command.ReceiveMessageCommand;
import cn.bmob.newim.core.config.ResponseCode;
import cn.bmob.newim.core.utils.BmobIMUtils;
import cn.bmob.newim.core.protocol.command.CommandManager;
import cn.bmob.newim.core.remote.RemoteIMService;
import cn.bmob.newim.core.service.BmobIMService;
import cn.bmob.newim.core.service.HeartBeatService;
import cn.bmob.newim.db.BmobIMDBManager;
import cn.bmob.newim.event.MessageEvent;
import cn.bmob.newim.listener.AuthListener;
import cn.bmob.newim.listener.ConnectListener;
import cn.bmob.newim.listener.ConnectStatusChangeListener;
import cn.bmob.newim.listener.ConversationListener;
import cn.bmob.newim.listener.MessageListener;
import cn.bmob.newim.util.IMLogger;
import cn.bmob.newim.util.SharedPrefsStore;
import cn.bmob.v3.Bmob;
import cn.bmob.v3.exception.BmobException;

import com.koushikdutta.async.AsyncNetworkSocket;
import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.AsyncSocket;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class BmobIMClient {

    /**
     * Volatile so the double-checked locking in createInstance publishes a fully built client;
     * stays null in any process that init skips.
     */
    static volatile BmobIMClient instance;
    Context context;
    BmobIMDBManager dbManager;
    String appId;
    /**
     * Mirrored under the "uid" key of the bmobim preferences, so getCurrentUid can fall back to
     * the stored value when this field is empty.
     */
    String currentUid;
    public CommandManager requestManager;
    RemoteIMService service;
    /**
     * mainHandler carries the delayed ReconnectTask posts; workHandler runs handshake, send and
     * disconnect tasks on the "BMOB_WORK" thread.
     */
    Handler mainHandler;
    private HandlerThread workThread;
    private Handler workHandler;
    /**
     * BmobIM初始化状态
     */
    boolean serviceBound = false;
    /**
     * Written only in setConnectStatus, which may decline to store a new status while a reconnect
     * task is pending.
     */
    ConnectionStatus connectionStatus = ConnectionStatus.DISCONNECT;
    /**
     * Both caches are cleared in onSocketConnected when the database manager changes, then
     * refilled from that manager's tables.
     */
    ConcurrentHashMap<String, BmobIMConversation> conversationCache = new ConcurrentHashMap<>();
    ConcurrentHashMap<String, BmobIMUserInfo> userInfoCache = new ConcurrentHashMap<>();
    private ConnectStatusChangeListener connectStatusListener;
    /**
     * Counts reconnects scheduled by setConnectStatus for NETWORK_UNAVAILABLE, capped at 6;
     * onSocketConnected and disConnect reset it to 0.
     */
    int reconnectCount = 0;
    IBinder.DeathRecipient deathRecipient = new BinderDeathRecipient(this);
    boolean shouldReconnect = true;
    public static final String SP_VERSION = "version";
    public static final String SP_HANDSHAKE = "handshake";
    public static final String PREF_NAME = "bmobim";
    ConnectChangeReceiver connectChangeReceiver;
    public static final String BMOB_KEY = "Bmob_APP_KEY";
    AsyncNetworkSocket socket;
    private static String packageName;
    private static String currentProcessName;


    /**
     * Only these codes make reconnectOnError schedule a retry; any other code is just logged.
     */
    static List<Integer> reconnectErrorCodes;

    static {
        reconnectErrorCodes = new ArrayList<Integer>();
        reconnectErrorCodes.add(ResponseCode.ERROR_SDK_AUTH_ERROR.getCode());
        reconnectErrorCodes.add(ResponseCode.ERROR_SDK_CONNECT_ERROR.getCode());
        reconnectErrorCodes.add(ResponseCode.ERROR_SDK_NO_NETWORK.getCode());
        reconnectErrorCodes.add(ResponseCode.ERROR_SDK_SOCKET_CLOSE.getCode());
    }

    /**
     * 注册网络变化、解锁及重连广播
     */
    static void registerConnectReceiver(BmobIMClient client) {
        // One receiver handles connectivity changes, device unlock (USER_PRESENT) and the custom
        // reconnect broadcast.
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        filter.addAction("android.intent.action.USER_PRESENT");
        filter.addAction("cn.bmob.action.RECONNECT");
        client.context.registerReceiver(client.connectChangeReceiver, filter);
    }

    static void connectSocket(BmobIMClient client, String host, int port, String uid, AuthListener listener) {
        // The connect runs on AsyncServer's default reactor; the completion callback gets the
        // client, uid and auth listener so it can continue the session.
        AsyncServer.getDefault().connectSocket(host, port, new ConnectCompletedCallback(client, uid, listener));
    }

    static void fetchOfflineMessages(BmobIMClient client, String uid, ConnectListener listener) {
        // The fetch goes through the CommandManager singleton; OfflineMessagesListener gets the
        // client, the caller's listener and the uid.
        CommandManager.getInstance(client.context).fetchOfflineMessages(uid, new OfflineMessagesListener(client, listener, uid));
    }

    /**
     * socket连接成功：保存uid、加载缓存并启动心跳
     */
    static void onSocketConnected(BmobIMClient client, String uid, AsyncSocket socket) {
        // The uid is stored in the field and preferences before the status becomes CONNECTED, so a
        // status listener notified inside setConnectStatus already sees it through getCurrentUid.
        client.currentUid = uid;
        SharedPrefsStore.getInstance(PREF_NAME).putString("uid", uid);
        client.socket = (AsyncNetworkSocket) socket;
        // Reset before CONNECTED is set, so a later network loss starts a fresh series of up to 6
        // retries.
        client.reconnectCount = 0;
        // Setting CONNECTED also removes any pending reconnect task in setConnectStatus, and the
        // status listener is notified even if the status was already CONNECTED.
        client.setConnectStatus(ConnectionStatus.CONNECTED);
        // Socket closure is reported to ClosedCallback, which also receives the client.
        client.socket.setClosedCallback(new ClosedCallback(client));
        // The database is opened per uid, and the caches are filled from it; entries from a
        // previous uid are removed first.
        BmobIMDBManager dbManager = BmobIMDBManager.getInstance(uid);
        if (client.dbManager != dbManager) {
            client.conversationCache.clear();
            client.userInfoCache.clear();
        }
        client.dbManager = dbManager;
        // Puts overwrite existing keys, so rows from the database replace cached objects with the
        // same id.
        for (BmobIMConversation conversation : client.dbManager.getAllConversation()) {
            client.conversationCache.put(conversation.getConversationId(), conversation);
        }
        for (BmobIMUserInfo info : client.dbManager.getAllUserInfo()) {
            client.userInfoCache.put(info.getUserId(), info);
        }
        Context context = client.context;
        IMLogger.i("startNextHeartbeat:" + context.getPackageName());
        // The PendingIntent matches the one scheduled on an earlier connect, so cancel removes the
        // old alarm before a new one is set and only one heartbeat alarm stays active.
        Intent intent = new Intent(context, HeartBeatService.class);
        intent.setPackage(context.getPackageName());
        PendingIntent service = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(service);
        //心跳间隔，单位为秒
        long interval = SharedPrefsStore.getInstance(PREF_NAME).getLong(SP_HANDSHAKE);
        // The first heartbeat fires at once and then every interval seconds; for example, a stored
        // value of 30 repeats every 30 * 1000L = 30000 ms, and the long literal keeps the product
        // in long arithmetic.
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), interval * 1000L, service);
        // Clears any reconnect task that was still referenced after the status change.
        client.cancelReconnect();
    }

    /**
     * 是否允许重连
     *
     * @param code 错误代码
     */
    static void reconnectOnError(BmobIMClient client, int code) {
        // Any pending reconnect is replaced, so repeated errors leave one task, which runs 1 s
        // after the latest error.
        if (reconnectErrorCodes != null && reconnectErrorCodes.contains(code)) {
            client.cancelReconnect();
            client.reconnectRunnable = new ReconnectTask(client);
            client.mainHandler.postDelayed(client.reconnectRunnable, 1000L);
        } else {
            IMLogger.e("this error(" + code + ") cannot notify ReconnectRunnable.");
        }
    }

    /**
     * Android throws IllegalArgumentException for a receiver that is not registered; it is caught
     * so a double unregister does not crash.
     */
    static void unregisterConnectReceiver(BmobIMClient client) {
        try {
            if (client.connectChangeReceiver != null) {
                client.context.unregisterReceiver(client.connectChangeReceiver);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null until init has run in the main process.
     */
    public static BmobIMClient getInstance() {
        return instance;
    }

    /**
     * 创建单例
     *
     * @param appId
     * @return
     */
    private static BmobIMClient createInstance(Context context,
                                               String appId) {
        // Double-checked locking: the outer check avoids the lock once built, and the inner check
        // stops two racing callers from each constructing a client.
        if (instance == null) {
            synchronized (BmobIMClient.class) {
                if (instance == null) {
                    instance = new BmobIMClient(context, appId);
                }
            }
        }
        return instance;
    }


    /**
     * 初始化
     *
     * @param context
     */
    public static void init(Context context) {
        // The app key is read from the manifest meta-data; a null context fails with
        // IllegalArgumentException before any key lookup.
        String appId = context == null ? null : BmobIMUtils.getAppKey(context);
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }else if (TextUtils.isEmpty(appId)) {
            throw new RuntimeException("Bmob_APP_KEY not defined. You must write Bmob_APP_KEY in AndroidManifest.xml.\n" + "<meta-data\n" + "    android:name=\"Bmob_APP_KEY\"\n" + "    android:value=\"<Your Bmob Application ID>\" />");
        }
        //进行进程限制
        if (currentProcessName == null)
            currentProcessName = BmobIMUtils.getCurrentProcessName();
        if (packageName == null)
            packageName = context.getPackageName();
        IMLogger.e("current:" + currentProcessName + ",main=" + packageName);
        if (packageName != null && !packageName.equals(currentProcessName)) {
            return;
        }
        // The first call builds the client, which binds the service itself; later calls only retry
        // the bind, which does nothing once serviceBound is true.
        if (instance == null) {
            instance = createInstance(context, appId);
        } else {
            instance.bindIMService();
        }
    }

    private BmobIMClient(Context context, String appId) {
        reconnectCount = 0;
        //为了避免引起内存泄露，统一采用ApplicationContext
        this.context = context.getApplicationContext();
        mainHandler = new Handler(Looper.getMainLooper());
        //工作线程
        workThread = new HandlerThread("BMOB_WORK");
        // The thread must be started before getLooper, or the Handler could not be built on it.
        workThread.start();
        workHandler = new Handler(workThread.getLooper());
        requestManager = CommandManager.getInstance(this.context);
        connectChangeReceiver = new ConnectChangeReceiver();
        this.appId = appId;
        shouldReconnect = true;
        // Maps each reply command type to its class for CommandFactory; this is done before the
        // service bind and any connect.
        CommandFactory.register(CommandType.AUTH_REPLY, AuthReplyCommand.class);
        CommandFactory.register(CommandType.HANDSKAKE_REPLY, HandshakeReplyCommand.class);
        CommandFactory.register(CommandType.MESSAGE_REPLY, MessageReplyCommand.class);
        CommandFactory.register(CommandType.RECEIVE_MESSAGE, ReceiveMessageCommand.class);
        bindIMService();
        // Bmob.initialize receives the context exactly as passed in, not the application context
        // kept in the field.
        Bmob.initialize(context, appId);
    }


    private void bindIMService() {
        if (!serviceBound) {//没有连接过的就连接服务
            try {
                Intent serviceIntent = new Intent(context, BmobIMService.class);
                // BIND_AUTO_CREATE creates BmobIMService if it is not running; any exception from
                // bindService is printed and swallowed.
                context.bindService(serviceIntent, new IMServiceConnection(this), Context.BIND_AUTO_CREATE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 获取当前实例的context
     *
     * @return
     */
    public static Context getContext() {
        // Reads the static instance, so init must have created it first.
        if (instance.context == null) {
            throw new IllegalArgumentException("Context is null");
        }
        return instance.context;
    }

    /**
     * Checks run in order: context, uid, then network; the first failure is reported once through
     * the listener, or logged when there is none. An empty uid or no network also cancels the
     * heartbeat alarm, and no network also sets NETWORK_UNAVAILABLE.
     */
    private void connectInternal(String uId, ConnectListener listener) {
        boolean valid = true;
        if (context == null) {
            valid = false;
            if (listener != null) {
                listener.internalDone(new BmobException(ResponseCode.ERROR_SDK_PARAMS_NULL.getCode(),
                        "context is null,You must call BmobIM.init(context) before using BmobIM library."));
            } else {
                IMLogger.e("Context is null");
            }
        } else if (TextUtils.isEmpty(uId)) {
            valid = false;
            if (listener != null) {
                listener.internalDone(new BmobException(ResponseCode.ERROR_SDK_PARAMS_NULL.getCode(),
                        "uId is null，can`t reconnect server"));
            } else {
                IMLogger.e("uId is null，can`t reconnect server");
            }
            BmobIMUtils.cancelHeartbeat(context);
        } else if (!BmobIMUtils.isNetworkAvailable(context)) {
            valid = false;
            BmobIMUtils.cancelHeartbeat(context);
            setConnectStatus(ConnectionStatus.NETWORK_UNAVAILABLE);
            if (listener != null) {
                listener.internalDone(new BmobException(ResponseCode.ERROR_SDK_NO_NETWORK.getCode(), ResponseCode.ERROR_SDK_NO_NETWORK.getMessage()));
            } else {
                IMLogger.e("no network");
            }
        }
        if (valid) {
            // Drops any pending reconnect task first, so setConnectStatus stores the statuses set
            // below instead of deferring them.
            cancelReconnect();
            // getCurrentUid may come from preferences; for a different uid, closeSocket sets
            // DISCONNECT and clears the stored uid before the new session starts.
            if (!uId.equals(getCurrentUid())) {//新的userId进行重连
                closeSocket();//先关闭socket
                doConnect(uId, listener);//开启连接
            } else {//同一个uid的重连
                if (socket != null && socket.isOpen()) {
                    IMLogger.d("BmobClient-->socket is connected");
                    if (listener != null) {
                        // Same uid with an open socket: success is reported with that uid and no
                        // error, and no new connection is made.
                        listener.internalDone(uId, null);
                    }
                } else {//socket被关闭或者未连接的情况
                    // The socket is closed or missing, so any status other than DISCONNECT or
                    // CONNECTING is stale; a connect in progress keeps CONNECTING, so the branch
                    // below starts no second connection.
                    if (connectionStatus != ConnectionStatus.DISCONNECT && connectionStatus != ConnectionStatus.CONNECTING) {
                        setConnectStatus(ConnectionStatus.DISCONNECT);
                    }
                    IMLogger.d("BmobClient-->socket is closed，do reConnect:" + connectionStatus);
                    if (connectionStatus == ConnectionStatus.CONNECTED || connectionStatus == ConnectionStatus.CONNECTING) {
                        IMLogger.d("BmobClient-->reConnecting...");
                    } else {
                        doConnect(uId, listener);
                    }
                }
            }
        }
    }

    /**
     * 连接服务器
     *
     * @param uId
     * @param listener
     */
    public static BmobIMClient connect(String uId, ConnectListener listener) {
        // No null check here, so init must have created the instance in this process.
        instance.connectInternal(uId, listener);
        return instance;
    }

    /**
     * 不进行条件判断直接连接
     *
     * @param uId
     * @param listener
     */
    public static BmobIMClient connectWithoutCheck(String uId, ConnectListener listener) {
        // Skips the context, network and same-uid checks of connectInternal and does not close an
        // existing socket; only an empty uid or a connect already in progress stops it.
        if (instance == null) {
            throw new RuntimeException("you must be call BmobIM.init(context) method before connect");
        }

        if (TextUtils.isEmpty(uId)) {
            if (listener != null) {
                listener.internalDone(new BmobException(ResponseCode.ERROR_SDK_PARAMS_NULL.getCode(),
                        "uId is null，can`t connect server"));
            }
        } else if (instance.connectionStatus == ConnectionStatus.CONNECTING) {
            IMLogger.i("BmobIMClient is connecting");
        } else {
            instance.doConnect(uId, listener);
        }
        return instance;
    }

    /**
     * 执行连接
     *
     * @param uId
     * @param listener
     */
    private void doConnect(final String uId, final ConnectListener listener) {
        // Wraps the caller's listener together with the uid so later connect steps can report
        // through it.
        final ConnectAuthListener authListener = new ConnectAuthListener(this,uId,listener);
        //开始一个新的连接需要先关闭底层作业，状态置为正在连接中
        cancelReconnect();
        setConnectStatus(ConnectionStatus.CONNECTING);
        //获取服务器地址，通过回调函数来执行连接任务的下一步操作
        CommandManager.getInstance(context).fetchServerAddress(uId, new ServerAddressListener(this,uId,authListener));
    }


    final void closeSocket() {
        // The status is set before the uid is cleared, so a listener notified of DISCONNECT still
        // reads the old uid through getCurrentUid.
        setConnectStatus(ConnectionStatus.DISCONNECT);
        clearCurrentUid();
        // The reference is nulled only when the socket was open; a socket that is already closed
        // stays referenced.
        if (socket != null && socket.isOpen()) {
            socket.close();
            socket = null;
        }
    }

    /**
     * 发送心跳
     */
    public void sendHeartbeat() {
        if (context == null) {
            IMLogger.e("context is null");
        } else if (socket != null && socket.isOpen()) {
            // With an open socket, the handshake runs on the worker thread; otherwise reConnect
            // tries again with the stored uid and no listener.
            workHandler.post(new HandshakeTask(this));
        } else {
            IMLogger.e("sendHeartbeat，socket is closed");
            reConnect(null);
        }
    }


    public void reConnect(ConnectListener listener) {
        // After clearCurrentUid the uid is empty, so this path fails with "uId is null" and
        // cancels the heartbeat instead of connecting.
        connectInternal(getCurrentUid(), listener);
    }

    /**
     * 先关闭socket，然后置当前状态为DISCONNECT
     */
    public void disConnect() {
        // Acts only on an open socket. CONNECTED or CONNECTING posts DisconnectTask to the worker
        // thread; any other status except DISCONNECT, such as NETWORK_UNAVAILABLE, becomes
        // DISCONNECT at once and the uid is cleared.
        if (socket != null && socket.isOpen()) {
            cancelReconnect();
            reconnectCount = 0;
            IMLogger.d("current status：" + connectionStatus);
            if (connectionStatus == ConnectionStatus.CONNECTED || connectionStatus == ConnectionStatus.CONNECTING) {
                workHandler.post(new DisconnectTask(this));
            } else if (connectionStatus != ConnectionStatus.DISCONNECT) {
                setConnectStatus(ConnectionStatus.DISCONNECT);
                clearCurrentUid();
            }
        }
    }

    //用于控制当前socket链接状态
    final void setConnectStatus(ConnectionStatus status) {
        // A null status is only logged and changes nothing.
        if (status == null) {
            IMLogger.e("setConnectStatus--->status is null");
        } else {
            //状态不一样的情况下才会执行
            if (instance.connectStatusListener != null && (connectionStatus != status || ConnectionStatus.CONNECTED.equals(status))) {
                instance.connectStatusListener.internalDone(status, null);//方便其他地方调用
            }
            // Reaching CONNECTED ends any pending reconnect, which lets the status be stored
            // below.
            if (status.equals(ConnectionStatus.CONNECTED) && reconnectRunnable != null) {
                IMLogger.i("setConnectStatus--->server is connected ,just remove ReconnectRunnable");
                mainHandler.removeCallbacks(reconnectRunnable);
                reconnectRunnable = null;
            }
            // While a reconnect task is pending, the new status is not stored; it is only logged.
            if (reconnectRunnable == null) {
                // A network retry is scheduled only when the status newly becomes
                // NETWORK_UNAVAILABLE, the device reports a network, and fewer than 6 retries were
                // counted. Example: count 5 posts a sixth task in 3 s and makes the count 6, after
                // which no more are scheduled until a successful connect or disConnect resets it.
                if (status == ConnectionStatus.NETWORK_UNAVAILABLE
                        && reconnectCount < 6
                        && connectionStatus != status
                        && BmobIMUtils.isNetworkAvailable(context)) {
                    reconnectRunnable = new ReconnectTask(this);
                    if (reconnectCount < 6) {
                        reconnectCount = reconnectCount + 1;
                    }
                    IMLogger.i("setConnectStatus--->mReconnectCount + " + reconnectCount + "+, will reconnect.");
                    mainHandler.postDelayed(reconnectRunnable, 1000 * 3l);
                }
                instance.connectionStatus = status;
                IMLogger.d("setConnectStatus--->mCurrentReconnectCount=" + reconnectCount + ",status=" + status.getMsg() + ",mCurrentStatus=" + connectionStatus.getMsg());
            } else {
                IMLogger.i("setConnectStatus--->ReconnectRunnable is continue");
            }
        }
    }

    /**
     * 设置链接状态监听器
     *
     * @param listener
     */
    public void setOnConnectStatusChangeListener(ConnectStatusChangeListener listener) {
        this.connectStatusListener = listener;
    }

    /**
     * 获取当前链接状态
     *
     * @return
     */
    public ConnectionStatus getCurrentConnectStatus() {
        return this.connectionStatus;
    }


    /**
     * 获取当前链接的用户ID
     *
     * @return
     */
    public String getCurrentUid() {
        // The field takes priority; when it is null or empty the preference value is returned,
        // which clearCurrentUid sets to "".
        return TextUtils.isEmpty(currentUid) ? SharedPrefsStore.getInstance(PREF_NAME).getString("uid") : currentUid;
    }

    /**
     * 清除当前UID
     */
    private void clearCurrentUid() {
        this.currentUid = null;
        // Writes "" rather than removing the key, so getCurrentUid then returns "" and callers
        // that test TextUtils.isEmpty treat it as no user.
        SharedPrefsStore.getInstance(PREF_NAME).putString("uid", "");//清空用户的id
    }

    /**
     * 清除链接状态监听器
     */
    public void clear() {
        if (connectStatusListener != null) {
            // Later status changes then notify nobody.
            connectStatusListener = null;
        }
    }

    /**
     * At most one reconnect task is referenced: reconnectOnError cancels the old one first, and
     * setConnectStatus only creates one when none is set.
     */
    ReconnectTask reconnectRunnable;

    /**
     * 关闭当前连接状态的底层作业，避免出现多个连接
     */
    final void cancelReconnect() {
        if (reconnectRunnable != null) {
            // removeCallbacks drops the task only if it is still queued on the main handler; a
            // task that already ran is simply dereferenced.
            mainHandler.removeCallbacks(reconnectRunnable);
            reconnectRunnable = null;
        }
    }

    /**
     * 接收到消息，拼装修改MessageEvent
     *
     * @param fromId
     * @param message
     * @return
     */
    public MessageEvent getOrCreateMessageEvent(String fromId, BmobIMMessage message) {
        // The conversation id becomes the sender's id, and the fromId parameter becomes the
        // recipient and selects the database. For example, a message from "b" received by "a" is
        // stored in a's database under conversation "b".
        String uid = message.getFromId();
        message.setConversationId(uid);
        message.setToId(fromId);
        // An unknown sender is cached and saved with empty name and avatar, even for transient
        // messages.
        BmobIMUserInfo user = getCacheUserInfo(uid, new BmobIMUserInfo(uid, "", ""));
        BmobIMConversation conversation = new BmobIMConversation(BmobIMConversationType.PRIVATE.getValue(), uid, uid, "", message.isTransient());
        if (!message.isTransient()) {//瞬时消息无需保存到数据库
            // Only non-transient messages touch the database; containMessage stops a message that
            // is delivered again from being inserted twice.
            conversation = BmobIMDBManager.getInstance(fromId).getOrCreateConversation(conversation, null);
            message.setUKeyId(user.getId());
            message.setBmobIMConversation(conversation);//在消息上记录
            if (!BmobIMDBManager.getInstance(fromId).containMessage(message)) {
                BmobIMDBManager.getInstance(fromId).insertOrUpdateMessage(message);
            }
        } else {
            IMLogger.d("this msg is transient");
        }
        return new MessageEvent(message, conversation, user);
    }

    /**
     * 发送消息
     *
     * @param message
     * @param listener
     */
    public void sendMessage(BmobIMMessage message, MessageListener listener) {
        // Errors go through MessageDoneListener, synchronously on the caller's thread: first a
        // missing network, then a socket that is missing or not CONNECTED. Only a send that passes
        // both is posted to the worker thread.
        MessageListener runnableListener = new MessageDoneListener(this,listener);
        if (!BmobIMUtils.isNetworkAvailable(context)) {
            runnableListener.internalDone(new BmobException(ResponseCode.ERROR_SDK_NO_NETWORK.getCode(), ResponseCode.ERROR_SDK_NO_NETWORK.getMessage()));
            return;
        }
        if (socket == null || connectionStatus != ConnectionStatus.CONNECTED) {
            runnableListener.internalDone(new BmobException(ResponseCode.ERROR_SDK_SOCKET_CLOSE.getCode(), "please call connect first"));
            return;
        }

        workHandler.post(new SendMessageTask(this,message, runnableListener));
    }

    /**
     * 获取新的会话ID，以便后续更新操作
     *
     * @param conversationId
     */
    public BmobIMConversation getConversation(String conversationId) {
        // On a cache miss, the database row is wrapped by obtain; putIfAbsent keeps whichever
        // object was stored first when two threads race, so every caller gets the same cached
        // object.
        BmobIMConversation conversation = conversationCache.get(conversationId);
        if (conversation == null) {
            BmobIMConversation newConversation = BmobIMConversation.obtain(this,BmobIMDBManager.getInstance(currentUid).getConversation(conversationId));
            conversation = conversationCache.putIfAbsent(conversationId, newConversation);
            if (conversation == null) {
                conversation = newConversation;
            }
        }
        return conversation;
    }

    /**
     * 根据用户id获取用户数据，默认第一次存储到数据库中
     *
     * @param uid
     * @param newUserInfo
     */
    public BmobIMUserInfo getCacheUserInfo(String uid, BmobIMUserInfo newUserInfo) {
        // Lookup order is cache, then the currentUid database. An unknown uid stores the passed
        // newUserInfo, sets its id from the insert result, caches it and returns that same object.
        BmobIMUserInfo user = userInfoCache.get(uid);
        if (user == null) {
            // Uses the currentUid field directly, with no fallback to preferences.
            BmobIMUserInfo newUser = BmobIMDBManager.getInstance(currentUid).getUserInfo(uid);
            if (newUser != null) {
                user = userInfoCache.putIfAbsent(uid, newUser);
                if (user == null) {
                    user = newUser;
                }
            } else {
                user = newUserInfo;
                user.setId(BmobIMDBManager.getInstance(currentUid).insertOrUpdateUserInfo(newUserInfo));
                userInfoCache.put(newUserInfo.getUserId(), newUserInfo);
            }
        }
        return user;
    }


    /**********************************************
     * 会话操作：创建、加载、更新
     *********************************************************/

    /**
     * 创建会话
     *
     * @param type            会话类型
     * @param targetId        私聊会话的targetId指定为聊天对象id
     * @param name            聊天对象名称
     * @param avatar          聊天对象头像
     * @param transientStatus 是否为瞬时会话
     * @return
     */
    public BmobIMConversation createConversation(BmobIMConversationType type, String targetId, String name, String avatar, boolean transientStatus, ConversationListener listener) {
        // Only PRIVATE builds a conversation; GROUP and any other type return null without calling
        // the listener.
        BmobIMConversation conversation = null;
        if (type == BmobIMConversationType.PRIVATE) {
            conversation = startPrivateConversation(new BmobIMUserInfo(targetId, name, avatar), transientStatus, listener);
        } else if (type == BmobIMConversationType.GROUP) {
            //Group
        }
        return conversation;
    }

    /**
     * 开启私聊会话
     *
     * @param targetUserInfo 聊天对象ID与名称
     * @param isTranstient   设置瞬时会话，即该会话聊天完毕不保留会话及消息记录。true:不保存到本地对话列表和数据库；false:保存到本地对话表
     * @return
     */
    public BmobIMConversation startPrivateConversation(BmobIMUserInfo targetUserInfo, boolean isTranstient, ConversationListener listener) {
        BmobIMConversation conversationEntrance = null;
        boolean valid = true;
        // An empty user id or empty name is rejected with ERROR_SDK_PARAMS_NULL, reported once
        // through the listener or logged, and null is returned.
        if (TextUtils.isEmpty(targetUserInfo.getUserId())) {
            valid = false;
            if (listener != null) {
                listener.internalDone(new BmobException(ResponseCode.ERROR_SDK_PARAMS_NULL.getCode(),
                        "uid is null"));
            } else {
                IMLogger.e("uid is null");
            }
        } else if (TextUtils.isEmpty(targetUserInfo.getName())) {
            valid = false;
            if (listener != null) {
                listener.internalDone(new BmobException(ResponseCode.ERROR_SDK_PARAMS_NULL.getCode(),
                        "username is null"));
            } else {
                IMLogger.e("username is null");
            }
        }
        if (valid) {
            // The target's info is upserted and then replaces any cached entry, so name and avatar
            // given here win over older data.
            BmobIMDBManager.getInstance(currentUid).insertOrUpdateUserInfo(targetUserInfo);//更新用户数据
            userInfoCache.put(targetUserInfo.getUserId(), targetUserInfo);
            BmobIMConversation conversation = new BmobIMConversation(BmobIMConversationType.PRIVATE.getValue(), targetUserInfo.getUserId(), targetUserInfo.getName(), targetUserInfo.getAvatar(), isTranstient);
            // A transient conversation is built only in memory and handed to the listener
            // synchronously; a stored one is returned by getOrCreateConversation, with the
            // callback wrapping the listener.
            if (isTranstient) {
                conversationEntrance = conversation;
                if (listener != null) {
                    listener.internalDone(conversation, null);
                }
            } else {
                conversationEntrance = BmobIMDBManager.getInstance(currentUid).getOrCreateConversation(conversation, new ConversationQueryCallback(this,listener));
            }
        }
        return conversationEntrance;
    }


    /**
     * 开启私聊会话
     *
     * @param targetUid 聊天对象ID：
     * @return
     */
    public BmobIMConversation startPrivateConversation(BmobIMUserInfo targetUid, ConversationListener listener) {
        // Defaults to a stored (non-transient) conversation.
        return startPrivateConversation(targetUid, false, listener);
    }

    /**
     * 加载全部的会话
     */
    public List<BmobIMConversation> loadAllConversation() {
        // These database helpers resolve the uid through getCurrentUid, including the preference
        // fallback, and return null here rather than an empty list when no user is set.
        String uid = getCurrentUid();
        if (TextUtils.isEmpty(uid)) {
            return null;
        }
        return BmobIMDBManager.getInstance(uid).getAllConversation();
    }


    /**
     * 根据会话id删除指定会话
     *
     * @param conversationId
     */
    public void deleteConversation(String conversationId) {
        String uid = getCurrentUid();
        if (TextUtils.isEmpty(uid)) {
            return;
        }
        // Removes the row from the database only; conversationCache keeps any cached entry for the
        // id.
        BmobIMDBManager.getInstance(uid).deleteConversation(conversationId);
    }


    /**
     * 根据会话本身来删除会话
     *
     * @param conversation
     */
    public void deleteConversation(BmobIMConversation conversation) {
        // Delegates by id, so the conversation object must be non-null.
        deleteConversation(conversation.getConversationId());
    }


    /**
     * 清空全部对话
     */
    public void clearAllConversation() {
        String uid = getCurrentUid();
        if (TextUtils.isEmpty(uid)) {
            return;
        }
        // Works on the resolved uid's database; does nothing when no uid is set.
        BmobIMDBManager.getInstance(uid).clearAllConversion();
    }

    /**
     * 更新会话数据
     *
     * @param datas
     */
    public void updateConversation(BmobIMConversation datas) {
        String uid = getCurrentUid();
        if (TextUtils.isEmpty(uid)) {
            return;
        }
        // Writes through insertOrReplaceConversation; conversationCache is not updated here.
        BmobIMDBManager.getInstance(uid).insertOrReplaceConversation(datas);
    }

    /**********************************************
     * 未读数及用户资料
     *********************************************************/

    /**
     * 获取某个会话中的未读数
     *
     * @param conversationId
     * @return
     */
    public long getUnReadCount(String conversationId) {
        String uid = getCurrentUid();
        // With no current uid the count is 0 rather than an error; the same holds for
        // getAllUnReadCount.
        return TextUtils.isEmpty(uid) ? 0l : BmobIMDBManager.getInstance(uid).getUnReadCount(conversationId);
    }


    /**
     * 获取所有的未读消息数
     *
     * @return
     */
    public long getAllUnReadCount() {
        String uid = getCurrentUid();
        return TextUtils.isEmpty(uid) ? 0l : BmobIMDBManager.getInstance(uid).getAllUnReadCount();
    }

    /**
     * 更新用户资料
     *
     * @param infos
     */
    public void updateBatchUserInfo(List<BmobIMUserInfo> infos) {
        String uid = getCurrentUid();
        if (TextUtils.isEmpty(uid)) {
            return;
        }
        // Writes the whole list to the database; userInfoCache keeps whatever it already held for
        // those ids.
        BmobIMDBManager.getInstance(uid).insertBatchUserInfo(infos);
    }

    /**
     * 通过用户id查询用户资料
     *
     * @param uid
     * @return
     */
    public BmobIMUserInfo getUserInfo(String uid) {
        String userid = getCurrentUid();
        // Reads the database directly, skipping userInfoCache, and returns null when no current
        // uid is set.
        return TextUtils.isEmpty(userid) ? null : BmobIMDBManager.getInstance(userid).getUserInfo(uid);
    }
}
