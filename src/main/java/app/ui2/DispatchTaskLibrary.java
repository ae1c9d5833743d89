/*
 * Runs one of several unrelated jobs on target, picked by kind: kinds 11 to 13 continue,
 * disconnect or fail an API connection, 14 fades a scrollbar out, 15 starts a recycler's pending
 * item animations, 16 calls J on a StaggeredGridLayoutManager, 17 starts a worker that was delayed
 * by constraints, 18 refreshes a Room invalidation tracker, and any other kind records a lost
 * billing connection. Each branch casts target to its own type, so a target and kind must be built
 * to match. Only kind 18 uses loadInvalidatedTableIds, and it calls it while holding the
 * database's read lock.
 */
package app.ui2;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.work.impl.workers.ConstraintTrackingWorker;

import apimanager.ApiCallbackHolder;
import apimanager.ApiConnection;
import billing.BillingConnectionTask;
import billing.BillingEvents;
import billing.BillingStatus;
import billing.BillingStatusCodes;
import collection.EntryIterator;
import common.Helpers;
import connection.ConnectionStatus;
import constraints.ConstraintsTracker;
import futures.PendingResult;
import app.midi.AppSettings;
import app.midi.ScoreHelper;
import app.midi.StaffLayoutManager;
import app.musicxml.SongLibrary;
import app.notation.KeySignature;
import app.notation.ListUtils;
import app.notation.NotationUtil;
import app.notation.RhythmValue;
import app.notation.Score;
import app.notation.Staff;
import app.notation.TextItem;
import persistence.InvalidationWatcher;
import persistence.ObserverEntry;
import persistence.TrackedDatabase;
import recycler.ListItemAnimator;
import recycler.ScrollbarFader;
import recycler.StandardItemAnimator;
import runnables.ResultRunnable;
import sqlite.DatabaseWrapper;
import support.Checks;
import support.FutureCallbackRunnable;
import app.task2.TaskDispatcher;
import work.FailureResult;
import work.RetryResult;
import work.WorkLog;
import workfutures.SettableResult;
import workimpl.WorkManagerHandle;
import workmodel.WorkSpecRecord;

import com.google.android.material.internal.NavigationMenuView;
import com.sc.pianosight.SongDetailActivity;
import com.sc.pianosight.SongsActivity;
import com.sc.pianosight.UpgradeActivity;
import com.sc.pianosight.UserImportedSongsActivity;
import com.sc.pianosight.WelcomeActivity;
import com.sc.pianosightfree.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.locks.Lock;

public final class DispatchTaskLibrary implements Runnable {
  // Library code (Google API client connection, recycler view scrollbars and item animators, WorkManager constraint tracking, Room invalidation tracking, Play Billing service connection) that the decompiler merged into DispatchTask; not the app's, kept out of the build.
  public final Object target;
  /**
   * Selects the branch of run, and with it the type that target is cast to.
   */
  public final int kind;

  public DispatchTaskLibrary(Object target, int kind) {
    this.kind = kind;
    this.target = target;
  }

  /**
   * Returns the first column of every row in room_table_modification_log whose invalidated flag is
   * 1, as a set of table ids. The cursor is closed in finally, so it is released even when reading
   * throws. It returns an empty set when no row matches.
   */
  public HashSet loadInvalidatedTableIds() {
        HashSet<Integer> invalidatedIds = new HashSet<>();
        Cursor cursor =
                ((InvalidationWatcher) target).database.query(
                        new TextItem(
                                "SELECT * FROM room_table_modification_log WHERE invalidated = 1;"));
        try {
            while (cursor.moveToNext()) {
                int tableId = cursor.getInt(0);
                invalidatedIds.add(tableId);
            }
        } finally {
            cursor.close();
        }
        // cleanupStatement runs only when at least one id was found, so a refresh that finds
        // nothing writes nothing.
        if (!invalidatedIds.isEmpty()) {
            ((InvalidationWatcher) target).cleanupStatement.executeUpdateDelete();
        }
        return invalidatedIds;
    }

  @Override
  public final void run() {
    switch (this.kind) {
      case 11:
        ((ApiConnection) this.target).proceed();
        break;
      case 12:
        ((ApiConnection) ((MultiCallbackHandler) this.target).target).client
                .disconnect(
                        ((ApiConnection) ((MultiCallbackHandler) this.target).target).client.getClass().getName()
                                .concat(" disconnecting because it was signed out."));
        break;
      case 13:
        ((ApiCallbackHolder) this.target).listener.onFailure(new ConnectionStatus(4));
        break;
      case 14:
        final ScrollbarFader scrollbarFader = (ScrollbarFader) this.target;
        final ValueAnimator valueAnimator = scrollbarFader.fadeAnimator;
        // State 1 first cancels the running animation and then falls through to state 2. Both then
        // move to state 3 and fade from the current value down to 0 over 500 ms. Any other state,
        // 3 among them, is left alone, so a fade that is already running is never restarted.
        // Example: state 1 at value 0.6 becomes state 3 and runs 0.6 to 0 in 500 ms.
        switch (scrollbarFader.animationState) {
          case 1:
            valueAnimator.cancel();
            // fall through
          case 2:
            scrollbarFader.animationState = 3;
            // Starting from the current animated value keeps the fade from jumping.
            valueAnimator.setFloatValues((float) valueAnimator.getAnimatedValue(), 0.0f);
            valueAnimator.setDuration(500);
            valueAnimator.start();
            break;
        }
        break;
      case 15:
        // When N holds no animator, this kind does nothing.
        final ListItemAnimator animator = ((NavigationMenuView) this.target).N;
        if (animator != null) {
          final StandardItemAnimator itemAnimator = (StandardItemAnimator) animator;
          final ArrayList list = itemAnimator.pendingRemovals;
          final ArrayList list2 = itemAnimator.additionsList;
          final ArrayList list3 = itemAnimator.changesList;
          final ArrayList list4 = itemAnimator.movesList;
          final boolean empty = list.isEmpty();
          final ArrayList list5 = itemAnimator.pendingMoves;
          final boolean empty2 = list5.isEmpty();
          final ArrayList list6 = itemAnimator.pendingChanges;
          final boolean empty3 = list6.isEmpty();
          final ArrayList list7 = itemAnimator.pendingAdditions;
          final boolean empty4 = list7.isEmpty();
          // Work begins only when at least one of the pending removals, moves, changes or
          // additions is non-empty; the batches are handled in that order.
          if (!empty || !empty2 || !empty4 || !empty3) {
            final Iterator iterator4 = list.iterator();
            if (iterator4.hasNext()) {
              throw ListUtils.unexpectedElement(iterator4);
            }
            list.clear();
            if (!empty2) {
              // The pending moves are copied into a batch and kept in movesList, so the pending
              // list can be cleared at once. A batch that has run through is cleared and taken out
              // of movesList again.
              final ArrayList e = new ArrayList<>();
              e.addAll(list5);
              list4.add(e);
              list5.clear();
              if (!empty) {
                Checks.checkElement(e.get(0));
                throw null;
              }
              final Iterator iterator5 = e.iterator();
              if (iterator5.hasNext()) {
                Checks.checkElement(iterator5.next());
                throw null;
              }
              e.clear();
              list4.remove(e);
            }
            if (!empty3) {
              // Changes follow the same pattern, with batches tracked in changesList.
              final ArrayList i = new ArrayList<>();
              i.addAll(list6);
              list3.add(i);
              list6.clear();
              if (!empty) {
                Checks.checkElement(i.get(0));
                throw null;
              } else if (i.size() > 0) {
                Checks.checkElement(i.get(0));
                throw null;
              } else {
                i.clear();
                list3.remove(i);
              }
            }
            if (!empty4) {
              // Additions follow the same pattern, with batches tracked in additionsList.
              final ArrayList j = new ArrayList<>();
              j.addAll(list7);
              list2.add(j);
              list7.clear();
              if (!empty || !empty2 || !empty3) {
                Math.max(empty2 ? 0L : itemAnimator.moveDuration, empty3 ? 0L : itemAnimator.changeDuration);
                throw Helpers.elementError(j, 0);
              } else {
                final Iterator iterator6 = j.iterator();
                if (iterator6.hasNext()) {
                  throw ListUtils.unexpectedElement(iterator6);
                }
                j.clear();
                list2.remove(j);
              }
            }
          }
        }
        break;
      case 16:
        ((StaggeredGridLayoutManager) this.target).J();
        break;
      case 17:
        final ConstraintTrackingWorker 
            constraintTrackingWorker = (ConstraintTrackingWorker) this.target;
        // The class name of the delegate worker is read from the input data under the
        // ARGUMENT_CLASS_NAME key. A value that is not a String counts as null.
        final Object o = constraintTrackingWorker.getInputData().a.get(
            "androidx.work.impl.workers.ConstraintTrackingWorker.ARGUMENT_CLASS_NAME");
        final String s2 = !(o instanceof String) ? null : (String) o;
        // TextUtils.isEmpty is true for null and for "", so a missing or blank class name ends in
        // a FailureResult.
        if (TextUtils.isEmpty(s2)) {
          WorkLog.get().error(ConstraintTrackingWorker.u, "No worker to delegate to.");
          constraintTrackingWorker.s.set(new FailureResult());
        } else {
          // The worker factory builds the delegate from the class name; when it returns null, the
          // outcome is a FailureResult.
          constraintTrackingWorker.t = constraintTrackingWorker.getWorkerFactory().a(constraintTrackingWorker.getApplicationContext(), s2, constraintTrackingWorker.p);
          if (constraintTrackingWorker.t == null) {
            WorkLog.get().debug(ConstraintTrackingWorker.u, "No worker to delegate to.");
            constraintTrackingWorker.s.set(new FailureResult());
          } else {
            // The WorkSpec is looked up by this worker's id; when no record is found, the outcome
            // is a FailureResult.
            final WorkSpecRecord workSpec = WorkManagerHandle.getInstance(constraintTrackingWorker.getApplicationContext()).database.workSpecDao().getWorkSpec(constraintTrackingWorker.getId().toString());
            if (workSpec == null) {
              constraintTrackingWorker.s.set(new FailureResult());
            } else {
              // The tracker follows only this one WorkSpec, and its constraints are then checked
              // against the same id.
              final ConstraintsTracker constraintsTracker = new ConstraintsTracker(constraintTrackingWorker.getApplicationContext(), constraintTrackingWorker.getTaskExecutor(), constraintTrackingWorker);
              constraintsTracker.replace(Collections.singletonList(workSpec));
              if (constraintsTracker.areAllConstraintsMet(constraintTrackingWorker.getId().toString())) {
                WorkLog.get().debug(ConstraintTrackingWorker.u, Helpers.concat(
                    "Constraints met for delegate ", s2));
                try {
                  // The delegate starts, and a FutureCallbackRunnable of kind 6 runs on the
                  // background executor once the delegate's future completes.
                  final PendingResult startWorkFuture = constraintTrackingWorker.t.startWork();
                  final FutureCallbackRunnable callbackRunnable = new FutureCallbackRunnable(constraintTrackingWorker, startWorkFuture, 6, false);
                  final Executor backgroundExecutor = constraintTrackingWorker.getBackgroundExecutor();
                  ((SettableResult) startWorkFuture).addListener(callbackRunnable, backgroundExecutor);
                } catch (Throwable t) {
                  final Throwable[] throwables = {t};
                  WorkLog.get().debug(ConstraintTrackingWorker.u,
                      Checks.concat("Delegated worker ", s2, " threw exception in startWork."), throwables);
                  // When startWork throws, r is read while holding the lock on q: if r is set the
                  // outcome is a RetryResult, otherwise a FailureResult.
                  final Object q = constraintTrackingWorker.q;
                  synchronized (q) {
                    if (constraintTrackingWorker.r) {
                      WorkLog.get().debug(ConstraintTrackingWorker.u, "Constraints were unmet, Retrying.");
                      constraintTrackingWorker.s.set(new RetryResult());
                    } else {
                      constraintTrackingWorker.s.set(new FailureResult());
                    }
                  }
                }
                // Leaving here skips the retry below, which is only for constraints that are not
                // met.
                break;
              }
              WorkLog.get().debug(ConstraintTrackingWorker.u,
                  Checks.concat("Constraints not met for delegate ", s2, ". Requesting retry."));
              constraintTrackingWorker.s.set(new RetryResult());
            }
          }
        }
        break;
      case 18:
        // Reads the invalidated table ids under the database read lock
        HashSet invalidatedTables = null;
        // The close lock's read lock is held for the whole read. Because it is released in
        // finally, the early returns and the caught exceptions still unlock it.
        final Lock readLock = ((InvalidationWatcher) this.target).database.closeLock.readLock();
        try {
          readLock.lock();
          // A tracker that is not initialized reads nothing.
          if (!((InvalidationWatcher) this.target).ensureInitialized()) {
            return;
          }
          // compareAndSet from true to false lets only one run use up a refresh request. A run
          // that finds the flag already false reads nothing.
          if (((InvalidationWatcher) this.target).pendingRefresh.compareAndSet(true,
              false)) {
            // A transaction that is already open on the writable database stops this refresh
            // before it reads anything.
            if (((SQLiteDatabase) ((InvalidationWatcher) this.target).database.openHelper.getWritableDatabase().database)
                .inTransaction()) {
              return;
            }
            TrackedDatabase mDatabase = ((InvalidationWatcher) this.target).database;
            // With write-ahead logging, the query and the cleanup statement run together inside
            // one transaction; without it they run directly.
            if (mDatabase.writeAheadLogging) {
              DatabaseWrapper writableDatabase = mDatabase.openHelper.getWritableDatabase();
              writableDatabase.beginTransaction();
              try {
                invalidatedTables = loadInvalidatedTableIds();
                writableDatabase.setTransactionSuccessful();
              } finally {
                writableDatabase.endTransaction();
              }
            } else {
              invalidatedTables = loadInvalidatedTableIds();
            }
          }
        } catch (IllegalStateException | SQLiteException illegalStateException) {
          Log.e("ROOM", "Cannot run invalidation tracker. Is the db closed?",
              illegalStateException);
        } finally {
          readLock.unlock();
        }
        // Observers are visited only for a non-empty set, and only after the read lock has been
        // released.
        if (invalidatedTables != null && !invalidatedTables.isEmpty()) {
          // The observer map is iterated while holding its own monitor.
          synchronized (((InvalidationWatcher) this.target).observers) {
            final EntryIterator observerIterator =
                (EntryIterator) ((InvalidationWatcher) this.target).observers.iterator();
            if (observerIterator.hasNext()) {
              ((ObserverEntry) ((Map.Entry) observerIterator.next()).getValue()).getClass();
              throw null;
            }
          }
        }
        break;
      default:
        // A lost billing connection resets the client to connectionState 0 with no service, logs
        // an event built from 24, 6 and the connectionLost status, and then reports that same
        // status through notifyResult.
        final BillingConnectionTask billingTask = (BillingConnectionTask) this.target;
        billingTask.client.connectionState = 0;
        billingTask.client.service = null;
        final BillingStatus status = BillingStatusCodes.connectionLost;
        billingTask.client.logEvent(BillingEvents.create(24, 6, status));
        billingTask.notifyResult(status);
    }
  }
}
