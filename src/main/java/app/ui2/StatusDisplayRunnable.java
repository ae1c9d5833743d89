package app.ui2;

import android.view.View;
import android.widget.ImageView;

import app.dispatch.TaskRunnable;
import app.midi.ScoreHelper;
import app.task.BackgroundTask;

import com.sc.pianosight.WelcomeActivity;
import com.sc.pianosightfree.R;

/**
 * Shows on the welcome screen the status that the account server answered: kind 6 to releasing this
 * device's activation, kind 7 to a login, kind 9 to a new password. Kind 5 shows the drawable
 * status on owner, a key of the song screen's keyboard. Posted to the UI thread.
 */
public final class StatusDisplayRunnable implements Runnable {
    public final int status;
    public final int kind;
    public final Object owner;

    public StatusDisplayRunnable(int status, int kind, Object owner) {
        this.status = status;
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 5:
                ((ImageView) this.owner).setImageResource(this.status);
                return;
            case 6: {
                WelcomeActivity activity = ((ActivationTask) this.owner).activity;
                activity.waitingLayout.setVisibility(View.GONE);
                // 0: the server released the code, so this device gives up what it activated.
                if (this.status == 0) {
                    ScoreHelper.releaseActivation();
                    activity.scheduleRefresh();
                    ScoreHelper.showMessageDialog(activity, "This device no longer uses the activation code.", null);
                } else {
                    ScoreHelper.showMessageDialog(activity, activity.getString(R.string.error) + ": " + this.status, null);
                }
                return;
            }
            case 7: {
                WelcomeActivity activity = (WelcomeActivity) ((BackgroundTask) this.owner).tertiary;
                activity.waitingLayout.setVisibility(View.GONE);
                // 3 to 6: the account holds a licence, which BackgroundTask has saved.
                if (this.status >= 3 && this.status <= 6) {
                    activity.loginLayout.setVisibility(View.GONE);
                    activity.scheduleRefresh();
                    ScoreHelper.showMessageDialog(activity, activity.getString(R.string.activated_successfully), null);
                } else {
                    ScoreHelper.showMessageDialog(activity, "Login failed, please check your email and password.", null);
                }
                return;
            }
            default: {
                WelcomeActivity activity = (WelcomeActivity) ((TaskRunnable) this.owner).third;
                activity.waitingLayout.setVisibility(View.GONE);
                if (this.status == 0) {
                    activity.forgotPasswordLayout.setVisibility(View.GONE);
                    ScoreHelper.showMessageDialog(activity, "Your password has been changed, please log in with it.", null);
                } else {
                    ScoreHelper.showMessageDialog(activity, "The security code is wrong, please try again.", null);
                }
                return;
            }
        }
    }
}
