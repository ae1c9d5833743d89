/*
 * Pairs a short tempo value with a count of notes.
 */
package com.sc.pianosight.render.helper;

public class TempoInfo {
    public short tempo;
    public int numberOfNotes;
}
