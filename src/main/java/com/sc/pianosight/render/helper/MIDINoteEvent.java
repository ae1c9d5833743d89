/*
 * One timed note or rest entry with its note message, optional lyric event, track index and tie
 * flag; data only.
 */
package com.sc.pianosight.render.helper;

import com.pdrogfer.mididroid.event.meta.Lyrics;

class MIDINoteEvent {
    public float timestamp;
    public MIDINoteMessage midiNoteMessage;
    public Lyrics lyricEvent;
    public boolean isRest;
    public int trackIndex;
    public boolean isTied;
}
