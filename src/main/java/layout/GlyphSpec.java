package layout;

import app.notation.Note;

/**
 * One staff-font glyph at x. A raised glyph is drawn offset above the staff bottom; note is the
 * note it belongs to, if any.
 */
public class GlyphSpec {
    public char glyph;
    public float x;
    public float offset;
    public boolean raised;
    public Note note;

    public GlyphSpec() {
    }

    public GlyphSpec(char glyph, float x) {
        this.glyph = glyph;
        this.x = x;
    }

    public GlyphSpec(char glyph, float x, float offset, boolean raised) {
        this.glyph = glyph;
        this.x = x;
        this.offset = offset;
        this.raised = raised;
    }

    public GlyphSpec(char glyph, float x, float offset, boolean raised, Note note) {
        this(glyph, x, offset, raised);
        this.note = note;
    }
}
