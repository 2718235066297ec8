/*
 * Handles the once-a-minute time tick that BmobIMService registers in code. On each tick it checks
 * whether the SDK is initialized and, if not, initializes BmobIMClient with the service's
 * application context.
 */
package cn.bmob.newim.core.service;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import cn.bmob.newim.core.BmobIMClient;
import cn.bmob.newim.core.utils.BmobIMUtils;
import cn.bmob.newim.util.IMLogger;

final class TimeTickReceiver extends WakefulBroadcastReceiver {
    private BmobIMService service;

    TimeTickReceiver(BmobIMService service) {
        this.service = service;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // ACTION_TIME_TICK reaches only receivers registered at runtime, which is how
        // BmobIMService registers this one.
        if (intent.getAction().equals(Intent.ACTION_TIME_TICK)) {
            boolean isInited = BmobIMUtils.isInited(context);
            IMLogger.info("receive ACTION_TIME_TICK broadcast :" + isInited);
            if (!isInited) {
                //未初始化时重新初始化
                BmobIMClient.init(service.getApplicationContext());
            }
        }
    }
}
