/*
 * Three raw bytes: the combined event type and channel, then two parameters; data only.
 */
package com.sc.pianosight.render.helper;

class MidiMessage {
    byte eventTypeAndChanel;
    byte param1;
    byte param2;
}
