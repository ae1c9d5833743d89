/*
 * Lists octave-sign states: none, plus the 8va and 8vb marks.
 */
package app.notation;

public enum OctaveSign {
    OCTAVE_SIGN_NONE,
    O8VA,
    O8VB;

}
