/*
 * Base for one-shot local broadcast receivers: a subclass handles the intent, then the receiver
 * unregisters itself from LocalBroadcastManager.
 */
package cn.bmob.newim.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import cn.bmob.newim.listener.BmobListener1;
import cn.bmob.v3.exception.BmobException;

/**
 * @hide
 */
abstract class CallbackReceiver extends BroadcastReceiver {

    private BmobListener1 listener;

    public CallbackReceiver(BmobListener1 listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // 处理广播后注销本接收器
        try {
            // Unregistering runs only after handleIntent returns normally; an exception goes to
            // the listener, when one was given, as a BmobException with a null result.
            handleIntent(intent);
            LocalBroadcastManager.getInstance(context.getApplicationContext()).unregisterReceiver(this);
        } catch (Exception e) {
            if (listener != null) {
                listener.internalDone(null, new BmobException(e));
            }
        }

    }

    public abstract void handleIntent(Intent intent);

}
