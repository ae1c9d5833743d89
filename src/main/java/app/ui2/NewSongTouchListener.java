/*
 * Touch handler for the new-song screen, with two roles picked by mode. Mode 0 opens the
 * instrument chooser for the touched instrument label, and any other value makes the touched
 * time-signature label the selection. Both roles return false, so the touch is not consumed.
 */
package app.ui2;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.sc.pianosight.NewSongActivity;

public final class NewSongTouchListener implements View.OnTouchListener {
    /**
     * 0 is for instrument labels, and any other value is for the common, cut and other
     * time-signature labels.
     */
    public final int mode;
    public final NewSongActivity activity;

    public NewSongTouchListener(NewSongActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        switch (this.mode) {
            case 0: {
                String[] array = NewSongActivity.invalidChars;
                NewSongActivity newSongActivity = this.activity;
                // Records the touched view, which must be a TextView, as extraLabel, which
                // InstrumentSelectListener mode 0 later fills with the chosen instrument.
                newSongActivity.extraLabel = (TextView) view;
                // Every group is collapsed first, so the chooser always opens with all groups
                // closed.
                int groupCount = newSongActivity.instrumentChooserAdapter.groups.size();
                for (int i = 0; i < groupCount; ++i) {
                    newSongActivity.instrumentChooserList.collapseGroup(i);
                }
                this.activity.instrumentChooserLayout.setVisibility(View.VISIBLE);
                break;
            }
            default: {
                NewSongActivity activity = this.activity;
                // Common and cut time hide the numeric fields with INVISIBLE, which keeps their
                // space in the layout, and only the other label shows them. A view matching none
                // of the three leaves the selection as it was.
                if (view == activity.commonTimeLabel) {
                    activity.selectedTimeSigLabel = (TextView) view;
                    this.activity.numericTimeSigLayout.setVisibility(View.INVISIBLE);
                }
                if (view == (activity = this.activity).cutTimeLabel) {
                    activity.selectedTimeSigLabel = (TextView) view;
                    this.activity.numericTimeSigLayout.setVisibility(View.INVISIBLE);
                }
                if (view == (activity = this.activity).otherTimeSigLabel) {
                    activity.selectedTimeSigLabel = (TextView) view;
                    this.activity.numericTimeSigLayout.setVisibility(View.VISIBLE);
                }
                activity = this.activity;
                NewSongActivity newSongActivity = this.activity;
                // Each label gets the selected background only if it is the selected one, so at
                // most one of the three shows as selected.
                activity.commonTimeLabel.setBackgroundResource(newSongActivity.selectedTimeSigLabel == newSongActivity.commonTimeLabel ? newSongActivity.selectedBackgroundRes : newSongActivity.backgroundRes);
                activity = this.activity;
                newSongActivity = this.activity;
                activity.cutTimeLabel.setBackgroundResource(newSongActivity.selectedTimeSigLabel == newSongActivity.cutTimeLabel ? newSongActivity.selectedBackgroundRes : newSongActivity.backgroundRes);
                activity = this.activity;
                newSongActivity = this.activity;
                activity.otherTimeSigLabel.setBackgroundResource(newSongActivity.selectedTimeSigLabel == newSongActivity.otherTimeSigLabel ? newSongActivity.selectedBackgroundRes : newSongActivity.backgroundRes);
                break;
            }
        }
        return false;
    }
}
