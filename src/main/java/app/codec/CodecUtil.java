/*
 * Maps notation values (clefs, key signatures, rhythm values) and small integers onto single
 * characters of the staff font, and holds fixed glyph codes as constants. Each method is static
 * and keeps no state. A method picks its character either by switching on an enum ordinal or by
 * adding an offset to a computed number, so the methods can be called in any order.
 */
package app.codec;

import app.notation.Clef;
import app.notation.Instrument;
import app.notation.KeySignature;
import app.notation.RhythmValue;
import app.util.AssetHelper;

/**
 * The staff font's glyphs: the characters of clefs, key and time signatures, and the glyph codes
 * that ScoreHelper.buildChordGlyphs lays out.
 */
public abstract class CodecUtil {
    // Rests from the 64th (the first code) up to the whole rest, alone and in the first and the
    // second voice, their dots and triplet numbers, and the fermata over a rest: the drum staff's
    // codes (model.music.Drumset), which are the same glyphs of the same font. A rest's triplet
    // alone lies 4 below the first voice's, as for the other tuplets.
    public static final char FIRST_REST_NOTE_ASCII = 0x36;
    public static final char FIRST_REST_NOTE_LAYER1_ASCII = 0x3DD;
    public static final char FIRST_REST_NOTE_LAYER2_ASCII = 0x3E5;
    public static final char DOT_REST_ASCII = 0xA1;
    public static final char DOT_REST_LAYER1_ASCII = 0x263;
    public static final char DOT_REST_LAYER2_ASCII = 0x25A;
    public static final char REST_NOTE_TRIPLET_ASCII = 0x2C1;
    public static final char REST_NOTE_TRIPLET_LAYER1_ASCII = 0x2C5;
    public static final char REST_NOTE_TRIPLET_LAYER2_ASCII = 0x2B0;
    public static final char FERMATA_REST_LAYER1 = 0x54B;
    public static final char FERMATA_REST_LAYER2 = 0x56F;

    // The font codes of these glyphs are nowhere in the tree: placeholders that show in the
    // bundled fonts.
    public static final char FIRST_DOT_ASCII = '\u00b7';
    public static final char FIRST_FLAT_ASCII = '\u266d';
    public static final char FIRST_SHARP_ASCII = '\u266f';
    public static final char FIRST_NATURAL_ASCII = '\u266e';
    public static final char FIRST_DOUBLE_FLAT_ASCII = 'b';
    public static final char FIRST_DOUBLE_SHARP_ASCII = 'x';
    public static final char STACCATO_ASCII = '.';
    public static final char STACCATISSIMO_ASCII = '\'';
    public static final char ACCENTO_ASCII = '>';
    public static final char MARCATO_ASCII = '^';
    public static final char TENUTO_ASCII = '-';
    public static final char FERMATA_REST = '\u2312';
    public static final char FIRST_FERMATA_UP = '\u2312';
    public static final char FIRST_FERMATA_BELOW = '\u2323';
    public static final char FIRST_REGULAR_TURN_ASCII = '\u223d';
    public static final char FIRST_INVERTED_TURN_ASCII = '\u223c';
    public static final char FIRST_UPPER_MORDENT_ASCII = 'w';
    public static final char FIRST_LOWER_MORDENT_ASCII = 'm';
    public static final char FIRST_TRILL_ASCII = 't';
    public static final char ARPEGGIO_5_LINES_ASCII = '\u2307';
    public static final char ARPEGGIO_7_LINES_ASCII = '\u2307';
    public static final char TREMOLO_1_LINE_STEM_UP_ASCII = '/';
    public static final char TREMOLO_2_LINES_STEM_UP_ASCII = '\u2afd';
    public static final char TREMOLO_3_LINES_STEM_UP_ASCII = '\u2afb';
    public static final char TREMOLO_1_LINE_STEM_DOWN_ASCII = '/';
    public static final char TREMOLO_2_LINES_STEM_DOWN_ASCII = '\u2afd';
    public static final char TREMOLO_3_LINES_STEM_DOWN_ASCII = '\u2afb';

    /**
     * Picks a clef's character by its ordinal. Ordinal 0 gives char 1028 only when the instrument
     * is TENOR, and a space otherwise. Ordinals 1, 2 and 3 give '!', ')' and '*'. Any other
     * ordinal gives a space. The instrument is read only for ordinal 0.
     */
    public static char toSymbol(Clef clef, Instrument instrument) {
        int ordinal = clef.ordinal();
        if (ordinal != 0) {
            if (ordinal != 1) {
                return ordinal != 2 ? ordinal != 3 ? ' ' : '*' : ')';
            }
            return '!';
        }
        return instrument == Instrument.TENOR ? (char) 1028 : ' ';
    }

    /**
     * Takes the base-2 logarithm of value, adds 922, and truncates the result toward zero into a
     * char. For example, 4 gives 2.0 and so char 924, while 6 gives about 2.58 and also truncates
     * to 924. A value of 0 or below makes the logarithm -Infinity or NaN, which Java's narrowing
     * turns into char 0.
     */
    public static String log2Char (int value) {
        return "" + (char) ((Math.log(value) / Math.log(2.0f)) + 922.0f);
    }

    /**
     * Writes value as one or two characters, each holding a digit plus 912. For 37, the tens
     * character is 3 + 912 = 915 and the units character is 7 + 912 = 919. For 5, only the units
     * character 917 is written.
     */
    public static String encodeIndex (int value) {
        String val = "";
		// Only values of 10 or more get a leading character, and that character is the whole
		// quotient by ten. So 120 gives 12 + 912 = 924, followed by 0 + 912 = 912.
		if (value >= 10) { val = "" + (char) ((value / 10) + 912); }
        return AssetHelper.builderOf(val).append((char) ((value % 10) + 912)).toString();
    }

    /**
     * Returns (char) 0 unless triplet (written as a symbol) is set and the value is 4 over 4 or 2 over 2.
     */
    public static char flagChar (RhythmValue rhythmValue) {
        // Both parts of the fraction are compared as bytes. For example, a triplet of 1 over 4
        // matches neither pair below and returns 0.
        byte b = rhythmValue.numerator;
        byte b2 = rhythmValue.denominator;
        if (rhythmValue.triplet) {
            if (b == 4 && b2 == 4) {
                return (char) 910;
            }
            if (b == 2 && b2 == 2) {
                return (char) 911;
            }
        }
        return (char) 0;
    }

    /**
     * Maps a key signature and a clef to one character. The NEUTRAL check comes first, so a
     * NEUTRAL clef returns 0 before the key signature is read. Each ordinal selects a row of three
     * candidates, and the clef then chooses the column. For example, ordinal 3 with the F clef
     * gives 'U', and with any clef other than G or F it gives 945.
     */
    public static char mapCharacter (KeySignature keySignature, Clef clef) {
        if (clef == Clef.NEUTRAL) {
            return (char) 0;
        }
        int ordinal = keySignature.ordinal();

        char charBase;
        char charF;
        char charAlt;
        switch (ordinal)
                {
                case 0:
                    charBase = 'D';
                    charF = 'R';
                    charAlt = 942;
                    break;
                case 1:
                    charBase = 'E';
                    charF = 'S';
                    charAlt = 943;
                    break;
                case 2:
                    charBase = 'F';
                    charF = 'T';
                    charAlt = 944;
                    break;
                case 3:
                    charBase = 'G';
                    charF = 'U';
                    charAlt = 945;
                    break;
                case 4:
                    charBase = 'H';
                    charF = 'V';
                    charAlt = 946;
                    break;
                case 5:
                    charBase = 'I';
                    charF = 'W';
                    charAlt = 947;
                    break;
                case 6:
                    charBase = 'J';
                    charF = 'X';
                    charAlt = 948;
                    break;
                // Ordinals 0 to 6 run 'D'–'J', 'R'–'X' and 942–948, while 8 to 14 run '='–'C',
                // 'K'–'Q' and 935–941, each column rising by one per ordinal. Ordinal 7, or any
                // ordinal above 14, reaches the default and returns 0.
                case 8:
                    charBase = '=';
                    charF = 'K';
                    charAlt = 935;
                    break;
                case 9:
                    charBase = '>';
                    charF = 'L';
                    charAlt = 936;
                    break;
                case 10:
                    charBase = '?';
                    charF = 'M';
                    charAlt = 937;
                    break;
                case 11:
                    charBase = '@';
                    charF = 'N';
                    charAlt = 938;
                    break;
                case 12:
                    charBase = 'A';
                    charF = 'O';
                    charAlt = 939;
                    break;
                case 13:
                    charBase = 'B';
                    charF = 'P';
                    charAlt = 940;
                    break;
                case 14:
                    charBase = 'C';
                    charF = 'Q';
                    charAlt = 941;
                    break;
                default:
                    return (char) 0;
                }

        // G takes the first column and F the second. Every other clef, except NEUTRAL, which was
        // already handled, takes the third.
        if (clef == Clef.G) {
            return charBase;
        } else if (clef == Clef.F) {
            return charF;
        } else {
            return charAlt;
        }
    }
}
