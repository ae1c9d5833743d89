/*
 * Drives the app's three import paths under Robolectric: the import screen with its MIDI options
 * screen, the imported-songs screen with its inline MIDI options, and the song library's add
 * button. Each test picks a document through ScreenFlow, presses the screen's buttons and waits
 * for ScreenFlow.message() to be set. It then reads the stored song back from the SongLibrary
 * singleton to check bars, tracks, key, lyrics and folder. A null folder means a top-level user
 * song.
 */
package com.sc.pianosight;

import static com.sc.pianosight.ScreenFlow.document;
import static com.sc.pianosight.ScreenFlow.launch;
import static com.sc.pianosight.ScreenFlow.message;
import static com.sc.pianosight.ScreenFlow.next;
import static com.sc.pianosight.ScreenFlow.open;
import static com.sc.pianosight.ScreenFlow.pick;
import static com.sc.pianosight.ScreenFlow.press;
import static com.sc.pianosight.ScreenFlow.pressOk;
import static com.sc.pianosight.ScreenFlow.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import app.musicxml.SongLibrary;
import app.notation.Instrument;
import app.notation.KeySignature;
import app.notation.Measure;
import app.notation.NoteChord;
import app.notation.Score;
import app.notation.Staff;

import com.sc.pianosightfree.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Songs come in from .sc, MusicXML, .mxl, MIDI (with its options) and .sbk files, into the user's songs and folders. */
@RunWith(RobolectricTestRunner.class)
public class SongImportTest {

    /**
     * Looks up a stored song by title and folder. Null is the top level; a folder name finds songs
     * that a backup placed into that folder.
     */
    private static Score saved(String title, String folder) {
        return SongLibrary.getInstance().findSong(title, folder);
    }

    /**
     * Wraps a classpath resource under /import/ as a document Uri carrying the file's own name, so
     * the screen sees its real extension.
     */
    private static Uri resource(String name) throws Exception {
        return document(name, SongImportTest.class.getResourceAsStream("/import/" + name));
    }

    /** Chooses the document on the screen and imports it, through the screen's buttons; waits for its message. */
    private static void importDocument(Activity screen, Uri document) throws InterruptedException {
        // The same three steps as a user: choose, pick the document in the picker, then import.
        screen.findViewById(R.id.btnChooseFile).performClick();
        pick(screen, document);
        screen.findViewById(R.id.btnImport).performClick();
        // Waiting here lets every caller assert on the message right after this returns. Callers
        // usually dismiss it with pressOk.
        waitFor(() -> message() != null);
    }

    @Test
    public void importScreenReadsSongFilesAndHandsMidiFilesToItsOptions() throws Exception {
        WelcomeActivity welcome = launch();
        SongImportingActivity importing = open(welcome, SongImportingActivity.class);
        // A .sc file is the song file that the export screen copies out: the stored format.
        importing.btnChooseFilePressed(null);
        // The song file is opened from the app's assets and offered under a .sc name.
        pick(importing, document("Ode.sc", welcome.getAssets().open("songs/Ode to Joy")));
        // Picking a .sc file leaves the message label empty. The MusicXML pick below instead shows
        // a notice there before any import.
        assertEquals("", importing.messageLabel.getText().toString());
        importing.btnNextPressed(null);
        assertEquals(importing.getString(R.string.import_success), message());
        // Stored at the top level, with 8 bars.
        assertEquals(8, saved("Ode to Joy", null).maxBarCount());
        pressOk();
        // OK on the success message finishes the screen, so the next round opens a fresh import
        // screen.
        assertTrue(importing.isFinishing());
        importing = open(welcome, SongImportingActivity.class);
        importing.btnChooseFilePressed(null);
        pick(importing, document("Ode.sc", welcome.getAssets().open("songs/Ode to Joy")));
        importing.btnNextPressed(null);
        // The same title again asks first, with the song_override text filled with the title. OK
        // then overwrites, and success follows.
        assertEquals(String.format(importing.getString(R.string.song_override), "Ode to Joy"), message());
        pressOk();
        assertEquals(importing.getString(R.string.import_success), message());

        importing = open(welcome, SongImportingActivity.class);
        importing.btnChooseFilePressed(null);
        pick(importing, resource("Little Tune.musicxml"));
        // Picking MusicXML alone shows the partial-support guide, and the measures notice
        // formatted with 20.
        assertEquals(importing.getString(R.string.the_app_not_fully_support_musicxml), importing.guideLabel.getText().toString());
        assertEquals(String.format(importing.getString(R.string.only_measures_of_the_file_imported), 20), importing.messageLabel.getText().toString());
        importing.btnNextPressed(null);
        Score tune = saved("Little Tune", null);
        // The saved tune keeps 2 bars, the file's one-sharp key and the first chord's first lyric
        // syllable.
        assertEquals(2, tune.maxBarCount());
        assertEquals(KeySignature.ONE_SHARP, tune.keySignature);
        NoteChord first = ((Measure) ((Staff) tune.tracks.get(0)).bars.get(0)).notes.get(0);
        assertEquals("la", first.lyrics.get(0));

        importing.btnChooseFilePressed(null);
        pick(importing, resource("Trio.mid"));
        importing.btnNextPressed(null);
        // A MIDI file opens the options screen instead of saving at once; next() returns that
        // started screen.
        SongImportingOptionActivity options = next(importing, SongImportingOptionActivity.class);
        // Index 3 of the smallest-note spinner is chosen. Its effect is checked only through the
        // saved track and bar counts.
        options.smallestNoteSpinner.setSelection(3);
        options.btnDonePressed(null);
        assertEquals(options.getString(R.string.import_success), message());
        Score trio = saved("Trio", null);
        // One track per staff of the file (three), and 2 bars.
        assertEquals(3, trio.tracks.size());
        assertEquals(2, trio.maxBarCount());
    }

    @Test
    public void midiFileWhoseKeyChangesInItsSecondBarImports() throws Exception {
        SongImportingActivity importing = open(launch(), SongImportingActivity.class);
        importing.btnChooseFilePressed(null);
        pick(importing, resource("Key Change.mid"));
        importing.btnNextPressed(null);
        next(importing, SongImportingOptionActivity.class).btnDonePressed(null);
        assertEquals(importing.getString(R.string.import_success), message());
        // Staff.bars is a raw list, so each bar is cast to Measure.
        ArrayList bars = ((Staff) saved("Key Change", null).tracks.get(0)).bars;
        assertEquals(2, bars.size());
        // The key is kept per measure: none in bar 1, one sharp in bar 2.
        assertEquals(KeySignature.NO_ACCIDENTALS, ((Measure) bars.get(0)).keySignature);
        assertEquals(KeySignature.ONE_SHARP, ((Measure) bars.get(1)).keySignature);
    }

    @Test
    public void importedSongsScreenImportsArchivesBackupsAndMidiWithItsOptions() throws Exception {
        WelcomeActivity welcome = launch();
        welcome.btnUserImportedSongsPressed(null);
        UserImportedSongsActivity imported = next(welcome, UserImportedSongsActivity.class);

        imported.btnAddPressed(null);
        // A compressed .mxl goes through the same add button and gives the same 2-bar tune.
        importDocument(imported, resource("Little Tune.mxl"));
        assertEquals(imported.getString(R.string.import_success), message());
        pressOk();
        assertEquals(2, saved("Little Tune", null).maxBarCount());

        // A backup whose folder entry names the folder that its songs go into.
        ByteArrayOutputStream backup = new ByteArrayOutputStream();
        // The try block closes the zip, which finishes the archive before toByteArray reads it.
        try (ZipOutputStream zip = new ZipOutputStream(backup)) {
            // This entry has no data; its name carries the folder "Duets" that the later asserts
            // expect.
            zip.putNextEntry(new ZipEntry("BEE_FolderName_Duets.psfn"));
            zip.putNextEntry(new ZipEntry("Ode to Joy"));
            // The song entry holds the XML of the "Ode to Joy" found with no folder.
            zip.write(saved("Ode to Joy", null).toXml().getBytes("UTF-8"));
        }
        imported.btnAddPressed(null);
        importDocument(imported, document("friends.sbk", new ByteArrayInputStream(backup.toByteArray())));
        pressOk();
        // The folder becomes a second group after the imported songs group.
        assertEquals(2, imported.groupTitles.size());
        assertEquals("Duets", imported.groupTitles.get(1));
        // The same song now also reads back from folder Duets, with 8 bars.
        assertEquals(8, saved("Ode to Joy", "Duets").maxBarCount());

        // A MIDI file of three staves asks for the options: melody channel and level.
        imported.btnAddPressed(null);
        importDocument(imported, resource("Trio.mid"));
        // On this screen a MIDI import first asks question_generate_from_midi. The negative button
        // shows the inline options instead.
        assertEquals(imported.getString(R.string.question_generate_from_midi), message());
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(View.VISIBLE, imported.midiOptionsLayout.getVisibility());
        imported.btnChooseAnotherChannelPressed(null);
        // One row per channel, three for this file.
        assertEquals(3, imported.channelChooser.getChildCount());
        // "Listen" sounds the notes of the channel until it is pressed again.
        Button listen = (Button) ((LinearLayout) imported.channelChooser.getChildAt(1)).getChildAt(2);
        // The count before listening, so only new notes prove that Listen sounded.
        int before = ScreenFlow.notesOn(0).size();
        listen.performClick();
        // Polls up to 400 steps of 25, stopping once the count grows. A timeout leaves the loop
        // too, and the assertion below catches it.
        for (int i = 0; i < 400 && ScreenFlow.notesOn(0).size() == before; i++) {
            ScreenFlow.run(25);
        }
        // The second press stops the sound before the check.
        listen.performClick();
        assertTrue(ScreenFlow.notesOn(0).size() > before);
        ((LinearLayout) imported.channelChooser.getChildAt(1)).getChildAt(0).performClick();
        imported.btnOKChooseChannelPressed(null);
        imported.basicRadio.setChecked(true);
        ArrayList<View> buttons = new ArrayList<>();
        // The Import control is found by its text. Any non-Button match is skipped by the
        // instanceof test.
        imported.midiOptionsLayout.findViewsWithText(buttons, "Import", View.FIND_VIEWS_WITH_TEXT);
        for (View button : buttons) {
            if (button instanceof Button) {
                button.performClick();
            }
        }
        waitFor(() -> message() != null);
        assertEquals(imported.getString(R.string.import_success), message());
        pressOk();
        // After success and OK the options layout is hidden again.
        assertEquals(View.GONE, imported.midiOptionsLayout.getVisibility());
        // The basic level saves a one-track song under "Trio - basic", with the chosen channel's
        // instrument. No plain "Trio" is created.
        Score melody = saved("Trio - basic", null);
        assertEquals(1, melody.tracks.size());
        assertEquals("the staff of the chosen channel 2", Instrument.VIOLIN, ((Staff) melody.tracks.get(0)).instrument);
        assertTrue(imported.allSongs.contains("Trio - basic"));
        assertFalse(SongLibrary.titleExists("Trio"));
    }

    @Test
    public void songLibraryImportsByContentAndListsTheUsersSongs() throws Exception {
        WelcomeActivity welcome = launch();
        welcome.btnSongLibraryPressed(null);
        SongsActivity songs = next(welcome, SongsActivity.class);

        songs.btnAddPressed(null);
        songs.btnImportPressed(null);
        // Import with nothing chosen gives have_to_choose_file_to_import.
        assertEquals(songs.getString(R.string.have_to_choose_file_to_import), message());
        pressOk();
        // A name that tells nothing: the content is tried as each format in turn.
        importDocument(songs, document("tune.dat", getClass().getResourceAsStream("/import/Little Tune.musicxml")));
        assertEquals(songs.getString(R.string.import_success), message());
        pressOk();
        // The imported songs group is the last group title.
        assertEquals(songs.getString(R.string.imported_songs), songs.groupTitles.get(songs.groupTitles.size() - 1));
        assertTrue(songs.importedSongs.contains("Little Tune"));

        songs.btnAddPressed(null);
        // Text that matches no format gives error_import.
        importDocument(songs, document("notes.txt", new ByteArrayInputStream("no song".getBytes("UTF-8"))));
        assertEquals(songs.getString(R.string.error_import), message());
    }
}
