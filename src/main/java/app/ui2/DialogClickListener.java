package app.ui2;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;

import com.sc.pianosight.SongDetailActivity;
import com.sc.pianosight.SongEditingActivity;
import com.sc.pianosight.UpgradeActivity;

/**
 * A shared click listener between different purposes of dialog 
 * 
 */
public final class DialogClickListener implements DialogInterface.OnClickListener {

    public final int mode;
    public final SongEditingActivity activity;
    public final SongDetailActivity songActivity;

    public DialogClickListener(SongEditingActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.songActivity = null;
    }

    /**
     * On the song screen, mode 0 opens the upgrade screen, and the orientation chosen for a PDF
     * export (a Configuration constant) goes on to the choice of the file.
     */
    public DialogClickListener(SongDetailActivity songActivity, int mode) {
        this.mode = mode;
        this.activity = null;
        this.songActivity = songActivity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int id) {
        if (this.songActivity != null) {
            dialog.cancel();
            if (this.mode == 0) {
                this.songActivity.startActivity(new Intent(this.songActivity, UpgradeActivity.class));
            } else {
                // SheetPdfExporter takes true for a portrait page (612 points wide).
                this.songActivity.exportFlag = this.mode == Configuration.ORIENTATION_PORTRAIT;
                SongDetailActivity.chooseExportLocation(this.songActivity, this.songActivity.currentSong.title);
            }
            return;
        }
        switch (this.mode) {
        case 0:
            dialog.cancel();
            this.activity.confirmLeave();
            break;
        case 1:
            // Auto save: the changes are saved as the screen closes.
            dialog.cancel();
            this.activity.btnSavePressed(null);
            this.activity.finish();
            break;
        default:
            dialog.cancel();
            this.activity.finish();
        }
    }
}
