/*
 * Applies a new set of layout values (lyric and chord font sizes, note spacing, staff size and
 * height, beaming time signature) to the song's format, and undo puts back the values saved by the
 * constructor. The constructor takes that snapshot, so it must be built before execute runs.
 * Execute and undo first copy the values one by one. They then push the beaming time signature
 * into each track's leading run of measures that share the song time signature, and re-render the
 * whole song at the end. Redo just repeats execute.
 */
package com.sc.pianosight.command.song;

import com.sc.pianosight.model.music.Measure;
import com.sc.pianosight.model.music.NoteTrack;
import com.sc.pianosight.model.music.Song;
import com.sc.pianosight.model.music.SongFormat;
import com.sc.pianosight.model.music.TimeSignature;
import com.sc.pianosight.render.helper.SongRenderer;

import java.util.List;

public class SongChangeFormatCommand extends SongCommand {

	/** Original properties */
	float originalLyricFontSize;
	float originalChordFontSize;
	float originalNoteSpace;
	float originalStaffSize;
	float originalStaffHeight;
	TimeSignature originalBeamingTimeSignature;
	
	/** Format to apply */
	SongFormat modifiedFormat;
	
	/**
	 * The original values are read from the song when the command is built, not when it first
	 * runs. The songFormat argument is kept by reference and read only inside execute, so changes
	 * made to it afterwards change what execute applies.
	 */
	public SongChangeFormatCommand(SongRenderer renderer, Song song, SongFormat songFormat) {
		super(renderer, song);
		originalLyricFontSize = song.getSongFormat().getLyricFontSize();
		originalChordFontSize = song.getSongFormat().getChordFontSize();
		originalNoteSpace = song.getSongFormat().getNoteSpace();
		originalStaffSize = song.getSongFormat().getStaffSize();
		originalStaffHeight = song.getSongFormat().getStaffHeight();
		originalBeamingTimeSignature = song.getSongFormat().getBeamingTimeSignature();
		
		modifiedFormat = songFormat;
	}

	@Override
	public void execute() {
		
		song.getSongFormat().setLyricFontSize(modifiedFormat.getLyricFontSize());
		song.getSongFormat().setChordFontSize(modifiedFormat.getChordFontSize());
		song.getSongFormat().setNoteSpace(modifiedFormat.getNoteSpace());
		song.getSongFormat().setStaffSize(modifiedFormat.getStaffSize());
		song.getSongFormat().setStaffHeight(modifiedFormat.getStaffHeight());
		song.getSongFormat().setBeamingTimeSignature(modifiedFormat.getBeamingTimeSignature());
		
		// When the song has a pickup time signature, index 0 of each track is the pickup measure;
		// the loop then starts at index 1 so that measure keeps its beaming.
		boolean firstTrackIsLocal = song.getPickUpTimeSignature() != null;
		
		List<NoteTrack> tracks = song.getTracks();
		for (NoteTrack track : tracks) {
			
			// Only the leading run of measures matching the song time signature is updated. For a
			// 4/4 song with measures 4/4, 4/4, 3/4, 4/4, the loop changes the first two, and the
			// last one keeps its old beaming.
			for (int i = firstTrackIsLocal ? 1 : 0; i < track.getMeasures().size(); i++) {
				Measure m = track.getMeasures().get(i);
				// If the measure shares the song time signature, then it is not local
				// and it will change, otherwise we will leave it like this
				if (m.getTimeSignature().equals(song.getTimeSignature())) {
					m.setBeamingTimeSignature(modifiedFormat.getBeamingTimeSignature());
				}
				else {
					break;
				}
			}
		}
		
		// Re-render song
		renderer.render();
	}

	@Override
	public void undo() {
		song.getSongFormat().setLyricFontSize(originalLyricFontSize);
		song.getSongFormat().setChordFontSize(originalChordFontSize);
		song.getSongFormat().setNoteSpace(originalNoteSpace);
		song.getSongFormat().setStaffSize(originalStaffSize);
		song.getSongFormat().setStaffHeight(originalStaffHeight);
		song.getSongFormat().setBeamingTimeSignature(originalBeamingTimeSignature);
		
		// Undo writes the saved song-level beaming into the same leading run, not each measure's
		// own earlier beaming value.
		boolean firstTrackIsLocal = song.getPickUpTimeSignature() != null;
		
		List<NoteTrack> tracks = song.getTracks();
		for (NoteTrack track : tracks) {
			
			for (int i = firstTrackIsLocal ? 1 : 0; i < track.getMeasures().size(); i++) {
				Measure m = track.getMeasures().get(i);
				// If the measure shares the song time signature, then it is not local
				// and it will change, otherwise we will leave it like this
				if (m.getTimeSignature().equals(song.getTimeSignature())) {
					m.setBeamingTimeSignature(originalBeamingTimeSignature);
				}
				else {
					break;
				}
			}
		}
		
		// Re-render song
		renderer.render();

	}

	@Override
	public void redo() {
		// Perform same as execute
		execute();
	}

}
