package app.notation;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One bar of a staff: the chords of the first voice (notes) and of the second (graceNotes), with
 * its clef, key and time signatures. Several fields are int-coded, 1 meaning none: jump is the
 * jump mark (2 segno, 3 coda, 4 to coda, 5 fine, 6 da capo, 7 da segno, 8 DC al fine, 9 DS al fine,
 * 10 DC al coda, 11 DS al coda), ending (2 first, 3 second) and barline
 * (2 double, 3 final). text holds the marker.
 * clefChangesNext marks the last bar before a clef change.
 */
public final class Measure implements Serializable {
    public ArrayList<NoteChord> notes = new ArrayList<>();
    public ArrayList<NoteChord> graceNotes = new ArrayList<>();
    public Clef clef = Clef.G;
    public KeySignature keySignature = KeySignature.NO_ACCIDENTALS;
    public RhythmValue timeSignature;
    public RhythmValue beamingTimeSignature;
    public short tempo;
    public int jump = 1;
    public int ending = 1;
    public int barline = 1;
    public boolean repeatStart;
    public boolean repeatEnd;
    public String text;
    public boolean clefChangesNext;
    // A bar that slurs do not cross: UIMusicStaff draws a slur ending after it as a lead-in.
    public boolean breaksSlurs;

    public Measure() {
    }

    /**
     * The chords are copied and belong to the copy; the signatures are shared.
     */
    public Measure(Measure other) {
        for (NoteChord chord : other.notes) {
            NoteChord copy = new NoteChord(chord);
            copy.measure = this;
            notes.add(copy);
        }
        for (NoteChord chord : other.graceNotes) {
            NoteChord copy = new NoteChord(chord);
            copy.measure = this;
            graceNotes.add(copy);
        }
        clef = other.clef;
        keySignature = other.keySignature;
        timeSignature = other.timeSignature;
        beamingTimeSignature = other.beamingTimeSignature;
        tempo = other.tempo;
        jump = other.jump;
        ending = other.ending;
        barline = other.barline;
        repeatStart = other.repeatStart;
        repeatEnd = other.repeatEnd;
        text = other.text;
        clefChangesNext = other.clefChangesNext;
        breaksSlurs = other.breaksSlurs;
    }

    /**
     * The metronome beat of the bar, as Score.simplifyTimeSignature gives it.
     */
    public RhythmValue getDefaultDuration() {
        return Score.simplifyTimeSignature(timeSignature);
    }
}
