/*
 * Kinds of bar line: single, double, or the final one.
 */
package com.sc.pianosight.model.music;

public enum BarLine {
  BARLINE_SINGLE,
  BARLINE_DOUBLE,
  BARLINE_FINAL
}
