package ui;

import android.widget.SeekBar;

import com.sc.pianosight.SongDetailActivity;
import com.sc.pianosight.SongEditingActivity;

/**
 * The volume bar of one mixer row (0 the metronome, then the tracks); kind picks the screen.
 */
public final class MixerSeekBarListener implements SeekBar.OnSeekBarChangeListener {
    public final Object activity;
    public final int index;
    public final int kind;

    public MixerSeekBarListener(Object activity, int index, int kind) {
        this.activity = activity;
        this.index = index;
        this.kind = kind;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        switch (this.kind) {
            case 0:
                // The song screen's player reads the level of each row from trackVolumes.
                ((SongDetailActivity) this.activity).trackVolumes.set(this.index, progress);
                return;
            case 1:
                // The song editor keeps the level for its playback.
                ((SongEditingActivity) this.activity).soundLevels.set(this.index, progress);
                return;
            default:
                return;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
