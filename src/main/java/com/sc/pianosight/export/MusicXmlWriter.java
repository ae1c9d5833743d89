/*
 * Turns a Song into a MusicXML 1.1 partwise document held as one string. The constructor shifts
 * tenor-track note indices down by 7 and then derives processedSong from the shifted song. write()
 * emits the header, credits and part list, then one part per non-accompaniment track; a track
 * followed by an accompaniment track becomes a single two-staff part. For each part,
 * getTrackProcessInfo (or its drumset variant) first scans the whole track and records which notes
 * and stops start or stop ties, slurs, tuplets, octave signs and glissandos, and the per-measure
 * writers test each note against those lists with contains. The writers emit processed note stops
 * but decide accidental display from the original stop at the same list position, and getData only
 * returns text after write() has run.
 */
package com.sc.pianosight.export;

import com.sc.pianosight.model.music.Accidental;
import com.sc.pianosight.model.music.Articulation;
import com.sc.pianosight.model.music.BarLine;
import com.sc.pianosight.model.music.Chord;
import com.sc.pianosight.model.music.Clef;
import com.sc.pianosight.model.music.DotType;
import com.sc.pianosight.model.music.Drumset;
import com.sc.pianosight.model.music.Dynamics;
import com.sc.pianosight.model.music.Ending;
import com.sc.pianosight.model.music.GraceNoteType;
import com.sc.pianosight.model.music.GradualChange;
import com.sc.pianosight.model.music.Instrument;
import com.sc.pianosight.model.music.Measure;
import com.sc.pianosight.model.music.MusicInstruments;
import com.sc.pianosight.model.music.MusicTheoryHelper;
import com.sc.pianosight.model.music.NoteStop;
import com.sc.pianosight.model.music.NoteTrack;
import com.sc.pianosight.model.music.OctaveSign;
import com.sc.pianosight.model.music.Ornament;
import com.sc.pianosight.model.music.RepeatDirection;
import com.sc.pianosight.model.music.SingleNote;
import com.sc.pianosight.model.music.SlurType;
import com.sc.pianosight.model.music.Song;
import com.sc.pianosight.model.music.TimeSignature;
import com.sc.pianosight.model.music.Timing;
import com.sc.pianosight.model.music.TupletType;
import com.sc.pianosight.render.helper.TextUtils;
import com.sc.pianosight.render.model.BeamingGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Writer for one song: the constructor prepares both song versions, write() builds the whole
 * document into data, getData hands it out, and close has nothing to release.
 */
public class MusicXmlWriter implements ISongWriter {

	/**
	 * Complete MusicXML text produced by write(); null until write() has run, and replaced on
	 * every further call.
	 */
	String data;
	short ticksPerBeat = 60;
	/**
	 * Song the writer reads from after the tenor shift in the constructor; track order here and in
	 * processedSong must match, because parts look up both by the same track index.
	 */
	Song song;
    /**
     * Derived from song after the tenor shift; its measures drive every measure loop, while stops
     * of song are fetched by matching list position for accidentals and grace notes.
     */
    Song processedSong;

	/**
	 * Only the song field is edited here; the tenor shift has to finish before processedSong is
	 * derived, so both versions carry the shifted indices.
	 */
	public MusicXmlWriter(Song _song) {
        song = new Song(_song);

        // Tenor tracks: shift every note index by 7, clamped at 0
        for (NoteTrack noteTrack : song.getTracks()) {
            // Only TENOR tracks are shifted, in both note layers; rest stops are skipped so their
            // marker index is left alone.
            if (noteTrack.getInstrument() == Instrument.TENOR) {
                for (Measure m : noteTrack.getMeasures()) {
                    for (NoteStop ns : m.getNoteStops()) {
                        if (!ns.isRestStop()) {
                            for (SingleNote sn : ns.getNotes()) {
                                // Shifts down by 7 and clamps at 0, so a note at index 10 becomes
                                // 3 and one at index 5 becomes 0 rather than going negative.
                                if (sn.getIndex() >= 7) {
                                    sn.setIndex((byte) (sn.getIndex() - 7));
                                } else {
                                    sn.setIndex((byte)0);
                                }
                            }
                        }
                    }
                    // Same shift for the second layer, so two-layer tenor measures stay aligned
                    // with the first layer.
                    for (NoteStop ns : m.getNoteStops2()) {
                        if (!ns.isRestStop()) {
                            for (SingleNote sn : ns.getNotes()) {
                                if (sn.getIndex() >= 7) {
                                    sn.setIndex((byte) (sn.getIndex() - 7));
                                } else {
                                    sn.setIndex((byte)0);
                                }
                            }
                        }
                    }
                }
            }
        }
        // Must run after the shift above; deriving it earlier would leave the processed notes
        // unshifted while the original ones are shifted.
        processedSong = song.getProcessedSong();
	}

    /**
     * Scans layer 1 and then layer 2 of a non-drum track once and fills start/stop lists that the
     * per-measure writer later tests with contains. Ties and slurs are stored per SingleNote,
     * tuplets, octave signs and glissandos per NoteStop. Both layers add into the same lists, so
     * membership holds no matter which layer a note came from. Returns the lists together with the
     * original and processed stop lists, which must stay position-aligned for the writer's indexOf
     * lookups.
     */
    private TrackProcessInfo getTrackProcessInfo(NoteTrack originalTrack, NoteTrack processedTrack) {

        // The writer finds a processed stop with indexOf and reads the original stop at the same
        // index, so these two lists are expected to have the same order and length.
        List<NoteStop> originalNoteStops = originalTrack.getAllNoteStopsFromMeasureIndex(0);
        List<NoteStop> processedNoteStops = processedTrack.getAllNoteStopsFromMeasureIndex(0);

        // Slurs and ties
        List<SingleNote> startAllSlurs = new ArrayList<>();
        // Notes slurred to the previous stop through isSlurred; written as unnumbered slur
        // start/stop marks.
        List<SingleNote> stopAllSlurs = new ArrayList<>();
        // Notes tied across adjacent stops; filled from slurred stops whose notes isNoteTied
        // reports as tied, so a tie never also produces a slur for that note.
        List<SingleNote> startTies = new ArrayList<>();
        List<SingleNote> stopTies = new ArrayList<>();
        // Slurs spanning a SLUR_START to SLUR_END range, kept apart by direction so the writer can
        // emit numbered slurs with placement above or below.
        List<SingleNote> startSlurTypesUp = new ArrayList<>();
        List<SingleNote> stopSlurTypesUp = new ArrayList<>();
        List<SingleNote> startSlurTypesDown = new ArrayList<>();
        List<SingleNote> stopSlurTypesDown = new ArrayList<>();

        // Tuplets
        List<NoteStop> startTriplets = new ArrayList<>();
        // Each tuplet kind gets its own start and stop list; the writer only checks membership, so
        // a stop appearing in several lists just emits one start or stop tuplet mark.
        List<NoteStop> stopTriplets = new ArrayList<>();

        List<NoteStop> startDuplets = new ArrayList<>();
        List<NoteStop> stopDuplets = new ArrayList<>();

        List<NoteStop> startQuadruplets = new ArrayList<>();
        List<NoteStop> stopQuadruplets = new ArrayList<>();

        List<NoteStop> startQuintuplets = new ArrayList<>();
        List<NoteStop> stopQuintuplets = new ArrayList<>();

        List<NoteStop> startSextuplets = new ArrayList<>();
        List<NoteStop> stopSextuplets = new ArrayList<>();

        // Octave signs
        List<NoteStop> startOctaveSigns8va = new ArrayList<>();
        // Octave-sign ranges: a stop goes in the start list when its sign begins and in the stop
        // list when it ends; one stop can be in both.
        List<NoteStop> stopOctaveSigns8va = new ArrayList<>();
        List<NoteStop> startOctaveSigns8vb = new ArrayList<>();
        List<NoteStop> stopOctaveSigns8vb = new ArrayList<>();

        // Glissandos
        List<NoteStop> stopGlissandos = new ArrayList<>();

        // If the first note stop has the tuplet type, add the start tuplet accordingly.
        int tripletStartIndex = -1;
        // -1 means no run of that tuplet type is open; otherwise it holds the index where the open
        // run began.
        int dupletStartIndex = -1;
        int sextupletStartIndex = -1;
        int quadrupletStartIndex = -1;
        int quintupletStartIndex = -1;

        // Process all note stops of the track
        for (int i = 0; i < processedNoteStops.size(); i++) {
            // The loop walks every layer-1 stop of the whole track in order, so slurs, ties and
            // tuplets can span barlines.
            NoteStop ns = processedNoteStops.get(i);
            // The measure is only needed for its clef, which isSlurUp uses to decide slur
            // direction.
            Measure measure = processedTrack.getMeasureContainingNoteStop(ns);

            // Slurs and ties
            if (i > 0) {

                // Check to add slur/tie?
                if (ns.isSlurred()) {
                    // Starts at i > 0 because a slurred stop links back to the stop before it; the
                    // first stop of the track has nothing to link to.
                    NoteStop prevNoteStop = processedNoteStops.get(i - 1);
                    // Check whether it's really need to add slur, or all notes are just tied.
                    boolean tiesOnly = true;
                    for (SingleNote sn : ns.getNotes()) {
                        if (sn.isNoteTied(prevNoteStop)) {
                            // This note is tied, add to tie list.
                            startTies.add(prevNoteStop.getNoteHavingIndex(sn.getIndex()));
                            stopTies.add(sn);
                        }
                        else {
                            // One untied note is enough to add a slur; the slur is then drawn
                            // between outer notes, not the untied note itself.
                            tiesOnly = false;
                        }
                    }

                    // There are some slurred notes, add them!
                    if (!tiesOnly) {

                        // Determine the slur direction: up, down?
                        if (originalTrack.isTwoLayerMode() || NoteStop.isSlurUp(ns, prevNoteStop, measure.getClef())) {
                            // In two-layer mode the first layer is always slurred up; otherwise
                            // isSlurUp decides. Up slurs attach to the highest notes of both stops
                            // and down slurs to the lowest, so the curve sits on the outside of
                            // the chords.
                            startAllSlurs.add(prevNoteStop.getNoteHavingIndex(prevNoteStop.getHighestNoteIndex()));
                            stopAllSlurs.add(ns.getNoteHavingIndex(ns.getHighestNoteIndex()));
                        }
                        else {
                            startAllSlurs.add(prevNoteStop.getNoteHavingIndex(prevNoteStop.getLowestNoteIndex()));
                            stopAllSlurs.add(ns.getNoteHavingIndex(ns.getLowestNoteIndex()));
                        }
                    }
                } /* if (ns.isSlurred()) */

                // On SLUR_END, search back for the matching SLUR_START and choose the slur direction.
                if (ns.getSlurType() == SlurType.SLUR_END) {
                    // Now search back the note stop list to see what is the start of the slur.
                    for (int j = i - 1; j >= 0; j--) {
                        // Walks back from the stop before the SLUR_END; reaching an earlier
                        // SLUR_END first means this end has no open start, and nothing is
                        // recorded.
                        NoteStop prevStop = processedNoteStops.get(j);
                        if (prevStop.getSlurType() == SlurType.SLUR_END) {
                            // already reached to the end, previous notes are not in this slur
                            break;
                        }
                        else if (prevStop.getSlurType() == SlurType.SLUR_START) {
                            // Determine the slur direction: up, down?
                            if (originalTrack.isTwoLayerMode() || NoteStop.isSlurUp(ns, prevStop, measure.getClef())) {
                                startSlurTypesUp.add(prevStop.getNoteHavingIndex(prevStop.getHighestNoteIndex()));
                                stopSlurTypesUp.add(ns.getNoteHavingIndex(ns.getHighestNoteIndex()));
                            }
                            else {
                                startSlurTypesDown.add(prevStop.getNoteHavingIndex(prevStop.getLowestNoteIndex()));
                                stopSlurTypesDown.add(ns.getNoteHavingIndex(ns.getLowestNoteIndex()));
                            }
                            // Stops at the nearest SLUR_START, so nested starts are not paired
                            // with this end.
                            break;
                        }
                    }
                } /* if (ns.getSlurType() == SlurType.SLUR_END) */
            } /* if (i > 0) */

            // Tuplets? Triplets?
            if (ns.getTupletType() == TupletType.TRIPLET) {
                // A run of consecutive triplet stops records its first stop as start; the stop
                // before the first non-triplet stop is recorded as end. Example: stops 4, 5, 6 are
                // triplets and stop 7 is not, giving start 4 and stop 6.
                if (tripletStartIndex == -1) {
                    startTriplets.add(ns);
                    tripletStartIndex = i;
                }
            }
            else {
                // i > 0 guards the get(i - 1); at i == 0 no run can be open yet.
                if (i > 0 && tripletStartIndex != -1) {
                    stopTriplets.add(processedNoteStops.get(i - 1));
                    tripletStartIndex = -1;
                }
            }

            // Tuplets? Dupets?
            if (ns.getTupletType() == TupletType.DUPLET) {
                // Same run logic as triplets, applied to duplets with its own index tracker.
                if (dupletStartIndex == -1) {
                    startDuplets.add(ns);
                    dupletStartIndex = i;
                }
            }
            else {
                if (i > 0 && dupletStartIndex != -1) {
                    stopDuplets.add(processedNoteStops.get(i - 1));
                    dupletStartIndex = -1;
                }
            }

            // Tuplets? Quadruplets?
            if (ns.getTupletType() == TupletType.QUADRUPLET) {
                // Same run logic, applied to quadruplets.
                if (quadrupletStartIndex == -1) {
                    startQuadruplets.add(ns);
                    quadrupletStartIndex = i;
                }
            }
            else {
                if (i > 0 && quadrupletStartIndex != -1) {
                    stopQuadruplets.add(processedNoteStops.get(i - 1));
                    quadrupletStartIndex = -1;
                }
            }

            // Tuplets? Quintuplets?
            if (ns.getTupletType() == TupletType.QUINTUPLET) {
                // Same run logic, applied to quintuplets.
                if (quintupletStartIndex == -1) {
                    startQuintuplets.add(ns);
                    quintupletStartIndex = i;
                }
            }
            else {
                if (i > 0 && quintupletStartIndex != -1) {
                    stopQuintuplets.add(processedNoteStops.get(i - 1));
                    quintupletStartIndex = -1;
                }
            }

            // Tuplets? Sextuplets?
            if (ns.getTupletType() == TupletType.SEXTUPLET) {
                // Same run logic, applied to sextuplets.
                if (sextupletStartIndex == -1) {
                    startSextuplets.add(ns);
                    sextupletStartIndex = i;
                }
            }
            else {
                if (i > 0 && sextupletStartIndex != -1) {
                    stopSextuplets.add(processedNoteStops.get(i - 1));
                    sextupletStartIndex = -1;
                }
            }

            // Octave signs?
            if (ns.getOctaveSign() == OctaveSign.O8VA) {
                // Marks an 8va start on the first stop of the track or when the previous stop
                // lacks 8va, and a stop on the last stop or when the next stop lacks it. Example:
                // stops 2 to 4 with 8va give start 2 and stop 4; a lone 8va stop is both start and
                // stop.
                if (i == 0) {
                    startOctaveSigns8va.add(ns);
                }
                else {
                    NoteStop prevNoteStop = processedNoteStops.get(i - 1);
                    if (prevNoteStop.getOctaveSign() != OctaveSign.O8VA) {
                        startOctaveSigns8va.add(ns);
                    }
                }
                if (i == processedNoteStops.size() - 1) {
                    stopOctaveSigns8va.add(ns);
                }
                else {
                    NoteStop nextNoteStop = processedNoteStops.get(i + 1);
                    if (nextNoteStop.getOctaveSign() != OctaveSign.O8VA) {
                        stopOctaveSigns8va.add(ns);
                    }
                }
            }
            else if (ns.getOctaveSign() == OctaveSign.O8VB) {
                // The 8vb branch mirrors the 8va one; the else-if makes the two signs exclusive
                // for one stop.
                if (i == 0) {
                    startOctaveSigns8vb.add(ns);
                }
                else {
                    NoteStop prevNoteStop = processedNoteStops.get(i - 1);
                    if (prevNoteStop.getOctaveSign() != OctaveSign.O8VB) {
                        startOctaveSigns8vb.add(ns);
                    }
                }
                if (i == processedNoteStops.size() - 1) {
                    stopOctaveSigns8vb.add(ns);
                }
                else {
                    NoteStop nextNoteStop = processedNoteStops.get(i + 1);
                    if (nextNoteStop.getOctaveSign() != OctaveSign.O8VB) {
                        stopOctaveSigns8vb.add(ns);
                    }
                }
            }

            // Glissando?
            if (ns.getOrnament() == Ornament.GLISSANDO && (i < processedNoteStops.size() - 1)) {
                stopGlissandos.add(processedNoteStops.get(i + 1));
            }

        } /* for (int i = 0; i < processedNoteStops.size(); i++) */

        // -------------------- 2 layers system notes: search for ties, slurs etc. -----------------------
        List<NoteStop> originalNoteStops2 = originalTrack.getAllNoteStopsFromMeasureIndex(0, 2);
        List<NoteStop> processedNoteStops2 = processedTrack.getAllNoteStopsFromMeasureIndex(0, 2);

        // Separate trackers so a tuplet run open in one layer is not closed by stops of the other
        // layer.
        int tripletStartIndex2 = -1;
        int dupletStartIndex2 = -1;
        int sextupletStartIndex2 = -1;
        int quadrupletStartIndex2 = -1;
        int quintupletStartIndex2 = -1;
        for (int i = 0; i < processedNoteStops2.size(); i++) {
            NoteStop ns = processedNoteStops2.get(i);
            Measure measure = processedTrack.getMeasureContainingNoteStop(ns);

            // Slurs and ties
            if (i > 0) {

                // Check to add slur/tie?
                if (ns.isSlurred()) {
                    // Same tie and slur split as in layer 1, checked against the previous layer-2
                    // stop.
                    NoteStop prevNoteStop = processedNoteStops2.get(i - 1);
                    // Check whether it's really need to add slur, or all notes are just tied.
                    boolean tiesOnly = true;
                    for (SingleNote sn : ns.getNotes()) {
                        if (sn.isNoteTied(prevNoteStop)) {
                            // This note is tied, add to tie list.
                            startTies.add(prevNoteStop.getNoteHavingIndex(sn.getIndex()));
                            stopTies.add(sn);
                        }
                        else {
                            tiesOnly = false;
                        }
                    }

                    // There are some slurred notes, add them!
                    if (!tiesOnly) {

                        // Determine the slur direction: in two-layer mode the second layer slurs down
                        if (!originalTrack.isTwoLayerMode() && NoteStop.isSlurUp(ns, prevNoteStop, measure.getClef())) {
                            startAllSlurs.add(prevNoteStop.getNoteHavingIndex(prevNoteStop.getHighestNoteIndex()));
                            stopAllSlurs.add(ns.getNoteHavingIndex(ns.getHighestNoteIndex()));
                        }
                        else {
                            startAllSlurs.add(prevNoteStop.getNoteHavingIndex(prevNoteStop.getLowestNoteIndex()));
                            stopAllSlurs.add(ns.getNoteHavingIndex(ns.getLowestNoteIndex()));
                        }
                    }
                } /* if (ns.isSlurred()) */

                // On SLUR_END, search back for the matching SLUR_START and choose the slur direction.
                if (ns.getSlurType() == SlurType.SLUR_END) {
                    // Now search back the note stop list to see what is the start of the slur.
                    for (int j = i - 1; j >= 0; j--) {
                        // Back search for the matching SLUR_START within layer 2 only.
                        NoteStop prevStop = processedNoteStops2.get(j);
                        if (prevStop.getSlurType() == SlurType.SLUR_END) {
                            // already reached to the end, previous notes are not in this slur
                            break;
                        }
                        else if (prevStop.getSlurType() == SlurType.SLUR_START) {
                            // Determine the slur direction: in two-layer mode the second layer slurs down
                            if (!originalTrack.isTwoLayerMode() && NoteStop.isSlurUp(ns, prevStop, measure.getClef())) {
                                startSlurTypesUp.add(prevStop.getNoteHavingIndex(prevStop.getHighestNoteIndex()));
                                stopSlurTypesUp.add(ns.getNoteHavingIndex(ns.getHighestNoteIndex()));
                            }
                            else {
                                startSlurTypesDown.add(prevStop.getNoteHavingIndex(prevStop.getLowestNoteIndex()));
                                stopSlurTypesDown.add(ns.getNoteHavingIndex(ns.getLowestNoteIndex()));
                            }
                            break;
                        }
                    }
                } /* if (ns.getSlurType() == SlurType.SLUR_END) */
            }

            // Tuplets? Triplets?
            if (ns.getTupletType() == TupletType.TRIPLET) {
                // Triplet run detection for layer 2, using its own tracker.
                if (tripletStartIndex2 == -1) {
                    startTriplets.add(ns);
                    tripletStartIndex2 = i;
                }
            }
            else {
                if (i > 0 && tripletStartIndex2 != -1) {
                    stopTriplets.add(processedNoteStops2.get(i - 1));
                    tripletStartIndex2 = -1;
                }
            }

            // Tuplets? Dupets?
            if (ns.getTupletType() == TupletType.DUPLET) {
                // Duplet run detection for layer 2.
                if (dupletStartIndex2 == -1) {
                    startDuplets.add(ns);
                    dupletStartIndex2 = i;
                }
            }
            else {
                if (i > 0 && dupletStartIndex2 != -1) {
                    stopDuplets.add(processedNoteStops2.get(i - 1));
                    dupletStartIndex2 = -1;
                }
            }

            // Tuplets? Quadruplets?
            if (ns.getTupletType() == TupletType.QUADRUPLET) {
                // Quadruplet run detection for layer 2.
                if (quadrupletStartIndex2 == -1) {
                    startQuadruplets.add(ns);
                    quadrupletStartIndex2 = i;
                }
            }
            else {
                if (i > 0 && quadrupletStartIndex2 != -1) {
                    stopQuadruplets.add(processedNoteStops2.get(i - 1));
                    quadrupletStartIndex2 = -1;
                }
            }

            // Tuplets? Quintuplets?
            if (ns.getTupletType() == TupletType.QUINTUPLET) {
                // Quintuplet run detection for layer 2.
                if (quintupletStartIndex2 == -1) {
                    startQuintuplets.add(ns);
                    quintupletStartIndex2 = i;
                }
            }
            else {
                if (i > 0 && quintupletStartIndex2 != -1) {
                    stopQuintuplets.add(processedNoteStops2.get(i - 1));
                    quintupletStartIndex2 = -1;
                }
            }

            // Tuplets? Sextuplets?
            if (ns.getTupletType() == TupletType.SEXTUPLET) {
                // Sextuplet run detection for layer 2.
                if (sextupletStartIndex2 == -1) {
                    startSextuplets.add(ns);
                    sextupletStartIndex2 = i;
                }
            }
            else {
                if (i > 0 && sextupletStartIndex2 != -1) {
                    stopSextuplets.add(processedNoteStops2.get(i - 1));
                    sextupletStartIndex2 = -1;
                }
            }

            // Octave signs?
            if (ns.getOctaveSign() == OctaveSign.O8VB) {
                // Only 8vb ranges are collected from layer 2, using the same start/stop rule as
                // layer 1.
                if (i == 0) {
                    startOctaveSigns8vb.add(ns);
                }
                else {
                    NoteStop prevNoteStop = processedNoteStops2.get(i - 1);
                    if (prevNoteStop.getOctaveSign() != OctaveSign.O8VB) {
                        startOctaveSigns8vb.add(ns);
                    }
                }
                if (i == processedNoteStops2.size() - 1) {
                    stopOctaveSigns8vb.add(ns);
                }
                else {
                    NoteStop nextNoteStop = processedNoteStops2.get(i + 1);
                    if (nextNoteStop.getOctaveSign() != OctaveSign.O8VB) {
                        stopOctaveSigns8vb.add(ns);
                    }
                }
            }

            // Glissando?
            if (ns.getOrnament() == Ornament.GLISSANDO && (i < processedNoteStops2.size() - 1)) {
                stopGlissandos.add(processedNoteStops2.get(i + 1));
            }

        } /* for (int i = 0; i < processedNoteStops2.size(); i++) */
        // ---------------------------------------------------------------------------------------------

        TrackProcessInfo retval = new TrackProcessInfo();
        // The original track is returned, so the clef and isTwoLayerMode later read through this
        // info come from the unprocessed track.
        retval.track = originalTrack;
        retval.clef = originalTrack.getClef();
        // Both stop lists are kept so the writer can map a processed stop back to its original by
        // index.
        retval.originalNoteStops = originalNoteStops;
        retval.processedNoteStops = processedNoteStops;
        retval.originalNoteStops2 = originalNoteStops2;
        retval.processedNoteStops2 = processedNoteStops2;

        retval.startSlurs = startAllSlurs;
        retval.stopSlurs = stopAllSlurs;

        retval.startSlurTypesUp = startSlurTypesUp;
        retval.stopSlurTypesUp = stopSlurTypesUp;
        retval.startSlurTypesDown = startSlurTypesDown;
        retval.stopSlurTypesDown = stopSlurTypesDown;

        retval.startTies = startTies;
        retval.stopTies = stopTies;

        retval.startTriplets = startTriplets;
        retval.stopTriplets = stopTriplets;

        retval.startDuplets = startDuplets;
        retval.stopDuplets = stopDuplets;

        retval.startQuadruplets = startQuadruplets;
        retval.stopQuadruplets = stopQuadruplets;

        retval.startQuintuplets = startQuintuplets;
        retval.stopQuintuplets = stopQuintuplets;

        retval.startSextuplets = startSextuplets;
        retval.stopSextuplets = stopSextuplets;

        retval.startOctaveSigns8va = startOctaveSigns8va;
        retval.stopOctaveSigns8va = stopOctaveSigns8va;
        retval.startOctaveSigns8vb = startOctaveSigns8vb;
        retval.stopOctaveSigns8vb = stopOctaveSigns8vb;

        retval.stopGlissandos = stopGlissandos;

        return retval;
    }

    /*
     * Drum tracks: slurs in the first layer join the notes placed highest on the staff,
     * slurs in the second layer join the first notes of the stops.
     */
    private TrackProcessInfo getTrackProcessInfoForDrumset(NoteTrack processedTrack) {

        // Layer 1 is requested explicitly with layer argument 1, matching the layer-2 call below.
        List<NoteStop> processedNoteStops = processedTrack.getAllNoteStopsFromMeasureIndex(0, 1);
        List<NoteStop> processedNoteStops2 = processedTrack.getAllNoteStopsFromMeasureIndex(0, 2);

        // Slurs and ties
        List<SingleNote> startAllSlurs = new ArrayList<>();
        List<SingleNote> stopAllSlurs = new ArrayList<>();
        List<SingleNote> startTies = new ArrayList<>();
        List<SingleNote> stopTies = new ArrayList<>();
        List<SingleNote> startSlurTypesUp = new ArrayList<>();
        List<SingleNote> stopSlurTypesUp = new ArrayList<>();
        List<SingleNote> startSlurTypesDown = new ArrayList<>();
        List<SingleNote> stopSlurTypesDown = new ArrayList<>();

        // Tuplets
        List<NoteStop> startTriplets = new ArrayList<>();
        List<NoteStop> stopTriplets = new ArrayList<>();

        List<NoteStop> startDuplets = new ArrayList<>();
        List<NoteStop> stopDuplets = new ArrayList<>();

        List<NoteStop> startQuadruplets = new ArrayList<>();
        List<NoteStop> stopQuadruplets = new ArrayList<>();

        List<NoteStop> startQuintuplets = new ArrayList<>();
        List<NoteStop> stopQuintuplets = new ArrayList<>();

        List<NoteStop> startSextuplets = new ArrayList<>();
        List<NoteStop> stopSextuplets = new ArrayList<>();

        // If the first note stop has the tuplet type, add the start tuplet accordingly.
        int tripletStartIndex = -1;
        int dupletStartIndex = -1;
        int sextupletStartIndex = -1;
        int quadrupletStartIndex = -1;
        int quintupletStartIndex = -1;

        // Process drum layer list
        for (int i = 0; i < processedNoteStops.size(); i++) {
            NoteStop ns = processedNoteStops.get(i);

            // Slur Check
            if (i > 0) {
                if (ns.isSlurred()) {
                    // Same split as for pitched tracks: tied notes go to the tie lists and any
                    // untied note causes a slur.
                    NoteStop prevNoteStop = processedNoteStops.get(i - 1);
                    // Check whether it's really need to add slur, or all notes are just tied.
                    boolean tiesOnly = true;
                    for (SingleNote sn : ns.getNotes()) {
                        if (sn.isNoteTied(prevNoteStop)) {
                            // This note is tied, add to tie list.
                            startTies.add(prevNoteStop.getNoteHavingIndex(sn.getIndex()));
                            stopTies.add(sn);
                        }
                        else {
                            tiesOnly = false;
                        }
                    }

                    // There are some slurred notes, add them!
                    if (!tiesOnly) {
                        // Assume that the slur is always top
                        // Find the highest note in each notestop
                        SingleNote highestSn = null;
                        // Picks the note placed highest on the drum staff via
                        // Drumset.getStaffIndexForNoteIndex; only a strictly higher position
                        // replaces the current pick, so on equal positions the earlier note wins.
                        for (SingleNote sn : ns.getNotes()) {
                            if (highestSn == null) {
                                highestSn = sn;
                            }
                            else if (Drumset.getStaffIndexForNoteIndex(sn.getIndex()) > Drumset.getStaffIndexForNoteIndex(highestSn.getIndex())) {
                                // Compare by the position on the staff
                                highestSn = sn;
                            }
                        }

                        // Same search over the previous stop, giving the slur start note.
                        SingleNote highestPrevSn = null;
                        for (SingleNote prevSn : prevNoteStop.getNotes()) {
                            if (highestPrevSn == null) {
                                highestPrevSn = prevSn;
                            }
                            else if (Drumset.getStaffIndexForNoteIndex(prevSn.getIndex()) > Drumset.getStaffIndexForNoteIndex(highestPrevSn.getIndex())) {
                                // Compare by the position on the staff
                                highestPrevSn = prevSn;
                            }
                        }

                        startAllSlurs.add(highestPrevSn);
                        stopAllSlurs.add(highestSn);
                    }
                } /* if (ns.isSlurred()) */

                // On SLUR_END, search back for the matching SLUR_START; first-layer slurs go up.
                if (ns.getSlurType() == SlurType.SLUR_END) {
                    // Now search back the note stop list to see what is the start of the slur.
                    for (int j = i - 1; j >= 0; j--) {
                        NoteStop prevStop = processedNoteStops.get(j);
                        if (prevStop.getSlurType() == SlurType.SLUR_END) {
                            // already reached to the end, previous notes are not in this slur
                            break;
                        }
                        else if (prevStop.getSlurType() == SlurType.SLUR_START) {
                            // First-layer SLUR_START/SLUR_END slurs on drums are always recorded
                            // as up slurs on the highest note indices.
                            startSlurTypesUp.add(prevStop.getNoteHavingIndex(prevStop.getHighestNoteIndex()));
                            stopSlurTypesUp.add(ns.getNoteHavingIndex(ns.getHighestNoteIndex()));
                            break;
                        }
                    }
                } /* if (ns.getSlurType() == SlurType.SLUR_END) */
            }

            // Tuplets? Triplets?
            if (ns.getTupletType() == TupletType.TRIPLET) {
                // Tuplet run detection identical to the pitched-track version, for drum layer 1.
                if (tripletStartIndex == -1) {
                    startTriplets.add(ns);
                    tripletStartIndex = i;
                }
            }
            else {
                if (i > 0 && tripletStartIndex != -1) {
                    stopTriplets.add(processedNoteStops.get(i - 1));
                    tripletStartIndex = -1;
                }
            }

            // Tuplets? Dupets?
            if (ns.getTupletType() == TupletType.DUPLET) {
                // Duplet runs for drum layer 1.
                if (dupletStartIndex == -1) {
                    startDuplets.add(ns);
                    dupletStartIndex = i;
                }
            }
            else {
                if (i > 0 && dupletStartIndex != -1) {
                    stopDuplets.add(processedNoteStops.get(i - 1));
                    dupletStartIndex = -1;
                }
            }

            // Tuplets? Quadruplets?
            if (ns.getTupletType() == TupletType.QUADRUPLET) {
                // Quadruplet runs for drum layer 1.
                if (quadrupletStartIndex == -1) {
                    startQuadruplets.add(ns);
                    quadrupletStartIndex = i;
                }
            }
            else {
                if (i > 0 && quadrupletStartIndex != -1) {
                    stopQuadruplets.add(processedNoteStops.get(i - 1));
                    quadrupletStartIndex = -1;
                }
            }

            // Tuplets? Quintuplets?
            if (ns.getTupletType() == TupletType.QUINTUPLET) {
                // Quintuplet runs for drum layer 1.
                if (quintupletStartIndex == -1) {
                    startQuintuplets.add(ns);
                    quintupletStartIndex = i;
                }
            }
            else {
                if (i > 0 && quintupletStartIndex != -1) {
                    stopQuintuplets.add(processedNoteStops.get(i - 1));
                    quintupletStartIndex = -1;
                }
            }

            // Tuplets? Sextuplets?
            if (ns.getTupletType() == TupletType.SEXTUPLET) {
                // Sextuplet runs for drum layer 1.
                if (sextupletStartIndex == -1) {
                    startSextuplets.add(ns);
                    sextupletStartIndex = i;
                }
            }
            else {
                if (i > 0 && sextupletStartIndex != -1) {
                    stopSextuplets.add(processedNoteStops.get(i - 1));
                    sextupletStartIndex = -1;
                }
            }

        } /* for (int i = 0; i < processedNoteStops.size(); i++) */

        // -------------------- 2 layers system notes: search for ties, slurs etc. -----------------------

        // Tuplet starts and end counter
        int tripletStartIndex2 = -1;
        int dupletStartIndex2 = -1;
        int sextupletStartIndex2 = -1;
        int quadrupletStartIndex2 = -1;
        int quintupletStartIndex2 = -1;

        // Layer-2 pass for drums: ties, down slurs and tuplets only.
        for (int i = 0; i < processedNoteStops2.size(); i++) {
            NoteStop ns = processedNoteStops2.get(i);

            // Slurs and ties
            if (i > 0) {
                if (ns.isSlurred()) {
                    // In layer 2 any slurred stop becomes a tie between the first note of the
                    // previous stop and the first note of this stop, without checking isNoteTied.
                    startTies.add(processedNoteStops2.get(i - 1).getNotes().get(0));
                    stopTies.add(ns.getNotes().get(0));
                }
            }

            // On SLUR_END, search back for the matching SLUR_START; second-layer slurs go down.
            if (ns.getSlurType() == SlurType.SLUR_END) {
                // Now search back the note stop list to see what is the start of the slur.
                for (int j = i - 1; j >= 0; j--) {
                    NoteStop prevStop = processedNoteStops2.get(j);
                    if (prevStop.getSlurType() == SlurType.SLUR_END) {
                        // already reached to the end, previous notes are not in this slur
                        break;
                    }
                    else if (prevStop.getSlurType() == SlurType.SLUR_START) {
                        // Second-layer range slurs on drums are always recorded as down slurs on
                        // the lowest note indices.
                        startSlurTypesDown.add(prevStop.getNoteHavingIndex(prevStop.getLowestNoteIndex()));
                        stopSlurTypesDown.add(ns.getNoteHavingIndex(ns.getLowestNoteIndex()));
                        break;
                    }
                }
            } /* if (ns.getSlurType() == SlurType.SLUR_END) */

            // Tuplets? Triplets?
            if (ns.getTupletType() == TupletType.TRIPLET) {
                // Triplet runs for drum layer 2.
                if (tripletStartIndex2 == -1) {
                    startTriplets.add(ns);
                    tripletStartIndex2 = i;
                }
            }
            else {
                if (i > 0 && tripletStartIndex2 != -1) {
                    stopTriplets.add(processedNoteStops2.get(i - 1));
                    tripletStartIndex2 = -1;
                }
            }

            // Tuplets? Dupets?
            if (ns.getTupletType() == TupletType.DUPLET) {
                // Duplet runs for drum layer 2.
                if (dupletStartIndex2 == -1) {
                    startDuplets.add(ns);
                    dupletStartIndex2 = i;
                }
            }
            else {
                if (i > 0 && dupletStartIndex2 != -1) {
                    stopDuplets.add(processedNoteStops2.get(i - 1));
                    dupletStartIndex2 = -1;
                }
            }

            // Tuplets? Quadruplets?
            if (ns.getTupletType() == TupletType.QUADRUPLET) {
                // Quadruplet runs for drum layer 2.
                if (quadrupletStartIndex2 == -1) {
                    startQuadruplets.add(ns);
                    quadrupletStartIndex2 = i;
                }
            }
            else {
                if (i > 0 && quadrupletStartIndex2 != -1) {
                    stopQuadruplets.add(processedNoteStops2.get(i - 1));
                    quadrupletStartIndex2 = -1;
                }
            }

            // Tuplets? Quintuplets?
            if (ns.getTupletType() == TupletType.QUINTUPLET) {
                // Quintuplet runs for drum layer 2.
                if (quintupletStartIndex2 == -1) {
                    startQuintuplets.add(ns);
                    quintupletStartIndex2 = i;
                }
            }
            else {
                if (i > 0 && quintupletStartIndex2 != -1) {
                    stopQuintuplets.add(processedNoteStops2.get(i - 1));
                    quintupletStartIndex2 = -1;
                }
            }

            // Tuplets? Sextuplets?
            if (ns.getTupletType() == TupletType.SEXTUPLET) {
                // Sextuplet runs for drum layer 2.
                if (sextupletStartIndex2 == -1) {
                    startSextuplets.add(ns);
                    sextupletStartIndex2 = i;
                }
            }
            else {
                if (i > 0 && sextupletStartIndex2 != -1) {
                    stopSextuplets.add(processedNoteStops2.get(i - 1));
                    sextupletStartIndex2 = -1;
                }
            }

        } /* for (int i = 0; i < processedNoteStops2.size(); i++) */
        // ---------------------------------------------------------------------------------------------

        TrackProcessInfo retval = new TrackProcessInfo();
        // The processed track is stored because no original track is passed in; its clef and
        // two-layer flag are used later.
        retval.track = processedTrack;
        retval.clef = processedTrack.getClef();
        retval.originalNoteStops = processedNoteStops;
        retval.processedNoteStops = processedNoteStops;

        retval.startSlurs = startAllSlurs;
        retval.stopSlurs = stopAllSlurs;

        retval.startSlurTypesUp = startSlurTypesUp;
        retval.stopSlurTypesUp = stopSlurTypesUp;
        retval.startSlurTypesDown = startSlurTypesDown;
        retval.stopSlurTypesDown = stopSlurTypesDown;

        retval.startTies = startTies;
        retval.stopTies = stopTies;

        retval.startTriplets = startTriplets;
        retval.stopTriplets = stopTriplets;

        retval.startDuplets = startDuplets;
        retval.stopDuplets = stopDuplets;

        retval.startQuadruplets = startQuadruplets;
        retval.stopQuadruplets = stopQuadruplets;

        retval.startQuintuplets = startQuintuplets;
        retval.stopQuintuplets = stopQuintuplets;

        retval.startSextuplets = startSextuplets;
        retval.stopSextuplets = stopSextuplets;

        return retval;
    }

    /**
     * Builds the left and right barline elements for the measure at index. The left barline
     * carries an ending start and/or a forward repeat; the right barline carries a backward repeat
     * with the ending it closes, or a double/final bar style. Returns null when neither side needs
     * anything, which callers use to skip appending.
     */
    private String getTextForRepeatSignsAndEnding(List<Measure> processedMeasures, int index) {
	    String retval = "";
	    Measure currentMeasure = processedMeasures.get(index);

        // Left Side
	    if (currentMeasure.isRepeatBegin() || currentMeasure.getEnding() != Ending.ENDING_NONE) {
            retval += "\n      <barline location=\"left\">";
            if (currentMeasure.getEnding() != Ending.ENDING_NONE) {
                // ENDING_FIRST is numbered 1 and any other ending value 2.
                retval += "\n        <ending type=\"start\" number=\"" + (currentMeasure.getEnding() == Ending.ENDING_FIRST ? 1 : 2) + "\"/>";
            }
            if (currentMeasure.isRepeatBegin()) {
                retval += "\n        <repeat direction=\"forward\"/>";
            }
            retval += "\n      </barline>";
        }

        ////////////////////////////////////////////////////////////////////////////////////////

	    // Right side
        if (currentMeasure.isRepeatEnd()) {
            retval += "\n      <barline location=\"right\">";

            boolean isFirstEnding = false;
            boolean isSecondEnding = false;
            // A repeat-end bar without its own ending may still close a multi-bar ending, so the
            // search goes back until the previous repeat end. Example: bar 5 has ENDING_FIRST and
            // bar 6 only a repeat end; from bar 6 the search finds bar 5 and writes ending stop
            // number 1.
            if (currentMeasure.getEnding() == Ending.ENDING_NONE) {
                // Search back for a measure with an ending, up to the previous repeat end
                for (int i = index - 1; i >= 0; i--) {
                    Measure m = processedMeasures.get(i);
                    if (m.isRepeatEnd()) {
                        // Reached the previous repeat end, no ending found
                        break;
                    }
                    if (m.getEnding() != Ending.ENDING_NONE) {
                        isFirstEnding = m.getEnding() == Ending.ENDING_FIRST;
                        isSecondEnding = m.getEnding() == Ending.ENDING_SECOND;
                        break;
                    }
                }
            }
            else {
                isFirstEnding = currentMeasure.getEnding() == Ending.ENDING_FIRST;
                isSecondEnding = currentMeasure.getEnding() == Ending.ENDING_SECOND;
            }

            if (isFirstEnding) {
                retval += "\n        <ending type=\"stop\" number=\"1\"/>";
            }
            else if (isSecondEnding) {
                // A second ending is closed with type discontinue, which in MusicXML draws no
                // closing hook.
                retval += "\n        <ending type=\"discontinue\" number=\"2\"/>";
            }

            // The backward repeat is written even when no ending was found.
            retval += "\n        <repeat direction=\"backward\"/>";
            retval += "\n      </barline>";
        }
        else if (currentMeasure.getBarLine() != BarLine.BARLINE_SINGLE) {
            retval += "\n      <barline location=\"right\">";
            retval += currentMeasure.getBarLine() == BarLine.BARLINE_DOUBLE ? "\n        <bar-style>light-light</bar-style>" : "\n        <bar-style>light-heavy</bar-style>";
            retval += "\n      </barline>";
        }

	    // Empty text turns into null so callers can skip appending.
	    return retval.length() == 0 ? null : retval;
    }

    /**
     * Maps text-style repeat directions to their printed words; SEGNO, CODA, NONE and any other
     * value yield null, and the caller handles SEGNO and CODA as symbols.
     */
    private String getDirectionWords(RepeatDirection repeatDirection) {
	    String words = null;
        switch (repeatDirection) {
            case DA_CAPO:
                words = "D.C.";
                break;
            case DA_SEGNO:
                words = "D.S.";
                break;
            case FINE:
                words = "Fine";
                break;
            case TO_CODA:
                words = "To Coda";
                break;
            case DC_AL_FINE:
                words = "D.C. al Fine";
                break;
            case DS_AL_FINE:
                words = "D.S. al Fine";
                break;
            case DC_AL_CODA:
                words = "D.C. al Coda";
                break;
            case DS_AL_CODA:
                words = "D.S. al Coda";
                break;
            default: break;
        }
        return words;
    }

    /**
     * Returns null when the measure has no repeat direction and the tempo is unchanged. Otherwise
     * builds one direction above the staff holding a segno or coda symbol, the repeat words,
     * and/or a metronome plus sound tempo.
     */
    private String getTextForDirection(Measure m, boolean isTempoChanged) {
	    String retval = "";

        if (m.getRepeatDirection() == RepeatDirection.NONE && !isTempoChanged) {
            return null;
        }

        // Repeat directions
        retval += "\n      <direction placement=\"above\">";
        if (m.getRepeatDirection() == RepeatDirection.SEGNO) {
            // Special case
            retval += "\n        <direction-type><segno/></direction-type>";
        }
        else if (m.getRepeatDirection() == RepeatDirection.CODA) {
            // Special case
            retval += "\n        <direction-type><coda/></direction-type>";
        }
        else if (m.getRepeatDirection() != RepeatDirection.NONE) {
            retval += "\n        <direction-type><words>" + getDirectionWords(m.getRepeatDirection()) + "</words></direction-type>";
        }

        // Tempo?
        if (isTempoChanged) {
            retval += "\n        <direction-type>";
            retval +=   "\n          <metronome>";
            retval +=     "\n            <beat-unit>quarter</beat-unit>";
            // Tempo is truncated to int for both the metronome mark and the sound tempo, so 96.7
            // is written as 96, measured per quarter note.
            retval +=     "\n            <per-minute>" + (int)m.getTempo() + "</per-minute>";
            retval +=   "\n          </metronome>";
            retval += "\n        </direction-type>";
            retval += "\n        <sound tempo=\"" + (int)m.getTempo() + "\"/>";
        }

        retval += "\n      </direction>";

        return retval;
    }

    /**
     * Builds a wedge direction below the staff; returns null for GRADUAL_CHANGE_NONE.
     * CRESCENDO_START and DIMINUENDO_START open a wedge, any other value closes it with type stop.
     */
    private String getTextForGradualChange(GradualChange gradualChange, int staffIndex) {
	    String retval = "";
	    if (gradualChange != GradualChange.GRADUAL_CHANGE_NONE) {
            retval += "\n      <direction placement=\"below\">";
            retval += "\n        <direction-type>";

            String type = "stop";
            if (gradualChange == GradualChange.CRESCENDO_START) {
                type = "crescendo";
            }
            else if (gradualChange == GradualChange.DIMINUENDO_START) {
                type = "diminuendo";
            }

            // The staff index doubles as the wedge number, so a wedge on staff 1 and one on staff
            // 2 of a piano part are paired separately.
            retval += "\n          <wedge type=\"" + type + "\" number=\"" + staffIndex + "\" />";

            retval +=   "\n        </direction-type>";
            retval += "\n      </direction>";
        }
        else {
            retval = null;
        }

        return retval;
    }

    /**
     * Builds a dynamics direction below the given staff, or null for DYNAMICS_NONE.
     */
    private String getTextForDynamics(Dynamics dynamics, int staffIndex) {
	    String retval = "";
	    if (dynamics != Dynamics.DYNAMICS_NONE) {
            retval += "\n      <direction placement=\"below\">";
            retval += "\n        <direction-type>";

            // The returned string is used directly as an element name inside dynamics, so it has
            // to be a valid MusicXML dynamics element name.
            String type = MusicTheoryHelper.getStringForDynamics(dynamics);

            retval += "\n          <dynamics><" + type + "/></dynamics>";

            retval +=   "\n        </direction-type>";
            retval +=   "\n        <staff>" + staffIndex + "</staff>";
            retval += "\n      </direction>";
        }
        else {
            retval = null;
        }

        return retval;
    }

    /**
     * Builds an octave-shift direction: 8va sits above with type down at its start, 8vb below with
     * type up, and the end uses type stop with the same placement. All shifts use number 1, so
     * only one octave range can be open at a time.
     */
    private String getTextForOctaveSign(OctaveSign octaveSign, boolean isStart) {
        String type = "stop";
        if (isStart) {
            type = octaveSign == OctaveSign.O8VA ? "down" : "up";
        }

        String format = "\n      <direction placement=\"%s\">" +
                "\n        <direction-type>" +
                "\n          <octave-shift type=\"%s\" number=\"1\"/>" +
                "\n        </direction-type>" +
                "\n      </direction>";

        return String.format(format, octaveSign == OctaveSign.O8VA ? "above" : "below", type);
    }

    /**
     * Comments of the first layer are placed above the staff and those of the second layer below;
     * the text is escaped before it goes into the words element.
     */
    private String getTextForComment(String comment, boolean isFirstLayer) {
        String format = "\n      <direction placement=\"%s\">" +
                "\n        <direction-type>" +
                "\n          <words>%s</words>" +
                "\n        </direction-type>" +
                "\n      </direction>";

        return String.format(format, isFirstLayer ? "above" : "below", TextUtils.escapeString(comment));
    }

	/**
	 * Writes every note of one measure for a pitched track: layer-1 stops first, then a backup,
	 * then layer-2 stops. Each stop gets its grace notes, chord symbol and first-note directions,
	 * then one note element per SingleNote carrying pitch, duration, ties, voice, type, dots,
	 * accidental, tuplet ratio, staff, beams, notations and lyrics. staffIndex selects the staff
	 * inside a two-staff part, and trackIndex picks the lyric line count.
	 */
	private String getTextForNoteStopsInMeasure(Measure measure, int staffIndex, TrackProcessInfo trackProcessInfo, int trackIndex) {

        String retval = "";

        // Beaming groups are computed separately per layer, because each layer has its own beam
        // structure and stop indices.
        List<BeamingGroup> beamingGroups1 = MusicTheoryHelper.calculateBeamingGroups(measure, new ArrayList<>(), trackProcessInfo.track.isTwoLayerMode(), 1);
        List<BeamingGroup> beamingGroups2 = MusicTheoryHelper.calculateBeamingGroups(measure, new ArrayList<>(), trackProcessInfo.track.isTwoLayerMode(), 2);

        // One flag per lyric line: true means the previous syllable on that line ended its word.
        // All start as true, so the first syllable in this measure is single or begin.
        int lyricLinesCount = song.getNumberOfLyricLinesOfTrackIndex(trackIndex);
        List<Boolean> lyricsDoneBefore = new ArrayList<>();
        for (int i = 0; i < lyricLinesCount; i++) {
            lyricsDoneBefore.add(true);
        }

        // Create the full note stops array
        List<NoteStop> noteStops = new ArrayList<>();
        noteStops.addAll(measure.getNoteStops());
        noteStops.addAll(measure.getNoteStops2());

        // Voice elements are written only when the measure has a second layer.
        boolean has2Layers = measure.getNoteStops2().size() > 0;

        // Each note stop of the measure
        int durationTotalValue = 0;

        // Loops over the combined list; positions below the layer-1 count are layer-1 stops.
        for (int s = 0; s < noteStops.size(); s++) {

            // Layer membership comes from the position in the combined list, not from getLayer.
            boolean isFirstLayer = s < measure.getNoteStops().size();

            NoteStop noteStop = noteStops.get(s);

            // Write grace notes
            if (noteStop.getGracedNotes() != null && noteStop.getGracedNotes().size() > 0) {
                for (NoteStop gStop : noteStop.getGracedNotes()) {
                    // Grace notes are written before their principal note so they sound ahead of
                    // it.
                    retval += getTextForGraceNoteStop(gStop, noteStop, measure, staffIndex, trackProcessInfo, isFirstLayer);
                }
            }

            // Saved before the note loop for the backup total below.
            short noteValue = noteStop.getNumOf1920ths();

            // Write chord name (if any) before the note stop
            if (noteStop.getChord() != null) {
                retval += this.getXmlForChord(noteStop.getChord());
            }

            // Each note of the note stop
            for (int i = 0; i < noteStop.getNotes().size(); i++) {
                // Notes of one stop share onset and duration; only the first one carries
                // directions, beams, articulations and lyrics.
                SingleNote sn = noteStop.getNotes().get(i);

                // Only the first note of the stop carries these
                if (i == 0) {

                    // gradual change such as crescendo, diminuendo, etc.
                    if (noteStop.getGradualChange() != GradualChange.GRADUAL_CHANGE_NONE) {
                        retval += getTextForGradualChange(noteStop.getGradualChange(), staffIndex);
                    }

                    // Dynamics?
                    if (noteStop.getDynamics() != Dynamics.DYNAMICS_NONE) {
                        retval += getTextForDynamics(noteStop.getDynamics(), staffIndex);
                    }

                    // Octave signs?
                    if (trackProcessInfo.startOctaveSigns8va.contains(noteStop) ||
                            trackProcessInfo.startOctaveSigns8vb.contains(noteStop)) {
                        // A one-stop octave range is both start and stop, so the start direction
                        // is written before the stop direction.
                        retval += getTextForOctaveSign(noteStop.getOctaveSign(),true);
                    }
                    if (trackProcessInfo.stopOctaveSigns8va.contains(noteStop) ||
                            trackProcessInfo.stopOctaveSigns8vb.contains(noteStop)) {
                        retval += getTextForOctaveSign(noteStop.getOctaveSign(), false);
                    }

                    // Comments
                    if (noteStop.getComment() != null && noteStop.getComment().length() > 0) {
                        // Directions go out before the note element, so they attach to the
                        // position of this stop.
                        retval += getTextForComment(noteStop.getComment(), isFirstLayer);
                    }
                }

                retval += "\n      <note>";

                if (i > 0) {
                    // Every note after the first gets chord, which in MusicXML means it starts
                    // together with the previous note instead of after it.
                    retval += "\n        <chord/>"; // support chords
                }

                // Ties and slurs are matched by note identity, tuplets and glissando ends by stop
                // identity, against the lists built for the whole track.
                boolean startTie = trackProcessInfo.startTies.contains(sn);
                boolean stopTie = trackProcessInfo.stopTies.contains(sn);
                boolean startSlur = trackProcessInfo.startSlurs.contains(sn);
                boolean stopSlur = trackProcessInfo.stopSlurs.contains(sn);

                boolean slurUpStart = trackProcessInfo.startSlurTypesUp.contains(sn);
                boolean slurUpStop = trackProcessInfo.stopSlurTypesUp.contains(sn);
                boolean slurDownStart = trackProcessInfo.startSlurTypesDown.contains(sn);
                boolean slurDownStop = trackProcessInfo.stopSlurTypesDown.contains(sn);

                boolean tupletStartTriplet = trackProcessInfo.startTriplets.contains(noteStop);
                boolean tupletEndTriplet = trackProcessInfo.stopTriplets.contains(noteStop);
                boolean tupletStartDuplet = trackProcessInfo.startDuplets.contains(noteStop);
                boolean tupletEndDuplet = trackProcessInfo.stopDuplets.contains(noteStop);
                boolean tupletStartQuadruplet = trackProcessInfo.startQuadruplets.contains(noteStop);
                boolean tupletEndQuadruplet = trackProcessInfo.stopQuadruplets.contains(noteStop);
                boolean tupletStartQuintuplet = trackProcessInfo.startQuintuplets.contains(noteStop);
                boolean tupletEndQuintuplet = trackProcessInfo.stopQuintuplets.contains(noteStop);
                boolean tupletStartSextuplet = trackProcessInfo.startSextuplets.contains(noteStop);
                boolean tupletEndSextuplet = trackProcessInfo.stopSextuplets.contains(noteStop);

                boolean stopGlissando = trackProcessInfo.stopGlissandos.contains(noteStop);

                // Write pitch instructions like C, D, E, etc. and the octave; index 50 marks a rest.
                if (sn.getIndex() != 50) {
                    retval +=     "\n        <pitch>";
                    retval += "\n          <step>" + sn.getStep() + "</step>";

                    if (sn.getAccidental() != Accidental.NONE) {
                        retval += "\n          <alter>" + sn.getAlterValueForAccidental() + "</alter>";
                    }

                    // Writes the sounding octave: 8va adds 1 to the octave from getOctave and 8vb
                    // subtracts 1. Example: getOctave returns 5 under 8va, so octave 6 is written.
                    int octaveSign = 0;
                    if (noteStop.getOctaveSign() == OctaveSign.O8VA) {
                        octaveSign = 1;
                    }
                    else if (noteStop.getOctaveSign() == OctaveSign.O8VB) {
                        octaveSign = -1;
                    }

                    retval += "\n          <octave>" + (sn.getOctave(measure.getClef()) + octaveSign) + "</octave>";
                    retval +=     "\n        </pitch>";
                }
                else {
                    retval += "\n        <rest />";
                }

                // Divisions are 480 per quarter, so a count in 1920ths of a whole note is already
                // the MusicXML duration; a quarter is 480, an eighth 240.
                retval += "\n        <duration>" + noteStop.getNumOf1920ths() + "</duration>";

                // Stop goes before start, so a note in the middle of a tie chain lists both in
                // that order.
                if (stopTie) {
                    // < ... if the note is tied as the ending note of the tie
                    retval += "\n        <tie type=\"stop\"/>";
                }
                if (startTie) {
                    // ... > if the note is tied as the beginning note of the tie
                    retval += "\n        <tie type=\"start\"/>";
                }

                if (has2Layers) {
                    retval += "\n        <voice>" + noteStop.getLayer() + "</voice>";
                }

                retval += "\n        <type>" + noteStop.getNoteType() + "</type>";

                // Dots are written only for stops that are not part of a tuplet
                if (noteStop.getDotType() != DotType.DOT_NONE && noteStop.getTupletType() == TupletType.TUPLET_NONE) {
                    // DOT_SINGLE gives one dot; any other non-none dot type gives two.
                    retval += noteStop.getDotType() == DotType.DOT_SINGLE ? "\n        <dot />" : "\n        <dot />\n        <dot />";
                }

                ///////////////////////////////////////////////////////////////////////////////////

                NoteStop originalNoteStop;
                // The accidental element is decided from the original stop at the same position in
                // the track-wide list, because processing may change the processed stop; the
                // original stop needs a note with the same index.
                if (isFirstLayer) {
                    int noteStopIndex = trackProcessInfo.processedNoteStops.indexOf(noteStop);
                    originalNoteStop = trackProcessInfo.originalNoteStops.get(noteStopIndex);
                } else {
                    int indexInProcessedStopList2 = trackProcessInfo.processedNoteStops2.indexOf(noteStop);
                    originalNoteStop = trackProcessInfo.originalNoteStops2.get(indexInProcessedStopList2);
                }

                SingleNote originalNote = originalNoteStop.getNoteHavingIndex(sn.getIndex());
                if (originalNote.getIndex() != 50 && originalNote.getAccidental() != Accidental.NONE) {
                    // The accidental text itself comes from the processed note.
                    String accTag = sn.getAccidentalString();
                    if (accTag != null) {
                        retval += "\n        <accidental>" + accTag + "</accidental>";
                    }
                }

                // Tuplet ratios written: triplet 3 in the time of 2, duplet 2 in 3, quadruplet 4
                // in 6, quintuplet 5 in 4, sextuplet 6 in 4.
                if (noteStop.getTupletType() == TupletType.TRIPLET) {
                    retval += "\n        <time-modification>";
                    retval += "\n          <actual-notes>3</actual-notes>";
                    retval += "\n          <normal-notes>2</normal-notes>";
                    retval += "\n        </time-modification>";
                }
                if (noteStop.getTupletType() == TupletType.DUPLET) {
                    retval += "\n        <time-modification>";
                    retval += "\n          <actual-notes>2</actual-notes>";
                    retval += "\n          <normal-notes>3</normal-notes>";
                    retval += "\n        </time-modification>";
                }
                if (noteStop.getTupletType() == TupletType.QUADRUPLET) {
                    retval += "\n        <time-modification>";
                    retval += "\n          <actual-notes>4</actual-notes>";
                    retval += "\n          <normal-notes>6</normal-notes>";
                    retval += "\n        </time-modification>";
                }
                if (noteStop.getTupletType() == TupletType.QUINTUPLET) {
                    retval += "\n        <time-modification>";
                    retval += "\n          <actual-notes>5</actual-notes>";
                    retval += "\n          <normal-notes>4</normal-notes>";
                    retval += "\n        </time-modification>";
                }
                if (noteStop.getTupletType() == TupletType.SEXTUPLET) {
                    retval += "\n        <time-modification>";
                    retval += "\n          <actual-notes>6</actual-notes>";
                    retval += "\n          <normal-notes>4</normal-notes>";
                    retval += "\n        </time-modification>";
                }

                // Staff of piano
                if (staffIndex != -1) {
                    retval += "\n        <staff>" + staffIndex + "</staff>";
                }

                // Only in the first note of the note stop, the beam!
                if (i == 0) {

                    // To beam or not to beam?
                    if (isFirstLayer) {
                        // Beaming uses per-layer indices, so a layer-2 stop's index is its
                        // combined position minus the layer-1 count. Example: with 4 layer-1
                        // stops, s = 5 maps to index 1 in layer 2.
                        retval += getBeamTextForNote(beamingGroups1, s, measure.getNoteStops());
                    }
                    else {
                        retval += getBeamTextForNote(beamingGroups2, s - measure.getNoteStops().size(), measure.getNoteStops2());
                    }

                } /* if (i == 0) */

                // Process start/stop ties / slurs / tuplets etc.
                if (startTie || stopTie || startSlur || stopSlur || slurUpStart || slurUpStop || slurDownStart || slurDownStop ||
                        tupletStartTriplet || tupletEndTriplet ||
                        tupletStartDuplet || tupletEndDuplet ||
                        tupletStartQuadruplet || tupletEndQuadruplet ||
                        tupletStartQuintuplet || tupletEndQuintuplet ||
                        tupletStartSextuplet || tupletEndSextuplet ||
                        noteStop.getArticulations().size() > 0 || noteStop.getOrnament() != Ornament.ORNAMENT_NONE ||
                        stopGlissando) {

                    // The notations element is opened only when at least one mark below applies,
                    // so notes without marks get none.
                    retval += "\n        <notations>";

                    if (stopTie) {
                        retval += "\n          <tied type=\"stop\"/>";
                    }
                    if (startTie) {
                        retval += "\n          <tied type=\"start\"/>";
                    }
                    if (stopSlur) {
                        retval += "\n          <slur type=\"stop\"/>";
                    }
                    if (startSlur) {
                        retval += "\n          <slur type=\"start\"/>";
                    }

                    // One start or stop tuplet mark is written no matter how many tuplet lists
                    // contain the stop.
                    if (tupletStartTriplet || tupletStartDuplet || tupletStartQuadruplet || tupletStartQuintuplet || tupletStartSextuplet) {
                        retval += "\n          <tuplet type=\"start\"/>";
                    }
                    if (tupletEndTriplet || tupletEndDuplet || tupletEndQuadruplet || tupletEndQuintuplet || tupletEndSextuplet) {
                        retval += "\n          <tuplet type=\"stop\"/>";
                    }

                    // The slur number is the stop's layer plus 2 * staffIndex - 1, so a layer-2 slur on
                    // staff 1 gets number 3. These numbered slurs come from SLUR_START/SLUR_END
                    // and are separate from the unnumbered note-to-note slurs above.
                    if (slurUpStart) {
                        retval += "\n          <slur type=\"start\" number=\"" + (noteStop.getLayer() + 2 * staffIndex - 1) + "\" placement=\"above\"/>";
                    }
                    if (slurUpStop) {
                        retval += "\n          <slur type=\"stop\" number=\"" + (noteStop.getLayer() + 2 * staffIndex - 1) + "\"/>";
                    }
                    if (slurDownStart) {
                        retval += "\n          <slur type=\"start\" number=\"" + (noteStop.getLayer() + 2 * staffIndex - 1) + "\" placement=\"below\"/>";
                    }
                    if (slurDownStop) {
                        retval += "\n          <slur type=\"stop\" number=\"" + (noteStop.getLayer() + 2 * staffIndex - 1) + "\"/>";
                    }

                    // Articulations go only on the first note of a chord, even if a later note
                    // opens notations for a tie or slur.
                    if (i == 0 && noteStop.getArticulations().size() > 0) {
                        retval += getArticulationsTextForNoteStop(noteStop);
                    }

                    // Ornaments are written on every note of the stop that opened notations.
                    if (noteStop.getOrnament() != Ornament.ORNAMENT_NONE) {
                        retval += getOrnamentTextForNoteStop(noteStop);
                    }

                    // Closes the glissando that the previous stop started through
                    // getOrnamentTextForNoteStop.
                    if (stopGlissando) {
                        retval += "\n          <glissando line-type=\"solid\" number=\"1\" type=\"stop\"/>";
                    }

                    retval += "\n        </notations>";
                }

                ///////////////////////////////////////////////////////////////////////////////////

                if (i == 0 && noteStop.getLyrics() != null && noteStop.getLyrics().size() > 0) {
                    // Lyrics are written once per stop, on its first note, numbered from 1 per
                    // line.
                    for (int l = 0; l < noteStop.getLyrics().size(); l++) {

                        String lyric = noteStop.getLyrics().get(l);

                        // A trailing "-" continues the word on the next stop
                        String type = "";

                        // Syllabic type follows the per-line flag and the trailing dash. Example:
                        // "Hap-", "py" give begin and end; "a-", "ma-", "zing" give begin, middle,
                        // end; a word with no dash after a finished word is single.
                        if (lyricsDoneBefore.get(l)) {
                            if (!lyric.endsWith("-")) {
                                type = "single";
                                lyricsDoneBefore.set(l, true);
                            } else {
                                type = "begin";
                                lyricsDoneBefore.set(l, false);
                            }
                        } else {
                            if (!lyric.endsWith("-")) {
                                type = "end";
                                lyricsDoneBefore.set(l, true);
                            } else {
                                type = "middle";
                                lyricsDoneBefore.set(l, false);
                            }
                        }

                        if (lyric.endsWith("-")) {
                            // The dash is only a continuation marker and is stripped before
                            // output.
                            lyric = lyric.substring(0, lyric.length() - 1);
                        }

                        retval += "\n        <lyric number=\"" + (l + 1) + "\">";
                        retval += "\n          <syllabic>" + type + "</syllabic>";
                        retval += "\n          <text>" + TextUtils.escapeString(lyric) + "</text>";
                        retval += "\n        </lyric>";
                    }
                }

                // Finish
                retval += "\n      </note>";
            } /* for each single note */

            // For 2 layers, need to write "Backup"
            durationTotalValue += noteValue;
            // After the last layer-1 stop, if layer-2 stops follow, a backup rewinds by the summed
            // layer-1 durations. Example: four stops of 480 give a backup of 1920. Grace notes add
            // nothing to the sum because they have no duration.
            if (s == measure.getNoteStops().size() - 1 && s < noteStops.size() - 1) {
                retval += "\n      <backup><duration>" + durationTotalValue + "</duration></backup>";
            }
        } /* for each note stop */

        return retval;
    }

    /**
     * Drum version of the measure writer. Notes are written as unpitched with display step and
     * octave from Drumset and an instrument reference; voice is always written, dynamics and
     * wedges go to staff 1, and only tremolo is output as an ornament. Grace notes, lyrics, octave
     * signs and accidental lookups are not handled here.
     */
    private String getTextForNoteStopsInMeasureForDrumset(Measure measure, int trackIndex, int partIndex, TrackProcessInfo trackProcessInfo) {

        String retval = "";

        List<BeamingGroup> beamingGroups1 = MusicTheoryHelper.calculateBeamingGroups(measure, new ArrayList<>(), trackProcessInfo.track.isTwoLayerMode(), 1);
        List<BeamingGroup> beamingGroups2 = MusicTheoryHelper.calculateBeamingGroups(measure, new ArrayList<>(), trackProcessInfo.track.isTwoLayerMode(), 2);

        // Create the full note stops array
        List<NoteStop> noteStops = new ArrayList<>();
        noteStops.addAll(measure.getNoteStops());
        noteStops.addAll(measure.getNoteStops2());

        // Here the flag only decides whether a backup is written.
        boolean has2Layers = measure.getNoteStops2().size() > 0;

        // Each note stop of the measure
        int durationTotalValue = 0;

        for (int s = 0; s < noteStops.size(); s++) {

            NoteStop noteStop = noteStops.get(s);
            short noteValue = noteStop.getNumOf1920ths();

            // Write chord name (if any) before the note stop
            if (noteStop.getChord() != null) {
                retval += this.getXmlForChord(noteStop.getChord());
            }

            // Each note of the note stop
            for (int i = 0; i < noteStop.getNotes().size(); i++) {
                SingleNote sn = noteStop.getNotes().get(i);

                // Only the first note of the stop carries these
                if (i == 0) {

                    // gradual change such as crescendo, diminuendo, etc.
                    if (noteStop.getGradualChange() != GradualChange.GRADUAL_CHANGE_NONE) {
                        // Drum parts have one staff, so wedges and dynamics use staff 1.
                        retval += getTextForGradualChange(noteStop.getGradualChange(), 1);
                    }

                    // Dynamics?
                    if (noteStop.getDynamics() != Dynamics.DYNAMICS_NONE) {
                        retval += getTextForDynamics(noteStop.getDynamics(), 1);
                    }

                    // Comments
                    if (noteStop.getComment() != null && noteStop.getComment().length() > 0) {
                        // Comment placement here follows the stop's own layer value.
                        boolean isFirstLayer = noteStop.getLayer() == 1;
                        retval += getTextForComment(noteStop.getComment(), isFirstLayer);
                    }
                }

                retval += "\n      <note>";

                if (i > 0) {
                    retval += "\n        <chord/>"; // support chords
                }

                boolean startTie = trackProcessInfo.startTies.contains(sn);
                boolean stopTie = trackProcessInfo.stopTies.contains(sn);
                boolean startSlur = trackProcessInfo.startSlurs.contains(sn);
                boolean stopSlur = trackProcessInfo.stopSlurs.contains(sn);

                boolean slurUpStart = trackProcessInfo.startSlurTypesUp.contains(sn);
                boolean slurUpStop = trackProcessInfo.stopSlurTypesUp.contains(sn);
                boolean slurDownStart = trackProcessInfo.startSlurTypesDown.contains(sn);
                boolean slurDownStop = trackProcessInfo.stopSlurTypesDown.contains(sn);

                boolean tupletStartTriplet = trackProcessInfo.startTriplets.contains(noteStop);
                boolean tupletEndTriplet = trackProcessInfo.stopTriplets.contains(noteStop);
                boolean tupletStartDuplet = trackProcessInfo.startDuplets.contains(noteStop);
                boolean tupletEndDuplet = trackProcessInfo.stopDuplets.contains(noteStop);
                boolean tupletStartQuadruplet = trackProcessInfo.startQuadruplets.contains(noteStop);
                boolean tupletEndQuadruplet = trackProcessInfo.stopQuadruplets.contains(noteStop);
                boolean tupletStartQuintuplet = trackProcessInfo.startQuintuplets.contains(noteStop);
                boolean tupletEndQuintuplet = trackProcessInfo.stopQuintuplets.contains(noteStop);
                boolean tupletStartSextuplet = trackProcessInfo.startSextuplets.contains(noteStop);
                boolean tupletEndSextuplet = trackProcessInfo.stopSextuplets.contains(noteStop);

                // Write the display position of the drum note; index 50 marks a rest.
                if (sn.getIndex() != 50) {
                    retval += "\n        <unpitched>";
                    retval += String.format("\n          <display-step>%s</display-step>", Drumset.getDrumsetNoteDisplayStep(sn.getIndex()));
                    retval += "\n          <display-octave>" + Drumset.getDrumsetNoteDisplayOctave(sn.getIndex()) + "</display-octave>";
                    retval += "\n        </unpitched>";
                }
                else {
                    retval += "\n        <rest />";
                }

                // Same 1920ths-to-divisions identity as in the pitched writer.
                retval += "\n        <duration>" + noteValue + "</duration>";

                if (stopTie) {
                    // < ... if the note is tied as the ending note of the tie
                    retval += "\n        <tie type=\"stop\"/>";
                }
                if (startTie) {
                    // ... > if the note is tied as the beginning note of the tie
                    retval += "\n        <tie type=\"start\"/>";
                }

                if (sn.getIndex() != 50) {
                    // Instrument ids are built as P<part>-I<midi>, the same format write() uses in
                    // the part list, so each note points at a declared score-instrument.
                    retval += String.format("\n        <instrument id=\"%s\"/>",
                            String.format("P%d-I%d", partIndex, Drumset.getMidiIndexForNoteIndex(sn.getIndex())));
                }

                // Voice is written for every drum note, also in one-layer measures.
                retval += "\n        <voice>" + noteStop.getLayer() + "</voice>";

                retval += "\n        <type>" + noteStop.getNoteType() + "</type>";

                // Dots are written only for stops that are not part of a tuplet
                if (noteStop.getDotType() != DotType.DOT_NONE && noteStop.getTupletType() == TupletType.TUPLET_NONE) {
                    retval += noteStop.getDotType() == DotType.DOT_SINGLE ? "\n        <dot />" : "\n        <dot />\n        <dot />";
                }

                ///////////////////////////////////////////////////////////////////////////////////

                if (noteStop.getTupletType() == TupletType.TRIPLET) {
                    retval += "\n        <time-modification>";
                    retval += "\n          <actual-notes>3</actual-notes>";
                    retval += "\n          <normal-notes>2</normal-notes>";
                    retval += "\n        </time-modification>";
                }
                if (noteStop.getTupletType() == TupletType.DUPLET) {
                    retval += "\n        <time-modification>";
                    retval += "\n          <actual-notes>2</actual-notes>";
                    retval += "\n          <normal-notes>3</normal-notes>";
                    retval += "\n        </time-modification>";
                }
                if (noteStop.getTupletType() == TupletType.QUADRUPLET) {
                    retval += "\n        <time-modification>";
                    retval += "\n          <actual-notes>4</actual-notes>";
                    retval += "\n          <normal-notes>6</normal-notes>";
                    retval += "\n        </time-modification>";
                }
                if (noteStop.getTupletType() == TupletType.QUINTUPLET) {
                    retval += "\n        <time-modification>";
                    retval += "\n          <actual-notes>5</actual-notes>";
                    retval += "\n          <normal-notes>4</normal-notes>";
                    retval += "\n        </time-modification>";
                }
                if (noteStop.getTupletType() == TupletType.SEXTUPLET) {
                    retval += "\n        <time-modification>";
                    retval += "\n          <actual-notes>6</actual-notes>";
                    retval += "\n          <normal-notes>4</normal-notes>";
                    retval += "\n        </time-modification>";
                }

                // Drumset picks a notehead from note index and timing; null keeps the default
                // notehead.
                String stemInfo = Drumset.getDumsetNoteHeadIfNeeded(sn.getIndex(), noteStop.getTiming());
                if (stemInfo != null) {
                    retval += String.format("\n        <notehead>%s</notehead>", stemInfo);
                }

                // Only in the first note of the note stop, the beam!
                if (i == 0) {

                    // To beam or not to beam?
                    if (noteStop.getLayer() == 1) {
                        retval += getBeamTextForNote(beamingGroups1, s, measure.getNoteStops());
                    }
                    else {
                        retval += getBeamTextForNote(beamingGroups2, s - measure.getNoteStops().size(), measure.getNoteStops2());
                    }

                } /* if (i == 0) */

                // Process start/stop ties / slurs / tuplets etc.
                if (startTie || stopTie || startSlur || stopSlur || slurUpStart || slurUpStop || slurDownStart || slurDownStop ||
                        tupletStartTriplet || tupletEndTriplet ||
                        tupletStartDuplet || tupletEndDuplet ||
                        tupletStartQuadruplet || tupletEndQuadruplet ||
                        tupletStartQuintuplet || tupletEndQuintuplet ||
                        tupletStartSextuplet || tupletEndSextuplet ||
                        noteStop.getArticulations().size() > 0 || noteStop.getOrnament() == Ornament.TREMOLO) {

                    retval += "\n        <notations>";

                    if (stopTie) {
                        retval += "\n          <tied type=\"stop\"/>";
                    }
                    if (startTie) {
                        retval += "\n          <tied type=\"start\"/>";
                    }
                    if (stopSlur) {
                        retval += "\n          <slur type=\"stop\"/>";
                    }
                    if (startSlur) {
                        retval += "\n          <slur type=\"start\"/>";
                    }

                    if (tupletStartTriplet || tupletStartDuplet || tupletStartQuadruplet || tupletStartQuintuplet || tupletStartSextuplet) {
                        retval += "\n          <tuplet type=\"start\"/>";
                    }
                    if (tupletEndTriplet || tupletEndDuplet || tupletEndQuadruplet || tupletEndQuintuplet || tupletEndSextuplet) {
                        retval += "\n          <tuplet type=\"stop\"/>";
                    }

                    // Drum slur numbers are the layer plus 1, so layer 1 uses 2 and layer 2 uses
                    // 3.
                    if (slurUpStart) {
                        retval += "\n          <slur type=\"start\" number=\"" + (noteStop.getLayer() + 1) + "\" placement=\"above\"/>";
                    }
                    if (slurUpStop) {
                        retval += "\n          <slur type=\"stop\" number=\"" + (noteStop.getLayer() + 1) + "\"/>";
                    }
                    if (slurDownStart) {
                        retval += "\n          <slur type=\"start\" number=\"" + (noteStop.getLayer() + 1) + "\" placement=\"below\"/>";
                    }
                    if (slurDownStop) {
                        retval += "\n          <slur type=\"stop\" number=\"" + (noteStop.getLayer() + 1) + "\"/>";
                    }

                    if (i == 0 && noteStop.getArticulations().size() > 0) {
                        retval += getArticulationsTextForNoteStop(noteStop);
                    }

                    // Tremolo is the only ornament passed through for drums.
                    if (noteStop.getOrnament() == Ornament.TREMOLO) {
                        retval += getTremoloTextForNoteStop(noteStop);
                    }

                    retval += "\n        </notations>";
                }

                ///////////////////////////////////////////////////////////////////////////////////

                // Finish
                retval += "\n      </note>";
            } /* for each single note */

            // For 2 layers, need to write "Backup"
            durationTotalValue += noteValue;
            // The backup is written after the last layer-1 stop whenever the measure has a second
            // layer, rewinding by the layer-1 total.
            if (s == measure.getNoteStops().size() - 1 && has2Layers) {
                retval += "\n      <backup><duration>" + durationTotalValue + "</duration></backup>";
            }

        } /* for each note stop */

        return retval;
    }

    /**
     * Writes the grace notes of one graced stop as note elements placed before the principal note.
     * Grace notes carry no duration, so they do not count toward the measure's time or the backup
     * total. The accidental decision reuses the original-stop lookup through the principal stop,
     * then picks the graced stop at the same position in the original's graced list.
     */
    private String getTextForGraceNoteStop(NoteStop gStop, NoteStop principalStop, Measure measure, int staffIndex,
                                           TrackProcessInfo trackProcessInfo, boolean isFirstLayerStopList) {
        String retval = "";
        boolean has2Layers = measure.getNoteStops2().size() > 0;

        // Each note of the note stop
        for (int i = 0; i < gStop.getNotes().size(); i++) {
            SingleNote sn = gStop.getNotes().get(i);

            // Only the first note of the stop carries the comment
            if (i == 0) {
                // Comments
                if (gStop.getComment() != null && gStop.getComment().length() > 0) {
                    retval += getTextForComment(gStop.getComment(), isFirstLayerStopList);
                }
            }

            retval += "\n      <note>";

            // Grace note, with a slash for an acciaccatura
            if (gStop.getGraceNoteType() == GraceNoteType.GRACE_NOTE_ACCI) {
                // GRACE_NOTE_ACCI gets a slash; any other grace type is written as a plain grace.
                retval += "\n        <grace slash=\"yes\"/>";
            }
            else {
                retval += "\n        <grace/>";
            }

            // Pitch is written for every grace note; there is no rest branch here.
            retval +=     "\n        <pitch>";
            retval += "\n          <step>" + sn.getStep() + "</step>";

            if (sn.getAccidental() != Accidental.NONE) {
                retval += "\n          <alter>" + sn.getAlterValueForAccidental() + "</alter>";
            }

            retval += "\n          <octave>" + sn.getOctave(measure.getClef()) + "</octave>";
            retval +=     "\n        </pitch>";

            // Grace notes are written without a duration
            if (has2Layers) {
                // Same voice rule as the main writer: only when the measure has a second layer.
                retval += "\n        <voice>" + gStop.getLayer() + "</voice>";
            }
            retval += "\n        <type>" + gStop.getNoteType() + "</type>";

            // Dots are written only for stops that are not part of a tuplet
            if (gStop.getDotType() != DotType.DOT_NONE && gStop.getTupletType() == TupletType.TUPLET_NONE) {
                retval += gStop.getDotType() == DotType.DOT_SINGLE ? "\n        <dot />" : "\n        <dot />\n        <dot />";
            }

            ///////////////////////////////////////////////////////////////////////////////////

            NoteStop originalNoteStop;
            if (isFirstLayerStopList) {
                // The principal stop's position locates its original, because grace stops are not
                // in the track-wide stop lists.
                int indexInProcessedStopList = trackProcessInfo.processedNoteStops.indexOf(principalStop);
                originalNoteStop = trackProcessInfo.originalNoteStops.get(indexInProcessedStopList);
            } else {
                int indexInProcessedStopList2 = trackProcessInfo.processedNoteStops2.indexOf(principalStop);
                originalNoteStop = trackProcessInfo.originalNoteStops2.get(indexInProcessedStopList2);
            }

            // The graced stop's position in the principal's list picks the matching original
            // graced stop, so both graced lists must be in the same order.
            int indexInGracedList = principalStop.getGracedNotes().indexOf(gStop);
            SingleNote originalNote = originalNoteStop.getGracedNotes().get(indexInGracedList).getNoteHavingIndex(sn.getIndex());
            if (originalNote.getIndex() != 50 && originalNote.getAccidental() != Accidental.NONE) {
                String accTag = sn.getAccidentalString();
                if (accTag != null) {
                    retval += "\n        <accidental>" + accTag + "</accidental>";
                }
            }

            // Same tuplet ratios as the main writer.
            if (gStop.getTupletType() == TupletType.TRIPLET) {
                retval += "\n        <time-modification>";
                retval += "\n          <actual-notes>3</actual-notes>";
                retval += "\n          <normal-notes>2</normal-notes>";
                retval += "\n        </time-modification>";
            }
            if (gStop.getTupletType() == TupletType.DUPLET) {
                retval += "\n        <time-modification>";
                retval += "\n          <actual-notes>2</actual-notes>";
                retval += "\n          <normal-notes>3</normal-notes>";
                retval += "\n        </time-modification>";
            }
            if (gStop.getTupletType() == TupletType.QUADRUPLET) {
                retval += "\n        <time-modification>";
                retval += "\n          <actual-notes>4</actual-notes>";
                retval += "\n          <normal-notes>6</normal-notes>";
                retval += "\n        </time-modification>";
            }
            if (gStop.getTupletType() == TupletType.QUINTUPLET) {
                retval += "\n        <time-modification>";
                retval += "\n          <actual-notes>5</actual-notes>";
                retval += "\n          <normal-notes>4</normal-notes>";
                retval += "\n        </time-modification>";
            }
            if (gStop.getTupletType() == TupletType.SEXTUPLET) {
                retval += "\n        <time-modification>";
                retval += "\n          <actual-notes>6</actual-notes>";
                retval += "\n          <normal-notes>4</normal-notes>";
                retval += "\n        </time-modification>";
            }

            // Staff of piano
            if (staffIndex != -1) {
                retval += "\n        <staff>" + staffIndex + "</staff>";
            }

            retval += "\n      </note>";
        }

        return retval;
    }

    /**
     * Builds the articulation part of a notations element. A fermata is written directly under
     * notations, as MusicXML requires, and is skipped by the loop. The articulations wrapper opens
     * on the first recognised articulation and closes once at the end, so a stop with only a
     * fermata gets no empty wrapper. Example: FERMATA and STACCATO yield fermata, then
     * articulations holding staccato.
     */
    private String getArticulationsTextForNoteStop(NoteStop noteStop) {
        boolean hasFermata = noteStop.getArticulations().contains(Articulation.FERMATA);
        String retval = "";

        if (hasFermata) {
            retval += "\n          <fermata/>";
        }

        boolean hasArticulations = false;
        for (Articulation a : noteStop.getArticulations()) {
            switch (a) {
                case STACCATO:
                    if (!hasArticulations) {
                        retval += "\n          <articulations>";
                        hasArticulations = true;
                    }
                    retval += "\n            <staccato/>";
                    break;
                case STACCATISSIMO:
                    if (!hasArticulations) {
                        retval += "\n          <articulations>";
                        hasArticulations = true;
                    }
                    retval += "\n            <staccatissimo/>";
                    break;
                // MARCATO is written as strong-accent and ACCENTO as accent.
                case MARCATO:
                    if (!hasArticulations) {
                        retval += "\n          <articulations>";
                        hasArticulations = true;
                    }
                    retval += "\n            <strong-accent/>";
                    break;
                case TENUTO:
                    if (!hasArticulations) {
                        retval += "\n          <articulations>";
                        hasArticulations = true;
                    }
                    retval += "\n            <tenuto/>";
                    break;
                case ACCENTO:
                    if (!hasArticulations) {
                        retval += "\n          <articulations>";
                        hasArticulations = true;
                    }
                    retval += "\n            <accent/>";
                    break;
                default:
                    break;
            }
        }

        if (hasArticulations) {
            retval += "\n          </articulations>";
        }

        return retval;
    }

    /**
     * Returns the notations fragment for the stop's ornament: turns, mordents and trill go into an
     * ornaments element, tremolo is delegated, arpeggio and glissando start are written on their
     * own, and any other value yields an empty string.
     */
    private String getOrnamentTextForNoteStop(NoteStop noteStop) {
	    switch (noteStop.getOrnament()) {
            case REGULAR_TURN:
                return "\n          <ornaments>" +
                        "\n            <turn placement=\"above\"/>" +
                        "\n          </ornaments>";

            case INVERTED_TURN:
                return "\n          <ornaments>" +
                        "\n            <inverted-turn/>" +
                        "\n          </ornaments>";

            case UPPER_MORDENT:
                return "\n          <ornaments>" +
                        "\n            <inverted-mordent placement=\"above\"/>" +
                        "\n          </ornaments>";

            case LOWER_MORDENT:
                return "\n          <ornaments>" +
                        "\n            <mordent placement=\"above\"/>" +
                        "\n          </ornaments>";

            case TRILL:
                return "\n          <ornaments>" +
                        "\n            <trill-mark placement=\"above\"/>" +
                        "\n          </ornaments>";

            case TREMOLO:
                return getTremoloTextForNoteStop(noteStop);

            case ARPEGGIO:
                return "\n          <arpeggiate number=\"1\"/>";

            case GLISSANDO:
                // Only the start; the end is written on the following stop, which the track scan
                // placed in stopGlissandos.
                return "\n          <glissando line-type=\"solid\" number=\"1\" type=\"start\"/>";

            default:
                break;

        }
        return "";
    }

    /**
     * Returns an empty string unless the ornament is tremolo and the timing is neither S64TH nor
     * T32TH.
     */
    private String getTremoloTextForNoteStop(NoteStop noteStop) {
	    if (noteStop.getOrnament() != Ornament.TREMOLO || noteStop.getTiming() == Timing.S64TH || noteStop.getTiming() == Timing.T32TH) {
	        return "";
        }

        // Stroke count by timing: SIXTEENTH gives 1, EIGHTH 2, any other allowed timing 3.
        // Example: an eighth-note tremolo is written with 2 strokes.
        int value = noteStop.getTiming() == Timing.SIXTEENTH ? 1 : (noteStop.getTiming() == Timing.EIGHTH ? 2 : 3);

        return "\n          <ornaments>" +
                "\n            <tremolo type=\"single\">" + value + "</tremolo>" +
                "\n          </ornaments>";
    }

    // Beaming
    private String getBeamTextForNote(List<BeamingGroup> beamingGroups, int noteIndex, List<NoteStop> noteStops) {
        NoteStop noteStop = noteStops.get(noteIndex);

        String retval = "";

        // Each beaming group
        for (BeamingGroup group : beamingGroups) {
            // Is this note part of group?
            if (noteIndex >= group.getBegin() && noteIndex <= group.getEnd()) {

                // Level 1 = eighth note beam
                if (noteStop.getTiming() == Timing.EIGHTH) {
                    String noteBeamText = "begin";
                    // Level 1 follows the group bounds alone: first stop begin, last stop end,
                    // anything between continue.
                    if (noteIndex == group.getBegin()) {
                        noteBeamText = "begin";
                    } else if (noteIndex == group.getEnd()) {
                        noteBeamText = "end";
                    } else {
                        noteBeamText = "continue";
                    }

                    retval += "\n        <beam number=\"1\">" + noteBeamText + "</beam>";
                }

                int value240 = 240; // 16th note have 240 values in 1920-scheme

                // Level 2 = 16th note beam
                if (noteStop.getTiming() == Timing.SIXTEENTH) {
                    // At a group begin, a following stop at or above the threshold gets a forward
                    // hook, a shorter one begin. Example: stops of 240, 120, 120 with the last two
                    // at sixteenth timing: index 1 sees previous 240 (not below 240) and next 120
                    // (below), so begin; index 2 sees previous 120 and is the group end, so end.
                    String noteBeamText = "begin";
                    int value;
                    if (noteIndex == group.getBegin()) {
                        value = noteStops.get(noteIndex + 1).getNumOf1920ths();
                        if (value >= value240) {
                            noteBeamText = "forward hook";
                        } else {
                            noteBeamText = "begin";
                        }
                    } else {
                        // Inside a group, the previous stop decides whether the beam connects
                        // backward; the next stop decides between continue and end or between hook
                        // and begin.
                        value = noteStops.get(noteIndex - 1).getNumOf1920ths();
                        if (value < value240) {
                            // Previous note is also 16th or shorter
                            if (noteIndex == group.getEnd()) {
                                noteBeamText = "end";
                            } else {
                                value = noteStops.get(noteIndex + 1).getNumOf1920ths();
                                if (value < value240) {
                                    // Next note is also 16th or shorter
                                    noteBeamText = "continue";
                                } else {
                                    noteBeamText = "end";
                                }
                            }
                        } else {
                            // Previous note is longer than a 16th
                            if (noteIndex == group.getEnd()) {
                                noteBeamText = "backward hook";
                            } else {
                                value = noteStops.get(noteIndex + 1).getNumOf1920ths();
                                if (value >= value240) {
                                    // Next note is longer too
                                    noteBeamText = "backward hook";
                                } else {
                                    noteBeamText = "begin";
                                }
                            }
                        }
                    }
                    retval += "\n        <beam number=\"2\">" + noteBeamText + "</beam>";
                }

                int value120 = 120; // 32th note have 120 values in 1920-scheme

                // Level 3 = 32th note beam
                if (noteStop.getTiming() == Timing.T32TH) {
                    // Same decision tree as level 2, with threshold 120.
                    String noteBeamText = "begin";
                    int value;
                    if (noteIndex == group.getBegin()) {
                        value = noteStops.get(noteIndex + 1).getNumOf1920ths();
                        if (value >= value120) {
                            noteBeamText = "forward hook";
                        } else {
                            noteBeamText = "begin";
                        }
                    } else {
                        value = noteStops.get(noteIndex - 1).getNumOf1920ths();
                        if (value < value120) {
                            // Previous note is also 32nd or shorter
                            if (noteIndex == group.getEnd()) {
                                noteBeamText = "end";
                            } else {
                                value = noteStops.get(noteIndex + 1).getNumOf1920ths();
                                if (value < value120) {
                                    // Next note is also 32nd or shorter
                                    noteBeamText = "continue";
                                } else {
                                    noteBeamText = "end";
                                }
                            }
                        } else {
                            // Previous note is longer than a 32nd
                            if (noteIndex == group.getEnd()) {
                                noteBeamText = "backward hook";
                            } else {
                                value = noteStops.get(noteIndex + 1).getNumOf1920ths();
                                if (value >= value120) {
                                    // Next note is longer too
                                    noteBeamText = "backward hook";
                                } else {
                                    noteBeamText = "begin";
                                }
                            }
                        }
                    }
                    // --- same logic as Sixteenth
                    retval += "\n        <beam number=\"3\">" + noteBeamText + "</beam>";
                }

                int value60 = 60; // 64th note have 60 values in 1920-scheme

                // Level 4 = 64th note beam
                if (noteStop.getTiming() == Timing.S64TH) {
                    // Same decision tree as level 2, with threshold 60.
                    String noteBeamText = "begin";
                    int value;
                    if (noteIndex == group.getBegin()) {
                        value = noteStops.get(noteIndex + 1).getNumOf1920ths();
                        if (value >= value60) {
                            noteBeamText = "forward hook";
                        } else {
                            noteBeamText = "begin";
                        }
                    } else {
                        value = noteStops.get(noteIndex - 1).getNumOf1920ths();
                        if (value < value60) {
                            // Previous note is also 64th or shorter
                            if (noteIndex == group.getEnd()) {
                                noteBeamText = "end";
                            } else {
                                value = noteStops.get(noteIndex + 1).getNumOf1920ths();
                                if (value < value60) {
                                    // Next note is also 64th or shorter
                                    noteBeamText = "continue";
                                } else {
                                    noteBeamText = "end";
                                }
                            }
                        } else {
                            // Previous note is longer than a 64th
                            if (noteIndex == group.getEnd()) {
                                noteBeamText = "backward hook";
                            } else {
                                value = noteStops.get(noteIndex + 1).getNumOf1920ths();
                                if (value >= value60) {
                                    // Next note is longer too
                                    noteBeamText = "backward hook";
                                } else {
                                    noteBeamText = "begin";
                                }
                            }
                        }
                    }
                    // --- same logic as Sixteenth
                    retval += "\n        <beam number=\"4\">" + noteBeamText + "</beam>";
                }

            } /* if (noteIndex >= group.getBegin() && noteIndex <= group.getEnd()) */

        } /* for each beaming group */

        return retval;
    }

    // Measure attributes
    private String getXmlForMeasureAttributes(Measure measure,
                                              Instrument instrument,
                                              Clef clef,
                                              boolean isClefChanged,
                                              boolean isKeySignature,
                                              boolean isTimeSignature,
                                              boolean isTransposingForInstrument,
                                              int diatonic,
                                              int semitone,
                                              boolean firstMeasureInTrack) {
	    // Builds the attributes element for a one-staff part. The flags pick which children
	    // appear: key as fifths, time with common or cut symbols for 4/4 and 2/2 when
	    // isUseTextIndicator is set, clef, and transpose. Divisions are written every time, and
	    // the caller only invokes this when something changed or for the first measure.
	    String retval = "\n      <attributes>";
        retval += "\n        <divisions>480</divisions>"; // for 1/1920 note value

        if (isKeySignature) {
            retval += "\n        <key>";
	        // Fifths count from getKeySignatureNumber for the measure's tone.
	        retval += "\n          <fifths>" + MusicTheoryHelper.getKeySignatureNumber(measure.getTone()) + "</fifths>";
            retval += "\n        </key>";
        }
        if (isTimeSignature) {
            // When the song has a pickup time signature, the song's main time signature is written
            // for the pickup bar. The shortened pickup meter therefore never appears as a <time>
            // element; a later bar writes its own.
            TimeSignature ts = song.getPickUpTimeSignature() != null && firstMeasureInTrack ?
                    song.getTimeSignature() :
                    measure.getTimeSignature();

            // The common and cut symbols are used only when the signature asks for a text
            // indicator; other meters fall back to a plain time element.
            if (ts.isUseTextIndicator()) {
                if (ts.getNumerator() == 4 && ts.getDenominator() == 4) {
                    retval += "\n        <time symbol=\"common\">";
                }
                else if (ts.getNumerator() == 2 && ts.getDenominator() == 2) {
                    retval += "\n        <time symbol=\"cut\">";
                }
                else {
                    retval += "\n        <time>";
                }
            }
            else {
                retval += "\n        <time>";
            }

            retval +=   "\n          <beats>" + ts.getNumerator() + "</beats>";
            retval +=   "\n          <beat-type>" + ts.getDenominator() + "</beat-type>";
            retval += "\n        </time>";
        }

        if (isClefChanged) {

            if (clef == Clef.G) {
                // Normal G
                retval += "\n        <clef>";
                retval += "\n          <sign>G</sign>";
                retval += "\n          <line>2</line>";

                // Tenor's G clef gets an octave change of -1.
                if (instrument == Instrument.TENOR) {
                    // Write Octave to differentiate with alto
                    retval +=   "\n          <clef-octave-change>-1</clef-octave-change>";
                }

                retval += "\n        </clef>";
            }
            else if (clef == Clef.C) {
                retval += "\n        <clef>";
                retval += "\n          <sign>C</sign>";
                retval += "\n          <line>3</line>";
                retval += "\n        </clef>";
            }
            else if (clef == Clef.F) {
                retval += "\n        <clef>";
                retval += "\n          <sign>F</sign>";
                retval += "\n          <line>4</line>";
                retval += "\n        </clef>";
            }
            else if (clef == Clef.NEUTRAL) {
                retval += "\n        <clef>";
                retval += "\n          <sign>percussion</sign>";
                retval += "\n          <line>2</line>";
                retval += "\n        </clef>";
            }
        }

        // Transpose is only requested for the first measure of a transposing track, with the
        // diatonic and semitone steps from MusicInstruments.
        if (isTransposingForInstrument) {
            retval += "\n        <transpose>";
            retval += "\n          <diatonic>" + diatonic + "</diatonic>";
            retval += "\n          <chromatic>" + semitone + "</chromatic>";
            retval += "\n        </transpose>";
        }

        retval += "\n      </attributes>";

        return retval;
    }

    private String getXmlForDoubleMeasureAttributes(Measure measure,
                                                    Instrument instrument,
                                              boolean firstMeasureInTrack,
                                              boolean clef1Changed,
                                              boolean clef2Changed,
                                                    Clef clef1,
                                                    Clef clef2,
                                                    boolean keySignatureChanged,
                                                    boolean timeSignatureChanged) {
        // Two-staff version of the attributes element for a combined part. Key and time follow the
        // same rules as the one-staff version, staves 2 is declared in the first measure, and each
        // staff's clef is written under its own number when it changed. Only G, F and C are mapped
        // here.
        String retval = "\n      <attributes>";
        retval += "\n        <divisions>480</divisions>"; // for 1/1920 note value

        if (keySignatureChanged) {
            retval += "\n        <key>";
            retval += "\n          <fifths>" + MusicTheoryHelper.getKeySignatureNumber(measure.getTone()) + "</fifths>";
            retval += "\n        </key>";
        }

        if (timeSignatureChanged) {
            // Same pickup rule as the one-staff attributes: the first measure shows the song's
            // main time signature.
            TimeSignature ts = song.getPickUpTimeSignature() != null && firstMeasureInTrack ?
                    song.getTimeSignature() :
                    measure.getTimeSignature();

            if (ts.isUseTextIndicator()) {
                if (ts.getNumerator() == 4 && ts.getDenominator() == 4) {
                    retval += "\n        <time symbol=\"common\">";
                }
                else if (ts.getNumerator() == 2 && ts.getDenominator() == 2) {
                    retval += "\n        <time symbol=\"cut\">";
                }
                else {
                    retval += "\n        <time>";
                }
            }
            else {
                retval += "\n        <time>";
            }

            retval +=   "\n          <beats>" + ts.getNumerator() + "</beats>";
            retval +=   "\n          <beat-type>" + ts.getDenominator() + "</beat-type>";
            retval += "\n        </time>";
        }

        if (firstMeasureInTrack) {
            // Declared once, on the first measure, so both staves exist before any staff 2 notes
            // appear.
            retval += "\n        <staves>2</staves>";
        }

        // Clef 1
        if (clef1Changed) {
            retval += "\n        <clef number=\"1\">";
            if (clef1 == Clef.G) {
                retval +=   "\n          <sign>G</sign>";
                retval +=   "\n          <line>2</line>";
            }
            else if (clef1 == Clef.F) {
                retval +=   "\n          <sign>F</sign>";
                retval +=   "\n          <line>4</line>";
            }
            else if (clef1 == Clef.C) {
                retval +=   "\n          <sign>C</sign>";
                retval +=   "\n          <line>3</line>";
            }
            retval += "\n        </clef>";
        }

        // Clef 2
        if (clef2Changed) {
            retval += "\n        <clef number=\"2\">";
            if (clef2 == Clef.G) {
                retval +=   "\n          <sign>G</sign>";
                retval +=   "\n          <line>2</line>";
            }
            else if (clef2 == Clef.F) {
                retval +=   "\n          <sign>F</sign>";
                retval +=   "\n          <line>4</line>";
            }
            else if (clef2 == Clef.C) {
                retval +=   "\n          <sign>C</sign>";
                retval +=   "\n          <line>3</line>";
            }
            retval += "\n        </clef>";
        }

        retval += "\n      </attributes>";

        return retval;
    }

    /**
     * Writes one part for a single track: picks the drum or pitched scan, then for each processed
     * measure writes the measure element, attributes, barlines, directions and notes. Attribute
     * and tempo changes are found by comparing each measure with the previous one.
     */
    String getXmlForSingleTrackIndex(int trackIndex, int partIndex) {
	    String retval = "\n  <part id=\"P" + partIndex + "\">";

        final NoteTrack originalTrack = song.getTracks().get(trackIndex);
        final NoteTrack processedTrack = processedSong.getTracks().get(trackIndex);
        TrackProcessInfo trackProcessInfo;

        // Drum tracks use the drum scan and drum measure writer; every other instrument uses the
        // pitched path.
        if (originalTrack.getInstrument() == Instrument.DRUM) {
            // Attempt to treat drumset track
            trackProcessInfo = getTrackProcessInfoForDrumset(processedTrack);
        }
        else {
            trackProcessInfo = getTrackProcessInfo(originalTrack, processedTrack);
        }

        // Transposition is written only when concert pitch is off and the instrument transposes by
        // a non-zero semitone count.
        boolean isTrackTransposingInstrument = !song.isUseConcertPitch() && MusicInstruments.getTransposingSemitoneForInstrument(originalTrack.getInstrument()) != 0;
        int diatonic = MusicInstruments.getTransposingDiatonicForInstrument(originalTrack.getInstrument());
        int semitone = MusicInstruments.getTransposingSemitoneForInstrument(originalTrack.getInstrument());

        List<Measure> processedMeasures = processedTrack.getMeasures();

        Measure measure;
        Measure prevMeasure = null;
        for (int i = 0; i < processedMeasures.size(); i++) {

            // Is this the pickup time bar?
            if (i == 0 && song.getPickUpTimeSignature() != null) {
                // Measure numbers are 1-based; with a pickup signature the first bar is marked
                // implicit, so it is not counted as a full numbered measure.
                retval += "\n    <measure number=\"" + (i + 1) + "\" implicit=\"yes\">";
            }
            else {
              retval += "\n    <measure number=\"" + (i + 1) + "\">";
            }

            measure = processedMeasures.get(i);

            // Measure 1 counts as changed in every respect, so its tempo direction is written
            // along with full attributes.
            boolean isTempoChanged = true;
            boolean isKeySignatureChanged = true;
            boolean isTimeSignatureChanged = true;

            if (i == 0) {
                // The first measure always writes the clef, key, time and, for transposing tracks,
                // the transpose element.
                retval += this.getXmlForMeasureAttributes(measure,
                        originalTrack.getInstrument(),
                        measure.getClef(),
                        true,
                        isKeySignatureChanged,
                        isTimeSignatureChanged,
                        isTrackTransposingInstrument,
                        diatonic,
                        semitone,
                        true);
            }
            else {

                // Tempo is compared for exact inequality; a tempo change alone only adds a
                // direction, not attributes.
                isTempoChanged = measure.getTempo() != prevMeasure.getTempo();
                isKeySignatureChanged = measure.getTone() != prevMeasure.getTone();
                isTimeSignatureChanged = !measure.getTimeSignature().equals(prevMeasure.getTimeSignature());
                boolean isClefChanged = measure.getClef() != prevMeasure.getClef();

                // If only tempo change, do not write
                if (isKeySignatureChanged || isTimeSignatureChanged || isClefChanged) {
                    retval += this.getXmlForMeasureAttributes(measure,
                            originalTrack.getInstrument(),
                            measure.getClef(),
                            isClefChanged,
                            isKeySignatureChanged,
                            isTimeSignatureChanged,
                            false,
                            0, 0, false);
                }
            }


            // Barlines and directions go before the notes of the measure.
            String repeatAndEndingText = getTextForRepeatSignsAndEnding(processedMeasures, i);
            if (repeatAndEndingText != null) {
                retval += repeatAndEndingText;
            }

            String directionText = getTextForDirection(measure, isTempoChanged);
            if (directionText != null) {
                retval += directionText;
            }

            if (originalTrack.getInstrument() == Instrument.DRUM) {
                retval += this.getTextForNoteStopsInMeasureForDrumset(measure, trackIndex, partIndex, trackProcessInfo);
            }
            else {
                // Pitched single tracks are written on staff 1.
                retval += this.getTextForNoteStopsInMeasure(measure, 1, trackProcessInfo, trackIndex);
            }

            retval += "\n    </measure>";

            prevMeasure = measure;
        }

        retval += "\n  </part>";
        return retval;
    }

    /**
     * Writes a main track at trackIndex1 and the accompaniment track right after it as one part
     * with two staves. The measure count is the longer of the two tracks; when one track runs
     * short, its clef falls back to G for staff 1 or F for staff 2 and the other track's measure
     * supplies tempo, key, time and repeat marks. Staff 1 notes are written first, then a backup
     * and the staff 2 notes.
     */
    private String getXmlForDoubleTrackIndex(int trackIndex1, int partIndex) {

	    String retval = "";

        retval += "\n  <part id=\"P" + partIndex + "\">";

        final NoteTrack track1 = song.getTracks().get(trackIndex1);
        final NoteTrack processedTrack1 = processedSong.getTracks().get(trackIndex1);

        final NoteTrack track2 = song.getTracks().get(trackIndex1 + 1);
        final NoteTrack processedTrack2 = processedSong.getTracks().get(trackIndex1 + 1);

        TrackProcessInfo trackProcessInfo1 = getTrackProcessInfo(track1, processedTrack1);
        TrackProcessInfo trackProcessInfo2 = getTrackProcessInfo(track2, processedTrack2);

        Measure measure1;
        Measure measure2;
        Measure prevMeasure = null;
        Measure prevMeasure1 = null;
        Measure prevMeasure2 = null;

        Clef clef1;
        Clef clef2;
        boolean isClef1Changed;
        boolean isClef2Changed;

        // Full-measure length in 1920ths from the song's time signature; used for the backup
        // between the two staves.
        short timeValue = song.getTimeSignature().getNumOf1920ths();

        // Pick the bigger number as the measure-count
        int measureCount;

        List<Measure> processedMeasures1 = processedTrack1.getMeasures();
        List<Measure> processedMeasures2 = processedTrack2.getMeasures();

        // The longer track sets the measure count, so a bar may have notes on only one staff.
        measureCount = Math.max(processedMeasures1.size(), processedMeasures2.size());

        for (int i = 0; i < measureCount; i++) {

            // Is this the pickup time bar?
            if (i == 0 && song.getPickUpTimeSignature() != null) {
                retval += "\n    <measure number=\"" + (i + 1) + "\" implicit=\"yes\">";
            }
            else {
                retval += "\n    <measure number=\"" + (i + 1) + "\">";
            }

            // Is this measure exist?
            measure1 = i < processedMeasures1.size() ? processedMeasures1.get(i) : null;
            measure2 = i < processedMeasures2.size() ? processedMeasures2.get(i) : null;

            // Fallback clefs for a staff whose track has no measure at this index.
            clef1 = measure1 != null ? measure1.getClef() : Clef.G;
            clef2 = measure2 != null ? measure2.getClef() : Clef.F;

            // Staff 1's measure is preferred as the source of tempo, key, time and repeats; staff
            // 2's is used only past the end of staff 1.
            Measure measure = i < processedMeasures1.size() ? processedMeasures1.get(i) : processedMeasures2.get(i);

            boolean isTempoChanged = true;
            boolean isKeySignatureChanged = true;
            boolean isTimeSignatureChanged = true;

            if (i == 0) {
                // First measure: everything is written, both clefs included.
                retval += this.getXmlForDoubleMeasureAttributes(measure,
                        processedTrack1.getInstrument(),
                        true,
                        true,
                        true,
                                clef1,
                                clef2,
                        true,
                        true);
            }
            else {

                isTempoChanged = measure.getTempo() != prevMeasure.getTempo();
                isKeySignatureChanged = measure.getTone() != prevMeasure.getTone();
                // When song.isUsePickupMeasure() is true, the second bar never writes a time
                // element; the first bar already showed the main signature through the pickup
                // rule.
                isTimeSignatureChanged = !(i == 1 && song.isUsePickupMeasure()) && !measure.getTimeSignature().equals(prevMeasure.getTimeSignature());

                // Clef changes are compared per staff against that staff's previous measure.
                isClef1Changed = measure1 != null && measure1.getClef() != prevMeasure1.getClef();
                isClef2Changed = measure2 != null && measure2.getClef() != prevMeasure2.getClef();

                // If only tempo change, do not write
                if (isKeySignatureChanged || isTimeSignatureChanged || isClef1Changed || isClef2Changed) {
                    retval += this.getXmlForDoubleMeasureAttributes(measure,
                            processedTrack1.getInstrument(),
                            false,
                            isClef1Changed,
                            isClef2Changed,
                                    clef1,
                                    clef2,
                            isKeySignatureChanged,
                            isTimeSignatureChanged);
                }
            }

            // Repeat signs are read from the list that actually contains the reference measure, so
            // index i points into the right list.
            String repeatAndEndingText = getTextForRepeatSignsAndEnding(processedMeasures1.contains(measure) ? processedMeasures1 : processedMeasures2, i);
            if (repeatAndEndingText != null) {
                retval += repeatAndEndingText;
            }

            // Directions come from the reference measure only, so they appear once per part.
            String directionText = getTextForDirection(measure, isTempoChanged);
            if (directionText != null) {
                retval += directionText;
            }

            if (i < processedMeasures1.size()) {
                // Staff 1 notes use the main track's scan info and lyric lines.
                retval += this.getTextForNoteStopsInMeasure(processedMeasures1.get(i), 1, trackProcessInfo1, trackIndex1);
            }

            if (i < processedMeasures2.size()) {
                Measure measure22 = processedMeasures2.get(i);
                // Rewinds by a full measure (the pickup length in the pickup bar) so the
                // accompaniment's notes begin at the start of the measure, on staff 2.
                retval += "\n      <backup><duration>" + (i == 0 && song.getPickUpTimeSignature() != null ? song.getPickUpTimeSignature().getNumOf1920ths() : timeValue) + "</duration></backup>";
                // Staff 2 notes use the accompaniment's own scan info and its track index for
                // lyrics. Example of the backup above: in 4/4 it rewinds 1920, and with a
                // one-quarter pickup signature it rewinds 480 in the first bar.
                retval += this.getTextForNoteStopsInMeasure(measure22, 2, trackProcessInfo2, trackIndex1 + 1);
            }

            retval += "\n    </measure>";

            prevMeasure = measure;
            prevMeasure1 = measure1;
            prevMeasure2 = measure2;
        }

        retval += "\n  </part>";

        return retval;
    }

    /**
     * Builds a harmony element for a chord symbol: root step with +1 for a sharp root and -1 for
     * any other accidental, the kind string, and a bass note when a bass name is present, with +1
     * for sharp and -1 otherwise.
     */
    private String getXmlForChord(Chord chord) {
	    String retval = "";

	    retval += "\n      <harmony>";
	    retval += "\n        <root>";
        retval += "\n          <root-step>" + chord.getRootName() + "</root-step>";

        if (chord.getRootAccidental() != Accidental.NONE) {
            retval += "\n          <root-alter>" + (chord.getRootAccidental() == Accidental.SHARP ? 1 : -1) + "</root-alter>";
        }

        retval += "\n        </root>";

        retval += "\n        <kind>" + chord.getChordTypeAsString() + "</kind>";

        // A null or empty bass name leaves out the bass element entirely.
        if (chord.getBassName() != null && chord.getBassName().length() > 0) {
            retval += "\n        <bass>";
            retval += "\n          <bass-step>" + chord.getBassName() + "</bass-step>";

            if (chord.getBassAccidental() != Accidental.NONE) {
                retval += "\n          <bass-alter>" + (chord.getBassAccidental() != Accidental.SHARP ? -1 : 1) + "</bass-alter>";
            }

            retval += "\n        </bass>";
        }
        retval += "\n      </harmony>";

        return retval;
    }

	/**
	 * Builds the whole document and stores it in data. Order: XML declaration and partwise DTD,
	 * title and composer identification, title and subtitle credits, part list, then the parts.
	 * Parts are numbered in the same order in the part list and the part loop, so each part id
	 * matches its score-part.
	 */
	@Override
	public void write() {

        // Declares MusicXML 1.1 partwise, matching the version attribute on score-partwise.
        String retval = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>";
        retval += "\n" +
                "<!DOCTYPE score-partwise PUBLIC " +
                "\"-//Recordare//DTD MusicXML 1.1 Partwise//EN\" " +
                "\"http://www.musicxml.org/dtds/partwise.dtd\">\n";

        retval += "\n<score-partwise version=\"1.1\">";

        // Song name and composer text are escaped before use, because they are free text.
        retval += "\n<movement-title>" + TextUtils.escapeString(song.getName()) + "</movement-title>";


        retval += "\n  <identification>";
        if (song.getComposerNote() != null && song.getComposerNote().length() > 0) {
            retval += "\n    <creator type=\"composer\">" + TextUtils.escapeString(song.getComposerNote()) + "</creator>";
        }
        retval += "\n    <encoding>";
        retval += "\n      <software>Score Creator</software>";
        retval += "\n    </encoding>";

        retval += "\n  </identification>";


        // Credit tags for title and subtitle
        retval += "\n  <credit page=\"1\">";
        retval += "\n     <credit-type>title</credit-type>";
        // Title credit on page 1; the subtitle credit follows only when extra info is non-empty.
        retval += "\n     <credit-words default-x=\"0\" default-y=\"90\" font-size=\"11\" justify=\"right\" valign=\"top\">" + TextUtils.escapeString(song.getName()) + "</credit-words>";
        retval += "\n  </credit>";

        if (song.getExtraInfo() != null && song.getExtraInfo().length() > 0) {
            retval += "\n  <credit page=\"1\">";
            retval += "\n     <credit-type>subtitle</credit-type>";
            retval += "\n     <credit-words default-x=\"0\" default-y=\"10\" font-size=\"11\" justify=\"right\" valign=\"top\">" + TextUtils.escapeString(song.getExtraInfo()) + "</credit-words>";
            retval += "\n  </credit>";
        }

        retval += "\n  <part-list>";
        // Part numbers are 1-based and advance only for tracks that get their own part.
        int partIndex = 1;
        for (int i = 0; i < song.getTracks().size(); i++) {
            NoteTrack track = song.getTracks().get(i);

            // accompany track is not written
            if (track.isAccompany()) {
                continue;
            }

            retval += "\n    <score-part id=\"P" + partIndex + "\">";
            // Incremented right after use, so partIndex - 1 below is this part's number.
            partIndex++; // partIndex is 1-based

            // With track names hidden, empty part-name and part-abbreviation elements are still
            // written.
            retval += 	"\n      <part-name>" + (song.isShowTrackNames() ? MusicInstruments.getInstrumentName(track.getInstrument()) : "") + "</part-name>";
            retval += 	"\n      <part-abbreviation>" + (song.isShowTrackNames() ? MusicInstruments.getInstrumentAbbreviatedName(track.getInstrument()) : "") + "</part-abbreviation>";

            if (track.getInstrument() == Instrument.DRUM) {

                // Pass 1
                for (int j = 0; j < Drumset.DRUM_NOTE_NAMES.length; j++) {

                    if (j == 17) {
                        // Note index 17 is left out of the instrument list
                        continue;
                    }

                    retval += String.format("\n      <score-instrument id=\"%s\">",
                            String.format("P%d-I%d", partIndex - 1, Drumset.getMidiIndexForNoteIndex(j)));
                    retval += String.format("\n        <instrument-name>%s</instrument-name>", Drumset.getDrumsetNoteName(j));
                    retval += "\n      </score-instrument>";
                }

                // Pass 2
                for (int j = 0; j < Drumset.DRUM_NOTE_NAMES.length; j++) {

                    if (j == 17) {
                        // Note index 17 is left out of the instrument list
                        continue;
                    }

                    retval += String.format("\n      <midi-instrument id=\"%s\">",
                            String.format("P%d-I%d", partIndex - 1, Drumset.getMidiIndexForNoteIndex(j)));
                    // Every drum sound shares channel 10 and program 1; the sounds differ only by
                    // midi-unpitched.
                    retval += "\n        <midi-channel>10</midi-channel>"; // channel 10 is the MIDI percussion channel
                    retval += "\n        <midi-program>1</midi-program>"; // midi-program is 1
                    retval += "\n        <midi-unpitched>" + Drumset.getMidiIndexForNoteIndex(j) + "</midi-unpitched>";
                    retval += "\n      </midi-instrument>";
                }

            }
            else {
                // Instrument name
                retval += String.format("\n      <score-instrument id=\"%s\">",
                        String.format("P%d-I%d", partIndex - 1, partIndex - 1));
                retval += "\n        <instrument-name>" + MusicInstruments.getInstrumentName(track.getInstrument()) + "</instrument-name>";
                retval += "\n      </score-instrument>";

                // MIDI channel and program
                retval += String.format("\n      <midi-instrument id=\"%s\">",
                        String.format("P%d-I%d", partIndex - 1, partIndex - 1));
                retval += "\n        <midi-channel>" + (partIndex - 1) + "</midi-channel>"; // 1-based
                retval += "\n        <midi-program>" + MusicInstruments.getMidiProgramIndex(track.getInstrument()) + "</midi-program>";
                retval += "\n      </midi-instrument>";
            }

            retval += "\n    </score-part>";
        }
        retval += "\n  </part-list>";

        // Skip the accompany track!
        partIndex = 1;
        for (int i = 0; i < song.getTracks().size(); i++) {
            NoteTrack track = song.getTracks().get(i);

            // accompany track is not written
            if (track.isAccompany()) {
                continue;
            }

            // If the next track is an accompaniment, write both as one two-staff part
            NoteTrack track2 = i < song.getTracks().size() - 1 ? song.getTracks().get(i + 1) : null;
            if (track2 != null && track2.isAccompany()) {
                retval += this.getXmlForDoubleTrackIndex(i, partIndex);
            }
            else {
                retval += this.getXmlForSingleTrackIndex(i, partIndex);
            }
            // One increment per written part, matching the part-list numbering.
            partIndex++;
        }

        retval += "\n</score-partwise>";

        // Stored only at the end, so data keeps its previous value until the new document is
        // complete.
        data = retval;
	}

    /**
     * Returns the text from the last write() call, or null if write() has not run.
     */
    public String getData() {
        return data;
    }

	/**
	 * Nothing is opened by this writer, so there is nothing to release.
	 */
	@Override
	public void close() {

	}

}
