/*
 * Shows a one-button alert on a live activity and, if a notifier is given, calls it back after the
 * user presses OK.
 */
package com.sc.pianosight.render.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.sc.pianosightfree.R;

public class ShowMessageDialog {
    /**
     * Skips showing the alert while the activity is finishing, because its window is going away
     * and cannot host a dialog.
     */
    public static void showMessage(final Activity activity, String text, final MessageDialogNotifier notifier) {
        if (activity.isFinishing()) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(text).setCancelable(true).setPositiveButton(
                ApplicationData.appContext.getString(R.string.question_ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The notifier is invoked only from this OK handler. The dialog is
                        // cancelable, so dismissing it with back or an outside touch closes it
                        // without a callback.
                        dialog.cancel();
                        if (notifier != null) {
                            notifier.callback();
                        }
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Convenience overload for messages that need no follow-up action.
     */
    public static void showMessage(final Activity activity, String text) {
        showMessage(activity, text, null);
    }

    public interface MessageDialogNotifier {
        public void callback();
    }
}
