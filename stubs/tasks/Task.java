// Stand-in for the gms Tasks library's Task (AAR, not on Maven Central): completes once and then tells its listeners.
package tasks;

import java.util.ArrayList;
import java.util.concurrent.CancellationException;

/**
 * Holds one outcome under its lock and hands the finished task to queued listener dispatchers once
 * completion is set.
 */
public class Task {
    public final Object lock = new Object();
    public final ArrayList<TaskListenerDispatcher> listeners = new ArrayList<>();
    public boolean complete;
    public boolean cancelled;
    public Object result;
    public Exception exception;

    public void setResult(Object result) {
        synchronized (lock) {
            if (complete)
                throw new IllegalStateException("Task is already complete");
            complete = true;
            this.result = result;
        }
        notifyIfComplete();
    }

    public void setException(Exception exception) {
        synchronized (lock) {
            if (complete)
                throw new IllegalStateException("Task is already complete");
            complete = true;
            this.exception = exception;
        }
        notifyIfComplete();
    }

    public void cancel() {
        synchronized (lock) {
            if (complete)
                return;
            complete = true;
            cancelled = true;
        }
        notifyIfComplete();
    }

    public boolean isSuccessful() {
        synchronized (lock) {
            return complete && !cancelled && exception == null;
        }
    }

    public Exception getException() {
        synchronized (lock) {
            return exception;
        }
    }

    /**
     * A failure is thrown as it is when unchecked, else wrapped.
     */
    public Object getResult() {
        synchronized (lock) {
            if (!complete)
                throw new IllegalStateException("Task is not yet complete");
            if (cancelled)
                throw new CancellationException("Task is already canceled.");
            // Unlike gms, which wraps every failure in RuntimeExecutionException, this stub throws
            // an unchecked failure unwrapped and wraps others in a plain RuntimeException.
            if (exception instanceof RuntimeException)
                throw (RuntimeException) exception;
            if (exception != null)
                throw new RuntimeException(exception);
            return result;
        }
    }

    /**
     * Hands a complete task to each listener added so far, once.
     */
    public void notifyIfComplete() {
        ArrayList<TaskListenerDispatcher> pending;
        synchronized (lock) {
            if (!complete)
                return;
            pending = new ArrayList<>(listeners);
            listeners.clear();
        }
        for (TaskListenerDispatcher dispatcher : pending)
            dispatcher.dispatch(this);
    }
}
