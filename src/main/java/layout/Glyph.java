package layout;

/**
 * The bracket of a tuplet: from start to end, broken between gapStart and gapEnd for the number.
 */
public class Glyph {
    public BeamGroup group;
    public float startX;
    public float startY;
    public float gapStartX;
    public float gapStartY;
    public float gapEndX;
    public float gapEndY;
    public float endX;
    public float endY;
}
