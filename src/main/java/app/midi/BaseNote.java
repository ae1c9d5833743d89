/*
 * Base note data: a float weight plus a NoteShape.
 */
package app.midi;

import app.score.NoteShape;

public class BaseNote {
    public float weight;
    public NoteShape shape;
}
