/*
 * Hides the soft keyboard in NewSongActivity whenever an EditText loses focus. Every branch, 0
 * through 3 and the default, runs the same check, so the mode given to the constructor never
 * changes the behavior.
 */
package app.ui2;

import android.view.View;
import android.widget.EditText;

import com.sc.pianosight.NewSongActivity;

/**
 * A listener that hides the keyboard whenever an EditText is out of focus. 
 */
public final class NewSongFocusListener implements View.OnFocusChangeListener {
    
    public final int mode;
    public final NewSongActivity activity;
    
    public NewSongFocusListener(NewSongActivity activity, int mode) {
	this.mode = mode;
	this.activity = activity;
    }
    
    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
	switch (this.mode) {
	case 0:
	    // Gaining focus and views other than EditText are ignored, so the keyboard is dismissed
	    // only when the user leaves a text field.
	    if (view instanceof EditText) {
		if (!hasFocus) {
		    this.activity.hideKeyboard();
		}
	    }
	    break;
	case 1:
	    if (view instanceof EditText) {
		if (!hasFocus) {
		    this.activity.hideKeyboard();
		}
	    }
	    break;
	case 2:
	    if (view instanceof EditText) {
		if (!hasFocus) {
		    this.activity.hideKeyboard();
		}
	    }
	    break;
	case 3:
	    if (view instanceof EditText) {
		if (!hasFocus) {
		    this.activity.hideKeyboard();
		}
	    }
	    break; 
	default:
	    if (view instanceof EditText) {
		if (!hasFocus) {
		    this.activity.hideKeyboard();
		}
	    }
	    break; 
	}
    }

}
