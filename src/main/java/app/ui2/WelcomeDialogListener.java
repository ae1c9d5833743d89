/*
 * Handles dialog buttons on the welcome screen, with an action that depends on mode, and every
 * branch first cancels the dialog. Mode 0 releases the device activation, and mode 1 collapses the
 * left menu. Mode 2 collapses the menu and also leaves the current class. Any other value opens
 * the app's store page.
 */
package app.ui2;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import app.dispatch.ConnectionWorker;
import app.dispatch.NsdChatClient;
import app.midi.AppSettings;
import app.midi.ScoreHelper;

import classroom.ClassClientService;

import com.sc.pianosight.WelcomeActivity;

public final class WelcomeDialogListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final WelcomeActivity activity;

    public WelcomeDialogListener(WelcomeActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.mode) {
            case 0: {
                dialog.cancel();
                // ActivationTask mode 1 does blocking network I/O, so it runs on a new thread
                // instead of the dialog's thread.
                new Thread(new ActivationTask(this.activity, 1)).start();
                break;
            }
            case 1: {
                dialog.cancel();
                WelcomeActivity instance = WelcomeActivity.instance;
                this.activity.setLeftMenuExpanded(false);
                break;
            }
            case 2: {
                dialog.cancel();
                WelcomeActivity instance = WelcomeActivity.instance;
                this.activity.setLeftMenuExpanded(false);
                // The joinable-class views, ids, names and selected name are cleared before
                // disconnecting, so no stale class stays listed.
                this.activity.classChooserGroup.removeAllViews();
                this.activity.joinableClassIds.clear();
                this.activity.joinableClassNames.clear();
                this.activity.selectedClassName = null;
                NsdChatClient client = NsdChatClient.getInstance();
                client.getClass();
                // ConnectionWorker mode 0 runs on its own thread against the shared NsdChatClient.
                new Thread(new ConnectionWorker(client, 0)).start();
                try {
                    Intent intent = new Intent(this.activity, ClassClientService.class);
                    int n = ClassClientService.notificationId;
                    // The stop_service action is sent to ClassClientService, and a failure to
                    // start it is only printed.
                    intent.setAction("stop_service");
                    this.activity.startForegroundService(intent);
                    NsdChatClient.getInstance().getClass();
                }
                catch (Exception e2) {
                    e2.printStackTrace();
                }
                break;
            }
            default: {
                dialog.cancel();
                int n = AppSettings.colorKey0;
                // The store link chooses between two package ids, depending on isOfflineAllowed.
                Uri link = Uri.parse(ScoreHelper.isOfflineAllowed() ? "market://details?id=com.sc.pianosight" : "market://details?id=com.sc.pianosightfree");
                this.activity.startActivity(new Intent("android.intent.action.VIEW").setData(link));
            }
        }
    }
}
