/*
 * Completion callback for a reconnect that ReConnectService starts. On success it logs the user
 * id, and on failure it logs the error. In both cases it then releases the wake lock tied to the
 * triggering intent.
 */
package cn.bmob.newim.core.service;

import android.content.Intent;

import cn.bmob.newim.core.ConnectChangeReceiver;
import cn.bmob.newim.listener.ConnectListener;
import cn.bmob.newim.util.IMLogger;
import cn.bmob.v3.exception.BmobException;

final class ReConnectListener extends ConnectListener {
    /**
     * The intent being handled, kept so that its wake lock can be released when the reconnect
     * finishes.
     */
    private Intent intent;

    ReConnectListener(ReConnectService service, Intent intent) {
        this.intent = intent;
    }

    @Override
    public final void done(String uid, BmobException e) {
        if (e == null) {
            IMLogger.d("---ReConnectService--->reConnect(" + uid + ")success");
        } else {
            IMLogger.error(e);
        }
        // This runs on both the success and the error path, so the wake lock is released either
        // way.
        ConnectChangeReceiver.completeWakefulIntent(intent);
    }
}
