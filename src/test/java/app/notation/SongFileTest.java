/*
 * Robolectric tests for the app's song file and for key changes. The first test edits a bundled
 * song in many ways: it adds a bass staff, sets the key at every level, marks a sloped chord, and
 * adds a chord symbol with a bass note and lyrics. It then writes the song with toXml, parses it
 * back with ScoreImporter.parseSong, and checks each edit and that writing again gives identical
 * text. The second test calls transposeTo and, after rebuild on the result, checks the keys, the
 * note and the chord symbol.
 */
package app.notation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.musicxml.ScoreImporter;
import com.sc.pianosight.ScreenFlow;
import com.sc.pianosight.model.music.Accidental;

import java.io.BufferedReader;
import java.io.StringReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's song file: what Score.toXml writes, ScoreImporter.parseSong reads back; a song moves to another key. */
@RunWith(RobolectricTestRunner.class)
public class SongFileTest {

    /**
     * Finds a chord by staff index into tracks, bar index into bars, and chord index into the
     * bar's notes.
     */
    private static NoteChord chord(Score score, int staff, int bar, int index) {
        return ((Measure) ((Staff) score.tracks.get(staff)).bars.get(bar)).notes.get(index);
    }

    @Test
    public void songWrittenByToXmlReadsBackTheSame() throws Exception {
        Score score = ScreenFlow.bundledSong();
        // The bass staff is built from a copy of staff 0, so it has the same bars, and then gets
        // the F clef.
        Staff bass = new Staff((Staff) score.tracks.get(0));
        bass.clef = Clef.F;
        score.tracks.add(bass);
        score.keySignature = KeySignature.TWO_SHARPS;
        // The key is set on the score, on each staff and on each bar, since the checks read it
        // from more than one of these levels.
        for (Object staff : score.tracks) {
            ((Staff) staff).keySignature = KeySignature.TWO_SHARPS;
            for (Object bar : ((Staff) staff).bars) {
                ((Measure) bar).keySignature = KeySignature.TWO_SHARPS;
            }
        }
        chord(score, 1, 0, 0).notes.clear();
        chord(score, 1, 0, 0).notes.add(new Note((byte) 50));
        // Only the second chord is sloped; the check on the third chord shows the flag is not
        // carried over to the next chord.
        chord(score, 0, 0, 1).sloped = true;
        Harmony harmony = new Harmony();
        harmony.rootStep = "D";
        harmony.bassStep = "F";
        harmony.bassAlter = Accidental.SHARP;
        chord(score, 0, 0, 0).chordSymbol = harmony;
        chord(score, 0, 0, 0).lyrics.add("Freu-");
        chord(score, 0, 0, 1).lyrics.add("de");

        String xml = score.toXml();
        // parseSong reads the text through a BufferedReader, so the XML string is wrapped in one.
        Score back = ScoreImporter.parseSong(new BufferedReader(new StringReader(xml)));

        assertEquals(2, back.tracks.size());
        assertEquals(Clef.F, ((Staff) back.tracks.get(1)).clef);
        assertEquals(KeySignature.TWO_SHARPS, back.keySignature);
        assertEquals(KeySignature.TWO_SHARPS, ((Staff) back.tracks.get(1)).keySignature);
        assertTrue(chord(back, 1, 0, 0).isRest());
        assertFalse(chord(back, 0, 0, 0).isRest());
        assertTrue(chord(back, 0, 0, 1).sloped);
        assertFalse(chord(back, 0, 0, 2).sloped);
        assertEquals("D", chord(back, 0, 0, 0).chordSymbol.rootStep);
        assertEquals("F", chord(back, 0, 0, 0).chordSymbol.bassStep);
        assertEquals(Accidental.SHARP, chord(back, 0, 0, 0).chordSymbol.bassAlter);
        assertEquals("Freu-", chord(back, 0, 0, 0).lyrics.get(0));
        assertEquals("de", chord(back, 0, 0, 1).lyrics.get(0));
        // The duration of a chord that was not edited, in bar 3, must also survive the round trip.
        assertEquals(NoteType.HALF, chord(back, 0, 3, 2).duration);
        // Writing the parsed song again must give exactly the same text, so nothing is lost or
        // reordered on the way.
        assertEquals(xml, back.toXml());
    }

    @Test
    public void transposeToMovesNotesChordSymbolsAndKey() throws Exception {
        Score score = ScreenFlow.bundledSong();
        Harmony harmony = new Harmony();
        harmony.rootStep = "C";
        chord(score, 0, 0, 0).chordSymbol = harmony;
        byte before = ((Note) chord(score, 0, 0, 0).notes.get(0)).pitch;

        // The key change is checked only after rebuild is called on the result that transposeTo
        // returns.
        score.transposeTo(KeySignature.TWO_SHARPS).rebuild();

        assertEquals(KeySignature.TWO_SHARPS, score.keySignature);
        assertEquals(KeySignature.TWO_SHARPS, ((Staff) score.tracks.get(0)).keySignature);
        assertEquals(KeySignature.TWO_SHARPS, ((Measure) ((Staff) score.tracks.get(0)).bars.get(0)).keySignature);
        // E a step up is F, sharp by the new key, so the note itself carries no accidental.
        Note moved = (Note) chord(score, 0, 0, 0).notes.get(0);
        assertEquals(before + 1, moved.pitch);
        assertEquals(Accidental.NONE, moved.accidental);
        // The chord symbol's root moves from C up one letter, to D.
        assertEquals("D", chord(score, 0, 0, 0).chordSymbol.rootStep);
    }
}
