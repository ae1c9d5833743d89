/*
 * Records deleting a grace note stop from the note stop it belongs to; execute and undo hand this
 * object to SongRenderer, which does the work using the getters, and redo reruns execute.
 */
package com.sc.pianosight.command.note;

import com.sc.pianosight.command.Command;
import com.sc.pianosight.model.music.NoteStop;
import com.sc.pianosight.render.helper.SongRenderer;

public class DeleteGraceNoteStopCommand extends Command {

    private NoteStop graceNoteStop;
    private NoteStop noteStop;
    private int originalGraceNoteStopPosition;

    public DeleteGraceNoteStopCommand(SongRenderer _renderer, NoteStop _graceNoteStop, NoteStop _noteStop) {
        super();
        renderer = _renderer;
        graceNoteStop = _graceNoteStop;
        noteStop = _noteStop;
        // The position is taken at construction, before execute can remove anything, so it
        // reflects the graced-notes list as it was; indexOf yields -1 if the grace note stop is
        // not in that list.
        originalGraceNoteStopPosition = _noteStop.getGracedNotes().indexOf(graceNoteStop);
    }

    public void execute() {
        renderer.executeDeleteGraceNoteStopCommand(this);
    }

    public void undo() {
        renderer.undoDeleteGraceNoteStopCommand(this);
    }

    public void redo(){
        execute();
    }

    public NoteStop getGraceNoteStop() {
        return graceNoteStop;
    }

    public void setGraceNoteStop(NoteStop graceNoteStop) {
        this.graceNoteStop = graceNoteStop;
    }

    public NoteStop getNoteStop() {
        return noteStop;
    }

    public void setNoteStop(NoteStop noteStop) {
        this.noteStop = noteStop;
    }

    public int getOriginalGraceNoteStopPosition() {
        return originalGraceNoteStopPosition;
    }

    public void setOriginalGraceNoteStopPosition(int originalGraceNoteStopPosition) {
        this.originalGraceNoteStopPosition = originalGraceNoteStopPosition;
    }
}
