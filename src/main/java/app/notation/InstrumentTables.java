/*
 * Holds static lookup tables for instruments and note glyphs, plus small static functions that
 * read them. Parallel arrays share positions with allInstruments and give the short name,
 * abbreviation, clef label and program code for each instrument. indexOfInstrument turns an
 * instrument into that position, and a failed lookup falls back to index 0 or the first
 * instrument. Each per-family instrument array lines up by position with a label array of the same
 * length. The chord helpers pass each note's pitch through registerOf into transposeSteps and
 * compare the registers. Two pairs of switches convert between drum indexes and keys, and between
 * program numbers and instruments.
 */
package app.notation;

import java.io.Serializable;

/**
 * Every member is static and there are no instance fields, so the methods need no setup and can be
 * called in any order.
 */
public abstract class InstrumentTables implements Serializable
  {
  //
  // Data tables.
  //

  //
  // Register of each key position from 0 to 19.
  //
  public static final int transposeSteps [] =
    { 1, 3, 4, 5, 6, 7, 8, 9, 9, 11, 10, 10, 0, 13, 12, 2, 7, 12, 8, 7 };

  //
  // Glyph codes, one per key position.
  //
  public static final char glyphSetOne []      = { 0x67, 0x69, 0x6a, 0x6b, 0x6c, 0x6d, 0x6e, 0x6f, 0x3d4, 0x3d6, 0x3d8, 0x3da, 0x3ee, 0x3f0, 0x3f2, 0x68, 0x6d, 0x3f2, 0x3f4, 0x3f6 };
  /**
   * This table and those below it follow glyphSetOne's layout. glyphFor indexes the table it picks
   * directly with its glyphSize argument, so that index must stay below the chosen table's length.
   */
  public static final char glyphSetTwo []      = { 0xbb, 0xbd, 0xbe, 0xbf, 0xc0, 0xc1, 0xc2, 0xc3, 0x3d4, 0x3d6, 0x3d8, 0x3da, 0x3ee, 0x3f0, 0x3f2, 0xbc, 0xc1, 0x3f2, 0x3f4, 0x3f6 };
  public static final char glyphSetThree []    = { 0xdb, 0xdd, 0xde, 0xdf, 0xe0, 0xe1, 0xe2, 0xe3, 0x3d5, 0x3d7, 0x3d9, 0x3db, 0x3ef, 0x3f1, 0x3f3, 0xdc, 0xe1, 0x3f3, 0x3f5, 0x3f7 };
  public static final char glyphSetFour []     = { 0x27b, 0x27d, 0x27e, 0x27f, 0x280, 0x281, 0x282, 0x283, 0x283, 0x285, 0x284, 0x284, 0x27a, 0x287, 0x286, 0x27c, 0x281, 0x286, 0x282, 0x281 };
  public static final char glyphSetFive []     = { 0x29b, 0x29d, 0x29e, 0x29f, 0x2a0, 0x2a1, 0x2a2, 0x2a3, 0x2a4, 0x2a6, 0x2a5, 0x2a5, 0x29a, 0x2a8, 0x2a7, 0x29c, 0x2a1, 0x2a7, 0x2a2, 0x2a1 };
  /**
   * glyphFor returns sets Six to Nine when noteHead is true, for note-type ordinals 3, 4, 5 and 6
   * in that order.
   */
  public static final char glyphSetSix []      = { 0xfb, 0xfd, 0xfe, 0xff, 0x100, 0x101, 0x102, 0x103, 0x103, 0x105, 0x104, 0x104, 0xfa, 0x107, 0x106, 0xfc, 0x101, 0x106, 0x102, 0x101 };
  public static final char glyphSetSeven []    = { 0x13b, 0x13d, 0x13e, 0x13f, 0x140, 0x141, 0x142, 0x143, 0x143, 0x145, 0x144, 0x144, 0x13a, 0x147, 0x146, 0x13c, 0x141, 0x146, 0x142, 0x141 };
  public static final char glyphSetEight []    = { 0x17b, 0x17d, 0x17e, 0x17f, 0x180, 0x181, 0x182, 0x183, 0x183, 0x185, 0x184, 0x184, 0x17a, 0x187, 0x186, 0x17c, 0x181, 0x186, 0x182, 0x181 };
  public static final char glyphSetNine []     = { 0x1bb, 0x1bd, 0x1be, 0x1bf, 0x1c0, 0x1c1, 0x1c2, 0x1c3, 0x1c3, 0x1c5, 0x1c4, 0x1c4, 0x1ba, 0x1c7, 0x1c6, 0x1bc, 0x1c1, 0x1c6, 0x1c2, 0x1c1 };
  /**
   * glyphFor returns sets Ten to Thirteen when noteHead is false, again for ordinals 3 to 6 in
   * that order.
   */
  public static final char glyphSetTen []      = { 0x11b, 0x11d, 0x11e, 0x11f, 0x120, 0x121, 0x122, 0x123, 0x123, 0x125, 0x124, 0x124, 0x11a, 0x127, 0x126, 0x11c, 0x121, 0x126, 0x122, 0x121 };
  public static final char glyphSetEleven []   = { 0x15b, 0x15d, 0x15e, 0x15f, 0x160, 0x161, 0x162, 0x163, 0x163, 0x165, 0x164, 0x164, 0x15a, 0x167, 0x166, 0x15c, 0x161, 0x166, 0x162, 0x161 };
  public static final char glyphSetTwelve []   = { 0x19b, 0x19d, 0x19e, 0x19f, 0x1a0, 0x1a1, 0x1a2, 0x1a3, 0x1a3, 0x1a5, 0x1a4, 0x1a4, 0x19a, 0x1a7, 0x1a6, 0x19c, 0x1a1, 0x1a6, 0x1a2, 0x1a1 };
  public static final char glyphSetThirteen [] = { 0x1db, 0x1dd, 0x1de, 0x1df, 0x1e0, 0x1e1, 0x1e2, 0x1e3, 0x1e3, 0x1e5, 0x1e4, 0x1e4, 0x1da, 0x1e7, 0x1e6, 0x1dc, 0x1e1, 0x1e6, 0x1e2, 0x1e1 };
  public static final char glyphSetFourteen [] = { 0x25b, 0x25d, 0x25e, 0x25f, 0x260, 0x261, 0x262, 0x263, 0x263, 0x265, 0x264, 0x264, 0x25a, 0x267, 0x266, 0x25c, 0x261, 0x266, 0x262, 0x261 };
  public static final char glyphSetFifteen []  = { 0x6c9, 0x6cb, 0x6cc, 0x6cd, 0x6ce, 0x6cf, 0x6d0, 0x6d1, 0x6d1, 0x6d3, 0x6d2, 0x6d2, 0x6c8, 0x6d5, 0x6d4, 0x6ca, 0x6cf, 0x6d4, 0x6d0, 0x6cf };
  public static final char glyphSetSixteen []  = { 0x2be, 0x2c0, 0x2c1, 0x2c2, 0x2c3, 0x2c4, 0x2c5, 0x2c6, 0x2c6, 0x2c8, 0x2c7, 0x2c7, 0x2bd, 0x2ca, 0x2c9, 0x2bf, 0x2c4, 0x2c9, 0x2c5, 0x2c4 };
  public static final char glyphSetSeventeen []= { 0x630, 0x632, 0x633, 0x634, 0x635, 0x636, 0x637, 0x638, 0x638, 0x63a, 0x639, 0x639, 0x62f, 0x63c, 0x63b, 0x631, 0x636, 0x63b, 0x637, 0x636 };
  public static final char glyphSetEighteen [] = { 0x657, 0x659, 0x65a, 0x65b, 0x65c, 0x65d, 0x65e, 0x65f, 0x65f, 0x661, 0x660, 0x660, 0x656, 0x663, 0x662, 0x658, 0x65d, 0x662, 0x65e, 0x65d };
  public static final char glyphSetNineteen [] = { 0x67e, 0x680, 0x681, 0x682, 0x683, 0x684, 0x685, 0x686, 0x686, 0x688, 0x687, 0x687, 0x67d, 0x68a, 0x689, 0x67f, 0x684, 0x689, 0x685, 0x684 };
  public static final char glyphSetTwenty []   = { 0x6a5, 0x6a7, 0x6a8, 0x6a9, 0x6aa, 0x6ab, 0x6ac, 0x6ad, 0x6ad, 0x6af, 0x6ae, 0x6ae, 0x6a4, 0x6b1, 0x6b0, 0x6a6, 0x6ab, 0x6b0, 0x6ac, 0x6ab };
  /**
   * Sets Twenty-One to Twenty-Five repeat one code at every position, so the key position makes no
   * difference to what they yield.
   */
  public static final char glyphSetTwentyOne []= { 0x2b0, 0x2b0, 0x2b0, 0x2b0, 0x2b0, 0x2b0, 0x2b0, 0x2b0, 0x2b0, 0x2b0, 0x2b0, 0x2b0, 0x2b0, 0x2b0, 0x2b0, 0x2b0, 0x2b0, 0x2b0, 0x2b0, 0x2b0 };
  public static final char glyphSetTwentyTwo []= { 0x622, 0x622, 0x622, 0x622, 0x622, 0x622, 0x622, 0x622, 0x622, 0x622, 0x622, 0x622, 0x622, 0x622, 0x622, 0x622, 0x622, 0x622, 0x622, 0x622 };
  public static final char glyphSetTwentyThree []= { 0x649, 0x649, 0x649, 0x649, 0x649, 0x649, 0x649, 0x649, 0x649, 0x649, 0x649, 0x649, 0x649, 0x649, 0x649, 0x649, 0x649, 0x649, 0x649, 0x649 };
  public static final char glyphSetTwentyFour [] =  { 0x670, 0x670, 0x670, 0x670, 0x670, 0x670, 0x670, 0x670, 0x670, 0x670, 0x670, 0x670, 0x670, 0x670, 0x670, 0x670, 0x670, 0x670, 0x670, 0x670 };
  public static final char glyphSetTwentyFive [] =  { 0x697, 0x697, 0x697, 0x697, 0x697, 0x697, 0x697, 0x697, 0x697, 0x697, 0x697, 0x697, 0x697, 0x697, 0x697, 0x697, 0x697, 0x697, 0x697, 0x697 };
  public static final char glyphSetTwentySix [] =  { 0x41b, 0x42e, 0x42f, 0x430, 0x431, 0x432, 0x433, 0x434, 0x434, 0x436, 0x435, 0x435, 0x41a, 0x438, 0x437, 0x41c, 0x432, 0x437, 0x433, 0x432 };
  public static final char glyphSetTwentySeven [] =  { 0x476, 0x455, 0x456, 0x457, 0x458, 0x459, 0x45a, 0x45b, 0x45b, 0x45d, 0x45c, 0x45c, 0x475, 0x45f, 0x45e, 0x477, 0x459, 0x45e, 0x45a, 0x459 };
  public static final char glyphSetTwentyEight [] =  { 0x49d, 0x4b0, 0x4b1, 0x4b2, 0x4b3, 0x4b4, 0x4b5, 0x4b6, 0x4b6, 0x4b8, 0x4b7, 0x4b7, 0x49c, 0x4ba, 0x4b9, 0x49e, 0x4b4, 0x4b9, 0x4b5, 0x4b4 };
  public static final char glyphSetTwentyNine [] =  { 0x4f8, 0x4d7, 0x4d8, 0x4d9, 0x4da, 0x4db, 0x4dc, 0x4dd, 0x4dd, 0x4df, 0x4de, 0x4de, 0x4f7, 0x4e1, 0x4e0, 0x4f9, 0x4db, 0x4e0, 0x4dc, 0x4db };
  public static final char glyphSetThirty [] =  { 0x51f, 0x532, 0x533, 0x534, 0x535, 0x536, 0x537, 0x538, 0x538, 0x53a, 0x539, 0x539, 0x51f, 0x53c, 0x53b, 0x520, 0x536, 0x53b, 0x537, 0x536 };
  public static final char glyphSetThirtyOne [] =  { 0x56e, 0x548, 0x549, 0x54a, 0x54b, 0x54c, 0x54d, 0x54e, 0x54e, 0x550, 0x54f, 0x54f, 0x56d, 0x552, 0x551, 0x56f, 0x54c, 0x551, 0x54d, 0x54c };

  //
  // All instruments; the name tables below follow this order.
  //
  public static final Instrument allInstruments [] =
    {
    Instrument.PIANO, Instrument.ELECTRIC_PIANO, Instrument.GLOCKENSPIEL,
    Instrument.TUBULAR_BELLS, Instrument.DULCIMER,
    // Guitar
    Instrument.GUITAR, Instrument.STEEL_GUITAR, Instrument.ELECTRIC_GUITAR,
    Instrument.GUITAR_BASS, Instrument.ELECTRIC_GUITAR_BASS,
    Instrument.VIOLIN, Instrument.VIOLA, Instrument.CELLO,
    Instrument.CONTRA_BASS,
    Instrument.FLUTE, Instrument.PAN_FLUTE,
    // Conical Woodwinds
    Instrument.OBOE, Instrument.BASSOON,
    // Trombone
    Instrument.TROMBONE,
    // Tuba
    Instrument.TUBA, Instrument.EUPHONIUM,
    // Saxophones
    Instrument.SOPRANO_SAX, Instrument.ALTO_SAX, Instrument.TENOR_SAX,
    Instrument.BARITONE_SAX,
    //Trumpets and cornets
    Instrument.TRUMPET, Instrument.C_TRUMPET,
    Instrument.BB_CORNET, Instrument.EB_CORNET, Instrument.FLUGEL_HORN,
    //Clarinets
    Instrument.CLARINET, Instrument.EB_CLARINET, Instrument.ALTO_CLARINET,
    Instrument.BASS_CLARINET,
    // French Horn and English Horn
    Instrument.FRENCH_HORN, Instrument.ENGLISH_HORN,
    // Woodwinds
    Instrument.PICCOLO,
    // Harp
    Instrument.HARP,
    // Mallet Percussion
    Instrument.VIBRAPHONE, Instrument.XYLOPHONE,
    // Vocal
    Instrument.VOICE, Instrument.SOPRANO, Instrument.ALTO, Instrument.TENOR,
    Instrument.BASS,
    // Plucked Strings
    Instrument.SITAR, Instrument.BANJO, Instrument.KOTO,
    Instrument.HARPSICHORD, Instrument.CLAVINET,
    Instrument.CELESTA, Instrument.MARIMBA, Instrument.ACCORDION,
    Instrument.TIMPANI,
    Instrument.OCARINA,
    Instrument.BAG_PILE, Instrument.FIDDLE,
    Instrument.UKULELE, Instrument.MANDOLIN,
    Instrument.DRUM
    };

  //
  // List of families.
  //
  public static final String familyNames [] =
    {
    "Strings", "Guitar", "Piano", "Chromatic Percussion", "Organ", "Voice",
    "Brass", "Reed", "Pipe", "Ethnic", "Percussion"
    };

  //
  // Allows instruments to be grouped by families.
  //
  public static final Instrument stringInstruments [] =
    {
    Instrument.VIOLIN, Instrument.VIOLA, Instrument.CELLO,
    Instrument.CONTRA_BASS, Instrument.TIMPANI, Instrument.HARP
    };

  /**
   * Each family array lines up by position with the label array of its family. For example,
   * guitarInstruments[5] is UKULELE and guitarLabels[5] is its label, so an instrument added to
   * one array must be added to the other at the same index.
   */
  public static final Instrument guitarInstruments [] =
    {
    Instrument.GUITAR, Instrument.STEEL_GUITAR, Instrument.ELECTRIC_GUITAR,
    Instrument.GUITAR_BASS, Instrument.ELECTRIC_GUITAR_BASS,
    Instrument.UKULELE, Instrument.MANDOLIN
    };

  /**
   * familyNames lists eleven families, and the eleven family arrays are declared in the same
   * order, from strings to drums. This array is third, matching the name Piano.
   */
  public static final Instrument keyboardInstruments [] =
    {
    Instrument.PIANO, Instrument.HARPSICHORD, Instrument.CLAVINET
    };

  /**
   * The order here differs from allInstruments. A position in a family array is therefore not an
   * index into the name tables; go through indexOfInstrument for that.
   */
  public static final Instrument percussionInstruments [] =
    {
    Instrument.CELESTA, Instrument.GLOCKENSPIEL,
    Instrument.VIBRAPHONE, Instrument.MARIMBA, Instrument.XYLOPHONE,
    Instrument.TUBULAR_BELLS, Instrument.DULCIMER
    };

  /**
   * This is a one-element array, paired with the one-element accordionLabels.
   */
  public static final Instrument accordionInstruments [] =
   {
   Instrument.ACCORDION
   };

  /**
   * Five entries, matched one for one by vocalLabels. Only BASS there is given an F clef.
   */
  public static final Instrument vocalInstruments [] =
    {
    Instrument.VOICE, Instrument.SOPRANO, Instrument.ALTO,
    Instrument.TENOR, Instrument.BASS
    };

  /**
   * Nine entries, matched one for one by the nine brassLabels. TRUMPET is labelled Bb Trumpet
   * there.
   */
  public static final Instrument brassInstruments [] =
    {
    Instrument.TRUMPET, Instrument.C_TRUMPET, Instrument.BB_CORNET,
    Instrument.EB_CORNET, Instrument.FLUGEL_HORN,
    Instrument.TROMBONE, Instrument.TUBA, Instrument.EUPHONIUM,
    Instrument.FRENCH_HORN
    };

  /**
   * Eleven entries, matched one for one by the eleven reedLabels.
   */
  public static final Instrument reedInstruments [] =
    {
    Instrument.SOPRANO_SAX, Instrument.ALTO_SAX,
    Instrument.TENOR_SAX, Instrument.BARITONE_SAX,
    Instrument.OBOE, Instrument.ENGLISH_HORN,
    Instrument.BASSOON,
    Instrument.CLARINET, Instrument.EB_CLARINET,
    Instrument.ALTO_CLARINET, Instrument.BASS_CLARINET
    };

  /**
   * Four entries, matched by the four woodwindLabels.
   */
  public static final Instrument woodwindInstruments [] =
    {
    Instrument.PICCOLO, Instrument.FLUTE, Instrument.PAN_FLUTE,
    Instrument.OCARINA
    };

  /**
   * Five entries, matched by the five pluckedLabels.
   */
  public static final Instrument pluckedInstruments [] =
    {
    Instrument.SITAR, Instrument.BANJO, Instrument.KOTO,
    Instrument.BAG_PILE, Instrument.FIDDLE
    };

  /**
   * One entry, matched by the single label Drumset.
   */
  public static final Instrument drumInstruments [] =
    {
    Instrument.DRUM
    };

  //
  // Labels.
  //
  public static final String orchestralLabels  [] =
    {
    "Violin (G clef)", "Viola (C clef)", "Cello (F clef)",
    "Contrabass (F clef)", "Timpani (F clef)", "Harp (G-F clef)"
    };
  /**
   * Java allows a comma after the last label in an array initializer, and it adds no element, so
   * this array still holds seven labels to match guitarInstruments.
   */
  public static final String guitarLabels  [] =
    {
    "Guitar (G clef)", "Guitar (steel) (G clef)",
    "Electric Guitar (G clef)",
    "Bass Guitar (F clef)", "Electric Bass Guitar (F clef)",
    "Ukulele (G clef)", "Mandolin (G clef)",
    };
  /**
   * The clef is given in brackets. G-F marks the instruments that usesKeyboardStaff also lists.
   */
  public static final String pianoLabels [] =
    {
    "Piano (G-F clef)", "Harpsichord (G-F clef)", "Clavinet (G-F clef)"
    };
  /**
   * Seven labels in the order of percussionInstruments, from Celesta to Dulcimer.
   */
  public static final String percussionLabels [] =
    {
    "Celesta (G-F clef)",  "Glockenspiel (G clef)",
    "Vibraphone (G clef)", "Marimba (G-F clef)", "Xylophone (G clef)",
    "Tubular Bells (G clef)", "Dulcimer (G clef)"
    };
  /**
   * One label for the single entry of accordionInstruments.
   */
  public static final String accordionLabels [] =
    {
    "Accordion (G-F clef)"
    };
  /**
   * The trailing comma adds no element, so there are five labels for the five vocal instruments.
   */
  public static final String vocalLabels [] =
    {
    "Voice (G clef)", "Soprano (G clef)",
    "Alto (G clef)", "Tenor (G clef)", "Bass (F clef)",
    };
  /**
   * Nine labels in the order of brassInstruments, from Bb Trumpet to French Horn.
   */
  public static final String brassLabels [] =
    {
    "Bb Trumpet (G clef)", "C Trumpet (G clef)",
    "Bb Cornet (G clef)", "Eb Cornet (G clef)", "Flugelhorn (G clef)",
    "Trombone (F clef)", "Tuba (F clef)", "Euphonium (F clef)",
    "French Horn (G clef)"
    };
  /**
   * The trailing comma adds no element, so there are eleven labels for the eleven reed
   * instruments.
   */
  public static final String reedLabels [] =
    {
    "Soprano Sax (G clef)", "Alto Sax (G clef)",
    "Tenor Sax (G clef)", "Baritone Sax (G clef)",
    "Oboe (G clef)", "English Horn (G clef)",
    "Bassoon (F clef)",
    "Bb Clarinet (G clef)", "Eb Clarinet (G clef)",
    "Alto Clarinet (G clef)", "Bass Clarinet (G clef)",
    };
  /**
   * Four labels in the order of woodwindInstruments.
   */
  public static final String woodwindLabels [] =
    {
    "Piccolo (G clef)", "Flute (G clef)",
    "Pan Flute (G clef)", "Ocarina (G clef)"
    };
  /**
   * Five labels in the order of pluckedInstruments.
   */
  public static final String pluckedLabels [] =
    {
    "Sitar (G clef)", "Banjo (G clef)",
    "Koto (G clef)", "Bag Pile (G clef)", "Fiddle (G clef)"
    };
  /**
   * A single label with no clef, for DRUM.
   */
  public static final String drumLabels [] =
    {
    "Drumset"
    };

  //
  // List of instrument names and their abbreviations.
  //

  public static final String fullInstrumentNames [] =
    {
    "Piano (G-F clef)", "Electric Piano (G-F clef)", "Glockenspiel (G clef)",
    "Tubular Bells (G clef)", "Dulcimer (G clef)", "Guitar (G clef)", "Guitar (steel) (G clef)",
    "Electric Guitar (G clef)", "Bass Guitar (F clef)", "Electric Bass Guitar (F clef)",
    "Violin (G clef)", "Viola (alto clef)", "Cello (F clef)", "Contrabass (F clef)",
    "Flute (G clef)", "Pan Flute (G clef)", "Oboe (G clef)",
    "Bassoon (F clef)", "Trombone (F clef)", "Tuba (F clef)", "Euphonium (F clef)",
    "Soprano Sax (G clef)", "Alto Sax (G clef)", "Tenor Sax (G clef)",
    "Baritone Sax (G clef)", "Bb Trumpet (G clef)", "C Trumpet (G clef)",
    "Bb Cornet (G clef)", "Eb Cornet (G clef)", "Flugelhorn (G clef)", "Bb Clarinet (G clef)",
    "Eb Clarinet (G clef)", "Alto Clarinet (G clef)", "Bass Clarinet (G clef)",
    "French Horn (G clef)", "English Horn (G clef)", "Piccolo (G clef)", "Harp (G-F clef)",
    "Vibraphone (G clef)", "Xylophone (G clef)", "Voice (G clef)",
    "Soprano (G clef)", "Alto (G clef)", "Tenor (G clef)", "Bass (F clef)",
    "Sitar (G clef)", "Banjo (G clef)", "Koto (G clef)",
    "Harpsichord (G-F clef)", "Clavinet (G-F clef)", "Celesta (G-F clef)",
    "Marimba (G-F clef)", "Accordion (G-F clef)", "Timpani (F clef)",
    "Ocarina (G clef)", "Bag Pile (G clef)", "Fiddle (G clef)",
    "Ukulele (G clef)", "Mandolin (G clef)",
    "Drumset"
    };

  /**
   * nameOfInstrument reads these short names, and instrumentByName matches them ignoring case.
   * This table, fullInstrumentNames, instrumentAbbreviations and instrumentCodes each hold 60
   * entries, one per allInstruments position, and must stay in that order.
   */
  public static final String instrumentNames [] =
    {
    "Piano", "E. Piano", "Glockenspiel",
    "Tubular Bells", "Dulcimer", "Guitar", "Guitar (steel)",
    "E. Guitar", "Bass Guitar", "E. Bass Guitar",
    "Violin", "Viola", "Cello", "Contrabass",
    "Flute", "Pan Flute", "Oboe",
    "Bassoon", "Trombone", "Tuba", "Euphonium",
    "Soprano Sax", "Alto Sax", "Tenor Sax",
    "Baritone Sax", "Bb Trumpet", "C Trumpet",
    "Bb Cornet", "Eb Cornet", "Flugelhorn", "Bb Clarinet",
    "Eb Clarinet", "Alto Clarinet", "Bass Clarinet",
    "French Horn", "English Horn", "Piccolo", "Harp",
    "Vibraphone", "Xylophone", "Voice",
    "Soprano", "Alto", "Tenor", "Bass",
    "Sitar", "Banjo", "Koto",
    "Harpsichord", "Clavinet", "Celesta",
    "Marimba", "Accordion", "Timpani",
    "Ocarina", "Bag Pile", "Fiddle",
    "Ukulele", "Mandolin",
    "Drumset"
    };

  /**
   * abbreviationOf reads this through indexOfInstrument. Index 8 gives Bass for GUITAR_BASS, while
   * the voice BASS at index 44 gets B.
   */
  public static final String instrumentAbbreviations [] =
    {
    "Pno.", "E. Pno.", "Gl.",
    "T.B.", "Dlc.", "Gtr.", "Gtr. st.",
    "E. Gtr.", "Bass", "E. Bass",
    "Vln.", "Vla.", "Vc.", "Cb.",
    "Fl.", "Pn. Fl.", "Ob.",
    "Bsn.", "Trb.", "Tu.", "Eu.",
    "S. Sax.", "A. Sax.", "T. Sax.",
    "Bar. Sax.", "Bb Tpt.", "C Tpt.",
    "Bb Cnt.", "Eb Cnt.", "Flghn.", "Bb Cl.",
    "Eb Cl.", "A Cl.", "B Cl.",
    "Hn.", "E. Hn.", "Picc.", "Hrp.",
    "Vib.", "Xyl.", "Vo.",
    "S", "A", "T", "B",
    "Si.", "Bj.", "Ko.",
    "Hch.", "Clav.", "Cel.",
    "Mrb.", "Acc.", "Timp.",
    "Oca.", "B.P.", "Fddl.",
    "Uk.", "Mdn.",
    "Dr."
    };

  //
  // General MIDI numbers for the instruments above.
  //
  public static final int instrumentCodes [] =
    {
    1, 5, 10,
    15, 16, 25, 26,
    28, 33, 34,
    41, 42, 43, 44,
    74, 76, 69,
    71, 58, 59, 59,
    65, 66, 67,
    68, 57, 57,
    57, 57, 57, 72,
    72, 72, 72,
    61, 70, 73, 47,
    12, 14, 53,
    53, 53, 53,
    53, 105, 106,
    108, 7, 8,
    9, 13, 22,
    48, 80, 110,
    111, 25,
    25, 128,
    };

  //
  // Returns the index of an instrument in allInstruments, or 0 if it is not there.
  //
  public static int indexOfInstrument (Instrument instrument)
    {
    // The comparison uses ==, which for enum constants is a test of identity. The first match
    // wins, and a miss scans all 60 entries.
    for (int i = 0; i < allInstruments.length; i++)
      if (instrument == allInstruments [i])
        return (i);
    // A null or absent instrument gives 0, the same as PIANO. Callers cannot tell a miss from a
    // real piano, and they read PIANO's entries from the parallel tables.
    return (0);
    }

  //
  // Returns the instrument name for a specific entry.
  //
  public static String nameOfInstrument (Instrument instrument)
    {
    // A miss in indexOfInstrument yields index 0, so an unknown instrument is named Piano rather
    // than causing an error.
    int index = indexOfInstrument (instrument);
    // instrumentNames must have an entry for every index indexOfInstrument can return, which is 0
    // to 59.
    return (instrumentNames [index]);
    }

  //
  // Returns the instrument abbreviation for a specific entry.
  //
  public static String abbreviationOf (Instrument instrument)
    {
    // This is the same lookup as nameOfInstrument, so an unknown instrument gives Pno.
    int index = indexOfInstrument (instrument);
    // instrumentAbbreviations must stay as long as allInstruments for this read to stay in bounds.
    return (instrumentAbbreviations [index]);
    }

  //
  // Finds an instrument by its MIDI program.
  //
  public static Instrument instrumentByCode (int code)
    {
    // This reads the midiProgram field of each Instrument, not the instrumentCodes table. The
    // first instrument whose field equals code is returned.
    for (int i = 0; i < allInstruments.length; i++)
      if (code == allInstruments [i].midiProgram)
        return (allInstruments [i]);
    // No match returns allInstruments[0], which is PIANO, so an unknown code cannot be told from a
    // piano.
    return (allInstruments [0]);
    }

  //
  // Finds an instrument by name.
  //
  public static Instrument instrumentByName (String name)
    {
    // Drum is checked first because the name table spells that entry Drumset. The literal is the
    // receiver of equalsIgnoreCase, so a null name gives false here instead of throwing.
    if ("Drum".equalsIgnoreCase (name))
      return (Instrument.DRUM);
    // Only the short instrumentNames are matched, not fullInstrumentNames, and case is ignored.
    // For example, bass guitar gives GUITAR_BASS at index 8, and Bass gives BASS at index 44.
    for (int i = 0; i < allInstruments.length; i++)
      if (instrumentNames [i].equalsIgnoreCase (name))
        return (allInstruments [i]);
    // Null, empty and unknown names all fall back to PIANO.
    return (allInstruments [0]);
    }

  //
  // Picks the glyph at the given index from the table chosen by the
  // note type's ordinal and by noteHead; '\0' for other note types.
  //
  public static char glyphFor (int glyphSize, NoteType noteType,
    boolean noteHead)
    {
    // The choice is made on the enum ordinal of noteType, so reordering the NoteType constants
    // changes which glyphs come out. A null noteType throws NullPointerException here.
    switch (noteType.ordinal ())
      {
      // Example: ordinal 3 with noteHead true and glyphSize 0 returns glyphSetSix[0], and with
      // noteHead false it returns glyphSetTen[0]. A glyphSize past the chosen table's end throws
      // ArrayIndexOutOfBoundsException.
      case 3 : if (noteHead)
                 return (glyphSetSix [glyphSize]);
               else
                 return (glyphSetTen [glyphSize]);
      case 4 : if (noteHead)
                 return (glyphSetSeven [glyphSize]);
               else
                 return (glyphSetEleven [glyphSize]);
      case 5 : if (noteHead)
                 return (glyphSetEight [glyphSize]);
               else
                 return (glyphSetTwelve [glyphSize]);
      case 6 : if (noteHead)
                 return (glyphSetNine [glyphSize]);
               else
                 return (glyphSetThirteen [glyphSize]);
      // Ordinals 0 to 2 and 7 upward get the null char, which carries no glyph.
      default : return ('\0');
      }
    }

  //
  // Maps a drum index (0 to 19) to its MIDI key; 0 for other values.
  //
  public static int midiProgramFor (int instrument)
    {
    // Every index from 0 to 19 comes back unchanged through familyForCode. Index 3
    // does so only because key 45 falls to the default there.
    switch (instrument)
      {
      // Index 0 gives key 35, and familyForCode(35) gives 0 back.
      case 0  : return (35);
      case 1  : return (41);
      case 2  : return (43);
      case 3  : return (45);
      // Index 4 gives 38. familyForCode sends both 37 and 38 to 4, so 38 is the key chosen on the
      // way back.
      case 4  : return (38);
      case 5  : return (47);
      case 6  : return (48);
      case 7  : return (50);
      // Index 8 gives 51. familyForCode maps both 51 and 59 to 8, so a key of 59 comes back as 51
      // after a trip through both methods.
      case 8  : return (51);
      case 9  : return (49);
      case 10 : return (42);
      case 11 : return (46);
      case 12 : return (44);
      case 13 : return (52);
      case 14 : return (55);
      case 15 : return (36);
      case 16 : return (40);
      case 17 : return (57);
      case 18 : return (56);
      case 19 : return (54);
      // Negative values and values from 20 up give 0. familyForCode does not map 0 to any listed
      // index but sends it to its default 3.
      default : return (0);
      }
    }

  //
  // Maps a drum MIDI key to its drum index; 3 for other keys.
  //
  public static int familyForCode (int midiCode)
    {
    // The mapping is many-to-one: 37 and 38 give 4, 39 and 40 give 16, 51 and 59 give 8, and 53
    // and 54 give 19.
    switch (midiCode)
      {
      case 35 : return (0);
      case 36 : return (15);
      // Key 37 has no return, so it falls through to the 38 case and shares index 4.
      case 37 :
      case 38 : return (4);
      case 39 :
      case 40 : return (16);
      case 41 : return (1);
      case 42 : return (10);
      case 43 : return (2);
      case 44 : return (12);
      case 46 : return (11);
      case 47 : return (5);
      case 48 : return (6);
      case 49 : return (9);
      case 50 : return (7);
      // Key 51 falls through to the 59 case, so both give index 8.
      case 51 :
      case 59 : return (8);
      case 52 : return (13);
      case 53 :
      case 54 : return (19);
      case 55 : return (14);
      case 56 : return (18);
      case 57 : return (17);
      // Every key not listed, 45 included, gives 3. A result of 3 therefore cannot tell key 45
      // from an unknown key such as 0 or 60.
      default : return (3);
      }
    }

  //
  // Returns the highest register of a note chord, or -1 if it has no notes.
  //
  public static int highestRegister (NoteChord noteChord)
    {
    // -1 is below every register registerOf can return, since transposeSteps holds only values
    // from 0 up. The first note therefore always replaces it, and an empty chord returns -1.
    int pitchHigher = -1;
    // notes is read through size and get with a cast to Note, so every element must be a Note or a
    // ClassCastException follows.
    for (int i = 0; i < noteChord.notes.size (); i++)
      {
      Note note = (Note) noteChord.notes.get (i);
      int register = note.pitch;
      // The pitch is used directly as a key position: 0 to 19 read transposeSteps, and 20 and
      // above give register 0. Example: pitch 8 gives 9, and pitch 60 gives 0.
      register = registerOf (register);
      // Strict < keeps the existing maximum on ties. Only the value is returned, not which note
      // holds it.
      if (pitchHigher < register)
        pitchHigher = register;
      }
    return (pitchHigher);
    }

  //
  // Returns the lowest register of a note chord, or -1 if it has no notes.
  //
  public static int lowestRegister (NoteChord noteChord)
    {
    // -1 marks that there is no value yet. The == -1 test in the loop is needed because -1 is
    // below every register and would otherwise never be replaced.
    int pitchLower = -1;
    for (int i = 0; i < noteChord.notes.size (); i++)
      {
      Note note = (Note) noteChord.notes.get (i);
      int register = note.pitch;
      register = registerOf (register);
      // Example: registers 9, 1 and 4 set the minimum to 9, then to 1, and 4 leaves it at 1.
      if (pitchLower == -1 || pitchLower > register)
        pitchLower = register;
      }
    return (pitchLower);
    }

  //
  // Returns true if the highest register minus 5 is at most
  // 5 minus the lowest register.
  //
  public static boolean fitsSingleStaff (NoteChord noteChord)
    {
    // Both extremes are found in one pass, the same way highestRegister and lowestRegister find
    // them.
    int pitchHigher = -1;
    int pitchLower = -1;
    for (int i = 0; i < noteChord.notes.size (); i++)
      {
      Note note = (Note) noteChord.notes.get (i);
      int register = note.pitch;
      register = registerOf (register);
      if (pitchLower == -1 || pitchLower > register)
        pitchLower = register;
      if (pitchHigher == -1 || pitchHigher < register)
        pitchHigher = register;
      }
    // The test is highest - 5 <= 5 - lowest, which is the same as highest + lowest <= 10. Example:
    // registers 9 and 1 give 4 <= 4, which is true; 11 and 3 give 6 <= 2, which is false.
    pitchHigher -= 5;
    // An empty chord leaves both at -1, giving -6 <= 6, so it returns true.
    return (pitchHigher <= 5 - pitchLower);
    }

  //
  // Returns the key of the note with the highest register,
  // or -1 if the chord has no notes.
  //
  public static int topPitch (NoteChord noteChord)
    {
    int i;
    // This is held as a byte because note.pitch is assigned to it directly. The strict < keeps the
    // first of several notes sharing the top register.
    byte pitchBottom = -1;
    // registerHigher starts at -1, below any register, so the first note's pitch is always taken.
    // An empty chord keeps pitchBottom at -1.
    int registerHigher = -1;
    for (i = 0; i < noteChord.notes.size (); i++)
      {
      Note note = (Note) noteChord.notes.get (i);
      int register = note.pitch;
      register = registerOf (register);
      if (registerHigher < register)
        {
        pitchBottom = note.pitch;
        registerHigher = register;
        }
      }
    // The cast widens the byte with its sign, so a negative pitch comes back as the same negative
    // int.
    return ((int)pitchBottom);
    }

  //
  // Returns the key of the note with the lowest register,
  // or 1000 if the chord has no notes.
  //
  public static int bottomPitch (NoteChord noteChord)
    {
    int i;
    // 1000 is above every register and every byte pitch, so the first note always replaces it. An
    // empty chord returns 1000, unlike the -1 from topPitch.
    int pitchBottom = 1000;
    int registerBottom = 1000;
    for (i = 0; i < noteChord.notes.size (); i++)
      {
      Note note = (Note) noteChord.notes.get (i);
      int register = note.pitch;
      register = registerOf (register);
      // Strict > keeps the first note on ties. Example: pitches 60 and 5 give registers 0 and 6.
      // Pitch 60 comes first with register 0, 5 does not replace it, and 60 is returned.
      if (registerBottom > register)
        {
        pitchBottom = note.pitch;
        registerBottom = register;
        }
      }
    return (pitchBottom);
    }

  //
  // Returns a pitch offset in semitones for an instrument,
  // chosen by the instrument's ordinal.
  //
  public static int transpositionOf (Instrument instrument)
    {
    // The switch is on the Instrument ordinal, which is the position in the enum declaration and
    // need not match the index from indexOfInstrument. Reordering the enum changes which
    // instruments get an offset, and a null instrument throws NullPointerException.
    switch (instrument.ordinal ())
      {
      // Ordinal 3 gets 24 semitones, which is two octaves up. Ordinals 37, 40 and 51 get 12, one
      // octave up.
      case 3 : return (24);
      case 14 : return (-12);
      case 37 :
      case 40 :
      case 51 : return (12);
      // Ordinals 44 and 47 get -12, as do 14 and 6 to 8 below. The cases are grouped only by how
      // they are written, not by the value they return.
      case 44 :
      case 47 : return (-12);
      case 6 :
      case 7 :
      case 8 : return (-12);
      // Every ordinal not listed gets 0, so no offset is applied.
      default : return (0);
      }
    }

  //
  // Returns a pitch offset in semitones for an instrument,
  // chosen by the instrument's ordinal.
  //
  public static int transposingSemitoneOf (Instrument instrument)
    {
    // This is also chosen by Instrument ordinal, so it depends on the enum's declaration order,
    // and a null instrument throws NullPointerException. Here the offsets run from -21 up to 3.
    switch (instrument.ordinal ())
      {
      case 57 : return (2);
      case 22 :
      case 26 : return (-2);
      case 23 : return (-9);
      // -14 is an octave plus 2 semitones down, and -21 below is an octave plus 9.
      case 24 : return (-14);
      case 25 : return (-21);
      case 28 :
      case 30 :
      case 31 : return (-2);
      case 29 :
      // Ordinals 29 and 32 are the only ones shifted upward besides 57.
      case 32 : return (3);
      case 33 : return (-9);
      case 34 : return (-14);
      case 35 :
      case 36 : return (-7);
      // All other ordinals give 0.
      default : return (0);
      }
    }

  //
  // Returns true for the instruments written on a G-F staff.
  //
  public static boolean usesKeyboardStaff (Instrument instrument)
    {
    // These are the eight instruments whose fullInstrumentNames entry says G-F clef. Because the
    // test uses identity, null gives false.
    return (instrument == Instrument.PIANO ||
       instrument == Instrument.ELECTRIC_PIANO ||
       instrument == Instrument.HARP ||
       instrument == Instrument.HARPSICHORD ||
       instrument == Instrument.CLAVINET ||
       instrument == Instrument.CELESTA ||
       instrument == Instrument.ACCORDION ||
       instrument == Instrument.MARIMBA);
    }

  //
  // Returns the register of a key position; 0 for 50 and for
  // positions of 20 and up.
  //
  public static int registerOf (int midikey)
    {
    // Only positions 0 to 19 reach the table. 50 and anything from 20 up give 0, and a negative
    // argument throws ArrayIndexOutOfBoundsException. Example: 8 gives 9, and 12 gives 0.
    if (midikey == 50)
      return (0);
    else
    if (midikey >= 20)
      return (0);
    else
      return (transposeSteps [midikey]);
    }

  //
  // Returns the instrument for a program code.
  //
  public static Instrument instrumentForProgram (int program)
    {
    // The tests run from top to bottom, and the first true one wins. This opening test takes every
    // value below 4 as PIANO, negatives included, and then 4 and 5 give ELECTRIC_PIANO.
    if (program < 4)
      return (Instrument.PIANO);
    else
    if (program < 6)
      return (Instrument.ELECTRIC_PIANO);
    else
    if (program == 6)
      return (Instrument.HARPSICHORD);
    else
    if (program == 7)
      return (Instrument.CLAVINET);
    else
    if (program == 8)
      return (Instrument.CELESTA);
    else
    if (program == 9)
      return (Instrument.GLOCKENSPIEL);
    else
    if (program == 14)
      return (Instrument.TUBULAR_BELLS);
    else
    if (program == 15)
      return (Instrument.DULCIMER);
    else
    if (program == 21)
      return (Instrument.ACCORDION);
    else
    if (program == 24)
      return (Instrument.GUITAR);
    else
    if (program == 25)
      return (Instrument.STEEL_GUITAR);
    else
    if (program >= 26 && program < 32)
      return (Instrument.ELECTRIC_GUITAR);
    else
    if (program == 32)
      return (Instrument.GUITAR_BASS);
    else
    if (program >= 33 && program < 40)
      return (Instrument.ELECTRIC_GUITAR_BASS);
    else
    if (program == 40)
      return (Instrument.VIOLIN);
    else
    if (program == 41)
      return (Instrument.VIOLA);
    else
    if (program == 42)
      return (Instrument.CELLO);
    else
    if (program == 43)
      return (Instrument.CONTRA_BASS);
    else
    if (program == 47)
      return (Instrument.TIMPANI);
    else
    if (program == 73)
      return (Instrument.FLUTE);
    else
    if (program == 75)
      return (Instrument.PAN_FLUTE);
    else
    if (program == 68)
      return (Instrument.OBOE);
    else
    if (program == 70)
      return (Instrument.BASSOON);
    else
    if (program == 57)
      return (Instrument.TROMBONE);
    else
    if (program == 58)
      return (Instrument.TUBA);
    else
    if (program == 64)
      return (Instrument.SOPRANO_SAX);
    else
    if (program == 65)
      return (Instrument.ALTO_SAX);
    else
    if (program == 66)
      return (Instrument.TENOR_SAX);
    else
    if (program == 67)
      return (Instrument.BARITONE_SAX);
    else
    if (program == 56)
      return (Instrument.TRUMPET);
    else
    if (program == 71)
      return (Instrument.CLARINET);
    else
    if (program == 60)
      return (Instrument.FRENCH_HORN);
    else
    if (program == 69)
      return (Instrument.ENGLISH_HORN);
    else
    if (program == 72)
      return (Instrument.PICCOLO);
    else
    if (program == 46)
      return (Instrument.HARP);
    else
    if (program == 11)
      return (Instrument.VIBRAPHONE);
    else
    if (program == 12)
      return (Instrument.MARIMBA);
    else
    if (program == 79)
      return (Instrument.OCARINA);
    else
    if (program == 13)
      return (Instrument.XYLOPHONE);
    else
    if (program == 52)
      return (Instrument.VOICE);
    else
    if (program == 104)
      return (Instrument.SITAR);
    else
    if (program == 105)
      return (Instrument.BANJO);
    else
    if (program == 107)
      return (Instrument.KOTO);
    else
    if (program == 109)
      return (Instrument.BAG_PILE);
    else
    if (program == 110)
      return (Instrument.FIDDLE);
    // Any value no test covers, such as 10, 16 to 20, 22 or anything above 110, gives
    // UNDEFINED_INSTRUMENT. This differs from the PIANO fallback that instrumentByCode uses.
    return (Instrument.UNDEFINED_INSTRUMENT);
    }

  //
  // Returns a plus b times (9 - d).
  //
  public static float interpolate (float a, float b, int d)
    {
    // d = 9 returns a exactly. Each unit that d falls below 9 adds another b, and a d above 9
    // subtracts b instead. Example: a = 2, b = 0.5, d = 5 gives 0.5 * 4 + 2 = 4.
    return (b * (9 - d) + a);
    }
  }
