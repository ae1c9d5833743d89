package com.sc.pianosight.model.music;

import java.util.ArrayList;
import java.util.List;

/**
 * A NoteStop that holds its own list of note stops.
 */
public class TwoLayerNoteStop extends NoteStop {
    /**
     * Starts empty. setNoteStops keeps the given list itself, so later changes to that list show
     * here.
     */
    private List<NoteStop> noteStops = new ArrayList<>();

    public List<NoteStop> getNoteStops() {
        return noteStops;
    }

    public void setNoteStops(List<NoteStop> noteStops) {
        this.noteStops = noteStops;
    }
}
