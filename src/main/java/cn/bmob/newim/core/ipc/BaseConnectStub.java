/*
 * Binder side of RemoteIMService: asInterface returns the local object when caller and service
 * share a process, and otherwise a Proxy that marshals init() into a transaction. onTransact
 * unpacks that transaction on the service side and calls the subclass's init(), so both sides must
 * agree on the descriptor and the transaction code.
 */
package cn.bmob.newim.core.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import cn.bmob.newim.core.remote.RemoteIMService;

/**
 * RemoteIMService的Binder：同一进程内直接返回本地对象，跨进程时经由Proxy调用
 */
public abstract class BaseConnectStub extends Binder implements RemoteIMService {

    private static final String DESCRIPTOR = "cn.bmob.newim.core.remote.RemoteIMService";

    /**
     * The only custom transaction code; Proxy.init and onTransact both rely on this value.
     */
    static final int TRANSACTION_init = IBinder.FIRST_CALL_TRANSACTION;

    public BaseConnectStub() {
        attachInterface(this, DESCRIPTOR);
    }

    public static RemoteIMService asInterface(IBinder obj) {
        if (obj == null) {
            return null;
        }
        // queryLocalInterface finds the object registered by attachInterface in the constructor
        // only when called within the same process.
        IInterface local = obj.queryLocalInterface(DESCRIPTOR);
        if (local instanceof RemoteIMService) {
            return (RemoteIMService) local;
        }
        return new Proxy(obj);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code == TRANSACTION_init) {
            // Checks the token written by writeInterfaceToken in Proxy.init; a mismatch throws
            // SecurityException.
            data.enforceInterface(DESCRIPTOR);
            init();
            reply.writeNoException();
            return true;
        }
        // Other codes, such as the binder's own interface query, are left to Binder.
        return super.onTransact(code, data, reply, flags);
    }

    private static final class Proxy implements RemoteIMService {

        private final IBinder remote;

        Proxy(IBinder remote) {
            this.remote = remote;
        }

        @Override
        public IBinder asBinder() {
            return remote;
        }

        @Override
        public void init() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken(DESCRIPTOR);
                // Flags 0 make the call block until the service returns; readException rethrows an
                // exception written by the remote side, and the finally block returns both parcels
                // to the pool even on failure.
                remote.transact(TRANSACTION_init, data, reply, 0);
                reply.readException();
            } finally {
                reply.recycle();
                data.recycle();
            }
        }
    }
}
