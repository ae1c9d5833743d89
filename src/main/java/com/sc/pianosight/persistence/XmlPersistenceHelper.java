/*
 * Turns the song model's enum values into the texts that the song file stores, with one static
 * method per enum. Three schemes are used: fixed tables indexed by ordinal (tone, timing, repeat
 * direction), a lower-cased and dashed copy of the constant name, and ternary chains that end in a
 * fallback text. Clefs are written as their constant names. Accidentals go through
 * ScoreImporter.accidentalToString, so writing uses the importer's own mapping.
 */
package com.sc.pianosight.persistence;

import app.musicxml.ScoreImporter;

import com.sc.pianosight.model.music.Accidental;
import com.sc.pianosight.model.music.Articulation;
import com.sc.pianosight.model.music.BarLine;
import com.sc.pianosight.model.music.Clef;
import com.sc.pianosight.model.music.DotType;
import com.sc.pianosight.model.music.Dynamics;
import com.sc.pianosight.model.music.Ending;
import com.sc.pianosight.model.music.GraceNoteType;
import com.sc.pianosight.model.music.GradualChange;
import com.sc.pianosight.model.music.OctaveSign;
import com.sc.pianosight.model.music.Ornament;
import com.sc.pianosight.model.music.RepeatDirection;
import com.sc.pianosight.model.music.SlurType;
import com.sc.pianosight.model.music.Timing;
import com.sc.pianosight.model.music.Tone;
import com.sc.pianosight.model.music.TupletType;

import java.util.Locale;

/**
 * The attribute and element texts of the song file, as ScoreImporter.parseSong reads them back.
 */
public class XmlPersistenceHelper {
    /**
     * Indexed by Tone.ordinal(), so these 15 entries must stay in the Tone enum's declaration
     * order. A Tone beyond the last entry throws ArrayIndexOutOfBoundsException.
     */
    private static final String[] TONES = {"one-sharp", "two-sharps", "three-sharps", "four-sharps", "five-sharps",
            "six-sharps", "seven-sharps", "no-accidentals", "one-flat", "two-flats", "three-flats", "four-flats",
            "five-flats", "six-flats", "seven-flats"};
    /**
     * Indexed by RepeatDirection.ordinal(), with the same ordering rule. Ordinal 0 is written as
     * none.
     */
    private static final String[] DIRECTIONS = {"none", "segno", "coda", "to coda", "fine", "da capo", "da segno",
            "DC al fine", "DS al fine", "DC al coda", "DS al coda"};
    /**
     * Timing ordinal 0 is written as whole and ordinal 6 as 64th. Timing must keep this order.
     */
    private static final String[] TIMINGS = {"whole", "half", "quarter", "eighth", "sixteenth", "32nd", "64th"};

    /** Lower case with dashes: SLUR_START gives slur-start. */
    private static String dashed(Enum value) {
        return value.name().toLowerCase(Locale.US).replace('_', '-');
    }

    public static String clefToString(Clef clef) {
        return clef.name();
    }

    public static String toneToString(Tone tone) {
        return TONES[tone.ordinal()];
    }

    public static String accidentalToString(Accidental accidental) {
        return ScoreImporter.accidentalToString(accidental);
    }

    public static String timingToString(Timing timing) {
        return TIMINGS[timing.ordinal()];
    }

    public static String dotTypeToString(DotType dotType) {
        // Null and every other value fall through to none. The ordinal-table and dashed methods
        // instead throw NullPointerException on null.
        return dotType == DotType.DOT_DOUBLE ? "double" : dotType == DotType.DOT_SINGLE ? "single" : "none";
    }

    public static String tupletTypeToString(TupletType tupletType) {
        return dashed(tupletType);
    }

    public static String dynamicsToString(Dynamics dynamics) {
        // For example, DYNAMICS_NONE is written as dynamics-none and SF as sf.
        return dashed(dynamics);
    }

    public static String octaveSignToString(OctaveSign octaveSign) {
        // Any value other than O8VA or O8VB, including null, is written as none.
        return octaveSign == OctaveSign.O8VA ? "8va" : octaveSign == OctaveSign.O8VB ? "8vb" : "none";
    }

    public static String ornamentToString(Ornament ornament) {
        return dashed(ornament);
    }

    public static String gradualChangeToString(GradualChange gradualChange) {
        return dashed(gradualChange);
    }

    public static String slurTypeToString(SlurType slurType) {
        return dashed(slurType);
    }

    public static String graceNoteTypeToString(GraceNoteType graceNoteType) {
        return graceNoteType == GraceNoteType.GRACE_NOTE_ACCI ? "acci" : graceNoteType == GraceNoteType.GRACE_NOTE_APPO ? "appo" : "none";
    }

    public static String articulationToString(Articulation articulation) {
        return dashed(articulation);
    }

    public static String directionToString(RepeatDirection direction) {
        return DIRECTIONS[direction.ordinal()];
    }

    public static String endingToString(Ending ending) {
        return ending == Ending.ENDING_FIRST ? "first" : ending == Ending.ENDING_SECOND ? "second" : "none";
    }

    public static String barLineToString(BarLine barLine) {
        // Any value other than double or final, including null, is written as single.
        return barLine == BarLine.BARLINE_DOUBLE ? "double" : barLine == BarLine.BARLINE_FINAL ? "final" : "single";
    }
}
