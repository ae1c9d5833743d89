/*
 * Holds an event-type-and-channel byte, two parameter bytes and a note-on flag for export.
 */
package com.sc.pianosight.export;

class MidiMessage {
	byte eventTypeAndChanel;
	byte param1;
	byte param2;
	boolean noteOn;
}
