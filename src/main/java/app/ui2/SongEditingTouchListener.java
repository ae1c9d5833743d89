/*
 * Routes touches on the song editing screen to one of five handlers, picked by the mode given at
 * construction: the up and down step pair, the layer pair, the grace note type label, the main
 * keyboard with its control grid, and the chord symbol panel. Each handler maps the touch point to
 * a key using fixed row heights in dp, scaled by SongEditingActivity.density, and key slot widths
 * taken from the activity. On ACTION_DOWN the touched keys are lit and added to
 * activity.selectedViews, and on ACTION_UP clearSelection is called. The keyboard queues entries
 * in activity.pendingEdits on the down event and applies them all on the up event, and onTouch
 * returns true on every path, so the view keeps the whole gesture.
 */
package app.ui2;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.TextView;

import app.midi.AppSettings;
import com.sc.pianosight.model.music.Accidental;
import app.notation.Harmony;
import app.notation.Note;
import app.notation.NoteChord;
import app.util.AssetHelper;
import com.sc.pianosight.SongEditingActivity;
import com.sc.pianosightfree.R;

import java.util.ArrayList;

public final class SongEditingTouchListener implements View.OnTouchListener {
    public final int mode;

    public final SongEditingActivity activity;

    public SongEditingTouchListener(final SongEditingActivity activity, final int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final boolean onTouch(final View v, final MotionEvent ev) {
        final SongEditingActivity activity = this.activity;

        switch (mode) {
            case 0:
                if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                    // Up is the first label and Down the second: the selected notes move a step.
                    final ViewGroup upDown = (ViewGroup) v;
                    // A touch left of the first child's right edge picks child 0, and anything
                    // else picks child 1; for example, with the first label ending at x 80, x 79
                    // picks Up and x 80 picks Down.
                    final TextView label = (TextView) upDown.getChildAt(ev.getX() < upDown.getChildAt(0).getRight() ? 0 : 1);
                    label.setBackgroundColor(activity.dimColor);
                    activity.selectedViews.add(label);
                    // Up moves by +1 and Down by -1.
                    activity.moveNotes(label == upDown.getChildAt(0) ? 1 : -1);
                } else if (ev.getAction() == MotionEvent.ACTION_UP) {
                    activity.clearSelection();
                }
                break;
            case 1:
                if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                    final int normalColor = activity.neutralColor;
                    final int highlightColor = activity.highlightColor;
                    final PointF point = new PointF(ev.getX(), ev.getY());
                    // The split between the two layer labels is 42 dp, which is 84 px at density
                    // 2; this mode only repaints the two labels and ignores the up event.
                    if (point.x < 42 * SongEditingActivity.density) {
                        activity.layer1Label.setBackgroundColor(highlightColor);
                        activity.layer2Label.setBackgroundColor(normalColor);
                    } else {
                        activity.layer1Label.setBackgroundColor(normalColor);
                        activity.layer2Label.setBackgroundColor(highlightColor);
                    }
                }
                break;
            case 2:
                if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                    // The grace type turns: none, acciaccatura, appoggiatura, and the label shows it.
                    activity.graceNoteType.setBackgroundColor(activity.highlightColor);
                    // Cycles 1, 2, 3, 1: from 3, 3 % 3 is 0 and adding 1 gives 1, and a starting
                    // value of 0 also lands on 1.
                    activity.layoutMode = activity.layoutMode % 3 + 1;
                    // Split staff mode redraws with refreshGraceNoteLabel and other modes with
                    // applyGraceNoteLabel; the same choice is made after octave paging below.
                    if (activity.splitStaffMode) {
                        activity.refreshGraceNoteLabel();
                    } else {
                        activity.applyGraceNoteLabel();
                    }
                } else if (ev.getAction() == MotionEvent.ACTION_UP) {
                    activity.graceNoteType.setBackgroundColor(activity.neutralColor);
                }
                break;
            case 3:
                if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                    final PointF point = new PointF(ev.getX(), ev.getY());
                    final int highlightColor = activity.dimColor;
                    // keyNoteViews must hold at least 18 views in the two-staff layouts, where the
                    // top row uses indices 9 to 17, and at least 11 views otherwise.
                    final TextView tvPrev = (TextView)activity.keyNoteViews.get(0);
                    final TextView tvNext = (TextView)activity.keyNoteViews.get(activity.dualStaffMode ||
                            activity.splitStaffMode ? 9 : 1);

                    // The two paging keys are checked before any note key. With two staves they
                    // sit in the first key column, with next on the top row (below 63 dp) and prev
                    // on the second row (below 122 dp). With one staff they are the first two keys
                    // of the top row, prev and then next.
                    boolean notePagePrev = false;
                    boolean notePageNext = false;
                    if (activity.dualStaffMode || activity.splitStaffMode) {
                        if (point.x <= activity.keyLeft + activity.keyWidth + activity.keyGap) {
                            if (point.y < 63 * SongEditingActivity.density) {
                                notePageNext = true;
                            } else if (point.y < 122 * SongEditingActivity.density) {
                                notePagePrev = true;
                            }
                        }
                    } else {
                        if (point.y < 63 * SongEditingActivity.density) {
                            if (point.x < activity.keyLeft + activity.keyWidth + activity.keyGap) {
                                notePagePrev = true;
                            } else if (point.x < activity.keyLeft + 2 * (activity.keyWidth +
                                    activity.keyGap)) {
                                notePageNext = true;
                            }
                        }
                    }

                    if (activity.dualStaffMode || activity.splitStaffMode) {
                        if (notePagePrev) {
                            // In the two-staff layouts paging flips an octave flag: prev, on the
                            // lower row, toggles trebleOctaveUp, and next, on the top row, toggles
                            // bassOctaveUp.
                            activity.trebleOctaveUp = !activity.trebleOctaveUp;
                            tvPrev.setBackgroundColor(highlightColor);
                            activity.selectedViews.add(tvPrev);
                        } else if (notePageNext) {
                            activity.bassOctaveUp = !activity.bassOctaveUp;
                            tvNext.setBackgroundColor(highlightColor);
                            activity.selectedViews.add(tvNext);
                        }
                    } else {
                        if (notePagePrev) {
                            // octavePage stays within 0 to 3; prev at 0 and next at 3 leave it
                            // unchanged but still light the key.
                            activity.octavePage = activity.octavePage > 0 ? activity.octavePage - 1 : 0;
                            tvPrev.setBackgroundColor(highlightColor);
                            activity.selectedViews.add(tvPrev);
                        } else if (notePageNext) {
                            activity.octavePage = activity.octavePage < 3 ? activity.octavePage + 1 : 3;
                            tvNext.setBackgroundColor(highlightColor);
                            activity.selectedViews.add(tvNext);
                        }
                    }

                    if (notePagePrev || notePageNext) {
                        if (activity.splitStaffMode) {
                            activity.refreshGraceNoteLabel();
                        } else {
                            activity.applyGraceNoteLabel();
                        }
                    } else {
                        final int normalColor = activity.neutralColor;
                        // A key slot is one key plus one gap wide, and the key index is the whole
                        // number of slots between keyLeft and the touch.
                        final int noteRestWidth = activity.keyWidth + activity.keyGap;

                        int touchNote = -1;
                        if (activity.dualStaffMode || activity.splitStaffMode) {
                            if (point.y < 63 * SongEditingActivity.density) {
                                // Top row keys are numbered 9 to 17, and because the paging check
                                // takes the first column, this path starts at 10. For example,
                                // keyLeft 10, slot 50 and x 135 give (125 / 50) = 2, numbered 11.
                                touchNote = (int) ((point.x - activity.keyLeft) / noteRestWidth);
                                touchNote = touchNote < 0 ? 0 : touchNote;
                                touchNote += 9;
                                touchNote = touchNote > 17 ? 17 : touchNote;
                            } else if (point.y < 122 * SongEditingActivity.density) {
                                // Second row keys are 0 to 8, reached here from 1 because column 0
                                // pages; touches at or below 122 dp leave -1 and go to the control
                                // grid.
                                touchNote = (int) ((point.x - activity.keyLeft) / noteRestWidth);
                                touchNote = touchNote < 0 ? 0 : touchNote;
                                touchNote = touchNote > 8 ? 8 : touchNote;
                            }
                        } else {
                            if (point.y < 63 * SongEditingActivity.density) {
                                // With one staff only the top row holds keys, 0 to 10, and keys 0
                                // and 1 page, so notes start at 2; lower touches leave -1 and go
                                // to the control grid.
                                touchNote = (int) ((point.x - activity.keyLeft) / noteRestWidth);
                                touchNote = touchNote < 0 ? 0 : touchNote;
                                touchNote = touchNote > 10 ? 10 : touchNote;
                            }
                        }

                        View touchedTab = null;
                        if (touchNote != -1) {
                            int pitch = activity.keyPitch(touchNote);
                            // keyPitch gives -1 for a key with no pitch; pitch 50 is queued only
                            // while notationMode is 1, the value tab 0 sets when Shift goes off.
                            if (pitch != -1 && (pitch != 50 || activity.notationMode == 1)) {
                                activity.pendingEdits.add(activity.newEntry(pitch));
                            }
                            // The key is lit even when nothing was queued.
                            touchedTab = (TextView)activity.keyNoteViews.get(touchNote);
                        }

                        if (touchNote == -1) {
                            final float lblNoteWidth = activity.controlWidth + activity.keyGap;
                            // The control grid has ten columns per row, capped at 9, and touches
                            // at or below the top of controlViews[10] use the second row, 10 to
                            // 19. For example, controlLeft 0, slot 40 and x 130 on the second row
                            // give 3 + 10 = tab 13.
                            int tab = (int) ((point.x - activity.controlLeft) / lblNoteWidth);
                            tab = tab > 9 ? 9 : tab;
                            if (point.y >= ((AbsoluteLayout.LayoutParams)((View) activity.controlViews.get(10)).
                                    getLayoutParams()).y) {
                                tab += 10;
                                tab = tab > 19 ? 19 : tab;
                            }
                            switch (tab) {
                                case 0:
                                    activity.firstLabelSelected = !activity.firstLabelSelected;
                                    activity.shiftLabel.setBackgroundColor(activity.firstLabelSelected ?
                                            activity.highlightColor : normalColor);
                                    if (activity.firstLabelSelected) {
                                        // Turning Shift on puts the replace label out, so this key
                                        // never leaves both lit.
                                        activity.replaceLabel.setBackgroundColor(normalColor);
                                    }
                                    // With Shift a note key adds its note to the selected chord.
                                    activity.notationMode = activity.firstLabelSelected ? 2 : 1;
                                    break;
                                case 1: case 2: case 3: case 4: case 5: case 6: case 7:
                                    // The durations, 64th to whole: the one chosen stays lit.
                                    for (int i = 1; i < 8; i++) {
                                        ((View) activity.controlViews.get(i)).setBackgroundColor(i == tab ?
                                                activity.highlightColor : normalColor);
                                    }
                                    break;
                                case 8: case 9: case 10:
                                    // Dot, triplet and replace hold for the next note.
                                    activity.toggleLabel((TextView) activity.controlViews.get(tab));
                                    break;
                                case 11:
                                    // Copying replaces whatever was copied before with the current
                                    // selection.
                                    activity.copiedChords.clear();
                                    activity.copiedChords.addAll(activity.selectedChords);
                                    break;
                                case 12:
                                    activity.pasteChords();
                                    break;
                                case 17:
                                    // Slur: the selected chords are slurred to the chord before each, or no longer.
                                    activity.keepState();
                                    for (final Object chord : activity.selectedChords) {
                                        ((NoteChord) chord).sloped = !((NoteChord) chord).sloped;
                                    }
                                    activity.songChanged();
                                    break;
                                case 18:
                                    // Chord: the chord symbol panel, for the last selected chord.
                                    if (!activity.selectedChords.isEmpty()) {
                                        // When the chord already has a symbol, the panel's edits
                                        // change that same object; when it has none, chordInput
                                        // stays null until a letter key creates one.
                                        activity.chordInput = ((NoteChord) AssetHelper.fromEnd(activity.selectedChords, 1)).chordSymbol;
                                        activity.refreshChordLetters();
                                        activity.controlView.setVisibility(View.GONE);
                                        activity.chordView.setVisibility(View.VISIBLE);
                                    }
                                    break;
                                case 19:
                                    activity.deleteSelection();
                                    break;
                                default:
                                    // Sharp, flat, natural hold for the next note, one at a time; None puts them out.
                                    for (int i = 13; i < 16; i++) {
                                        // The other lit accidentals go out first, and tapping the
                                        // lit one again puts it out through the toggle; tab 16
                                        // only clears.
                                        if (i != tab && activity.isHighlighted((View) activity.controlViews.get(i))) {
                                            activity.toggleLabel((TextView) activity.controlViews.get(i));
                                        }
                                    }
                                    if (tab != 16) {
                                        activity.toggleLabel((TextView) activity.controlViews.get(tab));
                                    }
                            }
                        } else if (touchedTab != null) {
                            touchedTab.setBackgroundColor(highlightColor);
                            activity.selectedViews.add(touchedTab);
                        }
                    }
                }
                if (ev.getAction() == MotionEvent.ACTION_UP) {
                    activity.clearSelection();
                    // Replace counts as lit when the keys were pressed, before the labels go out.
                    final boolean replace = activity.isHighlighted(activity.replaceLabel);

                    // Held labels in highlightedTabs go out only when this press queued something,
                    // so a press on a control key or a paging key keeps them lit.
                    if (activity.pendingEdits.size() > 0) {
                        for (final Object tv : activity.highlightedTabs) {
                            ((TextView)tv).setBackgroundColor(activity.neutralColor);
                        }
                        activity.highlightedTabs.clear();
                    }

                    final ArrayList<Note> extraNotes = new ArrayList<>();
                    final ArrayList<NoteChord> firstNoteChordList = new ArrayList<>();
                    final ArrayList<Note> firstNoteList = new ArrayList<>();
                    // Each entry is a NoteChord or a bare Note. A Note joins the latest non-rest
                    // chord queued before it in the same press, or goes to extraNotes when there
                    // is none; a chord contributes its last note for playback. For example, [chord
                    // C, note E] puts E into C and plays the last note of C and then E.
                    for (final Object obj : activity.pendingEdits) {
                        Note note;
                        NoteChord noteChord = null;
                        if (obj instanceof Note) {
                            note = (Note)obj;

                            boolean hasIncompleteChord = false;
                            if (!firstNoteChordList.isEmpty()) {
                                for (int i = firstNoteChordList.size() - 1; i >= 0; i--) {
                                    if (!firstNoteChordList.get(i).isRest()) {
                                        noteChord = firstNoteChordList.get(i);
                                        hasIncompleteChord = true;
                                        break;
                                    }
                                }
                            }
                            if (hasIncompleteChord) {
                                noteChord.notes.add(note);
                            } else {
                                extraNotes.add(note);
                            }
                        } else {
                            noteChord = (NoteChord)obj;
                            note = (Note)AssetHelper.fromEnd(noteChord.notes, 1);
                            firstNoteChordList.add(noteChord);
                        }
                        firstNoteList.add(note);
                    }

                    if (extraNotes.size() > 0) {
                        activity.addTones(extraNotes);
                    }
                    if (firstNoteChordList.size() > 0) {
                        // The first chord's grace flag decides for the whole batch: the chords go
                        // either to addGraceChords or to insertChords with the replace flag read
                        // above.
                        if (firstNoteChordList.get(0).grace) {
                            activity.addGraceChords(firstNoteChordList);
                        } else {
                            activity.insertChords(firstNoteChordList, replace);
                        }
                    }
                    if (firstNoteList.size() > 0) {
                        // Any queued entry marks the song unsaved, enables the save button and
                        // plays the collected notes.
                        activity.hasUnsavedChanges = true;
                        activity.saveButton.setEnabled(true);
                        SongEditingActivity.setButtonState(AppSettings.appContext, activity.hasUnsavedChanges,
                                activity.saveButton, R.drawable.save);
                        activity.playNotes(firstNoteList);
                    }
                    if (activity.pendingEdits.size() > 0) {
                        activity.songChanged();
                    }
                    // The queue is cleared after every up event, so the next press starts empty.
                    activity.pendingEdits.clear();
                }
                break;
            default:
                if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                    final PointF point = new PointF(ev.getX(), ev.getY());

                    int touchTab = -1;
                    View touchedTab = null;
                    // Chord panel rows by height in dp: below 36 are the letters (wide keys, tabs
                    // 0 to 10), below 70 the qualities (11 to 19), below 104 the extensions (20 to
                    // 28), and the rest are actions (29 to 36). For example, column 4 on the
                    // second row gives 4 + 11 = 15.
                    final float textWidth = activity.wideKeyWidth + activity.keyGap;
                    final float chordWidth = activity.narrowKeyWidth + activity.keyGap;
                    if (point.y < 36 * SongEditingActivity.density) {
                        // Each row's column index is capped at its last key, and the remainder
                        // field is subtracted as the row's left offset.
                        touchTab = (int) ((point.x - activity.wideKeyRemainder) / textWidth);
                        touchTab = touchTab > 10 ? 10 : touchTab;
                        touchedTab = (TextView)activity.letterViews.get(touchTab);
                    } else if (point.y < 70 * SongEditingActivity.density) {
                        touchTab = (int) ((point.x - activity.narrowKeyRemainder) / chordWidth);
                        touchTab = touchTab > 8 ? 8 : touchTab;
                        touchedTab = (TextView)activity.qualityViews.get(touchTab);
                        touchTab += 11;
                    } else if (point.y < 104 * SongEditingActivity.density) {
                        touchTab = (int) ((point.x - activity.narrowKeyRemainder) / chordWidth);
                        touchTab = touchTab > 8 ? 8 : touchTab;
                        touchedTab = (TextView)activity.extensionViews.get(touchTab);
                        touchTab += 20;
                    } else {
                        touchTab = (int) ((point.x - activity.narrowKeyRemainder) / chordWidth);
                        touchTab = touchTab > 7 ? 7 : touchTab;
                        touchedTab = (TextView)activity.actionViews.get(touchTab);
                        touchTab += 29;
                    }

                    if (touchedTab != null) {
                        touchedTab.setBackgroundColor(activity.dimColor);
                        activity.selectedViews.add(touchedTab);
                    }
                    // The chord symbol changes in place below, except with the accidentals, the
                    // bass-note mode and the way back: the song is kept for Undo before it does.
                    if (touchTab < 7 || touchTab > 10 && touchTab != 29) {
                        activity.keepState();
                    }

                    // Tabs 7, 8 and 9 set the accidental that later letters use, and tab 10 flips
                    // between setting the root and setting the bass.
                    if (touchTab == 7) {
                        activity.selectedAccidental = Accidental.SHARP;
                        activity.refreshChordLetters();
                    } else if (touchTab == 8) {
                        activity.selectedAccidental = Accidental.FLAT;
                        activity.refreshChordLetters();
                    } else if (touchTab == 9) {
                        activity.selectedAccidental = Accidental.NONE;
                        activity.refreshChordLetters();
                    } else if (touchTab == 10) {
                        activity.slashMode = !activity.slashMode;
                        activity.refreshChordLetters();
                    }

                    for (int i = 0; i < 7; i++) {
                        if (touchTab == i) {
                            // In slash mode a letter sets the bass only on an existing chord
                            // symbol; otherwise it sets the root and creates the Harmony if there
                            // is none.
                            if (activity.slashMode) {
                                if (activity.chordInput != null) {
                                    activity.chordInput.bassStep = Harmony.STEP_NAMES[i];
                                    activity.chordInput.bassAlter = activity.selectedAccidental;
                                }
                            } else {
                                if (activity.chordInput == null) {
                                    activity.chordInput = new Harmony();
                                }
                                activity.chordInput.rootStep = Harmony.STEP_NAMES[i];
                                activity.chordInput.rootAlter = activity.selectedAccidental;
                            }
                        }
                    }

                    // Quality and extension keys map to KIND_ORDER in order: 11 to 28 give entries
                    // 0 to 17 and 30 to 35 give entries 18 to 23, so the array needs 24 entries.
                    // With no chord symbol these keys do nothing.
                    if (activity.chordInput != null) {
                        for (int i = 11; i < 29; i++) {
                            if (touchTab == i) {
                                activity.chordInput.kind = Harmony.KIND_ORDER[i - 11];
                            }
                        }
                        for (int i = 30; i < 36; i++) {
                            if (touchTab == i) {
                                activity.chordInput.kind = Harmony.KIND_ORDER[i - 12];
                            }
                        }
                    }

                    // Tab 29 returns to the control panel, and tab 36 drops the chord symbol.
                    if (touchTab == 29) {
                        activity.controlPanel.setVisibility(View.VISIBLE);
                        activity.controlView.setVisibility(View.VISIBLE);
                        activity.chordView.setVisibility(View.GONE);
                    } else if (touchTab == 36) {
                        activity.chordInput = null;
                    }

                    // Runs after every down event in this mode, even when only the accidental or
                    // slash mode changed.
                    activity.setChordSymbol();
                } else if (ev.getAction() == MotionEvent.ACTION_UP) {
                    activity.clearSelection();
                }
                break;
        }
        return true;
    }
}
