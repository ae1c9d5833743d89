/*
 * Timer task that sends one note through SongPlayer64.sendNote with the stored velocity and 127
 * when it fires. Mode 0 takes the first sendNote argument from player.trackChannels using the
 * Staff key. Other modes pass 15 and act only while the String key is still in
 * player.scheduledKeys.
 */
package app.midi;

import app.notation.Staff;
import com.sc.pianosight.render.helper.SongPlayer64;

import java.io.Serializable;
import java.util.TimerTask;

public final class SoundTimerTask extends TimerTask {
    public final SongPlayer64 player;
    public final Serializable key;
    public final int velocity;
    public final int mode;

    public SoundTimerTask(SongPlayer64 songPlayer64, Serializable serializable, int velocity, int mode) {
        this.mode = mode;
        this.player = songPlayer64;
        this.key = serializable;
        this.velocity = velocity;
    }

    @Override
    public final void run() {
        switch (mode) {
            // Mode 0 expects key to be a Staff with an entry in player.trackChannels. Other modes
            // expect key to be a String.
            case 0: {
                this.player.sendNote((byte) ((Integer) this.player.trackChannels.get((Staff) this.key)).intValue(), (byte) this.velocity, (byte) 127, false);
                return;
            }
            default:
                if (this.player.scheduledKeys.contains((String) this.key)) {
                    this.player.sendNote((byte) 15, (byte) this.velocity, (byte) 127, false);
                    synchronized (this.player.scheduledKeys) {
                        // Removing the key after sending means a later task with the same key
                        // finds it gone and sends nothing.
                        this.player.scheduledKeys.remove((String) this.key);
                    }
                }
        }
    }
}
