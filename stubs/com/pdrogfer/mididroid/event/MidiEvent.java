// Stand-in for mididroid's MidiEvent (not on Maven Central): called members only.
package com.pdrogfer.mididroid.event;

public abstract class MidiEvent {
    private final long tick;

    protected MidiEvent(long tick) {
        this.tick = tick;
    }

    public long getTick() {
        return tick;
    }
}
