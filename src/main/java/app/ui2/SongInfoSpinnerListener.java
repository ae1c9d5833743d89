/*
 * Handles three spinners on the song info editing screen, chosen by mode. Mode 0 warns when
 * position 1 of the staff splitting spinner is picked for a song whose maxBarCount is over 100.
 * Mode 1 shows the transposition controls when the picked key differs from the song's own, and any
 * other mode grows or shrinks the activity's track list to the picked count. Each handler reads
 * and writes the activity's fields directly.
 */
package app.ui2;

import android.view.View;
import android.widget.AdapterView;

import app.midi.ScoreHelper;
import app.notation.KeySignature;
import app.notation.NotationUtil;
import app.notation.Staff;
import com.sc.pianosight.SongInfoEditingActivity;
import com.sc.pianosightfree.R;

import java.util.ArrayList;

public final class SongInfoSpinnerListener implements AdapterView.OnItemSelectedListener {
    public final int mode;

    public final SongInfoEditingActivity activity;

    public SongInfoSpinnerListener(final SongInfoEditingActivity activity, final int mode) {
        this.mode = mode;
        this.activity =  activity;
    }

    @Override
    public final void onItemSelected(final AdapterView parent, final View view,
                                     final int pos, final long id) {
        switch (mode) {
            case 0: onFirstSpinnerSelected(parent);
                break;
            case 1: onSecondSpinnerSelected(parent, pos);
                break;
            default: onThirdSpinnerSelected(parent);
                break;
        }
    }

    @Override
    public final void onNothingSelected(final AdapterView parent) {
    }

    private void onFirstSpinnerSelected(final AdapterView parent) {
        final SongInfoEditingActivity activity = this.activity;

        // This branch only shows a message; the spinner keeps the position that was picked.
        if (activity.staffSplittingSpinner.getSelectedItemPosition() == 1
                && activity.song.maxBarCount() > 100) {
            ScoreHelper.showMessageDialog(activity, activity.getString(
                    R.string.staff_splitting_warning), null);
        }
    }

    private void onSecondSpinnerSelected(final AdapterView parent, final int pos) {
        // Spinner positions index NotationUtil.keySignatures directly, so the spinner must list
        // keys in that array's order.
        final KeySignature selectedKeySignature = NotationUtil.keySignatures[pos];
        final SongInfoEditingActivity activity = this.activity;

        if (activity.song != null) {
            final KeySignature originalKeySignature = activity.song.keySignature;
            // The comparison is by reference, so an unchanged key counts as equal only when the
            // song holds the same KeySignature instance from that array.
            final boolean isKeyChanged = selectedKeySignature != originalKeySignature;

            if (isKeyChanged) {
                int keyDiff = NotationUtil.keyTonicDifference(originalKeySignature,
                        selectedKeySignature);
                // A negative difference moves into 0 to 11, so -5 becomes 7. Up to 6 preselects
                // position 0 and above 6 position 1, so 4 gives position 0 and 7 gives position 1.
                if (keyDiff < 0) {
                    keyDiff = 12 + keyDiff;
                }
                final boolean sharp = keyDiff <= 6;
                activity.transposeSpinner.setSelection(sharp ? 0 : 1);
            }
            activity.transposeLabel.setVisibility(isKeyChanged ? View.VISIBLE : View.GONE);
            activity.transposeSpinner.setVisibility(isKeyChanged ? View.VISIBLE : View.GONE);
        }
    }

    private void onThirdSpinnerSelected(final AdapterView parent) {
        final SongInfoEditingActivity activity = this.activity;
        if (activity.staffTracks != null) {
            // Positions are zero-based, so position 2 asks for 3 tracks.
            final int count = activity.numOfTracksSpinner.getSelectedItemPosition() + 1;
            if (count < activity.staffTracks.size()) {
                // Copying the tail first keeps removeAll from reading a view of the list it is
                // changing; for example, 4 tracks and a count of 2 drop the last two.
                final ArrayList remList = new ArrayList();
                remList.addAll(activity.staffTracks.subList(count, activity.staffTracks.size()));
                activity.staffTracks.removeAll(remList);
            } else if (count > activity.staffTracks.size()) {
                for (int i = activity.staffTracks.size(); i < count; i++) {
                    final Staff staff = new Staff();
                    // New staves take their instrument from trackInstruments at the same index, so
                    // that array must cover every count the spinner offers.
                    staff.instrument = activity.trackInstruments[i];
                    activity.staffTracks.add(staff);
                }
            }
            // The rows are refreshed on every selection, even when the count already matched.
            activity.updateTrackRows(count);
        }
    }
}
