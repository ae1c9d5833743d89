/*
 * Event carrying a TimeSignature value.
 */
package com.sc.pianosight.render.helper;

import com.sc.pianosight.model.music.TimeSignature;

class TimeSignatureChangeEvent extends Event {
    TimeSignature timeSignature;
}
