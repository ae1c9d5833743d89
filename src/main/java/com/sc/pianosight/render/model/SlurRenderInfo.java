package com.sc.pianosight.render.model;

/**
 * Where a slur runs, from (x1, y1) to (x2, y2), above or below the note stops, and how many note
 * stops it spans.
 */
public class SlurRenderInfo {
    public float x1;
    public float y1;
    public float x2;
    public float y2;
    public boolean slurUp;
    public int numOfSlurredNotes;
}
