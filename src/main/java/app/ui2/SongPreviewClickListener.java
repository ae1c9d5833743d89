/*
 * Listen/stop toggle for one track of the imported song on UserImportedSongsActivity. Starting
 * builds a Score holding only the staff whose endMark equals songIndex, creates a player for it
 * and disables every other channel button. Stopping stops the activity's shared songPlayer and
 * enables all channel buttons again. The playing flag and the button text flip on every click.
 */
package app.ui2;

import android.view.View;
import android.widget.Button;

import app.notation.Score;
import app.notation.Staff;

import com.sc.pianosight.UserImportedSongsActivity;
import com.sc.pianosight.render.helper.SongPlayer64;
import com.sc.pianosightfree.R;

import java.util.Iterator;

public final class SongPreviewClickListener implements View.OnClickListener {
    public final UserImportedSongsActivity activity;
    public final Button button;
    /**
     * True from a listen click until the next click; starts false.
     */
    public boolean playing;
    public final int songIndex;

    public SongPreviewClickListener(UserImportedSongsActivity userImportedSongsActivity, int i, Button button) {
        this.activity = userImportedSongsActivity;
        this.songIndex = i;
        this.button = button;
        this.playing = false;
    }

    @Override
    public final void onClick(View view) {
        if (this.playing) {
            SongPlayer64 songPlayer64 = this.activity.songPlayer;
            // The player is stopped but left in the field; the next listen click replaces it.
            if (songPlayer64 != null) {
                songPlayer64.stopPlayback();
            }
            for (int i = 0; i < this.activity.midiChannelButtons.size(); i++) {
                ((Button) this.activity.midiChannelButtons.get(i)).setEnabled(true);
            }
        } else {
            // The new Score is built from importedSong and its track list is emptied, so the staff
            // added below is its only track.
            Score score = new Score(this.activity.importedSong);
            score.tracks.clear();
            Iterator<Staff> it = this.activity.importedSong.tracks.iterator();
            Staff staff = null;
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                Staff next = it.next();
                // Only the first staff with a matching endMark is used.
                if (next.endMark == this.songIndex) {
                    staff = next;
                    break;
                }
            }
            // When no staff matches, no player is created, yet the other buttons are still
            // disabled and the state still flips to playing; the next click then enables them
            // again.
            if (staff != null) {
                score.tracks.add(staff);
                UserImportedSongsActivity userImportedSongsActivity = this.activity;
                userImportedSongsActivity.songPlayer = score.createPlayer(null, score.firstNonRest(0), null, null, false);
                this.activity.songPlayer.preparePlayback();
            }
            for (int i2 = 0; i2 < this.activity.midiChannelButtons.size(); i2++) {
                Button button3 = (Button) this.activity.midiChannelButtons.get(i2);
                if (button3 != this.button) {
                    button3.setEnabled(false);
                }
            }
        }
        boolean z = this.playing;
        this.playing = !z;
        // z holds the state before the click: a click that started playback shows the stop label,
        // and one that stopped it shows the listen label.
        this.button.setText(this.activity.getString(!z ? R.string.stop : R.string.listen));
    }
}
