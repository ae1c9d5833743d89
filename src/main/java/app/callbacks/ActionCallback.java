package app.callbacks;

import android.app.Activity;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import app.midi.DialogCallback;

import com.sc.pianosight.SongEditingActivity;
import com.sc.pianosight.SongsActivity;
import com.sc.pianosightfree.R;

/**
 * What follows a message or choice on a screen, chosen by kind; target is that screen.
 */
public final class ActionCallback implements DialogCallback, PopupMenu.OnMenuItemClickListener, PopupMenu.OnDismissListener {
    public final Object target;
    public final int kind;

    public ActionCallback(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void onFinished() {
        switch (this.kind) {
            case 26:
                // The song editor could not take the song: it closes.
                ((SongEditingActivity) this.target).finish();
                return;
            case 27:
            case 28:
                // A song was imported: the import screen closes.
                ((Activity) this.target).finish();
                return;
            default:
                return;
        }
    }

    /**
     * Kind 15: an item of the song library's add menu.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        SongsActivity activity = (SongsActivity) this.target;
        if (item.getItemId() == R.id.itemImportSongs) {
            activity.btnAddPressed(null);
        } else if (item.getItemId() == R.id.itemNewSong) {
            activity.btnNewSongPressed(null);
        }
        return true;
    }

    /**
     * Kind 29: the song library's add menu closed, so its overlay goes.
     */
    @Override
    public void onDismiss(PopupMenu menu) {
        ((SongsActivity) this.target).loadingLayout.setVisibility(View.GONE);
    }
}
