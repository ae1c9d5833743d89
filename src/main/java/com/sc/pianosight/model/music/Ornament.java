/*
 * Names of the ornament kinds, with ORNAMENT_NONE meaning no ornament.
 */
package com.sc.pianosight.model.music;

public enum Ornament {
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
    CONNECTED_TREMOLO
}
