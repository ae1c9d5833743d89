package com.sc.pianosight.command.note;

import com.sc.pianosight.command.Command;
import com.sc.pianosight.model.music.Accidental;
import com.sc.pianosight.model.music.SingleNote;

/**
 * Moves one note to a new index and accidental; undo puts back its index and the accidental it
 * had before the transposition.
 */
public class NoteTransposeCommand extends Command {
    SingleNote note;
    byte originalIndex;
    Accidental originalAccidental;
    byte modifiedIndex;
    Accidental modifiedAccidental;

    public NoteTransposeCommand(SingleNote _note, Accidental _originalAccidental, byte _index, Accidental _accidental) {
        this.note = _note;
        this.originalIndex = _note.getIndex();
        this.originalAccidental = _originalAccidental;
        this.modifiedIndex = _index;
        this.modifiedAccidental = _accidental;
    }

    public void execute() {
        note.setIndex(modifiedIndex);
        note.setAccidental(modifiedAccidental);
    }

    public void undo() {
        note.setIndex(originalIndex);
        note.setAccidental(originalAccidental);
    }

    public void redo() {
        execute();
    }
}
