/*
 * Changes a note track's key as an undoable command and transposes each measure's key along with
 * it. The constructor records the track's key as the undo target. Execute and undo both go through
 * setTone, and redo reruns execute.
 */
package com.sc.pianosight.command.track;

import com.sc.pianosight.command.Command;
import com.sc.pianosight.model.music.Accidental;
import com.sc.pianosight.model.music.Measure;
import com.sc.pianosight.model.music.MusicTheoryHelper;
import com.sc.pianosight.model.music.NoteTrack;
import com.sc.pianosight.model.music.Tone;

import java.util.ArrayList;
import java.util.List;

public class TrackChangeKeyCommand extends Command {
	private NoteTrack track;
	private Tone originalTone;
	private Tone modifiedTone;
	
	public TrackChangeKeyCommand(NoteTrack _track, Tone _tone) {
		this.track = _track;
		originalTone = _track.getTone();
		modifiedTone = _tone;
	}
	
	public void setTone(Tone tone) {
		// The shift is measured from the track's current key, so undo computes the reverse
		// distance from whatever key execute left behind.
		int transposedSemitone = MusicTheoryHelper.getSemitonesFromToneToTone(this.track.getTone(), tone);
		Accidental acc = MusicTheoryHelper.getToneAccidental(tone);
		Measure lastMeasure = null;
		// Consecutive measures sharing a key form one group, so the keys A, A, B, A give three
		// groups. Keys are compared by reference.
		List<List<Measure>> groupsOfSameTones = new ArrayList<List<Measure>>();
		List<Measure> currentGroup = null;
		for (Measure m : track.getMeasures()) {
			if (lastMeasure == null || m.getTone() != lastMeasure.getTone()) {
				currentGroup = new ArrayList<Measure>();
				groupsOfSameTones.add(currentGroup);
			}
			currentGroup.add(m);
			lastMeasure = m;
		}
		//transpose whole track
		for (List<Measure> group : groupsOfSameTones) {
			Tone tone2 = MusicTheoryHelper.getTransposedTone(group.get(0).getTone(), transposedSemitone, acc);
			for (Measure m : group) {
				// Measures still in the track's own key take the new key directly instead of the
				// transposed value.
				if (m.getTone() == track.getTone()) {
					m.setTone(tone);//put current tone
				} else {
					m.setTone(tone2);
				}
			}
		}
		
		// The track key is set last because the loop above compares each measure against the old
		// track key.
		track.setTone(tone);
	}
	
	public void execute() {
		this.setTone(modifiedTone);
	}
	
	@Override
	public void undo() {
		this.setTone(originalTone);
	}
	
	@Override
	public void redo() {
		this.execute();
	}

}
