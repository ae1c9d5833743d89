package com.sc.pianosight.render.model;

public class MIDIImportOption {
    public float smallestDuration;
    /**
     * Starts at -1, not 0, so an unset value can be told apart from index 0.
     */
    public int splittingIndex = -1;
    /**
     * The MIDI channel whose staves alone are kept, or -1 for all; level (0 beginner, 1 basic,
     * 2 advanced) then picks the smallest duration.
     */
    public int melodyChannel = -1;
    public int level;
}
