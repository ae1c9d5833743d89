package com.sc.pianosight.command.song;

import android.widget.TextView;

import com.sc.pianosight.model.music.Song;

public class SongChangeNameCommand extends SongCommand {

	/** Label to be changed */
	private TextView label;
	
	/** Original name */
	private String originalName;
	
	/** Name to be set */
	private String name;

	/**
	 * The original name is read at construction. Undo restores both the model and the label to it.
	 */
	public SongChangeNameCommand(Song _song, TextView _label, String _name) {
		super(_song);
		label = _label;
		name = _name;
		originalName = song.getName();
	}

	@Override
	public void execute() {
		song.setName(name);
		label.setText(name);
	}

	@Override
	public void undo() {
		song.setName(originalName);
		label.setText(originalName);
	}

	@Override
	public void redo() {
		// Perform same as execute
		execute();
	}

}
