/*
 * Stores the clicked button's channel index as the activity's pendingChannel, then unchecks every
 * button in the list except selected. The clicked button's own checked state is not changed here.
 * The buttons list is shared by all listeners of one group, each with its own index and button.
 */
package app.ui2;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.sc.pianosight.UserImportedSongsActivity;

import java.util.ArrayList;

/**
 * Makes a set of radio buttons act as one group: a click unchecks the others.
 */
public final class RadioGroupClickListener implements View.OnClickListener {

    public final UserImportedSongsActivity activity;

    /**
     * Channel index copied to pendingChannel on each click.
     */
    public final int index;

    public final ArrayList<RadioButton> buttons;

    /**
     * Compared by identity, so only this exact button keeps its check.
     */
    public final RadioButton selected;

    public RadioGroupClickListener(UserImportedSongsActivity youtubeActivity, int index, ArrayList<RadioButton> buttons, RadioButton radioButton) {
        this.activity = youtubeActivity;
        this.index = index;
        this.buttons = buttons;
        this.selected = radioButton;
    }

    @Override
    public final void onClick(View view) {
        this.activity.pendingChannel = this.index;
        for (int i = 0; i < this.buttons.size(); i++) {
            CompoundButton radioButton = (RadioButton) this.buttons.get(i);
            if (radioButton != this.selected) {
                radioButton.setChecked(false);
            }
        }
    }
}
