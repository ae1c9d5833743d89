/*
 * Flips the stored check flag of one expandable list item and mirrors the new value on that item's
 * switch. Mode 0 casts the adapter to PracticeHistoryAdapter and flips its results list; any other
 * mode casts it to ClassStudentsAdapter and flips checkStates. The position indexes that list and
 * must be within its size.
 */
package app.ui2;

import android.view.View;
import android.widget.BaseExpandableListAdapter;
import android.widget.Switch;

import java.util.ArrayList;

/**
 * Click listener that toggles the stored check state of an expandable list
 * item and its switch.
 */
public final class ToggleCheckListener implements View.OnClickListener {

    public final int mode, position;
    public final BaseExpandableListAdapter adapter;
    public final Switch toggle;

    public ToggleCheckListener(BaseExpandableListAdapter adapter, int position,
            Switch toggle, int mode) {
        this.mode = mode;
        this.adapter = adapter;
        this.position = position;
        this.toggle = toggle;
    }

    @Override
    public final void onClick(View v) {
        switch (this.mode) {
        case 0:
            PracticeHistoryAdapter epAdapter = (PracticeHistoryAdapter) adapter;
            ArrayList<Boolean> results = epAdapter.results;
            // For example, a stored false becomes true and the switch is set to checked; a null
            // entry would throw when unboxed.
            boolean result = !results.get(this.position).booleanValue();
            epAdapter.results.set(this.position, result);
            this.toggle.setChecked(result);
            break;
        default:
            ClassStudentsAdapter adapter = (ClassStudentsAdapter) this.adapter;
            ArrayList<Boolean> checkStates = adapter.checkStates;
            boolean checkState = !checkStates.get(this.position).booleanValue();
            // The list is written before the switch is updated, so the adapter's stored state and
            // the switch stay in step.
            adapter.checkStates.set(this.position, checkState);
            this.toggle.setChecked(checkState);
            break;
        }
    }
}
