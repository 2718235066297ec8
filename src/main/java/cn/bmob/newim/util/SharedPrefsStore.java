/*
 * Wraps a private SharedPreferences file chosen by name, opened with the context held by
 * BmobIMClient. getInstance builds a new wrapper on every call. A missing key reads as "" or 0,
 * and each put writes synchronously through commit before returning.
 */
package cn.bmob.newim.util;

import android.content.Context;
import android.content.SharedPreferences;

import cn.bmob.newim.core.BmobIMClient;

/**
 * 按名称区分的本地配置存储
 */
public final class SharedPrefsStore {

    private final SharedPreferences preferences;

    private SharedPrefsStore(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public static SharedPrefsStore getInstance(String name) {
        return new SharedPrefsStore(BmobIMClient.getContext().getSharedPreferences(name, Context.MODE_PRIVATE));
    }

    public String getString(String key) {
        return preferences.getString(key, "");
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).commit();
    }

    public long getLong(String key) {
        return preferences.getLong(key, 0L);
    }

    public void putLong(String key, long value) {
        preferences.edit().putLong(key, value).commit();
    }
}
