/*
 * Base class for the Robolectric tests of the IM client. Before each test it clears the library's
 * static state by reflection and starts an IMServer on loopback whose address goes into the
 * bmob.im.server system property. It also puts the app key into the package meta-data and
 * registers a BmobIMService binder for bindService. After each test it clears shouldReconnect on
 * every client it created and closes the server. Its helpers connect users, send, collect and read
 * back messages, and they run the main looper until a condition holds so that posted callbacks
 * actually execute.
 */
package cn.bmob.newim.core;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import cn.bmob.newim.BmobIM;
import cn.bmob.newim.bean.BmobIMConversation;
import cn.bmob.newim.bean.BmobIMMessage;
import cn.bmob.newim.bean.BmobIMMessageType;
import cn.bmob.newim.bean.BmobIMUserInfo;
import cn.bmob.newim.core.protocol.command.CommandManager;
import cn.bmob.newim.core.service.BmobIMService;
import cn.bmob.newim.db.BmobIMDBManager;
import cn.bmob.newim.event.MessageEvent;
import cn.bmob.newim.event.OfflineMessageEvent;
import cn.bmob.newim.listener.ConnectListener;
import cn.bmob.newim.listener.MessageHandler;
import cn.bmob.newim.listener.MessageSendListener;
import cn.bmob.newim.listener.MessagesQueryListener;
import cn.bmob.v3.exception.BmobException;

import imserver.IMServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Plays the app and the system around the library: the app's meta-data, the IM server stand-in on
 * loopback, the binder of a real BmobIMService for bindService, and the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class IMTestBase {

    /**
     * The key passed to IMServer and set as the app's key by default; setAppKey can replace it for
     * a single test.
     */
    protected static final String APP_KEY = "test-app-key";

    protected Application app;
    protected IMServer server;
    /**
     * Every client that init returned, so stopServer can clear shouldReconnect on each of them,
     * not only the latest.
     */
    private final List<BmobIMClient> clients = new ArrayList<>();

    @Before
    public void startAppAndServer() throws Exception {
        // The library's singletons outlive a test in Robolectric's shared sandbox.
        BmobIMClient.instance = null;
        BmobIM.appContext = null;
        // Each pair names a class and one of its static fields; maps and collections are emptied
        // in place, and any other value, such as a singleton instance, is set to null.
        for (Object[] s : new Object[][]{{CommandManager.class, "instance"}, {LocalBroadcastManager.class, "mInstance"},
                {BmobIMDBManager.class, "managers"}, {BmobIM.class, "handlers"}}) {
            Field field = ((Class<?>) s[0]).getDeclaredField((String) s[1]);
            field.setAccessible(true);
            Object value = field.get(null);
            if (value instanceof Map) {
                ((Map<?, ?>) value).clear();
            } else if (value instanceof Collection) {
                ((Collection<?>) value).clear();
            } else {
                field.set(null, null);
            }
        }
        app = RuntimeEnvironment.getApplication();
        server = new IMServer(APP_KEY, 30);
        // The client takes the server address from this property; ConnectTest repoints it to reach
        // an unused port.
        System.setProperty("bmob.im.server", server.getAddress());
        setAppKey(APP_KEY);
        // The service is created only to obtain its binder, which is registered as the result
        // bindService returns for BmobIMService; the service object is then destroyed.
        ServiceController<BmobIMService> service = Robolectric.buildService(BmobIMService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BmobIMService.class), service.get().onBind(new Intent()));
        service.destroy();
    }

    @After
    public void stopServer() {
        // Adding the current instance covers a client that was set up outside init; a duplicate
        // entry only clears the flag twice.
        clients.add(BmobIMClient.getInstance());
        for (BmobIMClient client : clients) {
            if (client != null) {
                client.shouldReconnect = false;
            }
        }
        server.close();
    }

    protected void setAppKey(String key) throws Exception {
        Bundle metaData = new Bundle();
        metaData.putString(BmobIMClient.BMOB_KEY, key);
        // The key goes under BMOB_KEY in the installed package's meta-data, which is where the
        // client reads it during init.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA);
    }

    /** Starts the library as a new app process would (a second one in this JVM forgets the first). */
    protected BmobIMClient init() {
        // Resetting the stored uid to "" makes each init start with no remembered user; a test
        // that needs one writes it after init.
        app.getSharedPreferences(BmobIMClient.PREF_NAME, 0).edit().putString("uid", "").commit();
        // Nulling the instance makes BmobIM.init build a new client, so the earlier client object
        // keeps working but is no longer returned by getInstance.
        BmobIMClient.instance = null;
        BmobIM.init(app);
        // Running the main looper lets work posted during init finish before the client is
        // returned.
        idle();
        clients.add(BmobIMClient.getInstance());
        return BmobIMClient.getInstance();
    }

    /** Connects as uid through BmobIM.connect and waits for ConnectListener.done. */
    protected BmobIMClient connect(String uid) {
        // Fails the test with the uid and the error when connect reports one.
        BmobException error = connectError(uid);
        assertNull("connect " + uid + ": " + error, error);
        return BmobIMClient.getInstance();
    }

    protected BmobException connectError(String uid) {
        final AtomicReference<Object> result = new AtomicReference<>();
        BmobIM.connect(uid, new ConnectListener() {
            @Override
            public void done(String userId, BmobException e) {
                // Stores the userId on success and the exception on failure, so null means the
                // listener has not run yet and waitFor keeps looping.
                result.set(e == null ? userId : e);
            }
        });
        waitFor("connect " + uid, () -> result.get() != null);
        return result.get() instanceof BmobException ? (BmobException) result.get() : null;
    }

    /** What a MessageSendListener heard. */
    static class Sent extends MessageSendListener {
        /**
         * Send status of the message as seen in onStart.
         */
        int statusAtStart;
        /**
         * Last value passed to onProgress; FileMessageTest expects 100 after a completed upload.
         */
        int progress;
        BmobIMMessage message;
        BmobException error;
        boolean done;

        @Override
        public void onStart(BmobIMMessage msg) {
            statusAtStart = msg.getSendStatus();
        }

        @Override
        public void onProgress(int value) {
            progress = value;
        }

        @Override
        public void done(BmobIMMessage msg, BmobException e) {
            message = msg;
            error = e;
            // Set after message and error; send and waitFor poll this flag.
            done = true;
        }
    }

    /**
     * Events from the registered MessageHandler, in arrival order; a copy-on-write list, so it can
     * be read while events are being added.
     */
    protected final List<MessageEvent> received = new CopyOnWriteArrayList<>();

    static BmobIMMessage text(String content) {
        BmobIMMessage message = new BmobIMMessage();
        message.setMsgType(BmobIMMessageType.TEXT.getType());
        message.setContent(content);
        return message;
    }

    static Sent send(BmobIMConversation conversation, BmobIMMessage message) {
        Sent sent = new Sent();
        conversation.sendMessage(message, sent);
        // Runs the main looper until done is called; a send that never finishes fails the test
        // after ten seconds.
        waitFor("send " + message.getContent(), () -> sent.done);
        return sent;
    }

    /**
     * count is 1-based: receive(2) waits until at least two events have arrived and returns
     * received.get(1).
     */
    MessageEvent receive(int count) {
        waitFor(count + " received", () -> received.size() >= count);
        return received.get(count - 1);
    }

    static List<BmobIMMessage> stored(String uid, String conversationId) {
        final List<List<BmobIMMessage>> page = new CopyOnWriteArrayList<>();
        // Asks for up to 100 messages of the conversation.
        BmobIMDBManager.getInstance(uid).loadMessages(conversationId, 100, new MessagesQueryListener() {
            @Override
            public void done(List<BmobIMMessage> list, BmobException e) {
                page.add(list);
            }
        });
        // Only the first page is used, and an empty list comes back if the listener has not run by
        // the time loadMessages returns.
        return page.isEmpty() ? Collections.<BmobIMMessage>emptyList() : page.get(0);
    }

    /** Alice connects first, then Bob, whose client answers for this process from then on. */
    BmobIMConversation aliceTalksToBob() {
        BmobIMClient alice = init();
        connect("alice");
        // The second init replaces the singleton, so from here on BmobIMClient.getInstance returns
        // bob's client, while alice's object stays connected.
        init();
        connect("bob");
        collectReceivedMessages();
        // Obtaining the conversation with alice's client makes messages sent on it go out from
        // alice to bob.
        return BmobIMConversation.obtain(alice, alice.startPrivateConversation(new BmobIMUserInfo("bob", "Bob", ""), null));
    }

    /** The app's MessageHandler, registered through BmobIM: live messages go to received. */
    void collectReceivedMessages() {
        // Each live message becomes one entry in received; offline batches are ignored.
        BmobIM.registerMessageHandler(new MessageHandler() {
            @Override
            public void onMessageReceive(MessageEvent event) {
                received.add(event);
            }

            @Override
            public void onOfflineReceive(OfflineMessageEvent event) {
            }
        });
    }

    protected static void idle() {
        // Runs every task currently queued on the main looper, on this thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // Wall-clock deadline ten seconds after the first check.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            idle();
            try {
                // The short sleep gives socket and server threads time to deliver between looper
                // runs.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A last idle runs tasks queued by the time the condition held, such as callbacks that
        // follow the awaited one.
        idle();
    }
}
