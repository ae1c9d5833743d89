/*
 * Sets one tempo over a run of measures starting at a given index, across all tracks. When the run
 * starts at the first measure, it also updates the song tempo and a text label. The constructor
 * reads the original tempo from the first long-enough track and finds where the run ends, and undo
 * writes the original tempo over that same range.
 */
package com.sc.pianosight.command.measure;

import android.widget.TextView;

import com.sc.pianosight.command.song.SongCommand;
import com.sc.pianosight.model.music.Measure;
import com.sc.pianosight.model.music.NoteTrack;
import com.sc.pianosight.model.music.Song;

public class MeasureChangeTempoCommand extends SongCommand {
	short originalTempo;
	short modifiedTempo;
	int fromMeasureIndex;
	int endMeasureIndex;
	int numberOfMeasuresToChange;
	/**
	 * Must be non-null when fromMeasureIndex is 0, because setTempo writes to it in that case.
	 */
	TextView label;

	public MeasureChangeTempoCommand(Song _song, TextView _label,
			short _tempo, int _fromMeasureIndex) {
		super(_song);

		this.label = _label;
		this.modifiedTempo = _tempo;
		this.fromMeasureIndex = _fromMeasureIndex;

		// Starting from the first index means the run always covers at least that measure.
		this.endMeasureIndex = fromMeasureIndex;

		for (NoteTrack track : this.song.getTracks()) {
			if (track.getMeasures().size() > fromMeasureIndex) {
				this.originalTempo = track.getMeasures().get(fromMeasureIndex)
						.getTempo();
				break;
			}
		}

		for (NoteTrack track : this.song.getTracks()) {
			boolean tempoChanged = false;
			// Find the last following measure that still has the original tempo
			for (int i = fromMeasureIndex + 1; i < track.getMeasures().size(); i++) {
				if(track.getMeasures().get(i).getTempo() != this.originalTempo){
					// Steps back to the last measure that still matches. For example, starting at
					// 2 with tempo 90 at indices 2 to 5 and 120 at index 6, index 6 differs, i
					// becomes 5 and endMeasureIndex becomes 5. The largest end over all tracks is
					// kept.
					i--;
					this.endMeasureIndex = Math.max(i, this.endMeasureIndex);
					tempoChanged = true;
					break;
				}
			}
			
			if(!tempoChanged){
				// A track with no differing measure extends the run to its own last measure.
				this.endMeasureIndex = Math.max(track.getMeasures().size() - 1, 
						this.endMeasureIndex);
			}
		}
	}

	void setTempo(short tempo) {
		for (NoteTrack track : this.song.getTracks()) {
			// Clipped per track, so shorter tracks stop at their own last measure; for example, an
			// end of 9 on a 6-measure track stops at index 5.
			int lastMeasureIndexToChange = Math.min(this.endMeasureIndex,
					track.getMeasures().size() - 1);
			for (int i = this.fromMeasureIndex; i <= lastMeasureIndexToChange; i++) {
				Measure measure = track.getMeasures().get(i);
				measure.setTempo(tempo);
			}
		}
		
		// Only a run that starts at measure 0 also sets the song-level tempo and the label text.
		if(this.fromMeasureIndex == 0){
			this.song.setTempo(tempo);
			this.label.setText("= " + tempo);
		}
	}

	public void execute() {
		setTempo(this.modifiedTempo);
	}

	public void undo() {
		setTempo(this.originalTempo);
	}

	public void redo() {
		execute();
	}
}
