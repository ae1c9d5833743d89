/*
 * Names of repeat navigation marks, with NONE meaning no mark.
 */
package com.sc.pianosight.model.music;

public enum RepeatDirection {
    NONE,
    SEGNO, // 𝄋
    CODA, // 𝄌
    TO_CODA,
    FINE,
    DA_CAPO,
    DA_SEGNO,
    DC_AL_FINE,
    DS_AL_FINE,
    DC_AL_CODA,
    DS_AL_CODA
}
