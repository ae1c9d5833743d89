/*
 * Sets the repeat direction of the measure at one index in every track that has that many
 * measures, then refreshes the layout. The value to restore comes from the first long-enough track
 * at construction, and undo writes it to every such track.
 */
package com.sc.pianosight.command.measure;

import com.sc.pianosight.command.Command;
import com.sc.pianosight.model.music.Measure;
import com.sc.pianosight.model.music.NoteTrack;
import com.sc.pianosight.model.music.RepeatDirection;
import com.sc.pianosight.model.music.Song;
import com.sc.pianosight.render.helper.SongRenderer;

public class MeasureChangeRepeatDirectionCommand extends Command{
	Song song;
	int measureIndex;
	RepeatDirection modifiedDirection;
	RepeatDirection originalDirection;
	
	public MeasureChangeRepeatDirectionCommand(SongRenderer _renderer, Song _song, int _measureIndex, RepeatDirection _repeatDirection){
		super(_renderer);
		this.song = _song;
		this.measureIndex = _measureIndex;
		this.modifiedDirection = _repeatDirection;
		
		// Only the first qualifying track is read, so tracks that held a different direction
		// receive this one on undo.
		for(NoteTrack track : _song.getTracks()){
			if(track.getMeasures().size() > measureIndex){
				this.originalDirection = track.getMeasures().get(measureIndex).getRepeatDirection();
				break;
			}
		}
		
		this.modifiedDirection = _repeatDirection;
	}
	
	/**
	 * Package-private. It writes to every long-enough track and refreshes with the last measure it
	 * reached, or with null if no track had the index.
	 */
	void setRepeatDirection(RepeatDirection direction){
		Measure measure = null;
		for(NoteTrack track : song.getTracks()){
			if(track.getMeasures().size() > this.measureIndex){
				measure = track.getMeasures().get(measureIndex);
				measure.setRepeatDirection(direction);
			}
		}	
		
		this.renderer.refreshlayoutWhenEditingMeasure(measure);
	}
	
	public void execute() {
		setRepeatDirection(this.modifiedDirection);
	}

	public void undo() {
		setRepeatDirection(this.originalDirection);
	}

	public void redo() {
		execute();		
	}
}
