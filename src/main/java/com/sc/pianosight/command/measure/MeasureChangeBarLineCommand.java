/*
 * Sets the bar line of the measure at one index in every track that has that many measures, then
 * asks the renderer to refresh the layout. The value to restore is taken from the first track long
 * enough, and undo writes that single value back to every such track.
 */
package com.sc.pianosight.command.measure;

import com.sc.pianosight.command.Command;
import com.sc.pianosight.model.music.BarLine;
import com.sc.pianosight.model.music.Measure;
import com.sc.pianosight.model.music.NoteTrack;
import com.sc.pianosight.model.music.Song;
import com.sc.pianosight.render.helper.SongRenderer;

public class MeasureChangeBarLineCommand extends Command{
	Song song;
	int measureIndex;
	BarLine modifiedBarLine;
	BarLine originalBarLine;
	
	public MeasureChangeBarLineCommand(SongRenderer _renderer, Song _song, int _measureIndex, BarLine _barLine){
		super(_renderer);
		this.song = _song;
		this.measureIndex = _measureIndex;
		this.modifiedBarLine = _barLine;
		
		// Only the first qualifying track's bar line is kept, so tracks that held a different one
		// receive this value on undo.
		for(NoteTrack track : _song.getTracks()){
			if(track.getMeasures().size() > measureIndex){
				this.originalBarLine = (track.getMeasures().get(measureIndex).getBarLine());
				break;
			}
		}
	}
	
	private void setBarLine(BarLine barLine){
		Measure measure = null;
		for(NoteTrack track : song.getTracks()){
			if(track.getMeasures().size() > this.measureIndex){
				measure = track.getMeasures().get(measureIndex);
				measure.setBarLine(barLine);
			}
		}	
		
		// Refreshes using the measure from the last track that had the index, or null if no track
		// did.
		this.renderer.refreshlayoutWhenEditingMeasure(measure);
	}
	
	public void execute() {
		setBarLine(this.modifiedBarLine);
	}

	public void undo() {
		setBarLine(this.originalBarLine);
	}

	public void redo() {
		execute();
	}
}
