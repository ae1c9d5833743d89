/*
 * Changes the beaming time signature of the measure at one index in every track. It then carries
 * the change forward over the following measures that share that measure's time signature,
 * stopping at the first one that differs. Each measure's previous beaming is saved in an identity
 * map as it is changed, and undo restores from that map. No renderer is involved.
 */
package com.sc.pianosight.command.measure;

import com.sc.pianosight.command.Command;
import com.sc.pianosight.model.music.Measure;
import com.sc.pianosight.model.music.NoteTrack;
import com.sc.pianosight.model.music.Song;
import com.sc.pianosight.model.music.TimeSignature;

import java.util.IdentityHashMap;
import java.util.Map;

public class MeasureChangeBeamTimeSignatureCommand extends Command{
	Song song;
	int measureIndex;
	TimeSignature originalBeamingTimeSig;
	TimeSignature modifiedBeamingTimeSig;
	/**
	 * Keyed by object identity, so distinct measures that compare equal each keep their own saved
	 * beaming.
	 */
	Map<Measure, TimeSignature> originalBeamings = new IdentityHashMap<Measure, TimeSignature>();

	
	/**
	 * No renderer is passed, so renderer stays null.
	 */
	public MeasureChangeBeamTimeSignatureCommand(Song _song, int _measureIndex, TimeSignature _beamTimeSignature){
		this.song = _song;
		this.measureIndex = _measureIndex;
		
		for(NoteTrack track : _song.getTracks()){
			if(track.getMeasures().size() > measureIndex){
				this.originalBeamingTimeSig = track.getMeasures().get(measureIndex).getBeamingTimeSignature();
				break;
			}
		}
		
		this.modifiedBeamingTimeSig = _beamTimeSignature;		
	}
	
	private void setBeamTimeSignature(TimeSignature beamTimeSignature){
		for(NoteTrack track : song.getTracks()){
			
			if(track.getMeasures().size() > this.measureIndex){
				Measure measure = track.getMeasures().get(measureIndex);
				originalBeamings.put(measure, measure.getBeamingTimeSignature());
				measure.setBeamingTimeSignature(beamTimeSignature);
				
				//Having the same time signature as the given measure index, all the following measures with same
				//time signature will be effected as well.
				for(int i = measureIndex + 1; i < track.getMeasures().size(); i++){
					Measure nextMeasure = track.getMeasures().get(i);
					if(nextMeasure.getTimeSignature().equals(measure.getTimeSignature())){
						originalBeamings.put(nextMeasure, nextMeasure.getBeamingTimeSignature());
						nextMeasure.setBeamingTimeSignature(beamTimeSignature);
					}
					else{
						break;
					}
				}
			}
		}	
		
	}
	
	public void execute() {
		// Clearing first means undo restores only what the latest execute or redo changed, with
		// values freshly recorded on that run.
		originalBeamings.clear();
		setBeamTimeSignature(this.modifiedBeamingTimeSig);
	}

	public void undo() {
		for(Map.Entry<Measure, TimeSignature> entry : originalBeamings.entrySet()){
			entry.getKey().setBeamingTimeSignature(entry.getValue());
		}
	}

	public void redo() {
		execute();
	}
}
