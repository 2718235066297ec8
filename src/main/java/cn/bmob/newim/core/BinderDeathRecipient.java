/*
 * Clears the client's state when the bound service's binder dies; IMServiceConnection links it to
 * the service binder after binding.
 */
package cn.bmob.newim.core;

import android.os.IBinder;

import cn.bmob.newim.util.IMLogger;

/**
 * 监听IMService被kill
 */
final class BinderDeathRecipient implements IBinder.DeathRecipient {
    private BmobIMClient client;

    BinderDeathRecipient(BmobIMClient client) {
        this.client = client;
    }

    @Override
    public final void binderDied() {
        IMLogger.info("----binderDied----");
        client.clear();
    }
}
