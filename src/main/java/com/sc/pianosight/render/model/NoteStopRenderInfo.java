/*
 * Holds the drawing data for one note stop: the glyphs to draw, the finger number labels,
 * horizontal position and width, stem start and end points, an integer render state, and a list of
 * graced note stop infos. The class nests through that list, so each graced entry can carry its
 * own glyphs, stems and further graced entries.
 */
package com.sc.pianosight.render.model;

import android.graphics.Point;

import com.sc.pianosight.model.music.NoteStop;

import java.util.List;

public class NoteStopRenderInfo {
    private NoteStop noteStop;

    /**
     * The lists are stored by reference and stay null until they are set.
     */
    private List<CharRenderInfo> charRenderInfos;
    private List<FingerNumberRenderInfo> fingerRenderInfos;

    private float x;
    private float width;

    /**
     * Stem ends are android.graphics.Point values, so they hold integer coordinates, while x and
     * width are floats.
     */
    private Point stemStart;
    private Point stemEnd;

    /**
     * A plain int with no checks, defaulting to 0. Its meaning comes from the callers that set it.
     */
    private int renderState;

    private List<NoteStopRenderInfo> gracedNoteStopRenderInfos;

    public NoteStop getNoteStop() {
        return noteStop;
    }

    public void setNoteStop(NoteStop noteStop) {
        this.noteStop = noteStop;
    }

    public List<CharRenderInfo> getCharRenderInfos() {
        return charRenderInfos;
    }

    public void setCharRenderInfos(List<CharRenderInfo> charRenderInfos) {
        this.charRenderInfos = charRenderInfos;
    }

    public List<FingerNumberRenderInfo> getFingerRenderInfos() {
        return fingerRenderInfos;
    }

    public void setFingerRenderInfos(List<FingerNumberRenderInfo> fingerRenderInfos) {
        this.fingerRenderInfos = fingerRenderInfos;
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public Point getStemStart() {
        return stemStart;
    }

    public void setStemStart(Point stemStart) {
        this.stemStart = stemStart;
    }

    public Point getStemEnd() {
        return stemEnd;
    }

    public void setStemEnd(Point stemEnd) {
        this.stemEnd = stemEnd;
    }

    public int getRenderState() {
        return renderState;
    }

    public void setRenderState(int renderState) {
        this.renderState = renderState;
    }

    public List<NoteStopRenderInfo> getGracedNoteStopRenderInfos() {
        return gracedNoteStopRenderInfos;
    }

    public void setGracedNoteStopRenderInfos(List<NoteStopRenderInfo> gracedNoteStopRenderInfos) {
        this.gracedNoteStopRenderInfos = gracedNoteStopRenderInfos;
    }
}
