package com.sc.pianosight.render.ui;

/**
 * The glyphs of one key of the drum control board: note, slur, tuplet and dots.
 */
public class UIKeyboardNoteRenderInfo {
    public char noteChar;
    public char slurChar;
    public char tupletChar;
    public String dotStr;
}
