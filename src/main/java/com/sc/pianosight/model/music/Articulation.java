package com.sc.pianosight.model.music;

/**
 * How a note is played; ARTICULATION_NONE marks no articulation.
 */
public enum Articulation {
  ARTICULATION_NONE,
  STACCATO,   // play the notes short.
  STACCATISSIMO,  // play the notes extremely short.
  ACCENTO,  //play the note louder than the normal note.
  MARCATO,  //emphasize the note more than the notes with accents.
  TENUTO,  //hold or stress the note for its full nominal value.
  FERMATA
}
