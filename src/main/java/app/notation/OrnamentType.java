/*
 * Enumerates ornament kinds, with ORNAMENT_NONE as the no-ornament value.
 */
package app.notation;

public enum OrnamentType {
    ORNAMENT_NONE,
    REGULAR_TURN,
    INVERTED_TURN,
    UPPER_MORDENT,
    LOWER_MORDENT,
    TRILL,
    ARPEGGIO,
    TREMOLO,
    PORTAMENTO,
    GLISSANDO,
    CONNECTED_TREMOLO;

}
