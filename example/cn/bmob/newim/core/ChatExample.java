/*
 * Runs a two-user chat end to end under Robolectric against an IMServer listening on a loopback
 * address. It puts an app key into the application's meta-data, hands the created BmobIMService's
 * binder to bindService, then initializes and connects alice. It then clears the client singleton
 * so that a second init and connect act as bob's process. Alice opens a private conversation with
 * bob and sends one text message. The main looper is pumped until both alice's send callback and
 * bob's handler have fired, and then bob's unread count is printed.
 */
package cn.bmob.newim.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import cn.bmob.newim.BmobIM;
import cn.bmob.newim.bean.BmobIMConversation;
import cn.bmob.newim.bean.BmobIMMessage;
import cn.bmob.newim.bean.BmobIMMessageType;
import cn.bmob.newim.bean.BmobIMSendStatus;
import cn.bmob.newim.bean.BmobIMUserInfo;
import cn.bmob.newim.core.service.BmobIMService;
import cn.bmob.newim.event.MessageEvent;
import cn.bmob.newim.event.OfflineMessageEvent;
import cn.bmob.newim.listener.ConnectListener;
import cn.bmob.newim.listener.MessageHandler;
import cn.bmob.newim.listener.MessageSendListener;
import cn.bmob.v3.exception.BmobException;

import imserver.IMServer;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Two users chat through the IM server stand-in on loopback. Robolectric plays the phone; this
 * class plays the app (its Bmob_APP_KEY meta-data, its calls) and the system (the service's binder,
 * the main looper, a second app process), and prints each step.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatExample {

    /**
     * Prints one step of the example with a fixed prefix so the lines can be told apart from other
     * output.
     */
    static void step(String text) {
        System.out.println("[example] " + text);
    }

    /** The main looper runs what the library posted to it, as a phone's would. */
    static void runMainLooperUntil(BooleanSupplier done) throws InterruptedException {
        // Each round idles the main looper once and then sleeps 5 ms, for up to 2000 rounds, which
        // is about ten seconds of sleep in all. The condition is checked before every round, so a
        // condition that is already true returns without idling.
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // Checked once more after the loop, because the last idle may have completed the work just
        // as the counter ran out.
        if (!done.getAsBoolean()) {
            throw new IllegalStateException("no answer in ten seconds");
        }
    }

    /**
     * Connects the current client as uid and waits for the listener's answer by pumping the main
     * looper.
     */
    static void connect(final String uid) throws InterruptedException {
        // One-element array, because the anonymous listener can only capture an effectively final
        // local but still has to hand its answer back.
        final String[] answer = new String[1];
        BmobIM.connect(uid, new ConnectListener() {
            @Override
            public void done(String userId, BmobException e) {
                answer[0] = e == null ? "connected as " + userId : "failed: " + e;
            }
        });
        runMainLooperUntil(() -> answer[0] != null);
        // The status comes from whichever client is the singleton at that moment, so after the
        // reset it is bob's.
        step("BmobIM.connect(\"" + uid + "\") -> " + answer[0] + ", status " + BmobIMClient.getInstance().getCurrentConnectStatus());
    }

    @Test
    public void twoUsersChat() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // BmobIM.init expects Bmob_APP_KEY in the manifest meta-data, so it is injected into the
        // shadow package info; the same key is given to the server below.
        Bundle metaData = new Bundle();
        metaData.putString("Bmob_APP_KEY", "example-app-key");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        // The service is created by Robolectric and its binder is registered for that component,
        // so a bindService call from init is answered with it.
        BmobIMService service = Robolectric.buildService(BmobIMService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BmobIMService.class), service.onBind(new Intent()));

        // try-with-resources closes the server when the chat ends or fails.
        try (IMServer server = new IMServer("example-app-key", 30)) {
            // The server's address is published under the bmob.im.server system property before
            // init runs.
            System.setProperty("bmob.im.server", server.getAddress());
            step("IM server stand-in listening at " + server.getAddress());

            BmobIM.init(app);
            // Runs the work that init posted to the main looper before serviceBound is read.
            shadowOf(Looper.getMainLooper()).idle();
            // Alice's client is kept in a local, because the singleton is replaced for bob and
            // alice must still send later.
            BmobIMClient alice = BmobIMClient.getInstance();
            step("BmobIM.init(context) -> service bound: " + alice.serviceBound);
            connect("alice");

            // Bob's phone: the library keeps one client per app process, so a second process
            // starts here with none.
            BmobIMClient.instance = null;
            // Builds bob's client after the singleton was cleared.
            BmobIM.init(app);
            shadowOf(Looper.getMainLooper()).idle();
            final BmobIMMessage[] received = new BmobIMMessage[1];
            // The handler list is static in BmobIM and not owned by a client, so clearing the
            // client singleton does not remove it. Every event passed to BmobIM.handerMessage
            // reaches this handler.
            BmobIM.registerMessageHandler(new MessageHandler() {
                @Override
                public void onMessageReceive(MessageEvent event) {
                    received[0] = event.getMessage();
                    step("bob's MessageHandler.onMessageReceive: \"" + event.getMessage().getContent() + "\" from "
                            + event.getFromUserInfo().getUserId() + " in conversation " + event.getConversation().getConversationId());
                }

                @Override
                public void onOfflineReceive(OfflineMessageEvent event) {
                    step("bob's MessageHandler.onOfflineReceive: " + event.getCount() + " messages");
                }
            });
            connect("bob");

            // The conversation is built on alice's client explicitly; BmobIMClient.getInstance()
            // would now return bob's.
            BmobIMConversation conversation = BmobIMConversation.obtain(alice,
                    alice.startPrivateConversation(new BmobIMUserInfo("bob", "Bob", ""), null));
            step("alice started a private conversation with " + conversation.getConversationId());
            BmobIMMessage message = new BmobIMMessage();
            message.setMsgType(BmobIMMessageType.TEXT.getType());
            message.setContent("Hello Bob");
            final String[] sent = new String[1];
            conversation.sendMessage(message, new MessageSendListener() {
                @Override
                public void done(BmobIMMessage msg, BmobException e) {
                    // Reports whether the message handed back carries SENDSUCCESS (status 2).
                    sent[0] = e == null ? "sent, stored as SENDSUCCESS: " + (msg.getSendStatus() == BmobIMSendStatus.SENDSUCCESS.getStatus()) : "failed: " + e;
                }
            });
            // Sending and receiving complete independently, so the loop waits for both results.
            runMainLooperUntil(() -> sent[0] != null && received[0] != null);
            step("alice's MessageSendListener.done -> " + sent[0]);
            // getInstance() here is bob's client, so the count is of bob's unread messages from
            // alice.
            step("bob has " + BmobIMClient.getInstance().getUnReadCount("alice") + " unread message from alice");
        }
    }
}
