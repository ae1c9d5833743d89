/*
 * Reports an outcome on the songs screen held as the owning task's target. Mode 0 shows whether
 * activation worked, and any other mode shows the import-error message.
 */
package app.ui2;

import app.callback.DialogAction;
import app.midi.ScoreHelper;
import com.sc.pianosight.SongsActivity;
import com.sc.pianosightfree.R;

public final class ActivationResultRunnable2 implements Runnable {
    public final DispatchTask owner;
    public final int mode;

    @Override
    public void run() {
        switch (mode) {
            case 0:
                // The cast needs owner.target to be a SongsActivity, or it throws
                // ClassCastException.
                SongsActivity songsActivity = (SongsActivity) owner.target;
                // The message depends only on ScoreHelper.isOfflineAllowed() when this runs. The
                // dialog action is built from this runnable with code 24.
                ScoreHelper.showMessageDialog(songsActivity, songsActivity.getString(ScoreHelper.isOfflineAllowed() ? R.string.activated_successfully : R.string.activation_code_invalid), new DialogAction(this, 24));
                return;
            default:
                SongsActivity songsActivity2 = (SongsActivity) owner.target;
                ScoreHelper.showMessageDialog(songsActivity2, songsActivity2.getString(R.string.error_import), null);
                return;
        }
    }

    public ActivationResultRunnable2(DispatchTask dispatchTask, int i) {
        this.mode = i;
        this.owner = dispatchTask;
    }
}
