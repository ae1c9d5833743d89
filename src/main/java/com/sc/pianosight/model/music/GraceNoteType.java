package com.sc.pianosight.model.music;

/**
 * The kind of a grace note stop: acciaccatura or appoggiatura; GRACE_NOTE_NONE for a plain stop.
 */
public enum GraceNoteType {
    GRACE_NOTE_NONE,
    GRACE_NOTE_ACCI,
    GRACE_NOTE_APPO
}
