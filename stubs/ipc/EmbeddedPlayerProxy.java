// Stand-in for the YouTube player API's binder proxy to the embedded player (not on Maven Central).
package ipc;

import android.os.IBinder;

public class EmbeddedPlayerProxy implements EmbeddedPlayer {
    public final IBinder remote;

    public EmbeddedPlayerProxy(IBinder remote) {
        this.remote = remote;
    }
}
