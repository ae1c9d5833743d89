/*
 * Holds a meter as a numerator, a power-of-two denominator and a flag for text display, and
 * converts it into a beat count, a tick count, a beat Timing and the denominator's log2. The
 * conversion methods expect the denominator to be one of DENOMINATORS; any unlisted value falls to
 * the 64th-note case.
 */
package com.sc.pianosight.model.music;

import java.io.Serializable;

/**
 * Represents the numerator and denominator of a time signature.
 * Both are stored as bytes.
 */
public class TimeSignature implements Serializable {
    /**
     * Possible values of the denominator
     */
    public static final byte[] DENOMINATORS = {1, 2, 4, 8, 16, 32, 64};
    private byte numerator;
    private byte denominator;
    /**
     * Defaults to false when the two-argument constructor is used, and counts toward equality.
     */
    private boolean useTextIndicator = false;

    public TimeSignature(byte numerator, byte denominator) {
        this.numerator = numerator;
        this.denominator = denominator;
    }

    public TimeSignature(byte numerator, byte denominator, boolean useTextIndicator) {
        this.numerator = numerator;
        this.denominator = denominator;
        this.useTextIndicator = useTextIndicator;
    }

    /**
     * Constructs the object using numerator and log2 of denominator.
     */
    public static TimeSignature initWithNumerAndLog(byte numerator, byte denominatorLog) {
        // Raises 2 to denominatorLog, so 3 gives 8; logs 0 to 6 map onto the DENOMINATORS values.
        byte denom = (byte) Math.pow(2, denominatorLog);
        return new TimeSignature(numerator, denom);
    }

    /**
     * Returns the number of beats in a measure given by the signature.
     */
    public float getDurationInBeat() {
        // Beats are counted in quarter notes: 6/8 gives 6 × 4 / 8 = 3.0, and 2/2 gives 4.0. The
        // float cast keeps fractions, so 3/8 gives 1.5.
        return (float) numerator * 4 / denominator;
    }

    /**
     * Returns the number of 1920ths
     */
    public short getNumOf1920ths() {
        // Measures length in 1920ths of a whole note: 4/4 gives 1920, and 3/8 gives 3 × 1920 / 8 =
        // 720. Every listed denominator divides 1920 evenly.
        return (short) (numerator * 1920 / (int) denominator);
    }

    public Timing getBeatTiming() {
        switch (this.denominator) {
            case 1:
                return Timing.WHOLE;
            case 2:
                return Timing.HALF;
            case 4:
                return Timing.QUARTER;
            case 8:
                return Timing.EIGHTH;
            case 16:
                return Timing.SIXTEENTH;
            case 32:
                return Timing.T32TH;
            case 64:
            default:
                return Timing.S64TH;
        }
    }

    /**
     * Returns log2(denominator)
     */
    public byte getDenominatorLog() {
        switch (this.denominator) {
            case 1:
                return 0;
            case 2:
                return 1;
            case 4:
                return 2;
            case 8:
                return 3;
            case 16:
                return 4;
            case 32:
                return 5;
            case 64:
            default:
                return 6;
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof TimeSignature) {
            TimeSignature other = (TimeSignature) obj;
            // Two signatures with the same numbers but different text flags are not equal.
            return numerator == other.numerator
                    && denominator == other.denominator
                    && useTextIndicator == other.useTextIndicator;
        }
        return false;
    }

    public byte getNumerator() {
        return numerator;
    }

    public void setNumerator(byte numerator) {
        this.numerator = numerator;
    }

    public byte getDenominator() {
        return denominator;
    }

    public void setDenominator(byte denominator) {
        this.denominator = denominator;
    }

    public boolean isUseTextIndicator() {
        return useTextIndicator;
    }

    public void setUseTextIndicator(boolean useTextIndicator) {
        this.useTextIndicator = useTextIndicator;
    }
}
