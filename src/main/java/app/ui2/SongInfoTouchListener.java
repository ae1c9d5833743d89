/*
 * Handles touches on the song info editing screen. Mode 0 makes the touched view the selected time
 * signature label when it is one of the three, shows the numeric time signature inputs only for
 * the other label, then repaints all three so that only the selected one has the selected
 * background. Any other mode treats the view as an instrument label, stores it and opens the
 * instrument chooser with every group collapsed. It returns false, so the view's own touch
 * handling still runs.
 */
package app.ui2;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.sc.pianosight.SongInfoEditingActivity;

public final class SongInfoTouchListener implements View.OnTouchListener {
    public final int mode;

    public final SongInfoEditingActivity activity;

    public SongInfoTouchListener(final SongInfoEditingActivity activity, final int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final boolean onTouch(final View v, final MotionEvent ev) {
        final SongInfoEditingActivity activity = this.activity;

        switch (mode) {
            case 0:
                if (v == activity.commonTimeLabel) {
                    activity.selectedTimeSigLabel = activity.commonTimeLabel;
                    activity.numericTimeSignatureLayout.setVisibility(View.INVISIBLE);
                }
                if (v == activity.cutTimeLabel) {
                    activity.selectedTimeSigLabel = activity.cutTimeLabel;
                    activity.numericTimeSignatureLayout.setVisibility(View.INVISIBLE);
                }
                if (v == activity.otherTimeSigLabel) {
                    activity.selectedTimeSigLabel = activity.otherTimeSigLabel;
                    activity.numericTimeSignatureLayout.setVisibility(View.VISIBLE);
                }
                // The repaint runs even when v matched none of the labels, which leaves the
                // selection as it was.
                activity.commonTimeLabel.setBackgroundResource(activity.selectedTimeSigLabel == activity.commonTimeLabel ?
                        activity.selectedBackgroundRes : activity.backgroundRes);
                activity.cutTimeLabel.setBackgroundResource(activity.selectedTimeSigLabel == activity.cutTimeLabel ?
                        activity.selectedBackgroundRes : activity.backgroundRes);
                activity.otherTimeSigLabel.setBackgroundResource(activity.selectedTimeSigLabel == activity.otherTimeSigLabel ?
                        activity.selectedBackgroundRes : activity.backgroundRes);
                break;
            default:
                // The cast requires the touched view to be a TextView.
                activity.selectedInstrumentLabel = (TextView)v;
                final int size = activity.instrumentChooserAdapter.groups.size();
                // Collapsing every group first means the chooser always opens folded.
                for (int i = 0; i < size; i++) {
                    activity.instrumentChooserList.collapseGroup(i);
                }
                activity.instrumentChooserLayout.setVisibility(View.VISIBLE);
                break;
        }
        return false;
    }
}
