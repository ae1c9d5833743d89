/*
 * Runs one of several unrelated actions as a Runnable, chosen by kind, with primary and secondary
 * holding the two objects that action works on. The constructor sets kind 29 with a
 * SwipeDismissBehavior and a view, which reaches the default case. Kinds 0 to 6 act on the
 * measurement service: identity reset, session id delivery, enabling, screen reporting, disconnect
 * handling, queued tasks and an event interceptor. Kind 27 pushes a tracker's state to its
 * watchers, and kind 28 runs a task and then advances a sequential runner.
 */
package app.task2;

import android.content.ComponentName;
import android.graphics.Color;
import android.os.Handler;
import android.os.RemoteException;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.android.gms.internal.ads.ot0;
import com.google.android.gms.internal.measurement.k0_2;
import com.google.android.gms.internal.measurement.w7_2;
import com.google.android.gms.internal.measurement.x7_2;
import com.google.android.gms.measurement.internal.AppMeasurementDynamiteService;
import com.google.android.material.behavior.SwipeDismissBehavior;
import com.sc.pianosight.SongDetailActivity;
import com.sc.pianosight.UpgradeActivity;
import com.sc.pianosight.UserImportedSongsActivity;
import com.sc.pianosight.WelcomeActivity;
import com.sc.pianosightfree.R;

import app.task.BackgroundTask;
import app.dispatch.TaskRunnable;
import app.ui.ChildActionListener;
import app.ui2.ActivationTask;
import app.ui2.DispatchTask;
import app.ui2.RadioSelectListener;
import app.ui2.RegisterTask;
import app.ui2.ServerRequestTask;
import app.ui2.SongDetailBillingListener;
import app.ui2.UiCallbackAdapter;
import app.ui2.WelcomeBillingListener;
import app.midi.AppSettings;
import app.midi.ScoreHelper;
import checks.Checks;
import constraints.ConstraintWatcher;
import executors.MainThreadExecutor;
import listeners.ListenerQueue;
import tasks.Continuation;
import tasks.OnCanceledListener;
import tasks.OnCompleteListener;
import tasks.OnFailureListener;
import tasks.OnSuccessListener;
import tasks.TaskConstants;
import tasks.TaskExecutionException;
import tasks.TaskImpl;
import tasks.TaskListenerDispatcher;
import trackers.StateTracker;
import util.AdRequest;
import util.SequentialRunner;
import viewcompat.ViewAnimations;
import viewcompat.ViewCompatState;
import widget.DragHelper;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

public final class TaskDispatcherLibrary implements Runnable {
    // Library code (Firebase Analytics measurement, WorkManager constraint trackers and serial executor, material SwipeDismissBehavior) that the decompiler merged into TaskDispatcher; not the app's, kept out of the build.
    public final Object primary;
    public final int kind;
    public final Object secondary;

    public TaskDispatcherLibrary(SwipeDismissBehavior swipeDismissBehavior, View view, boolean z) {
        this.kind = 29;
        this.secondary = swipeDismissBehavior;
        this.primary = view;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                // The string in secondary always becomes the current id, whether or not a reset
                // follows.
                AnalyticsFrontend frontend = (AnalyticsFrontend) this.primary;
                String str = (String) this.secondary;
                AppIdentity identity = ((MeasurementService) frontend.service).getIdentity();
                String finalizedMessageId = identity.currentId;
                // A reset happens only when an id was already stored and the new one differs. With
                // a stored "a" and a new "b" the identity resets; with a stored null and a new
                // "b", the new id is just stored.
                boolean changed = finalizedMessageId != null && !finalizedMessageId.equals(str);
                identity.currentId = str;
                if (changed) {
                    ((MeasurementService) frontend.service).getIdentity().reset();
                    return;
                }
                return;
            }
            case 1: {
                k0_2 receiver = (k0_2) this.secondary;
                AnalyticsFrontend frontend = (AnalyticsFrontend) this.primary;
                MeasurementService service = (MeasurementService) frontend.service;
                MeasurementService service2 = (MeasurementService) frontend.service;
                SessionManager sessionManager = service.sessionManager;
                MeasurementService.ensureComponent(sessionManager);
                ((x7_2) w7_2.l.k.b()).getClass();
                MeasurementService owner = (MeasurementService) sessionManager.service;
                MeasurementConfig config = owner.config;
                MeasurementLogger logger = owner.logger;
                MeasurementPrefs prefs = owner.prefs;
                Long sessionId = null;
                // A session id is produced only when the flag is on, analytics-storage consent is
                // granted, the session has not expired at the current time and the stored id is
                // not 0. Every other path leaves sessionId null.
                if (config.isEnabled(null, Style.sessionIdEnabled)) {
                    MeasurementService.ensureReady(prefs);
                    if (!prefs.getConsent().isGranted(ConsentType.ANALYTICS_STORAGE)) {
                        MeasurementService.ensureLogger(logger);
                        logger.infoChannel.log("Analytics storage consent denied; will not get session id");
                    } else {
                        MeasurementService.ensureReady(prefs);
                        owner.clock.getClass();
                        if (!prefs.isSessionExpired(System.currentTimeMillis())) {
                            MeasurementService.ensureReady(prefs);
                            if (prefs.sessionIdPref.get() != 0) {
                                MeasurementService.ensureReady(prefs);
                                sessionId = Long.valueOf(prefs.sessionIdPref.get());
                            }
                        }
                    }
                } else {
                    MeasurementService.ensureLogger(logger);
                    logger.infoChannel.log("getSessionId has been disabled.");
                }
                // A found id goes to the receiver through utils; otherwise the receiver is sent
                // null, and a RemoteException from that call is logged, not thrown.
                if (sessionId != null) {
                    MeasurementUtils utils = service2.utils;
                    MeasurementService.ensureReady(utils);
                    utils.deliverLong(receiver, sessionId);
                    return;
                }
                try {
                    receiver.p2(null);
                    return;
                } catch (RemoteException e) {
                    MeasurementLogger errorLogger = service2.logger;
                    MeasurementService.ensureLogger(errorLogger);
                    errorLogger.errorChannel.logWithArg(e, "getSessionId failed with exception");
                    return;
                }
            }
            case 2:
                ((AnalyticsFrontend) this.primary).setMeasurementEnabled((Boolean) this.secondary, true);
                return;
            case 3: {
                ServiceClient client = (ServiceClient) this.secondary;
                AccidentalType remoteService = client.remoteService;
                MeasurementService service = (MeasurementService) client.service;
                // Without a connected remote service nothing is sent and only an error is logged.
                if (remoteService == null) {
                    MeasurementLogger logger = service.logger;
                    MeasurementService.ensureLogger(logger);
                    logger.errorChannel.log("Failed to send current screen to service");
                    return;
                }
                try {
                    ScreenInfo screenInfo = (ScreenInfo) this.primary;
                    // A null ScreenInfo still sends a report, with id 0 and a null name and class.
                    // recordServiceCall runs only after a send that did not throw.
                    if (screenInfo == null) {
                        remoteService.sendCurrentScreen(0L, null, null, service.context.getPackageName());
                    } else {
                        remoteService.sendCurrentScreen(screenInfo.screenId, screenInfo.screenName, screenInfo.screenClass, service.context.getPackageName());
                    }
                    client.recordServiceCall();
                    return;
                } catch (RemoteException e) {
                    MeasurementLogger logger = ((MeasurementService) client.service).logger;
                    MeasurementService.ensureLogger(logger);
                    logger.errorChannel.logWithArg(e, "Failed to send current screen to the service");
                    return;
                }
            }
            case 4:
                // The disconnect goes to the client's static handler together with the component
                // that disconnected.
                ServiceClient.handleServiceDisconnected(((ClientConnection) this.secondary).client, (ComponentName) this.primary);
                return;
            case 5: {
                PendingTaskRunner taskRunner = (PendingTaskRunner) this.primary;
                taskRunner.ensureInitialized();
                Runnable runnable = (Runnable) this.secondary;
                // This must run on the worker thread. The pending list is created on first use,
                // and each task is queued before runPendingTasks, so tasks run in the order they
                // arrive.
                taskRunner.getWorker().checkOnWorkerThread();
                if (taskRunner.pendingTasks == null) {
                    taskRunner.pendingTasks = new ArrayList();
                }
                taskRunner.pendingTasks.add(runnable);
                taskRunner.runPendingTasks();
                return;
            }
            case 6: {
                AnalyticsFrontend frontend = ((AppMeasurementDynamiteService) this.secondary).k.frontend;
                MeasurementService.ensureComponent(frontend);
                ot0 interceptor = (ot0) this.primary;
                frontend.checkOnWorkerThread();
                frontend.checkInitialized();
                ot0 currentInterceptor = frontend.eventInterceptor;
                // Setting the same interceptor again passes. A different one replaces the current
                // one only when none is set; otherwise the state check fails with
                // "EventInterceptor already set.".
                if (interceptor != currentInterceptor) {
                    Checks.checkState("EventInterceptor already set.", currentInterceptor == null);
                }
                frontend.eventInterceptor = interceptor;
                return;
            }
            case 27: {
                // The tracker's state is read afresh for each watcher, and each callback is told
                // its new value in list order; an empty list does nothing.
                ArrayList watchers = (ArrayList) this.primary;
                int size = watchers.size();
                for (int i = 0; i < size; i++) {
                    ConstraintWatcher watcher = (ConstraintWatcher) watchers.get(i);
                    watcher.currentValue = ((StateTracker) this.secondary).currentState;
                    watcher.updateCallback(watcher.callback, watcher.currentValue);
                }
                return;
            }
            case 28: {
                SequentialRunner runner = (SequentialRunner) this.primary;
                // The finally block makes scheduleNext run even when the task throws, so the tasks
                // queued after it still get scheduled; the exception still propagates to the
                // caller.
                try {
                    ((Runnable) this.secondary).run();
                } finally {
                    runner.scheduleNext();
                }
                return;
            }
            default: {
                // While the drag helper is still settling, this same runnable reposts itself for
                // the next animation frame. It repeats until continueSettling returns false or the
                // helper is null.
                DragHelper dragHelper = ((SwipeDismissBehavior) this.secondary).a;
                if (dragHelper != null && dragHelper.continueSettling()) {
                    View view = (View) this.primary;
                    WeakHashMap animatorMap = ViewCompatState.animatorMap;
                    ViewAnimations.postOnAnimation(view, this);
                    return;
                }
                return;
            }
        }
    }
}
