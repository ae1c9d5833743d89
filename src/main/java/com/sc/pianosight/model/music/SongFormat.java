/*
 * Holds per-song format values: lyric and chord font sizes, note spacing, staff height and size,
 * and the time signature used for beaming. It is a plain Serializable bean with no logic. Every
 * float starts at 0 and the time signature at null until a setter runs.
 */
package com.sc.pianosight.model.music;

import java.io.Serializable;

public class SongFormat implements Serializable {
    private float lyricFontSize;
    private float chordFontSize;
    private float noteSpace;
    private float quarterNoteSpace;
    private float staffHeight;
    private float staffSize;
    /**
     * Time signature used for beaming
     **/
    private TimeSignature beamingTimeSignature;

    public float getLyricFontSize() {
        return lyricFontSize;
    }

    public void setLyricFontSize(float lyricFontSize) {
        this.lyricFontSize = lyricFontSize;
    }

    public float getChordFontSize() {
        return chordFontSize;
    }

    public void setChordFontSize(float chordFontSize) {
        this.chordFontSize = chordFontSize;
    }

    public float getNoteSpace() {
        return noteSpace;
    }

    public void setNoteSpace(float noteSpace) {
        this.noteSpace = noteSpace;
    }

    public float getQuarterNoteSpace() {
        return quarterNoteSpace;
    }

    public void setQuarterNoteSpace(float quarterNoteSpace) {
        this.quarterNoteSpace = quarterNoteSpace;
    }

    public float getStaffHeight() {
        return staffHeight;
    }

    public void setStaffHeight(float staffHeight) {
        this.staffHeight = staffHeight;
    }

    public float getStaffSize() {
        return staffSize;
    }

    public void setStaffSize(float staffSize) {
        this.staffSize = staffSize;
    }

    /**
     * Null until set. Serializing the format needs TimeSignature to be Serializable too, unless
     * the field is null.
     */
    public TimeSignature getBeamingTimeSignature() {
        return beamingTimeSignature;
    }

    public void setBeamingTimeSignature(TimeSignature beamingTimeSignature) {
        this.beamingTimeSignature = beamingTimeSignature;
    }
}
