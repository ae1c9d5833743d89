/*
 * Abstract binder base for the remote service interface, holding one zero constant.
 */
package app.runtime.ipc;

import android.os.Binder;
import android.os.IInterface;

public abstract class BinderStub extends Binder implements RemoteService, IInterface {
    public static final int noTransaction = 0;
}
