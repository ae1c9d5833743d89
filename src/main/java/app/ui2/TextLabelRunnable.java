/*
 * Runs posted screen updates on the song detail screen, with kind choosing the job. Kind 0
 * animates the horizontal scroll to target. Kind 1 moves the playback cursor to the x in target
 * and the staff row in offset. Any other kind rewrites the first target key labels for the name
 * mode in AppSettings.
 */
package app.ui2;

import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.midi.AppSettings;
import app.notation.Note;
import com.sc.pianosight.SongDetailActivity;

import java.util.ArrayList;

public final class TextLabelRunnable implements Runnable {
    public final int kind;

    public final SongDetailActivity activity;

    public final int target;

    /**
     * Duration in ms for kind 0, staff row for kind 1, and starting octave for the labels.
     */
    public final int offset;

    public TextLabelRunnable(SongDetailActivity songDetailActivity, int i, int i2, int i3) {
        this.kind = i3;
        this.activity = songDetailActivity;
        this.target = i;
        this.offset = i2;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                // Moves scrollX in a straight line to target over offset milliseconds.
                ObjectAnimator duration = ObjectAnimator.ofInt(this.activity.horizontalScrollView, "scrollX", new int[]{target}).setDuration(offset);
                duration.setInterpolator(new LinearInterpolator());
                duration.start();
                return;

            case 1:
                SongDetailActivity songDetailActivity2 = this.activity;
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) songDetailActivity2.cursorView.getLayoutParams();
                int width = songDetailActivity2.leftPanel.getLayoutParams().width;
                // The cursor's x is relative to the staff area, so the left panel's width is
                // added.
                layoutParams.leftMargin = target + width;

                if (songDetailActivity2.autoPlayActive) {
                    // In autoplay the row is counted from currentIndex. With offset 2,
                    // currentIndex 1, staffHeight 100 and density 2, the top margin is 600 px.
                    layoutParams.topMargin = (int) ((offset + songDetailActivity2.currentIndex) * songDetailActivity2.currentSong.layout.staffHeight * SongDetailActivity.density);
                } else {
                    layoutParams.topMargin = (int) (offset * songDetailActivity2.currentSong.layout.staffHeight * SongDetailActivity.density);
                }

                songDetailActivity2.cursorView.setVisibility(View.GONE);
                songDetailActivity2.cursorView.setVisibility(View.VISIBLE);

                return;

            default:
                ArrayList<TextView> noteViews = this.activity.keyLabelViews;

                for (int i = 0; i < noteViews.size(); i++) {
                    TextView view = (TextView) noteViews.get(i);
                    // Only the first target labels are rewritten; the rest keep their text.
                    if (i < target) {
                        // Seven labels per octave, counted up from offset. With offset 3, label 9
                        // is octave 4 and uses name index 2.
                        int oct = (i / 7) + offset;
                        String midiLabel = "";

                        // pianoKeyNameMode 1 and 2 show names without an octave, 3 and 4 with one. Any
                        // other value leaves the label empty.
                        if (AppSettings.pianoKeyNameMode == 1) {
                            midiLabel = Note.letterNames[i % 7];

                        } else {
                            if (AppSettings.pianoKeyNameMode == 2) {
                                midiLabel = Note.syllableNames[i % 7];
                            } else if (AppSettings.pianoKeyNameMode == 3) {
                                midiLabel = Note.letterNames[i % 7] + oct;
                            } else if (AppSettings.pianoKeyNameMode == 4) {
                                midiLabel = Note.syllableNames[i % 7] + oct;
                            }
                        }

                        // the first key always shows its octave
                        if (i == 0 && (AppSettings.pianoKeyNameMode == 1 || AppSettings.pianoKeyNameMode == 2)) {
                            midiLabel = midiLabel + oct;
                        }

                        view.setText(midiLabel);
                    }
                }
        }
    }
}
