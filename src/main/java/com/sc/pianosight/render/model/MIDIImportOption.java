package com.sc.pianosight.render.model;

public class MIDIImportOption {
    public float smallestDuration;
    /**
     * Starts at -1, not 0, so an unset value can be told apart from index 0.
     */
    public int splittingIndex = -1;
}
