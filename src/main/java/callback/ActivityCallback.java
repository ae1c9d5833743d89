package callback;

import android.view.View;

import app.dispatch.ResultCallback;
import app.midi.ScoreHelper;

import com.sc.pianosight.SongDetailActivity;
import com.sc.pianosightfree.R;

/**
 * Told by NsdChatClient.waitForAck whether the teacher acknowledged what a screen sent; kind 25 is
 * the song screen's practice result. The outcome is shown on that screen's UI thread.
 */
public final class ActivityCallback implements ResultCallback {
    public final Object target;
    public final int kind;

    public ActivityCallback(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void onResult(boolean success) {
        SongDetailActivity activity = (SongDetailActivity) target;
        activity.uiHandler.post(() -> {
            activity.loadingPanel.setVisibility(View.GONE);
            ScoreHelper.showMessageDialog(activity,
                    activity.getString(success ? R.string.send_result_succeed : R.string.send_result_failed), null);
        });
    }
}
