/*
 * Changes the song's time signature and rebuilds, in every track, the run of measures that still
 * carry the song's current signature, and can put the old measures back. The constructor snapshots
 * each track's measure properties and both note-stop lists before any change. execute passes the
 * target signature, plus a default beaming signature derived from it, to setSongTimeSignature;
 * undo rebuilds every measure from the snapshot. setSongTimeSignature compares measure lengths in
 * 1920ths and splits measures when the target is shorter, relabels them when the lengths are
 * equal, and merges them when the target is a whole multiple longer, otherwise relabelling. A
 * pick-up first measure and every measure after the run are kept unchanged.
 */
package com.sc.pianosight.command.song;

import com.sc.pianosight.model.music.Measure;
import com.sc.pianosight.model.music.MeasureProperties;
import com.sc.pianosight.model.music.MusicTheoryHelper;
import com.sc.pianosight.model.music.NoteStop;
import com.sc.pianosight.model.music.NoteTrack;
import com.sc.pianosight.model.music.Song;
import com.sc.pianosight.model.music.TimeSignature;
import com.sc.pianosight.model.music.Timing;

import java.util.ArrayList;
import java.util.List;

public class SongChangeTimeSignatureCommand extends SongCommand {

    /**
     * Field initializers run after the super constructor has set song, so originalTimeSig holds
     * the song's signature from before any execute.
     */
    TimeSignature originalTimeSig = song.getTimeSignature(), modifiedTimeSig, originalBeamingTimeSig, modifiedBeamingTimeSig;
    /**
     * Snapshots indexed first by track and then by measure, in the order of song.getTracks() and
     * track.getMeasures() at construction time; undo depends on that order.
     */
    List<List<MeasureProperties>> listOriginalTrackMeasureProperties;
    /**
     * Hold the lists returned by getNoteStops and getNoteStops2 for each measure, kept parallel to
     * listOriginalTrackMeasureProperties.
     */
    List<List<List<NoteStop>>> listOriginalTrackNoteStops, listOriginalTrackNoteStops2;

    public SongChangeTimeSignatureCommand(Song _song, TimeSignature _timeSignature) {
        super(_song);
        modifiedTimeSig = _timeSignature;
        originalBeamingTimeSig = _song.getSongFormat().getBeamingTimeSignature();
        // The beaming signature for the new signature is computed once here, so every execute and
        // redo applies the same value.
        modifiedBeamingTimeSig = MusicTheoryHelper.calculateDefaultBeamTimeSignatureOfMeasureTimeSignature(modifiedTimeSig);
        listOriginalTrackMeasureProperties = new ArrayList<>();
        listOriginalTrackNoteStops = new ArrayList<>();
        listOriginalTrackNoteStops2 = new ArrayList<>();

        for(NoteTrack track : song.getTracks()) {
            List<MeasureProperties> trackMeasureProperties = new ArrayList<>();
            // Each track's three lists are added to the outer lists before they are filled,
            // keeping the track index equal across all three snapshots.
            List<List<NoteStop>> trackNoteStops = new ArrayList<>(), trackNoteStops2 = new ArrayList<>();
            listOriginalTrackMeasureProperties.add(trackMeasureProperties);
            listOriginalTrackNoteStops.add(trackNoteStops);
            listOriginalTrackNoteStops2.add(trackNoteStops2);
            for(Measure measure : track.getMeasures()) {
                trackMeasureProperties.add(new MeasureProperties(measure));
                trackNoteStops.add(measure.getNoteStops());
                trackNoteStops2.add(measure.getNoteStops2());
            }
        }
    }

    /**
     * Rebuilds measures from startToChange through endToChange on every track, then stores timeSig
     * and beamingTimeSig on the song, in that order.
     */
    public void setSongTimeSignature(TimeSignature timeSig, TimeSignature beamingTimeSig) {
        NoteTrack track, longestTrack = song.getLongestTrack();
        Measure srcMeasure, pickUpMeasure;
        MeasureProperties pickUpMeasureProperties;
        List<MeasureProperties> pickUpMeasurePropertiesList;
        List<Measure> newMeasures, curMeasures, tMeasures, resultMeasures, noteStopsReGeneratedMeasure, noteStops2ReGeneratedMeasure;
        List<List<List<Measure>>> newMeasures2 = new ArrayList<>();
        List<List<Measure>> newTrackMeasures, measuresOfTracks;
        int beamDivisor, lastIndex, addCount;
        short srcNumOf1920ths, tarNumOf1920ths;
        // Index 0 is skipped when a pick-up signature exists, because that measure is kept as is;
        // endToChange starts at the longest track's last index.
        int startToChange = song.getPickUpTimeSignature() != null ? 1 : 0, endToChange = longestTrack.getMeasures().size()-1;

        // determine end index of measures that have same time signature as song
        for (int i = startToChange; i < longestTrack.getMeasures().size(); i++)
            if (!longestTrack.getMeasures().get(i).getTimeSignature().equals(song.getTimeSignature())) {
                // Example: with a pick-up and a first differing signature at index 6, the run is 1
                // to 5; if index startToChange already differs, endToChange falls below
                // startToChange.
                endToChange = i - 1;
                break;
            }

        // When the run is empty, no measure is rebuilt, but the song's signatures are still
        // replaced below.
        if (endToChange >= startToChange) {
            srcNumOf1920ths = song.getTimeSignature().getNumOf1920ths();
            tarNumOf1920ths = timeSig.getNumOf1920ths();
            // Example: if the source measure is twice as long as the target, each source measure
            // is regenerated into two new measures.
            if (tarNumOf1920ths < srcNumOf1920ths) { // target measure is shorter: split each measure into new measures
                // A single properties entry carrying only the target signature is passed to
                // calculateMeasureFromNoteStops as the template for the measures it returns.
                pickUpMeasureProperties = new MeasureProperties();
                pickUpMeasureProperties.setTimeSignature(timeSig);
                pickUpMeasurePropertiesList = new ArrayList<>();
                pickUpMeasurePropertiesList.add(pickUpMeasureProperties);

                // change time signature and regenerate note stops of each measure for all tracks
                for(int i = startToChange; i <= endToChange; i++) {
                    // recalculate measures for each track and keep original measure info
                    newTrackMeasures = new ArrayList<>();
                    for (NoteTrack t : song.getTracks()) {
                        newMeasures = new ArrayList<>();
                        newTrackMeasures.add(newMeasures);
                        if (i < t.getMeasures().size()) {
                            srcMeasure = t.getMeasures().get(i);

                            // Each voice is regenerated separately, so the two voices can yield
                            // different numbers of measures.
                            noteStopsReGeneratedMeasure = Measure.calculateMeasureFromNoteStops(srcMeasure.getNoteStops(), pickUpMeasurePropertiesList);
                            noteStops2ReGeneratedMeasure = Measure.calculateMeasureFromNoteStops(srcMeasure.getNoteStops2(), pickUpMeasurePropertiesList);
                            // The count of new measures for this track is the larger of the two
                            // voice results; a voice with fewer pieces leaves the later measures
                            // empty in that voice.
                            beamDivisor = Math.max(noteStopsReGeneratedMeasure.size(), noteStops2ReGeneratedMeasure.size());

                            for(int j = 0; j < beamDivisor; j++) {
                                Measure measure = new Measure();
                                newMeasures.add(measure);

                                measure.setTimeSignature(timeSig);
                                measure.setBeamingTimeSignature(beamingTimeSig);
                                measure.setTempo(srcMeasure.getTempo());
                                measure.setClef(srcMeasure.getClef());
                                measure.setTone(srcMeasure.getTone());
                                // Repeats, bar line, ending and marker go only to the first piece,
                                // so they are not repeated across the split.
                                if (j == 0) {
                                    measure.setRepeatBegin(srcMeasure.isRepeatBegin());
                                    measure.setRepeatEnd(srcMeasure.isRepeatEnd());
                                    measure.setRepeatDirection(srcMeasure.getRepeatDirection());
                                    measure.setBarLine(srcMeasure.getBarLine());
                                    measure.setEnding(srcMeasure.getEnding());
                                    measure.setMarker(srcMeasure.getMarker());
                                }
                                if (j < noteStopsReGeneratedMeasure.size())
                                    measure.getNoteStops().addAll(noteStopsReGeneratedMeasure.get(j).getNoteStops());
                                if (j < noteStops2ReGeneratedMeasure.size())
                                    measure.getNoteStops2().addAll(noteStops2ReGeneratedMeasure.get(j).getNoteStops2());
                            }
                        }
                    }

                    // find the highest number of measures a source measure was split into
                    beamDivisor = 0;
                    // Finds the largest number of pieces any track produced for source measure i.
                    for (List<Measure> trackMeasures : newTrackMeasures)
                        beamDivisor = Math.max(beamDivisor, trackMeasures.size());

                    measuresOfTracks = new ArrayList<>();
                    // newMeasures2 is indexed by source measure, then by track.
                    newMeasures2.add(measuresOfTracks);

                    // pad tracks with empty measures if necessary
                    for (int trackCount = 0; trackCount < song.getTracks().size(); trackCount++) {
                        track = song.getTracks().get(trackCount);
                        newMeasures = newTrackMeasures.get(trackCount);
                        // Tracks that have a measure after i are padded to the same piece count,
                        // keeping later measure indexes aligned across tracks; a track whose last
                        // measure is i is not padded.
                        if (i + 1 < track.getMeasures().size()) {
                            addCount = beamDivisor - newMeasures.size();
                            for (int measureCount = 0; measureCount < addCount; measureCount++) {
                                Measure addedMeasure = new Measure();
                                addedMeasure.setTimeSignature(timeSig);
                                addedMeasure.setBeamingTimeSignature(beamingTimeSig);
                                newMeasures.add(addedMeasure);
                            }
                        }
                        measuresOfTracks.add(newMeasures);
                    }
                }

                // rebuild measure list of each track
                for (int trackCount = 0; trackCount < song.getTracks().size(); trackCount++) {
                    track = song.getTracks().get(trackCount);

                    // Tracks without measures are skipped, keeping their empty measure list.
                    if (track.getMeasures().size() == 0)
                        continue;

                    newMeasures = new ArrayList<>();
                    // Concatenates the pieces of each source measure in source order; source
                    // indexes beyond this track's length contribute empty lists.
                    for (List<List<Measure>> _newMeasures2 : newMeasures2)
                        newMeasures.addAll(_newMeasures2.get(trackCount));

                    // last index to change within this track
                    lastIndex = Math.min(endToChange, track.getMeasures().size()-1);
                    // The pick-up measure is carried over unchanged.
                    pickUpMeasure = startToChange == 0 || track.getMeasures().size() <= 0 ? null : track.getMeasures().get(0);
                    // Measures after the run keep their own signature and are appended after the
                    // rebuilt ones.
                    tMeasures = lastIndex + 1 < track.getMeasures().size() ? track.getMeasures().subList(lastIndex + 1, track.getMeasures().size()) : null;

                    resultMeasures = new ArrayList<>();
                    if (pickUpMeasure != null)
                        resultMeasures.add(pickUpMeasure);
                    resultMeasures.addAll(newMeasures);
                    if (tMeasures != null)
                        resultMeasures.addAll(tMeasures);
                    // Replaces the track's measure list with the newly built list.
                    track.setMeasures(resultMeasures);
                }
            } else if (srcNumOf1920ths == tarNumOf1920ths) { // change time signature but do not change its beat note
                for (NoteTrack t : song.getTracks()) {
                    // Tracks with nothing beyond the pick-up position are left untouched.
                    if (t.getMeasures().size() <= startToChange)
                        continue;
                    // last index to change within this track
                    lastIndex = Math.min(endToChange, t.getMeasures().size()-1);
                    pickUpMeasure = startToChange == 0 || t.getMeasures().size() <= 0 ? null : t.getMeasures().get(0);
                    tMeasures = lastIndex < t.getMeasures().size()-1 ? t.getMeasures().subList(lastIndex + 1, t.getMeasures().size()) : null;

                    newMeasures = new ArrayList<>();
                    for(int i = startToChange; i <= lastIndex; i++) {
                        srcMeasure = t.getMeasures().get(i);
                        Measure measure = new Measure();
                        newMeasures.add(measure);
                        // copyMeasureProperties brings over the source's properties, so the
                        // signatures are set after it to override the copied ones.
                        Measure.copyMeasureProperties(measure, srcMeasure);
                        measure.setTimeSignature(timeSig);
                        measure.setBeamingTimeSignature(beamingTimeSig);
                        // The new measure takes the source measure's note-stop lists through the
                        // setters instead of rebuilding them.
                        measure.setNoteStops(srcMeasure.getNoteStops());
                        measure.setNoteStops2(srcMeasure.getNoteStops2());
                    }

                    resultMeasures = new ArrayList<>();
                    if (pickUpMeasure != null)
                        resultMeasures.add(pickUpMeasure);
                    resultMeasures.addAll(newMeasures);
                    if (tMeasures != null)
                        resultMeasures.addAll(tMeasures);
                    t.setMeasures(resultMeasures);
                }
            } else { // target measure is longer: merge measures if its length is a multiple, otherwise keep them
                for (NoteTrack t : song.getTracks()) {
                    if (t.getMeasures().size() <= startToChange)
                        continue;
                    // last index to change within this track
                    lastIndex = Math.min(endToChange, t.getMeasures().size()-1);
                    pickUpMeasure = startToChange == 0 || t.getMeasures().size() <= 0 ? null : t.getMeasures().get(0);
                    // curMeasures is a view of the run's measures, read when grouping source
                    // measures into merged ones.
                    curMeasures = t.getMeasures().subList(startToChange, lastIndex + 1);
                    tMeasures = lastIndex < t.getMeasures().size() - 1 ? t.getMeasures().subList(lastIndex + 1, t.getMeasures().size()) : null;

                    newMeasures = new ArrayList<>();
                    // Example: a source length of 3 units and a target of 4 gives a remainder, so
                    // measures are only relabelled, like the equal-length case.
                    if (tarNumOf1920ths % srcNumOf1920ths != 0) {
                        for(int i = startToChange; i <= lastIndex; i++) {
                            srcMeasure = t.getMeasures().get(i);
                            Measure measure = new Measure();
                            newMeasures.add(measure);
                            Measure.copyMeasureProperties(measure, srcMeasure);
                            measure.setTimeSignature(timeSig);
                            measure.setBeamingTimeSignature(beamingTimeSig);
                            measure.setNoteStops(srcMeasure.getNoteStops());
                            measure.setNoteStops2(srcMeasure.getNoteStops2());
                        }
                    } else {
                        // Example: a target twice the source gives beamDivisor 2; five source
                        // measures give (5 + 1) / 2 = 3 new measures, and the last one holds a
                        // single source measure.
                        beamDivisor = tarNumOf1920ths / srcNumOf1920ths;
                        for(int i = 0; i < (curMeasures.size() + beamDivisor - 1) / beamDivisor; i ++) {
                            Measure measure = new Measure();
                            newMeasures.add(measure);
                            measure.setTimeSignature(timeSig);
                            measure.setBeamingTimeSignature(beamingTimeSig);

                            for (int j = 0; j < beamDivisor; j++) {
                                if (i*beamDivisor+j >= curMeasures.size())
                                    break;
                                srcMeasure = curMeasures.get(i*beamDivisor+j);
                                // A lone whole-measure rest is retimed to the source measure
                                // length so that the merged rests add up to real time; this edits
                                // the source measure's own note stops.
                                if (srcMeasure.isWholeMeasureRest()) {// change rest info in original measure if it is whole measure rest
                                    if (srcMeasure.getNoteStops().size() == 1 && srcMeasure.getNoteStops().get(0).isRestStop()) {
                                        srcMeasure.getNoteStops().get(0).setTiming(MusicTheoryHelper.getTimingFromBasicNoteLength(srcNumOf1920ths));
                                    }
                                    if (srcMeasure.getNoteStops2().size() == 1 && srcMeasure.getNoteStops2().get(0).isRestStop()) {
                                        srcMeasure.getNoteStops2().get(0).setTiming(MusicTheoryHelper.getTimingFromBasicNoteLength(srcNumOf1920ths));
                                    }
                                }
                                // copy the measure properties from the first merged measure (j == 0)
                                if (j == 0) {
                                    // Properties come from the first merged measure only, and the
                                    // signatures are applied again because the copy overwrites
                                    // them.
                                    Measure.copyMeasureProperties(measure, srcMeasure);
                                    measure.setTimeSignature(timeSig);
                                    measure.setBeamingTimeSignature(beamingTimeSig);
                                }
                                measure.getNoteStops().addAll(srcMeasure.getNoteStops());
                                measure.getNoteStops2().addAll(srcMeasure.getNoteStops2());
                            }

                            // check if it is whole measure rest for note stops
                            boolean noOtherRestExcpetWholeTime = true;
                            int wholeRestTime = 0;
                            for(NoteStop stop : measure.getNoteStops())
                                if (!stop.isRestStop()) {
                                    noOtherRestExcpetWholeTime = false;
                                    break;
                                } else
                                    wholeRestTime += stop.getNumOf1920ths();

                            // Example: two retimed rests, each one source length, sum to a target
                            // twice as long and become one rest timed WHOLE; a partial last group
                            // sums to less and keeps its rests.
                            if (noOtherRestExcpetWholeTime && wholeRestTime == tarNumOf1920ths) { // use whole measure rest
                                NoteStop note = measure.getNoteStops().get(0);
                                note.setTiming(Timing.WHOLE);
                                measure.getNoteStops().clear();
                                measure.getNoteStops().add(note);
                            }

                            // check if it is whole measure rest for note stops 2
                            noOtherRestExcpetWholeTime = true;
                            wholeRestTime = 0;
                            // Same check for the second voice.
                            for(NoteStop stop : measure.getNoteStops2())
                                if (!stop.isRestStop()) {
                                    noOtherRestExcpetWholeTime = false;
                                    break;
                                } else
                                    wholeRestTime += stop.getNumOf1920ths();

                            if (noOtherRestExcpetWholeTime && wholeRestTime == tarNumOf1920ths) { // use whole measure rest
                                NoteStop note = measure.getNoteStops2().get(0);
                                note.setTiming(Timing.WHOLE);
                                measure.getNoteStops2().clear();
                                measure.getNoteStops2().add(note);
                            }
                        }
                    }

                    resultMeasures = new ArrayList<>();
                    if (pickUpMeasure != null)
                        resultMeasures.add(pickUpMeasure);
                    resultMeasures.addAll(newMeasures);
                    if (tMeasures != null)
                        resultMeasures.addAll(tMeasures);
                    t.setMeasures(resultMeasures);
                }
            }
        }

        // Runs whether or not any measure was rebuilt.
        song.setTimeSignature(timeSig);
        song.getSongFormat().setBeamingTimeSignature(beamingTimeSig);
    }

    @Override
    public void execute() {
        setSongTimeSignature(modifiedTimeSig, modifiedBeamingTimeSig);
    }

    @Override
    public void undo() {
        // undo restores the song's signatures first, then rebuilds every measure of every track.
        song.setTimeSignature(originalTimeSig);
        song.getSongFormat().setBeamingTimeSignature(originalBeamingTimeSig);
        // Length of an original measure, used to recognise retimed whole-measure rests.
        short numOf1920ths = originalTimeSig.getNumOf1920ths();

        // Assumes the song has the same tracks in the same order as when the snapshot was taken.
        for(int trackCount = 0; trackCount < song.getTracks().size(); trackCount ++) {
            NoteTrack track = song.getTracks().get(trackCount);
            // The track's measure list is cleared and refilled in place instead of being replaced.
            track.getMeasures().clear();

            List<MeasureProperties> trackMeasureProperties = listOriginalTrackMeasureProperties.get(trackCount);
            List<List<NoteStop>> trackNoteStops  = listOriginalTrackNoteStops.get(trackCount), trackNoteStops2 = listOriginalTrackNoteStops2.get(trackCount);

            for(int measureCount = 0; measureCount < trackMeasureProperties.size(); measureCount++) {
                Measure measure = new Measure();
                measure.setMeasureProperties(trackMeasureProperties.get(measureCount));
                measure.getNoteStops().addAll(trackNoteStops.get(measureCount));
                measure.getNoteStops2().addAll(trackNoteStops2.get(measureCount));

                // restore whole measure rests
                if (measure.getNoteStops().size() == 1) {
                    NoteStop note = measure.getNoteStops().get(0);
                    if (note.isRestStop() && note.getTiming() != Timing.WHOLE && note.getNumOf1920ths() == numOf1920ths)
                        note.setTiming(Timing.WHOLE);
                }
                if (measure.getNoteStops2().size() == 1) {
                    NoteStop note = measure.getNoteStops2().get(0);
                    if (note.isRestStop() && note.getTiming() != Timing.WHOLE && note.getNumOf1920ths() == numOf1920ths)
                        note.setTiming(Timing.WHOLE);
                }

                track.getMeasures().add(measure);
            }
        }
    }

    @Override
    public void redo() {
        // Redo runs setSongTimeSignature again on the song's current measures.
        execute();
    }
}
