package layout;

import app.notation.NoteChord;

import java.util.ArrayList;

/**
 * The layout of one chord: its x in the column, the glyphs that draw it (clef changes,
 * accidentals, note heads, flags, dots, articulations), its finger marks and the layouts of its
 * grace notes. state 1 marks a chord drawn in the error colour, 2 one in the warning colour.
 */
public class BeamNote {
    public NoteChord noteStop;
    public float x;
    public ArrayList glyphs;
    public ArrayList marks;
    public ArrayList graceNotes;
    public int state;
}
