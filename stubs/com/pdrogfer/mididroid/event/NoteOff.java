// Stand-in for mididroid's NoteOff (not on Maven Central): called members only.
package com.pdrogfer.mididroid.event;

public class NoteOff extends MidiEvent {
    private final int noteValue;

    public NoteOff(long tick, int noteValue) {
        super(tick);
        this.noteValue = noteValue;
    }

    public int getNoteValue() {
        return noteValue;
    }
}
