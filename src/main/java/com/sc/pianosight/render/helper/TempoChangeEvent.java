/*
 * Event that carries a new tempo value stored as a short.
 */
package com.sc.pianosight.render.helper;

class TempoChangeEvent extends Event {
    short tempo;
}
