/*
 * Static helpers used across the SDK: reading the app key, network and service checks, cancelling
 * the heartbeat alarm, a persistent per-install id, byte encoding and grouping message events by
 * conversation.
 */
package cn.bmob.newim.core.utils;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.text.TextUtils;

import cn.bmob.newim.core.BmobIMClient;
import cn.bmob.newim.core.service.BmobIMService;
import cn.bmob.newim.core.service.HeartBeatService;
import cn.bmob.newim.event.MessageEvent;
import cn.bmob.newim.util.SharedPrefsStore;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * SDK工具方法
 */
public final class BmobIMUtils {

    /**
     * 读取AndroidManifest.xml中名为Bmob_APP_KEY的meta-data，没有时返回null
     */
    public static String getAppKey(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // metaData is null when the manifest declares no meta-data at all, which also yields
            // null.
            return info.metaData == null ? null : info.metaData.getString(BmobIMClient.BMOB_KEY);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String getCurrentProcessName() {
        return Application.getProcessName();
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // A null NetworkInfo means there is no active network.
        return info != null && info.isAvailable();
    }

    /**
     * 取消连接成功时设置的心跳闹钟
     */
    public static void cancelHeartbeat(Context context) {
        // The PendingIntent must match the one used to set the alarm, with the same component,
        // package and request code 0, or cancel finds nothing; extras are not compared.
        Intent intent = new Intent(context, HeartBeatService.class);
        intent.setPackage(context.getPackageName());
        PendingIntent service = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(service);
    }

    /**
     * 断开连接后不再发送心跳
     */
    public static void onDisconnected(Context context) {
        cancelHeartbeat(context);
    }

    public static boolean isServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service, and matching is by class name only.
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (BmobIMService.class.getName().equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static boolean isInited(Context context) {
        return BmobIMClient.getInstance() != null;
    }

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * 每次安装唯一的设备标识，首次生成后保存
     */
    public static String getInstallationKey(Context context) {
        // The key lives under "installationKey" in the client's preference file; a missing or
        // empty value creates a new random UUID, so the id stays the same until that storage is
        // cleared.
        SharedPrefsStore store = SharedPrefsStore.getInstance(BmobIMClient.PREF_NAME);
        String key = store.getString("installationKey");
        if (TextUtils.isEmpty(key)) {
            key = UUID.randomUUID().toString();
            store.putString("installationKey", key);
        }
        return key;
    }

    /** 大端序 */
    public static byte[] intToBytes(int value) {
        // For example 1 gives {0,0,0,1} and 258 gives {0,0,1,2}.
        return ByteBuffer.allocate(4).putInt(value).array();
    }

    public static byte[] stringToBytes(String value) {
        // UTF-8, so a non-ASCII character takes more than one byte.
        return value.getBytes(StandardCharsets.UTF_8);
    }

    public static Map<String, Object> getFileMetaData(File file) {
        // Only the file name is recorded.
        Map<String, Object> map = new HashMap<>();
        map.put("name", file.getName());
        return map;
    }

    /**
     * 按会话id分组，保持消息原有顺序
     */
    public static Map<String, List<MessageEvent>> groupByConversation(List<MessageEvent> events) {
        // LinkedHashMap keeps conversations in order of first appearance; events A1, B1, A2 give
        // {A:[A1,A2], B:[B1]}.
        Map<String, List<MessageEvent>> map = new LinkedHashMap<>();
        for (MessageEvent event : events) {
            String id = event.getConversation().getConversationId();
            if (!map.containsKey(id)) {
                map.put(id, new ArrayList<MessageEvent>());
            }
            map.get(id).add(event);
        }
        return map;
    }
}
