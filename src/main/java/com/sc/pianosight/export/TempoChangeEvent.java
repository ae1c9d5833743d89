/*
 * Export event that adds a tempo value, stored as a short.
 */
package com.sc.pianosight.export;

class TempoChangeEvent extends Event {
	short tempo;
}
