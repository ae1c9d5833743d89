/*
 * Pairs a program index with a channel index. Unlike its sibling events, it does not extend Event.
 */
package com.sc.pianosight.export;

class ProgramChangeEvent {
	int programIndex;
	int channelIndex;
}
