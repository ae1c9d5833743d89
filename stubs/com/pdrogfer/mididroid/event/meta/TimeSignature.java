// Stand-in for mididroid's TimeSignature meta event (not on Maven Central): called members only.
package com.pdrogfer.mididroid.event.meta;

public class TimeSignature extends MetaEvent {
    private final int numerator;
    private final int denominatorValue;

    public TimeSignature(long tick, int numerator, int denominatorValue) {
        super(tick);
        this.numerator = numerator;
        this.denominatorValue = denominatorValue;
    }

    public int getNumerator() {
        return numerator;
    }

    /** The denominator as the file stores it, a power of two: 2 for quarters. */
    public int getDenominatorValue() {
        return denominatorValue;
    }
}
