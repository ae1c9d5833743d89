package app.ui2;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.sc.pianosight.SongInfoEditingActivity;

/**
 * Returns false so the view still handles the touch itself. The code runs for every motion event,
 * not only ACTION_DOWN.
 */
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
                // The touched tab becomes active, and only the right tab shows rightTabPanel. A
                // touch on any other view keeps activeTab but still repaints all three
                // backgrounds.
                if (v == activity.leftTab) {
                    activity.activeTab = activity.leftTab;
                    activity.rightTabPanel.setVisibility(View.INVISIBLE);
                }
                if (v == activity.middleTab) {
                    activity.activeTab = activity.middleTab;
                    activity.rightTabPanel.setVisibility(View.INVISIBLE);
                }
                if (v == activity.rightTab) {
                    activity.activeTab = activity.rightTab;
                    activity.rightTabPanel.setVisibility(View.VISIBLE);
                }
                activity.leftTab.setBackgroundResource(activity.activeTab == activity.leftTab ?
                        activity.activeTabBackground : activity.inactiveTabBackground);
                activity.middleTab.setBackgroundResource(activity.activeTab == activity.middleTab ?
                        activity.activeTabBackground : activity.inactiveTabBackground);
                activity.rightTab.setBackgroundResource(activity.activeTab == activity.rightTab ?
                        activity.activeTabBackground : activity.inactiveTabBackground);
                break;
            default:
                // The touched view must be a TextView. It becomes the picker target, and every
                // group is collapsed before the panel is shown.
                activity.pickerTarget = (TextView)v;
                final int size = activity.pickerAdapter.groups.size();
                for (int i = 0; i < size; i++) {
                    activity.pickerListView.collapseGroup(i);
                }
                activity.pickerPanel.setVisibility(View.VISIBLE);
                break;
        }
        return false;
    }
}
