package com.google.android.gms.internal.ads;

import android.app.Activity;
import android.content.DialogInterface;

import app.callbacks.ActionCallback;
import app.midi.ScoreHelper;
import app.musicxml.SongLibrary;
import app.notation.Score;

import com.sc.pianosight.SongsActivity;
import com.sc.pianosight.UserImportedSongsActivity;
import com.sc.pianosightfree.R;

/**
 * The yes button of a song question, chosen by kind. Kinds 2 and 3: a song whose title is already
 * in the library is imported over it (the import screen, then the MIDI import options screen).
 * Kinds 4 and 5: an imported song is deleted from the song library or the imported songs screen.
 */
public final class js implements DialogInterface.OnClickListener {
    public final Activity activity;
    public final Object item;
    public final int kind;

    public js(Activity activity, Object item, int kind) {
        this.activity = activity;
        this.item = item;
        this.kind = kind;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        SongLibrary library = SongLibrary.getInstance();
        switch (kind) {
            case 2:
            case 3:
                SongLibrary.saveSong((Score) item, null, true);
                ScoreHelper.showMessageDialog(activity, activity.getString(R.string.import_success), new ActionCallback(activity, kind == 2 ? 27 : 28));
                return;
            case 4: {
                library.deleteSong((String) item);
                SongsActivity songs = (SongsActivity) activity;
                songs.importedSongs.clear();
                songs.importedSongs.addAll(library.importedSongs);
                songs.refreshList();
                return;
            }
            default: {
                library.deleteSong((String) item);
                UserImportedSongsActivity imported = (UserImportedSongsActivity) activity;
                imported.allSongs.clear();
                imported.allSongs.addAll(library.importedSongs);
                imported.refreshSongList();
            }
        }
    }
}
