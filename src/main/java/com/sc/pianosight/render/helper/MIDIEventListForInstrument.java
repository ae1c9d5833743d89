/*
 * Groups a list of MIDI note events with the channel, program and track index they belong to.
 */
package com.sc.pianosight.render.helper;

import java.util.List;

class MIDIEventListForInstrument {
    public int channel;
    public int program;
    public List<MIDINoteEvent> events;
    public int trackIndex;
}
