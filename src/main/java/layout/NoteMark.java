package layout;

import app.notation.Note;

/**
 * A finger number at x for one note; high and low mark the highest and the lowest note of the
 * chord.
 */
public class NoteMark {
    public float x;
    public Note note;
    public boolean high;
    public boolean low;
}
