package com.sc.pianosight.model.music;

/**
 * The clef of a track, a measure or a note stop. The song file writes it as G, F, C or NEUTRAL.
 */
public enum Clef {
    G,
    F,
    C,
    NEUTRAL
}
