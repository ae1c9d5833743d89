package noteedit;

import app.notation.Note;
import com.sc.pianosight.model.music.Accidental;
import edit.TransposeResult;

/**
 * Moves one note to a new pitch and accidental. oldAccidental is the accidental it had before.
 */
public final class NoteTransposition extends TransposeResult {
    public final Note note;
    public final Accidental oldAccidental;
    public final int pitch;
    public final Accidental accidental;

    public NoteTransposition(Note note, Accidental oldAccidental, int pitch, Accidental accidental) {
        this.note = note;
        this.oldAccidental = oldAccidental;
        this.pitch = pitch;
        this.accidental = accidental;
    }

    @Override
    public void rebuild() {
        note.pitch = (byte) pitch;
        note.accidental = accidental;
    }
}
