/*
 * Sets the song tempo and shows it on a label, and undo restores the tempo read when the command
 * was built.
 */
package com.sc.pianosight.command.song;

import android.widget.TextView;

import com.sc.pianosight.model.music.Song;

public class SongChangeTempoCommand extends SongCommand {

	/** Label to be changed */
	private TextView label;
	
	/** Original tempo */
	private short originalTempo;
	
	/** Tempo to be set */
	private short tempo;
	

	public SongChangeTempoCommand(Song _song, TextView _label, short _tempo) {
		super(_song);
		label = _label;
		tempo = _tempo;
		originalTempo = song.getTempo();
	}

	@Override
	public void execute() {
		song.setTempo(tempo);
		// A tempo of 120 is shown as "= 120"; undo uses the same text format.
		label.setText("= " + tempo);
	}

	@Override
	public void undo() {
		song.setTempo(originalTempo);
		label.setText("= " + originalTempo);
	}

	@Override
	public void redo() {
		// Perform same as execute
		execute();
	}

}
