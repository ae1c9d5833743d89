package layout;

/**
 * The time signature drawn at the start of a measure: one glyph (text at x), or the numerator
 * (text1 at x1) over the denominator (text2 at x2).
 */
public class AccidentalPlacement {
    public String text;
    public float x;
    public String text1;
    public float x1;
    public String text2;
    public float x2;
}
