// Stand-in for mididroid's MetaEvent (not on Maven Central): called members only.
package com.pdrogfer.mididroid.event.meta;

import com.pdrogfer.mididroid.event.MidiEvent;

public abstract class MetaEvent extends MidiEvent {
    protected MetaEvent(long tick) {
        super(tick);
    }
}
