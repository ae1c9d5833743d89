/*
 * Created by TelemetryServiceClient.createInterface, it only forwards the binder, the descriptor
 * and a number to its superclass.
 */
package app.telemetry;

import android.os.IBinder;

import com.google.android.gms.internal.ads.f9;

public final class TelemetryServiceProxy extends f9 {

    public TelemetryServiceProxy(IBinder iBinder, String str, int version) {
        super(iBinder, str, version);
    }
}
