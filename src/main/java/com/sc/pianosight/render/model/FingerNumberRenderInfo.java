/*
 * Carries what is needed to draw a finger number beside one note: the note, the x position, and
 * two flags marking it as the highest or the lowest single note. It has no logic of its own.
 */
package com.sc.pianosight.render.model;

import com.sc.pianosight.model.music.SingleNote;

public class FingerNumberRenderInfo {
    private float x;

    private SingleNote singleNote;
    /**
     * Both flags default to false, and nothing here stops both from being true.
     */
    private boolean highestSingleNote;
    private boolean lowestSingleNote;

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public SingleNote getSingleNote() {
        return singleNote;
    }

    public void setSingleNote(SingleNote singleNote) {
        this.singleNote = singleNote;
    }

    public boolean isHighestSingleNote() {
        return highestSingleNote;
    }

    public void setHighestSingleNote(boolean highestSingleNote) {
        this.highestSingleNote = highestSingleNote;
    }

    public boolean isLowestSingleNote() {
        return lowestSingleNote;
    }

    public void setLowestSingleNote(boolean lowestSingleNote) {
        this.lowestSingleNote = lowestSingleNote;
    }

}
