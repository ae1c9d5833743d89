package com.sc.pianosight.render.model;

import com.sc.pianosight.model.music.TupletType;

/**
 * The note stops of one layer of a measure from begin to end inclusive, drawn under one beam with
 * their stems up or down.
 */
public class BeamingGroup {
    private int begin;
    private int end;
    private boolean stemUp;
    private TupletType tupletType = TupletType.TUPLET_NONE;

    public int getBegin() {
        return begin;
    }

    public void setBegin(int begin) {
        this.begin = begin;
    }

    public int getEnd() {
        return end;
    }

    public void setEnd(int end) {
        this.end = end;
    }

    public boolean isStemUp() {
        return stemUp;
    }

    public void setStemUp(boolean stemUp) {
        this.stemUp = stemUp;
    }

    public TupletType getTupletType() {
        return tupletType;
    }

    public void setTupletType(TupletType tupletType) {
        this.tupletType = tupletType;
    }
}
