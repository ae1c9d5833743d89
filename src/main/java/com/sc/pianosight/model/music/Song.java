/*
 * Holds a whole score: song settings, a list of tracks, and in each track a list of measures with
 * up to two layers of note stops. Most queries line up the tracks by measure index into "measure
 * columns" (one measure per track). Playback first expands repeats, endings, D.S./D.C., coda and
 * fine into a played sequence of columns, then slices each column into time-aligned note stop
 * columns that feed SongPlayer64 with tempo groups and metronome beats. Edits collect a track's
 * note stops from some measure onward, rebuild measures through
 * Measure.calculateMeasureFromNoteStops and copy the result back into the existing Measure
 * objects. Transposition is returned as command trees rather than applied here, and
 * upgradeIfNeeded and toXmlString handle versioned loading and saving.
 */
package com.sc.pianosight.model.music;

import com.sc.pianosight.SongDetailActivity;
import com.sc.pianosight.command.Command;
import com.sc.pianosight.command.CompoundCommand;
import com.sc.pianosight.command.chord.ChordTransposeCommand;
import com.sc.pianosight.command.measure.MeasureTransposeCommand;
import com.sc.pianosight.command.note.NoteTransposeCommand;
import com.sc.pianosight.command.song.SongChangeKeyCommand;
import com.sc.pianosight.persistence.XmlPersistenceHelper;
import com.sc.pianosight.render.helper.ApplicationData;
import com.sc.pianosight.render.helper.SongPlayer64;
import com.sc.pianosight.render.helper.SongProcessingHelper;
import com.sc.pianosight.render.helper.SongRenderer;
import com.sc.pianosight.render.helper.TempoInfo;
import com.sc.pianosight.render.helper.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The measure and note stop objects reached through tracks are shared and edited in place by the
 * editing methods. The player field caches the last player built by getPlayer or playSingleNote.
 */
public class Song implements Serializable {
/**
 * The string is written into saved songs, and the float is what upgradeIfNeeded compares a parsed
 * version against. The two must name the same version, or every load reruns the latest upgrade
 * step.
 */
public static String LATEST_SONG_VERSION = "4.3";
public static float LATEST_SONG_VERSION_NUMBER = 4.3f;

private String version;
private String name;
private String extraInfo;
private String composerNote;
private String genre;
private String videoUrl;
private String originalFileName;
private String originalFileNameTemp;
private short tempo;
/**
 * Song-level key. Tracks may carry their own tone, and several methods shift tones by the semitone
 * distance between this key and a track's key.
 */
private Tone tone;
private TimeSignature timeSignature;
/**
 * Used in place of timeSignature for measure 0 when usePickupMeasure is set; upgradeIfNeeded turns
 * usePickupMeasure off when this is null.
 */
private TimeSignature pickUpTimeSignature;
private List<NoteTrack> tracks;
private SongFormat songFormat;
private Song accompanyingSong;
//properties
private boolean staffSplitting;
private boolean showTrackNames;
private boolean showTempo;
private boolean useConcertPitch;
private boolean usePickupMeasure;

public static int NUM_OF_MEASURES_TO_EXPORT_IN_FREE_VERSION =  20;
public static int NUM_OF_MEASURES_TO_IMPORT_IN_FREE_VERSION =  20;

/**
 * Set by getPlayer and playSingleNote and cleared by updateTrackInfo; playSingleNote reuses it
 * instead of building a new player each time.
 */
private SongPlayer64 player = null;
/**
 * timeSignature and songFormat stay null here, so they must be set before calling the copy
 * constructor, toXmlString, playback or any measure-property method that reads them.
 */
public Song() {
	this.extraInfo = "";
	this.composerNote = "";
	this.tone = Tone.NO_ACCIDENTALS;
	this.tempo = 100;
	this.tracks = new ArrayList<>();
	
	this.staffSplitting = true;
	this.showTrackNames = false;
	this.showTempo = true;
}

/**
 * Copies settings and builds new track objects through the NoteTrack copy constructor, but shares
 * the TimeSignature objects with the source. Genre, video URL, file names and the accompanying
 * song are not copied. The source's songFormat must be non-null.
 */
public Song(Song song) {
	this.name = song.name;
	this.version = song.version;
	this.extraInfo = song.extraInfo;
	this.composerNote = song.composerNote;
	this.tempo = song.tempo;
	this.timeSignature = song.timeSignature;
	this.tone = song.tone;
	this.staffSplitting = song.staffSplitting;
	this.showTrackNames = song.showTrackNames;
	this.showTempo = song.showTempo;
	this.useConcertPitch = song.useConcertPitch;
	this.usePickupMeasure = song.usePickupMeasure;
	this.pickUpTimeSignature = song.pickUpTimeSignature;
	this.tracks = new ArrayList<>();
	for (NoteTrack otherNoteTrack : song.tracks) {
		NoteTrack newNoteTrack = new NoteTrack(otherNoteTrack);
		this.tracks.add(newNoteTrack);
	}
	
	// Only six format values are copied; any other SongFormat field keeps whatever the SongFormat
	// constructor gives it.
	this.songFormat = new SongFormat();
	this.songFormat.setLyricFontSize(song.songFormat.getLyricFontSize());
	this.songFormat.setChordFontSize(song.songFormat.getChordFontSize());
	this.songFormat.setQuarterNoteSpace(song.songFormat.getQuarterNoteSpace());
	this.songFormat.setStaffSize(song.songFormat.getStaffSize());
	this.songFormat.setStaffHeight(song.songFormat.getStaffHeight());
	this.songFormat.setBeamingTimeSignature(song.songFormat.getBeamingTimeSignature());
}

/**
 * Keeps track order and leaves out every track flagged as accompaniment.
 */
public List<NoteTrack> getMainTracks() {
	List<NoteTrack> list = new ArrayList<>();
	for (NoteTrack noteTrack: tracks) {
		if (!noteTrack.isAccompany()) {
			list.add(noteTrack);
		}
	}
	return list;
}
/**
 * Ties keep the earlier track, so with equal lengths the first track wins; returns null when there
 * are no tracks.
 */
public NoteTrack getLongestTrack() {
	NoteTrack longestTrack = null;
	for (NoteTrack noteTrack: tracks) {
		if (longestTrack == null) {
			longestTrack = noteTrack;
		} else {
			if (noteTrack.getMeasures().size() > longestTrack.getMeasures().size()) {
				longestTrack = noteTrack;
			}
		}
	}
	return longestTrack;
}

/**
 * Falls back to 0 when no non-accompaniment piano track exists, so callers cannot tell that case
 * apart from a real match on the first track.
 */
public int getIndexPianoMainTrack() {
	for (int i = 0; i < tracks.size(); i++) {
		NoteTrack noteTrack = tracks.get(i);
		if (noteTrack.getInstrument() == Instrument.PIANO &&
				!noteTrack.isAccompany()) {
			return i;
		}
	}
	return 0;
}

/**
 * Scans only the first layer of the given track and returns the largest lyric list size found, 0
 * when none. An index outside the track list makes tracks.get throw.
 */
public int getNumberOfLyricLinesOfTrackIndex(int trackIndex) {
	NoteTrack trackOfLyrics = tracks.get(trackIndex);
	int maxLyricLines = 0;
	for (Measure measure : trackOfLyrics.getMeasures()) {
		for (NoteStop noteStop : measure.getNoteStops()) {
			if (noteStop.getLyrics() != null && noteStop.getLyrics().size() > maxLyricLines) {
				maxLyricLines = noteStop.getLyrics().size();
			}
		}
	}
	return maxLyricLines;
}
/**
 * Only first-layer note stops are checked; lyrics in layer two do not count.
 */
public boolean hasLyrics() {
	for (NoteTrack track : tracks) {
		for (Measure measure : track.getMeasures()) {
			for (NoteStop noteStop : measure.getNoteStops()) {
				if (noteStop.getLyrics() != null && noteStop.getLyrics().size() > 0) {
					return true;
				}
			}
		}
	}
	return false;
}

/**
 * Like hasLyrics, only the first layer is searched for chords.
 */
public boolean hasChord() {
	for (NoteTrack track : tracks) {
		for (Measure measure : track.getMeasures()) {
			for (NoteStop noteStop : measure.getNoteStops()) {
				if (noteStop.getChord() != null) {
					return true;
				}
			}
		}
	}
	return false;
}

public boolean hasTwoLayerTrack() {
	for (NoteTrack noteTrack: tracks) {
		if (noteTrack.isTwoLayerMode()) {
			return true;
		}
	}
	return false;
}

/**
 * Checks both layers, but only in measures whose clef is F; any note with an index below 7 there
 * is enough to return true.
 */
public boolean hasNotesLowerThanC2OnFClef() {
	for (NoteTrack noteTrack: this.tracks) {
		for (Measure measure : noteTrack.getMeasures()) {
			if (measure.getClef() == Clef.F) {
				for (NoteStop noteStop : measure.getNoteStops()) {
					for (SingleNote note : noteStop.getNotes()) {
						if (note.getIndex() < 7) {
							return true;
						}
					}
				}
				for (NoteStop noteStop : measure.getNoteStops2()) {
					for (SingleNote note : noteStop.getNotes()) {
						if (note.getIndex() < 7) {
							return true;
						}
					}
				}
			}
		}
	}
	return false;
}

/**
 * All four conditions must hold on one first-layer note stop of a non-accompaniment track: a chord
 * on the stop, a non-empty finger on the note, and a note index above 22.
 */
public boolean hasVeryHighNotesWithFingersAndChordOnNonAccompanyTrack() {
	for (NoteTrack noteTrack: this.tracks) {
		if (!noteTrack.isAccompany()) {
			for (Measure measure : noteTrack.getMeasures()) {
				for (NoteStop noteStop : measure.getNoteStops()) {
					if (noteStop.getChord() != null) {
						for (SingleNote note : noteStop.getNotes()) {
							if (note.getFinger() != null && note.getFinger().length() > 0) {
								if (note.getIndex() > 22) {
									return true;
								}
							}
						}
					}
				}
			}
		}
	}
	return false;
}

public Accidental getSongAccidental() {
	return MusicTheoryHelper.getToneAccidental(this.tone);
}

/**
 * Returns the first non-rest stop of the first layer, or null when the track has only rests or no
 * measures.
 */
public NoteStop getFirstSoundNoteStopOfTrackIndex(int trackIndex) {
	NoteTrack track = tracks.get(trackIndex);
	for (Measure measure : track.getMeasures()) {
		for (NoteStop noteStop : measure.getNoteStops()) {
			if (!noteStop.isRestStop()) {
				return noteStop;
			}
		}
	}
	return null;
}
/**
 * Both stops are looked up in the layer of noteStopTo. A stop missing from that list gives indexOf
 * -1, and subList then throws.
 */
public List<NoteStop> getAllNoteStopsFromNoteStopToNoteStop(NoteStop noteStopFrom, NoteStop noteStopTo, int trackIndex) {
	List<NoteStop> allNoteStops = getAllNoteStopsOfTrackIndex(trackIndex, noteStopTo.getLayer());
	
	int iocFrom = allNoteStops.indexOf(noteStopFrom); 
	int iocTo = allNoteStops.indexOf(noteStopTo);
	// Swapping lets callers pass the two ends in either order; the result always runs from the
	// earlier to the later stop, both included.
	if (iocFrom > iocTo) {
		int temp = iocTo;
		iocTo = iocFrom;
		iocFrom = temp;
	}
	// subList is a view backed by the list returned from the track, not a separate copy.
	return allNoteStops.subList(iocFrom, iocTo + 1);
}

/**
 * Asks each track in order and returns the first non-empty answer; when every track returns an
 * empty list the result is an immutable empty list.
 */
public List<NoteStop> getAllNoteStopsBeforeNoteStop(NoteStop noteStop) {
	for (NoteTrack noteTrack : tracks) {
		List<NoteStop> allNoteStops = noteTrack.getAllNoteStopsBeforeNoteStop(noteStop);
		if (allNoteStops.size() > 0) {
			return allNoteStops;
		}
	}
	return Collections.emptyList();
}
/**
 * Builds one column per measure index from measureIndex to the longest track's end. A track too
 * short for an index gets a placeholder measure. Each column needs at least one measure with note
 * stops in some layer: measure stays null otherwise, and the property copy below then fails. Real
 * track measures with an empty first layer are changed in place, not only placeholders.
 */
public List<List<Measure>> calculateMeasureColumnsFromMeasureIndex(int measureIndex) {
	List<List<Measure>> allMeasureLists = new ArrayList<>();

	int maxNumOfMeasure = 0;
	for (NoteTrack noteTrack: this.tracks) {			
		allMeasureLists.add(noteTrack.getMeasures());
		maxNumOfMeasure = Math.max(maxNumOfMeasure, noteTrack.getMeasures().size());
	}
	
	
	Accidental defaultAccidental = getSongAccidental();
	
	List<List<Measure>> measureColumns = new ArrayList<>();
	
	for (int i = measureIndex; i < maxNumOfMeasure; i++) {
		List<Measure> measureColumn = new ArrayList<>();
		Measure measure = null;
		for (List<Measure> measureList : allMeasureLists) {
			Measure measureOrPlaceHolder = null;
			// When several tracks have content at this index, the last such track in list order
			// becomes the column's reference measure, because each match overwrites measure.
			if (i < measureList.size()) {
				measureOrPlaceHolder = measureList.get(i);
				if (measureOrPlaceHolder.getNoteStops().size() > 0 ||
					measureOrPlaceHolder.getNoteStops2().size() > 0) {
					measure = measureOrPlaceHolder;
				}
			} else {
				measureOrPlaceHolder = new Measure();
				measureOrPlaceHolder.setPlaceHolder(true);
			}
			measureColumn.add(measureOrPlaceHolder);
		}
		// Finds the reference measure's own track; its tone is the base for mapping keys onto the
		// other tracks below.
		NoteTrack noteTrack = getTrackContainingMeasure(measure);

		for (int j = 0; j < tracks.size(); j++) {
			Measure otherMeasure = measureColumn.get(j);
			//measures without note stops take their properties from the column's non-empty measure
			if (otherMeasure.getNoteStops().size() == 0) {
				otherMeasure.setTempo(measure.getTempo());
				otherMeasure.setTimeSignature(measure.getTimeSignature());
				otherMeasure.setBeamingTimeSignature(measure.getBeamingTimeSignature());
				otherMeasure.setRepeatBegin(measure.isRepeatBegin());
				otherMeasure.setRepeatEnd(measure.isRepeatEnd());
				otherMeasure.setEnding(measure.getEnding());
				otherMeasure.setBarLine(measure.getBarLine());
				NoteTrack otherNoteTrack = tracks.get(j);
				otherMeasure.setClef(otherNoteTrack.getClef());
				// Each empty measure gets a key that keeps its own track's offset from the
				// reference track. For example, a reference measure in the reference track's key
				// simply yields the other track's key.
				otherMeasure.setTone(getRespectiveToneToTone(measure.getTone(), noteTrack.getTone(), otherNoteTrack.getTone(), defaultAccidental));
			}
		}
		measureColumns.add(measureColumn);
	}
	return measureColumns;
}

/**
 * Returns the measure columns in played order, expanding repeats, first endings, D.S./D.C. jumps,
 * To Coda and Fine. The position i moves forward or jumps back, and every visited column is
 * appended. With flattening set, any column that reuses a measure object already emitted is
 * replaced by copies. maxNumOfMeasuresToPlay of -1 means no limit. The limit bounds the measure
 * positions, not the output length, so repeats can produce more columns than the limit.
 */
public List<List<Measure>> calculateMeasureColumnsForPlaybackFromMeasureIndex(int measureIndex, int maxNumOfMeasuresToPlay, boolean flattening) {
	List<List<Measure>> allMeasureLists = new ArrayList<>();
	
	NoteTrack longestTrack = getLongestTrack();
	
	// Counting from the longest track means shorter tracks are padded with placeholders for the
	// remaining positions.
	int numberOfMeasuresToPlay = longestTrack.getMeasures().size() - measureIndex;
	
	for (NoteTrack noteTrack: this.tracks) {
		allMeasureLists.add(noteTrack.getMeasures());
	}
	
	if (maxNumOfMeasuresToPlay != -1) {
		numberOfMeasuresToPlay = Math.min(numberOfMeasuresToPlay, maxNumOfMeasuresToPlay);
	}
	
	List<List<Measure>> measureColumns = new ArrayList<>();
	
	int i = measureIndex;
	//measure index of the repeat end currently being repeated
	int currentRepeatEndMeasureIndex = -1;
	//measure index of the D.S./D.C. direction currently being followed
	int repeatSegnoMeasureIndex = -1;
	int segnoMeasureIndexCap = 0;
	
	final int STATE_NORMAL_PLAY = 0;
	final int STATE_REPEAT_PLAY = 1;
	final int STATE_SEGNO_PLAY = 2;
	
	int playingState = STATE_NORMAL_PLAY;
	boolean currentRepeatAdded = false;
	int currentRepeatBeginMeasureIndexCap = 0;
	boolean segnoAdded = false;
	
	boolean toCoda = false;
	boolean toFine = false;
	
	// Stops when i runs past the last allowed position. The second test caps the output at ten
	// times the longest track's measure count, so a direction layout that keeps jumping back
	// cannot loop forever.
	while (i < measureIndex + numberOfMeasuresToPlay && measureColumns.size() <= longestTrack.getMeasures().size() * 10) {
		List<Measure> measureColumn = new ArrayList<>();
		Measure measure = null;
		boolean currentMeasureRepeatEnd = false;
		Ending currentMeasureEnding = null;
		RepeatDirection repeatDirection = RepeatDirection.NONE;
		// Only a measure with first-layer note stops supplies the repeat end, ending and direction
		// for the column. If several tracks qualify, the last one in track order wins.
		for (List<Measure> measureList : allMeasureLists) {
			Measure measureOrPlaceHolder = null;
			if (i < measureList.size()) {
				measureOrPlaceHolder = measureList.get(i);
				
				if (measureOrPlaceHolder.getNoteStops().size() > 0) {
					measure = measureOrPlaceHolder;
					currentMeasureRepeatEnd = measureOrPlaceHolder.isRepeatEnd();
					currentMeasureEnding = measureOrPlaceHolder.getEnding();
					repeatDirection = measureOrPlaceHolder.getRepeatDirection();
				}
			} else {
				measureOrPlaceHolder = new Measure();
				measureOrPlaceHolder.setPlaceHolder(true);
			}
			measureColumn.add(measureOrPlaceHolder);
		}

		boolean repeatEnded = false;
		// Runs on a pass that is replaying a repeated section. A first ending seen on that pass is
		// skipped without emitting its column, and play resumes at
		// currentRepeatBeginMeasureIndexCap, the measure just after the repeat end. For example,
		// with a repeat begin at 1 and a repeat end plus first ending at 2, the order is
		// 0,1,2,1,3.
		if (playingState == STATE_REPEAT_PLAY && currentRepeatAdded) {
			if (currentMeasureEnding == Ending.ENDING_FIRST) {
				//skip the first ending on the repeated pass
				playingState = segnoAdded ? STATE_SEGNO_PLAY : STATE_NORMAL_PLAY;
				i = currentRepeatBeginMeasureIndexCap;
				currentRepeatAdded = false;
				continue;
			}
			// Reaching the repeat end again closes the repeat. repeatEnded stops the same repeat
			// end from starting another repeat further down in this iteration.
			if (i >= currentRepeatEndMeasureIndex) {
				playingState = segnoAdded ? STATE_SEGNO_PLAY : STATE_NORMAL_PLAY;
				repeatEnded = true;
				//no more repeat
				currentRepeatAdded = false;
			}
		}
		boolean segnoEnded = false;
		// Runs while following a D.S./D.C. jump. Jumps to a coda only when the direction asked for
		// one; the To Coda column is still emitted before i moves to the first coda found after
		// it.
		if (playingState == STATE_SEGNO_PLAY && segnoAdded) {
			if (toCoda && repeatDirection == RepeatDirection.TO_CODA) {
				int codaMeasureIndex = getNearestCodaMeasureIndexAfterIndex(i + 1);
				
				if (codaMeasureIndex != -1) {
					measureColumns.add(measureColumn);
					
					i = codaMeasureIndex;
					toCoda = false;
					continue;
				}
			}
			// With an al Fine direction, the Fine measure is emitted and then playback ends.
			if (toFine && repeatDirection == RepeatDirection.FINE) {
				//this is the end stop point
				measureColumns.add(measureColumn);
				break;
			}
			// Coming back to the measure that held the D.S./D.C. direction ends the jump.
			// segnoEnded keeps that direction from firing again right away.
			if (i >= repeatSegnoMeasureIndex) {
				//go back to repeat play or normal play
				playingState = currentRepeatAdded ? STATE_REPEAT_PLAY : STATE_NORMAL_PLAY;
				segnoEnded = true;
				//no more segno
				segnoAdded = false;
			}
		}
		
		measureColumns.add(measureColumn);
		
		// May be null when no track has first-layer stops here; in that case no repeat end or
		// direction was read, so the branches below do not use it.
		NoteTrack noteTrack = getTrackContainingMeasure(measure);
		
		//repeat sign
		boolean jumped = false;
		// A repeat starts only from a repeat-end measure when no repeat is active and none just
		// ended. currentRepeatBeginMeasureIndexCap is the lowest index the search may reach, which
		// keeps an already played repeat begin from being reused. During a D.S./D.C. pass the cap
		// is reset to 0 when it lies at or beyond i, so repeats passed on the way back are
		// honoured again.
		if (!repeatEnded && !currentRepeatAdded && currentMeasureRepeatEnd) {
			if (currentRepeatBeginMeasureIndexCap >= i && segnoAdded) {
				currentRepeatBeginMeasureIndexCap = 0;
			}
			// Searches from the current measure backwards to the cap. Without a repeat begin in
			// range, and only while the cap is still 0, the repeat goes back to measure 0.
			int repeatBeginMeasureIndex = getNearestRepeatBeginMeasureIndexBeforeMeasureIndexandAfterIndex(i, currentRepeatBeginMeasureIndexCap, noteTrack);
			
			if (repeatBeginMeasureIndex != -1) {
				jumped = true;
			} else if (currentRepeatBeginMeasureIndexCap == 0) {
				repeatBeginMeasureIndex = 0;
				jumped = true;
			}
			// Worked example: repeat begin at 1 and repeat end at 2 in four measures gives 0,1,2,
			// then a jump to 1, then 1,2,3. currentRepeatEndMeasureIndex becomes 2 and the cap
			// becomes 3.
			if (jumped) {
				currentRepeatEndMeasureIndex = i;
				currentRepeatBeginMeasureIndexCap = i + 1;
				playingState = STATE_REPEAT_PLAY;
				currentRepeatAdded = true;
				//goto repeat begin measure
				i = repeatBeginMeasureIndex;
			}
		}
		
		//segno play directions
		if (!jumped && !segnoEnded && !segnoAdded) {
			// D.S. forms search backwards from here for a SEGNO measure no lower than
			// segnoMeasureIndexCap, and jump only if one is found. D.C. forms jump to 0, but only
			// while the cap is 0, so each D.C. fires once. As with repeats, the cap is cleared
			// when it is at or beyond i while a repeat is active.
			int repeatSegnoDestinedMeasureIndex;
			if (repeatDirection == RepeatDirection.DA_SEGNO ||
				repeatDirection == RepeatDirection.DS_AL_FINE ||
				repeatDirection == RepeatDirection.DS_AL_CODA) {
				if (segnoMeasureIndexCap >= i && currentRepeatAdded) {
					segnoMeasureIndexCap = 0;
				}
				repeatSegnoDestinedMeasureIndex = getNearestSegnoMeasureIndexBeforeMeasureIndexandAfterIndex(i, segnoMeasureIndexCap, noteTrack);
				jumped = repeatSegnoDestinedMeasureIndex != -1;
			} else {
				repeatSegnoDestinedMeasureIndex = -1;
			}
			if (repeatDirection == RepeatDirection.DA_CAPO ||
				repeatDirection == RepeatDirection.DC_AL_FINE ||
				repeatDirection == RepeatDirection.DC_AL_CODA) {
				if (segnoMeasureIndexCap >= i && currentRepeatAdded) {
					segnoMeasureIndexCap = 0;
				}
				if (segnoMeasureIndexCap == 0) {
					jumped = true;
					repeatSegnoDestinedMeasureIndex = 0;
				}
			}
			
			// Records where the direction sat (repeatSegnoMeasureIndex) so the jump ends on coming
			// back there. The cap becomes i + 1 so the same direction is not followed again. Which
			// of toCoda and toFine is set decides the exit taken during the D.S./D.C. pass.
			if (jumped) {
				segnoMeasureIndexCap = i + 1;
				toCoda = (repeatDirection == RepeatDirection.DS_AL_CODA || 
						repeatDirection == RepeatDirection.DC_AL_CODA);
				toFine = (repeatDirection == RepeatDirection.DS_AL_FINE || 
						repeatDirection == RepeatDirection.DC_AL_FINE);
				repeatSegnoMeasureIndex = i;
				i = repeatSegnoDestinedMeasureIndex;
				playingState = STATE_SEGNO_PLAY;
				segnoAdded = true;
			}
		}
		// Each jump has already set i to its target, so i only steps forward when nothing jumped.
		if (!jumped) {
			i++;
		}
	}
	

	
	// Compares each column j with every earlier column k, position by position, looking at
	// non-empty measures only. A shared measure object means j repeats an earlier column, so j is
	// replaced by fresh Measure copies. The comparisons go against allMeasureColumnsSubList, which
	// keeps the original objects, so copies made earlier do not hide later matches. This costs
	// columns² × tracks comparisons.
	if (flattening) {
		//replace measure columns that repeat an earlier column with copies,
		//so that every played measure is a distinct object
		List<List<Measure>> allMeasureColumnsSubList = new ArrayList<>();
		allMeasureColumnsSubList.addAll(measureColumns);
		for (int j = 0; j < allMeasureColumnsSubList.size(); j++) {
			List<Measure> measureColumn = allMeasureColumnsSubList.get(j);
			for (int k = 0; k < j; k++) {
				List<Measure> otherMeasureColumn = allMeasureColumnsSubList.get(k);
				boolean identicalMeasureColumnFound = false;
				for (int l = 0; l < measureColumn.size(); l++) {
					Measure otherMeasure = measureColumn.get(l);
					if (otherMeasure.getNoteStops().size() > 0 || otherMeasure.getNoteStops2().size() > 0) {
						// Compares by object identity, so two different measures with equal
						// content are not treated as a repeat.
						if (otherMeasure == otherMeasureColumn.get(l)) {
							//found one to replace
							identicalMeasureColumnFound = true;
							break;
						}
					}
				}
				if (identicalMeasureColumnFound) {
					//copy new measure column
					List<Measure> newMeasureList = new ArrayList<>();
					for (Measure copiedFromMeasure : measureColumn) {
						Measure copiedMeasure = new Measure(copiedFromMeasure);	
						newMeasureList.add(copiedMeasure);
					}
					measureColumns.set(j, newMeasureList);
				}
			}
		}
	}
	
	
	return measureColumns;
}
/**
 * Searches from index down to afterIndex, both included, in the given track only. It returns -1
 * when none is found or when afterIndex is above index. index must be a valid measure index of
 * that track.
 */
public int getNearestRepeatBeginMeasureIndexBeforeMeasureIndexandAfterIndex(int index, int afterIndex, NoteTrack noteTrack) {
	for (int i = index; i >= afterIndex; i--) {
		Measure measure = noteTrack.getMeasures().get(i);
		if (measure.isRepeatBegin()) {
			return i;
		}
	}
	return -1;
}
/**
 * Same backward search as for repeat begins, but matching a SEGNO direction; the D.S. jump target
 * comes from here.
 */
public int getNearestSegnoMeasureIndexBeforeMeasureIndexandAfterIndex(int index, int afterIndex, NoteTrack noteTrack) {
	for (int i = index; i >= afterIndex; i--) {
		Measure measure = noteTrack.getMeasures().get(i);
		if (measure.getRepeatDirection() == RepeatDirection.SEGNO) {
			return i;
		}
	}
	return -1;
}
/**
 * Tracks are searched one after another, so the first track that has a coda at or after afterIndex
 * decides the result even if another track has an earlier one.
 */
public int getNearestCodaMeasureIndexAfterIndex(int afterIndex) {
	for (NoteTrack noteTrack : tracks) {
		for (int i = afterIndex; i < noteTrack.getMeasures().size(); i++) {
			Measure measure = noteTrack.getMeasures().get(i);
			if (measure.getRepeatDirection() == RepeatDirection.CODA) {
				return i;
			}
		}
	}
	return -1;
}
/**
 * Returns the first FINE measure of the first track that has one, or -1.
 */
public int getFineMeasureIndex() {
	for (NoteTrack noteTrack : tracks) {
		for (int i = 0; i < noteTrack.getMeasures().size(); i++) {
			Measure measure = noteTrack.getMeasures().get(i);
			if (measure.getRepeatDirection() == RepeatDirection.FINE) {
				return i;
			}
		}
	}
	return -1;
}
/**
 * A measure already in the reference key maps straight to the target track's key. Any other
 * measure key is shifted by the semitone distance between the reference and target keys, with
 * defaultAccidental passed to the helper that picks the shifted tone.
 */
public Tone getRespectiveToneToTone(Tone fromTone, Tone songTone, Tone trackTone, Accidental defaultAccidental) {
	Tone retTone;
	if (fromTone == songTone) {
		retTone = trackTone;
	} else {
		int semitones = MusicTheoryHelper.getSemitonesFromToneToTone(songTone, trackTone);
		retTone = MusicTheoryHelper.getTransposedTone(fromTone, semitones, defaultAccidental);
	}
	return retTone;
}
/**
 * Turns one measure column into time-aligned columns of note stops, one column for each moment
 * where at least one stop starts, with one entry per track. measureColumn must have exactly one
 * measure per track, in track order, because tracks.get(i) is paired with each position. With the
 * flag set, last stops of measures that end early get a longer playing length, and gaps get filler
 * stops whose playing length lasts until the next onset.
 */
public List<List<NoteStop>> calculateNoteStopsColumnsForMeasureColumn(
		List<Measure> measureColumn, boolean applyLongestNotePropertiesForSustainedNote) {
	List<Measure> measures = new ArrayList<>();
	//add measures and split measures that have two *layer* tracks
	for (int i = 0; i < measureColumn.size(); i++) {
		Measure measure1 = measureColumn.get(i);
		measures.add(measure1);
		NoteTrack track = tracks.get(i);
		if (track.isTwoLayerMode()) {
			Measure measure2 = new Measure(measure1);
			measure2.getNoteStops().clear();
			measure2.getNoteStops().addAll(measure1.getNoteStops2());
			measures.add(measure2); 
		}
	}
	// The measure length comes from the first measure with first-layer stops; if none has any,
	// totalDuration stays 0 and no columns are produced.
	short totalDuration = 0;
	for (Measure measure : measures) {
		if (measure.getNoteStops().size() > 0) {
			//get total duration by getting the first measure having notes
			totalDuration = measure.getTimeSignature().getNumOf1920ths();
			break;
		}
	}
	
	// Records each stop's start offset inside its measure. For example, stops of 960 and 960 give
	// offsets 0 and 960, and four stops of 480 give 0, 480, 960 and 1440.
	List<List<Integer>> offsetListPerMeasure = new ArrayList<>();
	for (Measure measure : measures) {
		List<Integer> offsetList = new ArrayList<>();
		short offset = 0;
		for (NoteStop noteStop : measure.getNoteStops()) {
			offsetList.add(Integer.valueOf(offset));
			offset += noteStop.getNumOf1920ths();
		}
		offsetListPerMeasure.add(offsetList);
	}
	
	List<List<NoteStop>> noteStopColumns = new ArrayList<>();

	// One cursor per virtual measure, pointing at its next stop that has not started yet.
	int[] indexListPerMeasure = new int[measures.size()];
	for (int j = 0; j < measures.size(); j++) {
		indexListPerMeasure[j] = 0;
	}
	
	// Walks every tick of the measure. With the example offsets above, columns are made at 0, 480,
	// 960 and 1440. At 480 and 1440 the two-stop measure has no onset, so it contributes null, or
	// a filler when sustain handling is on.
	for (int i = 0; i < totalDuration; i++) {
		List<NoteStop> noteStopColumn = new ArrayList<>();
		
		boolean hasSoundingNote = false;
		for (int j = 0; j < measures.size(); j++) {
			Measure measure = measures.get(j);
			List<Integer> offsetListPerMeasureItem = offsetListPerMeasure.get(j);
			NoteStop noteStop = null;
			
			int indexPerMeasureItem = indexListPerMeasure[j];
			// With sustain handling, a last stop that ends before the measure does has its playing
			// length stretched to the end. For example, a final stop at 960 lasting 480 in a 1920
			// measure plays for 960. This changes the stop object itself, so getPlayer uses copied
			// measures for this call.
			if (indexPerMeasureItem < offsetListPerMeasureItem.size() && offsetListPerMeasureItem.get(indexPerMeasureItem) == i) {
				//add note stop
				noteStop = measure.getNoteStops().get(indexPerMeasureItem);
				//if last note stop of this measure, then use the longest timing as playing one
				if (applyLongestNotePropertiesForSustainedNote &&
					noteStop == measure.getNoteStops().get(measure.getNoteStops().size() - 1) &&
					noteStop.getNumOf1920ths() + i < totalDuration) {
					//sustained note. apply playing duration
					noteStop.setPlayingNumOf1920ths((short)(totalDuration - i));
				}
					
				indexListPerMeasure[j]++;
				
				hasSoundingNote = true;
			} else if (applyLongestNotePropertiesForSustainedNote) {
				// A filler plays until this measure's next onset, or until the measure end when
				// all its stops have started. For example, at tick 480 with the next onset at 960,
				// the filler lasts 480.
				noteStop = new NoteStop();
				noteStop.setPlayingNumOf1920ths((short) (offsetListPerMeasureItem.size() > 0 && indexPerMeasureItem < offsetListPerMeasureItem.size() ? offsetListPerMeasureItem.get(indexPerMeasureItem) - i : totalDuration - i));
			}
			noteStopColumn.add(noteStop);
		}
		// Ticks where no measure starts a stop make no column, so the result has one column per
		// distinct onset, not per tick.
		if (hasSoundingNote) {
			noteStopColumns.add(noteStopColumn);
		}
	}
	
	// Folds the expanded entries back to one per real track: plain tracks take one entry, and
	// two-layer tracks take two, wrapped in a TwoLayerNoteStop in layer order.
	List<List<NoteStop>> noteStopOrTwoLayerNoteStopColumns = new ArrayList<>();
	for (List<NoteStop> noteStopColumn : noteStopColumns) {
		List<NoteStop> noteStopOrTwoLayerNoteStopColumn = new ArrayList<>();
		noteStopOrTwoLayerNoteStopColumns.add(noteStopOrTwoLayerNoteStopColumn);
		
		//join the note stops of two layer tracks
		int noteStopIndex = 0;
		for (int j = 0; j < measureColumn.size(); j++) {
			Measure measure1 = measureColumn.get(j);
			NoteTrack track = tracks.get(j);
			if (!track.isTwoLayerMode()) {
				noteStopOrTwoLayerNoteStopColumn.add(noteStopColumn.get(noteStopIndex));
				noteStopIndex++;
			} else {
				TwoLayerNoteStop twoLayerNoteStop = new TwoLayerNoteStop();
				twoLayerNoteStop.getNoteStops().add(noteStopColumn.get(noteStopIndex));
				noteStopIndex++;
				twoLayerNoteStop.getNoteStops().add(noteStopColumn.get(noteStopIndex));
				noteStopIndex++;
				noteStopOrTwoLayerNoteStopColumn.add(twoLayerNoteStop);
			}
		}
	}
	
	return noteStopOrTwoLayerNoteStopColumns;
}

public List<NoteStop> getAllNoteStopsOfTrackIndexFromMeasureIndex(int trackIndex, int measureIndex, int layer) {
	NoteTrack noteTrack = tracks.get(trackIndex);
	return noteTrack.getAllNoteStopsFromMeasureIndex(measureIndex, layer);
}

public List<NoteStop> getAllNoteStopsOfTrackIndex(int trackIndex, int layer) {
	return getAllNoteStopsOfTrackIndexFromMeasureIndex(trackIndex, 0, layer);
}

/**
 * For each measure the search order is first layer, second layer, then grace notes hung on
 * first-layer stops and then on second-layer stops. Tracks and measures go in list order. Matching
 * uses List.contains, so NoteStop equality decides. Returns null when nothing matches.
 */
public Measure getMeasureContainingNoteStop(NoteStop noteStop) {
	Measure measure = null;
	for (NoteTrack noteTrack: tracks) {
		for (Measure m: noteTrack.getMeasures()) {
			if (m.getNoteStops().contains(noteStop)) {
				return m;
			} else if (m.getNoteStops2().contains(noteStop)) {
				return m;
			} else {
				//check if this is the graced notes
				boolean foundGraceNotes = false;
				for (NoteStop internalNoteStop: m.getNoteStops()) {
					if (internalNoteStop.getGracedNotes() != null && internalNoteStop.getGracedNotes().contains(noteStop)) {
						foundGraceNotes = true;
						break;
					}
				}
				if (foundGraceNotes) {
					return m;
				} 
				for (NoteStop internalNoteStop : m.getNoteStops2()) {
					if (internalNoteStop.getGracedNotes() != null && internalNoteStop.getGracedNotes().contains(noteStop)) {
						foundGraceNotes = true;
						break;
					}
				}
				if (foundGraceNotes) {
					return m;
				}
			}
		} 
	}
	return measure;
}
/**
 * Same search as getMeasureContainingNoteStop, but returns the measure's position inside its own
 * track, or -1.
 */
public int getMeasureIndexContainingNoteStop(NoteStop noteStop) {
	int measureIndex = -1;
	for (NoteTrack noteTrack: tracks) {
		for (Measure m: noteTrack.getMeasures()) {
			if (m.getNoteStops().contains(noteStop)) {
				return noteTrack.getMeasures().indexOf(m);
			} else if (m.getNoteStops2().contains(noteStop)) {
				return noteTrack.getMeasures().indexOf(m);
			} else {
				//check if this is the graced notes
				boolean foundGraceNotes = false;
				for (NoteStop internalNoteStop: m.getNoteStops()) {
					if (internalNoteStop.getGracedNotes() != null && internalNoteStop.getGracedNotes().contains(noteStop)) {
						foundGraceNotes = true;
						break;
					}
				}
				if (foundGraceNotes) {
					return noteTrack.getMeasures().indexOf(m);
				} 
				for (NoteStop internalNoteStop : m.getNoteStops2()) {
					if (internalNoteStop.getGracedNotes() != null && internalNoteStop.getGracedNotes().contains(noteStop)) {
						foundGraceNotes = true;
						break;
					}
				}
				if (foundGraceNotes) {
					return noteTrack.getMeasures().indexOf(m);
				}
			}
		}
	}
	return measureIndex;
}
/**
 * This can be a slow method because of 4 nested loops
 * @param graceNoteStop
 */
public NoteStop getNoteStopContainingGraceNoteStop(NoteStop graceNoteStop) {
	// Returns the first-layer or second-layer stop whose grace list holds the given stop, or null
	// when no stop does.
	NoteStop noteStop = null;
	for (NoteTrack noteTrack: tracks) {
		for (Measure m: noteTrack.getMeasures()) {
			for (NoteStop internalNoteStop : m.getNoteStops()) {
				if (internalNoteStop.getGracedNotes() != null && internalNoteStop.getGracedNotes().contains(graceNoteStop)) {
					return internalNoteStop;
				}
			} 
			for (NoteStop internalNoteStop : m.getNoteStops2()) {
				if (internalNoteStop.getGracedNotes() != null && internalNoteStop.getGracedNotes().contains(graceNoteStop)) {
					return internalNoteStop;
				}
			}
		}
	}
	return noteStop;
}

/**
 * Goes from the last measure index backwards and, at each index, through the tracks in order. Only
 * first-layer chords count. Tracks shorter than the index are skipped.
 */
public Measure getLastMeasureHavingChord() {
	//search from last measure
	int measureCount = getMeasureCount();
	
	for (int i = measureCount - 1; i >= 0; i--) {
		for (NoteTrack track : tracks) {
			
			if (i < track.getMeasures().size()) {
				Measure measure = track.getMeasures().get(i);
				for (NoteStop noteStop : measure.getNoteStops()) {
					//logic for the first layer
					if (noteStop.getChord() != null) {
						return measure;
					}
				}
			}
		}
	}
	return null;
}

/**
 * Length of the longest track in measures; 0 when there are no tracks.
 */
public int getMeasureCount() {
	int measureCount = 0;
	
	for (NoteTrack track : tracks) {
		measureCount = Math.max(measureCount, track.getMeasures().size());
	}
	
	return measureCount;
}

/**
 * Uses the same layer and grace search as checkMeasureContainsNoteStop and reports the track's
 * position via indexOf, or -1.
 */
public int getTrackIndexContainingNoteStop(NoteStop noteStop) {
	for (NoteTrack track : tracks) {
		for (Measure measure : track.getMeasures()) {
			if (checkMeasureContainsNoteStop(measure, noteStop)) {
				return tracks.indexOf(track);
			}
		}
	}
	return -1;
}
private boolean checkMeasureContainsNoteStop(Measure measure, NoteStop noteStop) {
	if (measure.getNoteStops().contains(noteStop)) {
		return true;
	} else if (measure.getNoteStops2().contains(noteStop)) {
		return true;
	} else {
		//check if this is the graced notes
		for (NoteStop internalNoteStop: measure.getNoteStops()) {
			if (internalNoteStop.getGracedNotes() != null && internalNoteStop.getGracedNotes().contains(noteStop)) {
				return true;
			}
		} 
		for (NoteStop internalNoteStop : measure.getNoteStops2()) {
			if (internalNoteStop.getGracedNotes() != null && internalNoteStop.getGracedNotes().contains(noteStop)) {
				return true;
			}
		}
	}
	return false;
}
public NoteTrack getTrackContainingNoteStop(NoteStop noteStop) {
	for (NoteTrack track : tracks) {
		for (Measure measure : track.getMeasures()) {
			if (checkMeasureContainsNoteStop(measure, noteStop)) {
				return track;
			}
		}
	}
	return null;
}
/**
 * Stays inside the stop's own layer. At the start of a measure it takes the last stop of the
 * previous measure's same layer, but it does not look back past a previous measure whose layer is
 * empty. It returns null at the start of a track or when the stop is not in either layer list, for
 * example a grace note.
 */
public NoteStop getNoteStopBeforeNoteStop(NoteStop noteStop) {
	NoteStop retVal = null;	
	for (NoteTrack track : tracks) {
		for (Measure measure : track.getMeasures()) {
			if (measure.getNoteStops().contains(noteStop)) {
				int index = measure.getNoteStops().indexOf(noteStop);
				if (index > 0) {
					retVal = measure.getNoteStops().get(index - 1);
				} else {
					//get previous measure
					index = track.getMeasures().indexOf(measure);
					if (index > 0) {
						Measure previousMeasure = track.getMeasures().get(index - 1);
						if (previousMeasure.getNoteStops().size() > 0) {
							retVal = previousMeasure.getNoteStops().get(previousMeasure.getNoteStops().size() - 1);
						}
					}
				}
				return retVal;
			} else if (measure.getNoteStops2().contains(noteStop)) {
				int index = measure.getNoteStops2().indexOf(noteStop);
				if (index > 0) {
					retVal = measure.getNoteStops2().get(index - 1);
				} else {
					//get previous measure
					index = track.getMeasures().indexOf(measure);
					if (index > 0) {
						Measure previousMeasure = track.getMeasures().get(index - 1);
						if (previousMeasure.getNoteStops2().size() > 0) {
							retVal = previousMeasure.getNoteStops2().get(previousMeasure.getNoteStops2().size() - 1);
						}
					}
				}
				return retVal;
			} 
		}
	}
	return retVal;

}

/**
 * Mirror of getNoteStopBeforeNoteStop: it moves forward within the same layer and returns null at
 * the track end or when the next measure's layer is empty.
 */
public NoteStop getNoteStopAfterNoteStop(NoteStop noteStop) {
	NoteStop retVal = null;	
	for (NoteTrack track : tracks) {
		for (Measure measure : track.getMeasures()) {
			if (measure.getNoteStops().contains(noteStop)) {
				int index = measure.getNoteStops().indexOf(noteStop);
				if (index < measure.getNoteStops().size() - 1) {
					retVal = measure.getNoteStops().get(index + 1);
				} else {
					//get first note stop of next measure
					index = track.getMeasures().indexOf(measure);
					if (index < track.getMeasures().size() - 1) {
						Measure nextMeasure = track.getMeasures().get(index + 1);
						if (nextMeasure.getNoteStops().size() > 0) {
							retVal = nextMeasure.getNoteStops().get(0);
						}
					}
				}
				return retVal;
			} else if (measure.getNoteStops2().contains(noteStop)) {
				int index = measure.getNoteStops2().indexOf(noteStop);
				if (index < measure.getNoteStops2().size() - 1) {
					retVal = measure.getNoteStops2().get(index + 1);
				} else {
					//get first note stop of next measure
					index = track.getMeasures().indexOf(measure);
					if (index < track.getMeasures().size() - 1) {
						Measure nextMeasure = track.getMeasures().get(index + 1);
						if (nextMeasure.getNoteStops2().size() > 0) {
							retVal = nextMeasure.getNoteStops2().get(0);
						}
					}
				}
				return retVal;
			} 
		}
	}
	return retVal;

}

/**
 * get first note stop to begin the playing
 * @param startingNoteStop
 */
public NoteStop getFirstNoteStopOfPartInTrack(int trackIndex, NoteStop startingNoteStop) {
	// Without a starting stop, playback starts at the track's first sounding stop.
	if (startingNoteStop == null) {
		return getFirstSoundNoteStopOfTrackIndex(trackIndex);
	}
	// Maps a stop that may belong to another track onto this track. It takes the same measure
	// index and the same time offset from the start of the measure, then returns the first
	// first-layer stop of this track that starts at or after that offset.
	NoteTrack track = tracks.get(trackIndex);
	
	int measureIndex = getMeasureIndexContainingNoteStop(startingNoteStop);
	
	if (track.getMeasures().size() <= measureIndex) {
		return null;
	}
	
	//calculate starting note in note stop index
	int nn1920thsToStartingNoteStop = 0;
	// Sums the lengths of the stops that come before the starting stop in its own layer. For
	// example, two earlier stops of 480 give an offset of 960.
	Measure startingMeasure = getMeasureContainingNoteStop(startingNoteStop);
	
	if (startingMeasure.getNoteStops().contains(startingNoteStop)) {
		int ioc = startingMeasure.getNoteStops().indexOf(startingNoteStop);
		for (int i = 0; i < ioc; i++) {
			NoteStop previousNoteStop = startingMeasure.getNoteStops().get(i);
			nn1920thsToStartingNoteStop += previousNoteStop.getNumOf1920ths();
		}
	} else {
		int ioc = startingMeasure.getNoteStops2().indexOf(startingNoteStop);
		for (int i = 0; i < ioc; i++) {
			NoteStop previousNoteStop = startingMeasure.getNoteStops2().get(i);
			nn1920thsToStartingNoteStop += previousNoteStop.getNumOf1920ths();
		}
	}
	
	Measure traversingMeasure = track.getMeasures().get(measureIndex);
	
	
	// nn1920ths is the start offset of stop i. With stops of 480, 720 and 480 and a target of 960,
	// the starts are 0 and 480, both below the target and skipped, and 1200, which returns the
	// third stop. It returns null when the measure ends first.
	int nn1920ths = 0;
	for (int i = 0; i < traversingMeasure.getNoteStops().size(); i++) {
		NoteStop ns = traversingMeasure.getNoteStops().get(i);
		if (nn1920ths < nn1920thsToStartingNoteStop) {
			nn1920ths += ns.getNumOf1920ths();
		} else {
			return ns;
		}
	}
	return null;
}
public NoteTrack getTrackContainingMeasure(Measure measure) {
	for (NoteTrack noteTrack: tracks) {
		if (noteTrack.getMeasures().contains(measure)) {
			return noteTrack;
		}
	}
	return null;
}

public int getMeasureIndex(Measure measure) {
	for (NoteTrack noteTrack: tracks) {
		if (noteTrack.getMeasures().contains(measure)) {
			return noteTrack.getMeasures().indexOf(measure);
		}
	}
	return -1;
}

/**
 * Only the first track with the largest measure count sets how many indexes are checked. Each
 * track's final measure is never checked, because i + 1 must still be inside that track, so a
 * short last measure is accepted. It returns the first index where some earlier measure is not
 * full, or -1.
 */
public int getMeasureIndexNotFullBeats() {
	NoteTrack longestTrack = null;
	for (NoteTrack noteTrack: tracks) {
		if (longestTrack == null) {
			longestTrack = noteTrack;
		} else {
			if (noteTrack.getMeasures().size() > longestTrack.getMeasures().size()) {
				longestTrack = noteTrack;
			}
		}
	}
	for (int i = 0; i < longestTrack.getMeasures().size() - 1; i++) {
		for (NoteTrack noteTrack: tracks) {
			if (i + 1 < noteTrack.getMeasures().size()) {
				Measure measure = noteTrack.getMeasures().get(i);
				if (!measure.isMeasureFullBeats()) {
					return i;
				}
			}
		}
	}
	return -1;
}

/**
 * Returns the measure just before the given one in its track, or null when it is first in its
 * track or belongs to no track.
 */
public Measure getMeasureBeforeMeasure(Measure measure) {
	for (NoteTrack noteTrack: tracks) {
		if (noteTrack.getMeasures().contains(measure)) {
			int i = noteTrack.getMeasures().indexOf(measure);
			if (i > 0) {
				return noteTrack.getMeasures().get(i - 1);
			}
		}
	}
	return null;
}

/**
 * Processes the tracks of the argument, not this song's, so getProcessedSong can run it on a copy.
 */
public void processSong(Song song) {
	for (NoteTrack noteTrack : song.tracks) {
		noteTrack.process();
	}
}
public void process() {
	processSong(this);
}
/**
 * The copy is built by the copy constructor and processed, and the copy is returned; this song is
 * never passed to processSong here.
 */
public Song getProcessedSong() {
	Song song = new Song(this);
	processSong(song);

	return song;
}

/**
 * A track counts as empty when it has no measures, or when its first measure has no stops in
 * either layer. Later measures are not examined. Tracks are collected first and removed
 * afterwards, because removing from tracks while iterating over it would throw.
 */
public void removeEmptyTracks() {
	List<NoteTrack> deletedTracks = new ArrayList<>();
	for (NoteTrack noteTrack: tracks) {
		if (noteTrack.getMeasures().size() == 0) {
			deletedTracks.add(noteTrack);
		} else {
			Measure m0 = noteTrack.getMeasures().get(0);
			if (m0.getNoteStops().size() == 0 && m0.getNoteStops2().size() == 0) {
				deletedTracks.add(noteTrack);
			}
		}
	}
	tracks.removeAll(deletedTracks);
}
/**
 * First finds every index where no track has stops in either layer, then removes those measures by
 * object from each track. Removing by object instead of by index means earlier removals do not
 * shift the later targets. At least one track is needed, because getLongestTrack returns null
 * otherwise.
 */
public void removeEmptyMeasureColumns() {
	NoteTrack longestTrack = getLongestTrack();
	
	List<Integer> indexOfEmptyMeasures = new ArrayList<>();
	
	for (int i = 0; i < longestTrack.getMeasures().size(); i++) {
		boolean emptyMeasure = true;
		for (NoteTrack track : tracks) {
			if (track.getMeasures().size() > i) {
				Measure measure = track.getMeasures().get(i);
				if (measure.getNoteStops().size() > 0 ||
					measure.getNoteStops2().size() > 0) {
					emptyMeasure = false;
					break;
				}
			}
		}
		if (emptyMeasure) {
			indexOfEmptyMeasures.add(Integer.valueOf(i));
		}
	}
	
	for (NoteTrack track: tracks) {
		List<Measure> deletedMeasures = new ArrayList<>();
		for (Integer index: indexOfEmptyMeasures) {
			if (track.getMeasures().size() > index.intValue()) {
				deletedMeasures.add(track.getMeasures().get(index.intValue()));
			}
		}
		track.getMeasures().removeAll(deletedMeasures);
	}

}

/**
 * Builds new Measure objects through the Measure copy constructor, so later accidental and sustain
 * changes do not touch the song's own measures.
 */
private List<Measure> copyMeasureColumn(List<Measure> measureColumn){
	List<Measure> copiedMeasureColumn = new ArrayList<>();
	for (Measure measure : measureColumn) {
		Measure copiedMeasure = new Measure(measure);
		copiedMeasureColumn.add(copiedMeasure);
	}
	return copiedMeasureColumn;
}


/**
 * Returns a new song whose tracks hold the unrolled playback order as plain measure lists, with
 * repeats and jumps written out. Only the settings listed are copied; staffSplitting takes the
 * constructor default, and the pickup settings are not set. A column in which a track's measure is
 * empty in both layers is left out of that track, so tracks may end up with different lengths.
 */
public Song getFlattenedSong() {
	Song song = new Song();
	
	song.name = this.name;
	song.version = this.version;
	song.tempo = this.tempo;
	song.timeSignature = this.timeSignature;
	song.tone = this.tone;
	song.showTrackNames = this.showTrackNames;
	song.showTempo = this.showTempo;
	song.useConcertPitch = this.useConcertPitch;
	

	song.songFormat = new SongFormat();
	song.songFormat.setLyricFontSize(this.songFormat.getLyricFontSize());
	song.songFormat.setChordFontSize(this.songFormat.getChordFontSize());
	song.songFormat.setQuarterNoteSpace(this.songFormat.getQuarterNoteSpace());
	song.songFormat.setStaffSize(this.songFormat.getStaffSize());
	song.songFormat.setStaffHeight(this.songFormat.getStaffHeight());
	song.songFormat.setBeamingTimeSignature(this.songFormat.getBeamingTimeSignature());
	
	// Flattening guarantees that a measure played twice appears as two distinct objects in the new
	// tracks.
	List<List<Measure>> measureColumns = calculateMeasureColumnsForPlaybackFromMeasureIndex(0, -1, true);
	
	for (int i = 0; i < this.tracks.size(); i++) {
		NoteTrack track = this.tracks.get(i);
		NoteTrack newTrack = new NoteTrack();
		song.tracks.add(newTrack);
		newTrack.setAccompany(track.isAccompany());
		newTrack.setClef(track.getClef());
		newTrack.setInstrument(track.getInstrument());
		newTrack.setTone(track.getTone());
		newTrack.setTransposingSemitone(track.getTransposingSemitone());
		newTrack.setMeasures(new ArrayList<>());
		for (List<Measure> measureColumn : measureColumns) {
			Measure measure = measureColumn.get(i);
			if (measure.getNoteStops().size() > 0 || measure.getNoteStops2().size() > 0) {
				newTrack.getMeasures().add(measure);
			}
		}
	}
	
	return song;
}


/**
 * Builds the player for a range starting at noteStopFrom (or the song start when null) and ending
 * at noteStopTo when given. It computes the columns and time that come before the start, the note
 * stop columns to show and play, tempo groups, metronome beats for count-in and pickup, and the
 * start position. It returns null when there is nothing to play, though the player field has been
 * replaced by then.
 */
public SongPlayer64 getPlayer(SongDetailActivity activity, NoteStop noteStopFrom, NoteStop noteStopTo, SongRenderer animator, 
		int numOfMeasures, boolean includeBeepMeasure) {
	int measureIndexFrom = 0;
	
	if (noteStopFrom != null) {
		measureIndexFrom = getMeasureIndexContainingNoteStop(noteStopFrom);
	}
	
	// An unknown starting stop falls back to the first measure.
	if (measureIndexFrom == -1) {
		measureIndexFrom = 0;
	}
	
	int noteStopIndex = 0,
		duration = 0;
	// Unrolls the song from 0 for measureIndexFrom measures, repeats included, and adds up their
	// note stop column counts and time signature lengths. These become the absolute column index
	// and tick at which the chosen measure starts.
	if (measureIndexFrom > 0) {
		List<List<Measure>> measureColumnsBeforePlayingMeasure = calculateMeasureColumnsForPlaybackFromMeasureIndex(0, measureIndexFrom, false);

		for (List<Measure> measureColumn : measureColumnsBeforePlayingMeasure) {
			
			List<List<NoteStop>> noteStopColumns = calculateNoteStopsColumnsForMeasureColumn(measureColumn, false);
			noteStopIndex += noteStopColumns.size();
			duration += measureColumn.get(0).getTimeSignature().getNumOf1920ths();
		}
	}
	
	//calculating how many measure to play
	int numberOfPlayingMeasures = 0;
	
	for (NoteTrack noteTrack : tracks) {
		numberOfPlayingMeasures = Math.max(numberOfPlayingMeasures, noteTrack.getMeasures().size());
	}
	
	// numOfMeasures of -1 keeps every measure; it is passed through as the playback limit.
	List<List<Measure>> measureColumns = calculateMeasureColumnsForPlaybackFromMeasureIndex(measureIndexFrom, numOfMeasures, false);
	
	int startingNoteStopColumnIndex = 0;
	// Finds which onset column of the first played measure holds the starting stop, looking inside
	// two-layer wrappers as well. The inner break only leaves the current column.
	if (noteStopFrom != null && measureColumns.size() > 0) {
		List<List<NoteStop>> noteStopColumns = this.calculateNoteStopsColumnsForMeasureColumn(measureColumns.get(0), false);
		for (int i = 0; i < noteStopColumns.size(); i++) {
			List<NoteStop> noteStopColumn = noteStopColumns.get(i);
			for (NoteStop noteStop : noteStopColumn) {
				if (noteStop instanceof TwoLayerNoteStop) {
					if (((TwoLayerNoteStop)noteStop).getNoteStops().contains(noteStopFrom)) {
						startingNoteStopColumnIndex = i;
						break;
					}
				} else {
					if (noteStopFrom == noteStop) {
						startingNoteStopColumnIndex = i;
						break;
					}
				} 
			}
		}
	}
	
	
	List<List<Measure>> copiedMeasureColumns = new ArrayList<>();

	//get list of noteStops for playing
	List<List<NoteStop>> allPlayingNoteStops = new ArrayList<>();
	List<List<NoteStop>> combinedNoteStops = new ArrayList<>();
	int lastBeatWithSignatureChange = 0;
	
	
	// Each TempoInfo covers a run of consecutive onset columns that share a tempo. The first run
	// loses the columns skipped before the starting stop. For example, three measures of four
	// columns at tempos 100, 100 and 120, starting at column 1, give {7 columns at 100} and {4
	// columns at 120}.
	List<TempoInfo> tempoInfoList = new ArrayList<>();
	int currentBeats = 0;
	
	for (int i = 0; i < measureColumns.size(); i++) {
		List<Measure> measureColumn = measureColumns.get(i);
		
		List<List<NoteStop>> noteStopColumns = calculateNoteStopsColumnsForMeasureColumn(measureColumn, false);
		allPlayingNoteStops.addAll(noteStopColumns);

		//apply tempo properties
		if (i > 0) {
			List<Measure> previousMeasureColumn = measureColumns.get(i-1);
			Measure measure = getNonNilMeasure(measureColumn);
			Measure previousMeasure = getNonNilMeasure(previousMeasureColumn);
			
			// Tempo is compared between reference measures of neighbouring columns; a change
			// closes the run that belonged to the previous tempo.
			if (measure.getTempo() != previousMeasure.getTempo()) {
				//add to tempo group
				TempoInfo tempoInfo = new TempoInfo();
				tempoInfo.numberOfNotes = currentBeats - lastBeatWithSignatureChange;
				tempoInfo.tempo = previousMeasure.getTempo();
				if (tempoInfoList.size() == 0) {
					tempoInfo.numberOfNotes -= startingNoteStopColumnIndex;
				}
				tempoInfoList.add(tempoInfo);
				
				
				lastBeatWithSignatureChange = currentBeats;
			}
			
		}
		currentBeats += noteStopColumns.size();
	}
	
	// Closes the last run using the tempo of the final played column.
	if (currentBeats > lastBeatWithSignatureChange) {
		TempoInfo tempoInfo = new TempoInfo();
		tempoInfo.numberOfNotes = currentBeats - lastBeatWithSignatureChange;
		tempoInfo.tempo = getNonNilMeasure(measureColumns.get(measureColumns.size() - 1)).getTempo();
		if (tempoInfoList.isEmpty()) {
			tempoInfo.numberOfNotes -= startingNoteStopColumnIndex;
		}
		
		tempoInfoList.add(tempoInfo);
	}
	List<List<NoteStop>> allPlayingNoteStopsSubList = null;
	
	// The display list starts at the starting column. It stays null when that index is out of
	// range, which makes the method return null further down.
	if (startingNoteStopColumnIndex > -1 && startingNoteStopColumnIndex < allPlayingNoteStops.size()) {
		allPlayingNoteStopsSubList = allPlayingNoteStops.subList(startingNoteStopColumnIndex, allPlayingNoteStops.size());
	}
	
	int endingNoteStopColumnIndex = -1;
	
	// Searches from the start for the first column that directly lists noteStopTo; playback then
	// ends with that column included.
	if (noteStopTo != null) {
		for (int i=0; i<allPlayingNoteStopsSubList.size(); i++) {
			List<NoteStop> noteStopColumn = allPlayingNoteStopsSubList.get(i);
			if (noteStopColumn.contains(noteStopTo)) {
				endingNoteStopColumnIndex = i;
				break;
			}
		}
	}
	//limiting number of measures in allPlayingNoteStopsSubList

	if (endingNoteStopColumnIndex != -1) {
		allPlayingNoteStopsSubList = allPlayingNoteStopsSubList.subList(0, endingNoteStopColumnIndex + 1);
	}
	
	// Accidentals from each copied measure's key are applied to the copies only, so the song's own
	// notes keep their written accidentals while the player gets sounding pitches.
	for (List<Measure> measureColumn : measureColumns) {
		List<Measure> newMeasureColumn = copyMeasureColumn(measureColumn);
		copiedMeasureColumns.add(newMeasureColumn);
		for (Measure measure: newMeasureColumn) {
			Accidental defaultAccidental = MusicTheoryHelper.getToneAccidental(measure.getTone());
			List<Integer> affectedNoteLevels = MusicTheoryHelper.getAffectedNoteLevelByTone(measure.getTone());
			SongProcessingHelper.applyAccidentalForMeasure(measure.getNoteStops(), defaultAccidental, affectedNoteLevels);
			SongProcessingHelper.applyAccidentalForMeasure(measure.getNoteStops2(), defaultAccidental, affectedNoteLevels);
		}
	}
	
	int startingPlaybackNoteStopIndex = 0;
	int startingPlaybackNote1920ths = 0;
	// Finds the starting stop's onset column again. startingPlaybackNote1920ths is the sum of the
	// playing lengths of the stops before it in its own layer, which gives its tick offset inside
	// the measure.
	if (noteStopFrom != null) {
		//find index of playing noteStop from calculated measure columns
		List<List<NoteStop>> allNoteStopColumns = 
				calculateNoteStopsColumnsForMeasureColumn(measureColumns.get(0), false);
		
		for (int i = 0; i < allNoteStopColumns.size(); i++) {
			List<NoteStop> currentNoteStopColumn = allNoteStopColumns.get(i);
			boolean found = false;
			for (NoteStop noteStop: currentNoteStopColumn) {
				if (noteStop instanceof TwoLayerNoteStop) {
					if (((TwoLayerNoteStop) noteStop).getNoteStops().contains(noteStopFrom)) {
						found = true;
						break;
					}
				} else {
					if (noteStop == noteStopFrom) {
						found = true;
						break;
					}
				}
			}
			if (found) {
				startingPlaybackNoteStopIndex = i;
				break;
			}
		}
		
		//find 1920ths of playing noteStop from calculated measure columns
		Measure measureOfPlaybackNoteStop = getMeasureContainingNoteStop(noteStopFrom);
		if (measureOfPlaybackNoteStop.getNoteStops().contains(noteStopFrom)) {
			int index = measureOfPlaybackNoteStop.getNoteStops().indexOf(noteStopFrom);
			for (int i = 0; i < index; i++) {
				NoteStop ns = measureOfPlaybackNoteStop.getNoteStops().get(i);
				startingPlaybackNote1920ths += ns.getPlayingNumOf1920ths();
			}
		} else if (measureOfPlaybackNoteStop.getNoteStops2().contains(noteStopFrom)) {
			int index = measureOfPlaybackNoteStop.getNoteStops2().indexOf(noteStopFrom);
			for (int i = 0; i < index; i++) {
				NoteStop ns = measureOfPlaybackNoteStop.getNoteStops2().get(i);
				startingPlaybackNote1920ths += ns.getPlayingNumOf1920ths();
			}
		}
	}
	
	if (startingPlaybackNoteStopIndex > -1 && startingPlaybackNoteStopIndex < allPlayingNoteStops.size()) {
		allPlayingNoteStops.subList(startingPlaybackNoteStopIndex, allPlayingNoteStops.size());
	}
	
	for (List<Measure> eachColumnOfMeasures: copiedMeasureColumns) {
		// Onset columns with sustain handling are built from the copies, so the stretched playing
		// lengths and fillers change only the copies.
		combinedNoteStops.addAll(this.calculateNoteStopsColumnsForMeasureColumn(eachColumnOfMeasures, true));
	}
	
	List<List<NoteStop>> allPlayingNoteStopsToPlay = null;
	// Cut to the same start and end columns as the display list so the two lists stay
	// index-aligned.
	if (startingNoteStopColumnIndex > -1 && startingNoteStopColumnIndex < combinedNoteStops.size()) {
		allPlayingNoteStopsToPlay = combinedNoteStops.subList(startingNoteStopColumnIndex, combinedNoteStops.size());
	}
	
	if (endingNoteStopColumnIndex != -1) {
		allPlayingNoteStopsToPlay = allPlayingNoteStopsToPlay.subList(0, endingNoteStopColumnIndex + 1);
	}

	player = new SongPlayer64(this, activity, animator);		
	
	if (allPlayingNoteStopsSubList == null || allPlayingNoteStopsSubList.size() == 0) {
		return null;
	}
	
	//to prepare beep measure information we have to get info from original measures here
	short totalTs1920ths = 0;
	int pickUpBeats1920ths = 0;
	int beepBeats = 0;
	// A pickup is recognised only when playback starts at measure 0 and the first measure of the
	// longest track has a time signature different from the song's. pickUpBeats1920ths is the part
	// of a full measure that is missing. For example, a 480 pickup in a 1920 measure leaves 1440.
	if (measureIndexFrom == 0) {
		Measure firstMeasure = this.getLongestTrack().getMeasures().get(0);
		if (!firstMeasure.getTimeSignature().equals(this.timeSignature)) {
			totalTs1920ths = firstMeasure.getTimeSignature().getNumOf1920ths();
			pickUpBeats1920ths = this.timeSignature.getNumOf1920ths() - totalTs1920ths; 
		}
	}
	
	
	// The missing part is rounded up to whole metronome beats. 1440 with a 480 beat gives 3, and
	// 1000 with a 480 beat gives 2 with a remainder, so 3.
	if (noteStopFrom == null) {
		if (totalTs1920ths != 0) {
			short beatLength = calculateMetronomeBeatLength(this.timeSignature).getNumOf1920ths();
			beepBeats = pickUpBeats1920ths / beatLength;
			if (pickUpBeats1920ths % beatLength > 0) {
				beepBeats ++;
			}
		} else {
			pickUpBeats1920ths = 0;
			beepBeats = 0;
		}
	} else {
		Measure measureContainingFromNotestop = getMeasureContainingNoteStop(noteStopFrom);
		if (measureContainingFromNotestop != null) {
			boolean isTop = measureContainingFromNotestop.getNoteStops().contains(noteStopFrom);
			
			List<NoteStop> noteStopsContainingFromNoteStop = isTop ? measureContainingFromNotestop.getNoteStops() :
				measureContainingFromNotestop.getNoteStops2();
			int ioc = noteStopsContainingFromNoteStop.indexOf(noteStopFrom);
			// Starting mid-measure adds the time of the stops before the start in their layer. The
			// beat comes from the song's time signature when there is a pickup and from the
			// measure itself otherwise. For example, 720 before the start with a 480 beat gives 2
			// beats.
			if (ioc != 0) {
				//calculate 1920ths from the last beat
				short beatLength;
				int pickUpBeats1920thsPad = 0; 
				if (totalTs1920ths == 0) {
					short ts1920ths = measureContainingFromNotestop.getTimeSignature().getNumOf1920ths();
					beatLength = measureContainingFromNotestop.calculateMetronomeBeatLength().getNumOf1920ths();
					pickUpBeats1920ths = 0;
				} else { 
					short ts1920ths = this.timeSignature.getNumOf1920ths();
					beatLength = calculateMetronomeBeatLength(this.timeSignature).getNumOf1920ths();
				}
				
				//count up to from note stop
				for (int i = 0; i < ioc; i++) {
					NoteStop ns = noteStopsContainingFromNoteStop.get(i);
					pickUpBeats1920thsPad += ns.getNumOf1920ths();
				}
				pickUpBeats1920ths = pickUpBeats1920thsPad + pickUpBeats1920ths;
				
				beepBeats = pickUpBeats1920ths / beatLength;
				if (pickUpBeats1920ths % beatLength > 0) {
					beepBeats ++;
				}
			} else {
				if (totalTs1920ths != 0) {
					short beatLength = calculateMetronomeBeatLength(this.timeSignature).getNumOf1920ths();
					beepBeats = pickUpBeats1920ths / beatLength;
					if (pickUpBeats1920ths % beatLength > 0) {
						beepBeats ++;
					}
				} else {
					pickUpBeats1920ths = 0;
					beepBeats = 0;
				}
			}
			
			
		} else {
			pickUpBeats1920ths = 0;
			beepBeats = 0;
		}
		
	}

	//prepare strong and weak beats for beep
	List<Integer> strongBeepBeats = new ArrayList<>();
	List<Integer> weakBeepBeats = new ArrayList<>();
	int countInBeep1920ths = 0;
	
	// A full count-in measure is added only when asked for and when the pickup or mid-measure
	// lead-in gives fewer than two beats.
	if (includeBeepMeasure && beepBeats < 2) {
		countInBeep1920ths = applyCountInMeasure(strongBeepBeats, weakBeepBeats); 
	}
	
	int totalBeepBeats = strongBeepBeats.size() + weakBeepBeats.size();
	
	short tsMeasure1920ths, beatLength1920ths;
	
	int offset1920ths = 0;
	
	// The sound begins after the missing pickup time plus the count-in length.
	offset1920ths = pickUpBeats1920ths + countInBeep1920ths;
	
	// Without a pickup, the first measure's beats use the first played column's own time
	// signature. With a pickup, the first measure's beat grid uses the full song time signature.
	if (totalTs1920ths == 0) {
		//generate measure info
		Measure firstMeasure = getNonEmptyMeasureOfMeasureColumn(measureColumns.get(0));
		
		tsMeasure1920ths = firstMeasure.getTimeSignature().getNumOf1920ths();
		beatLength1920ths = firstMeasure.calculateMetronomeBeatLength().getNumOf1920ths();
	
	} else {
		tsMeasure1920ths = this.timeSignature.getNumOf1920ths();
		beatLength1920ths = calculateMetronomeBeatLength(this.timeSignature).getNumOf1920ths();
		
	}
	
	// Strong beats mark the start of each played measure and weak beats each later beat inside it,
	// all shifted by the count-in. For example, with a 1920 count-in, 1920 measures and 480 beats,
	// strong beats fall at 1920 and 3840 and weak ones at 2400, 2880 and 3360.
	strongBeepBeats.add(countInBeep1920ths);
	
	//calculate weak beep beats from strong beep beats first
	int numberOfBeepBeatsPerMeasure = tsMeasure1920ths / beatLength1920ths;		
	// A measure length that is not a whole multiple of the beat is floored. A 1680 measure with a
	// 480 beat gets three beats.
	for (int j = 1; j < numberOfBeepBeatsPerMeasure; j++) {
		weakBeepBeats.add(countInBeep1920ths + j * beatLength1920ths);
	}
	
	int tsMeasureOFfFrom1920ths = tsMeasure1920ths;
	
	// tsMeasureOFfFrom1920ths is the running start of the next measure after the count-in; each
	// measure's own signature sets its beat grid.
	for (int i = 1; i < measureColumns.size(); i++) {
		List<Measure> measureColumn = measureColumns.get(i);
		Measure firstMeasure = getNonEmptyMeasureOfMeasureColumn(measureColumn);
		tsMeasure1920ths = firstMeasure.getTimeSignature().getNumOf1920ths();
		beatLength1920ths = firstMeasure.calculateMetronomeBeatLength().getNumOf1920ths();
		strongBeepBeats.add(countInBeep1920ths + tsMeasureOFfFrom1920ths);
		
		numberOfBeepBeatsPerMeasure = tsMeasure1920ths / beatLength1920ths;
		
		for (int j = 1; j < numberOfBeepBeatsPerMeasure; j++) {
			weakBeepBeats.add(countInBeep1920ths + tsMeasureOFfFrom1920ths + j * beatLength1920ths);
		}
		tsMeasureOFfFrom1920ths += tsMeasure1920ths;
	}
	
	// Absolute position of the starting stop: columns and ticks before the start measure plus the
	// offset inside it. The last argument adds the count-in beeps counted before any measure beats
	// were added to the pickup or lead-in beeps.
	player.playColumn = noteStopIndex + startingPlaybackNoteStopIndex;
	player.startTick = duration + startingPlaybackNote1920ths;
	player.setPlayingInfo(
			allPlayingNoteStopsSubList, 
			allPlayingNoteStopsToPlay,
			tempoInfoList,
			offset1920ths, 
			strongBeepBeats,
			weakBeepBeats,
			totalBeepBeats + beepBeats
			);
	return player;
}
/**
 * Denominators 1, 2 and 4 beat once per denominator unit. Others beat on a dotted group of three
 * units when the numerator is divisible by 3, as in 6/8 which gives 3/8, and on single units
 * otherwise, as in 7/8 which gives 1/8.
 */
private TimeSignature calculateMetronomeBeatLength(TimeSignature timeSignature) {
	switch (timeSignature.getDenominator()) {
	case 1: {
		return new TimeSignature((byte) 1, (byte) 1);
	}
	case 2: {
		return new TimeSignature((byte) 1, (byte) 2);
	}
	case 4: {
		return new TimeSignature((byte) 1, (byte) 4);
	}
	default: {
		if (timeSignature.getNumerator() % 3 == 0) {
			//dotted 
			return new TimeSignature((byte) 3, timeSignature.getDenominator());
		} else {
			return new TimeSignature((byte) 1, timeSignature.getDenominator());
		}
	}
	}
}
/**
 * Fills the count-in beats from the song's time signature and returns the count-in length. Only
 * denominators 2, 4 and 8 get a count-in; any other returns 0 and adds nothing. For example, 3/4
 * gives a strong beat at 0, weak beats at 480 and 960, and one measure of length.
 */
private int applyCountInMeasure(List<Integer> strongBeepBeats, List<Integer> weakBeepBeats) {
	int offset1920ths = 0;
	if (timeSignature.getDenominator() == 2 ||
		timeSignature.getDenominator() == 4 ||
		timeSignature.getDenominator() == 8) {
		//other denominators get no count-in measure
		int measureTs1920ths = timeSignature.getNumOf1920ths();
		
		//always add beat at the beginning.
		strongBeepBeats.add(Integer.valueOf(0));
		
		// Each half-note beat after the first is a weak beep 960 apart.
		if (timeSignature.getDenominator() == 2) {
			offset1920ths = measureTs1920ths;
			
			for (int i = 1; i < timeSignature.getNumerator(); i++) {
				weakBeepBeats.add(Integer.valueOf(i * (1920/2)));
			}
		} else if (timeSignature.getDenominator() == 4) {
			// In x/4, weak beeps fall every 480 after the downbeat.
			for (int i = 1; i < timeSignature.getNumerator(); i++) {
				weakBeepBeats.add(Integer.valueOf(i * (1920/4)));
			}
			offset1920ths = measureTs1920ths;
		} else if (timeSignature.getDenominator() == 8) {
			// In x/8 with a numerator divisible by 3, beats group in threes, 720 apart. 3/8 is so
			// short that the count-in spans two measures, with a strong beep at the start of each
			// (0 and 720). 6/8 gets one weak beep at 720 and 9/8 gets 720 and 1440.
			if (timeSignature.getNumerator() % 3 == 0) {
				//let's assume that this is triple eighth notes
				if (timeSignature.getNumerator() == 3) {
					strongBeepBeats.add(Integer.valueOf(1920/8*3));
					
					offset1920ths = 2*measureTs1920ths;
				} else {
					//add weak beeps
					for (int i = 3; i < timeSignature.getNumerator(); i+=3) {
						weakBeepBeats.add(Integer.valueOf(i * 1920/8));
					}
					offset1920ths = measureTs1920ths;
				}
			} else if (timeSignature.getNumerator() % 2 == 0) {
				// Even x/8 groups beats in pairs, 480 apart. 2/8 also uses two measures, with
				// strong beeps at 0 and 480, while 4/8 adds a weak beep at 480. Odd numerators not
				// divisible by 3, such as 5/8, get only the downbeat and an offset of 0.
				if (timeSignature.getNumerator() == 2) {
					strongBeepBeats.add(Integer.valueOf(1920/4));
					
					offset1920ths = 2*measureTs1920ths;
				} else {
					//add weak beeps
					for (int i = 2; i < timeSignature.getNumerator(); i+=2) {
						weakBeepBeats.add(Integer.valueOf(i * 1920/8));
					}
					offset1920ths = measureTs1920ths;
				}
			}
		}
	}
	
	
	return offset1920ths;
}
/**
 * Returns the first measure with stops in either layer, or null when the column is all empty or
 * placeholders.
 */
private Measure getNonEmptyMeasureOfMeasureColumn(List<Measure> measureColumn) {
	Measure nonNilMeasure = null;
	for (Measure measure: measureColumn) {
		if (measure.getNoteStops().size() > 0 || measure.getNoteStops2().size() > 0) {
			nonNilMeasure = measure;
			break;
		}
	}
	return nonNilMeasure;
}
/**
 * Stops the cached player and clears it so a later call builds a new one.
 */
private void stopPlaying() {
	if (player != null) {
		player.stopPlayback();
		player = null;
	}
}

/**
 * Dropping the cached player makes the next playSingleNote build one from the current track
 * settings.
 */
public void updateTrackInfo() {
	player = null;
}
private Measure getNonNilMeasure(List<Measure> measureColumn) {
	for (Measure measure: measureColumn) {
		if (measure != null && measure.getNoteStops().size() > 0 || measure.getNoteStops2().size() > 0) {
			return measure;
		}
	}
	return null;
}

/**
 * Builds a compound command: one child per non-drum track, then the key change. The key change
 * comes last, so the track commands are created while the song still has its old key. Its result
 * map holds "allNotesTransposed", true only when every child reports true. Each child must return
 * a result map with that key, or the unboxing fails.
 */
public Command getTransposeCommand(Tone newTone, boolean transposeNotes, boolean transposeUp) {
	CompoundCommand commands = new CompoundCommand();
	List<Command> childCommands = new ArrayList<>();
	commands.setChildCommands(childCommands);
	
	int semitones = 0;
	// When notes are not moved, semitones stays 0. Tracks already in the song key still take
	// newTone, while tracks in another key are passed through the helper with a zero shift.
	if (transposeNotes) {
		semitones = MusicTheoryHelper.getSemitonesFromToneToTone(this.tone, newTone);
	}
	
	Accidental defaultAccidental = MusicTheoryHelper.getToneAccidental(newTone);
	
	boolean allNotesTransposable = true;
	
	for (NoteTrack noteTrack: tracks) {
		if (noteTrack.getInstrument() == Instrument.DRUM) {
			continue;
		}
		Tone fromTone = noteTrack.getTone();
		Tone toTone;
		if (fromTone == this.tone) {
			toTone = newTone;
		} else {
			//semitone for tracks will be the same
			toTone = MusicTheoryHelper.getTransposedTone(fromTone, semitones, defaultAccidental);
		}
		
		Command command = noteTrack.getTransposeCommand(toTone, transposeNotes, true, transposeUp);
		childCommands.add(command);
		// One track that cannot move every note marks the whole result as not fully transposed.
		if (!(boolean)command.getCommandResult().get("allNotesTransposed")) {
			allNotesTransposable = false;
		}
	}
	childCommands.add(new SongChangeKeyCommand(this, newTone));
	
	Map<String, Object> commandResult = new HashMap<>();
	commandResult.put("allNotesTransposed", allNotesTransposable);
	commands.setCommandResult(commandResult);
	
	return commands;
}
/**
 * Picks the direction itself: the key distance is normalised to 0..11, and up to 6 semitones goes
 * up while more goes down. For example, -3 becomes 9, which transposes downward.
 */
public Command getTransposeCommand(Tone newTone) {
	CompoundCommand commands = new CompoundCommand();
	List<Command> childCommands = new ArrayList<>();
	commands.setChildCommands(childCommands);
	
	int semitones = MusicTheoryHelper.getSemitonesFromToneToTone(this.tone, newTone);
	if (semitones < 0) {
		semitones += 12;
	}
	
	boolean transposingUp = semitones <= 6;
	
	Accidental defaultAccidental = MusicTheoryHelper.getToneAccidental(newTone);
	
	boolean allNotesTransposable = true;
	
	for (NoteTrack noteTrack: tracks) {
		if (noteTrack.getInstrument() == Instrument.DRUM) {
			continue;
		}
		Tone fromTone = noteTrack.getTone();
		Tone toTone;
		if (fromTone == this.tone) {
			toTone = newTone;
		} else {
			//semitone for tracks will be the same
			toTone = MusicTheoryHelper.getTransposedTone(fromTone, semitones, defaultAccidental);
		}
		
		Command command = noteTrack.getTransposeCommand(toTone, true, true, transposingUp);
		childCommands.add(command);
		if (!(Boolean) command.getCommandResult().get("allNotesTransposed")) {
			allNotesTransposable = false;
		}
	}
	childCommands.add(new SongChangeKeyCommand(this, newTone));
	
	Map<String, Object> commandResult = new HashMap<>();
	commandResult.put("allNotesTransposed", allNotesTransposable);
	commands.setCommandResult(commandResult);
	
	return commands;
}



/**
 * Calls unprocess on every track; nothing else in the song changes.
 */
public void unprocess() {
	for (NoteTrack noteTrack: tracks) {
		noteTrack.unprocess();
	}
	
}

/**
 * Collects the notes of every track from measure 0, track by track in list order.
 */
public List<SingleNote> getAllSingleNotes() {
	List<SingleNote> singleNotes = new ArrayList<>();
	for (NoteTrack track: tracks) {
		singleNotes.addAll(track.getAllSingleNoteFromMeasureIndex(0));
	}
	return singleNotes;
}

/**
 * Returns one MeasureProperties per measure index from measureIndexFrom to the end of the longest
 * track, to be used by Measure.calculateMeasureFromNoteStops. Clef comes from this track, or from
 * its last measure past its end. Tempo, signatures, repeats, endings, bar lines, directions and
 * markers come from the longest track. Key comes from the longest track only when both tracks
 * share a key.
 */
public List<MeasureProperties> getOriginalMeasurePropertiesFromMeasureIndexOfTrack(int measureIndexFrom, NoteTrack noteTrack) {
	//get longest track first
	NoteTrack longestNoteTrack = null;
	for (NoteTrack track: tracks) {
		if (longestNoteTrack == null) {
			longestNoteTrack = track;
		} else {
			if (track.getMeasures().size() > longestNoteTrack.getMeasures().size()) {
				longestNoteTrack = track;
			}
		}
	}

	List<MeasureProperties> measureProperties = new ArrayList<>();
	// If measureIndexFrom is beyond the longest track, no entries are made here and the empty case
	// below creates a default one.
	for (int i = measureIndexFrom; i < longestNoteTrack.getMeasures().size(); i++) {
		Measure measureFromLongestTrack = longestNoteTrack.getMeasures().get(i);
		//build up all settings
		MeasureProperties currentMeasureProperties = new MeasureProperties();
		if (i < noteTrack.getMeasures().size()) {
			Measure measureFromThisTrack = noteTrack.getMeasures().get(i);
			currentMeasureProperties.setClef(measureFromThisTrack.getClef());
		} else if (noteTrack.getMeasures().size() > 0) {
			currentMeasureProperties.setClef(noteTrack.getMeasures().get(noteTrack.getMeasures().size() - 1).getClef());
		}
		currentMeasureProperties.setTempo(measureFromLongestTrack.getTempo());
		currentMeasureProperties.setTimeSignature(measureFromLongestTrack.getTimeSignature());
		currentMeasureProperties.setBeamingTimeSignature(measureFromLongestTrack.getBeamingTimeSignature());
		
		if (noteTrack.getTone() == longestNoteTrack.getTone()) {
			currentMeasureProperties.setTone(measureFromLongestTrack.getTone());
		}
		currentMeasureProperties.setRepeatBegin(measureFromLongestTrack.isRepeatBegin());
		currentMeasureProperties.setRepeatEnd(measureFromLongestTrack.isRepeatEnd());
		currentMeasureProperties.setEnding(measureFromLongestTrack.getEnding());
		currentMeasureProperties.setBarLine(measureFromLongestTrack.getBarLine());
		currentMeasureProperties.setRepeatDirection(measureFromLongestTrack.getRepeatDirection());
		currentMeasureProperties.setMarker(measureFromLongestTrack.getMarker());
		
		measureProperties.add(currentMeasureProperties);
	}
	
	//if the tone of this track is different from the longest track's
	if (noteTrack.getTone() != longestNoteTrack.getTone()) {
		//build up notes tone for this track only
		for (int i = measureIndexFrom; i < noteTrack.getMeasures().size(); i++) {
			// When keys differ, the measures this track already has keep their own keys.
			Measure measureFromThisTrack = noteTrack.getMeasures().get(i);
			measureProperties.get(i - measureIndexFrom).setTone(measureFromThisTrack.getTone());
		}
		
		//tones of the measures this track doesn't have yet
		List<Tone> invisibleTones = new ArrayList<>();
		// Measures this track does not have yet take the longest track's keys moved by the
		// distance between the two track keys.
		for (int i = noteTrack.getMeasures().size(); i < longestNoteTrack.getMeasures().size(); i++) {
			Measure longestTrackMeasure = longestNoteTrack.getMeasures().get(i);
			invisibleTones.add(longestTrackMeasure.getTone());
		}
		
		int semitones = MusicTheoryHelper.getSemitonesFromToneToTone(longestNoteTrack.getTone(), noteTrack.getTone());
		Accidental defaultAccidental = getSongAccidental();
		List<Tone> transposedTones = MusicTheoryHelper.getTransposedTones(invisibleTones, semitones, defaultAccidental, longestNoteTrack.getTone(), noteTrack.getTone());
		
		// Maps entry i of transposedTones to the first index past this track's end. For example,
		// starting at 2 with this track at 5 measures and the longest at 8 gives 6 entries, own
		// keys at 0..2 and transposed keys at 3..5.
		int measureDiff = noteTrack.getMeasures().size() - measureIndexFrom;
		for (int i = 0; i < transposedTones.size(); i++) {
			Tone transposedTone = transposedTones.get(i);
			measureProperties.get(i + measureDiff).setTone(transposedTone);
		}
		
	}
	//create a new measure
	if (measureProperties.isEmpty()) {
		// An empty result gets one default measure built from the song settings, using the pickup
		// signature when the song uses a pickup.
		MeasureProperties measureProp = new MeasureProperties();
		measureProp.setTempo(tempo);
		measureProp.setTimeSignature(this.usePickupMeasure ? pickUpTimeSignature : this.timeSignature);
		measureProp.setBeamingTimeSignature(songFormat.getBeamingTimeSignature());
		measureProp.setTone(noteTrack.getTone());
		measureProp.setClef(noteTrack.getClef());
		measureProp.setRepeatBegin(false);
		measureProp.setRepeatEnd(false);
		measureProp.setEnding(Ending.ENDING_NONE);
		measureProp.setBarLine(BarLine.BARLINE_SINGLE);
		measureProp.setRepeatDirection(RepeatDirection.NONE);
		measureProperties.add(measureProp);
	}
	
	// A song with a pickup that would otherwise have only the pickup measure gets a second
	// full-length measure so notes past the pickup have somewhere to flow.
	if (measureIndexFrom == 0 && measureProperties.size() == 1 && usePickupMeasure) {
		MeasureProperties measureProp = new MeasureProperties();
		measureProp.setTempo(tempo);
		measureProp.setTimeSignature(this.timeSignature);
		measureProp.setBeamingTimeSignature(songFormat.getBeamingTimeSignature());
		measureProp.setTone(noteTrack.getTone());
		measureProp.setClef(noteTrack.getClef());
		measureProp.setRepeatBegin(false);
		measureProp.setRepeatEnd(false);
		measureProp.setEnding(Ending.ENDING_NONE);
		measureProp.setBarLine(BarLine.BARLINE_SINGLE);
		measureProp.setRepeatDirection(RepeatDirection.NONE);
		measureProperties.add(measureProp);
	}
	
	
	return measureProperties;
}

/**
 * Shortcut for the first layer.
 */
public void recalculateMeasuresOfTrackromMeasureIndex(NoteTrack noteTrack, int measureIndexFrom) {
	recalculateMeasuresOfTrackFromMeasureIndex(noteTrack, measureIndexFrom, (byte) 1);
}

/**
 * Re-flows one layer of a track from measureIndexFrom. It gathers that layer's stops, rebuilds
 * measures from the track's properties and copies the result into the existing Measure objects, so
 * references held elsewhere stay valid. Surplus rebuilt measures are appended; when fewer are
 * rebuilt, trailing measures are cleared and removed.
 */
public void recalculateMeasuresOfTrackFromMeasureIndex(NoteTrack noteTrack, int measureIndexFrom, byte layer) {
	List<NoteStop> noteStops = noteTrack.getAllNoteStopsFromMeasureIndex(measureIndexFrom, layer);
	// Sets the first gathered stop to the layer being rebuilt.
	if (noteStops.size() > 0) {
		noteStops.get(0).setLayer(layer);
	}
	List<MeasureProperties> measureProperties = getOriginalMeasurePropertiesFromMeasureIndexOfTrack(measureIndexFrom, noteTrack);
	
	List<Measure> measures = Measure.calculateMeasureFromNoteStops(noteStops, measureProperties);
	
	// The number of existing measures that can be overwritten, at least 1, so a rebuild starting
	// at the track end still writes into one slot.
	int minNumOfMeasures = noteTrack.getMeasures().size() - measureIndexFrom;
	if (minNumOfMeasures == 0) {
		minNumOfMeasures = 1;
	}
	
	// Only the overlap is overwritten. For example, 3 existing measures and 5 rebuilt ones give 3
	// overwritten and 2 appended below.
	int measuresSize = Math.min(measures.size(), minNumOfMeasures);
	
	for (int i = 0; i < measuresSize; i++) {
		Measure trackMeasure = noteTrack.getMeasures().get(i + measureIndexFrom);
		
		Measure calculatedMeasure = measures.get(i);

		trackMeasure.setTempo(calculatedMeasure.getTempo());
		trackMeasure.setTimeSignature(calculatedMeasure.getTimeSignature());
		trackMeasure.setTone(calculatedMeasure.getTone());
		trackMeasure.setClef(calculatedMeasure.getClef());
		// Tempo, signature, key and clef are set whichever layer was rebuilt, but only the chosen
		// layer's stops are replaced. Each moved stop gets its back-reference pointed at the
		// measure that now holds it.
		if (layer == 1) {
			trackMeasure.getNoteStops().clear();
			trackMeasure.getNoteStops().addAll(calculatedMeasure.getNoteStops());
			
			for (NoteStop noteStop : trackMeasure.getNoteStops()) {
				//correct measure
				noteStop.setMeasure(trackMeasure);
			}
		} else {
			trackMeasure.getNoteStops2().clear();
			trackMeasure.getNoteStops2().addAll(calculatedMeasure.getNoteStops2());
			
			for (NoteStop noteStop : trackMeasure.getNoteStops2()) {
				//correct measure
				noteStop.setMeasure(trackMeasure);
			}
		}
	}
	// Leftover existing measures lose this layer's stops. At the first one that is then empty in
	// both layers, it and every measure after it are removed. The range is copied into a new list
	// first, because removeAll with a live subList view of the same list would fail.
	if (measures.size() < minNumOfMeasures) {
		for (int j = measures.size() + measureIndexFrom; j < measureIndexFrom + minNumOfMeasures; j++) {
			Measure extraTrackMeasure = noteTrack.getMeasures().get(j);
			if (layer == 1) {
				extraTrackMeasure.getNoteStops().clear();
			} else {
				extraTrackMeasure.getNoteStops2().clear();
			}
			
			if (extraTrackMeasure.getNoteStops().isEmpty() && extraTrackMeasure.getNoteStops2().isEmpty()) {
				//remove all measures behind
				List<Measure> measuresToBeDeleted = new ArrayList<>();
				measuresToBeDeleted.addAll(noteTrack.getMeasures().subList(j, noteTrack.getMeasures().size()));
				//delete this measure
				noteTrack.getMeasures().removeAll(measuresToBeDeleted);
				break;
			} 
		}
	} else if (measures.size() > minNumOfMeasures) {
		// Rebuilt measures beyond the overlap are added as new objects from the rebuilt list.
		List<Measure> extraCalculatedMeasures = measures.subList(minNumOfMeasures, measures.size());
		noteTrack.getMeasures().addAll(extraCalculatedMeasures);
	}
}

/**
 * Gives every sounding first-layer stop the same number of lyric lines and drops lyrics from
 * rests. For example, with a maximum of 2, a stop with one line gets one empty string added.
 */
public void recalculateLyricsOfTrack(NoteTrack noteTrack) {
	//get max number of lyrics per noteStop
	long maxNumberOfLyricsPerNoteStop = 0;
	for (Measure measure: noteTrack.getMeasures()) {
		for (NoteStop noteStop : measure.getNoteStops()) {
			if (!noteStop.isRestStop()) {
				maxNumberOfLyricsPerNoteStop = Math.max(maxNumberOfLyricsPerNoteStop, noteStop.getLyrics().size());
			} else {
				if (noteStop.getLyrics() != null && noteStop.getLyrics().size() > 0) {
					noteStop.getLyrics().clear();
				}
			}
		}
	}
	
	//fill in empty lyric for note stops that have lyrics count less than the max number
	
	for (Measure measure: noteTrack.getMeasures()) {
		for (NoteStop noteStop : measure.getNoteStops()) {
			if (!noteStop.isRestStop()) {
				if (noteStop.getLyrics().size() < maxNumberOfLyricsPerNoteStop) {
					if (noteStop.getLyrics() == null) {
						noteStop.setLyrics(new ArrayList<>());
					}
					int diffLenth = (int) (maxNumberOfLyricsPerNoteStop - noteStop.getLyrics().size());
					for (int i = 0; i < diffLenth; i++) {
						noteStop.getLyrics().add("");
					}
				}
			}
		}
	}
}

/**
 * Places the given stops before every existing stop of their layer and re-flows the whole track
 * from measure 0. Their layer comes from the first new stop, which is also unslurred. It always
 * returns 0, the measure where the re-flow starts.
 */
public int addNoteStopsAtBeginningOfTrack(List<NoteStop> noteStops, NoteTrack noteTrack) {
	
	//unslur
	noteStops.get(0).setSlurred(false);
	
	// The first new stop's layer is taken as the layer for the whole list.
	byte layer = noteStops.get(0).getLayer();
	
	List<NoteStop> allNoteStops = new ArrayList<>();
	allNoteStops.addAll(noteStops);
	allNoteStops.addAll(noteTrack.getAllNoteStopsFromMeasureIndex(0, layer));
	
	List<MeasureProperties> measureProperties = getOriginalMeasurePropertiesFromMeasureIndexOfTrack(0, noteTrack);
	//recalculate measure
	List<Measure> newCalculatedMeasures = Measure.calculateMeasureFromNoteStops(allNoteStops, measureProperties);

	//correct clef
	for (Measure measure : newCalculatedMeasures) {
		// Rebuilt measures all take the track's clef rather than the clef from the properties.
		measure.setClef(noteTrack.getClef());
	}
	
	// Existing measures are updated in place for the chosen layer and stop back-references are
	// redirected; rebuilt measures past the track end are appended as they are.
	for (int i = 0; i < newCalculatedMeasures.size(); i++) {
		if (i < noteTrack.getMeasures().size()) {
			Measure existingMeasure = noteTrack.getMeasures().get(i);
			Measure calculatedMeasure = newCalculatedMeasures.get(i);
			if (layer == 1) {
				existingMeasure.getNoteStops().clear();
				existingMeasure.getNoteStops().addAll(calculatedMeasure.getNoteStops());
				for (NoteStop ns : calculatedMeasure.getNoteStops()) {
					ns.setMeasure(existingMeasure);
				}
			} else {
				existingMeasure.getNoteStops2().clear();
				existingMeasure.getNoteStops2().addAll(calculatedMeasure.getNoteStops2());
				for (NoteStop ns : calculatedMeasure.getNoteStops2()) {
					ns.setMeasure(existingMeasure);
				}
			}
			
		} else {
			noteTrack.getMeasures().add(newCalculatedMeasures.get(i));
		}
	}
	//correct lyrics
	recalculateLyricsOfTrack(noteTrack);
	return 0;
}

/**
 * Inserts stops after afterNoteStop and re-flows the track. Same layer: insert right after it.
 * Other layer, non-empty in that measure: insert after the stop in that layer whose time span
 * covers where afterNoteStop begins. That layer empty: append to the nearest earlier measure that
 * has stops in it, or prepend to the track if none. First measure with that layer empty: append
 * into it. Returns the measure index where the re-flow starts.
 */
public int addNoteStopsAfterNoteStop(List<NoteStop> noteStops, NoteStop afterNoteStop) {
	int measureIndex = -1;
	Measure measure = this.getMeasureContainingNoteStop(afterNoteStop);
	
	NoteTrack noteTrack = this.getTrackContainingMeasure(measure);
	measureIndex = noteTrack.getMeasures().indexOf(measure);
		
	boolean addingPointFound = false;
	byte layer = noteStops.get(0).getLayer();
	byte afterNoteStopLayer = afterNoteStop.getLayer();
	// If afterNoteStop is not found in its layer list, nothing is inserted, but the re-flow still
	// runs.
	if (layer == afterNoteStopLayer) {
		if (layer == 1) {
			int ioc = measure.getNoteStops().indexOf(afterNoteStop);
			if (ioc != -1) {
				for (int i = 0; i < noteStops.size(); i++) {
					NoteStop newNoteStop = noteStops.get(i); 
					measure.getNoteStops().add(i + ioc + 1, newNoteStop);
				}
			}
		} else {			
			int ioc = measure.getNoteStops2().indexOf(afterNoteStop);
			if (ioc != -1) {
				for (int i = 0; i < noteStops.size(); i++) {
					NoteStop newNoteStop = noteStops.get(i); 
					measure.getNoteStops2().add(i + ioc + 1, newNoteStop);
				}
			}
		}
		recalculateMeasuresOfTrackFromMeasureIndex(noteTrack, measureIndex, layer);
	} 
	else if ((layer == 1 && measure.getNoteStops().size() > 0) || 
			 (layer == 2 && measure.getNoteStops2().size() > 0)){
		
		List<NoteStop> afterNoteStopRelatedLayerNoteStops;
		if (afterNoteStopLayer == 1) {
			afterNoteStopRelatedLayerNoteStops = measure.getNoteStops();
		} else {
			afterNoteStopRelatedLayerNoteStops = measure.getNoteStops2();
		}
		
		// afterNoteStop1920ths is the start time of afterNoteStop in its own layer.
		int ioc = afterNoteStopRelatedLayerNoteStops.indexOf(afterNoteStop);
		int afterNoteStop1920ths = 0;
		if (ioc != -1) {
			for (int i = 0; i < ioc; i++) {
				NoteStop ns = afterNoteStopRelatedLayerNoteStops.get(i);
				afterNoteStop1920ths += ns.getNumOf1920ths();
			}
		}
		
		List<NoteStop> relatedLayerNoteStops;
		if (layer == 1) {
			relatedLayerNoteStops = measure.getNoteStops();
		} else {
			relatedLayerNoteStops = measure.getNoteStops2();
		}
		
		NoteStop addingAfterNoteStop = null;
		int duration1920 = 0;
		// Finds the target-layer stop that covers that start time. For example, a start of 960
		// with target stops of 480 and 720 gives spans [0,480) and [480,1200), so the second stop
		// is chosen.
		for (int i = 0; i < relatedLayerNoteStops.size(); i++) {
			NoteStop ns = relatedLayerNoteStops.get(i);
			int end1920 = duration1920 + ns.getNumOf1920ths();
			if (duration1920 <= afterNoteStop1920ths && end1920 > afterNoteStop1920ths) {
				addingAfterNoteStop = ns;
				break;
			} 
			duration1920 = end1920;
		}
		
		// When the other layer ends before that time, the new stops go after its last stop.
		if (addingAfterNoteStop == null) {
			//get last note stop at the end of the measure
			addingAfterNoteStop = relatedLayerNoteStops.get(relatedLayerNoteStops.size() - 1);
		}
		
		
		ioc = relatedLayerNoteStops.indexOf(addingAfterNoteStop);
		
		
		for (int i = 0; i < noteStops.size(); i++) {
			NoteStop newNoteStop = noteStops.get(i); 
			relatedLayerNoteStops.add(i + ioc + 1, newNoteStop);
		}
		recalculateMeasuresOfTrackFromMeasureIndex(noteTrack, measureIndex, layer);
	}
	else if (measureIndex != 0) {
		//previous measures having note stops in the same layer
		for (int i = measureIndex - 1; i >= 0; i--) {
			// Walks backwards to the closest measure that has stops in the target layer, appends
			// there and re-flows from it, so the new stops follow that layer's latest content.
			Measure previousMeasure = noteTrack.getMeasures().get(i);
			if (previousMeasure.getNoteStops().size() > 0 && layer == 1) {
				previousMeasure.getNoteStops().addAll(noteStops);
				recalculateMeasuresOfTrackFromMeasureIndex(noteTrack, i, layer);
				addingPointFound = true;
				measureIndex = i;
				break;
			} else if (previousMeasure.getNoteStops2().size() > 0 && layer == 2) {
				previousMeasure.getNoteStops2().addAll(noteStops);
				recalculateMeasuresOfTrackFromMeasureIndex(noteTrack, i, layer);
				addingPointFound = true;
				measureIndex = i;
				break;
			} 
		}
		if (!addingPointFound) {
			measureIndex = addNoteStopsAtBeginningOfTrack(noteStops, noteTrack);
		}
	} else {
		//add after the last notestop
		if (layer == 1) {
			// First measure with no stops in the target layer: the new stops become its content
			// and the track is re-flowed from 0.
			measure.getNoteStops().addAll(noteStops);
			
			recalculateMeasuresOfTrackFromMeasureIndex(noteTrack, 0, layer);
		} else {
			measure.getNoteStops2().addAll(noteStops);
			
			recalculateMeasuresOfTrackFromMeasureIndex(noteTrack, 0, layer);
		}
	}
	
	
	//correct lyrics
	
	recalculateLyricsOfTrack(noteTrack);
	
	// Returns the index where the re-flow began; callers can redraw from there.
	return measureIndex;
}


/**
 * Removes the given stops from one layer of one track and re-flows it. All stops are taken to
 * share the first stop's layer and track. It returns 0 when the first stop is not in any measure.
 * Otherwise it returns the index where the re-flow began, which is one before the stop's measure
 * unless that measure is first.
 */
public int deleteNoteStops(List<NoteStop> deletingNoteStops) {
	NoteStop deletingNoteStop = deletingNoteStops.get(0);
	
	byte layer = deletingNoteStop.getLayer();
	
	Measure measure = this.getMeasureContainingNoteStop(deletingNoteStop);
	
	if (measure == null) {
		return 0;
	}
	NoteTrack noteTrack = getTrackContainingMeasure(measure);
	
	int measureIndex = noteTrack.getMeasures().indexOf(measure);
	
	if (measureIndex > 0) {
		measureIndex = measureIndex - 1;
	}
	
	List<MeasureProperties> measureProperties = getOriginalMeasurePropertiesFromMeasureIndexOfTrack(measureIndex, noteTrack);
	
	
	// Stops are gathered from the re-flow start, then the deleted ones are taken out by equals
	// before measures are rebuilt.
	List<NoteStop> allNoteStops = noteTrack.getAllNoteStopsFromMeasureIndex(measureIndex, layer);
	
	allNoteStops.removeAll(deletingNoteStops);
	
	List<Measure> newCalculatedMeasures = Measure.calculateMeasureFromNoteStops(allNoteStops, measureProperties);
	
	//replace modified measures
	for (int i = 0; i < noteTrack.getMeasures().size() - measureIndex; i++) {
		// Every existing measure from the start index has this layer replaced. Measures beyond the
		// rebuilt count get an empty layer, and the other layer is left as it was.
		Measure originalMeasure = noteTrack.getMeasures().get(measureIndex + i);
		Measure newCalculatedMeasure = null;
		if (i < newCalculatedMeasures.size()) {
			newCalculatedMeasure = newCalculatedMeasures.get(i);
		}
		
		if (layer == 1) {
			originalMeasure.getNoteStops().clear();
			if (newCalculatedMeasure != null) {
				originalMeasure.getNoteStops().addAll(newCalculatedMeasure.getNoteStops());
			}
		} else {
			originalMeasure.getNoteStops2().clear();
			if (newCalculatedMeasure != null) {
				originalMeasure.getNoteStops2().addAll(newCalculatedMeasure.getNoteStops2());
			}
		}
		
	}
	// From the first measure past the rebuilt ones, the first measure empty in both layers is
	// removed together with everything after it. The range is copied first so removeAll is not
	// handed a view of the list it changes.
	int newSize = noteTrack.getMeasures().size();
	for (int i = newCalculatedMeasures.size() + measureIndex; i < newSize; i++) {
		Measure originalMeasure = noteTrack.getMeasures().get(i);
		if (originalMeasure.getNoteStops().isEmpty() && originalMeasure.getNoteStops2().isEmpty()) {
			List<Measure> measuresToBeDeleted = new ArrayList<>();
			measuresToBeDeleted.addAll(noteTrack.getMeasures().subList(i, noteTrack.getMeasures().size()));
			//delete this measure
			noteTrack.getMeasures().removeAll(measuresToBeDeleted);
			break;
		} 
	}
	return measureIndex;
}


/**
 * @param measureIndex
 * @param timeSignature
 * @param beamingTimeSignature
 */
public void setMeasureTimeSignature(int measureIndex, TimeSignature timeSignature, TimeSignature beamingTimeSignature) {
	// Measure 0 also updates the song's own signature (the pickup one when a pickup is used) and
	// the song-level beaming signature. Every track's measure at the index gets the new signatures
	// before any re-flow, because the re-flow reads measure properties from these measures.
	if (measureIndex == 0) {
		if (usePickupMeasure) {
			this.pickUpTimeSignature = timeSignature;
		} else {
			this.timeSignature = timeSignature;
		}
		//this should be affected for measure 0 only
		this.songFormat.setBeamingTimeSignature(beamingTimeSignature);
	}
	
	for (NoteTrack track: tracks) {
		if (track.getMeasures().size() > measureIndex) {
			Measure measure = track.getMeasures().get(measureIndex);
			measure.setTimeSignature(timeSignature);
			measure.setBeamingTimeSignature(beamingTimeSignature);
		}
	}
	for (NoteTrack track: tracks) {
		//recalculate since noteStops are divided differently
		if (track.getMeasures().size() > measureIndex) {
			// The first layer is always re-flowed; the second only for tracks in two-layer mode.
			recalculateMeasuresOfTrackromMeasureIndex(track, measureIndex);
			if (track.isTwoLayerMode()) {
				recalculateMeasuresOfTrackFromMeasureIndex(track, measureIndex, (byte) 2);
			}
		}
	}
}
/**
 * Builds a transpose command for one track's measures in the run that starts at measureIndex, one
 * measure long or running to the end. The run stops at the first measure whose key is not
 * fromTone. It returns null when measureIndex is past the track. The result map says whether every
 * note could be moved.
 */
public Command getMeasureTransposeCommandOfTrack(NoteTrack track, int measureIndex, boolean fromStartingMeasureToLastMeasure, Tone fromTone, Tone toTone, boolean transposeNotes, boolean transposeUp) {
	
	if (measureIndex >= track.getMeasures().size()) {
		return null;
	}
	List<Measure> affectedMeasures = new ArrayList<>();
	
	List<SingleNote> singleNotesToTranspose = new ArrayList<>();
	
	//copy all notes into Single Notes Arraylist
	int measureTransposeToIndex;
	if (fromStartingMeasureToLastMeasure) {
		measureTransposeToIndex = track.getMeasures().size();
	} else {
		measureTransposeToIndex = measureIndex + 1;
	}
	
	for (int i = measureIndex; i < measureTransposeToIndex; i++) {
		Measure measure = track.getMeasures().get(i);
		
		// Only a continuous run in fromTone is affected, so a later key change ends the
		// transposition there.
		if (measure.getTone() != fromTone) {
			//stop
			break;
		}
		
		affectedMeasures.add(measure);
		
		// Grace notes are gathered with their parent stops in both layers, so they move with them.
		for (NoteStop noteStop: measure.getNoteStops()) {
			singleNotesToTranspose.addAll(noteStop.getNotes());
			
			if (noteStop.getGracedNotes() != null && noteStop.getGracedNotes().size() > 0) {
				for (NoteStop gracedNoteStop : noteStop.getGracedNotes()) {
					singleNotesToTranspose.addAll(gracedNoteStop.getNotes()); 
				}
			}
		}
		for (NoteStop noteStop2: measure.getNoteStops2()) {
			singleNotesToTranspose.addAll(noteStop2.getNotes());
			
			if (noteStop2.getGracedNotes() != null && noteStop2.getGracedNotes().size() > 0) {
				for (NoteStop gracedNoteStop : noteStop2.getGracedNotes()) {
					singleNotesToTranspose.addAll(gracedNoteStop.getNotes()); 
				}
			}
		}
	}
	
	Accidental originalAccidental = MusicTheoryHelper.getToneAccidental(fromTone);
	
	int semitones = 0;
	
	if (transposeNotes) {
		semitones = MusicTheoryHelper.getSemitonesFromToneToTone(fromTone, toTone);
	}
	
	// Forces the shift to the requested direction. With transposeUp, -5 becomes 7; going down, 7
	// becomes -5.
	if (transposeUp && semitones < 0) {
		semitones += 12;
	}
	
	if (!transposeUp && semitones > 0) {
		semitones -= 12;
	}
	//save the original accidentals
	Accidental[] originalAccidentals = new Accidental[singleNotesToTranspose.size()];
	// Records the written accidentals before the key's accidentals are applied below; each
	// NoteTransposeCommand gets its note's value from before that step.
	int i = 0;
	for (SingleNote singleNote: singleNotesToTranspose) {
		originalAccidentals[i] = singleNote.getAccidental();
		i++;
	}
	
	List<Integer> originalNoteLevel = MusicTheoryHelper.getAffectedNoteLevelByTone(fromTone);
	//apply state accidentals
	for (Measure measure: affectedMeasures) {
		// This changes the notes' accidentals right away, before any command runs, so
		// transposition starts from the sounding accidentals of the old key.
		SongProcessingHelper.applyAccidentalForMeasure(measure.getNoteStops(), originalAccidental, originalNoteLevel);
		SongProcessingHelper.applyAccidentalForMeasure(measure.getNoteStops2(), originalAccidental, originalNoteLevel);
	}
	
	// Indexes run over the whole requested range, from measureIndex up to measureTransposeToIndex.
	List<Integer> measureIndexes = new ArrayList<>();
	for (int j = measureIndex; j < measureTransposeToIndex; j++) {
		measureIndexes.add(Integer.valueOf(j));
	}
	
	MeasureTransposeCommand command = new MeasureTransposeCommand(this, track, measureIndexes, toTone, transposeNotes, transposeUp);
	
	//calculate affected semitones and noteLevels by Tone
	List<Integer> affectedSemitones = MusicTheoryHelper.getAffectedSemitonesForTone(toTone);
	List<Integer> affectedNoteLevels = MusicTheoryHelper.getAffectedNoteLevelByTone(toTone);
	Accidental defaultAccidental = MusicTheoryHelper.getToneAccidental(toTone);
	
	List<Command> commands = new ArrayList<>();

	boolean allNotesTransposable = true;
	
	// Notes with index 50 are skipped: they are neither moved nor counted as failures. A null
	// result from the helper marks the command as not fully transposed and gets no child command.
	for (int j = 0; j < singleNotesToTranspose.size(); j++) {
		SingleNote originalSingleNote = singleNotesToTranspose.get(j);
		if (originalSingleNote.getIndex() == 50) {
			continue;
		}
		SingleNote transposedNote = MusicTheoryHelper.getTransposedSingleNote(originalSingleNote, affectedSemitones, affectedNoteLevels, defaultAccidental, semitones, false);
		if (transposedNote != null) {
			Command noteCommand = new NoteTransposeCommand(originalSingleNote, originalAccidentals[j], transposedNote.getIndex(), transposedNote.getAccidental());
			commands.add(noteCommand);
		} else {
			allNotesTransposable = false;
		}
	}
	
	// Chord names use the shift brought into 0..11, so a downward -5 becomes +7 for chord roots
	// and basses.
	int chordSemitones = semitones;
	if (chordSemitones < 0) {
		chordSemitones += 12;
	}
	
	//transposing chord names
	for (Measure measure: affectedMeasures) {
		for (NoteStop noteStop : measure.getNoteStops()) {
			if (noteStop.getChord() != null) {
				//still use diatonic transposition as above
				Chord originalChord = noteStop.getChord();
				// Root and bass go through the same helper as notes, with the last argument true,
				// and are turned back into note names. The bass is only moved when the chord has a
				// bass name.
				SingleNote originalRoot = new SingleNote(originalChord.getRootIndex(), originalChord.getRootAccidental());
				SingleNote transposedChordRoot = MusicTheoryHelper.getTransposedSingleNote(originalRoot, affectedSemitones, affectedNoteLevels, defaultAccidental, chordSemitones, true);
				
				String transposedRootName = Chord.getNoteNameFromNoteIndex(transposedChordRoot.getIndex());
				
				String transposedBassName = originalChord.getBassName();
				Accidental transposedBassAccidental = originalChord.getBassAccidental();
				if (transposedBassName != null) {
					SingleNote originalBass = new SingleNote(originalChord.getBassIndex(), originalChord.getBassAccidental());
					SingleNote transposedBass = MusicTheoryHelper.getTransposedSingleNote(originalBass, affectedSemitones, affectedNoteLevels, defaultAccidental, chordSemitones, true);
					transposedBassName = Chord.getNoteNameFromNoteIndex(transposedBass.getIndex());
					transposedBassAccidental = transposedBass.getAccidental();
				}
				
				ChordTransposeCommand chordTransposeCommand = new ChordTransposeCommand(originalChord, transposedRootName, transposedChordRoot.getAccidental(), transposedBassName, transposedBassAccidental);
				commands.add(chordTransposeCommand);
			}
		}
	}
	
	command.setChildCommands(commands);
	
	Map<String, Object> commandResult = new HashMap<>();
	commandResult.put("allNotesTransposed", allNotesTransposable);
	command.setCommandResult(commandResult);
	
	return command;
}

/**
 * Runs getMeasureTransposeCommandOfTrack for each non-drum track that has a measure at the index.
 * A measure in fromTone moves to toTone, and a measure in another key moves its own key by the
 * same distance. simplifyAccidental is passed on as the transposeNotes argument.
 */
public Command getMeasureTransposeCommand(int measureIndex, boolean fromStartingMeasureToLastMeasure, Tone fromTone, Tone toTone, boolean simplifyAccidental, boolean transposeUp) {
	int semitones = MusicTheoryHelper.getSemitonesFromToneToTone(fromTone, toTone);
	
	Accidental defaultAccidental = getSongAccidental();
	
	List<Command> commands = new ArrayList<>();
	boolean allNotesTransposable = true;
	for (NoteTrack track: tracks) {
		if (track.getInstrument() == Instrument.DRUM) {
			continue;
		}
		if (track.getMeasures().size() <= measureIndex) {
			continue;
		}
		Measure measure = track.getMeasures().get(measureIndex);
		Command command;
		if (measure.getTone() == fromTone) {
			command = getMeasureTransposeCommandOfTrack(track, measureIndex, fromStartingMeasureToLastMeasure, fromTone, toTone, simplifyAccidental, transposeUp);
		} else {
			Tone toMeasureTone = MusicTheoryHelper.getTransposedTone(measure.getTone(), semitones, defaultAccidental);
			
			command = getMeasureTransposeCommandOfTrack(track, measureIndex, fromStartingMeasureToLastMeasure, measure.getTone(), toMeasureTone, simplifyAccidental, transposeUp);
		}
		commands.add(command);
		if (!(boolean)command.getCommandResult().get("allNotesTransposed")) {
			allNotesTransposable = false;
		}
	}
	CompoundCommand measureTransposeCommand = new CompoundCommand();
	measureTransposeCommand.setChildCommands(commands);
	
	Map<String, Object> commandResult = new HashMap<>();
	commandResult.put("allNotesTransposed", allNotesTransposable);
	measureTransposeCommand.setCommandResult(commandResult);
	
	return measureTransposeCommand;
}

/**
 * Sets the key only on the measure at measureIndex in each track that has one; later measures are
 * left unchanged.
 */
public void setMeasureTone(int measureIndex, Tone newTone, boolean fromStartingMeasureToLastMeasure, boolean transposeUp) {
	for (NoteTrack track: tracks) {
		if (track.getMeasures().size() > measureIndex) {
			Measure measure = track.getMeasures().get(measureIndex);
			measure.setTone(newTone);
		}
	}
	
}

/**
 * 
 * @param singleNote
 * @param refMeasure the measure containing this single note 
 */
public void playSingleNote(SingleNote singleNote, Measure refMeasure, SongDetailActivity context, SongRenderer animator) {
	// The accidental from the measure context is applied only to compute the played pitch, and the
	// written accidental is put back at the end.
	Accidental originalAccidental = singleNote.getAccidental();
	SongProcessingHelper.applyAccidentalForSingleNoteInMeasure(singleNote, refMeasure);
	
	NoteTrack noteTrack = getTrackContainingMeasure(refMeasure);
	
	// Reuses the cached player; a new one is made only when none exists.
	if (player == null) {
		player = new SongPlayer64(this, context, animator);
	}
	
	if (player instanceof SongPlayer64) {
		// In mode 0 the pitch honours concert pitch and adds the instrument's playback offset. In
		// the other mode the track's transposing shift is always added and the instrument offset
		// is not.
		if (player.mode == 0) {
			int midiIndex = singleNote.getMidiIndex(refMeasure.getClef());
			if (!useConcertPitch) {
				midiIndex += noteTrack.getTransposingSemitone();
			}
			midiIndex += MusicInstruments.getPlaybackAddedSemitones(noteTrack.getInstrument());
			player.playKeyPreview(midiIndex);
		} else {
			NoteStop noteStop = new NoteStop();
			noteStop.setTiming(Timing.EIGHTH);
			player.playKeyPreview(singleNote.getMidiIndex(refMeasure.getClef()) + noteTrack.getTransposingSemitone());
		}
	} else {
		int midiIndex = singleNote.getMidiIndex(refMeasure.getClef()) + noteTrack.getTransposingSemitone();
		player.playKeyPreview(midiIndex);
	}
	singleNote.setAccidental(originalAccidental);
}

/**
 * Raises chord font sizes below 9 to 10 and turns tempo display on.
 */
private void upgradeTo4_1() {
	if (songFormat.getChordFontSize() < 9.0f) {
		songFormat.setChordFontSize(10.0f);
	}
	showTempo = true;
}

/**
 * Turns the older dot and triplet flags into the DotType and TupletType values, in both layers.
 */
private void upgradeTo4_2() {
	//convert the old dot and triplet flags
	for (NoteTrack noteTrack : tracks) {
		for (Measure measure : noteTrack.getMeasures()) {
			for (NoteStop noteStop : measure.getNoteStops()) {
				noteStop.setDotType(noteStop.isHalfAdded() ? DotType.DOT_SINGLE : DotType.DOT_NONE);
				noteStop.setTupletType(noteStop.isTriplet() ? TupletType.TRIPLET : TupletType.TUPLET_NONE);
			}
			for (NoteStop noteStop : measure.getNoteStops2()) {
				noteStop.setDotType(noteStop.isHalfAdded() ? DotType.DOT_SINGLE : DotType.DOT_NONE);
				noteStop.setTupletType(noteStop.isTriplet() ? TupletType.TRIPLET : TupletType.TUPLET_NONE);
			}
		}
	}
}

/**
 * When the quarter-note space is smaller than the stored note space, a new one is derived from the
 * note space times the scale factor, clamped to 35..90. For example, a note space of 20 with a
 * factor of 2.5 gives 50.
 */
private void upgradeToLatestVersion() {
	if (songFormat.getQuarterNoteSpace() < songFormat.getNoteSpace()) {
		float noteSpaceScaleFactor = ApplicationData.noteSpaceScaleFactor;
		int quarterNoteSpace = Math.max(35, Math.min(90, (int) (songFormat.getNoteSpace() * noteSpaceScaleFactor)));
		songFormat.setQuarterNoteSpace(quarterNoteSpace);
	}
}

/**
 * Steps run in order of version, so a 4.0 song gets the 4.1, 4.2 and latest steps. A song with no
 * version only gets the latest step and returns early, without the clef, pickup, accompaniment and
 * empty-measure normalisation below. A version string that is not a number makes parseFloat throw.
 */
public void upgradeIfNeeded() {
	if (this.version == null) {
		upgradeToLatestVersion();
		this.version = LATEST_SONG_VERSION;
		return;
	}
	float versionNumber = Float.parseFloat(this.version);
	if (versionNumber < 4.1f) {
		upgradeTo4_1();
	}
	if (versionNumber < 4.2f) {
		upgradeTo4_2();
	}
	if (versionNumber < LATEST_SONG_VERSION_NUMBER) {
		upgradeToLatestVersion();
		this.version = LATEST_SONG_VERSION;
	}
	// A pickup flag without a pickup signature is switched off so measure 0 falls back to the main
	// signature.
	if (pickUpTimeSignature == null) {
		usePickupMeasure = false;
	}
	// Each track's clef is reset to its first measure's clef.
	for (NoteTrack noteTrack : tracks) {
		if (noteTrack.getMeasures().size() > 0) {
			noteTrack.setClef(noteTrack.getMeasures().get(0).getClef());
		}
	}
	// Exactly two piano tracks are treated as one part with a second accompanying track.
	if (tracks.size() == 2) {
		if (tracks.get(0).getInstrument() == Instrument.PIANO &&
			tracks.get(1).getInstrument() == Instrument.PIANO) {
				tracks.get(1).setAccompany(true);
		}
	}
	// Needs at least one track, since the longest track is read without a null check.
	removeEmptyMeasureColumns();
}

/**
 * Writes the song as XML text; every number uses Locale.US so decimals use dots. Text values go
 * through TextUtils.escapeString, and timeSignature and the song format's beaming signature must
 * be non-null.
 */
public String toXmlString() {
	// Sets noteSpace on the shared format before it is written, so the song's format keeps 20
	// after this call.
	this.songFormat.setNoteSpace(20.0f);
	StringBuilder builder = new StringBuilder();
	String escapedName = TextUtils.escapeString(name);
	builder.append(String.format(Locale.US, "<song version=\"%s\" name=\"%s\" platform=\"Android\" app-version=\"%s\" tempo=\"%d\" show-track-names=\"%s\" show-tempo=\"%s\" staff-splitting=\"%s\" use-concert-pitch=\"%s\" use-pickup-measure=\"%s\" tone=\"%s\"", 
			version, 
			escapedName,
			ApplicationData.APP_VERSION,
			tempo,
			showTrackNames ? "true" : "false",
			showTempo ? "true" : "false",
			staffSplitting ? "true" : "false",
			useConcertPitch ? "true" : "false",
			usePickupMeasure ? "true" : "false",
			XmlPersistenceHelper.toneToString(tone)
			));
	if (videoUrl != null && videoUrl.length() > 0) {
		builder.append(" video=\"" + TextUtils.escapeString(videoUrl) + "\"");
	}
	builder.append(">");
	if (extraInfo != null && extraInfo.length() > 0) {
		builder.append(String.format("\n\t<extra-info>%s</extra-info>", TextUtils.escapeString(extraInfo)));
	}
	if (composerNote != null && composerNote.length() > 0) {
		builder.append(String.format("\n\t<composer-note>%s</composer-note>", TextUtils.escapeString(composerNote)));
	}
	
	if (timeSignature.isUseTextIndicator()) {
		builder.append(String.format(Locale.US, "\n\t<time-signature numerator=\"%d\" denominator=\"%d\" use-text-indicator=\"true\" />", timeSignature.getNumerator(), timeSignature.getDenominator()));			
	} else {
		builder.append(String.format(Locale.US, "\n\t<time-signature numerator=\"%d\" denominator=\"%d\" />", timeSignature.getNumerator(), timeSignature.getDenominator()));
	}
	if (pickUpTimeSignature != null) {
		builder.append(String.format(Locale.US, "\n\t<pickup-time-signature numerator=\"%d\" denominator=\"%d\" />", pickUpTimeSignature.getNumerator(), pickUpTimeSignature.getDenominator()));
	}
	builder.append("\n\t<song-format>");
	builder.append(String.format(Locale.US, "\n\t\t<lyric-font-size>%f</lyric-font-size>", this.songFormat.getLyricFontSize()));
	builder.append(String.format(Locale.US, "\n\t\t<chord-font-size>%f</chord-font-size>", this.songFormat.getChordFontSize()));
	builder.append(String.format(Locale.US, "\n\t\t<staff-size>%f</staff-size>", this.songFormat.getStaffSize()));
	builder.append(String.format(Locale.US, "\n\t\t<staff-height>%f</staff-height>", this.songFormat.getStaffHeight()));
	builder.append(String.format(Locale.US, "\n\t\t<quarter-note-space>%f</quarter-note-space>", this.songFormat.getQuarterNoteSpace()));
	builder.append(String.format(Locale.US, "\n\t\t<note-space>%f</note-space>", this.songFormat.getNoteSpace()));
	builder.append(String.format(Locale.US, "\n\t\t<beaming-time-signature numerator=\"%d\" denominator=\"%d\" />", this.songFormat.getBeamingTimeSignature().getNumerator(), this.songFormat.getBeamingTimeSignature().getDenominator()));
	builder.append("\n\t</song-format>");
	builder.append("\n\t<tracks>");
	// Each track writes its own element; the song only wraps them in the tracks element.
	for (NoteTrack track : tracks) {
		builder.append("\n");
		builder.append(track.toXmlString());
	}
	builder.append("\n\t</tracks>");
	builder.append("\n</song>");
	return builder.toString();
}

/**
 * Drops tracks whose first measure is empty and resets each clef from the first measure. It clears
 * ornaments and grace notes from first-layer stops only, then applies the two-piano accompaniment
 * rule. The grace list is cleared directly, so every first-layer stop needs a non-null one.
 */
public void normalize() {
	removeEmptyTracks();
	//update clef for every note track
	for (NoteTrack noteTrack: tracks) {
		if (noteTrack.getMeasures().size() > 0) {
			noteTrack.setClef(noteTrack.getMeasures().get(0).getClef());
		}
		//remove all ornaments and grace notes
		for (Measure measure : noteTrack.getMeasures()) {
			for (NoteStop noteStop : measure.getNoteStops()) {
				noteStop.setOrnament(Ornament.ORNAMENT_NONE); 
				noteStop.getGracedNotes().clear();
			}
		}
	}
	
	if (tracks.size() == 2) {
		if (tracks.get(0).getInstrument() == Instrument.PIANO &&
			tracks.get(1).getInstrument() == Instrument.PIANO) {
				tracks.get(1).setAccompany(true);
		}
	}
}
/**
 * Keeps measures before trimBeforeIndex in each track. The tail is copied into a new list before
 * removeAll, because removing through a view of the same list would fail.
 */
public void trim(int trimBeforeIndex) {
	for (NoteTrack track : tracks) {
		if (track.getMeasures().size() > trimBeforeIndex) {
			List<Measure> deleteMeasures = new ArrayList<>();
			deleteMeasures.addAll(track.getMeasures().subList(trimBeforeIndex, track.getMeasures().size()));
			track.getMeasures().removeAll(deleteMeasures);
		}
	}
}
/**
 * Builds a one-track 4/4 piano song of quarter notes with random pitches between the two indexes,
 * both included.
 */
public static Song generateSong(Clef clef, int lowestNoteIndex, int highestNoteIndex, int numberOfNotes) {
	int range = highestNoteIndex - lowestNoteIndex;
	Song song = new Song();
	song.setVersion(Song.LATEST_SONG_VERSION);
	song.setTempo((short) 100);
	song.setTone(Tone.NO_ACCIDENTALS);
	song.setTimeSignature(new TimeSignature((byte) 4, (byte) 4, true));
	
	SongFormat songFormat = new SongFormat();
	song.setSongFormat(songFormat);
	songFormat.setLyricFontSize(9);
	songFormat.setChordFontSize(9);
	songFormat.setQuarterNoteSpace(35);
	songFormat.setStaffSize(5);
	songFormat.setStaffHeight(105);
	songFormat.setBeamingTimeSignature(new TimeSignature((byte) 2, (byte) 4));
	
	NoteTrack noteTrack = new NoteTrack();
	song.getTracks().add(noteTrack);
	noteTrack.setInstrument(Instrument.PIANO);
	noteTrack.setClef(clef);
	
	// The measure count rounds up: 10 notes give 13 / 4 = 3 measures, with 10 % 4 = 2 notes in the
	// last. Eight notes give two full measures, and zero notes give none.
	int numberOfMeasures = (numberOfNotes + 3) / 4;
	int theLastMeasureNotes = numberOfNotes % 4;
	boolean lastMeasureIsNotFurnished = (theLastMeasureNotes != 0);
	
	for (int i = 0; i < numberOfMeasures; i++) {
		Measure measure = new Measure();
		noteTrack.getMeasures().add(measure);
		measure.setTempo(song.getTempo());
		measure.setClef(clef);
		measure.setTone(song.getTone());
		measure.setTimeSignature(song.getTimeSignature());
		measure.setBeamingTimeSignature(songFormat.getBeamingTimeSignature());
		measure.setRepeatDirection(RepeatDirection.NONE);
		
		int notesCount = (i < numberOfMeasures - 1 || !lastMeasureIsNotFurnished) ? 4 : theLastMeasureNotes; 

		for (int j = 0; j < notesCount; j++) {
			NoteStop noteStop = new NoteStop();
			noteStop.setTiming(Timing.QUARTER);
			measure.getNoteStops().add(noteStop);
			SingleNote singleNote = new SingleNote();
			singleNote.setAccidental(Accidental.NONE);
			// (range + 1) * random is floored to 0..range, so both bounds can come up. The sum is
			// cast to byte, so indexes above 127 wrap.
			byte noteIndex = (byte) (lowestNoteIndex + (int) ((range + 1) * Math.random()));
			singleNote.setIndex(noteIndex);
			noteStop.getNotes().add(singleNote);
		}
	}
	return song;
}

/* begin getter & setter API */

public String getOriginalFileName() {
	return originalFileName;
}

public void setOriginalFileName(String originalFileName) {
	this.originalFileName = originalFileName;
}

public String getOriginalFileNameTemp() {
	return originalFileNameTemp;
}

public void setOriginalFileNameTemp(String originalFileNameTemp) {
	this.originalFileNameTemp = originalFileNameTemp;
}

public String getVersion() {
	return version;
}

public void setVersion(String version) {
	this.version = version;
}

public String getName() {
	return name;
}

public void setName(String name) {
	this.name = name;
}

public String getGenre() {
	return genre;
}

public void setGenre(String genre) {
	this.genre = genre;
}

public String getExtraInfo() {
	return extraInfo;
}

public void setExtraInfo(String extraInfo) {
	this.extraInfo = extraInfo;
}

public String getComposerNote() {
	return composerNote;
}

public void setComposerNote(String composerNote) {
	this.composerNote = composerNote;
}

public String getVideoUrl() {
	return videoUrl;
}

public void setVideoUrl(String videoUrl) {
	this.videoUrl = videoUrl;
}

public Tone getTone() {
	return tone;
}

public void setTone(Tone tone) {
	this.tone = tone;
}

public TimeSignature getTimeSignature() {
	return timeSignature;
}

public void setTimeSignature(TimeSignature timeSignature) {
	this.timeSignature = timeSignature;
}

public short getTempo() {
	return tempo;
}

public void setTempo(short tempo) {
	this.tempo = tempo;
}

/**
 * Returns the live list, so changes made through it change this song directly.
 */
public List<NoteTrack> getTracks() {
	return tracks;
}

/**
 * Stores the given list itself; later changes to that list show up in this song.
 */
public void setTracks(List<NoteTrack> tracks) {
	this.tracks = tracks;
}

public boolean isStaffSplitting() {
	return staffSplitting;
}

public void setStaffSplitting(boolean staffSplitting) {
	this.staffSplitting = staffSplitting;
}

public boolean isShowTrackNames() {
	return showTrackNames;
}

public void setShowTrackNames(boolean showTrackNames) {
	this.showTrackNames = showTrackNames;
}

public boolean isShowTempo() {
	return showTempo;
}

public void setShowTempo(boolean showTempo) {
	this.showTempo = showTempo;
}

public boolean isUseConcertPitch() {
	return useConcertPitch;
}

public void setUseConcertPitch(boolean useConcertPitch) {
	this.useConcertPitch = useConcertPitch;
}

public boolean isUsePickupMeasure() {
	return usePickupMeasure;
}

public void setUsePickupMeasure(boolean usePickupMeasure) {
	this.usePickupMeasure = usePickupMeasure;
}

public TimeSignature getPickUpTimeSignature() {
	return pickUpTimeSignature;
}

public void setPickUpTimeSignature(TimeSignature pickUpTimeSignature) {
	this.pickUpTimeSignature = pickUpTimeSignature;
}

public SongFormat getSongFormat() {
	return songFormat;
}

public void setSongFormat(SongFormat songFormat) {
	this.songFormat = songFormat;
}

public Song getAccompanyingSong() {
	return accompanyingSong;
}

public void setAccompanyingSong(Song accompanyingSong) {
	this.accompanyingSong = accompanyingSong;
}
/* end getter & setter API */

}
