/*
 * Base export event holding a timestamp, a delta and an untyped message.
 */
package com.sc.pianosight.export;

class Event {
	int timestamp;
	int delta;
	Object msg;
}
