package com.sc.pianosight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.midi.AppSettings;
import app.notation.Note;
import app.notation.NoteChord;

import com.sc.pianosightfree.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** The practice modes, scored from the on-screen keyboard, their result and the result screen. */
@RunWith(RobolectricTestRunner.class)
public class PracticeTest {

    /** The on-screen key of a MIDI note. */
    private static View key(SongDetailActivity screen, int note) {
        return (View) screen.keyViews.get(note - screen.computeNoteLimit(screen.currentClef, screen.scrollOffset));
    }

    @Test
    public void noteNamesAreScoredByName() throws Exception {
        SongDetailActivity screen = ScreenFlow.openShortSong();
        screen.btnPracticePressed(null);
        // The hand choice and the microphone switch show in the practice panel that sets them up.
        assertTrue(screen.handModeContainer.isShown() && screen.listenToMicroSwitch.isShown());
        screen.btnPracticeNoteNamePressed(null);
        assertEquals(View.VISIBLE, screen.exitContainer.getVisibility());
        // G, then a wrong C, then A, B and F (its sharp comes from the key).
        for (int name : new int[] {4, 0, 5, 6, 3}) {
            ScreenFlow.tap((View) screen.highNotes.get(name));
        }
        assertEquals(View.VISIBLE, screen.resultContainer.getVisibility());
        assertEquals("Your score: 80%", screen.scoreText.getText().toString());
        assertEquals("Incorrect notes: 1", screen.incorrectNotesText.getText().toString());
    }

    /** In note-name practice the note names chosen in the options are hidden on every staff, not only the last. */
    @Test
    public void noteNamePracticeHidesTheNoteNamesOfEveryStaff() throws Exception {
        SongDetailActivity screen = ScreenFlow.openShortSong();
        screen.findViewById(R.id.btnOptions).performClick();
        screen.findViewById(R.id.rbSheetMusicNoteNamesCDE).performClick();
        try {
            screen.findViewById(R.id.btnOkOptions).performClick();
            ShadowLooper.idleMainLooper();
            screen.btnPracticePressed(null);
            screen.btnPracticeNoteNamePressed(null);
            RelativeLayout overlay = screen.currentSelection.overlayLayout;
            int labels = 0;
            String shown = "";
            for (int i = 0; i < overlay.getChildCount(); i++) {
                View view = overlay.getChildAt(i);
                String text = view instanceof TextView ? ((TextView) view).getText().toString() : "";
                if (text.matches("[A-G]#?")) {
                    labels++;
                    shown += view.getVisibility() == View.VISIBLE ? text + " " : "";
                }
            }
            assertEquals(8, labels); // G A B F# over C C D C
            assertEquals("", shown);
        } finally {
            AppSettings.sheetMusicNoteNameMode = 0;
        }
    }

    @Test
    public void freeTimeWaitsForTheRightKey() throws Exception {
        SongDetailActivity screen = ScreenFlow.openShortSong();
        screen.btnPracticePressed(null);
        screen.btnPracticeFreeTimePressed(null);
        // F natural is wrong in G major: the song waits on its F sharp.
        for (int note : new int[] {60, 67, 69, 71, 77, 78}) {
            ScreenFlow.tap(key(screen, note));
        }
        assertEquals(View.VISIBLE, screen.resultContainer.getVisibility());
        assertEquals("Your score: 66%", screen.scoreText.getText().toString());
        assertEquals("Pressed notes: 6", screen.pressedNotesText.getText().toString());
        assertTrue(ScreenFlow.notesOn(15).contains(78));
    }

    @Test
    public void aSecondFreeTimePracticeStartsAfresh() throws Exception {
        SongDetailActivity screen = ScreenFlow.openShortSong();
        for (int run = 0; run < 2; run++) {
            screen.btnResultOKPressed(null);
            screen.btnPracticePressed(null);
            screen.btnPracticeFreeTimePressed(null);
            ScreenFlow.tap(key(screen, 67));
            // The first right key of a new run goes on with the run.
            assertEquals(View.GONE, screen.resultContainer.getVisibility());
            for (int note : new int[] {69, 71, 78}) {
                ScreenFlow.tap(key(screen, note));
            }
            assertEquals(View.VISIBLE, screen.resultContainer.getVisibility());
        }
    }

    @Test
    public void tempoPracticeCountsMissedNotesOnTheResultScreen() throws Exception {
        SongDetailActivity screen = ScreenFlow.openShortSong();
        screen.btnPracticePressed(null);
        screen.btnPracticeTempoPressed(null);
        NoteChord last = null;
        int chords = 0;
        // Each chord's key is pressed as the song reaches it, except the second.
        for (int i = 0; i < 400 && screen.resultContainer.getVisibility() != View.VISIBLE; i++) {
            ScreenFlow.run(25);
            NoteChord chord = screen.songPlayer.leftNote;
            if (chord != null && chord != last) {
                last = chord;
                if (++chords != 2) {
                    ScreenFlow.tap(key(screen,
                            ((Note) chord.notes.get(0)).midiPitch(screen.songPlayer.getNoteKey(chord))));
                }
            }
        }
        assertEquals("Missed notes: 1", screen.pressedNotesText.getText().toString());
        assertEquals("Your score: 75%", screen.scoreText.getText().toString());

        screen.btnViewDetailedResultPressed(null);
        ResultDetailActivity result = ScreenFlow.next(screen, ResultDetailActivity.class);
        assertTrue(result.numNotesNeeded.getText().toString().endsWith(" 4"));
        assertTrue(result.numNotesMissed.getText().toString().endsWith(" 1"));
        assertTrue(result.tracksContainer.getChildCount() > 0);
    }

    @Test
    public void theResultScreenShowsEachCountOnceWhenTheUserComesBackToIt() throws Exception {
        SongDetailActivity screen = ScreenFlow.openShortSong();
        screen.btnPracticePressed(null);
        screen.btnPracticeTempoPressed(null);
        ScreenFlow.tap(key(screen, 60)); // one key at the start, then none
        for (int i = 0; i < 400 && screen.resultContainer.getVisibility() != View.VISIBLE; i++) {
            ScreenFlow.run(25);
        }
        screen.btnViewDetailedResultPressed(null);
        ShadowLooper.idleMainLooper();
        ActivityController<ResultDetailActivity> result =
                ScreenFlow.start(ResultDetailActivity.class, shadowOf(screen).getNextStartedActivity());
        result.pause().stop().restart().start().resume(); // another app, then back
        assertEquals("Num of notes missed 4", result.get().numNotesMissed.getText().toString());
    }
}
