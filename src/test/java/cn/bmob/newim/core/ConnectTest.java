/*
 * Drives BmobIM's connection handling against the loopback IMServer that IMTestBase sets up. The
 * first test follows one client through a connect, a repeat connect as the same user, a connect as
 * another user and a disconnect. Along the way it checks the reported statuses, the stored uid,
 * the caches, the heartbeat alarm and the socket. The second test checks that a repeated connect
 * for the stored user, made while the first is still connecting, reports only one connection. The
 * third maps each kind of connect failure to its ResponseCode.
 */
package cn.bmob.newim.core;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cn.bmob.newim.BmobIM;
import cn.bmob.newim.bean.BmobIMConversation;
import cn.bmob.newim.bean.BmobIMUserInfo;
import cn.bmob.newim.core.config.ResponseCode;
import cn.bmob.newim.core.service.HeartBeatService;
import cn.bmob.newim.db.BmobIMDBManager;
import cn.bmob.newim.listener.ConnectListener;
import cn.bmob.newim.listener.ConnectStatusChangeListener;
import cn.bmob.v3.exception.BmobException;

import com.koushikdutta.async.AsyncNetworkSocket;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

public class ConnectTest extends IMTestBase {

    @Test
    public void connectReportsStatusesKeepsTheUserAndDisconnects() {
        BmobIMClient client = init();
        // The conversation and user info for bob are written to alice's database before
        // connecting, so finding bob in the caches afterwards shows that connect loaded the user's
        // stored data.
        BmobIMDBManager.getInstance("alice").getOrCreateConversation(new BmobIMConversation(1, "bob", "Bob", "", false), null);
        BmobIMDBManager.getInstance("alice").insertOrUpdateUserInfo(new BmobIMUserInfo("bob", "Bob", ""));
        final List<ConnectionStatus> statuses = new ArrayList<>();
        client.setOnConnectStatusChangeListener(new ConnectStatusChangeListener() {
            @Override
            public void onChange(ConnectionStatus status) {
                statuses.add(status);
            }
        });

        connect("alice");
        // The listener was set before connecting, so it sees exactly two changes, CONNECTING then
        // CONNECTED.
        assertEquals(asList(ConnectionStatus.CONNECTING, ConnectionStatus.CONNECTED), statuses);
        assertEquals(ConnectionStatus.CONNECTED, client.getCurrentConnectStatus());
        assertEquals("alice", client.getCurrentUid());
        // The connected uid is persisted under "uid" in the client's preferences file.
        assertEquals("alice", app.getSharedPreferences(BmobIMClient.PREF_NAME, 0).getString("uid", null));
        assertTrue(client.conversationCache.containsKey("bob"));
        assertTrue(client.userInfoCache.containsKey("bob"));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm heartbeat = shadowOf(alarms).getNextScheduledAlarm();
        // The heartbeat is a repeating alarm every 30,000 ms whose PendingIntent targets
        // HeartBeatService.
        assertEquals(30_000L, heartbeat.getIntervalMs());
        assertEquals(HeartBeatService.class.getName(), shadowOf(heartbeat.operation).getSavedIntent().getComponent().getClassName());

        AsyncNetworkSocket first = client.socket;
        // Connecting again as the same user keeps the same open socket; connecting as carol then
        // closes it and drops bob from both caches.
        connect("alice");
        assertTrue(first == client.socket && first.isOpen());
        connect("carol");
        assertFalse(first.isOpen());
        assertEquals("carol", client.getCurrentUid());
        assertFalse(client.conversationCache.containsKey("bob") || client.userInfoCache.containsKey("bob"));
        // The conversation with dan, started after carol connects, leaves disConnect a non-empty
        // cache to clear.
        client.startPrivateConversation(new BmobIMUserInfo("dan", "Dan", ""), null);

        client.disConnect();
        // disConnect completes asynchronously, so the test waits until both the status and the
        // emptied cache show it.
        waitFor("disconnect", () -> client.getCurrentConnectStatus() == ConnectionStatus.DISCONNECT && client.conversationCache.isEmpty());
        assertFalse(client.shouldReconnect);
        assertEquals("", client.getCurrentUid());
        // No scheduled alarm remains, so disconnecting cancelled the heartbeat.
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
    }

    @Test
    public void connectingTheStoredUserAgainWhileConnectingStartsNoSecondConnection() {
        BmobIMClient client = init();
        // init has just reset the stored uid to "", so writing "alice" here makes alice the
        // remembered user before the two connect calls.
        app.getSharedPreferences(BmobIMClient.PREF_NAME, 0).edit().putString("uid", "alice").commit();
        final List<ConnectionStatus> statuses = new ArrayList<>();
        client.setOnConnectStatusChangeListener(new ConnectStatusChangeListener() {
            @Override
            public void onChange(ConnectionStatus status) {
                statuses.add(status);
            }
        });
        final List<String> connected = new CopyOnWriteArrayList<>();
        BmobIM.connect("alice", new ConnectListener() {
            @Override
            public void done(String userId, BmobException e) {
                connected.add(userId);
            }
        });
        // The second call is made before the main looper runs, while the first is still
        // connecting; the status list shows that no second connection was started.
        BmobIM.connect("alice", null);
        waitFor("connect alice", () -> !connected.isEmpty());
        assertEquals(asList(ConnectionStatus.CONNECTING, ConnectionStatus.CONNECTED), statuses);
    }

    @Test
    public void connectFailuresGiveTheirCodes() throws Exception {
        // The key is set before init so the client reads it from the app meta-data; the server
        // only accepts APP_KEY, which makes the final check an authentication failure.
        setAppKey("a-key-the-server-refuses");
        BmobIMClient client = init();
        // An empty uid is rejected before any network step.
        assertEquals(ResponseCode.ERROR_SDK_PARAMS_NULL.getCode(), connectError("").getErrorCode());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network, connect fails with ERROR_SDK_NO_NETWORK and the status becomes
        // NETWORK_UNAVAILABLE; the network is restored afterwards so the later checks reach the
        // socket.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(ResponseCode.ERROR_SDK_NO_NETWORK.getCode(), connectError("alice").getErrorCode());
        assertEquals(ConnectionStatus.NETWORK_UNAVAILABLE, client.getCurrentConnectStatus());
        shadowOf(cm).setActiveNetworkInfo(network);

        // A socket bound to a loopback port but never listening holds that port for the try block,
        // so a connection to it is refused and reports ERROR_SDK_CONNECT_ERROR.
        try (Socket boundNotListening = new Socket()) {
            boundNotListening.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
            System.setProperty("bmob.im.server", "http://127.0.0.1:" + boundNotListening.getLocalPort());
            assertEquals(ResponseCode.ERROR_SDK_CONNECT_ERROR.getCode(), connectError("alice").getErrorCode());
        }

        // Pointing back at the running server lets the connection open and fail only at
        // authentication, which leaves the status DISCONNECT.
        System.setProperty("bmob.im.server", server.getAddress());
        assertEquals(ResponseCode.ERROR_SDK_AUTH_ERROR.getCode(), connectError("alice").getErrorCode());
        assertEquals(ConnectionStatus.DISCONNECT, client.getCurrentConnectStatus());
    }
}
