/*
 * Opens a library song on the song screen of an 800 by 480 dp landscape screen and drives it with
 * clicks and touch events. Each test then checks fields of SongDetailActivity and of its first
 * UIMusicStaff. The tap helper puts a finger on a note by the x position the staff recorded for
 * it, then runs the main looper so that work posted by the touch is done before the asserts. After
 * zoom, options or a section change, the tests read staffViews again rather than keep the earlier
 * staff reference.
 */
package com.sc.pianosight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import app.notation.Clef;
import app.notation.Measure;
import app.notation.NoteChord;
import app.notation.Staff;
import com.sc.pianosight.render.ui.UIMusicStaff;
import com.sc.pianosightfree.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** A song opens on the song screen with its staff and keyboard; hints, zoom and choose section. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class SongDetailScreenTest {

    /**
     * Presses and lifts at a single point, 2 pixels right of the note's recorded position and 40
     * pixels down. Both events carry time 0. Idling the main looper afterwards runs anything the
     * touch posted, so the selection can be checked at once.
     */
    private static void tap(UIMusicStaff staff, int noteIndex) {
        float x = (Float) staff.noteStopRenderPositions.get(noteIndex) + 2;
        staff.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 40, 0));
        staff.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 40, 0));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Counts the bars in the song model's first track, not the staff view's measures, so the
     * chosen-section test can check the model and the view separately.
     */
    private static int bars(SongDetailActivity activity) {
        return ((Staff) activity.currentSong.tracks.get(0)).bars.size();
    }

    @Test
    public void songOpensWithItsStaffAndKeyboard() throws Exception {
        SongDetailActivity activity = ScreenFlow.openSong("Ode to Joy");

        assertEquals("Ode to Joy", activity.chordText.getText().toString());
        assertEquals(1, activity.staffViews.size());
        UIMusicStaff staff = (UIMusicStaff) activity.staffViews.get(0);
        assertEquals(8, staff.measures.size());
        assertEquals(30, staff.noteStops.size());
        // Five octaves of keys, each white key as tall as the keyboard and the black keys half of it.
        int keyboardHeight = activity.keyboardContainer.getLayoutParams().height;
        // The keyboard is 100 dp high, turned into pixels with the screen density and truncated to
        // an int, the same way the layout height is stored.
        assertEquals((int) (100 * activity.getResources().getDisplayMetrics().density), keyboardHeight);
        // 35 white keys: seven per octave over five octaves. Each must be visible and as tall as
        // the keyboard.
        for (int key = 0; key < 35; key++) {
            ImageView whiteKey = (ImageView) activity.noteViews.get(key);
            assertEquals(View.VISIBLE, whiteKey.getVisibility());
            assertEquals(keyboardHeight, whiteKey.getLayoutParams().height);
        }
        assertEquals(keyboardHeight / 2, ((ImageView) activity.blackKeyViews.get(0)).getLayoutParams().height);
    }

    @Test
    public void tappedNoteLightsItsKeyAndHintsToggle() throws Exception {
        SongDetailActivity activity = ScreenFlow.openSong("Ode to Joy");
        UIMusicStaff staff = (UIMusicStaff) activity.staffViews.get(0);

        tap(staff, 2);
        // The third note is F4 (MIDI 65); the keyboard starts at C2 (MIDI 36).
        assertSame(staff.noteStops.get(2), activity.currentSelection.pendingNote);
        assertEquals(1, activity.highlightViews.size());
        // keyViews is indexed from the keyboard's lowest key, so F4 is at 65 minus 36, which is
        // index 29. Exactly one key is lit.
        assertSame(activity.keyViews.get(65 - 36), activity.highlightViews.get(0));

        // The hints button toggles. The first click shows the hints and labels the button
        // hide_hints; the second click labels it show_hints again.
        activity.findViewById(R.id.btnShowHints).performClick();
        assertTrue(activity.hintsShown);
        assertEquals(activity.getString(R.string.hide_hints), activity.showHideHintsButton.getText().toString());
        activity.findViewById(R.id.btnShowHints).performClick();
        assertEquals(activity.getString(R.string.show_hints), activity.showHideHintsButton.getText().toString());
    }

    @Test
    public void theVideoButtonOpensAndClosesTheVideoPanel() throws Exception {
        SongDetailActivity activity = ScreenFlow.openSong("Ode to Joy");
        // The video button toggles the panel between VISIBLE and GONE.
        activity.findViewById(R.id.btnVideo).performClick();
        assertEquals(View.VISIBLE, activity.videoPanel.getVisibility());
        activity.findViewById(R.id.btnVideo).performClick();
        assertEquals(View.GONE, activity.videoPanel.getVisibility());
    }

    @Test
    public void zoomGrowsAndShrinksTheStaff() throws Exception {
        SongDetailActivity activity = ScreenFlow.openSong("Ode to Joy");
        float density = activity.getResources().getDisplayMetrics().density;
        // Note stop 29 is the last of the song's 30 stops. Its x at the opening zoom is kept so
        // zooming in and back out can be compared against it.
        float lastNoteX = (Float) ((UIMusicStaff) activity.staffViews.get(0)).noteStopRenderPositions.get(29);
        // At the opening zoom the zoom-out button is hidden. It shows after a zoom in and hides
        // again once zoom is back.
        assertEquals(View.INVISIBLE, activity.zoomOutButton.getVisibility());

        activity.findViewById(R.id.btnZoomIn).performClick();
        UIMusicStaff staff = (UIMusicStaff) activity.staffViews.get(0);
        // One zoom-in takes the staff from 105 dp to 165 dp high and pushes the last note to the
        // right. One zoom-out restores both, with the last note's x within 0.01 pixel.
        assertEquals((int) (165 * density), staff.getLayoutParams().height);
        assertTrue((Float) staff.noteStopRenderPositions.get(29) > lastNoteX);
        assertEquals(View.VISIBLE, activity.zoomOutButton.getVisibility());

        activity.findViewById(R.id.btnZoomOut).performClick();
        staff = (UIMusicStaff) activity.staffViews.get(0);
        assertEquals((int) (105 * density), staff.getLayoutParams().height);
        assertEquals(lastNoteX, (Float) staff.noteStopRenderPositions.get(29), 0.01f);
        assertEquals(View.INVISIBLE, activity.zoomOutButton.getVisibility());
    }

    @Test
    public void optionsResizeTheStaffAndAreSaved() throws Exception {
        SongDetailActivity activity = ScreenFlow.openSong("Ode to Joy");
        float density = activity.getResources().getDisplayMetrics().density;
        activity.findViewById(R.id.btnOptions).performClick();
        assertEquals(View.VISIBLE, activity.optionsPanel.getVisibility());
        // Staff height progress 3 is saved as 135 dp, and quarter-note space progress 30 is saved
        // as 60. Both take effect only when OK closes the options panel.
        activity.musicStaffHeightSeekBar.setProgress(3);
        activity.quarterNoteSpaceSeekBar.setProgress(30);
        activity.findViewById(R.id.btnOkOptions).performClick();

        assertEquals(View.GONE, activity.optionsPanel.getVisibility());
        UIMusicStaff staff = (UIMusicStaff) activity.staffViews.get(0);
        assertEquals((int) (135 * density), staff.getLayoutParams().height);
        // Two quarters of bar 2 lie one quarter-note space apart.
        assertEquals(60 * density, (Float) staff.noteStopRenderPositions.get(5) - (Float) staff.noteStopRenderPositions.get(4), 0.01f);
        // Preferences file "pianosight" in mode 0 (MODE_PRIVATE). The values are stored in dp, not
        // pixels, so they do not depend on screen density.
        SharedPreferences preferences = activity.getSharedPreferences("pianosight", 0);
        assertEquals(135, preferences.getInt("staffHeight", 0));
        assertEquals(60, preferences.getInt("quarterNoteSpace", 0));
    }

    @Test
    public void oneHandChosenInTheOptionsLeavesTheSongForTheUser() throws Exception {
        SongDetailActivity activity = ScreenFlow.openShortSong();
        activity.findViewById(R.id.btnOptions).performClick();
        activity.bothHandsRadio.setChecked(true);
        activity.findViewById(R.id.btnOkOptions).performClick();
        // The right hand is the user's: its staff goes to the accompaniment, the left hand's stays.
        assertEquals(1, activity.currentSong.tracks.size());
        // Only the F-clef staff is left in currentSong. currentSong.original still has the G-clef
        // staff as its first track.
        assertEquals(Clef.F, ((Staff) activity.currentSong.tracks.get(0)).clef);
        assertEquals(Clef.G, ((Staff) activity.currentSong.original.tracks.get(0)).clef);
    }

    @Test
    public void chosenSectionShowsOnlyItsBarsUntilTheWholeSongIsChosen() throws Exception {
        SongDetailActivity activity = ScreenFlow.openSong("Ode to Joy");
        UIMusicStaff staff = (UIMusicStaff) activity.staffViews.get(0);
        View chooseSection = activity.findViewById(R.id.btnChooseSection);

        // A tap on note 5 (bar 2, after note 4, as the options test shows), then choose section,
        // then a tap on note 9 marks the section's two ends. A second click on choose section
        // shows the overlay, and selectedPartOnlyRadio with a tap on the overlay applies the
        // section.
        tap(staff, 5);
        chooseSection.performClick();
        assertTrue(activity.choosingSection);
        tap(staff, 9);
        assertNotNull(activity.currentSelection.focusNote);
        chooseSection.performClick();
        assertEquals(View.VISIBLE, activity.overlayLayout.getVisibility());
        activity.selectedPartOnlyRadio.setChecked(true);
        activity.overlayLayout.performClick();

        // Bars 2 and 3 stay; the first note of bar 2, before the section, becomes a rest.
        assertEquals(2, bars(activity));
        staff = (UIMusicStaff) activity.staffViews.get(0);
        assertEquals(2, staff.measures.size());
        Measure first = (Measure) staff.measures.get(0);
        assertTrue(((NoteChord) first.notes.get(0)).isRest());
        assertTrue(!((NoteChord) first.notes.get(1)).isRest());

        // Opening the overlay again with bothRadio and tapping it brings back all 8 bars, in the
        // model and on the staff.
        chooseSection.performClick();
        activity.bothRadio.setChecked(true);
        activity.overlayLayout.performClick();
        assertEquals(8, bars(activity));
        assertEquals(8, ((UIMusicStaff) activity.staffViews.get(0)).measures.size());
    }
}
