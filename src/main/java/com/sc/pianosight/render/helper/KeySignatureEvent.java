/*
 * MIDI channel event with an added program number field; it holds data only.
 */
package com.sc.pianosight.render.helper;

class KeySignatureEvent extends MIDIChannelEvent {
    public int program;
}
