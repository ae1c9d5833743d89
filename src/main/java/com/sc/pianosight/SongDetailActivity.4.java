package com.sc.pianosight;

import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import com.sc.pianosight.render.helper.SongPlayer64;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import notation.Key;
import notation.Note;
import app.notation.NoteChord;
import app.notation.OctaveSign;
import notation.PitchUtils;
import notation.Song;
import app.midi.AppSettings;
import sound.SoundBank;
import app.ui2.BaseActivity;

/**
 * Song screen with an on-screen keyboard. Key presses are scored against the player's expected
 * notes, either in free-time or in timed practice.
 */
public class SongDetailActivity extends BaseActivity {
    public boolean keyPressed;
    public int keyWidth;
    public int keyHeight;
    public int blackKeyWidth;
    public int blackKeyHeight;
    public int keyboardHeight;
    public int rightHandLowestNote;
    public int leftHandHighestNote;
    public Song previousSong;
    public Song nextSong;
    public int selectedTrack;
    public int tempo;
    public int transpose;
    public Song song;
    public boolean isLoaded;
    public RelativeLayout keyboardLayout;
    public SongPlayer64 player;
    public SoundBank soundBank;
    public LinearLayout topBar;
    public LinearLayout bottomBar;
    public RadioButton rightHandRadio;
    public ImageButton leftArrowButton;
    public ImageButton pianoAltButton;
    public RadioButton leftHandRadio;
    public Button practiceButton;
    public MediaController videoController;
    public RelativeLayout controlsLayout;
    public int songLength;
    public RadioButton bothHandsRadio;
    public Button playButton;
    public RelativeLayout overlayLayout;
    public final ArrayList pressedKeys = new ArrayList<>();
    public final ArrayList keyLabels = new ArrayList<>();
    public int scrollOffset = 0;
    /**
     * Note of the first key in keyViews; a key's note is baseNote plus its index there.
     */
    public int baseNote = 24;
    public boolean countInOn;
    /**
     * 1 selects free-time practice in onPianoKeyPressed; any other value uses timed matching.
     */
    public int practiceMode;
    /**
     * 2 colours keys by the split at leftHandHighestNote and rightHandLowestNote; other values ask
     * highlightInRed().
     */
    public int handColorMode;
    /**
     * Read only in free-time practice.
     */
    public boolean chordByAnyNote;
    public boolean ignoreOctave;
    public int noteCount;
    /**
     * Set when free-time practice runs out of events.
     */
    public boolean practiceFinished;
    public final ArrayList keyViews;
    public final ArrayList keyLabelViews;
    public boolean autoPlayActive;
    public boolean scoringEnabled;
    /**
     * Counts every press once a player exists, whether or not scoring is on.
     */
    public int keyPressCount;
    /**
     * Counts only scored presses judged correct.
     */
    public int correctPressCount;

    /**
     * Handles a press of an on-screen piano key: plays it, checks it against the
     * notes the song expects and paints the key as correct or incorrect.
     */
    public final void onPianoKeyPressed(ImageView view, boolean playSound) {
        // With no player the press is ignored entirely, keyPressCount included.
        if (this.player != null) {
            int keyIndex = keyViews.indexOf(view);
            keyPressed = true;
            keyPressCount++;
            // Keys are numbered from baseNote: with the initial 24, index 0 is note 24 and index
            // 15 is 39.
            int note = baseNote + keyIndex;
            if (playSound) {
                this.player.playNote(note);
            }
            // Without scoring a press only plays. The key image is left as it is and
            // correctPressCount does not move.
            if (scoringEnabled) {
                if (practiceMode == 1) {
                    // Free-time practice: the song waits until every expected note is hit.
                    SongPlayer64 player = this.player;
                    // Settings and callbacks here go through player.activity rather than this.
                    Song playerSong = player.song;
                    SongDetailActivity activity = player.activity;
                    ArrayList upperNotes = player.pendingUpperNotes;
                    int size = upperNotes.size();
                    int index = 0;
                    int matchedNote;
                    while (true) {
                        if (index >= size) {
                            // -1 marks no match. After a break, matchedNote holds the pending
                            // value that matched.
                            matchedNote = -1;
                            break;
                        }
                        Object o = upperNotes.get(index);
                        index++;
                        matchedNote = (Integer) o;
                        // ignoreOctave compares pitch classes, so 60 matches 48 or 72. The upper
                        // list is searched first, so a note pending on both staves counts for the
                        // upper one.
                        if (activity.ignoreOctave ? matchedNote % 12 == note % 12 : matchedNote == note) {
                            player.hitUpperStaff = true;
                            break;
                        }
                    }
                    // The lower list is searched only when the upper one had no match.
                    if (matchedNote == -1) {
                        ArrayList lowerNotes = player.pendingLowerNotes;
                        int lowerSize = lowerNotes.size();
                        int lowerIndex = 0;
                        while (lowerIndex < lowerSize) {
                            Object o = lowerNotes.get(lowerIndex);
                            lowerIndex++;
                            int value = (Integer) o;
                            if (activity.ignoreOctave ? value % 12 == note % 12 : value == note) {
                                player.hitUpperStaff = false;
                                matchedNote = value;
                                break;
                            }
                        }
                    }
                    boolean hit = matchedNote != -1;
                    // On a miss, hitUpperStaff keeps its value from an earlier press. The
                    // colouring below reads it only when the press was correct.
                    player.lastHitCorrect = hit;
                    if (hit) {
                        // With chordByAnyNote, one right note clears that staff's whole pending
                        // chord. Otherwise only the matched note is cleared and the rest stay
                        // pending.
                        if (activity.chordByAnyNote) {
                            if (player.hitUpperStaff) {
                                ArrayList pending = player.pendingUpperNotes;
                                int pendingSize = pending.size();
                                int i = 0;
                                while (i < pendingSize) {
                                    Object o = pending.get(i);
                                    i++;
                                    activity.clearKeyHighlight((Integer) o);
                                }
                                player.pendingUpperNotes.clear();
                            } else {
                                ArrayList pending = player.pendingLowerNotes;
                                int pendingSize = pending.size();
                                int i = 0;
                                while (i < pendingSize) {
                                    Object o = pending.get(i);
                                    i++;
                                    activity.clearKeyHighlight((Integer) o);
                                }
                                player.pendingLowerNotes.clear();
                            }
                        } else {
                            // matchedNote is the pending value, not the pressed note. With
                            // ignoreOctave, pressing 72 against a pending 60 clears and removes
                            // 60.
                            activity.clearKeyHighlight(matchedNote);
                            if (player.hitUpperStaff) {
                                int position = player.pendingUpperNotes.indexOf(matchedNote);
                                // position is an int, so this calls remove(int) and drops by
                                // index, while indexOf boxes matchedNote and compares by equals.
                                // Passing matchedNote directly would also resolve to remove(int)
                                // and treat the pitch as an index.
                                player.pendingUpperNotes.remove(position);
                            } else {
                                int position = player.pendingLowerNotes.indexOf(matchedNote);
                                player.pendingLowerNotes.remove(position);
                            }
                        }
                    }
                    // This runs after every press, hit or miss. It also advances when both lists
                    // were already empty, as after a two-staff event whose chords are rests or
                    // hold only zero-duration notes.
                    if (player.pendingUpperNotes.size() == 0 && player.pendingLowerNotes.size() == 0) {
                        // Every expected note was played: move on to the next event.
                        int next = player.nextEventIndex(player.currentEventIndex, player.upperStaffIndex);
                        if (next == -1) {
                            next = -1;
                        }
                        // With two staves the earlier of the two next events wins, and a -1 from
                        // either side is ignored. Upper 7 and lower 5 give 5, and upper -1 and
                        // lower 5 also give 5.
                        if (activity.hasTwoStaves()) {
                            int lowerNext = player.nextEventIndex(player.currentEventIndex, player.lowerStaffIndex);
                            if (lowerNext != -1) {
                                if (next == -1) {
                                    next = lowerNext;
                                } else {
                                    next = Math.min(next, lowerNext);
                                }
                            }
                        }
                        if (next != -1) {
                            player.currentEventIndex = next;
                            // Both column lists are indexed by the same event. Play chords give
                            // pitches and octave signs; source chords give the key and the column
                            // shown in the score.
                            List playChords = (List) player.playColumns.get(next);
                            List sourceChords = (List) player.sourceColumns.get(player.currentEventIndex);
                            // pressedNotes starts empty for each new event.
                            player.pressedNotes = new ArrayList<>();
                            player.scoreView.setActiveColumn(sourceChords);
                            ArrayList pitches = new ArrayList<>();
                            ArrayList labels = new ArrayList<>();
                            ArrayList hands = new ArrayList<>();
                            if (activity.hasTwoStaves()) {
                                NoteChord upper = (NoteChord) playChords.get(player.upperStaffIndex);
                                player.currentUpperChord = upper;
                                // An empty or rest chord adds nothing to pending for its staff,
                                // though currentUpperChord is still set to it.
                                if (upper != null && upper.notes.size() > 0 && !player.currentUpperChord.isRest()) {
                                    player.upperChordDuration = player.durationOf(player.currentUpperChord);
                                    NoteChord octaveChord = player.effectiveChord(player.currentUpperChord);
                                    NoteChord keyChord = player.effectiveChord((NoteChord) sourceChords.get(player.upperStaffIndex));
                                    Key key = player.keyAt(player.upperStaffIndex, keyChord);
                                    ArrayList notes = player.notesOf(player.currentUpperChord);
                                    int notesSize = notes.size();
                                    int i = 0;
                                    while (i < notesSize) {
                                        Object o = notes.get(i);
                                        i++;
                                        Note expected = (Note) o;
                                        // Zero-duration notes are never added to pending, so they
                                        // never hold the song back.
                                        if (expected.duration == 0) {
                                            continue;
                                        }
                                        // The expected note is clef offset + pitch + staff
                                        // transposition + 12 for 8va or -12 for 8vb. The
                                        // transposition is left out when the song is already
                                        // transposed. Pitch 40, transposition -2 and 8va give 40 -
                                        // 2 + 12 = 50 before the clef offset.
                                        int pitch = expected.midiPitch(key);
                                        if (!playerSong.alreadyTransposed) {
                                            pitch += player.upperStaff.transposition;
                                        }
                                        OctaveSign sign = octaveChord.octaveSign;
                                        int shifted = pitch + (sign == OctaveSign.O8VA ? 12 : sign == OctaveSign.O8VB ? -12 : 0);
                                        int midiNote = PitchUtils.clefOffset(player.upperStaff.clef) + shifted;
                                        player.pendingUpperNotes.add(Integer.valueOf(midiNote));
                                        pitches.add(Integer.valueOf(midiNote));
                                        labels.add(expected.displayName(key));
                                        // pitches, labels and hands are parallel lists. Here hand
                                        // is 0 for the upper staff and 1 for the lower one; with
                                        // one staff it is handOf(upperStaff).
                                        hands.add(Byte.valueOf((byte) 0));
                                    }
                                }
                                NoteChord lower = (NoteChord) playChords.get(player.lowerStaffIndex);
                                if (lower != null && lower.notes.size() > 0 && !lower.isRest()) {
                                    player.lowerChordDuration = player.durationOf(lower);
                                    NoteChord octaveChord = player.effectiveChord(lower);
                                    NoteChord keyChord = player.effectiveChord((NoteChord) sourceChords.get(player.lowerStaffIndex));
                                    Key key = player.keyAt(player.lowerStaffIndex, keyChord);
                                    ArrayList notes = player.notesOf(lower);
                                    int notesSize = notes.size();
                                    int i = 0;
                                    while (i < notesSize) {
                                        Object o = notes.get(i);
                                        i++;
                                        Note expected = (Note) o;
                                        if (expected.duration == 0) {
                                            continue;
                                        }
                                        int pitch = expected.midiPitch(key);
                                        if (!playerSong.alreadyTransposed) {
                                            pitch += player.lowerStaff.transposition;
                                        }
                                        OctaveSign sign = octaveChord.octaveSign;
                                        int shifted = pitch + (sign == OctaveSign.O8VA ? 12 : sign == OctaveSign.O8VB ? -12 : 0);
                                        int midiNote = PitchUtils.clefOffset(player.lowerStaff.clef) + shifted;
                                        player.pendingLowerNotes.add(Integer.valueOf(midiNote));
                                        pitches.add(Integer.valueOf(midiNote));
                                        labels.add(expected.displayName(key));
                                        hands.add(Byte.valueOf((byte) 1));
                                    }
                                }
                                activity.showExpectedNotes(pitches, labels, hands);
                            } else {
                                player.upperChordDuration = player.durationOf(player.currentUpperChord = (NoteChord) playChords.get(player.upperStaffIndex));
                                NoteChord octaveChord = player.effectiveChord(player.currentUpperChord);
                                NoteChord keyChord = player.effectiveChord((NoteChord) sourceChords.get(player.upperStaffIndex));
                                Key key = player.keyAt(player.upperStaffIndex, keyChord);
                                ArrayList notes = player.notesOf(player.currentUpperChord);
                                int notesSize = notes.size();
                                int i = 0;
                                while (i < notesSize) {
                                    Object o = notes.get(i);
                                    i++;
                                    Note expected = (Note) o;
                                    if (expected.duration == 0) {
                                        continue;
                                    }
                                    int pitch = expected.midiPitch(key);
                                    if (!playerSong.alreadyTransposed) {
                                        pitch += player.upperStaff.transposition;
                                    }
                                    OctaveSign sign = octaveChord.octaveSign;
                                    int shifted = pitch + (sign == OctaveSign.O8VA ? 12 : sign == OctaveSign.O8VB ? -12 : 0);
                                    int midiNote = PitchUtils.clefOffset(player.upperStaff.clef) + shifted;
                                    player.pendingUpperNotes.add(Integer.valueOf(midiNote));
                                    pitches.add(Integer.valueOf(midiNote));
                                    labels.add(expected.displayName(key));
                                    hands.add(Byte.valueOf(player.handOf(player.upperStaff)));
                                }
                                // Scroll the keyboard so the chord's lowest and highest notes are visible.
                                int lowestPosition = 10000;
                                Note lowest = null;
                                int j = 0;
                                while (j < notesSize) {
                                    Object o = notes.get(j);
                                    j++;
                                    Note candidate = (Note) o;
                                    byte position = candidate.position;
                                    if (position < lowestPosition) {
                                        lowest = candidate;
                                        lowestPosition = position;
                                    }
                                }
                                int lowestPitch = lowest.midiPitch(key);
                                byte highestPosition = 0;
                                Note highest = null;
                                int k = 0;
                                while (k < notesSize) {
                                    Object o = notes.get(k);
                                    k++;
                                    Note candidate = (Note) o;
                                    byte position = candidate.position;
                                    if (position >= highestPosition) {
                                        highest = candidate;
                                        highestPosition = position;
                                    }
                                }
                                // Only the single-staff path scrolls the keyboard. The two-staff
                                // path shows the notes at the current scroll.
                                activity.scrollOffset = activity.scrollOffsetFor(lowestPitch, highest.midiPitch(key));
                                activity.updateKeyboardScroll();
                                activity.showExpectedNotes(pitches, labels, hands);
                            }
                        } else {
                            // No further event in either staff ends the practice. finishPractice
                            // runs further down, after the key is painted.
                            activity.practiceFinished = true;
                            AppSettings.logEvent("Finish_practice_free_time");
                            if ("lesson".equals(activity.song.genre)) {
                                // lessonIndex is logged one-based, so index 0 logs "_1". A genre
                                // not listed logs only the general event.
                                AppSettings.logEvent("Finish_practice_free_time_lesson_" + (AppSettings.lessonIndex + 1));
                            } else if ("lesson_bs".equals(activity.song.genre)) {
                                AppSettings.logEvent("Finish_practice_free_time_lesson_ch_" + (AppSettings.lessonIndex + 1));
                            } else if ("lesson_adv".equals(activity.song.genre)) {
                                AppSettings.logEvent("Finish_practice_free_time_lesson_adv_" + (AppSettings.lessonIndex + 1));
                            } else if ("begin".equals(activity.song.genre)) {
                                AppSettings.logEvent("Finish_practice_free_time_begin");
                            } else if ("children".equals(activity.song.genre)) {
                                AppSettings.logEvent("Finish_practice_free_time_children");
                            } else if ("folk".equals(activity.song.genre)) {
                                AppSettings.logEvent("Finish_practice_free_time_folk");
                            } else if ("classical".equals(activity.song.genre)) {
                                AppSettings.logEvent("Finish_practice_free_time_classical");
                            } else if ("christmas".equals(activity.song.genre)) {
                                AppSettings.logEvent("Finish_practice_free_time_christmas");
                            } else if ("vi".equals(activity.song.genre)) {
                                AppSettings.logEvent("Finish_practice_free_time_vi");
                            } else if ("vi_c".equals(activity.song.genre)) {
                                AppSettings.logEvent("Finish_practice_free_time_vi_c");
                            } else if ("hanon".equals(activity.song.genre)) {
                                AppSettings.logEvent("Finish_practice_free_time_hanon");
                            } else if ("cze".equals(activity.song.genre)) {
                                AppSettings.logEvent("Finish_practice_free_time_cze");
                            } else if ("notes".equals(activity.song.genre)) {
                                AppSettings.logEvent("Finish_practice_free_time_notes");
                            } else if ("rhythm".equals(activity.song.genre)) {
                                AppSettings.logEvent("Finish_practice_free_time_rhythm");
                            }
                        }
                    }
                } else {
                    // Timed play: the pressed note must fall in the timing window of the
                    // current or the next chord of either staff.
                    matching: {
                        SongPlayer64 player = this.player;
                        ArrayList nextMistimed = player.nextMistimedNotes;
                        ArrayList currentMistimed = player.currentMistimedNotes;
                        HashMap noteTimes = player.noteTimes;
                        HashMap timingOffsets = player.timingOffsets;
                        HashMap notesByKey = player.notesByKey;
                        ArrayList hitNotes = player.hitNotes;
                        SongDetailActivity activity = player.activity;
                        HashMap noteLookup = player.noteLookup;
                        // Only the late window widens in high resolution. The early checks for the
                        // next chord use a fixed 120 in both modes.
                        int window;
                        if (player.highResolution) {
                            window = 240;
                        } else {
                            window = 120;
                        }
                        int timing;

                        NoteChord currentUpper = player.currentUpperChord;
                        boolean upperInTime;
                        Note upperMatch = null;
                        boolean upperFound = false;
                        if (currentUpper != null) {
                            int elapsed = player.upperElapsed;
                            if (elapsed < window) {
                                // timing is the current chord's start, timeBase minus the ticks
                                // since it began, e.g. 1000 - 30 = 970. A press at or after window
                                // ticks is late, and timing is then 0.
                                timing = player.timeBase - elapsed;
                                upperInTime = true;
                            } else {
                                upperInTime = false;
                                timing = 0;
                            }
                            Key key = player.keyFor(currentUpper);
                            ArrayList notes = player.notesOf(player.currentUpperChord);
                            int size = notes.size();
                            int i = 0;
                            while (i < size) {
                                Object o = notes.get(i);
                                i++;
                                Note candidate = (Note) o;
                                int pitch = candidate.midiPitch(key);
                                if (activity.ignoreOctave ? pitch % 12 == note % 12 : pitch == note) {
                                    upperMatch = candidate;
                                    upperFound = true;
                                    break;
                                }
                            }
                        } else {
                            upperInTime = false;
                            timing = 0;
                        }
                        // A matching pitch outside its window is not a hit. The checks run in
                        // order: current upper, next upper, then current lower and next lower with
                        // two staves. The first hit wins.
                        boolean upperHit = upperFound && upperInTime;
                        // lastHitCorrect is overwritten at each stage, so it ends as the result of
                        // the last stage tried.
                        player.lastHitCorrect = upperHit;
                        if (upperHit) {
                            player.hitUpperStaff = true;
                            // Results are stored under the noteLookup entry for the matched note,
                            // not under the candidate itself.
                            Note shown = (Note) noteLookup.get(upperMatch);
                            hitNotes.add(shown);
                            // Keyed by the pressed note, so a later press of the same key replaces
                            // this entry.
                            notesByKey.put(note, shown);
                            timingOffsets.put(shown, timing);
                            noteTimes.put(shown, player.timeOf(player.currentUpperChord));
                        } else {
                            NoteChord nextUpper = player.nextUpperChord;
                            boolean nextUpperInTime;
                            Note nextUpperMatch = null;
                            boolean nextUpperFound = false;
                            if (nextUpper != null) {
                                int earlyTiming;
                                if (player.currentUpperChord == null) {
                                    // With no current chord, the next one counts if it starts
                                    // within 120 ticks. timing then lies untilNext after timeBase,
                                    // e.g. 1000 + 50 = 1050.
                                    int untilNext = player.timeUntilNext;
                                    nextUpperInTime = untilNext < 120;
                                    earlyTiming = player.timeBase + untilNext;
                                } else {
                                    int elapsed = player.upperElapsed;
                                    int duration = player.upperChordDuration;
                                    // Otherwise the next chord counts once fewer than 120 ticks
                                    // remain in the current one. With duration 480 and elapsed
                                    // 400, 400 + 120 > 480 holds, and timing = timeBase - 400 +
                                    // 480, the current chord's end.
                                    nextUpperInTime = elapsed + 120 > duration;
                                    earlyTiming = player.timeBase - elapsed + duration;
                                }
                                // timing is replaced whether or not the next chord matches. It is
                                // read only when a stage hits.
                                timing = earlyTiming;
                                Key key = player.keyFor(nextUpper);
                                ArrayList notes = player.notesOf(player.nextUpperChord);
                                int size = notes.size();
                                int i = 0;
                                while (i < size) {
                                    Object o = notes.get(i);
                                    i++;
                                    Note candidate = (Note) o;
                                    int pitch = candidate.midiPitch(key);
                                    if (activity.ignoreOctave ? pitch % 12 == note % 12 : pitch == note) {
                                        nextUpperMatch = candidate;
                                        nextUpperFound = true;
                                        break;
                                    }
                                }
                            } else {
                                nextUpperInTime = false;
                            }
                            boolean nextUpperHit = nextUpperFound && nextUpperInTime;
                            player.lastHitCorrect = nextUpperHit;
                            if (nextUpperHit) {
                                player.hitUpperStaff = true;
                                Note shown = (Note) noteLookup.get(nextUpperMatch);
                                hitNotes.add(shown);
                                notesByKey.put(note, shown);
                                timingOffsets.put(shown, timing);
                                noteTimes.put(shown, player.timeOf(player.nextUpperChord));
                            } else {
                                Note lowerMatch = null;
                                boolean lowerFound = false;
                                Note nextLowerMatch = null;
                                boolean nextLowerFound = false;
                                // With one staff the lower checks are skipped, and only upper
                                // matches can be recorded as mistimed.
                                if (activity.hasTwoStaves()) {
                                    NoteChord currentLower = player.currentLowerChord;
                                    boolean lowerInTime;
                                    if (currentLower != null) {
                                        int elapsed = player.lowerElapsed;
                                        if (elapsed < window) {
                                            timing = player.timeBase - elapsed;
                                            lowerInTime = true;
                                        } else {
                                            lowerInTime = false;
                                        }
                                        Key key = player.keyFor(currentLower);
                                        ArrayList notes = player.notesOf(player.currentLowerChord);
                                        int size = notes.size();
                                        int i = 0;
                                        while (i < size) {
                                            Object o = notes.get(i);
                                            i++;
                                            Note candidate = (Note) o;
                                            int pitch = candidate.midiPitch(key);
                                            if (activity.ignoreOctave ? pitch % 12 == note % 12 : pitch == note) {
                                                lowerMatch = candidate;
                                                lowerFound = true;
                                                break;
                                            }
                                        }
                                    } else {
                                        lowerInTime = false;
                                    }
                                    boolean lowerHit = lowerFound && lowerInTime;
                                    player.lastHitCorrect = lowerHit;
                                    if (lowerHit) {
                                        player.hitUpperStaff = false;
                                        Note shown = (Note) noteLookup.get(lowerMatch);
                                        hitNotes.add(shown);
                                        notesByKey.put(note, shown);
                                        timingOffsets.put(shown, timing);
                                        noteTimes.put(shown, player.timeOf(player.currentLowerChord));
                                        // Leaving the labelled block skips the mistimed
                                        // bookkeeping below.
                                        break matching;
                                    }
                                    NoteChord nextLower = player.nextLowerChord;
                                    boolean nextLowerInTime;
                                    if (nextLower != null) {
                                        int earlyTiming;
                                        if (player.currentLowerChord == null) {
                                            int untilNext = player.timeUntilNext;
                                            nextLowerInTime = untilNext < 120;
                                            earlyTiming = player.timeBase + untilNext;
                                        } else {
                                            int elapsed = player.lowerElapsed;
                                            int duration = player.lowerChordDuration;
                                            nextLowerInTime = elapsed + 120 > duration;
                                            earlyTiming = player.timeBase - elapsed + duration;
                                        }
                                        timing = earlyTiming;
                                        Key key = player.keyFor(nextLower);
                                        ArrayList notes = player.notesOf(player.nextLowerChord);
                                        int size = notes.size();
                                        int i = 0;
                                        while (i < size) {
                                            Object o = notes.get(i);
                                            i++;
                                            Note candidate = (Note) o;
                                            int pitch = candidate.midiPitch(key);
                                            if (activity.ignoreOctave ? pitch % 12 == note % 12 : pitch == note) {
                                                nextLowerMatch = candidate;
                                                nextLowerFound = true;
                                                break;
                                            }
                                        }
                                    } else {
                                        nextLowerInTime = false;
                                    }
                                    boolean nextLowerHit = nextLowerFound && nextLowerInTime;
                                    player.lastHitCorrect = nextLowerHit;
                                    if (nextLowerHit) {
                                        player.hitUpperStaff = false;
                                        Note shown = (Note) noteLookup.get(nextLowerMatch);
                                        hitNotes.add(shown);
                                        notesByKey.put(note, shown);
                                        timingOffsets.put(shown, timing);
                                        noteTimes.put(shown, player.timeOf(player.nextLowerChord));
                                        break matching;
                                    }
                                }
                                // Right note, wrong time: remember it as mistimed.
                                if (upperFound) {
                                    Note shown = (Note) noteLookup.get(upperMatch);
                                    if (!currentMistimed.contains(shown)) {
                                        currentMistimed.add(shown);
                                    }
                                }
                                if (nextUpperFound) {
                                    Note shown = (Note) noteLookup.get(nextUpperMatch);
                                    if (!nextMistimed.contains(shown)) {
                                        nextMistimed.add(shown);
                                    }
                                }
                                if (lowerFound) {
                                    Note shown = (Note) noteLookup.get(lowerMatch);
                                    if (!currentMistimed.contains(shown)) {
                                        currentMistimed.add(shown);
                                    }
                                }
                                if (nextLowerFound) {
                                    Note shown = (Note) noteLookup.get(nextLowerMatch);
                                    if (!nextMistimed.contains(shown)) {
                                        nextMistimed.add(shown);
                                    }
                                }
                            }
                        }
                    }
                }
                // Both modes leave their result in player.lastHitCorrect, and counting and
                // colouring read it from there.
                SongPlayer64 player = this.player;
                boolean correct = player.lastHitCorrect;
                if (correct) {
                    correctPressCount++;
                }
                boolean redKey;
                if (handColorMode == 2) {
                    int highest = leftHandHighestNote;
                    int lowest = rightHandLowestNote;
                    // If leftHandHighestNote is below rightHandLowestNote, the hands do not
                    // overlap and red means note <= leftHandHighestNote. Otherwise && binds
                    // tighter than ||. Notes below rightHandLowestNote are red, and a note in the
                    // shared range is red unless it was a correct upper-staff hit. With left
                    // highest 64 and right lowest 60, 58 is red, 62 is red unless hit on the upper
                    // staff, and 66 is not.
                    if (highest < lowest ? note <= highest : note < lowest || note <= highest && (!correct || !player.hitUpperStaff)) {
                        redKey = true;
                    } else {
                        redKey = false;
                    }
                } else {
                    redKey = highlightInRed();
                }
                // The key's shape comes from keyIndex % 12. This gives the same place in the
                // octave as the pitch only while baseNote is a multiple of 12, as the initial 24
                // is. With baseNote 24, keyIndex 5 is note 29, and 29 % 12 is also 5.
                if (isWhiteKey(note)) {
                    if (correct) {
                        // Places 0 and 5 use the left image, 2, 7 and 9 the centre one, and the
                        // remaining places the right one.
                        int keyInOctave = keyIndex % 12;
                        if (keyInOctave != 0) {
                            if (keyInOctave != 2) {
                                if (keyInOctave == 5) {
                                    view.setImageResource(redKey ? com.sc.pianosightfree.R.drawable.w2_ipad_red_correct_left
                                            : com.sc.pianosightfree.R.drawable.w2_ipad_correct_left);
                                } else if (keyInOctave != 7 && keyInOctave != 9) {
                                    view.setImageResource(redKey
                                            ? com.sc.pianosightfree.R.drawable.w2_ipad_red_correct_right
                                            : com.sc.pianosightfree.R.drawable.w2_ipad_correct_right);
                                } else {
                                    view.setImageResource(redKey
                                            ? com.sc.pianosightfree.R.drawable.w2_ipad_red_correct_center
                                            : com.sc.pianosightfree.R.drawable.w2_ipad_correct_center);
                                }
                            } else {
                                view.setImageResource(redKey ? com.sc.pianosightfree.R.drawable.w2_ipad_red_correct_center
                                        : com.sc.pianosightfree.R.drawable.w2_ipad_correct_center);
                            }
                        } else {
                            view.setImageResource(redKey ? com.sc.pianosightfree.R.drawable.w2_ipad_red_correct_left
                                    : com.sc.pianosightfree.R.drawable.w2_ipad_correct_left);
                        }
                    } else {
                        int keyInOctave = keyIndex % 12;
                        if (keyInOctave != 0) {
                            if (keyInOctave != 2) {
                                if (keyInOctave == 5) {
                                    view.setImageResource(redKey
                                            ? com.sc.pianosightfree.R.drawable.w2_ipad_red_incorrect_left
                                            : com.sc.pianosightfree.R.drawable.w2_ipad_incorrect_left);
                                } else if (keyInOctave != 7 && keyInOctave != 9) {
                                    view.setImageResource(redKey
                                            ? com.sc.pianosightfree.R.drawable.w2_ipad_red_incorrect_right
                                            : com.sc.pianosightfree.R.drawable.w2_ipad_incorrect_right);
                                } else {
                                    view.setImageResource(redKey
                                            ? com.sc.pianosightfree.R.drawable.w2_ipad_red_incorrect_center
                                            : com.sc.pianosightfree.R.drawable.w2_ipad_incorrect_center);
                                }
                            } else {
                                view.setImageResource(redKey ? com.sc.pianosightfree.R.drawable.w2_ipad_red_incorrect_center
                                        : com.sc.pianosightfree.R.drawable.w2_ipad_incorrect_center);
                            }
                        } else {
                            view.setImageResource(redKey ? com.sc.pianosightfree.R.drawable.w2_ipad_red_incorrect_left
                                    : com.sc.pianosightfree.R.drawable.w2_ipad_incorrect_left);
                        }
                    }
                } else if (correct) {
                    view.setImageResource(redKey ? com.sc.pianosightfree.R.drawable.b2_ipad_red_correct
                            : com.sc.pianosightfree.R.drawable.b2_ipad_correct);
                } else {
                    view.setImageResource(com.sc.pianosightfree.R.drawable.b2_ipad_red_incorrect);
                }
                // Reached on the same press that cleared the last expected note. Titles are
                // compared exactly, so a renamed exercise logs no event here.
                if (practiceMode == 1 && practiceFinished) {
                    finishPractice();
                    if ("lesson".equals(song.genre)) {
                        if ("Lesson 2 - Exercise 1".equals(song.title)) {
                            AppSettings.logEvent("Finish_l2_e1_freetime");
                            return;
                        }
                        if ("Lesson 2 - Exercise 2".equals(song.title)) {
                            AppSettings.logEvent("Finish_l2_e2_freetime");
                            return;
                        }
                        if ("Lesson 2 - Exercise 3".equals(song.title)) {
                            AppSettings.logEvent("Finish_l2_e3_freetime");
                            return;
                        }
                        if ("Lesson 4 - Exercise 6".equals(song.title)) {
                            AppSettings.logEvent("Finish_l4_e4_freetime");
                            return;
                        }
                        if ("Lesson 4 - Exercise 7".equals(song.title)) {
                            AppSettings.logEvent("Finish_l4_e5_freetime");
                            return;
                        }
                    } else if ("lesson_bs".equals(song.genre)) {
                        if ("Lesson 3 - Exercise 1".equals(song.title)) {
                            AppSettings.logEvent("Finish_l3_e1_freetime_ch");
                            return;
                        }
                        if ("Lesson 5 - Exercise 3".equals(song.title)) {
                            AppSettings.logEvent("Finish_l5_e3_freetime_ch");
                            return;
                        }
                        if ("Lesson 5 - Exercise 4".equals(song.title)) {
                            AppSettings.logEvent("Finish_l5_e4_freetime_ch");
                        }
                    }
                }
            }
        }
    }
}
