/*
 * Describes an insertion of one or more note stops, with the real work done by SongRenderer when
 * execute or undo passes this command to it; redo reruns execute. Two constructors cover two uses:
 * one starts from the current selection, the other names a track plus a measure index or an
 * append-to-end flag. The remaining fields have only setters here, so whatever fills them while
 * executing also supplies what undo later reads.
 */
package com.sc.pianosight.command.note;

import com.sc.pianosight.command.Command;
import com.sc.pianosight.model.music.NoteStop;
import com.sc.pianosight.model.music.NoteTrack;
import com.sc.pianosight.render.helper.SongRenderer;

import java.util.ArrayList;
import java.util.List;

public class AddNoteStopsCommand extends Command {
    private List<NoteStop> noteStops;                       //may contain one or more notestops
    private NoteTrack track;
    /**
     * No constructor sets this, so it reads false until its setter is called.
     */
    private boolean originNoteStopAfterSlurred;
    private List<NoteStop> originSelectedNoteStops;

    private int measureIndex;                       //measure at which the NoteStop to be added
    private boolean appendToEnd;                    //if true, append to end
    private int startAffectedMeasureIndex;                  //this is the start index of measure affected

    private List<NoteStop> firstMeasureNoteStopsAfterSelectedNoteStops;                 //List of NoteStops in the first measure after the selected NoteStops
    /**
     * Selection-based form: track, measureIndex and appendToEnd keep their defaults of null, 0 and
     * false.
     */
    public AddNoteStopsCommand(SongRenderer renderer, List<NoteStop> _noteStops, List<NoteStop> selectedNoteStops) {
        super(renderer);
        // Both lists are copied into new ArrayLists so later changes to the caller's lists don't
        // change which note stops this command adds or which selection it remembers.
        noteStops = new ArrayList<>();
        noteStops.addAll(_noteStops);
        originSelectedNoteStops = new ArrayList<>();
        originSelectedNoteStops.addAll(selectedNoteStops);
    }

    /**
     * Position-based form: originSelectedNoteStops is never assigned here, so it stays null for
     * commands built this way.
     */
    public AddNoteStopsCommand(SongRenderer _renderer, List<NoteStop> _noteStops, NoteTrack _track, int _measureIndex, boolean _appendToEnd) {
        super(_renderer);
        noteStops = new ArrayList<>();
        noteStops.addAll(_noteStops);
        track = _track;
        measureIndex = _measureIndex;
        appendToEnd = _appendToEnd;
    }

    /**
     * Delegates entirely to the renderer, which receives this object and reads and writes its
     * fields through the accessors below.
     */
    public void execute() {
        renderer.executeAddNoteStopsCommand(this);
    }

    public void undo() {
        renderer.undoAddNoteStopsCommand(this);
    }

    public void redo(){
        execute();
    }

    public List<NoteStop> getNoteStops() {
        return noteStops;
    }

    public void setNoteStops(List<NoteStop> noteStops) {
        this.noteStops = noteStops;
    }

    public NoteTrack getTrack() {
        return track;
    }

    public void setTrack(NoteTrack track) {
        this.track = track;
    }

    public boolean isOriginNoteStopAfterSlurred() {
        return originNoteStopAfterSlurred;
    }

    public void setOriginNoteStopAfterSlurred(boolean originNoteStopAfterSlurred) {
        this.originNoteStopAfterSlurred = originNoteStopAfterSlurred;
    }

    public List<NoteStop> getOriginSelectedNoteStops() {
        return originSelectedNoteStops;
    }

    public void setOriginSelectedNoteStops(List<NoteStop> originSelectedNoteStops) {
        this.originSelectedNoteStops = originSelectedNoteStops;
    }

    public int getMeasureIndex() {
        return measureIndex;
    }

    public void setMeasureIndex(int measureIndex) {
        this.measureIndex = measureIndex;
    }

    public boolean isAppendToEnd() {
        return appendToEnd;
    }

    public void setAppendToEnd(boolean appendToEnd) {
        this.appendToEnd = appendToEnd;
    }

    public int getStartAffectedMeasureIndex() {
        return startAffectedMeasureIndex;
    }

    public void setStartAffectedMeasureIndex(int startAffectedMeasureIndex) {
        this.startAffectedMeasureIndex = startAffectedMeasureIndex;
    }

    public List<NoteStop> getFirstMeasureNoteStopsAfterSelectedNoteStops() {
        return firstMeasureNoteStopsAfterSelectedNoteStops;
    }

    public void setFirstMeasureNoteStopsAfterSelectedNoteStops(List<NoteStop> firstMeasureNoteStopsAfterSelectedNoteStops) {
        this.firstMeasureNoteStopsAfterSelectedNoteStops = firstMeasureNoteStopsAfterSelectedNoteStops;
    }
}
