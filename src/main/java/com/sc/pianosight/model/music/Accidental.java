package com.sc.pianosight.model.music;

/**
 * Sign before a note; NONE means no sign, unlike NATURAL.
 */
public enum Accidental {
  SHARP,
  FLAT,
  NATURAL,  //with a natural sign in front of the note
  NONE,
  DOUBLE_FLAT,
  DOUBLE_SHARP
}
