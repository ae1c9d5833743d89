package app.ui2;

import app.midi.ScoreHelper;

import com.sc.pianosight.SongsActivity;
import com.sc.pianosight.UserImportedSongsActivity;
import com.sc.pianosightfree.R;

/**
 * Shows how an import that a DispatchTask ran ended: kind 7 on the song library, any other kind on
 * the imported songs screen. The dialog's callback then tidies the import panel.
 */
public final class ResultRunnable implements Runnable {
    public final int kind;
    public final DispatchTask owner;
    public final boolean result;

    public ResultRunnable(int kind, DispatchTask owner, boolean result) {
        this.kind = kind;
        this.owner = owner;
        this.result = result;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 7: {
                SongsActivity activity = (SongsActivity) this.owner.target;
                ScoreHelper.showMessageDialog(activity, activity.getString(this.result ? R.string.import_success : R.string.error_import), new MultiCallbackHandler(this, 1));
                return;
            }
            default: {
                UserImportedSongsActivity activity = (UserImportedSongsActivity) this.owner.target;
                ScoreHelper.showMessageDialog(activity, activity.getString(this.result ? R.string.import_success : R.string.error_import), new UiCallbackAdapter(this, 2));
                return;
            }
        }
    }
}
