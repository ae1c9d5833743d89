package app.touch;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.sc.pianosight.MeasureEditingActivity;

/**
 * The time-signature labels of the measure editor (kind 2): the touched one is selected, only
 * "other" shows the numeric fields, and the beam choices follow the new signature.
 */
public final class LabelTouchListener implements View.OnTouchListener {
    public final MeasureEditingActivity activity;
    public final int kind;

    public LabelTouchListener(MeasureEditingActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        MeasureEditingActivity activity = this.activity;
        if (view != activity.commonTimeLabel && view != activity.cutTimeLabel && view != activity.otherTimeLabel) {
            return false;
        }
        activity.selectTimeView((TextView) view);
        return false;
    }
}
