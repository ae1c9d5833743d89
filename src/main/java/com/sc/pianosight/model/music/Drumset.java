/*
 * Maps the twenty drum kinds of a drum kit, identified by the index constants 0 to 19, to the data
 * a score needs: staff positions, display steps and octaves, names, MIDI numbers and font glyph
 * characters for heads, stems, flags, dots, tuplets and articulations. Every lookup is a static
 * method that indexes parallel arrays by drum index, and the index 50 is handled as a rest
 * wherever it is checked. A note stop's staff positions come from getStaffIndexForNoteIndex, and
 * the stem direction and the note chosen for an articulation are both derived from the highest and
 * lowest of those positions. The tables and the rest glyph characters are mutable statics shared
 * by all callers.
 */
package com.sc.pianosight.model.music;

import com.sc.pianosight.render.ui.UIKeyboardNoteRenderInfo;

import java.io.Serializable;

/**
 * Holds only static tables and methods, so it is never instantiated for state; the per-drum arrays
 * below are all read with the drum index constants, so reordering one array without the others
 * breaks every lookup for that drum.
 */
public class Drumset implements Serializable {
    /**
     * Drum indices run 0 to 19 and are positions in every per-drum table, so a new drum must be
     * appended to each array at the same position.
     */
    public static final int  BASS_DRUM_INDEX = 0;
    public static final int  LOW_FLOOR_TOM_INDEX = 1;
    public static final int  HIGH_FLOOR_TOM_INDEX = 2;
    public static final int  LOW_TOM_INDEX = 3;
    public static final int  SNARE_DRUM_INDEX = 4;
    public static final int  LOW_MID_TOM_INDEX = 5;
    public static final int  HIGH_MID_TOM_INDEX = 6;
    public static final int  HIGH_TOM_INDEX = 7;
    public static final int  RIDE_CYMBAL_INDEX = 8;
    public static final int  CRASH_CYMBAL_INDEX = 9;
    public static final int  CLOSE_HI_HAT_INDEX = 10;
    public static final int  OPEN_HI_HAT_INDEX = 11;
    public static final int  PEDAL_HI_HAT_INDEX = 12;
    public static final int  CHINA_CYMBAL_INDEX = 13;
    public static final int  SPLASH_CYMBAL_INDEX = 14;
    public static final int  BASS_DRUM_2_INDEX = 15;
    public static final int  SNARE_DRUM_2_INDEX = 16;
    public static final int  CRASH_CYMBAL_2_INDEX = 17;
    public static final int  COWBELL_INDEX = 18;
    public static final int  TAMBOURINE_INDEX = 19;

    /**
     * Display names in drum index order, read by getDrumsetNoteName, so
     * DRUM_NOTE_NAMES[SNARE_DRUM_INDEX] is "Snare Drum".
     */
    public static String[] DRUM_NOTE_NAMES = new String[] {
        "Bass Drum", "Low Floor Tom", "High Floor Tom", "Low Tom", "Snare Drum",
        "Low Mid Tom", "High Mid Tom", "High Tom", "Ride Cymbal", "Crash Cymbal",
        "Close Hi Hat", "Open Hi Hat", "Pedal Hi Hat", "China cymbal", "Splash cymbal",
        "Bass Drum 2", "Snare Drum 2", "Crash cymbal 2", "Cowbell", "Tambourine"
    };

    /**
     * Staff position per drum, where position n is n diatonic steps above D4; this agrees with the
     * step and octave tables, e.g. the snare (index 4) has position 6 and displays as C5, and the
     * bass drum (index 0) has position 1 and displays as E4. Positions span 0 to 13, and several
     * drums share one, such as the ride and crash cymbals both at 9.
     */
    final static int[] STAFF_INDICES = new int[] {
        1, 3, 4, 5, 6, 7, 8, 9, 9, 11, 10, 10, 0, 13, 12, 2, 7, 12, 8, 7
    };

    /**
     * Display step letters per drum, paired entry by entry with DRUM_DISPLAY_OCTAVES to give a
     * pitch such as F4 for the second bass drum at index 15.
     */
    static String[] DRUM_DISPLAY_STEPS = new String [] {
        "E", "G", "A", "B", "C", "D", "E", "F", "F", "A", "G", "G", "D", "C", "B",
        "F", "D", "B", "E", "D"
    };

    static String[] DRUM_DISPLAY_OCTAVES = new String [] {
        "4", "4", "4", "4", "5", "5", "5", "5", "5", "5", "5", "5", "4", "6", "5",
        "4", "5", "5", "5", "5"
    };

    /**
     * Control board glyphs for the note body, one table per timing; only
     * getRenderInfoForNoteIndexOnControlBoard reads these, choosing the table from the timing.
     */
    final static char[] ASCII_WHOTE_NOTES_CONTROL_BOARD = new char[] {
            0xBB, 0xBD, 0xBE, 0xBF, 0xC0, 0xC1, 0xC2, 0xC3, 0x300, 0x308, 0x310,
            0x318, 0x320, 0x328, 0x351, 0xBC, 0xC1, 0x351, 0x39B, 0x3A4
    };

    final static char[] ASCII_HALF_NOTES_CONTROL_BOARD = new char[] {
            0xDB, 0xDD, 0xDE, 0xDF, 0xE0, 0xE1, 0xE2, 0xE3, 0x301, 0x309, 0x311,
            0x319, 0x321, 0x329, 0x352, 0xDC, 0xE1, 0x352, 0x39C, 0x3A5
    };

    final static char[] ASCII_QUARTER_NOTES_CONTROL_BOARD = new char[] {
            0xFB, 0xFD, 0xFE, 0xFF, 0x100, 0x101, 0x102, 0x103, 0x302, 0x30A,
            0x312, 0x31A, 0x322, 0x32A, 0x353, 0xFC, 0x101, 0x353, 0x39D, 0x3A6
    };

    final static char[] ASCII_EIGHTH_NOTES_CONTROL_BOARD = new char[] {
            0x011B, 0x011D, 0x011E, 0x011F, 0x0120, 0x0121, 0x0122, 0x0123, 0x0303, 0x030B,
            0x0313, 0x031B, 0x0323, 0x032B, 0x0354, 0x011C, 0x0121, 0x0354, 0x39E, 0x3A7
    };

    final static char[] ASCII_16TH_NOTES_CONTROL_BOARD = new char[] {
            0x013B, 0x013D, 0x013E, 0x013F, 0x0140, 0x0141, 0x0142, 0x0143, 0x0304, 0x30C,
            0x314, 0x31C, 0x324, 0x32C, 0x0355, 0x013C, 0x141, 0x0355, 0x39F, 0x3A8
    };

    final static char[] ASCII_32ND_NOTES_CONTROL_BOARD = new char[] {
            0x015B, 0x015D, 0x015E, 0x015F, 0x0160, 0x0161, 0x0162, 0x0163, 0x0305, 0x30D,
            0x315, 0x31D, 0x325, 0x32D, 0x0356, 0x015C, 0x161, 0x0356, 0x3A0, 0x3A9
    };

    final static char[] ASCII_64TH_NOTES_CONTROL_BOARD = new char[] {
            0x017B, 0x017D, 0x017E, 0x017F, 0x0180, 0x0181, 0x0182, 0x0183, 0x0306, 0x30E,
            0x316, 0x31E, 0x326, 0x32E, 0x0357, 0x017C, 0x181, 0x0357, 0x3A1, 0x3AA
    };

    /**
     * Dot characters for the control board; the same character is written once for a single dot
     * and twice for a double dot.
     */
    final static char[] ASCII_DOT_CONTROL_BOARD = new char[] {
        'g', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'o', 'q',
        'p', 'p', 'g', 's', 'r', 'h', 'm', 'r', 'n', 'm'
    };

    /**
     * Tuplet marks for the control board, one table per tuplet type, selected in
     * getRenderInfoForNoteIndexOnControlBoard.
     */
    final static char[] ASCII_TRIPLET_CONTROL_BOARD = new char[] {
        0x3FB, 0x3FD, 0x3FE, 0x3FF, 0x400, 0x401, 0x402, 0x403, 0x403, 0x405,
        0x404, 0x404, 0x3FB, 0x407, 0x406, 0x3FC, 0x401, 0x406, 0x402, 0x401
    };

    final static char[] ASCII_DUPLET_CONTROL_BOARD = new char[] {
        0x41C, 0x41E, 0x41F, 0x420, 0x421, 0x422, 0x423, 0x424, 0x424, 0x426,
        0x425, 0x425, 0x41C, 0x428, 0x427, 0x41D, 0x422, 0x427, 0x423, 0x422
    };

    final static char[] ASCII_QUADRUPLET_CONTROL_BOARD = new char[] {
        0x43D, 0x43F, 0x440, 0x441, 0x442, 0x443, 0x444, 0x445, 0x445, 0x447,
        0x446, 0x446, 0x43D, 0x449, 0x448, 0x43E, 0x443, 0x448, 0x444, 0x443
    };

    final static char[] ASCII_QUINTUPLET_CONTROL_BOARD = new char[] {
        0x45E, 0x460, 0x461, 0x462, 0x463, 0x464, 0x465, 0x466, 0x466, 0x468,
        0x467, 0x467, 0x45E, 0x46A, 0x469, 0x45F, 0x464, 0x469, 0x465, 0x464
    };

    final static char[] ASCII_SEXTUPLET_CONTROL_BOARD = new char[] {
        0x47F, 0x481, 0x482, 0x483, 0x484, 0x485, 0x486, 0x487, 0x487, 0x489,
        0x488, 0x488, 0x47F, 0x48B, 0x48A, 0x480, 0x485, 0x48A, 0x486, 0x485
    };

    /**
     * Slur glyphs for the control board, used only when the slurred flag is set.
     */
    final static char[] ASCII_SLUR_CONTROL_BOARD = new char[] {
        0x2DB, 0x2DC, 0x2DD, 0x2DE, 0x2DF, 0x2E0, 0x2E1, 0x2E2, 0x2E2, 0x2E4,
        0x2E3, 0x2E3, 0x2DB, 0x2E6, 0x2E5, 0x2DC, 0x2E0, 0x2E5, 0x2E1, 0x2E0
    };


    /**
     * Notehead glyphs for the staff; getHeadAsciiForNoteIndex reads the whole and half tables for
     * those timings and the quarter table for every other timing.
     */
    final static char[] HEAD_ASCII_WHOLE_NOTES = new char[] {
        0x67, 0x69, 0x6A, 0x6B, 0x6C, 0x6D, 0x6E, 0x6F, 0x3D4, 0x3D6, 0x3D8,
        0x3DA, 0x3EE, 0x3F0, 0x3F2, 0x68, 0x6D, 0x3F2, 0x3F4, 0x3F6
    };

    final static char[] HEAD_ASCII_HALF_NOTES = new char[] {
        0xBB, 0xBD, 0xBE, 0xBF, 0xC0, 0xC1, 0xC2, 0xC3, 0x3D4, 0x3D6, 0x3D8,
        0x3DA, 0x3EE, 0x3F0, 0x3F2, 0xBC, 0xC1, 0x3F2, 0x3F4, 0x3F6
    };

    final static char[] HEAD_ASCII_QUARTER_NOTES = new char[] {
        0xDB, 0xDD, 0xDE, 0xDF, 0xE0, 0xE1, 0xE2, 0xE3, 0x3D5, 0x3D7, 0x3D9,
        0x3DB, 0x3EF, 0x3F1, 0x3F3, 0xDC, 0xE1, 0x3F3, 0x3F5, 0x3F7
    };

    /**
     * Rest glyph bases: getHeadAsciiForNoteIndex adds 0 for a 64th up to 6 for a whole, so these
     * rest glyphs must sit in consecutive character codes in that order.
     */
    static char FIRST_REST_NOTE_NO_LAYER_ASCII = 0x36;
    static char DOT_REST_NO_LAYER_ASCII = 0xA1;
    static char DOUBLE_DOT_REST_NO_LAYER_ASCII = 0x6CD;

    /**
     * Layer-one rest glyphs are used when the stop has layers and is on the first layer; the
     * no-layer set above is used when there are no layers at all.
     */
    static char FIRST_REST_NOTE_LAYER1_ASCII = 0x3DD;
    static char DOT_REST_LAYER1_ASCII = 0x263;
    static char DOUBLE_DOT_REST_LAYER1_ASCII = 0x6D1;

    /**
     * Tuplet marks drawn over a rest, chosen by getTupletAsciiForNoteIndex when the index is 50.
     */
    static char REST_NOTE_TRIPLET_LAYER1_ASCII = 0x2C5;
    static char REST_NOTE_DUPLET_LAYER1_ASCII = 0x637;
    static char REST_NOTE_QUADRUPLET_LAYER1_ASCII = 0x65E;
    static char REST_NOTE_QUINTUPLET_LAYER1_ASCII = 0x685;
    static char REST_NOTE_SEXTUPLET_LAYER1_ASCII = 0x6AC;

    /**
     * Layer-two rest glyphs, picked when hasLayer is true and firstLayer is false.
     */
    static char FIRST_REST_NOTE_LAYER2_ASCII = 0x3E5;
    static char DOT_REST_LAYER2_ASCII = 0x25A;
    static char DOUBLE_DOT_REST_LAYER2_ASCII = 0x6C8;

    /**
     * These layer-two rest tuplet values are the same characters that fill every entry of the
     * matching layer-two tuplet tables further down.
     */
    static char REST_NOTE_TRIPLET_LAYER2_ASCII = 0x2B0;
    static char REST_NOTE_DUPLET_LAYER2_ASCII = 0x622;
    static char REST_NOTE_QUADRUPLET_LAYER2_ASCII = 0x649;
    static char REST_NOTE_QUINTUPLET_LAYER2_ASCII = 0x670;
    static char REST_NOTE_SEXTUPLET_LAYER2_ASCII = 0x697;

    /**
     * Stem glyphs per drum, chosen by getStemAsciiForNoteIndex from the stem direction.
     */
    final static char[] STEM_UP_ASCIIS = new char[] {
        0x27B, 0x27D, 0x27E, 0x27F, 0x280, 0x281, 0x282, 0x283, 0x283, 0x285,
        0x284, 0x284, 0x27A, 0x287, 0x286, 0x27C, 0x281, 0x286, 0x282, 0x281 
    };

    final static char[] STEM_DOWN_ASCIIS = new char[] {
        0x29B, 0x29D, 0x29E, 0x29F, 0x2A0, 0x2A1, 0x2A2, 0x2A3, 0x2A4, 0x2A6,
        0x2A5, 0x2A5, 0x29A, 0x2A8, 0x2A7, 0x29C, 0x2A1, 0x2A7, 0x2A2, 0x2A1
    };

    /**
     * Flag glyphs per drum for stems pointing up, one table per short timing;
     * getFlagAsciiForNoteIndex chooses among these and the stem-down tables below.
     */
    final static char[] FLAG_ASCII_EIGHT_NOTES_STEM_UP = new char[] {
        0xFB, 0xFD, 0xFE, 0xFF, 0x100, 0x101, 0x102, 0x103, 0x103, 0x105,
        0x104, 0x104, 0xFA, 0x107, 0x106, 0xFC, 0x101, 0x106, 0x102, 0x101
    };

    final static char[] FLAG_ASCII_16TH_NOTES_STEM_UP = new char[] {
        0x13B, 0x13D, 0x13E, 0x13F, 0x140, 0x141, 0x142, 0x143, 0x143, 0x145,
        0x144, 0x144, 0x13A, 0x147, 0x146, 0x13C, 0x141, 0x146, 0x142, 0x141
    };

    final static char[] FLAG_ASCII_32ND_NOTES_STEM_UP = new char[] {
        0x17B, 0x17D, 0x17E, 0x17F, 0x180, 0x181, 0x182, 0x183, 0x183, 0x185,
        0x184, 0x184, 0x17A, 0x187, 0x186, 0x17C, 0x181, 0x186, 0x182, 0x181
    };

    final static char[] FLAG_ASCII_64TH_NOTES_STEM_UP = new char[] {
        0x1BB, 0x1BD, 0x1BE, 0x1BF, 0x1C0, 0x1C1, 0x1C2, 0x1C3, 0x1C3, 0x1C5,
        0x1C4, 0x1C4, 0x1BA, 0x1C7, 0x1C6, 0x1BC, 0x1C1, 0x1C6, 0x1C2, 0x1C1
    };

    final static char[] FLAG_ASCII_EIGHT_NOTES_STEM_DOWN = new char[] {
        0x11B, 0x11D, 0x11E, 0x11F, 0x120, 0x121, 0x122, 0x123, 0x123, 0x125,
        0x124, 0x124, 0x11A, 0x127, 0x126, 0x11C, 0x121, 0x126, 0x122, 0x121
    };

    final static char[] FLAG_ASCII_16TH_NOTES_STEM_DOWN = new char[] {
        0x15B, 0x15D, 0x15E, 0x15F, 0x160, 0x161, 0x162, 0x163, 0x163, 0x165,
        0x164, 0x164, 0x15A, 0x167, 0x166, 0x15C, 0x161, 0x166, 0x162, 0x161
    };

    final static char[] FLAG_ASCII_32ND_NOTES_STEM_DOWN = new char[] {
        0x19B, 0x19D, 0x19E, 0x19F, 0x1A0, 0x1A1, 0x1A2, 0x1A3, 0x1A3, 0x1A5,
        0x1A4, 0x1A4, 0x19A, 0x1A7, 0x1A6, 0x19C, 0x1A1, 0x1A6, 0x1A2, 0x1A1
    };

    final static char[] FLAG_ASCII_64TH_NOTES_STEM_DOWN = new char[] {
        0x1DB, 0x1DD, 0x1DE, 0x1DF, 0x1E0, 0x1E1, 0x1E2, 0x1E3, 0x1E3, 0x1E5,
        0x1E4, 0x1E4, 0x1DA, 0x1E7, 0x1E6, 0x1DC, 0x1E1, 0x1E6, 0x1E2, 0x1E1
    };

    /**
     * Dot glyphs per drum for notes; rests use the separate dot constants instead.
     */
    final static char[] DOT_ASCIIS = new char[] {
        0x25B, 0x25D, 0x25E, 0x25F, 0x260, 0x261, 0x262, 0x263, 0x263, 0x265,
        0x264, 0x264, 0x25A, 0x267, 0x266, 0x25C, 0x261, 0x266, 0x262, 0x261
    };

    final static char[] DOUBLE_DOT_ASCIIS = new char[] {
        0x6C9, 0x6CB, 0x6CC, 0x6CD, 0x6CE, 0x6CF, 0x6D0, 0x6D1, 0x6D1, 0x6D3,
        0x6D2, 0x6D2, 0x6C8, 0x6D5, 0x6D4, 0x6CA, 0x6CF, 0x6D4, 0x6D0, 0x6CF
    };


    /**
     * Layer-one tuplet marks per drum, read by getTupletAsciiForNoteIndex when firstLayer is true.
     */
    final static char[] TRIPLET_ASCIIS_LAYER1 = new char[] {
        0x2BE, 0x2C0, 0x2C1, 0x2C2, 0x2C3, 0x2C4, 0x2C5, 0x2C6, 0x2C6, 0x2C8,
        0x2C7, 0x2C7, 0x2BD, 0x2CA, 0x2C9, 0x2BF, 0x2C4, 0x2C9, 0x2C5, 0x2C4
    };

    final static char[] DUPLET_ASCIIS_LAYER1 = new char[] {
        0x630, 0x632, 0x633, 0x634, 0x635, 0x636, 0x637, 0x638, 0x638, 0x63A,
        0x639, 0x639, 0x62F, 0x63C, 0x63B, 0x631, 0x636, 0x63B, 0x637, 0x636
    };

    final static char[] QUADRUPLET_ASCIIS_LAYER1 = new char[] {
        0x657, 0x659, 0x65A, 0x65B, 0x65C, 0x65D, 0x65E, 0x65F, 0x65F, 0x661,
        0x660, 0x660, 0x656, 0x663, 0x662, 0x658, 0x65D, 0x662, 0x65E, 0x65D
    };

    final static char[] QUINTUPLET_ASCIIS_LAYER1 = new char[] {
        0x67E, 0x680, 0x681, 0x682, 0x683, 0x684, 0x685, 0x686, 0x686, 0x688,
        0x687, 0x687, 0x67D, 0x68A, 0x689, 0x67F, 0x684, 0x689, 0x685, 0x684
    };

    final static char[] SEXTUPLET_ASCIIS_LAYER1 = new char[] {
        0x6A5, 0x6A7, 0x6A8, 0x6A9, 0x6AA, 0x6AB, 0x6AC, 0x6AD, 0x6AD, 0x6AF,
        0x6AE, 0x6AE, 0x6A4, 0x6B1, 0x6B0, 0x6A6, 0x6AB, 0x6B0, 0x6AC, 0x6AB
    };

    /**
     * Every entry of each layer-two tuplet table holds the same character, so on layer two the
     * tuplet mark does not depend on which drum is struck.
     */
    final static char[] TRIPLET_ASCIIS_LAYER2 = new char[] {
        0x2B0, 0x2B0, 0x2B0, 0x2B0, 0x2B0, 0x2B0, 0x2B0, 0x2B0, 0x2B0, 0x2B0, 
        0x2B0, 0x2B0, 0x2B0, 0x2B0, 0x2B0, 0x2B0, 0x2B0, 0x2B0, 0x2B0, 0x2B0
    };

    final static char[] DUPLET_ASCIIS_LAYER2 = new char[] {
        0x622, 0x622, 0x622, 0x622, 0x622, 0x622, 0x622, 0x622, 0x622, 0x622, 
        0x622, 0x622, 0x622, 0x622, 0x622, 0x622, 0x622, 0x622, 0x622, 0x622
    };

    final static char[] QUADRUPLET_ASCIIS_LAYER2 = new char[] {
        0x649, 0x649, 0x649, 0x649, 0x649, 0x649, 0x649, 0x649, 0x649, 0x649, 
        0x649, 0x649, 0x649, 0x649, 0x649, 0x649, 0x649, 0x649, 0x649, 0x649
    };

    final static char[] QUINTUPLET_ASCIIS_LAYER2 = new char[] {
        0x670, 0x670, 0x670, 0x670, 0x670, 0x670, 0x670, 0x670, 0x670, 0x670, 
        0x670, 0x670, 0x670, 0x670, 0x670, 0x670, 0x670, 0x670, 0x670, 0x670
    };

    final static char[] SEXTUPLET_ASCIIS_LAYER2 = new char[] {
        0x697, 0x697, 0x697, 0x697, 0x697, 0x697, 0x697, 0x697, 0x697, 0x697, 
        0x697, 0x697, 0x697, 0x697, 0x697, 0x697, 0x697, 0x697, 0x697, 0x697, 
        };

    /**
     * Articulation glyphs per drum; getArticulationsAsciiForNoteStop indexes these with the drum
     * that has the highest staff position in the stop.
     */
    final static char[] STACCATO_ASCII = new char[] {
        0x41B, 0x42E, 0x42F, 0x430, 0x431, 0x432, 0x433, 0x434, 0x434, 0x436,
        0x435, 0x435, 0x41A, 0x438, 0x437, 0x41C, 0x432, 0x437, 0x433, 0x432
    };

    final static char[] STACCATISSIMO_ASCII = new char[] {
        0x476, 0x455, 0x456, 0x457, 0x458, 0x459, 0x45A, 0x45B, 0x45B, 0x45D,
        0x45C, 0x45C, 0x475, 0x45F, 0x45E, 0x477, 0x459, 0x45E, 0x45A, 0x459
    };

    final static char[] ACCENTO_ASCII = new char[] {
        0x49D, 0x4B0, 0x4B1, 0x4B2, 0x4B3, 0x4B4, 0x4B5, 0x4B6, 0x4B6, 0x4B8,
        0x4B7, 0x4B7, 0x49C, 0x4BA, 0x4B9, 0x49E, 0x4B4, 0x4B9, 0x4B5, 0x4B4
    };

    final static char[] MARCATO_ASCII = new char[] {
        0x4F8, 0x4D7, 0x4D8, 0x4D9, 0x4DA, 0x4DB, 0x4DC, 0x4DD, 0x4DD, 0x4DF,
        0x4DE, 0x4DE, 0x4F7, 0x4E1, 0x4E0, 0x4F9, 0x4DB, 0x4E0, 0x4DC, 0x4DB
    };

    final static char[] TENUTO_ASCII = new char[] {
        0x51F, 0x532, 0x533, 0x534, 0x535, 0x536, 0x537, 0x538, 0x538, 0x53A,
        0x539, 0x539, 0x51E, 0x53C, 0x53B, 0x520, 0x536, 0x53B, 0x537, 0x536
    };

    final static char[] FERMATA_ASCII = new char[] {
        0x56E, 0x548, 0x549, 0x54A, 0x54B, 0x54C, 0x54D, 0x54E, 0x54E, 0x550,
        0x54F, 0x54F, 0x56D, 0x552, 0x551, 0x56F, 0x54C, 0x551, 0x54D, 0x54C
    };


    /**
     * Fermata glyphs for rest stops, chosen by layer; articulations other than fermata are never
     * drawn on a rest.
     */
    static char FERMATA_REST_LAYER1 = 0x54B;
    static char FERMATA_REST_LAYER2 = 0x56F;   

    /**
     * Sometimes, the note to be drawn is above the first line staff or below the last line staff.
     * This method will get the correct staff line of the staff, starting from 0 for the one below
     * the first line of the staff. Rests and unknown indices map to 0.
     */
    public static int getStaffIndexForNoteIndex(int index){
        // For example, the snare at index 4 returns STAFF_INDICES[4] = 6, and the pedal hi hat at
        // index 12 returns 0; a negative index is not caught and throws
        // ArrayIndexOutOfBoundsException.
        if (index == 50)
            return 0;
        if (index >= STAFF_INDICES.length)
            return 0;
        return STAFF_INDICES[index];
    }

    /**
     * Get the drum note index in NoteStop which has the highest staffIndex, or -1 if there is none.
     */
    public static int getNoteIndexHasHighestStaffIndex(NoteStop noteStop) {
        // Starting both values at -1 lets the first note always win, because every staff position
        // is 0 or more.
        int noteIndex = -1, maxNoteStaffIndex = -1;
        for (int i = 0; i < noteStop.getNotes().size(); i++){
            SingleNote currNote = (SingleNote) noteStop.getNotes().get(i);
            int staffIndex = Drumset.getStaffIndexForNoteIndex(currNote.getIndex());
            // The comparison is strict, so when two notes share the highest position the earlier
            // note in the list is returned.
            if (maxNoteStaffIndex < staffIndex){
                noteIndex = currNote.getIndex();
                maxNoteStaffIndex = staffIndex;
            }
        }
        return noteIndex;
    }

    /**
     * Get the highest staff index of the note stop.
     */
    public static int getHighestStaffIndex(NoteStop noteStop){
        // Returns -1 for a stop with no notes, since no staff position replaces the starting
        // value.
        int maxNoteStaffIndex = -1;
        for (int i = 0; i < noteStop.getNotes().size(); i++){
            SingleNote currNote = (SingleNote) noteStop.getNotes().get(i);
            int staffIndex = Drumset.getStaffIndexForNoteIndex(currNote.getIndex());
            if (maxNoteStaffIndex < staffIndex)
                maxNoteStaffIndex = staffIndex;
        }
        return maxNoteStaffIndex;
    }

    /**
     * Get the drum note index in NoteStop which has the lowest staffIndex, or 1000 if there is none.
     */
    public static int getNoteIndexHasLowestStaffIndex(NoteStop noteStop){
        // The 1000 start is larger than any staff position, so the first note always replaces it;
        // on ties the strict comparison keeps the earlier note.
        int noteIndex = 1000, minNoteStaffIndex = 1000;
        for (int i = 0; i < noteStop.getNotes().size(); i++){
            SingleNote currNote = (SingleNote) noteStop.getNotes().get(i);
            int staffIndex = Drumset.getStaffIndexForNoteIndex(currNote.getIndex());
            if (minNoteStaffIndex > staffIndex){
                noteIndex = currNote.getIndex();
                minNoteStaffIndex = staffIndex;
            }
        }
        return noteIndex;
    }

    /**
     * Get the lowest staff index of the note stop.
     */
    public static int getLowestStaffIndex(NoteStop noteStop){
        // -1 marks "nothing seen yet" rather than a candidate minimum, so the first note sets the
        // value and an empty stop returns -1.
        int minNoteStaffIndex = -1;
        for (int i = 0; i < noteStop.getNotes().size(); i++){
            SingleNote currNote = (SingleNote) noteStop.getNotes().get(i);
            int staffIndex = Drumset.getStaffIndexForNoteIndex(currNote.getIndex());
            if (minNoteStaffIndex == -1)
                minNoteStaffIndex = staffIndex;
            else if (minNoteStaffIndex > staffIndex)
                minNoteStaffIndex = staffIndex;
        }
        return minNoteStaffIndex;
    }





    /**
     * Finds the lowest and highest staff positions in one pass, using -1 as an unset marker for
     * each, then compares their distances from position 5. Example: a snare at 6 with a bass drum
     * at 1 gives 6 - 5 = 1 against 5 - 1 = 4, so the stem goes up; a closed hi hat at 10 with a
     * bass drum at 1 gives 5 against 4, so it goes down.
     */
    public static boolean isNoteStopStemUp(NoteStop noteStop){
        int minNoteStaffIndex = -1, maxNoteStaffIndex = -1;
        for (int i = 0; i < noteStop.getNotes().size(); i++){
            SingleNote currNote = (SingleNote) noteStop.getNotes().get(i);
            int staffIndex = Drumset.getStaffIndexForNoteIndex(currNote.getIndex());
            if (minNoteStaffIndex == -1)
                minNoteStaffIndex = staffIndex;
            else if (minNoteStaffIndex > staffIndex)
                minNoteStaffIndex = staffIndex;
            // An empty stop leaves both at -1, giving -6 <= 6, so it reports stem up.
            if (maxNoteStaffIndex == -1)
                maxNoteStaffIndex = staffIndex;
            else if (maxNoteStaffIndex < staffIndex)
                maxNoteStaffIndex = staffIndex;
        }
        // Stem goes up when the notes reach no farther above the middle line than below it
        return maxNoteStaffIndex - 5 <= 5 - minNoteStaffIndex;
    }

    /**
     * Returns the notehead glyph for a drum or the rest glyph for index 50; hasLayer picks between
     * the no-layer and layered rest sets, and firstLayer then picks layer one or two.
     */
    public static char getHeadAsciiForNoteIndex(int index, Timing timing, 
        boolean hasLayer, boolean firstLayer){
        // Each rest timing adds its offset to the base glyph for its layer set, e.g. a quarter
        // rest on layer two is FIRST_REST_NOTE_LAYER2_ASCII + 4.
        if (index == 50){
            switch (timing){
                case S64TH:
                    return hasLayer ? firstLayer ? FIRST_REST_NOTE_LAYER1_ASCII : 
                        FIRST_REST_NOTE_LAYER2_ASCII : FIRST_REST_NOTE_NO_LAYER_ASCII;
                case T32TH:
                    return hasLayer ? (char) ((firstLayer ? FIRST_REST_NOTE_LAYER1_ASCII : 
                        FIRST_REST_NOTE_LAYER2_ASCII) + 1) : (char) (FIRST_REST_NOTE_NO_LAYER_ASCII + 1);
                case SIXTEENTH:
                    return hasLayer ? (char) ((firstLayer ? FIRST_REST_NOTE_LAYER1_ASCII : 
                        FIRST_REST_NOTE_LAYER2_ASCII) + 2) : (char) (FIRST_REST_NOTE_NO_LAYER_ASCII + 2);
                case EIGHTH:
                    return hasLayer ? (char) ((firstLayer ? FIRST_REST_NOTE_LAYER1_ASCII : 
                        FIRST_REST_NOTE_LAYER2_ASCII) + 3) : (char) (FIRST_REST_NOTE_NO_LAYER_ASCII + 3);
                case QUARTER:
                    return hasLayer ? (char) ((firstLayer ? FIRST_REST_NOTE_LAYER1_ASCII : 
                        FIRST_REST_NOTE_LAYER2_ASCII) + 4) : (char) (FIRST_REST_NOTE_NO_LAYER_ASCII + 4);
                case HALF:
                    return hasLayer ? (char) ((firstLayer ? FIRST_REST_NOTE_LAYER1_ASCII : 
                        FIRST_REST_NOTE_LAYER2_ASCII) + 5) : (char) (FIRST_REST_NOTE_NO_LAYER_ASCII + 5);
                case WHOLE:
                    return hasLayer ? (char) ((firstLayer ? FIRST_REST_NOTE_LAYER1_ASCII : 
                        FIRST_REST_NOTE_LAYER2_ASCII) + 6) : (char) (FIRST_REST_NOTE_NO_LAYER_ASCII + 6);
            }
        }
        // A rest index whose timing matches no case above falls through to here, and since 50 is
        // past the 20-entry head tables it returns '(' as well.
        if (index >= HEAD_ASCII_WHOLE_NOTES.length)
            return '(';
        // Only whole and half notes have their own head tables; all shorter timings share the
        // quarter table.
        switch (timing) {
            case HALF:
                return HEAD_ASCII_HALF_NOTES[index];
            case WHOLE:
                return HEAD_ASCII_WHOLE_NOTES[index];
            default:
                return HEAD_ASCII_QUARTER_NOTES[index];
        }
    }

    /**
     * Indices past the table give '(' rather than throwing, which includes the rest index 50;
     * negative indices still throw.
     */
    public static char getStemAsciiForNoteIndex(int index, boolean isStemUp){
        if (index >= STEM_UP_ASCIIS.length)
            return '(';

        return isStemUp ? STEM_UP_ASCIIS[index] : STEM_DOWN_ASCIIS[index];
    }

    /**
     * Returns a single or double dot glyph, with rest glyphs chosen by layer for index 50;
     * DOT_NONE yields character 0 for both rests and drums.
     */
    public static char getDotAsciiForNoteIndex(int index, DotType dotType, boolean hasLayer, boolean firstLayer){
        if (index == 50){
            if (dotType == DotType.DOT_SINGLE)
                return hasLayer ? firstLayer ? DOT_REST_LAYER1_ASCII : 
                    DOT_REST_LAYER2_ASCII : DOT_REST_NO_LAYER_ASCII;
            else if (dotType == DotType.DOT_DOUBLE)
                return hasLayer ? firstLayer ? DOUBLE_DOT_REST_LAYER1_ASCII : 
                    DOUBLE_DOT_REST_LAYER2_ASCII : DOUBLE_DOT_REST_NO_LAYER_ASCII;
        }

        // Non-rest indices are not range-checked here, so an index of 20 or more with a dot throws
        // ArrayIndexOutOfBoundsException.
        if (dotType == DotType.DOT_SINGLE)
            return DOT_ASCIIS[index];
        else if (dotType == DotType.DOT_DOUBLE)
            return DOUBLE_DOT_ASCIIS[index];
        return (char) 0;
    }

    /**
     * Unlike the head and dot lookups this takes no hasLayer flag, so a stop without layers is
     * given the layer-one mark when firstLayer is true and the layer-two mark otherwise.
     */
    public static char getTupletAsciiForNoteIndex(int index, TupletType tupletType, boolean firstLayer){
        if (index == 50){
           switch (tupletType){
           case TRIPLET:
               return firstLayer ? REST_NOTE_TRIPLET_LAYER1_ASCII : REST_NOTE_TRIPLET_LAYER2_ASCII;
           case DUPLET:
               return firstLayer ? REST_NOTE_DUPLET_LAYER1_ASCII : REST_NOTE_DUPLET_LAYER2_ASCII;
           case QUADRUPLET:
               return firstLayer ? REST_NOTE_QUADRUPLET_LAYER1_ASCII : 
                   REST_NOTE_QUADRUPLET_LAYER2_ASCII;
           case QUINTUPLET:
               return firstLayer ? REST_NOTE_QUINTUPLET_LAYER1_ASCII : 
                   REST_NOTE_QUINTUPLET_LAYER2_ASCII;
           case SEXTUPLET:
               return firstLayer ? REST_NOTE_SEXTUPLET_LAYER1_ASCII : 
                   REST_NOTE_SEXTUPLET_LAYER2_ASCII;
           default:
               return (char) 0;
           }
        }

        // A tuplet type with no case here falls through to return character 0.
        switch (tupletType){
        case TRIPLET:
            return firstLayer ? TRIPLET_ASCIIS_LAYER1[index] : TRIPLET_ASCIIS_LAYER2[index];
        case DUPLET:
            return firstLayer ? DUPLET_ASCIIS_LAYER1[index] : DUPLET_ASCIIS_LAYER2[index];
        case QUADRUPLET:
            return firstLayer ? QUADRUPLET_ASCIIS_LAYER1[index] : QUADRUPLET_ASCIIS_LAYER2[index];
        case QUINTUPLET:
            return firstLayer ? QUINTUPLET_ASCIIS_LAYER1[index] : QUINTUPLET_ASCIIS_LAYER2[index];
        case SEXTUPLET:
            return firstLayer ? SEXTUPLET_ASCIIS_LAYER1[index] : SEXTUPLET_ASCIIS_LAYER2[index];
        }
        return (char) 0;
    }

    /**
     * Only 8th, 16th, 32nd and 64th timings have flags; longer timings return character 0 without
     * reading any table, so the index is not checked for them.
     */
    public static char getFlagAsciiForNoteIndex(int index, Timing timing, boolean stemUp){
        switch (timing){
        case S64TH:
            return stemUp ? FLAG_ASCII_64TH_NOTES_STEM_UP[index] 
                : FLAG_ASCII_64TH_NOTES_STEM_DOWN[index];
        case T32TH:
            return stemUp ? FLAG_ASCII_32ND_NOTES_STEM_UP[index] 
                : FLAG_ASCII_32ND_NOTES_STEM_DOWN[index];
        case SIXTEENTH:
            return stemUp ? FLAG_ASCII_16TH_NOTES_STEM_UP[index] 
                : FLAG_ASCII_16TH_NOTES_STEM_DOWN[index];
        case EIGHTH:
            return stemUp ? FLAG_ASCII_EIGHT_NOTES_STEM_UP[index] 
                : FLAG_ASCII_EIGHT_NOTES_STEM_DOWN[index];
        }
        return (char) 0;
    }

    public static char getArticulationsAsciiForNoteStop(NoteStop noteStop, Articulation articulation){
        // Rest stops only draw a fermata, on layer-one or layer-two glyphs; any other layer number
        // than 1 takes the layer-two glyph.
        if (noteStop.isRestStop()) {
            if (articulation == Articulation.FERMATA)
                return noteStop.getLayer() == 1 ? FERMATA_REST_LAYER1 : FERMATA_REST_LAYER2;
            return (char) 0;
        }

        // The articulation glyph is chosen for the drum with the highest staff position; a
        // non-rest stop with no notes gives -1 here and throws when the table is read, so it must
        // hold at least one note.
        int noteIndex = getNoteIndexHasHighestStaffIndex(noteStop);

        switch (articulation) {
            case MARCATO:
                return MARCATO_ASCII[noteIndex];
            case TENUTO:
                return TENUTO_ASCII[noteIndex];
            case ACCENTO:
                return ACCENTO_ASCII[noteIndex];
            case STACCATO:
                return STACCATO_ASCII[noteIndex];
            case STACCATISSIMO:
                return STACCATISSIMO_ASCII[noteIndex];
            case FERMATA:
                return FERMATA_ASCII[noteIndex];
        }
        return (char) 0;
    }

    /**
     * Fills a fresh render info for the control board from the timing, slur, tuplet and dot
     * settings; any part whose switch finds no match, or a slur flag of false, leaves that field
     * at the value the new object starts with.
     */
    public static UIKeyboardNoteRenderInfo getRenderInfoForNoteIndexOnControlBoard(int index, 
        Timing timing, DotType dotType, TupletType tupletType, boolean slurred){
        UIKeyboardNoteRenderInfo keyboardNoteRenderInfo = new UIKeyboardNoteRenderInfo();

        // The note body glyph comes from the table for the timing; index must lie in 0 to 19, as
        // these tables are not range-checked.
        switch (timing){
        case WHOLE:
            keyboardNoteRenderInfo.noteChar = ASCII_WHOTE_NOTES_CONTROL_BOARD[index];
            break;
        case HALF:
            keyboardNoteRenderInfo.noteChar = ASCII_HALF_NOTES_CONTROL_BOARD[index];
            break;
        case QUARTER:
            keyboardNoteRenderInfo.noteChar = ASCII_QUARTER_NOTES_CONTROL_BOARD[index];
            break;
        case EIGHTH:
            keyboardNoteRenderInfo.noteChar = ASCII_EIGHTH_NOTES_CONTROL_BOARD[index];
            break;
        case SIXTEENTH:
            keyboardNoteRenderInfo.noteChar = ASCII_16TH_NOTES_CONTROL_BOARD[index];
            break;
        case T32TH:
            keyboardNoteRenderInfo.noteChar = ASCII_32ND_NOTES_CONTROL_BOARD[index];
            break;
        case S64TH:
            keyboardNoteRenderInfo.noteChar = ASCII_64TH_NOTES_CONTROL_BOARD[index];
            break;
        }

        if (slurred)
            keyboardNoteRenderInfo.slurChar = ASCII_SLUR_CONTROL_BOARD[index];

        switch (tupletType){
        case TRIPLET:
            keyboardNoteRenderInfo.tupletChar = ASCII_TRIPLET_CONTROL_BOARD[index];
            break;
        case DUPLET:
            keyboardNoteRenderInfo.tupletChar = ASCII_DUPLET_CONTROL_BOARD[index];
            break;
        case QUADRUPLET:
            keyboardNoteRenderInfo.tupletChar = ASCII_QUADRUPLET_CONTROL_BOARD[index];
            break;
        case QUINTUPLET:
            keyboardNoteRenderInfo.tupletChar = ASCII_QUINTUPLET_CONTROL_BOARD[index];
            break;
        case SEXTUPLET:
            keyboardNoteRenderInfo.tupletChar = ASCII_SEXTUPLET_CONTROL_BOARD[index];
            break;
        }

        // A double dot repeats the same character, so dotStr is one character long for a single
        // dot and two for a double dot.
        if (dotType != DotType.DOT_NONE){
            char dotChar = ASCII_DOT_CONTROL_BOARD[index]; 
            keyboardNoteRenderInfo.dotStr = "" + dotChar;
            if (dotType == DotType.DOT_DOUBLE)
                keyboardNoteRenderInfo.dotStr += dotChar;
        }

        return keyboardNoteRenderInfo;
    }

    /**
     * No range check: indices outside 0 to 19 throw, and the rest index 50 has no name.
     */
    public static String getDrumsetNoteName(int note){
        return DRUM_NOTE_NAMES[note];
    }


    public static String getDrumsetNoteDisplayStep(int note){
        return DRUM_DISPLAY_STEPS[note];
    }

    public static String getDrumsetNoteDisplayOctave(int note){
        return DRUM_DISPLAY_OCTAVES[note];
    }

    /**
     * Returns a notehead style name for drums that do not use the normal head, or null when the
     * normal head applies. The cymbals and the closed and pedal hi hats get "x", switching to
     * "circle-x" for whole and half notes; the open hi hat gets "diamond", and the cowbell and
     * tambourine get "triangle".
     */
    public static String getDumsetNoteHeadIfNeeded(int index, Timing timing){
        if (index == Drumset.RIDE_CYMBAL_INDEX ||
            index == Drumset.CRASH_CYMBAL_INDEX ||
            index == Drumset.CLOSE_HI_HAT_INDEX ||
            index == Drumset.PEDAL_HI_HAT_INDEX ||
            index == Drumset.CRASH_CYMBAL_2_INDEX ||
            index == Drumset.CHINA_CYMBAL_INDEX ||
            index == Drumset.SPLASH_CYMBAL_INDEX){
            return timing == Timing.WHOLE || 
                timing == Timing.HALF ? "circle-x" : "x";
        }
        if (index == Drumset.OPEN_HI_HAT_INDEX){
            return "diamond";
        }
        if (index == Drumset.COWBELL_INDEX || index == Drumset.TAMBOURINE_INDEX){
            return "triangle";
        }
        return null;
    }


    /**
     * Several MIDI numbers share one drum: 37 and 38 give 4, 39 and 40 give 16, 51 and 59 give 8,
     * and 53 and 54 give 19. Every unlisted number, 45 among them, falls to index 3.
     */
    public static int getDrumsetNoteIndexFromMidiIndex(int midiIndex){
        switch (midiIndex){
            case 35: 
                return 0;
            case 36: 
                return 15;
            case 38:
            case 37:
                return 4;
            case 39:
            case 40:
                return 16;
            case 41:
                return 1;
            case 42:
                return 10;
            case 43:
                return 2;
            case 44:
                return 12;
            case 46:
                return 11;
            case 47:
                return 5;
            case 48:
                return 6;
            case 50:
                return 7;
            case 51:
            case 59:
                return 8;
            case 49:
                return 9;
            case 52:
                return 13;
            case 53:
            case 54:
                return 19;
            case 55:
                return 14;
            case 56: 
                return 18;
            case 57:
                return 17;
            default:
                return 3;
        }
    }

    /**
     * Indices 9 and 17 give 49 and 57, which map back to 9 and 17. Any index
     * outside 0 to 19 returns 0.
     */
    public static int getMidiIndexForNoteIndex(int index){
        // Each index from 0 to 19 maps back to itself through getDrumsetNoteIndexFromMidiIndex;
        // index 3 does so only through that method's default case, since 45 is not listed there.
        switch (index){
            case 0:
                return 35;
            case 15:
                return 36;
            case 4:
                return 38;
            case 16:
                return 40;
            case 1:
                return 41;
            case 10:
                return 42;
            case 11:
                return 46;
            case 5:
                return 47;
            case 6:
                return 48;
            case 7:
                return 50;
            case 13:
                return 52;
            case 14:
                return 55;
            case 8:
                return 51;
            case 2:
                return 43;
            case 12:
                return 44;
            case 3:
                return 45;
            case 17:
                return 57;
            case 18:
                return 56;
            case 9:
                return 49;
            case 19:
                return 54;
        }
        return 0;
    }

    /**
     * Index 9 lands on staffYTop and each lower index moves down by one staffLineHeight, so index
     * 1 gives staffYTop + 8 * staffLineHeight; indices above 9 go above staffYTop.
     */
    public static float getNoteHeadY(int index, float staffYTop, float staffLineHeight){
        return staffYTop + (9 - index) * staffLineHeight;
    }
}
