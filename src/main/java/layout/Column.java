package layout;

import app.notation.Measure;

import java.util.ArrayList;

/**
 * The layout of one measure on a staff line. x values are relative to the column's left edge.
 * The upper lists are the first voice, the lower lists the second; ending, jump and barline are
 * the measure's 1-based codes.
 */
public class Column {
    public Measure measure;
    public float width;
    /** x where the clef, key and time signature end. */
    public float offset;
    public ArrayList upperNotes = new ArrayList();
    public ArrayList lowerNotes = new ArrayList();
    public ArrayList upperBeams;
    public ArrayList lowerBeams;
    public ArrayList upperTuplets;
    public ArrayList lowerTuplets;
    public ChordSymbol chordSymbol;
    public AccidentalPlacement accidentals;
    public GlyphSpec endGlyph;
    public boolean repeatStart;
    public boolean repeatEnd;
    public float repeatStartX;
    public int jump;
    public int ending;
    public int barline;
    public String rehearsalText;
    public boolean showTempo;

    /** The middle of the part of the column right of the signature. */
    public final float centerX() {
        return (width - offset) / 2.0f + offset;
    }
}
