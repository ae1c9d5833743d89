/*
 * Runs one deferred action per instance. The constructor stores an integer kind in k and a target
 * object in l, and run switches on k, casts l to the type that kind expects and calls into it. The
 * kinds cover fragment and view-transition steps, a pending-value hand-off under a lock, lifecycle
 * pause and stop dispatch, remote listener notifications, a panel menu rebuild, an app-set-id
 * expiry check, an auto-scroll step, worker execution, and a multi-component setup with its
 * background event. Instances share no state, and a target of the wrong type for its kind fails
 * with ClassCastException when run is called.
 */
package androidx.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.Window;
import android.view.animation.AnimationUtils;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.l_2;
import androidx.lifecycle.b0_2;
import androidx.lifecycle.s_2;
import androidx.lifecycle.x_2;
import androidx.viewpager.widget.ViewPager;
import androidx.work.Worker;

import app.audio.PitchDetector;

import b4.i2_2;
import b4.k2_2;
import b4.l2_2;

import backup.BackupImporter;

import com.google.android.gms.internal.ads.j2_2;
import com.google.android.gms.internal.ads.rh;
import com.google.android.gms.internal.ads.tk;
import com.google.android.gms.internal.ads.wn;
import com.sc.pianosight.RestoreActivity;
import com.sc.pianosight.SongDetailActivity;

import d4.n_2;

import app.dispatch.TagQueue;

import app.util.u_2;

import f0.z;

import j.i1_2;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.WeakHashMap;

import app.task2.a3_2;
import app.task2.d1_2;
import app.task2.k0_2;
import app.task2.o0_2;
import app.task2.o2_2;
import app.task2.p0_2;
import app.task2.r0_2;
import app.task2.r2_2;
import app.task2.s0_2;
import app.task2.s2_2;
import app.task2.t2_2;
import app.task2.u0_2;
import app.task2.u2_2;
import app.task2.v2_2;
import app.task2.x1;
import app.task2.y0_2;

import app.ui2.RestoreRunnable;
import app.ui2.SongDetailRunnable;
import app.ui2.UiCallbackAdapter;

import w4.c0_2;

public final class e_2Library implements Runnable {
    // Library code (androidx activity, fragment, lifecycle, appcompat and ViewPager; AdMob, Firebase measurement, WorkManager, gms Tasks), and kind 10, which nothing constructs, that the decompiler merged into e_2 (the app's part is now app.ui2.WorkerThreadTask); not the app's, kept out of the build.
    public final int k;
    /**
     * Target of the action. Its runtime type must match what the case for k casts it to: a
     * FragmentManager for kind 3, a Worker for kind 23, a plain Runnable for kind 22.
     */
    public final Object l;

    public e_2Library(int kind, Object target, Object extra) {
        this.k = kind;
        this.l = target;
    }

    public e_2Library(Object target, int kind) {
        this.k = kind;
        this.l = target;
    }

    /**
     * Always builds a kind 25 action, whose run calls D() on the target's d field after casting it
     * to a3_2.
     */
    public e_2Library(p0_2 target, boolean flag) {
        this.k = 25;
        this.l = target;
    }

    public e_2Library(UiCallbackAdapter target, int kind) {
        this.k = 10;
        this.l = target;
    }

    @Override
    public final void run() {
        // Kinds 12 and 15, and any value outside 0 to 28, have no case here, so run returns
        // without doing anything.
        switch (this.k) {
            case 0:
                try {
                    i_2.j((i_2) this.l);
                    return;
                } catch (IllegalStateException illegalStateException) {
                    // Only the exact onSaveInstanceState message is swallowed. TextUtils.equals
                    // returns false for a null message, so an exception without a message is
                    // rethrown like any other.
                    if (TextUtils.equals(illegalStateException.getMessage(), "Can not perform this action after onSaveInstanceState")) {
                        return;
                    }
                    throw illegalStateException;
                }
            case 1: {
                androidx.fragment.app.d_2 transition = (androidx.fragment.app.d_2) this.l;
                // The view transition is ended on a before c.d() is called, so whatever d() does
                // sees the transition already finished.
                transition.a.endViewTransition(transition.b);
                transition.c.d();
                return;
            }
            case 2: {
                l_2 dialogFragment = (l_2) this.l;
                dialogFragment.f0.onDismiss(dialogFragment.n0);
                return;
            }
            case 3:
                ((FragmentManager) this.l).t(true);
                return;
            case 4: {
                Object pending;
                x_2 liveData = (x_2) this.l;
                // The pending value in f is read and replaced by the k_3 marker while a is held,
                // so a second posted run cannot take the same value twice. j is then called
                // outside the lock.
                synchronized (liveData.a) {
                    pending = liveData.f;
                    liveData.f = x_2.k_3;
                }
                liveData.j(pending);
                return;
            }
            case 5: {
                b0_2 owner = (b0_2) this.l;
                s_2 registry = owner.p;
                // ON_PAUSE is dispatched only when the l counter is zero, and m records that it
                // happened.
                if (owner.l == 0) {
                    owner.m = true;
                    registry.d(androidx.lifecycle.k_2.ON_PAUSE);
                }
                // ON_STOP needs both a zero k counter and a recorded pause (m). The order of the
                // two checks lets one run dispatch pause and then stop.
                if (owner.k == 0 && owner.m) {
                    registry.d(androidx.lifecycle.k_2.ON_STOP);
                    owner.n = true;
                    return;
                }
                return;
            }
            // Kinds 6 to 9 share one pattern. A null listener is a no-op, and a RemoteException
            // from the remote call is logged through tk and swallowed, so run never throws it.
            // Kinds 6, 7 and 9 pass 1 to C, and kind 8 passes an empty list to K1.
            case 6: {
                b4.x_2 listener = ((i2_2) this.l).k.k;
                if (listener != null) {
                    try {
                        listener.C(1);
                        return;
                    } catch (RemoteException e) {
                        tk.t("Could not notify onAdFailedToLoad event.", e);
                        return;
                    }
                }
                return;
            }
            case 7: {
                b4.x_2 listener = ((k2_2) this.l).k;
                if (listener != null) {
                    try {
                        listener.C(1);
                        return;
                    } catch (RemoteException e) {
                        tk.t("Could not notify onAdFailedToLoad event.", e);
                        return;
                    }
                }
                return;
            }
            case 8: {
                rh callback = ((l2_2) this.l).k;
                if (callback != null) {
                    try {
                        callback.K1(Collections.emptyList());
                        return;
                    } catch (RemoteException e) {
                        tk.t("Could not notify onComplete event.", e);
                        return;
                    }
                }
                return;
            }
            case 9: {
                wn listener = (wn) this.l;
                if (listener != null) {
                    try {
                        listener.C(1);
                        return;
                    } catch (RemoteException e) {
                        tk.u("#007 Could not call remote method.", e);
                        return;
                    }
                }
                return;
            }
            case 10: {
                Object value = ((UiCallbackAdapter) this.l).value;
                return;
            }
            case 11:
                ((c4.a_2) this.l).e();
                return;
            case 13: {
                n_2 task = (n_2) this.l;
                Thread.currentThread();
                task.k();
                return;
            }
            case 14:
                ((d4.b0_2) this.l).n();
                return;
            case 16: {
                u_2 menuListener = (u_2) this.l;
                // menu stays null unless the panel menu is an i.l_2, so the w()/v() bracketing
                // below is skipped for other Menu types.
                i.l_2 menu = null;
                Window.Callback callback = menuListener.c;
                Menu panelMenu = menuListener.B();
                if (panelMenu instanceof i.l_2) {
                    menu = (i.l_2) panelMenu;
                }
                if (menu != null) {
                    // w() is always paired with v(), both on the normal path and before
                    // rethrowing, so the menu is never left in the w() state.
                    menu.w();
                }
                try {
                    panelMenu.clear();
                    // Panel id 0 is rebuilt from scratch. If the callback declines either to
                    // create or to prepare it, the menu is cleared again, so no half-built items
                    // stay.
                    if (!callback.onCreatePanelMenu(0, panelMenu) || !callback.onPreparePanel(0, null, panelMenu)) {
                        panelMenu.clear();
                    }
                    if (menu != null) {
                        menu.v();
                    }
                    return;
                } catch (Throwable throwable) {
                    if (menu != null) {
                        menu.v();
                    }
                    throw throwable;
                }
            }
            case 17: {
                Context context = (Context) ((g5.e_2) this.l).l;
                long generatedIdAssignmentTimestamp = g5.e_2.F(context).getLong("app_set_id_last_used_time", -1L);
                // -1 marks a missing timestamp and keeps expiry at -1, which skips clearing.
                // Otherwise the stored time plus 33,696,000,000 ms is the expiry. For a stored
                // time of 1,000 the ID is cleared once the clock passes 33,696,001,000.
                long expiry = generatedIdAssignmentTimestamp != -1L ? generatedIdAssignmentTimestamp + 33696000000L : -1L;
                if (expiry != -1L && System.currentTimeMillis() > expiry) {
                    // Each removal is committed synchronously and its failure is only logged. The
                    // ID and its last-used time live in separate preferences and are cleared
                    // independently.
                    if (!g5.e_2.F(context).edit().remove("app_set_id").commit()) {
                        Log.e("AppSet", "Failed to clear app set ID generated for App " + context.getPackageName());
                    }
                    if (!context.getSharedPreferences("app_set_id_storage", 0).edit().remove("app_set_id_last_used_time").commit()) {
                        Log.e("AppSet", "Failed to clear app set ID last used time for App " + context.getPackageName());
                        return;
                    }
                    return;
                }
                return;
            }
            case 18: {
                i0.g scrollHelper = (i0.g) this.l;
                i1_2 listView = scrollHelper.m;
                i0.a_2 scroller = scrollHelper.k;
                // The step only does work while y is set. Once the scroll ends (the last branch),
                // y is cleared and later runs return at once.
                if (scrollHelper.y) {
                    // On the first step after w is set, the scroller's times are reset to now,
                    // with g_2 at -1 and h at 0.5.
                    if (scrollHelper.w) {
                        scrollHelper.w = false;
                        long startTime = AnimationUtils.currentAnimationTimeMillis();
                        scroller.e = startTime;
                        scroller.g_2 = -1L;
                        scroller.f = startTime;
                        scroller.h = 0.5f;
                    }
                    // The scroll continues while g_2 is unset (≤ 0) or not yet past by i ms, and
                    // h() agrees.
                    if ((scroller.g_2 <= 0L || AnimationUtils.currentAnimationTimeMillis() <= scroller.g_2 + scroller.i) && scrollHelper.h()) {
                        if (scrollHelper.x) {
                            scrollHelper.x = false;
                            long uptimeMillis = SystemClock.uptimeMillis();
                            // Action 3 is ACTION_CANCEL. It is sent to the list view once (x is
                            // cleared), so a touch gesture under way there is cancelled before
                            // scrolling starts.
                            MotionEvent cancelEvent = MotionEvent.obtain(uptimeMillis, uptimeMillis, 3, 0.0f, 0.0f, 0);
                            listView.onTouchEvent(cancelEvent);
                            cancelEvent.recycle();
                        }
                        // f is set by the reset above, and a zero f means that reset never ran.
                        // The elapsed time is measured from the last step, and f moves to now so
                        // the next step measures from here.
                        if (scroller.f != 0L) {
                            long now = AnimationUtils.currentAnimationTimeMillis();
                            float value = scroller.a(now);
                            long elapsed = now - scroller.f;
                            scroller.f = now;
                            // The factor 4v(1−v) peaks at 1 for v=0.5. For example, v=0.5, elapsed
                            // 16 ms and d=2 give (int)(16×1×2)=32.
                            int delta = (int) (elapsed * (value * 4.0f + -4.0f * value * value) * scroller.d);
                            i0.h_2.b(scrollHelper.A, delta);
                            WeakHashMap animatorMap = f0.p0_2.a;
                            z.m(listView, this);
                            return;
                        }
                        throw new RuntimeException("Cannot compute scroll delta before calling start()");
                    }
                    scrollHelper.y = false;
                    return;
                }
                return;
            }
            case 19: {
                i1_2 listView = (i1_2) this.l;
                // w is cleared before drawableStateChanged, so the state is recomputed without it.
                listView.w = null;
                listView.drawableStateChanged();
                return;
            }
            case 20:
                ((Toolbar) this.l).u();
                return;
            case 21: {
                ViewPager viewPager = (ViewPager) this.l;
                // 0 is ViewPager's idle scroll state. It is set before p() runs.
                viewPager.setScrollState(0);
                viewPager.p();
                return;
            }
            case 22:
                try {
                    ((Runnable) this.l).run();
                    return;
                } catch (Exception e) {
                    android.support.v4.media.session.a_2.i("Executor", "Background execution failure.", e);
                    return;
                }
            case 23: {
                Worker worker = (Worker) this.l;
                // The result or the failure is handed to p: a normal return goes to j, and any
                // Throwable, Errors included, goes to k, so run itself does not throw.
                try {
                    k1.l_2 result = worker.doWork();
                    worker.p.j(result);
                    return;
                } catch (Throwable throwable) {
                    worker.p.k(throwable);
                    return;
                }
            }
            case 24:
                ((l0.a_2) this.l).n(0);
                return;
            case 25:
                ((a3_2) ((p0_2) this.l).d).D();
                return;
            case 26: {
                r2_2 event = (r2_2) this.l;
                s2_2 tracker = event.m;
                long eventTime = event.k;
                long elapsed = event.l;
                ((u2_2) tracker.l).m();
                u2_2 service = (u2_2) tracker.l;
                j2_2 engagement = service.e;
                d1_2 measurement = (d1_2) service.a;
                k0_2 logger = measurement.i;
                d1_2.i(logger);
                logger.m.a("Application going to the background");
                s0_2 store = measurement.h;
                d1_2.g(store);
                store.q.a(true);
                Bundle bundle = new Bundle();
                // The engagement steps (a() then b with the elapsed value) run only when g.x() is
                // false. The analytics event below is logged either way.
                if (!measurement.g.x()) {
                    ((t2_2) engagement.m).a();
                    engagement.b(elapsed, false, false);
                }
                x1 analytics = measurement.p;
                d1_2.h(analytics);
                // The event is logged with origin "auto", name "_ab", the event's own time and an
                // empty bundle.
                analytics.t(eventTime, bundle, "auto", "_ab");
                return;
            }
            case 27: {
                a3_2 service = (a3_2) this.l;
                // m() runs before any component is built. Each component is then constructed, has
                // o() called and is stored on service in a fixed order, so later ones find the
                // earlier fields already set.
                service.y().m();
                service.k = new u0_2(service);
                n5.l_2 storage = new n5.l_2(service);
                storage.o();
                service.c = storage;
                n5.g config = service.K();
                y0_2 provider = service.a;
                c0_2.i(provider);
                config.c = provider;
                o2_2 o2Component = new o2_2(service);
                o2Component.o();
                service.i = o2Component;
                n5.b_2 bComponent = new n5.b_2(service);
                bComponent.o();
                service.f = bComponent;
                o0_2 o0Component = new o0_2(service, 1);
                o0Component.o();
                service.h = o0Component;
                v2_2 v2Component = new v2_2(service);
                v2Component.o();
                service.e = v2Component;
                service.d = new p0_2(service);
                // q and r are counts kept by the service. A mismatch is only logged with both
                // numbers, and setup carries on.
                if (service.q != service.r) {
                    service.c().f.c("Not all upload components initialized", Integer.valueOf(service.q), Integer.valueOf(service.r));
                }
                // m is set only after every component above exists, and the storage V() call
                // follows it.
                service.m = true;
                service.y().m();
                n5.l_2 initializedStorage = service.c;
                a3_2.I(initializedStorage);
                initializedStorage.V();
                // A zero value in i.g means no time was stored, so it is seeded with the current
                // wall-clock time. This needs service.i, assigned above.
                if (service.i.g.a() == 0L) {
                    r0_2 timestamp = service.i.g;
                    service.d().getClass();
                    timestamp.b(System.currentTimeMillis());
                }
                // D() runs last, after storage and the timestamp are ready. Kind 25 calls the same
                // D().
                service.D();
                return;
            }
            case 28: {
                q5.i_2 task = (q5.i_2) this.l;
                // b() runs while n is held, so it is serialized with other code that locks n.
                synchronized (task.n) {
                    ((q5.b_2) task.m).b();
                }
                return;
            }
        }
    }
}
