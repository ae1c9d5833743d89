package app.ui2;

import android.view.MotionEvent;
import android.view.View;

import app.midi.ScoreHelper;

import com.sc.pianosight.SongDetailActivity;
import com.sc.pianosightfree.R;

/**
 * Touch listener in the song detail page: mode 0 clears the staff views, the
 * other mode asks the user to tap the practice button.
 */
public final class PracticeTouchListener implements View.OnTouchListener {
	
	public final int mode;
	public final SongDetailActivity activity;
	
	public PracticeTouchListener(SongDetailActivity activity, int mode) {
	    this.mode = mode;
	    this.activity = activity;
	}

	@Override
	public final boolean onTouch(View v, MotionEvent event) {
	    switch (this.mode) {
	    case 0:
		this.activity.clearKeyHighlights();
		return false;
	    default:
		int action = event.getAction();
		if (action == MotionEvent.ACTION_DOWN) {
		    ScoreHelper.showMessageDialog(this.activity, activity.getString(R.string.tap_practice_button_to_start_practicing), null);
		}
		break;
	    }
	    
	    return true;
	}

}
