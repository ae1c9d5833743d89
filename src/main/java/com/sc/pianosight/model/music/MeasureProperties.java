/*
 * MeasureProperties carries a measure's settings without any note stops: time and beaming
 * signatures, tone, tempo, clef, repeat flags and direction, ending, bar line and marker.
 * Measure.setMeasureProperties reads every field into a measure.
 * Measure.calculateMeasureFromNoteStops takes a list of these as the template for successive
 * measures, indexed in measure order.
 */
package com.sc.pianosight.model.music;

public class MeasureProperties {
    private TimeSignature timeSignature;
    private TimeSignature beamingTimeSignature;
    private Tone tone;
    private short tempo;
    private Clef clef;
    private boolean repeatBegin = false;
    private boolean repeatEnd = false;
    private RepeatDirection repeatDirection = RepeatDirection.NONE;
    private Ending ending = Ending.ENDING_NONE;
    private BarLine barLine = BarLine.BARLINE_SINGLE; //Measure end bar type
    /**
     * Starts empty rather than null, so a measure that takes these properties has a non-null
     * marker.
     */
    private String marker = "";

    /**
     * Time and beaming signatures, tone and clef start null and tempo starts at 0, so at least the
     * time signature must be set before calculateMeasureFromNoteStops reads it. The other
     * assignments repeat the field initializers.
     */
    public MeasureProperties() {
        this.repeatBegin = false;
        this.repeatEnd = false;
        this.repeatDirection = RepeatDirection.NONE;
        this.ending = Ending.ENDING_NONE;
        this.barLine = BarLine.BARLINE_SINGLE;
        this.marker = "";
    }

    /**
     * Takes a measure's property objects as they are, so a measure later given these properties
     * shares the same TimeSignature and other objects. Note stops and the first-of and placeholder
     * flags are not captured.
     */
    public MeasureProperties(Measure copy) {
        this.timeSignature = copy.getTimeSignature();
        this.beamingTimeSignature = copy.getBeamingTimeSignature();
        this.tempo = copy.getTempo();
        this.tone = copy.getTone();
        this.clef = copy.getClef();

        this.repeatBegin = copy.isRepeatBegin();
        this.repeatEnd = copy.isRepeatEnd();
        this.repeatDirection = copy.getRepeatDirection();
        this.ending = copy.getEnding();
        this.barLine = copy.getBarLine();
        this.marker = copy.getMarker();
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
}
