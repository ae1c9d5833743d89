/*
 * Toggles a track's two-layer mode as an undoable command. When the toggle switches the mode off,
 * execute removes the trailing measures that have no first-layer note stops. It then saves each
 * remaining measure's second-layer stops and clears them. Undo flips the mode back, and if that
 * turns it on, restores the saved stops by index and appends the removed measures.
 */
package com.sc.pianosight.command.track;

import com.sc.pianosight.command.Command;
import com.sc.pianosight.model.music.Measure;
import com.sc.pianosight.model.music.NoteStop;
import com.sc.pianosight.model.music.NoteTrack;

import java.util.ArrayList;
import java.util.List;

public class TrackChangeTwoLayerModeCommand extends Command {
	NoteTrack track;
	List<Measure> removedMeasures;
	List<List<NoteStop>> originalLayer2NoteStops; 
	public TrackChangeTwoLayerModeCommand(NoteTrack _track) {
		this.track = _track;
	}
	
	@Override
	public void execute() {
		track.setTwoLayerMode(!track.isTwoLayerMode());
		if (!track.isTwoLayerMode()) {
			//data cleanup
			for (int i = 0; i < track.getMeasures().size(); i++) {
				// The first i from which every measure is empty marks the cut. For example, stops
				// [x, -, x, -, -] are cut at index 3.
				if (isEmptyFrom(i)) {
					int firstEmptyMeasureIndex = i;
					removedMeasures = new ArrayList<Measure>();
					// The subList view is copied first, because clearing the view empties it.
					removedMeasures.addAll(track.getMeasures().subList(firstEmptyMeasureIndex, this.track.getMeasures().size()));
					this.track.getMeasures().subList(firstEmptyMeasureIndex, this.track.getMeasures().size()).clear();
					break;
				}
			}
			originalLayer2NoteStops = new ArrayList<List<NoteStop>>();
			for (Measure m : track.getMeasures()) {
				List<NoteStop> s = new ArrayList<NoteStop>();
				s.addAll(m.getNoteStops2());
				originalLayer2NoteStops.add(s);
				m.getNoteStops2().clear();
			}
		}
	}
	
	@Override
	public void undo() {
		track.setTwoLayerMode(!track.isTwoLayerMode());
		if (track.isTwoLayerMode()) {
			// Saved stops are restored before the removed measures are re-added, so index i lines
			// up with the measures that execute kept. The size check skips indices past the
			// current count.
			for (int i = 0; i < originalLayer2NoteStops.size(); i++) {
				if (i < this.track.getMeasures().size()) {
					this.track.getMeasures().get(i).getNoteStops2().addAll(originalLayer2NoteStops.get(i));
				}
			}
			// This stays null when execute found no trailing empty run.
			if (this.removedMeasures != null) {
				this.track.getMeasures().addAll(this.removedMeasures);
			}
		}
	}
	
	@Override
	public void redo() {
		this.execute();
	}

	/**
	 * Returns true only when no measure from start to the end has first-layer note stops. A start
	 * at or past the end also returns true.
	 */
	private boolean isEmptyFrom(int start) {
		for (int j = start; j < track.getMeasures().size(); j++) {
			if (!track.getMeasures().get(j).getNoteStops().isEmpty()) {
				return false;
			}
		}
		return true;
	}
}
