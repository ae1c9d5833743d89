/*
 * Export event that adds a key tone to the base event fields.
 */
package com.sc.pianosight.export;

import com.sc.pianosight.model.music.Tone;

class KeySignatureChangeEvent extends Event {
	Tone tone;
}
