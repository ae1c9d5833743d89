// Stand-in for the YouTube player API's player handle (not on Maven Central): holds the embedded player it talks to.
package com.google.android.youtube.player.internal;

import ipc.EmbeddedPlayer;

public class YouTubePlayerHandle {
    public final EmbeddedPlayer embeddedPlayer;

    public YouTubePlayerHandle(EmbeddedPlayer embeddedPlayer) {
        this.embeddedPlayer = embeddedPlayer;
    }
}
