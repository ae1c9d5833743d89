/*
 * Pairs a mididroid meta event with a float timestamp; data only.
 */
package com.sc.pianosight.render.helper;

import com.pdrogfer.mididroid.event.meta.MetaEvent;

class MIDIChannelEvent {
    public MetaEvent event;
    public float timestamp;
}
