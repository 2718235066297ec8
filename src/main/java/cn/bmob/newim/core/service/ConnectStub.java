/*
 * Binder returned to clients of BmobIMService; its init call creates the BmobIMClient singleton
 * from the service context only when getInstance returns null, and otherwise just logs.
 */
package cn.bmob.newim.core.service;

import android.content.Context;

import cn.bmob.newim.core.BmobIMClient;
import cn.bmob.newim.core.ipc.BaseConnectStub;
import cn.bmob.newim.util.IMLogger;

/**
 * Service用户启动连接的本地化binder类
 */
public class ConnectStub extends BaseConnectStub {

    /**
     * The service context passed in at bind time, used only to initialize the client.
     */
    private Context context;

    public ConnectStub(Context context) {
        this.context = context;
    }

    @Override
    public void init() {
        //保证Service存活的时候，BmobIMClient能够进行被初始化
        if (BmobIMClient.getInstance() == null) {
            IMLogger.d("ConnectStub-->BmobIMClient is null,initing");
            BmobIMClient.init(context);
        } else {
            IMLogger.d("ConnectStub-->inited");
        }
    }
}
