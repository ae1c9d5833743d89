/*
 * Creates songs, edits them in the song editor and its song info, lyric lines and measure screens,
 * and changes settings. Each test then checks the Score that SongLibrary holds, either after a
 * save or straight from the editor. ScreenFlow helpers launch activities, follow each started
 * intent to the next screen, tap views and run the looper. The tests share static state:
 * AppSettings fields such as songTitle and hasRated are set before the screen that reads them
 * starts, and SongLibrary is a singleton. Notes that sound are read with notesOn from SYNTH_LOG,
 * and the log is deleted before the action under test so only new notes count. Spinners in this
 * class report a new selection only after the looper runs, so the tests idle the main looper after
 * setSelection when a listener matters.
 */
package com.sc.pianosight;

import static com.sc.pianosight.ScreenFlow.launch;
import static com.sc.pianosight.ScreenFlow.SYNTH_LOG;
import static com.sc.pianosight.ScreenFlow.next;
import static com.sc.pianosight.ScreenFlow.notesOn;
import static com.sc.pianosight.ScreenFlow.open;
import static com.sc.pianosight.ScreenFlow.pressOk;
import static com.sc.pianosight.ScreenFlow.run;
import static com.sc.pianosight.ScreenFlow.saveUserSong;
import static com.sc.pianosight.ScreenFlow.start;
import static com.sc.pianosight.ScreenFlow.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AbsoluteLayout;
import android.widget.TextView;

import app.midi.AppSettings;
import app.midi.ScoreHelper;
import app.musicxml.SongLibrary;
import app.notation.Clef;
import app.notation.KeySignature;
import app.notation.Measure;
import app.notation.NoteChord;
import app.notation.NoteType;
import app.notation.Score;
import app.notation.Staff;
import com.sc.pianosight.render.ui.UIMusicStaff;
import com.sc.pianosight.model.music.Accidental;
import com.sc.pianosightfree.R;
import layout.Column;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** A new song, and the song, song info and lyric lines editors; the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class SongEditingTest {

    /** A spinner tells its listener of a new selection after layout, as on Android, not at once. */
    @BeforeClass
    public static void realSpinnerSelection() {
        // Set before any test in the class builds its activities, so every spinner in this class
        // uses the real selection path.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @AfterClass
    public static void shadowSpinnerSelection() {
        // Clearing the property leaves other test classes in the same JVM with the shadow's
        // immediate selection.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /** The song editor on a song the user has: a copy of a library song under his own title. */
    private static ActivityController<SongEditingActivity> editUserSong(Activity from) {
        // The song is saved and AppSettings.songTitle is set before the editor starts, so both are
        // in place when the editor is created.
        saveUserSong("My song", null);
        AppSettings.songTitle = "My song";
        return start(SongEditingActivity.class, new Intent(from, SongEditingActivity.class));
    }

    /** From the launcher, with the test's purchase that allows song creation: a new piano song in 4/4 at 90 bpm. */
    private static NewSongActivity newPianoSong(String title) {
        WelcomeActivity welcome = launch();
        // Without this call, New Song opens UpgradeActivity, as
        // songCreationIsLockedInTheFreeVersion checks.
        ScoreHelper.saveFullSongLibrary(); // the test's purchase, which allows song creation
        welcome.btnSongLibraryPressed(null);
        SongsActivity songs = next(welcome, SongsActivity.class);
        songs.btnNewSongPressed(null);
        NewSongActivity newSong = next(songs, NewSongActivity.class);
        newSong.songNameEdit.setText(title);
        newSong.tempoEdit.setText("90");
        // A touch-down on the first instrument label opens the instrument chooser. With only group
        // 2 expanded, flat positions 0 to 2 are the group headers and position 3 is group 2's
        // first child.
        newSong.instrumentLabel1.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        newSong.instrumentChooserList.expandGroup(2);
        newSong.instrumentChooserList.performItemClick(null, 3, 0); // keyboards: piano
        // Done saves the song and starts the editor; callers pick up the editor with next(newSong,
        // ...).
        newSong.btnDonePressed(null);
        return newSong;
    }

    @Test
    public void songCreationIsLockedInTheFreeVersion() {
        WelcomeActivity welcome = launch();
        welcome.btnSongLibraryPressed(null);
        SongsActivity songs = next(welcome, SongsActivity.class);
        songs.btnNewSongPressed(null);
        // The locked button starts UpgradeActivity in place of the new-song screen.
        assertEquals(UpgradeActivity.class.getName(), shadowOf(songs).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aNewSongIsSavedAndOpensInTheEditor() {
        NewSongActivity newSong = newPianoSong("New tune");

        Score saved = SongLibrary.getInstance().findSong("New tune", null);
        assertEquals(90, saved.tempo);
        assertEquals(2, saved.tracks.size()); // the piano's treble and bass staffs
        assertTrue(SongLibrary.getInstance().importedSongs.contains("New tune"));
        SongEditingActivity editor = next(newSong, SongEditingActivity.class);
        assertEquals("New tune", editor.songNameLabel.getText().toString());
        assertEquals(2, editor.staffViews.size());
        // Done on the song info screen with nothing changed must keep both of the piano's tracks.
        open(editor, SongInfoEditingActivity.class).btnDonePressed(null);
        assertEquals(2, editor.score.tracks.size()); // the bass staff stays the piano's second staff
    }

    /** A finger on a key or label of the editor's panel, at its middle. */
    private static void touch(View key) {
        // The key's x, y, width and height are relative to its parent panel, so the tap goes to
        // the parent at the key's centre. For example, x 100 and width 40 give a tap at 120.
        AbsoluteLayout.LayoutParams at = (AbsoluteLayout.LayoutParams) key.getLayoutParams();
        tap((View) key.getParent(), at.x + at.width / 2F, at.y + at.height / 2F);
    }

    @Test
    public void notesEnteredInTheEditorAreSaved() throws Exception {
        NewSongActivity newSong = newPianoSong("Keys");
        SongEditingActivity editor = next(newSong, SongEditingActivity.class);
        // The keys lie in their rows as the editor opens: notes above, rest and octave keys among them, labels below.
        int keyY = ((AbsoluteLayout.LayoutParams) editor.noteKey17.getLayoutParams()).y;
        assertEquals(keyY, ((AbsoluteLayout.LayoutParams) editor.noteKey9.getLayoutParams()).y);
        assertTrue(((AbsoluteLayout.LayoutParams) editor.noteKey17.getLayoutParams()).x > ((AbsoluteLayout.LayoutParams) editor.noteKey9.getLayoutParams()).x);
        assertTrue(((AbsoluteLayout.LayoutParams) editor.noteKey0.getLayoutParams()).y > keyY);
        assertTrue(((AbsoluteLayout.LayoutParams) editor.backspaceLabel.getLayoutParams()).y > ((AbsoluteLayout.LayoutParams) editor.shiftLabel.getLayoutParams()).y);

        AbsoluteLayout.LayoutParams treble = (AbsoluteLayout.LayoutParams) ((View) editor.staffViews.get(0)).getLayoutParams();
        // Taps 20 pixels inside the treble staff at half its height, which selects where notes go.
        // The staff's layout y is in content coordinates, so the scroll view's scrollY is
        // subtracted to get a point on screen.
        tap(editor.scrollView, treble.x + 20, treble.y + treble.height / 2F - editor.scrollView.getScrollY());
        // The log is deleted so notesOn sees only the note that the key plays.
        Files.deleteIfExists(Paths.get(SYNTH_LOG));
        touch(editor.timing8);
        touch(editor.noteKey0); // the lower row an octave up
        // Saved pitches count staff steps: C4 is 7, so D4 is 8, E4 is 9, F4 is 10 and A4 is 12.
        // That is why the asserts below expect 7, 10, 12 and, after Up, 10.
        touch(editor.noteKey1); // C4, an eighth
        assertEquals(Arrays.asList(60), notesOn(15)); // the key sounds
        touch(editor.timing4);
        touch(editor.sharpLabel);
        touch(editor.noteKey4); // F#4
        touch(editor.shiftLabel);
        touch(editor.noteKey6); // A4 joins it
        touch(editor.shiftLabel);
        touch(editor.chordLabel);
        touch(editor.letterG);
        touch(editor.seventhChord);
        touch(editor.toKeyboardLabel);
        // The chord symbol is looked up by the first selected chord, which is the F#4 and A4 chord
        // entered above.
        TextView symbol = (TextView) editor.chordSymbolViews.get(editor.selectedChords.get(0)); // shown above its chord
        assertEquals("G7", symbol.getText().toString());
        // The symbol's y must be above the top line of the treble staff, measured from the staff's
        // layout y.
        assertTrue(((AbsoluteLayout.LayoutParams) symbol.getLayoutParams()).y < treble.y + ((UIMusicStaff) editor.staffViews.get(0)).getStaffYTop());
        touch(editor.noteKey3); // E4
        touch(editor.noteKey2); // D4
        touch(editor.backspaceLabel); // D4 goes
        UIMusicStaff staffView = (UIMusicStaff) editor.staffViews.get(0); // a finger on E4 selects it
        // The staff view's recorded x for the selected chord (E4) is found by that chord's index
        // in noteStops.
        float x = (Float) staffView.noteStopRenderPositions.get(staffView.noteStops.indexOf(editor.selectedChords.get(0)));
        tap(editor.scrollView, treble.x + x, treble.y + treble.height / 2F - editor.scrollView.getScrollY());
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS); // a frame lays out the Up and Down panel
        tap(editor.upDownLayout); // Up: E4 moves to F4
        // The rest is selected, then Replace with a whole C4. Bar 1 already holds an eighth and
        // two quarters, which is 5 of its 8 eighths, so the whole note goes to bar 2 and bar 1
        // keeps 3 chords.
        touch(editor.noteKey8); // a rest
        touch(editor.replaceLabel);
        touch(editor.timing1);
        touch(editor.noteKey1); // a whole C4 in its place no longer fits the bar
        assertTrue(editor.saveButton.isEnabled());
        editor.btnSavePressed(null);

        Staff staff = (Staff) SongLibrary.getInstance().findSong("Keys", null).tracks.get(0);
        assertEquals(2, staff.bars.size());
        List<NoteChord> chords = ((Measure) staff.bars.get(0)).notes;
        assertEquals(3, chords.size());
        assertEquals(NoteType.EIGHTH, chords.get(0).duration);
        assertEquals(7, chords.get(0).notes.get(0).pitch);
        assertEquals(NoteType.QUARTER, chords.get(1).duration);
        assertEquals(2, chords.get(1).notes.size());
        assertEquals(10, chords.get(1).notes.get(0).pitch);
        assertEquals(Accidental.SHARP, chords.get(1).notes.get(0).accidental);
        assertEquals(12, chords.get(1).notes.get(1).pitch);
        assertEquals("G7", chords.get(1).chordSymbol.toString());
        assertEquals(10, chords.get(2).notes.get(0).pitch);
        assertEquals(NoteType.WHOLE, ((NoteChord) ((Measure) staff.bars.get(1)).notes.get(0)).duration);

        RuntimeEnvironment.setQualifiers("+land"); // turned: one row of keys, staffs as wide as the screen
        // setQualifiers only changes the configuration, so the test calls onConfigurationChanged
        // itself. The same activity, with the same key fields, is laid out again for landscape.
        editor.onConfigurationChanged(editor.getResources().getConfiguration());
        assertEquals(View.GONE, editor.noteKey11.getVisibility());
        assertEquals(((AbsoluteLayout.LayoutParams) editor.noteKey2.getLayoutParams()).y, ((AbsoluteLayout.LayoutParams) editor.noteKey10.getLayoutParams()).y);
        assertEquals(SongEditingActivity.landscapeStaffWidth, ((View) editor.staffViews.get(0)).getLayoutParams().width);
    }

    /** Chooses the item of the editor's options menu with the title, as a finger on it does. */
    private static void choose(SongEditingActivity editor, int title) {
        // Passes the title's position in menuTitles as the menu item id.
        editor.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, editor.menuTitles.indexOf(editor.getString(title)), 0);
    }

    @Test
    public void anEditIsUndoneAndRedoneTheSongPlaysAndTheMenuOpensItsScreens() throws Exception {
        NewSongActivity newSong = newPianoSong("Menu");
        // Starts the editor from the intent that NewSongActivity started, and keeps the controller
        // so the editor can be paused and resumed later.
        ActivityController<SongEditingActivity> controller = start(SongEditingActivity.class, shadowOf(newSong).getNextStartedActivity());
        SongEditingActivity editor = controller.get();
        AbsoluteLayout.LayoutParams treble = (AbsoluteLayout.LayoutParams) ((View) editor.staffViews.get(0)).getLayoutParams();
        tap(editor.scrollView, treble.x + 20, treble.y + treble.height / 2F - editor.scrollView.getScrollY());
        // The whole score is compared as XML: undo must return exactly to before, and redo must
        // return exactly to entered.
        String before = editor.score.toXml();
        touch(editor.noteKey0);
        touch(editor.noteKey1); // C4
        String entered = editor.score.toXml();
        editor.undoButton.performClick();
        assertEquals(before, editor.score.toXml());
        assertTrue(editor.redoButton.isEnabled());
        editor.redoButton.performClick();
        assertEquals(entered, editor.score.toXml());

        Files.deleteIfExists(Paths.get(SYNTH_LOG));
        ((AudioManager) editor.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 8, 0); // the media volume up
        editor.playButton.performClick();
        // Polls up to 400 times with run(25) and stops as soon as any note-on is logged, so a slow
        // start does not fail the test while it stays bounded.
        for (int i = 0; i < 400 && notesOn(0).isEmpty(); i++) {
            run(25);
        }
        assertEquals(Arrays.asList(60), notesOn(0));
        // A second click on the play button stops playback, and the score's player must report
        // stopped.
        editor.playButton.performClick(); // Stop
        assertTrue(editor.score.player.stopped);

        choose(editor, R.string.edit_song_info);
        SongInfoEditingActivity info = next(editor, SongInfoEditingActivity.class);
        info.extraInfoEdit.setText("Trad.");
        info.btnDonePressed(null);
        // Pausing and resuming the editor stands for returning from the info screen. The new extra
        // info is checked only after the resume.
        controller.pause().resume();
        assertEquals("Trad.", editor.extraInfoLabel.getText().toString());
        tap(editor.scrollView, treble.x + 20, treble.y + treble.height / 2F - editor.scrollView.getScrollY());
        choose(editor, R.string.edit_selected_measure);
        MeasureEditingActivity measure = next(editor, MeasureEditingActivity.class);
        assertEquals("90", measure.tempoEdit.getText().toString());
        // Clef position 3 is refused: Done leaves the measure screen open. Position 0 is then
        // accepted and the screen finishes.
        measure.clefSpinner.setSelection(3); // the neutral clef is refused
        measure.btnDonePressed(null);
        assertFalse(measure.isFinishing());
        measure.clefSpinner.setSelection(0);
        // Numerator position 2 is saved as numerator 3, as the 3/4 assert at the end shows.
        measure.numeratorSpinner.setSelection(2);
        tap(measure.otherTimeLabel); // 3/4
        measure.tempoEdit.setText("60");
        measure.btnDonePressed(null);
        assertTrue(measure.isFinishing());
        editor.saveButton.performClick();

        Score saved = SongLibrary.getInstance().findSong("Menu", null);
        assertEquals("Trad.", saved.extraInfo);
        Measure bar = (Measure) ((Staff) saved.tracks.get(0)).bars.get(0);
        assertEquals(7, ((NoteChord) bar.notes.get(0)).notes.get(0).pitch);
        assertEquals(60, bar.tempo);
        assertEquals(3, bar.timeSignature.numerator);
    }

    @Test
    public void theMeasureScreenChangesTheKeyTimeAndBeamingOfTheBars() {
        SongEditingActivity editor = next(newPianoSong("Bars"), SongEditingActivity.class);
        AbsoluteLayout.LayoutParams treble = (AbsoluteLayout.LayoutParams) ((View) editor.staffViews.get(0)).getLayoutParams();
        tap(editor.scrollView, treble.x + 20, treble.y + treble.height / 2F - editor.scrollView.getScrollY());
        touch(editor.timing4);
        for (int i = 0; i < 4; i++) {
            // Each touch adds a quarter C4, so four touches fill bar 1 of the 4/4 song.
            touch(editor.noteKey1); // four quarters fill the 4/4 bar
        }
        choose(editor, R.string.edit_selected_measure);
        MeasureEditingActivity measure = next(editor, MeasureEditingActivity.class);
        // Runs the looper so the key spinner's selection listener has run before its position is
        // read.
        ShadowLooper.idleMainLooper();
        // Position 7 is the bar's C major. Position 9 is saved as TWO_FLATS, the key of B flat.
        assertEquals(7, measure.keySpinner.getSelectedItemPosition()); // the bar's C major
        measure.keySpinner.setSelection(9); // B flat major
        tap(measure.otherTimeLabel);
        measure.numeratorSpinner.setSelection(2); // 3/4
        // After the looper runs, the beaming spinner lists the beamings for 3/4, with "3/4" first.
        ShadowLooper.idleMainLooper();
        assertEquals("3/4", measure.beamTimeSignatureSpinner.getItemAtPosition(0)); // the beamings of 3/4
        // With this switch on, the key and time reach every bar of every staff, as the loop over
        // all tracks checks.
        measure.changeFollowingMeasuresSwitch.setChecked(true);
        measure.btnDonePressed(null);
        choose(editor, R.string.edit_selected_measure);
        measure = next(editor, MeasureEditingActivity.class);
        ShadowLooper.idleMainLooper();
        assertEquals(9, measure.keySpinner.getSelectedItemPosition());
        Measure bar = (Measure) ((Staff) editor.score.tracks.get(0)).bars.get(0);
        // The beaming is kept so that a change to the clef alone can be shown to leave it equal.
        Object beaming = bar.beamingTimeSignature;
        measure.clefSpinner.setSelection(1);
        measure.btnDonePressed(null); // the clef alone changes
        assertEquals(beaming, bar.beamingTimeSignature);
        editor.btnSavePressed(null);

        for (Object staff : SongLibrary.getInstance().findSong("Bars", null).tracks) {
            for (Object each : ((Staff) staff).bars) {
                assertEquals(KeySignature.TWO_FLATS, ((Measure) each).keySignature);
                assertEquals(3, ((Measure) each).timeSignature.numerator);
            }
        }
        Staff saved = (Staff) SongLibrary.getInstance().findSong("Bars", null).tracks.get(0);
        // In 3/4, three of the four quarters stay in bar 1 and the fourth moves to bar 2.
        assertEquals(3, ((Measure) saved.bars.get(0)).notes.size()); // no bar holds more than its time
        assertEquals(1, ((Measure) saved.bars.get(1)).notes.size());
        // Clef position 1 is saved as Clef.F.
        assertEquals(Clef.F, ((Measure) saved.bars.get(0)).clef);
    }

    @Test
    public void editsOfTheSongInfoAndLyricLinesAreSavedWhenTheEditorCloses() {
        WelcomeActivity welcome = launch();
        ActivityController<SongEditingActivity> controller = editUserSong(welcome);
        SongEditingActivity editor = controller.get();
        // The song is laid out in lines of staffs, one measure on the first of the narrow screen.
        assertEquals(8, editor.staffViews.size());
        // The first line of the narrow screen has a single column in its staff's render info.
        assertEquals(1, ((UIMusicStaff) editor.staffViews.get(0)).getMusicStaffRenderInfo().columns.size());

        SongInfoEditingActivity info = open(editor, SongInfoEditingActivity.class);
        // Tempo 72 shows in the editor as "= 72" after the resume.
        info.tempoEdit.setText("72");
        info.btnDonePressed(null);
        assertTrue(info.isFinishing());
        LyricLinesEditingActivity lyrics = open(editor, LyricLinesEditingActivity.class);
        lyrics.btnNewPressed(null);
        // Clef position 1 and the two-layer switch are saved as Clef.F and twoLayerMode on the
        // first staff, alongside the new lyric line.
        lyrics.clefSpinner.setSelection(1);
        lyrics.twoLayersSwitch.setChecked(true);
        lyrics.btnDonePressed(null);
        controller.pause().resume();
        assertEquals("= 72", editor.tempoValueLabel.getText().toString());
        assertTrue(editor.saveButton.isEnabled()); // for the user who saves by hand
        assertEquals(Clef.F, ((UIMusicStaff) editor.staffViews.get(0)).staffClef);
        // The looper runs before scrolling so the line positions have been laid out and the scroll
        // has a target past 0.
        ShadowLooper.idleMainLooper();
        editor.btnLastMeasurePressed(null); // the last line of staffs scrolls into view
        assertTrue(editor.scrollView.getScrollY() > 0);

        editor.btnDonePressed(null);
        // Done asks before closing. After pressOk the editor finishes and the song is saved with
        // tempo 72, the F clef, two layers and one lyric line.
        pressOk();
        assertTrue(editor.isFinishing());
        Score saved = SongLibrary.getInstance().findSong("My song", null);
        assertEquals(72, saved.tempo);
        Staff staff = (Staff) saved.tracks.get(0);
        assertEquals(Clef.F, ((Measure) staff.bars.get(0)).clef);
        assertTrue(staff.twoLayerMode);
        assertEquals(1, saved.maxLyricLines(0));
    }

    @Test
    public void aLyricLineIsDeletedFromASongWithWordsUnderSomeNotes() throws Exception {
        WelcomeActivity welcome = launch();
        Score song = ScreenFlow.twoStaffSong(); // words under the first four notes only
        song.title = "My song";
        SongLibrary.saveSong(song, null, true);
        AppSettings.songTitle = "My song";
        SongEditingActivity editor = start(SongEditingActivity.class, new Intent(welcome, SongEditingActivity.class)).get();
        LyricLinesEditingActivity lyrics = open(editor, LyricLinesEditingActivity.class);
        ((View) lyrics.deleteButtons.get(0)).performClick();
        lyrics.btnDonePressed(null);
        assertEquals(0, editor.score.maxLyricLines(0));
    }

    @Test
    public void settingsAreSavedAndLoadedBack() {
        WelcomeActivity welcome = launch();
        welcome.btnSettingsPressed(null);
        SettingActivity settings = next(welcome, SettingActivity.class);
        // The asserts below show how progress values map to stored values: staff size progress 3
        // becomes 7, lyric font progress 2 becomes 11, and staff height progress 1 becomes 90.
        settings.staffSizeBar.setProgress(3);
        settings.lyricFontSizeBar.setProgress(2);
        settings.staffHeightBar.setProgress(1);
        settings.autoSaveSwitch.setChecked(false);
        settings.btnDonePressed(null);

        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("pianosight", 0);
        assertEquals(7, prefs.getInt("staffSize", 0));
        // The statics are cleared and autoSave is set the other way, so the values after launch
        // can only have come from the saved preferences.
        AppSettings.staffSize = AppSettings.lyricFontSize = AppSettings.staffHeight = 0;
        AppSettings.autoSave = true;
        launch(); // a restart: the statics as a new process has them
        assertEquals(7, AppSettings.staffSize);
        assertEquals(11, AppSettings.lyricFontSize);
        assertEquals(90, AppSettings.staffHeight);
        assertFalse(AppSettings.autoSave);
    }

    @Test
    public void formattingASongPreviewsItsStaffAndChangesTheSong() {
        WelcomeActivity welcome = launch();
        SongEditingActivity editor = editUserSong(welcome).get();
        AppSettings.hasRated = false; // the song editor's format screen, not the app's defaults
        SettingActivity settings = open(editor, SettingActivity.class);
        assertEquals(1, settings.staffSizeBar.getProgress()); // the song's staff size 5
        // The song beams in 2/4: the preview shows four beamed eighths.
        assertEquals(4, ((Column) settings.previewStaff.getMusicStaffRenderInfo().columns.get(0)).upperNotes.size());
        // On this screen progress 3 again means staff size 7. It changes the preview at once and
        // reaches editor.score.layout only on Done, which also marks the song unsaved.
        settings.staffSizeBar.setProgress(3);
        assertEquals(7F, settings.previewStaff.songFormat.staffSize, 0F);
        settings.btnDonePressed(null);
        assertEquals(7F, editor.score.layout.staffSize, 0F);
        assertTrue(editor.hasUnsavedChanges);
    }

    @Test
    public void theFormatScreenWithNoSongBeingEditedClosesForTheSongList() {
        WelcomeActivity welcome = launch();
        // With no editor instance, the format screen opened from the welcome screen starts
        // SongsActivity and finishes itself.
        SongEditingActivity.instance = null; // a new process, brought back on the format screen
        AppSettings.hasRated = false;
        SettingActivity settings = open(welcome, SettingActivity.class);
        next(settings, SongsActivity.class);
        // Left open, its Done would read the beam lists that were never built.
        assertTrue(settings.isFinishing());
    }
}
