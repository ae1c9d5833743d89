/*
 * Shifts every note of one note stop up or down by a fixed number of index steps and can put them
 * back. The constructor snapshots each note's index and accidental in list order; execute moves
 * the notes and clears their accidentals, undo writes the snapshot back by position, and both
 * finish by asking SongRenderer to re-lay out the note stop.
 */
package com.sc.pianosight.command.note;

import com.sc.pianosight.command.Command;
import com.sc.pianosight.model.music.Accidental;
import com.sc.pianosight.model.music.NoteStop;
import com.sc.pianosight.model.music.SingleNote;
import com.sc.pianosight.render.helper.SongRenderer;

import java.util.ArrayList;
import java.util.List;

public class AddTonesToNoteStopCommand extends Command {
    private NoteStop noteStop;
    private int numOfTones;
    List<Accidental> originalAccidentals;
    List<Integer> originalIndexes;

    public AddTonesToNoteStopCommand(SongRenderer _renderer, NoteStop _noteStop, int _numOfTones) {
        super(_renderer);
        renderer = _renderer;
        noteStop = _noteStop;
        numOfTones = _numOfTones;
        originalAccidentals = new ArrayList<>();
        originalIndexes = new ArrayList<>();
        // Undo matches saved values to notes by position, so the note stop's notes must keep the
        // same count and order between construction and undo.
        for(SingleNote note : noteStop.getNotes()) {
            originalAccidentals.add(note.getAccidental());
            originalIndexes.add((int) note.getIndex());
        }
    }

    @Override
    public void execute() {
        for (int i = 0; i < noteStop.getNotes().size(); i++) {
            SingleNote note = noteStop.getNotes().get(i);
            // A negative numOfTones moves notes down; for example index 3 with -5 gives -2, which
            // the checks below raise to 0.
            int newIndex = note.getIndex() + numOfTones;
            //clamp the index to 0..28
            if (newIndex >= 29) {
                newIndex = 28;
            }
            if (newIndex < 0) {
                newIndex = 0;
            }
            note.setIndex((byte)newIndex);
            // After the shift every note is left without an accidental; the saved accidentals
            // return only on undo.
            note.setAccidental(Accidental.NONE);
        }
        renderer.refreshLayoutWhenEditingNoteStop(noteStop);
    }

    @Override
    public void undo() {
        for (int i = 0; i < noteStop.getNotes().size(); i++) {
            SingleNote note = noteStop.getNotes().get(i);
            // Undo restores the stored indexes, so a note clamped on execute (25 + 5 stored as 28)
            // comes back as 25.
            int newIndex = originalIndexes.get(i);
            if (newIndex >= 29) {
                newIndex = 28;
            }
            if (newIndex < 0) {
                newIndex = 0;
            }
            note.setIndex((byte)newIndex);
            note.setAccidental(originalAccidentals.get(i));
        }
        renderer.refreshLayoutWhenEditingNoteStop(noteStop);
    }

    @Override
    public void redo() {
        execute();
    }
}
