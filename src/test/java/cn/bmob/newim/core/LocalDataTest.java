/*
 * Checks the client's local store: conversations, unread counts, paged message history and user
 * info. Each test connects a user, feeds data in the way the client does at runtime, and reads it
 * back through the public load and query methods. Listener results are read straight after each
 * call, so these tests depend on the callbacks having run before the calls return.
 */
package cn.bmob.newim.core;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import cn.bmob.newim.bean.BmobIMConversation;
import cn.bmob.newim.bean.BmobIMConversationType;
import cn.bmob.newim.bean.BmobIMMessage;
import cn.bmob.newim.bean.BmobIMUserInfo;
import cn.bmob.newim.listener.ConversationListener;
import cn.bmob.newim.listener.MessageListener;
import cn.bmob.newim.listener.MessagesQueryListener;
import cn.bmob.v3.exception.BmobException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;

public class LocalDataTest extends IMTestBase {

    /**
     * Keeps the last conversation and error given to done so the test can check them after the
     * call.
     */
    static class Heard extends ConversationListener {
        BmobIMConversation conversation;
        BmobException error;

        @Override
        public void done(BmobIMConversation c, BmobException e) {
            conversation = c;
            error = e;
        }
    }

    /** A message from the server, received as the client receives one. */
    static BmobIMMessage receive(BmobIMClient client, String from, String content, long version) throws Exception {
        // Builds the server's JSON form of a text message and passes it to
        // getOrCreateMessageEvent, the path incoming messages take, so it is stored and counted as
        // unread; callers give increasing versions so history comes back in the order received.
        JSONObject json = new JSONObject().put("version", version).put("fromId", from).put("type", "txt")
                .put("subType", 1).put("content", content).put("extra", "");
        return client.getOrCreateMessageEvent(client.getCurrentUid(), new BmobIMMessage(json)).getMessage();
    }

    static List<String> contents(List<BmobIMMessage> messages) {
        List<String> list = new ArrayList<>();
        for (BmobIMMessage message : messages) {
            list.add(message.getContent());
        }
        return list;
    }

    /**
     * Returns the contents of up to limit messages older than from, or the newest ones when from
     * is null, oldest first; page is read at once, relying on the callback having already run.
     */
    static List<String> query(BmobIMConversation conversation, BmobIMMessage from, int limit) {
        final AtomicReference<List<BmobIMMessage>> page = new AtomicReference<>();
        conversation.queryMessages(from, limit, new MessagesQueryListener() {
            @Override
            public void done(List<BmobIMMessage> list, BmobException e) {
                page.set(list);
            }
        });
        return contents(page.get());
    }

    @Test
    public void conversationsAreStartedListedUpdatedAndDeleted() {
        BmobIMClient client = init();
        // Before connect, loading gives null rather than an empty list.
        assertNull(client.loadAllConversation());
        connect("alice");

        Heard heard = new Heard();
        // Starting a private conversation saves it with an id, hands the same object to the
        // listener and caches it under the peer's uid.
        BmobIMConversation bob = client.startPrivateConversation(new BmobIMUserInfo("bob", "Bob", "bob.png"), heard);
        assertNotNull(bob.getId());
        assertSame(bob, heard.conversation);
        assertSame(bob, client.conversationCache.get("bob"));
        Heard transientHeard = new Heard();
        // A transient conversation is not saved, so it has no id.
        assertNull(client.startPrivateConversation(new BmobIMUserInfo("dan", "Dan", ""), true, transientHeard).getId());
        assertTrue(transientHeard.conversation.isTransient());
        assertNotNull(client.createConversation(BmobIMConversationType.PRIVATE, "carol", "Carol", "", false, null));
        // Creating a GROUP conversation this way returns null, while PRIVATE succeeds.
        assertNull(client.createConversation(BmobIMConversationType.GROUP, "team", "Team", "", false, null));
        // Two saved: bob and carol; the transient dan and the group were not kept.
        assertEquals(2, client.loadAllConversation().size());
        assertEquals("Bob", client.getConversation("bob").getConversationTitle());

        bob.setDraft("see you");
        client.updateConversation(bob);
        // The updated draft is read back from the store, where bob is at index 1 of the loaded
        // list.
        assertEquals("see you", client.loadAllConversation().get(1).getDraft());
        client.deleteConversation("bob");
        assertEquals(1, client.loadAllConversation().size());
        // Deletion works both by uid and by conversation object.
        client.deleteConversation(client.loadAllConversation().get(0));
        assertTrue(client.loadAllConversation().isEmpty());
        client.startPrivateConversation(new BmobIMUserInfo("bob", "Bob", ""), null);
        client.clearAllConversation();
        assertTrue(client.loadAllConversation().isEmpty());

        Heard noUid = new Heard();
        // An empty uid or an empty name fails the listener with a message and returns no
        // conversation.
        assertNull(client.startPrivateConversation(new BmobIMUserInfo("", "Nobody", ""), noUid));
        assertEquals("uid is null", noUid.error.getMessage());
        Heard noName = new Heard();
        assertNull(client.startPrivateConversation(new BmobIMUserInfo("erin", "", ""), noName));
        assertEquals("username is null", noName.error.getMessage());
    }

    @Test
    public void receivedMessagesCountAsUnreadUntilRead() throws Exception {
        BmobIMClient client = init();
        connect("alice");
        // Two messages from bob and one from carol arrive unread; the message alice sends to bob
        // is not counted, giving 2 for bob and 3 in all.
        BmobIMMessage first = receive(client, "bob", "one", 1);
        receive(client, "bob", "two", 2);
        receive(client, "carol", "three", 3);
        BmobIMConversation toBob = BmobIMConversation.obtain(client, client.startPrivateConversation(new BmobIMUserInfo("bob", "Bob", ""), null));
        send(toBob, text("sent, so read"));
        assertEquals(2, client.getUnReadCount("bob"));
        assertEquals(3, client.getAllUnReadCount());

        // Marking one received message read leaves bob 1; updateLocalCache marks the rest read,
        // leaving only carol's 1 in the total.
        toBob.updateReceiveStatus(first);
        assertEquals(1, client.getUnReadCount("bob"));
        toBob.updateLocalCache();
        assertEquals(0, client.getUnReadCount("bob"));
        assertEquals(1, client.getAllUnReadCount());
    }

    @Test
    public void historyIsPagedDeletedAndCleared() throws Exception {
        BmobIMClient client = init();
        connect("alice");
        for (int i = 1; i <= 5; i++) {
            receive(client, "bob", "m" + i, i);
        }
        // Receiving the messages created the one saved conversation, which lists them oldest
        // first.
        BmobIMConversation stored = client.loadAllConversation().get(0);
        assertEquals(asList("m1", "m2", "m3", "m4", "m5"), contents(stored.getMessages()));
        BmobIMConversation bob = BmobIMConversation.obtain(client, stored);

        final List<BmobIMMessage> newest = new ArrayList<>();
        // A null start with limit 2 gives the newest two, m4 and m5; starting from m4 gives the
        // two before it, m2 and m3.
        bob.queryMessages(null, 2, new MessagesQueryListener() {
            @Override
            public void done(List<BmobIMMessage> list, BmobException e) {
                newest.addAll(list);
            }
        });
        assertEquals(asList("m4", "m5"), contents(newest));
        assertEquals(asList("m2", "m3"), query(bob, newest.get(0), 2));

        // Removing m5 singly and m4 in a batch leaves m1 to m3.
        bob.deleteMessage(newest.get(1));
        bob.deleteBatchMessage(asList(newest.get(0)));
        assertEquals(asList("m1", "m2", "m3"), query(bob, null, 10));

        final boolean[] cleared = new boolean[1];
        // clearMessage(true) empties history but keeps the conversation; clearMessage(false)
        // removes the conversation too.
        bob.clearMessage(true, new MessageListener() {
            @Override
            public void done(BmobException e) {
                cleared[0] = e == null;
            }
        });
        assertTrue(cleared[0]);
        assertTrue(query(bob, null, 10).isEmpty());
        assertEquals(1, client.loadAllConversation().size());
        // A new message is received first so there is history for the second clear to remove.
        receive(client, "bob", "m6", 6);
        bob.clearMessage(false);
        assertTrue(query(bob, null, 10).isEmpty());
        assertTrue(client.loadAllConversation().isEmpty());
    }

    @Test
    public void userInfoIsStoredUpdatedAndCached() {
        BmobIMClient client = init();
        connect("alice");
        // A batch update replaces by uid: bob's second entry overwrites his name, and carol is
        // untouched.
        client.updateBatchUserInfo(asList(new BmobIMUserInfo("bob", "Bob", "1.png"), new BmobIMUserInfo("carol", "Carol", "")));
        client.updateBatchUserInfo(asList(new BmobIMUserInfo("bob", "Robert", "2.png")));
        assertEquals("Robert", client.getUserInfo("bob").getName());
        assertEquals("Carol", client.getUserInfo("carol").getName());

        BmobIMUserInfo unknown = new BmobIMUserInfo("dan", "", "");
        // For an unknown uid the given info is stored, given an id and returned as the same
        // object; later calls for that uid return the cached object and ignore the new argument.
        assertSame(unknown, client.getCacheUserInfo("dan", unknown));
        assertNotNull(unknown.getId());
        assertEquals(unknown.getId(), client.getUserInfo("dan").getId());
        assertSame(unknown, client.getCacheUserInfo("dan", new BmobIMUserInfo("dan", "other", "")));
    }
}
