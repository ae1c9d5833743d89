package app.notation;

import java.util.List;

/**
 * Helpers for building the chord and number lists of a bar.
 */
public final class ListUtils {

    private ListUtils() {
    }

    /**
     * Adds the chord to the list and returns a new chord to fill in next.
     */
    public static NoteChord chainNote(List chords, NoteChord chord) {
        chords.add(chord);
        return new NoteChord();
    }

    /**
     * Adds the values to the list in order.
     */
    public static void addAll(List list, int... values) {
        for (int value : values) {
            list.add(value);
        }
    }
}
