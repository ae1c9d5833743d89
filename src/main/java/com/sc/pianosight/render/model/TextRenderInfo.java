package com.sc.pianosight.render.model;

/**
 * The clef and key signature glyphs drawn at the start of a measure, at x.
 */
public class TextRenderInfo {
    private String text;
    private float x;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }
}
