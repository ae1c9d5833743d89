/*
 * Focus listener for MeasureEditingActivity fields that hides the soft keyboard when a text field
 * loses focus; both kind values do the same thing.
 */
package app.ui2;

import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.sc.pianosight.MeasureEditingActivity;

public final class FocusKeyboardListener implements View.OnFocusChangeListener {
    public final MeasureEditingActivity activity;
    public final int kind;

    public FocusKeyboardListener(MeasureEditingActivity measureEditingActivity, int i) {
        this.kind = i;
        this.activity = measureEditingActivity;
    }

    @Override
    public final void onFocusChange(View view, boolean z) {
        // The two branches are identical, so the kind passed to the constructor has no effect.
        switch (kind) {
            case 0:
                // Acts only when an EditText loses focus (z false). Gaining focus, or any other
                // view type, leaves the keyboard as it is. The view's window token tells
                // InputMethodManager which window to act on, and flag 0 hides the keyboard whether
                // it was shown explicitly or implicitly.
                if ((view instanceof EditText) && !z) {
                    ((InputMethodManager) this.activity.getSystemService("input_method")).hideSoftInputFromWindow(view.getWindowToken(), 0);
                    return;
                }
                return;
            default:
                if ((view instanceof EditText) && !z) {
                    ((InputMethodManager) this.activity.getSystemService("input_method")).hideSoftInputFromWindow(view.getWindowToken(), 0);
                    return;
                }
                return;
        }
    }
}
