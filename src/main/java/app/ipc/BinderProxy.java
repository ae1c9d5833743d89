/*
 * Implements RemoteInterface by returning whatever IBinder was stored in binder, which is null
 * until assigned.
 */
package app.ipc;

import android.os.IBinder;

// 持有远程 IBinder 的接口实现
public final class BinderProxy implements RemoteInterface {
    public IBinder binder;

    @Override
    public final IBinder asBinder() {
        return binder;
    }
}
