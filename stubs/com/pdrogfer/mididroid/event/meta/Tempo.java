// Stand-in for mididroid's Tempo meta event (not on Maven Central): called members only.
package com.pdrogfer.mididroid.event.meta;

public class Tempo extends MetaEvent {
    private final int microsecondsPerQuarterNote;

    public Tempo(long tick, int microsecondsPerQuarterNote) {
        super(tick);
        this.microsecondsPerQuarterNote = microsecondsPerQuarterNote;
    }

    public float getBpm() {
        return 60000000f / microsecondsPerQuarterNote;
    }
}
