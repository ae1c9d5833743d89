/*
 * Records adding a grace note stop to a note stop, while the actual edit happens in SongRenderer:
 * execute and undo hand this object to the renderer, which reads the grace note stop, its target
 * and the saved selection through the getters. Redo just reruns execute.
 */
package com.sc.pianosight.command.note;

import com.sc.pianosight.command.Command;
import com.sc.pianosight.model.music.NoteStop;
import com.sc.pianosight.render.helper.SongRenderer;

import java.util.ArrayList;
import java.util.List;

public class AddGraceNoteStopCommand extends Command {
    private NoteStop graceNoteStop;
    private NoteStop noteStop;
    private List<NoteStop> originSelectedNoteStops;

    public AddGraceNoteStopCommand(SongRenderer _renderer, NoteStop _graceNoteStop, NoteStop _noteStop, List<NoteStop> selectedNoteStops) {
        super();
        renderer = _renderer;
        graceNoteStop = _graceNoteStop;
        noteStop = _noteStop;

        // The selection is copied into a new list at construction, so later changes to the
        // caller's selection list don't alter what this command remembers; the NoteStop objects
        // themselves are shared, not copied.
        List<NoteStop> tempSelected = new ArrayList<>();
        tempSelected.addAll(selectedNoteStops);
        originSelectedNoteStops = tempSelected;
    }

    public void execute() {
        renderer.executeAddGraceNoteStopCommand(this);
    }

    public void undo() {
        renderer.undoAddGraceNoteStopCommand(this);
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

    public List<NoteStop> getOriginSelectedNoteStops() {
        return originSelectedNoteStops;
    }

    public void setOriginSelectedNoteStops(List<NoteStop> originSelectedNoteStops) {
        this.originSelectedNoteStops = originSelectedNoteStops;
    }
}
