/*
 * Timer task that plays one note on a Staff through SongPlayer64.playTrackNote with the stored
 * pitch and velocity when it fires. The stored mode only selects a switch branch, and both
 * branches make the same call.
 */
package app.midi;

import app.notation.Staff;
import com.sc.pianosight.render.helper.SongPlayer64;

import java.util.TimerTask;

public final class NoteTimerTask extends TimerTask {
    public final SongPlayer64 player;
    public final Staff channel;
    public final byte velocity;
    public final int pitch;
    public final int mode;

    public NoteTimerTask(SongPlayer64 songPlayer64, Staff midiChannel, int staffLineCount, byte colorKey0, int mode) {
        this.mode = mode;
        this.player = songPlayer64;
        this.channel = midiChannel;
        this.pitch = staffLineCount;
        this.velocity = colorKey0;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0x0 /* 0 */:
                // pitch is narrowed to a byte, so values above 127 wrap; 200 becomes -56.
                player.playTrackNote(channel, (byte) pitch, velocity);
                return;
            default:
                player.playTrackNote(channel, (byte) pitch, velocity);
        }
    }
}
