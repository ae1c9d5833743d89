/*
 * Robolectric tests for the song screen's staff layout, run at a fixed landscape size of 800 by
 * 480 dp so line widths do not change between runs, and with native graphics so the drawn bitmaps
 * hold real pixels. One test reads the laid-out lines after the options dialog is confirmed: bar
 * counts, widths, the clef and key column, and note order. One changes the key through the tone
 * dialog and waits for the redrawn staves. One saves a two-staff song, checks that the two staves
 * line up, and looks for ink at each note in the drawn bitmaps.
 */
package app.midi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

import app.musicxml.SongLibrary;
import app.codec.CodecUtil;
import app.notation.Clef;
import app.notation.KeySignature;
import app.notation.Measure;
import app.notation.NotationUtil;
import app.notation.Score;
import com.sc.pianosight.SongDetailActivity;
import com.sc.pianosight.ScreenFlow;
import com.sc.pianosight.render.ui.UIMusicStaff;
import com.sc.pianosightfree.R;
import layout.Column;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** The song screen lays a song out in lines of bars (StaffLayoutManager, StaffLayout) and UIMusicStaff draws them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land")
public class StaffLayoutTest {

    @Test
    public void wrappedLinesBreakAtTheScreenWidthAndRestateTheClef() throws Exception {
        SongDetailActivity activity = ScreenFlow.openSong("Ode to Joy");
        // The options dialog is opened, the first volume choice is checked, and OK is pressed, so
        // the lines read below are the ones laid out after that dialog closes.
        activity.findViewById(R.id.btnOptions).performClick();
        activity.volumeRadioOne.setChecked(true);
        activity.findViewById(R.id.btnOkOptions).performClick();

        // staffViews holds one view per line, so more than one view means the song wrapped onto
        // several lines.
        int rows = activity.staffViews.size();
        assertTrue(rows > 1);
        // Running total of bars on the earlier lines: each line's start index must equal it, e.g.
        // a first line of 3 columns makes the second line start at bar 3.
        int bars = 0;
        for (int row = 0; row < rows; row++) {
            UIMusicStaff staff = (UIMusicStaff) activity.staffViews.get(row);
            List columns = staff.musicStaffRenderInfo.columns;
            assertEquals(bars, (int) (Integer) activity.currentSelection.measureStartIndices.get(row));
            bars += columns.size();
            // Every line but the last is spread to the full width; none is wider.
            if (row < rows - 1) {
                // Full-width lines must match remainingWidth to within half a unit, which allows
                // for float rounding when the bars are spread.
                assertEquals(SongDetailActivity.remainingWidth, staff.staffWidth, 0.5f);
            } else {
                assertTrue(staff.staffWidth <= SongDetailActivity.remainingWidth);
            }
            // The first column of every line holds the clef glyphs, so chordSymbol is set on every
            // line, while the accidentals of the key appear only on the first line.
            Column first = (Column) columns.get(0);
            assertNotNull(first.chordSymbol);
            if (row == 0) {
                assertNotNull(first.accidentals);
            } else {
                assertNull(first.accidentals);
            }
            // Note x positions must start after the first column's offset and rise strictly from
            // note to note within the line.
            List positions = staff.noteStopRenderPositions;
            assertTrue((Float) positions.get(0) > first.offset);
            for (int note = 1; note < positions.size(); note++) {
                assertTrue((Float) positions.get(note) > (Float) positions.get(note - 1));
            }
        }
        // All lines together hold exactly the song's 8 bars, so no bar is lost or repeated at a
        // break.
        assertEquals(8, bars);
    }

    @Test
    public void keyOfTheToneDialogWidensTheClefAndKeyOfTheLine() throws Exception {
        SongDetailActivity activity = ScreenFlow.openSong("Ode to Joy");
        // The first column is kept from before the key change, so its clef glyphs can be compared
        // with the new layout.
        Column before = (Column) ((UIMusicStaff) activity.staffViews.get(0)).musicStaffRenderInfo.columns.get(0);
        activity.findViewById(R.id.btnTone).performClick();
        // keyIndex turns the key into its position in the spinner.
        activity.toneSpinner.setSelection(NotationUtil.keyIndex(KeySignature.TWO_SHARPS));
        activity.findViewById(R.id.btnToneDialogOK).performClick();
        // The new key is applied on a thread of the screen's own, which posts the new staves.
        ScreenFlow.waitFor(() -> activity.currentSong.keySignature == KeySignature.TWO_SHARPS);
        // Runs the work that the key thread posted to the main looper, so staffViews holds the new
        // staves.
        ShadowLooper.idleMainLooper();

        UIMusicStaff staff = (UIMusicStaff) activity.staffViews.get(0);
        Column after = (Column) staff.musicStaffRenderInfo.columns.get(0);
        // One glyph stands for the whole key signature, after the clef's.
        assertEquals(before.chordSymbol.text.substring(0, 2), after.chordSymbol.text.substring(0, 2));
        assertEquals("" + CodecUtil.mapCharacter(KeySignature.TWO_SHARPS, Clef.G), after.chordSymbol.text.substring(2));
        // Bar 7, the song's last, also carries the new key, so the change reaches to the end of
        // the song.
        assertEquals(KeySignature.TWO_SHARPS, ((Measure) staff.measures.get(7)).keySignature);
        // The key button names the major key and its relative minor.
        assertEquals("D - Bm", activity.keyButton.getText().toString());
    }

    @Test
    public void twoStavesLineUpAndAreDrawnWithTheirNotesBeamsAndChords() throws Exception {
        ScreenFlow.launch();
        Score song = ScreenFlow.twoStaffSong();
        song.title = "Ode to Joy for two hands";
        // The song is saved into the library under its new title so that openSong can find it by
        // that title.
        SongLibrary.saveSong(song, null, true);
        SongDetailActivity activity = ScreenFlow.openSong(song.title);

        assertEquals(2, activity.staffViews.size());
        UIMusicStaff treble = (UIMusicStaff) activity.staffViews.get(0);
        UIMusicStaff bass = (UIMusicStaff) activity.staffViews.get(1);
        // The bass quarters of bar 1 start with the treble's E, E, first F and first G (ticks 0 to 1440).
        int[] trebleNotes = {0, 1, 2, 4};
        // A bass note and the treble note that starts with it must share an x position to within
        // 0.01; treble note 3 is skipped because it starts no bass note.
        for (int note = 0; note < 4; note++) {
            assertEquals((Float) treble.noteStopRenderPositions.get(trebleNotes[note]),
                    (Float) bass.noteStopRenderPositions.get(note), 0.01f);
        }
        // The treble has exactly one beam group and the bass none.
        assertEquals(1, treble.upperBeamLayouts.size());
        assertEquals(0, bass.upperBeamLayouts.size());
        boolean chordShown = false;
        // The chord symbol C7 must appear as the text of one of the countdown container's TextView
        // children.
        for (int child = 0; child < activity.countdownContainer.getChildCount(); child++) {
            View view = activity.countdownContainer.getChildAt(child);
            chordShown |= view instanceof TextView && "C7".equals(((TextView) view).getText().toString());
        }
        assertTrue(chordShown);

        for (UIMusicStaff staff : new UIMusicStaff[] {treble, bass}) {
            Bitmap picture = ScreenFlow.draw(staff, staff.getLayoutParams().width, staff.getLayoutParams().height);
            for (int note = 0; note < staff.noteStops.size(); note++) {
                int x = (int) (float) (Float) staff.noteStopRenderPositions.get(note);
                // Ink at the note beside the five staff lines, which run the whole width.
                int ink = ScreenFlow.ink(picture, x, x + 8, 0, picture.getHeight());
                int lines = 0;
                for (int line = 0; line < 5; line++) {
                    // Staff line rows lie 2 half-spaces apart from staffTop, e.g. a half-space of
                    // 5 puts them at staffTop plus 0, 10, 20, 30 and 40.
                    int y = (int) (staff.staffTop + line * 2 * staff.halfSpace);
                    lines += ScreenFlow.ink(picture, x, x + 8, y - 1, y + 2);
                }
                // Ink on the five line rows, each 3 pixels tall, is subtracted, so only a positive
                // remainder shows that the note itself was drawn.
                assertTrue("note " + note, ink - lines > 0);
            }
            // The treble's lyrics stand under its first note, in the lowest 10 dp of the view; the bass has none.
            int first = (int) (float) (Float) staff.noteStopRenderPositions.get(0);
            int bottom = picture.getHeight();
            // The strip runs from 10 pixels left to 30 pixels right of the first note, over the
            // lowest 10 dp, e.g. 20 pixels at density 2; only the treble may have ink there.
            assertEquals(staff == treble, ScreenFlow.ink(picture, first - 10, first + 30, bottom - (int) (10 * AppSettings.screenDensity), bottom) > 0);
        }
    }
}
