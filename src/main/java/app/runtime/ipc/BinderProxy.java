package app.runtime.ipc;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public final class BinderProxy implements RemoteService, IInterface {
    public final IBinder remote;

    public BinderProxy(IBinder remote) {
        this.remote = remote;
    }

    @Override
    public final IBinder asBinder() {
        return this.remote;
    }

    /** Sends the data parcel to the remote binder and returns the reply; the data parcel is always recycled. */
    public final Parcel transact(Parcel data, int code) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            this.remote.transact(code, data, reply, 0);
            // readException rethrows any exception the remote side wrote into the reply, so a
            // normal return means the call succeeded.
            reply.readException();
            return reply;
        } catch (RuntimeException | RemoteException e) {
            // On success the caller owns the reply and must recycle it; on a failure it is
            // recycled here first.
            reply.recycle();
            throw e;
        } finally {
            data.recycle();
        }
    }
}
