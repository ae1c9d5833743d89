/*
 * Reacts to spinner choices on the settings screen. Mode 0 shows the activity's message label for
 * any position except the first and hides it at position 0, and every other mode only refreshes
 * the preview. Clearing the selection changes nothing.
 */
package app.ui2;

import android.view.View;
import android.widget.AdapterView;

import com.sc.pianosight.SettingActivity;

public final class SettingSpinnerListener implements AdapterView.OnItemSelectedListener {
    public final int mode;

    public final SettingActivity activity;

    public SettingSpinnerListener(final SettingActivity activity, final int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onItemSelected(final AdapterView parent, final View view,
                                     final int pos, final long id) {
        final SettingActivity activity = this.activity;
        switch (mode) {
            case 0:
                activity.messageLabel.setVisibility(
                        pos != 0 ? View.VISIBLE : View.GONE);
                break;
            default:
                activity.updatePreview();
                break;
        }
    }

    @Override
    public final void onNothingSelected(final AdapterView parent) {
    }
}
