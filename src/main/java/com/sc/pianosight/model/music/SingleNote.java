/*
 * Models one note or rest by a staff position index plus an accidental, an optional fingering, a
 * playing length and a volume, and turns it into glyph codes, MIDI numbers, step and note names,
 * octaves and an XML element. The index selects an entry in one of three per-clef MIDI tables (G,
 * F, C), each with 29 entries for indexes 0..28, and index % 7 gives the step counted from C.
 * Index 50 marks a rest and is tested before any table lookup. The neutral clef hands head, dot
 * and MIDI lookups to Drumset. The glyph methods take layer flags so that two parts sharing one
 * staff get separate glyph sets.
 */
package com.sc.pianosight.model.music;

import com.sc.pianosight.persistence.XmlPersistenceHelper;
import com.sc.pianosight.render.ascii.MusicStaffASCII;
import com.sc.pianosight.render.helper.ApplicationData;

import java.io.Serializable;
import java.util.Locale;

public class SingleNote implements Serializable {

    /**
     * The index for rest note
     **/
    public static final byte REST_NOTE_INDEX = 50;

    /**
     * The default volume is 64
     **/
    private short volume = 0b01000000;

    /**
     * MIDI note numbers for each note index, per clef
     **/
    public static final int[] MIDI_INDEX_GCLEF = {48,
            50,
            52,
            53,
            55,
            57,
            59,
            60,
            62,
            64,
            65,
            67,
            69,
            71,
            72,
            74,
            76,
            77,
            79,
            81,
            83,
            84,
            86,
            88,
            89,
            91,
            93,
            95,
            96};

    /**
     * Same 29-step layout as the G table, two octaves lower: index 7 gives 36 here against 60 in
     * the G table.
     */
    public static final int[] MIDI_INDEX_FCLEF = {
            24,
            26,
            28,
            29,
            31,
            33,
            35,
            36,
            38,
            40,
            41,
            43,
            45,
            47,
            48,
            50,
            52,
            53,
            55,
            57,
            59,
            60,
            62,
            64,
            65,
            67,
            69,
            71,
            72};

    /**
     * One octave below the G table, so index 7 gives 48 here.
     */
    public static final int[] MIDI_INDEX_CCLEF = {
            36,
            38,
            40,
            41,
            43,
            45,
            47,
            48,
            50,
            52,
            53,
            55,
            57,
            59,
            60,
            62,
            64,
            65,
            67,
            69,
            71,
            72,
            74,
            76,
            77,
            79,
            81,
            83,
            84};

    /**
     * Below are the MIDI note number ranges per clef
     **/
    public static final int LOWEST_MIDI_NOTE_NUMBER_GLEF = 47;
    /**
     * Each range is its table's span widened by one semitone at both ends: the G table's 48..96
     * becomes 47..97, which leaves room for one flat on index 0 or one sharp on index 28.
     */
    public static final int HIGHEST_MIDI_NOTE_NUMBER_GLEF = 97;

    /**
     * F table span 24..72, widened by one semitone at each end.
     */
    public static final int LOWEST_MIDI_NOTE_NUMBER_FCLEF = 23;
    public static final int HIGHEST_MIDI_NOTE_NUMBER_FCLEF = 73;

    /**
     * C table span 36..84, widened by one semitone at each end.
     */
    public static final int LOWEST_MIDI_NOTE_NUMBER_CCLEF = 35;
    public static final int HIGHEST_MIDI_NOTE_NUMBER_CCLEF = 85;

    /**
     * Indexed by index % 7; every table starts on a C (48, 24, 36), so indexes 0, 7, 14, 21 and 28
     * are C in every clef.
     */
    public static final String[] STEPS = {"C", "D", "E", "F", "G", "A", "B"};
    /**
     * Same order as STEPS, so one remainder picks from either array.
     */
    public static final String[] STEPS_DO_RE_MI = {"Do", "Re", "Mi", "Fa", "Sol", "La", "Si"};

    /**
     * Staff position: 0..28 address the MIDI tables and 50 means a rest; other values are not
     * checked here and make getMidiIndex throw for every clef except NEUTRAL.
     */
    private byte index;
    private Accidental accidental;
    /**
     * Fingering text, null when absent; toXmlString then leaves out the finger attribute.
     */
    private String finger;
    private short playingNumberOf1920ths; // The actual playing time in 1/1920ths, -1 means not set

    /**
     * Index stays 0, so a default note is the lowest table step until setIndex is called.
     */
    public SingleNote() {
        this.accidental = Accidental.NONE;
        this.playingNumberOf1920ths = -1;
    }

    /**
     * Copies all five instance fields; the finger and accidental references are shared, not
     * cloned.
     */
    public SingleNote(SingleNote sn) {
        this.index = sn.index;
        this.accidental = sn.accidental;
        this.finger = sn.finger;
        this.playingNumberOf1920ths = sn.playingNumberOf1920ths;
        this.volume = sn.getVolume();
    }

    /**
     * Chains to the no-arg constructor, so the accidental is NONE and the playing time is -1.
     */
    public SingleNote(byte index) {
        this();
        this.index = index;
    }

    public SingleNote(byte index, Accidental accidental) {
        this();
        this.index = index;
        this.accidental = accidental;
    }

    /**
     * The neutral clef is delegated before the rest check, so drum notes never reach the rest
     * glyphs below. A rest whose timing is not listed in the switch returns 0.
     */
    public char getHeadAscii(Clef clef, Timing timing, boolean isDuplicatedScore, boolean firstPart, boolean isGraceNote) {
        if (clef == Clef.NEUTRAL) {
            return Drumset.getHeadAsciiForNoteIndex(index, timing, isDuplicatedScore, firstPart);
        }

        char ch = 0;
        // Rest glyphs are consecutive codes from a base, ordered from 64th (+0) up to whole (+6);
        // a duplicated score picks layer 1 for the first part and layer 2 otherwise, e.g. a
        // quarter rest in the second part is FIRST_REST_NOTE_LAYER2_ASCII + 4.
        if (index == REST_NOTE_INDEX) {
            switch (timing) {
                case WHOLE:
                    if (isDuplicatedScore) {
                        ch = firstPart ? (char) (MusicStaffASCII.FIRST_REST_NOTE_LAYER1_ASCII + 6) :
                                (char) (MusicStaffASCII.FIRST_REST_NOTE_LAYER2_ASCII + 6);
                    } else {
                        ch = (char) (MusicStaffASCII.FIRST_REST_NOTE_ASCII + 6);
                    }
                    break;
                case HALF:
                    if (isDuplicatedScore) {
                        ch = firstPart ? (char) (MusicStaffASCII.FIRST_REST_NOTE_LAYER1_ASCII + 5) :
                                (char) (MusicStaffASCII.FIRST_REST_NOTE_LAYER2_ASCII + 5);
                    } else {
                        ch = (char) (MusicStaffASCII.FIRST_REST_NOTE_ASCII + 5);
                    }
                    break;
                case QUARTER:
                    if (isDuplicatedScore) {
                        ch = firstPart ? (char) (MusicStaffASCII.FIRST_REST_NOTE_LAYER1_ASCII + 4) :
                                (char) (MusicStaffASCII.FIRST_REST_NOTE_LAYER2_ASCII + 4);
                    } else {
                        ch = (char) (MusicStaffASCII.FIRST_REST_NOTE_ASCII + 4);
                    }
                    break;
                case EIGHTH:
                    if (isDuplicatedScore) {
                        ch = firstPart ? (char) (MusicStaffASCII.FIRST_REST_NOTE_LAYER1_ASCII + 3) :
                                (char) (MusicStaffASCII.FIRST_REST_NOTE_LAYER2_ASCII + 3);
                    } else {
                        ch = (char) (MusicStaffASCII.FIRST_REST_NOTE_ASCII + 3);
                    }
                    break;
                case SIXTEENTH:
                    if (isDuplicatedScore) {
                        ch = firstPart ? (char) (MusicStaffASCII.FIRST_REST_NOTE_LAYER1_ASCII + 2) :
                                (char) (MusicStaffASCII.FIRST_REST_NOTE_LAYER2_ASCII + 2);
                    } else {
                        ch = (char) (MusicStaffASCII.FIRST_REST_NOTE_ASCII + 2);
                    }
                    break;
                case T32TH:
                    if (isDuplicatedScore) {
                        ch = firstPart ? (char) (MusicStaffASCII.FIRST_REST_NOTE_LAYER1_ASCII + 1) :
                                (char) (MusicStaffASCII.FIRST_REST_NOTE_LAYER2_ASCII + 1);
                    } else {
                        ch = (char) (MusicStaffASCII.FIRST_REST_NOTE_ASCII + 1);
                    }
                    break;
                case S64TH:
                    if (isDuplicatedScore) {
                        ch = firstPart ? (char) MusicStaffASCII.FIRST_REST_NOTE_LAYER1_ASCII :
                                (char) MusicStaffASCII.FIRST_REST_NOTE_LAYER2_ASCII;
                    } else {
                        ch = (char) MusicStaffASCII.FIRST_REST_NOTE_ASCII;
                    }
                    break;
            }
        } else {
            // Grace notes use one head whatever their timing.
            if (isGraceNote) {
                ch = MusicStaffASCII.QUARTER_NOTE_HEAD_GRACE_ASCII;
            } else {
                // Only whole and half have their own heads; every other timing shares the default
                // head.
                switch (timing) {
                    case WHOLE:
                        ch = (char) 92;
                        break;
                    case HALF:
                        ch = (char) 176;
                        break;
                    default:
                        ch = (char) 208;
                        break;
                }
            }
        }

        return ch;
    }

    /**
     * Returns 0 when there is no dot. Rests get layer-specific dots as in getHeadAscii, with fixed
     * codes for a double dot; a note uses FIRST_DOT_ASCII for a single dot and one other code for
     * any other dot type except DOT_NONE.
     */
    public char getDotChar(DotType dot, Clef clef, boolean isDuplicatedScore, boolean firstPart) {
        if (clef == Clef.NEUTRAL) {
            return Drumset.getDotAsciiForNoteIndex(index, dot, isDuplicatedScore, firstPart);
        }

        char dotChar = 0;
        if (index == REST_NOTE_INDEX) {
            if (dot == DotType.DOT_SINGLE) {
                if (isDuplicatedScore) {
                    dotChar = firstPart ? MusicStaffASCII.DOT_REST_LAYER1_ASCII : MusicStaffASCII.DOT_REST_LAYER2_ASCII;
                } else {
                    dotChar = MusicStaffASCII.DOT_REST_ASCII;
                }
            } else if (dot == DotType.DOT_DOUBLE) {
                if (isDuplicatedScore) {
                    dotChar = firstPart ? (char) 1745 : (char) 1736;
                } else {
                    dotChar = (char) 1741;
                }
            }
        } else {
            if (dot != DotType.DOT_NONE) {
                dotChar = (dot == DotType.DOT_SINGLE) ? MusicStaffASCII.FIRST_DOT_ASCII : (char) 1726;
            }
        }
        return dotChar;
    }

    /**
     * Grace notes have glyphs only for flat, sharp and natural, so a double accidental on a grace
     * note falls to code 40, the same code NONE gets.
     */
    public char getAccidentalChar(Clef clef, boolean isGraceNote) {
        char ch;

        if (isGraceNote) {
            switch (accidental) {
                case FLAT:
                    ch = MusicStaffASCII.FLAT_GRACE_ASCII;
                    break;
                case SHARP:
                    ch = MusicStaffASCII.SHARP_GRACE_ASCII;
                    break;
                case NATURAL:
                    ch = MusicStaffASCII.NATURAL_GRACE_ASCII;
                    break;
                default:
                    ch = 40;
                    break;
            }
        } else {
            switch (accidental) {
                case FLAT:
                    ch = MusicStaffASCII.FIRST_FLAT_ASCII;
                    break;
                case SHARP:
                    ch = MusicStaffASCII.FIRST_SHARP_ASCII;
                    break;
                case NATURAL:
                    ch = MusicStaffASCII.FIRST_NATURAL_ASCII;
                    break;
                case DOUBLE_FLAT:
                    ch = MusicStaffASCII.FIRST_DOUBLE_FLAT_ASCII;
                    break;
                case DOUBLE_SHARP:
                    ch = MusicStaffASCII.FIRST_DOUBLE_SHARP_ASCII;
                    break;
                case NONE:
                default:
                    ch = 40;
                    break;
            }
        }
        return ch;
    }

    /**
     * Returns 255 for a rest; that check must come first because 50 lies past the 29-entry tables
     * and would throw. Any clef other than G, F and NEUTRAL reads the C table.
     */
    public int getMidiIndex(Clef clef) {
        if (index == REST_NOTE_INDEX) return 255;

        if (clef == Clef.NEUTRAL) {
            return Drumset.getMidiIndexForNoteIndex(index);
        }

        int midi;
        if (clef == Clef.G) {
            midi = MIDI_INDEX_GCLEF[index];
        } else if (clef == Clef.F) {
            midi = MIDI_INDEX_FCLEF[index];
        } else {
            midi = MIDI_INDEX_CCLEF[index];
        }

        // Each accidental shifts the table value by semitones: G clef index 9 gives 64, and with
        // FLAT it becomes 63, while NATURAL and NONE leave it unchanged.
        if (accidental == Accidental.FLAT) midi--;
        if (accidental == Accidental.SHARP) midi++;
        if (accidental == Accidental.DOUBLE_SHARP) midi += 2;
        if (accidental == Accidental.DOUBLE_FLAT) midi -= 2;
        return midi;
    }

    /**
     * Returns an empty string for rests and for the neutral clef.
     */
    public String getNoteName(Clef clef) {
        if (index == REST_NOTE_INDEX) return "";
        if (clef == Clef.NEUTRAL) {
            return "";
        }

        String noteName;
        // Example: index 10 gives remainder 3, so the name is "F" or "Fa".
        int remainder = index % 7;

        // Use the 'Do Re Mi' names for the BEE piano app and for Vietnamese or Spanish display, else 'C D E'
        boolean playDoReMi = (ApplicationData.isBEEPianoApp() || "vi".equals(ApplicationData.appDisplayLanguageCode)
                || "es".equals(ApplicationData.appDisplayLanguageCode));

        if (playDoReMi) {
            noteName = STEPS_DO_RE_MI[remainder];
        } else {
            noteName = STEPS[remainder];
        }

        // Only a single flat or sharp is appended, with a space in solfège mode: index 10 with
        // SHARP yields "F#" or "Fa #". Natural and double accidentals give the bare step.
        if (accidental == Accidental.FLAT) {
            noteName += playDoReMi ? " b" : "b";
        } else if (accidental == Accidental.SHARP) {
            noteName += playDoReMi ? " #" : "#";
        }

        return noteName;
    }

    /**
     * Letter step only, ignoring accidental and clef, and always in C-D-E form whatever the
     * display language.
     */
    public String getStep() {
        if (index == REST_NOTE_INDEX) return "";

        int remainder = index % 7;
        return STEPS[remainder];
    }

    /**
     * Bands of seven indexes give the G clef octave: 0..6 is 3, 7..13 is 4, and so on up to 7 for
     * 28 and above, which also covers the rest index 50. F clef subtracts two and C clef one, so
     * index 7 is octave 4, 2 and 3, matching MIDI 60, 36 and 48.
     */
    public int getOctave(Clef clef) {
        int octave = 7;
        if (index < 7) {
            octave = 3;
        } else if (index < 14) {
            octave = 4;
        } else if (index < 21) {
            octave = 5;
        } else if (index < 28) {
            octave = 6;
        }

        if (clef == Clef.F)
            octave -= 2;
        else if (clef == Clef.C)
            octave--;

        return octave;
    }

    /**
     * Returns an empty string for NONE.
     */
    public String getAccidentalString() {
        String strAccidental;
        switch (accidental) {
            case FLAT:
                strAccidental = "flat";
                break;
            case SHARP:
                strAccidental = "sharp";
                break;
            case NATURAL:
                strAccidental = "natural";
                break;
            case DOUBLE_FLAT:
                strAccidental = "flat-flat";
                break;
            case DOUBLE_SHARP:
                strAccidental = "double-sharp";
                break;
            default:
                strAccidental = "";
                break;
        }
        return strAccidental;
    }

    /**
     * Signed semitone shift, the same amounts getMidiIndex applies.
     */
    public int getAlterValueForAccidental() {
        int alterDelta;
        switch (accidental) {
            case FLAT:
                alterDelta = -1;
                break;
            case SHARP:
                alterDelta = 1;
                break;
            case DOUBLE_FLAT:
                alterDelta = -2;
                break;
            case DOUBLE_SHARP:
                alterDelta = 2;
                break;
            case NATURAL:
            case NONE:
            default:
                alterDelta = 0;
                break;
        }
        return alterDelta;
    }

    /**
     * Writes only index, accidental and finger. Locale.US keeps %d in ASCII digits whatever the
     * device locale, and the leading tabs set the element's indentation.
     */
    public String toXmlString() {
        String fing = finger != null ? "finger=\"" + finger + "\"" : "";

        return String.format(Locale.US, "\t\t\t\t\t\t\t\t<note index=\"%d\" accidental=\"%s\" %s />",
                index, XmlPersistenceHelper.accidentalToString(accidental), fing);
    }

    /**
     * Tied when the previous stop holds the same index with the same accidental; a different
     * accidental on that index breaks the tie.
     */
    public boolean isNoteTied(NoteStop preNoteStop) {
        return preNoteStop.containNoteIndex(index) && preNoteStop.getAccidentalForNoteIndex(index) == accidental;
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Getter/Setter methods
    public byte getIndex() {
        return index;
    }

    public void setIndex(byte index) {
        this.index = index;
    }

    public Accidental getAccidental() {
        return accidental;
    }

    public void setAccidental(Accidental accidental) {
        this.accidental = accidental;
    }

    public String getFinger() {
        return finger;
    }

    public void setFinger(String finger) {
        this.finger = finger;
    }

    public short getPlayingNumberOf1920ths() {
        return playingNumberOf1920ths;
    }

    /**
     * -1 means not set, which is what the no-arg constructor stores; a short caps the value at
     * 32767.
     */
    public void setPlayingNumberOf1920ths(short playingNumberOf1920ths) {
        this.playingNumberOf1920ths = playingNumberOf1920ths;
    }

    public short getVolume() {
        return volume;
    }

    public void setVolume(short volume) {
        this.volume = volume;
    }
}
