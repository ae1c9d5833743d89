/*
 * Mutable field holder with no behavior; externalMidiKeyboardChannel defaults to -1.
 */
package com.sc.pianosight.render.helper;

class NoteOffEventInfo {
    public byte externalMidiKeyboardChannel = -1;
    public int num1920ths;
    public byte midiIndex;
    public byte channel;
}
