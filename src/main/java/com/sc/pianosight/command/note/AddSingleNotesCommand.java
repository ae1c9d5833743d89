/*
 * Carries a list of single notes to add into one note stop; execute and undo pass this command to
 * SongRenderer, which performs and reverses the change using the getters, and redo repeats
 * execute.
 */
package com.sc.pianosight.command.note;

import com.sc.pianosight.command.Command;
import com.sc.pianosight.model.music.NoteStop;
import com.sc.pianosight.model.music.SingleNote;
import com.sc.pianosight.render.helper.SongRenderer;

import java.util.ArrayList;
import java.util.List;

public class AddSingleNotesCommand extends Command {
    private List<SingleNote> notes;
    private NoteStop noteStop;

    public AddSingleNotesCommand(SongRenderer renderer, List<SingleNote> notes, NoteStop noteStop) {
        super(renderer);
        // The notes are copied into a fresh list, so the caller can reuse or clear its own list
        // without changing what this command adds.
        this.notes = new ArrayList<>();
        this.notes.addAll(notes);
        this.noteStop = noteStop;
    }

    public void execute() {
        renderer.executeAddSingleNotesCommand(this);
    }

    public void undo() {
        renderer.undoAddSingleNotesCommand(this);
    }

    @Override
    public void redo() {
        execute();
    }

    public List<SingleNote> getNotes() {
        return notes;
    }

    public void setNotes(List<SingleNote> notes) {
        this.notes = notes;
    }

    public NoteStop getNoteStop() {
        return noteStop;
    }

    public void setNoteStop(NoteStop noteStop) {
        this.noteStop = noteStop;
    }
}
