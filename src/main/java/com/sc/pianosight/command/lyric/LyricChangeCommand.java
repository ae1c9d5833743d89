/*
 * Replaces the text at one index of a single stop's lyric list, and undo restores the text that
 * was there when the command was built.
 */
package com.sc.pianosight.command.lyric;

import com.sc.pianosight.command.Command;
import com.sc.pianosight.model.music.NoteStop;
import com.sc.pianosight.render.helper.SongRenderer;

//Replaces one lyric line of a single stop
public class LyricChangeCommand extends Command {
	private NoteStop noteStop;
	private int lyricIndex;
	private String originalLyric;
	String lyric;
	private boolean needRender;

	public LyricChangeCommand(SongRenderer _renderer, NoteStop _noteStop, String _lyric,
			int _lyricIndex, boolean _needRender) {
		super(_renderer);

		this.noteStop = _noteStop;
		this.lyricIndex = _lyricIndex;
		// The current text is read now, so the index must already exist in the stop's lyrics; an
		// out-of-range index makes get throw here rather than in execute.
		this.originalLyric = _noteStop.getLyrics().get(this.lyricIndex);
		this.lyric = _lyric;
		this.needRender = _needRender;
	}
	
	public LyricChangeCommand(SongRenderer _renderer, NoteStop _noteStop,String _lyric,
			int _lyricIndex) {
		// Defaults needRender to false.
		this(_renderer,  _noteStop,  _lyric, _lyricIndex, false);
	}

	public void execute() {
		this.noteStop.getLyrics().set(this.lyricIndex, this.lyric);	
	}

	public void undo() {
		this.noteStop.getLyrics().set(this.lyricIndex, this.originalLyric);	
	}

	public void redo() {
		this.noteStop.getLyrics().set(this.lyricIndex, this.lyric);	
	}

	public String getLyric() {
		return lyric;
	}

	/**
	 * Changes what execute and redo write. originalLyric is unaffected, so undo still restores the
	 * text captured at construction.
	 */
	public void setLyric(String lyric) {
		this.lyric = lyric;
	}
}
