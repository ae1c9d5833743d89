/*
 * Maps each Instrument to display names, abbreviations, clefs, MIDI program numbers, transposition
 * amounts and playback substitutes, using only static tables and switches with no instance state.
 * Most lookups first find the instrument's position in INSTRUMENTS with getInstrumentIndex. They
 * then read the same position from a parallel array, so those five 60-entry tables must keep one
 * order. The transposition and playback-substitute methods switch on enum ordinals instead, so
 * they depend on the declaration order of Instrument. A separate set of arrays sorts instruments
 * into 11 named groups, each with its own name and label lists.
 */
package com.sc.pianosight.model.music;

import java.io.Serializable;

public class MusicInstruments implements Serializable {

  /**
   * Equals the number of entries in INSTRUMENT_GROUP_NAMES and the number of
   * INSTRUMENT_GROUP_n_INSTRUMENTS arrays, for n from 1 to 11.
   */
  public static final int NUM_OF_INSTRUMENT_GROUPS = 11;
  /**
   * Master order of the 60 instruments: index i here is index i in INSTRUMENT_NAMES,
   * INSTRUMENT_NAMES_WITH_CLEFS, INSTRUMENT_ABBREVIATED_NAMES and INSTRUMENT_MIDI_PROGRAMS. For
   * example, index 11 is VIOLA, "Viola", "Vla." and program 42. Adding or moving an entry means
   * doing the same in all four arrays. Index 0, PIANO, is also what getInstrumentIndex,
   * getInstrumentFromName and getInstrumentFromInstrumentID fall back to on a miss.
   */
  public static Instrument[] INSTRUMENTS = {Instrument.PIANO, Instrument.ELECTRIC_PIANO, Instrument.GLOCKENSPIEL, Instrument.TUBULAR_BELLS, Instrument.DULCIMER, Instrument.GUITAR,
          Instrument.STEEL_GUITAR, Instrument.ELECTRIC_GUITAR, Instrument.GUITAR_BASS, Instrument.ELECTRIC_GUITAR_BASS, Instrument.VIOLIN, Instrument.VIOLA, Instrument.CELLO,
          Instrument.CONTRA_BASS, Instrument.FLUTE, Instrument.PAN_FLUTE, Instrument.OBOE, Instrument.BASSOON, Instrument.TROMBONE, Instrument.TUBA, Instrument.EUPHONIUM, Instrument.SOPRANO_SAX,
          Instrument.ALTO_SAX, Instrument.TENOR_SAX, Instrument.BARITONE_SAX, Instrument.TRUMPET, Instrument.C_TRUMPET, Instrument.BB_CORNET, Instrument.EB_CORNET, Instrument.FLUGEL_HORN,
          Instrument.CLARINET, Instrument.EB_CLARINET, Instrument.ALTO_CLARINET, Instrument.BASS_CLARINET, Instrument.FRENCH_HORN, Instrument.ENGLISH_HORN, Instrument.PICCOLO, Instrument.HARP,
          Instrument.VIBRAPHONE, Instrument.XYLOPHONE, Instrument.VOICE, Instrument.SOPRANO, Instrument.ALTO, Instrument.TENOR, Instrument.BASS, Instrument.SITAR, Instrument.BANJO,
          Instrument.KOTO, Instrument.HARPSICHORD, Instrument.CLAVINET, Instrument.CELESTA, Instrument.MARIMBA, Instrument.ACCORDION, Instrument.TIMPANI, Instrument.OCARINA, Instrument.BAG_PILE,
          Instrument.FIDDLE, Instrument.UKULELE, Instrument.MANDOLIN, Instrument.DRUM};

  /**
   * Position k names group k+1, whose members are in INSTRUMENT_GROUP_(k+1)_INSTRUMENTS; for
   * example, position 6, "Brass", goes with INSTRUMENT_GROUP_7_INSTRUMENTS.
   */
  public static String[] INSTRUMENT_GROUP_NAMES = {"Strings", "Guitar", "Piano", "Chromatic Percussion", "Organ", "Voice", "Brass", "Reed", "Pipe", "Ethnic", "Percussion"};
  /**
   * Each INSTRUMENT_GROUP_n_INSTRUMENTS array lines up by position with INSTRUMENT_GROUP_n and
   * INSTRUMENT_GROUP_n_WITH_CLEFS, so entry j of all three describes the same instrument, e.g.
   * entry 4 here is TIMPANI, "Timpani" and "Timpani (F clef)".
   */
  public static Instrument[] INSTRUMENT_GROUP_1_INSTRUMENTS = {Instrument.VIOLIN, Instrument.VIOLA, Instrument.CELLO, Instrument.CONTRA_BASS, Instrument.TIMPANI, Instrument.HARP};
  public static Instrument[] INSTRUMENT_GROUP_2_INSTRUMENTS = {Instrument.GUITAR, Instrument.STEEL_GUITAR, Instrument.ELECTRIC_GUITAR, Instrument.GUITAR_BASS, Instrument.ELECTRIC_GUITAR_BASS,
          Instrument.UKULELE, Instrument.MANDOLIN};
  /**
   * ELECTRIC_PIANO is in INSTRUMENTS but in none of the eleven group arrays.
   */
  public static Instrument[] INSTRUMENT_GROUP_3_INSTRUMENTS = {Instrument.PIANO, Instrument.HARPSICHORD, Instrument.CLAVINET};
  public static Instrument[] INSTRUMENT_GROUP_4_INSTRUMENTS = {Instrument.CELESTA, Instrument.GLOCKENSPIEL, Instrument.VIBRAPHONE, Instrument.MARIMBA, Instrument.XYLOPHONE,
          Instrument.TUBULAR_BELLS, Instrument.DULCIMER};
  public static Instrument[] INSTRUMENT_GROUP_5_INSTRUMENTS = {Instrument.ACCORDION};
  public static Instrument[] INSTRUMENT_GROUP_6_INSTRUMENTS = {Instrument.VOICE, Instrument.SOPRANO, Instrument.ALTO, Instrument.TENOR, Instrument.BASS};
  public static Instrument[] INSTRUMENT_GROUP_7_INSTRUMENTS = {Instrument.TRUMPET, Instrument.C_TRUMPET, Instrument.BB_CORNET, Instrument.EB_CORNET, Instrument.FLUGEL_HORN, Instrument.TROMBONE,
          Instrument.TUBA, Instrument.EUPHONIUM, Instrument.FRENCH_HORN};
  public static Instrument[] INSTRUMENT_GROUP_8_INSTRUMENTS = {Instrument.SOPRANO_SAX, Instrument.ALTO_SAX, Instrument.TENOR_SAX, Instrument.BARITONE_SAX, Instrument.OBOE, Instrument.ENGLISH_HORN,
          Instrument.BASSOON, Instrument.CLARINET, Instrument.EB_CLARINET, Instrument.ALTO_CLARINET, Instrument.BASS_CLARINET};
  public static Instrument[] INSTRUMENT_GROUP_9_INSTRUMENTS = {Instrument.PICCOLO, Instrument.FLUTE, Instrument.PAN_FLUTE, Instrument.OCARINA};
  public static Instrument[] INSTRUMENT_GROUP_10_INSTRUMENTS = {Instrument.SITAR, Instrument.BANJO, Instrument.KOTO, Instrument.BAG_PILE, Instrument.FIDDLE};
  public static Instrument[] INSTRUMENT_GROUP_11_INSTRUMENTS = {Instrument.DRUM};
  /**
   * Short labels for group 1 in the same order as INSTRUMENT_GROUP_1_INSTRUMENTS; groups 2 to 11
   * follow the same pattern.
   */
  public static String[] INSTRUMENT_GROUP_1 = {"Violin", "Viola", "Cello", "Contrabass", "Timpani", "Harp"};
  public static String[] INSTRUMENT_GROUP_2 = {"Guitar", "Guitar (steel)", "E. Guitar", "Bass Guitar", "E. Bass Guitar", "Ukulele", "Mandolin"};
  public static String[] INSTRUMENT_GROUP_3 = {"Piano", "Harpsichord", "Clavinet"};
  public static String[] INSTRUMENT_GROUP_4 = {"Celesta", "Glockenspiel", "Vibraphone", "Marimba", "Xylophone", "Tubular Bells", "Dulcimer"};
  public static String[] INSTRUMENT_GROUP_5 = {"Accordion"};
  public static String[] INSTRUMENT_GROUP_6 = {"Voice", "Soprano", "Alto", "Tenor", "Bass"};
  public static String[] INSTRUMENT_GROUP_7 = {"Bb Trumpet", "C Trumpet", "Bb Cornet", "Eb Cornet", "Flugelhorn", "Trombone", "Tuba", "Euphonium", "French Horn"};
  public static String[] INSTRUMENT_GROUP_8 = {"Soprano Sax", "Alto Sax", "Tenor Sax", "Baritone Sax", "Oboe", "English Horn", "Bassoon", "Bb Clarinet", "Eb Clarinet", "Alto Clarinet", "Bass Clarinet"};
  public static String[] INSTRUMENT_GROUP_9 = {"Piccolo", "Flute", "Pan Flute", "Ocarina"};
  public static String[] INSTRUMENT_GROUP_10 = {"Sitar", "Banjo", "Koto", "Bag Pile", "Fiddle"};
  public static String[] INSTRUMENT_GROUP_11 = {"Drumset"};
  /**
   * Same order as INSTRUMENT_GROUP_1, with each label extended by the clef the instrument is
   * written in.
   */
  public static String[] INSTRUMENT_GROUP_1_WITH_CLEFS = {"Violin (G clef)", "Viola (C clef)", "Cello (F clef)", "Contrabass (F clef)", "Timpani (F clef)", "Harp (G-F clef)"};
  public static String[] INSTRUMENT_GROUP_2_WITH_CLEFS = {"Guitar (G clef)", "Guitar (steel) (G clef)", "Electric Guitar (G clef)", "Bass Guitar (F clef)", "Electric Bass Guitar (F clef)",
          "Ukulele (G clef)", "Mandolin (G clef)"};
  public static String[] INSTRUMENT_GROUP_3_WITH_CLEFS = {"Piano (G-F clef)", "Harpsichord (G-F clef)", "Clavinet (G-F clef)"};
  public static String[] INSTRUMENT_GROUP_4_WITH_CLEFS = {"Celesta (G-F clef)", "Glockenspiel (G clef)", "Vibraphone (G clef)", "Marimba (G-F clef)", "Xylophone (G clef)", "Tubular Bells (G clef)",
          "Dulcimer (G clef)"};
  public static String[] INSTRUMENT_GROUP_5_WITH_CLEFS = {"Accordion (G-F clef)"};
  public static String[] INSTRUMENT_GROUP_6_WITH_CLEFS = {"Voice (G clef)", "Soprano (G clef)", "Alto (G clef)", "Tenor (G clef)", "Bass (F clef)"};
  public static String[] INSTRUMENT_GROUP_7_WITH_CLEFS = {"Bb Trumpet (G clef)", "C Trumpet (G clef)", "Bb Cornet (G clef)", "Eb Cornet (G clef)", "Flugelhorn (G clef)", "Trombone (F clef)",
          "Tuba (F clef)", "Euphonium (F clef)", "French Horn (G clef)"};
  public static String[] INSTRUMENT_GROUP_8_WITH_CLEFS = {"Soprano Sax (G clef)", "Alto Sax (G clef)", "Tenor Sax (G clef)", "Baritone Sax (G clef)", "Oboe (G clef)", "English Horn (G clef)",
          "Bassoon (F clef)", "Bb Clarinet (G clef)", "Eb Clarinet (G clef)", "Alto Clarinet (G clef)", "Bass Clarinet (G clef)"};
  public static String[] INSTRUMENT_GROUP_9_WITH_CLEFS = {"Piccolo (G clef)", "Flute (G clef)", "Pan Flute (G clef)", "Ocarina (G clef)"};
  public static String[] INSTRUMENT_GROUP_10_WITH_CLEFS = {"Sitar (G clef)", "Banjo (G clef)", "Koto (G clef)", "Bag Pile (G clef)", "Fiddle (G clef)"};
  public static String[] INSTRUMENT_GROUP_11_WITH_CLEFS = {"Drumset"};
  /**
   * Per-group program numbers on the same numbering as INSTRUMENT_MIDI_PROGRAMS, e.g. 41 for
   * violin in both.
   */
  public static int[] INSTRUMENT_MIDI_PROGRAMS_GROUP_1 = {41, 42, 43, 44};
  public static int[] INSTRUMENT_MIDI_PROGRAMS_GROUP_2 = {25, 33, 25, 25};
  public static int[] INSTRUMENT_MIDI_PROGRAMS_GROUP_3 = {1, 7, 8};
  public static int[] INSTRUMENT_MIDI_PROGRAMS_GROUP_4 = {9, 10, 12, 13, 14, 15, 16};
  public static int[] INSTRUMENT_MIDI_PROGRAMS_GROUP_5 = {22};
  public static int[] INSTRUMENT_MIDI_PROGRAMS_GROUP_6 = {53, 53, 53, 53, 53};
  public static int[] INSTRUMENT_MIDI_PROGRAMS_GROUP_7 = {57, 57, 57, 57, 57, 58, 59, 59, 61};
  public static int[] INSTRUMENT_MIDI_PROGRAMS_GROUP_8 = {65, 66, 67, 68, 69, 70, 71, 72, 72, 72, 72};
  public static int[] INSTRUMENT_MIDI_PROGRAMS_GROUP_9 = {73, 74, 76, 80};
  public static int[] INSTRUMENT_MIDI_PROGRAMS_GROUP_10 = {105, 106, 108, 110, 111};
  public static int[] INSTRUMENT_MIDI_PROGRAMS_GROUP_11 = {128};


  /**
   * Clef-labelled names, one per INSTRUMENTS position, read by getInstrumentNameWithClefs; the
   * eight "G-F clef" entries are exactly the instruments useGrandClef accepts.
   */
  static String[] INSTRUMENT_NAMES_WITH_CLEFS = {"Piano (G-F clef)", "Electric Piano (G-F clef)", "Glockenspiel (G clef)", "Tubular Bells (G clef)", "Dulcimer (G clef)", "Guitar (G clef)",
          "Guitar (steel) (G clef)", "Electric Guitar (G clef)", "Bass Guitar (F clef)", "Electric Bass Guitar (F clef)", "Violin (G clef)", "Viola (alto clef)", "Cello (F clef)",
          "Contrabass (F clef)", "Flute (G clef)", "Pan Flute (G clef)", "Oboe (G clef)", "Bassoon (F clef)", "Trombone (F clef)", "Tuba (F clef)", "Euphonium (F clef)", "Soprano Sax (G clef)",
          "Alto Sax (G clef)", "Tenor Sax (G clef)", "Baritone Sax (G clef)", "Bb Trumpet (G clef)", "C Trumpet (G clef)", "Bb Cornet (G clef)", "Eb Cornet (G clef)", "Flugelhorn (G clef)",
          "Bb Clarinet (G clef)", "Eb Clarinet (G clef)", "Alto Clarinet (G clef)", "Bass Clarinet (G clef)", "French Horn (G clef)", "English Horn (G clef)", "Piccolo (G clef)", "Harp (G-F clef)",
          "Vibraphone (G clef)", "Xylophone (G clef)", "Voice (G clef)", "Soprano (G clef)", "Alto (G clef)", "Tenor (G clef)", "Bass (F clef)", "Sitar (G clef)", "Banjo (G clef)",
          "Koto (G clef)", "Harpsichord (G-F clef)", "Clavinet (G-F clef)", "Celesta (G-F clef)", "Marimba (G-F clef)", "Accordion (G-F clef)", "Timpani (F clef)", "Ocarina (G clef)",
          "Bag Pile (G clef)", "Fiddle (G clef)", "Ukulele (G clef)", "Mandolin (G clef)", "Drumset"};
  /**
   * Short names by INSTRUMENTS position. getInstrumentName reads them and getInstrumentFromName
   * matches text against them, so changing a name here also changes which text parses back to that
   * instrument.
   */
  static String[] INSTRUMENT_NAMES = {"Piano", "E. Piano", "Glockenspiel", "Tubular Bells", "Dulcimer", "Guitar", "Guitar (steel)", "E. Guitar", "Bass Guitar", "E. Bass Guitar", "Violin", "Viola", "Cello",
          "Contrabass", "Flute", "Pan Flute", "Oboe", "Bassoon", "Trombone", "Tuba", "Euphonium", "Soprano Sax", "Alto Sax", "Tenor Sax", "Baritone Sax", "Bb Trumpet", "C Trumpet", "Bb Cornet",
          "Eb Cornet", "Flugelhorn", "Bb Clarinet", "Eb Clarinet", "Alto Clarinet", "Bass Clarinet", "French Horn", "English Horn", "Piccolo", "Harp", "Vibraphone", "Xylophone", "Voice", "Soprano",
          "Alto", "Tenor", "Bass", "Sitar", "Banjo", "Koto", "Harpsichord", "Clavinet", "Celesta", "Marimba", "Accordion", "Timpani", "Ocarina", "Bag Pile", "Fiddle", "Ukulele", "Mandolin", "Drumset"};
  /**
   * Abbreviations by INSTRUMENTS position, read by getInstrumentAbbreviatedName; the four voice
   * parts at indexes 41 to 44 shorten to single letters, e.g. TENOR to "T".
   */
  static String[] INSTRUMENT_ABBREVIATED_NAMES = {"Pno.", "E. Pno.", "Gl.", "T.B.", "Dlc.", "Gtr.", "Gtr. st.", "E. Gtr.", "Bass", "E. Bass", "Vln.", "Vla.", "Vc.", "Cb.", "Fl.", "Pn. Fl.", "Ob.",
          "Bsn.", "Trb.", "Tu.", "Eu.", "S. Sax.", "A. Sax.", "T. Sax.", "Bar. Sax.", "Bb Tpt.", "C Tpt.", "Bb Cnt.", "Eb Cnt.", "Flghn.", "Bb Cl.", "Eb Cl.", "A Cl.", "B Cl.", "Hn.", "E. Hn.", "Picc.",
          "Hrp.", "Vib.", "Xyl.", "Vo.", "S", "A", "T", "B", "Si.", "Bj.", "Ko.", "Hch.", "Clav.", "Cel.", "Mrb.", "Acc.", "Timp.", "Oca.", "B.P.", "Fddl.", "Uk.", "Mdn.", "Dr."};

  /**
   * Program number for each INSTRUMENTS position, returned by getMidiProgramIndex. For many
   * instruments the value is one more than the program that calculateInstrumentFromMIDIProgram
   * maps back to it: VIOLIN is 41 here and 40 there, and PIANO is 1 here and 0 to 3 there. Several
   * instruments share a value, such as the five trumpet and cornet kinds at 57.
   */
  static int[] INSTRUMENT_MIDI_PROGRAMS = {1, 5, 10, 15, 16, 25, 26, 28, 33, 34, 41, 42, 43, 44, 74, 76, 69, 71, 58, 59, 59, 65, 66, 67, 68, 57, 57, 57, 57, 57, 72, 72, 72, 72, 61, 70, 73, 47, 12,
          14, 53, 53, 53, 53, 53, 105, 106, 108, 7, 8, 9, 13, 22, 48, 80, 110, 111, 25, 25, 128};


  /**
   * The listed cases give G, VIOLA gives C and DRUM gives NEUTRAL; every other constant, e.g.
   * CELLO, FIDDLE or UNDEFINED_INSTRUMENT, leaves the switch and gets F. Grand-staff instruments
   * get no special case: PIANO yields G and MARIMBA yields F. A null argument makes the enum
   * switch throw NullPointerException.
   */
  public static Clef getClefForSingleClefInstrument(Instrument instrument) {
    switch (instrument) {
      case PIANO:
      case ELECTRIC_PIANO:
      case GLOCKENSPIEL:
      case TUBULAR_BELLS:
      case DULCIMER:
      case GUITAR:
      case STEEL_GUITAR:
      case ELECTRIC_GUITAR:
      case VIOLIN:
      case FLUTE:
      case OBOE:
      case SOPRANO_SAX:
      case ALTO_SAX:
      case TENOR_SAX:
      case BARITONE_SAX:
      case CLARINET:
      case EB_CLARINET:
      case ALTO_CLARINET:
      case BASS_CLARINET:
      case TRUMPET:
      case C_TRUMPET:
      case BB_CORNET:
      case EB_CORNET:
      case FLUGEL_HORN:
      case FRENCH_HORN:
      case ENGLISH_HORN:
      case PICCOLO:
      case HARP:
      case VIBRAPHONE:
      case XYLOPHONE:
      case VOICE:
      case SOPRANO:
      case ALTO:
      case TENOR:
      case SITAR:
      case BANJO:
      case KOTO:
      case PAN_FLUTE:
      case OCARINA:
      case BAG_PILE:
      case UKULELE:
      case MANDOLIN:
        return Clef.G;
      case VIOLA:
        return Clef.C;
      case DRUM:
        return Clef.NEUTRAL;
    }
    return Clef.F;
  }

  /**
   * Linear search by identity over the 60 entries. A miss, including null or UNDEFINED_INSTRUMENT,
   * returns 0, so every name, abbreviation and program lookup built on this method answers with
   * PIANO's values instead of failing.
   */
  public static int getInstrumentIndex(Instrument instrument) {
    for (int i = 0; i < INSTRUMENTS.length; i++) {
      if (instrument == INSTRUMENTS[i]) return i;
    }
    return 0;
  }

  /**
   * For example, CELLO sits at index 12 and gives "Cello"; an instrument not in INSTRUMENTS gives
   * "Piano".
   */
  public static String getInstrumentName(Instrument instrument) {
    int instrumentIndex = getInstrumentIndex(instrument);
    return INSTRUMENT_NAMES[instrumentIndex];
  }

  /**
   * Uses the same index as getInstrumentName but reads the clef-labelled table, so VIOLA gives
   * "Viola (alto clef)".
   */
  public static String getInstrumentNameWithClefs(Instrument instrument) {
    int instrumentIndex = getInstrumentIndex(instrument);
    return INSTRUMENT_NAMES_WITH_CLEFS[instrumentIndex];
  }

  /**
   * Case-insensitive match against INSTRUMENT_NAMES only, where the first match wins. "e. guitar"
   * gives ELECTRIC_GUITAR, but clef labels or abbreviations such as "Vln." never match.
   */
  public static Instrument getInstrumentFromName(String name) {
    // The table spells this entry "Drumset", so the bare word needs its own check.
    if ("Drum".equalsIgnoreCase(name)) return Instrument.DRUM;
    for (int i = 0; i < INSTRUMENT_NAMES.length; i++) {
      if (INSTRUMENT_NAMES[i].equalsIgnoreCase(name)) return INSTRUMENTS[i];
    }
    // No match, including a null name, gives PIANO rather than UNDEFINED_INSTRUMENT.
    return INSTRUMENTS[0];
  }

  /**
   * Compares the id with the val field of each listed constant in INSTRUMENTS order and returns
   * the first hit; an id that no listed constant carries yields PIANO.
   */
  public static Instrument getInstrumentFromInstrumentID(int instrumentID) {
    for (int i = 0; i < INSTRUMENTS.length; i++) {
      if (instrumentID == INSTRUMENTS[i].val) return INSTRUMENTS[i];
    }
    return INSTRUMENTS[0];
  }

  public static String getInstrumentAbbreviatedName(Instrument instrument) {
    int instrumentIndex = getInstrumentIndex(instrument);
    return INSTRUMENT_ABBREVIATED_NAMES[instrumentIndex];
  }

  /**
   * Returns the program number itself, not an array index; an unlisted instrument gets PIANO's 1.
   */
  public static int getMidiProgramIndex(Instrument instrument) {
    int instrumentIndex = getInstrumentIndex(instrument);
    return INSTRUMENT_MIDI_PROGRAMS[instrumentIndex];
  }

  // Cases are Instrument enum ordinals
  public static int getTransposingSemitoneForInstrument(Instrument instrument) {
    // Switching on ordinal ties each case to the declaration order of Instrument, so inserting or
    // moving a constant there changes which instrument a case hits. The case groups and their
    // signs match getTransposingDiatonicForInstrument, which gives staff steps where this gives
    // semitones: ordinal 24 yields -14 here and -8 there, so the two methods must be edited
    // together. Unlisted ordinals give 0.
    switch (instrument.ordinal()) {
      case 57:
        return 2;
      case 22:
      case 26:
      case 28:
      case 30:
      case 31:
        return -2;
      case 23:
      case 33:
        return -9;
      case 24:
      case 34:
        return -14;
      case 25:
        return -21;
      case 29:
      case 32:
        return 3;
      case 35:
      case 36:
        return -7;
    }
    return 0;
  }

  // Cases are Instrument enum ordinals
  public static Instrument getPlaybackInstrumentForInstrument(Instrument instrument) {
    // Also ordinal-based: the listed ordinals are redirected to VOICE, TRUMPET, CLARINET, GUITAR
    // or TUBA, and any other instrument is returned unchanged. A null argument throws
    // NullPointerException from ordinal().
    switch (instrument.ordinal()) {
      case 42:
      case 43:
      case 44:
      case 45:
        return Instrument.VOICE;
      case 27:
      case 28:
      case 29:
      case 30:
        return Instrument.TRUMPET;
      case 32:
      case 33:
      case 34:
        return Instrument.CLARINET;
      case 58:
      case 59:
        return Instrument.GUITAR;
      case 21:
        return Instrument.TUBA;
    }
    return instrument;
  }

  public static int getPlaybackAddedSemitones(Instrument instrument) {
    // Octave shifts by enum constant: -12 lowers by one octave, 12 raises by one, and 24 raises
    // GLOCKENSPIEL by two. Every other constant, including UNDEFINED_INSTRUMENT, gets 0, and null
    // throws NullPointerException in the enum switch.
    switch (instrument) {
      case TENOR:
      case GUITAR:
      case STEEL_GUITAR:
      case ELECTRIC_GUITAR:
      case BANJO:
      case CONTRA_BASS:
        return -12;
      case PICCOLO:
      case XYLOPHONE:
      case CELESTA:
        return 12;
      case GLOCKENSPIEL:
        return 24;
    }
    return 0;
  }

  // Cases are Instrument enum ordinals
  public static int getTransposingDiatonicForInstrument(Instrument instrument) {
    // Mirrors getTransposingSemitoneForInstrument case for case, pairing 2 semitones with 1 step,
    // -2 with -1, -9 with -5, -14 with -8, -21 with -12, 3 with 2 and -7 with -4.
    switch (instrument.ordinal()) {
      case 57:
        return 1;
      case 22:
      case 26:
      case 28:
      case 30:
      case 31:
        return -1;
      case 23:
      case 33:
        return -5;
      case 24:
      case 34:
        return -8;
      case 25:
        return -12;
      case 29:
      case 32:
        return 2;
      case 35:
      case 36:
        return -4;
    }
    return 0;
  }

  /**
   * Checks run top to bottom, but only the first two depend on order: testing below 6 first would
   * turn 0 to 3 into ELECTRIC_PIANO. The ranges are 26 to 31 for ELECTRIC_GUITAR and 33 to 39 for
   * ELECTRIC_GUITAR_BASS, and all other checks are exact matches, e.g. 40 gives VIOLIN. Any number
   * not listed, such as 10 or 120, yields UNDEFINED_INSTRUMENT, and instruments such as EUPHONIUM,
   * UKULELE or DRUM are never returned.
   */
  public static Instrument calculateInstrumentFromMIDIProgram(int program) {
    // Negative numbers also land here and give PIANO.
    if (program < 4) return Instrument.PIANO;
    if (program < 6) return Instrument.ELECTRIC_PIANO;
    if (program == 6) return Instrument.HARPSICHORD;
    if (program == 7) return Instrument.CLAVINET;
    if (program == 8) return Instrument.CELESTA;
    if (program == 9) return Instrument.GLOCKENSPIEL;
    if (program == 14) return Instrument.TUBULAR_BELLS;
    if (program == 15) return Instrument.DULCIMER;
    if (program == 21) return Instrument.ACCORDION;
    if (program == 24) return Instrument.GUITAR;
    if (program == 25) return Instrument.STEEL_GUITAR;
    if (program >= 26 && program < 32) return Instrument.ELECTRIC_GUITAR;
    if (program == 32) return Instrument.GUITAR_BASS;
    if (program >= 33 && program < 40) return Instrument.ELECTRIC_GUITAR_BASS;
    if (program == 40) return Instrument.VIOLIN;
    if (program == 41) return Instrument.VIOLA;
    if (program == 42) return Instrument.CELLO;
    if (program == 43) return Instrument.CONTRA_BASS;
    if (program == 47) return Instrument.TIMPANI;
    if (program == 73) return Instrument.FLUTE;
    if (program == 75) return Instrument.PAN_FLUTE;
    if (program == 68) return Instrument.OBOE;
    if (program == 70) return Instrument.BASSOON;
    if (program == 57) return Instrument.TROMBONE;
    if (program == 58) return Instrument.TUBA;
    if (program == 64) return Instrument.SOPRANO_SAX;
    if (program == 65) return Instrument.ALTO_SAX;
    if (program == 66) return Instrument.TENOR_SAX;
    if (program == 67) return Instrument.BARITONE_SAX;
    if (program == 56) return Instrument.TRUMPET;
    if (program == 71) return Instrument.CLARINET;
    if (program == 60) return Instrument.FRENCH_HORN;
    if (program == 69) return Instrument.ENGLISH_HORN;
    if (program == 72) return Instrument.PICCOLO;
    if (program == 46) return Instrument.HARP;
    if (program == 11) return Instrument.VIBRAPHONE;
    if (program == 12) return Instrument.MARIMBA;
    if (program == 79) return Instrument.OCARINA;
    if (program == 13) return Instrument.XYLOPHONE;
    if (program == 52) return Instrument.VOICE;
    if (program == 104) return Instrument.SITAR;
    if (program == 105) return Instrument.BANJO;
    if (program == 107) return Instrument.KOTO;
    if (program == 109) return Instrument.BAG_PILE;
    if (program == 110) return Instrument.FIDDLE;
    return Instrument.UNDEFINED_INSTRUMENT;
  }

  /**
   * True for exactly eight instruments, the ones labelled "G-F clef" in
   * INSTRUMENT_NAMES_WITH_CLEFS. For these, getClefForSingleClefInstrument still returns one clef:
   * G for PIANO, ELECTRIC_PIANO and HARP, and F for the other five.
   */
  public static boolean useGrandClef(Instrument ins) {
    return ins == Instrument.PIANO || ins == Instrument.ELECTRIC_PIANO || ins == Instrument.HARP || ins == Instrument.HARPSICHORD || ins == Instrument.CLAVINET || ins == Instrument.CELESTA || ins == Instrument.ACCORDION || ins == Instrument.MARIMBA;
  }
}
