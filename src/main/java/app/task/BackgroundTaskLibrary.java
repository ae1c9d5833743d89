/*
 * Runs one of many unrelated background actions behind a single Runnable: the int kind fixed at
 * construction picks a case in run(), and the three public Object slots carry that case's inputs,
 * cast to whatever types the case expects. The cases include handing a callable's result to a
 * Handler and forwarding ad events and ad loads. Others complete work futures, toggle constraint
 * proxy receivers and save default event parameters in SQLite, or route measurement events and
 * user properties. The rest fetch a URL and report back through onHttpResult, fetch the app
 * instance id under consent rules, track enqueued work specs and step an app bar scroll animation.
 * The slots must hold exactly the types the chosen kind casts to, or run throws
 * ClassCastException. Kinds with no case of their own fall to the default branch, which notifies
 * progress observers.
 */
package app.task;

import app.adcallbacks.AdCallbackWrapper;
import app.adevents.AdListenerHolder;
import app.adrequest.AdRequestInfo;
import app.ads.Note;
import app.callbacks.ActionCallback;
import app.checks.AccidentalType;
import app.components.ComponentToggler;
import app.concurrent.FutureWrapper;
import app.dispatch.NsdChatClient;
import app.futures.FutureSource;
import app.jobs.AppComponents;
import app.midi.AppSettings;
import app.midi.ScoreHelper;
import app.notation.ResultRecord;
import app.progress.Progress;
import app.task2.AppId;
import app.task2.AppInstanceClient;
import app.task2.AppInstanceHelper;
import app.task2.ConsentType;
import app.task2.EventConfig;
import app.task2.EventHelper;
import app.task2.EventNameMapper;
import app.task2.EventProcessor;
import app.task2.EventQueue;
import app.task2.EventRecord;
import app.task2.EventStore;
import app.task2.JobServiceCompat;
import app.task2.MeasurementService;
import app.task2.OldClassStore;
import app.task2.PurchaseCallback;
import app.task2.PurchaseHelper;
import app.task2.QueuedTask;
import app.task2.RequestConfig;
import app.task2.ServiceHolder;
import app.task2.ServiceLogger;
import app.task2.SessionState;
import app.task2.SettingsStore;
import app.task2.UserProperty;
import app.tracking.TrackerState;
import app.viewsupport.ViewPoster;
import app.viewsupport.ViewTags;
import app.work.WorkLogger;
import app.workimpl.Columns;
import app.workimpl.WorkCallback;
import app.workimpl.WorkMonitor;
import app.workspec.WorkSpecRecord;

import app.task.c_2;
import app.task.d_2;
import d4.e0_2;
import e5.e_2;
import k1.l_2;
import app.task2.d1_2;
import t5.b_2;
import u1.f_2;
import v1.j_2;

import android.app.Service;
import android.app.job.JobParameters;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.OverScroller;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.work.impl.WorkDatabase;
import androidx.work.impl.background.systemalarm.ConstraintProxy$BatteryChargingProxy;
import androidx.work.impl.background.systemalarm.ConstraintProxy$BatteryNotLowProxy;
import androidx.work.impl.background.systemalarm.ConstraintProxy$NetworkStateProxy;
import androidx.work.impl.background.systemalarm.ConstraintProxy$StorageNotLowProxy;
import androidx.work.impl.background.systemalarm.ConstraintProxyUpdateReceiver;

import com.google.android.gms.internal.ads.mp0;
import com.google.android.gms.internal.ads.ms;
import com.google.android.gms.internal.ads.pr;
import com.google.android.gms.internal.ads.x00;
import com.google.android.gms.internal.ads.zh;
import com.google.android.gms.internal.ads.zl;
import com.google.android.gms.internal.measurement.d2_2;
import com.google.android.gms.internal.measurement.e2_2;
import com.google.android.gms.internal.measurement.f0_2;
import com.google.android.gms.internal.measurement.g2_2;
import com.google.android.gms.internal.measurement.h2_2;
import com.google.android.gms.internal.measurement.v0_2;
import com.google.android.gms.internal.measurement.v1_2;
import com.google.android.material.appbar.AppBarLayout;
import com.sc.pianosight.WelcomeActivity;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Each instance runs one action chosen by kind; kind 23 passes the same instance back to
 * ViewPoster.postOnAnimation on every frame until the scroll ends, so an instance is not always
 * used once.
 */
public final class BackgroundTaskLibrary implements Runnable {
    // Library code (AdMob, Firebase Analytics measurement, WorkManager, material AppBarLayout) that the decompiler merged into BackgroundTask; not the app's, kept out of the build.
    public final int kind;
    /**
     * First input of the chosen kind, cast in run() to that kind's type: a c_2 for kind 0, a URL
     * for kind 15, the AtomicReference that is locked and notified for kind 16, a WorkMonitor for
     * the default branch.
     */
    public Object primary;
    /**
     * Second input; for kind 15 it holds the ServiceHolder whose app supplies the EventQueue used
     * by onHttpResult.
     */
    public Object secondary;
    /**
     * Third input, often the target of the result, such as the Handler of kind 0, the pending
     * broadcast result of kind 9 or the PurchaseCallback of kinds 11 to 14.
     */
    public Object tertiary;

    /**
     * Leaves all three slots null; the caller fills the public slots afterwards, and most cases
     * fail on a null slot when run.
     */
    public BackgroundTaskLibrary(int kind) {
        this.kind = kind;
    }

    /**
     * Stores the inputs in order as primary, secondary and tertiary; the types must match what the
     * case for kind casts to.
     */
    public BackgroundTaskLibrary(Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.primary = first;
        this.secondary = second;
        this.tertiary = third;
    }

    /**
     * Builds the kind 15 HTTP task: the URL goes to primary, the client to secondary and the
     * config to tertiary, while id is only checked to be non-empty and is not kept.
     */
    public BackgroundTaskLibrary(ServiceHolder client, String id, URL url, RequestConfig config) {
        this.kind = 15;
        this.secondary = client;
        AccidentalType.checkNotEmpty(id);
        this.primary = url;
        this.tertiary = config;
    }

    /**
     * Receives the outcome of the kind 15 request from each of its exit paths and queues a pr task
     * carrying it on the app's EventQueue, rather than handling it on the thread that made the
     * request.
     */
    public void onHttpResult(int responseCode, IOException exception, byte[] body, Map map) {
        EventQueue queue = ((d1_2) ((ServiceHolder) this.secondary).app).queue;
        // The queue must pass its initialization check before post is called, so the check comes
        // first.
        d1_2.ensureInitialized(queue);
        queue.post(new pr(this, responseCode, exception, body, map));
    }

    /**
     * Every case ends in a return or a throw, so no case falls through into the next.
     */
    @Override
    public final void run() {
        switch (this.kind) {
            // Runs the c_2 call on the current thread; the consumer is never called directly and
            // sees the result only through the mp0 posted to the Handler, so it runs on that
            // Handler's thread.
            case 0: {
                Object result = null;
                try {
                    result = ((c_2) this.primary).call();
                } catch (Exception e) {
                    // A failed call is delivered as a null result.
                }
                // Consumer and result travel together in the posted mp0; nothing is returned to
                // the caller of run.
                d_2 consumer = (d_2) this.secondary;
                ((Handler) this.tertiary).post(new mp0(4, consumer, result));
                return;
            }
            // Forwards a named event with its values to the holder's current listener; when no
            // listener is set the event is dropped without error.
            case 1: {
                AdListenerHolder adListenerHolder = (AdListenerHolder) this.primary;
                String name = (String) this.secondary;
                HashMap values = (HashMap) this.tertiary;
                zh listener = (ms) adListenerHolder.listener;
                if (listener != null) {
                    listener.b(name, values);
                }
                return;
            }
            case 4: {
                AdRequestInfo adRequestInfo = (AdRequestInfo) this.primary;
                Bundle bundle = (Bundle) this.secondary;
                x00 callback = (x00) this.tertiary;
                e0_2 cookieSource = Note.shared.cookies;
                Context context = adRequestInfo.context;
                CookieManager cookieManager = cookieSource.getCookieManager();
                // Stays false when no CookieManager is available, so the extra is always written,
                // with false as the fallback.
                boolean acceptThirdParty = false;
                if (cookieManager != null) {
                    acceptThirdParty = cookieManager.acceptThirdPartyCookies(adRequestInfo.acceptCookies);
                }
                // Writes into the given bundle itself before it becomes the request extras, so
                // anyone else holding that bundle sees the flag too.
                bundle.putBoolean("accept_3p_cookie", acceptThirdParty);
                f_2 adRequest = new f_2();
                adRequest.addExtras(bundle);
                // Hands the wrapped request and the x00 callback to e_2.load together with the
                // request's own context.
                e_2.load(context, new AdCallbackWrapper(adRequest), callback);
                return;
            }
            // Builds a zl from the context and the request held by the wrapper and calls its E
            // with the x00 callback.
            case 5:
                new zl(0, (Context) this.primary, ((AdCallbackWrapper) this.secondary).request).E((x00) this.tertiary);
                return;
            // Blocks on the j_2 future for a Boolean and reports it with the id in secondary; the
            // default is true, and notifyResult is still called once when the wait is interrupted
            // or the future fails.
            case 6: {
                boolean exempted = true;
                try {
                    exempted = ((Boolean) ((j_2) this.tertiary).get()).booleanValue();
                } catch (InterruptedException | ExecutionException e) {
                    // Keeps the default when the future fails.
                }
                ((WorkCallback) this.primary).notifyResult((String) this.secondary, exempted);
                return;
            }
            // Waits for the prerequisite future, then starts the work and completes the result
            // future with the worker's own future, so whoever listens on the result is chained
            // onto the running work.
            case 7: {
                j_2 future = (j_2) this.secondary;
                Columns columns = (Columns) this.tertiary;
                try {
                    ((FutureWrapper) ((FutureSource) this.primary)).get();
                    // Reached only after the prerequisite future finished without throwing; a
                    // failure there skips startWork entirely.
                    WorkLogger.get().debug(Columns.TAG, "Starting work for " + columns.spec.id);
                    // The worker future is kept on columns before it is set on the result, so
                    // columns already holds it by the time the result completes.
                    columns.workerFuture = columns.workerFactory.startWork();
                    future.set(columns.workerFuture);
                } catch (Throwable th) {
                    // Any throwable, from the wait or from startWork, completes the result future
                    // exceptionally, so it never stays pending.
                    future.setException(th);
                }
                return;
            }
            // Collects the finished work's result, logs how it ended, and then always finishes the
            // work.
            case 8: {
                String workName = (String) this.secondary;
                Columns columns = (Columns) this.tertiary;
                try {
                    try {
                        l_2 result = (l_2) ((j_2) this.primary).get();
                        // A null result is only logged; columns.result is left as it was.
                        if (result == null) {
                            WorkLogger.get().warning(Columns.TAG, columns.spec.id + " returned a null result. Treating it as a failure.");
                        } else {
                            WorkLogger.get().debug(Columns.TAG, String.format("%s returned a %s result.", columns.spec.id, result));
                            columns.result = result;
                        }
                    } catch (CancellationException e) {
                        // Cancellation is logged at error level and columns.result left unchanged.
                        WorkLogger.get().error(Columns.TAG, workName + " was cancelled", e);
                    } catch (InterruptedException | ExecutionException e) {
                        // Interruption and exceptions thrown by the work are logged as warnings;
                        // neither is rethrown.
                        WorkLogger.get().warning(Columns.TAG, workName + " failed because it threw an exception/error", e);
                    }
                    return;
                } finally {
                    // Runs on every path, including after the return inside the try, so finishWork
                    // happens exactly once per run.
                    columns.finishWork();
                }
            }
            // Applies the enabled states carried by a broadcast intent to four constraint proxy
            // receivers.
            case 9: {
                final BroadcastReceiver.PendingResult pendingResult = (BroadcastReceiver.PendingResult) this.tertiary;
                final Context context = (Context) this.secondary;
                Intent intent = (Intent) this.primary;
                try {
                    // Each flag defaults to false, so an extra missing from the intent disables
                    // that proxy instead of leaving it as it was.
                    boolean batteryNotLow = intent.getBooleanExtra("KEY_BATTERY_NOT_LOW_PROXY_ENABLED", false);
                    boolean batteryCharging = intent.getBooleanExtra("KEY_BATTERY_CHARGING_PROXY_ENABLED", false);
                    boolean storageNotLow = intent.getBooleanExtra("KEY_STORAGE_NOT_LOW_PROXY_ENABLED", false);
                    boolean networkState = intent.getBooleanExtra("KEY_NETWORK_STATE_PROXY_ENABLED", false);
                    WorkLogger.get().debug(ConstraintProxyUpdateReceiver.a, String.format("Updating proxies: BatteryNotLowProxy enabled (%s), BatteryChargingProxy enabled (%s), StorageNotLowProxy (%s), NetworkStateProxy enabled (%s)", Boolean.valueOf(batteryNotLow), Boolean.valueOf(batteryCharging), Boolean.valueOf(storageNotLow), Boolean.valueOf(networkState)));
                    // ComponentToggler receives the context, the receiver class and its flag for
                    // each of the four proxies in turn.
                    ComponentToggler.setEnabled(context, ConstraintProxy$BatteryNotLowProxy.class, batteryNotLow);
                    ComponentToggler.setEnabled(context, ConstraintProxy$BatteryChargingProxy.class, batteryCharging);
                    ComponentToggler.setEnabled(context, ConstraintProxy$StorageNotLowProxy.class, storageNotLow);
                    ComponentToggler.setEnabled(context, ConstraintProxy$NetworkStateProxy.class, networkState);
                    return;
                } finally {
                    // Finishing the pending result in finally ends the asynchronous broadcast even
                    // when one of the toggles throws.
                    pendingResult.finish();
                }
            }
            // Cleans the given default event parameters, encodes them as one event and saves the
            // bytes in the default_event_params table for appId.
            case 10: {
                PurchaseCallback purchaseCallback = (PurchaseCallback) this.primary;
                String appId = (String) this.secondary;
                Bundle params = (Bundle) this.tertiary;
                MeasurementService measurementService = purchaseCallback.processor.measurement;
                EventProcessor.requireNonNull(measurementService);
                // Both checks run before any work: the service must be initialized and this must
                // not be the main thread, since the database write below happens inline.
                measurementService.checkInitialized();
                measurementService.checkNotMainThread();
                d1_2 measurement = (d1_2) measurementService.app;
                AccidentalType.checkNotEmpty(appId);
                AccidentalType.checkNotEmpty("dep");
                TextUtils.isEmpty("");
                PurchaseHelper purchaseHelper;
                // Works on a copy, so removing keys never alters the caller's bundle; null or
                // empty params skip cleaning and store an empty set, which still replaces earlier
                // defaults for the app.
                if (params != null && !params.isEmpty()) {
                    Bundle bundle = new Bundle(params);
                    Iterator<String> iterator = bundle.keySet().iterator();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        // A null key is logged as an error and removed, and the loop moves on to
                        // the next key.
                        if (key == null) {
                            ServiceLogger logger = measurement.logger;
                            d1_2.ensureInitialized(logger);
                            logger.error.log("Param name can't be null");
                            iterator.remove();
                            continue;
                        }
                        EventStore events = measurement.events;
                        d1_2.ensureStarted(events);
                        // sanitizeValue decides what may be stored; a null return drops the key
                        // with a warning naming it, and any other return is written back through
                        // putParam.
                        Object value = events.sanitizeValue(bundle.get(key), key);
                        if (value == null) {
                            ServiceLogger logger = measurement.logger;
                            d1_2.ensureInitialized(logger);
                            logger.warning.logWithArg(measurement.formatter.formatName(key), "Param value can't be null");
                            iterator.remove();
                            continue;
                        }
                        EventStore events2 = measurement.events;
                        d1_2.ensureStarted(events2);
                        events2.putParam(bundle, key, value);
                    }
                    purchaseHelper = new PurchaseHelper(bundle);
                } else {
                    purchaseHelper = new PurchaseHelper(new Bundle());
                }
                BaseBundle paramBundle = purchaseHelper.params;
                EventHelper eventHelper = measurementService.storage.helper;
                EventProcessor.requireNonNull(eventHelper);
                // Encodes the cleaned bundle as a single event whose parameters are the bundle's
                // entries; the bytes from c() become the stored blob.
                d2_2 eventBuilder = e2_2.u();
                eventBuilder.d();
                e2_2.F(0L, (e2_2) eventBuilder.l);
                // Each remaining key becomes one parameter on the event builder via
                // addParamToBuilder; checkNotNull relies on the cleaning above having dropped null
                // values. Two accepted keys give an event with two parameters.
                for (String key : paramBundle.keySet()) {
                    g2_2 paramBuilder = h2_2.u();
                    paramBuilder.g(key);
                    Object value = paramBundle.get(key);
                    AccidentalType.checkNotNull(value);
                    eventHelper.addParamToBuilder(paramBuilder, value);
                    eventBuilder.h(paramBuilder);
                }
                byte[] data = ((e2_2) eventBuilder.b()).c();
                ServiceLogger logger = measurement.logger;
                d1_2.ensureInitialized(logger);
                // The log records the app id and the encoded length, so an empty set still shows a
                // non-null size.
                logger.debug.logWithArgs("Saving default event parameters, appId, data size", measurement.formatter.formatValue(appId), Integer.valueOf(data.length));
                // The row holds only the app id and the encoded bytes.
                ContentValues contentValues = new ContentValues();
                contentValues.put("app_id", appId);
                contentValues.put("parameters", data);
                try {
                    // 5 replaces an existing row for the same app.
                    if (measurementService.getWritableDatabase().insertWithOnConflict("default_event_params", null, contentValues, 5) == -1L) {
                        d1_2.ensureInitialized(logger);
                        logger.error.logWithArg(ServiceLogger.sanitize(appId), "Failed to insert default event parameters (got -1). appId");
                    }
                } catch (SQLiteException e) {
                    // A SQLite error is logged with the app id and swallowed, so the task ends
                    // normally whether or not the write worked.
                    d1_2.ensureInitialized(logger);
                    logger.error.logWithArgs("Error storing default event parameters. appId", ServiceLogger.sanitize(appId), e);
                }
                return;
            }
            // Initializes the processor, then sends the record to storeEvent when its payload
            // value is null and to updateEvent otherwise, both with the AppId from secondary.
            case 11: {
                AppId appId = (AppId) this.secondary;
                EventProcessor eventProcessor = ((PurchaseCallback) this.tertiary).processor;
                eventProcessor.init();
                EventRecord eventRecord = (EventRecord) this.primary;
                if (eventRecord.payload.getValue() == null) {
                    eventProcessor.storeEvent(eventRecord, appId);
                } else {
                    eventProcessor.updateEvent(eventRecord, appId);
                }
                return;
            }
            // Filters referrer campaign events, runs EES rules for the app when they are
            // configured and loaded, and dispatches the outcome through the PurchaseCallback.
            case 12: {
                PurchaseCallback purchaseCallback = (PurchaseCallback) this.tertiary;
                EventProcessor eventProcessor = purchaseCallback.processor;
                OldClassStore event = (OldClassStore) this.primary;
                String originalName = event.name;
                PurchaseHelper eventParams = event.params;
                // Example: an event named _cmp whose _cis parameter is referrer API or referrer
                // broadcast is logged as filtered and replaced by a _cmpx event with the same
                // params, origin and timestamp; a _cmp with any other _cis, an empty bundle or no
                // params passes on unchanged.
                if ("_cmp".equals(originalName) && eventParams != null) {
                    BaseBundle bundle = eventParams.params;
                    if (bundle.size() != 0) {
                        String source = bundle.getString("_cis");
                        if ("referrer broadcast".equals(source) || "referrer API".equals(source)) {
                            eventProcessor.getLogger().info.logWithArg(event.toString(), "Event has been filtered ");
                            event = new OldClassStore("_cmpx", event.params, event.origin, event.timestamp);
                        }
                    }
                }
                String eventName = event.name;
                AppId appId = (AppId) this.secondary;
                EventConfig eventConfig = eventProcessor.config;
                EventHelper eventHelper = eventProcessor.helper;
                EventProcessor.requireNonNull(eventConfig);
                String id = appId.appId;
                // EES is tried only for a non-empty app id whose config exists and has a non-zero
                // q(); any other event goes straight to the final dispatch below.
                if (!TextUtils.isEmpty(id)) {
                    v1_2 eesConfig = (v1_2) eventConfig.eesConfigs.getOrDefault(id, null);
                    if (eesConfig != null && eesConfig.q() != 0) {
                        eventProcessor.getLogger().debug.logWithArg(id, "EES config found for");
                        EventConfig eventConfig2 = eventProcessor.config;
                        EventProcessor.requireNonNull(eventConfig2);
                        // The runtime comes from eesCache; when it is absent the event is logged
                        // as not loaded and dispatched unchanged.
                        f0_2 eesRuntime = TextUtils.isEmpty(id) ? null : (f0_2) eventConfig2.eesCache.d(id);
                        if (eesRuntime != null) {
                            com.google.android.gms.internal.measurement.c_2 eesResult = null;
                            boolean applied = false;
                            try {
                                eesResult = eesRuntime.c;
                                EventProcessor.requireNonNull(eventHelper);
                                HashMap<String, Object> paramMap = EventHelper.toParamMap(event.params.copy(), true);
                                // The name given to the runtime is the mapper's result for
                                // eventName, falling back to eventName itself when the mapper
                                // returns null.
                                String resolvedName = EventNameMapper.resolve(eventName, EventNameMapper.PREFIX, EventNameMapper.RESERVED_NAMES);
                                if (resolvedName == null) {
                                    resolvedName = eventName;
                                }
                                applied = eesRuntime.b(new com.google.android.gms.internal.measurement.b_2(resolvedName, event.timestamp, paramMap));
                            } catch (v0_2 e) {
                                eventProcessor.getLogger().error.logWithArgs("EES error. appId, eventName", appId.origin, eventName);
                            }
                            // Whenever the rules were not applied, the original event is
                            // dispatched once and nothing else is sent.
                            if (!applied) {
                                eventProcessor.getLogger().debug.logWithArg(eventName, "EES was not applied to event");
                                purchaseCallback.dispatchEvent(event, appId);
                                return;
                            }
                            // When applied, exactly one main event is sent: the converted
                            // eesResult.b if it differs from eesResult.a, otherwise the original
                            // event.
                            if (!eesResult.b.equals(eesResult.a)) {
                                eventProcessor.getLogger().debug.logWithArg(eventName, "EES edited event");
                                EventProcessor.requireNonNull(eventHelper);
                                purchaseCallback.dispatchEvent(EventHelper.fromEvent(eesResult.b), appId);
                            } else {
                                purchaseCallback.dispatchEvent(event, appId);
                            }
                            // Each entry in eesResult.c is converted and dispatched after the main
                            // event, in iteration order.
                            if (!eesResult.c.isEmpty()) {
                                Iterator iterator = eesResult.c.iterator();
                                while (iterator.hasNext()) {
                                    com.google.android.gms.internal.measurement.b_2 createdEvent = (com.google.android.gms.internal.measurement.b_2) iterator.next();
                                    eventProcessor.getLogger().debug.logWithArg(createdEvent.a, "EES logging created event");
                                    EventProcessor.requireNonNull(eventHelper);
                                    purchaseCallback.dispatchEvent(EventHelper.fromEvent(createdEvent), appId);
                                }
                            }
                            return;
                        }
                        eventProcessor.getLogger().debug.logWithArg(id, "EES not loaded for");
                        purchaseCallback.dispatchEvent(event, appId);
                        return;
                    }
                }
                // Reached when the app id is empty or there is no config with a non-zero q(), so
                // the event goes out unchanged.
                purchaseCallback.dispatchEvent(event, appId);
                return;
            }
            // Initializes the processor and hands it the event together with the id string from
            // secondary.
            case 13: {
                EventProcessor eventProcessor = ((PurchaseCallback) this.tertiary).processor;
                eventProcessor.init();
                eventProcessor.handleEvent((OldClassStore) this.primary, (String) this.secondary);
                return;
            }
            // Same branching as kind 11 but for a UserProperty: a null value goes to storeProperty
            // and any other to updateProperty.
            case 14: {
                AppId appId = (AppId) this.secondary;
                EventProcessor eventProcessor = ((PurchaseCallback) this.tertiary).processor;
                eventProcessor.init();
                UserProperty userProperty = (UserProperty) this.primary;
                if (userProperty.getValue() == null) {
                    eventProcessor.storeProperty(userProperty, appId);
                } else {
                    eventProcessor.updateProperty(userProperty, appId);
                }
                return;
            }
            // Fetches the URL synchronously on the current thread and ends in exactly one
            // onHttpResult call, followed by a rethrow for unchecked failures.
            case 15: {
                ServiceHolder holder = (ServiceHolder) this.secondary;
                d1_2 measurement = (d1_2) holder.app;
                d1_2 config = (d1_2) holder.app;
                EventQueue queue = measurement.queue;
                d1_2.ensureInitialized(queue);
                queue.resume();
                Map<String, List<String>> headerFields = null;
                HttpURLConnection connection = null;
                // Stays 0 if the request fails before a status is read, and headerFields stays
                // null if it fails before the headers are read; both are still reported.
                int responseCode = 0;
                byte[] responseBody;
                try {
                    URLConnection urlConnection = ((URL) this.primary).openConnection();
                    // A URL whose connection is not HTTP is turned into an IOException and takes
                    // the ordinary failure path.
                    if (!(urlConnection instanceof HttpURLConnection)) {
                        throw new IOException("Failed to obtain HTTP connection");
                    }
                    HttpURLConnection httpConnection = (HttpURLConnection) urlConnection;
                    httpConnection.setDefaultUseCaches(false);
                    config.getClass();
                    // Timeouts are 60000 ms to connect and 61000 ms to read; redirects are not
                    // followed, so a 3xx status is reported as received.
                    httpConnection.setConnectTimeout(60000);
                    config.getClass();
                    httpConnection.setReadTimeout(61000);
                    httpConnection.setInstanceFollowRedirects(false);
                    httpConnection.setDoInput(true);
                    connection = httpConnection;
                    responseCode = connection.getResponseCode();
                    headerFields = connection.getHeaderFields();
                    InputStream inputStream = null;
                    try {
                        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                        // getInputStream throws for error statuses such as 404 or 500, so those
                        // reach the IOException path with the status code already set and a null
                        // body.
                        inputStream = connection.getInputStream();
                        // Reads in 1024-byte chunks until read returns zero or less; a 3000-byte
                        // body takes reads of 1024, 1024 and 952 bytes.
                        byte[] buffer = new byte[1024];
                        while (true) {
                            int read = inputStream.read(buffer);
                            if (read <= 0) {
                                break;
                            }
                            outputStream.write(buffer, 0, read);
                        }
                        responseBody = outputStream.toByteArray();
                    } finally {
                        // The stream is closed even when reading fails, before the outer handler
                        // disconnects.
                        if (inputStream != null) {
                            inputStream.close();
                        }
                    }
                } catch (IOException e) {
                    // connection is assigned only after setup, so a failure while opening or in
                    // the type check arrives here with it null and nothing to disconnect.
                    if (connection != null) {
                        connection.disconnect();
                    }
                    onHttpResult(responseCode, e, null, headerFields);
                    return;
                } catch (RuntimeException | Error e) {
                    // Reports the failure before letting the error propagate.
                    if (connection != null) {
                        connection.disconnect();
                    }
                    // Unchecked failures are reported with no exception and no body, then rethrown
                    // to the caller of run.
                    onHttpResult(responseCode, null, null, headerFields);
                    throw e;
                }
                // Success path: disconnect first, then report the status, the full body and the
                // headers.
                connection.disconnect();
                onHttpResult(responseCode, null, responseBody, headerFields);
                return;
            }
            // Fetches the app instance id for a thread waiting on the AtomicReference and stores
            // the id in it; the monitor is held throughout so that notify is legal.
            case 16:
                synchronized (((AtomicReference) this.primary)) {
                    try {
                        try {
                            SettingsStore settingsStore = ((d1_2) ((AppInstanceHelper) this.tertiary).app).settings;
                            d1_2.ensureStarted(settingsStore);
                            // With analytics storage consent granted the id is requested from the
                            // client; without it the session value, the stored preference and the
                            // reference are all set to null.
                            if (settingsStore.getConsent().isGranted(ConsentType.ANALYTICS_STORAGE)) {
                                AppInstanceHelper appInstanceHelper = (AppInstanceHelper) this.tertiary;
                                AppInstanceClient appInstanceClient = appInstanceHelper.client;
                                // A missing client is only logged, and the reference keeps its
                                // previous value.
                                if (appInstanceClient == null) {
                                    ServiceLogger logger = ((d1_2) appInstanceHelper.app).logger;
                                    d1_2.ensureInitialized(logger);
                                    logger.error.log("Failed to get app instance id");
                                } else {
                                    ((AtomicReference) this.primary).set(appInstanceClient.getAppInstanceId((AppId) this.secondary));
                                    // The id is read back from the reference; a null id skips
                                    // saving it, but resetAppInstanceId still runs.
                                    String instanceId = (String) ((AtomicReference) this.primary).get();
                                    if (instanceId != null) {
                                        SessionState sessionState = ((d1_2) ((AppInstanceHelper) this.tertiary).app).session;
                                        d1_2.ensureReady(sessionState);
                                        sessionState.appInstanceId.set(instanceId);
                                        SettingsStore settings = ((d1_2) ((AppInstanceHelper) this.tertiary).app).settings;
                                        d1_2.ensureStarted(settings);
                                        settings.prefs.putString(instanceId);
                                    }
                                    ((AppInstanceHelper) this.tertiary).resetAppInstanceId();
                                }
                            } else {
                                ServiceLogger logger = ((d1_2) ((AppInstanceHelper) this.tertiary).app).logger;
                                d1_2.ensureInitialized(logger);
                                logger.verbose.log("Analytics storage consent denied; will not get app instance id");
                                SessionState sessionState = ((d1_2) ((AppInstanceHelper) this.tertiary).app).session;
                                d1_2.ensureReady(sessionState);
                                sessionState.appInstanceId.set(null);
                                SettingsStore settings = ((d1_2) ((AppInstanceHelper) this.tertiary).app).settings;
                                d1_2.ensureStarted(settings);
                                settings.prefs.putString(null);
                                ((AtomicReference) this.primary).set(null);
                            }
                        } catch (RemoteException e) {
                            // A RemoteException is logged and the reference left unchanged.
                            ServiceLogger logger = ((d1_2) ((AppInstanceHelper) this.tertiary).app).logger;
                            d1_2.ensureInitialized(logger);
                            logger.error.logWithArg(e, "Failed to get app instance id");
                        }
                    } catch (Throwable th) {
                        ((AtomicReference) this.primary).notify();
                        // The waiter is notified on this path too before the throwable propagates,
                        // so it is woken whether or not an error occurs.
                        throw th;
                    }
                    ((AtomicReference) this.primary).notify();
                }
                return;
            // Same consent and client rules as kind 16 but with no lock; the outcome goes to the
            // k0_2 receiver through setAppInstanceId instead of a shared reference.
            case 17: {
                String instanceId = null;
                AppId appId = (AppId) this.primary;
                com.google.android.gms.internal.measurement.k0_2 receiver = (com.google.android.gms.internal.measurement.k0_2) this.secondary;
                AppInstanceHelper appInstanceHelper = (AppInstanceHelper) this.tertiary;
                d1_2 measurement = (d1_2) appInstanceHelper.app;
                try {
                    SettingsStore settingsStore = measurement.settings;
                    d1_2.ensureStarted(settingsStore);
                    if (!settingsStore.getConsent().isGranted(ConsentType.ANALYTICS_STORAGE)) {
                        ServiceLogger logger = measurement.logger;
                        d1_2.ensureInitialized(logger);
                        logger.verbose.log("Analytics storage consent denied; will not get app instance id");
                        SessionState sessionState = measurement.session;
                        d1_2.ensureReady(sessionState);
                        sessionState.appInstanceId.set(null);
                        SettingsStore settings = measurement.settings;
                        d1_2.ensureStarted(settings);
                        settings.prefs.putString(null);
                    } else {
                        AppInstanceClient appInstanceClient = appInstanceHelper.client;
                        if (appInstanceClient == null) {
                            ServiceLogger logger = measurement.logger;
                            d1_2.ensureInitialized(logger);
                            logger.error.log("Failed to get app instance id");
                        } else {
                            instanceId = appInstanceClient.getAppInstanceId(appId);
                            if (instanceId != null) {
                                SessionState sessionState = measurement.session;
                                d1_2.ensureReady(sessionState);
                                sessionState.appInstanceId.set(instanceId);
                                SettingsStore settings = measurement.settings;
                                d1_2.ensureStarted(settings);
                                settings.prefs.putString(instanceId);
                            }
                            appInstanceHelper.resetAppInstanceId();
                        }
                    }
                } catch (RemoteException e) {
                    ServiceLogger logger = measurement.logger;
                    d1_2.ensureInitialized(logger);
                    logger.error.logWithArg(e, "Failed to get app instance id");
                } finally {
                    // Runs in finally, so the receiver always gets a value: the id, or null after
                    // denied consent, a missing client, a null reply or a RemoteException.
                    EventStore events = measurement.events;
                    d1_2.ensureStarted(events);
                    events.setAppInstanceId(instanceId, receiver);
                }
                return;
            }
            // Sends the default parameter bundle in secondary to the client for appId; a missing
            // client or a RemoteException is only logged, and nothing is retried.
            case 18: {
                AppId appId = (AppId) this.primary;
                AppInstanceHelper appInstanceHelper = (AppInstanceHelper) this.tertiary;
                AppInstanceClient appInstanceClient = appInstanceHelper.client;
                d1_2 measurement = (d1_2) appInstanceHelper.app;
                if (appInstanceClient == null) {
                    ServiceLogger logger = measurement.logger;
                    d1_2.ensureInitialized(logger);
                    logger.error.log("Failed to send default event parameters to service");
                } else {
                    try {
                        appInstanceClient.sendDefaultParams((Bundle) this.secondary, appId);
                    } catch (RemoteException e) {
                        ServiceLogger logger = measurement.logger;
                        d1_2.ensureInitialized(logger);
                        logger.error.logWithArg(e, "Failed to send default event parameters to service");
                    }
                }
                return;
            }
            case 19: {
                AppComponents appComponents = (AppComponents) this.primary;
                ServiceLogger logger = (ServiceLogger) this.secondary;
                JobParameters jobParameters = (JobParameters) this.tertiary;
                // Logs that the last upload request was processed, then finishes the job with the
                // given parameters through the component, cast first to Service and then to
                // JobServiceCompat.
                logger.debug.log("AppMeasurementJobService processed last upload request.");
                ((JobServiceCompat) ((Service) appComponents.component)).finishJob(jobParameters);
                return;
            }
            // Builds an _err event from the bundle with origin auto and the current wall-clock
            // time, then handles it for the app id string held in primary.
            case 20: {
                EventProcessor eventProcessor = (EventProcessor) ((ActionCallback) this.tertiary).primary;
                EventStore eventStore = eventProcessor.getEventStore();
                Bundle bundle = (Bundle) this.secondary;
                eventProcessor.getStats().getClass();
                OldClassStore event = eventStore.createEvent("_err", bundle, "auto", System.currentTimeMillis(), false);
                AccidentalType.checkNotNull(event);
                eventProcessor.handleEvent(event, (String) this.primary);
                return;
            }
            // Adds a work spec to the tracker when it exists and is still enqueued; a missing or
            // non-enqueued spec changes nothing.
            case 22: {
                WorkSpecRecord workSpecRecord = ((WorkDatabase) this.primary).n().h((String) this.secondary);
                if (workSpecRecord == null || !workSpecRecord.isEnqueued()) {
                    return;
                }
                // The map, the list and the listener call are all updated while the tracker's lock
                // is held, so the listener receives the list with the new spec already in it.
                synchronized (((TrackerState) this.tertiary).lock) {
                    ((TrackerState) this.tertiary).itemsById.put((String) this.secondary, workSpecRecord);
                    ((TrackerState) this.tertiary).items.add(workSpecRecord);
                    TrackerState trackerState = (TrackerState) this.tertiary;
                    trackerState.listener.onChanged(trackerState.items);
                }
                return;
            }
            // Advances an app bar scroll by one animation frame.
            case 23: {
                CoordinatorLayout coordinatorLayout = (CoordinatorLayout) this.primary;
                b_2 behavior = (b_2) this.tertiary;
                View view = (View) this.secondary;
                // A null view ends the animation without touching the behavior.
                if (view == null) {
                    return;
                }
                OverScroller overScroller = behavior.scroller;
                if (overScroller != null) {
                    // While the scroller still moves, the header offset is set to its current Y
                    // with no minimum or maximum limit and this task is posted again for the next
                    // frame; once it stops, y is called once and the chain ends, and a null
                    // scroller ends it too.
                    if (overScroller.computeScrollOffset()) {
                        behavior.setHeaderOffset(coordinatorLayout, view, behavior.scroller.getCurrY(), Integer.MIN_VALUE, Integer.MAX_VALUE);
                        WeakHashMap viewMap = ViewTags.viewMap;
                        ViewPoster.postOnAnimation(view, this);
                    } else {
                        ((AppBarLayout.BaseBehavior) behavior).y(coordinatorLayout, (AppBarLayout) view);
                    }
                }
                return;
            }
            // Every kind without its own case, including 2, 3, 21, negative values and values
            // above 23, notifies the monitor's observers with the id in secondary and the Progress
            // in tertiary.
            default:
                ((WorkMonitor) this.primary).observers.notifyObserver((String) this.secondary, (Progress) this.tertiary);
                return;
        }
    }
}
