/*
 * Serves the song detail settings bars, with a fixed mode choosing which label a progress change
 * updates. Each handler adds an offset to the raw progress, or maps it to a note name for the
 * current clef. It writes the result to a text view on the activity and skips the update while
 * that view is null. Only mode 0 also changes song data, the tempo. Touch start and stop do
 * nothing in any mode.
 */
package app.ui2;

import android.widget.SeekBar;

import app.notation.Clef;
import com.sc.pianosight.SongDetailActivity;

public final class SeekBarProgressListener implements SeekBar.OnSeekBarChangeListener {
    public final SongDetailActivity activity;
    public final int mode;

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Modes 0 to 5 go to the first six handlers; any other value, negatives included, goes to
        // handleBar7.
        switch (mode) {
            case 0:
                handleBar1(progress);
                return;
            case 1:
                handleBar2(progress);
                return;
            case 2:
                handleBar3(progress);
                return;
            case 3:
                handleBar4(progress);
                return;
            case 4:
                handleBar5(progress);
                return;
            case 5:
                handleBar6(progress);
                return;
            default:
                handleBar7(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        switch (mode) {
            case 0:
                return;
            case 1:
                return;
            case 2:
                return;
            case 3:
                return;
            case 4:
                return;
            case 5:
                return;
            case 6:
                return;
            case 7:
                return;
            case 8:
                return;
            case 9:
                return;
            case 10:
                return;
            case 11:
                return;
            case 12:
                return;
            case 13:
                return;
            default:
                return;
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        switch (mode) {
            case 0:
                return;
            case 1:
                return;
            case 2:
                return;
            case 3:
                return;
            case 4:
                return;
            case 5:
                return;
            case 6:
                return;
            case 7:
                return;
            case 8:
                return;
            case 9:
                return;
            case 10:
                return;
            case 11:
                return;
            case 12:
                return;
            case 13:
                return;
            default:
                return;
        }
    }

    private void handleBar1(int progress) {
        // The offset of 30 sets a tempo floor of 30 bpm: progress 90 shows "Tempo: 120" and "120
        // bpm".
        int progress2 = progress + 30;
        if (activity.currentTimeText != null) {
            activity.currentTimeText.setText("Tempo: " + progress2);
            activity.tempoButton.setText(String.valueOf(progress2) + " bpm");
            // The new tempo is stored on the song as a short and then copied to barFirst, so both
            // hold the same value.
            activity.currentSong.tempo = (short) progress2;
            activity.barFirst.tempo = activity.currentSong.tempo;
        }
    }

    private void handleBar2(int progress) {
        if (activity.leftPanelText != null) {
            // The offset is 5, so progress 0 shows 5.
            activity.leftPanelText.setText(String.valueOf(progress + 5));
        }
    }

    private void handleBar3(int progress) {
        if (activity.musicStaffHeightValueText != null) {
            // Values go in steps of 15 from 90: progress 0 shows 90, and progress 4 shows 150.
            activity.musicStaffHeightValueText.setText(String.valueOf((progress + 6) * 15));
        }
    }

    private void handleBar4(int progress) {
        if (activity.quarterNoteSpaceValueText != null) {
            // The offset is 30, so progress 20 shows 50.
            activity.quarterNoteSpaceValueText.setText(String.valueOf(progress + 30));
        }
    }

    private void handleBar5(int progress) {
        if (activity.rangeFromText != null) {
            // The name follows the clef that ActivityClickListener sets: octave3NoteNames for G,
            // octave1NoteNames otherwise. Progress is the array index, so the bar's maximum must
            // stay below the array length.
            activity.rangeFromText.setText(activity.clef2 == Clef.G ? SongDetailActivity.octave3NoteNames[progress] : SongDetailActivity.octave1NoteNames[progress]);
        }
    }

    private void handleBar6(int progress) {
        if (activity.rangeToText != null) {
            // The upper bound works the same way: octave5NoteNames for G, lowOctaveNoteNames
            // otherwise.
            activity.rangeToText.setText(activity.clef2 == Clef.G ? SongDetailActivity.octave5NoteNames[progress] : SongDetailActivity.lowOctaveNoteNames[progress]);
        }
    }

    private void handleBar7(int progress) {
        if (activity.numberOfMeasuresText != null) {
            // The raw progress is shown, from 1 (the bar's minimum).
            activity.numberOfMeasuresText.setText(String.valueOf(progress));
        }
    }

    public SeekBarProgressListener(SongDetailActivity songDetailActivity, int i) {
        mode = i;
        activity = songDetailActivity;
    }
}
