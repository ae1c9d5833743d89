/*
 * Turns each lift on a staff into a selection change on the song detail screen. Touches on another
 * track's staff go to selectTrack. On the current track, the touched chord is found by x position
 * and the StaffLayoutManager selection is updated. This either moves the single-chord control row
 * or, for a range, orders the two ends and places the range panels. The keyboard then shows the
 * pending chord's keys, each with a coloured bar and a name label that respects accidentals and
 * the key signature. The section button is updated and songPlayer is cleared. Every event is
 * consumed.
 */
package app.ui2;

import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.util.AssetHelper;
import app.midi.AppSettings;
import app.midi.StaffLayoutManager;
import app.midi.TextMetrics;
import com.sc.pianosight.model.music.Accidental;
import app.notation.Measure;
import app.notation.NoteChord;
import app.notation.NotationUtil;
import app.notation.NoteType;
import app.notation.Clef;
import app.notation.Note;
import app.notation.Staff;
import com.sc.pianosight.SongDetailActivity;
import com.sc.pianosight.render.ui.UIMusicStaff;
import com.sc.pianosightfree.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Touch listener for one staff on the song detail screen. A lift on a staff of another track
 * switches to that track. On the current track, the lift picks a note chord, first as the pending
 * note and then, while choosingSection is set, as the range end. It does nothing while following playback
 * or autoplay, after the song has finished, or while only the selected part is shown.
 */
public final class NoteTapListener implements View.OnTouchListener {
    public final SongDetailActivity activity;
    /**
     * Position of this staff among all staffs, counting across tracks. index modulo the track
     * count gives its track.
     */
    public final int index;
    /**
     * The staff whose noteStops and noteStopRenderPositions are hit-tested.
     */
    public final UIMusicStaff staff;

    public NoteTapListener(SongDetailActivity activity, int index, UIMusicStaff staff) {
        this.activity = activity;
        this.index = index;
        this.staff = staff;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent ev) {
        SongDetailActivity activity2 = this.activity;
        if (!(activity2.followPlayback || activity2.autoPlayActive || activity2.finished || activity2.showSelectedPartOnly)) {
            ArrayList<ImageView> keys = activity2.keyViews;
            if (ev.getAction() == MotionEvent.ACTION_UP) {
                // With 3 tracks, staff 7 belongs to track 1, so a lift on it while currentIndex is
                // 1 edits the selection instead of switching tracks.
                if (this.index % activity2.currentSong.tracks.size() != activity2.currentIndex) {

                    // Switching tracks drops any pending chord or range and clears the key
                    // highlights.
                    activity2.selectTrack(this.index % activity2.currentSong.tracks.size());

                    activity2.currentSelection.pendingNote = null;
                    activity2.currentSelection.focusNote = null;
                    activity2.resetSectionButton();
                    activity2.chooseSectionHelpButton.setVisibility(View.GONE);
                    activity2.clearKeyHighlights();
                } else {
                    float touchX = ev.getX();
                    StaffLayoutManager currentSelection = activity2.currentSelection;
                    boolean choosingSection = activity2.choosingSection;
                    SongDetailActivity selectionActivity = currentSelection.songActivity;

                    UIMusicStaff staff = this.staff;
                    UIMusicStaff staff2 = null;

                    // the touched chord is the last note stop left of the touch
                    NoteChord noteChord = null;
                    if (staff.noteStopRenderPositions.size() > 0) {
                        // Scanning from the end gives the rightmost stop left of the touch. With
                        // positions 40, 90 and 150 and a touch at 120, stop 1 is chosen. A touch
                        // left of every stop, or an empty list, leaves noteChord null.
                        for (int i = staff.noteStopRenderPositions.size() - 1; i >= 0; i--) {
                            if (((Float) staff.noteStopRenderPositions.get(i)).floatValue() < touchX) {
                                noteChord = (NoteChord) staff.noteStops.get(i);
                                break;
                            }
                        }
                    }

                    // A touch before the first chord clears the whole selection.
                    if (noteChord == null) {
                        currentSelection.pendingNote = null;
                        currentSelection.focusNote = null;
                        selectionActivity.resetSectionButton();
                    } else if (currentSelection.pendingNote == null || !choosingSection) {
                        currentSelection.pendingNote = noteChord;
                        currentSelection.focusNote = null;
                        selectionActivity.resetSectionButton();

                        // update control row A position
                        int pixelsPerClef = (int) staff.getNoteX(currentSelection.pendingNote);

                        View summaryLayout = selectionActivity.controlRowA;
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) summaryLayout.getLayoutParams();
                        layoutParams.leftMargin = pixelsPerClef + selectionActivity.leftPanel.getLayoutParams().width;
                        RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams) selectionActivity.controlRowA.getLayoutParams();
                        layoutParams2.topMargin = ((RelativeLayout.LayoutParams) staff.getLayoutParams()).topMargin;
                        summaryLayout = selectionActivity.controlRowA;
                        summaryLayout.setVisibility(View.GONE);
                        summaryLayout.setVisibility(View.VISIBLE);
                    } else {
                        // With a pending chord and choosingSection set, this touch sets the other end of
                        // the range.
                        currentSelection.focusNote = noteChord;

                        // The pending chord may sit on a different staff line from the touched
                        // one, so its staff is searched for in staffViews.
                        Iterator<UIMusicStaff> staffIterator = currentSelection.staffViews.iterator();
                        while (true) {
                            if (!staffIterator.hasNext()) {
                                break;
                            }
                            UIMusicStaff currentStaff = (UIMusicStaff) staffIterator.next();
                            if (currentStaff.getNoteStops() != null && currentStaff.getNoteStops().contains(currentSelection.pendingNote)) {
                                staff2 = currentStaff;
                                break;
                            }
                        }

                        // Here focusNoteX is the pending chord's x and renderX is the new chord's
                        // x. After the branch below, renderX is always the start chord's x and
                        // focusNoteX the end chord's x, with staff2 holding the start and staff
                        // the end.
                        float focusNoteX = staff2.getNoteX(currentSelection.pendingNote);
                        float renderX = staff.getNoteX(currentSelection.focusNote);
                        Staff findStaffOf = currentSelection.song.staffOf(currentSelection.pendingNote);
                        // The order is taken from each chord's index in its voice's note list
                        // within the staff found by staffOf. For example, pending at 5 and focus
                        // at 2 triggers the swap.
                        int staffIndex = findStaffOf.notesFrom(0, currentSelection.pendingNote.voice).indexOf(currentSelection.pendingNote);
                        NoteChord noteChord2 = currentSelection.focusNote;
                        // keep the earlier chord as the pending one
                        if (staffIndex > findStaffOf.notesFrom(0, noteChord2.voice).indexOf(noteChord2)) {
                            // The chords and staffs are swapped but the x values are not, because
                            // they already match the new order.
                            noteChord2 = currentSelection.pendingNote;
                            currentSelection.pendingNote = currentSelection.focusNote;
                            currentSelection.focusNote = noteChord2;
                            UIMusicStaff swapStaff = staff2;
                            staff2 = staff;
                            staff = swapStaff;
                        } else {
                            // No chord swap is needed, so only the x values are swapped to match
                            // the start and end roles.
                            float swapX = focusNoteX;
                            focusNoteX = renderX;
                            renderX = swapX;
                        }

                        // A whole-note end chord widens the range by half of staffSize × 2.5 ×
                        // screenDensity. With staffSize 8 and density 2, that adds 20 px.
                        if (currentSelection.focusNote.duration == NoteType.WHOLE) {
                            TextMetrics.getInstance();
                            focusNoteX += currentSelection.song.layout.staffSize * 2.5f * AppSettings.screenDensity / 2.0f;
                        }

                        // Places the range panels from the start x on staff2 to the end x on
                        // staff.
                        selectionActivity.positionKeySignaturePanels((int) renderX, (int) focusNoteX, staff2, staff);
                    }

                    NoteChord noteChord3 = activity2.currentSelection.pendingNote;
                    if (noteChord3 != null) {
                        // While choosingSection is set, no keyboard highlight is drawn for the pending
                        // chord.
                        if (activity2.choosingSection) {
                            activity2.clearKeyHighlights();
                        } else {
                            // Every key lit by the previous tap is reset to its plain white or
                            // black image, chosen by its index in keyViews. Its bars and labels
                            // are removed.
                            ArrayList<ImageView> highlights = activity2.highlightViews;
                            activity2.canvasLayer.removeAllViews();
                            activity2.canvasLayer.removeAllViews();
                            activity2.activeKeyViews.clear();
                            activity2.labelViews.clear();

                            for (int i = 0; i < highlights.size(); i++) {
                                Object imageView = highlights.get(i);
                                boolean whiteKey = SongDetailActivity.isWhiteKey(keys.indexOf(imageView));
                                ImageView imageView2 = ((ImageView) imageView);
                                int resId = R.drawable.b1_ipad;
                                if (whiteKey) {
                                    resId = R.drawable.w1_ipad;
                                }
                                imageView2.setImageResource(resId);
                            }

                            // Emptied so that only keys lit for this chord are recorded below.
                            highlights.clear();

                            // A rest lights no keys but still updates the section button below.
                            if (!noteChord3.isRest()) {
                                activity2.canvasLayer.setVisibility(View.VISIBLE);
                                boolean fClef = noteChord3.clef == Clef.F;
                                List<Integer> midiPitches = NotationUtil.midiPitches(noteChord3.measure, noteChord3);
                                if (!midiPitches.isEmpty()) {
                                    Measure measure = noteChord3.measure;
                                    List<String> noteNames;

                                    if (noteChord3.isRest()) {
                                        noteNames = Collections.emptyList();

                                    } else {
                                        // Each chord's position in its measure is needed to look
                                        // back at earlier chords for accidentals. A chord not
                                        // found in its measure gets no names.
                                        int index = measure.notes.indexOf(noteChord3);

                                        if (index == -1) {
                                            noteNames = Collections.emptyList();

                                        } else {
                                            // One name per note, in the chord's note order. The
                                            // loop below pairs each MIDI pitch with the name at
                                            // the same position.
                                            List<String> arrayList = new ArrayList<>();
                                            Iterator it = noteChord3.notes.iterator();
                                            while (it.hasNext()) {
                                                Note note = (Note) it.next();
                                                if (note.accidental == Accidental.NONE) {
                                                    // an earlier accidental on the same step in this measure still applies
                                                    boolean isIncluded = false;

                                                    // Earlier chords are walked from nearest to first.
                                                    // The nearest note on the same pitch with an
                                                    // accidental supplies the name, accidental included.
                                                    for (int j = index - 1; j >= 0; j--) {
                                                        Iterator aIt = ((NoteChord) measure.notes.get(j)).notes.iterator();
                                                        while (aIt.hasNext()) {
                                                            Note kNote = (Note) aIt.next();
                                                            if (kNote.pitch == note.pitch && kNote.accidental != Accidental.NONE) {
                                                                arrayList.add(kNote.displayName(noteChord3.clef));
                                                                isIncluded = true;
                                                                break;
                                                            }
                                                        }

                                                        if (isIncluded) {
                                                            break;
                                                        }
                                                    }

                                                    if (!isIncluded) {
                                                        // pitch % 7 is the note's step. If the key signature
                                                        // alters that step, the key's flat or sharp is
                                                        // added. A one-character name takes the sign
                                                        // directly ("B" becomes "B♭"), and a longer name
                                                        // gets it after a space.
                                                        if (NotationUtil.keyAccidentalSteps(measure.keySignature).contains(note.pitch % 7)) {
                                                            String s2 = note.displayName(noteChord3.clef);
                                                            Accidental accidental = NotationUtil.keyAccidental(measure.keySignature);

                                                            if (accidental == Accidental.FLAT) {
                                                                s2 = AssetHelper.builderOf(s2).append(s2.length() == 1 ? "♭" : " ♭").toString();
                                                            } else if (accidental == Accidental.SHARP) {
                                                                s2 = AssetHelper.builderOf(s2).append(s2.length() == 1 ? "♯" : " ♯").toString();
                                                            }

                                                            arrayList.add(s2);
                                                            // Skips the plain-name add below, since the
                                                            // key-altered name was already added.
                                                            continue;
                                                        }

                                                        arrayList.add(note.displayName(noteChord3.clef));
                                                    }
                                                } else {
                                                    // A note with its own accidental is named as
                                                    // written.
                                                    arrayList.add(note.displayName(noteChord3.clef));
                                                }
                                            }
                                            noteNames = arrayList;
                                        }
                                    }

                                    for (int i = 0; i < midiPitches.size(); i++) {
                                        Integer midi = midiPitches.get(i);
                                        String noteName = noteNames.get(i);

                                        // The value from getKeyPosition is used as the colour of
                                        // both the bar and the label for this key.
                                        int color = activity2.getKeyPosition(midi, fClef);
                                        RelativeLayout.LayoutParams globalParams;

                                        int computeNoteLimit = activity2.computeNoteLimit(activity2.currentClef, activity2.scrollOffset);
                                        // Only pitches inside the keyboard shown now are drawn:
                                        // from computeNoteLimit up to, but not including,
                                        // computeNoteLimit + staffKeyOffset. With 48 and 24, that
                                        // is 48 to 71, so pitch 72 is skipped.
                                        if (midi < computeNoteLimit || midi >= computeNoteLimit + activity2.staffKeyOffset) {
                                            continue;
                                        }

                                        ImageView pkView = ((ImageView) keys.get(midi - computeNoteLimit));
                                        if (pkView != null) {
                                            // The final true asks getKeyDrawable for the
                                            // highlighted image. The view is then recorded in
                                            // highlights so the next tap can reset it.
                                            pkView.setImageResource(SongDetailActivity.getKeyDrawable(midi, SongDetailActivity.isWhiteKey(midi), fClef, true));

                                            highlights.add(pkView);

                                            RelativeLayout.LayoutParams layParams = (RelativeLayout.LayoutParams) pkView.getLayoutParams();
                                            int leftMargin = layParams.leftMargin;

                                            int sizePxWidth = layParams.width;
                                            // The bar is as wide as the key, 20 dp tall and at the
                                            // same left margin. Rule 12 (ALIGN_PARENT_BOTTOM) pins
                                            // it to the bottom of canvasLayer.
                                            int sizePxHeight = (int) (20.0f * SongDetailActivity.density);

                                            View keyView = new View(activity2);
                                            globalParams = new RelativeLayout.LayoutParams(sizePxWidth, sizePxHeight);
                                            globalParams.leftMargin = leftMargin;
                                            globalParams.addRule(12);
                                            GradientDrawable shape = new GradientDrawable();
                                            shape.setCornerRadius(15.0f);
                                            shape.setColor(color);
                                            keyView.setBackground(shape);
                                            activity2.canvasLayer.addView(keyView, globalParams);

                                            // The bar is added hidden and kept in activeKeyViews,
                                            // so other code can show it.
                                            keyView.setVisibility(View.GONE);
                                            activity2.activeKeyViews.add(keyView);

                                            if (noteName != null) {
                                                sizePxWidth = (int) (60.0f * SongDetailActivity.density);
                                                // The 60 dp label is centred over the key. With
                                                // leftMargin 100, key width 40 and density 2, the
                                                // label is 120 px wide at margin 100 + 20 - 60 = 60.
                                                int noteLabelLeftMargin = leftMargin + ((layParams.width / 2) - (sizePxWidth / 2));

                                                TextView noteLabel = new TextView(activity2);
                                                globalParams = new RelativeLayout.LayoutParams(sizePxWidth, (int) (20.0f * SongDetailActivity.density));
                                                globalParams.leftMargin = noteLabelLeftMargin;
                                                globalParams.topMargin = (int) (10.0f * SongDetailActivity.density);
                                                // Rule 10 (ALIGN_PARENT_TOP) with a 10 dp top margin
                                                // puts the label near the top of canvasLayer. Its
                                                // text is 13 in unit 1 (dp).
                                                globalParams.addRule(10);
                                                noteLabel.setText(noteName);
                                                noteLabel.setTextColor(color);
                                                noteLabel.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                                                noteLabel.setTextSize(1, 13.0f);
                                                activity2.canvasLayer.addView(noteLabel, globalParams);

                                                activity2.labelViews.add(noteLabel);
                                            }

                                        }
                                    }
                                }
                            }
                        }

                        // With only a start chord, choosing a section is offered. With both ends
                        // set, section options show and choosingSection is cleared.
                        if (activity2.currentSelection.focusNote == null) {
                            activity2.chooseSectionButton.setVisibility(View.VISIBLE);
                            activity2.chooseSectionHelpButton.setVisibility(View.VISIBLE);
                            activity2.chooseSectionButton.setImageResource(R.drawable.icon_choose_section);

                        } else {
                            activity2.chooseSectionHelpButton.setVisibility(View.GONE);
                            activity2.chooseSectionButton.setBackgroundResource(0);
                            activity2.chooseSectionButton.setImageResource(R.drawable.icon_section_options);
                            // Cleared once both ends are set, so the next touch starts a fresh
                            // selection instead of moving the range end.
                            activity2.choosingSection = false;

                        }
                    } else {
                        // No pending chord remains after a touch before the first chord, so the
                        // keyboard is cleared.
                        activity2.clearKeyHighlights();
                    }

                    // Cleared after every lift on the current track.
                    activity2.songPlayer = null;

                    return true;
                }

            }
        }
        // Every event, guarded or not, is consumed.
        return true;
    }
}
