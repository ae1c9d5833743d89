package staffedit;

import app.notation.Staff;
import edit.TransposeResult;

/**
 * Transposes a MIDI staff by semitones: they are added to the staff's transposing semitones
 * (Staff.transposingSemitone), which playback adds to every note.
 */
public final class PlainTransposition extends TransposeResult {
    public Staff staff;
    public int semitones;

    @Override
    public void rebuild() {
        staff.transposingSemitone += semitones;
    }
}
