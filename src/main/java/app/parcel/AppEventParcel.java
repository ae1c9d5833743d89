/*
 * Parcelable holding an enabled flag, an app-event listener and a second binder. The listener
 * arrives as a binder and becomes an AppEventCallback at construction, then is turned back into a
 * binder when the parcel is written.
 */
package app.parcel;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;

import adlisteners.AppEventCallback;
import adlisteners.AppEventCallbackProxy;

import com.google.android.gms.internal.ads.r9;
import com.google.android.gms.internal.measurement.a3_2;

import creator.ParcelCreator;

import parcelable.Column;

public final class AppEventParcel extends Column {
    public static final Parcelable.Creator<AppEventParcel> CREATOR = new ParcelCreator(3);
    public final boolean enabled;
    public final AppEventCallback listener;
    public final IBinder binder;

    public AppEventParcel(boolean enabled, IBinder iBinder, IBinder iBinder2) {
        this.enabled = enabled;
        AppEventCallback callback;
        // A local object that is an AppEventCallback is used as it is; any other binder is wrapped
        // in an AppEventCallbackProxy. A null binder leaves listener null, which is then written
        // as a null binder.
        if (iBinder != null) {
            int stubValue = r9.l;
            IInterface local = iBinder.queryLocalInterface("com.google.android.gms.ads.internal.client.IAppEventListener");
            callback = local instanceof AppEventCallback ? (AppEventCallback) local : new AppEventCallbackProxy(iBinder);
        } else {
            callback = null;
        }
        this.listener = callback;
        this.binder = iBinder2;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int n) {
        n = a3_2.r(parcel, 20293);
        a3_2.x(parcel, 1, 4);
        parcel.writeInt((int)(this.enabled ? 1 : 0));
        IInterface listener = this.listener;
        a3_2.k(parcel, 2, listener == null ? null : listener.asBinder());
        a3_2.k(parcel, 3, this.binder);
        a3_2.v(parcel, n);
    }
}
