/*
 * Runnable for the main thread that sets the text of SongDetailActivity's beat position indicator
 * and places it over the score: horizontally past the left panel by x, and vertically at a staff
 * row given in flags.
 */
package app.ui2;

import android.content.ContextWrapper;
import android.view.View;
import android.widget.RelativeLayout;

import com.sc.pianosight.SongDetailActivity;

/**
 * Runnable posted to the main thread: places the beat indicator on a SongDetailActivity.
 */
public final class MainThreadTask implements Runnable {
    /**
     * The only constructor always sets this to 0, so run() always takes its single case.
     */
    public final int kind;
    public final int flags;
    public final Object payload;
    public final ContextWrapper target;
    public final int x;

    public MainThreadTask(SongDetailActivity target, String str, int i, int i2) {
        this.kind = 0;
        this.target = target;
        this.payload = str;
        this.x = i;
        this.flags = i2;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                SongDetailActivity activity = (SongDetailActivity) this.target;
                activity.beatPositionIndicatorText.setText((String) this.payload);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) activity.beatPositionIndicatorText.getLayoutParams();
                layoutParams.leftMargin = activity.leftPanel.getLayoutParams().width + this.x;
                int row = this.flags;
                if (activity.autoPlayActive) {
                    // During auto play the row is shifted by the activity's currentIndex. In both
                    // branches the top margin is a count of staff heights scaled by density, less
                    // 27 dp. Example: row 2, currentIndex 3, staffHeight 100 and density 2 give
                    // (2+3+1)*100*2 - 27*2 = 1146.
                    float f = (row + activity.currentIndex + 1) * activity.currentSong.layout.staffHeight;
                    float density = SongDetailActivity.density;
                    layoutParams.topMargin = (int) (f * density - density * 27.0F);
                } else {
                    // Without auto play only the row itself counts: row 2, staffHeight 100 and
                    // density 2 give 3*100*2 - 54 = 546.
                    row++;
                    float f2 = row * activity.currentSong.layout.staffHeight;
                    float density2 = SongDetailActivity.density;
                    layoutParams.topMargin = (int) (f2 * density2 - density2 * 27.0F);
                }
                if (activity.beatPositionIndicatorText.getVisibility() != View.VISIBLE) {
                    activity.beatPositionIndicatorText.setVisibility(View.VISIBLE);
                    return;
                } else {
                    // An indicator that is already visible is set GONE and back to VISIBLE, so it
                    // always goes through a visibility change. Each change makes the view request
                    // layout, which applies the margins edited above.
                    activity.beatPositionIndicatorText.setVisibility(View.GONE);
                    activity.beatPositionIndicatorText.setVisibility(View.VISIBLE);
                    return;
                }
        }
    }
}
