package com.sc.pianosight.model.music;

/**
 * The dynamic mark of a note stop; DYNAMICS_NONE means none.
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
