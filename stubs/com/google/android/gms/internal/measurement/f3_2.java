// Stand-in for the YouTube player API's player handle (not on Maven Central): holds the embedded player it talks to.
package com.google.android.gms.internal.measurement;

import ipc.EmbeddedPlayer;

public class f3_2 {
    public final EmbeddedPlayer m;

    public f3_2(EmbeddedPlayer m) {
        this.m = m;
    }
}
