package com.sc.pianosight.model.music;

/**
 * OCTAVE_SIGN_NONE means no octave shift applies.
 */
public enum OctaveSign {
    OCTAVE_SIGN_NONE,
    O8VA, // octave sign: shift for 8 level up
    O8VB, // octave sign: shift for 8 level down
}
