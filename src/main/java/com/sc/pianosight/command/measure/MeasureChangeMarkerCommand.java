/*
 * Changes the marker text of one measure addressed by track and measure index, then refreshes the
 * layout for that measure. Undo restores the marker read at construction.
 */
package com.sc.pianosight.command.measure;

import com.sc.pianosight.command.Command;
import com.sc.pianosight.model.music.Measure;
import com.sc.pianosight.model.music.NoteTrack;
import com.sc.pianosight.model.music.Song;
import com.sc.pianosight.render.helper.SongRenderer;

public class MeasureChangeMarkerCommand extends Command {
	Song song;
	int trackIndex;
	int measureIndex;
	String originalMarker;
	String modifiedMarker;

	public MeasureChangeMarkerCommand(SongRenderer _renderer, Song _song,
			int _trackIndex, int _measureIndex,  String _modifiedMarker) {
		super(_renderer);

		this.song = _song;
		this.trackIndex = _trackIndex;
		this.measureIndex = _measureIndex;
		// Reads the marker immediately, so the indices must name an existing measure; otherwise
		// getMeasure returns null and this call throws.
		originalMarker = getMeasure().getMarker();
		this.modifiedMarker = _modifiedMarker;
	}

	 /**
	  * Package-private. It looks the measure up afresh on each call, so it acts on whatever
	  * measure occupies those indices at that time.
	  */
	 Measure getMeasure() {
		if(trackIndex < song.getTracks().size()){
			NoteTrack track = song.getTracks().get(trackIndex);
			if (measureIndex < track.getMeasures().size()) {
				return track.getMeasures().get(measureIndex);
			}
		}		
		return null;
	}

	public void execute() {
		Measure measure = getMeasure();
		measure.setMarker(this.modifiedMarker);
		this.renderer.refreshlayoutWhenEditingMeasure(measure);
	}

	public void undo() {
		Measure measure = getMeasure();
		measure.setMarker(this.originalMarker);
		this.renderer.refreshlayoutWhenEditingMeasure(measure);
	}

	public void redo() {
		execute();
	}
}
