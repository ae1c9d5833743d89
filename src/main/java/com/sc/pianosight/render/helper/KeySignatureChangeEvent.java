/*
 * Event subtype that adds the Tone of a key signature change to the timestamp, delta and message.
 */
package com.sc.pianosight.render.helper;

import com.sc.pianosight.model.music.Tone;

class KeySignatureChangeEvent extends Event {
    Tone tone;
}
