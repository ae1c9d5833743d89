/*
 * Handles a tap on an instrument in the grouped instrument chooser for one of two screens, picked
 * by mode. The tapped group selects one of eleven InstrumentTables arrays, the child position
 * indexes into that array, and the result becomes the screen's current selection. If the screen
 * has an active instrument label, the label's text is updated. The choice is then stored in the
 * per-track instrument array at the label's position in instrumentLabels, and concert-pitch
 * visibility is refreshed. In both modes the chooser is hidden afterwards.
 */
package app.ui2;

import android.view.View;
import android.widget.ExpandableListView;

import app.notation.Instrument;
import app.notation.InstrumentTables;

import com.sc.pianosight.NewSongActivity;
import com.sc.pianosight.SongInfoEditingActivity;
import com.sc.pianosightfree.R;

public final class InstrumentSelectListener implements ExpandableListView.OnChildClickListener {
    /**
     * 0 casts the activity to NewSongActivity, and any other value casts it to
     * SongInfoEditingActivity, so the mode must match the activity's real class.
     */
    public final int mode;
    /**
     * Held as BaseActivity and cast per mode in onChildClick.
     */
    public final BaseActivity activity;

    public InstrumentSelectListener(BaseActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final boolean onChildClick(ExpandableListView listView, View v, int groupPosition, int childPosition, long id) {
        // Group N reads the Nth table in this order: string, guitar, keyboard, percussion,
        // accordion, vocal, brass, reed, woodwind, plucked, drum. This order must match the
        // chooser's group order.
        switch (this.mode) {
            case 0: {
                // For example, group 2 and child 0 select keyboardInstruments[0]. A group outside
                // 0 to 10 keeps the previous selection, and childPosition must lie within the
                // group's table.
                switch (groupPosition) {
                    case 0: {
                        ((NewSongActivity)this.activity).selectedInstrument = InstrumentTables.stringInstruments[childPosition];
                        break;
                    }
                    case 1: {
                        ((NewSongActivity)this.activity).selectedInstrument = InstrumentTables.guitarInstruments[childPosition];
                        break;
                    }
                    case 2: {
                        ((NewSongActivity)this.activity).selectedInstrument = InstrumentTables.keyboardInstruments[childPosition];
                        break;
                    }
                    case 3: {
                        ((NewSongActivity)this.activity).selectedInstrument = InstrumentTables.percussionInstruments[childPosition];
                        break;
                    }
                    case 4: {
                        ((NewSongActivity)this.activity).selectedInstrument = InstrumentTables.accordionInstruments[childPosition];
                        break;
                    }
                    case 5: {
                        ((NewSongActivity)this.activity).selectedInstrument = InstrumentTables.vocalInstruments[childPosition];
                        break;
                    }
                    case 6: {
                        ((NewSongActivity)this.activity).selectedInstrument = InstrumentTables.brassInstruments[childPosition];
                        break;
                    }
                    case 7: {
                        ((NewSongActivity)this.activity).selectedInstrument = InstrumentTables.reedInstruments[childPosition];
                        break;
                    }
                    case 8: {
                        ((NewSongActivity)this.activity).selectedInstrument = InstrumentTables.woodwindInstruments[childPosition];
                        break;
                    }
                    case 9: {
                        ((NewSongActivity)this.activity).selectedInstrument = InstrumentTables.pluckedInstruments[childPosition];
                        break;
                    }
                    case 10: {
                        ((NewSongActivity)this.activity).selectedInstrument = InstrumentTables.drumInstruments[childPosition];
                    }
                }
                // extraLabel is the instrument label last touched, set by NewSongTouchListener
                // mode 0. Without one, only the selection changes.
                if (((NewSongActivity)this.activity).extraLabel != null) {
                    String text;
                    // UNDEFINED_INSTRUMENT shows the select-instrument prompt. Any other
                    // instrument shows its full name with a leading space.
                    if (((NewSongActivity)this.activity).selectedInstrument == Instrument.UNDEFINED_INSTRUMENT) {
                        text = ((NewSongActivity)this.activity).getString(R.string.select_instrument);
                    } else {
                        // The instrument's index in InstrumentTables is used directly to index
                        // fullInstrumentNames.
                        int index = InstrumentTables.indexOfInstrument(((NewSongActivity)this.activity).selectedInstrument);
                        text = " " + InstrumentTables.fullInstrumentNames[index];
                    }
                    ((NewSongActivity)this.activity).extraLabel.setText(text);
                    // The label's position in instrumentLabels is the track index, so the label
                    // must be one of instrumentLabels.
                    int index = ((NewSongActivity)this.activity).instrumentLabels.indexOf(((NewSongActivity)this.activity).extraLabel);
                    ((NewSongActivity)this.activity).instruments[index] = ((NewSongActivity)this.activity).selectedInstrument;
                    ((NewSongActivity)this.activity).updateConcertPitchVisibility();
                }
                ((NewSongActivity)this.activity).instrumentChooserLayout.setVisibility(View.GONE);
                break;
            }
            // Same table lookup as mode 0, but the result is written to pendingInstrument on
            // SongInfoEditingActivity.
            default: {
                switch (groupPosition) {
                    case 0: {
                        ((SongInfoEditingActivity)this.activity).pendingInstrument = InstrumentTables.stringInstruments[childPosition];
                        break;
                    }
                    case 1: {
                        ((SongInfoEditingActivity)this.activity).pendingInstrument = InstrumentTables.guitarInstruments[childPosition];
                        break;
                    }
                    case 2: {
                        ((SongInfoEditingActivity)this.activity).pendingInstrument = InstrumentTables.keyboardInstruments[childPosition];
                        break;
                    }
                    case 3: {
                        ((SongInfoEditingActivity)this.activity).pendingInstrument = InstrumentTables.percussionInstruments[childPosition];
                        break;
                    }
                    case 4: {
                        ((SongInfoEditingActivity)this.activity).pendingInstrument = InstrumentTables.accordionInstruments[childPosition];
                        break;
                    }
                    case 5: {
                        ((SongInfoEditingActivity)this.activity).pendingInstrument = InstrumentTables.vocalInstruments[childPosition];
                        break;
                    }
                    case 6: {
                        ((SongInfoEditingActivity)this.activity).pendingInstrument = InstrumentTables.brassInstruments[childPosition];
                        break;
                    }
                    case 7: {
                        ((SongInfoEditingActivity)this.activity).pendingInstrument = InstrumentTables.reedInstruments[childPosition];
                        break;
                    }
                    case 8: {
                        ((SongInfoEditingActivity)this.activity).pendingInstrument = InstrumentTables.woodwindInstruments[childPosition];
                        break;
                    }
                    case 9: {
                        ((SongInfoEditingActivity)this.activity).pendingInstrument = InstrumentTables.pluckedInstruments[childPosition];
                        break;
                    }
                    case 10: {
                        ((SongInfoEditingActivity)this.activity).pendingInstrument = InstrumentTables.drumInstruments[childPosition];
                    }
                }
                // Same label update as mode 0, using selectedInstrumentLabel and trackInstruments.
                if (((SongInfoEditingActivity)this.activity).selectedInstrumentLabel != null) {
                    String text;
                    if (((SongInfoEditingActivity)this.activity).pendingInstrument == Instrument.UNDEFINED_INSTRUMENT) {
                        text = ((SongInfoEditingActivity)this.activity).getString(R.string.select_instrument);
                    } else {
                        int index = InstrumentTables.indexOfInstrument(((SongInfoEditingActivity)this.activity).pendingInstrument);
                        text = " " + InstrumentTables.fullInstrumentNames[index];
                    }
                    ((SongInfoEditingActivity)this.activity).selectedInstrumentLabel.setText(text);
                    int index = ((SongInfoEditingActivity)this.activity).instrumentLabels.indexOf(((SongInfoEditingActivity)this.activity).selectedInstrumentLabel);
                    ((SongInfoEditingActivity)this.activity).trackInstruments[index] = ((SongInfoEditingActivity)this.activity).pendingInstrument;
                    ((SongInfoEditingActivity)this.activity).updateConcertPitchVisibility();
                }
                ((SongInfoEditingActivity)this.activity).instrumentChooserLayout.setVisibility(View.GONE);
            }
        }
        // Returning false reports the click as not handled.
        return false;
    }
}
