package layout;

import java.util.ArrayList;

/**
 * A beam drawn over the chords of one Bar: the x of each stem, where it starts (at the note
 * head) and ends (on the beam line y = slope * x + intercept).
 */
public class BeamLayout {
    public Bar bar;
    public ArrayList notes;
    public ArrayList xs;
    public ArrayList stemStarts;
    public ArrayList stemEnds;
    public float slope;
    public float intercept;
    public boolean stemUp;
}
