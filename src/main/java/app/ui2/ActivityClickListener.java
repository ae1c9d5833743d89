/*
 * Handles clicks on the song detail screen, with a fixed mode picking one action. Modes 0 and 1
 * show the note-name practice button and mode 2 hides it. Modes 3 and 4 switch the range picker to
 * G or F clef. Any other mode forwards the click to btnShowHintsPressed.
 */
package app.ui2;

import android.view.View;

import app.notation.Clef;
import com.sc.pianosight.SongDetailActivity;
import com.sc.pianosightfree.R;

public final class ActivityClickListener implements View.OnClickListener {
    public final SongDetailActivity activity;
    public final int mode;

    @Override
    public void onClick(View view) {
        switch (mode) {
            case 0:
                activity.practiceNoteNameButton.setVisibility(0);
                return;
            case 1:
                activity.practiceNoteNameButton.setVisibility(0);
                return;
            case 2:
                // The value 4 is View.INVISIBLE, so the hidden button keeps its layout space; 0 is
                // View.VISIBLE.
                activity.practiceNoteNameButton.setVisibility(4);
                return;
            case 3:
                activity.clef2 = Clef.G;
                activity.clefGText.setBackgroundResource(R.drawable.rounded_corner_white_left);
                activity.clefGText.invalidate();
                activity.clefFText.setBackgroundResource(R.drawable.rounded_corner_gray_right);
                activity.clefFText.invalidate();
                // Both range labels are redrawn from the current bar positions so they match the
                // new clef. Each progress value is used directly as an array index, so every name
                // array must be longer than its bar's maximum.
                activity.rangeFromText.setText(SongDetailActivity.octave3NoteNames[activity.rangeFromSeekBar.getProgress()]);
                activity.rangeToText.setText(SongDetailActivity.octave5NoteNames[activity.balanceSeekBar.getProgress()]);
                return;
            case 4:
                activity.clef2 = Clef.F;
                activity.clefGText.setBackgroundResource(R.drawable.rounded_corner_gray_left);
                activity.clefFText.setBackgroundResource(R.drawable.rounded_corner_white_right);
                // This is the same refresh for the F clef, with octave1NoteNames for the lower
                // label and lowOctaveNoteNames for the upper one.
                activity.rangeFromText.setText(SongDetailActivity.octave1NoteNames[activity.rangeFromSeekBar.getProgress()]);
                activity.rangeToText.setText(SongDetailActivity.lowOctaveNoteNames[activity.balanceSeekBar.getProgress()]);
                return;
            default:
                activity.btnShowHintsPressed(view);
                return;
        }
    }

    public ActivityClickListener(SongDetailActivity songDetailActivity, int i) {
        mode = i;
        activity = songDetailActivity;
    }
}
