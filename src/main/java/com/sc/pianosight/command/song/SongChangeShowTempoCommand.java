/*
 * Flips the song's show-tempo flag and shows or hides the tempo title and value labels to match.
 */
package com.sc.pianosight.command.song;

import android.view.View;
import android.widget.TextView;

import com.sc.pianosight.model.music.Song;

public class SongChangeShowTempoCommand extends SongCommand {

	/** Label title to be changed */
	private TextView labelTitle;
	
	/** Label value to be changed */
	private TextView labelValue;
	
	public SongChangeShowTempoCommand(Song song, TextView labelTitle, TextView labelValue) {
		super(song);
		this.labelTitle = labelTitle;
		this.labelValue = labelValue;
	}
	
	/**
	 * Execute, undo and redo all call this same toggle, so each call flips the current value. Undo
	 * therefore restores the earlier state only when it runs right after an execute or redo.
	 */
	private void changeShowTempo(){
		song.setShowTempo(!song.isShowTempo());
		labelTitle.setVisibility(song.isShowTempo() ? View.VISIBLE : View.GONE);
		labelValue.setVisibility(song.isShowTempo() ? View.VISIBLE : View.GONE);
	}

	@Override
	public void execute() {
		changeShowTempo();
	}

	@Override
	public void undo() {
		changeShowTempo();
	}

	@Override
	public void redo() {
		execute();
	}

}
