package app.ui2;

import android.view.View;
import android.widget.AdapterView;

import app.notation.KeySignature;
import app.notation.NotationUtil;

public final class SpinnerSelectionListener implements AdapterView.OnItemSelectedListener {
    @Override
    public final void onItemSelected(AdapterView<?> adapterView, View view, int i, long j) {
        // The key chosen on the measure screen is only shown: its Done changes no key.
        KeySignature keySignature = NotationUtil.keySignatures[i];
    }

    /**
     * Clearing the selection needs no action.
     */
    @Override
    public final void onNothingSelected(AdapterView<?> adapterView) {
    }
}
