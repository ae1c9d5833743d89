package app.notation;

/**
 * The hairpin a chord starts; GRADUAL_CHANGE_NONE means none. Where one ends is in
 * NoteChord.gradualChangeEnd.
 */
public enum GradualChange {
    GRADUAL_CHANGE_NONE,
    CRESCENDO_START,
    DIMINUENDO_START
}
