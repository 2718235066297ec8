/*
 * Tests BmobIM.init. The first test stores the uid "alice" in the client's preferences and then
 * calls init. It checks that init fills in the app context and the command factory, binds the
 * connect service, registers the client's reconnect receiver, and brings the connection to
 * CONNECTED as that user. A second init must keep the same client and leave exactly one bound
 * service connection. The second test checks that init is refused when the app key is missing and
 * when the context is null.
 */
package cn.bmob.newim.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import cn.bmob.newim.BmobIM;
import cn.bmob.newim.core.command.AuthReplyCommand;
import cn.bmob.newim.core.command.CommandFactory;
import cn.bmob.newim.core.command.CommandType;
import cn.bmob.newim.core.protocol.RawPacket;
import cn.bmob.newim.core.service.ConnectStub;

import org.junit.Test;
import org.robolectric.shadows.ShadowApplication;

public class StartTest extends IMTestBase {

    @Test
    public void initBindsTheServiceRegistersTheReceiverAndReconnectsAKnownUser() {
        // commit writes the uid before init runs, so the client starts with a known user to
        // reconnect.
        app.getSharedPreferences(BmobIMClient.PREF_NAME, 0).edit().putString("uid", "alice").commit();
        BmobIM.init(app);
        BmobIMClient client = BmobIMClient.getInstance();
        assertSame(app, BmobIM.appContext);
        // After init, the factory maps the AUTH_REPLY type to an AuthReplyCommand.
        assertTrue(CommandFactory.create(CommandType.AUTH_REPLY, new RawPacket()) instanceof AuthReplyCommand);
        idle();

        assertTrue(client.serviceBound);
        assertTrue(client.service instanceof ConnectStub);
        boolean registered = false;
        // A receiver counts only if it is the client's connectChangeReceiver and its filter holds
        // the reconnect action. The |= keeps the flag true once any registered receiver matches.
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            registered |= wrapper.getBroadcastReceiver() == client.connectChangeReceiver
                    && wrapper.getIntentFilter().hasAction("cn.bmob.action.RECONNECT");
        }
        assertTrue(registered);
        // The test waits for CONNECTED and then expects the current uid to be the stored "alice".
        waitFor("reconnect as alice", () -> client.getCurrentConnectStatus() == ConnectionStatus.CONNECTED);
        assertEquals("alice", client.getCurrentUid());

        BmobIM.init(app);
        idle();
        assertSame(client, BmobIMClient.getInstance());
        // The second init must not bind another service, so the count stays at one.
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
    }

    @Test
    public void initRefusesAMissingKeyAndANullContext() throws Exception {
        // The missing key fails with a RuntimeException whose message starts with "Bmob_APP_KEY
        // not defined". A null context fails with an IllegalArgumentException with the message
        // "context is null".
        setAppKey(null);
        RuntimeException noKey = assertThrows(RuntimeException.class, () -> BmobIM.init(app));
        assertTrue(noKey.getMessage().startsWith("Bmob_APP_KEY not defined"));
        IllegalArgumentException noContext = assertThrows(IllegalArgumentException.class, () -> BmobIM.init(null));
        assertEquals("context is null", noContext.getMessage());
    }
}
