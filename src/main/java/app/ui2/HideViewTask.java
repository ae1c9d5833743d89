/*
 * Ad listener callback that hides a view on the activity it was given. Mode 0 hides a song detail
 * screen's ad label, and any other mode hides a tutorial detail screen's ad placeholder.
 */
package app.ui2;

import com.sc.pianosight.SongDetailActivity;
import com.sc.pianosight.TutorialDetailActivity;

public final class HideViewTask extends ads.AdListener {
    public final int mode;
    public final BaseActivity target;

    // Hides the ad view of the owning activity.
    @Override
    public void e() {
        switch (this.mode) {
            case 0:
                SongDetailActivity songDetailActivity = (SongDetailActivity) target;
                // The value 4 is View.INVISIBLE, so the layout keeps the space the view used.
                songDetailActivity.adLabel.setVisibility(4);
                return;
            default:
                TutorialDetailActivity tutorialDetailActivity = (TutorialDetailActivity) target;
                tutorialDetailActivity.adPlaceholder.setVisibility(4);
                return;
        }
    }

    public HideViewTask(BaseActivity activity, int i) {
        super();
        this.mode = i;
        this.target = activity;
    }
}
