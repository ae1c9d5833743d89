package app.midi;

import app.score.LyricEvent;

/**
 * Plain field holder; position and event start null, numbers zero.
 */
public final class NoteSlot {
    public int row;
    public int column;
    public float offsetX;
    public float offsetY;
    public CursorPosition position;
    public LyricEvent event;
    public int voice;
    public boolean selected;
    public boolean tied;
}
