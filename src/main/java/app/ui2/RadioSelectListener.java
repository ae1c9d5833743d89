/*
 * Makes a list of welcome page radio buttons act as one group. Each button's listener records its
 * own value as the selection and unchecks every other button in its list. Mode 0 works on
 * oldClassRadioButtons and selectedOldClassName; any other mode works on joinableClassIds and
 * selectedClassName.
 */
package app.ui2;

import android.view.View;
import android.widget.RadioButton;

import com.sc.pianosight.WelcomeActivity;

import java.util.ArrayList;

/**
 * Radio button click listener on the welcome page that stores the selected
 * class name and unchecks the other radio buttons of the group.
 */
public final class RadioSelectListener implements View.OnClickListener {

	public final String value;
	public final int mode;
	public final WelcomeActivity activity;
	public final RadioButton button;

	public RadioSelectListener(WelcomeActivity activity, String value,
			RadioButton button, int mode) {
		this.mode = mode;
		this.activity = activity;
		this.value = value;
		this.button = button;
	}

	@Override
	public final void onClick(View view) {
		switch (this.mode) {
		case 0:
			ArrayList<RadioButton> rbuttons0 = this.activity.oldClassRadioButtons;
			this.activity.selectedOldClassName = this.value;
			for (int i = 0; i < rbuttons0.size(); i++) {
				RadioButton rb = rbuttons0.get(i);
				// Compared by reference, so the clicked button keeps the checked state the click
				// gave it.
				if (rb != this.button) {
					rb.setChecked(false);
				}
			}
			break;
		default:
			ArrayList<RadioButton> rbuttons = this.activity.joinableClassIds;
			this.activity.selectedClassName = this.value;
			for (int i = 0; i < rbuttons.size(); i++) {
				RadioButton rb = rbuttons.get(i);
				if (rb != this.button) {
					rb.setChecked(false);
				}
			}
			break;
		}
	}
}
