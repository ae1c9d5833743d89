/*
 * Checks the launcher opened by ScreenFlow.launch: the free version's licence state, the feedback
 * and support mail intents, the demo video choice, and the random note exercise through to
 * playback. randomExercise drives the exercise dialog on the song screen and checks the generated
 * staff against the chosen clef, range and bar count. It then compares the first three sounded
 * pitches with the notes' MIDI pitches. The hidden-bars check runs once in the free version and
 * once with the full_version preference set.
 */
package com.sc.pianosight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import app.midi.ScoreHelper;
import app.notation.Clef;
import app.notation.Measure;
import app.notation.Note;
import app.notation.NoteChord;
import app.notation.Staff;
import com.sc.pianosightfree.R;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The launcher opens from its Intent with settings loaded and the free version's licence state. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    @Test
    public void launcherOpensInTheFreeVersion() {
        WelcomeActivity activity = ScreenFlow.launch();

        // In the free version there is no premium lock and no offline use. The status reads
        // free_version and the purchase button shows.
        assertFalse(ScoreHelper.isPremiumLocked());
        assertFalse(ScoreHelper.isOfflineAllowed());
        assertEquals(activity.getString(com.sc.pianosightfree.R.string.free_version),
                activity.fullVersionStatusText.getText().toString());
        assertEquals(View.VISIBLE, activity.purchaseButton.getVisibility());
    }

    @Test
    public void feedbackAndSupportMailTheirAddresses() {
        WelcomeActivity activity = ScreenFlow.launch();
        // The menu is opened before its feedback and support buttons are clicked.
        activity.findViewById(R.id.btnMenu).performClick();

        activity.findViewById(R.id.btnFeedback).performClick();
        // Each click starts one mail intent, read in order from the shadow's queue. The subject
        // differs by the kind of mail.
        Intent feedback = shadowOf(activity).getNextStartedActivity();
        assertEquals("mailto:info@company.example", feedback.getDataString());
        assertEquals("Android - App: 6.8.2. Feedback", feedback.getStringExtra(Intent.EXTRA_SUBJECT));
        activity.findViewById(R.id.btnSupport).performClick();
        Intent support = shadowOf(activity).getNextStartedActivity();
        assertEquals("mailto:support@app.example", support.getDataString());
        assertEquals("Android - App: 6.8.2. Support", support.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void demoVideoAfterTheBeeVideoPlaysTheChosenOne() {
        WelcomeActivity activity = ScreenFlow.launch();
        // The first video is played and closed. Then the demo list's laptop choice sets the raw
        // demo_desktop resource on the video view.
        activity.findViewById(R.id.btnDemoVideoBEE).performClick();
        activity.findViewById(R.id.btnCloseDemoVideo).performClick();
        activity.findViewById(R.id.btnDemoVideos).performClick();
        activity.findViewById(R.id.btnDemoVideoOnLaptop).performClick();
        assertEquals("android.resource://com.sc.pianosightfree/" + R.raw.demo_desktop,
                shadowOf(activity.demoVideoView).getVideoURIString());
    }

    /**
     * Random note exercise: the dialog shows its bars' values; then OK with the clef, the range (the notes' staff
     * positions from..to) and the measures: the song opens under the exercise's title in that clef with that many bars
     * and notes in the range, and Play sounds its notes.
     */
    private static SongDetailActivity randomExercise(WelcomeActivity welcome, Clef clef, int from, int to, int measures) throws Exception {
        welcome.findViewById(R.id.btnRandomExercise).performClick();
        SongDetailActivity screen = ScreenFlow.next(welcome, SongDetailActivity.class);
        View dialog = screen.findViewById(R.id.loRandomExercise);
        // The dialog shows after the screen opens, so the test waits for it.
        ScreenFlow.waitFor(() -> dialog.getVisibility() == View.VISIBLE);
        // Before any change the dialog shows C3, C5 and one measure.
        assertEquals("C3 C5 1", screen.rangeFromText.getText() + " " + screen.rangeToText.getText() + " "
                + screen.numberOfMeasuresText.getText());
        (clef == Clef.F ? screen.clefFText : screen.clefGText).performClick();
        // The upper end is set through the balance bar at to minus 14: 18 gives 4, 16 gives 2.
        screen.rangeFromSeekBar.setProgress(from);
        screen.balanceSeekBar.setProgress(to - 14);
        screen.numberOfMeasuresSeekBar.setProgress(measures);
        screen.findViewById(R.id.btnRandomExerciseOK).performClick();
        // Runs 100 so the song is built and the dialog hides before the checks.
        ScreenFlow.run(100);

        assertEquals(View.GONE, dialog.getVisibility());
        assertEquals("Random note exercise", screen.chordText.getText().toString());
        Staff staff = (Staff) screen.currentSong.tracks.get(0);
        assertEquals(clef, staff.clef);
        assertEquals(measures, staff.bars.size());
        List<Integer> pitches = new ArrayList<>();
        for (Object bar : staff.bars) {
            for (NoteChord chord : ((Measure) bar).notes) {
                for (Note note : chord.notes) {
                    // Every note's pitch lies in from..to. Its MIDI pitch for the clef is kept in
                    // order for the playback check.
                    assertTrue(note.pitch >= from && note.pitch <= to);
                    pitches.add(note.midiPitch(clef));
                }
            }
        }
        // The synth log is removed before Play. Polling then waits up to 400 steps of 25 for three
        // notes.
        Files.deleteIfExists(Paths.get(ScreenFlow.SYNTH_LOG));
        screen.btnPlayPressed(null);
        for (int i = 0; i < 400 && ScreenFlow.notesOn(0).size() < 3; i++) {
            ScreenFlow.run(25);
        }
        // The first three sounded notes equal the first three generated pitches, in order.
        assertEquals(pitches.subList(0, 3), ScreenFlow.notesOn(0).subList(0, 3));
        // Stops playback before the next exercise.
        screen.btnStopPressed(null);
        return screen;
    }

    /** The free version hides the bars after the eighth with its notice; the full version (set by the test) shows all. */
    @Test
    public void randomNoteExerciseOpensAndPlaysTheChosenSong() throws Exception {
        WelcomeActivity welcome = ScreenFlow.launch();

        // F clef, positions 8 to 18, 12 measures: more than eight, so the free version's
        // limitation applies.
        SongDetailActivity free = randomExercise(welcome, Clef.F, 8, 18, 12);
        assertEquals(free.getString(R.string.open_song_limitation), ScreenFlow.message());
        assertEquals(View.VISIBLE, free.footerLayout.getVisibility());
        // The negative button dismisses the notice.
        ScreenFlow.press(DialogInterface.BUTTON_NEGATIVE);
        // commit writes the flag at once, so the next exercise opens in the full version.
        welcome.getSharedPreferences("pianosight", 0).edit().putBoolean("full_version", true).commit();
        SongDetailActivity full = randomExercise(welcome, Clef.G, 2, 16, 12);
        // No notice appears, and the footer is hidden.
        assertNull(ScreenFlow.message());
        assertEquals(View.GONE, full.footerLayout.getVisibility());
    }
}
