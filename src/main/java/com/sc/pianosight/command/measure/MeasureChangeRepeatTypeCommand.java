/*
 * Toggles either the repeat-begin or the repeat-end flag of the measure at one index in every
 * long-enough track, then refreshes the layout. Because the change is a flip, undo runs the same
 * toggle. Nothing is stored, so the result depends on the flags at the time of the call.
 */
package com.sc.pianosight.command.measure;

import com.sc.pianosight.command.Command;
import com.sc.pianosight.model.music.Measure;
import com.sc.pianosight.model.music.NoteTrack;
import com.sc.pianosight.model.music.Song;
import com.sc.pianosight.render.helper.SongRenderer;

public class MeasureChangeRepeatTypeCommand extends Command{
	Song song;
	int measureIndex;
	
	/**
	 * True flips repeat-begin; false flips repeat-end.
	 */
	boolean repeatBeginChanged;
	
	public MeasureChangeRepeatTypeCommand(SongRenderer _renderer, Song _song, int _measureIndex, boolean _repeatBeginChanged){
		super(_renderer);
		this.song = _song;
		this.measureIndex = _measureIndex;
		this.repeatBeginChanged = _repeatBeginChanged;
	}
	
	void changeRepeatType(){
		Measure measure = null;
		for(NoteTrack track : song.getTracks()){
			if(track.getMeasures().size() > this.measureIndex){
				measure = track.getMeasures().get(measureIndex);
				if(repeatBeginChanged){
					measure.setRepeatBegin(!measure.isRepeatBegin());
				}
				else{
					measure.setRepeatEnd(!measure.isRepeatEnd());
				}
			}
		}
		
		// Receives the last measure touched, or null if no track has the index.
		this.renderer.refreshlayoutWhenEditingMeasure(measure);
	}
	
	public void execute() {
		changeRepeatType();
	}

	//Make it as symmetric as possible
	public void undo() {
		// For example, a repeat-end of false becomes true on execute and false again here,
		// provided nothing else flipped it in between.
		changeRepeatType();
	}

	public void redo() {
		execute();
	}
}
