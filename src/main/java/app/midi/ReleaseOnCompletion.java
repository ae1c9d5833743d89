/*
 * Completion listener that releases the finished MediaPlayer, so the player must not be reused
 * afterwards. Every mode value, matched or not, makes the same release call.
 */
package app.midi;

import android.media.MediaPlayer;

public final class ReleaseOnCompletion implements MediaPlayer.OnCompletionListener {
    public final int mode;

    public ReleaseOnCompletion(int mode) {
        this.mode = mode;
    }

    @Override
    public final void onCompletion(MediaPlayer player) {
        switch (mode) {
            case 0:
                player.release();
                return;
            case 1:
                player.release();
                return;
            default:
                player.release();
                return;
        }
    }
}
