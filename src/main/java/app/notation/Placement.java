package app.notation;

import java.io.Serializable;

public final class Placement implements Serializable {
    public float noteSpace;
    public float lyricFontSize;
    public float staffSize;
    public float chordFontSize;
    public float staffHeight;
    public float quarterNoteSpace;
    public RhythmValue beamingTimeSignature;

    /**
     * Copies every field. The beamingTimeSignature reference is shared, not cloned.
     */
    public Placement(Placement other) {
        this.lyricFontSize = other.lyricFontSize;
        this.chordFontSize = other.chordFontSize;
        this.noteSpace = other.noteSpace;
        this.quarterNoteSpace = other.quarterNoteSpace;
        this.staffHeight = other.staffHeight;
        this.staffSize = other.staffSize;
        this.beamingTimeSignature = other.beamingTimeSignature;
    }

    /**
     * Leaves all sizes at zero and beamingTimeSignature null.
     */
    public Placement() {
    }
}
