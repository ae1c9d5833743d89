/*
 * Converts between the notation Score and the Song model, in both directions. toScore writes the
 * Song to its own XML text and parses that text back, so it maps no fields itself. toSong copies
 * the score's own settings and layout into a Song and SongFormat. It then walks each notation
 * staff's measures and turns every NoteChord into a NoteStop through toNoteStop, which calls
 * itself for grace notes. Most enums map by ordinal, and the one-based int codes are lowered by
 * one before they index values(), so the two sides' enum orders must stay aligned.
 */
package app.musicxml;

import app.notation.GradualChange;
import app.notation.Harmony;
import app.notation.Measure;
import app.notation.Note;
import app.notation.NoteChord;
import app.notation.RhythmValue;
import app.notation.Score;
import app.notation.Staff;

import com.sc.pianosight.model.music.BarLine;
import com.sc.pianosight.model.music.Chord;
import com.sc.pianosight.model.music.Clef;
import com.sc.pianosight.model.music.DotType;
import com.sc.pianosight.model.music.Dynamics;
import com.sc.pianosight.model.music.Ending;
import com.sc.pianosight.model.music.GraceNoteType;
import com.sc.pianosight.model.music.Instrument;
import com.sc.pianosight.model.music.NoteStop;
import com.sc.pianosight.model.music.NoteTrack;
import com.sc.pianosight.model.music.OctaveSign;
import com.sc.pianosight.model.music.Ornament;
import com.sc.pianosight.model.music.RepeatDirection;
import com.sc.pianosight.model.music.SingleNote;
import com.sc.pianosight.model.music.SlurType;
import com.sc.pianosight.model.music.Song;
import com.sc.pianosight.model.music.SongFormat;
import com.sc.pianosight.model.music.TimeSignature;
import com.sc.pianosight.model.music.Timing;
import com.sc.pianosight.model.music.Tone;
import com.sc.pianosight.model.music.TupletType;

import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

/**
 * Carries a song between the program's Score and the Song that the MIDI importer and the MIDI,
 * MusicXML and lyrics writers work on. The int-coded Score fields are one-based (1 meaning none).
 */
public final class SongAdapter {

    /**
     * The Song's own XML read back by ScoreImporter.parseSong, which reads that format.
     */
    public static Score toScore(Song song) throws IOException, XmlPullParserException {
        // The Score holds only what toXmlString writes and parseSong reads; an I/O or parse
        // failure goes up to the caller.
        return ScoreImporter.parseSong(new BufferedReader(new StringReader(song.toXmlString())));
    }

    /**
     * The notation staves of the score as a Song; MIDI staves (midiProgram other than -1) have no
     * Song form and are left out.
     */
    public static Song toSong(Score score) {
        Song song = new Song();
        song.setVersion(score.version);
        song.setName(score.title);
        song.setGenre(score.genre);
        song.setExtraInfo(score.extraInfo);
        song.setComposerNote(score.composerNote);
        song.setVideoUrl(score.videoUrl);
        song.setTempo(score.tempo);
        // Tone is picked by position, so the key-signature enum order must match Tone's: ordinal 3
        // gives Tone.values()[3].
        song.setTone(Tone.values()[score.keySignature.ordinal()]);
        song.setTimeSignature(toTimeSignature(score.timeSignature));
        song.setPickUpTimeSignature(toTimeSignature(score.pickupTimeSignature));
        song.setUsePickupMeasure(score.usePickupMeasure);
        song.setShowTrackNames(score.showTrackNames);
        song.setShowTempo(score.showTempo);
        song.setStaffSplitting(score.staffSplitting);
        song.setUseConcertPitch(score.useConcertPitch);
        SongFormat format = new SongFormat();
        format.setLyricFontSize(score.layout.lyricFontSize);
        format.setChordFontSize(score.layout.chordFontSize);
        format.setStaffSize(score.layout.staffSize);
        format.setStaffHeight(score.layout.staffHeight);
        format.setQuarterNoteSpace(score.layout.quarterNoteSpace);
        format.setNoteSpace(score.layout.noteSpace);
        // Beaming falls back to the score's time signature when the layout has none; if both are
        // null, toTimeSignature gives null.
        format.setBeamingTimeSignature(toTimeSignature(score.layout.beamingTimeSignature != null ? score.layout.beamingTimeSignature : score.timeSignature));
        song.setSongFormat(format);
        for (Object item : score.tracks) {
            Staff staff = (Staff) item;
            // Only staves with midiProgram -1 go on; each one kept becomes one NoteTrack, in the
            // score's order.
            if (staff.midiProgram != -1) {
                continue;
            }
            NoteTrack track = new NoteTrack();
            track.setClef(Clef.values()[staff.clef.ordinal()]);
            // Instrument maps by name, not by position; valueOf throws IllegalArgumentException
            // when Instrument has no constant of that name.
            track.setInstrument(Instrument.valueOf(staff.instrument.name()));
            track.setTone(Tone.values()[staff.keySignature.ordinal()]);
            track.setAccompany(staff.locked);
            track.setTwoLayerMode(staff.twoLayerMode);
            track.setSplitToAccompanySong(staff.splitToAccompany);
            track.setTransposingSemitone(staff.transposingSemitone);
            for (Object barItem : staff.bars) {
                Measure bar = (Measure) barItem;
                com.sc.pianosight.model.music.Measure measure = new com.sc.pianosight.model.music.Measure();
                measure.setClef(Clef.values()[bar.clef.ordinal()]);
                measure.setTone(Tone.values()[bar.keySignature.ordinal()]);
                measure.setTempo(bar.tempo);
                measure.setMarker(bar.text);
                measure.setRepeatBegin(bar.repeatStart);
                measure.setRepeatEnd(bar.repeatEnd);
                // The one-based codes must be at least 1: jump 1 gives
                // RepeatDirection.values()[0], the first constant. The same shift applies to
                // ending and barline.
                measure.setRepeatDirection(RepeatDirection.values()[bar.jump - 1]);
                measure.setEnding(Ending.values()[bar.ending - 1]);
                measure.setBarLine(BarLine.values()[bar.barline - 1]);
                measure.setTimeSignature(toTimeSignature(bar.timeSignature));
                // This is the same beaming fallback as the song format, applied to each measure's
                // own time signature.
                measure.setBeamingTimeSignature(toTimeSignature(bar.beamingTimeSignature != null ? bar.beamingTimeSignature : bar.timeSignature));
                for (NoteChord chord : bar.notes) {
                    // Regular chords fill getNoteStops in bar order. Each stop links back to this
                    // measure through setMeasure.
                    measure.getNoteStops().add(toNoteStop(chord, measure));
                }
                for (NoteChord chord : bar.graceNotes) {
                    // The bar's grace-note chords go into the separate getNoteStops2 list, not the
                    // main list.
                    measure.getNoteStops2().add(toNoteStop(chord, measure));
                }
                track.getMeasures().add(measure);
            }
            song.getTracks().add(track);
        }
        return song;
    }

    private static TimeSignature toTimeSignature(RhythmValue rhythm) {
        // A null rhythm gives null, which lets unset pickup and beaming signatures pass through.
        // Otherwise numerator, denominator and triplet flag carry over unchanged.
        return rhythm == null ? null : new TimeSignature(rhythm.numerator, rhythm.denominator, rhythm.triplet);
    }

    /**
     * Builds one NoteStop from a chord and its notes, chord symbol, lyrics and articulations. It
     * recurses for the chord's own grace notes, which share the same measure.
     */
    private static NoteStop toNoteStop(NoteChord chord, com.sc.pianosight.model.music.Measure measure) {
        NoteStop stop = new NoteStop();
        stop.setMeasure(measure);
        stop.setLayer(chord.voice);
        stop.setTiming(Timing.values()[chord.duration.ordinal()]);
        stop.setHalfAdded(chord.cueNote);
        stop.setSlurred(chord.sloped);
        stop.setTriplet(chord.slashed);
        stop.setGraceNote(chord.grace);
        // dotCount 1 means no dot and gives DotType.values()[0]. tupletType and graceType below
        // follow the same shift, so each must be at least 1.
        stop.setDotType(DotType.values()[chord.dotCount - 1]);
        stop.setTupletType(TupletType.values()[chord.tupletType - 1]);
        stop.setDynamics(Dynamics.values()[chord.dynamics.ordinal()]);
        // A chord that starts a hairpin keeps the start; otherwise gradualChangeEnd tells which ends.
        stop.setGradualChange(chord.gradualChange == GradualChange.CRESCENDO_START ? com.sc.pianosight.model.music.GradualChange.CRESCENDO_START
                : chord.gradualChange == GradualChange.DIMINUENDO_START ? com.sc.pianosight.model.music.GradualChange.DIMINUENDO_START
                : chord.gradualChangeEnd == 2 ? com.sc.pianosight.model.music.GradualChange.CRESCENDO_END
                : chord.gradualChangeEnd == 3 ? com.sc.pianosight.model.music.GradualChange.DIMINUENDO_END
                : com.sc.pianosight.model.music.GradualChange.GRADUAL_CHANGE_NONE);
        stop.setOctaveSign(OctaveSign.values()[chord.octaveShift.ordinal()]);
        stop.setOrnament(Ornament.values()[chord.ornament.ordinal()]);
        stop.setComment(chord.comment);
        // A Song note ends or starts a slur, not both; SLUR_BOTH is kept as the start of the next.
        stop.setSlurType(chord.slurType.ordinal() < 3 ? SlurType.values()[chord.slurType.ordinal()] : SlurType.SLUR_START);
        stop.setGraceNoteType(GraceNoteType.values()[chord.graceType - 1]);
        // The playing velocity and lengths that playback puts on the chord (MidiRenderTask).
        stop.setVelocity(chord.spacing);
        for (Note note : chord.notes) {
            SingleNote singleNote = new SingleNote(note.pitch, note.accidental);
            singleNote.setFinger(note.finger);
            // tickLength is stored as the note's playing length in 1920ths.
            singleNote.setPlayingNumberOf1920ths(note.tickLength);
            stop.getNotes().add(singleNote);
        }
        Harmony harmony = chord.chordSymbol;
        if (harmony != null) {
            Chord symbol = new Chord();
            symbol.setRootName(harmony.rootStep);
            symbol.setRootAccidental(harmony.rootAlter);
            symbol.setBassName(harmony.bassStep);
            symbol.setBassAccidental(harmony.bassAlter);
            // The loop scans KIND_ORDER for harmony.kind and takes the name at the same index in
            // chordTypeNames, so the two arrays must stay index-aligned. If kind is not found, the
            // type stays unset. Because the loop never breaks, the last match wins.
            for (int i = 0; i < Harmony.KIND_ORDER.length; i++) {
                if (Harmony.KIND_ORDER[i] == harmony.kind) {
                    symbol.setType(ScoreImporter.chordTypeNames[i]);
                }
            }
            stop.setChord(symbol);
        }
        // addAll puts the chord's existing lyric and articulation elements into the stop; they are
        // not converted.
        stop.getLyrics().addAll(chord.lyrics);
        stop.getArticulations().addAll(chord.articulations);
        for (Object grace : chord.graceNotes) {
            // Each grace chord becomes a nested NoteStop in gracedNotes and keeps the outer
            // measure as its owner.
            stop.getGracedNotes().add(toNoteStop((NoteChord) grace, measure));
        }
        return stop;
    }
}
