package app.notation;

/**
 * The instrument of a staff. UNDEFINED_INSTRUMENT comes first, so every other constant's ordinal is
 * one more than its index in InstrumentTables.allInstruments (InstrumentTables.transpositionOf and
 * the clef choices switch on these ordinals). midiProgram is the one-based General MIDI program of
 * InstrumentTables.instrumentCodes; the song file stores it as instrument-id.
 */
public enum Instrument {
    UNDEFINED_INSTRUMENT(0), PIANO(1), ELECTRIC_PIANO(5), GLOCKENSPIEL(10), TUBULAR_BELLS(15),
    DULCIMER(16), GUITAR(25), STEEL_GUITAR(26), ELECTRIC_GUITAR(28), GUITAR_BASS(33),
    ELECTRIC_GUITAR_BASS(34), VIOLIN(41), VIOLA(42), CELLO(43), CONTRA_BASS(44), FLUTE(74),
    PAN_FLUTE(76), OBOE(69), BASSOON(71), TROMBONE(58), TUBA(59), EUPHONIUM(59), SOPRANO_SAX(65),
    ALTO_SAX(66), TENOR_SAX(67), BARITONE_SAX(68), TRUMPET(57), C_TRUMPET(57), BB_CORNET(57),
    EB_CORNET(57), FLUGEL_HORN(57), CLARINET(72), EB_CLARINET(72), ALTO_CLARINET(72),
    BASS_CLARINET(72), FRENCH_HORN(61), ENGLISH_HORN(70), PICCOLO(73), HARP(47), VIBRAPHONE(12),
    XYLOPHONE(14), VOICE(53), SOPRANO(53), ALTO(53), TENOR(53), BASS(53), SITAR(105), BANJO(106),
    KOTO(108), HARPSICHORD(7), CLAVINET(8), CELESTA(9), MARIMBA(13), ACCORDION(22), TIMPANI(48),
    OCARINA(80), BAG_PILE(110), FIDDLE(111), UKULELE(25), MANDOLIN(25), DRUM(128);

    public final int midiProgram;

    Instrument(int midiProgram) {
        this.midiProgram = midiProgram;
    }
}
