/*
 * Handles reconnect requests on IntentService's single worker thread. If the client singleton is
 * missing, it initializes it and releases the wake lock at once. Otherwise it asks the client to
 * reconnect and leaves the release to ReConnectListener.
 */
package cn.bmob.newim.core.service;

import android.app.IntentService;
import android.content.Intent;

import cn.bmob.newim.core.BmobIMClient;
import cn.bmob.newim.core.ConnectChangeReceiver;
import cn.bmob.newim.util.IMLogger;

// 重连完成后通过completeWakefulIntent释放wakelock
public class ReConnectService extends IntentService {

    public ReConnectService() {
        super("BMOB_RECONNCET_SEVICE");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            IMLogger.d("---ReConnectService--->RECONNECT" + intent.toString());
            if (BmobIMClient.getInstance() == null) {
                IMLogger.d("BmobIMClient is null");
                BmobIMClient.init(getApplicationContext());
                // The lock is released right after init because no reconnect callback will run on
                // this path.
                ConnectChangeReceiver.completeWakefulIntent(intent);
            } else {
                BmobIMClient.getInstance().reConnect(new ReConnectListener(this, intent));
            }
        }
    }

}
