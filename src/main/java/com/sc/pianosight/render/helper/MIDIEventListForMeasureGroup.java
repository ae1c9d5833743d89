/*
 * Raw ArrayList that also carries a time signature event and a separate typed list of note events;
 * the two lists are independent.
 */
package com.sc.pianosight.render.helper;

import java.util.ArrayList;
import java.util.List;

class MIDIEventListForMeasureGroup extends ArrayList {
    public MIDIChannelEvent timeSignatureEvent;
    public List<MIDINoteEvent> events;
}
