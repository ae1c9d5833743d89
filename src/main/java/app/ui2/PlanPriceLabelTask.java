/*
 * Runnable posted by WelcomeSubscriptionListener.d that appends a value in parentheses to a
 * WelcomeActivity subscription button: kind 0 updates the three-month button with
 * AppSettings.userPhone, and any other kind updates the one-year button with
 * AppSettings.userToken.
 */
package app.ui2;

import app.midi.AppSettings;

import com.sc.pianosightfree.R;

public final class PlanPriceLabelTask implements Runnable {
    public final int kind;
    public final WelcomeSubscriptionListener owner;

    public PlanPriceLabelTask(WelcomeSubscriptionListener welcomeSubscriptionListener, int i) {
        this.kind = i;
        this.owner = welcomeSubscriptionListener;
    }

    @Override
    public final void run() {
        // Each kind reads a static that d() assigned just before posting this task.
        switch (kind) {
            case 0:
                this.owner.activity.threeMonthSubscriptionButton.setText(this.owner.activity.getText(R.string.full_version_3_months) + " (" + AppSettings.userPhone + ")");
                return;
            default:
                this.owner.activity.oneYearSubscriptionButton.setText(this.owner.activity.getText(R.string.full_version_1_year) + " (" + AppSettings.userToken + ")");
                return;
        }
    }
}
