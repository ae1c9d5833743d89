/*
 * Robolectric tests on the lesson lists of the free version. clickRow(screen, group, child) picks
 * a row: child 0 of a group opens that lesson's theory page, and a later child opens an exercise
 * on the song screen. The tests check what the free version refuses: no screen started, a message
 * naming the full version, the upgrade screen after OK, or a notice shown as an exercise opens.
 * The last test adds Czerny pieces to the library's shared list and empties it in a finally block,
 * so other tests see an empty list.
 */
package com.sc.pianosight;

import static com.sc.pianosight.ScreenFlow.click;
import static com.sc.pianosight.ScreenFlow.clickRow;
import static com.sc.pianosight.ScreenFlow.message;
import static com.sc.pianosight.ScreenFlow.next;
import static com.sc.pianosight.ScreenFlow.openSong;
import static com.sc.pianosight.ScreenFlow.pressOk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import app.midi.AppSettings;
import app.musicxml.SongLibrary;

import com.sc.pianosightfree.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Lessons, children's lessons, music theory pages and supplementary exercises, in the free version. */
@RunWith(RobolectricTestRunner.class)
public class LessonsTest {

    @Test
    public void aLessonOpensItsTheoryPageAndItsExerciseOnTheSongScreen() throws Exception {
        WelcomeActivity welcome = ScreenFlow.launch();
        LessonsActivity lessons = click(welcome, R.id.btnAdultLessons, LessonsActivity.class);
        assertEquals("Adult lessons", lessons.<TextView>findViewById(R.id.txtCourseName).getText());

        // Child 0 of group 0 opens Lesson_1.html; group 1 opens Lesson_2.html, so group n maps to
        // lesson n + 1.
        clickRow(lessons, 0, 0);
        MusicTheoryActivity theory = next(lessons, MusicTheoryActivity.class);
        assertEquals("Lesson 1", theory.<TextView>findViewById(R.id.tvScreenTitle).getText());
        ScreenFlow.assertShows(theory.theoryView, "lessons/en/Lesson_1.html");
        clickRow(lessons, 1, 0);
        ScreenFlow.assertShows(next(lessons, MusicTheoryActivity.class).theoryView, "lessons/en/Lesson_2.html");

        clickRow(lessons, 0, 1);
        SongDetailActivity song = openSong(lessons);
        assertEquals("Lesson 1 - Exercise 1", song.currentSong.title);
        // The exercise's chord text names the scale it practises.
        assertEquals("C Major scale", song.chordText.getText().toString());
        // Lesson 1's exercises are free: no upgrade notice.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void theFreeVersionLocksLaterLessonsAndOpensOnlyPartOfTheirExercises() throws Exception {
        WelcomeActivity welcome = ScreenFlow.launch();
        LessonsActivity adult = click(welcome, R.id.btnAdultLessons, LessonsActivity.class);
        // Group 10, lesson 11, still opens its theory page; group 11 is locked, starts nothing and
        // shows the full-version message, and OK leads to the upgrade screen.
        clickRow(adult, 10, 0);
        next(adult, MusicTheoryActivity.class);
        clickRow(adult, 11, 0);
        assertNull(shadowOf(adult).getNextStartedActivity());
        assertEquals(adult.getString(R.string.song_only_available_full_version), message());
        pressOk();
        next(adult, UpgradeActivity.class);

        // An exercise past lesson 1 opens with the upgrade notice.
        clickRow(adult, 1, 1);
        SongDetailActivity song = openSong(adult);
        assertEquals("Lesson 2 - Exercise 1", song.currentSong.title);
        assertFalse(AppSettings.hasPurchased);
        assertEquals(song.getString(R.string.open_song_limitation), message());

        LessonsActivity advanced = click(welcome, R.id.btnAdvancedLessons, LessonsActivity.class);
        // In the advanced course even the first row starts nothing.
        clickRow(advanced, 0, 0);
        assertNull(shadowOf(advanced).getNextStartedActivity());

        LessonsChildrenActivity children = click(welcome, R.id.btnChildrenLessons, LessonsChildrenActivity.class);
        // Group 11 of the children's course, Lesson_12.html, opens; group 12 is locked.
        clickRow(children, 11, 0);
        ScreenFlow.assertShows(next(children, MusicTheoryActivity.class).theoryView, "children_lessons/en/Lesson_12.html");
        clickRow(children, 12, 0);
        assertNull(shadowOf(children).getNextStartedActivity());
    }

    @Test
    public void childrensLessonsHaveTheirOwnPagesAndOpenTheirExercises() throws Exception {
        WelcomeActivity welcome = ScreenFlow.launch();
        LessonsChildrenActivity children = click(welcome, R.id.btnChildrenLessons, LessonsChildrenActivity.class);
        clickRow(children, 0, 0);
        ScreenFlow.assertShows(next(children, MusicTheoryActivity.class).theoryView, "children_lessons/en/Lesson_1.html");

        clickRow(children, 0, 1);
        SongDetailActivity song = openSong(children);
        assertEquals("Lesson 1 - Exercise 1", song.currentSong.title);
        assertTrue(AppSettings.hasPurchased);
    }

    @Test
    public void supplementaryRhythmExercisesAreGeneratedAndLaterPiecesLocked() throws Exception {
        WelcomeActivity welcome = ScreenFlow.launch();
        SupplimentaryExercisesActivity exercises = click(welcome, R.id.btnSupplementaryExercises, SupplimentaryExercisesActivity.class);
        // Group 1, child 2 is a generated rhythm exercise in 3/4.
        clickRow(exercises, 1, 2);
        SongDetailActivity song = openSong(exercises);
        assertEquals("rhythm", song.currentSong.genre);
        assertEquals(3, song.currentSong.timeSignature.numerator);
        assertEquals(4, song.currentSong.timeSignature.denominator);

        // A group's pieces from the sixth on need a paid version.
        List<String> czerny = SongLibrary.getInstance().czernySongs;
        try {
            // With six pieces added, child 5 of group 3 is the sixth piece and is refused, while
            // child 4, the fifth, sets the song title and starts the song screen.
            for (int i = 1; i <= 6; i++) {
                czerny.add("Czerny test piece " + i);
            }
            Activity screen = click(welcome, R.id.btnSupplementaryExercises, SupplimentaryExercisesActivity.class);
            clickRow(screen, 3, 5);
            assertNull(shadowOf(screen).getNextStartedActivity());
            assertEquals(screen.getString(R.string.song_only_available_full_version), message());
            clickRow(screen, 3, 4);
            assertEquals("Czerny test piece 5", AppSettings.songTitle);
            assertEquals(SongDetailActivity.class.getName(),
                    shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        } finally {
            czerny.clear();
        }
    }
}
