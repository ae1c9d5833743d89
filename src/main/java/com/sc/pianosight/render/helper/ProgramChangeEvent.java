/*
 * Holds a channel index and the program index chosen for it.
 */
package com.sc.pianosight.render.helper;

class ProgramChangeEvent {
    int channelIndex;
    int programIndex;
}
