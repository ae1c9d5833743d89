/*
 * A Runnable that does one deferred job picked by kind: it loads an interstitial, rewarded,
 * rewarded-interstitial or app-open ad, handles a menu item, records two request deques, builds a
 * report parameter map, bundles a measurement event through a service, or stores work progress.
 * Each constructor stores its arguments in first, second, label and third, in a different order
 * per constructor, and run casts each field back to the type its kind expects. Kind 11 checks the
 * service and then queues a new kind-10 instance on the session, so the bundling itself runs
 * later. The kind-10 and kind-11 jobs both hand their result to the receiver.
 */
package app.dispatch;

import android.content.Context;
import android.os.Handler;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Pair;

import androidx.work.impl.WorkDatabase;
import androidx.work.impl.WorkDatabase_Impl;

import com.google.android.gms.internal.ads.cm;
import com.google.android.gms.internal.ads.e50;
import com.google.android.gms.internal.ads.eo;
import com.google.android.gms.internal.ads.m60;
import com.google.android.gms.internal.ads.ma;
import com.google.android.gms.internal.ads.x40;
import com.google.android.gms.internal.ads.yh;
import com.google.android.gms.internal.ads.yn;
import com.google.android.gms.internal.measurement.k0_2;
import com.google.android.gms.measurement.internal.AppMeasurementDynamiteService;
import com.sc.pianosight.WelcomeActivity;

import app.musicxml.SongLibrary;

import app.pdfexport.n_2;

import k1.m_2;

import app.task2.c0_2;
import app.task2.d1_2;
import app.task2.e3;
import app.task2.g3_2;
import app.task2.i2_2;
import app.task2.m2_2;
import app.task2.n1_2;
import app.task2.s_2;
import app.task2.x1;

import u1.o_2;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

public final class TaskRunnableLibrary implements Runnable {
    // Library code (AdMob ad loading and reporting, Firebase measurement, appcompat menus, WorkManager progress) that the decompiler merged into TaskRunnable; not the app's, kept out of the build.
    public final Object first;
    /**
     * Selects the branch of run; any value without its own case falls to the app-open ad load.
     */
    public final int kind;
    public final Object second;
    public final Object label;
    public final Object third;

    /**
     * Always kind 5; the pairs become extra report parameters.
     */
    public TaskRunnableLibrary(final e50 reporter, final x40 report, final String label, final Pair[] pairs) {
        this.kind = 5;
        this.first = reporter;
        this.second = report;
        this.label = label;
        this.third = pairs;
    }

    /**
     * Always kind 11; the service goes to third and the receiver to first, the slots kind 11
     * reads.
     */
    public TaskRunnableLibrary(final AppMeasurementDynamiteService appMeasurementDynamiteService, final k0_2 receiver, final s_2 event, final String s) {
        super();
        this.kind = 11;
        this.third = appMeasurementDynamiteService;
        this.first = receiver;
        this.second = event;
        this.label = s;
    }

    /**
     * Always kind 4; the listener goes to label, which kind 4 casts to its recorder.
     */
    public TaskRunnableLibrary(final j4.h_2 listener, final x40 request, final ArrayDeque second, final ArrayDeque third) {
        this.kind = 4;
        this.label = listener;
        this.first = request;
        this.second = second;
        this.third = third;
    }

    /**
     * The argument order differs from the field order: third2 goes to third, first to label,
     * second to first and second2 to second.
     */
    public TaskRunnableLibrary(final Object third2, final Object first, final Object second, final Object second2, final int kind2) {
        this.kind = kind2;
        this.third = third2;
        this.label = first;
        this.first = second;
        this.second = second2;
    }

    /**
     * Java picks this overload over the all-Object one when the third argument is a String. The
     * call in kind 11 lands here, so session becomes third, event becomes first and receiver
     * becomes second, the slots kind 10 reads.
     */
    public TaskRunnableLibrary(final Object second, final Object third2, final String label, final Object third, final int kind) {
        this.kind = kind;
        this.third = second;
        this.first = third2;
        this.label = label;
        this.second = third;
    }

    /**
     * Here the first argument goes to first and the last object goes to third, unlike the two
     * overloads above.
     */
    public TaskRunnableLibrary(final Object third2, final String label, final Object first, final Object second, final int kind) {
        this.kind = kind;
        this.first = third2;
        this.label = label;
        this.second = first;
        this.third = second;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        String empty = "";
        // Stays null unless the kind-10 service call returns, so the receiver is given null on any
        // failure.
        byte[] bundle = null;
        HttpURLConnection connection = null;
        // Only the kind-5 loop over the pairs advances this.
        int index = 0;
        final Object third = this.third;
        final Object second = this.second;
        final Object label = this.label;
        final Object first = this.first;
        switch (kind) {
            case 2: {
                final Context context = (Context) first;
                final String adUnitId = (String) label;
                final v3.e_2 wrapper = (v3.e_2) second;
                final e4.b_2 adLoadCallback = (e4.b_2) third;
                // A load that throws IllegalStateException is reported to cm.h(context) under the
                // ad type's name and is not rethrown. Kinds 7 and 8 and the default branch do the
                // same.
                try {
                    new yh(context, adUnitId).c(wrapper.a, adLoadCallback);
                    return;
                }
                catch (IllegalStateException ex) {
                    cm.h(context).a("InterstitialAd.load", ex);
                    return;
                }
            }
            case 3: {
                final i.f_2 menuHolder = (i.f_2) ((r4.i_2) third).l;
                final n_2 menuItem = (n_2) first;
                final i.e_2 menuItemHolder = (i.e_2) label;
                // J is set true only for the duration of the b.c(false) call and reset right after
                // it.
                if (menuItemHolder != null) {
                    menuHolder.J = true;
                    menuItemHolder.b.c(false);
                    menuHolder.J = false;
                }
                // A disabled item, or one without a submenu, ends here without calling q.
                if (menuItem.isEnabled() && menuItem.hasSubMenu()) {
                    ((i.l_2) second).q(menuItem, null, 4);
                    return;
                }
                return;
            }
            case 4: {
                final j4.h_2 requestRecorder = (j4.h_2) label;
                // The first deque is recorded under "to" and the second under "of", in that order.
                requestRecorder.c((x40) first, (ArrayDeque) second, "to");
                requestRecorder.c((x40) first, (ArrayDeque) third, "of");
                return;
            }
            case 5: {
                final e50 reporter = (e50) first;
                final x40 report = (x40) second;
                final String action = (String) label;
                final Pair[] pairs = (Pair[]) third;
                Map priorityMap;
                // With no report, the reporter's map is copied, so the parameters added below do
                // not change reporter.a. With a report, its own map is written to directly.
                if (report == null) {
                    priorityMap = new ConcurrentHashMap<>(reporter.a);
                } else {
                    priorityMap = report.a;
                }
                // The action key is added only when label is non-empty.
                if (!TextUtils.isEmpty("action") && !TextUtils.isEmpty(action)) {
                    priorityMap.put("action", action);
                }
                // Pairs with an empty key or value are skipped, and a later pair overwrites an
                // earlier one with the same key. For example, action "click" with pairs ("ad","x")
                // and ("ad","") gives action=click and ad=x.
                while (index < pairs.length) {
                    final String key = (String) pairs[index].first;
                    final String value = (String) pairs[index].second;
                    if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                        priorityMap.put(key, value);
                    }
                    ++index;
                }
                reporter.a(priorityMap, false);
                return;
            }
            case 6: {
                ((j4.b_2) first).w.a((String) label, (String) second, (x40) third);
                return;
            }
            case 7: {
                final Context context2 = (Context) first;
                final String adUnitId2 = (String) label;
                final v3.e_2 wrapper2 = (v3.e_2) second;
                final m60 callback2 = (m60) third;
                try {
                    new yn(context2, adUnitId2).b(wrapper2.a, callback2);
                    return;
                }
                catch (IllegalStateException ex2) {
                    cm.h(context2).a("RewardedAd.load", ex2);
                    return;
                }
            }
            case 8: {
                final Context context3 = (Context) first;
                final String adUnitId3 = (String) label;
                final v3.e_2 wrapper3 = (v3.e_2) second;
                final m60 callback3 = (m60) third;
                try {
                    new eo(context3, adUnitId3).b(wrapper3.a, callback3);
                    return;
                }
                catch (IllegalStateException ex3) {
                    cm.h(context3).a("RewardedInterstitialAd.load", ex3);
                    return;
                }
            }
            // The session's m and k are called before the u(false) token is taken, and the i2_2
            // task is then queued with the AtomicReference. Kind 12 follows the same steps but
            // passes a receiver instead.
            case 9: {
                final m2_2 session = ((d1_2) ((x1) third).a).q();
                final AtomicReference atomicReference = (AtomicReference) first;
                final String origin = (String) label;
                final String name = (String) second;
                session.m();
                session.k();
                final g3_2 token = session.u(false);
                session.x(new i2_2(session, atomicReference, origin, name, token, 0));
                return;
            }
            case 10: {
                final k0_2 receiver = (k0_2) second;
                final m2_2 session = (m2_2) third;
                final d1_2 services = (d1_2) session.a;
                try {
                    final c0_2 service = session.d;
                    // The return still runs the finally block, so the receiver is also told here,
                    // with a null bundle.
                    if (service == null) {
                        final n5.k0_2 logger = services.i;
                        d1_2.i(logger);
                        logger.f.a("Discarding data. Failed to send event to service to bundle");
                        return;
                    }
                    bundle = service.B2((s_2) first, (String) label);
                    // w is reached only when B2 returns without a RemoteException.
                    session.w();
                }
                catch (RemoteException ex4) {
                    final n5.k0_2 logger = services.i;
                    d1_2.i(logger);
                    logger.f.b(ex4, "Failed to send event to the service to bundle");
                }
                finally {
                    // Runs on every path through the try, so the receiver is always given the
                    // bundle, or null.
                    final e3 sender = services.l;
                    d1_2.g(sender);
                    sender.I(receiver, bundle);
                }
                return;
            }
            case 11: {
                final m2_2 session = ((AppMeasurementDynamiteService) third).k.q();
                final k0_2 receiver = (k0_2) first;
                final s_2 event = (s_2) second;
                final String string = (String) label;
                session.m();
                session.k();
                final d1_2 services = (d1_2) session.a;
                final d4.n_2 holder = services.l;
                d1_2.g(holder);
                // A non-zero availability result gives the receiver an empty array at once, not
                // the null that kind 10 sends on failure.
                if (t4.f_2.b.c(((d1_2) holder.a).a, 12451000) != 0) {
                    final n5.k0_2 logger = services.i;
                    d1_2.i(logger);
                    logger.i.a("Not bundling data. Service unavailable or out of date");
                    final e3 sender = services.l;
                    d1_2.g(sender);
                    sender.I(receiver, new byte[0]);
                    return;
                }
                // Matches the String overload, so the fields line up with what kind 10 reads.
                session.x(new TaskRunnableLibrary(session, event, string, receiver, 10));
                return;
            }
            case 12: {
                final m2_2 session2 = ((AppMeasurementDynamiteService) third).k.q();
                final k0_2 receiver2 = (k0_2) first;
                final String origin2 = (String) label;
                final String name2 = (String) second;
                session2.m();
                session2.k();
                final g3_2 token2 = session2.u(false);
                session2.x(new i2_2(session2, origin2, name2, token2, receiver2));
                return;
            }
            case 14: {
                final v1.j_2 future = (v1.j_2) second;
                final UUID id = (UUID) label;
                final String workSpecId = id.toString();
                final m_2 logger = m_2.h();
                final String tag = o_2.c;
                final k1.f_2 data = (k1.f_2) first;
                logger.f(tag, "Updating progress for " + id + " (" + data + ")");
                final o_2 updater = (o_2) third;
                final WorkDatabase database = updater.a;
                // The transaction opened by c is closed by f in the finally block on every path. h
                // is reached only after the future has completed with null.
                database.c();
                try {
                    final t1.j_2 workSpec = database.n().h(workSpecId);
                    // This throw skips future.j and database.h; the catch below fails the future
                    // with it instead.
                    if (workSpec == null) {
                        throw new IllegalStateException("Calls to setProgressAsync() must complete before a ListenableWorker signals completion of work by returning an instance of Result.");
                    }
                    // Progress is stored only when b is 2. In any other state a warning is logged
                    // and the future still completes with null.
                    if (workSpec.b == 2) {
                        final t1.h_2 progress = new t1.h_2(workSpecId, data);
                        final r1.g progressDao = database.m();
                        final y0.g progressDatabase = (WorkDatabase_Impl) progressDao.k;
                        // The inner write uses its own b, c, h and f sequence, with f in a finally
                        // so it runs even when e throws.
                        progressDatabase.b();
                        progressDatabase.c();
                        try {
                            ((t1.b_2) progressDao.l).e(progress);
                            progressDatabase.h();
                        }
                        finally {
                            progressDatabase.f();
                        }
                    }
                    else {
                        m_2.h().k(tag, "Ignoring setProgressAsync(...). WorkSpec (" + workSpecId + ") is not in a RUNNING state.");
                    }
                    future.j(null);
                    database.h();
                }
                catch (Throwable t4) {
                    // Any Throwable from the lookup or the write is logged and passed to the
                    // future, so the caller sees the failure.
                    m_2.h().g(o_2.c, "Error updating Worker progress", t4);
                    future.k(t4);
                }
                finally {
                    database.f();
                }
                return;
            }
            // Kinds 0, 1, 13 and any other value without a case load an app-open ad here.
            default: {
                final Context context4 = (Context) first;
                final String adUnitId4 = (String) label;
                final v3.e_2 wrapper4 = (v3.e_2) second;
                final m60 callback4 = (m60) third;
                try {
                    new ma(context4, adUnitId4, wrapper4.a, callback4).a();
                }
                catch (IllegalStateException ex6) {
                    cm.h(context4).a("AppOpenAd.load", ex6);
                }
            }
        }
    }
}
