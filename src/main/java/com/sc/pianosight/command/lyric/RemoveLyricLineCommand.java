/*
 * Deletes the lyric line at one index from every non-rest stop and re-renders the view. Undo
 * re-inserts each stop's saved text at that same index. The constructor builds a snapshot list
 * parallel to noteStops, with null in the slot of each rest stop, so undo pairs each stop with its
 * saved text by position.
 */
package com.sc.pianosight.command.lyric;

import com.sc.pianosight.command.Command;
import com.sc.pianosight.model.music.NoteStop;
import com.sc.pianosight.render.helper.SongRenderer;

import java.util.ArrayList;
import java.util.List;

//For all legal stops, remove the lyric at the given line index
public class RemoveLyricLineCommand extends Command{
	List<NoteStop> noteStops;
	int lyricLineIndex;
	List<String> originalLyrics;
	
	public RemoveLyricLineCommand(SongRenderer _renderer, List<NoteStop> _noteStops, int _lyricLineIndex){
		super(_renderer);
		
		this.noteStops = _noteStops;
		this.lyricLineIndex = _lyricLineIndex;
		this.originalLyrics = new ArrayList<String>();
		// Every non-rest stop must have a line at the index, or get throws during construction.
		for(NoteStop stop : _noteStops){
			this.originalLyrics.add(stop.isRestStop() ? null : stop.getLyrics().get(this.lyricLineIndex));
		}
	}
	
	public void execute() {
		for(NoteStop stop : noteStops){
			if(!stop.isRestStop()){				
				stop.getLyrics().remove(this.lyricLineIndex);
			}
		}	
		if (this.renderer != null) {
			this.renderer.render();
		}
	}

	public void undo() {
		// An index loop keeps i aligned with the snapshot slot; for example, stop 2 gets
		// originalLyrics.get(2).
		for(int i = 0; i < this.noteStops.size(); i++){
			NoteStop stop = noteStops.get(i);
			if(!stop.isRestStop()){				
				stop.getLyrics().add(this.lyricLineIndex, originalLyrics.get(i));
			}
		}
		if (this.renderer != null) {
			this.renderer.render();
		}
	}

	public void redo() {
		execute();
	}
}
