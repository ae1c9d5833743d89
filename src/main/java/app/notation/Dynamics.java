package app.notation;

/**
 * The dynamic mark of a chord; DYNAMICS_NONE means none. NoteChord.toXml writes them by ordinal.
 */
public enum Dynamics {
    DYNAMICS_NONE,
    PPP,
    PP,
    P,
    MP,
    MF,
    F,
    FF,
    FFF,
    SF
}
