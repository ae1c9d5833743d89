/*
 * Builds a random single-track piano exercise song: generateSong fixes tempo, key and layout,
 * draws one time signature for the whole piece, then fills each measure with a random rhythm
 * pattern and one random pitch per note stop. Choosing the meter and choosing the rhythm are
 * separate steps: getRandomTimeSignature picks from five meters, and generateNoteStopsForMeasure
 * dispatches on the measure's numerator and denominator to the pattern method for that meter. The
 * 4/4 and 6/8 patterns come from running the 2/4 or 3/8 generator twice into scratch measures and
 * joining the results. Every pattern fills its measure exactly.
 */
package com.sc.pianosight.model.music;

/**
 * This class generates Song objects randomly.
 * The parameters are:
 * <ol>
 *     <li>Clef</li>
 *     <li>Range</li>
 *     <li>Number of measures</li>
 * </ol>
 * <p>
 *     Features:
 *     <ul>
 *         <li>Note stops of each measure are picked from fixed rhythm patterns that fill the measure</li>
 *     </ul>
 * </p>
 */
public class SongGeneratorHelper {
    /**
     * Note indices are drawn uniformly from leastNote to highestNote inclusive, and a
     * numOfMeasures of zero or less yields a track with no measures. The index range only holds
     * when highestNote is at least leastNote, and both ends must fit in a byte.
     */
    public static Song generateSong(Clef clef, int leastNote, int highestNote, int numOfMeasures) {
        // stepRange is the number of steps above leastNote, and adding 1 later gives the number of
        // selectable pitches: 60 to 72 gives 12 steps and 13 choices.
        int stepRange = highestNote - leastNote;
        Song song = new Song();
        song.setTempo((short) 100);
        song.setTone(Tone.NO_ACCIDENTALS);
        // One signature is drawn per song and reused for every measure, so the whole piece stays
        // in a single meter.
        TimeSignature mainTimeSignature = getRandomTimeSignature();
        song.setTimeSignature(mainTimeSignature);
        SongFormat format = new SongFormat();
        song.setSongFormat(format);
        format.setLyricFontSize(9f);
        format.setChordFontSize(9f);
        format.setQuarterNoteSpace(35f);
        format.setStaffSize(5f);
        format.setStaffHeight(120f);
        // The beaming signature derived from the meter is stored on the format and then copied
        // into each measure below.
        format.setBeamingTimeSignature(
                MusicTheoryHelper.calculateDefaultBeamTimeSignatureOfMeasureTimeSignature(mainTimeSignature));

        NoteTrack track = new NoteTrack();
        song.getTracks().add(track);
        track.setInstrument(Instrument.PIANO);
        track.setClef(clef);
        // Each measure repeats the song-level tempo, clef, key and meter, so a measure can be read
        // on its own without going back to the song.
        for (int i = 0; i < numOfMeasures; i++) {
            Measure measure = new Measure();
            track.getMeasures().add(measure);
            measure.setTempo(song.getTempo());
            measure.setClef(clef);
            measure.setTone(song.getTone());
            measure.setTimeSignature(song.getTimeSignature());
            measure.setBeamingTimeSignature(format.getBeamingTimeSignature());
            measure.setRepeatDirection(RepeatDirection.NONE);
            // Rhythm must be generated before the pitch loop, because that loop walks the note
            // stops this call adds; a meter with no matching generator would leave the measure
            // empty, and it would get no notes.
            generateNoteStopsForMeasure(measure);
            // set note index
            for (NoteStop stop : measure.getNoteStops()) {
                SingleNote note = new SingleNote();
                note.setAccidental(Accidental.NONE);
                // Math.random() is in [0,1), so scaling by stepRange + 1 and truncating gives
                // 0..stepRange. With leastNote 10 and highestNote 14, a draw of 0.99 gives 0.99 ×
                // 5 = 4.95, truncated to 4, so the index is 14; a draw of 0.1 gives 0.5, truncated
                // to 0, so the index is 10. The sum is then narrowed to a byte, which wraps any
                // value outside -128..127.
                note.setIndex((byte) ((int) (Math.random() * (stepRange + 1)) + leastNote));
                // Each note stop carries exactly one note with no accidental, so the exercise is a
                // single melodic line with no chords.
                stop.getNotes().add(note);
            }
        }
        return song;
    }

    /**
     * Picks one of six equally likely outcomes. Both pick 0 and the final branch return 2/4, so
     * 2/4 comes up with probability 2/6, while 3/4, 4/4, 3/8 and 6/8 each have 1/6.
     */
    private static TimeSignature getRandomTimeSignature() {
        // Truncating Math.random() × 6 yields an integer from 0 to 5.
        int pick = (int) (Math.random() * 6);
        // Only the 4/4 branch passes true for the text indicator flag, so this signature compares
        // unequal to a plain two-argument 4/4 signature.
        if (pick == 0) {
            // 2/4
            return new TimeSignature((byte) 2, (byte) 4);
        } else if (pick == 1) {
            // 3/4
            return new TimeSignature((byte) 3, (byte) 4);
        } else if (pick == 2) {
            // 4/4
            return new TimeSignature((byte) 4, (byte) 4, true);
        } else if (pick == 3) {
            // 3/8
            return new TimeSignature((byte) 3, (byte) 8);
        } else if (pick == 4) {
            // 6/8
            return new TimeSignature((byte) 6, (byte) 8);
        } else {
            // 2/4
            return new TimeSignature((byte) 2, (byte) 4);
        }
    }

    /**
     * Dispatches on the measure's own numerator and denominator, so the measure's time signature
     * must be set before calling. Any meter other than 2/4, 3/4, 4/4, 3/8 and 6/8 falls through
     * every branch and leaves the note stops untouched.
     */
    private static void generateNoteStopsForMeasure(Measure measure) {
        if (measure.getTimeSignature().getNumerator() == 2 && measure.getTimeSignature().getDenominator() == 4) {
            generateNoteStopsForMeasureTimeSignature2_4(measure);
        } else if (measure.getTimeSignature().getNumerator() == 3 && measure.getTimeSignature().getDenominator() == 4) {
            generateNoteStopsForMeasureTimeSignature3_4(measure);
        } else if (measure.getTimeSignature().getNumerator() == 4 && measure.getTimeSignature().getDenominator() == 4) {
            generateNoteStopsForMeasureTimeSignature4_4(measure);
        } else if (measure.getTimeSignature().getNumerator() == 3 && measure.getTimeSignature().getDenominator() == 8) {
            generateNoteStopsForMeasureTimeSignature3_8(measure);
        } else if (measure.getTimeSignature().getNumerator() == 6 && measure.getTimeSignature().getDenominator() == 8) {
            generateNoteStopsForMeasureTimeSignature6_8(measure);
        }
    }

    /**
     * Appends one of seven equally likely patterns, each totalling two quarter beats. For example,
     * a dotted quarter (1.5) plus an eighth (0.5), or a quarter between two eighths (0.5 + 1 +
     * 0.5). It never reads the measure's time signature, which lets the 4/4 generator call it on
     * blank scratch measures.
     */
    private static void generateNoteStopsForMeasureTimeSignature2_4(Measure measure) {
        // Integer from 0 to 6, one per case, so the switch always matches a case.
        int pick = (int) (Math.random() * 7);
        switch (pick) {
            case 0:
                NoteStop w1 = new NoteStop();
                w1.setTiming(Timing.HALF);
                measure.getNoteStops().add(w1);
                break;
            case 1:
                NoteStop h1 = new NoteStop();
                h1.setTiming(Timing.QUARTER);
                measure.getNoteStops().add(h1);
                NoteStop h2 = new NoteStop();
                h2.setTiming(Timing.QUARTER);
                measure.getNoteStops().add(h2);
                break;
            case 2:
                NoteStop dh1 = new NoteStop();
                dh1.setTiming(Timing.QUARTER);
                // The single dot adds half the quarter's length, making 1.5 beats, so the
                // following eighth completes the measure.
                dh1.setDotType(DotType.DOT_SINGLE);
                measure.getNoteStops().add(dh1);
                NoteStop q1 = new NoteStop();
                q1.setTiming(Timing.EIGHTH);
                measure.getNoteStops().add(q1);
                break;
            case 3:
                NoteStop q2 = new NoteStop();
                q2.setTiming(Timing.EIGHTH);
                measure.getNoteStops().add(q2);
                NoteStop q3 = new NoteStop();
                q3.setTiming(Timing.EIGHTH);
                measure.getNoteStops().add(q3);
                NoteStop q4 = new NoteStop();
                q4.setTiming(Timing.EIGHTH);
                measure.getNoteStops().add(q4);
                NoteStop q5 = new NoteStop();
                q5.setTiming(Timing.EIGHTH);
                measure.getNoteStops().add(q5);
                break;
            case 4:
                NoteStop q6 = new NoteStop();
                q6.setTiming(Timing.QUARTER);
                measure.getNoteStops().add(q6);
                NoteStop q7 = new NoteStop();
                q7.setTiming(Timing.EIGHTH);
                measure.getNoteStops().add(q7);
                NoteStop q8 = new NoteStop();
                q8.setTiming(Timing.EIGHTH);
                measure.getNoteStops().add(q8);
                break;
            case 5:
                NoteStop q9 = new NoteStop();
                q9.setTiming(Timing.EIGHTH);
                measure.getNoteStops().add(q9);
                NoteStop q10 = new NoteStop();
                q10.setTiming(Timing.QUARTER);
                measure.getNoteStops().add(q10);
                NoteStop q11 = new NoteStop();
                q11.setTiming(Timing.EIGHTH);
                measure.getNoteStops().add(q11);
                break;
            case 6:
                NoteStop q12 = new NoteStop();
                q12.setTiming(Timing.EIGHTH);
                measure.getNoteStops().add(q12);
                NoteStop q13 = new NoteStop();
                q13.setTiming(Timing.EIGHTH);
                measure.getNoteStops().add(q13);
                NoteStop q14 = new NoteStop();
                q14.setTiming(Timing.QUARTER);
                measure.getNoteStops().add(q14);
                break;
        }
    }

    /**
     * Appends one of twelve equally likely patterns, each three quarter beats long, mixing halves,
     * quarters and eighth pairs. Case 5 is quarter, eighth, quarter, eighth: 1 + 0.5 + 1 + 0.5 = 3
     * beats. Case 11 is six eighths: 6 × 0.5 = 3 beats.
     */
    private static void generateNoteStopsForMeasureTimeSignature3_4(Measure measure) {
        // Integer from 0 to 11, covering every case.
        int pick = (int) (Math.random() * 12);
        switch (pick) {
            case 0:
                NoteStop h1 = new NoteStop();
                h1.setTiming(Timing.HALF);
                measure.getNoteStops().add(h1);
                NoteStop q1 = new NoteStop();
                q1.setTiming(Timing.QUARTER);
                measure.getNoteStops().add(q1);
                break;
            case 1:
                NoteStop h2 = new NoteStop();
                h2.setTiming(Timing.HALF);
                measure.getNoteStops().add(h2);
                NoteStop q2 = new NoteStop();
                q2.setTiming(Timing.EIGHTH);
                measure.getNoteStops().add(q2);
                NoteStop q3 = new NoteStop();
                q3.setTiming(Timing.EIGHTH);
                measure.getNoteStops().add(q3);
                break;
            case 2:
                NoteStop h3 = new NoteStop();
                h3.setTiming(Timing.QUARTER);
                measure.getNoteStops().add(h3);
                NoteStop h4 = new NoteStop();
                h4.setTiming(Timing.HALF);
                measure.getNoteStops().add(h4);
                break;
            case 3:
                NoteStop q4 = new NoteStop();
                q4.setTiming(Timing.QUARTER);
                measure.getNoteStops().add(q4);
                NoteStop q5 = new NoteStop();
                q5.setTiming(Timing.QUARTER);
                measure.getNoteStops().add(q5);
                NoteStop q6 = new NoteStop();
                q6.setTiming(Timing.QUARTER);
                measure.getNoteStops().add(q6);
                break;
            case 4:
                NoteStop q7 = new NoteStop();
                q7.setTiming(Timing.QUARTER);
                measure.getNoteStops().add(q7);
                NoteStop q8 = new NoteStop();
                q8.setTiming(Timing.QUARTER);
                measure.getNoteStops().add(q8);
                NoteStop e1 = new NoteStop();
                e1.setTiming(Timing.EIGHTH);
                measure.getNoteStops().add(e1);
                NoteStop e2 = new NoteStop();
                e2.setTiming(Timing.EIGHTH);
                measure.getNoteStops().add(e2);
                break;
            case 5:
                NoteStop q9 = new NoteStop();
                q9.setTiming(Timing.QUARTER);
                measure.getNoteStops().add(q9);
                NoteStop e3 = new NoteStop();
                e3.setTiming(Timing.EIGHTH);
                measure.getNoteStops().add(e3);
                NoteStop q10 = new NoteStop();
                q10.setTiming(Timing.QUARTER);
                measure.getNoteStops().add(q10);
                NoteStop e4 = new NoteStop();
                e4.setTiming(Timing.EIGHTH);
                measure.getNoteStops().add(e4);
                break;
            case 6:
                NoteStop q11 = new NoteStop();
                q11.setTiming(Timing.QUARTER);
                measure.getNoteStops().add(q11);
                NoteStop e5 = new NoteStop();
                e5.setTiming(Timing.EIGHTH);
                measure.getNoteStops().add(e5);
                NoteStop e6 = new NoteStop();
                e6.setTiming(Timing.EIGHTH);
                measure.getNoteStops().add(e6);
                NoteStop q12 = new NoteStop();
                q12.setTiming(Timing.QUARTER);
                measure.getNoteStops().add(q12);
                break;
            case 7:
                NoteStop q13 = new NoteStop();
                q13.setTiming(Timing.QUARTER);
                measure.getNoteStops().add(q13);
                NoteStop e7 = new NoteStop();
                e7.setTiming(Timing.EIGHTH);
                measure.getNoteStops().add(e7);
                NoteStop e8 = new NoteStop();
                e8.setTiming(Timing.EIGHTH);
                measure.getNoteStops().add(e8);
                NoteStop e9 = new NoteStop();
                e9.setTiming(Timing.EIGHTH);
                measure.getNoteStops().add(e9);
                NoteStop e10 = new NoteStop();
                e10.setTiming(Timing.EIGHTH);
                measure.getNoteStops().add(e10);
                break;
            case 8:
                NoteStop e11 = new NoteStop();
                e11.setTiming(Timing.EIGHTH);
                measure.getNoteStops().add(e11);
                NoteStop e12 = new NoteStop();
                e12.setTiming(Timing.EIGHTH);
                measure.getNoteStops().add(e12);
                NoteStop h5 = new NoteStop();
                h5.setTiming(Timing.HALF);
                measure.getNoteStops().add(h5);
                break;
            case 9:
                NoteStop e13 = new NoteStop();
                e13.setTiming(Timing.EIGHTH);
                measure.getNoteStops().add(e13);
                NoteStop e14 = new NoteStop();
                e14.setTiming(Timing.EIGHTH);
                measure.getNoteStops().add(e14);
                NoteStop q14 = new NoteStop();
                q14.setTiming(Timing.QUARTER);
                measure.getNoteStops().add(q14);
                NoteStop q15 = new NoteStop();
                q15.setTiming(Timing.QUARTER);
                measure.getNoteStops().add(q15);
                break;
            case 10:
                NoteStop e15 = new NoteStop();
                e15.setTiming(Timing.EIGHTH);
                measure.getNoteStops().add(e15);
                NoteStop e16 = new NoteStop();
                e16.setTiming(Timing.EIGHTH);
                measure.getNoteStops().add(e16);
                NoteStop q16 = new NoteStop();
                q16.setTiming(Timing.QUARTER);
                measure.getNoteStops().add(q16);
                NoteStop e17 = new NoteStop();
                e17.setTiming(Timing.EIGHTH);
                measure.getNoteStops().add(e17);
                NoteStop e18 = new NoteStop();
                e18.setTiming(Timing.EIGHTH);
                measure.getNoteStops().add(e18);
                break;
            case 11:
                NoteStop e19 = new NoteStop();
                e19.setTiming(Timing.EIGHTH);
                measure.getNoteStops().add(e19);
                NoteStop e20 = new NoteStop();
                e20.setTiming(Timing.EIGHTH);
                measure.getNoteStops().add(e20);
                NoteStop e21 = new NoteStop();
                e21.setTiming(Timing.EIGHTH);
                measure.getNoteStops().add(e21);
                NoteStop e22 = new NoteStop();
                e22.setTiming(Timing.EIGHTH);
                measure.getNoteStops().add(e22);
                NoteStop e23 = new NoteStop();
                e23.setTiming(Timing.EIGHTH);
                measure.getNoteStops().add(e23);
                NoteStop e24 = new NoteStop();
                e24.setTiming(Timing.EIGHTH);
                measure.getNoteStops().add(e24);
                break;
        }
    }

    /**
     * Builds 4/4 as two independent 2/4 halves, giving 7 × 7 = 49 possible combinations. Each
     * scratch measure is filled by the same 2/4 method, and the halves are appended in order,
     * first half then second.
     */
    private static void generateNoteStopsForMeasureTimeSignature4_4(Measure measure) {
        Measure tempMeasure1 = new Measure();
        generateNoteStopsForMeasureTimeSignature2_4(tempMeasure1);
        Measure tempMeasure2 = new Measure();
        generateNoteStopsForMeasureTimeSignature2_4(tempMeasure2);
        // Only the note stops are copied; the scratch measures are dropped afterwards.
        measure.getNoteStops().addAll(tempMeasure1.getNoteStops());
        measure.getNoteStops().addAll(tempMeasure2.getNoteStops());
    }

    /**
     * Appends one of four equally likely patterns worth three eighths: a dotted quarter, a quarter
     * plus an eighth, an eighth plus a quarter, or three eighths. Like the 2/4 generator, it
     * ignores the measure's signature, so it can fill scratch measures.
     */
    private static void generateNoteStopsForMeasureTimeSignature3_8(Measure measure) {
        int pick = (int) (Math.random() * 4);
        switch (pick) {
            case 0:
                NoteStop dq1 = new NoteStop();
                dq1.setTiming(Timing.QUARTER);
                // A dotted quarter lasts three eighths, so this one stop fills the whole 3/8
                // measure.
                dq1.setDotType(DotType.DOT_SINGLE);
                measure.getNoteStops().add(dq1);
                break;
            case 1:
                NoteStop q2 = new NoteStop();
                q2.setTiming(Timing.QUARTER);
                measure.getNoteStops().add(q2);
                NoteStop e2 = new NoteStop();
                e2.setTiming(Timing.EIGHTH);
                measure.getNoteStops().add(e2);
                break;
            case 2:
                NoteStop e3 = new NoteStop();
                e3.setTiming(Timing.EIGHTH);
                measure.getNoteStops().add(e3);
                NoteStop q3 = new NoteStop();
                q3.setTiming(Timing.QUARTER);
                measure.getNoteStops().add(q3);
                break;
            case 3:
                NoteStop e4 = new NoteStop();
                e4.setTiming(Timing.EIGHTH);
                measure.getNoteStops().add(e4);
                NoteStop e5 = new NoteStop();
                e5.setTiming(Timing.EIGHTH);
                measure.getNoteStops().add(e5);
                NoteStop e6 = new NoteStop();
                e6.setTiming(Timing.EIGHTH);
                measure.getNoteStops().add(e6);
                break;
        }

    }

    /**
     * Builds 6/8 as two 3/8 groups of three eighths each, giving 4 × 4 = 16 combinations, with the
     * first group's stops placed before the second's.
     */
    private static void generateNoteStopsForMeasureTimeSignature6_8(Measure measure) {
        Measure tempMeasure1 = new Measure();
        generateNoteStopsForMeasureTimeSignature3_8(tempMeasure1);
        Measure tempMeasure2 = new Measure();
        generateNoteStopsForMeasureTimeSignature3_8(tempMeasure2);
        measure.getNoteStops().addAll(tempMeasure1.getNoteStops());
        measure.getNoteStops().addAll(tempMeasure2.getNoteStops());
    }
}
