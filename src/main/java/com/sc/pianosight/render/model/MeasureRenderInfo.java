/*
 * Holds the layout state for drawing one measure: width, the x where signatures end, optional
 * clef/tone and time signature infos, and two note stop lists with matching slur flag lists. It
 * also holds beaming and tuplet groups for each list, plus repeat, ending, bar line, marker, tempo
 * and selection data. MeasureColumnRenderInfo creates these objects and fills them through the add
 * methods and setters. Apart from lazy list creation and getXCenterContent, it only stores values.
 */
package com.sc.pianosight.render.model;

import com.sc.pianosight.model.music.BarLine;
import com.sc.pianosight.model.music.Ending;
import com.sc.pianosight.model.music.Measure;
import com.sc.pianosight.model.music.RepeatDirection;

import java.util.ArrayList;
import java.util.List;

public class MeasureRenderInfo {
    private Measure measure;

    /**
     * Measured from the same origin as xSignatureEnd, which getXCenterContent needs.
     */
    private float width;
    private boolean selected;

    /**
     * Only its setter changes this flag. MeasureColumnRenderInfo never sets it, so it stays false
     * unless another caller does.
     */
    private boolean repeatedMeasure;

    //Associated structures
    private List<BeamingGroup> measureBeamingGroups;
    private List<BeamingGroup> measureBeamingGroups2;
    private List<TupletGroup> measureTupletGroups;
    private List<TupletGroup> measureTupletGroups2;

    private float xSignatureEnd;

    private TextRenderInfo clefAndToneRenderInfo;
    private TimeSignatureRenderInfo timeSignatureRenderInfo;

    /**
     * Starts empty, but setNoteStopRenderInfos can replace it with null, which is why the add
     * methods recreate it.
     */
    private List<NoteStopRenderInfo> noteStopRenderInfos = new ArrayList<NoteStopRenderInfo>();
    /**
     * Has no default list and stays null until setNoteSlurs supplies one. The same holds for
     * noteSlurs2.
     */
    private List<Boolean> noteSlurs;
    private List<NoteStopRenderInfo> noteStopRenderInfos2 = new ArrayList<NoteStopRenderInfo>();
    private List<Boolean> noteSlurs2;

    private String measureMarker;
    private boolean repeatBegin;
    private boolean repeatEnd;
    /**
     * These non-null defaults (no repeat direction, no ending, single bar line) hold until a
     * setter overrides them. The setters accept any value, null included.
     */
    private RepeatDirection repeatDirection = RepeatDirection.NONE;
    private float xRepeatBegin;

    private Ending ending = Ending.ENDING_NONE;

    private boolean showTempo;

    private BarLine barLine = BarLine.BARLINE_SINGLE;

    /**
     * Appends to the first list, creating it first if a setter left it null. The order of calls
     * becomes the order in the list.
     */
    public void addNoteStopRenderInfo(NoteStopRenderInfo nsri) {
        if(noteStopRenderInfos == null) {
            noteStopRenderInfos = new ArrayList<NoteStopRenderInfo>();
        }
        noteStopRenderInfos.add(nsri);
    }

    /**
     * Works like addNoteStopRenderInfo, but for the second list.
     */
    public void addNoteStopRenderInfo2(NoteStopRenderInfo nsri) {
        if(noteStopRenderInfos2 == null) {
            noteStopRenderInfos2 = new ArrayList<NoteStopRenderInfo>();
        }
        noteStopRenderInfos2.add(nsri);
    }

    /**
     * The midpoint of the area between the end of the signature and the measure's right edge. For
     * example, width 200 and xSignatureEnd 40 give 40 + 160/2 = 120. With xSignatureEnd 0, it is
     * width/2.
     */
    public float getXCenterContent() {
        return xSignatureEnd + (width - xSignatureEnd)/2;
    }

    //getters and setters
    public Measure getMeasure() {
        return measure;
    }

    public void setMeasure(Measure measure) {
        this.measure = measure;
    }

    public List<BeamingGroup> getMeasureBeamingGroups() {
        return measureBeamingGroups;
    }

    public void setMeasureBeamingGroups(List<BeamingGroup> measureBeamingGroups) {
        this.measureBeamingGroups = measureBeamingGroups;
    }

    public List<BeamingGroup> getMeasureBeamingGroups2() {
        return measureBeamingGroups2;
    }

    public void setMeasureBeamingGroups2(List<BeamingGroup> measureBeamingGroups2) {
        this.measureBeamingGroups2 = measureBeamingGroups2;
    }

    public List<TupletGroup> getMeasureTupletGroups() {
        return measureTupletGroups;
    }

    public void setMeasureTupletGroups(List<TupletGroup> measureTupletGroups) {
        this.measureTupletGroups = measureTupletGroups;
    }

    public List<TupletGroup> getMeasureTupletGroups2() {
        return measureTupletGroups2;
    }

    public void setMeasureTupletGroups2(List<TupletGroup> measureTupletGroups2) {
        this.measureTupletGroups2 = measureTupletGroups2;
    }

    /**
     * getxSignatureEnd and getXSignatureEnd read the same field, and either setter spelling writes
     * it.
     */
    public float getxSignatureEnd() {
        return xSignatureEnd;
    }

    public void setxSignatureEnd(float xSignatureEnd) {
        this.xSignatureEnd = xSignatureEnd;
    }

    public String getMeasureMarker() {
        return measureMarker;
    }

    /**
     * Stored as given. MeasureColumnRenderInfo calls this only for non-empty markers, so null
     * there means no marker.
     */
    public void setMeasureMarker(String marker) {
        this.measureMarker = marker;
    }

    public TextRenderInfo getClefAndToneRenderInfo() {
        return clefAndToneRenderInfo;
    }

    public void setClefAndToneRenderInfo(TextRenderInfo clefAndToneRenderInfo) {
        this.clefAndToneRenderInfo = clefAndToneRenderInfo;
    }

    public TimeSignatureRenderInfo getTimeSignatureRenderInfo() {
        return timeSignatureRenderInfo;
    }

    public void setTimeSignatureRenderInfo(TimeSignatureRenderInfo timeSignatureRenderInfo) {
        this.timeSignatureRenderInfo = timeSignatureRenderInfo;
    }

    public List<NoteStopRenderInfo> getNoteStopRenderInfos() {
        return noteStopRenderInfos;
    }

    public void setNoteStopRenderInfos(List<NoteStopRenderInfo> noteStopRenderInfos) {
        this.noteStopRenderInfos = noteStopRenderInfos;
    }

    public List<NoteStopRenderInfo> getNoteStopRenderInfos2() {
        return noteStopRenderInfos2;
    }

    public void setNoteStopRenderInfos2(List<NoteStopRenderInfo> noteStopRenderInfos2) {
        this.noteStopRenderInfos2 = noteStopRenderInfos2;
    }

    public List<Boolean> getNoteSlurs() {
        return noteSlurs;
    }

    public void setNoteSlurs(List<Boolean> noteSlurs) {
        this.noteSlurs = noteSlurs;
    }

    public List<Boolean> getNoteSlurs2() {
        return noteSlurs2;
    }

    public void setNoteSlurs2(List<Boolean> noteSlurs2) {
        this.noteSlurs2 = noteSlurs2;
    }

    public float getXSignatureEnd() {
        return xSignatureEnd;
    }

    public void setXSignatureEnd(float xSignatureEnd) {
        this.xSignatureEnd = xSignatureEnd;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public boolean isRepeatedMeasure() {
        return repeatedMeasure;
    }

    public void setRepeatedMeasure(boolean repeatedMeasure) {
        this.repeatedMeasure = repeatedMeasure;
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

    public float getxRepeatBegin() {
        return xRepeatBegin;
    }

    public void setxRepeatBegin(float xRepeatBegin) {
        this.xRepeatBegin = xRepeatBegin;
    }

    public boolean isShowTempo() {
        return showTempo;
    }

    public void setShowTempo(boolean showTempo) {
        this.showTempo = showTempo;
    }

    /**
     * Selection state is independent of the layout data and defaults to false.
     */
    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
