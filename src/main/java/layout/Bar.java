package layout;

/**
 * A range of chords of one voice of a measure, from startIndex to endIndex inclusive, drawn under
 * one beam with its stems up or down. tupletType is the chords' 1-based tuplet code.
 */
public class Bar {
    public int startIndex;
    public int endIndex;
    public int tupletType = 1;
    public boolean stemUp;
}
