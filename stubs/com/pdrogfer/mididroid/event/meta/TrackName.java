// Stand-in for mididroid's TrackName meta event (not on Maven Central): called members only.
package com.pdrogfer.mididroid.event.meta;

public class TrackName extends MetaEvent {
    public TrackName(long tick) {
        super(tick);
    }
}
