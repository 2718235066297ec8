/*
 * Binder interface exposing a single remote init call.
 */
package cn.bmob.newim.core.remote;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * BmobIMService对外提供的接口
 */
public interface RemoteIMService extends IInterface {

    void init() throws RemoteException;
}
