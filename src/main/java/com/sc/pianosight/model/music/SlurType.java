/*
 * Slur states: no slur, start of a slur, end of a slur.
 */
package com.sc.pianosight.model.music;

public enum SlurType {
    SLUR_NONE,
    SLUR_START,
    SLUR_END
}
