// Stand-in for the unchecked wrapper of a RemoteException in the YouTube player API (not on Maven Central).
package com.google.android.youtube.player.internal;

public class UncheckedRemoteException extends RuntimeException {
    public UncheckedRemoteException(Throwable cause) {
        super(cause);
    }
}
