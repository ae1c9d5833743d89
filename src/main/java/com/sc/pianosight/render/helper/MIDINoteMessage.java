/*
 * Note number, float duration and channel of a single MIDI note; data only.
 */
package com.sc.pianosight.render.helper;

class MIDINoteMessage {
    public int note;
    public float duration;
    public int channel;
}
