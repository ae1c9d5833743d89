/*
 * Plain holder for the layout of one beam: the beaming group, the render infos of its note stops,
 * three coordinate lists, a line stored as slope and intercept, and a stem direction flag. It
 * computes nothing. Setters store list references as given, so the caller keeps ownership, and
 * later changes to those lists show through the getters.
 */
package com.sc.pianosight.render.model;

import java.util.List;

public class BeamingGroupRenderInfo {
    private BeamingGroup beamingGroup;
    private List<NoteStopRenderInfo> noteStopRenderInfos;
    private List<Float> xCoordinates;
    private List<Float> y1Coordinates;
    private List<Float> y2Coordinates;
    /**
     * The slope and intercept of a straight line. getA/setA and getB/setB expose them, not
     * accessors named after the fields.
     */
    private float slope;
    private float intercept;
    private boolean stemUp;

    public BeamingGroup getBeamingGroup() {
        return beamingGroup;
    }

    public void setBeamingGroup(BeamingGroup beamingGroup) {
        this.beamingGroup = beamingGroup;
    }

    public List<NoteStopRenderInfo> getNoteStopRenderInfos() {
        return noteStopRenderInfos;
    }

    public void setNoteStopRenderInfos(List<NoteStopRenderInfo> noteStopRenderInfos) {
        this.noteStopRenderInfos = noteStopRenderInfos;
    }

    public List<Float> getXCoordinates() {
        return xCoordinates;
    }

    public void setXCoordinates(List<Float> xCoordinates) {
        this.xCoordinates = xCoordinates;
    }

    public List<Float> getY1Coordinates() {
        return y1Coordinates;
    }

    public void setY1Coordinates(List<Float> y1Coordinates) {
        this.y1Coordinates = y1Coordinates;
    }

    public List<Float> getY2Coordinates() {
        return y2Coordinates;
    }

    public void setY2Coordinates(List<Float> y2Coordinates) {
        this.y2Coordinates = y2Coordinates;
    }

    public float getA() {
        return slope;
    }

    public void setA(float slope) {
        this.slope = slope;
    }

    public float getB() {
        return intercept;
    }

    public void setB(float intercept) {
        this.intercept = intercept;
    }

    public boolean isStemUp() {
        return stemUp;
    }

    /**
     * The parameter is named beamUp, but it sets the stemUp flag.
     */
    public void setStemUp(boolean beamUp) {
        this.stemUp = beamUp;
    }
}
