/*
 * Session for the client telemetry service. It supplies the start action, the interface
 * descriptor, the minimum service version, the feature list and empty extra arguments that the
 * ClassSession superclass uses to bind. It then turns the bound binder into a
 * TelemetryServiceProxy.
 */
package app.telemetry;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import client.ClassSession;
import client.ServiceOptions;

import features.Key;

import featuresets.TelemetryFeatures;

import holder.PopupMenuHolder;

import v4.Note;

public final class TelemetryServiceClient extends ClassSession {

    public final ServiceOptions options;

    public TelemetryServiceClient(Context context, Looper looper, PopupMenuHolder popupMenuHolder, ServiceOptions options, Note callbacks, Note failedCallbacks) {
        super(context, looper, 270, popupMenuHolder, callbacks, failedCallbacks, 0);
        this.options = options;
    }

    @Override
    public final int getMinimumVersion() {
        return 203400000;
    }

    @Override
    public final String getStartAction() {
        return "com.google.android.gms.common.telemetry.service.START";
    }

    @Override
    public final String getServiceDescriptor() {
        return "com.google.android.gms.common.internal.service.IClientTelemetryService";
    }

    /**
     * A binder in the same process can hand back its local object, which is reused only when it
     * already is a TelemetryServiceProxy. Otherwise a new proxy wraps the binder with the same
     * descriptor, and a null binder gives null.
     */
    @Override
    public final IInterface createInterface(IBinder iBinder) {
        if (iBinder == null) {
            return null;
        } else {
            IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.common.internal.service.IClientTelemetryService");
            return queryLocalInterface instanceof TelemetryServiceProxy ? (TelemetryServiceProxy) queryLocalInterface : new TelemetryServiceProxy(iBinder, "com.google.android.gms.common.internal.service.IClientTelemetryService", 3);
        }
    }

    @Override
    public final Bundle getExtraArgs() {
        return new Bundle();
    }

    @Override
    public final boolean isEnabled() {
        return true;
    }

    @Override
    public final Key[] getFeatures() {
        return TelemetryFeatures.VALUES;
    }
}
