package app.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import app.callbacks.ActionCallback;
import app.midi.AppSettings;
import app.midi.ScoreHelper;

import com.sc.pianosight.NewSongActivity;
import com.sc.pianosight.SongInfoEditingActivity;

/**
 * The positive button of a confirmation dialog, chosen by kind; target is the screen, or the
 * callback, that the confirmed action works on.
 */
public final class ConfirmDeleteListener implements DialogInterface.OnClickListener {
    public final Object target;
    public final int kind;

    public ConfirmDeleteListener(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (this.kind) {
            case 4:
                // A locked lesson: the full version is offered.
                AppSettings.canShowAds = true;
                ScoreHelper.purchaseFullPackage((Activity) this.target, true);
                return;
            case 6:
                // A new song filled with rest measures.
                ((NewSongActivity) this.target).saveSong();
                return;
            case 7: {
                // A song that cannot be opened: an error report is mailed, then the editor closes.
                ActionCallback callback = (ActionCallback) this.target;
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:info@company.example"));
                intent.putExtra(Intent.EXTRA_SUBJECT, "Unable to open song: " + AppSettings.songTitle);
                ((Activity) callback.target).startActivity(intent);
                callback.onFinished();
                return;
            }
            case 9:
                // Song info that deletes tracks.
                ((SongInfoEditingActivity) this.target).saveSongInfo();
                return;
            default:
                return;
        }
    }
}
