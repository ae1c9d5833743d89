// Stand-in for the gms Tasks library's RuntimeExecutionException (AAR, not on Maven Central).
package tasks;

public class TaskExecutionException extends RuntimeException {

    public TaskExecutionException(Throwable cause) {
        super(cause);
    }
}
