/*
 * One note's row, column, offsets, cursor, lyrics event, voice, selection and tie flags.
 */
package app.midi;

import com.pdrogfer.mididroid.event.meta.Lyrics;

public final class NoteSlot {
    public int row;
    public int column;
    public float offsetX;
    public float offsetY;
    public CursorPosition position;
    public Lyrics event;
    public int voice;
    public boolean selected;
    public boolean tied;
}
