/*
 * Sets the song's tone to a given value and keeps the tone the song had when the command was
 * built, so undo can restore it; no re-render is triggered here.
 */
package com.sc.pianosight.command.song;

import com.sc.pianosight.model.music.Song;
import com.sc.pianosight.model.music.Tone;

public class SongChangeKeyCommand extends SongCommand {

	/** Original song tone */
	private Tone originalTone;
	
	/** Tone to be set */
	private Tone modifiedTone;
	

	public SongChangeKeyCommand(Song _song, Tone tone) {
		super(_song);
		originalTone = song.getTone();
		modifiedTone = tone;
	}
	
	public void setTone(Tone tone){
		song.setTone(tone);
	}

	@Override
	public void execute() {
		setTone(modifiedTone);
	}

	@Override
	public void undo() {
		setTone(originalTone);
	}

	@Override
	public void redo() {
		// Perform same as execute
		execute();
	}

}
