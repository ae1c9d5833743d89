package com.sc.pianosight.command.note;

import com.sc.pianosight.command.Command;
import com.sc.pianosight.model.music.Measure;
import com.sc.pianosight.model.music.NoteStop;
import com.sc.pianosight.model.music.Song;
import com.sc.pianosight.render.helper.SongRenderer;

import java.util.List;

/**
 * Command that puts the NoteStop SongRenderer.replaceNoteStop prepared, with its notes, in the place
 * of the old one in its measure (or, for a grace NoteStop, among its host's graced notes); undo
 * puts the old one back.
 */
public class ReplaceSingleNotesCommand extends Command {

    private NoteStop oldNoteStop;
    private NoteStop newNoteStop;

    public ReplaceSingleNotesCommand(SongRenderer _renderer, NoteStop _oldNoteStop, NoteStop _newNoteStop) {
        super(_renderer);
        oldNoteStop = _oldNoteStop;
        newNoteStop = _newNoteStop;
    }

    public void execute() {
        replace(oldNoteStop, newNoteStop);
    }

    public void undo() {
        replace(newNoteStop, oldNoteStop);
    }

    public void redo() {
        execute();
    }

    private void replace(NoteStop noteStop, NoteStop replacement) {
        Song song = renderer.getSong();
        Measure measure = song.getMeasureContainingNoteStop(noteStop);
        List<NoteStop> noteStops;
        if (measure.getNoteStops().contains(noteStop)) {
            noteStops = measure.getNoteStops();
        } else if (measure.getNoteStops2().contains(noteStop)) {
            noteStops = measure.getNoteStops2();
        } else {
            noteStops = song.getNoteStopContainingGraceNoteStop(noteStop).getGracedNotes();
        }
        replacement.setMeasure(measure);
        noteStops.set(noteStops.indexOf(noteStop), replacement);
        renderer.refreshLayoutWhenEditingNoteStop(replacement);
    }
}
