/*
 * Runnable that updates one text element of SongDetailActivity, chosen by kind: kind 0 updates the
 * beat position indicator, and kind 1 updates the count-in label. Any other kind sets the beat
 * label and posts a TextLabelRunnable.
 */
package app.ui2;

import android.view.View;
import android.widget.RelativeLayout;

import com.sc.pianosight.SongDetailActivity;

public final class SongDetailLabelTask implements Runnable {
    public final SongDetailActivity activity;
    public final int kind;
    public final String text;

    public SongDetailLabelTask(SongDetailActivity songDetailActivity, String str, int i) {
        this.kind = i;
        this.activity = songDetailActivity;
        this.text = str;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                SongDetailActivity activity = (SongDetailActivity) this.activity;
                activity.beatPositionIndicatorText.setText(this.text);
                // As in MainThreadTask, a visible indicator is hidden and shown again, so a new
                // text always comes with a visibility change.
                if (activity.beatPositionIndicatorText.getVisibility() != View.VISIBLE) {
                    activity.beatPositionIndicatorText.setVisibility(View.VISIBLE);
                    return;
                } else {
                    activity.beatPositionIndicatorText.setVisibility(View.GONE);
                    activity.beatPositionIndicatorText.setVisibility(View.VISIBLE);
                    return;
                }
            case 1:
                SongDetailActivity activity2 = (SongDetailActivity) this.activity;
                String str = this.text;
                // A non-null text shows the count-in label; a null text hides it if it is showing.
                if (str != null) {
                    // The margin is set only when the label goes from GONE to VISIBLE, so later
                    // texts keep that first position. With controlRowA gone the label sits 45 dp
                    // from the left (90 px at density 2). Otherwise it sits 20 dp left of
                    // controlRowA, so a margin of 300 at density 2 gives 300 - 40 = 260.
                    if (activity2.countInText.getVisibility() == View.GONE) {
                        activity2.countInText.setVisibility(View.VISIBLE);
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) activity2.countInText.getLayoutParams();
                        if (activity2.controlRowA.getVisibility() == View.GONE) {
                            layoutParams.leftMargin = (int) (SongDetailActivity.density * 45.0f);
                        } else {
                            layoutParams.leftMargin = ((RelativeLayout.LayoutParams) activity2.controlRowA.getLayoutParams()).leftMargin - ((int) (SongDetailActivity.density * 20.0f));
                        }
                    }
                    activity2.countInText.setText(str);
                    return;
                }
                // Only a VISIBLE label is hidden; an INVISIBLE one is left as it is.
                if (activity2.countInText.getVisibility() == View.VISIBLE) {
                    activity2.countInText.setVisibility(8);
                    return;
                }
                return;
            default:
                SongDetailActivity activity3 = this.activity;
                activity3.beatLabel.setText(this.text);
                // Both arguments use integer division: staffKeyOffset 26 gives 26/12*7 = 2*7 = 14,
                // and baseNote 60 gives 60/12 - 1 = 4. The runnable is posted with kind 2.
                activity3.uiHandler.post(new TextLabelRunnable(activity3, activity3.staffKeyOffset / 12 * 7, (activity3.baseNote / 12) - 1, 2));
                return;
        }
    }
}
