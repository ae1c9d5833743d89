package com.sc.pianosight.render.model;

import com.sc.pianosight.model.music.TupletType;

/**
 * A tuplet: the note stops of one layer of a measure from begin to end inclusive.
 */
public class TupletGroup {
    private int begin;
    private int end;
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

    public TupletType getTupletType() {
        return tupletType;
    }

    public void setTupletType(TupletType tupletType) {
        this.tupletType = tupletType;
    }
}
