/*
 * Supplies staff-font glyphs for the Song model's renderer. Most constants are copied from
 * app.codec.CodecUtil, so both models draw with the same codes. The octave signs and the
 * grace-note glyphs are defined here. The methods convert the Song enums to their app.notation
 * counterparts by ordinal and let CodecUtil choose the glyph. The one exception is the cancelling
 * naturals, which come from a per-tone, per-clef table in this class.
 */
package com.sc.pianosight.render.ascii;

import app.codec.CodecUtil;
import app.notation.RhythmValue;

import com.sc.pianosight.model.music.Clef;
import com.sc.pianosight.model.music.Instrument;
import com.sc.pianosight.model.music.TimeSignature;
import com.sc.pianosight.model.music.Tone;

/**
 * The staff font's glyphs for the Song model: the codes and the clef, key and time signature
 * glyphs that app.codec.CodecUtil holds for the Score model, with the Song's enums.
 */
public class MusicStaffASCII {
    /**
     * Each constant takes CodecUtil's value, so a change of glyph belongs in CodecUtil rather than
     * here.
     */
    public static final char FIRST_REST_NOTE_ASCII = CodecUtil.FIRST_REST_NOTE_ASCII;
    public static final char FIRST_REST_NOTE_LAYER1_ASCII = CodecUtil.FIRST_REST_NOTE_LAYER1_ASCII;
    public static final char FIRST_REST_NOTE_LAYER2_ASCII = CodecUtil.FIRST_REST_NOTE_LAYER2_ASCII;
    public static final char DOT_REST_ASCII = CodecUtil.DOT_REST_ASCII;
    public static final char DOT_REST_LAYER1_ASCII = CodecUtil.DOT_REST_LAYER1_ASCII;
    public static final char DOT_REST_LAYER2_ASCII = CodecUtil.DOT_REST_LAYER2_ASCII;
    public static final char REST_NOTE_TRIPLET_ASCII = CodecUtil.REST_NOTE_TRIPLET_ASCII;
    public static final char REST_NOTE_TRIPLET_LAYER1_ASCII = CodecUtil.REST_NOTE_TRIPLET_LAYER1_ASCII;
    public static final char REST_NOTE_TRIPLET_LAYER2_ASCII = CodecUtil.REST_NOTE_TRIPLET_LAYER2_ASCII;
    /**
     * Fermata and rest glyphs come in a plain form and one form for each of the two layers, like
     * the rests above.
     */
    public static final char FERMATA_REST = CodecUtil.FERMATA_REST;
    public static final char FERMATA_REST_LAYER1 = CodecUtil.FERMATA_REST_LAYER1;
    public static final char FERMATA_REST_LAYER2 = CodecUtil.FERMATA_REST_LAYER2;
    public static final char FIRST_FERMATA_UP = CodecUtil.FIRST_FERMATA_UP;
    public static final char FIRST_FERMATA_BELOW = CodecUtil.FIRST_FERMATA_BELOW;
    public static final char FIRST_DOT_ASCII = CodecUtil.FIRST_DOT_ASCII;
    public static final char FIRST_FLAT_ASCII = CodecUtil.FIRST_FLAT_ASCII;
    public static final char FIRST_SHARP_ASCII = CodecUtil.FIRST_SHARP_ASCII;
    public static final char FIRST_NATURAL_ASCII = CodecUtil.FIRST_NATURAL_ASCII;
    public static final char FIRST_DOUBLE_FLAT_ASCII = CodecUtil.FIRST_DOUBLE_FLAT_ASCII;
    public static final char FIRST_DOUBLE_SHARP_ASCII = CodecUtil.FIRST_DOUBLE_SHARP_ASCII;
    /**
     * Ornament glyphs are defined by a first code only, as the FIRST_ prefix marks.
     */
    public static final char FIRST_REGULAR_TURN_ASCII = CodecUtil.FIRST_REGULAR_TURN_ASCII;
    public static final char FIRST_INVERTED_TURN_ASCII = CodecUtil.FIRST_INVERTED_TURN_ASCII;
    public static final char FIRST_UPPER_MORDENT_ASCII = CodecUtil.FIRST_UPPER_MORDENT_ASCII;
    public static final char FIRST_LOWER_MORDENT_ASCII = CodecUtil.FIRST_LOWER_MORDENT_ASCII;
    public static final char FIRST_TRILL_ASCII = CodecUtil.FIRST_TRILL_ASCII;
    public static final char ARPEGGIO_5_LINES_ASCII = CodecUtil.ARPEGGIO_5_LINES_ASCII;
    public static final char ARPEGGIO_7_LINES_ASCII = CodecUtil.ARPEGGIO_7_LINES_ASCII;
    /**
     * Tremolo glyphs differ by stem direction and by the number of lines, from one to three.
     */
    public static final char TREMOLO_1_LINE_STEM_UP_ASCII = CodecUtil.TREMOLO_1_LINE_STEM_UP_ASCII;
    public static final char TREMOLO_2_LINES_STEM_UP_ASCII = CodecUtil.TREMOLO_2_LINES_STEM_UP_ASCII;
    public static final char TREMOLO_3_LINES_STEM_UP_ASCII = CodecUtil.TREMOLO_3_LINES_STEM_UP_ASCII;
    public static final char TREMOLO_1_LINE_STEM_DOWN_ASCII = CodecUtil.TREMOLO_1_LINE_STEM_DOWN_ASCII;
    public static final char TREMOLO_2_LINES_STEM_DOWN_ASCII = CodecUtil.TREMOLO_2_LINES_STEM_DOWN_ASCII;
    public static final char TREMOLO_3_LINES_STEM_DOWN_ASCII = CodecUtil.TREMOLO_3_LINES_STEM_DOWN_ASCII;
    // One mark whichever side of the note and the stem it goes, as in CodecUtil.
    public static final char FIRST_STACCATO_STEM_UP_STACCATO_ABOVE = CodecUtil.STACCATO_ASCII;
    public static final char FIRST_STACCATO_STEM_UP_STACCATO_BELOW = CodecUtil.STACCATO_ASCII;
    public static final char FIRST_STACCATO_STEM_DOWN_STACCATO_ABOVE = CodecUtil.STACCATO_ASCII;
    public static final char FIRST_STACCATO_STEM_DOWN_STACCATO_BELOW = CodecUtil.STACCATO_ASCII;
    public static final char FIRST_STACCATISSIMO_STEM_UP_STACCATISSIMO_ABOVE = CodecUtil.STACCATISSIMO_ASCII;
    public static final char FIRST_STACCATISSIMO_STEM_UP_STACCATISSIMO_BELOW = CodecUtil.STACCATISSIMO_ASCII;
    public static final char FIRST_STACCATISSIMO_STEM_DOWN_STACCATISSIMO_ABOVE = CodecUtil.STACCATISSIMO_ASCII;
    public static final char FIRST_STACCATISSIMO_STEM_DOWN_STACCATISSIMO_BELOW = CodecUtil.STACCATISSIMO_ASCII;
    public static final char FIRST_ACCENTO_STEM_UP_ACCENTO_ABOVE = CodecUtil.ACCENTO_ASCII;
    public static final char FIRST_ACCENTO_STEM_UP_ACCENTO_BELOW = CodecUtil.ACCENTO_ASCII;
    public static final char FIRST_ACCENTO_STEM_DOWN_ACCENTO_ABOVE = CodecUtil.ACCENTO_ASCII;
    public static final char FIRST_ACCENTO_STEM_DOWN_ACCENTO_BELOW = CodecUtil.ACCENTO_ASCII;
    public static final char FIRST_MARCATO_STEM_UP_MARCATO_ABOVE = CodecUtil.MARCATO_ASCII;
    public static final char FIRST_MARCATO_STEM_UP_MARCATO_BELOW = CodecUtil.MARCATO_ASCII;
    public static final char FIRST_MARCATO_STEM_DOWN_MARCATO_ABOVE = CodecUtil.MARCATO_ASCII;
    public static final char FIRST_MARCATO_STEM_DOWN_MARCATO_BELOW = CodecUtil.MARCATO_ASCII;
    public static final char FIRST_TENUTO_STEM_UP_TENUTO_ABOVE = CodecUtil.TENUTO_ASCII;
    public static final char FIRST_TENUTO_STEM_UP_TENUTO_BELOW = CodecUtil.TENUTO_ASCII;
    public static final char FIRST_TENUTO_STEM_DOWN_TENUTO_ABOVE = CodecUtil.TENUTO_ASCII;
    public static final char FIRST_TENUTO_STEM_DOWN_TENUTO_BELOW = CodecUtil.TENUTO_ASCII;
    // The octave signs, as render.StaffRenderer draws them.
    public static final char OCTAVA_VA_ASCII = '\u05d8';
    public static final char OCTAVA_VB_ASCII = '\u05d9';

    // The font codes of the grace note glyphs are nowhere in the tree: placeholders that show in
    // the bundled fonts, the accidentals as in CodecUtil.
    public static final char QUARTER_NOTE_HEAD_GRACE_ASCII = '\u2022';
    public static final char LEDGER_LINE_GRACE_ASCII = '-';
    public static final char STEM_UP_GRACE_ASCII = '|';
    /**
     * Up and down stems share one character, so the stem's direction has to come from where it is
     * drawn, not from the glyph.
     */
    public static final char STEM_DOWN_GRACE_ASCII = '|';
    public static final char FLAG_UP_ACCI_ASCII = '/';
    public static final char FLAG_DOWN_ACCI_ASCII = '/';
    /**
     * The appoggiatura flags differ by direction, while both acciaccatura flags use '/'.
     */
    public static final char FLAG_UP_APPO_ASCII = '\u00b4';
    public static final char FLAG_DOWN_APPO_ASCII = '`';
    /**
     * Grace accidentals reuse the full-size accidental codes.
     */
    public static final char FLAT_GRACE_ASCII = CodecUtil.FIRST_FLAT_ASCII;
    public static final char SHARP_GRACE_ASCII = CodecUtil.FIRST_SHARP_ASCII;
    public static final char NATURAL_GRACE_ASCII = CodecUtil.FIRST_NATURAL_ASCII;

    /**
     * Only the TENOR instrument changes the glyph (of the G clef).
     */
    public static String getClefAscii(Clef clef, Instrument instrument) {
        // Clef and instrument are matched to app.notation's enums by ordinal, so both pairs of
        // enums must keep the same declaration order. An ordinal that the app.notation enum lacks
        // throws ArrayIndexOutOfBoundsException. Concatenating with an empty string turns the char
        // into a one-character String.
        return "" + CodecUtil.toSymbol(app.notation.Clef.values()[clef.ordinal()],
                app.notation.Instrument.values()[instrument.ordinal()]);
    }

    /**
     * The key signature as one glyph; empty for no accidentals or the NEUTRAL clef.
     */
    public static String getToneAscii(Tone tone, Clef clef) {
        // Tone is matched to app.notation.KeySignature by ordinal, with the same ordering rule as
        // for clefs. mapCharacter returns the char 0 when there is no glyph.
        char c = CodecUtil.mapCharacter(app.notation.KeySignature.values()[tone.ordinal()], app.notation.Clef.values()[clef.ordinal()]);
        return c == 0 ? "" : "" + c;
    }

    /**
     * The naturals that cancel the key signature tone, one glyph per key and clef, as
     * app.midi.StaffLayout writes them.
     */
    public static String getNaturalAsciiForTone(Tone tone, Clef clef) {
        int c;
        // The switch uses the tone's ordinal: cases 0 to 6 and 8 to 14, which toneToString writes
        // as one to seven sharps and one to seven flats. Within each case, the G clef takes the
        // first code, the F clef the second, and any other clef (C or NEUTRAL) the third. For
        // example, ordinal 2 with Clef.F gives 741, and with Clef.C gives 958.
        switch (tone.ordinal()) {
            case 0:
                c = (clef == Clef.G ? 731 : clef == Clef.F ? 739 : 956);
                break;
            case 1:
                c = (clef == Clef.G ? 732 : clef == Clef.F ? 740 : 957);
                break;
            case 2:
                c = (clef == Clef.G ? 733 : clef == Clef.F ? 741 : 958);
                break;
            case 3:
                c = (clef == Clef.G ? 734 : clef == Clef.F ? 742 : 959);
                break;
            case 4:
                c = (clef == Clef.G ? 735 : clef == Clef.F ? 743 : 960);
                break;
            case 5:
                c = (clef == Clef.G ? 736 : clef == Clef.F ? 744 : 961);
                break;
            case 6:
                c = (clef == Clef.G ? 737 : clef == Clef.F ? 745 : 962);
                break;
            case 8:
                c = (clef == Clef.G ? 747 : clef == Clef.F ? 755 : 949);
                break;
            case 9:
                c = (clef == Clef.G ? 748 : clef == Clef.F ? 756 : 950);
                break;
            case 10:
                c = (clef == Clef.G ? 749 : clef == Clef.F ? 757 : 951);
                break;
            case 11:
                c = (clef == Clef.G ? 750 : clef == Clef.F ? 758 : 952);
                break;
            case 12:
                c = (clef == Clef.G ? 751 : clef == Clef.F ? 759 : 953);
                break;
            case 13:
                c = (clef == Clef.G ? 752 : clef == Clef.F ? 760 : 954);
                break;
            case 14:
                c = (clef == Clef.G ? 753 : clef == Clef.F ? 761 : 955);
                break;
            // Ordinal 7, written by toneToString as no-accidentals, lands here along with any
            // ordinal outside 0 to 14 and yields an empty string, so no naturals are drawn.
            default:
                return "";
        }
        // The int code is cast to char and returned as a one-character String.
        return "" + (char) c;
    }

    public static String getTimeSignatureNumeratorString(int numerator) {
        // The numerator's glyphs come from CodecUtil's encoding, so they match the Score model.
        return CodecUtil.encodeIndex(numerator);
    }

    public static String getTimeSignatureDenominatorString(int denominator) {
        // The denominator also goes through CodecUtil, so both models encode it in the same way.
        return CodecUtil.log2Char(denominator);
    }

    /**
     * The one-glyph signature (common or cut time) when the signature uses it, else 0.
     */
    public static char getTimeSignatureTextIndicator(TimeSignature timeSignature) {
        // A RhythmValue is built from the numerator, the denominator and the use-text flag, so
        // flagChar sees the same three values that the Score model's time signature carries.
        return CodecUtil.flagChar(new RhythmValue(timeSignature.getNumerator(), timeSignature.getDenominator(),
                timeSignature.isUseTextIndicator()));
    }
}
