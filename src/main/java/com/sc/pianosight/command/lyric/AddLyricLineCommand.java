/*
 * Appends an empty lyric line to every non-rest stop in the list, creating the lyrics list where a
 * stop has none. Undo removes the last line of each non-rest stop. Rest stops are skipped in both
 * directions.
 */
package com.sc.pianosight.command.lyric;

import com.sc.pianosight.command.Command;
import com.sc.pianosight.model.music.NoteStop;
import com.sc.pianosight.render.helper.SongRenderer;

import java.util.ArrayList;
import java.util.List;

//For all legal stops, add one "" to their lyrics
public class AddLyricLineCommand extends Command{
	List<NoteStop> noteStops;
	
	public AddLyricLineCommand(SongRenderer _renderer, List<NoteStop> _noteStops){
		super(_renderer);
		
		noteStops = _noteStops;
	}
	
	public void execute() {
		for(NoteStop stop : noteStops){
			if(!stop.isRestStop()){				
				if(stop.getLyrics() == null){
					stop.setLyrics(new ArrayList<String>());
				}
				//Add a new lyric line to the end
				stop.getLyrics().add("");
			}
		}	
	}

	/**
	 * Removes the final entry, so undo matches execute only if no other line has been appended to
	 * that stop since.
	 */
	public void undo() {
		for(NoteStop stop : noteStops){
			if(!stop.isRestStop()){				
				stop.getLyrics().remove(stop.getLyrics().size() - 1);
			}
		}	
	}

	public void redo() {
		execute();
	}
}
