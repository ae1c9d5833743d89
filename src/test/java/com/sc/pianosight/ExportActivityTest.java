/*
 * Robolectric tests that drive the export screen and read each exported file back with the app's
 * own parsers or PDFBox, comparing tracks, bars, pitches and text. openDuet saves a two-staff copy
 * of a library song under a new title and points AppSettings at it. exportScreen starts the export
 * screen with an action string, and export picks a spinner type, presses done, answers the
 * document picker with a cache file and checks the picker request. openDuet must run before
 * exportScreen, because exportScreen builds its intent from the welcome field that openDuet sets.
 */
package com.sc.pianosight;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.Switch;

import app.midi.AppSettings;
import app.midi.MidiToScore;
import app.musicxml.MusicXmlParser;
import app.musicxml.ScoreImporter;
import app.musicxml.SongLibrary;
import app.notation.Clef;
import app.notation.Dynamics;
import app.notation.GradualChange;
import app.notation.Instrument;
import app.notation.Measure;
import app.notation.Note;
import app.notation.NoteChord;
import app.notation.Score;
import app.notation.Staff;

import com.sc.pianosight.render.model.MIDIImportOption;
import com.sc.pianosightfree.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.nio.file.Files;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The export screen writes the user's song as .sc, MIDI, PDF, MusicXML and lyrics text, with the tracks chosen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExportActivityTest {

    /**
     * Set only by openDuet; exportScreen uses it for both the intent and the action string, so it
     * is null until openDuet has run.
     */
    private WelcomeActivity welcome;

    /** The user's song of two staves with lyrics, opened as the song screen opens it. */
    private void openDuet() throws Exception {
        welcome = ScreenFlow.launch();
        Score song = SongLibrary.getInstance().findSong("Ode to Joy", null);
        song.title = "Duet";
        // The second staff is built from the first and given the F clef, which the .sc read-back
        // later checks on track 1.
        Staff bass = new Staff((Staff) song.tracks.get(0));
        bass.clef = Clef.F;
        song.tracks.add(bass);
        Measure bar = (Measure) ((Staff) song.tracks.get(0)).bars.get(0);
        // Only the first two notes of the first bar of staff 0 get syllables, so the lyrics export
        // must be exactly these two plus a trailing space.
        bar.notes.get(0).lyrics.add("Freu-");
        bar.notes.get(1).lyrics.add("de");
        // The saved song is what the .sc export is later compared against, byte for byte, in
        // "Program Data/Duet" under the files dir.
        SongLibrary.saveSong(song, null, true);
        // These two settings choose the song the export screen opens; the null folder is the same
        // one passed to findSong and saveSong.
        AppSettings.songTitle = "Duet";
        AppSettings.songFolderName = null;
    }

    /**
     * The action extra is the text of the given string resource, so menu_export and menu_email
     * open the screen in different modes.
     */
    private ExportActivity exportScreen(int action) {
        return ScreenFlow.start(ExportActivity.class, new Intent(welcome, ExportActivity.class)
                .putExtra("ACTION", welcome.getString(action))).get();
    }

    /** Exports in the spinner's type to a new document; checks the name and type offered to the picker. */
    private File export(ExportActivity export, int type, String name, String mimeType) {
        // From the calls in this class, the spinner's indexes are 0 MIDI, 1 MusicXML, 2 PDF, 3 .sc
        // and 4 lyrics text.
        export.fileTypeSpinner.setSelection(type);
        export.btnDonePressed(null);
        // The document the picker returns is a cache file named "exported-" plus the offered name,
        // for example "exported-Duet.mid".
        File file = new File(export.getCacheDir(), "exported-" + name);
        Intent request = ScreenFlow.pick(export, Uri.fromFile(file));
        // The screen must ask to create a document with the expected name as its title and the
        // expected MIME type.
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.getAction());
        assertEquals(name, request.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals(mimeType, request.getType());
        // The success message is checked after the pick, so each export must finish writing before
        // the file is read back.
        assertEquals(export.getString(R.string.export_file_success), ScreenFlow.message());
        return file;
    }

    /**
     * The pitch of the first note of the first chord in bar 0 of track 0; comparing it across
     * formats shows the notes keep their pitch through the export.
     */
    private static byte firstPitch(Score song) {
        return ((Note) ((Measure) ((Staff) song.tracks.get(0)).bars.get(0)).notes.get(0).notes.get(0)).pitch;
    }

    @Test
    public void exportWritesEachFormatThatReadsBack() throws Exception {
        openDuet();
        ExportActivity export = exportScreen(R.string.menu_export);
        // The file name field starts as the song title.
        assertEquals("Duet", export.fileNameField.getText().toString());
        byte pitch = firstPitch(export.song);

        File sc = export(export, 3, "Duet.sc", "application/octet-stream");
        File stored = new File(new File(export.getFilesDir(), "Program Data"), "Duet");
        // The .sc export is the stored song file itself, and it still parses to two tracks with
        // the bass clef on the second.
        assertArrayEquals(Files.readAllBytes(stored.toPath()), Files.readAllBytes(sc.toPath()));
        Score song = ScoreImporter.parseSong(new BufferedReader(new FileReader(sc)));
        assertEquals(2, song.tracks.size());
        assertEquals(Clef.F, ((Staff) song.tracks.get(1)).clef);

        MIDIImportOption option = new MIDIImportOption();
        // With a smallest duration of 0.125 the MIDI read-back gives both tracks and 8 bars.
        option.smallestDuration = 0.125f;
        MidiToScore midi = new MidiToScore(option);
        midi.readMidi(new FileInputStream(export(export, 0, "Duet.mid", "audio/midi")), "Duet");
        assertEquals(2, midi.score.tracks.size());
        assertEquals(8, midi.score.maxBarCount());
        assertEquals(pitch, firstPitch(midi.score));

        try (PDDocument pdf = Loader.loadPDF(export(export, 2, "Duet.pdf", "application/pdf"))) {
            // The ink measured on page 0 between 0 and 300 must exceed 1000, so a blank first page
            // fails.
            assertTrue(ScreenFlow.ink(pdf.getPage(0), 0, 300) > 1000);
        }

        File xmlFile = export(export, 1, "Duet.musicxml", "application/octet-stream");
        Score xml = new MusicXmlParser().parseScore(new BufferedReader(new FileReader(xmlFile)));
        // Each piano part reads back as a grand staff of two staves.
        assertEquals(4, xml.tracks.size());
        assertEquals(8, xml.maxBarCount());
        assertEquals(pitch, firstPitch(xml));

        String lyrics = new String(Files.readAllBytes(export(export, 4, "Duet.txt", "text/plain").toPath()), "UTF-8");
        // The hyphenated syllable joins the next one with no space, and the word ends with a
        // space: "Freu-" + "de" + " ".
        assertEquals("Freu-de ", lyrics);

        // A name with a slash is refused with the invalid-name message.
        export.fileNameField.setText("a/b");
        export.btnDonePressed(null);
        assertEquals(export.getString(R.string.file_name_invalid), ScreenFlow.message());
    }

    @Test
    public void midiExportTakesACrescendoThatStartsWhereAnotherEnds() throws Exception {
        openDuet();
        ExportActivity export = exportScreen(R.string.menu_export);
        // f ends a crescendo; the next note starts another that reaches ff.
        List<NoteChord> notes = ((Measure) ((Staff) export.song.tracks.get(0)).bars.get(0)).notes;
        // The first note is f and ends a change at 2, the next note starts a crescendo, and note 3
        // is ff; the export must still give a MIDI file that reads back with both tracks.
        notes.get(0).dynamics = Dynamics.F;
        notes.get(0).gradualChangeEnd = 2;
        notes.get(1).gradualChange = GradualChange.CRESCENDO_START;
        notes.get(3).dynamics = Dynamics.FF;
        MidiToScore midi = new MidiToScore(new MIDIImportOption());
        midi.readMidi(new FileInputStream(export(export, 0, "Duet.mid", "audio/midi")), "Duet");
        assertEquals(2, midi.score.tracks.size());
    }

    @Test
    public void chosenInstrumentsAloneAreExportedAndTheEmailModeSharesTheFile() throws Exception {
        openDuet();
        ExportActivity export = exportScreen(R.string.menu_export);
        // The selection screen shows one switch per staff, two for the duet.
        export.btnSelectInstrumentsPressed(null);
        InstrumentsSelectionActivity instruments = ScreenFlow.next(export, InstrumentsSelectionActivity.class);
        assertEquals(2, instruments.trackSwitches.size());
        for (Switch trackSwitch : instruments.trackSwitches) {
            trackSwitch.setChecked(false);
        }
        // With no track chosen, done shows a message; once the second track is on, done finishes
        // the screen.
        instruments.btnDonePressed(null);
        assertEquals(instruments.getString(R.string.you_have_to_select_one_track), ScreenFlow.message());
        instruments.trackSwitches.get(1).setChecked(true);
        instruments.btnDonePressed(null);
        assertTrue(instruments.isFinishing());

        MidiToScore midi = new MidiToScore(new MIDIImportOption());
        midi.readMidi(new FileInputStream(export(export, 0, "Duet.mid", "audio/midi")), "Duet");
        // Only the chosen track reaches the MIDI file.
        assertEquals(1, midi.score.tracks.size());

        // A new screen in email mode shares the file instead of asking the picker: done starts
        // ACTION_SEND with a stream named Duet.sc whose content parses to the song titled Duet.
        export = exportScreen(R.string.menu_email);
        export.btnDonePressed(null);
        Intent share = shadowOf(export).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("Duet.sc", stream.getLastPathSegment());
        assertEquals(ScoreImporter.parseSong(new BufferedReader(new java.io.InputStreamReader(
                export.getContentResolver().openInputStream(stream)))).title, "Duet");
    }

    /** A drum staff of crash cymbal 2 notes exports to MIDI and reads back as crash cymbal 2, not crash 1. */
    @Test
    public void drumsKeepTheirKindInTheMidiFile() throws Exception {
        openDuet();
        // The saved duet is loaded again and its second staff becomes a drum staff, with the
        // neutral clef set on the staff and on each bar.
        Score song = SongLibrary.getInstance().findSong("Duet", null);
        Staff drums = (Staff) song.tracks.get(1);
        drums.clef = Clef.NEUTRAL;
        drums.instrument = Instrument.DRUM;
        for (Object bar : drums.bars) {
            ((Measure) bar).clef = Clef.NEUTRAL;
            for (NoteChord chord : ((Measure) bar).notes) {
                for (Object note : chord.notes) {
                    ((Note) note).pitch = 17; // crash cymbal 2
                }
            }
        }
        // Saving before exportScreen means the new export screen opens the drum version.
        SongLibrary.saveSong(song, null, true);
        MidiToScore midi = new MidiToScore(new MIDIImportOption());
        midi.readMidi(new FileInputStream(export(exportScreen(R.string.menu_export), 0, "Duet.mid", "audio/midi")), "Duet");
        Staff read = (Staff) midi.score.tracks.get(1);
        assertEquals(Clef.NEUTRAL, read.clef);
        // The drum track reads back with the neutral clef and pitch 17 rather than another cymbal.
        assertEquals(17, ((Note) ((Measure) read.bars.get(0)).notes.get(0).notes.get(0)).pitch);
    }
}
