/*
 * A Measure holds one bar of music: up to two layers of note stops plus the bar's properties (time
 * and beaming signatures, tone, tempo, clef, repeats, ending, bar line, marker). The static
 * calculateMeasureFromNoteStops walks a flat list of note stops for one layer and cuts it into
 * measures against a list of MeasureProperties. It can optionally split notes that cross a bar
 * line, and it points every placed note stop back at its Measure. setMeasureProperties and
 * copyMeasureProperties move the property fields in and out. toXmlString writes the measure, with
 * each note stop's own XML, as one element.
 */
package com.sc.pianosight.model.music;

import com.sc.pianosight.persistence.XmlPersistenceHelper;
import com.sc.pianosight.render.helper.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Measure implements Serializable {
    private TimeSignature timeSignature;
    private TimeSignature beamingTimeSignature;
    private Tone tone;
    private short tempo;
    private Clef clef;
    private boolean repeatBegin = false;
    private boolean repeatEnd = false;
    private RepeatDirection repeatDirection = RepeatDirection.NONE;
    private Ending ending = Ending.ENDING_NONE;
    private BarLine barLine = BarLine.BARLINE_SINGLE; // measure end bar type
    private String marker;
    /**
     * These two flags are changed only by their setters: no constructor, setMeasureProperties or
     * copyMeasureProperties sets them, and toXmlString does not write them.
     */
    private boolean isFirstMeasureOfTrack;
    private boolean isFirstMeasureOfStaff;
    /**
     * Layer 1 stops; every method below checks or fills the two lists separately and never merges
     * them.
     */
    private List<NoteStop> noteStops;
    private List<NoteStop> noteStops2; // For measure with two layers
    /**
     * Like the first-of flags, this is not copied by the copy constructor and not written by
     * toXmlString.
     */
    private boolean isPlaceHolder = false;


    /**
     * Defaults to G clef, no accidentals, an empty marker and two empty layers. Time and beaming
     * signatures stay null, so they must be set before isMeasureFullBeats,
     * calculateMetronomeBeatLength or toXmlString, which dereference them.
     */
    public Measure() {
        this.clef = Clef.G;
        this.tone = Tone.NO_ACCIDENTALS;
        this.repeatDirection = RepeatDirection.NONE;
        this.ending = Ending.ENDING_NONE;
        this.barLine = BarLine.BARLINE_SINGLE;
        this.marker = "";
        this.noteStops = new ArrayList<>();
        this.noteStops2 = new ArrayList<>();
    }

    /**
     * Deep-copies both layers: each NoteStop is copied and its measure back-reference is moved to
     * the new measure, so editing the copy's notes leaves the source alone. Property objects such
     * as the time signature are shared, not copied, and the first-of and placeholder flags stay
     * false.
     */
    public Measure(Measure copy) {
        this.noteStops = new ArrayList<>();
        for (NoteStop ns : copy.noteStops) {
            NoteStop noteStopNew = new NoteStop(ns);
            this.noteStops.add(noteStopNew);
            noteStopNew.setMeasure(this);
        }
        this.noteStops2 = new ArrayList<>();
        for (NoteStop ns : copy.noteStops2) {
            NoteStop noteStopNew = new NoteStop(ns);
            this.noteStops2.add(noteStopNew);
            noteStopNew.setMeasure(this);
        }

        this.timeSignature = copy.timeSignature;
        this.beamingTimeSignature = copy.beamingTimeSignature;
        this.tone = copy.tone;
        this.tempo = copy.tempo;
        this.clef = copy.clef;

        this.repeatBegin = copy.repeatBegin;
        this.repeatEnd = copy.repeatEnd;
        this.repeatDirection = copy.repeatDirection;
        this.ending = copy.ending;
        this.barLine = copy.barLine;
        this.marker = copy.marker;
    }

    /**
     * Copies the list itself but not its note stops, and does not set their measure
     * back-reference. Clef, tone and marker stay null until setMeasureProperties is called.
     */
    public Measure(TimeSignature timeSignature, List<NoteStop> layer1NoteStops) {
        this.timeSignature = timeSignature;
        noteStops = new ArrayList<>();
        noteStops.addAll(layer1NoteStops);
        noteStops2 = new ArrayList<>();
    }

    /**
     * Either list may be null for an empty layer; calculateMeasureFromNoteStops passes a null
     * layer 1 to build a measure that holds only layer 2.
     */
    public Measure(TimeSignature timeSignature, List<NoteStop> layer1NoteStops, List<NoteStop> layer2NoteStops) {
        this.timeSignature = timeSignature;
        noteStops = new ArrayList<>();
        if (layer1NoteStops != null) {
            noteStops.addAll(layer1NoteStops);
        }
        noteStops2 = new ArrayList<>();
        if (layer2NoteStops != null) {
            noteStops2.addAll(layer2NoteStops);
        }
    }

    /**
     * A non-empty layer counts as full when its summed 1920ths reach at least the time signature's
     * total, so an overfull layer also passes. Empty layers are skipped, so two empty layers
     * return true. Example: with a total of 1440, layer 1 summing 1440 and layer 2 summing 960,
     * the result is false.
     */
    public boolean isMeasureFullBeats() {
        short quarterBeats = timeSignature.getNumOf1920ths();
        if (!noteStops.isEmpty()) {
            int currentLength = 0;
            for (NoteStop ns : noteStops) {
                currentLength += ns.getNumOf1920ths();
            }
            if (currentLength < quarterBeats) {
                return false;
            }
        }
        if (!noteStops2.isEmpty()) {
            int currentLength = 0;
            for (NoteStop ns : noteStops2) {
                currentLength += ns.getNumOf1920ths();
            }
            if (currentLength < quarterBeats) {
                return false;
            }
        }

        return true;
    }

    /**
     * Stricter than isMeasureFullBeats: the layer's sum must equal the total exactly, and an empty
     * layer gives false. Any layer value other than 1 reads layer 2.
     */
    public boolean isMeasureFullBeatsInLayer(int layer) {
        short quarterBeats = timeSignature.getNumOf1920ths();
        if (layer == 1) {
            if (noteStops.size() > 0) {
                int currentLength = 0;
                for (NoteStop ns : noteStops) {
                    currentLength += ns.getNumOf1920ths();
                }
                return (currentLength == quarterBeats);
            }
        } else {
            if (noteStops2.size() > 0) {
                int currentLength = 0;
                for (NoteStop ns : noteStops2) {
                    currentLength += ns.getNumOf1920ths();
                }
                return (currentLength == quarterBeats);
            }
        }

        return false;
    }

    /**
     * True only when no layer holds more than one stop and at least one layer's single stop is an
     * undotted, non-tuplet whole rest. The other layer may be empty or hold any single stop. Two
     * empty layers give false.
     */
    public boolean isWholeMeasureRest() {
        if (noteStops.size() > 1 || noteStops2.size() > 1) {
            return false;
        }
        if (noteStops.size() == 1) {
            NoteStop ns = noteStops.get(0);
            if (ns.isRestStop() && ns.getTiming() == Timing.WHOLE && ns.getDotType() == DotType.DOT_NONE && ns.getTupletType() == TupletType.TUPLET_NONE) {
                return true;
            }
        }
        if (noteStops2.size() == 1) {
            NoteStop ns = noteStops2.get(0);
            if (ns.isRestStop() && ns.getTiming() == Timing.WHOLE && ns.getDotType() == DotType.DOT_NONE && ns.getTupletType() == TupletType.TUPLET_NONE) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the metronome beat as a fraction of a whole note, carried in a TimeSignature.
     * Denominators 1, 2 and 4 beat on one unit. Other denominators beat on three units when the
     * numerator is a multiple of 3, and on one unit otherwise. Example: 6/8 gives 3/8, 7/8 gives
     * 1/8, 3/4 gives 1/4.
     */
    public TimeSignature calculateMetronomeBeatLength() {
        switch (timeSignature.getDenominator()) {
            case 1:
                return new TimeSignature((byte) 1, (byte) 1);
            case 2:
                return new TimeSignature((byte) 1, (byte) 2);
            case 4:
                return new TimeSignature((byte) 1, (byte) 4);
            default:
                if (timeSignature.getNumerator() % 3 == 0) {
                    return new TimeSignature((byte) 3, timeSignature.getDenominator());
                } else {
                    return new TimeSignature((byte) 1, timeSignature.getDenominator());
                }
        }
    }

    /**
     * Copies the same eleven property fields as setMeasureProperties, but from another measure;
     * note stops and the first-of and placeholder flags of dest are untouched.
     */
    public static void copyMeasureProperties(Measure dest, Measure src) {
        dest.timeSignature = src.timeSignature;
        dest.beamingTimeSignature = src.beamingTimeSignature;
        dest.tone = src.tone;
        dest.tempo = src.tempo;
        dest.clef = src.clef;

        dest.repeatBegin = src.repeatBegin;
        dest.repeatEnd = src.repeatEnd;
        dest.repeatDirection = src.repeatDirection;
        dest.ending = src.ending;
        dest.barLine = src.barLine;
        dest.marker = src.marker;
    }

    /**
     * Note stops are assumed to be for one layer at a time
     */
    public static List<Measure> calculateMeasureFromNoteStops(List<NoteStop> noteStops, List<MeasureProperties> measureProperties) {
        return calculateMeasureFromNoteStops(noteStops, measureProperties, false);
    }

    /**
     * Sums each stop's 1920ths into the current measure. When the next stop would overflow that
     * measure, the measure is closed with the current MeasureProperties and the next entry takes
     * over. The first stop's layer picks the list that every measure fills, and measureProperties
     * must hold at least one entry. Without splitNote a stop is never broken: an overflowing stop
     * opens the next measure, and a stop longer than a measure that lands in an empty measure is
     * kept whole, leaving that measure overfull.
     */
    public static List<Measure> calculateMeasureFromNoteStops(List<NoteStop> noteStops, List<MeasureProperties> measureProperties, boolean splitNote) {
        List<Measure> measures = new ArrayList<>();
        // No stops yields no measures, and measureProperties is not read.
        if (noteStops.size() == 0) return measures;
        byte layer = noteStops.get(0).getLayer();
        MeasureProperties currentMeasureProperties = measureProperties.get(0);
        TimeSignature currentTimeSignature = currentMeasureProperties.getTimeSignature();
        short measure1920ths = currentTimeSignature.getNumOf1920ths();
        List<NoteStop> currentNoteStops = new ArrayList<>();
        int measureIndex = 0;
        short currentMeasureLength = 0;
        for (NoteStop ns : noteStops) {
            // A whole rest with zero getDurationInBeats and no overridden length is treated as a
            // full-measure rest. It takes the length of whichever measure it lands in, not a fixed
            // whole-note length.
            boolean is4MeasureRest = ns.getTiming() == Timing.WHOLE && ns.getDurationInBeats() == 0 && ns.getOverridenNumOf1920ths() == 0 && ns.isRestStop() && ns.getDotType() == DotType.DOT_NONE && ns.getTupletType() == TupletType.TUPLET_NONE;

            // length of the note stop that still has to be placed
            short remainingLength;
            if (is4MeasureRest) {
                // At the start of a measure the rest fills the current measure exactly. After
                // other stops, the current measure is treated as full (its length is raised to the
                // total). The rest is then sized to the next properties entry, or to the current
                // total if no entries remain, so the sum exceeds the total and the rest moves to a
                // fresh measure.
                if (currentMeasureLength == 0) {
                    remainingLength = measure1920ths;
                } else {
                    if (currentMeasureLength <= measure1920ths) {
                        currentMeasureLength = measure1920ths;
                    }
                    if (measureIndex < measureProperties.size()-1) {
                        MeasureProperties nextMeasureProperties = measureProperties.get(measureIndex+1);
                        remainingLength = nextMeasureProperties.getTimeSignature().getNumOf1920ths();
                    } else {
                        remainingLength = measure1920ths;
                    }
                }
            } else {
                remainingLength = ns.getNumOf1920ths();
            }
            int newMeasureLength = currentMeasureLength + remainingLength;

            boolean shouldAddToNextMeasure = false;
            // The measure is closed only if it already holds stops or splitting is on. With
            // splitting off, an empty measure takes the long stop whole in the else branch.
            if (newMeasureLength > measure1920ths && (splitNote || currentNoteStops.size() != 0)) {
                // Only a normal stop that crosses the bar while room is left gets split. Example:
                // with a total of 1920, 1440 used and a 960 note, a balance of 480 stays here. The
                // 480 overflow is tested by shouldSplitNote and, if accepted, becomes the stop's
                // overridden length.
                if (!is4MeasureRest && splitNote && currentMeasureLength < measure1920ths) {
                    int lengthBalance = measure1920ths - currentMeasureLength;
                    int lengthAfterBalance = remainingLength - lengthBalance;
                    boolean shouldSplit = shouldSplitNote(ns, lengthAfterBalance, measure1920ths);
                    if (shouldSplit) {
                        // The part kept in this measure is a copy, broken by
                        // getNoteStopsFromNoteStopWith1920ths into pieces for the time signature.
                        // The original stop object carries the overflow onward and is slurred
                        // unless it is a rest.
                        NoteStop nsNewBalance = new NoteStop(ns);
                        nsNewBalance.setOverridenNumOf1920ths((short) lengthBalance);
                        List<NoteStop> noteStopAfterBreakup = NoteStop.getNoteStopsFromNoteStopWith1920ths(nsNewBalance, currentTimeSignature);
                        currentNoteStops.addAll(noteStopAfterBreakup);
                        shouldAddToNextMeasure = true;
                        remainingLength = (short) lengthAfterBalance;
                        ns.setOverridenNumOf1920ths(remainingLength);
                        ns.setSlurred(!ns.isRestStop());

                        // the new notes don't have lyrics
                        ns.resetLyrics();

                        // the new notes don't have chord
                        ns.setChord(null);
                    }
                }

                Measure measureNew;
                // Layer 1 stops go in the first list; any other layer value goes in the second,
                // leaving the first empty.
                if (layer == 1) {
                    measureNew = new Measure(currentTimeSignature, currentNoteStops);
                } else {
                    measureNew = new Measure(currentTimeSignature, null, currentNoteStops);
                }
                // Overwrites the time signature and every other property from the entry; the time
                // signature ends up with the same value the constructor set.
                measureNew.setMeasureProperties(currentMeasureProperties);
                measures.add(measureNew);

                for (NoteStop ns1 : currentNoteStops) {
                    ns1.setMeasure(measureNew);
                }

                measureIndex++;
                // Advances to the next properties entry. Once the list runs out, later measures
                // use a copy of the last entry's time, beaming, tone, clef and tempo. Their
                // repeats, ending, bar line and marker fall back to the MeasureProperties
                // defaults, so these are not carried onto the added measures.
                if (measureIndex < measureProperties.size()) {
                    currentMeasureProperties = measureProperties.get(measureIndex);
                    currentTimeSignature = currentMeasureProperties.getTimeSignature();
                    measure1920ths = currentTimeSignature.getNumOf1920ths();
                } else {
                    MeasureProperties newMP = new MeasureProperties();
                    newMP.setTimeSignature(currentMeasureProperties.getTimeSignature());
                    newMP.setBeamingTimeSignature(currentMeasureProperties.getBeamingTimeSignature());
                    newMP.setTone(currentMeasureProperties.getTone());
                    newMP.setClef(currentMeasureProperties.getClef());
                    newMP.setTempo(currentMeasureProperties.getTempo());
                    currentMeasureProperties = newMP; // we get the last measure properties
                }
                currentNoteStops = new ArrayList<>();

                // With splitting on, a stop that was not split still spreads over following
                // measures when it is longer than the new measure's total.
                if (splitNote && !shouldAddToNextMeasure) {
                    shouldAddToNextMeasure = remainingLength > measure1920ths;
                }
                if (shouldAddToNextMeasure) {
                    // Emits one full measure per whole measure length the stop still covers. Each
                    // holds a single copy of the stop overridden to that length, not broken into
                    // pieces. Example: 4800 remaining with 1920-long measures gives two full
                    // measures and leaves 960. If the properties list runs out inside this loop,
                    // the current entry is reused.
                    while (remainingLength > measure1920ths) {
                        NoteStop nsNew = new NoteStop(ns);
                        nsNew.setOverridenNumOf1920ths(measure1920ths);
                        List<NoteStop> newNoteStops = new ArrayList<>();
                        newNoteStops.add(nsNew);
                        if (layer == 1) {
                            measureNew = new Measure(currentTimeSignature, newNoteStops);
                        } else {
                            measureNew = new Measure(currentTimeSignature, null, newNoteStops);
                        }
                        nsNew.setMeasure(measureNew);
                        measureNew.setMeasureProperties(currentMeasureProperties);
                        measures.add(measureNew);

                        remainingLength -= measure1920ths;

                        measureIndex++;
                        if (measureIndex < measureProperties.size()) {
                            currentMeasureProperties = measureProperties.get(measureIndex);
                            currentTimeSignature = currentMeasureProperties.getTimeSignature();
                            measure1920ths = currentTimeSignature.getNumOf1920ths();
                        }
                    }
                    // A leftover of 20 or more 1920ths becomes the stop's length and is broken
                    // into pieces that open the new current measure. Anything shorter is dropped,
                    // and the measure starts empty.
                    if (remainingLength >= 20) {
                        ns.setOverridenNumOf1920ths(remainingLength);
                        List<NoteStop> lastBar = NoteStop.getNoteStopsFromNoteStopWith1920ths(ns, currentTimeSignature);
                        currentNoteStops.addAll(lastBar);
                    } else {
                        remainingLength = 0;
                    }
                } else {
                    currentNoteStops.add(ns);
                }
                // The next measure starts already holding the carried-over length.
                currentMeasureLength = remainingLength;
            } else {
                currentNoteStops.add(ns);
                currentMeasureLength = (short) newMeasureLength;
            }
        }
        // Flushes the last measure with the properties in effect at the end of the walk.
        if (currentNoteStops.size() > 0) {
            Measure measureNew;
            if (layer == 1) {
                measureNew = new Measure(currentTimeSignature, currentNoteStops);
            } else {
                measureNew = new Measure(currentTimeSignature, null, currentNoteStops);
            }
            for (NoteStop ns : currentNoteStops) {
                ns.setMeasure(measureNew);
            }
            measureNew.setMeasureProperties(currentMeasureProperties);
            measures.add(measureNew);
        }

        return measures;
    }

    /**
     * Accepts the split when the overflow, reduced modulo the measure total, is a length that
     * MusicTheoryHelper accepts as a standalone note. Example: an overflow of 2400 against a total
     * of 1920 tests 480.
     */
    private static boolean shouldSplitNote(NoteStop noteStop, int noteStop1920ths, int measure1920ths) {
        return MusicTheoryHelper.checkNumOf1920thsStandaloneNoteLength(noteStop1920ths % measure1920ths);
    }

    /**
     * Copies all eleven property fields; note stops, the first-of flags and the placeholder flag
     * are left as they are.
     */
    public void setMeasureProperties(MeasureProperties measureProperties) {
        this.timeSignature = measureProperties.getTimeSignature();
        this.beamingTimeSignature = measureProperties.getBeamingTimeSignature();
        this.tone = measureProperties.getTone();
        this.tempo = measureProperties.getTempo();
        this.clef = measureProperties.getClef();

        this.repeatBegin = measureProperties.isRepeatBegin();
        this.repeatEnd = measureProperties.isRepeatEnd();
        this.repeatDirection = measureProperties.getRepeatDirection();
        this.ending = measureProperties.getEnding();
        this.barLine = measureProperties.getBarLine();
        this.marker = measureProperties.getMarker();
    }

    /**
     * Writes one measure element: properties as attributes (enums via XmlPersistenceHelper, the
     * marker escaped, a null marker written as empty), then the time and beaming signatures, then
     * both layers as note-stops and note-stops-2. Both layer elements are written even when empty.
     * Locale.US keeps number formatting independent of the default locale. Both signatures must be
     * non-null here.
     */
    public String toXmlString() {
        StringBuilder result = new StringBuilder();

        String markerEscaped;
        if (this.marker == null) {
            markerEscaped = "";
        } else {
            markerEscaped = TextUtils.escapeString(this.marker);
        }

        result.append(String.format(Locale.US, "\t\t\t\t<measure clef=\"%s\" tone=\"%s\" tempo=\"%d\" marker=\"%s\" is-repeat-begin=\"%s\" is-repeat-end=\"%s\" repeat-direction=\"%s\" ending=\"%s\" bar-line=\"%s\">",
                XmlPersistenceHelper.clefToString(this.clef),
                XmlPersistenceHelper.toneToString(this.tone),
                this.tempo,
                markerEscaped,
                this.repeatBegin ? "true" : "false",
                this.repeatEnd ? "true" : "false",
                XmlPersistenceHelper.directionToString(this.repeatDirection),
                XmlPersistenceHelper.endingToString(this.ending),
                XmlPersistenceHelper.barLineToString(this.barLine)
                ));
        // The use-text-indicator attribute is written only when the flag is set and is omitted
        // otherwise.
        if (timeSignature.isUseTextIndicator()) {
            result.append(String.format(Locale.US, "\n\t<time-signature numerator=\"%d\" denominator=\"%d\" use-text-indicator=\"true\" />", this.timeSignature.getNumerator(), this.timeSignature.getDenominator()));
        } else {
            result.append(String.format(Locale.US, "\n\t<time-signature numerator=\"%d\" denominator=\"%d\" />", this.timeSignature.getNumerator(), this.timeSignature.getDenominator()));
        }
        result.append(
                String.format(Locale.US,"\n\t\t\t\t\t<beaming-time-signature numerator=\"%d\" denominator=\"%d\" />",
                        beamingTimeSignature.getNumerator(),
                        beamingTimeSignature.getDenominator()));

        // note stops layer 1
        result.append("\n\t\t\t\t\t<note-stops>");
        for (NoteStop ns : this.noteStops) {
            result.append("\n").append(ns.toXmlString());
        }
        result.append("\n\t\t\t\t\t</note-stops>");

        // note stops layer 2
        result.append("\n\t\t\t\t\t<note-stops-2>");
        for (NoteStop ns : this.noteStops2) {
            result.append("\n").append(ns.toXmlString());
        }
        result.append("\n\t\t\t\t\t</note-stops-2>");

        result.append("\n\t\t\t\t</measure>");

        return result.toString();
    }


    public TimeSignature getTimeSignature() {
        return timeSignature;
    }

    public void setTimeSignature(TimeSignature timeSignature) {
        this.timeSignature = timeSignature;
    }

    public TimeSignature getBeamingTimeSignature() {
        return beamingTimeSignature;
    }

    public void setBeamingTimeSignature(TimeSignature beamingTimeSignature) {
        this.beamingTimeSignature = beamingTimeSignature;
    }

    public short getTempo() {
        return this.tempo;
    }
    public void setTempo(short tempo) {
        this.tempo = tempo;
    }

    public Tone getTone() {
        return tone;
    }
    public void setTone(Tone tone) {
        this.tone = tone;
    }

    public Clef getClef() {
        return clef;
    }
    public void setClef(Clef clef) {
        this.clef = clef;
    }

    public boolean isRepeatBegin() {
        return repeatBegin;
    }

    public void setRepeatBegin(boolean repeatBegin) {
        this.repeatBegin = repeatBegin;
    }

    public boolean isRepeatEnd() {
        return repeatEnd;
    }

    public void setRepeatEnd(boolean repeatEnd) {
        this.repeatEnd = repeatEnd;
    }

    public RepeatDirection getRepeatDirection() {
        return repeatDirection;
    }

    public void setRepeatDirection(RepeatDirection repeatDirection) {
        this.repeatDirection = repeatDirection;
    }

    public Ending getEnding() {
        return ending;
    }

    public void setEnding(Ending ending) {
        this.ending = ending;
    }

    public BarLine getBarLine() {
        return barLine;
    }

    public void setBarLine(BarLine barLine) {
        this.barLine = barLine;
    }

    public String getMarker() {
        return marker;
    }

    public void setMarker(String marker) {
        this.marker = marker;
    }

    public boolean isFirstMeasureOfTrack() {
        return isFirstMeasureOfTrack;
    }

    public void setFirstMeasureOfTrack(boolean firstMeasureOfTrack) {
        isFirstMeasureOfTrack = firstMeasureOfTrack;
    }

    public boolean isFirstMeasureOfStaff() {
        return isFirstMeasureOfStaff;
    }

    public void setFirstMeasureOfStaff(boolean firstMeasureOfStaff) {
        isFirstMeasureOfStaff = firstMeasureOfStaff;
    }

    /**
     * Returns the live list, so changes to it change this measure.
     */
    public List<NoteStop> getNoteStops() {
        return noteStops;
    }

    /**
     * Stores the given list itself, not a copy.
     */
    public void setNoteStops(List<NoteStop> noteStops) {
        this.noteStops = noteStops;
    }

    public List<NoteStop> getNoteStops2() {
        return noteStops2;
    }

    public void setNoteStops2(List<NoteStop> noteStops2) {
        this.noteStops2 = noteStops2;
    }

    public boolean isPlaceHolder() {
        return isPlaceHolder;
    }

    public void setPlaceHolder(boolean placeHolder) {
        isPlaceHolder = placeHolder;
    }
}
