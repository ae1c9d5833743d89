package app.ui2;

import app.midi.DialogCallback;
import app.midi.ScoreHelper;
import app.task2.TaskDispatcher;
import com.sc.pianosight.SongsActivity;
import com.sc.pianosight.UpgradeActivity;
import com.sc.pianosight.UserImportedSongsActivity;

/**
 * Message dialog callback; the mode decides which screen it tidies up.
 */
public final class MultiCallbackHandler implements DialogCallback {
    /**
     * The mode is fixed per instance; onFinished uses 1, 2 and any other value.
     */
    public final int mode;
    public Object target;

    /**
     * Constructs a handler associated with a specific object context.
     *
     * @param obj The target context object.
     * @param i   The operating mode identifier.
     */
    public MultiCallbackHandler(Object obj, int i) {
        this.mode = i;
        this.target = obj;
    }

    /**
     * Clears the screen state indicators depending on the mode.
     */
    @Override
    public void onFinished() {
        switch (this.mode) {
            case 1:
                ResultRunnable state = (ResultRunnable) this.target;
                ((SongsActivity) ((DispatchTask) state.owner).target).loadingLayout.setVisibility(8);
                SongsActivity songsActivity = (SongsActivity) ((DispatchTask) state.owner).target;
                songsActivity.fileUri = null;
                songsActivity.fileNameBox.setText("");
                ((SongsActivity) ((DispatchTask) state.owner).target).importLayout.setVisibility(4);
                if (state.result) {
                    ((SongsActivity) ((DispatchTask) state.owner).target).refreshList();
                    return;
                }
                return;
            case 2:
                // The activation layout is hidden only when offline use is allowed; otherwise it
                // stays visible.
                if (ScoreHelper.isOfflineAllowed()) {
                    ((UpgradeActivity) ((TaskDispatcher) ((DispatchTask) this.target).target).primary).activationLayout.setVisibility(8);
                }
                return;
            default:
                // Any mode other than 1 or 2 requires the target to be an ActivationResultTask.
                ActivationResultTask activationResultTask = (ActivationResultTask) this.target;
                ((UserImportedSongsActivity) activationResultTask.activity.target).waitingLayout.setVisibility(8);
                UserImportedSongsActivity userImportedSongsActivity = (UserImportedSongsActivity) activationResultTask.activity.target;
                userImportedSongsActivity.chosenFileUri = null;
                userImportedSongsActivity.fileNameBox.setText("");
                ((UserImportedSongsActivity) activationResultTask.activity.target).importLayout.setVisibility(4);
                return;
        }
    }
}
