/*
 * A BaseNote that additionally carries an integer count.
 */
package app.midi;

public final class NoteSpan extends BaseNote {
    public int count;
}
