// Stand-in for the gms ApiException (AAR, not on Maven Central): the failure of a sign-in task.
package api;

import com.google.android.gms.common.api.Status;

public class StatusException extends RuntimeException {
    public final Status status;

    public StatusException(Status status) {
        super(status.k + ": ");
        this.status = status;
    }
}
