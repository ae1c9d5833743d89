/*
 * Reports the outcome of a restore on the RestoreActivity held as the worker task's target. Mode 0
 * shows the restore success message with a DialogAction built on this runnable, and any other mode
 * shows the import error message with no action. The target must be a RestoreActivity, or the cast
 * throws.
 */
package app.ui2;

import app.callback.DialogAction;
import app.midi.ScoreHelper;
import com.sc.pianosight.RestoreActivity;
import com.sc.pianosightfree.R;

public final class RestoreRunnable implements Runnable {
    public final int mode;

    public final WorkerThreadTask activityHolder;

    public RestoreRunnable(final WorkerThreadTask activityHolder, final int mode) {
        this.mode = mode;
        this.activityHolder = activityHolder;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                final RestoreActivity activity = (RestoreActivity)activityHolder.target;
                ScoreHelper.showMessageDialog(activity,
                        activity.getString(R.string.restore_success), new DialogAction(this, 20));
                break;
            default:
                final RestoreActivity activity1 = (RestoreActivity)activityHolder.target;
                ScoreHelper.showMessageDialog(activity1, activity1.getString(R.string.error_import), null);
                break;
        }
    }
}
