// Stand-in for mididroid's MidiTrack (not on Maven Central): called members only.
package com.pdrogfer.mididroid;

import com.pdrogfer.mididroid.event.MidiEvent;

import java.util.ArrayList;

public class MidiTrack {
    private final ArrayList<MidiEvent> events = new ArrayList<>();

    /** The events in file order, which is tick order. */
    public ArrayList<MidiEvent> getEvents() {
        return events;
    }
}
