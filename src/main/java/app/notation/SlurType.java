package app.notation;

/**
 * SLUR_NONE means the note carries no slur mark.
 */
public enum SlurType {
    SLUR_NONE,
    SLUR_START,
    SLUR_END,
    SLUR_BOTH;

}
