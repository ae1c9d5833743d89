/*
 * Runs its collected sub-commands like any compound command, then calls unprocess on the track
 * once they have all executed.
 */
package com.sc.pianosight.command.track;

import com.sc.pianosight.command.CompoundCommand;
import com.sc.pianosight.model.music.NoteTrack;

public class TrackTransposeCommand extends CompoundCommand {
	private NoteTrack track;
	
	public TrackTransposeCommand(NoteTrack _track) {
		this.track = _track;
	}
	
	
	public void execute() {
		super.execute();
		this.track.unprocess();
	}
}
