/*
 * Runs end-to-end sends through a conversation: alice's messages reach bob through the in-process
 * server, and both users' stores are checked afterwards. It covers each kind of message, transient
 * conversations and transient messages, the blocking and resending forms of send, and the checks
 * send makes before it writes to the socket. The numbers passed to receive count bob's deliveries
 * so far, which is why the resent message is the seventh.
 */
package cn.bmob.newim.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cn.bmob.newim.bean.BmobIMConversation;
import cn.bmob.newim.bean.BmobIMExtraMessage;
import cn.bmob.newim.bean.BmobIMLocationMessage;
import cn.bmob.newim.bean.BmobIMMessage;
import cn.bmob.newim.bean.BmobIMMessageType;
import cn.bmob.newim.bean.BmobIMSendStatus;
import cn.bmob.newim.bean.BmobIMUserInfo;
import cn.bmob.newim.core.config.ResponseCode;
import cn.bmob.newim.event.MessageEvent;

import java.util.Collections;
import java.util.concurrent.FutureTask;

import org.json.JSONObject;
import org.junit.Test;

public class MessagingTest extends IMTestBase {

    /** A custom message type of the app's. */
    static class CardMessage extends BmobIMExtraMessage {
        CardMessage(String content) {
            setMsgType("card");
            setContent(content);
        }
    }

    @Test
    public void aliceSendsBobEachKindOfMessage() throws Exception {
        BmobIMConversation toBob = aliceTalksToBob();
        BmobIMClient alice = toBob.client;

        Sent sent = send(toBob, text("hello bob"));
        assertNull(sent.error);
        // The message was SENDING when the send started and alice's stored copy ends SENDSUCCESS.
        assertEquals(BmobIMSendStatus.SENDING.getStatus(), sent.statusAtStart);
        assertEquals(BmobIMSendStatus.SENDSUCCESS.getStatus(), stored("alice", "bob").get(0).getSendStatus());
        MessageEvent event = receive(1);
        assertEquals("hello bob", event.getMessage().getContent());
        // Bob's side names the conversation after the sender, so its id is alice.
        assertEquals("alice", event.getConversation().getConversationId());
        assertEquals("alice", event.getFromUserInfo().getUserId());
        assertEquals("hello bob", stored("bob", "alice").get(0).getContent());

        CardMessage card = new CardMessage("a card");
        card.setExtraMap(Collections.<String, Object>singletonMap("title", "Bob's card"));
        send(toBob, card);
        JSONObject extra = new JSONObject(receive(2).getMessage().getExtra());
        assertEquals("Bob's card", extra.getString("title"));
        assertFalse(extra.getBoolean("isTransient"));

        send(toBob, new BmobIMLocationMessage("West Lake", 30.25, 120.15));
        BmobIMMessage location = receive(3).getMessage();
        assertEquals("West Lake", location.getContent());
        // A location message carries the place name as content and its coordinates under metaData
        // in the extra.
        assertEquals(30.25, new JSONObject(location.getExtra()).getJSONObject("metaData").getDouble("latitude"), 0);

        // A transient conversation still delivers, but alice stores nothing; likewise a transient
        // message arrives flagged and bob stores nothing.
        int aliceStored = stored("alice", "bob").size();
        BmobIMConversation transientToBob = BmobIMConversation.obtain(alice, alice.startPrivateConversation(new BmobIMUserInfo("bob", "Bob", ""), true, null));
        assertNull(send(transientToBob, text("not kept by alice")).error);
        assertEquals("not kept by alice", receive(4).getMessage().getContent());
        assertEquals(aliceStored, stored("alice", "bob").size());

        int bobStored = stored("bob", "alice").size();
        CardMessage transientCard = new CardMessage("not kept by bob");
        transientCard.setIsTransient(true);
        send(toBob, transientCard);
        assertTrue(receive(5).getMessage().isTransient());
        assertEquals(bobStored, stored("bob", "alice").size());

        final BmobIMMessage blocking = text("sent blocking");
        // The blocking sendMessage waits for the server's answer, so it runs on its own thread
        // while the test waits; it returns the same message object, now SENDSUCCESS.
        FutureTask<BmobIMMessage> task = new FutureTask<>(() -> toBob.sendMessage(blocking));
        new Thread(task).start();
        waitFor("blocking send", task::isDone);
        assertSame(blocking, task.get());
        assertEquals(BmobIMSendStatus.SENDSUCCESS.getStatus(), blocking.getSendStatus());

        // Index 0 is the first message stored, "hello bob"; marking it failed lets resendMessage
        // send it again.
        BmobIMMessage failed = stored("alice", "bob").get(0);
        failed.setSendStatus(BmobIMSendStatus.SENDFAILED.getStatus());
        Sent resent = new Sent();
        toBob.resendMessage(failed, resent);
        waitFor("resend", () -> resent.done);
        assertEquals(BmobIMSendStatus.SENDSUCCESS.getStatus(), resent.message.getSendStatus());
        assertEquals("hello bob", receive(7).getMessage().getContent());
    }

    @Test
    public void sendChecksTheMessageTheClientAndTheConnection() {
        BmobIMClient alice = init();
        connect("alice");
        BmobIMConversation toBob = BmobIMConversation.obtain(alice, alice.startPrivateConversation(new BmobIMUserInfo("bob", "Bob", ""), null));
        // Blank content gives MESSAGE_NULL, 100 * 1024 characters give TOO_LARGET_CONTENT, no type
        // gives TYPE_NULL, and a conversation with no client fails with "client disconnect".
        assertEquals(ResponseCode.ERROR_SDK_MESSAGE_NULL.getCode(), send(toBob, text(" \n")).error.getErrorCode());
        assertEquals(ResponseCode.ERROR_SDK_TOO_LARGET_CONTENT.getCode(), send(toBob, text(new String(new char[100 * 1024]).replace('\0', 'x'))).error.getErrorCode());
        BmobIMMessage untyped = new BmobIMMessage();
        untyped.setContent("no type");
        assertEquals(ResponseCode.ERROR_SDK_MESSAGE_TYPE_NULL.getCode(), send(toBob, untyped).error.getErrorCode());
        assertEquals("client disconnect", send(new BmobIMConversation(), text("unbound")).error.getMessage());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // Losing the connection with no active network leaves the status NETWORK_UNAVAILABLE and
        // schedules no retry; the network is restored before the next send.
        shadowOf(cm).setActiveNetworkInfo(null);
        server.disconnect("alice");
        waitFor("connection lost", () -> alice.getCurrentConnectStatus() == ConnectionStatus.NETWORK_UNAVAILABLE);
        shadowOf(cm).setActiveNetworkInfo(network);
        assertNull(alice.reconnectRunnable);

        // Sending on the closed socket fails with SOCKET_CLOSE, keeps the user signed in, stores
        // the message as SENDFAILED and schedules a retry.
        Sent sent = send(toBob, text("while offline"));
        assertEquals(ResponseCode.ERROR_SDK_SOCKET_CLOSE.getCode(), sent.error.getErrorCode());
        assertEquals("alice", alice.getCurrentUid());
        assertEquals(BmobIMSendStatus.SENDFAILED.getStatus(), stored("alice", "bob").get(0).getSendStatus());
        assertNotNull(alice.reconnectRunnable);
    }
}
