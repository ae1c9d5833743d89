package app.notation;

/**
 * The key of a song, staff or bar by its count of sharps or flats. NO_ACCIDENTALS sits between the
 * sharps and the flats (ordinal 7), the order ScoreImporter.keySignatureToText writes.
 */
public enum KeySignature {
    ONE_SHARP,
    TWO_SHARPS,
    THREE_SHARPS,
    FOUR_SHARPS,
    FIVE_SHARPS,
    SIX_SHARPS,
    SEVEN_SHARPS,
    NO_ACCIDENTALS,
    ONE_FLAT,
    TWO_FLATS,
    THREE_FLATS,
    FOUR_FLATS,
    FIVE_FLATS,
    SIX_FLATS,
    SEVEN_FLATS
}
