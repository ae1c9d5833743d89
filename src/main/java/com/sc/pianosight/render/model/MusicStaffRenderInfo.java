/*
 * Wraps the list of measure render infos for one staff. Two flags record whether the last note
 * stop of the first or second layer is left with an open slur. Only their setters change the
 * flags, which default to false. Nothing here derives them from the measures.
 */
package com.sc.pianosight.render.model;

import java.util.List;

public class MusicStaffRenderInfo {
    private List<MeasureRenderInfo> measureRenderInfos;

    //Slurs
    private boolean lastNoteStopLayer1OpenSlurred;
    private boolean lastNoteStopLayer2OpenSlurred;

    public List<MeasureRenderInfo> getMeasureRenderInfos() {
        return measureRenderInfos;
    }

    public void setMeasureRenderInfos(List<MeasureRenderInfo> measureRenderInfos) {
        this.measureRenderInfos = measureRenderInfos;
    }

    public boolean isLastNoteStopLayer1OpenSlurred() {
        return lastNoteStopLayer1OpenSlurred;
    }

    public void setLastNoteStopLayer1OpenSlurred(boolean lastNoteStopLayer1OpenSlurred) {
        this.lastNoteStopLayer1OpenSlurred = lastNoteStopLayer1OpenSlurred;
    }

    public boolean isLastNoteStopLayer2OpenSlurred() {
        return lastNoteStopLayer2OpenSlurred;
    }

    public void setLastNoteStopLayer2OpenSlurred(boolean lastNoteStopLayer2OpenSlurred) {
        this.lastNoteStopLayer2OpenSlurred = lastNoteStopLayer2OpenSlurred;
    }
}
