/*
 * Collects layout data for a column of measures and turns it into one MeasureRenderInfo per
 * measure. Setters fill lists indexed by measure (measures, two sets of beaming and tuplet groups,
 * clef/tone and time signature infos). They also fill a grid of note stop infos, indexed first by
 * note stop column and then by measure. Width, the x offsets and showTempo apply to every measure
 * alike. getMeasureRenderInfoColumn must run only after these are set, because it null-checks only
 * the clef/tone and time signature lists.
 */
package com.sc.pianosight.render.model;

import com.sc.pianosight.model.music.Measure;

import java.util.ArrayList;
import java.util.List;

public class MeasureColumnRenderInfo {
    /**
     * Measures of the column. Every other per-measure list here is read at the same measure index.
     */
    private List<Measure> measureColumn;

    /**
     * Beaming groups per measure. The lists suffixed 2 feed the second set of lists on
     * MeasureRenderInfo, the same set that receives the second entry of a two-layer note stop.
     */
    private List<List<BeamingGroup>> measureBeamingGroupsColumn;
    private List<List<BeamingGroup>> measureBeamingGroupsColumn2;
    private List<List<TupletGroup>> measureTupletGroupsColumn;
    private List<List<TupletGroup>> measureTupletGroupsColumn2;

    /**
     * The x where the signature area ends. It is copied unchanged to every measure that is built.
     */
    private float xSignatureEnd;

    private List<TextRenderInfo> clefAndToneRenderInfos;
    private List<TimeSignatureRenderInfo> timeSignatureRenderInfos;

    /**
     * The outer index is the note stop column and the inner index is the measure. A null cell
     * means that measure has nothing in that column.
     */
    private List<List<NoteStopRenderInfo>> noteStopColumnRenderInfos;
    private List<Float> noteStopColumnRenderPositions;

    /**
     * Like xSignatureEnd, width and showTempo, this single value is copied to each measure.
     */
    private float xRepeatBegin;

    private float width;
    private boolean showTempo;

    public List<Measure> getMeasureColumn() {
        return measureColumn;
    }

    public void setMeasureColumn(List<Measure> measureColumn) {
        this.measureColumn = measureColumn;
    }

    public List<List<BeamingGroup>> getMeasureBeamingGroupsColumn() {
        return measureBeamingGroupsColumn;
    }

    public void setMeasureBeamingGroupsColumn(List<List<BeamingGroup>> measureBeamingGroupsColumn) {
        this.measureBeamingGroupsColumn = measureBeamingGroupsColumn;
    }

    public List<List<BeamingGroup>> getMeasureBeamingGroupsColumn2() {
        return measureBeamingGroupsColumn2;
    }

    public void setMeasureBeamingGroupsColumn2(List<List<BeamingGroup>> measureBeamingGroupsColumn2) {
        this.measureBeamingGroupsColumn2 = measureBeamingGroupsColumn2;
    }

    public List<List<TupletGroup>> getMeasureTupletGroupsColumn() {
        return measureTupletGroupsColumn;
    }

    public void setMeasureTupletGroupsColumn(List<List<TupletGroup>> measureTupletGroupsColumn) {
        this.measureTupletGroupsColumn = measureTupletGroupsColumn;
    }

    public List<List<TupletGroup>> getMeasureTupletGroupsColumn2() {
        return measureTupletGroupsColumn2;
    }

    public void setMeasureTupletGroupsColumn2(List<List<TupletGroup>> measureTupletGroupsColumn2) {
        this.measureTupletGroupsColumn2 = measureTupletGroupsColumn2;
    }

    public float getxSignatureEnd() {
        return xSignatureEnd;
    }

    public void setxSignatureEnd(float xSignatureEnd) {
        this.xSignatureEnd = xSignatureEnd;
    }

    public List<TextRenderInfo> getClefAndToneRenderInfos() {
        return clefAndToneRenderInfos;
    }

    public void setClefAndToneRenderInfos(List<TextRenderInfo> clefAndToneRenderInfos) {
        this.clefAndToneRenderInfos = clefAndToneRenderInfos;
    }

    public List<TimeSignatureRenderInfo> getTimeSignatureRenderInfos() {
        return timeSignatureRenderInfos;
    }

    public void setTimeSignatureRenderInfos(List<TimeSignatureRenderInfo> timeSignatureRenderInfos) {
        this.timeSignatureRenderInfos = timeSignatureRenderInfos;
    }

    public List<List<NoteStopRenderInfo>> getNoteStopColumnRenderInfos() {
        return noteStopColumnRenderInfos;
    }

    public void setNoteStopColumnRenderInfos(List<List<NoteStopRenderInfo>> noteStopColumnRenderInfos) {
        this.noteStopColumnRenderInfos = noteStopColumnRenderInfos;
    }

    /**
     * Builds the per-measure render infos in two passes. The first walks the note stop grid column
     * by column. It creates a measure's info the first time its index appears and appends that
     * measure's entry from each column, so each measure's list ends up in column order. The second
     * pass attaches the measure itself, its groups and its repeat, ending, bar line and marker
     * data. Each call builds new objects, so infos from an earlier call are not updated.
     */
    public List<MeasureRenderInfo> getMeasureRenderInfoColumn() {
        List<MeasureRenderInfo> measureRenderInfoColumn = new ArrayList<>();
        //Process notes
        for (int columnIndex = 0; columnIndex < noteStopColumnRenderInfos.size(); columnIndex++) {
            List<NoteStopRenderInfo> noteStops = noteStopColumnRenderInfos.get(columnIndex);
            for (int measureIndex = 0; measureIndex < noteStops.size(); measureIndex++) {
                //Process each measure
                if (measureIndex >= measureRenderInfoColumn.size()) {
                    //Measure not added yet
                    MeasureRenderInfo mri = new MeasureRenderInfo();
                    mri.setWidth(width);
                    // Clef and tone text is attached only when the list has an entry for this
                    // measure with non-empty text. Otherwise the measure's clef/tone info stays
                    // null.
                    if (clefAndToneRenderInfos != null && clefAndToneRenderInfos.size() > measureIndex) {
                        TextRenderInfo clefAndToneRenderInfo = clefAndToneRenderInfos.get(measureIndex);
                        if (clefAndToneRenderInfo.getText() != null && clefAndToneRenderInfo.getText().length() > 0) {
                            mri.setClefAndToneRenderInfo(clefAndToneRenderInfo);
                        }
                    }
                    // A missing or null entry leaves the measure without a time signature info.
                    if (timeSignatureRenderInfos != null && timeSignatureRenderInfos.size() > measureIndex
                            && timeSignatureRenderInfos.get(measureIndex) != null) {
                        TimeSignatureRenderInfo tsri = timeSignatureRenderInfos.get(measureIndex);
                        mri.setTimeSignatureRenderInfo(tsri);
                    }
                    measureRenderInfoColumn.add(measureIndex, mri);
                }
                MeasureRenderInfo measureRenderInfo = measureRenderInfoColumn.get(measureIndex);
                // A null cell skips this column for the measure, so that measure's note stop list
                // can be shorter than the number of columns.
                if (noteStops.get(measureIndex) != null) {
                    // A two-layer entry is split: its first inner info goes to the first list and
                    // its second to the second list. It must hold at least two inner infos, or
                    // get(1) throws.
                    if (noteStops.get(measureIndex) instanceof TwoLayerNoteStopRenderInfo) {
                        TwoLayerNoteStopRenderInfo tlns = (TwoLayerNoteStopRenderInfo) noteStops.get(measureIndex);
                        List<NoteStopRenderInfo> noteStopRenderInfos2Layers = tlns.getNoteStopRenderInfos();
                        measureRenderInfo.addNoteStopRenderInfo(noteStopRenderInfos2Layers.get(0));
                        measureRenderInfo.addNoteStopRenderInfo2(noteStopRenderInfos2Layers.get(1));
                    } else {
                        measureRenderInfo.addNoteStopRenderInfo(noteStops.get(measureIndex));
                    }
                }
            }
        }
        //Process beaming groups, tuples and other measure associated properties
        for (int measureIndex = 0; measureIndex < measureColumn.size(); measureIndex++) {
            Measure m = measureColumn.get(measureIndex);
            MeasureRenderInfo mri = measureRenderInfoColumn.get(measureIndex);
            //Associated data
            mri.setMeasure(m);
            mri.setMeasureBeamingGroups(measureBeamingGroupsColumn.get(measureIndex));
            // Each of the four group lists needs an entry at every measure index. A null entry is
            // stored as null.
            mri.setMeasureTupletGroups(measureTupletGroupsColumn.get(measureIndex));
            mri.setMeasureBeamingGroups2(measureBeamingGroupsColumn2.get(measureIndex));
            mri.setMeasureTupletGroups2(measureTupletGroupsColumn2.get(measureIndex));

            //Others
            mri.setRepeatBegin(m.isRepeatBegin());
            mri.setRepeatEnd(m.isRepeatEnd());
            mri.setRepeatDirection(m.getRepeatDirection());
            mri.setEnding(m.getEnding());
            mri.setBarLine(m.getBarLine());
            // Every measure in the column receives the same xSignatureEnd, xRepeatBegin and
            // showTempo.
            mri.setXSignatureEnd(xSignatureEnd);
            mri.setxRepeatBegin(xRepeatBegin);
            mri.setShowTempo(showTempo);

            // A null or empty marker leaves the measure's marker null.
            if (m.getMarker() != null && m.getMarker().length() > 0) {
                mri.setMeasureMarker(m.getMarker());
            }
        }
        return measureRenderInfoColumn;
    }

    /**
     * Reads and writes the same field as getxSignatureEnd/setxSignatureEnd, so the two spellings
     * are interchangeable.
     */
    public float getXSignatureEnd() {
        return xSignatureEnd;
    }

    public void setXSignatureEnd(float xSignatureEnd) {
        this.xSignatureEnd = xSignatureEnd;
    }

    public float getxRepeatBegin() {
        return xRepeatBegin;
    }

    public void setxRepeatBegin(float xRepeatBegin) {
        this.xRepeatBegin = xRepeatBegin;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public boolean isShowTempo() {
        return showTempo;
    }

    public void setShowTempo(boolean showTempo) {
        this.showTempo = showTempo;
    }

    public List<Float> getNoteStopColumnRenderPositions() {
        return noteStopColumnRenderPositions;
    }

    public void setNoteStopColumnRenderPositions(List<Float> noteStopColumnRenderPositions) {
        this.noteStopColumnRenderPositions = noteStopColumnRenderPositions;
    }
}
