/*
 * Changes a track's instrument as an undoable command. Unless the song uses concert pitch, execute
 * compares the transposing semitones of the old and new instruments. If they differ, it takes a
 * transpose command from the track, adopts that command's result, and runs it before assigning the
 * instrument. Undo restores the old instrument and then undoes the transpose.
 */
package com.sc.pianosight.command.track;

import com.sc.pianosight.command.Command;
import com.sc.pianosight.model.music.Instrument;
import com.sc.pianosight.model.music.MusicInstruments;
import com.sc.pianosight.model.music.MusicTheoryHelper;
import com.sc.pianosight.model.music.NoteTrack;
import com.sc.pianosight.model.music.Song;
import com.sc.pianosight.model.music.Tone;

public class TrackInstrumentChangeCommand extends Command {
	Song song;
	NoteTrack track;
	Instrument originalInstrument;
	Instrument modifiedInstrument;
	Command trackTransposeCmd;
	
	public TrackInstrumentChangeCommand(Song _song, NoteTrack _track, Instrument _instrument) {
		this.song = _song;
		this.track = _track;
		this.modifiedInstrument = _instrument;
	}
	
	public void setInstrument(Instrument instrument) {
		this.track.setInstrument(instrument);
			// Under concert pitch the track's transposing semitone is always zero; otherwise it
			// comes from the instrument.
			if (this.song.isUseConcertPitch()) {
				this.track.setTransposingSemitone(0);
			} else {
				this.track.setTransposingSemitone(MusicInstruments.getTransposingSemitoneForInstrument(instrument));
			}
	}
	
	public void execute() {
		//transpose
		originalInstrument = track.getInstrument();
		if (!song.isUseConcertPitch()) {
			int originalSemitone = MusicInstruments.getTransposingSemitoneForInstrument(originalInstrument);
			int modifiedSemitone = MusicInstruments.getTransposingSemitoneForInstrument(modifiedInstrument);
			
			// Old minus new: an instrument with semitone 2 replaced by one with 0 gives 2, so
			// getTransposedTone receives 2 and up is true.
			int semitone = originalSemitone - modifiedSemitone; //to produce effect
			if (semitone != 0) {
				boolean up = semitone > 0;
				Tone transposedTone = MusicTheoryHelper.getTransposedTone(track.getTone(), semitone, this.song.getSongAccidental());
				trackTransposeCmd = track.getTransposeCommand(transposedTone, true, false, up);
				this.commandResult = trackTransposeCmd.getCommandResult();
			}
		}
		if (trackTransposeCmd != null) {
			trackTransposeCmd.execute();
		}
		this.setInstrument(modifiedInstrument);
	}
	
	@Override
	public void undo() {
		this.setInstrument(originalInstrument);
		if (trackTransposeCmd != null) {
			trackTransposeCmd.undo();
		}
	}
	
	@Override
	public void redo() {
		this.execute();
	}
}
