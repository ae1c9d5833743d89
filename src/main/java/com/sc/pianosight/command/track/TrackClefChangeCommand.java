/*
 * Sets a clef on a note track and on every one of its measures as an undoable command. The
 * constructor captures the track's clef at that time as the undo value. Execute, undo and redo all
 * go through changeClef.
 */
package com.sc.pianosight.command.track;

import com.sc.pianosight.command.Command;
import com.sc.pianosight.model.music.Clef;
import com.sc.pianosight.model.music.Measure;
import com.sc.pianosight.model.music.NoteTrack;

public class TrackClefChangeCommand extends Command {
	private NoteTrack track;
	private Clef originalClef;
	private Clef modifiedClef;
	
	public TrackClefChangeCommand(NoteTrack _track, Clef _mofifiedClef) {
		this.track = _track;
		this.originalClef = _track.getClef();
		this.modifiedClef = _mofifiedClef;
	}
	
	private void changeClef(Clef clef) {
		this.track.setClef(clef);
		for (Measure m : this.track.getMeasures()) {
			m.setClef(clef);
		}
	}
	
	public void execute() {
		changeClef(modifiedClef);
	}
	
	@Override
	public void undo() {
		changeClef(originalClef);
	}
	
	@Override
	public void redo() {
		changeClef(modifiedClef);
	}
	
}
