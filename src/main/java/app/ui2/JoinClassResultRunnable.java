/*
 * Reports how a class join ended, reaching the screen through owner, which is cast to the listener
 * type that kind selects. Both branches hide the waiting view first. On success they hide the join
 * panel, copy the student name into the shared NsdChatClient instance and start a ConnectionWorker
 * in mode 2 on a new thread. On failure they show an error dialog built from message.
 */
package app.ui2;

import android.view.View;

import app.dispatch.ConnectionWorker;
import app.dispatch.NsdChatClient;
import app.midi.ScoreHelper;

import com.sc.pianosight.SongDetailActivity;
import com.sc.pianosight.WelcomeActivity;
import com.sc.pianosightfree.R;

/**
 * Shows on the UI thread how joining a class ended (kind 1: from the song screen, kind 2: from the
 * welcome screen). On success the student's name goes to the teacher.
 */
public final class JoinClassResultRunnable implements Runnable {
    public final Object owner;
    public final boolean succeeded;
    public final String message;
    public final int kind;

    public JoinClassResultRunnable(Object owner, boolean succeeded, String message, int kind) {
        this.owner = owner;
        this.succeeded = succeeded;
        this.message = message;
        this.kind = kind;
    }

    @Override
    public final void run() {
        // Any kind other than 1 takes the default branch, so owner must be a
        // WelcomeSubscriptionListener there or the cast fails.
        switch (this.kind) {
            case 1: {
                // Joined from the song screen: the name typed there goes to the teacher.
                SongDetailActivity activity = ((BluetoothEnableListener) this.owner).activity;
                // This view is hidden in both outcomes, so it never stays up after a result.
                activity.loadingPanel.setVisibility(View.GONE);
                if (this.succeeded) {
                    activity.chooseClassPanel.setVisibility(View.GONE);
                    NsdChatClient client = NsdChatClient.getInstance();
                    // The name is set before the worker thread starts, so it is already on the
                    // shared client when that thread runs.
                    client.studentName = activity.studentName;
                    new Thread(new ConnectionWorker(client, 2)).start();
                } else {
                    // The dialog text is the error string, then ": ", then message. No callback is
                    // passed.
                    ScoreHelper.showMessageDialog(activity, activity.getString(R.string.error) + ": " + this.message, null);
                }
                return;
            }
            default: {
                // This branch follows case 1 step for step, using the welcome screen's own views.
                WelcomeActivity activity = ((WelcomeSubscriptionListener) this.owner).activity;
                activity.waitingLayout.setVisibility(View.GONE);
                if (this.succeeded) {
                    activity.joinClassLayout.setVisibility(View.GONE);
                    NsdChatClient client = NsdChatClient.getInstance();
                    client.studentName = activity.studentName;
                    new Thread(new ConnectionWorker(client, 2)).start();
                } else {
                    ScoreHelper.showMessageDialog(activity, activity.getString(R.string.error) + ": " + this.message, null);
                }
            }
        }
    }
}
