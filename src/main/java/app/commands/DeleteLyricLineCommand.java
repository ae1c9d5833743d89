package app.commands;

import app.notation.NoteChord;

import java.util.ArrayList;

/**
 * Removes lyric line lineIndex from every chord of notes that is not a rest. removedLyrics holds
 * the removed words, one per entry of notes (null for a rest), for undo.
 */
public final class DeleteLyricLineCommand extends EditCommand {
    public ArrayList notes;
    public int lineIndex;
    public ArrayList removedLyrics;

    public DeleteLyricLineCommand(Object renderer) {
        super(renderer);
    }

    @Override
    public void apply() {
        for (Object note : notes) {
            NoteChord chord = (NoteChord) note;
            if (!chord.isRest()) {
                chord.lyrics.remove(lineIndex);
            }
        }
    }

    @Override
    public void undo() {
        for (int i = 0; i < notes.size(); i++) {
            NoteChord chord = (NoteChord) notes.get(i);
            if (!chord.isRest()) {
                chord.lyrics.add(lineIndex, removedLyrics.get(i));
            }
        }
    }
}
