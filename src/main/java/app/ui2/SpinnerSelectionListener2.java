/*
 * Reacts to spinner selections on the new song page. Mode 0 shows the measure count label and
 * field only when position 1 is chosen. Any other mode ignores the selected position and reads the
 * track count spinner instead. It then shows one instrument row per track, from row 2 up to row
 * 30, refreshes the label of each visible row from the activity's instruments array, and finally
 * asks the activity to update its concert pitch controls.
 */
package app.ui2;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import app.notation.Instrument;
import app.notation.InstrumentTables;

import com.sc.pianosight.NewSongActivity;
import com.sc.pianosightfree.R;

/**
 * Spinner selection listener in NewSongActivity: mode 0 shows the measure
 * count views for the second option, the other mode shows one instrument row
 * per selected track and updates the instrument labels.
 */
public final class SpinnerSelectionListener2 implements AdapterView.OnItemSelectedListener {

    /**
     * Fixed at construction and chooses the branch taken in onItemSelected.
     */
    public final int mode;
    public final NewSongActivity activity;

    public SpinnerSelectionListener2(NewSongActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onItemSelected(AdapterView<?> parent, View view, int position,
            long id) {
        switch (this.mode) {
        case 0:
            // Position 1 is the second spinner entry; for example, position 0 or 2 hides both the
            // label and the field.
            this.activity.numOfMeasuresLabel
                    .setVisibility(position == 1 ? View.VISIBLE
                            : View.GONE);
            this.activity.numOfMeasuresEdit
                    .setVisibility(position == 1 ? View.VISIBLE
                            : View.GONE);
            break;
        default:
            // Spinner positions start at 0 for one track, so position 4 gives trackCount 5. The
            // position argument is not used in this branch.
            int trackCount = this.activity.trackCountSpinner.getSelectedItemPosition() + 1;

            // Row n is shown when trackCount >= n. With 3 tracks, rows 2 and 3 are visible and
            // rows 4 through 30 are hidden. The first row is never touched here, since there is
            // always at least one track.
            this.activity.instrumentLayout2
                    .setVisibility(trackCount >= 2 ? View.VISIBLE
                            : View.GONE);
            this.activity.instrumentLayout3
                    .setVisibility(trackCount >= 3 ? View.VISIBLE
                            : View.GONE);
            this.activity.instrumentLayout4
                    .setVisibility(trackCount >= 4 ? View.VISIBLE
                            : View.GONE);
            this.activity.instrumentLayout5
                    .setVisibility(trackCount >= 5 ? View.VISIBLE
                            : View.GONE);
            // Rows past the chosen count are hidden again, so shrinking from 8 tracks to 5 hides
            // rows 6, 7 and 8.
            this.activity.instrumentLayout6
                    .setVisibility(trackCount >= 6 ? View.VISIBLE
                            : View.GONE);
            this.activity.instrumentLayout7
                    .setVisibility(trackCount >= 7 ? View.VISIBLE
                            : View.GONE);
            this.activity.instrumentLayout8
                    .setVisibility(trackCount >= 8 ? View.VISIBLE
                            : View.GONE);
            this.activity.instrumentLayout9
                    .setVisibility(trackCount >= 9 ? View.VISIBLE
                            : View.GONE);
            this.activity.instrumentLayout10
                    .setVisibility(trackCount >= 10 ? View.VISIBLE
                            : View.GONE);
            this.activity.instrumentLayout11
                    .setVisibility(trackCount >= 11 ? View.VISIBLE
                            : View.GONE);
            this.activity.instrumentLayout12
                    .setVisibility(trackCount >= 12 ? View.VISIBLE
                            : View.GONE);
            // Every row is set on each call, so the visible rows always match the current count,
            // whatever was shown before.
            this.activity.instrumentLayout13
                    .setVisibility(trackCount >= 13 ? View.VISIBLE
                            : View.GONE);
            this.activity.instrumentLayout14
                    .setVisibility(trackCount >= 14 ? View.VISIBLE
                            : View.GONE);
            this.activity.instrumentLayout15
                    .setVisibility(trackCount >= 15 ? View.VISIBLE
                            : View.GONE);
            this.activity.instrumentLayout16
                    .setVisibility(trackCount >= 16 ? View.VISIBLE
                            : View.GONE);
            this.activity.instrumentLayout17
                    .setVisibility(trackCount >= 17 ? View.VISIBLE
                            : View.GONE);
            this.activity.instrumentLayout18
                    .setVisibility(trackCount >= 18 ? View.VISIBLE
                            : View.GONE);
            this.activity.instrumentLayout19
                    .setVisibility(trackCount >= 19 ? View.VISIBLE
                            : View.GONE);
            // With trackCount 20, this is the last row shown, and rows 21 through 30 are hidden.
            this.activity.instrumentLayout20
                    .setVisibility(trackCount >= 20 ? View.VISIBLE
                            : View.GONE);
            this.activity.instrumentLayout21
                    .setVisibility(trackCount >= 21 ? View.VISIBLE
                            : View.GONE);
            this.activity.instrumentLayout22
                    .setVisibility(trackCount >= 22 ? View.VISIBLE
                            : View.GONE);
            this.activity.instrumentLayout23
                    .setVisibility(trackCount >= 23 ? View.VISIBLE
                            : View.GONE);
            this.activity.instrumentLayout24
                    .setVisibility(trackCount >= 24 ? View.VISIBLE
                            : View.GONE);
            this.activity.instrumentLayout25
                    .setVisibility(trackCount >= 25 ? View.VISIBLE
                            : View.GONE);
            this.activity.instrumentLayout26
                    .setVisibility(trackCount >= 26 ? View.VISIBLE
                            : View.GONE);
            this.activity.instrumentLayout27
                    .setVisibility(trackCount >= 27 ? View.VISIBLE
                            : View.GONE);
            this.activity.instrumentLayout28
                    .setVisibility(trackCount >= 28 ? View.VISIBLE
                            : View.GONE);
            this.activity.instrumentLayout29
                    .setVisibility(trackCount >= 29 ? View.VISIBLE
                            : View.GONE);
            // Row 30 is the highest row; only a trackCount of 30 or more shows it.
            this.activity.instrumentLayout30
                    .setVisibility(trackCount >= 30 ? View.VISIBLE
                            : View.GONE);

            // Only the labels of visible rows are refreshed, and labels past trackCount keep their
            // old text. Both instrumentLabels and instruments must hold at least trackCount
            // entries, or get or the array index throws.
            for (int i = 0; i < trackCount; i++) {
                TextView label = this.activity.instrumentLabels.get(i);
                Instrument instrument = this.activity.instruments[i];
                String name = null;
                // A slot with no instrument set shows the select instrument prompt instead of a
                // name.
                if (instrument == Instrument.UNDEFINED_INSTRUMENT) {
                    name = this.activity.getString(R.string.select_instrument);
                } else {
                    // indexOfInstrument gives the instrument's index in fullInstrumentNames, and
                    // the name found there is shown with a leading space.
                    int code = InstrumentTables.indexOfInstrument(instrument);
                    name = " " + InstrumentTables.fullInstrumentNames[code];
                }

                label.setText(name);
            }
            // Called last, after the rows and labels for the new track count are in place.
            this.activity.updateConcertPitchVisibility();
            break;
        }
    }

    @Override
    public final void onNothingSelected(AdapterView<?> parent) {
        // Nothing to do when the selection is cleared.
    }

    private void clearAdapterSelection(AdapterView<?> parent) {
    }

    private void resetAdapterSelection(AdapterView<?> parent) {
    }
}
