/*
 * Shows a MIDI note on the on-screen keyboard. A note-on presses the matching key view, and a
 * note-off restores that key's plain white or black image. Only notes inside the range of keys
 * currently shown are drawn. The first note-on also records and logs that MIDI input was received.
 */
package app.ui2;

import android.content.SharedPreferences;
import android.widget.ImageView;

import app.midi.AppSettings;
import app.notation.Clef;

import com.sc.pianosight.SongDetailActivity;
import com.sc.pianosightfree.R;

public final class NoteHighlightTask implements Runnable {
    /**
     * True for a note-on, false for a note-off.
     */
    public final boolean on;
    public final int note;
    public final SongDetailActivity activity;

    public NoteHighlightTask(SongDetailActivity activity, boolean on, int note) {
        this.activity = activity;
        this.on = on;
        this.note = note;
    }

    @Override
    public final void run() {
        if (this.on) {
            SongDetailActivity songDetail = SongDetailActivity.activeInstance;
            this.activity.getClass();
            // Remembers once that a MIDI event has been received
            if (!AppSettings.receivedMidiEvent) {
                // The flag is saved with commit, which writes synchronously, so the event is not
                // logged again after a restart.
                AppSettings.receivedMidiEvent = true;
                SharedPreferences prefs = AppSettings.appContext.getSharedPreferences("pianosight", 0);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("receivedMidiEvent", AppSettings.receivedMidiEvent);
                editor.commit();
                AppSettings.logEvent("MIDI_Event_Received");
            }
            Clef currentClef = this.activity.currentClef;
            int scrollOffset = this.activity.scrollOffset;
            int noteLimit = this.activity.computeNoteLimit(currentClef, scrollOffset);
            // Shown keys cover notes from noteLimit up to, but not including, noteLimit plus
            // staffKeyOffset. For example, noteLimit 48 and staffKeyOffset 24 map notes 48 to 71
            // onto key views 0 to 23, so note 60 presses view 12.
            if (this.note >= noteLimit && this.note < this.activity.staffKeyOffset + noteLimit) {
                ImageView keyView = (ImageView) this.activity.keyViews.get(this.note - noteLimit);
                if (keyView != null) {
                    this.activity.onPianoKeyPressed(keyView, true);
                }
            }
        } else {
            Clef currentClef = this.activity.currentClef;
            int scrollOffset = this.activity.scrollOffset;
            int noteLimit = this.activity.computeNoteLimit(currentClef, scrollOffset);
            if (this.note >= noteLimit && this.note < this.activity.staffKeyOffset + noteLimit) {
                ImageView songDetail = (ImageView)this.activity.keyViews.get(this.note - noteLimit);
                if (songDetail != null) {
                    // Release puts back the default key image, chosen by isWhiteKey.
                    int imageIndex = SongDetailActivity.isWhiteKey(this.note) ? R.drawable.w1_ipad : R.drawable.b1_ipad;
                    songDetail.setImageResource(imageIndex);
                }
            }
        }
    }
}
