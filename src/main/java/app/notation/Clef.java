package app.notation;

/**
 * The clef of a staff, a bar or a chord: G (treble), F (bass), C (alto) and NEUTRAL (drums). The
 * song file and NotationUtil.clefs use this order.
 */
public enum Clef {
    G,
    F,
    C,
    NEUTRAL
}
