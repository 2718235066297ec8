/*
 * Logs an uncaught exception with its thread name, then passes it on to the default handler that
 * existed when this one was built, so normal crash handling still runs.
 */
package cn.bmob.newim.core.crash;

import android.content.Context;

import cn.bmob.newim.util.IMLogger;

/**
 * 记录未捕获的异常，再交给原先的处理器
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private final Thread.UncaughtExceptionHandler previous;

    public CrashHandler(Context context) {
        // Captured once at construction; a default handler installed later is not seen here, and
        // if none existed, nothing runs after logging.
        this.previous = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        IMLogger.e("uncaught exception in " + thread.getName());
        IMLogger.error(ex);
        if (previous != null) {
            previous.uncaughtException(thread, ex);
        }
    }
}
