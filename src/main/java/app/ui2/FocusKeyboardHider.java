/*
 * Closes the soft keyboard when an EditText on the song info editing screen loses focus, using the
 * activity to reach the input method service. The mode chosen at construction selects a switch
 * branch, but every branch, including any value outside 0 to 2, runs the same check, so all modes
 * behave alike.
 */
package app.ui2;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.sc.pianosight.SongInfoEditingActivity;

public final class FocusKeyboardHider implements View.OnFocusChangeListener {
    public final int mode;

    public final SongInfoEditingActivity activity;

    public FocusKeyboardHider(final SongInfoEditingActivity activity, final int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onFocusChange(final View v, final boolean focusGain) {
        // Focus gain and views that are not EditText pass through with no effect; only a loss of
        // focus on an EditText reaches the hide call.
        switch (mode) {
            case 0:
                if (v instanceof EditText) {
                    if (!focusGain) {
                        InputMethodManager imm = (InputMethodManager)activity.getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        // The window token of the view losing focus names the window whose
                        // keyboard is closed; flags 0 sets no extra conditions on hiding.
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                }
                break;
            case 1:
                if (v instanceof EditText) {
                    if (!focusGain) {
                        InputMethodManager imm = (InputMethodManager)activity.getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                }
                break;
            case 2:
                if (v instanceof EditText) {
                    if (!focusGain) {
                        InputMethodManager imm = (InputMethodManager)activity.getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                }
                break;
            default:
                if (v instanceof EditText) {
                    if (!focusGain) {
                        InputMethodManager imm = (InputMethodManager)activity.getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                }
                break;
        }
    }
}
