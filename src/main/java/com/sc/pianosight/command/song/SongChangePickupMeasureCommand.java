/*
 * Changes the song's pickup time signature (null turns the pickup off) and rebuilds each track's
 * measures to fit. The constructor works out two pairs of values from the song's state when it is
 * built: the pair for execute and the pair for undo. setTimeSignature stores the pickup signature
 * and its flag. For each non-empty track it then copies every measure's properties, giving measure
 * 0 the new first-measure signature. It splits the note stops of voices 1 and 2 into measures
 * again, merges the two results and puts them back into the track.
 */
package com.sc.pianosight.command.song;

import com.sc.pianosight.model.music.Measure;
import com.sc.pianosight.model.music.MeasureProperties;
import com.sc.pianosight.model.music.NoteTrack;
import com.sc.pianosight.model.music.Song;
import com.sc.pianosight.model.music.TimeSignature;

import java.util.ArrayList;
import java.util.List;

public class SongChangePickupMeasureCommand extends SongCommand {

	/** Original pickup time signature */
	private TimeSignature originalTimeSig;
	
	/** Original time signature of the first measure */
	private TimeSignature originalFirstMeasureTimeSig;
	
	/** Pickup time signature to be set */
	private TimeSignature modifiedTimeSig;
	
	/** Time signature of the first measure to be set */
	private TimeSignature modifiedFirstMeasureTimeSig;
	

	public SongChangePickupMeasureCommand(Song _song, TimeSignature _timeSignature) {
		super(_song);
		originalTimeSig = song.getPickUpTimeSignature();
		
		
		
		// The undo value comes from measure 0 of the first track that has any measures; if no
		// track has one, it falls back to the pickup signature, which may be null.
		for (NoteTrack track : song.getTracks()) {
			if (track.getMeasures().size() > 0) {
				originalFirstMeasureTimeSig = track.getMeasures().get(0).getTimeSignature();
				break;
			}
		}
		if (originalFirstMeasureTimeSig == null) {
			originalFirstMeasureTimeSig = song.getPickUpTimeSignature();
		}
		
		modifiedTimeSig = _timeSignature;
		
		// Removing the pickup makes measure 0 take the signature of measure 1 of the first track
		// with at least two measures, else the song signature. For example, a 1/4 pickup followed
		// by 4/4 measures gives a 4/4 first measure.
		if (_timeSignature == null) {
			for (NoteTrack track : song.getTracks()) {
				if (track.getMeasures().size() > 1) {
					modifiedFirstMeasureTimeSig = track.getMeasures().get(1).getTimeSignature();
					break;
				}
			}
			if (modifiedFirstMeasureTimeSig == null) {
				modifiedFirstMeasureTimeSig = song.getTimeSignature();
			}
		}
		else {
			modifiedFirstMeasureTimeSig = _timeSignature;
		}
	}
	
	public void setTimeSignature(TimeSignature ts, TimeSignature tsFirstMeasure){
		// Change the pickup time signature of the song
		song.setPickUpTimeSignature(ts);	

		// Set usePickupMeasure flag
		song.setUsePickupMeasure(ts != null);
		
		// Update all tracks
		for(NoteTrack track : song.getTracks()){
			
			// Empty tracks are left untouched because there is nothing to split again.
			if (track.getMeasures().isEmpty()) {
				continue;
			}
			
			List<MeasureProperties> measuresProperties = new ArrayList<MeasureProperties>();
			for (int i = 0; i < track.getMeasures().size(); i++) {
				Measure measure = track.getMeasures().get(i);
			
				MeasureProperties properties = new MeasureProperties();
				// Only index 0 gets the new signature, and only when it is not null; every other
				// property is copied unchanged from the current measure.
				properties.setTimeSignature(i == 0 && tsFirstMeasure != null ? tsFirstMeasure : measure.getTimeSignature());
				properties.setBeamingTimeSignature(measure.getBeamingTimeSignature());
				properties.setTempo(measure.getTempo());
				properties.setTone(measure.getTone());
				properties.setClef(measure.getClef());
				properties.setMarker(measure.getMarker());
				properties.setRepeatBegin(measure.isRepeatBegin());
				properties.setRepeatEnd(measure.isRepeatEnd());
				properties.setEnding(measure.getEnding());
				properties.setBarLine(measure.getBarLine());
				properties.setRepeatDirection(measure.getRepeatDirection());
				measuresProperties.add(properties);
			}
			// Both voices are split from measure index 0 against the same property list, so their
			// measure boundaries line up index by index.
			List<Measure> firstVoiceMeasures = Measure.calculateMeasureFromNoteStops(track.getAllNoteStopsFromMeasureIndex(0, 1), measuresProperties);
			List<Measure> secondVoiceMeasures = Measure.calculateMeasureFromNoteStops(track.getAllNoteStopsFromMeasureIndex(0, 2), measuresProperties);
			List<Measure> measures = new ArrayList<Measure>();
			measures.addAll(firstVoiceMeasures);
			int maxMeasures = Math.max(firstVoiceMeasures.size(), secondVoiceMeasures.size());
			// firstVoiceMeasures are already in the result list, so adding voice-2 stops into them
			// updates the result. If voice 2 produces more measures than voice 1, say 5 against 3,
			// indexes 0–2 are merged and voice-2 measures 3 and 4 are appended as they are.
			for(int i = 0 ; i < maxMeasures ; i++){
				if(i < firstVoiceMeasures.size() && i < secondVoiceMeasures.size()){
					Measure firstVoiceMeasure = firstVoiceMeasures.get(i);
					Measure secondVoiceMeasure = secondVoiceMeasures.get(i);
					firstVoiceMeasure.getNoteStops2().addAll(secondVoiceMeasure.getNoteStops2());
				}
				else if(i < secondVoiceMeasures.size()){
					measures.add(secondVoiceMeasures.get(i));
				}
			}
			// The track's existing list is cleared and refilled, so anything holding that list
			// object sees the rebuilt measures.
			track.getMeasures().clear();
			track.getMeasures().addAll(measures);

		}
	}

	@Override
	public void execute() {
		setTimeSignature(modifiedTimeSig, modifiedFirstMeasureTimeSig);
	}

	@Override
	public void undo() {
		setTimeSignature(originalTimeSig, originalFirstMeasureTimeSig);
	}

	@Override
	public void redo() {
		// Perform same as execute
		execute();
	}

}
