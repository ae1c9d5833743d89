/*
 * Sets, replaces or removes the chord on one note stop, and undo restores the chord the stop had
 * when the command was built. Both the existing and the requested chord go through new Chord(...)
 * in the constructor, so the command holds its own objects. Execute and undo both funnel through
 * setChord.
 */
package com.sc.pianosight.command.chord;

import com.sc.pianosight.command.Command;
import com.sc.pianosight.model.music.Chord;
import com.sc.pianosight.model.music.NoteStop;
import com.sc.pianosight.render.helper.SongRenderer;

public class ChordChangeCommand extends Command{
	NoteStop stop;
	Chord originalChord;
	Chord modifiedChord;
	
	
	public ChordChangeCommand(SongRenderer _renderer, NoteStop _stop, Chord _chord){
		super(_renderer);
		this.stop = _stop;
		// If the stop has no chord, originalChord stays null, so undo removes the chord again.
		if(this.stop.getChord() != null){
			this.originalChord = new Chord(stop.getChord());
		}
		if(_chord != null){
			this.modifiedChord = new Chord(_chord);
		}
	}

	/**
	 * A null argument clears the stop's chord. If the stop has no chord, the given object itself
	 * is attached. Otherwise the existing chord's root, bass and type are overwritten in place, so
	 * the same Chord object stays on the stop.
	 */
	private void setChord(Chord aChord){
		if(aChord == null){
			this.stop.setChord(null);
			return;
		}
		
		if(this.stop.getChord() == null){
			//add a chord
			this.stop.setChord(aChord);
		}
		else{
			Chord chordToChange = this.stop.getChord();
			chordToChange.setRootName(aChord.getRootName());
			chordToChange.setRootAccidental(aChord.getRootAccidental());
			chordToChange.setBassName(aChord.getBassName());
			chordToChange.setBassAccidental(aChord.getBassAccidental());
			chordToChange.setType(aChord.getType());
			
			this.stop.setChord(chordToChange);
		}
	}
	
	public void execute() {
		setChord(this.modifiedChord);
	}

	public void undo() {
		setChord(this.originalChord);
	}

	public void redo() {
		execute();
	}
}
