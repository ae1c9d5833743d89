package com.sc.pianosight.model.music;

/**
 * The dots after a note stop; DOT_NONE means none.
 */
public enum DotType {
    DOT_NONE,
    DOT_SINGLE,
    DOT_DOUBLE
}
