/*
 * Plain holder of a timestamp, a delta and an untyped message object.
 */
package com.sc.pianosight.render.helper;

class Event {
    int timestamp;
    int delta;
    Object msg;
}
