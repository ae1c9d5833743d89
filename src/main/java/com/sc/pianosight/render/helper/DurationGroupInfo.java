/*
 * Plain data holder grouping MIDI note events with their total duration, span, tuplet type and
 * index.
 */
package com.sc.pianosight.render.helper;

import com.sc.pianosight.model.music.TupletType;

import java.util.List;

class DurationGroupInfo {
    public boolean needRestNoteAtBeginning;
    public List<MIDINoteEvent> eventsForGroup;
    public float totalDuration;
    public int span;
    public TupletType tupletType;
    public int index;
}
