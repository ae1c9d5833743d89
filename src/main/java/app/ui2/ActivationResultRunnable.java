/*
 * Runs on the UI thread after ServerRequestTask's email license check posts it through the welcome
 * page's handler, and updates the welcome page from the result held in mode. Mode 0 means the
 * email has a license: the purchase views are hidden and a success dialog is shown. Any other mode
 * shows only the activation limit message.
 */
package app.ui2;

import android.view.View;

import app.midi.ScoreHelper;

import com.sc.pianosightfree.R;

/**
 * Shows the result of the email license check on the welcome page.
 */
public final class ActivationResultRunnable implements Runnable {

    public final int mode;
    public final ServerRequestTask task;

    public ActivationResultRunnable(ServerRequestTask task, int mode) {
        this.mode = mode;
        this.task = task;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                this.task.activity.purchaseLayout.setVisibility(View.GONE);
                this.task.activity.purchaseButton.setVisibility(View.GONE);
                // The manage subscription button stays visible only while ScoreHelper reports a
                // trial as available; the purchase views are hidden unconditionally because the
                // license is now active.
                this.task.activity.manageSubscriptionButton.setVisibility(
                        ScoreHelper.isTrialAvailable() ? View.VISIBLE
                                : View.GONE);
                ScoreHelper.showMessageDialog(this.task.activity, this.task.activity.getString(R.string.activated_successfully),
                        null);
                break;
            default:
                ScoreHelper.showMessageDialog(this.task.activity, this.task.activity.getString(R.string.activation_code_excessed_limit),
                        null);
                break;
        }
    }

}
