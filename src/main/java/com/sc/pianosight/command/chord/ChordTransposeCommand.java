/*
 * Rewrites the root and bass names and accidentals of one chord and leaves its type untouched. The
 * constructor records the chord's current four values, execute writes the requested four, and undo
 * writes the recorded ones back. Because the originals are read at construction, undo returns the
 * chord to its state at that moment, not to its state just before execute.
 */
package com.sc.pianosight.command.chord;

import com.sc.pianosight.command.Command;
import com.sc.pianosight.model.music.Accidental;
import com.sc.pianosight.model.music.Chord;

public class ChordTransposeCommand extends Command{
	Chord chord;
	String originalRootName;	
	Accidental originalRootAccidental;
	String originalBassName;
	Accidental originalBassAccidental;
	
	String modifiedRootName;	
	Accidental modifiedRootAccidental;
	String modifiedBassName;
	Accidental modifiedBassAccidental;	
	
	/**
	 * No renderer is passed to the superclass, so renderer stays null and any redraw is left to
	 * the caller.
	 */
	public ChordTransposeCommand(Chord _chord, String _rootName, Accidental _rootAccidental, 
			 String _bassName, Accidental _bassAccidental){
		this.chord = _chord;
		this.originalRootName = chord.getRootName();
		this.originalRootAccidental = chord.getRootAccidental();
		this.originalBassName = chord.getBassName();
		this.originalBassAccidental = chord.getBassAccidental();
		
		this.modifiedRootName = _rootName;	
		this.modifiedRootAccidental = _rootAccidental;
		this.modifiedBassName = _bassName;
		this.modifiedBassAccidental = _bassAccidental;
	}

	public void execute() {
		this.chord.setRootName(modifiedRootName);
		this.chord.setRootAccidental(modifiedRootAccidental);
		this.chord.setBassName(modifiedBassName);
		this.chord.setBassAccidental(modifiedBassAccidental);
	}

	public void undo() {
		this.chord.setRootName(originalRootName);
		this.chord.setRootAccidental(originalRootAccidental);
		this.chord.setBassName(originalBassName);
		this.chord.setBassAccidental(originalBassAccidental);
	}

	public void redo() {
		execute();
	}
}
