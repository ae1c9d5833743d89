package app.notation;

import java.util.ArrayList;

/**
 * One step of a stream for a staff with two voices (Score.buildStream): beamedChords holds the
 * chord of the first voice and then that of the second, either of which may be null.
 */
public final class Beam extends NoteChord {
    public ArrayList beamedChords;
}
