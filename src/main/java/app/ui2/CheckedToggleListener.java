package app.ui2;

import android.widget.CompoundButton;

import app.ui2.BaseActivity;

import com.sc.pianosight.NewSongActivity;
import com.sc.pianosight.SongDetailActivity;
import com.sc.pianosight.SongInfoEditingActivity;

/**
 * Checked-change listener that enables or disables the pickup controls in the
 * new song and song info editing pages, or stores the left hand switch state
 * in the song detail page.
 */
public final class CheckedToggleListener implements CompoundButton.OnCheckedChangeListener {

	public final int mode;
	public final BaseActivity target;

	public CheckedToggleListener(BaseActivity target, int mode) {
		this.mode = mode;
		this.target = target;
	}

	@Override
	public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (mode) {
		case 0:
			NewSongActivity activity = (NewSongActivity) this.target;
			activity.pickupNumeratorSpinner.setEnabled(isChecked);
			activity.pickupTimeSigSeparator.setEnabled(isChecked);
			activity.pickupDenominatorSpinner.setEnabled(isChecked);
			break;
		case 1:
			SongDetailActivity target = (SongDetailActivity) this.target;
			target.isLeftHandOn = isChecked;
			break;
		default:
			SongInfoEditingActivity activity2 = (SongInfoEditingActivity) this.target;
			activity2.pickupNumeratorSpinner.setEnabled(isChecked);
			activity2.pickupSeparatorLabel.setEnabled(isChecked);
			activity2.pickupDenominatorSpinner.setEnabled(isChecked);

		}
	}

}
