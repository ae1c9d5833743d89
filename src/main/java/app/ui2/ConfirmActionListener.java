/*
 * Handles the positive button of two confirmation dialogs on ManageClassActivity, chosen by kind.
 * Kind 0 stops the class: it starts a WorkerThreadTask on the shared TagQueue in a new thread,
 * sends a stop action to ClassServerService and closes the screen. Any other kind deletes the
 * saved practice results of the class named by AppSettings.oldClassName, reloads ResultStore,
 * clears that name and closes the screen.
 */
package app.ui2;

import android.content.DialogInterface;
import android.content.Intent;

import app.dispatch.TagQueue;
import app.midi.AppSettings;
import app.notation.ResultStore;

import classroom.ClassServerService;

import com.sc.pianosight.ManageClassActivity;

import java.io.File;

public final class ConfirmActionListener implements DialogInterface.OnClickListener {
    public final ManageClassActivity activity;
    public final int kind;

    public ConfirmActionListener(ManageClassActivity manageClassActivity, int i) {
        this.kind = i;
        this.activity = manageClassActivity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (kind) {
            case 0:
                dialogInterface.cancel();
                TagQueue tagQueue = TagQueue.getInstance();
                // The worker runs on its own thread, so finish() below does not wait for it.
                new Thread(new WorkerThreadTask(12, tagQueue, null)).start();
                try {
                    // The stop request goes through startForegroundService with the "stop_service"
                    // action; any exception is printed and swallowed so the screen still finishes.
                    Intent intent = new Intent(this.activity, ClassServerService.class);
                    int notificationId = ClassServerService.notificationId;
                    intent.setAction("stop_service");
                    this.activity.startForegroundService(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                this.activity.finish();
                return;
            default:
                dialogInterface.cancel();
                ResultStore resultStore = ResultStore.getInstance();
                String str = AppSettings.oldClassName;
                // nameByDisplay is filled lazily by loadResultFiles() and must be loaded before
                // the lookup, or containsKey would be called on null.
                if (resultStore.nameByDisplay == null) {
                    resultStore.loadResultFiles();
                }
                if (resultStore.nameByDisplay.containsKey(str)) {
                    String str2 = (String) resultStore.nameByDisplay.get(str);
                    // The map turns the class's display name into its folder name under "Practice
                    // Results" in the app's files directory.
                    File file = new File(AppSettings.appContext.getFilesDir().getPath() + "/Practice Results/" + str2);
                    if (file.exists()) {
                        // Only the folder's direct entries are deleted, then the folder itself;
                        // File.delete() removes a directory only when it is empty.
                        for (File delete : file.listFiles()) {
                            delete.delete();
                        }
                        file.delete();
                    }
                    // Reloading rebuilds nameByDisplay so the deleted class no longer appears in
                    // it.
                    resultStore.loadResultFiles();
                }
                // Cleared whether or not any results existed for the class.
                AppSettings.oldClassName = null;
                this.activity.finish();
                return;
        }
    }
}
