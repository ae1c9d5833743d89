// Stand-in for mididroid's KeySignature meta event (not on Maven Central): called members only.
package com.pdrogfer.mididroid.event.meta;

public class KeySignature extends MetaEvent {
    private final int key;

    public KeySignature(long tick, int key) {
        super(tick);
        this.key = key;
    }

    /** Sharps (positive) or flats (negative) of the key. */
    public int getKey() {
        return key;
    }
}
