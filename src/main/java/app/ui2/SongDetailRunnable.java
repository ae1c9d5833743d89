/*
 * Runs posted work on the song detail screen, with kind choosing the job. Kind 0 scrolls the
 * horizontal view only when a key's x falls outside the visible band. Kind 1 scrolls straight to
 * position. Any other kind releases a key pressed through the microphone. That path logs events,
 * saves the first microphone event to preferences and, 300 ms later, runs a DelayedImageTask for
 * the key.
 */
package app.ui2;

import android.content.SharedPreferences;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;

import app.midi.AppSettings;
import com.sc.pianosight.SongDetailActivity;

import java.util.Timer;

public final class SongDetailRunnable implements Runnable {
    public final int kind;

    public final SongDetailActivity activity;

    /**
     * A key x for kind 0, a scroll x for kind 1, and a MIDI pitch for the release path.
     */
    public final int position;

    public SongDetailRunnable(SongDetailActivity songDetailActivity, int i, int i2) {
        this.kind = i2;
        this.activity = songDetailActivity;
        this.position = i;
    }

    @Override
    public final void run() {
        int scrollTarget = 0;
        switch (kind) {
            // scroll so that the key is visible
            case 0:
                SongDetailActivity songDetailActivity = this.activity;
                int keyPosition = this.position;
                // The key's x plus the left panel's width gives its position in scroll
                // coordinates.
                int width = keyPosition + songDetailActivity.leftPanel.getWidth();
                int scrollX = songDetailActivity.horizontalScrollView.getScrollX();
                int availableWidth = songDetailActivity.availableWidth;
                int controlsWidth = songDetailActivity.controlsLayout.getLayoutParams().width;

                // The visible band runs from scrollX to scrollX + (availableWidth - controlsWidth)
                // - leftPanel width - size75dp. With values 1000, 200, 100 and 150 and no scroll,
                // the band is 0 to 550. A key position of 600 gives 700, which lies outside it.
                if (width < scrollX || width > ((availableWidth - controlsWidth) + scrollX) - songDetailActivity.leftPanel.getWidth() - SongDetailActivity.size75dp) {
                    // Near the start the view scrolls to 0. Otherwise it scrolls so the key sits
                    // size75dp in from the left. In the example, 700 ≥ 650, so the target is 550.
                    if (width >= (availableWidth - controlsWidth) - SongDetailActivity.size75dp) {
                        scrollTarget = width - SongDetailActivity.size75dp;
                    }
                    HorizontalScrollView horizontalScrollView = songDetailActivity.horizontalScrollView;
                    horizontalScrollView.scrollTo(scrollTarget, horizontalScrollView.getScrollY());
                    return;
                }
                return;

            // scroll to the given position
            case 1:
                SongDetailActivity songDetailActivity2 = this.activity;
                int target = this.position;
                HorizontalScrollView horizontalScrollView = songDetailActivity2.horizontalScrollView;
                horizontalScrollView.scrollTo(target, horizontalScrollView.getScrollY());
                return;

            // release a key pressed through the microphone
            default:
                SongDetailActivity songDetailActivity3 = this.activity;
                int pressedNoteIndex = this.position;
                int computeNoteLimit = songDetailActivity3.computeNoteLimit(songDetailActivity3.currentClef, songDetailActivity3.scrollOffset);
                // Only pitches inside the keyboard window now shown have a key view to release.
                if (!(pressedNoteIndex < computeNoteLimit || pressedNoteIndex >= computeNoteLimit + songDetailActivity3.staffKeyOffset)) {
                    ImageView view = (ImageView) songDetailActivity3.keyViews.get(pressedNoteIndex - computeNoteLimit);
                    if (view != null) {
                        boolean whiteKey = SongDetailActivity.isWhiteKey(pressedNoteIndex);

                        // false releases the key.
                        songDetailActivity3.onPianoKeyPressed(view, false);

                        if (songDetailActivity3.practiceMode == 1 && songDetailActivity3.practiceFinished) {
                            AppSettings.logEvent("Finish_freetime_micro");
                        }

                        // The flag makes this run only once. It is saved with commit(), which
                        // writes at once, so later launches skip it too.
                        if (songDetailActivity3.songPlayer.micEnabled && !AppSettings.receivedMicroEvent) {
                            AppSettings.receivedMicroEvent = true;
                            SharedPreferences.Editor edit = AppSettings.appContext.getSharedPreferences("pianosight", 0).edit();
                            edit.putBoolean("receivedMicroEvent", AppSettings.receivedMicroEvent);
                            edit.commit();
                            AppSettings.logEvent("Micro_Event_Received");
                        }

                        // A new Timer each time; after 300 ms the DelayedImageTask gets the key
                        // view and its colour.
                        new Timer().schedule(new DelayedImageTask(songDetailActivity3, whiteKey, view), 300L);
                    }
                }
        }
    }
}
