// Stand-in for mididroid's NoteOn (not on Maven Central): called members only. Velocity 0 means note off.
package com.pdrogfer.mididroid.event;

public class NoteOn extends MidiEvent {
    private final int channel;
    private final int noteValue;
    private final int velocity;

    public NoteOn(long tick, int channel, int noteValue, int velocity) {
        super(tick);
        this.channel = channel;
        this.noteValue = noteValue;
        this.velocity = velocity;
    }

    public int getChannel() {
        return channel;
    }

    public int getNoteValue() {
        return noteValue;
    }

    public int getVelocity() {
        return velocity;
    }
}
