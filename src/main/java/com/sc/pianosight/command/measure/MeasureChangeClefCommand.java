/*
 * Sets the clef of one measure addressed by track and measure index, then refreshes the renderer's
 * layout for that measure. Undo puts back the clef read at construction. The measure is looked up
 * again on every call, and when either index is out of range nothing is changed or refreshed.
 */
package com.sc.pianosight.command.measure;

import com.sc.pianosight.command.Command;
import com.sc.pianosight.model.music.Clef;
import com.sc.pianosight.model.music.Measure;
import com.sc.pianosight.model.music.NoteTrack;
import com.sc.pianosight.model.music.Song;
import com.sc.pianosight.render.helper.SongRenderer;

public class MeasureChangeClefCommand extends Command{
	Song song;
	int trackIndex;
	int measureIndex;
	Clef modifiedClef;
	Clef originalClef;
	
	public MeasureChangeClefCommand(SongRenderer _renderer, Song _song, int _trackIndex, int _measureIndex, Clef _clef){
		super(_renderer);
		this.song = _song;
		this.trackIndex = _trackIndex;
		this.measureIndex = _measureIndex;
		this.modifiedClef = _clef;	
		
		Measure measure = getMeasure();
		// A measure outside the song leaves originalClef null.
		if(measure != null){
			this.originalClef = measure.getClef();
		}
	}
	
	
	
	/**
	 * Returns null when either index is at or beyond the size of its list. Negative indices aren't
	 * caught here, so get throws on them.
	 */
	private Measure getMeasure(){
		if(trackIndex < song.getTracks().size()){
			NoteTrack track = song.getTracks().get(trackIndex);
			if(measureIndex < track.getMeasures().size()){
				return track.getMeasures().get(measureIndex);
			}
		}
		return null;
	}
	
	public void execute() {
		Measure measure = getMeasure();
		if(measure != null){
			measure.setClef(modifiedClef);
			this.renderer.refreshlayoutWhenEditingMeasure(measure);
		}
	}

	public void undo() {
		Measure measure = getMeasure();
		if(measure != null){
			measure.setClef(originalClef);
			this.renderer.refreshlayoutWhenEditingMeasure(measure);
		}
	}

	public void redo() {
		execute();
	}
}
