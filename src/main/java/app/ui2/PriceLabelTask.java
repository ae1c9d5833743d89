/*
 * Runnable posted by WelcomeBillingListener.d that appends a value in parentheses to a
 * WelcomeActivity purchase button: kind 0 updates the lifetime full-version button with
 * AppSettings.userLocale, and any other kind updates the full song library button with
 * AppSettings.userCountry.
 */
package app.ui2;

import app.midi.AppSettings;

import com.sc.pianosightfree.R;

public final class PriceLabelTask implements Runnable {
    public final int kind;
    public final WelcomeBillingListener owner;

    public PriceLabelTask(WelcomeBillingListener welcomeBillingListener, int i) {
        this.kind = i;
        this.owner = welcomeBillingListener;
    }

    @Override
    public final void run() {
        // Both statics are assigned in d() just before the matching kind is posted.
        switch (kind) {
            case 0:
                this.owner.activity.lifetimeFullVersionButton.setText(this.owner.activity.getText(R.string.full_version_lifetime) + " (" + AppSettings.userLocale + ")");
                return;
            default:
                this.owner.activity.fullSongLibraryButton.setText(this.owner.activity.getText(R.string.full_song_library) + " (" + AppSettings.userCountry + ")");
                return;
        }
    }
}
