package app.ui2;

import android.content.DialogInterface;

import com.sc.pianosight.SongEditingActivity;

/**
 * A shared click listener between different purposes of dialog 
 * 
 */
public final class DialogClickListener implements DialogInterface.OnClickListener {

    public final int mode;
    public final SongEditingActivity activity;

    public DialogClickListener(SongEditingActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int id) {
        switch (this.mode) {
        case 0:
            dialog.cancel();
            this.activity.onDialogConfirmed();
            break;
        case 1:
            dialog.cancel();
            this.activity.finish();
            break;
        default:
            dialog.cancel();
            this.activity.finish();
        }
    }
}
