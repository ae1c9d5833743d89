package app.notation;

import app.midi.AppSettings;

import com.sc.pianosight.model.music.Accidental;
import com.sc.pianosight.model.music.SingleNote;

import java.io.Serializable;

/**
 * One note of a chord. pitch is a diatonic index: pitch % 7 is the step from C to B, 0 to 28 cover
 * the pitch tables (lower and higher values are octaves of them) and 50 marks a rest. An
 * originalIndex other than -1 makes the note a reference into the original song.
 */
public final class Note implements Serializable {
    /**
     * The one-letter names of pitches 0 to 51 in the song file; LOW_NAMES name pitches -7 to -1.
     */
    public static final String[] NAMES = {"a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k", "l", "m", "n",
            "o", "p", "q", "r", "s", "t", "u", "v", "w", "x", "y", "z", "A", "B", "C", "D", "E", "F", "G", "H", "I",
            "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};
    public static final String[] LOW_NAMES = {"0", "1", "2", "3", "4", "5", "6"};
    /**
     * The step names by pitch % 7, as letters and as syllables.
     */
    public static final String[] letterNames = SingleNote.STEPS;
    public static final String[] syllableNames = SingleNote.STEPS_DO_RE_MI;

    public byte pitch;
    public Accidental accidental = Accidental.NONE;
    public int originalIndex = -1;
    public String finger;
    /**
     * The ticks the note sounds in playback: -1 for as long as its chord, 0 when a tie carries it
     * on the note before.
     */
    public short tickLength = -1;

    public Note() {
    }

    public Note(byte pitch) {
        this.pitch = pitch;
    }

    public Note(byte pitch, Accidental accidental) {
        this.pitch = pitch;
        this.accidental = accidental;
    }

    public Note(Note other) {
        this.pitch = other.pitch;
        this.accidental = other.accidental;
        this.originalIndex = other.originalIndex;
        this.finger = other.finger;
        this.tickLength = other.tickLength;
    }

    /**
     * True when the chord holds this pitch with the same accidental, so a tie joins the two.
     */
    public final boolean tiesTo(NoteChord chord) {
        return chord.hasPitch(pitch) && chord.accidentalAt(pitch) == accidental;
    }

    /**
     * The name shown for the note, "" for a rest or in the NEUTRAL clef: its step as a letter, or
     * as a syllable when the app language is Vietnamese or Spanish, with # or b for a sharp or
     * flat.
     */
    public final String displayName(Clef clef) {
        if (pitch == 50 || clef == Clef.NEUTRAL) {
            return "";
        }
        String language = AppSettings.appContext == null ? null
                : AppSettings.appContext.getString(com.sc.pianosightfree.R.string.app_language);
        boolean syllables = "vi".equals(language) || "es".equals(language);
        String name = (syllables ? syllableNames : letterNames)[Math.floorMod(pitch, 7)];
        if (accidental == Accidental.SHARP) {
            return name + (syllables ? " #" : "#");
        }
        if (accidental == Accidental.FLAT) {
            return name + (syllables ? " b" : "b");
        }
        return name;
    }

    /**
     * The MIDI key of the note in the clef: 255 for a rest, the drum key for the NEUTRAL clef.
     * Pitch 0 is MIDI 48 in the G clef, 36 in the C clef and 24 in the F clef; a sharp adds one.
     */
    public final int midiPitch(Clef clef) {
        if (pitch == 50) {
            return 255;
        }
        if (clef == Clef.NEUTRAL) {
            return InstrumentTables.midiProgramFor(pitch);
        }
        int midi = (clef == Clef.F ? 23 : clef == Clef.C ? 35 : 47)
                + NotationUtil.chromaticPitches[Math.floorMod(pitch, 7)] + 12 * Math.floorDiv(pitch, 7);
        if (accidental == Accidental.SHARP) {
            midi++;
        } else if (accidental == Accidental.FLAT) {
            midi--;
        } else if (accidental == Accidental.DOUBLE_SHARP) {
            midi += 2;
        } else if (accidental == Accidental.DOUBLE_FLAT) {
            midi -= 2;
        }
        return midi;
    }
}
