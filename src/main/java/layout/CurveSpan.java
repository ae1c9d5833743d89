package layout;

/**
 * Where a slur or tie runs, above or below the chords, and how many chords it spans.
 */
public class CurveSpan {
    public float startX;
    public float startY;
    public float endX;
    public float endY;
    public boolean above;
    public int count;
}
