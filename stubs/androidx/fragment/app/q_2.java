// Stand-in for the unchecked wrapper of a RemoteException in the YouTube player API (not on Maven Central).
package androidx.fragment.app;

public class q_2 extends RuntimeException {
    public q_2(Throwable cause) {
        super(cause);
    }
}
