/*
 * Sets the ending of the measure at one index in each track long enough to have it, then refreshes
 * the layout for that measure. The value to restore is read from the first such track at
 * construction, and undo writes it back to all of them.
 */
package com.sc.pianosight.command.measure;

import com.sc.pianosight.command.Command;
import com.sc.pianosight.model.music.Ending;
import com.sc.pianosight.model.music.Measure;
import com.sc.pianosight.model.music.NoteTrack;
import com.sc.pianosight.model.music.Song;
import com.sc.pianosight.render.helper.SongRenderer;

public class MeasureChangeEndingTypeCommand extends Command{
	Song song;
	int measureIndex;
	Ending modifiedEnding;
	Ending originalEnding;
	
	public MeasureChangeEndingTypeCommand(SongRenderer _renderer, Song _song, int _measureIndex, Ending _ending){
		super(_renderer);
		this.song = _song;
		this.measureIndex = _measureIndex;
		this.modifiedEnding = _ending;
		
		for(NoteTrack track : _song.getTracks()){
			if(track.getMeasures().size() > measureIndex){
				// For example, with tracks of 8 and 4 measures and index 5, only the first track
				// is read here and only it is written later.
				this.originalEnding = track.getMeasures().get(measureIndex).getEnding();
				break;
			}
		}
		
	}
	
	private void setEnding(Ending ending){
		Measure measure = null;
		for(NoteTrack track : song.getTracks()){
			if(track.getMeasures().size() > this.measureIndex){
				measure = track.getMeasures().get(measureIndex);
				measure.setEnding(ending);
			}
		}	
		
		// Passes the measure from the last track that had the index, or null if no track did.
		this.renderer.refreshlayoutWhenEditingMeasure(measure);
	}
	
	public void execute() {
		setEnding(this.modifiedEnding);
	}

	public void undo() {
		setEnding(this.originalEnding);
	}

	public void redo() {
		execute();
	}
}
