/*
 * Holds the text and horizontal position of each part of a time signature, with no logic of its
 * own. Every setter stores its argument as given and every getter returns it unchanged, so the
 * code that fills the object decides which of the two forms is set.
 */
package com.sc.pianosight.render.model;

/**
 * The time signature drawn at the start of a measure: one glyph (textIndicator), or the numerator
 * over the denominator, each with its x.
 */
public class TimeSignatureRenderInfo {
    /**
     * Stays null until set, as do numeratorText and denominatorText, while the three x fields
     * start at 0.
     */
    private String textIndicator;
    private float textIndicatorX;
    private String numeratorText;
    /**
     * Each x pairs with the text named just before it, and nothing here checks the two together.
     */
    private float numeratorX;
    private String denominatorText;
    private float denominatorX;

    public String getTextIndicator() {
        return textIndicator;
    }

    public void setTextIndicator(String textIndicator) {
        this.textIndicator = textIndicator;
    }

    public float getTextIndicatorX() {
        return textIndicatorX;
    }

    public void setTextIndicatorX(float textIndicatorX) {
        this.textIndicatorX = textIndicatorX;
    }

    public String getNumeratorText() {
        return numeratorText;
    }

    public void setNumeratorText(String numeratorText) {
        this.numeratorText = numeratorText;
    }

    public float getNumeratorX() {
        return numeratorX;
    }

    public void setNumeratorX(float numeratorX) {
        this.numeratorX = numeratorX;
    }

    public String getDenominatorText() {
        return denominatorText;
    }

    public void setDenominatorText(String denominatorText) {
        this.denominatorText = denominatorText;
    }

    public float getDenominatorX() {
        return denominatorX;
    }

    public void setDenominatorX(float denominatorX) {
        this.denominatorX = denominatorX;
    }
}
