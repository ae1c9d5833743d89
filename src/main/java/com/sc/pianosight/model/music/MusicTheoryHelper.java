/*
 * Works out the musical arithmetic for score layout and playback, counting every duration in
 * 1920ths of a whole note so that dotted, double-dotted, triplet, quintuplet and duplet values are
 * all whole numbers. Keys are handled through the index-parallel TONES and
 * SEMITONES_FROM_BASE_TONE tables. Written notes use SEMITONES_FROM_LOWEST_PITCH, whose index
 * modulo 7 is the note level. getAffectedNoteLevelByTone, getAffectedSemitonesForTone and
 * getToneAccidental supply the inputs that getSingleNoteFromSemitoneIndex and
 * getTransposedSingleNote use to respell a pitch in a key. For layout, measures are cut into
 * columns of stops that start at the same 1920th, tuplet groups such as calculateTupletGroups
 * builds can be passed into calculateBeamingGroups, and time signatures are derived from stop
 * lengths. Everything is static and shared, and some methods set velocity or playing length on the
 * NoteStop objects passed in.
 */
package com.sc.pianosight.model.music;

import com.sc.pianosight.render.model.BeamingGroup;
import com.sc.pianosight.render.model.TupletGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Has only static members. TONES, SEMITONES_FROM_BASE_TONE and the two name lists share one index
 * order, and SEMITONES_FROM_LOWEST_PITCH is indexed by note index, so the order of entries in
 * these tables is part of how the lookups work.
 */
public class MusicTheoryHelper {
    
    // Number of notes supported
    public static final int NUMBER_OF_NOTES_SUPPORTED = 29;
    
    // Number of 1920ths per note length
    public static int NUM_OF_1920THS_PER_WHOLE_NOTE = 1920;
    public static int NUM_OF_1920THS_PER_HALF_NOTE = 960;
    public static int NUM_OF_1920THS_PER_QUARTER_NOTE = 480;
    
    /**
     * Lengths accepted by checkNumOf1920thsStandaloneNoteLength, longest first. The list holds the
     * plain, dotted and double-dotted values of each basic length, for example 2880 = 1920 × 1.5
     * and 3360 = 1920 × 1.75. It also holds values such as 1280 (1920 × 2/3) and 1536 (1920 ×
     * 4/5), the same cut-offs getLongestNoteStopForNumOf1920thsUsingTuplet uses at the whole-note
     * level. The smallest entry, 20, is also the floor below which
     * getLongestNoteStopForNumOf1920thsUsingNonTuplet returns null.
     */
    public static int [] STANDALONE_NOTE_STOP_NUM_OF_1920THS = {
        3360, 2880, 1920, 1680, 1536, 1440, 1280, 960, 840, 768, 720, 640, 480, 420, 384, 360, 320, 240, 210, 192, 180, 160, 120, 105, 96, 90, 80, 60, 48, 40, 30, 24, 20};
    
    // Semitone offset of each supported note from the lowest pitch
    public static int [] SEMITONES_FROM_LOWEST_PITCH = {1, 3, 5, 6, 8, 10, 12, 13, 15, 17, 18, 20, 22, 24, 25, 27, 29, 30, 32, 34, 36, 37, 39, 41, 42, 44, 46, 48, 49};
    
    /**
     * Semitones above C of each key's major tonic, index-parallel to TONES: ONE_SHARP at index 6
     * holds 7 (G, as getAllToneNames names it) and ONE_FLAT at index 8 holds 5. Every pitch class
     * from 0 to 11 appears at least once, and 1, 6 and 11 appear twice (SEVEN_SHARPS and
     * FIVE_FLATS both hold 1). Those pairs are why getTransposedTone needs a preferred accidental
     * to choose a spelling.
     */
    public static int [] SEMITONES_FROM_BASE_TONE = {1, 6, 11, 4, 9, 2, 7, 0, 5, 10, 3, 8, 1, 6, 11};
    
    public static Clef[] CLEFS = {Clef.G, Clef.F, Clef.C, Clef.NEUTRAL};
    /**
     * Keys ordered from seven sharps to seven flats. getToneIndex returns positions in this array,
     * and getAllToneNames and getAllToneShortNames list their names in the same order.
     */
    public static Tone[] TONES = {Tone.SEVEN_SHARPS, Tone.SIX_SHARPS, Tone.FIVE_SHARPS, 
        Tone.FOUR_SHARPS, Tone.THREE_SHARPS, Tone.TWO_SHARPS, Tone.ONE_SHARP, Tone.NO_ACCIDENTALS, Tone.ONE_FLAT, Tone.TWO_FLATS, Tone.THREE_FLATS, Tone.FOUR_FLATS, Tone.FIVE_FLATS, Tone.SIX_FLATS, Tone.SEVEN_FLATS};
       
    /**
     * Gives the undotted, non-tuplet length of a basic timing, halving from 1920 down to 30. Dots
     * and tuplets are not applied here, and any other timing yields 0.
     */
    public static short getNumOf1920thsForTiming(Timing timing) {
        switch (timing) {
            case WHOLE:
                return 1920;
            case HALF:
                return 960;
            case QUARTER:
                return 480;
            case EIGHTH:
                return 240;
            case SIXTEENTH:
                return 120;
            case T32TH:
                return 60;
            case S64TH:
                return 30;
            default:
                return 0;
        }
    }
    
    /**
     * Reverses getNumOf1920thsForTiming for the basic lengths 1920 down to 60. Every other value,
     * including 30 and lengths that match no timing at all, falls to S64TH.
     */
    public static Timing getTimingFromBasicNoteLength(int basicLength) {
        switch (basicLength) {
            case 1920:
                return Timing.WHOLE;
            case 960:
                return Timing.HALF;
            case 480:
                return Timing.QUARTER;
            case 240:
                return Timing.EIGHTH;
            case 120:
                return Timing.SIXTEENTH;
            case 60:
                return Timing.T32TH;
            default:
                return Timing.S64TH;
        }
    }
    
    /**
     * Linear search that needs an exact match, so 720 (a dotted quarter) is accepted while 721 is
     * rejected.
     */
    public static boolean checkNumOf1920thsStandaloneNoteLength(int numOf1920th) {
        for (int i = 0; i < STANDALONE_NOTE_STOP_NUM_OF_1920THS.length; i++) {
            if (numOf1920th == STANDALONE_NOTE_STOP_NUM_OF_1920THS[i]) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * True only for the seven undotted, non-tuplet lengths 1920, 960, 480, 240, 120, 60 and 30.
     * The last four are computed from the whole-note length rather than listed.
     */
    public static boolean checkNumOf1920thsBasicNoteLength(int numOf1920th) {
        if (numOf1920th == NUM_OF_1920THS_PER_WHOLE_NOTE || numOf1920th == NUM_OF_1920THS_PER_HALF_NOTE ||
                numOf1920th == NUM_OF_1920THS_PER_QUARTER_NOTE || numOf1920th == NUM_OF_1920THS_PER_WHOLE_NOTE / 8
                || numOf1920th == NUM_OF_1920THS_PER_WHOLE_NOTE / 16 || numOf1920th == NUM_OF_1920THS_PER_WHOLE_NOTE / 32
                || numOf1920th == NUM_OF_1920THS_PER_WHOLE_NOTE / 64) {
            return true;
        }
        return false;
    }
    
    /**
     * Returns the 1920ths assigned to a grace note of the given type on noteStop. GRACE_NOTE_ACCI
     * always gets 60. GRACE_NOTE_APPO gets half the stop's basic timing when the stop is undotted,
     * and the whole basic timing when it is dotted: a quarter gives 240 and a dotted quarter gives
     * 480, because getNumOf1920thsForTiming ignores the dot. Any other grace type gets 0.
     */
    public static int getNumOf1920thsTakenByGraceNoteStop(NoteStop noteStop, GraceNoteType graceNoteType) {
        if (graceNoteType == GraceNoteType.GRACE_NOTE_ACCI) {
            return NUM_OF_1920THS_PER_WHOLE_NOTE / 32;
        }
        
        if (graceNoteType == GraceNoteType.GRACE_NOTE_APPO) {
            int noteStopTaken = getNumOf1920thsForTiming(noteStop.getTiming());
            if (noteStop.getDotType() == DotType.DOT_NONE) {
                noteStopTaken = noteStopTaken / 2;
            }
            return noteStopTaken;
        }
        
        return 0;
    }
    
    /**
     * Picks the longest single stop that fits in leftover 1920ths. The band [B, 2B) of a basic
     * length B selects that timing, adding a single dot once leftover reaches 1.5B and a double
     * dot at 1.75B. For example, 100 lies in [60, 120), is at least 90 but below 105, and gives a
     * dotted 32nd; 3000 gives a dotted whole. Below 20 nothing fits and null is returned.
     */
    public static NoteStop getLongestNoteStopForNumOf1920thsUsingNonTuplet(int leftover) {
        if (leftover < 20) {
            return null;
        }
        
        NoteStop noteStop = new NoteStop();
        // Placeholder only: every leftover of 20 or more lands in one of the bands below, so this
        // quarter is always overwritten.
        noteStop.setTiming(Timing.QUARTER);
        
        // The shortest leftovers are filled with tuplet 64ths even here: 20 to 23 get a triplet
        // and 24 to 29 a quintuplet. This test is a separate if, so for 20 to 23 the else-if chain
        // below matches nothing and the triplet stays.
        if (leftover >= 20 && leftover < 24) {
            noteStop.setTiming(Timing.S64TH);
            noteStop.setTupletType(TupletType.TRIPLET);
        }
        
        if (leftover >= 24 && leftover < 30) {
            noteStop.setTiming(Timing.S64TH);
            noteStop.setTupletType(TupletType.QUINTUPLET);
        }
                
        else if (leftover >= 30 && leftover < 60) {
            noteStop.setTiming(Timing.S64TH);
        }
        
        else if (leftover >= 60 && leftover < 120) {
            noteStop.setTiming(Timing.T32TH);
            if (leftover >= 90) {
                if (leftover < 105) {
                    noteStop.setDotType(DotType.DOT_SINGLE);
                } else {
                    noteStop.setDotType(DotType.DOT_DOUBLE);
                }
            }
        }
        
        else if (leftover >= 120 && leftover < 240) {
            noteStop.setTiming(Timing.SIXTEENTH);
            if (leftover >= 180) {
                if (leftover < 210) {
                    noteStop.setDotType(DotType.DOT_SINGLE);
                } else {
                    noteStop.setDotType(DotType.DOT_DOUBLE);
                }
            }
        }
        
        else if (leftover >= 240 && leftover < 480) {
            noteStop.setTiming(Timing.EIGHTH);
            if (leftover >= 360) {
                if (leftover < 420) {
                    noteStop.setDotType(DotType.DOT_SINGLE);
                } else {
                    noteStop.setDotType(DotType.DOT_DOUBLE);
                }
            }
        }
        
        else if (leftover >= 480 && leftover < 960) {
            noteStop.setTiming(Timing.QUARTER);
            if (leftover >= 720) {
                if (leftover < 840) {
                    noteStop.setDotType(DotType.DOT_SINGLE);
                } else {
                    noteStop.setDotType(DotType.DOT_DOUBLE);
                }
            }
        }
        
        else if (leftover >= 960 && leftover < 1920) {
            noteStop.setTiming(Timing.HALF);
            if (leftover >= 1440) {
                if (leftover < 1680) {
                    noteStop.setDotType(DotType.DOT_SINGLE);
                } else {
                    noteStop.setDotType(DotType.DOT_DOUBLE);
                }
            }
        }
        
        else if (leftover >= 1920) {
            // There is no band above the whole note: anything from 1920 up is a whole, dotted from
            // 2880 and double-dotted from 3360, so the stop may cover only part of leftover.
            noteStop.setTiming(Timing.WHOLE);
            if (leftover >= 2880) {
                if (leftover < 3360) {
                    noteStop.setDotType(DotType.DOT_SINGLE);
                } else {
                    noteStop.setDotType(DotType.DOT_DOUBLE);
                }
            }
        }
        
        return noteStop;
    }
    
    /**
     * Tuplet counterpart of the method above. In each band the result is a triplet of basic length
     * B (2B/3) below a cut-off and a quintuplet (4B/5) from it; for example 40 to 47 gives a 32nd
     * triplet and 48 to 79 a 32nd quintuplet. With useDuplet, a narrow window running from a
     * duplet's length (3B/2 of the next shorter timing) up to the quintuplet cut-off chooses that
     * duplet instead, so 46 becomes a 64th duplet (45) rather than a 32nd triplet (40). Below 20
     * no timing or tuplet is set, and null is never returned.
     */
    public static NoteStop getLongestNoteStopForNumOf1920thsUsingTuplet(int leftover, boolean useDuplet) {
        NoteStop noteStop = new NoteStop();
       
        if (leftover >= 20 && leftover < 40) {
            noteStop.setTiming(Timing.S64TH);
            noteStop.setTupletType(leftover < 24 ? TupletType.TRIPLET : TupletType.QUINTUPLET);
        }
        
        else if (leftover >= 40 && leftover < 80) {
            if (useDuplet && leftover >= 45 && leftover < 48) {
                noteStop.setTiming(Timing.S64TH);
                noteStop.setTupletType(TupletType.DUPLET);
            } else {
                noteStop.setTiming(Timing.T32TH);
                noteStop.setTupletType(leftover < 48 ? TupletType.TRIPLET : TupletType.QUINTUPLET);
            }
        }
        
        else if (leftover >= 80 && leftover < 160) {
            if (useDuplet && leftover >= 90 && leftover < 96) {
                noteStop.setTiming(Timing.T32TH);
                noteStop.setTupletType(TupletType.DUPLET);
            } else {
                noteStop.setTiming(Timing.SIXTEENTH);
                noteStop.setTupletType(leftover < 96 ? TupletType.TRIPLET : TupletType.QUINTUPLET);
            }
        }
        
        else if (leftover >= 160 && leftover < 320) {
            if (useDuplet && leftover >= 180 && leftover < 192) {
                noteStop.setTiming(Timing.SIXTEENTH);
                noteStop.setTupletType(TupletType.DUPLET);
            } else {
                noteStop.setTiming(Timing.EIGHTH);
                noteStop.setTupletType(leftover < 192 ? TupletType.TRIPLET : TupletType.QUINTUPLET);
            }
        }
        
        else if (leftover >= 320 && leftover < 640) {
            if (useDuplet && leftover >= 360 && leftover < 384) {
                noteStop.setTiming(Timing.EIGHTH);
                noteStop.setTupletType(TupletType.DUPLET);
            } else {
                noteStop.setTiming(Timing.QUARTER);
                noteStop.setTupletType(leftover < 384 ? TupletType.TRIPLET : TupletType.QUINTUPLET);
            }
        }
        
        else if (leftover >= 640 && leftover < 1280) {
            if (useDuplet && leftover >= 720 && leftover < 768) {
                noteStop.setTiming(Timing.QUARTER);
                noteStop.setTupletType(TupletType.DUPLET);
            } else {
                noteStop.setTiming(Timing.HALF);
                noteStop.setTupletType(leftover < 768 ? TupletType.TRIPLET : TupletType.QUINTUPLET);
            }
        }
        
        else if (leftover >= 1280) {
            // From 1280 up the only choices are whole-note triplets and quintuplets, or a
            // half-note duplet inside 1440 to 1535 when useDuplet is set.
            if (useDuplet && leftover >= 1440 && leftover < 1536) {
                noteStop.setTiming(Timing.HALF);
                noteStop.setTupletType(TupletType.DUPLET);
            } else {
                noteStop.setTiming(Timing.WHOLE);
                noteStop.setTupletType(leftover < 1536 ? TupletType.TRIPLET : TupletType.QUINTUPLET);
            }
        }
        
        return noteStop;
    }
    
    /**
     * Classifies every stop in both layers of every measure of every track, then returns a step in
     * 1920ths from a fixed ladder. The ladder is 40, 30, 20, 10 or 5, or 4, 2 or 1 once any
     * quintuplet occurs. Each rung is returned only if no stop shape that was found has a length
     * the rung fails to divide. For example, a plain 64th (30) rules out 40 and 20, and a 64th
     * duplet (45) or a double-dotted 32nd (105) forces 5.
     */
    public static int getSmallestDurationDivision(Song song) {
        boolean hasQuintuplet = false;
        boolean has64thNoTuplet = false;
        boolean has64thTriplet = false;
        boolean has64thDuplet = false;
        boolean hasDottedT32th = false;
        boolean hasPlainT32th = false;
        boolean hasDoubleDotT32th = false;
        boolean hasDuplet32th = false;
        boolean hasDoubleDotSixteenth = false;
        boolean hasDottedSixteenth = false;
        boolean hasDuplet16th = false;
        boolean hasDoubleDotEighth = false;
        boolean hasTriplet = false;
        
        // Both layers go through the same classification, and the loop over getNoteStops2 below
        // repeats this one line for line, so any new flag must be set in both places.
        for (NoteTrack track : song.getTracks()) {
            for (Measure measure : track.getMeasures()) {
                for (NoteStop ns : measure.getNoteStops()) {
                    if (ns.getTupletType() == TupletType.TRIPLET) {
                        hasTriplet = true;
                    }
                    
                    if (ns.getTupletType() == TupletType.QUINTUPLET) {
                        hasQuintuplet = true;
                    }
                    
                    // Only the first matching timing branch runs. For 32nds and 16ths the dot is
                    // checked before the tuplet type, so a dotted duplet counts only as dotted.
                    // Triplets of any timing are caught only by hasTriplet above.
                    if (ns.getTiming() == Timing.S64TH) {
                        if (ns.getTupletType() != TupletType.TUPLET_NONE) {
                            if (ns.getTupletType() == TupletType.TRIPLET) {
                                has64thTriplet = true;
                            }
                            if (ns.getTupletType() == TupletType.DUPLET) {
                                has64thDuplet = true;
                            }
                        } else {
                            has64thNoTuplet = true;
                        }
                    } else if (ns.getTiming() == Timing.T32TH) {
                        if (ns.getDotType() != DotType.DOT_NONE) {
                            if (ns.getDotType() == DotType.DOT_SINGLE) {
                                hasDottedT32th = true;
                            } else {
                                hasDoubleDotT32th = true;
                            }
                        } else {
                            if (ns.getTupletType() != TupletType.TUPLET_NONE) {
                                if (ns.getTupletType() == TupletType.DUPLET) {
                                    hasDuplet32th = true;
                                } 
                            } else {
                                hasPlainT32th = true;
                            }
                        }
                    } else if (ns.getTiming() == Timing.SIXTEENTH) {
                        // A plain 16th sets nothing, because 120 divides every rung of the ladder.
                        if (ns.getDotType() != DotType.DOT_NONE) {
                            if (ns.getDotType() == DotType.DOT_SINGLE) {
                                hasDottedSixteenth = true;
                            } else {
                                hasDoubleDotSixteenth = true;
                            }
                        } else {
                            if (ns.getTupletType() != TupletType.TUPLET_NONE) {
                                if (ns.getTupletType() == TupletType.DUPLET) {
                                    hasDuplet16th = true;
                                }
                            }
                        }
                    } else if (ns.getTiming() == Timing.EIGHTH) {
                        // Eighths matter only when double-dotted (420), since the other
                        // non-quintuplet eighth lengths (240, 360, 160) all divide by 40.
                        if (ns.getDotType() == DotType.DOT_DOUBLE) {
                                hasDoubleDotEighth = true;
                        }
                    }
                }
                
                // Second layer, classified exactly as the first.
                for (NoteStop ns : measure.getNoteStops2()) {
                    if (ns.getTupletType() == TupletType.TRIPLET) {
                        hasTriplet = true;
                    }
                    
                    if (ns.getTupletType() == TupletType.QUINTUPLET) {
                        hasQuintuplet = true;
                    }
                    
                    if (ns.getTiming() == Timing.S64TH) {
                        if (ns.getTupletType() != TupletType.TUPLET_NONE) {
                            if (ns.getTupletType() == TupletType.TRIPLET) {
                                has64thTriplet = true;
                            }
                            if (ns.getTupletType() == TupletType.DUPLET) {
                                has64thDuplet = true;
                            }
                        } else {
                            has64thNoTuplet = true;
                        }
                    } else if (ns.getTiming() == Timing.T32TH) {
                        if (ns.getDotType() != DotType.DOT_NONE) {
                            if (ns.getDotType() == DotType.DOT_SINGLE) {
                                hasDottedT32th = true;
                            } else {
                                hasDoubleDotT32th = true;
                            }
                        } else {
                            if (ns.getTupletType() != TupletType.TUPLET_NONE) {
                                if (ns.getTupletType() == TupletType.DUPLET) {
                                    hasDuplet32th = true;
                                } 
                            } else {
                                hasPlainT32th = true;
                            }
                        }
                    } else if (ns.getTiming() == Timing.SIXTEENTH) {
                        if (ns.getDotType() != DotType.DOT_NONE) {
                            if (ns.getDotType() == DotType.DOT_SINGLE) {
                                hasDottedSixteenth = true;
                            } else {
                                hasDoubleDotSixteenth = true;
                            }
                        } else {
                            if (ns.getTupletType() != TupletType.TUPLET_NONE) {
                                if (ns.getTupletType() == TupletType.DUPLET) {
                                    hasDuplet16th = true;
                                } 
                            }
                        }
                    } else if (ns.getTiming() == Timing.EIGHTH) {
                        if (ns.getDotType() == DotType.DOT_DOUBLE) {
                                hasDoubleDotEighth = true;
                        }
                    }
                }
            }
        }
        
        // Quintuplet lengths (24, 48, 96 and so on) leave only steps that divide 24. The result is
        // 4 when no length of 30, 45, 90, 105 or 210 occurs, 2 when only 45 and 105 are absent,
        // and 1 otherwise.
        if (hasQuintuplet) {
            if (!has64thNoTuplet && !has64thDuplet && !hasDottedT32th && !hasDoubleDotT32th && !hasDuplet32th && !hasDoubleDotSixteenth) {
                return 4;
            } else if (!has64thDuplet && !hasDoubleDotT32th) {
                return 2;
            } else {
                return 1;
            }
        }
        
        // Without quintuplets, 40 requires every listed shape to be absent; a song of plain
        // eighths, quarters and 32nd triplets (240, 480, 40) gets 40.
        if (!has64thNoTuplet && !has64thTriplet && !has64thDuplet && !hasPlainT32th && !hasDottedT32th && !hasDoubleDotT32th && !hasDuplet32th && !hasDottedSixteenth && !hasDoubleDotSixteenth && !hasDuplet16th && !hasDoubleDotEighth) {
            return 40;
        } else if (!hasDoubleDotT32th && !hasTriplet && !has64thDuplet) {
            // 30 divides the plain, dotted and duplet values down to the 64th (30, 90, 180, 210,
            // 420) but no triplet length such as 40, and neither 45 nor 105.
            return 30;
        } else if (!has64thNoTuplet && !has64thDuplet && !hasDottedT32th && !hasDoubleDotT32th && !hasDuplet32th && !hasDoubleDotSixteenth) {
            // Triplets fit a step of 20, but plain 64ths (30), dotted 32nds (90), 32nd duplets
            // (90) and double-dotted 16ths (210) do not.
            return 20;
        } else if (!has64thDuplet && !hasDoubleDotT32th) {
            // 10 divides every length except the 64th duplet (45) and the double-dotted 32nd
            // (105), which only 5 divides.
            return 10;
        } else {
            return 5;
        }
    }
    
    /**
     * Signed accidental count of a key: sharps are positive, flats negative, and no accidentals
     * gives 0. getToneFromAccidentalNumber reverses this mapping.
     */
    public static int getKeySignatureNumber(Tone tone) {
        switch (tone) {
            case SEVEN_SHARPS:
                return 7;
            case SIX_SHARPS:
                return 6;
            case FIVE_SHARPS:
                return 5;
            case FOUR_SHARPS:
                return 4;
            case THREE_SHARPS:
                return 3;
            case TWO_SHARPS:
                return 2;
            case ONE_SHARP:
                return 1;
            case ONE_FLAT:
                return -1;
            case TWO_FLATS:
                return -2;
            case THREE_FLATS:
                return -3;
            case FOUR_FLATS:
                return -4;
            case FIVE_FLATS:
                return -5;
            case SIX_FLATS:
                return -6;
            case SEVEN_FLATS:
                return -7;
            case NO_ACCIDENTALS:
            default:
                return 0;
        }
    }
    
    /**
     * Maps a count from -7 to 7 back to its key; any value outside that range gives NO_ACCIDENTALS
     * rather than an error.
     */
    public static Tone getToneFromAccidentalNumber(byte number) {
        switch (number) {
            case 7:
                return Tone.SEVEN_SHARPS;
            case 6:
                return Tone.SIX_SHARPS;
            case 5:
                return Tone.FIVE_SHARPS;
            case 4:
                return Tone.FOUR_SHARPS;
            case 3:
                return Tone.THREE_SHARPS;
            case 2:
                return Tone.TWO_SHARPS;
            case 1:
                return Tone.ONE_SHARP;
            case -1:
                return Tone.ONE_FLAT;
            case -2:
                return Tone.TWO_FLATS;
            case -3:
                return Tone.THREE_FLATS;
            case -4:
                return Tone.FOUR_FLATS;
            case -5:
                return Tone.FIVE_FLATS;
            case -6:
                return Tone.SIX_FLATS;
            case -7:
                return Tone.SEVEN_FLATS;
            case 0:
            default:
                return Tone.NO_ACCIDENTALS;
        }
    }
    
    /**
     * Moves a key by diff semitones. The tonic offset plus diff is wrapped into 0..11 by repeated
     * steps of 12, so a diff of any size works. TONES is then scanned for keys with that offset:
     * the first one with the preferred accidental wins, otherwise the last match is kept. Example:
     * NO_ACCIDENTALS (0) with diff 1 gives offset 1, held by SEVEN_SHARPS and FIVE_FLATS. SHARP
     * picks SEVEN_SHARPS, FLAT picks FIVE_FLATS, and NONE falls through to FIVE_FLATS.
     */
    public static Tone getTransposedTone(Tone origTone, int diff, Accidental preferedAccidental) {
        int index = getToneIndex(origTone);
        int toneNote = SEMITONES_FROM_BASE_TONE[index] + diff;
        while (toneNote < 0) {
            toneNote += 12;
        }
        
        while (toneNote >= 12) {
            toneNote -= 12;
        }
        
        // Every offset from 0 to 11 occurs in SEMITONES_FROM_BASE_TONE, so this default is always
        // replaced.
        Tone result = Tone.NO_ACCIDENTALS;
        for (int i = 0; i < 15; i++) {
            if (SEMITONES_FROM_BASE_TONE[i] == toneNote) {
                result = TONES[i];
                
                if (getToneAccidental(result) == preferedAccidental) {
                    break;
                }
            }
        }
        
        return result;
    }
    
    /**
     * Transposes toneSrc by the interval from toneRefSrc to toneRefDes. When toneSrc is the
     * reference key itself, the destination is returned as given, keeping its spelling instead of
     * letting preferedAccidental choose it again.
     */
    public static Tone getRespectiveToneToTone(Tone toneSrc, Tone toneRefSrc, Tone toneRefDes, Accidental preferedAccidental) {
        if (toneSrc == toneRefSrc) {
            return toneRefDes;
        }
        
        int diff = getSemitonesFromToneToTone(toneRefSrc, toneRefDes); 
        return MusicTheoryHelper.getTransposedTone(toneSrc, diff, preferedAccidental);
    }
    
    /**
     * Transposes a sequence of keys by diff. A key equal to the one just before it reuses the
     * previous result, a key equal to refSrcTone maps straight to refDesTone, and the rest go
     * through getTransposedTone. diff is used as passed; the reference pair only overrides the
     * result for refSrcTone. An empty input gives an empty list.
     */
    public static List<Tone> getTransposedTones(List<Tone> originalTones, int diff, Accidental preferedAccidental, Tone refSrcTone, Tone refDesTone) {
        List<Tone> transposedTones = new ArrayList<>();
        for (int i = 0; i < originalTones.size(); i++) {
            Tone prevOrigTone = i == 0 ? null : originalTones.get(i - 1);
            Tone origTone = originalTones.get(i);
            if (prevOrigTone != null && origTone == prevOrigTone) {
                // If current tone is same as last tone, then we just apply the same tone
                transposedTones.add(transposedTones.get(transposedTones.size() - 1));
            } else {
                Tone transposedTone = null;
                if (origTone == refSrcTone) {
                    transposedTone = refDesTone;
                } else {
                    transposedTone = MusicTheoryHelper.getTransposedTone(origTone, diff, preferedAccidental);
                }
                transposedTones.add(transposedTone);
            }
        }
        
        return transposedTones;
    }
    
    /**
     * Display names in TONES order, so getToneIndex of a key selects its name; a new list is built
     * on every call.
     */
    public static List<String> getAllToneNames() {
        List<String> result = new ArrayList<>();
        result.add("C# Major - A# Minor: 7#");
        result.add("F# Major - D# Minor: 6#");
        result.add("B Major - G# Minor: 5#");
        result.add("E Major - C# Minor: 4#");
        result.add("A Major - F# Minor: 3#");
        result.add("D Major - B Minor: 2#");
        result.add("G Major - E Minor: 1#");
        result.add("C Major - A Minor");
        result.add("F Major - D Minor: 1b");
        result.add("Bb Major - G Minor: 2b");
        result.add("Eb Major - C Minor: 3b");
        result.add("Ab Major - F Minor: 4b");
        result.add("Db Major - Bb Minor: 5b");
        result.add("Gb Major - Eb Minor: 6b");
        result.add("Cb Major - Ab Minor: 7b");
        return result;
    }
    
    /**
     * Short forms in the same order as getAllToneNames.
     */
    public static List<String> getAllToneShortNames() {
        List<String> result = new ArrayList<>();
        result.add("C# - A#m");
        result.add("F# - D#m");
        result.add("B - G#m");
        result.add("E - C#m");
        result.add("A - F#m");
        result.add("D - Bm");
        result.add("G - Em");
        result.add("C - Am");
        result.add("F - Dm");
        result.add("Bb - Gm");
        result.add("Eb - Cm");
        result.add("Ab - Fm");
        result.add("Db - Bbm");
        result.add("Gb - Ebm");
        result.add("Cb - Abm");
        return result;
    }
    
    /**
     * Position of a key in TONES. A value not found there, such as null, gives 0, the SEVEN_SHARPS
     * slot, rather than an error.
     */
    public static int getToneIndex(Tone tone) {
        for (int i = 0; i < 15; i++) {
            if (tone == TONES[i]) {
                return i;
            }
        }
        return 0;
    }
    
    /**
     * Signed, unwrapped difference of the two tonic offsets, between -11 and 11: ONE_SHARP (7) to
     * ONE_FLAT (5) gives -2. getTransposedTone wraps the value, so -2 and 10 lead to the same key.
     */
    public static int getSemitonesFromToneToTone(Tone origTone, Tone desTone) {
        int origIndex = getToneIndex(origTone);
        int desIndex = getToneIndex(desTone);
        return SEMITONES_FROM_BASE_TONE[desIndex] - SEMITONES_FROM_BASE_TONE[origIndex];
    }
    
    /**
     * The list length equals the key's accidental count; NO_ACCIDENTALS and any other unlisted key
     * give an empty list.
     */
    public static List<Integer> getAffectedNoteLevelByTone(Tone tone) {
        List<Integer> result = new ArrayList<>();
        // Note levels (0 = C) altered by the key signature, in the order its accidentals are written
        switch (tone) {
            case SEVEN_SHARPS:
                result.add(3);
                result.add(0);
                result.add(4);
                result.add(1);
                result.add(5);
                result.add(2);
                result.add(6);
                break;
            case SIX_SHARPS:
                result.add(3);
                result.add(0);
                result.add(4);
                result.add(1);
                result.add(5);
                result.add(2);
                break;
            case FIVE_SHARPS:
                result.add(3);
                result.add(0);
                result.add(4);
                result.add(1);
                result.add(5);
                break;
            case FOUR_SHARPS:
                result.add(3);
                result.add(0);
                result.add(4);
                result.add(1);
                break;
            case THREE_SHARPS:
                result.add(3);
                result.add(0);
                result.add(4);
                break;
            case TWO_SHARPS:
                result.add(3);
                result.add(0);
                break;
            case ONE_SHARP:
                result.add(3);
                break;
            case ONE_FLAT:
                result.add(6);
                break;
            case TWO_FLATS:
                result.add(6);
                result.add(2);
                break;
            case THREE_FLATS:
                result.add(6);
                result.add(2);
                result.add(5);
                break;
            case FOUR_FLATS:
                result.add(6);
                result.add(2);
                result.add(5);
                result.add(1);
                break;
            case FIVE_FLATS:
                result.add(6);
                result.add(2);
                result.add(5);
                result.add(1);
                result.add(4);
                break;
            case SIX_FLATS:
                result.add(6);
                result.add(2);
                result.add(5);
                result.add(1);
                result.add(4);
                result.add(0);
                break;
            case SEVEN_FLATS:
                result.add(6);
                result.add(2);
                result.add(5);
                result.add(1);
                result.add(4);
                result.add(0);
                result.add(3);
                break;
            default:
                break;
        }
        
        return result;
    }
    
    /**
     * Builds the sounding semitone of each of the 29 note indices in the given key. Notes whose
     * level (index modulo 7) is in the key signature move up one in a sharp key or down one in a
     * flat key. With ONE_SHARP only level 3 is affected, so index 3 goes from 6 to 7 and index 10
     * from 18 to 19. The list position is the note index, which is how
     * getSingleNoteFromSemitoneIndex reads its semitones argument.
     */
    public static List<Integer> getAffectedSemitonesForTone(Tone tone) {
        List<Integer> result = new ArrayList<>();
        List<Integer> affectedNoteLevels = getAffectedNoteLevelByTone(tone);
        Accidental toneAcc = getToneAccidental(tone);
        for (int i = 0; i < NUMBER_OF_NOTES_SUPPORTED; i++) {
            int semitone = SEMITONES_FROM_LOWEST_PITCH[i];
            if (affectedNoteLevels.contains(i % 7)) {
                if (toneAcc == Accidental.SHARP) {
                    semitone++;
                } else if (toneAcc == Accidental.FLAT) {
                    semitone--;
                }
            }
            
            result.add(semitone);
        }
        
        return result;
    }
    
    /**
     * Sharp keys give SHARP, flat keys give FLAT, and NO_ACCIDENTALS or any other value gives
     * NONE.
     */
    public static Accidental getToneAccidental(Tone tone) {
        if (tone == Tone.ONE_SHARP || tone == Tone.TWO_SHARPS || tone == Tone.THREE_SHARPS
                || tone == Tone.FOUR_SHARPS || tone == Tone.FIVE_SHARPS || tone == Tone.SIX_SHARPS
                || tone == Tone.SEVEN_SHARPS) {
            return Accidental.SHARP;
        } else if (tone == Tone.ONE_FLAT || tone == Tone.TWO_FLATS || tone == Tone.THREE_FLATS
                || tone == Tone.FOUR_FLATS || tone == Tone.FIVE_FLATS || tone == Tone.SIX_FLATS
                || tone == Tone.SEVEN_FLATS) {
            return Accidental.FLAT;
        } else {
            return Accidental.NONE;
        }
    }
    
    /**
     * Treats two stops as tied when the earlier stop exists, both hold the same number of notes,
     * and every note index of this stop is found in the earlier one through containNoteIndex.
     * Accidentals are not compared, and two stops with no notes count as tied.
     */
    public static boolean isNoteStopTied(NoteStop noteStop, NoteStop lastNoteStop) {
        if (lastNoteStop == null) {
            return false;
        }
        
        if (noteStop.getNotes().size() != lastNoteStop.getNotes().size()) {
            return false;
        }
        
        for (int i = 0; i < noteStop.getNotes().size(); i++) {
            SingleNote sn = noteStop.getNotes().get(i);
            if (!lastNoteStop.containNoteIndex(sn.getIndex())) {
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * Finds the note index whose natural semitone matches. With useScalar, a match by pitch class
     * (modulo 12) is also accepted, and because the scan runs upward the lowest such index wins:
     * 25 returns 0 (semitone 1), not 14. Returns -1 for a pitch that no natural note has, such as
     * 2.
     */
    public static int getNoteIndexFromSemitoneIndex(int semitoneIndex, boolean useScalar) {
        for (int i = 0; i < NUMBER_OF_NOTES_SUPPORTED; i++) {
            int semitone = SEMITONES_FROM_LOWEST_PITCH[i];
            if (semitoneIndex == semitone) {
                return i;
            }
            
            if (useScalar && (semitoneIndex % 12) == (semitone % 12)) {
                return i;
            }
        }
        
        return -1;
    }
    
    /**
     * Spells a sounding semitone as a written note in a key, trying four steps in order. First, a
     * note whose key-adjusted pitch matches, taking the key's accidental when its level is in the
     * signature. Second, a note whose natural pitch matches, written with NATURAL only when
     * useNatural is set. Third, the note one below with a sharp, or in flat keys the note one
     * above with a flat. Last, the edges of the range. Returns null when no step fits.
     */
    public static SingleNote getSingleNoteFromSemitoneIndex(int semitoneIndex, List<Integer> semitones, List<Integer> affectedNoteLevels, Accidental toneAcc, boolean useNatural) {
        int noteIndex = -1;
        Accidental acc = Accidental.NONE;
        
        noteIndex = semitones.indexOf(semitoneIndex);
        if (noteIndex != -1) {
            int noteLevel = (noteIndex % 7);
            if (affectedNoteLevels.contains(noteLevel)) {
                acc = toneAcc;
            }
        } else {
            // Reached only when no key-adjusted pitch matches. If semitones came from
            // getAffectedSemitonesForTone for the same key, a match here must be a note the
            // signature alters, which is why a natural sign may be written.
            noteIndex = MusicTheoryHelper.getNoteIndexFromSemitoneIndex(semitoneIndex, false);
            if (noteIndex != -1) {
                acc = !useNatural ? Accidental.NONE : Accidental.NATURAL;
            } else {
                // Example in NO_ACCIDENTALS: semitone 2 matches nothing above, so the sharp
                // spelling looks one lower, finds semitone 1 at index 0, and returns note 0 with
                // SHARP.
                Accidental flipAcc = toneAcc == Accidental.FLAT ? Accidental.FLAT : Accidental.SHARP;
                int flipIndex = flipAcc == Accidental.SHARP ? semitoneIndex - 1 : semitoneIndex + 1;
                noteIndex = MusicTheoryHelper.getNoteIndexFromSemitoneIndex(flipIndex, false);
                if (noteIndex != -1) {
                    acc = flipAcc;
                } else if (semitoneIndex + 1 == semitones.get(0)){
                    noteIndex = 0;
                    acc = Accidental.FLAT;
                } else if (semitoneIndex - 1 == semitones.get(semitones.size() - 1)) {
                    noteIndex = semitones.size() - 1;
                    acc = Accidental.SHARP;
                }
            }
        }
        
        return noteIndex != -1 ? new SingleNote((byte) noteIndex, acc) : null;
    }
    
    /**
     * Finds the accidental the key signature applies to a note index from its level (index modulo
     * 7), or NONE when the key leaves that level alone.
     */
    public static Accidental getAccidentalOfNoteIndexInTone(int noteIndex, Tone tone) {
        List<Integer> affectedNoteLevels = getAffectedNoteLevelByTone(tone);
        if (affectedNoteLevels.contains(noteIndex % 7)) {
            return getToneAccidental(tone);
        }
        
        return Accidental.NONE;
    }
    
    /**
     * Printed marking for a dynamic; any other value gives an empty string.
     */
    public static String getStringForDynamics(Dynamics dyn) {
        switch (dyn) {
            case PPP:
                return "ppp";
            case PP:
                return "pp";
            case P:
                return "p";
            case MP:
                return "mp";
            case MF:
                return "mf";
            case F:
                return "f";
            case FF:
                return "ff";
            case FFF:
                return "fff";
            default:
                return "";
        }
    }
    
    /**
     * MIDI velocity for a dynamic, stepping by 16 from 15 (ppp) to 127 (fff), the top of the MIDI
     * velocity range. Any other value gets 63, the same as mp.
     */
    public static int getMIDIVelocityForDynamics(Dynamics dyn) {
        switch (dyn) {
            case PPP:
                return 15;
            case PP:
                return 31;
            case P:
                return 47;
            case MP:
                return 63;
            case MF:
                return 79;
            case F:
                return 95;
            case FF:
                return 111;
            case FFF:
                return 127;
            default:
                return 63;
        }
    }
    
    /**
     * Overwrites the stop's velocity for certain articulations: 96 for ACCENTO or MARCATO and 70
     * for TENUTO. Articulations are applied in list order, so when both kinds are present the
     * later one decides. With neither present, the velocity is left as it was.
     */
    public static void applyArticulationForNoteStop(NoteStop noteStop) {
        for (Articulation articulation : noteStop.getArticulations()) {
            if (articulation == Articulation.ACCENTO || articulation == Articulation.MARCATO) {
                noteStop.setVelocity((short) 96);
            }

            if (articulation == Articulation.TENUTO) {
                noteStop.setVelocity((short) 70);
            }
        }
    }
    
    /**
     * Transposes one written note into a new key. Its sounding semitone is the natural pitch of
     * its index shifted by its accidental, with NATURAL and NONE leaving it unchanged. diff is
     * then added and the result is respelled by getSingleNoteFromSemitoneIndex against the new
     * key's semitones, levels and accidental. keepSameLevel suppresses natural signs in the
     * respelling. The index must lie within 0..28, and null comes back when no spelling is found.
     */
    public static SingleNote getTransposedSingleNote(SingleNote note, List<Integer> transposedSemitones, List<Integer> newAffectedLevels, Accidental newToneAcc, int diff, boolean keepSameLevel) {
        int semitone = SEMITONES_FROM_LOWEST_PITCH[note.getIndex()];
        if (note.getAccidental() == Accidental.SHARP) {
            semitone = semitone + 1;
        } else if (note.getAccidental() == Accidental.FLAT) {
            semitone = semitone - 1;
        } else if (note.getAccidental() == Accidental.DOUBLE_SHARP) {
            semitone = semitone + 2;
        } else if (note.getAccidental() == Accidental.DOUBLE_FLAT) {
            semitone  = semitone - 2;
        }
        
        SingleNote result = MusicTheoryHelper.getSingleNoteFromSemitoneIndex(semitone + diff, transposedSemitones, newAffectedLevels, newToneAcc, !keepSameLevel);
        return result;
    }
    
    /**
     * Lines up the two layers of a measure into columns of stops that start together. Onsets are
     * running sums of stop lengths per layer, and the measure length comes from the time signature
     * of the first layer that has stops. Every 1920th from 0 up to that length is visited, and a
     * column is kept only where at least one layer starts a stop. The other layer contributes
     * null, or with calculatedPlaying a new placeholder stop. Example, with the time signature
     * giving 1920, layer one two halves and layer two one whole: columns at 0 [half, whole] and at
     * 960 [half, null], or [half, placeholder playing 960] with calculatedPlaying.
     */
    public static List<List<NoteStop>> calculateNoteStopsColumnsForDoubleLayerMeasure(Measure measure, boolean calculatedPlaying) {
        List<Measure> newTrackMeasures = new ArrayList<>();
        newTrackMeasures.add(measure);

        // The second row is a Measure built from this one whose first stop list is refilled with
        // the second layer's stops, so both rows can be read through getNoteStops.
        Measure secondMeasure = new Measure(measure);
        secondMeasure.getNoteStops().clear();
        secondMeasure.getNoteStops().addAll(secondMeasure.getNoteStops2());
        
        newTrackMeasures.add(secondMeasure);
    
        // totalTime stays 0 when neither layer has stops, and then no column is produced.
        short totalTime = 0;
        for (Measure m : newTrackMeasures) {
            if (m.getNoteStops().size() > 0) {
                totalTime = m.getTimeSignature().getNumOf1920ths();
                break;
            }
        }
        
        List<List<Integer>> stopStopTimes = new ArrayList<>();
        for (Measure m : newTrackMeasures) {
            List<Integer> times = new ArrayList<>();
            int leftover = 0;
            for (NoteStop ns : m.getNoteStops()) {
                times.add(leftover);
                leftover += ns.getNumOf1920ths();
            }
            
            stopStopTimes.add(times);
        }
        
        List<List<NoteStop>> newNoteStopColumns = new ArrayList<>();
        int [] currIndexes = new int[newTrackMeasures.size()];
        for (int i = 0; i < newTrackMeasures.size(); i++) {
            currIndexes[i] = 0;
        }
        
        // The scan costs one pass per 1920th times the number of rows. Stops whose onset is at or
        // beyond totalTime are never reached and are left out.
        for (int i = 0; i < totalTime; i++) {
            List<NoteStop> noteStopsPerColumn = new ArrayList<>();
            boolean hasNote = false;
            for (int trackIndex = 0; trackIndex < newTrackMeasures.size(); trackIndex++) {
                Measure testMeasure = newTrackMeasures.get(trackIndex);
                List<Integer> times = stopStopTimes.get(trackIndex);
                NoteStop testStop = null;
                if (currIndexes[trackIndex] < times.size() && times.get(currIndexes[trackIndex]) == i) {
                    testStop = testMeasure.getNoteStops().get(currIndexes[trackIndex]);
                    // With calculatedPlaying, the last stop of a layer that ends before the
                    // measure does has its playing length stretched to the end of the measure.
                    // This is set on the stop object taken from the measure's list.
                    if (calculatedPlaying) {
                        if (testStop == testMeasure.getNoteStops().get(testMeasure.getNoteStops().size() - 1)) {
                            if (testStop.getNumOf1920ths() + i < totalTime) {
                                testStop.setPlayingNumOf1920ths((short)(totalTime - i));
                            }
                        }
                    }
                    currIndexes[trackIndex]++;
                    hasNote = true;
                } else {
                    if (calculatedPlaying) {
                        testStop = new NoteStop();
                        // A placeholder plays until the row's next onset, or to the end of the
                        // measure when the row has no further stops.
                        testStop.setPlayingNumOf1920ths((short)(times.size() > 0 && currIndexes[trackIndex] < times.size() ? times.get(currIndexes[trackIndex]) - i : totalTime - i));
                    }
                }
                noteStopsPerColumn.add(testStop);
            }

            if (hasNote) {
                newNoteStopColumns.add(noteStopsPerColumn); 
            }
        }
        
        return newNoteStopColumns;
    }
    
    /**
     * Builds columns the same way as calculateNoteStopsColumnsForDoubleLayerMeasure, but over a
     * list of measures. A NEUTRAL-clef measure is expanded into two rows, one per layer, and every
     * other measure gives one row. All measures are timed by the time signature of the first one
     * that has stops. In each result column, every input measure is represented by a single stop
     * (or null, or a placeholder), or by a two-element list of its layer stops if it is NEUTRAL.
     */
    public static List<List<Object>> calculateNoteStopsColumnsForMeasureColumn(List<Measure> measureColumn, boolean calculatePlaying) {
        List<Measure> newTrackMeasures = new ArrayList<>();
        for (Measure m : measureColumn) {
            newTrackMeasures.add(m);
            // Rows are appended in input order, with a NEUTRAL measure's second layer right after
            // it. The regrouping at the end walks the same order, so the two loops must agree.
            if (m.getClef() == Clef.NEUTRAL) {
                Measure secondMeasure = new Measure(m);
                secondMeasure.getNoteStops().clear();
                secondMeasure.getNoteStops().addAll(secondMeasure.getNoteStops2());
                newTrackMeasures.add(secondMeasure);
            }
        } 
    
        short totalTime = 0;
        for (Measure m : newTrackMeasures) {
            if (m.getNoteStops().size() > 0) {
                totalTime = m.getTimeSignature().getNumOf1920ths();
                break;
            }
        }
        
        List<List<Integer>> stopStopTimes = new ArrayList<>();
        for (Measure m : newTrackMeasures) {
            List<Integer> times = new ArrayList<>();
            int leftover = 0;
            for (NoteStop ns : m.getNoteStops()) {
                times.add(leftover);
                leftover += ns.getNumOf1920ths();
            }
            
            stopStopTimes.add(times);
        }
        
        List<List<NoteStop>> newNoteStopColumns = new ArrayList<>();
        int [] currIndexes = new int[newTrackMeasures.size()];
        for (int i = 0; i < newTrackMeasures.size(); i++) {
            currIndexes[i] = 0;
        }
        
        for (int i = 0; i < totalTime; i++) {
            List<NoteStop> noteStopsPerColumn = new ArrayList<>();
            boolean hasNote = false;
            for (int trackIndex = 0; trackIndex < newTrackMeasures.size(); trackIndex++) {
                Measure testMeasure = newTrackMeasures.get(trackIndex);
                List<Integer> times = stopStopTimes.get(trackIndex);
                NoteStop testStop = null;
                if (currIndexes[trackIndex] < times.size() && times.get(currIndexes[trackIndex]) == i) {
                    testStop = testMeasure.getNoteStops().get(currIndexes[trackIndex]);
                    if (calculatePlaying) {
                        if (testStop == testMeasure.getNoteStops().get(testMeasure.getNoteStops().size() - 1)) {
                            if (testStop.getNumOf1920ths() + i < totalTime) {
                                testStop.setPlayingNumOf1920ths((short)(totalTime - i));
                            }
                        }
                    }
                    currIndexes[trackIndex]++;
                    hasNote = true;
                } else {
                    if (calculatePlaying) {
                        testStop = new NoteStop();
                        testStop.setPlayingNumOf1920ths((short)(times.size() > 0 && currIndexes[trackIndex] < times.size() ? times.get(currIndexes[trackIndex]) - i : totalTime - i));
                    }
                }
                noteStopsPerColumn.add(testStop);
            }

            if (hasNote) {
                newNoteStopColumns.add(noteStopsPerColumn); 
            }
        }
        
        // Folds the flat rows back onto the input measures. The index advances by one for a normal
        // measure and by two for a NEUTRAL one, whose layers are paired into a List<NoteStop>;
        // this mix is why a column is a List<Object>.
        List<List<Object>> ultimateNoteStopColumns = new ArrayList<>();
        for (List<NoteStop> noteStops : newNoteStopColumns) {
            int index = 0;
            List<Object> col = new ArrayList<>();
            for (Measure measure : measureColumn) {
                if (measure.getClef() != Clef.NEUTRAL) {
                    col.add(noteStops.get(index));
                    index++;
                } else {
                    List<NoteStop> stopPair = new ArrayList<>();
                    
                    NoteStop ns = noteStops.get(index);
                    stopPair.add(ns);
                    index++;

                    ns = noteStops.get(index);
                    stopPair.add(ns);
                    index++;
                    
                    col.add(stopPair);
                }
            }
            ultimateNoteStopColumns.add(col);
        }
        
        return ultimateNoteStopColumns;
    }
    
    /**
     * Shortest playing length among the non-null stops of a column, looking inside a
     * TwoLayerNoteStop at its first two layer stops; a column with no non-null stop gives -1. A
     * null entry is not a TwoLayerNoteStop, so it is added to the list and then skipped by the
     * null check.
     */
    public static int calculateNoteStopColumnPlaying1920ths(List<NoteStop> stopColumn) {
        int result = -1;
        for (int i = 0; i < stopColumn.size(); i++) {
            NoteStop stop = stopColumn.get(i);
            List<NoteStop> stopList = new ArrayList<>();
            if (!(stop instanceof TwoLayerNoteStop)) {
                stopList.add(stop);
            } else {
                TwoLayerNoteStop doubleStop = (TwoLayerNoteStop) stop;
                stopList.add(doubleStop.getNoteStops().get(0));
                stopList.add(doubleStop.getNoteStops().get(1));
            }
            
            for (int j = 0; j < stopList.size(); j++) {
                NoteStop ns = stopList.get(j);
                if (ns != null) {
                    if (result == -1) {
                        result = ns.getPlayingNumOf1920ths();
                    } else {
                        result = Math.min(result, ns.getPlayingNumOf1920ths());
                    }
                }
            }
        }
        
        return result;
    }
    
    /**
     * Lists the divisors in descending order: num itself when it is above 1, then candidates from
     * num/2 down to 2, then 1. 12 gives [12, 6, 4, 3, 2, 1], while 1, 0 and negative numbers give
     * just [1].
     */
    public static List<Integer> calculateAllDiviorsOfNumber(int num) {
        List<Integer> diviors = new ArrayList<>();
        if (num > 1) {
            diviors.add(num);
        }
        
        for (int i = num / 2; i > 1; i--) {
            if (num % i == 0) {
                diviors.add(i);
            }
        }
        
        diviors.add(1);
        return diviors;
    }
    
    /**
     * Chooses the beat that beams are grouped by. Numerators divisible by 3 beam in threes when
     * the denominator is 8 or more (6/8 and 12/8 both give 3/8), and by single beats otherwise
     * (3/4 gives 1/4). Other numerators use one beat, except even ones, which use the smaller of
     * the numerator and half the denominator: 4/4 gives 2/4, 2/2 gives 1/2, 4/8 stays 4/8, and 5/8
     * gives 1/8.
     */
    public static TimeSignature calculateDefaultBeamTimeSignatureOfMeasureTimeSignature(TimeSignature ts) {
        int val = ts.getNumerator() % 3;
        if (val == 0) {
            val = 3;
            if (ts.getDenominator() < 8) {
                val = 1;
            }
        } else {
            val = 1;
            if (ts.getNumerator() % 2 == 0) {
                val = ts.getNumerator() > (ts.getDenominator() / 2) ? ts.getDenominator() / 2 : ts.getNumerator();
            }
        }
        
        TimeSignature beamingTS = new TimeSignature((byte) val, ts.getDenominator());
        return beamingTS;
    }
    
    /**
     * Finds beam groups for one layer: 1 selects the first layer and any other value the second.
     * Flagged stops outside tuplets are grouped at the beaming beat, then at half that beat, and
     * so on while the beat is at least 240. The groups are then de-overlapped, trimmed of rests at
     * both ends, merged with the given tuplet groups, and given a stem direction. Each group's
     * begin and end are inclusive positions in the layer's stop list.
     */
    public static List<BeamingGroup> calculateBeamingGroups(Measure measure, List<TupletGroup> beamedTupletGroups, boolean useTwoLayers, int layer) {
        List<BeamingGroup> beamGroups = new ArrayList<>();
        List<NoteStop> noteStops;
        if (layer == 1) {
            noteStops = measure.getNoteStops();
        } else {
            noteStops = measure.getNoteStops2();
        }
        
        int duration = measure.getBeamingTimeSignature().getNumOf1920ths();
        int systemBeamDuration = duration;
        // Halving stops after the eighth-note level: with a 960 beaming beat, the passes use 960,
        // 480 and 240.
        int allowedMinBeamDuration = 240;
        // Group flagged notes by beat, halving the beat length down to an eighth note
        while (systemBeamDuration >= allowedMinBeamDuration) {
            int pos = 0;
            int groupStartPos = -1;
            int index = 0;
            for (index = 0; index < noteStops.size(); index++) {
                NoteStop ns = noteStops.get(index);
                short numOf1920ths = ns.getNumOf1920ths();
                // Stops in a tuplet never join these runs; their beams come only from
                // beamedTupletGroups.
                boolean hasFlag = ns.useFlag() && ns.getTupletType() == TupletType.TUPLET_NONE;
                if (hasFlag) {
                    if (groupStartPos == -1) {
                        groupStartPos = index;
                    }

                    // A run closes when a flagged stop crosses a beat boundary, and it is kept
                    // only if that stop ends exactly on the boundary and the run holds at least
                    // two stops. Example: eight eighths (240 each) with a 960 beat close groups
                    // [0,3] and [4,7]. At 480 the pairs found lie inside those groups and are
                    // dropped later. At 240 each eighth forms a one-stop run, so nothing is added.
                    int beat = pos / systemBeamDuration;
                    int newBeat = (pos + numOf1920ths) / systemBeamDuration;
                    if (newBeat > beat) {
                        if ((pos + numOf1920ths) %  systemBeamDuration == 0) {
                            // Current note ends at the beat end
                            if (groupStartPos != -1) {
                                // End current group
                                if (groupStartPos < index) {
                                    BeamingGroup group = new BeamingGroup();
                                    group.setBegin(groupStartPos);
                                    group.setEnd(index);

                                    beamGroups.add(group);
                                }
                            }
                        }

                        groupStartPos = -1;
                    }
                }else {
                    // An unflagged stop or tuplet ends the run. The run, up to the previous stop,
                    // is kept only if it has at least two stops and ends on a beat boundary; pos
                    // here is still this stop's start.
                    if (groupStartPos != -1) {
                        // End current group
                        if (groupStartPos < index - 1) {
                            if (pos % systemBeamDuration == 0) {
                                BeamingGroup group = new BeamingGroup();
                                group.setBegin(groupStartPos);
                                group.setEnd(index - 1);
                                beamGroups.add(group);
                            }
                        }
                    } 

                    groupStartPos = -1;
                }

                pos = pos + numOf1920ths;
                // The scan ends after the stop that carries pos past the measure's time-signature
                // length, so later stops are not grouped.
                if (pos > measure.getTimeSignature().getNumOf1920ths()) {
                    break;
                }
            }
            
            systemBeamDuration = systemBeamDuration / 2;
        }
        
        // Remove groups lying inside an earlier group and trim groups overlapping one
        for (int i = beamGroups.size() - 1; i > 0; i--) {
            BeamingGroup group = beamGroups.get(i);
            for (int j = i - 1; j >= 0; j--) {
                BeamingGroup other = beamGroups.get(j);
                if (group.getBegin() >= other.getBegin() && group.getEnd() <= other.getEnd()) {
                    beamGroups.remove(group);
                    break;
                }
                
                if (group.getBegin() >= other.getBegin() && group.getBegin() < other.getEnd() && group.getEnd() > other.getEnd()) {
                    group.setBegin(other.getEnd() + 1);
                } else if (group.getBegin() < other.getBegin() && group.getEnd() > other.getBegin() && group.getEnd() <= other.getEnd()) {
                    group.setEnd(other.getBegin() - 1);
                }
            }
        }
        
        // Clear up rests at both ends of each beam group
        for (int i = beamGroups.size() - 1; i >= 0; i--) {
            BeamingGroup group = beamGroups.get(i);
            int validBegin = -1;
            for (int t = group.getBegin(); t <= group.getEnd(); t++) {
                if (!noteStops.get(t).isRestStop()) {
                    validBegin = t;
                    break;
                }
            }
            
            int validEnd = -1;
            for (int t = group.getEnd(); t >= group.getBegin(); t--) {
                if (!noteStops.get(t).isRestStop()) {
                    validEnd = t;
                    break;
                }
            }
            
            // A group with no notes, or with only one note stop left after trimming, is removed
            // rather than kept as a one-note beam.
            if (validBegin != -1 && validBegin != validEnd) {
                group.setBegin(validBegin);
                group.setEnd(validEnd);
            } else {
                beamGroups.remove(group);
            }
        }
        
        // Join beamblock and tuplet beam lists
        List<BeamingGroup> allBeamsGroups = new ArrayList<>();
        allBeamsGroups.addAll(beamGroups);
        // Tuplet groups are appended as beam groups carrying their tuplet type, without the
        // overlap and rest checks applied above.
        if (beamedTupletGroups.size() > 0) {
            for (TupletGroup tg : beamedTupletGroups) {
                BeamingGroup bGroup = new BeamingGroup();
                bGroup.setBegin(tg.getBegin());
                bGroup.setEnd(tg.getEnd());
                bGroup.setTupletType(tg.getTupletType());
                allBeamsGroups.add(bGroup);
            }

            // Sort beaming blocks appropriately in case some of them were just added during handling of
            // tuplets.
            Collections.sort(allBeamsGroups,new Comparator<BeamingGroup>(){
                public int compare(BeamingGroup b1, BeamingGroup b2){
                    return b1.getBegin() - b2.getBegin();
                }
            });
        }
        
        // Set up stem position
        for (BeamingGroup group : allBeamsGroups) {
            // With two layers, stems follow the layer whatever the pitches: up for layer 1, down
            // otherwise.
            if (useTwoLayers) {
                if (layer == 1) {
                    group.setStemUp(true);
                } else {
                    group.setStemUp(false);
                }
            } else {
                // Otherwise the stem points away from whichever extreme note lies farther from the
                // clef's centre index: 13 for G, 14 for C, and 15 for other clefs. Example in G
                // clef with notes from index 10 to 20: 20 - 13 = 7 exceeds 13 - 10 = 3, so stems
                // go down. A group with no notes leaves both extremes at -1 and gets stems up.
                int highestNote = -1;
                int lowestNote = -1;
                for (int trav = group.getBegin(); trav <= group.getEnd(); trav++) {
                    NoteStop ns = noteStops.get(trav);
                    if (!ns.isRestStop()) {
                        if (lowestNote == -1) {
                            lowestNote = ns.getLowestNoteIndex();
                        } else {
                            lowestNote = Math.min(lowestNote, ns.getLowestNoteIndex());
                        }

                        if (highestNote == -1) {
                            highestNote = ns.getHighestNoteIndex();
                        } else {
                            highestNote = Math.max(highestNote, ns.getHighestNoteIndex());
                        }
                    }
                }

                int centerNote = 15;
                if (measure.getClef() == Clef.G) {
                    centerNote = 13;
                } else if (measure.getClef() == Clef.C) {
                    centerNote = 14;
                }

                if (highestNote - centerNote > centerNote - lowestNote) {
                    group.setStemUp(false);
                } else {
                    group.setStemUp(true);
                }
            }
        }
        
        
        return allBeamsGroups;
    }
    
    /**
     * Finds tuplet groups in one layer by summing the lengths of consecutive tuplet stops. A group
     * closes when the running total reaches 60, 120, 240, 480, 960 or 1920, or for duplets and
     * quadruplets 1.5 times those (90 to 2880). Example: three eighth-triplet stops of 160 each
     * reach 480 at the third stop and give group [0, 2]. A non-tuplet stop discards any open run,
     * and the first stop of a run never closes it, so a lone tuplet stop forms no group.
     */
    public static List<TupletGroup> calculateTupletGroups(Measure measure, boolean useTwoLayers, int layer) {
        List<TupletGroup> tupletGroups = new ArrayList<>();
        List<NoteStop> noteStops;
        if (layer == 1) {
            noteStops = measure.getNoteStops();
        } else {
            noteStops = measure.getNoteStops2();
        }
        
        int beginTuplet = -1;
        int lengthInTuplet = 0;
        for (int i = 0; i < noteStops.size(); i++) {
            NoteStop ns = noteStops.get(i);
            if (ns.getTupletType() == TupletType.TUPLET_NONE) {
                beginTuplet = -1;
                lengthInTuplet = 0;
            } else {
                lengthInTuplet += ns.getNumOf1920ths();
                
                if (beginTuplet == -1) {
                    beginTuplet = i;
                } else {
                    // Here we need to determine if the tuplet is just added to end of a current tuplet
                    // or a completely different tuplet. 
                    boolean dupleBased = ns.getTupletType() == TupletType.DUPLET || ns.getTupletType() == TupletType.QUADRUPLET;
                    // The closing stop's tuplet type picks which set of totals applies, and it
                    // also becomes the group's type.
                    boolean shouldTerminate = dupleBased ? 
                            (lengthInTuplet == 2880
                            || lengthInTuplet == 1440
                            || lengthInTuplet == 720
                            || lengthInTuplet == 360
                            || lengthInTuplet == 180
                            || lengthInTuplet == 90
                    ) :
                            (lengthInTuplet == 1920
                            || lengthInTuplet == 960
                            || lengthInTuplet == 480
                            || lengthInTuplet == 240
                            || lengthInTuplet == 120
                            || lengthInTuplet == 60
                            );
                    // Quadruplets need at least three stops, and sextuplets at least four, before
                    // a matching total may close the group.
                    if (ns.getTupletType() == TupletType.QUADRUPLET && i - beginTuplet < 2) {
                        shouldTerminate = false;
                    }
                    
                    if (ns.getTupletType() == TupletType.SEXTUPLET && i - beginTuplet < 3) {
                        shouldTerminate = false;
                    }
                    
                    // A run whose total skips past every target never closes, and is dropped at
                    // the next non-tuplet stop or at the end of the layer.
                    if (shouldTerminate) {
                        TupletGroup group = new TupletGroup();
                        group.setBegin(beginTuplet);
                        group.setEnd(i);
                        group.setTupletType(ns.getTupletType());
                        tupletGroups.add(group);
                        
                        beginTuplet = -1;
                        lengthInTuplet = 0;
                    }
                }
            }
        }
        
        return tupletGroups; 
    }
    
    /**
     * Sums the stop lengths of a measure and derives a time signature from the total.
     */
    public static TimeSignature calculateTimeSignatureFromMeasureNoteStops(List<NoteStop> stops) {
        int total = 0;
        for (NoteStop ns : stops) {
            total += ns.getNumOf1920ths();
        }
        
        TimeSignature ts = MusicTheoryHelper.calculateTimeSignatureFrom1920ths(total);
        return ts;
    }
    
    /**
     * Tries denominators 4, 8, 16, 32 and 64 (base lengths 480, 240, 120, 60 and 30) and returns
     * the first that divides the total: 1440 gives 3/4 and 1680 gives 7/8. A total of 0 gives 0/4,
     * and a total that is not a multiple of 30 gives 2/4. The numerator is narrowed to a byte, so
     * a quotient above 127 wraps.
     */
    public static TimeSignature calculateTimeSignatureFrom1920ths(int time) {
        // Check possible denominator values starting from 4
        // If the current denominator value is invalid then double the value and redo the run until it is 64
        for (int denominator = 4; denominator <= 64; denominator *= 2) {
            int baseNoteLength = NUM_OF_1920THS_PER_WHOLE_NOTE / denominator;

            // If current time can be divided by the candidate num of 1920ths then we are good
            if ((time % baseNoteLength) == 0) {
                return new TimeSignature((byte) (time / baseNoteLength), (byte) denominator);
            }
        }

        // If none could be divided then we return 2/4 signature
        return new TimeSignature((byte) 2, (byte) 4);
    }
}
