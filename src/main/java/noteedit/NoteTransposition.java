package noteedit;

import app.notation.Note;
import com.sc.pianosight.model.music.Accidental;
import edit.TransposeResult;

/**
 * Moves one note to a new pitch and accidental. oldAccidental, the accidental it had before, is
 * not needed, as a transposition is not taken back.
 */
public final class NoteTransposition extends TransposeResult {
    public final Note note;
    public final int pitch;
    public final Accidental accidental;

    public NoteTransposition(Note note, Accidental oldAccidental, int pitch, Accidental accidental) {
        this.note = note;
        this.pitch = pitch;
        this.accidental = accidental;
    }

    @Override
    public void rebuild() {
        note.pitch = (byte) pitch;
        note.accidental = accidental;
    }
}
