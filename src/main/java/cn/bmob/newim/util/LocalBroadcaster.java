package cn.bmob.newim.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 进程内按action分发的广播，接收器在主线程中收到广播
 */
public final class LocalBroadcaster {

    private static volatile LocalBroadcaster instance;

    private final Context context;

    private final Map<BroadcastReceiver, IntentFilter> receivers = new LinkedHashMap<>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private LocalBroadcaster(Context context) {
        this.context = context;
    }

    public static LocalBroadcaster getInstance(Context context) {
        if (instance == null) {
            synchronized (LocalBroadcaster.class) {
                if (instance == null) {
                    instance = new LocalBroadcaster(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        synchronized (receivers) {
            receivers.put(receiver, filter);
        }
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        synchronized (receivers) {
            receivers.remove(receiver);
        }
    }

    /**
     * 广播在主线程中分发给分发时已注册且action匹配的接收器
     */
    public void sendBroadcast(final Intent intent) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ArrayList<BroadcastReceiver> matched = new ArrayList<>();
                synchronized (receivers) {
                    for (Map.Entry<BroadcastReceiver, IntentFilter> entry : receivers.entrySet()) {
                        if (intent.getAction() != null && entry.getValue().hasAction(intent.getAction())) {
                            matched.add(entry.getKey());
                        }
                    }
                }
                for (BroadcastReceiver receiver : matched) {
                    receiver.onReceive(context, intent);
                }
            }
        });
    }
}
