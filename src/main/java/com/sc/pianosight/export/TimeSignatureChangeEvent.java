/*
 * Export event that adds a time signature to the base event fields.
 */
package com.sc.pianosight.export;

import com.sc.pianosight.model.music.TimeSignature;

class TimeSignatureChangeEvent extends Event {
	TimeSignature timeSignature;
}
