/*
 * Spinner listener that stores the key signature at the selected position of
 * NotationUtil.keySignatures on the MeasureEditingActivity that owns the spinner.
 */
package app.ui2;

import android.view.View;
import android.widget.AdapterView;

import app.notation.KeySignature;
import app.notation.NotationUtil;

import com.sc.pianosight.MeasureEditingActivity;

public final class SpinnerSelectionListener implements AdapterView.OnItemSelectedListener {
    @Override
    public final void onItemSelected(AdapterView<?> adapterView, View view, int i, long j) {
        // The position indexes the array directly, so the spinner items must follow the array's
        // order and must not outnumber it. The cast below also needs the spinner's context to be a
        // MeasureEditingActivity.
        KeySignature keySignature = NotationUtil.keySignatures[i];
        // The measure screen keeps the chosen key for Done.
        ((MeasureEditingActivity) adapterView.getContext()).keySignature = keySignature;
    }

    /**
     * When nothing is selected, the last chosen key stays in place.
     */
    @Override
    public final void onNothingSelected(AdapterView<?> adapterView) {
    }
}
