package com.sc.pianosight.export;

import com.sc.pianosight.model.music.NoteStop;
import com.sc.pianosight.model.music.SongFormat;
import java.util.List;

/**
 * Plain holder of staff-line state with no logic of its own. Lists stay null and measureLineNumber
 * stays 0 until their setters run.
 */
public class PdfMusicStaffRenderer {
  private SongFormat songFormat;

  private int measureLineNumber;
  private List<NoteStop> noteStops;
  private List<Float> noteStopRenderPositions;
  private List<NoteStop> noteStops2;
  private List<Float> noteStopRenderPositions2;

  public int getMeasureLineNumber() {
    return measureLineNumber;
  }

  public void setMeasureLineNumber(int measureLineNumber) {
    this.measureLineNumber = measureLineNumber;
  }

  public List<NoteStop> getNoteStops() {
    return noteStops;
  }

  /**
   * The list is kept by reference, not copied, so later changes by the caller show through the
   * getter. The other list setters work the same way.
   */
  public void setNoteStops(List<NoteStop> noteStops) {
    this.noteStops = noteStops;
  }

  public List<Float> getNoteStopRenderPositions() {
    return noteStopRenderPositions;
  }

  public void setNoteStopRenderPositions(List<Float> noteStopRenderPositions) {
    this.noteStopRenderPositions = noteStopRenderPositions;
  }

  public List<NoteStop> getNoteStops2() {
    return noteStops2;
  }

  public void setNoteStops2(List<NoteStop> noteStops2) {
    this.noteStops2 = noteStops2;
  }

  public List<Float> getNoteStopRenderPositions2() {
    return noteStopRenderPositions2;
  }

  public void setNoteStopRenderPositions2(List<Float> noteStopRenderPositions2) {
    this.noteStopRenderPositions2 = noteStopRenderPositions2;
  }

  public SongFormat getSongFormat() {
    return songFormat;
  }

  public void setSongFormat(SongFormat songFormat) {
    this.songFormat = songFormat;
  }

}
