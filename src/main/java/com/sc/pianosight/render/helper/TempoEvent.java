/*
 * MIDI channel event carrying a tempo value stored as a short.
 */
package com.sc.pianosight.render.helper;

class TempoEvent extends MIDIChannelEvent {
    public short tempo;
}
