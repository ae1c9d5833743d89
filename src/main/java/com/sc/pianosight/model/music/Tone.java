package com.sc.pianosight.model.music;

/**
 * Possible key (tone) attributes.
 * Notice the number in each option represents the number of accidentals in each.
 */
public enum Tone {
    // @formatter:off
    ONE_SHARP,
    TWO_SHARPS,
    THREE_SHARPS,
    FOUR_SHARPS,
    FIVE_SHARPS,
    SIX_SHARPS,
    SEVEN_SHARPS,
    /**
     * Sits between the sharps and the flats, so its ordinal is 7, not 0.
     */
    NO_ACCIDENTALS,
    ONE_FLAT,
    TWO_FLATS,
    THREE_FLATS,
    FOUR_FLATS,
    FIVE_FLATS,
    SIX_FLATS,
    SEVEN_FLATS
    // @formatter:on
}
