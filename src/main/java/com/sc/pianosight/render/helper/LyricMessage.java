/*
 * Holds a length and a list of bytes; the class itself does not check that the two agree.
 */
package com.sc.pianosight.render.helper;

import java.util.List;

class LyricMessage {
    int len;
    List<Byte> data;
}
