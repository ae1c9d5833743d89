/*
 * Per-track note fields; pendingNote starts at -1, others at defaults.
 */
package app.midi;

public final class TrackState {
    public byte pendingNote = -1;
    public boolean active;
    public int trackIndex;
    public byte noteValue;
    public byte octave;
}
