/*
 * Passes a finished Task to one listener or continuation by running it on an executor. Each
 * constructor fixes a kind, and dispatch filters on the task state. Canceled listeners fire only
 * for a cancelled task, failure listeners only when it neither succeeded nor was cancelled, and
 * success listeners only on success. Complete listeners and continuations always fire. The methods
 * at the end let this object act as a callback that forwards cancel, result or exception into the
 * Task stored in listener.
 */
package tasks;

import java.util.concurrent.Executor;

import app.task2.TaskDispatcher;

/**
 * Forwards a finished task to a listener on the given executor.
 * kind: 0 and 1 continuations, 2 canceled, 3 complete, 4 failure, 5 success.
 */
public final class TaskListenerDispatcher implements OnSuccessListener, OnFailureListener, OnCanceledListener {

    public final int kind;

    public final Executor executor;
    /**
     * Holds the Continuation for kinds 0 and 1 and a fresh private object for every other kind.
     */
    public final Object lock;
    /**
     * For kinds 0 and 1 this is the follow-up Task that the forwarding methods below complete.
     */
    public final Object listener;

    public TaskListenerDispatcher(Executor executor, Continuation continuation, Task task, int kind) {
        this.kind = kind;
        this.executor = executor;
        this.lock = continuation;
        this.listener = task;
    }

    public TaskListenerDispatcher(Executor executor, OnCompleteListener onCompleteListener) {
        kind = 3;
        this.lock = new Object();
        this.executor = executor;
        this.listener = onCompleteListener;
    }

    public TaskListenerDispatcher(Executor executor, OnFailureListener onFailureListener) {
        kind = 4;
        this.lock = new Object();
        this.executor = executor;
        this.listener = onFailureListener;
    }

    public TaskListenerDispatcher(Executor executor, OnSuccessListener onSuccessListener) {
        kind = 5;
        this.lock = new Object();
        this.executor = executor;
        this.listener = onSuccessListener;
    }

    public TaskListenerDispatcher(Executor executor, OnCanceledListener onCanceledListener) {
        kind = 2;
        this.lock = new Object();
        this.executor = executor;
        this.listener = onCanceledListener;
    }

    public final void dispatch(Task task) {
        switch (this.kind) {
            case 0:
                // Continuations run inside a TaskDispatcher on the executor; kinds 0 and 1 differ
                // only in the mode number passed to it.
                this.executor.execute(
                        new TaskDispatcher(
                                this,
                                task,
                                7,
                                false));
                break;
            case 1:
                this.executor.execute(
                        new TaskDispatcher(
                                this,
                                task,
                                8,
                                false));
                break;
            case 2:
                if (task.cancelled) {
                    synchronized (this.lock) {

                    }
                    // onCanceled runs on the executor's thread, not on the thread that called
                    // dispatch.
                    this.executor.execute(() -> ((OnCanceledListener) this.listener).onCanceled());
                }
                break;
            case 3:
                synchronized (this.lock) {

                }
                this.executor.execute(
                        new TaskDispatcher(
                                this,
                                task,
                                9,
                                false));
                break;
            case 4:
                // Example: a task that ended with an exception passes both checks, but a cancelled
                // task is skipped even though it did not succeed.
                if (task.isSuccessful() || task.cancelled) {
                    break;
                }
                synchronized (this.lock) {

                }
                this.executor.execute(
                        new TaskDispatcher(
                                this,
                                task,
                                10,
                                false));
                break;
            default:
                if (task.isSuccessful()) {
                    synchronized (this.lock) {

                    }
                    this.executor.execute(
                            new TaskDispatcher(
                                    this,
                                    task,
                                    11,
                                    false));
                }
                break;
        }
    }

    /**
     * These three methods forward the source task's outcome into the dependent Task held in
     * listener, so cancel, result or exception carries through.
     */
    @Override
    public void onCanceled() {
        ((Task) listener).cancel();
    }

    @Override
    public void onSuccess(Object obj) {
        ((Task) listener).setResult(obj);
    }

    @Override
    public void onFailure(Exception exc) {
        ((Task) listener).setException(exc);
    }
}
