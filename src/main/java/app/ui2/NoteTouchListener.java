/*
 * Handles touches on the practice keyboard, one instance per key or note-name button, with a fixed
 * mode choosing the behaviour. In mode 0, note-name practice, a press is checked against the notes
 * the song player still expects and scored. Once every expected note is answered, the player moves
 * to its next playable column, a fading check or cross mark appears and completion events are
 * logged. Modes 1 and 2 are white and black keys: a press shows the pressed image and passes the
 * key to the activity. A release restores the plain image or the marked image kept in the
 * activity's highlight lists.
 */
package app.ui2;

import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.midi.AppSettings;
import app.notation.Clef;
import app.notation.Note;
import app.notation.NoteChord;
import com.sc.pianosight.SongDetailActivity;
import com.sc.pianosight.render.helper.SongPlayer64;
import com.sc.pianosightfree.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public final class NoteTouchListener implements View.OnTouchListener {
    public final SongDetailActivity activity;
    public final ImageView view;
    public final int mode;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (mode) {
            case 0:
                return onNoteNameTouch(event);
            case 1:
                return onWhiteKeyTouch(event);
            default:
                return onBlackKeyTouch(event);
        }
    }

    private boolean onNoteNameTouch(MotionEvent event) {
        SongDetailActivity activity = this.activity;
        ImageView view = this.view;
        // Action 0 is MotionEvent.ACTION_DOWN. Only a press is scored; the release below just
        // restores the button image.
        if (event.getAction() == 0) {
            view.setImageResource(R.drawable.w2_ipad);
            // Without a song player nothing is scored, but the pressed image is still shown and
            // later cleared.
            if (activity.songPlayer != null) {
                // The button's position in noteNameButtons is compared with note.pitch % 7, so the
                // button order must follow that remainder. Example: step 9 gives 9 % 7 = 2, which
                // matches the third button.
                int noteIndex = activity.highNotes.indexOf(view);
                // keyPressed and countdownTicks change on every press while a player exists, even
                // before practice has started.
                activity.keyPressed = true;
                activity.countdownTicks++;
                if (activity.practiceStarted) {
                    SongPlayer64 player = activity.songPlayer;
                    HashMap playingNotes = player.noteStates;
                    ArrayList expected = player.recordedNotes;
                    int size = expected.size();
                    // Find the first expected note whose name matches the pressed button
                    Note matched = null;
                    // Only the first match is taken, so two expected notes with the same name need
                    // two presses.
                    for (int index = 0; index < size; index++) {
                        Note note = (Note) expected.get(index);
                        if (note.pitch % 7 != noteIndex) {
                            continue;
                        }
                        // A matched note that is still sounding is ended through its stored MIDI
                        // pitch and removed from noteStates.
                        if (playingNotes.containsKey(note)) {
                            activity.releaseNote((Integer) playingNotes.get(note));
                            playingNotes.remove(note);
                        }
                        matched = note;
                        break;
                    }
                    // lastHitCorrect records this press for the steps below. A wrong press leaves
                    // recordedNotes unchanged.
                    player.lastHitCorrect = matched != null;
                    if (player.lastHitCorrect) {
                        player.recordedNotes.remove(matched);
                    }
                    // The column is complete only once every expected note has been named; only
                    // then does the player move on.
                    if (player.recordedNotes.size() == 0) {
                        // A result of -1 takes the else branch and marks the practice as finished.
                        int next = player.findNextPlayableColumn(player.currentColumn, player.rightHandTrack);
                        if (next != -1) {
                            player.currentColumn = next;
                            // noteGrid supplies the notes to check and altNoteGrid the chords
                            // scrolled into view. Both are indexed by column, then by the
                            // right-hand track.
                            List chords = (List) player.noteGrid.get(next);
                            List displayChords = (List) player.altNoteGrid.get(player.currentColumn);
                            player.leftNote = (NoteChord) chords.get(player.rightHandTrack);
                            player.arranger.scrollToChords(displayChords);
                            // A fresh list replaces the emptied one, filled with the notes
                            // collectPlayableNotes returns for the new chord.
                            player.recordedNotes = new ArrayList<>();
                            player.recordedNotes.addAll(player.collectPlayableNotes(player.leftNote));
                            player.pickPlayableNote(player.leftNote);
                            NoteChord displayChord = player.pickPlayableNote((NoteChord) displayChords.get(player.rightHandTrack));
                            // The clef resolved for the display chord is used below to compute
                            // each expected note's MIDI pitch.
                            Clef clef = player.resolveAccidental(player.rightHandTrack, displayChord);
                            ArrayList notes = player.recordedNotes;
                            int count = notes.size();
                            for (int j = 0; j < count; j++) {
                                Note note = (Note) notes.get(j);
                                // Each note's MIDI pitch is kept against it, as when the practice
                                // starts, so that releaseNote can end it on the next correct press.
                                playingNotes.put(note, note.midiPitch(clef));
                            }
                        } else {
                            // Only the flag is set here; the session reset and lesson events
                            // follow once the mark has been added.
                            player.activity.practiceFinished = true;
                            AppSettings.logEvent("Finish_practice_note_name");
                        }
                    }
                    boolean correct = activity.songPlayer.lastHitCorrect;
                    // correctCount rises by one for each correct press; wrong presses are not
                    // counted here.
                    if (correct) {
                        activity.correctCount++;
                    }
                    // Show a check or cross mark above the answered position
                    if (activity.useButtonLayout) {
                        // In button layout the mark is centred over the pressed button. With
                        // density 2, markSize is 60 px; a button 120 wide at leftMargin 40 gives
                        // left = 60 + 40 - 30 = 70.
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
                        int markSize = (int) (SongDetailActivity.density * 30.0F);
                        int left = layoutParams.width / 2 + layoutParams.leftMargin - markSize / 2;
                        ImageView mark = new ImageView(activity);
                        mark.setImageResource(correct ? R.drawable.icon_check_mark : R.drawable.icon_cross_mark);
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(markSize, markSize);
                        params.leftMargin = left;
                        activity.exitContainer.addView(mark, params);
                        mark.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.fade_out));
                    } else {
                        // Otherwise the mark is centred on the cursor view at the cursor's top
                        // margin, inside the hidden container.
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) activity.cursorView.getLayoutParams();
                        int markSize = (int) (SongDetailActivity.density * 30.0F);
                        int left = layoutParams.width / 2 + layoutParams.leftMargin - markSize / 2;
                        ImageView mark = new ImageView(activity);
                        mark.setImageResource(correct ? R.drawable.icon_check_mark : R.drawable.icon_cross_mark);
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(markSize, markSize);
                        params.leftMargin = left;
                        params.topMargin = layoutParams.topMargin;
                        activity.hiddenContainer.addView(mark, params);
                        mark.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.fade_out));
                        // A one-shot Timer runs ImageUpdateTask for the mark after 300 ms.
                        // Cancelling the timer in finally ends its background thread even if the
                        // task throws.
                        final Timer timer = new Timer();
                        final TimerTask task = new ImageUpdateTask(activity, mark);
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                try {
                                    task.run();
                                } finally {
                                    timer.cancel();
                                }
                            }
                        }, 300L);
                    }
                    // The session is reset after the last answer's mark is placed. Then one extra
                    // event is logged for the listed exercises, whose titles are matched exactly;
                    // any other song logs nothing more.
                    if (activity.practiceFinished) {
                        activity.resetSession();
                        if ("lesson".equals(activity.currentSong.genre)) {
                            if ("Lesson 2 - Exercise 1".equals(activity.currentSong.title)) {
                                AppSettings.logEvent("Finish_l2_e1_notename");
                            } else if ("Lesson 2 - Exercise 2".equals(activity.currentSong.title)) {
                                AppSettings.logEvent("Finish_l2_e2_notename");
                            } else if ("Lesson 2 - Exercise 3".equals(activity.currentSong.title)) {
                                AppSettings.logEvent("Finish_l2_e3_notename");
                            } else if ("Lesson 4 - Exercise 1".equals(activity.currentSong.title)) {
                                AppSettings.logEvent("Finish_l4_e1_notename");
                            } else if ("Lesson 4 - Exercise 2".equals(activity.currentSong.title)) {
                                AppSettings.logEvent("Finish_l4_e2_notename");
                            }
                        } else if ("lesson_bs".equals(activity.currentSong.genre)) {
                            if ("Lesson 3 - Exercise 1".equals(activity.currentSong.title)) {
                                AppSettings.logEvent("Finish_l3_e1_notename_ch");
                            } else if ("Lesson 4 - Exercise 1".equals(activity.currentSong.title)) {
                                AppSettings.logEvent("Finish_l4_e1_notename_ch");
                            } else if ("Lesson 5 - Exercise 1".equals(activity.currentSong.title)) {
                                AppSettings.logEvent("Finish_l5_e1_notename_ch");
                            }
                        }
                    }
                }
            }
        }
        // Action 1 is MotionEvent.ACTION_UP; other actions, such as move, change nothing.
        if (event.getAction() == 1) {
            view.setImageResource(R.drawable.w1_ipad);
        }
        // Returning true consumes the gesture, which Android needs on the press in order to
        // deliver the later release.
        return true;
    }

    /**
     * A press shows the red pressed image when a single track is selected, otherwise the normal
     * one, and passes the key to onPianoKeyPressed.
     */
    private boolean onWhiteKeyTouch(MotionEvent event) {
        ArrayList markedKeyFlags = activity.highlightStates;
        ArrayList markedKeys = activity.highlightViews;
        if (event.getAction() == 0) {
            view.setImageResource(activity.isSingleTrackSelected() ? R.drawable.w2_ipad_red : R.drawable.w2_ipad);
            activity.onPianoKeyPressed(view, true);
        }
        // On release, a key listed in highlightViews gets its marked image from getKeyDrawable,
        // using its keyViews position, the white-key flag true and its stored highlight state.
        // Other keys return to the plain white image.
        if (event.getAction() == 1) {
            if (markedKeys.contains(view)) {
                int index = markedKeys.indexOf(view);
                // If highlightStates has no entry at the key's position, the pressed image stays
                // as it is.
                if (index < markedKeyFlags.size()) {
                    boolean flag = (Boolean) markedKeyFlags.get(index);
                    view.setImageResource(SongDetailActivity.getKeyDrawable(activity.keyViews.indexOf(view), true, flag, true));
                }
            } else {
                view.setImageResource(R.drawable.w1_ipad);
            }
        }
        return true;
    }

    /**
     * Works the same as onWhiteKeyTouch with black-key images, passing false as the white-key flag
     * to getKeyDrawable.
     */
    private boolean onBlackKeyTouch(MotionEvent event) {
        ArrayList markedKeyFlags = activity.highlightStates;
        ArrayList markedKeys = activity.highlightViews;
        if (event.getAction() == 0) {
            view.setImageResource(activity.isSingleTrackSelected() ? R.drawable.b2_ipad_red : R.drawable.b2_ipad);
            activity.onPianoKeyPressed(view, true);
        }
        if (event.getAction() == 1) {
            if (markedKeys.contains(view)) {
                int index = markedKeys.indexOf(view);
                if (index < markedKeyFlags.size()) {
                    boolean flag = (Boolean) markedKeyFlags.get(index);
                    view.setImageResource(SongDetailActivity.getKeyDrawable(activity.keyViews.indexOf(view), false, flag, true));
                }
            } else {
                view.setImageResource(R.drawable.b1_ipad);
            }
        }
        return true;
    }

    public NoteTouchListener(SongDetailActivity activity, ImageView view, int i) {
        mode = i;
        this.activity = activity;
        this.view = view;
    }
}
