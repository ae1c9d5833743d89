package com.sc.pianosight.render.model;

import java.util.List;

/**
 * The layouts of a two-layer step: the layer-1 note stop's first, then the layer-2 one's.
 */
public class TwoLayerNoteStopRenderInfo extends NoteStopRenderInfo {
    private List<NoteStopRenderInfo> noteStopRenderInfos;

    public List<NoteStopRenderInfo> getNoteStopRenderInfos() {
        return noteStopRenderInfos;
    }

    public void setNoteStopRenderInfos(List<NoteStopRenderInfo> noteStopRenderInfos) {
        this.noteStopRenderInfos = noteStopRenderInfos;
    }
}
