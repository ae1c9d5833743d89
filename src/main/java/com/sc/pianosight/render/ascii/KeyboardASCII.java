/*
 * Defines char codes for musical symbols: notes, rests, accidentals, dots, slurs, tuplets, grace
 * notes and octave and direction marks. Most symbols take three consecutive codes, one each for F,
 * C and G clef. Related symbols sit in blocks a fixed stride apart.
 */
package com.sc.pianosight.render.ascii;

public class KeyboardASCII {
  /**
   * These marks, the rest, empty-note and grace-off codes, and the dots all fall below 0x80; the
   * rest lie above plain ASCII.
   */
  public static char OCTAVE_VA = 0x29;

  public static char OCTAVE_VB = 0x2A;

  public static char FORWARD = 0x2C;

  public static char BACKWARD = 0x2B;

  /**
   * Tuplet blocks step by 0x21: triplet 0x03f0, duplet 0x0411, quadruplet 0x0432, quintuplet
   * 0x0453, sextuplet 0x0474. Each is followed by its C and G clef codes.
   */
  public static char FIRST_TRIPLET_ASCII_FCLEF = 0x03f0;

  public static char FIRST_TRIPLET_ASCII_CCLEF = 0x03f1;

  public static char FIRST_TRIPLET_ASCII_GCLEF = 0x03f2;

  public static char FIRST_DUPLET_ASCII_FCLEF = 0x0411;

  public static char FIRST_DUPLET_ASCII_CCLEF = 0x0412;

  public static char FIRST_DUPLET_ASCII_GCLEF = 0x0413;

  public static char FIRST_QUADRUPLET_ASCII_FCLEF = 0x0432;

  public static char FIRST_QUADRUPLET_ASCII_CCLEF = 0x0433;

  public static char FIRST_QUADRUPLET_ASCII_GCLEF = 0x0434;

  public static char FIRST_QUINTUPLET_ASCII_FCLEF = 0x0453;

  public static char FIRST_QUINTUPLET_ASCII_CCLEF = 0x0454;

  public static char FIRST_QUINTUPLET_ASCII_GCLEF = 0x0455;

  public static char FIRST_SEXTUPLET_ASCII_FCLEF = 0x0474;

  public static char FIRST_SEXTUPLET_ASCII_CCLEF = 0x0475;

  public static char FIRST_SEXTUPLET_ASCII_GCLEF = 0x0476;

  /**
   * Declared among the single flats, but its C and G clef partners follow at 0x037b and 0x037c.
   */
  public static char FIRST_DOUBLE_FLAT_ASCII_FCLEF = 0x037a;

  /**
   * Accidental-style blocks step by 0x20: sharp 0x0270, flat 0x0290, natural 0x02B0, slur 0x02D0.
   * Double sharp 0x035a and double flat 0x037a are also 0x20 apart.
   */
  public static char FIRST_FLAT_ASCII_FCLEF = 0x0290;

  public static char FIRST_FLAT_ASCII_CCLEF = 0x0291;

  public static char FIRST_FLAT_ASCII_GCLEF = 0x0292;

  public static char FIRST_DOUBLE_FLAT_ASCII_CCLEF = 0x037b;

  public static char FIRST_DOUBLE_FLAT_ASCII_GCLEF = 0x037c;

  public static char FIRST_NATURAL_ASCII_FCLEF = 0x02B0;

  public static char FIRST_NATURAL_ASCII_CCLEF = 0x02B1;

  public static char FIRST_NATURAL_ASCII_GCLEF = 0x02B2;

  public static char FIRST_SLUR_ASCII_FCLEF = 0x02D0;

  public static char FIRST_SLUR_ASCII_CCLEF = 0x02D1;

  public static char FIRST_SLUR_ASCII_GCLEF = 0x02D2;

  public static char FIRST_DOUBLE_SHARP_ASCII_FCLEF = 0x035a;

  public static char FIRST_DOUBLE_SHARP_ASCII_CCLEF = 0x035b;

  public static char FIRST_DOUBLE_SHARP_ASCII_GCLEF = 0x035c;

  public static char FIRST_SHARP_ASCII_FCLEF = 0x0270;

  public static char FIRST_SHARP_ASCII_CCLEF = 0x0271;

  public static char FIRST_SHARP_ASCII_GCLEF = 0x0272;

  /**
   * Dot codes 0x005C to 0x005E stay in the single-byte range, unlike the note blocks.
   */
  public static char FIRST_DOT_ASCII_FCLEF = 0x005C;

  public static char FIRST_DOT_ASCII_CCLEF = 0x005D;

  public static char FIRST_DOT_ASCII_GCLEF = 0x005E;

  public static char FIRST_REST_NOTE_ASCII = 0x33;

  /**
   * Note blocks step by 0x20 as the duration halves: whole 0x00b0, half 0x00D0, quarter 0x00f0,
   * eighth 0x0110, sixteenth 0x0130, 32nd 0x0150, 64th 0x0170. The sixteenth block is declared
   * last although it sits between eighth and 32nd.
   */
  public static char FIRST_WHOLE_NOTE_ASCII_FCLEF = 0x00b0;

  public static char FIRST_WHOLE_NOTE_ASCII_CCLEF = 0x00b1;

  public static char FIRST_WHOLE_NOTE_ASCII_GCLEF = 0x00b2;

  public static char FIRST_HALF_NOTE_ASCII_FCLEF = 0x00D0;

  public static char FIRST_HALF_NOTE_ASCII_CCLEF = 0x00D1;

  public static char FIRST_HALF_NOTE_ASCII_GCLEF = 0x00D2;

  public static char FIRST_QUARTER_NOTE_ASCII_FCLEF = 0x00f0;

  public static char FIRST_QUARTER_NOTE_ASCII_CCLEF = 0x00f1;

  public static char FIRST_QUARTER_NOTE_ASCII_GCLEF = 0x00f2;

  public static char FIRST_EIGHT_NOTE_ASCII_FCLEF = 0x0110;

  public static char FIRST_EIGHT_NOTE_ASCII_CCLEF = 0x0111;

  public static char FIRST_EIGHT_NOTE_ASCII_GCLEF = 0x0112;

  public static char FIRST_32ND_NOTE_ASCII_FCLEF = 0x0150;

  public static char FIRST_32ND_NOTE_ASCII_CCLEF = 0x0151;

  public static char FIRST_32ND_NOTE_ASCII_GCLEF = 0x0152;

  public static char FIRST_64TH_NOTE_ASCII_FCLEF = 0x0170;

  public static char FIRST_64TH_NOTE_ASCII_CCLEF = 0x0171;

  public static char FIRST_64TH_NOTE_ASCII_GCLEF = 0x0172;

  public static char FIRST_SIXTEENTH_NOTE_ASCII_FCLEF = 0x0130;

  public static char FIRST_SIXTEENTH_NOTE_ASCII_CCLEF = 0x0131;

  public static char FIRST_SIXTEENTH_NOTE_ASCII_GCLEF = 0x0132;

  public static char EMPTY_NOTE_CHAR_ASCII = 0x26;

  public static char DOTTED_REST_ASCII = 0x00a1;

  public static char GRACE_NOTES_APPO_ASCII = 0x00a1;

  public static char GRACE_NOTES_ACCI_ASCII = 0x00a2;

  public static char GRACE_NOTES_OFF_ASCII = 0x0059;

  /**
   * Rest tuplets keep the 0x21 stride, running 0x0403, 0x0424, 0x0445, 0x0466, 0x0487. Each lies
   * 0x13 above its tuplet's F clef code, for example 0x03f0 + 0x13 = 0x0403.
   */
  public static char REST_TRIPLET_ASCII = 0x0403;

  public static char REST_DUPLET_ASCII = 0x0424;

  public static char REST_QUADRUPLET_ASCII = 0x0445;

  public static char REST_QUINTUPLET_ASCII = 0x0466;

  public static char REST_SEXTUPLET_ASCII = 0x0487;

}
