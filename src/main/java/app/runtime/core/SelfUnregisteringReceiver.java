/*
 * Broadcast receiver that, on delivery, initializes every registered app instance while holding
 * the shared instances lock. It then unregisters itself from the context given at construction,
 * after releasing the lock.
 */
package app.runtime.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.concurrent.atomic.AtomicReference;

public final class SelfUnregisteringReceiver extends BroadcastReceiver {
    public final Context context;
    public static final AtomicReference receiverRef = new AtomicReference<>();

    public SelfUnregisteringReceiver(Context context) {
        this.context = context;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        synchronized (AppInstance.instancesLock) {
            for (AppInstance app : (Iterable<AppInstance>) AppInstance.instances.values()) {
                app.initialize();
            }
        }
        this.context.unregisterReceiver(this);
    }
}
