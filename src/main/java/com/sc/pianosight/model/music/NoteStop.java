/*
 * Models one stop in a measure: a set of notes sounded together, or a rest when the list is empty
 * or its first note has index 50, with its timing, dot, tuplet, articulations, lyrics, chord
 * symbol and grace notes. Lengths are counted in 1920ths of a whole note, so a quarter is 480.
 * getNumOf1920ths resolves the notated length, and the playing and holding getters add
 * articulation effects and optional overrides on top of it. Layout helpers pick stem and slur
 * direction and detect crowded notes and accidentals from note indices and the clef. Two static
 * splitters turn an overlong or awkward length into a list of slurred stops, and toXmlString
 * writes the stop, with nested grace notes, as XML.
 */
package com.sc.pianosight.model.music;

import com.sc.pianosight.persistence.XmlPersistenceHelper;
import com.sc.pianosight.render.helper.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Serializable: the playing override, the length override and the beat duration are transient, so
 * Java serialization does not store them and they come back as zero, which makes the computed
 * lengths apply again.
 */
public class NoteStop implements Serializable {
    /**
     * Owning measure; only isWholeMeasureRest reads it, and it stays null in copies and in stops
     * newly created by the splitters.
     */
    private Measure measure;
    private Timing timing;
    /**
     * Stored and copied only; no calculation in this class reads it.
     */
    private boolean halfAdded;
    /**
     * Stored and copied only; length calculations read tupletType, not this flag.
     */
    private boolean triplet;
    private DotType dotType;
    private TupletType tupletType;
    private boolean slurred;
    private SlurType slurType;
    /**
     * Voice layer; 1 and 2 select between the measure's two stop lists in isWholeMeasureRest, and
     * any other value keeps a stop from counting as a whole-measure rest.
     */
    private byte layer = 1;
    /**
     * Notes sounded at this stop; an empty list or a first note with index 50 makes the stop a
     * rest. isRestStop and the note searches use it directly, so it must not be null.
     */
    private List<SingleNote> notes;
    /**
     * One entry per lyric line; the splitter keeps the same count on follow-on stops but blanks
     * their text.
     */
    private List<String> lyrics;
    private Chord chord;
    private Dynamics dynamics;
    private GradualChange gradualChange;
    private List<Articulation> articulations;
    private OctaveSign octaveSign;
    private Ornament ornament;
    private boolean graceNote;
    /**
     * Grace stops attached to this stop, deep-copied by the copy constructor and written
     * recursively by toXmlString.
     */
    private List<NoteStop> gracedNotes;
    private GraceNoteType graceNoteType;
    private String comment;

    // When set, it is used instead of the length derived from the basic length and articulations
    transient short playingNumOf1920ths = 0;

    // When set, it is used instead of the holding length derived from articulations
    private short holdingNumOf1920ths = 0;

    /**
     * Stored, copied and settable only; neither playback lengths nor the XML output use it.
     */
    private short velocity;

    // When this is set it will be used instead of calculating from Timing
    private transient short overridenNumOf1920ths;

    // When set, the length is calculated from it, assuming one beat is a quarter note
    transient private float durationInBeats;

    /**
     * Deep-copies the stop: notes are rebuilt, the chord and grace stops are copied, and every
     * list is new. Measure and durationInBeats are not carried over, so the copy has no owning
     * measure and takes its length from timing or the copied override.
     */
    public NoteStop(NoteStop ns) {
        timing = ns.timing;
        halfAdded = ns.halfAdded;
        triplet = ns.triplet;
        dotType = ns.dotType;
        tupletType = ns.tupletType;
        slurred = ns.slurred;
        slurType = ns.slurType;
        dynamics = ns.dynamics;
        gradualChange = ns.gradualChange;
        octaveSign = ns.octaveSign;
        ornament = ns.ornament;
        Chord c = ns.chord;
        if (c != null)
            this.chord = new Chord(c);
        layer = ns.layer;
        notes = new ArrayList<SingleNote>();
        // Only index, accidental, volume and playing length are carried into each new note.
        for (SingleNote sn : ns.notes) {
            SingleNote sn2 = new SingleNote(sn.getIndex(), sn.getAccidental());
            sn2.setVolume(sn.getVolume());
            sn2.setPlayingNumberOf1920ths(sn.getPlayingNumberOf1920ths());
            notes.add(sn2);
        }
        lyrics = new ArrayList<>();
        // Lyrics are copied only for a note stop; a rest copy starts with an empty lyric list.
        if (!ns.isRestStop()) {
            lyrics.addAll(ns.lyrics);
        }
        articulations = new ArrayList<Articulation>();
        // A new list with the same entries, so adding or removing articulations on the copy leaves
        // the source alone.
        articulations.addAll(ns.getArticulations());
        graceNoteType = ns.graceNoteType;
        graceNote = ns.graceNote;
        gracedNotes = new ArrayList<>();
        // Each grace stop is copied through this same constructor, so nested grace notes are
        // copied at every depth; a null or empty source list gives an empty list.
        if (ns.gracedNotes != null && ns.gracedNotes.size() > 0) {
            for (NoteStop n : ns.gracedNotes) {
                NoteStop m = new NoteStop(n);
                gracedNotes.add(m);
            }
        }
        comment = ns.comment;

        // The playback and length overrides come across so the copy measures and plays the same as
        // the source.
        this.velocity = ns.velocity;
        this.playingNumOf1920ths = ns.playingNumOf1920ths;
        this.holdingNumOf1920ths = ns.holdingNumOf1920ths;
        this.overridenNumOf1920ths = ns.overridenNumOf1920ths;
    }

    /**
     * Defaults to a quarter stop with no notes, which counts as a rest until a note is added,
     * every optional marking at its NONE value, and empty lists.
     */
    public NoteStop() {
        notes = new ArrayList<SingleNote>();
        lyrics = new ArrayList<>();
        gracedNotes = new ArrayList<>();
        timing = Timing.QUARTER;
        slurType = SlurType.SLUR_NONE;
        dynamics = Dynamics.DYNAMICS_NONE;
        gradualChange = GradualChange.GRADUAL_CHANGE_NONE;
        octaveSign = OctaveSign.OCTAVE_SIGN_NONE;
        ornament = Ornament.ORNAMENT_NONE;
        articulations = new ArrayList<Articulation>();
        graceNote = false;
        graceNoteType = GraceNoteType.GRACE_NOTE_NONE;
        dotType = DotType.DOT_NONE;
        tupletType = TupletType.TUPLET_NONE;
        comment = "";
    }

    /**
     * Starts from the defaults and adds the given note as the only one.
     */
    public NoteStop(SingleNote sn) {
        this();
        notes.add(sn);
    }

    // Creates a NoteStop holding a single rest note
    public static NoteStop initAsRestNote() {
        NoteStop ns = new NoteStop();
        // Index 50 is the value isRestStop treats as a rest.
        SingleNote sn = new SingleNote((byte) 50);
        ns.getNotes().add(sn);
        return ns;
    }

    /**
     * Blanks each lyric line but keeps the list size, so a follow-on stop keeps as many lyric
     * lines as the first one.
     */
    void resetLyrics() {
        if (lyrics != null) {
            for (int i = 0; i < lyrics.size(); i++) {
                lyrics.set(i, "");
            }
        }
    }

    /**
     * True only for an undotted, non-tuplet whole rest that is the only stop in its layer's list
     * of an attached measure; getNumOf1920ths then stretches it to the full measure length.
     */
    public boolean isWholeMeasureRest() {
        if (timing == Timing.WHOLE && isRestStop() &&
                dotType == DotType.DOT_NONE && tupletType == TupletType.TUPLET_NONE
        ) {
            if (measure != null) {
                if ((layer == 1 && measure.getNoteStops().size() == 1) ||
                        (layer == 2 && measure.getNoteStops2().size() == 1)
                ) {
                    return true;
                }
            }
        }
        return false;
    }

    public short getNumOf1920ths() {

        // Priority order: a positive override, then a positive beat duration, then a whole-measure
        // rest, then the notated timing.
        if (overridenNumOf1920ths > 0)
            return overridenNumOf1920ths;

        if (durationInBeats > 0) {
            // One beat is taken as a quarter, 480, and the result is rounded to nearest by adding
            // 0.5 before the cast: 0.333 beats gives 159.84, plus 0.5 is 160.34, cast to 160.
            return (short) ((durationInBeats * 480.0F) + 0.5);
        }

        // A whole-measure rest spans the time signature's full length rather than 1920; measure is
        // non-null here because isWholeMeasureRest checked it.
        if (isWholeMeasureRest()) {
            TimeSignature ts = measure.getTimeSignature();
            return ts.getNumOf1920ths();
        }

        short numOf1920ths = MusicTheoryHelper.getNumOf1920thsForTiming(timing);
        // A tuplet replaces any dot: when tupletType is set the dot is ignored. Quarter triplet
        // 480 * 2 / 3 = 320, quarter duplet 480 * 3 / 2 = 720, quarter quintuplet 480 * 4 / 5 =
        // 384.
        if (tupletType != TupletType.TUPLET_NONE) {
            switch (tupletType) {
                case TRIPLET:
                case SEXTUPLET:
                    numOf1920ths = (short) (numOf1920ths * 2 / 3);
                    break;
                case DUPLET:
                case QUADRUPLET:
                    numOf1920ths = (short) (numOf1920ths * 3 / 2);
                    break;
                case QUINTUPLET:
                    numOf1920ths = (short) (numOf1920ths * 4 / 5);
                    break;
            }
        } else {
            if (dotType != DotType.DOT_NONE) {
                // A single dot adds half, 480 to 720; any other dot type adds three quarters, 480
                // to 840. The arithmetic is int and truncates.
                numOf1920ths = (short) (dotType == DotType.DOT_SINGLE ? numOf1920ths * 3 / 2 : numOf1920ths * 7 / 4);
            }
        }
        return numOf1920ths;
    }

    // Get the appropriate numOf1920ths for playing a note including for some articulation effect
    public short getPlayingNumOf1920ths() {
        // A positive explicit playing length wins; otherwise the notated length is doubled when a
        // fermata is present, only once even with several. A half note, 960, with a fermata plays
        // for 1920.
        if (playingNumOf1920ths > 0)
            return playingNumOf1920ths;

        int numOf1920ths = getNumOf1920ths();
        for (Articulation articulation : articulations) {
            if (articulation == Articulation.FERMATA) {
                numOf1920ths *= 2;
                break;
            }
        }
        return (short) numOf1920ths;
    }

    // Get the appropriate numOf1920ths for holding a note after activating the note including for some articulation effect
    // Used for playing holding time of a note
    public short getHoldingNumOf1920thsForPlayBack() {
        // Starts from the playing length, so a fermata is included, then shortens once for each
        // listed articulation: staccato or marcato halves, staccatissimo quarters, with int
        // division. Quarter 480 with staccato gives 240; with staccato and staccatissimo both, 240
        // then 60.
        if (holdingNumOf1920ths > 0)
            return holdingNumOf1920ths;

        int numOf1920ths = getPlayingNumOf1920ths();
        for (Articulation articulation : articulations) {
            switch (articulation) {
                case STACCATO:
                case MARCATO:
                    numOf1920ths = (numOf1920ths / 2);
                    break;
                case STACCATISSIMO:
                    numOf1920ths = (numOf1920ths / 4);
                    break;
            }
        }
        return (short) numOf1920ths;
    }

    public int getHoldingNumOf1920ths() {
        // Scales the playback holding length so the note is released before its full length: 0.95
        // for whole, 0.9 for half, 0.8 for anything else, truncated. Quarter 480 with staccato
        // gives 240 * 0.8 = 192; a plain whole, 1920, gives 1824.
        int bias = getHoldingNumOf1920thsForPlayBack();
        double bandaid = 0.8;
        if (timing == Timing.WHOLE) {
            bandaid = 0.95;
        } else if (timing == Timing.HALF) {
            bandaid = 0.9;
        } else {
            bandaid = 0.8;
        }
        return (int) (bias * bandaid);
    }

    public SingleNote getNoteHavingIndex(int ix) {
        // Linear search; returns the first note with the index, or null when none matches.
        for (SingleNote sn : notes) {
            if (sn.getIndex() == ix)
                return sn;
        }
        return null;
    }

    public void addSingleNote(SingleNote sn) {
        // Keeps indices unique: a note whose index is already present is ignored, even if its
        // accidental differs.
        if (!containNoteIndex(sn.getIndex()))
            notes.add(sn);
    }

    public boolean containNoteIndex(int ix) {
        SingleNote sn = getNoteHavingIndex(ix);
        return (sn != null);
    }

    public boolean containNoteScaleIndex(int ix) {
        for (SingleNote sn : notes) {
            // Compares each index modulo 7 with ix, so indices 2, 9 and 16 all match ix 2.
            int sixI = sn.getIndex() % 7;
            if (sixI == ix)
                return true;
        }
        return false;
    }

    public Accidental getAccidentalForNoteIndex(int ix) {
        // Returns NONE both when no note has the index and when the note has no accidental, so
        // callers cannot tell these apart.
        for (SingleNote sn : notes) {
            if (sn.getIndex() == ix)
                return sn.getAccidental();
        }
        return Accidental.NONE;
    }

    // Get lowest noteIndex and highest note index
    public int getLowestNoteIndex() {
        // An empty stop yields 10000 here and 0 from getHighestNoteIndex.
        int lowest = 10000;
        for (SingleNote sn : notes) {
            lowest = Math.min(lowest, sn.getIndex());
        }
        return lowest;
    }

    public int getHighestNoteIndex() {
        int highest = 0;
        for (SingleNote sn : notes) {
            highest = Math.max(highest, sn.getIndex());
        }
        return highest;
    }

    // Get note with lowest & highest note index
    public SingleNote getLowestSingleNote() {
        // Strict less-than keeps the first of equal indices; null when there are no notes.
        SingleNote snLowest = null;
        int lowest = 10000;
        for (SingleNote sn : notes) {
            if (sn.getIndex() < lowest) {
                lowest = sn.getIndex();
                snLowest = sn;
            }
        }
        return snLowest;
    }

    public SingleNote getHighestSingleNote() {
        SingleNote snHighest = null;
        // Uses >=, so the last of equal indices wins, unlike getLowestSingleNote, and any
        // non-empty stop returns a note; the running maximum is held in a byte.
        byte highest = 0;
        for (SingleNote sn : notes) {
            if (sn.getIndex() >= highest) {
                highest = (byte) sn.getIndex();
                snHighest = sn;
            }
        }
        return snHighest;
    }

    public boolean isRestStop() {
        // Only the first note is checked for the rest index 50.
        return (notes.size() == 0 || notes.get(0).getIndex() == 50);
    }

    // Check if adjacent notes need to be adjusted, which is the case when the distance between the notes is at most 1 step
    public boolean isNeedAdjustIndices(final boolean isNeutralClef) {
        // Sorts a copy so the stored note order is untouched; on a neutral clef notes are ordered
        // and compared by Drumset.getStaffIndexForNoteIndex instead of their raw index.
        List<SingleNote> snList = new ArrayList<>();
        snList.addAll(notes);
        Collections.sort(snList, new Comparator<SingleNote>() {
            @Override
            public int compare(SingleNote lhs, SingleNote rhs) {
                if (isNeutralClef) {
                    return Drumset.getStaffIndexForNoteIndex(lhs.getIndex()) - Drumset.getStaffIndexForNoteIndex((rhs.getIndex()));
                } else {
                    return lhs.getIndex() - rhs.getIndex();
                }
            }
        });
        int lastIx = -1;
        int ix = 0;
        for (SingleNote sn : snList) {
            ix = sn.getIndex();
            if (isNeutralClef) {
                ix = Drumset.getStaffIndexForNoteIndex(ix);
            }
            // A gap of 0 (two notes at the same position) or 1 counts as adjacent: sorted
            // positions 4, 6, 7 return true at 7.
            if (lastIx != -1 && ix - lastIx <= 1) { // Adjacent notes
                return true;
            }
            lastIx = ix;
        }
        return false;
    }

    // Scan from lowest to highest, count accidental notes that are next to previous accidental notes
    public int getNumberOfAccidentalsNeedAdjusted() {
        // Sorts a copy by index, then walks only notes with an accidental; each one fewer than 4
        // indices above the previous accidental note counts. Accidentals at 10, 12 and 17 give 1:
        // 12 - 10 = 2 counts, 17 - 12 = 5 does not.
        List<SingleNote> snList = new ArrayList<>();
        snList.addAll(notes);
        Collections.sort(snList, new Comparator<SingleNote>() {
            @Override
            public int compare(SingleNote lhs, SingleNote rhs) {
                return lhs.getIndex() - rhs.getIndex();
            }
        });
        int lastIx = -1;
        int count = 0;
        for (SingleNote sn : snList) {
            if (sn.getAccidental() != Accidental.NONE) {
                if (lastIx != -1) {
                    if (sn.getIndex() - lastIx < 4) {
                        ++count;
                    }
                }
                lastIx = sn.getIndex();
            }
        }
        return count;
    }

    public String getNoteType() {
        // Returns the lower-case type name for each listed timing and an empty string for any
        // timing without a case.
        String s = "";
        switch (timing) {
            case WHOLE:
                s = "whole";
                break;
            case HALF:
                s = "half";
                break;
            case QUARTER:
                s = "quarter";
                break;
            case EIGHTH:
                s = "eighth";
                break;
            case SIXTEENTH:
                s = "16th";
                break;
            case T32TH:
                s = "32nd";
                break;
            case S64TH:
                s = "64th";
                break;
        }
        return s;
    }

    public boolean useFlag() {
        // Only eighth and shorter values get a flag.
        return (timing == Timing.EIGHTH ||
                timing == Timing.SIXTEENTH ||
                timing == Timing.T32TH ||
                timing == Timing.S64TH);
    }

    // No stem is needed if the timing is whole
    public boolean useStem() {
        return (timing != Timing.WHOLE);
    }

    // For stem direction
    // use lowest note index & highest note index
    public boolean isStemUp(Clef clef) {
        // Delegates with the extreme indices, so a chord is judged by its outer notes.
        int lowest = getLowestNoteIndex();
        int highest = getHighestNoteIndex();
        return isStemUp(lowest, highest, clef);
    }

    public static boolean isStemUp(int lowest, int highest, Clef clef) {
        // clefLine1 and clefLine5 are reference indices eight apart; F and any clef not named use
        // 11. The stem points up when the top note is farther below clefLine5 than the bottom note
        // is above clefLine1. G: 9 and 17; notes 10 to 12 give 17 - 12 = 5 > 10 - 9 = 1, so up;
        // equal distances give down.
        int clefLine1 = 11;
        if (clef == Clef.F) {
            clefLine1 = 11;
        } else if (clef == Clef.C) {
            clefLine1 = 10;
        } else if (clef == Clef.G) {
            clefLine1 = 9;
        }
        int clefLine5 = clefLine1 + 8;
        return (clefLine5 - highest > lowest - clefLine1);
    }

    public static boolean isSlurUp(NoteStop ns1, NoteStop ns2, Clef clef) {
        // Treats both stops as one range of indices and puts the slur opposite the stem direction
        // that range would get.
        int lowest1 = ns1.getLowestNoteIndex();
        int highest1 = ns1.getHighestNoteIndex();

        int lowest2 = ns2.getLowestNoteIndex();
        int highest2 = ns2.getHighestNoteIndex();

        return !isStemUp(Math.min(lowest1, lowest2), Math.max(highest1, highest2), clef);
    }

    public static List<NoteStop> getNoteStopsFromNoteStopWith1920ths(NoteStop ns, TimeSignature ts) {
        // Uses the time signature's length as the measure length.
        return getNoteStopsFromNoteStopWith1920thsAndMeasure1920ths(ns, ts.getNumOf1920ths());
    }

    // Split a note stop whose length is longer than measure length
    // or cannot be presented by standalone notestop timing & dot & tuplet
    public static List<NoteStop> getNoteStopsFromNoteStopWith1920thsAndMeasure1920ths(NoteStop ns, int vMeasure1920ths) {

        // Returns the whole-measure pieces followed by ns itself, changed in place to the chosen
        // notation; ns is left out when the chosen length has no case in the switch below.
        List<NoteStop> noteStops = new ArrayList<>();

        // whole measure note cut off
        int num1920ths = ns.getNumOf1920ths();
        // Each full measure of excess becomes a new whole-timed stop holding copies of the notes,
        // the layer and octave sign; the first keeps the source's slurred flag and later ones are
        // slurred. A length equal to the measure is not cut: 3360 in a 1920 measure gives one
        // piece and a remainder of 1440.
        while (num1920ths > vMeasure1920ths) {
            NoteStop noteStop = new NoteStop();
            noteStop.timing = Timing.WHOLE;
            noteStop.slurred = (noteStops.size() == 0 ? ns.slurred : true);
            noteStop.layer = ns.layer;
            noteStop.octaveSign = ns.octaveSign;
            // Lyrics, articulations and other markings stay on ns and are not copied into the
            // pieces.
            for (SingleNote sn : ns.notes) {
                SingleNote sn2 = new SingleNote(sn);
                noteStop.getNotes().add(sn2);
            }
            noteStops.add(noteStop);
            num1920ths -= vMeasure1920ths;
        }

        int standaloneNoteStopNumOf1920ths = -1;
        // Takes the first table entry the remainder reaches or comes within 5 of (both tests
        // reduce to num1920ths + 5 >= length), so a few 1920ths of rounding still match; no match
        // falls back to entry 32.
        for (int i = 0; i < MusicTheoryHelper.STANDALONE_NOTE_STOP_NUM_OF_1920THS.length; i++) {
            int length = MusicTheoryHelper.STANDALONE_NOTE_STOP_NUM_OF_1920THS[i];
            if (num1920ths >= length || (num1920ths + 5) >= length) {
                standaloneNoteStopNumOf1920ths = length;
                break;
            }
        }
        if (standaloneNoteStopNumOf1920ths == -1)
            standaloneNoteStopNumOf1920ths = MusicTheoryHelper.STANDALONE_NOTE_STOP_NUM_OF_1920THS[32];
        Timing newTiming = Timing.QUARTER;
        DotType dot = DotType.DOT_NONE;
        TupletType tuplet = TupletType.TUPLET_NONE;
        boolean plain = false;
        // Maps the chosen length to a timing plus a dot, a tuplet or neither: 1280 (1920 * 2 / 3)
        // is a whole triplet, 720 a dotted quarter, 384 a quarter quintuplet.
        switch (standaloneNoteStopNumOf1920ths) {
            case 3360:
                newTiming = Timing.WHOLE;
                dot = DotType.DOT_DOUBLE;
                break;
            case 2880:
                newTiming = Timing.WHOLE;
                dot = DotType.DOT_SINGLE;
                break;
            case 1920:
                newTiming = Timing.WHOLE;
                plain = true;
                break;
            case 1536:
                newTiming = Timing.WHOLE;
                tuplet = TupletType.QUINTUPLET;
                break;
            case 1920 * 2 / 3:
                newTiming = Timing.WHOLE;
                tuplet = TupletType.TRIPLET;
                break;
            case 1680:
                newTiming = Timing.HALF;
                dot = DotType.DOT_DOUBLE;
                break;
            case 1440:
                newTiming = Timing.HALF;
                dot = DotType.DOT_SINGLE;
                break;
            case 960:
                newTiming = Timing.HALF;
                plain = true;
                break;
            case 768:
                newTiming = Timing.HALF;
                tuplet = TupletType.QUINTUPLET;
                break;
            case 960 * 2 / 3:
                newTiming = Timing.HALF;
                tuplet = TupletType.TRIPLET;
                break;
            case 840:
                newTiming = Timing.QUARTER;
                dot = DotType.DOT_DOUBLE;
                break;
            case 720:
                newTiming = Timing.QUARTER;
                dot = DotType.DOT_SINGLE;
                break;
            case 480:
                newTiming = Timing.QUARTER;
                plain = true;
                break;
            case 384:
                newTiming = Timing.QUARTER;
                tuplet = TupletType.QUINTUPLET;
                break;
            case 480 * 2 / 3:
                newTiming = Timing.QUARTER;
                tuplet = TupletType.TRIPLET;
                break;
            case 420:
                newTiming = Timing.EIGHTH;
                dot = DotType.DOT_DOUBLE;
                break;
            case 360:
                newTiming = Timing.EIGHTH;
                dot = DotType.DOT_SINGLE;
                break;
            case 240:
                newTiming = Timing.EIGHTH;
                plain = true;
                break;
            case 192:
                newTiming = Timing.EIGHTH;
                tuplet = TupletType.QUINTUPLET;
                break;
            case 240 * 2 / 3:
                newTiming = Timing.EIGHTH;
                tuplet = TupletType.TRIPLET;
                break;
            case 210:
                newTiming = Timing.SIXTEENTH;
                dot = DotType.DOT_DOUBLE;
                break;
            case 180:
                newTiming = Timing.SIXTEENTH;
                dot = DotType.DOT_SINGLE;
                break;
            case 120:
                newTiming = Timing.SIXTEENTH;
                plain = true;
                break;
            case 96:
                newTiming = Timing.SIXTEENTH;
                tuplet = TupletType.QUINTUPLET;
                break;
            case 120 * 2 / 3:
                newTiming = Timing.SIXTEENTH;
                tuplet = TupletType.TRIPLET;
                break;
            case 105:
                newTiming = Timing.T32TH;
                dot = DotType.DOT_DOUBLE;
                break;
            case 90:
                newTiming = Timing.T32TH;
                dot = DotType.DOT_SINGLE;
                break;
            case 60:
                newTiming = Timing.T32TH;
                plain = true;
                break;
            case 48:
                newTiming = Timing.T32TH;
                tuplet = TupletType.QUINTUPLET;
                break;
            case 60 * 2 / 3:
                newTiming = Timing.T32TH;
                tuplet = TupletType.TRIPLET;
                break;
            case 30:
                newTiming = Timing.S64TH;
                plain = true;
                break;
            case 24:
                newTiming = Timing.S64TH;
                tuplet = TupletType.QUINTUPLET;
                break;
            case 20:
                newTiming = Timing.S64TH;
                tuplet = TupletType.TRIPLET;
                break;
        }
        // Only one stop is made for the remainder, so any difference between it and the chosen
        // length is not kept.
        if (plain || tuplet != TupletType.TUPLET_NONE || dot != DotType.DOT_NONE) {
            ns.timing = newTiming;
            ns.dotType = dot;
            // When pieces were cut off, the overrides are cleared so getNumOf1920ths reports the
            // new notated remainder, not the source's full length; without pieces they stay.
            if (!noteStops.isEmpty()) {
                ns.overridenNumOf1920ths = 0;
                ns.durationInBeats = 0;
            }
            // An existing sextuplet is left as it is, though timing and dot were just replaced.
            if (ns.tupletType != TupletType.SEXTUPLET) {
                ns.tupletType = tuplet;
            }
            noteStops.add(ns);
        }

        return noteStops;
    }

    /**
     * Unlike the method above, returns only new stops built from copies of the notes, layer,
     * octave sign and slur flag; ns itself is neither changed nor included.
     */
    public static List<NoteStop> splitNoteStopByMeasureTimeSignature(NoteStop ns, TimeSignature timeSignature) {
        List<NoteStop> noteStops = new ArrayList<>();

        // Whole length of every measure
        int vMeasure1920ths = timeSignature.getNumOf1920ths();
        // See if track has any long chunk of whole notes
        int num1920ths = ns.getNumOf1920ths();
        // Whole-measure pieces as above; a length equal to the measure is not cut, so the
        // remainder may be the full measure length.
        while (num1920ths > vMeasure1920ths) {
            NoteStop noteStop = new NoteStop();
            noteStop.timing = Timing.WHOLE;
            noteStop.slurred = (noteStops.size() == 0 ? ns.slurred : true);
            noteStop.layer = ns.layer;
            noteStop.octaveSign = ns.octaveSign;
            for (SingleNote sn : ns.notes) {
                SingleNote sn2 = new SingleNote(sn);
                noteStop.notes.add(sn2);
            }
            noteStops.add(noteStop);
            num1920ths -= vMeasure1920ths;
        }

        // A remainder below 20 is treated as done and dropped, so a stop shorter than 20 that fits
        // the measure returns an empty list.
        boolean supported = false;
        // NoteStop requires at least 1920 / 96; a shorter remainder is not split further
        if (num1920ths < 20)
            supported = true;

        // Shortest tuplet lengths: a 64th triplet is 30 * 2 / 3 = 20 and a 64th quintuplet 30 * 4
        // / 5 = 24.
        final int MIN_1920THS_FOR_TRIPLET = 20;
        final int MIN_1920THS_FOR_QUINTUPLET = 24;

        int nLength;

        // Test exact triplet splits
        if (!supported) {
            // Tries a basic note followed by one triplet note, shortest triplet first: nLength
            // runs 20, 40, 80, 160, 320, 640, 1280 alongside 64th to whole, and only lengths below
            // the measure length are tried. A remainder of 800 paired with the 320 quarter triplet
            // leaves 480 for the leading note, used if the helper accepts it and no shorter
            // pairing matched first.
            Timing[] tTimingList = {Timing.S64TH, Timing.T32TH, Timing.SIXTEENTH, Timing.EIGHTH, Timing.QUARTER, Timing.HALF, Timing.WHOLE};
            nLength = MIN_1920THS_FOR_TRIPLET;
            for (int i = 0; i < tTimingList.length; i++) {
                if (nLength < vMeasure1920ths) {
                    int measure1920ThsWithoutTrailing = num1920ths - nLength;
                    if (MusicTheoryHelper.checkNumOf1920thsBasicNoteLength(measure1920ThsWithoutTrailing)) {
                        NoteStop ns1 = new NoteStop();

                        ns1.timing = MusicTheoryHelper.getTimingFromBasicNoteLength(measure1920ThsWithoutTrailing);
                        ns1.slurred = (noteStops.size() == 0 ? ns.slurred : true);
                        ns1.layer = ns.layer;
                        ns1.octaveSign = ns.octaveSign;
                        for (SingleNote sn : ns.notes) {
                            SingleNote sn2 = new SingleNote(sn);
                            ns1.notes.add(sn2);
                        }
                        noteStops.add(ns1);

                        NoteStop ns2 = new NoteStop();
                        ns2.tupletType = TupletType.TRIPLET;
                        ns2.timing = tTimingList[i];
                        // The triplet note always continues the leading one, so it is slurred.
                        ns2.slurred = true;
                        ns2.layer = ns.layer;
                        ns2.octaveSign = ns.octaveSign;
                        for (SingleNote sn : ns.notes) {
                            SingleNote sn2 = new SingleNote(sn);
                            ns2.notes.add(sn2);
                        }
                        noteStops.add(ns2);

                        supported = true;
                        break;
                    }
                }

                // Doubles on every pass, tried or not, so nLength stays in step with
                // tTimingList[i].
                nLength *= 2;
            }
        }

        // Test exact quintuplet splits
        if (!supported) {
            // Same search with quintuplets: 24, 48, 96, 192, 384, 768, 1536.
            Timing[] tTimingList = {Timing.S64TH, Timing.T32TH, Timing.SIXTEENTH, Timing.EIGHTH, Timing.QUARTER, Timing.HALF, Timing.WHOLE};
            nLength = MIN_1920THS_FOR_QUINTUPLET;
            for (int i = 0; i < tTimingList.length; i++) {
                if (nLength < vMeasure1920ths) {
                    int measure1920ThsWithoutTrailing = num1920ths - nLength;
                    if (MusicTheoryHelper.checkNumOf1920thsBasicNoteLength(measure1920ThsWithoutTrailing)) {
                        NoteStop ns1 = new NoteStop();

                        ns1.timing = MusicTheoryHelper.getTimingFromBasicNoteLength(measure1920ThsWithoutTrailing);
                        ns1.slurred = (noteStops.size() == 0 ? ns.slurred : true);
                        ns1.layer = ns.layer;
                        ns1.octaveSign = ns.octaveSign;
                        for (SingleNote sn : ns.notes) {
                            SingleNote sn2 = new SingleNote(sn);
                            ns1.notes.add(sn2);
                        }
                        noteStops.add(ns1);

                        NoteStop ns2 = new NoteStop();
                        ns2.timing = tTimingList[i];
                        ns2.tupletType = TupletType.QUINTUPLET;
                        // The quintuplet note always continues the leading one, so it is slurred.
                        ns2.slurred = true;
                        ns2.layer = ns.layer;
                        ns2.octaveSign = ns.octaveSign;
                        for (SingleNote sn : ns.notes) {
                            SingleNote sn2 = new SingleNote(sn);
                            ns2.notes.add(sn2);
                        }
                        noteStops.add(ns2);

                        supported = true;
                        break;
                    }
                }
                nLength *= 2;
            }
        }

        // Fall back to the longest standalone non-tuplet notes
        if (!supported) {
            // Otherwise takes the longest non-tuplet stop the helper offers, again and again,
            // until less than 20 remains or it offers none; whatever is left then is dropped.
            while (num1920ths >= 20) {
                NoteStop ns1 = MusicTheoryHelper.getLongestNoteStopForNumOf1920thsUsingNonTuplet(num1920ths);
                if (ns1 == null)
                    break;
                ns1.slurred = ns.slurred;
                ns1.layer = ns.layer;
                ns1.octaveSign = ns.octaveSign;
                for (SingleNote sn : ns.notes) {
                    SingleNote sn2 = new SingleNote(sn);
                    ns1.notes.add(sn2);
                }
                noteStops.add(ns1);
                // The piece's own computed length is subtracted, so a dotted piece removes its
                // full dotted length.
                num1920ths -= ns1.getNumOf1920ths();
            }
        }

        // Set slurred and lyrics properly for multiple notes
        for (int i = 0; i < noteStops.size(); i++) {
            // Final pass: the first stop gets the original lyrics; every later one is slurred and
            // gets the same number of lyric lines, blanked.
            NoteStop ns1 = noteStops.get(i);
            if (i == 0) {
                if (ns.lyrics != null)
                    ns1.lyrics.addAll(ns.lyrics);
            } else {
                ns1.slurred = true;
                // Lines are added and then blanked so lyric line counts stay aligned across the
                // pieces.
                ns1.lyrics.addAll(ns.lyrics);
                ns1.resetLyrics();
            }
        }

        return noteStops;
    }

    // XML String for the NoteStop
    public String toXmlString() {
        // Locale.US keeps the layer number in ASCII digits whatever the default locale. Layer,
        // timing, slurred and grace-note are always written; every other attribute only when it
        // differs from its NONE value or, for comment, is non-empty.
        StringBuilder sb = new StringBuilder();
        sb.append(String.format(Locale.US, "\t\t\t\t\t\t<note-stop layer=\"%d\" timing=\"%s\" slurred=\"%s\" grace-note=\"%s\"", layer,
                XmlPersistenceHelper.timingToString(timing), (slurred ? "true" : "false"), (graceNote ? "true" : "false") ));
        if (dotType != DotType.DOT_NONE) {
            sb.append(String.format(Locale.US, " dot-type=\"%s\"", XmlPersistenceHelper.dotTypeToString(dotType)));
        }
        if (tupletType != TupletType.TUPLET_NONE) {
            sb.append(String.format(Locale.US, " tuplet-type=\"%s\"", XmlPersistenceHelper.tupletTypeToString(tupletType)));
        }
        if (dynamics != Dynamics.DYNAMICS_NONE) {
            sb.append(String.format(Locale.US, " dynamics=\"%s\"", XmlPersistenceHelper.dynamicsToString(dynamics)));
        }
        if (octaveSign != OctaveSign.OCTAVE_SIGN_NONE) {
            sb.append(String.format(Locale.US, " octave-sign=\"%s\"", XmlPersistenceHelper.octaveSignToString(octaveSign)));
        }
        if (ornament != Ornament.ORNAMENT_NONE) {
            sb.append(String.format(Locale.US, " ornament=\"%s\"", XmlPersistenceHelper.ornamentToString(ornament)));
        }
        if (comment != null && comment.length() > 0) {
            // The comment passes through TextUtils.escapeString before going into the attribute.
            String comment2 = TextUtils.escapeString(comment);
            sb.append(String.format(Locale.US, " comment=\"%s\"", comment2));
        }
        if (gradualChange != GradualChange.GRADUAL_CHANGE_NONE) {
            sb.append(String.format(Locale.US, " gradual-change=\"%s\"", XmlPersistenceHelper.gradualChangeToString(gradualChange)));
        }
        if (slurType != SlurType.SLUR_NONE) {
            sb.append(String.format(Locale.US, " slur-type=\"%s\"", XmlPersistenceHelper.slurTypeToString(slurType)));
        }
        if (graceNoteType != GraceNoteType.GRACE_NOTE_NONE) {
            sb.append(String.format(Locale.US, " grace-note-type=\"%s\"", XmlPersistenceHelper.graceNoteTypeToString(graceNoteType)));
        }
        sb.append(">");

        sb.append("\n\t\t\t\t\t\t\t<notes>");
        // Each note writes its own element through SingleNote.toXmlString.
        for (SingleNote sn: notes) {
            sb.append("\n");
            sb.append(sn.toXmlString());
        }
        sb.append("\n\t\t\t\t\t\t\t</notes>");

        if (chord != null) {
            // Bass name and bass accidental are written only when the chord has a bass name.
            if (chord.getBassName() != null) {
                sb.append(String.format(Locale.US, "\n\t\t\t\t\t\t\t<chord root-name=\"%s\" root-accidental=\"%s\" bass-name=\"%s\" bass-accidental=\"%s\" chord-type=\"%s\" />",
                        chord.getRootName(), XmlPersistenceHelper.accidentalToString(chord.getRootAccidental()), chord.getBassName(),
                        XmlPersistenceHelper.accidentalToString(chord.getBassAccidental()), chord.getChordTypeAsString()));
            } else {
                sb.append(String.format(Locale.US, "\n\t\t\t\t\t\t\t<chord root-name=\"%s\" root-accidental=\"%s\" chord-type=\"%s\" />",
                        chord.getRootName(), XmlPersistenceHelper.accidentalToString(chord.getRootAccidental()), chord.getChordTypeAsString()));
            }
        }

        sb.append("\n\t\t\t\t\t\t\t<lyrics>");
        for (String lyricLine: lyrics) {
            // A null lyric line is written as an empty lyric element, so line positions are
            // preserved.
            if (lyricLine == null)
                lyricLine = "";
            else
                lyricLine = TextUtils.escapeString(lyricLine);
            sb.append(String.format(Locale.US, "\n\t\t\t\t\t\t\t\t<lyric>%s</lyric>", lyricLine));
        }
        sb.append("\n\t\t\t\t\t\t\t</lyrics>");

        sb.append("\n\t\t\t\t\t\t\t<articulations>");
        for (Articulation articulation: articulations) {
            sb.append(String.format(Locale.US, "\n\t\t\t\t\t\t\t<articulation>%s</articulation>", XmlPersistenceHelper.articulationToString(articulation)));
        }
        sb.append("\n\t\t\t\t\t\t\t</articulations>");

        sb.append("\n\t\t\t\t\t\t\t<grace-notes>");
        // Grace stops are written recursively, each wrapped in a grace-note element that holds its
        // own full note-stop element.
        for (NoteStop gn: gracedNotes) {
            sb.append(String.format(Locale.US, "\n\t\t\t\t\t\t\t<grace-note>%s</grace-note>", gn.toXmlString()));
        }
        sb.append("\n\t\t\t\t\t\t\t</grace-notes>");

        sb.append("\n\t\t\t\t\t\t</note-stop>");
        // Velocity, halfAdded, triplet and the holding and length overrides are not part of the
        // output.
        return sb.toString();
    }

    /**
     * Returns the live list, so callers that change it, as initAsRestNote does, change this stop.
     */
    public List<SingleNote> getNotes() {
        return notes;
    }

    /**
     * The list is stored as given, not copied.
     */
    public void setNotes(List<SingleNote> notes) {
        this.notes = notes;
    }

    public Timing getTiming() {
        return timing;
    }

    /**
     * Changing timing changes getNumOf1920ths only when no override or beat duration is set.
     */
    public void setTiming(Timing timing) {
        this.timing = timing;
    }

    public boolean isHalfAdded() {
        return halfAdded;
    }

    public void setHalfAdded(boolean halfAdded) {
        this.halfAdded = halfAdded;
    }

    public DotType getDotType() {
        return dotType;
    }

    public void setDotType(DotType dotType) {
        this.dotType = dotType;
    }

    public boolean isTriplet() {
        return triplet;
    }

    public void setTriplet(boolean triplet) {
        this.triplet = triplet;
    }

    public TupletType getTupletType() {
        return tupletType;
    }

    /**
     * A tuplet takes precedence over the dot when the length is computed.
     */
    public void setTupletType(TupletType tupletType) {
        this.tupletType = tupletType;
    }

    public boolean isGraceNote() {
        return graceNote;
    }

    public void setGraceNote(boolean graceNote) {
        this.graceNote = graceNote;
    }

    public List<NoteStop> getGracedNotes() {
        return gracedNotes;
    }

    /**
     * Stored as given; the copy constructor and toXmlString iterate it.
     */
    public void setGracedNotes(List<NoteStop> gracedNotes) {
        this.gracedNotes = gracedNotes;
    }

    public GraceNoteType getGraceNoteType() {
        return graceNoteType;
    }

    public void setGraceNoteType(GraceNoteType graceNoteType) {
        this.graceNoteType = graceNoteType;
    }

    public boolean isSlurred() {
        return slurred;
    }

    public void setSlurred(boolean slurred) {
        this.slurred = slurred;
    }

    public SlurType getSlurType() {
        return slurType;
    }

    public void setSlurType(SlurType slurType) {
        this.slurType = slurType;
    }

    public byte getLayer() {
        return layer;
    }

    public void setLayer(byte layer) {
        this.layer = layer;
    }

    public List<String> getLyrics() {
        return lyrics;
    }

    /**
     * Stored as given; toXmlString iterates it, and the splitter adds to it.
     */
    public void setLyrics(List<String> lyrics) {
        this.lyrics = lyrics;
    }

    public Chord getChord() {
        return chord;
    }

    /**
     * A null chord means no chord element is written.
     */
    public void setChord(Chord chord) {
        this.chord = chord;
    }

    public Dynamics getDynamics() {
        return dynamics;
    }

    public void setDynamics(Dynamics dynamics) {
        this.dynamics = dynamics;
    }

    public GradualChange getGradualChange() {
        return gradualChange;
    }

    public void setGradualChange(GradualChange gradualChange) {
        this.gradualChange = gradualChange;
    }

    public List<Articulation> getArticulations() {
        return articulations;
    }

    public void setArticulations(List<Articulation> articulations) {
        this.articulations = articulations;
    }

    public OctaveSign getOctaveSign() {
        return octaveSign;
    }

    public void setOctaveSign(OctaveSign octaveSign) {
        this.octaveSign = octaveSign;
    }

    public Ornament getOrnament() {
        return ornament;
    }

    public void setOrnament(Ornament ornament) {
        this.ornament = ornament;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public Measure getMeasure() { return measure; }

    /**
     * A stop needs its measure set to count as a whole-measure rest.
     */
    public void setMeasure(Measure measure) { this.measure = measure; }

    public short getOverridenNumOf1920ths() { return overridenNumOf1920ths; }

    /**
     * A positive value overrides every other length source in getNumOf1920ths; zero or below
     * disables it.
     */
    public void setOverridenNumOf1920ths(short overridenNumOf1920ths) { this.overridenNumOf1920ths = overridenNumOf1920ths; }

    public float getDurationInBeats() { return durationInBeats; }

    /**
     * A positive value is converted at 480 per beat and is checked only after the override.
     */
    public void setDurationInBeats(float durationInBeats) { this.durationInBeats = durationInBeats; }

    public short getVelocity() { return velocity; }

    public void setVelocity(short velocity) { this.velocity = velocity; }

    /**
     * A positive value replaces the fermata-adjusted length and so becomes the base of the holding
     * calculation.
     */
    public void setPlayingNumOf1920ths(short playingNumOf1920ths) { this.playingNumOf1920ths = playingNumOf1920ths; }

    /**
     * A positive value is returned directly by getHoldingNumOf1920thsForPlayBack, skipping the
     * articulation cuts; getHoldingNumOf1920ths still scales it.
     */
    public void setHoldingNumOf1920ths(short holdingNumOf1920ths) { this.holdingNumOf1920ths = holdingNumOf1920ths; }
}
