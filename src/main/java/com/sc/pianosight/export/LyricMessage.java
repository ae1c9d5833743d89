/*
 * Holds a length and a list of bytes for a lyric message used in export.
 */
package com.sc.pianosight.export;

import java.util.List;

class LyricMessage {
	int len;
	List<Byte> data;
}
