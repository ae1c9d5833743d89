package app.commands;

import app.notation.NoteChord;

import java.util.ArrayList;

/**
 * Removes lyric line lineIndex from every chord of notes that is not a rest and has that line.
 * removedLyrics holds the removed words, one per entry of notes (null for a rest or a chord without
 * the line), for undo.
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
            if (!chord.isRest() && chord.lyrics != null && chord.lyrics.size() > lineIndex) {
                chord.lyrics.remove(lineIndex);
            }
        }
    }

    @Override
    public void undo() {
        for (int i = 0; i < notes.size(); i++) {
            NoteChord chord = (NoteChord) notes.get(i);
            if (!chord.isRest() && removedLyrics.get(i) != null) {
                chord.lyrics.add(lineIndex, removedLyrics.get(i));
            }
        }
    }
}
