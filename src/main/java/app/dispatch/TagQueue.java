package app.dispatch;

import android.content.Context;

import com.google.android.gms.internal.ads.id;
import com.sc.pianosight.UserImportedSongsActivity;

import app.notation.ListUtils;

import app.task2.n1_2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.Executor;

/**
 * The same fields serve two roles: lists and a flag for tagging, and providers for get(). Which
 * role applies depends on how the instance was filled.
 */
public final class TagQueue implements l3.b_2 {
    /**
     * Created lazily by getInstance() without any locking.
     */
    public static TagQueue innerS;
    public Object contextProvider;
    public Object listeners;
    public Object storageProvider;
    public Object recordedList;
    public Object queuedList;
    public Object tagMap;
    public Object enabled;

    public TagQueue() {
    }

    // Polls once a second until the queue is empty or the timeout has passed, then hands the queue to the callback.
    public static void drainWithTimeout(final TagQueue tagQueue, final u1.f_2 callback, final int n) {
        // n is in milliseconds, measured against the wall clock. After a timeout, the callback
        // receives the live list, which may still hold entries.
        final long currentTimeMillis = System.currentTimeMillis();
        while (true) {
            synchronized (tagQueue.queuedList) {
                if (((ArrayList) tagQueue.queuedList).size() == 0) {
                    final ArrayList queued = (ArrayList) tagQueue.queuedList;
                    ((UserImportedSongsActivity) callback.l).handler.post(new n1_2(callback, queued, 17, false));
                    return;
                }
                if (System.currentTimeMillis() - currentTimeMillis > n) {
                    final ArrayList queued = (ArrayList) tagQueue.queuedList;
                    ((UserImportedSongsActivity) callback.l).handler.post(new n1_2(callback, queued, 17, false));
                    return;
                }
            }
            try {
                Thread.sleep(1000L);
            }
            catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * contextProvider and storageProvider remain null here.
     */
    public static TagQueue getInstance() {
        if (TagQueue.innerS == null) {
            final TagQueue tagQueue = new TagQueue();
            tagQueue.listeners = new ArrayList();
            tagQueue.tagMap = new HashMap();
            tagQueue.recordedList = new ArrayList();
            tagQueue.queuedList = new ArrayList();
            tagQueue.enabled = Boolean.FALSE;
            TagQueue.innerS = tagQueue;
        }
        return TagQueue.innerS;
    }

    public boolean isEnabled() {
        // Locks on the Boolean object itself.
        synchronized ((Boolean) this.enabled) {
            return (boolean) this.enabled;
        }
    }

    public void addTagIfMissing(final String s, final String s2) {
        // Targets already in recordedList are left untouched.
        if (!((ArrayList) this.recordedList).contains(s)) {
            final Iterator iterator = ((ArrayList) this.listeners).iterator();
            // Any registered listener ends the call with the exception returned by
            // ListUtils.unexpectedElement.
            if (iterator.hasNext()) {
                throw ListUtils.unexpectedElement(iterator);
            }
            try {
                throw null;
            }
            catch (Exception e) {
                // The NullPointerException raised above is swallowed.
            }
        }
    }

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
