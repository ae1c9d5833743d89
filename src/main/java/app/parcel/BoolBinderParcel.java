/*
 * Parcelable pairing an enabled flag with a binder. writeToParcel writes the flag as the int 1 or
 * 0 and then the binder, between an opening call whose result is handed to the closing call.
 */
package app.parcel;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.internal.measurement.a3_2;

import creator.ParcelCreator;

import parcelable.Column;

public final class BoolBinderParcel extends Column {
    public static final Parcelable.Creator<BoolBinderParcel> CREATOR = new ParcelCreator(2);
    public final boolean enabled;
    public final IBinder binder;

    public BoolBinderParcel(boolean enabled, IBinder binder) {
        this.enabled = enabled;
        this.binder = binder;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        int header = a3_2.r(parcel, 20293);
        a3_2.x(parcel, 1, 4);
        parcel.writeInt(this.enabled ? 1 : 0);
        a3_2.k(parcel, 2, this.binder);
        a3_2.v(parcel, header);
    }
}
