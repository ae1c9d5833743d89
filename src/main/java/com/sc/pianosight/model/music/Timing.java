package com.sc.pianosight.model.music;

import java.io.Serializable;

/**
 * The timing (length) of a note stop.
 */
public enum Timing implements Serializable {
    /**
     * Listed longest first; each value lasts half as long as the one before.
     */
    WHOLE,
    HALF,
    QUARTER,
    EIGHTH,
    SIXTEENTH,
    T32TH,
    S64TH
}
