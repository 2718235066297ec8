/*
 * Checks offline delivery: messages sent to a user who is not connected arrive in a single
 * OfflineMessageEvent when that user connects, grouped by sender and stored, and the newest
 * message's time is saved as a "version" preference named by the user's id. Connecting again
 * brings no second event. A second test uses an app key the fetch refuses and checks that connect
 * still completes with no version saved.
 */
package cn.bmob.newim.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cn.bmob.newim.BmobIM;
import cn.bmob.newim.bean.BmobIMConversation;
import cn.bmob.newim.bean.BmobIMUserInfo;
import cn.bmob.newim.event.MessageEvent;
import cn.bmob.newim.event.OfflineMessageEvent;
import cn.bmob.newim.listener.MessageHandler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

public class OfflineTest extends IMTestBase {

    /** A user id with characters that are reserved in a URL query. */
    static final String BOB = "bob+im&co@example.com";

    /**
     * Each sender connects as itself after a fresh init and sends while bob is offline; every send
     * must succeed.
     */
    void sendToBob(String from, String... texts) {
        BmobIMClient client = init();
        connect(from);
        BmobIMConversation toBob = BmobIMConversation.obtain(client, client.startPrivateConversation(new BmobIMUserInfo(BOB, "Bob", ""), null));
        for (String text : texts) {
            assertNull(send(toBob, text(text)).error);
        }
    }

    @Test
    public void messagesKeptWhileOfflineArriveOnceAtConnect() {
        sendToBob("alice", "one", "two");
        sendToBob("carol", "three");

        BmobIMClient bob = init();
        final List<OfflineMessageEvent> offline = new CopyOnWriteArrayList<>();
        // The handler is registered before connect so the offline event raised during connect is
        // caught.
        BmobIM.registerMessageHandler(new MessageHandler() {
            @Override
            public void onMessageReceive(MessageEvent event) {
            }

            @Override
            public void onOfflineReceive(OfflineMessageEvent event) {
                offline.add(event);
            }
        });
        connect(BOB);
        waitFor("offline event", () -> offline.size() == 1);
        OfflineMessageEvent event = offline.get(0);
        // A count of 3 is alice's two plus carol's one; each sender's list keeps send order, so
        // alice's second is "two".
        assertEquals(3, event.getCount());
        assertEquals(2, event.getEventMap().get("alice").size());
        assertEquals("two", event.getEventMap().get("alice").get(1).getMessage().getContent());
        assertEquals(1, event.getEventMap().get("carol").size());
        assertEquals(2, stored(BOB, "alice").size());
        // The saved version equals the create time of carol's message, the last one sent.
        long newest = event.getEventMap().get("carol").get(0).getMessage().getCreateTime();
        assertEquals(newest, app.getSharedPreferences(BOB, 0).getLong("version", 0));

        // After reconnecting there is still one event and no duplicate stored messages.
        bob.disConnect();
        waitFor("disconnect", () -> bob.getCurrentConnectStatus() == ConnectionStatus.DISCONNECT);
        connect(BOB);
        assertEquals(1, offline.size());
        assertEquals(2, stored(BOB, "alice").size());
    }

    @Test
    public void aRefusedFetchStillCompletesTheConnect() throws Exception {
        init();
        setAppKey("a-key-the-offline-store-refuses");
        assertEquals("bob", connect("bob").getCurrentUid());
        // Reading with -1 as default shows that no version was saved after the refused fetch.
        assertEquals(-1, app.getSharedPreferences("bob", 0).getLong("version", -1));
    }
}
