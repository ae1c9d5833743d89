package app.callback;

import app.midi.DialogCallback;
import app.ui2.ActivationResultRunnable2;
import app.ui2.RestoreRunnable;

import com.sc.pianosight.RestoreActivity;
import com.sc.pianosight.SongsActivity;

/**
 * Message dialog callback chosen by kind. Kind 24 follows the song library's activation result:
 * the import panel is closed and emptied.
 */
public final class DialogAction implements DialogCallback {
    public final Object target;
    public final int kind;

    public DialogAction(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void onFinished() {
        switch (this.kind) {
            case 20:
                // A backup was restored: the restore screen closes.
                ((RestoreActivity) ((RestoreRunnable) this.target).activityHolder.target).finish();
                return;
            default: {
                SongsActivity activity = (SongsActivity) ((ActivationResultRunnable2) this.target).owner.target;
                activity.loadingLayout.setVisibility(8);
                activity.fileUri = null;
                activity.fileNameBox.setText("");
                activity.importLayout.setVisibility(4);
            }
        }
    }
}
