package com.sc.pianosight.command.note;

import com.sc.pianosight.command.Command;
import com.sc.pianosight.model.music.GradualChange;
import com.sc.pianosight.model.music.Measure;
import com.sc.pianosight.model.music.NoteStop;
import com.sc.pianosight.model.music.NoteTrack;
import com.sc.pianosight.model.music.SlurType;
import com.sc.pianosight.model.music.Song;
import com.sc.pianosight.render.helper.SongRenderer;

import java.util.ArrayList;
import java.util.List;

/**
 * Command that deletes NoteStops of one layer of a track. The constructor records what undo puts
 * back: the stops and the stop before them, their measures, the slur and hairpin marks outside the
 * stops whose other end they delete, and whether the stop after them was slurred to them. The
 * renderer does the change.
 */
public class DeleteNoteStopsCommand extends Command {

    private List<NoteStop> noteStops;
    private NoteTrack track;
    private NoteStop noteStopBefore;
    private List<Measure> measures;
    private List<List<NoteStop>> listMeasureNoteStops;
    /**
     * The track's deletion reflows its measures and drops the empty ones at its end, never a
     * column of all tracks, so these two stay empty.
     */
    private List<Integer> indicesDeletedMeasureColumns;
    private List<List<Measure>> listDeletedMeasureColumns;
    private List<Measure> deletedEmptyMeasuresOfTrack;
    private NoteStop noteStopSlurStartBefore;
    private NoteStop noteStopSlurEndAfter;
    private NoteStop noteStopCresStartBefore;
    private NoteStop noteStopCresEndAfter;
    private NoteStop noteStopDimStartBefore;
    private NoteStop noteStopDimEndAfter;
    private boolean originNoteStopAfterSlurred;

    /**
     * The stops are copied, since the caller hands in its live selection list.
     */
    public DeleteNoteStopsCommand(SongRenderer _renderer, List<NoteStop> _noteStops) {
        super(_renderer);
        noteStops = new ArrayList<>();
        noteStops.addAll(_noteStops);
        Song song = renderer.getSong();
        track = song.getTrackContainingNoteStop(noteStops.get(0));
        noteStopBefore = song.getNoteStopBeforeNoteStop(noteStops.get(0));
        measures = new ArrayList<>();
        listMeasureNoteStops = new ArrayList<>();
        for (NoteStop noteStop : noteStops) {
            Measure measure = song.getMeasureContainingNoteStop(noteStop);
            if (!measures.contains(measure)) {
                measures.add(measure);
                listMeasureNoteStops.add(new ArrayList<>());
            }
            listMeasureNoteStops.get(measures.indexOf(measure)).add(noteStop);
        }
        indicesDeletedMeasureColumns = new ArrayList<>();
        listDeletedMeasureColumns = new ArrayList<>();
        deletedEmptyMeasuresOfTrack = new ArrayList<>();
        noteStopSlurStartBefore = findStartBefore(song, SlurType.SLUR_START, SlurType.SLUR_END);
        noteStopSlurEndAfter = findEndAfter(song, SlurType.SLUR_START, SlurType.SLUR_END);
        noteStopCresStartBefore = findStartBefore(song, GradualChange.CRESCENDO_START, GradualChange.CRESCENDO_END);
        noteStopCresEndAfter = findEndAfter(song, GradualChange.CRESCENDO_START, GradualChange.CRESCENDO_END);
        noteStopDimStartBefore = findStartBefore(song, GradualChange.DIMINUENDO_START, GradualChange.DIMINUENDO_END);
        noteStopDimEndAfter = findEndAfter(song, GradualChange.DIMINUENDO_START, GradualChange.DIMINUENDO_END);
        NoteStop noteStopAfter = song.getNoteStopAfterNoteStop(noteStops.get(noteStops.size() - 1));
        originNoteStopAfterSlurred = noteStopAfter != null && noteStopAfter.isSlurred();
    }

    private static Object markOf(NoteStop noteStop, Object mark) {
        return mark instanceof SlurType ? noteStop.getSlurType() : noteStop.getGradualChange();
    }

    /**
     * The stop before the deleted ones that starts what a deleted stop ends, if any.
     */
    private NoteStop findStartBefore(Song song, Object start, Object end) {
        for (NoteStop noteStop : noteStops) {
            Object mark = markOf(noteStop, start);
            if (mark == start) {
                return null;
            }
            if (mark == end) {
                for (NoteStop before = noteStopBefore; before != null; before = song.getNoteStopBeforeNoteStop(before)) {
                    if (markOf(before, start) == start) {
                        return before;
                    }
                }
                return null;
            }
        }
        return null;
    }

    /**
     * The stop after the deleted ones that ends what a deleted stop starts, if any.
     */
    private NoteStop findEndAfter(Song song, Object start, Object end) {
        for (int i = noteStops.size() - 1; i >= 0; i--) {
            Object mark = markOf(noteStops.get(i), start);
            if (mark == end) {
                return null;
            }
            if (mark == start) {
                NoteStop after = song.getNoteStopAfterNoteStop(noteStops.get(noteStops.size() - 1));
                for (; after != null; after = song.getNoteStopAfterNoteStop(after)) {
                    if (markOf(after, start) == end) {
                        return after;
                    }
                }
                return null;
            }
        }
        return null;
    }

    public void execute() {
        renderer.executeDeleteNoteStopsCommand(this);
    }

    /**
     * The deletion reflowed the measures, so the stops go back through the Song helpers, which
     * reflow them again.
     */
    public void undo() {
        renderer.undoDeleteNoteStopsCommand2(this);
    }

    public void redo() {
        execute();
    }

    public List<NoteStop> getNoteStops() {
        return noteStops;
    }

    public NoteTrack getTrack() {
        return track;
    }

    public NoteStop getNoteStopBefore() {
        return noteStopBefore;
    }

    public List<Measure> getMeasures() {
        return measures;
    }

    public List<List<NoteStop>> getListMeasureNoteStops() {
        return listMeasureNoteStops;
    }

    public List<Integer> getIndicesDeletedMeasureColumns() {
        return indicesDeletedMeasureColumns;
    }

    public List<List<Measure>> getListDeletedMeasureColumns() {
        return listDeletedMeasureColumns;
    }

    public List<Measure> getDeletedEmptyMeasuresOfTrack() {
        return deletedEmptyMeasuresOfTrack;
    }

    public NoteStop getNoteStopSlurStartBefore() {
        return noteStopSlurStartBefore;
    }

    public NoteStop getNoteStopSlurEndAfter() {
        return noteStopSlurEndAfter;
    }

    public NoteStop getNoteStopCresStartBefore() {
        return noteStopCresStartBefore;
    }

    public NoteStop getNoteStopCresEndAfter() {
        return noteStopCresEndAfter;
    }

    public NoteStop getNoteStopDimStartBefore() {
        return noteStopDimStartBefore;
    }

    public NoteStop getNoteStopDimEndAfter() {
        return noteStopDimEndAfter;
    }

    public boolean isOriginNoteStopAfterSlurred() {
        return originNoteStopAfterSlurred;
    }
}
