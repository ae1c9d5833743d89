/*
 * Describes one glyph to draw: a character, its x and y position, a flag asking for a later
 * vertical adjustment, and optionally the single note it belongs to. The constructors set a
 * growing prefix of these fields, and the setters can change any of them afterwards.
 */
package com.sc.pianosight.render.model;

import com.sc.pianosight.model.music.SingleNote;

public class CharRenderInfo {
    private char c;
    private float x;
    private float y;
    private boolean needAdjustY;

    //Optional
    private SingleNote singleNote;

    /**
     * Java already defaults these fields to zero and false, so this matches the other
     * constructors. The single note stays null.
     */
    public CharRenderInfo() {
        this.c = 0;
        this.x = 0;
        this.needAdjustY = false;
        this.y = 0;
    }

    /**
     * y stays 0 and needAdjustY stays false here.
     */
    public CharRenderInfo(char c, float x) {
        this.c = c;
        this.x = x;
    }

    public CharRenderInfo(char c, float x, float y) {
        this.c = c;
        this.x = x;
        this.y = y;
    }

    public CharRenderInfo(char c, float x, float y, boolean needAdjustY) {
        this.c = c;
        this.x = x;
        this.y = y;
        this.needAdjustY = needAdjustY;
    }

    public CharRenderInfo(char c, float x, float y, boolean needAdjustY, SingleNote sn) {
        this.c = c;
        this.x = x;
        this.y = y;
        this.needAdjustY = needAdjustY;
        this.singleNote = sn;
    }

    public char getC() {
        return c;
    }

    public void setC(char c) {
        this.c = c;
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public boolean isNeedAdjustY() {
        return needAdjustY;
    }

    public void setNeedAdjustY(boolean needAdjustY) {
        this.needAdjustY = needAdjustY;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    /**
     * Short accessor names for the optional single note. The value is null unless the
     * five-argument constructor or setSn supplied one.
     */
    public SingleNote getSn() {
        return singleNote;
    }

    public void setSn(SingleNote singleNote) {
        this.singleNote = singleNote;
    }
}
