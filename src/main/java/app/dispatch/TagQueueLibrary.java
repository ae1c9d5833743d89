package app.dispatch;

import android.content.Context;

import com.google.android.gms.internal.ads.id;

import java.util.concurrent.Executor;

/**
 * The providers of a Firebase DataTransport component, which the decompiler merged into TagQueue.
 */
public final class TagQueueLibrary implements l3.b_2 {
    // Library code (the DataTransport runtime factory) that the decompiler merged into TagQueue; not the app's, kept out of the build.
    public Object contextProvider;
    public Object listeners;
    public Object storageProvider;
    public Object recordedList;
    public Object queuedList;
    public Object tagMap;
    public Object enabled;

    @Override
    public Object get() {
        final Context context = (Context) ((i8.a_2) this.contextProvider).get();
        final k3.d_2 backendRegistry = (k3.d_2) ((i8.a_2) this.listeners).get();
        final q3.d_2 eventStore = (q3.d_2) ((i8.a_2) this.storageProvider).get();
        final g5.e_2 workScheduler = (g5.e_2) ((g5.e_2) this.recordedList).get();
        final Executor executor = (Executor) ((i8.a_2) this.queuedList).get();
        final r3.c_2 guard = (r3.c_2) ((i8.a_2) this.tagMap).get();
        final s0.b_2 eventClock = new s0.b_2(2, false);
        final s0.b_2 uptimeClock = new s0.b_2(1, false);
        final q3.c_2 clientHealthMetricsStore = (q3.c_2) ((i8.a_2) this.enabled).get();
        return new id(context, backendRegistry, eventStore, workScheduler, executor, guard, eventClock, uptimeClock, clientHealthMetricsStore);
    }
}
