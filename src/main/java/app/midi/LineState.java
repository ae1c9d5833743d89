/*
 * Mutable line position (measure, beat, tick), untyped notes list, dirty flag.
 */
package app.midi;

import java.util.ArrayList;

public final class LineState {
    public int measure;
    public int beat;
    public int tick;
    public ArrayList notes;
    public boolean dirty = false;
}
