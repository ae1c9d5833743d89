package app.notation;

/**
 * The written value of a chord, longest first; each lasts half as long as the one before
 * (NotationUtil.durationTicks). NoteChord.toXml writes them by ordinal.
 */
public enum NoteType {
    WHOLE,
    HALF,
    QUARTER,
    EIGHTH,
    SIXTEENTH,
    T32TH,
    S64TH
}
