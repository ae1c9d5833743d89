package app.commands;

import app.notation.NoteChord;

import java.util.ArrayList;

/**
 * Adds an empty lyric line at the end of every chord of notes that is not a rest.
 */
public final class AddLyricLineCommand extends EditCommand {
    public ArrayList notes;

    public AddLyricLineCommand(Object renderer) {
        super(renderer);
    }

    @Override
    public void apply() {
        for (Object note : notes) {
            NoteChord chord = (NoteChord) note;
            if (!chord.isRest()) {
                if (chord.lyrics == null) {
                    chord.lyrics = new ArrayList();
                }
                chord.lyrics.add("");
            }
        }
    }

    /**
     * Removes the last line, the one apply added.
     */
    @Override
    public void undo() {
        for (Object note : notes) {
            NoteChord chord = (NoteChord) note;
            if (!chord.isRest()) {
                chord.lyrics.remove(chord.lyrics.size() - 1);
            }
        }
    }
}
