/*
 * Collects the geometry of one tuplet bracket for drawing: the group it belongs to, the note stop
 * layouts under it, the line through the bracket, its two ends and its two inner gap points.
 * Setters store values as given, and no field is derived from another inside the class.
 */
package com.sc.pianosight.render.model;

import java.util.List;

/**
 * The bracket of a tuplet group: from (x1, y1) to (x2, y2) on the line y = a * x + b, broken
 * between the middle points for the number, above the note stops or below them.
 */
public class TupletGroupRenderInfo {
    private TupletGroup tupletGroup;
    /**
     * The setter keeps the same list reference it is passed, so later changes to that list show
     * here.
     */
    private List<NoteStopRenderInfo> noteStopRenderInfos;
    /**
     * These are the slope and intercept of the bracket line; with a = 0.5 and b = 10, x = 20 gives
     * y = 20. The end and middle points are set separately, so nothing here keeps them on this
     * line.
     */
    private float a;
    private float b;
    private boolean tupletBarBelow;
    private float x1;
    private float y1;
    private float x2;
    private float y2;
    private float xMiddle1;
    private float yMiddle1;
    private float xMiddle2;
    private float yMiddle2;

    public TupletGroup getTupletGroup() {
        return tupletGroup;
    }

    public void setTupletGroup(TupletGroup tupletGroup) {
        this.tupletGroup = tupletGroup;
    }

    public void setNoteStopRenderInfos(List<NoteStopRenderInfo> noteStopRenderInfos) {
        this.noteStopRenderInfos = noteStopRenderInfos;
    }

    public void setA(float a) {
        this.a = a;
    }

    public void setB(float b) {
        this.b = b;
    }

    public void setTupletBarBelow(boolean tupletBarBelow) {
        this.tupletBarBelow = tupletBarBelow;
    }

    public float getX1() {
        return x1;
    }

    public void setX1(float x1) {
        this.x1 = x1;
    }

    public float getY1() {
        return y1;
    }

    public void setY1(float y1) {
        this.y1 = y1;
    }

    public float getX2() {
        return x2;
    }

    public void setX2(float x2) {
        this.x2 = x2;
    }

    public float getY2() {
        return y2;
    }

    public void setY2(float y2) {
        this.y2 = y2;
    }

    public float getXMiddle1() {
        return xMiddle1;
    }

    public void setXMiddle1(float xMiddle1) {
        this.xMiddle1 = xMiddle1;
    }

    public float getYMiddle1() {
        return yMiddle1;
    }

    public void setYMiddle1(float yMiddle1) {
        this.yMiddle1 = yMiddle1;
    }

    public float getXMiddle2() {
        return xMiddle2;
    }

    public void setXMiddle2(float xMiddle2) {
        this.xMiddle2 = xMiddle2;
    }

    public float getYMiddle2() {
        return yMiddle2;
    }

    public void setYMiddle2(float yMiddle2) {
        this.yMiddle2 = yMiddle2;
    }
}
