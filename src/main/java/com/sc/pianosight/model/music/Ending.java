package com.sc.pianosight.model.music;

/**
 * The volta bracket over a measure; ENDING_NONE means none.
 */
public enum Ending {
    ENDING_NONE,
    ENDING_FIRST,
    ENDING_SECOND
}
