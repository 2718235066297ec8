/*
 * Exercises how the IM client stays connected under Robolectric: the heartbeat alarm that starts
 * HeartBeatService, reconnects after a server close or through ReConnectService, the foreground
 * BmobIMService with its repeating wake alarm, and the rules in reconnectOnError and
 * ConnectChangeReceiver that decide whether a retry happens. Each test starts from the shared
 * init, connect and server helpers, then drives Android components by hand through shadows,
 * because Robolectric records started services and scheduled alarms instead of running them.
 * Socket effects are asynchronous, so they are awaited with waitFor rather than asserted at once.
 */
package cn.bmob.newim.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;

import cn.bmob.newim.core.config.ResponseCode;
import cn.bmob.newim.core.crash.CrashHandler;
import cn.bmob.newim.core.service.BmobIMService;
import cn.bmob.newim.core.service.HeartBeatService;
import cn.bmob.newim.core.service.NotifyService;
import cn.bmob.newim.core.service.ReConnectService;
import cn.bmob.newim.core.command.CommandType;

import com.koushikdutta.async.AsyncNetworkSocket;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

public class KeepAliveTest extends IMTestBase {

    /**
     * Robolectric's shadow of this manager keeps scheduled alarms so a test can read them and fire
     * their PendingIntent by hand.
     */
    AlarmManager alarms() {
        return (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    }

    /** Turns reconnecting off, closes the user's socket from the server's side and waits until the client sees it. */
    void dropWithoutReconnect(BmobIMClient client) {
        // Captured before the drop because client.socket is replaced on reconnect; the wait below
        // watches this old socket object.
        AsyncNetworkSocket socket = client.socket;
        // Turning reconnect off before the server closes the socket stops the client from coming
        // back on its own, so a test can prove that some other trigger reconnects it.
        client.shouldReconnect = false;
        server.disconnect(client.getCurrentUid());
        waitFor("socket closed", () -> !socket.isOpen());
    }

    void waitForNewSocket(BmobIMClient client, AsyncNetworkSocket old) {
        // Both checks are needed: CONNECTED alone is still true of the old socket before its close
        // is noticed, and a new socket alone may not have finished connecting.
        waitFor("reconnected", () -> client.socket != old && client.getCurrentConnectStatus() == ConnectionStatus.CONNECTED);
    }

    @Test
    public void theHeartbeatAlarmSendsAHandshakeOrReconnects() throws Exception {
        BmobIMClient client = init();
        connect("alice");
        // Reflection into LocalBroadcastManager's private receiver map; waiting until it holds one
        // entry checks that no receiver beyond the test's own is left once the handshake reply has
        // come.
        Field receivers = LocalBroadcastManager.class.getDeclaredField("mReceivers");
        receivers.setAccessible(true);
        Map<?, ?> registered = (Map<?, ?>) receivers.get(LocalBroadcastManager.getInstance(app));
        final List<Intent> replies = new CopyOnWriteArrayList<>();
        // The handshake reply is broadcast locally with the request's sequence number as its
        // action, taken here as one past what nextSequence returns now; for example 41 gives the
        // filter action "42".
        String handshakeSequence = String.valueOf(client.requestManager.nextSequence() + 1);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.add(intent);
            }
        }, new IntentFilter(handshakeSequence));

        // Sending the alarm's PendingIntent stands in for the alarm going off; the
        // started-services list is cleared first so the next entry is the one this alarm started.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms()).getNextScheduledAlarm();
        shadowOf(app).clearStartedServices();
        alarm.operation.send();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(HeartBeatService.class.getName(), started.getComponent().getClassName());
        // The started service is only recorded, so it is built and started explicitly to run the
        // heartbeat.
        Robolectric.buildService(HeartBeatService.class, started).create().startCommand(0, 1);
        waitFor("handshake answered", () -> replies.size() == 1 && registered.size() == 1);
        // The answer carries no "object" extra, and no HANDSKAKE command is left pending, so the
        // reply was matched and removed.
        assertFalse(replies.get(0).hasExtra("object"));
        assertNull(client.requestManager.getCommandByType(CommandType.HANDSKAKE));

        // With the socket closed and auto-reconnect off, the same heartbeat path must reconnect
        // instead of sending a handshake.
        AsyncNetworkSocket old = client.socket;
        dropWithoutReconnect(client);
        client.sendHeartbeat();
        waitForNewSocket(client, old);
    }

    @Test
    public void theClientReconnectsWhenTheServerClosesOrTheSystemSaysSo() {
        BmobIMClient client = init();
        connect("alice");
        // First case: reconnect is left on, so a server-side close alone makes the client open a
        // new socket.
        AsyncNetworkSocket first = client.socket;
        server.disconnect("alice");
        waitForNewSocket(client, first);

        // Second case: reconnect is off, so only the connectivity broadcast can bring it back; the
        // receiver starts ReConnectService while holding a wake lock, which is released once the
        // client is connected again.
        AsyncNetworkSocket second = client.socket;
        dropWithoutReconnect(client);
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Broadcasts are delivered on the main looper, so it is idled before the started service
        // is read.
        idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ReConnectService.class.getName(), started.getComponent().getClassName());
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        Robolectric.buildService(ReConnectService.class, started).create().startCommand(0, 1);
        waitForNewSocket(client, second);
        waitFor("wake lock released", () -> !wakeLock.isHeld());
    }

    @Test
    public void theServiceStaysInTheForegroundAndRestartsALostClient() {
        ServiceController<BmobIMService> controller = Robolectric.buildService(BmobIMService.class).create();
        // Creating the service installs CrashHandler as the default handler for uncaught
        // exceptions.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        controller.startCommand(0, 1);
        // Starting it puts it in the foreground with notification id 10000, starts NotifyService
        // and schedules a repeating alarm every 5 * 60 * 1000 = 300000 ms whose intent has the
        // WAKE action.
        assertEquals(10000, shadowOf(controller.get()).getLastForegroundNotificationId());
        assertEquals(NotifyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        ShadowAlarmManager.ScheduledAlarm wake = shadowOf(alarms()).getNextScheduledAlarm();
        assertEquals(5 * 60 * 1000L, wake.getIntervalMs());
        assertEquals("cn.bmob.action.WAKE", shadowOf(wake.operation).getSavedIntent().getAction());

        // No client exists until a TIME_TICK arrives while the service is alive, and the tick
        // creates one; after destroy, with the instance cleared by hand, a tick creates nothing,
        // so tick handling ends with the service.
        assertNull(BmobIMClient.getInstance());
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        idle();
        assertNotNull(BmobIMClient.getInstance());
        controller.destroy();
        BmobIMClient.instance = null;
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        idle();
        assertNull(BmobIMClient.getInstance());
    }

    @Test
    public void retriesFollowTheErrorCodeTheNetworkAndTheService() {
        BmobIMClient client = init();
        // MESSAGE_NULL is not treated as a connection error, so no retry is scheduled, while
        // SOCKET_CLOSE schedules one.
        BmobIMClient.reconnectOnError(client, ResponseCode.ERROR_SDK_MESSAGE_NULL.getCode());
        assertNull(client.reconnectRunnable);
        BmobIMClient.reconnectOnError(client, ResponseCode.ERROR_SDK_SOCKET_CLOSE.getCode());
        ReconnectTask task = client.reconnectRunnable;
        assertNotNull(task);
        // While a retry is pending a change to CONNECTING is ignored and the status stays
        // DISCONNECT.
        client.setConnectStatus(ConnectionStatus.CONNECTING);
        assertEquals(ConnectionStatus.DISCONNECT, client.getCurrentConnectStatus());
        // The retry runs after exactly 1000 ms: at 999 ms it is still pending, one more
        // millisecond runs it, clears reconnectRunnable and broadcasts the RECONNECT action.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertNotNull(client.reconnectRunnable);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertNull(client.reconnectRunnable);
        Intent broadcast = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("cn.bmob.action.RECONNECT", broadcast.getAction());
        // With no retry pending, status changes take effect again.
        client.setConnectStatus(ConnectionStatus.CONNECTING);
        assertEquals(ConnectionStatus.CONNECTING, client.getCurrentConnectStatus());

        // onReceive is called directly rather than through a broadcast; for the three actions
        // below, nothing starts when there is no active network, and ReConnectService starts once
        // one is set back.
        ConnectChangeReceiver receiver = new ConnectChangeReceiver();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        for (String action : new String[]{ConnectivityManager.CONNECTIVITY_ACTION, Intent.ACTION_USER_PRESENT, "cn.bmob.action.RECONNECT"}) {
            shadowOf(app).clearStartedServices();
            shadowOf(cm).setActiveNetworkInfo(null);
            receiver.onReceive(app, new Intent(action));
            assertNull(action, shadowOf(app).getNextStartedService());
            shadowOf(cm).setActiveNetworkInfo(network);
            receiver.onReceive(app, new Intent(action));
            assertEquals(action, ReConnectService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        }
        // BOOT_COMPLETED and WAKE start BmobIMService without any network check.
        for (String action : new String[]{Intent.ACTION_BOOT_COMPLETED, "cn.bmob.action.WAKE"}) {
            shadowOf(app).clearStartedServices();
            receiver.onReceive(app, new Intent(action));
            assertEquals(action, BmobIMService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        }
        // Once the activity manager lists BmobIMService as running, WAKE starts nothing, so the
        // service is not started a second time.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, BmobIMService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        receiver.onReceive(app, new Intent("cn.bmob.action.WAKE"));
        assertNull(shadowOf(app).getNextStartedService());
    }
}
