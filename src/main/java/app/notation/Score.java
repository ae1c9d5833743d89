/*
 * Holds a whole piece: header fields, a list of Staff objects in tracks, and a Placement for
 * layout. From these it builds XML, a cleaned and normalised score, transposition plans, played
 * bar columns and a configured SongPlayer64. expandRepeats and barColumns produce columns holding
 * one Measure per track, in track order, and buildStream turns each column into time slices of
 * chords. createPlayer chains them twice, once over the written bars and once over key-adjusted
 * copies with filler rests, then adds count-in tick lists. Every method reads and changes the
 * shared tracks list directly, and most lookups find a chord or bar by scanning all staves for
 * that same object.
 */
package app.notation;

import android.media.AudioTrack;

import breaks.SystemBreak;
import chordedit.ChordSymbolTransposition;
import com.sc.pianosight.SongDetailActivity;
import com.sc.pianosight.render.helper.SongPlayer64;
import app.midi.AppSettings;
import app.midi.ScoreHelper;
import app.midi.StaffLayoutManager;
import edit.TransposeResult;
import app.util.AssetHelper;
import app.musicxml.ScoreImporter;
import keyedit.StaffTransposition;
import noteedit.NoteTransposition;
import staffedit.PlainTransposition;
import staffedit.TransposedStaff;
import com.sc.pianosight.model.music.Accidental;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Every field is public and is read and written directly by the methods below and by outside
 * callers, so nothing here guards an invariant between fields.
 */
public final class Score implements Serializable {
    /**
     * When set, createPlayer collects this score's non-MIDI staves into the player's ties and its
     * MIDI staves into measureNotes; the copy constructor and unrollRepeats leave it null.
     */
    public Score original;
    /**
     * Assigned by createPlayer to the player it builds, even on the path where createPlayer then
     * returns null.
     */
    public SongPlayer64 player;
    public String comment;
    public String subtitle;
    public String videoUrl;
    public String extraInfo;
    public String composerNote;
    /**
     * Score-wide key; transposeTo measures its shift from this key, and a staff whose own key
     * differs from it gets a target key of its own.
     */
    public KeySignature keySignature;
    public short tempo;
    /**
     * Raw list of Staff. Order matters: several methods treat index 0 as the upper and index 1 as
     * the lower staff, and buildStream and barColumns pair column entries with tracks by index.
     */
    public ArrayList tracks;
    public boolean staffSplitting;
    public boolean showTrackNames;
    public boolean showTempo;
    public String title;
    public String genre;
    public String version;
    /**
     * Score-wide meter; toXml, isCompoundTime and the count-in in createPlayer dereference it, so
     * it must be set before they run.
     */
    public RhythmValue timeSignature;
    public boolean useConcertPitch;
    /**
     * Set by cleanUpScore when a first bar is shorter than the meter, and by normalize from the
     * first two bars of the longest staff; normalize clears it whenever pickupTimeSignature is
     * null.
     */
    public boolean usePickupMeasure;
    public RhythmValue pickupTimeSignature;
    /**
     * Null after the default constructor; toXml, the copy constructor, unrollRepeats, normalize
     * and fitQuarterNoteSpaceToNoteSpace dereference it.
     */
    public Placement layout;

    /**
     * Leaves title, version, genre, timeSignature and layout null; unrollRepeats and createPlayer
     * build scratch scores with it and fill in only what they need.
     */
    public Score()
    {
        extraInfo = "";
        composerNote = "";
        keySignature = KeySignature.NO_ACCIDENTALS;
        tempo = 100;
        tracks = new ArrayList();
        staffSplitting = true;
        showTrackNames = false;
        showTempo = true;
    }

    /**
     * Tracks and layout are copied into new objects. The time signatures, key and layout
     * beamingTimeSignature are shared with source. comment, subtitle, videoUrl, original and player are not copied.
     * source.layout must be non-null.
     */
    public Score(Score source)
    {
        title = source.title;
        genre = source.genre;
        version = source.version;
        extraInfo = source.extraInfo;
        composerNote = source.composerNote;
        tempo = source.tempo;
        timeSignature = source.timeSignature;
        keySignature = source.keySignature;
        staffSplitting = source.staffSplitting;
        showTrackNames = source.showTrackNames;
        showTempo = source.showTempo;
        useConcertPitch = source.useConcertPitch;
        usePickupMeasure = source.usePickupMeasure;
        pickupTimeSignature = source.pickupTimeSignature;

        // Deep copy tracks
        tracks = new ArrayList();
        // Each Staff goes through the Staff copy constructor; the for-update adds the copy only
        // after the body has read obj, so obj is always assigned when it is used.
        Object obj;
        for(Iterator iterator = source.tracks.iterator(); iterator.hasNext(); tracks.add(new Staff((Staff)obj)))
            obj = iterator.next();

        // Deep copy layout
        layout = new Placement();
        layout.lyricFontSize = source.layout.lyricFontSize;
        layout.chordFontSize = source.layout.chordFontSize;
        layout.noteSpace = source.layout.noteSpace;
        layout.quarterNoteSpace = source.layout.quarterNoteSpace;
        layout.staffSize = source.layout.staffSize;
        layout.staffHeight = source.layout.staffHeight;
        layout.beamingTimeSignature = source.layout.beamingTimeSignature;
    }

    /**
     * Builds the text in one StringBuilder: a root ss element with score attributes, optional
     * extra-info and composer-note, the meter, an optional pickup element, an sf block of layout
     * numbers, then one tt element per track inside tts. Layout sizes are cast to int, so 11.7 is
     * written as 11.
     */
    public final String toXml()
    {
        // Serialising changes the score: layout.noteSpace is set to 20 first, so nsp is always written
        // as 20.
        layout.noteSpace = 20F;
        StringBuilder output = new StringBuilder();
        String encodedTitle = ScoreHelper.escapeHtml(title);
        // The genre attribute, with its leading space, is left out entirely when genre is null.
        String genreAttr = genre != null ? AssetHelper.joinString(new StringBuilder(" genre=\""), genre, "\"") : "";
        Locale locale = Locale.US;
        String usePickupStr = usePickupMeasure ? "true" : "false";
        // Key text comes from ScoreImporter.keySignatureToText, the same converter used for each
        // staff and bar below.
        String keyName = ScoreImporter.keySignatureToText(keySignature);
        output.append(AssetHelper.builderOf("<ss", genreAttr, " version=\"", version, "\" name=\"").append(encodedTitle)
                .append("\" tempo=\"").append(tempo).append("\" use-pickup-measure=\"").append(usePickupStr)
                .append("\" tone=\"").append(keyName).append("\"").toString());
        // The video attribute is appended before the closing > so it stays inside the root tag; a
        // null or empty videoUrl omits it.
        if(videoUrl != null && videoUrl.length() > 0)
            output.append(" video=\"" + ScoreHelper.escapeHtml(videoUrl) + "\"");
        output.append(">");
        if(extraInfo != null && extraInfo.length() > 0)
            output.append("\n\t<extra-info>" + ScoreHelper.escapeHtml(extraInfo) + "</extra-info>");
        if(composerNote != null && composerNote.length() > 0)
            output.append("\n\t<composer-note>" + ScoreHelper.escapeHtml(composerNote) + "</composer-note>");
        // getDuration supplies the attribute text placed inside the self-closing ts tag, so
        // timeSignature must be non-null here.
        output.append("\n\t<ts " + timeSignature.getDuration() + "/>");
        // The pickup element depends only on pickupTimeSignature being non-null, not on
        // usePickupMeasure; both parts are written as plain integers.
        if(pickupTimeSignature != null)
            output.append("\n\t<pickup-time-signature numerator=\"" + (int) pickupTimeSignature.numerator + "\" denominator=\"" + (int) pickupTimeSignature.denominator + "\" />");
        output.append("\n\t<sf>");
        output.append("\n\t\t<lf>" + (int) layout.lyricFontSize + "</lf>");
        output.append("\n\t\t<cf>" + (int) layout.chordFontSize + "</cf>");
        output.append("\n\t\t<ssz>" + (int) layout.staffSize + "</ssz>");
        output.append("\n\t\t<sh>" + (int) layout.staffHeight + "</sh>");
        output.append("\n\t\t<qn>" + (int) layout.quarterNoteSpace + "</qn>");
        output.append("\n\t\t<nsp>" + (int) layout.noteSpace + "</nsp>");
        output.append("\n\t\t<bts " + layout.beamingTimeSignature.getDuration() + "/>");
        output.append("\n\t</sf>\n\t<tts>");

        for(Iterator iT = tracks.iterator(); iT.hasNext();)  { // Add tracks data string
            Staff staff = (Staff)iT.next();
            output.append("\n");
            StringBuilder pt = new StringBuilder();
            // split-to-accompany is written only when true; normalize sets it on staves that have
            // any bar with a second voice.
            String splitAttr = staff.splitToAccompany ? "split-to-accompany=\"true\"" : "";
            // Tracks with midiProgram != -1 are MIDI tracks. They carry midi-program and write
            // their elements instead of bars.
            String programAttr = staff.midiProgram != -1 ? AssetHelper.joinString(new StringBuilder("midi-program=\""), staff.midiProgram, "\"") : "";
            Locale staffLocale = Locale.US;
            int ordinal = staff.clef.ordinal();
            // Maps the clef ordinal: 0 gives G, 1 F, 2 C, 3 NEUTRAL, and any other ordinal an
            // empty string.
            String clefName = ordinal != 0 ? ordinal != 1 ? ordinal != 2 ? ordinal != 3 ? "" : "NEUTRAL" : "C" : "F" : "G";
            String instrumentName = InstrumentTables.nameOfInstrument(staff.instrument);
            int instrumentId = staff.instrument.midiProgram;
            String toneName = ScoreImporter.keySignatureToText(staff.keySignature);
            // is-accompany carries the locked flag, which cleanUpScore and normalize set on the
            // second of two piano staves.
            String accompanyStr = staff.locked ? "true" : "false";
            int semitone = staff.transposingSemitone;
            pt.append(AssetHelper.builderOf("\t\t<tt ", splitAttr, " clef=\"", clefName, "\" instrument=\"").append(instrumentName)
                    .append("\" instrument-id=\"").append(instrumentId).append("\" tone=\"").append(toneName)
                    .append("\" is-accompany=\"").append(accompanyStr).append("\" two-layer-mode=\"").append(staff.twoLayerMode)
                    .append("\" transposing-semitone=\"").append(semitone)
                    .append("\" ").append(programAttr).append(">").toString());
            // MIDI tracks write their element list inside midi-note-stops and no measures; every
            // other track writes all of its bars inside ms.
            if(staff.midiProgram != -1) {
                pt.append("\n\t\t\t<midi-note-stops>");
                for(Iterator iterator6 = staff.elements.iterator(); iterator6.hasNext();) {
                    NoteChord note = (NoteChord)iterator6.next();
                    pt.append("\n");
                    pt.append(note.toXml());
                }
                pt.append("\n\t\t\t</midi-note-stops>");
            } else {
                pt.append("\n\t\t\t<ms>");
                for(Iterator iterator = staff.bars.iterator(); iterator.hasNext();) {
                    Measure bar = (Measure)iterator.next();
                    pt.append("\n");
                    StringBuilder barXml = new StringBuilder();
                    String repeatStartStr = bar.repeatStart ? " rb=\"true\"" : "";
                    String repeatEndStr = bar.repeatEnd ? " re=\"true\"" : "";
                    String endingName = "none";
                    String jumpStr;
                    // A value of 1 in jump, ending or barline leaves the attribute out.
                    if(bar.jump != 1) {
                        String directionName;
                        // Example: jump 2 gives rd="segno", jump 7 gives rd="da segno" and jump 12
                        // gives rd=""; these are the same jump values that expandRepeats acts on.
                        switch(bar.jump - 1) {
                            case 0:
                                directionName = "none";
                                break;
                            case 1:
                                directionName = "segno";
                                break;
                            case 2:
                                directionName = "coda";
                                break;
                            case 3:
                                directionName = "to coda";
                                break;
                            case 4:
                                directionName = "fine";
                                break;
                            case 5:
                                directionName = "da capo";
                                break;
                            case 6:
                                directionName = "da segno";
                                break;
                            case 7:
                                directionName = "DC al fine";
                                break;
                            case 8:
                                directionName = "DS al fine";
                                break;
                            case 9:
                                directionName = "DC al coda";
                                break;
                            case 10:
                                directionName = "DS al coda";
                                break;
                            default:
                                directionName = "";
                                break;
                        }
                        jumpStr = AssetHelper.joinString(new StringBuilder(" rd=\""), directionName, "\"");
                    } else {
                        jumpStr = "";
                    }
                    String endingStr;
                    if(bar.ending != 1) {
                        // bar.ending - 1 maps to "none" for 0, "first" for 1, "second" for 2,
                        // and an empty string otherwise.
                        int ending = bar.ending - 1;
                        if(ending != 0)
                            endingName = ending != 1 ? ending != 2 ? "" : "second" : "first";
                        endingStr = AssetHelper.joinString(new StringBuilder(" en=\""), endingName, "\"");
                    } else {
                        endingStr = "";
                    }
                    String barlineStr;
                    // Because 1 is handled above, bar.barline 2 is written as double, 3 as final,
                    // and any other value as an empty bl attribute.
                    if(bar.barline != 1) {
                        int barline = bar.barline - 1;
                        barlineStr = AssetHelper.joinString(new StringBuilder(" bl=\""),
                                barline != 0 ? barline != 1 ? barline != 2 ? "" : "final" : "double" : "single", "\"");
                    } else {
                        barlineStr = "";
                    }
                    Locale barLocale = Locale.US;
                    String clefStr = ScoreImporter.clefToString(bar.clef);
                    String keyStr = ScoreImporter.keySignatureToText(bar.keySignature);
                    // Each m tag carries clef, key and tempo text, then only those repeat, jump,
                    // ending and barline attributes prepared above that are not empty strings.
                    barXml.append(AssetHelper.builderOf("\t\t\t\t<m cl=\"", clefStr, "\" to=\"", keyStr, "\" te=\"").append(bar.tempo)
                            .append("\"").append(repeatStartStr).append(repeatEndStr).append(jumpStr).append(endingStr)
                            .append(barlineStr).append(">").toString());
                    // Every bar carries its own meter and beaming unit here, so both must be
                    // non-null on every bar of a non-MIDI track.
                    barXml.append("\n\t\t\t\t\t<ts " + bar.timeSignature.getDuration() + "/>");
                    barXml.append("\n\t\t\t\t\t<bts " + bar.beamingTimeSignature.getDuration() + "/>");
                    barXml.append("\n\t\t\t\t\t<ns>");
                    for(Iterator iterator3 = bar.notes.iterator(); iterator3.hasNext();) {
                        NoteChord notechord1 = (NoteChord)iterator3.next();
                        barXml.append("\n");
                        barXml.append(notechord1.toXml());
                    }

                    barXml.append("\n\t\t\t\t\t</ns>");
                    // The ns2 block holds the bar's graceNotes list, which buildStream plays as a
                    // second voice; it is left out when that list is empty.
                    if(bar.graceNotes.size() > 0) {
                        barXml.append("\n\t\t\t\t\t<ns2>");
                        for(Iterator iterator4 = bar.graceNotes.iterator(); iterator4.hasNext();) {
                            NoteChord notechord2 = (NoteChord)iterator4.next();
                            barXml.append("\n");
                            barXml.append(notechord2.toXml());
                        }

                        barXml.append("\n\t\t\t\t\t</ns2>");
                    }
                    pt.append(barXml.append("\n\t\t\t\t</m>").toString());
                }

                pt.append("\n\t\t\t</ms>");
            }
            output.append(pt.append("\n\t\t</tt>").toString());
        }

        return output.append("\n\t</tts>\n</ss>").toString();
    }

    /**
     * Returns the beat unit used for count-in and beat positions. Denominators 1, 2 and 4 always
     * give one unit of that value; any other denominator gives three units when the numerator
     * divides by 3, else one. Examples: 3/4 gives 1/4, 6/8 gives 3/8, 5/8 gives 1/8, 12/16 gives
     * 3/16.
     */
    public static RhythmValue simplifyTimeSignature(RhythmValue timeSignature) {
        RhythmValue result;
        byte denominator = timeSignature.denominator;
        switch(denominator) {
            case 1:
                result = new RhythmValue((byte)1, (byte)1);
            break;

            case 2:
                result = new RhythmValue((byte)1, (byte)2);
            break;

            case 4:
                result = new RhythmValue((byte)1, (byte)4);
            break;

            default:
                if(timeSignature.numerator % 3 == 0)
                    result = new RhythmValue((byte)3, denominator);
                else
                    result = new RhythmValue((byte)1, denominator);
            break;
        }

        return result;
    }

    /**
     * Cleans an imported score in place: drops staves whose first bar is empty, strips markings by
     * genre, derives a pickup meter from the shortest first bar, locks the second of two piano
     * staves, and moves chord symbols to the lower staff. The order matters because the pickup
     * search only sees staves that survive the first step.
     */
    public final void cleanUpScore()
    {
        //remove empty heading staves
        ArrayList removeList = new ArrayList();
        for(Iterator iT = tracks.iterator(); iT.hasNext();) {
            Staff staff = (Staff)iT.next();
            // MIDI staves have no bars to check and are always kept.
            if (staff.midiProgram != -1) continue;
            // A staff with no bars, or whose first bar holds neither notes nor grace notes, is
            // dropped even if later bars have content.
            if (staff.bars.size() == 0) {
                removeList.add(staff); continue;
            }
            Measure bar = (Measure)staff.bars.get(0);
            if (bar.notes.size() == 0 && bar.graceNotes.size() == 0)
                removeList.add(staff);
        }
        // Removal waits until here so the list is not changed while it is being iterated.
        tracks.removeAll(removeList);

        //find the shortest first bar and clean up notes
        int barMinTicks = 100000;
        // barMinTicks starts at 100000, meaning no first bar seen yet; that value is not a
        // multiple of any unit tried below, so a score with no bars falls back to 2/4.
        for(Iterator iT = tracks.iterator(); iT.hasNext(); ) {
            Staff staff = (Staff)iT.next();
            // Determine barMinTicks
            if(staff.bars.size() > 0) {
                Measure bar = (Measure)staff.bars.get(0);
                // The staff clef is reset to the clef of its first bar.
                staff.clef = bar.clef;

                int barTime = 0;

                NoteChord nC;
                // barTime sums getLength over the first bar's notes only; grace notes are not
                // counted, so a first bar holding only grace notes counts as 0.
                for(Iterator iterator1 = bar.notes.iterator(); iterator1.hasNext(); barTime += nC.getLength())
                    nC = (NoteChord)iterator1.next();
                barMinTicks = Math.min(barMinTicks, barTime);
            }

            // Loop for each bar in staff
            for(Iterator iterator2 = staff.bars.iterator(); iterator2.hasNext();) {
                Measure bar1 = (Measure)iterator2.next();
                // Loop for each note in bar

                NoteChord nC1;
                for(Iterator iterator3 = bar1.notes.iterator(); iterator3.hasNext();) {
                    nC1 = (NoteChord)iterator3.next();
                    // Genre notes also strips dynamics and articulations, on top of the steps
                    // below that run for any non-null genre.
                    if("notes".equals(genre)) {
                        nC1.dynamics = Dynamics.DYNAMICS_NONE;
                        nC1.articulations.clear();
                    }

                    // Any genre clears lyrics; slurs are cleared unless the genre is be, compared
                    // ignoring case.
                    if(genre != null) {
                        nC1.lyrics.clear();
                        if(!"be".equalsIgnoreCase(genre))
                            nC1.slurType = SlurType.SLUR_NONE;
                        // Handle sloped flag
                        if(nC1.sloped && nC1.notes.size() == 1) {
                            // pP becomes the chord before this one in the same bar list, or the
                            // last chord of the previous bar's same list when this one opens the
                            // bar; the scan stops at the first bar holding the chord. sloped is
                            // then cleared only when pP is a single note of a different pitch, and
                            // kept when there is no pP or pP has several notes.
                            NoteChord pP = null;
                            for(Iterator iterator4 = staff.bars.iterator(); iterator4.hasNext();) {
                                Measure bar3 = (Measure)iterator4.next();
                                if(bar3.notes.contains(nC1)) {
                                    if(bar3.notes.indexOf(nC1) > 0)
                                        pP = (NoteChord)bar3.notes.get(bar3.notes.indexOf(nC1) - 1);
                                    else if(staff.bars.indexOf(bar3) > 0) {
                                        Measure bar4 = (Measure)staff.bars.get(staff.bars.indexOf(bar3) - 1);
                                        if(bar4.notes.size() > 0)
                                            pP = (NoteChord)AssetHelper.fromEnd(bar4.notes, 1);
                                    }
                                    break;
                                }
                                if(bar3.graceNotes.contains(nC1)) {
                                    if(bar3.graceNotes.indexOf(nC1) > 0)
                                        pP = (NoteChord)bar3.graceNotes.get(bar3.graceNotes.indexOf(nC1) - 1);
                                    else if(staff.bars.indexOf(bar3) > 0) {
                                        Measure bar5 = (Measure)staff.bars.get(staff.bars.indexOf(bar3) - 1);
                                        if(bar5.graceNotes.size() > 0)
                                            pP = (NoteChord)AssetHelper.fromEnd(bar5.graceNotes, 1);
                                    }
                                    break;
                                }
                            }

                            // Handle sloped flag
                            if(pP != null && pP.notes.size() == 1 && ((Note)pP.notes.get(0)).pitch != ((Note)nC1.notes.get(0)).pitch)
                                nC1.sloped = false;
                        }
                    }
                }
            }
        }

        //auto-detect pickup time signature
        RhythmValue pickupTimeSignature = null;
        // Tries denominators 4, 8, 16, 32 and 64, with 1920 / j ticks per unit: 480, 240, 120, 60
        // and 30. The first unit that divides barMinTicks sets the numerator to barMinTicks /
        // unit. Examples: 960 gives 2/4, 720 gives 3/8, 1440 gives 3/4, and 0 gives 0/4.
        for(int j = 4; j <= 64; j *= 2) {
            int barTicks = 1920 / j;
            if(barMinTicks % barTicks == 0) {
                pickupTimeSignature = new RhythmValue((byte)(barMinTicks / barTicks), (byte)j);
                break;
            }
        }

        // Reached when no unit divides, e.g. for 100 ticks, or when no staff had bars.
        if(pickupTimeSignature == null)
            pickupTimeSignature = new RhythmValue((byte)2, (byte)4);
        for(Iterator iT = tracks.iterator(); iT.hasNext();) {
            Staff staff1 = (Staff)iT.next();
            if(staff1.bars.size() > 0) {
                Measure bar6 = (Measure)staff1.bars.get(0);
                // Only staves whose first bar's meter is longer than barMinTicks get the pickup
                // meter; the shortest staff keeps its own. The score-level flag and pickup are set
                // as soon as one staff qualifies.
                if(bar6.timeSignature.getTicks() > barMinTicks) {
                    usePickupMeasure = true;
                    this.pickupTimeSignature = pickupTimeSignature;
                    bar6.timeSignature = pickupTimeSignature;
                    boolean flag3 = false;
                    // flag3 marks a first bar whose only chord, found in notes or in graceNotes,
                    // is a whole rest with dotCount 1 and tupletType 1.
                    if(bar6.notes.size() <= 1 && bar6.graceNotes.size() <= 1)
                    {
                        if(bar6.notes.size() == 1) {
                            NoteChord note = (NoteChord)bar6.notes.get(0);
                            if(note.isRest() && note.duration == NoteType.WHOLE && note.dotCount == 1 && note.tupletType == 1)
                                flag3 = true;
                        }
                        if(bar6.graceNotes.size() == 1) {
                            NoteChord note1 = (NoteChord)bar6.graceNotes.get(0);
                            if(note1.isRest() && note1.duration == NoteType.WHOLE && note1.dotCount == 1 && note1.tupletType == 1)
                                flag3 = true;
                        }
                    }

                    // The rest in notes is reshaped to the pickup length: 720 ticks gives a
                    // quarter with dotCount 2, 480 a quarter and 240 an eighth; any other length
                    // leaves it as it is.
                    if(flag3)
                        if(barMinTicks == 720) {
                            ((NoteChord)bar6.notes.get(0)).duration = NoteType.QUARTER;
                            ((NoteChord)bar6.notes.get(0)).dotCount = 2;
                        } else if(barMinTicks == 480)
                            ((NoteChord)bar6.notes.get(0)).duration = NoteType.QUARTER;
                        else if(barMinTicks == 240)
                            ((NoteChord)bar6.notes.get(0)).duration = NoteType.EIGHTH;
                }
            }
        }

        //handle 2 grand staff
        if((tracks.size() == 2) && (((Staff)tracks.get(0)).instrument == Instrument.PIANO) && (((Staff)tracks.get(1)).instrument == Instrument.PIANO))
            ((Staff)tracks.get(1)).locked = true;

        // Runs for any two-staff score except those whose genre is lesson with a title from the
        // first list, or lesson_adv with a title from the second list; && binds tighter than ||,
        // so each genre test pairs only with its own title list.
        if(tracks.size() == 2 && (!"lesson".equals(genre)
                || !"Lesson 10 - Exercise 1".equals(title)
                && !"Lesson 10 - Exercise 2".equals(title)
                && !"Lesson 13 - Exercise 1".equals(title)
                && !"Lesson 13 - Exercise 2".equals(title)
                && !"Lesson 16 - Exercise 1".equals(title)
                && !"Lesson 16 - Exercise 2".equals(title)
                && !"Lesson 19 - Exercise 1".equals(title)
                && !"Lesson 19 - Exercise 2".equals(title)
                && !"Lesson 22 - Exercise 1".equals(title)
                && !"Lesson 22 - Exercise 2".equals(title)
                && !"Lesson 25 - Exercise 1".equals(title)
                && !"Lesson 25 - Exercise 2".equals(title)
                && !"Lesson 28 - Exercise 1".equals(title)
                && !"Lesson 28 - Exercise 2".equals(title)
                && !"Lesson 31 - Exercise 1".equals(title)
                && !"Lesson 31 - Exercise 2".equals(title))
                && (!"lesson_adv".equals(genre)
                || !"Lesson 17 - Exercise 1".equals(title)
                && !"Lesson 20 - Exercise 1".equals(title)
                && !"Lesson 23 - Exercise 1".equals(title)
                && !"Lesson 26 - Exercise 1".equals(title)
                && !"Lesson 29 - Exercise 1".equals(title)
                && !"Lesson 32 - Exercise 1".equals(title))) {
            //move chord symbols from the upper staff to the lower one
            Staff staff2 = (Staff)tracks.get(0);
            // Bars are paired by index, so the lower staff needs at least as many bars as the
            // upper one.
            Staff staff3 = (Staff)tracks.get(1);
            for(int barPos = 0; barPos < staff2.bars.size(); barPos++) {
                Measure b1 = (Measure)staff2.bars.get(barPos);
                Measure b2 = (Measure)staff3.bars.get(barPos);

                // pp is the start tick of the upper chord within its bar. The symbol moves only
                // when AccompanimentHelper.chordStartingAt returns a chord for b2 and pp, and it is then removed from the upper
                // chord.
                int pp = 0;
                for(Iterator iterator10 = b1.notes.iterator(); iterator10.hasNext();) {
                    NoteChord nc = (NoteChord)iterator10.next();
                    if(nc.chordSymbol != null) {
                        NoteChord nC9 = AccompanimentHelper.chordStartingAt(b2, pp);

                        if(nC9 != null) {
                            nC9.chordSymbol = nc.chordSymbol;
                            nc.chordSymbol = null;
                        }
                    }
                    // pp advances by every chord's length, with or without a symbol, so it always
                    // holds the start tick of the next chord. Example: chords of 480, 480 and 960
                    // start at 0, 480 and 960.
                    pp += nc.getLength();
                }
            }
        }
    }

    /**
     * Returns the bar before the given one in the first staff that contains it, or null when it is
     * that staff's first bar or lies in no staff.
     */
    public final Measure previousBar(Measure bar)
    {
        for(Iterator iT = tracks.iterator(); iT.hasNext();) {
            Staff staff = (Staff)iT.next();
            if(staff.bars.contains(bar) && staff.bars.indexOf(bar) > 0)
                return (Measure)staff.bars.get(staff.bars.indexOf(bar) - 1);
        }
        return null;
    }

    /**
     * Plans a transposition of every non-drum staff to keyOfOutput and returns change records:
     * NoteTransposition per note, ChordSymbolTransposition per symbol, StaffTransposition for key
     * lists and PlainTransposition for MIDI staves. Pitches are not rewritten here; the only call
     * that acts on a staff is linkGroups. One direction, up or down, is chosen for all staves from
     * the pitch range found on G and F clef bars.
     */
    public final TransposeResult transposeTo(KeySignature keyOfOutput)
    {
        KeySignature staffKey = keyOfOutput;
        TransposeResult transposeResult = new TransposeResult();
        ArrayList sList = new ArrayList();
        transposeResult.staves = sList;
        // Example: a difference of -5 becomes 7 below, so shiftKey always counts upward.
        int shiftKey = NotationUtil.keyTonicDifference(keySignature, keyOfOutput);

        // keep the shift within 0..11
        if(shiftKey < 0)
            shiftKey += 12;

        // -100 marks no qualifying note yet. In G clef a pitch below 17 raises leftShift to 9 -
        // pitch and a pitch above 9 raises rightShift to pitch - 17; F clef uses 11 and 19 the
        // same way. Example: a G-clef pitch 5 gives leftShift 4, and pitch 20 gives rightShift 3.
        int leftShift = -100;
        int rightShift = -100;

        for(Iterator iT = tracks.iterator(); iT.hasNext();) {
            Staff staff1 = (Staff)iT.next();
            if(staff1.midiProgram == -1) {
                for(Iterator iterator1 = staff1.bars.iterator(); iterator1.hasNext();) {
                    Measure bar2 = (Measure)iterator1.next();
                    Clef clef = bar2.clef;
                    if(clef == Clef.G) {
                        for(Iterator iterator2 = bar2.notes.iterator(); iterator2.hasNext();) {
                            NoteChord string1 = (NoteChord)iterator2.next();
                            if(!string1.isRest()) {
                                for(Iterator iterator3 = string1.notes.iterator(); iterator3.hasNext();) {
                                    Note n = (Note)iterator3.next();
                                    if(n.pitch < 17)
                                        leftShift = Math.max(leftShift, 9 - n.pitch);
                                    if(n.pitch > 9)
                                        rightShift = Math.max(rightShift, n.pitch - 17);
                                }
                            }
                        }
                    } else if(clef == Clef.F) {
                        for(Iterator iterator4 = bar2.notes.iterator(); iterator4.hasNext();) {
                            NoteChord string2 = (NoteChord)iterator4.next();
                            if(!string2.isRest()) {
                                for(Iterator iterator5 = string2.notes.iterator(); iterator5.hasNext();) {
                                    Note n = (Note)iterator5.next();
                                    if(n.pitch < 19)
                                        leftShift = Math.max(leftShift, 11 - n.pitch);
                                    if(n.pitch > 11)
                                        rightShift = Math.max(rightShift, n.pitch - 19);
                                }
                            }
                        }
                    }
                }
            }
        }

        // Example: shiftKey 7, leftShift 0 and rightShift -2 give downRoom 5 / 2 + 0 = 2 and
        // upRoom 7 / 2 - 2 = 1, so upRoom < downRoom and every staff moves up; integer division
        // drops the halves.
        int downRoom = (12 - shiftKey) / 2 + leftShift;
        int upRoom = shiftKey / 2 + rightShift;

        boolean transposeUp = upRoom < downRoom;
        boolean allTranposed = true;

        for(Iterator iterator6 = tracks.iterator(); iterator6.hasNext();) {
            Staff staff3 = (Staff)iterator6.next();
            // Drum staves get no entry in the result at all.
            if(staff3.instrument == Instrument.DRUM)
                continue;
            KeySignature staffAccidentals = staff3.keySignature;
            // A staff whose key differs from the score key gets its own target, its key moved by
            // shiftKey; staffKey is restored to keyOfOutput at the end of each pass.
            if(staffAccidentals != keySignature)
                staffKey = NotationUtil.transposeKey(shiftKey, staffAccidentals);
            TransposedStaff transpStaff = new TransposedStaff();
            transpStaff.staff = staff3;
            ArrayList changes = new ArrayList();
            transpStaff.changes = changes;
            // semitones is forced into the chosen direction: going up, -5 becomes 7; going down, 7
            // becomes -5.
            int semitones = NotationUtil.keyTonicDifference(staff3.keySignature, staffKey);
            if(transposeUp && semitones < 0)
                semitones += 12;
            if(!transposeUp && semitones > 0)
                semitones -= 12;
            boolean staffTransposed;
            if(staff3.midiProgram == -1) {
                // oldKeys and newKeys are parallel lists with one entry per distinct bar key, in
                // order of first appearance; the staff's own key maps to staffKey and any other
                // key is moved by semitones. Lookups below go through oldKeys.indexOf.
                ArrayList oldKeys = new ArrayList();
                ArrayList newKeys = new ArrayList();
                for(Iterator iterator7 = staff3.bars.iterator(); iterator7.hasNext();) {
                    Measure bar = (Measure)iterator7.next();
                    if(!oldKeys.contains(bar.keySignature)) {
                        oldKeys.add(bar.keySignature);
                        KeySignature barKey = bar.keySignature;
                        newKeys.add(barKey == staff3.keySignature ? staffKey : NotationUtil.transposeKey(semitones, barKey));
                    }
                }
                // keyOfNote maps each Note, including those collected from grace chords, to the
                // key of its bar, so notes after a key change are spelled in that bar's new key.
                HashMap keyOfNote = new HashMap();
                for(Iterator iterator7 = staff3.bars.iterator(); iterator7.hasNext();) {
                    Measure bar = (Measure)iterator7.next();
                    for(Iterator iterator8 = bar.notes.iterator(); iterator8.hasNext();) {
                        ArrayList chordNotes = Staff.collectNotes((NoteChord)iterator8.next());
                        for(int k = 0; k < chordNotes.size(); k++)
                            keyOfNote.put((Note)chordNotes.get(k), bar.keySignature);
                    }
                    for(Iterator iterator8 = bar.graceNotes.iterator(); iterator8.hasNext();) {
                        ArrayList chordNotes = Staff.collectNotes((NoteChord)iterator8.next());
                        for(int k = 0; k < chordNotes.size(); k++)
                            keyOfNote.put((Note)chordNotes.get(k), bar.keySignature);
                    }
                }
                // Chords come from notesFrom(0, 1) and notesFrom(0, 2); each chord's notes and the
                // notes of its attached grace chords are flattened into allNotes, which fixes the
                // order of oldAccidentals.
                ArrayList chords = staff3.notesFrom(0, 1);
                chords.addAll(staff3.notesFrom(0, 2));
                ArrayList allNotes = new ArrayList();
                for(int k = 0; k < chords.size(); k++) {
                    NoteChord chord = (NoteChord)chords.get(k);
                    allNotes.addAll(chord.notes);
                    ArrayList attached = chord.graceNotes;
                    if(attached != null && attached.size() > 0) {
                        for(int m = 0; m < chord.graceNotes.size(); m++)
                            allNotes.addAll(((NoteChord)chord.graceNotes.get(m)).notes);
                    }
                }
                // Accidentals are captured before linkGroups, so each change records the
                // accidental as it was before recomputation.
                Accidental[] oldAccidentals = new Accidental[allNotes.size()];
                for(int k = 0; k < allNotes.size(); k++)
                    oldAccidentals[k] = ((Note)allNotes.get(k)).accidental;
                staff3.linkGroups();
                // Starts true and turns false as soon as makeNote returns null for any note.
                staffTransposed = true;
                for(int k = 0; k < allNotes.size(); k++) {
                    Note note = (Note)allNotes.get(k);
                    // Notes whose pitch is 50 get no change record and never affect
                    // staffTransposed.
                    if(note.pitch != 50) {
                        KeySignature noteKey = (KeySignature)newKeys.get(oldKeys.indexOf((KeySignature)keyOfNote.get(note)));
                        ArrayList keyNotes = NotationUtil.keyChromaticPitches(noteKey);
                        ArrayList keyAccidentals = NotationUtil.keyAccidentalSteps(noteKey);
                        Accidental keyAccidental = NotationUtil.keyAccidental(noteKey);
                        // The note's semitone is the chromaticPitches entry for its pitch, plus 1
                        // for sharp, minus 1 for flat and 2 either way for doubles, then plus
                        // semitones; makeNote spells that in the note's new bar key. Example: a
                        // sharp note with table value 4 and semitones 2 asks for 7.
                        int semitone = NotationUtil.chromaticPitches[note.pitch];
                        Accidental accidental = note.accidental;
                        Note transposed = NotationUtil.makeNote((accidental == Accidental.SHARP ? semitone + 1
                                : accidental == Accidental.FLAT ? semitone - 1
                                : accidental == Accidental.DOUBLE_SHARP ? semitone + 2
                                : accidental == Accidental.DOUBLE_FLAT ? semitone - 2 : semitone) + semitones,
                                keyNotes, keyAccidentals, keyAccidental, true);
                        if(transposed != null)
                            changes.add(new NoteTransposition(note, oldAccidentals[k], transposed.pitch, transposed.accidental));
                        else
                            staffTransposed = false;
                    }
                }
                // Chord symbols use the shift made non-negative: -5 becomes 7, while 7 stays 7.
                if(semitones < 0)
                    semitones += 12;
                // keyOfChord maps every chord, main or grace, to its bar key, so each symbol is
                // spelled in that bar's new key.
                HashMap keyOfChord = new HashMap();
                for(Iterator iterator7 = staff3.bars.iterator(); iterator7.hasNext();) {
                    Measure bar = (Measure)iterator7.next();
                    for(Iterator iterator8 = bar.notes.iterator(); iterator8.hasNext();)
                        keyOfChord.put((NoteChord)iterator8.next(), bar.keySignature);
                    for(Iterator iterator8 = bar.graceNotes.iterator(); iterator8.hasNext();)
                        keyOfChord.put((NoteChord)iterator8.next(), bar.keySignature);
                }
                ArrayList allChords = staff3.allNotes();
                for(int k = 0; k < allChords.size(); k++) {
                    NoteChord chord = (NoteChord)allChords.get(k);
                    Harmony symbol = chord.chordSymbol;
                    if(symbol != null) {
                        // The root's semitone is built the same way as a note's: the table value
                        // for rootStep, adjusted by rootAlter.
                        byte rootStep = symbol.rootStep();
                        Accidental rootAccidental = symbol.rootAlter;
                        KeySignature chordKey = (KeySignature)newKeys.get(oldKeys.indexOf((KeySignature)keyOfChord.get(chord)));
                        ArrayList keyNotes = NotationUtil.keyChromaticPitches(chordKey);
                        ArrayList keyAccidentals = NotationUtil.keyAccidentalSteps(chordKey);
                        Accidental keyAccidental = NotationUtil.keyAccidental(chordKey);
                        int[] stepSemitones = NotationUtil.chromaticPitches;
                        int rootSemitone = stepSemitones[rootStep];
                        if(rootAccidental == Accidental.SHARP)
                            rootSemitone++;
                        else if(rootAccidental == Accidental.FLAT)
                            rootSemitone--;
                        else if(rootAccidental == Accidental.DOUBLE_SHARP)
                            rootSemitone += 2;
                        else if(rootAccidental == Accidental.DOUBLE_FLAT)
                            rootSemitone -= 2;
                        Note root = NotationUtil.makeNote(rootSemitone + semitones, keyNotes, keyAccidentals, keyAccidental, false);
                        String[] stepNames = Harmony.STEP_NAMES;
                        // The new root name is the step name at pitch % 7; root.accidental travels
                        // separately in the change record.
                        String rootName = stepNames[root.pitch % 7];
                        String bassName = symbol.bassStep;
                        Accidental bassAccidental = symbol.bassAlter;
                        // Only a symbol with a bass step gets a new bass; otherwise bassName stays
                        // null and the old bassAlter is passed through unchanged.
                        if(bassName != null) {
                            byte bassStep = symbol.bassStep();
                            Accidental oldBassAccidental = symbol.bassAlter;
                            int bassSemitone = stepSemitones[bassStep];
                            if(oldBassAccidental == Accidental.SHARP)
                                bassSemitone++;
                            else if(oldBassAccidental == Accidental.FLAT)
                                bassSemitone--;
                            else if(oldBassAccidental == Accidental.DOUBLE_SHARP)
                                bassSemitone += 2;
                            else if(oldBassAccidental == Accidental.DOUBLE_FLAT)
                                bassSemitone -= 2;
                            Note bass = NotationUtil.makeNote(bassSemitone + semitones, keyNotes, keyAccidentals, keyAccidental, false);
                            bassName = stepNames[bass.pitch % 7];
                            bassAccidental = bass.accidental;
                        }
                        changes.add(new ChordSymbolTransposition(symbol, rootName, root.accidental, bassName, bassAccidental));
                    }
                }
                // Each non-MIDI staff's change list ends with a StaffTransposition holding copies
                // of the old and new key lists.
                StaffTransposition keyChange = new StaffTransposition();
                keyChange.staff = staff3;
                ArrayList oldKeyList = new ArrayList();
                keyChange.oldKeys = oldKeyList;
                oldKeyList.addAll(oldKeys);
                ArrayList newKeyList = new ArrayList();
                keyChange.newKeys = newKeyList;
                newKeyList.addAll(newKeys);
                changes.add(keyChange);
            } else {
                // MIDI staves get one semitone shift in the chosen direction and always count as
                // fully transposed.
                PlainTransposition plain = new PlainTransposition();
                plain.staff = staff3;
                plain.semitones = semitones;
                changes.add(plain);
                staffTransposed = true;
            }
            // Per-staff flags hold allNotesTransposed, and the overall flag stays true only if
            // every staff's flag is true.
            HashMap staffFlags = new HashMap();
            staffFlags.put("allNotesTransposed", staffTransposed);
            transpStaff.flags = staffFlags;
            sList.add(transpStaff);
            allTranposed = allTranposed && ((Boolean)transpStaff.flags.get("allNotesTransposed")).booleanValue();
            staffKey = keyOfOutput;
        }

        // A last StaffTransposition for the whole score and keyOfOutput goes into the same list as
        // the TransposedStaff entries.
        sList.add(new StaffTransposition(this, keyOfOutput));
        HashMap hashmap = new HashMap();
        hashmap.put("allNotesTransposed", Boolean.valueOf(allTranposed));
        transposeResult.flags = hashmap;
        return transposeResult;
    }

    /**
     * True for 6/8, 9/8 and 12/8, and also for 3/8; false for 6/4 or 5/8.
     */
    public final boolean isCompoundTime() {
        return timeSignature.denominator == 8 && timeSignature.numerator % 3 == 0;
    }

    /**
     * Builds and stores a SongPlayer64 that plays from startChord and optionally stops at
     * endChord. It gathers played columns with expandRepeats, builds unfilled and rest-filled
     * slice streams, picks a tick resolution from the smallest note values, indexes the original
     * score's MIDI elements and written bars when original is set, and computes count-in bar and
     * beat ticks. Returns null, after storing the player, when no slices are left to play.
     */
    public final SongPlayer64 createPlayer(SongDetailActivity activity, NoteChord startChord, NoteChord endChord, StaffLayoutManager layoutManager, boolean countIn)
    {
        int selectedIndex;
        // selectedIndex is the bar index of startChord; a null or unknown chord starts at bar 0.
        if(startChord != null)
            selectedIndex = measureIndexOf(startChord);
        else
            selectedIndex = 0;
        if(selectedIndex == -1)
            selectedIndex = 0;
        int ticksBefore = 0;
        // ticksBefore sums, over each played column before the start bar, the meter ticks of the
        // first track's bar, so bars repeated before the start count once per pass. Example: three
        // 4/4 columns give 5760.
        if(selectedIndex > 0) {
            ArrayList systems = expandRepeats(0, selectedIndex, false);
            for(Iterator iterator1 = systems.iterator(); iterator1.hasNext();) {
                List systemStaff1 = (List)iterator1.next();
                ArrayList stream2 = new ArrayList();
                buildStream(systemStaff1, false, stream2, new ArrayList());
                stream2.size();
                ticksBefore += ((Measure)systemStaff1.get(0)).timeSignature.getTicks();
            }
        }
        int maxBars = 0;
        for(Iterator iT = tracks.iterator(); iT.hasNext();) {
            Staff staff2 = (Staff)iT.next();
            maxBars = Math.max(maxBars, staff2.bars.size());
        }

        // Columns from the start bar to the end in playing order; repeats and jumps may revisit
        // earlier bars.
        ArrayList fullSystems = expandRepeats(selectedIndex, -1, false);
        int itInSys = 0;
        //get the starting step
        if(startChord != null && fullSystems.size() > 0) {
            // itInSys becomes the slice index of startChord within the first column's unfilled
            // stream, matching a split-to-accompany chord inside its Beam; it stays 0 when
            // startChord is null or not found.
            List systemStaffOfSelectedStave = (List)fullSystems.get(0);
            ArrayList testStream = new ArrayList();
            buildStream(systemStaffOfSelectedStave, false, testStream, new ArrayList());
            for(int k = 0; k < testStream.size(); k++) {
                List flist = (List)testStream.get(k);
                for(Iterator iT2 = flist.iterator(); iT2.hasNext();) {
                    NoteChord nextNote = (NoteChord)iT2.next();
                    // A chord of a split-to-accompany staff sits inside a Beam, so the Beam's chords are
                    // searched.
                    boolean f = nextNote instanceof Beam ? ((Beam)nextNote).beamedChords.contains(startChord) : startChord == nextNote;
                    if(f) {
                        itInSys = k;
                        break;
                    }
                }
            }
        }
        ArrayList stream1 = new ArrayList();
        ArrayList realNotes = new ArrayList();
        int is2SystemLength = 0;
        // realNotes concatenates the unfilled slices of every column in playing order; each slice
        // holds one entry per track, null where that track starts nothing.
        for(int i = 0; i < fullSystems.size(); i++) {
            List systemStaff = (List)fullSystems.get(i);
            ArrayList system = new ArrayList();
            buildStream(systemStaff, false, system, new ArrayList());
            realNotes.addAll(system);
            if(i > 0) {
                List preStaff = (List)fullSystems.get(i - 1);
                Measure nextMeasure = firstFilledBar(systemStaff);
                Measure backMeasure = firstFilledBar(preStaff);
                if(nextMeasure.tempo != backMeasure.tempo) {
                    SystemBreak sysBreak = new SystemBreak(6);
                    stream1.size();
                    stream1.add(sysBreak);
                    is2SystemLength = 0;
                }
            }
            is2SystemLength += system.size();
        }

        if(is2SystemLength > 0) {
            SystemBreak b1 = new SystemBreak(6);
            short lastTempo = firstFilledBar((List)AssetHelper.fromEnd(fullSystems, 1)).tempo;
            stream1.isEmpty();
            stream1.add(b1);
        }
        List is2System1;
        // is2System1 is the unfilled stream from the start slice onward, or null when itInSys lies
        // past its end.
        if(itInSys > -1 && itInSys < realNotes.size())
            is2System1 = realNotes.subList(itInSys, realNotes.size());
        else
            is2System1 = null;
        //set limited step to play
        int is2LimitSystem = -1;
        // When endChord is found in a slice, play stops after that slice; an endChord found in no
        // slice leaves the stream uncut.
        if(endChord != null) {
            for(int i1 = 0; i1 < is2System1.size(); i1++)
                if(((List)is2System1.get(i1)).contains(endChord)) {
                    is2LimitSystem = i1;
                    break;
                }
            if(is2LimitSystem != -1)
                is2System1 = is2System1.subList(0, is2LimitSystem + 1);
        }

        ArrayList keyHealthList = new ArrayList();
        // keyHealthList keeps one list of bar copies per column, in the same order as fullSystems.
        for(Iterator iterator4 = fullSystems.iterator(); iterator4.hasNext(); ) {
            List column = (List)iterator4.next();

            ArrayList flist = new ArrayList();
            // Key signatures are applied to new Measure objects built from each column. This list
            // feeds the rest-filled stream.
            for(Iterator iterator6 = column.iterator(); iterator6.hasNext();)
                flist.add(new Measure((Measure)iterator6.next()));
            keyHealthList.add(flist);

            for(Iterator iterator7 = flist.iterator(); iterator7.hasNext(); ) {
                Measure keyedBar = (Measure)iterator7.next();
                // propagateAccidentals receives the key's accidental and its affected steps, for
                // both the notes and the grace notes of each copy.
                Accidental tone = NotationUtil.keyAccidental(keyedBar.keySignature);
                ArrayList steps = NotationUtil.keyAccidentalSteps(keyedBar.keySignature);
                ScoreHelper.propagateAccidentals(tone, steps, keyedBar.notes);
                ScoreHelper.propagateAccidentals(tone, steps, keyedBar.graceNotes);
            }
        }

        int back = 0;
        int front;
        // With a startChord, back sums getFermataLength over the chords before it in its own bar
        // list, and that offset is added to startTick. Example: two quarters of 480 before it give
        // 960.
        if(startChord != null) {
            List firstColumn = (List)fullSystems.get(0);
            ArrayList sheatTmp = new ArrayList();
            buildStream(firstColumn, false, sheatTmp, new ArrayList());
            front = 0;
            boolean foundIt = false;
            for(int i = 0; i < sheatTmp.size(); i++) {
                List sheat = (List)sheatTmp.get(i);
                for(Iterator it2 = sheat.iterator(); it2.hasNext(); ) {
                    NoteChord string1 = (NoteChord)it2.next();
                    boolean found = string1 instanceof Beam ? ((Beam)string1).beamedChords.contains(startChord) : startChord == string1;
                    if(found) {
                        front = i;
                        foundIt = true;
                        break;
                    }
                }
                if(foundIt)
                    break;
            }

            // barOf searches the staves, not the copies, so selectedBar is the written bar that
            // holds startChord.
            Measure selectedBar = barOf(startChord);
            if(selectedBar.notes.contains(startChord)) {
                int j1 = selectedBar.notes.indexOf(startChord);
                for(int k = 0; k < j1; k++)
                    back += ((NoteChord)selectedBar.notes.get(k)).getFermataLength();
            } else if(selectedBar.graceNotes.contains(startChord)) {
                int k2 = selectedBar.graceNotes.indexOf(startChord);
                for(int k = 0; k < k2; k++)
                    back += ((NoteChord)selectedBar.graceNotes.get(k)).getFermataLength();
            }
        } else {
            front = 0;
        }

        if(front > -1 && front < realNotes.size())
            realNotes.subList(front, realNotes.size());
        //make stream
        ArrayList stream2List = new ArrayList();
        // The rest-filled stream is built from the keyed copies with insertRest true. buildStream
        // keeps a slice only where some part starts a real chord, with or without rests, so as
        // long as the copies keep the same chord lengths, itInSys and is2LimitSystem index the
        // same slices here as in the unfilled stream.
        for(Iterator iterator5 = keyHealthList.iterator(); iterator5.hasNext();) {
            List reals = (List)iterator5.next();
            ArrayList members = new ArrayList();
            buildStream(reals, true, members, new ArrayList());
            stream2List.addAll(members);
        }

        List filleredStream;
        if(itInSys > -1 && itInSys < stream2List.size())
            filleredStream = stream2List.subList(itInSys, stream2List.size());
        else
            filleredStream = null;
        if(is2LimitSystem != -1)
            filleredStream = filleredStream.subList(0, is2LimitSystem + 1);

        // Every list and map field of the new player gets a fresh instance here before score,
        // activity and layoutManager are attached.
        SongPlayer64 songPlayer = new SongPlayer64();
        songPlayer.micEnabled = false;
        songPlayer.synthLock = new Object();
        songPlayer.hitUpperStaff = false;
        songPlayer.lastHitCorrect = false;
        songPlayer.scheduledKeys = new ArrayList();
        songPlayer.activeNotesA = new ArrayList();
        songPlayer.activeNotesB = new ArrayList();
        songPlayer.activeNotesC = new ArrayList();
        songPlayer.activeNotesD = new ArrayList();
        songPlayer.pendingProgram = new HashMap();
        songPlayer.noteStates = new HashMap();
        songPlayer.rightHandTrack = -1;
        songPlayer.leftHandTrack = -1;
        songPlayer.paused = false;
        songPlayer.noteXPositions = new HashMap();
        songPlayer.noteVelocities = new HashMap();
        songPlayer.pendingOn = new HashMap();
        songPlayer.noteTieMap = new HashMap();
        songPlayer.pendingEvents = new ArrayList();
        songPlayer.activeNotesE = new ArrayList();
        songPlayer.playColumn = 0;
        songPlayer.lastNoteMap = new HashMap();
        songPlayer.cachedTieMap = new HashMap();
        songPlayer.pendingOff = new HashMap();
        songPlayer.playedNotes = new ArrayList();
        songPlayer.tiedNotes = new ArrayList();
        songPlayer.noteTimes = new HashMap();
        songPlayer.removedNotes = new ArrayList();
        songPlayer.pendingCallbacks = new ArrayList();
        new HashMap();
        new HashMap();
        new HashMap();
        songPlayer.recordedNotes = new ArrayList();
        songPlayer.pendingKeys = new ArrayList();
        new HashMap();
        AudioTrack.getMinBufferSize(22050, 12, 2);
        songPlayer.score = this;
        songPlayer.activity = activity;
        songPlayer.arranger = layoutManager;
        songPlayer.tempFiles = new ArrayList();
        songPlayer.pendingFiles = new ArrayList();
        songPlayer.activePlayers = new ArrayList();
        new ArrayList();
        songPlayer.noteStates = new HashMap();

        // note values in the score decide the playback resolution
        boolean hasQuintuplet = false;
        // Each flag records one note value, dot count or tuplet kind seen in any chord, main or
        // grace, of any staff; together the flags choose tickResolution.
        boolean s64Plain = false;
        boolean s64Triplet = false;
        boolean s64Tuplet3 = false;
        boolean t32Dotted = false;
        boolean t32Plain = false;
        boolean t32MultiDotted = false;
        boolean t32Tuplet3 = false;
        boolean s16MultiDotted = false;
        boolean s16Dotted = false;
        boolean s16Tuplet3 = false;
        boolean eighthDoubleDotted = false;
        boolean hasTriplet = false;
        for(Iterator iT = tracks.iterator(); iT.hasNext();) {
            Staff staffx = (Staff)iT.next();
            for(Iterator iterator10 = staffx.bars.iterator(); iterator10.hasNext();) {
                Measure measure = (Measure)iterator10.next();
                for(Iterator iterator11 = measure.notes.iterator(); iterator11.hasNext();) {
                    NoteChord nci = (NoteChord)iterator11.next();
                    int tuplet = nci.tupletType;
                    // tupletType 2 anywhere sets hasTriplet and 5 sets hasQuintuplet, whatever the
                    // duration.
                    if(tuplet == 2)
                        hasTriplet = true;
                    if(tuplet == 5)
                        hasQuintuplet = true;
                    NoteType duration = nci.duration;
                    if(duration == NoteType.S64TH) {
                        if(tuplet != 1) {
                            if(tuplet == 2)
                                s64Triplet = true;
                            if(tuplet == 3)
                                s64Tuplet3 = true;
                        } else {
                            s64Plain = true;
                        }
                    } else if(duration == NoteType.T32TH) {
                        // For 32nds, dotCount 2 sets t32Dotted and any count other than 1 or 2
                        // sets t32MultiDotted; with dotCount 1, tuplet 3 sets t32Tuplet3, other
                        // tuplets set nothing, and no tuplet sets t32Plain.
                        int dots = nci.dotCount;
                        if(dots != 1) {
                            if(dots == 2)
                                t32Dotted = true;
                            else
                                t32MultiDotted = true;
                        } else if(tuplet != 1) {
                            if(tuplet == 3)
                                t32Tuplet3 = true;
                        } else {
                            t32Plain = true;
                        }
                    } else if(duration == NoteType.SIXTEENTH) {
                        // Sixteenths with dotCount 1 and tupletType 1 set no flag, so plain
                        // sixteenths alone keep the coarsest resolution.
                        int dots = nci.dotCount;
                        if(dots != 1) {
                            if(dots == 2)
                                s16Dotted = true;
                            else
                                s16MultiDotted = true;
                        } else if(tuplet != 1 && tuplet == 3) {
                            s16Tuplet3 = true;
                        }
                    } else if(duration == NoteType.EIGHTH && nci.dotCount == 3) {
                        // Only eighths with dotCount 3 matter; every other eighth form sets
                        // nothing.
                        eighthDoubleDotted = true;
                    }
                }

                // Grace chords go through exactly the same checks as main chords.
                for(Iterator iterator12 = measure.graceNotes.iterator(); iterator12.hasNext();) {
                    NoteChord nci = (NoteChord)iterator12.next();
                    int tuplet = nci.tupletType;
                    if(tuplet == 2)
                        hasTriplet = true;
                    if(tuplet == 5)
                        hasQuintuplet = true;
                    NoteType duration = nci.duration;
                    if(duration == NoteType.S64TH) {
                        if(tuplet != 1) {
                            if(tuplet == 2)
                                s64Triplet = true;
                            if(tuplet == 3)
                                s64Tuplet3 = true;
                        } else {
                            s64Plain = true;
                        }
                    } else if(duration == NoteType.T32TH) {
                        int dots = nci.dotCount;
                        if(dots != 1) {
                            if(dots == 2)
                                t32Dotted = true;
                            else
                                t32MultiDotted = true;
                        } else if(tuplet != 1) {
                            if(tuplet == 3)
                                t32Tuplet3 = true;
                        } else {
                            t32Plain = true;
                        }
                    } else if(duration == NoteType.SIXTEENTH) {
                        int dots = nci.dotCount;
                        if(dots != 1) {
                            if(dots == 2)
                                s16Dotted = true;
                            else
                                s16MultiDotted = true;
                        } else if(tuplet != 1 && tuplet == 3) {
                            s16Tuplet3 = true;
                        }
                    } else if(duration == NoteType.EIGHTH && nci.dotCount == 3) {
                        eighthDoubleDotted = true;
                    }
                }
            }
        }
        // Without quintuplets: 40 when no small-value flag is set; else 30 with no triplet,
        // tuplet-3 64th or multi-dotted 32nd; else 20 with no 64th except triplets and no dotted
        // or tuplet 32nd; else 10 or 5. With quintuplets: 4, 2 or 1. Example: a dotted sixteenth
        // with no triplets gives 30, and adding a triplet anywhere drops it to 20.
        songPlayer.tickResolution = hasQuintuplet
                ? !s64Plain && !s64Tuplet3 && !t32Dotted && !t32MultiDotted && !t32Tuplet3 && !s16MultiDotted ? 4
                : !s64Tuplet3 && !t32MultiDotted ? 2 : 1
                : !s64Plain && !s64Triplet && !s64Tuplet3 && !t32Plain && !t32Dotted && !t32MultiDotted && !t32Tuplet3
                && !s16Dotted && !s16MultiDotted && !s16Tuplet3 && !eighthDoubleDotted ? 40
                : !t32MultiDotted && !hasTriplet && !s64Tuplet3 ? 30
                : !s64Plain && !s64Tuplet3 && !t32Dotted && !t32MultiDotted && !t32Tuplet3 ? 20
                : !s64Tuplet3 && !t32MultiDotted ? 10 : 5;

        // With an original score, its non-MIDI staves go to ties and its MIDI staves to
        // measureNotes, both in track order.
        Score originalScore = songPlayer.score.original;
        if(originalScore != null) {
            songPlayer.ties = new ArrayList();
            songPlayer.measureNotes = new ArrayList();
            for(Iterator iterator8 = originalScore.tracks.iterator(); iterator8.hasNext();) {
                Staff q1 = (Staff)iterator8.next();
                if(q1.midiProgram == -1) {
                    songPlayer.ties.add(q1);
                    if(!"lesson".equals(songPlayer.score.genre)) {
                        "lesson_bs".equals(songPlayer.score.genre);
                    }
                    continue;
                }
                songPlayer.measureNotes.add(q1);
            }
            if(songPlayer.measureNotes.size() > 0) {
                songPlayer.noteTimes = new HashMap();
                // maxTime is the largest firstNoteShift among the last elements of the MIDI
                // staves.
                int maxTime = 0;
                for(Iterator iterator9 = songPlayer.measureNotes.iterator(); iterator9.hasNext();) {
                    Staff midiStaff = (Staff)iterator9.next();
                    List elements = midiStaff.elements;
                    if(elements != null && elements.size() > 0)
                        maxTime = Math.max(maxTime, ((NoteChord)AssetHelper.fromEnd(midiStaff.elements, 1)).firstNoteShift);
                }

                // Each tick step collects, per MIDI staff, the elements whose firstNoteShift
                // rounds down to this tick: none gives null, one gives that chord, several give a
                // list. Only ticks where something starts are stored. Example at resolution 40: a
                // shift of 95 lands on tick 80. Every element is rescanned at every step.
                for(int tick = 0; tick <= maxTime; tick += songPlayer.tickResolution) {
                    ArrayList carId = new ArrayList();
                    boolean found = false;
                    for(Iterator iterator15 = songPlayer.measureNotes.iterator(); iterator15.hasNext();) {
                        Staff results = (Staff)iterator15.next();
                        if(results.elements == null)
                            continue;
                        ArrayList tmpFordTime = new ArrayList();
                        for(Iterator iterator16 = results.elements.iterator(); iterator16.hasNext();) {
                            NoteChord msgT = (NoteChord)iterator16.next();
                            int shift = msgT.firstNoteShift;
                            int step = songPlayer.tickResolution;
                            if(step * (shift / step) == tick) {
                                tmpFordTime.add(msgT);
                                found = true;
                            }
                        }

                        if(tmpFordTime.size() == 0)
                            carId.add(null);
                        else if(tmpFordTime.size() == 1)
                            carId.add(tmpFordTime.get(0));
                        else
                            carId.add(tmpFordTime);
                    }

                    if(found)
                        songPlayer.noteTimes.put(Integer.valueOf(tick), carId);
                }
            }

            // originalGrid is the rest-filled stream of the original's written bars, built column
            // by column through barColumns without repeat expansion; a scratch Score holds those
            // staves so buildStream checks split flags against them.
            if(songPlayer.ties.size() > 0) {
                songPlayer.originalGrid = new ArrayList();
                Score countedScore = new Score();
                countedScore.tracks.addAll(songPlayer.ties);
                ArrayList streamLists = countedScore.barColumns(0);
                for(Iterator iterator21 = streamLists.iterator(); iterator21.hasNext();) {
                    List systemStaff7 = (List)iterator21.next();
                    ArrayList streamLists2 = new ArrayList();
                    countedScore.buildStream(systemStaff7, true, streamLists2, new ArrayList());
                    songPlayer.originalGrid.addAll(streamLists2);
                }

                // noteOffsets maps each slice's start tick to that slice; the next start adds the
                // shortest getFermataLength in the slice, a Beam counting both its chords.
                // Example: a slice of 480 and 240 moves the next start by 240.
                songPlayer.noteOffsets = new HashMap();
                int ticks = 0;
                ArrayList stream3 = songPlayer.originalGrid;
                int size = stream3.size();
                for(int k = 0; k < size; k++) {
                    List flist1 = (List)stream3.get(k);
                    songPlayer.noteOffsets.put(Integer.valueOf(ticks), flist1);
                    int shortest = -1;
                    for(int i4 = 0; i4 < flist1.size(); i4++) {
                        NoteChord notechord8 = (NoteChord)flist1.get(i4);
                        ArrayList parts = new ArrayList();
                        if(!(notechord8 instanceof Beam)) {
                            parts.add(notechord8);
                        } else {
                            ArrayList beamChords = ((Beam)notechord8).beamedChords;
                            parts.add((NoteChord)beamChords.get(0));
                            parts.add((NoteChord)beamChords.get(1));
                        }
                        for(int l4 = 0; l4 < parts.size(); l4++) {
                            NoteChord noteChord2 = (NoteChord)parts.get(l4);
                            if(noteChord2 != null) {
                                if(shortest == -1)
                                    shortest = noteChord2.getFermataLength();
                                else
                                    shortest = Math.min(shortest, noteChord2.getFermataLength());
                            }
                        }
                    }

                    ticks += shortest;
                }
            }
        }
        // Example: resolution 40 gives 12, 30 gives 16, and 5 gives 96.
        songPlayer.beatDivisor = 480 / songPlayer.tickResolution;
        songPlayer.trackList = new ArrayList();
        songPlayer.initTrackChannels();
        // Mode 0 falls back to 1 when channelTypes, as filled by initTrackChannels, has more than
        // 15 entries, not counting one for a drum track.
        if((songPlayer.mode = AppSettings.playbackMode) == 0
                && (songPlayer.hasDrumTrack ? songPlayer.channelTypes.size() - 1 : songPlayer.channelTypes.size()) > 15)
            songPlayer.mode = 1;

        player = songPlayer;
        if(is2System1 == null || is2System1.size() == 0)
            return null;

        short firstBarTicks;
        int barsLeft;
        Measure aBar;
        // A pickup is assumed only when starting at bar 0 and the longest staff's first bar has a
        // meter different from the score's; barsLeft is then what the pickup lacks, e.g. 4/4 with
        // a 1/4 pickup gives 1920 - 480 = 1440.
        if(selectedIndex == 0 && !(aBar = (Measure)longestTrack().bars.get(0)).timeSignature.equals(timeSignature)) {
            firstBarTicks = aBar.timeSignature.getTicks();
            barsLeft = timeSignature.getTicks() - firstBarTicks;
        } else {
            firstBarTicks = 0;
            barsLeft = 0;
        }

        int sixStaffIndexA;
        // sixStaffIndexA counts beats, rounded up, already covered before the first played chord:
        // either the pickup's missing ticks or the chords before startChord in its bar.
        if(startChord == null) {
            if(firstBarTicks != 0) {
                short beatTicks = simplifyTimeSignature(timeSignature).getTicks();
                // Example: 1440 missing ticks at a 480-tick beat give 3; 1200 would give 2 plus 1
                // for the remainder.
                sixStaffIndexA = barsLeft / beatTicks;
                if(barsLeft % beatTicks > 0)
                    sixStaffIndexA++;
            } else {
                sixStaffIndexA = 0;
                barsLeft = 0;
            }
        } else {
            Measure purseMeasure = barOf(startChord);
            if(purseMeasure != null) {
                boolean foundNote = purseMeasure.notes.contains(startChord);
                int sex6T = (foundNote ? purseMeasure.notes : purseMeasure.graceNotes).indexOf(startChord);

                // When startChord is not first in its bar, the lengths of the chords before it are
                // added to barsLeft and divided by the bar's default duration, or by the score
                // beat when there is a pickup. Example: two 480-tick chords at a 480-tick beat
                // give 2.
                if(sex6T != 0) {
                    short t;
                    if(firstBarTicks == 0) {
                        purseMeasure.timeSignature.getTicks();
                        t = purseMeasure.getDefaultDuration().getTicks();
                        barsLeft = 0;
                    } else {
                        timeSignature.getTicks();
                        t = simplifyTimeSignature(timeSignature).getTicks();
                    }

                    for(int n = 0; n < sex6T; n++)
                        barsLeft += ((NoteChord)(foundNote ? purseMeasure.notes : purseMeasure.graceNotes).get(n)).getLength();

                    sixStaffIndexA = barsLeft / t;
                    if(barsLeft % t > 0)
                        sixStaffIndexA++;
                } else if(firstBarTicks != 0) {
                    short t = simplifyTimeSignature(timeSignature).getTicks();
                    sixStaffIndexA = barsLeft / t;
                    if(barsLeft % t > 0)
                        sixStaffIndexA++;
                } else {
                    sixStaffIndexA = 0;
                    barsLeft = 0;
                }
            } else {
                sixStaffIndexA = 0;
                barsLeft = 0;
            }
        }

        // count-in bars and beats
        ArrayList playTicks = new ArrayList();
        ArrayList introLevels = new ArrayList();
        int barLenTicks;

        // A count-in bar is added only when fewer than 2 lead-in beats already exist and the
        // denominator is 2, 4 or 8. Its length is barLenTicks. Measure starts go to playTicks and the
        // other beats to introLevels. 4/4 gives a bar of 1920, a start at 0, and beats at 480, 960
        // and 1440.
        if(countIn && sixStaffIndexA < 2) {
            byte denominator = timeSignature.denominator;
            if(denominator == 2 || denominator == 4 || denominator == 8) {
                barLenTicks = timeSignature.getTicks();
                playTicks.add(Integer.valueOf(0));

                // Half-note meters place beats every 960 ticks and quarter meters every 480: 3/4
                // gives beats at 480 and 960 after the start at 0.
                if(denominator == 2) {
                    for(int beat = 1; beat < timeSignature.numerator; beat++)
                        introLevels.add(Integer.valueOf(beat * 960));
                } else if(denominator == 4) {
                    for(int beat = 1; beat < timeSignature.numerator; beat++)
                        introLevels.add(Integer.valueOf(beat * 480));
                } else {
                    byte numerator = timeSignature.numerator;
                    // Eighth meters: 3/8 becomes a two-bar count-in with a second start at 720;
                    // 6/8, 9/8 and 12/8 place beats every 720 ticks; 2/8 becomes two bars with a
                    // second start at 480; other even counts place beats every 480; odd counts not
                    // divisible by 3 set barLenTicks to 0.
                    if(numerator % 3 == 0) {
                        if(numerator == 3) {
                            playTicks.add(Integer.valueOf(720));
                            barLenTicks *= 2;
                        } else {
                            for(int beat = 3; beat < timeSignature.numerator; beat += 3)
                                introLevels.add(Integer.valueOf(beat * 240));
                        }
                    } else if(numerator % 2 == 0) {
                        if(numerator == 2) {
                            barLenTicks *= 2;
                            playTicks.add(Integer.valueOf(480));
                        } else {
                            for(int beat = 2; beat < timeSignature.numerator; beat += 2)
                                introLevels.add(Integer.valueOf(beat * 240));
                        }
                    } else {
                        barLenTicks = 0;
                    }
                }
            } else {
                barLenTicks = 0;
            }
        } else {
            barLenTicks = 0;
        }

        // totalBeatsAdded counts every count-in start and beat and is added to startBar below.
        int totalBeatsAdded = introLevels.size() + playTicks.size();
        // leadInTicks becomes tickLimit: the pickup's missing ticks plus the count-in length, e.g.
        // no pickup and a 4/4 count-in give 0 + 1920.
        int leadInTicks = barsLeft + barLenTicks;

        //handle the first bar length
        int currentMeasureTicks;
        short noteLen;
        // Without a pickup, the first played column's first non-empty bar sets the first bar's
        // length and beat; with one, the score meter and simplifyTimeSignature set them.
        if(firstBarTicks == 0) {
            Measure barLen = firstNonEmptyBar((List)fullSystems.get(0));
            currentMeasureTicks = barLen.timeSignature.getTicks();
            noteLen = barLen.getDefaultDuration().getTicks();
        } else {
            currentMeasureTicks = timeSignature.getTicks();
            noteLen = simplifyTimeSignature(timeSignature).getTicks();
        }

        // The first played bar starts right after the count-in.
        playTicks.add(Integer.valueOf(barLenTicks));

        // Example: 4/4 after a 1920-tick count-in, with a 480-tick default duration, puts beats at
        // 2400, 2880 and 3360.
        int nCounterQuarterNote = currentMeasureTicks / noteLen;
        for(int p = 1; p < nCounterQuarterNote; p++)
            introLevels.add(Integer.valueOf(p * noteLen + barLenTicks));

        // Each later column adds its start and its inner beats after the running total of earlier
        // bar lengths. Example: after a 1920-tick count-in and one 4/4 bar, a 3/4 bar with a
        // 480-tick default duration starts at 3840 with beats at 4320 and 4800.
        for(int p = 1; p < fullSystems.size(); p++) {
            Measure sH = firstNonEmptyBar((List)fullSystems.get(p));
            short barTicks = sH.timeSignature.getTicks();
            short timeTicks = sH.getDefaultDuration().getTicks();
            int barStart = barLenTicks + currentMeasureTicks;

            playTicks.add(Integer.valueOf(barStart));

            int beatCount = barTicks / timeTicks;
            for(int l1 = 1; l1 < beatCount; l1++)
                introLevels.add(Integer.valueOf(l1 * timeTicks + barStart));

            currentMeasureTicks += barTicks;
        }

        // startTick skips the earlier played bars plus the offset inside the start bar;
        // altNoteGrid is the unfilled stream and noteGrid the rest-filled one; the two tick lists
        // hold bar starts and beats.
        SongPlayer64 result = player;
        result.startTick = ticksBefore + back;
        result.currentTick = 0;
        result.currentColumn = 0;
        result.pendingOffset = 0;
        result.altNoteGrid = is2System1;
        result.noteGrid = filleredStream;
        result.tickLimit = leadInTicks;
        result.leftNoteTicks = playTicks;
        result.rightNoteTicks = introLevels;
        result.startBar = totalBeatsAdded + sixStaffIndexA;
        return result;
    }

    /**
     * Cuts every staff to its first eight bars, collecting the tail in a separate list before
     * removal; MIDI element lists are left as they are.
     */
    public final void keepFirstEightBars() {
        for(Iterator iT = tracks.iterator(); iT.hasNext();) {
            Staff staff = (Staff)iT.next();
            if(staff.bars.size() > 8) {
                ArrayList removeList = new ArrayList();
                removeList.addAll(staff.bars.subList(8, staff.bars.size()));
                staff.bars.removeAll(removeList);
            }
        }

    }

    /**
     * Returns the index in tracks of the first piano staff that is not locked, or -1.
     */
    public final int firstUnlockedPianoStaff()
    {
        for(int i = 0; i < tracks.size(); i++) {
            Staff staff = (Staff)tracks.get(i);
            if(staff.instrument == Instrument.PIANO && !staff.locked)
                return i;
        }
        return -1;
    }

    /**
     * Matches a chord listed directly in the bar's notes or graceNotes, or attached one level down
     * in the graceNotes list of any of those chords.
     */
    public static boolean isConnectedTo(Measure bar, NoteChord chord) {
        if(bar.notes.contains(chord) || bar.graceNotes.contains(chord))
            return true;
        for(Iterator iterator = bar.notes.iterator(); iterator.hasNext();) {
            ArrayList attached = ((NoteChord)iterator.next()).graceNotes;
            if(attached != null && attached.contains(chord))
                return true;
        }
        for(Iterator iterator = bar.graceNotes.iterator(); iterator.hasNext();) {
            ArrayList attached = ((NoteChord)iterator.next()).graceNotes;
            if(attached != null && attached.contains(chord))
                return true;
        }
        return false;
    }

    /**
     * Returns a new list of the unlocked staves in track order; after cleanUpScore or normalize
     * this leaves out the second staff of a two-piano score.
     */
    public final ArrayList unlockedStaves()
    {
        ArrayList arraylist = new ArrayList();
        for(Iterator iT = tracks.iterator(); iT.hasNext();) {
            Staff staff = (Staff)iT.next();
            if(!staff.locked)
                arraylist.add(staff);
        }

        return arraylist;
    }

    public final Score unrollRepeats()
    {
        // Returns a new score with repeats, endings and jumps written out in playing order. genre,
        // extraInfo, composerNote, pickup settings and layout noteSpace are not carried over. Each
        // played bar becomes a new Measure with repeat marks cleared and jump and ending set to 1.
        // Bars that are empty in a staff are dropped there, so staves may end up with different
        // lengths. MIDI elements are shared.
        Score cs = new Score();
        cs.title = title;
        cs.version = version;
        cs.tempo = tempo;
        cs.timeSignature = timeSignature;
        cs.keySignature = keySignature;
        cs.showTrackNames = showTrackNames;
        cs.showTempo = showTempo;
        cs.useConcertPitch = useConcertPitch;
        cs.layout = new Placement();
        cs.layout.lyricFontSize = layout.lyricFontSize;
        cs.layout.chordFontSize = layout.chordFontSize;
        cs.layout.quarterNoteSpace = layout.quarterNoteSpace;
        cs.layout.staffSize = layout.staffSize;
        cs.layout.staffHeight = layout.staffHeight;
        cs.layout.beamingTimeSignature = layout.beamingTimeSignature;

        // copyRepeated true gives each played pass its own Measure objects, and each of those is
        // copied again below.
        ArrayList filteredMeasureLists = expandRepeats(0, -1, true);
        for(int i = 0; i < tracks.size(); i++) {
            Staff staff = (Staff)tracks.get(i);
            Staff staff2 = new Staff();
            cs.tracks.add(staff2);
            staff2.locked = staff.locked;
            staff2.clef = staff.clef;
            staff2.instrument = staff.instrument;
            staff2.keySignature = staff.keySignature;
            staff2.transposingSemitone = staff.transposingSemitone;
            staff2.midiProgram = staff.midiProgram;
            staff2.elements = staff.elements;
            staff2.bars = new ArrayList();
            for(Iterator iT = filteredMeasureLists.iterator(); iT.hasNext();) {
                List baList = (List)iT.next();
                // Column entries follow track order, so index i picks this staff's bar; padding
                // bars made for short staves are empty and are dropped below.
                Measure originMeasure = (Measure)baList.get(i);
                Measure b = new Measure(originMeasure);
                b.repeatStart = false;
                b.repeatEnd = false;
                // 1 is the value toXml leaves out for both jump and ending.
                b.jump = 1;
                b.ending = 1;
                if(b.notes.size() > 0 || b.graceNotes.size() > 0)
                    staff2.bars.add(b);
            }
        }
        return cs;
    }

    public final int firstLockedPianoStaff()
    {
        for(int i = 0; i < tracks.size(); i++) {
            Staff staff = (Staff)tracks.get(i);
            if(staff.instrument == Instrument.PIANO && staff.locked)
                return i;
        }
        return -1;
    }

    public final ArrayList barColumns(int startBarIndex)
    {
        // Returns one column per bar index, from startBarIndex to the end of the longest staff,
        // each holding one Measure per track. Short staves get new empty Bars. Every column needs at
        // least one bar with notes or grace notes, because forward supplies the copied fields.
        ArrayList originStaves = new ArrayList();
        Staff staff;
        int maxLen = 0;
        for(Iterator iT = tracks.iterator(); iT.hasNext();) {
            staff = (Staff)iT.next();
            originStaves.add(staff.bars);
            maxLen = Math.max(maxLen, staff.bars.size());
        }

        ArrayList system = new ArrayList();
        for(int i = startBarIndex; i < maxLen; i++) {
            ArrayList madeStaves = new ArrayList();
            // forward ends as the last filled bar in track order; with no filled bar in the column
            // it stays null.
            Measure forward = null;
            ArrayList arraylist5 = originStaves;
            int j = arraylist5.size();
            for(int k = 0; k < j; k++) {
                List bars = (List)arraylist5.get(k);
                Measure bar;
                if(i < bars.size()) {
                    bar = (Measure)bars.get(i);
                    if(bar.notes.size() > 0 || bar.graceNotes.size() > 0)
                        forward = bar;
                } else {
                    // Staves shorter than this column index get a fresh Measure, which is then
                    // filled in from forward.
                    bar = new Measure();
                }
                madeStaves.add(bar);
            }

            Staff fStaff = staffOfBar(forward);

            for(int l = 0; l < tracks.size(); l++) {
                Measure bar1 = (Measure)madeStaves.get(l);
                // Any bar with no notes is rewritten, including a staff's own empty bars, which
                // are changed in place; a bar with only grace notes also counts as empty here.
                if(bar1.notes.size() != 0)
                    continue;

                bar1.tempo = forward.tempo;
                bar1.timeSignature = forward.timeSignature;
                bar1.beamingTimeSignature = forward.beamingTimeSignature;
                bar1.repeatStart = forward.repeatStart;
                bar1.repeatEnd = forward.repeatEnd;
                bar1.ending = forward.ending;
                bar1.barline = forward.barline;
                Staff thirdST = (Staff)tracks.get(l);
                bar1.clef = thirdST.clef;
                KeySignature shitkey = forward.keySignature;
                KeySignature key2 = fStaff.keySignature;
                KeySignature key3 = thirdST.keySignature;
                // When forward's bar key matches its staff's key, this staff's own key is used;
                // otherwise forward's bar key is moved by the tonic distance from forward's staff
                // key to this staff's key.
                if(shitkey != key2)
                    key3 = NotationUtil.transposeKey(NotationUtil.keyTonicDifference(key2, key3), shitkey);
                bar1.keySignature = key3;
            }

            system.add(madeStaves);
        }
        return system;
    }

    // create a list of notes or beams for a stream
    public final void buildStream(List system, boolean insertRest, ArrayList stream, ArrayList positions)
    {
        // system holds one Measure per track, in track order. A split-to-accompany track adds two parts: its
        // bar, and a copy whose notes are that bar's graceNotes. The second voice is thus aligned
        // like a separate staff.
        ArrayList filteredMeasures = new ArrayList();

        // Parts follow track order, with a split staff's second part right after its first; the
        // folding loop at the end walks the same order.
        for(int j = 0; j < system.size(); j++) {
            Measure bar6 = (Measure)system.get(j);
            filteredMeasures.add(bar6);
            if(((Staff)tracks.get(j)).splitToAccompany) {
                Measure nBar = new Measure(bar6);
                nBar.notes.clear();
                nBar.notes.addAll(bar6.graceNotes);
                filteredMeasures.add(nBar);
            }
        }

        //find a time signature to fill rests in default ticks
        short defaultDuration = 0;

        // The bar length comes from the first part that has notes; a column with no notes at all
        // gives 0 and therefore no slices.
        for(Iterator iterator1 = filteredMeasures.iterator();iterator1.hasNext();) {
            Measure bar = (Measure)iterator1.next();
            if(bar.notes.size() > 0) {
                defaultDuration = bar.timeSignature.getTicks();
                break;
            }
        }

        ArrayList estimatedNoteLength = new ArrayList(); // ticks where note begins
        ArrayList allNoteBeats = new ArrayList();
        // Each part's list holds the start tick of each of its chords; allNoteBeats gathers the
        // distinct start ticks across all parts.
        for(Iterator iterator2 = filteredMeasures.iterator(); iterator2.hasNext();) {
            Measure bar = (Measure)iterator2.next();
            short time = 0;
            ArrayList noteBeats = new ArrayList();
            for(Iterator iterator3 = bar.notes.iterator(); iterator3.hasNext();) {
                NoteChord nci1 = (NoteChord)iterator3.next();
                noteBeats.add(Short.valueOf(time));
                if(!allNoteBeats.contains(Short.valueOf(time)))
                    allNoteBeats.add(Short.valueOf(time));
                time = (short)(nci1.getLength() + time);
            }
            estimatedNoteLength.add(noteBeats);
        }

        // After sorting, positions gets the gap to each next start and finally the gap to the bar
        // end. Example in ascending order: starts 0, 480 and 960 in a 1920-tick bar give 480, 480
        // and 960.
        Collections.sort(allNoteBeats, new SwitchedComparator(2));
        int p = 0;
        while(p < allNoteBeats.size() - 1) {
            short sht = (Short)allNoteBeats.get(p);
            p++;
            positions.add(Short.valueOf((short)(((Short)allNoteBeats.get(p)).shortValue() - sht)));
        }
        positions.add(Short.valueOf((short)(defaultDuration - ((Short)AssetHelper.fromEnd(allNoteBeats, 1)).shortValue())));

        ArrayList fullStaves = new ArrayList();
        int allIndex[] = new int[filteredMeasures.size()];

        for(int j2 = 0; j2 < filteredMeasures.size(); j2++)
            allIndex[j2] = 0;

        // Walks every tick of the bar, 1920 steps for 4/4. At each tick, a part whose next chord
        // starts there adds it; otherwise it adds a filler rest, or null without insertRest. A
        // slice is kept only when some part starts a real chord. Chords starting at or past the
        // bar length never appear.
        for(int j3 = 0; j3 < defaultDuration; j3++) {
            ArrayList defaultStaffList = new ArrayList();
            boolean anyRealNote = false;
            for(int l3 = 0; l3 < filteredMeasures.size(); l3++) {
                Measure bar3 = (Measure)filteredMeasures.get(l3);
                List lengthsIn = (List)estimatedNoteLength.get(l3);
                int currentStaffIndex = allIndex[l3];
                NoteChord copyNote;
                if(currentStaffIndex < lengthsIn.size() && ((Short)lengthsIn.get(currentStaffIndex)).shortValue() == j3) {
                    copyNote = (NoteChord)bar3.notes.get(currentStaffIndex);
                    // With insertRest, a part's last chord that ends early has cachedFermataLength
                    // stretched to the bar end, e.g. a 240-tick chord at 1440 in a 1920-tick bar
                    // gets 480. barIndex must be above 0, so first bars and bars no staff contains
                    // are never stretched.
                    if(barIndex(bar3) > 0 && insertRest && copyNote == AssetHelper.fromEnd(bar3.notes, 1) && copyNote.getLength() + j3 < defaultDuration)
                        copyNote.cachedFermataLength = (short)(defaultDuration - j3);
                    allIndex[l3]++;
                    anyRealNote = true;
                } else if(insertRest) {
                    copyNote = new NoteChord();
                    // The filler lasts from this tick to the part's next start, or to the bar end
                    // once the part has no chords left. Example: a part with chords at 0 and 960
                    // gets a 480-tick filler at tick 480.
                    copyNote.cachedFermataLength = (short)(lengthsIn.size() > 0 && currentStaffIndex < lengthsIn.size() ? ((Short)lengthsIn.get(currentStaffIndex)).shortValue() - j3 : defaultDuration - j3);
                } else {
                    copyNote = null;
                }
                defaultStaffList.add(copyNote);
            }

            if(anyRealNote)
                fullStaves.add(defaultStaffList);
        }

        // Parts are folded back to one entry per track. The two parts of a split-to-accompany track become
        // one Beam, whose chords list holds the main voice and then the second voice. Either entry
        // may be null or a filler rest.
        for(Iterator iterator8 = fullStaves.iterator(); iterator8.hasNext();) {
            List currentStaffList = (List)iterator8.next();
            ArrayList storeStaffList = new ArrayList();
            int curStaffMeasure = 0;
            for(int curPart = 0; curPart < system.size(); curPart++) {
                Measure bar5 = (Measure)system.get(curPart);
                if(!((Staff)tracks.get(curPart)).splitToAccompany) {
                    storeStaffList.add((NoteChord)currentStaffList.get(curStaffMeasure));
                    curStaffMeasure++;
                } else {
                    Beam nc = new Beam();
                    ArrayList beamNotes = new ArrayList();
                    nc.beamedChords = beamNotes;
                    beamNotes.add((NoteChord)currentStaffList.get(curStaffMeasure));
                    curStaffMeasure++;
                    beamNotes.add((NoteChord)currentStaffList.get(curStaffMeasure));
                    curStaffMeasure++;
                    storeStaffList.add(nc);
                }
            }

            stream.add(storeStaffList);
        }

    }

    /**
     * Returns the chord in staff staffIndex, at the same bar index as note, that starts at or
     * after note's tick within its own bar. Example: a note at tick 720 against target chords
     * starting at 0, 480 and 960 gives the one at 960. Null when the target staff is too short or
     * nothing starts that late.
     */
    public final NoteChord chordAtSameTime(int staffIndex, NoteChord note)
    {
        Staff staff = (Staff)tracks.get(staffIndex);
        int barIndex = measureIndexOf(note);
        //sanity check
        if(staff.bars.size() > barIndex) {
            Measure selectedBar = barOf(note);
            int tickOfNote = 0;

            if(selectedBar.notes.contains(note)) {
                int index = selectedBar.notes.indexOf(note);
                for(int k = 0; k < index; k++)
                    tickOfNote += ((NoteChord)selectedBar.notes.get(k)).getLength();
            } else {
                int index = selectedBar.graceNotes.indexOf(note);
                for(int k = 0; k < index; k++)
                    tickOfNote += ((NoteChord)selectedBar.graceNotes.get(k)).getLength();
            }
            Measure targetBar = (Measure)staff.bars.get(barIndex);
            int currentLength = 0;
            for(int index = 0; index < targetBar.notes.size(); index++) {
                NoteChord nC = (NoteChord)targetBar.notes.get(index);
                if(currentLength >= tickOfNote)
                    return nC;
                currentLength += nC.getLength();
            }
        }

        return null;
    }

    /**
     * Looks only at main notes, not grace notes, in bar order.
     */
    public final NoteChord firstNonRest(int staffIndex)
    {
        for(Iterator iT = ((Staff)tracks.get(staffIndex)).bars.iterator(); iT.hasNext();) {
            Measure bar = (Measure)iT.next();
            for(Iterator iterator1 = bar.notes.iterator(); iterator1.hasNext();) {
                NoteChord nC = (NoteChord)iterator1.next();
                if(!nC.isRest())
                    return nC;
            }

        }
        return null;
    }

    // raise low lower-staff notes under a chord symbol by an octave when they stay clear of the upper staff
    public final void adjustChordRegionOctaves() {
        // Applies only to scores with exactly two staves, index 0 above and index 1 below, pairing
        // bars up to the shorter staff.
        if(tracks.size() == 2) {
            Staff staff = (Staff)tracks.get(0);
            Staff staff1 = (Staff)tracks.get(1);

            int min = Math.min(staff.bars.size(), staff1.bars.size());
            for(int i = 0; i < min; i++) {
                Measure b1 = (Measure)staff.bars.get(i);
                Measure b2 = (Measure)staff1.bars.get(i);

                // The last chord of a lower bar never opens a region, because j stops one short of
                // the end.
                for(int j = 0; j < b2.notes.size() - 1; j++) {
                    NoteChord nC7 = (NoteChord)b2.notes.get(j);
                    if(nC7.chordSymbol != null) {
                        // The region runs from this chord up to, not including, the next chord
                        // with a symbol, or to the bar end.
                        int nextIndex = j + 1;
                        while(true) {
                            if(nextIndex >= b2.notes.size()) {
                                nextIndex = -1;
                                break;
                            }
                            if(((NoteChord)b2.notes.get(nextIndex)).chordSymbol != null)
                                break;
                            nextIndex++;
                        }

                        if(nextIndex == -1)
                            nextIndex = b2.notes.size();

                        int l = nextIndex - j;

                        // Only when the symbol chord's minPitch is below 7 is the region tested:
                        // its highest getStaffLine plus 12 must still be below the upper bar's
                        // lowestPitch. Then every non-rest note in the region gains 7 pitch steps.
                        // Example: a highest line of 3 gives 15, so it is raised if the upper
                        // bar's lowest is 16 or more.
                        if(nC7.minPitch() < 7) {
                            int temp = 0;
                            int end = j + l;

                            for(int k = j; k < end; k++)
                                temp = Math.max(temp, ((NoteChord)b2.notes.get(k)).getStaffLine());

                            int staffLineMin = NotationUtil.lowestPitch(b1);
                            temp += 12;
                            if(temp < staffLineMin) {
                                for(int k = j; k < end; k++) {
                                    NoteChord nc2 = (NoteChord)b2.notes.get(k);
                                    if(!nc2.isRest()) {
                                        for(Iterator iterator = nc2.notes.iterator(); iterator.hasNext();)
                                            ((Note)iterator.next()).pitch += 7;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // list the bar columns in playing order, following repeats, endings and jumps
    public final ArrayList expandRepeats(int startBar, int length, boolean copyRepeated) {
        // Returns one column per played bar. Each column is a list with one Measure per track, in
        // track order. The same Measure object appears again each time a repeat or jump plays it,
        // unless copyRepeated is set. startBar is a bar index. length caps how many bar indexes
        // are walked, and -1 walks to the end of the longest track. Jumps may land outside that
        // range. Requires at least one track.
        ArrayList originStaves = new ArrayList();
        Staff longest = longestTrack();
        // barCount bar indexes are walked from startBar; with startBar 0 on a 12-bar longest staff
        // and length 4, bars 0 to 3 are walked, repeats within them included.
        int barCount = longest.bars.size() - startBar;
        for(Iterator iT = tracks.iterator(); iT.hasNext();)
            originStaves.add(((Staff)iT.next()).bars);

        if(length != -1)
            barCount = Math.min(barCount, length);

        ArrayList systems = new ArrayList();
        int index = startBar;
        int repeatEndIndex = -1;
        int jumpIndex = -1;
        int segnoSearchStart = 0;
        // state 0 is plain play, 1 a repeated pass and 2 play after a jump; repeating and jumped
        // track the same two conditions for the bar being emitted.
        int state = 0;
        boolean repeating = false;
        int repeatSearchStart = 0;
        boolean jumped = false;
        boolean alCoda = false;
        boolean alFine = false;
        while(index < startBar + barCount) {
            // Stops once more than ten times the longest staff's bar count of columns have been
            // emitted, bounding play whose marks loop.
            if(systems.size() > longest.bars.size() * 10)
                break;
            ArrayList madeStaves = new ArrayList();
            boolean wasRepeating = repeating;
            Measure filledBar = null;
            boolean secondEnding = false;
            int direction = 1;
            boolean repeatEnd = false;
            // repeatEnd, ending and jump are read from the last track, in order, whose bar at this
            // index has notes; bars holding only grace notes never set them.
            for(Iterator iterator5 = originStaves.iterator(); iterator5.hasNext();) {
                List bars = (List)iterator5.next();
                Measure m;
                if(index < bars.size()) {
                    m = (Measure)bars.get(index);
                    if(m.notes.size() > 0) {
                        filledBar = m;
                        repeatEnd = m.repeatEnd;
                        secondEnding = m.ending == 2;
                        direction = m.jump;
                    }
                } else {
                    m = new Measure();
                }
                madeStaves.add(m);
            }

            boolean leftRepeat;
            if(state == 1 && wasRepeating) {
                // On the repeated pass, a bar whose ending is 2 is skipped together with everything
                // up to the repeat end. Play resumes at repeatSearchStart, the bar after that
                // repeat end, and this column is not emitted.
                if(secondEnding) {
                    state = jumped ? 2 : 0;
                    index = repeatSearchStart;
                    repeating = false;
                    continue;
                }
                // Reaching the repeat end bar ends the repeated pass; leftRepeat keeps that bar
                // from triggering the repeat a second time.
                if(index >= repeatEndIndex) {
                    state = jumped ? 2 : 0;
                    leftRepeat = true;
                    repeating = false;
                } else {
                    repeating = wasRepeating;
                    leftRepeat = false;
                }
            } else {
                repeating = wasRepeating;
                leftRepeat = false;
            }

            boolean leftJump;
            if(state == 2 && jumped) {
                int savedState = state;
                // After a jump flagged al coda, reaching a bar whose jump is 4 emits it. Play
                // then moves to the first later bar, in any track, whose jump is 3. Without
                // such a bar, play continues normally.
                if(alCoda && direction == 4) {
                    // In toXml's names, jump 4 is to coda and jump 3 is coda.
                    int codaIndex = -1;
                    search:
                    for(Iterator iT = tracks.iterator(); iT.hasNext();) {
                        Staff staff = (Staff)iT.next();
                        for(int b = index + 1; b < staff.bars.size(); b++) {
                            if(((Measure)staff.bars.get(b)).jump == 3) {
                                codaIndex = b;
                                break search;
                            }
                        }
                    }
                    if(codaIndex != -1) {
                        systems.add(madeStaves);
                        index = codaIndex;
                        state = savedState;
                        alCoda = false;
                        continue;
                    }
                }
                // After a jump flagged al fine, a bar whose jump is 5 is emitted as the last
                // column.
                if(alFine && direction == 5) {
                    // In toXml's names jump 5 is fine, so bars after it are not played.
                    systems.add(madeStaves);
                    break;
                }
                // Reaching the bar that made the jump ends the jumped pass; leftJump keeps its
                // mark from firing again, so play continues past it. Example: four bars with da
                // capo, jump 6, on bar 3 give 0, 1, 2, 3, 0, 1, 2, 3.
                if(index >= jumpIndex) {
                    state = repeating ? 1 : 0;
                    leftJump = true;
                    jumped = false;
                } else {
                    state = savedState;
                    leftJump = false;
                }
            } else {
                leftJump = false;
            }

            systems.add(madeStaves);
            Staff filledStaff = staffOfBar(filledBar);
            boolean movedBack;
            // A repeat end goes back to the nearest repeatStart bar in the filled staff, searching
            // no further back than repeatSearchStart; with none found and repeatSearchStart 0, it
            // goes back to bar 0. Example: repeatStart on bar 2 and repeatEnd on bar 4 of six bars
            // give 0, 1, 2, 3, 4, 2, 3, 4, 5.
            if(!leftRepeat && !repeating && repeatEnd) {
                // During a jumped pass the limit resets to 0 when it lies at or past this bar, so
                // the repeat can be taken again.
                if(repeatSearchStart >= index && jumped)
                    repeatSearchStart = 0;
                int start = index;
                while(true) {
                    if(start < repeatSearchStart) {
                        start = -1;
                        break;
                    }
                    if(((Measure)filledStaff.bars.get(start)).repeatStart)
                        break;
                    start--;
                }
                if(start != -1) {
                    movedBack = true;
                } else if(repeatSearchStart == 0) {
                    movedBack = true;
                    start = 0;
                } else {
                    movedBack = false;
                    start = -1;
                }
                if(movedBack) {
                    repeatEndIndex = index;
                    // repeatSearchStart moves past this repeat end, so a later repeat end finds
                    // only starts after it; with no such start, that later end is not repeated.
                    repeatSearchStart = index + 1;
                    state = 1;
                    repeating = true;
                    index = start;
                }
            } else {
                movedBack = false;
            }

            if(!movedBack && !leftJump && !jumped) {
                // In toXml's names, jump 2 is segno, 7, 9 and 11 are da segno, DS al fine and DS
                // al coda, and 6, 8 and 10 are da capo, DC al fine and DC al coda.
                int target;
                // Jumps 7, 9 and 11 go back to the nearest bar whose jump is 2, searching
                // no further back than segnoSearchStart. Jumps 6, 8 and 10 go back to bar 0,
                // but only while segnoSearchStart is 0.
                if(direction == 7 || direction == 9 || direction == 11) {
                    // Within a repeated pass the limit is reset to 0 when it lies at or past this
                    // bar, as for repeats above.
                    if(segnoSearchStart >= index && repeating)
                        segnoSearchStart = 0;
                    target = index;
                    while(true) {
                        if(target < segnoSearchStart) {
                            target = -1;
                            break;
                        }
                        if(((Measure)filledStaff.bars.get(target)).jump == 2)
                            break;
                        target--;
                    }
                    movedBack = target != -1;
                } else {
                    target = -1;
                }
                if(direction == 6 || direction == 8 || direction == 10) {
                    if(segnoSearchStart >= index && repeating)
                        segnoSearchStart = 0;
                    if(segnoSearchStart == 0) {
                        movedBack = true;
                        target = 0;
                    }
                }
                if(movedBack) {
                    // nextStart becomes the new search limit, so a later da segno cannot reach a
                    // segno before this jump, and a later da capo is ignored unless a repeated
                    // pass resets the limit.
                    int nextStart = index + 1;
                    // After 8 or 9, play ends at the next jump-5 bar. After 10 or 11, play
                    // jumps from the next jump-4 bar to a jump-3 bar.
                    alFine = direction == 9 || direction == 8;
                    jumpIndex = index;
                    alCoda = direction == 11 || direction == 10;
                    state = 2;
                    jumped = true;
                    index = target;
                    segnoSearchStart = nextStart;
                }
            }
            if(!movedBack)
                index++;
        }

        //copy bars that are played more than once
        if(copyRepeated) {
            // A column that reuses a filled Measure object already emitted at the same track position
            // in an earlier column is replaced by new Measure copies. This lets each played pass be
            // changed on its own. Empty bars never trigger the copy. The comparison is by identity
            // against origSystems, which keeps the unreplaced columns.
            ArrayList origSystems = new ArrayList();
            origSystems.addAll(systems);
            for(int s = 0; s < origSystems.size(); s++) {
                List column = (List)origSystems.get(s);
                for(int prev = 0; prev < s; prev++) {
                    List previous = (List)origSystems.get(prev);
                    int k = 0;
                    while(k < column.size()) {
                        Measure bar = (Measure)column.get(k);
                        // Example: with columns for bars 0, 1, 2, 1, the second bar-1 column
                        // matches the first at a filled position and is swapped for copies of all
                        // its bars.
                        if(bar.notes.size() <= 0 && bar.graceNotes.size() <= 0 || bar != previous.get(k)) {
                            k++;
                            continue;
                        }
                        ArrayList newList = new ArrayList();
                        for(Iterator iterator = column.iterator(); iterator.hasNext();)
                            newList.add(new Measure((Measure)iterator.next()));
                        systems.set(s, newList);
                        break;
                    }
                }
            }
        }

        return systems;
    }

    /**
     * Calls linkGroups on each staff; transposeTo makes the same call on each non-drum, non-MIDI
     * staff it plans.
     */
    public static void updateAllAccidentals(Score score) {
        for(Iterator iT = score.tracks.iterator(); iT.hasNext();)
            ((Staff)iT.next()).linkGroups();
    }

    /**
     * Returns the first bar in the column with notes or grace notes, or null; createPlayer uses it
     * for bar and beat lengths.
     */
    public static Measure firstNonEmptyBar(List column) {
        for(Iterator iT = column.iterator(); iT.hasNext();) {
            Measure bar = (Measure)iT.next();
            if(bar.notes.size() <= 0 && bar.graceNotes.size() <= 0)
                continue;
            return bar;
        }
        return null;
    }

    public static Measure firstFilledBar(List column) {
        for(Iterator iT = column.iterator(); iT.hasNext();) {
            Measure bar = (Measure)iT.next();
            if(bar != null && bar.notes.size() > 0 || bar.graceNotes.size() > 0)
                return bar;
        }
        return null;
    }

    /**
     * Uses isConnectedTo, so a grace chord attached to another chord also resolves to its staff.
     */
    public final Staff staffOf(NoteChord chord) {
        for(Iterator iT = tracks.iterator(); iT.hasNext();) {
            Staff staff = (Staff)iT.next();
            for(Iterator iterator = staff.bars.iterator(); iterator.hasNext();) {
                if(isConnectedTo((Measure)iterator.next(), chord))
                    return staff;
            }
        }
        return null;
    }

    public final void normalize() {
        // A missing version counts as current: only the quarter-note space fitting runs, and all
        // later steps are skipped. A present version must parse as a float, and comparisons are
        // numeric.
        String version = this.version;
        if(version == null) {
            fitQuarterNoteSpaceToNoteSpace();
            this.version = "4.3";
            return;
        }
        float parsed = Float.parseFloat(version);
        // Before 4.1, a chordFontSize below 9 is raised to 10.
        if(parsed < 4.1F) {
            Placement placement = layout;
            if(placement.chordFontSize < 9.0F)
                placement.chordFontSize = 10.0F;
            showTempo = true;
        }
        // Below 4.2, dotCount and tupletType are rebuilt from cueNote and slashed: cueNote gives
        // dotCount 2, slashed gives tupletType 2, and otherwise both become 1, overwriting
        // whatever was there.
        if(parsed < 4.2F) {
            for(Iterator iT = tracks.iterator(); iT.hasNext();) {
                Staff staff = (Staff)iT.next();
                for(Iterator iterator = staff.bars.iterator(); iterator.hasNext();) {
                    Measure bar = (Measure)iterator.next();
                    for(Iterator iterator1 = bar.notes.iterator(); iterator1.hasNext();) {
                        NoteChord chord = (NoteChord)iterator1.next();
                        chord.dotCount = chord.cueNote ? 2 : 1;
                        chord.tupletType = chord.slashed ? 2 : 1;
                    }
                    for(Iterator iterator1 = bar.graceNotes.iterator(); iterator1.hasNext();) {
                        NoteChord chord = (NoteChord)iterator1.next();
                        chord.dotCount = chord.cueNote ? 2 : 1;
                        chord.tupletType = chord.slashed ? 2 : 1;
                    }
                }
            }
        }
        // version is set to 4.3 only here, so a parsed 4.3 or later keeps its own text.
        if(parsed < 4.3F) {
            fitQuarterNoteSpaceToNoteSpace();
            this.version = "4.3";
        }
        // From here on at least one track is needed, because longestTrack returns null for an
        // empty score.
        Staff longest = longestTrack();
        // A first bar whose meter differs from the second is taken as a pickup, and an existing
        // pickupTimeSignature is kept; with one bar or fewer the flag is not touched here.
        if(longest.bars.size() > 1) {
            Measure first = (Measure)longest.bars.get(0);
            Measure second = (Measure)longest.bars.get(1);
            if(!first.timeSignature.equals(second.timeSignature)) {
                usePickupMeasure = true;
                if(pickupTimeSignature == null)
                    pickupTimeSignature = first.timeSignature;
            } else {
                usePickupMeasure = false;
            }
        }
        if(pickupTimeSignature == null)
            usePickupMeasure = false;
        // Repeat marks are cleared everywhere unless the longest staff has an ending (ending != 1).
        boolean hasEndings = false;
        for(Iterator iterator = longest.bars.iterator(); iterator.hasNext();) {
            if(((Measure)iterator.next()).ending != 1) {
                hasEndings = true;
                break;
            }
        }
        // The program mapping runs first and the clef rule overrides it: a G-clef staff that is
        // not piano becomes FLUTE and an F-clef one CELLO, even when it came from a MIDI program.
        for(Iterator iT = tracks.iterator(); iT.hasNext();) {
            Staff staff = (Staff)iT.next();
            int program = staff.midiProgram;
            if(program != -1)
                staff.instrument = InstrumentTables.instrumentForProgram(program);
            Clef clef = staff.clef;
            if(clef == Clef.G && staff.instrument != Instrument.PIANO)
                staff.instrument = Instrument.FLUTE;
            if(clef == Clef.F && staff.instrument != Instrument.PIANO)
                staff.instrument = Instrument.CELLO;
            if(staff.bars.size() > 0) {
                Measure first = (Measure)staff.bars.get(0);
                // Staff clef and key are reset from the first bar, so later reads of
                // staff.keySignature, as in barColumns and transposeTo, see that key.
                staff.clef = first.clef;
                staff.keySignature = first.keySignature;
                boolean hasSecondVoice = false;
                for(Iterator iterator = staff.bars.iterator(); iterator.hasNext();) {
                    Measure bar = (Measure)iterator.next();
                    if(!hasEndings) {
                        bar.repeatStart = false;
                        bar.repeatEnd = false;
                    }
                    // Any genre sets every barline to 1, which toXml leaves out.
                    if(genre != null)
                        bar.barline = 1;
                    if(bar.graceNotes.size() > 0)
                        hasSecondVoice = true;
                }
                // A staff is split to accompany when any bar has a second voice. buildStream then
                // plays that voice as its own part.
                staff.splitToAccompany = hasSecondVoice;
            }
        }
        // Chord symbols are dropped from main notes only for the genres begin, children and
        // lesson_bs.
        if("begin".equals(genre) || "children".equals(genre) || "lesson_bs".equals(genre)) {
            for(Iterator iT = tracks.iterator(); iT.hasNext();) {
                for(Iterator iterator = ((Staff)iT.next()).bars.iterator(); iterator.hasNext();) {
                    for(Iterator iterator1 = ((Measure)iterator.next()).notes.iterator(); iterator1.hasNext();)
                        ((NoteChord)iterator1.next()).chordSymbol = null;
                }
            }
        }
        // Ornaments are cleared on every main chord for every genre; grace chords keep theirs.
        for(Iterator iT = tracks.iterator(); iT.hasNext();) {
            for(Iterator iterator = ((Staff)iT.next()).bars.iterator(); iterator.hasNext();) {
                for(Iterator iterator1 = ((Measure)iterator.next()).notes.iterator(); iterator1.hasNext();)
                    ((NoteChord)iterator1.next()).ornament = OrnamentType.ORNAMENT_NONE;
            }
        }
        if(tracks.size() == 2 && ((Staff)tracks.get(0)).instrument == Instrument.PIANO && ((Staff)tracks.get(1)).instrument == Instrument.PIANO)
            ((Staff)tracks.get(1)).locked = true;

        //remove bar columns that are empty in every staff
        Staff longest2 = longestTrack();
        // Empty column indexes are gathered first and then removed per staff by bar object, so
        // removing one column does not shift the next. Example: columns 2 and 5 empty in every
        // staff are both removed from each staff long enough to have them.
        ArrayList emptyColumns = new ArrayList();
        for(int b = 0; b < longest2.bars.size(); b++) {
            boolean filled = false;
            for(Iterator iT = tracks.iterator(); iT.hasNext();) {
                Staff staff = (Staff)iT.next();
                if(staff.bars.size() > b) {
                    Measure bar = (Measure)staff.bars.get(b);
                    if(bar.notes.size() <= 0 && bar.graceNotes.size() <= 0)
                        continue;
                    filled = true;
                }
            }
            if(!filled)
                emptyColumns.add(Integer.valueOf(b));
        }
        for(Iterator iT = tracks.iterator(); iT.hasNext();) {
            Staff staff = (Staff)iT.next();
            ArrayList removeList = new ArrayList();
            for(Iterator iterator = emptyColumns.iterator(); iterator.hasNext();) {
                int column = (Integer)iterator.next();
                if(staff.bars.size() > column)
                    removeList.add((Measure)staff.bars.get(column));
            }
            staff.bars.removeAll(removeList);
        }
        // For lesson and lesson_ch, a staff whose every bar is a single rest is emptied; a staff
        // with no bars also passes the test.
        if("lesson".equals(genre) || "lesson_ch".equals(genre)) {
            for(Iterator iT = tracks.iterator(); iT.hasNext();) {
                Staff staff = (Staff)iT.next();
                boolean onlyRests = true;
                for(Iterator iterator = staff.bars.iterator(); iterator.hasNext();) {
                    Measure bar = (Measure)iterator.next();
                    if(bar.notes.size() == 1 && ((NoteChord)bar.notes.get(0)).isRest())
                        continue;
                    onlyRests = false;
                }
                if(onlyRests)
                    staff.bars.clear();
            }
        }
    }

    public final void fitQuarterNoteSpaceToNoteSpace() {
        // Only when quarterNoteSpace is below noteSpace, quarterNoteSpace becomes noteSpace times
        // screenDensity, clamped to 35..90. A noteSpace of 20 gives 60 at scale 3 and 35 at
        // scale 1.
        Placement placement = layout;
        float quarterNoteSpace = placement.quarterNoteSpace;
        float noteSpace = placement.noteSpace;
        if(quarterNoteSpace < noteSpace) {
            int max = Math.max(35, Math.min(90, (int)(noteSpace * AppSettings.screenDensity)));
            layout.quarterNoteSpace = max;
        }
    }

    /**
     * Returns the first staff with the most bars, since ties keep the earlier one; null when there
     * are no tracks.
     */
    public final Staff longestTrack() {
        Staff longest = null;
        for(Iterator iT = tracks.iterator(); iT.hasNext();) {
            Staff staff = (Staff)iT.next();
            if(longest == null || staff.bars.size() > longest.bars.size())
                longest = staff;
        }
        return longest;
    }

    /**
     * Searches staff by staff, then bar by bar; a chord attached to another chord's grace list
     * resolves to the bar of that chord.
     */
    public final Measure barOf(NoteChord chord) {
        for(Iterator iT = tracks.iterator(); iT.hasNext();) {
            for(Iterator iterator = ((Staff)iT.next()).bars.iterator(); iterator.hasNext();) {
                Measure bar = (Measure)iterator.next();
                if(bar.notes.contains(chord) || bar.graceNotes.contains(chord))
                    return bar;
                for(Iterator iterator1 = bar.notes.iterator(); iterator1.hasNext();) {
                    ArrayList attached = ((NoteChord)iterator1.next()).graceNotes;
                    if(attached != null && attached.contains(chord))
                        return bar;
                }
                for(Iterator iterator1 = bar.graceNotes.iterator(); iterator1.hasNext();) {
                    ArrayList attached = ((NoteChord)iterator1.next()).graceNotes;
                    if(attached != null && attached.contains(chord))
                        return bar;
                }
            }
        }
        return null;
    }

    /**
     * 0 when there are no tracks.
     */
    public final int maxBarCount() {
        int max = 0;
        for(Iterator iT = tracks.iterator(); iT.hasNext();)
            max = Math.max(max, ((Staff)iT.next()).bars.size());
        return max;
    }

    /**
     * Index of the bar in the first staff whose list contains it, or -1; buildStream relies on -1
     * for bars that no staff contains.
     */
    public final int barIndex(Measure bar) {
        for(Iterator iT = tracks.iterator(); iT.hasNext();) {
            Staff staff = (Staff)iT.next();
            if(staff.bars.contains(bar))
                return staff.bars.indexOf(bar);
        }
        return -1;
    }

    /**
     * Same search as barOf but returns the bar's index in its staff, or -1; createPlayer treats -1
     * as bar 0.
     */
    public final int measureIndexOf(NoteChord chord) {
        for(Iterator iT = tracks.iterator(); iT.hasNext();) {
            Staff staff = (Staff)iT.next();
            for(Iterator iterator = staff.bars.iterator(); iterator.hasNext();) {
                Measure bar = (Measure)iterator.next();
                if(bar.notes.contains(chord) || bar.graceNotes.contains(chord))
                    return staff.bars.indexOf(bar);
                for(Iterator iterator1 = bar.notes.iterator(); iterator1.hasNext();) {
                    ArrayList attached = ((NoteChord)iterator1.next()).graceNotes;
                    if(attached != null && attached.contains(chord))
                        return staff.bars.indexOf(bar);
                }
                for(Iterator iterator1 = bar.graceNotes.iterator(); iterator1.hasNext();) {
                    ArrayList attached = ((NoteChord)iterator1.next()).graceNotes;
                    if(attached != null && attached.contains(chord))
                        return staff.bars.indexOf(bar);
                }
            }
        }
        return -1;
    }

    /**
     * chordIndex reads main notes first and reads grace notes only when it is past their end.
     * Example: with two notes and four grace chords, index 3 returns the fourth grace chord.
     */
    public final NoteChord chordAt(int staffIndex, int barPos, int chordIndex) {
        if(staffIndex < tracks.size()) {
            Staff staff = (Staff)tracks.get(staffIndex);
            if(barPos < staff.bars.size()) {
                Measure bar = (Measure)staff.bars.get(barPos);
                if(chordIndex < bar.notes.size())
                    return (NoteChord)bar.notes.get(chordIndex);
                if(chordIndex < bar.graceNotes.size())
                    return (NoteChord)bar.graceNotes.get(chordIndex);
            }
        }
        return null;
    }

    /**
     * The next chord stays in the same list, notes or graceNotes; at the end of a bar it is the
     * first chord of the next bar's same list, or null when that list is empty or there is no next
     * bar.
     */
    public final NoteChord nextChord(NoteChord chord) {
        for(Iterator iT = tracks.iterator(); iT.hasNext();) {
            Staff staff = (Staff)iT.next();
            for(Iterator iterator = staff.bars.iterator(); iterator.hasNext();) {
                Measure bar = (Measure)iterator.next();
                if(bar.notes.contains(chord)) {
                    int index = bar.notes.indexOf(chord);
                    if(index < bar.notes.size() - 1)
                        return (NoteChord)bar.notes.get(index + 1);
                    int barPos = staff.bars.indexOf(bar);
                    if(barPos < staff.bars.size() - 1) {
                        Measure next = (Measure)staff.bars.get(barPos + 1);
                        if(next.notes.size() > 0)
                            return (NoteChord)next.notes.get(0);
                    }
                    return null;
                }
                if(bar.graceNotes.contains(chord)) {
                    int index = bar.graceNotes.indexOf(chord);
                    if(index < bar.graceNotes.size() - 1)
                        return (NoteChord)bar.graceNotes.get(index + 1);
                    int barPos = staff.bars.indexOf(bar);
                    if(barPos < staff.bars.size() - 1) {
                        Measure next = (Measure)staff.bars.get(barPos + 1);
                        if(next.graceNotes.size() > 0)
                            return (NoteChord)next.graceNotes.get(0);
                    }
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Mirrors nextChord: the chord before in the same list, or the last chord of the previous
     * bar's same list.
     */
    public final NoteChord previousChord(NoteChord chord) {
        for(Iterator iT = tracks.iterator(); iT.hasNext();) {
            Staff staff = (Staff)iT.next();
            for(Iterator iterator = staff.bars.iterator(); iterator.hasNext();) {
                Measure bar = (Measure)iterator.next();
                if(bar.notes.contains(chord)) {
                    int index = bar.notes.indexOf(chord);
                    if(index > 0)
                        return (NoteChord)bar.notes.get(index - 1);
                    int barPos = staff.bars.indexOf(bar);
                    if(barPos > 0) {
                        Measure previous = (Measure)staff.bars.get(barPos - 1);
                        if(previous.notes.size() > 0)
                            return (NoteChord)AssetHelper.fromEnd(previous.notes, 1);
                    }
                    return null;
                }
                if(bar.graceNotes.contains(chord)) {
                    int index = bar.graceNotes.indexOf(chord);
                    if(index > 0)
                        return (NoteChord)bar.graceNotes.get(index - 1);
                    int barPos = staff.bars.indexOf(bar);
                    if(barPos > 0) {
                        Measure previous = (Measure)staff.bars.get(barPos - 1);
                        if(previous.graceNotes.size() > 0)
                            return (NoteChord)AssetHelper.fromEnd(previous.graceNotes, 1);
                    }
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Returns the position within whichever list holds the chord, so the result does not tell a
     * main chord from a grace chord; -1 when not found.
     */
    public final int indexInBar(NoteChord chord) {
        for(Iterator iT = tracks.iterator(); iT.hasNext();) {
            for(Iterator iterator = ((Staff)iT.next()).bars.iterator(); iterator.hasNext();) {
                Measure bar = (Measure)iterator.next();
                if(bar.notes.contains(chord))
                    return bar.notes.indexOf(chord);
                if(bar.graceNotes.contains(chord))
                    return bar.graceNotes.indexOf(chord);
            }
        }
        return -1;
    }

    /**
     * Largest number of lyric lines on any main chord of the staff; grace chords are not counted.
     */
    public final int maxLyricLines(int staffIndex) {
        int max = 0;
        for(Iterator iT = ((Staff)tracks.get(staffIndex)).bars.iterator(); iT.hasNext();) {
            for(Iterator iterator = ((Measure)iT.next()).notes.iterator(); iterator.hasNext();) {
                NoteChord chord = (NoteChord)iterator.next();
                ArrayList lyrics = chord.lyrics;
                if(lyrics != null && lyrics.size() > max)
                    max = chord.lyrics.size();
            }
        }
        return max;
    }

    /**
     * Null for null and for bars that no staff contains, such as padding bars; barColumns and
     * expandRepeats pass such results on.
     */
    public final Staff staffOfBar(Measure bar) {
        for(Iterator iT = tracks.iterator(); iT.hasNext();) {
            Staff staff = (Staff)iT.next();
            if(staff.bars.contains(bar))
                return staff;
        }
        return null;
    }
}
