package com.sc.pianosight.command.measure;

import com.sc.pianosight.command.Command;
import com.sc.pianosight.model.music.Measure;
import com.sc.pianosight.model.music.MeasureProperties;
import com.sc.pianosight.model.music.MusicTheoryHelper;
import com.sc.pianosight.model.music.NoteStop;
import com.sc.pianosight.model.music.NoteTrack;
import com.sc.pianosight.model.music.Song;
import com.sc.pianosight.model.music.TimeSignature;

import java.util.ArrayList;
import java.util.List;

/**
 * Changes the time signature of the measure at one index in every track. Index 0 and 1 also update
 * the song's time, pickup and beaming signatures. When a line's notes no longer fit the shorter
 * signature, the measure is split into several. All undo state is captured in the constructor, so
 * it reflects the song as it was when the command was built.
 */
public class MeasureChangeTimeSignatureCommand extends Command
{
    Song song;
    int measureIndex;
    TimeSignature originalTimeSig, originalBeamingTimeSig, originalSongTimeSig;
    TimeSignature originalSongPickupTimeSig, originalSongBeamTimeSignature;
    TimeSignature modifiedTimeSig, modifiedBeamingTimeSig;

    List<MeasureProperties> listOriginalMeasureProperties;
    /**
     * Like listOriginalMeasureProperties, both lists hold one entry per track in song.getTracks()
     * order, with null for tracks too short to have a measure at measureIndex; undo looks them up
     * by track position.
     */
    List<List<NoteStop>> listOriginalNoteStops, listOriginalNoteStops2;

    // number of resulting measures so that we will have enough space to
    // keep track of undo data. this is the number of measures that will
    // basically be removed in order to accommodate the requested change.
    int numOfNewMeasures;

    // if modifying the time signature of a measure calls for the measure to be "split",
    // num of new measures is > 1, but if not, it's exactly 1
    public MeasureChangeTimeSignatureCommand(Song _song, int _measureIndex, TimeSignature _timeSignature)
    {
        song = _song;
        measureIndex = _measureIndex;

        // find the first track with a measure at the given index and set original
        // variables based on it
        for (NoteTrack track : song.getTracks())
        {
            if (track.getMeasures().size() > measureIndex)
            {
                Measure firstMeasure = track.getMeasures().get(measureIndex);
                // Only the first track long enough is read; these values drive the split test and
                // the padding measures in execute.
                originalTimeSig = firstMeasure.getTimeSignature();
                originalBeamingTimeSig = firstMeasure.getBeamingTimeSignature();
                break;
            }
        }

        // Song-wide values are saved unconditionally because execute may change them for index 0
        // or 1.
        originalSongTimeSig = song.getTimeSignature();
        originalSongPickupTimeSig = song.getPickUpTimeSignature();
        originalSongBeamTimeSignature = song.getSongFormat().getBeamingTimeSignature();

        modifiedTimeSig = _timeSignature;
        // Beaming is recalculated from the new signature rather than carried over from the
        // original measure.
        modifiedBeamingTimeSig = MusicTheoryHelper.calculateDefaultBeamTimeSignatureOfMeasureTimeSignature(modifiedTimeSig);

        // get properties and notes of all measures at the given index
        listOriginalMeasureProperties = new ArrayList<MeasureProperties>();
        listOriginalNoteStops = new ArrayList<List<NoteStop>>();
        listOriginalNoteStops2 = new ArrayList<List<NoteStop>>();

        for (NoteTrack track : song.getTracks())
        {
            if (track.getMeasures().size() > measureIndex)
            {
                Measure measure = track.getMeasures().get(measureIndex);
                MeasureProperties measureProperties = new MeasureProperties(measure);
                listOriginalMeasureProperties.add(measureProperties);

                List<NoteStop> notes1 = new ArrayList<NoteStop>();
                // Copied into a new list so the snapshot keeps its contents when the measure's own
                // lists change later; the NoteStop objects themselves are shared, not copied.
                notes1.addAll(measure.getNoteStops());
                listOriginalNoteStops.add(notes1);

                List<NoteStop> notes2 = new ArrayList<NoteStop>();
                notes2.addAll(measure.getNoteStops2());
                listOriginalNoteStops2.add(notes2);
            }
            else
            {
                listOriginalMeasureProperties.add(null);
                listOriginalNoteStops.add(null);
                listOriginalNoteStops2.add(null);
            }
        }
    }

    @Override
    public void execute()
    {
        // All measure-count checks for the pickup and the next-measure defaults below use this one
        // track.
        NoteTrack track = song.getLongestTrack();

        // changing the first measure: it becomes a pickup measure unless its new
        // time signature matches the one of the following measure
        if (measureIndex == 0)
        {
            if (track.getMeasures().size() == 1)
            {
                // the only measure in the track is being modified; it defines the song's time signature and there's no pickup
                song.setTimeSignature(modifiedTimeSig);
                song.getSongFormat().setBeamingTimeSignature(modifiedBeamingTimeSig);

                song.setPickUpTimeSignature(null);
            }
            else if (track.getMeasures().get(1).getTimeSignature().equals(modifiedTimeSig))
            {
                // if the new time signature matches the second measure's time signature, there's no pickup
                song.setPickUpTimeSignature(null);
            }
            else
            {
                song.setPickUpTimeSignature(modifiedTimeSig);
            }
        }

        // changing the second measure resets the time signature of the song
        // and the beaming time signature
        if (measureIndex == 1)
        {
            song.setTimeSignature(modifiedTimeSig);
            song.getSongFormat().setBeamingTimeSignature(modifiedBeamingTimeSig);

            // the first measure is a pickup only if its time signature differs
            Measure measure1 = track.getMeasures().get(0);
            if (measure1.getTimeSignature().equals(modifiedTimeSig))
            {
                song.setPickUpTimeSignature(null);
            }
            else
            {
                song.setPickUpTimeSignature(measure1.getTimeSignature());
            }
        }

        // a split is only needed if the modified time signature is shorter than the original
        // and the notes of a line with more than one note stop no longer fit into it
        short origResolution = originalTimeSig.getNumOf1920ths();
        short newResolution = modifiedTimeSig.getNumOf1920ths();

        boolean goingToPerformSplit = false;
        if (newResolution < origResolution)
        {
            for (NoteTrack t : song.getTracks())
            {
                if (t.getMeasures().size() > measureIndex)
                {
                    Measure m = t.getMeasures().get(measureIndex);

                    if (m.getNoteStops().size() > 1)
                    {
                        int total = 0;
                        for (NoteStop stop : m.getNoteStops())
                        {
                            total += stop.getNumOf1920ths();
                        }

                        if (total > newResolution)
                        {
                            goingToPerformSplit = true;
                            // Exits the track loop: one overflowing line in any track is enough to
                            // split the measure in every track.
                            break;
                        }
                    }

                    if (m.getNoteStops2().size() > 1)
                    {
                        int total = 0;
                        for (NoteStop stop : m.getNoteStops2())
                        {
                            total += stop.getNumOf1920ths();
                        }

                        if (total > newResolution)
                        {
                            goingToPerformSplit = true;
                            break;
                        }
                    }
                }
            }
        }

        if (goingToPerformSplit)
        {
            TimeSignature defNewTimeSig, defNewBeamingTimeSig;

            // if there is a next measure track in the song, use its time
            // signature and beam time signature for any generated measures;
            // otherwise, use the song's main time signature and beam time signature
            if (measureIndex < track.getMeasures().size()-1)
            {
                Measure nextMeasure = track.getMeasures().get(measureIndex+1);
                defNewTimeSig = nextMeasure.getTimeSignature();
                defNewBeamingTimeSig = nextMeasure.getBeamingTimeSignature();
            }
            else
            {
                defNewTimeSig = song.getTimeSignature();
                defNewBeamingTimeSig = song.getSongFormat().getBeamingTimeSignature();
            }

            // compile a list of new measures with properly processed notes that we'll attach to the
            // corresponding time track / split at the given measure index
            List<List<Measure>> listTrackMeasures = new ArrayList<List<Measure>>();
            int maxNumMeasures = 0;

            for (NoteTrack t : song.getTracks())
            {
                // create an empty list to hold all of the new measures for this index (could be
                // more than one measure since the notes of the original measure may have to be
                // spread over several measures)
                List<Measure> listNewMeasures = new ArrayList<Measure>();
                // The list is added even for tracks without a measure at the index, so
                // listTrackMeasures.get(a) matches track a below.
                listTrackMeasures.add(listNewMeasures);

                if (t.getMeasures().size() > measureIndex)
                {
                    // the track contains a measure at the measure index being split;
                    // split up that measure into smaller measures and add the
                    // broken up version to the track measures list
                    Measure m = t.getMeasures().get(measureIndex);

                    // create two measure properties objects to convert to - one to include
                    // the requested change and one to include the measure change properties
                    // of the next measure
                    List<MeasureProperties> listMeasureProps = new ArrayList<MeasureProperties>();

                    MeasureProperties firstMeasureProps = new MeasureProperties();
                    firstMeasureProps.setTimeSignature(modifiedTimeSig);
                    listMeasureProps.add(firstMeasureProps);

                    MeasureProperties secondMeasureProps = new MeasureProperties();
                    secondMeasureProps.setTimeSignature(defNewTimeSig);
                    listMeasureProps.add(secondMeasureProps);

                    List<Measure> upperLineMeasures = Measure.calculateMeasureFromNoteStops(m.getNoteStops(), listMeasureProps);
                    List<Measure> lowerLineMeasures = Measure.calculateMeasureFromNoteStops(m.getNoteStops2(), listMeasureProps);
                    // The two lines can split into different counts; taking the larger count gives
                    // every piece a measure, and the shorter line leaves its later measures empty
                    // on that line.
                    int num = Math.max(upperLineMeasures.size(), lowerLineMeasures.size());

                    for (int a = 0; a < num; a++)
                    {
                        Measure newMeasure = new Measure();
                        listNewMeasures.add(newMeasure);

                        if (a == 0)
                        {
                            // set the measure properties of the new measure to be
                            // the same as off of the original measure, but set the time signature
                            Measure.copyMeasureProperties(newMeasure, m);
                            newMeasure.setTimeSignature(modifiedTimeSig);
                            newMeasure.setBeamingTimeSignature(modifiedBeamingTimeSig);
                        }
                        else
                        {
                            // for all other derived measures, set its time signature to be the
                            // default new time signature (based on the following measure)
                            newMeasure.setTimeSignature(defNewTimeSig);
                            newMeasure.setBeamingTimeSignature(defNewBeamingTimeSig);
                            // Overflow measures keep only tempo, clef and tone from the original;
                            // their other properties stay as a new Measure sets them.
                            newMeasure.setTempo(m.getTempo());
                            newMeasure.setClef(m.getClef());
                            newMeasure.setTone(m.getTone());
                        }

                        // copy all note stops of the two lines derived from the original measure
                        // into their own derived measures
                        if (a < upperLineMeasures.size())
                        {
                            Measure upperM = upperLineMeasures.get(a);
                            newMeasure.getNoteStops().addAll(upperM.getNoteStops());
                        }

                        if (a < lowerLineMeasures.size())
                        {
                            Measure lowerM = lowerLineMeasures.get(a);
                            newMeasure.getNoteStops2().addAll(lowerM.getNoteStops2());
                        }
                    }
                }

                maxNumMeasures = Math.max(maxNumMeasures, listNewMeasures.size());
            }

            // set how many new measures we have for undo data collection
            numOfNewMeasures = maxNumMeasures;

            // now for each time track, process the measures at the given index:
            //  if there is no measure at the given index for a certain track, we don't do anything
            //  if there is a measure at that index, we first extract it out of the track.
            //   then we join it to any new measures we have and insert that into the track measures list.
            for (int a = 0; a < song.getTracks().size(); a++)
            {
                track = song.getTracks().get(a);
                if (track.getMeasures().size() > measureIndex)
                {
                    List<Measure> prevMeasures = null;
                    if (measureIndex > 0)
                    {
                        // These are views of the live list; their elements are copied into
                        // derivedMeasures before setMeasures replaces the list.
                        prevMeasures = track.getMeasures().subList(0, measureIndex);
                    }

                    List<Measure> nextMeasures = null;
                    if (measureIndex+1 < track.getMeasures().size())
                    {
                        nextMeasures = track.getMeasures().subList(measureIndex+1, track.getMeasures().size());
                    }

                    List<Measure> derivedMeasures = new ArrayList<Measure>();

                    if (prevMeasures != null)
                    {
                        derivedMeasures.addAll(prevMeasures);
                    }

                    // make sure to fill out the track measures list with exactly maxNumMeasures measures
                    // so that we have enough space to keep track of undo data; the padding measures
                    // take tempo, clef and tone of the original measure
                    List<Measure> trackDerivedMeasures = listTrackMeasures.get(a);
                    if (trackDerivedMeasures.size() < maxNumMeasures)
                    {
                        Measure trackM = track.getMeasures().get(measureIndex);
                        int numMeas = maxNumMeasures - trackDerivedMeasures.size();

                        for (int i = 0; i < numMeas; i++)
                        {
                            Measure newMeasure = new Measure();
                            trackDerivedMeasures.add(newMeasure);

                            if (trackDerivedMeasures.size() == 1)
                            {
                                // for the measure at the changed index, use the requested time signatures
                                newMeasure.setTimeSignature(modifiedTimeSig);
                                newMeasure.setBeamingTimeSignature(modifiedBeamingTimeSig);
                            }
                            else
                            {
                                // for all other measures, set their time signature to be the
                                // default measure time signature forming off of the following measure
                                newMeasure.setTimeSignature(defNewTimeSig);
                                newMeasure.setBeamingTimeSignature(defNewBeamingTimeSig);
                            }

                            newMeasure.setTempo(trackM.getTempo());
                            newMeasure.setClef(trackM.getClef());
                            newMeasure.setTone(trackM.getTone());
                        }
                    }

                    derivedMeasures.addAll(trackDerivedMeasures);

                    if (nextMeasures != null)
                    {
                        derivedMeasures.addAll(nextMeasures);
                    }

                    // replace the original measure track with the combined list of new measures
                    track.setMeasures(derivedMeasures);
                }
            }
        }
        else
        {
            // Without a split each track swaps its measure one for one, so undo removes exactly
            // one measure per track.
            numOfNewMeasures = 1;

            // find all measures at the given index we are trying to reposition
            // and replace them with an updated measure; move all of the
            // original notes into the new measure
            for (NoteTrack t : song.getTracks())
            {
                if (t.getMeasures().size() > measureIndex)
                {
                    // the track contains a measure at the measure index being repositioned
                    Measure origMeasure = t.getMeasures().get(measureIndex);

                    // create a new measure and move all of the original notes
                    // from the original measure into the new measure
                    Measure newMeasure = new Measure(origMeasure);
                    newMeasure.setTimeSignature(modifiedTimeSig);
                    newMeasure.setBeamingTimeSignature(modifiedBeamingTimeSig);

                    // replace the copied note stops with the original measure's note stops
                    newMeasure.getNoteStops().clear();
                    newMeasure.getNoteStops().addAll(origMeasure.getNoteStops());

                    newMeasure.getNoteStops2().clear();
                    newMeasure.getNoteStops2().addAll(origMeasure.getNoteStops2());

                    // remove the original measure and add the new measure
                    t.getMeasures().remove(origMeasure);
                    // Inserting at measureIndex puts the replacement back in the original
                    // position.
                    t.getMeasures().add(measureIndex, newMeasure);
                }
            }
        }
    }

    // for each track, remove any old measures we created as a result of a successful split
    // operation and restore the original measure with original properties and notes
    @Override
    public void undo()
    {
        // Restored unconditionally; only index 0 or 1 changes these in execute, so elsewhere this
        // rewrites the same values.
        song.setTimeSignature(originalSongTimeSig);
        song.setPickUpTimeSignature(originalSongPickupTimeSig);
        song.getSongFormat().setBeamingTimeSignature(originalSongBeamTimeSignature);

        for (int a = 0; a < song.getTracks().size(); a++)
        {
            NoteTrack track = song.getTracks().get(a);
            if (track.getMeasures().size() > measureIndex)
            {
                // remove the new measures representing the successful split and restore
                // the original measure's properties and notes
                List<Measure> newMeasureList = track.getMeasures().subList(measureIndex, measureIndex + numOfNewMeasures);
                track.getMeasures().removeAll(newMeasureList);

                // The restored measure is rebuilt from the constructor snapshot, not from the
                // object execute removed.
                Measure trackMeasure = new Measure();
                // Entries are looked up by track position a, matching the order used in the
                // constructor.
                trackMeasure.setMeasureProperties(listOriginalMeasureProperties.get(a));
                trackMeasure.getNoteStops().addAll(listOriginalNoteStops.get(a));
                trackMeasure.getNoteStops2().addAll(listOriginalNoteStops2.get(a));
                track.getMeasures().add(measureIndex, trackMeasure);
            }
        }
    }

    @Override
    public void redo()
    {
        // Re-running execute recomputes the split from the current song, while undo still uses the
        // snapshot taken in the constructor.
        execute();
    }
}
