package layout;

/**
 * A tuplet: the chords of one voice of a measure from startIndex to endIndex inclusive, with
 * their 1-based tuplet code.
 */
public class BeamGroup {
    public int startIndex;
    public int endIndex;
    public int tupletType = 1;
}
