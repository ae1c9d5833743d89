/*
 * Changes one property of a note stop (timing, dot, tuplet, the first note's accidental or slur)
 * with undo and redo. Each constructor records its choice in propertyToChange and saves the values
 * needed to restore it, and execute and undo branch on that choice. Timing, dot and tuplet changes
 * are checked against the measure's capacity and rolled back inside execute if the note stop would
 * overflow. Every path ends by asking SongRenderer to refresh the note stop's layout.
 */
package com.sc.pianosight.command.note;

import com.sc.pianosight.command.Command;
import com.sc.pianosight.model.music.Accidental;
import com.sc.pianosight.model.music.DotType;
import com.sc.pianosight.model.music.Measure;
import com.sc.pianosight.model.music.NoteStop;
import com.sc.pianosight.model.music.SingleNote;
import com.sc.pianosight.model.music.Timing;
import com.sc.pianosight.model.music.TupletType;
import com.sc.pianosight.render.helper.SongRenderer;

public class ChangeNoteStopPropertiesCommand extends Command {
    static int TIMING = 0;
    static int DOT_TYPE = 1;
    static int TUPLET_TYPE = 2;
    static int ACCIDENTAL = 3;
    static int SLUR = 4;

    private NoteStop noteStop;

    private int propertyToChange;

    private boolean originalSlur;
    private boolean modifiedSlur;
    private Timing originalTiming;
    private Timing modifiedTiming;
    private DotType originalDotType;
    private DotType modifiedDotType;
    private TupletType originalTupletType;
    private TupletType modifiedTupletType;
    private Accidental originalAccidental;
    private Accidental modifiedAccidental;


    /**
     * Saves dot, tuplet, accidental and slur as well as timing, though undo restores only timing
     * for this kind; reading the first note needs the note stop to hold at least one note.
     */
    public ChangeNoteStopPropertiesCommand(SongRenderer _renderer, NoteStop _noteStop, Timing _timing) {
        super(_renderer);
        propertyToChange = TIMING;
        noteStop = _noteStop;
        originalTiming = noteStop.getTiming();
        originalDotType = noteStop.getDotType();
        originalTupletType = noteStop.getTupletType();
        originalAccidental = noteStop.getNotes().get(0).getAccidental();
        originalSlur = noteStop.isSlurred();
        modifiedTiming = _timing;
    }

    /**
     * Both dot and tuplet are saved because execute clears the tuplet when setting a dot, and undo
     * puts both back.
     */
    public ChangeNoteStopPropertiesCommand(SongRenderer _renderer, NoteStop _noteStop, DotType _dotType) {
        super(_renderer);
        propertyToChange = DOT_TYPE;
        noteStop = _noteStop;
        originalDotType = noteStop.getDotType();
        originalTupletType = noteStop.getTupletType();
        modifiedDotType = _dotType;
    }

    public ChangeNoteStopPropertiesCommand(SongRenderer _renderer, NoteStop _noteStop, TupletType _tupletType) {
        super(_renderer);
        propertyToChange = TUPLET_TYPE;
        noteStop = _noteStop;
        originalDotType = noteStop.getDotType();
        originalTupletType = noteStop.getTupletType();
        modifiedTupletType = _tupletType;
    }

    public ChangeNoteStopPropertiesCommand(SongRenderer _renderer, NoteStop _noteStop, Accidental _accidental) {
        super(_renderer);
        propertyToChange = ACCIDENTAL;
        noteStop = _noteStop;
        originalAccidental = _noteStop.getNotes().get(0).getAccidental();
        modifiedAccidental = _accidental;
    }

    public ChangeNoteStopPropertiesCommand(SongRenderer _renderer, NoteStop _noteStop) {
        super(_renderer);
        propertyToChange = SLUR;
        noteStop = _noteStop;
        originalSlur = noteStop.isSlurred();
        // This form always toggles: the new value is the opposite of the slur state at
        // construction time.
        modifiedSlur = !originalSlur;
    }

    public void execute() {
        if (propertyToChange == TIMING) {
            noteStop.setTiming(modifiedTiming);
            // If the new timing overflows the measure, the old timing is put back, so execute
            // leaves the note stop unchanged yet still refreshes the layout below.
            if (!checkNoteStopFitInMeasure()) {
                noteStop.setTiming(originalTiming);
            }
        } else if (propertyToChange == DOT_TYPE) {
            noteStop.setDotType(modifiedDotType);
            // Dots and tuplets are kept exclusive here: setting a dot clears any tuplet, and the
            // tuplet branch clears any dot.
            noteStop.setTupletType(TupletType.TUPLET_NONE);
            if (!checkNoteStopFitInMeasure()) {
                noteStop.setDotType(originalDotType);
                noteStop.setTupletType(originalTupletType);
            }
        } else if (propertyToChange == TUPLET_TYPE) {
            noteStop.setTupletType(modifiedTupletType);
            noteStop.setDotType(DotType.DOT_NONE);
            if (!checkNoteStopFitInMeasure()) {
                noteStop.setDotType(originalDotType);
                noteStop.setTupletType(originalTupletType);
            }
        } else if (propertyToChange == ACCIDENTAL) {
            noteStop.getNotes().get(0).setAccidental(modifiedAccidental);
        } else if (propertyToChange == SLUR) {
            NoteStop noteStopBeforeNoteStop = renderer.getSong().getNoteStopBeforeNoteStop(noteStop);
            // A slur is set only when a previous note stop exists and is not a rest; otherwise
            // nothing changes, and undo's write of originalSlur then restores the same value.
            if (noteStopBeforeNoteStop != null && !noteStopBeforeNoteStop.isRestStop()) {
                noteStop.setSlurred(modifiedSlur);
            }
        }
        renderer.refreshLayoutWhenEditingNoteStop(noteStop);
    }

    public void undo() {
        if (propertyToChange == TIMING) {
            noteStop.setTiming(originalTiming);
        } else if (propertyToChange == DOT_TYPE) {
            noteStop.setDotType(originalDotType);
            noteStop.setTupletType(originalTupletType);
        } else if (propertyToChange == TUPLET_TYPE) {
            noteStop.setTupletType(originalTupletType);
            noteStop.setDotType(originalDotType);
        } else if (propertyToChange == ACCIDENTAL) {
            noteStop.getNotes().get(0).setAccidental(originalAccidental);
        } else if (propertyToChange == SLUR) {
            noteStop.setSlurred(originalSlur);
        }
        renderer.refreshLayoutWhenEditingNoteStop(noteStop);
    }

    public void redo(){
        execute();
    }

    /**
     * Sums the durations, in 1920ths, of every other note stop in the same layer, adds this note
     * stop's current duration, and fails only when the total exceeds the time signature's size.
     * With a size of 1920 and 1440 used by the others, a 480 note stop fits exactly, while 960
     * gives 2400 and fails.
     */
    private boolean checkNoteStopFitInMeasure() {
        Measure m = renderer.getSong().getMeasureContainingNoteStop(noteStop);
        short measureSize = m.getTimeSignature().getNumOf1920ths();
        int numOf1920thsUsedByMeasure = 0;
        // Layer 1 reads getNoteStops; any other layer value reads getNoteStops2.
        if (noteStop.getLayer() == 1) {
            for(NoteStop ns : m.getNoteStops()) {
                // Compared by reference so the edited note stop is left out here and counted once,
                // through its new duration added below.
                if (ns != noteStop) {
                    numOf1920thsUsedByMeasure += ns.getNumOf1920ths();
                }
            }
        } else {
            for(NoteStop ns : m.getNoteStops2()) {
                if (ns != noteStop) {
                    numOf1920thsUsedByMeasure += ns.getNumOf1920ths();
                }
            }
        }
        if (numOf1920thsUsedByMeasure + noteStop.getNumOf1920ths() > measureSize) {
            return false;
        }
        return true;
    }
}
