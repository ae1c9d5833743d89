/*
 * A BaseNote subtype that carries one extra short volume value.
 */
package app.midi;

public final class MidiScore extends BaseNote {
    public short volume;
}
