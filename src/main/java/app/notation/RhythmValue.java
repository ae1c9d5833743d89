package app.notation;

import java.io.Serializable;

/**
 * A time signature: numerator beats of 1/denominator. triplet marks one written as a symbol (common
 * or cut time).
 */
public final class RhythmValue implements Serializable {
    /**
     * The denominators, in the order the time-signature spinners list them.
     */
    public static final byte[] powersOfTwo = {1, 2, 4, 8, 16, 32, 64};

    public byte numerator;
    public byte denominator;
    public boolean triplet;

    public RhythmValue(byte numerator, byte denominator) {
        this.numerator = numerator;
        this.denominator = denominator;
    }

    public RhythmValue(byte numerator, byte denominator, boolean triplet) {
        this(numerator, denominator);
        this.triplet = triplet;
    }

    /**
     * Reads the value getDuration writes: kind is the attribute name ("c" for a symbol, else "v")
     * and text is "numerator/denominator".
     */
    public RhythmValue(String kind, String text) {
        int slash = text.indexOf('/');
        this.numerator = Byte.parseByte(text.substring(0, slash).trim());
        this.denominator = Byte.parseByte(text.substring(slash + 1).trim());
        this.triplet = "c".equals(kind);
    }

    /**
     * The length in ticks, 1920 to a whole note: 4/4 gives 1920 and 6/8 gives 1440.
     */
    public final short getTicks() {
        return (short) (numerator * 1920 / denominator);
    }

    /**
     * The note value of one beat: the denominator as a NoteType.
     */
    public final NoteType getNoteType() {
        switch (denominator) {
            case 1:
                return NoteType.WHOLE;
            case 2:
                return NoteType.HALF;
            case 4:
                return NoteType.QUARTER;
            case 8:
                return NoteType.EIGHTH;
            case 16:
                return NoteType.SIXTEENTH;
            case 32:
                return NoteType.T32TH;
            default:
                return NoteType.S64TH;
        }
    }

    /**
     * The attribute of the song file's ts and bts elements: c="4/4" for a symbol, else v="3/4".
     */
    public final String getDuration() {
        return (triplet ? "c" : "v") + "=\"" + numerator + "/" + denominator + "\"";
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof RhythmValue)) {
            return false;
        }
        RhythmValue other = (RhythmValue) obj;
        return numerator == other.numerator && denominator == other.denominator && triplet == other.triplet;
    }

    @Override
    public int hashCode() {
        return (numerator * 128 + denominator) * 2 + (triplet ? 1 : 0);
    }
}
