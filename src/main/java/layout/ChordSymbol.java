package layout;

/**
 * The clef and key signature glyphs drawn at the start of a measure, at x.
 */
public class ChordSymbol {
    public String text;
    public float x;
}
