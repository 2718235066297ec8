/*
 * Static helpers that write to Android's log under the tag "BmobIM". d and debug both log at debug
 * level, i and info log at info level, and trace logs at verbose.
 */
package cn.bmob.newim.util;

import android.util.Log;

/**
 * SDK日志
 */
public final class IMLogger {

    private static final String TAG = "BmobIM";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void debug(String msg) {
        Log.d(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void error(Throwable e) {
        // String.valueOf logs "null" when the throwable has no message, and the throwable is
        // passed along so its stack trace is printed too.
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void info(String msg) {
        Log.i(TAG, msg);
    }

    public static void trace(String msg) {
        Log.v(TAG, msg);
    }

    public static void warn(String msg) {
        Log.w(TAG, msg);
    }
}
