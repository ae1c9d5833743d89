/*
 * Shows a message dialog on the UserImportedSongsActivity held by the DispatchTask, chosen by
 * kind: kind 0 reports the activation outcome, and any other kind reports an import error.
 */
package app.ui2;

import app.midi.ScoreHelper;

import com.sc.pianosight.UserImportedSongsActivity;
import com.sc.pianosightfree.R;

public final class ActivationResultTask implements Runnable {
    public final DispatchTask activity;
    public final int kind;

    public ActivationResultTask(DispatchTask own, int i) {
        this.kind = i;
        this.activity = own;
    }

    @Override
    public final void run() {
        switch (kind) {
            // The success text is chosen when ScoreHelper.isOfflineAllowed() returns true and the
            // invalid-code text otherwise, with MultiCallbackHandler(this, 3) passed as the dialog
            // callback. The cast requires DispatchTask.target to be a UserImportedSongsActivity.
            case 0:
                UserImportedSongsActivity activity = (UserImportedSongsActivity) this.activity.target;
                ScoreHelper.showMessageDialog(activity, activity.getString(ScoreHelper.isOfflineAllowed() ? R.string.activated_successfully : R.string.activation_code_invalid), new MultiCallbackHandler(this, 3));
                return;
            // Every kind other than 0 lands here, negative values included, and the error dialog
            // gets a null callback.
            default:
                UserImportedSongsActivity activity3 = (UserImportedSongsActivity) this.activity.target;
                ScoreHelper.showMessageDialog(activity3, activity3.getString(R.string.error_import), null);
                return;
        }
    }
}
