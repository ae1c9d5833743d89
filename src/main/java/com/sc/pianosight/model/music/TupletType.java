package com.sc.pianosight.model.music;

/**
 * Represents the type of tuplet.
 */
public enum TupletType {
    /**
     * Marks a note stop that is not part of any tuplet.
     */
    TUPLET_NONE,
    TRIPLET,
    DUPLET,
    QUADRUPLET,
    QUINTUPLET,
    SEXTUPLET,
}
