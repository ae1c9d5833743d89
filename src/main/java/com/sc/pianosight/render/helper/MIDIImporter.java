/*
 * Converts a MIDI stream into a Song of notated tracks. readTempoTrack first collects tempo and
 * time-signature meta events from the first MIDI track. readNoteTracks then gathers notes, lyrics,
 * programs and key signatures into one list per (channel, track) pair, derives a time signature,
 * key and tempo for every song measure, and turns each list into a NoteTrack. All timestamps and
 * durations are ticks divided by the file resolution, so timing is in quarter-note beats
 * throughout. Each list is cut into time-signature sections, then measures, then groups keyed by
 * their step on a grid of smallestDuration, where onsets are snapped, tuplets detected and gaps
 * turned into rests or absorbed.
 */
package com.sc.pianosight.render.helper;

import app.midi.AppSettings;

import com.pdrogfer.mididroid.MidiFile;
import com.pdrogfer.mididroid.MidiTrack;
import com.pdrogfer.mididroid.event.MidiEvent;
import com.pdrogfer.mididroid.event.NoteOff;
import com.pdrogfer.mididroid.event.NoteOn;
import com.pdrogfer.mididroid.event.ProgramChange;
import com.pdrogfer.mididroid.event.meta.KeySignature;
import com.pdrogfer.mididroid.event.meta.Lyrics;
import com.pdrogfer.mididroid.event.meta.MetaEvent;
import com.pdrogfer.mididroid.event.meta.Tempo;
import com.pdrogfer.mididroid.event.meta.TrackName;
import com.sc.pianosight.model.music.Accidental;
import com.sc.pianosight.model.music.Clef;
import com.sc.pianosight.model.music.Drumset;
import com.sc.pianosight.model.music.Instrument;
import com.sc.pianosight.model.music.Measure;
import com.sc.pianosight.model.music.MeasureProperties;
import com.sc.pianosight.model.music.MusicInstruments;
import com.sc.pianosight.model.music.MusicTheoryHelper;
import com.sc.pianosight.model.music.NoteStop;
import com.sc.pianosight.model.music.NoteTrack;
import com.sc.pianosight.model.music.OctaveSign;
import com.sc.pianosight.model.music.SingleNote;
import com.sc.pianosight.model.music.Song;
import com.sc.pianosight.model.music.SongFormat;
import com.sc.pianosight.model.music.TimeSignature;
import com.sc.pianosight.model.music.Timing;
import com.sc.pianosight.model.music.Tone;
import com.sc.pianosight.model.music.TupletType;
import com.sc.pianosight.render.model.MIDIImportOption;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MIDIImporter {
	
	/**
	 * Multipliers for triplet units: isEventTriplet subtracts these many grid steps from a
	 * duration, and calculateRestNoteDuration picks triplet rest lengths from them.
	 */
	static int[] POWER_OF_TWO = {2, 4, 8, 16, 32, 64, 128};
	/**
	 * Allowed plain rest lengths counted in grid steps: powers of two and their one-and-a-half
	 * values, e.g. 12 steps of 0.125 gives a 1.5-beat rest.
	 */
	static int[] POWER_OF_TWO_AND_HALF = {2, 3, 4, 6, 8, 12, 16, 24, 32, 48, 64, 96, 128};
	/**
	 * Plain note lengths in beats, ascending; the constructor matches the option's smallest
	 * duration against this table to fix the grid step.
	 */
	static float[] FIT_DURATIONS = {0.0625f, 0.09375f, 0.125f, 0.1875f, 0.25f, 0.375f, 0.5f, 0.75f, 1.0f, 1.5f, 2.0f, 3.0f, 4.0f, 6.0f};
	/**
	 * Triplet lengths in beats, each two thirds of a plain length (0.166667 against 0.25);
	 * durations and onsets are tested against power-of-two multiples of these.
	 */
	static float[] FIT_DURATIONS_TRIPLET = {0.083333f, 0.166667f, 0.333333f, 0.666667f, 1.333333f, 2.666667f};
	static float[] FIT_DURATIONS_DUPLET = {0.09375f, 0.1875f, 0.375f, 0.75f, 1.5f, 3.0f};
	/**
	 * Quintuplet lengths in beats, each four fifths of a plain length (0.2 against 0.25); the
	 * group-start search reads this table by the same index as the triplet table, since both have
	 * six entries.
	 */
	static float[] FIT_DURATIONS_QUINTUPLET = {0.05f, 0.1f, 0.2f, 0.4f, 0.8f, 1.6f};

	/**
	 * Split pitches for dividing a lone keyboard list into two hands, chosen by the option's
	 * splittingIndex; notes below the chosen MIDI note number go to the lower list.
	 */
	static int[] SPLIT_MIDI_INDEXES = {48, 50, 52, 53, 55, 57, 59, 60, 62, 64, 65, 67, 69, 71, 72};
	
	/**
	 * Parsed file, replaced on each importFromInputStream call and read by every later step.
	 */
	MidiFile midi;
	
	/**
	 * The song under construction; readNoteTracks sets it to null when no track was produced, and
	 * importFromInputStream then returns null.
	 */
	public Song song;

	/**
	 * The MIDI channel of each track of the song, in track order.
	 */
	public List<Integer> trackChannels = new ArrayList<Integer>();
	
	/**
	 * Tempo changes from the first track in file order, with a 120 entry forced at time zero when
	 * the first change comes later.
	 */
	List<TempoEvent> tempoEvents;
	/**
	 * Time signature meta events from the first track only; the section split and the per-measure
	 * signature list both read them.
	 */
	List<MIDIChannelEvent> timeSignatureEvents;
	/**
	 * Key signature events merged from all tracks by getMidiEventListsForInstruments, at most one
	 * per timestamp; getTimeSignaturesForMeasures and getKeysForMeasures read it, so that method
	 * must run before them.
	 */
	List<KeySignatureEvent> keySingatureEvents;
	
	/**
	 * A gap after a note shorter than this many beats is always absorbed into the note instead of
	 * becoming a rest.
	 */
	float smallestRestDuration = 1 / 8f; 

	/**
	 * Set whenever a stop gets an octave sign; importFromInputStream then raises the staff height
	 * to at least 120.
	 */
	boolean songHas8VaOrVb = false;
	
	/**
	 * Start indexes into the fit tables; the triplet, duplet and quintuplet ones point at the
	 * first entry strictly longer than the option's smallest duration.
	 */
	int startFitDurationIndex;
	int startFitDurationIndexTriplet;
	int startFitDurationIndexDuplet;
	int startFitDurationIndexQuintuplet;
	
	/**
	 * MIDI note number below which notes of a split keyboard list move to the lower-hand list.
	 */
	int splittingMidiIndex;
	
	/**
	 * Grid step in beats: group indexes, onset snapping, plain rest lengths and the minimum stop
	 * length are all counted in this unit.
	 */
	float smallestDuration;
	float smallestTripletDuration;
	float smallestTripletGroupDuration;
	float smallestDupletDuration;
	float smallestDupletGroupDuration;
	float smallestQuintupletDuration;
	float smallestQuintupletGroupDuration;

	int smallestNumOf1920ths;
	int smallestTripletNumOf1920ths;
	int smallestDupletNumOf1920ths;
	int smallestQuintupletNumOf1920ths;
	
	/**
	 * Tolerance in beats for every float comparison of onsets and durations; with 0.005, isInt
	 * accepts 2.997 and 3.004 as 3 but not 3.006.
	 */
	float errorDelta;
	
	/**
	 * Fixes the quantisation grid from the import option: the plain grid step, the smallest tuplet
	 * units and the hand-split pitch, all read by every later step of an import.
	 */
	public MIDIImporter(MIDIImportOption importOption) {
		songHas8VaOrVb = false;
		
		// The option's smallest duration is matched exactly; when no entry equals it the index
		// keeps its default 0, so the grid falls to the first table entry.
		for(int i = 0; i < 13; i++) {
			if(FIT_DURATIONS[i] == importOption.smallestDuration) {
				startFitDurationIndex = i;
				break;
			}
		}
		// Tuplet units must be strictly longer than the plain smallest duration: with 0.125 this
		// picks 0.166667 for triplets (index 1), 0.1875 for duplets and 0.2 for quintuplets (both
		// index 2). When no entry is longer, the index stays 0.
		for(int i = 0; i < FIT_DURATIONS_TRIPLET.length; i++) {
			if(FIT_DURATIONS_TRIPLET[i] > importOption.smallestDuration) {
				startFitDurationIndexTriplet = i;
				break;
			}
		}

		for(int i = 0; i < FIT_DURATIONS_DUPLET.length; i++) {
			if(FIT_DURATIONS_DUPLET[i] > importOption.smallestDuration) {
				startFitDurationIndexDuplet = i;
				break;
			}
		}

		for(int i = 0; i < FIT_DURATIONS_QUINTUPLET.length; i++) {
			if(FIT_DURATIONS_QUINTUPLET[i] > importOption.smallestDuration) {
				startFitDurationIndexQuintuplet = i;
				break;
			}
		}
		
		// -1 means no split choice was given and note 60 is used; any other value must be a valid
		// index into SPLIT_MIDI_INDEXES.
		if(importOption.splittingIndex != -1) {
			this.splittingMidiIndex = SPLIT_MIDI_INDEXES[importOption.splittingIndex];
		} else {
			this.splittingMidiIndex = 60; //C
		}

		smallestDuration = FIT_DURATIONS[startFitDurationIndex];
		smallestTripletDuration = FIT_DURATIONS_TRIPLET[startFitDurationIndexTriplet];
		smallestTripletGroupDuration = smallestDuration * 4; 
		
		smallestDupletDuration = FIT_DURATIONS_DUPLET[startFitDurationIndexDuplet];
		smallestDupletGroupDuration = smallestDupletDuration * 2;
		
		smallestQuintupletDuration = FIT_DURATIONS_QUINTUPLET[startFitDurationIndexQuintuplet];
		smallestQuintupletGroupDuration = smallestQuintupletDuration * 5; 
		
		smallestNumOf1920ths = (int) (smallestDuration * MusicTheoryHelper.NUM_OF_1920THS_PER_QUARTER_NOTE + 0.5);
		smallestTripletNumOf1920ths = (int) (smallestTripletDuration * MusicTheoryHelper.NUM_OF_1920THS_PER_QUARTER_NOTE + 0.5);
		smallestDupletNumOf1920ths = (int) (smallestDupletDuration * MusicTheoryHelper.NUM_OF_1920THS_PER_QUARTER_NOTE + 0.5);
		smallestQuintupletNumOf1920ths = (int) (smallestQuintupletDuration * MusicTheoryHelper.NUM_OF_1920THS_PER_QUARTER_NOTE + 0.5);
		
		errorDelta = 0.005f;
	}
	
	/**
	 * Builds a fresh Song with a 4/4 default time signature and formatting from AppSettings,
	 * parses the stream, reads meta events and then note tracks, and returns null when no track
	 * could be built. The default time signature must be set before parsing because sections and
	 * measure lists fall back to it when the file has no time signature events. Each call replaces
	 * song, so the importer holds one song at a time.
	 */
	public Song importFromInputStream(InputStream is, String songName) throws Exception {
		song = new Song();
		song.setVersion(Song.LATEST_SONG_VERSION);
		song.setName(songName);
		song.setTimeSignature(new TimeSignature((byte) 4, (byte) 4));
		
		SongFormat songFormat = new SongFormat();
		songFormat.setLyricFontSize(AppSettings.lyricFontSize);
		songFormat.setChordFontSize(AppSettings.chordFontSize);
		songFormat.setQuarterNoteSpace(AppSettings.quarterNoteSpace);
		songFormat.setStaffSize(AppSettings.staffSize);
		songFormat.setStaffHeight(AppSettings.staffHeight);
		songFormat.setBeamingTimeSignature(MusicTheoryHelper.calculateDefaultBeamTimeSignatureOfMeasureTimeSignature(song.getTimeSignature()));
		song.setSongFormat(songFormat);
		
		// MidiFile parses the whole stream here; a read failure propagates to the caller as the
		// declared exception.
		midi = new MidiFile(is);
		
		// Must run before readNoteTracks: it fills tempoEvents and timeSignatureEvents, which the
		// section split and the per-measure lists read.
		readTempoTrack();
		
		readNoteTracks();
		
		//no note tracks were found
		if(song == null) {
			return null;
		}
		
		// Octave-signed stops are drawn with extra room above or below the staff, so the staff is
		// made at least 120 high; a larger configured height is kept.
		if(songHas8VaOrVb) {
			if(song.getSongFormat().getStaffHeight() < 120) {
				song.getSongFormat().setStaffHeight(120);
			}
		}
		
		// Pickup detection looks only at the first track with at least two measures: if its first
		// measure's signature differs from its second, the first becomes the pickup signature and
		// the second becomes the song's. E.g. a 1/4 opening measure before 4/4 measures gives a
		// 1/4 pickup and a 4/4 song.
		for(NoteTrack noteTrack : song.getTracks()) {
			if(noteTrack.getMeasures().size() <= 1) {
				continue;
			}
			
			Measure firstMeasure = noteTrack.getMeasures().get(0);
			Measure secondMeasure = noteTrack.getMeasures().get(1);
			
			if(!firstMeasure.getTimeSignature().equals(secondMeasure.getTimeSignature())) {
				song.setUsePickupMeasure(true);
				song.setPickUpTimeSignature(new TimeSignature(firstMeasure.getTimeSignature().getNumerator(), firstMeasure.getTimeSignature().getDenominator()));
				song.setTimeSignature(new TimeSignature(secondMeasure.getTimeSignature().getNumerator(), secondMeasure.getTimeSignature().getDenominator()));
			}
			
			break;
		}
		
		return song;
	}
	
	/**
	 * Scans only the first MIDI track for time signature and tempo meta events, converting each
	 * tick to beats by dividing by the file resolution. Tempo is stored as the BPM truncated to a
	 * short.
	 */
	private void readTempoTrack() {
		// Tempo info is always in the first track
		MidiTrack tempoTrack = midi.getTracks().get(0);
		
		tempoEvents = new ArrayList<TempoEvent>();
		timeSignatureEvents = new ArrayList<MIDIChannelEvent>();

		if(tempoTrack != null) {
			for(MidiEvent event : tempoTrack.getEvents()) {
				// Fully qualified because the model package has its own TimeSignature type.
				if(event instanceof com.pdrogfer.mididroid.event.meta.TimeSignature) {
					MetaEvent metaEvent = (MetaEvent) event;
					MIDIChannelEvent channelEvents = new MIDIChannelEvent();
					channelEvents.timestamp = event.getTick() / (float) midi.getResolution();
					channelEvents.event = metaEvent;
					timeSignatureEvents.add(channelEvents);
				} else if(event instanceof Tempo) {
					TempoEvent tempoEvent = new TempoEvent();
					tempoEvent.timestamp = event.getTick() / (float) midi.getResolution();
					tempoEvent.tempo = (short) ((Tempo) event).getBpm();
					tempoEvents.add(tempoEvent);
				}
			}
		}
		
		// A 120 tempo is inserted at time zero only when tempo events exist and the first one is
		// later; with no tempo events at all, getTemposForMeasures supplies 120 per measure
		// itself.
		if(tempoEvents.size() > 0 && tempoEvents.get(0).timestamp > 0) {
			//always add one tempo at the beginning time for simplicity
			TempoEvent tempoEvent = new TempoEvent();
			tempoEvent.timestamp = 0;
			tempoEvent.tempo = 120;
			tempoEvents.add(0, tempoEvent);
		}
	}

	/**
	 * Triplet is tested first, so an event that passes both the triplet and the quintuplet test is
	 * treated as a triplet.
	 */
	private TupletType getEventTupletType(MIDINoteEvent event, float measureStartTime, float measureDurationInBeats) {
		if(isEventTriplet(event, measureStartTime, measureDurationInBeats)) {
			return TupletType.TRIPLET;
		}
		
		if(isEventQuintuplet(event, measureStartTime, measureDurationInBeats)) {
			return TupletType.QUINTUPLET;
		}
		
		return TupletType.TUPLET_NONE;
	}
	
	/**
	 * True when the duration is, within errorDelta, a power-of-two multiple (1, 2, 4 …) of some
	 * triplet unit no shorter than smallestTripletDuration. With smallestTripletDuration 0.166667,
	 * 0.333333 passes as 2 units, while 0.5 fails: it is 3, 1.5 and 0.75 of the first three units,
	 * none a power of two.
	 */
	private boolean isDurationTriplet(float duration) {
		for(int i = 0; i< FIT_DURATIONS_TRIPLET.length; i++) {
			float t = FIT_DURATIONS_TRIPLET[i];
			
			if(t >= this.smallestTripletDuration) {
				float checkedDuration = duration / t;
				
				if(isInt(checkedDuration)) {
					int intCheckedDuration = (int) (checkedDuration + this.errorDelta);
					
					if(isPowerOfTwo(intCheckedDuration)) {
						return true;
					}
				}
			}
		}
		
		return false;
	}
	
	/**
	 * An event counts as a triplet if its onset offset from the measure start, its duration, or
	 * its duration minus 2, 4, 8 … grid steps is a power-of-two multiple of a triplet unit.
	 */
	private boolean isEventTriplet(MIDINoteEvent event, float measureStartTime, float measureDurationInBeats) {
		for(int i = 0; i< FIT_DURATIONS_TRIPLET.length; i++) {
			float t = FIT_DURATIONS_TRIPLET[i];
			
			if(t >= this.smallestTripletDuration) {
				// An onset exactly on the barline gives 0, which isPowerOfTwo rejects, so a
				// measure-initial event is judged by its duration alone. Offset 0.333333 with unit
				// 0.166667 gives 2 and passes; offset 1.0 gives 6, 3, 1.5 … and fails.
				float checkedDuration = (event.timestamp - measureStartTime) / t;
				
				if(isInt(checkedDuration)) {
					int intCheckedDuration = (int) (checkedDuration + this.errorDelta);
					
					if(isPowerOfTwo(intCheckedDuration)) {
						return true;
					}
				}
			}
		}

		if(isDurationTriplet(event.midiNoteMessage.duration)) {
			return true;
		}
		
		// Catches a triplet tail after plain steps: on a 0.125 grid, a duration of 0.583333 minus
		// 2 × 0.125 leaves 0.333333, a triplet length. The loop stops once the subtraction reaches
		// zero or below.
		for(int i = 0; i< POWER_OF_TWO.length; i++) {
			float checkedDuration = event.midiNoteMessage.duration - POWER_OF_TWO[i] * this.smallestDuration;
			
			if(checkedDuration <= 0) {
				break;
			}
			
			if(isDurationTriplet(checkedDuration)) {
				return true;
			}
		}

		return false;
	}
	
	private int getTripletGroup(MIDINoteEvent tripletEvent, List<MIDINoteEvent> midiEventList, int index, float measureStartTime) { 
		for(int i = index; i < midiEventList.size(); i++) {
			MIDINoteEvent e = midiEventList.get(i);
			
			if(e.timestamp + errorDelta - tripletEvent.timestamp < this.smallestTripletDuration) {
				continue;
			}
			
			float checkedDuration = (e.timestamp + errorDelta - measureStartTime) / this.smallestDuration;
			int num = (int) checkedDuration;
			
			if(checkedDuration - num < 0.3 && checkedDuration > 3) {
				return num;
			}
		}
		
		//no fitting event was found
		return 10000;
	}

	/**
	 * Quintuplets are judged only by duration; unlike triplets, the onset is not tested.
	 */
	private boolean isEventQuintuplet(MIDINoteEvent event, float measureStartTime, float measureDurationInBeats) {
		if(isDurationQuintuplet(event.midiNoteMessage.duration)) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Same test as isDurationTriplet over the quintuplet units: with smallestQuintupletDuration
	 * 0.2, a 0.4 duration gives 2 and passes, while 0.6 gives 3, 1.5 and 0.75 and fails.
	 */
	private boolean isDurationQuintuplet(float duration) {
		for(int i = 0; i< FIT_DURATIONS_QUINTUPLET.length; i++) {
			float t = FIT_DURATIONS_QUINTUPLET[i];
			
			if(t >= this.smallestQuintupletDuration) {
				float checkedDuration = duration / t;
				
				if(isInt(checkedDuration)) {
					int intCheckedDuration = (int) (checkedDuration + this.errorDelta);
					
					if(isPowerOfTwo(intCheckedDuration)) {
						return true;
					}
				}
			}
		}
		
		return false;
	}

	/**
	 * Tolerant integer test: adds errorDelta before truncating, then checks the value lies within
	 * errorDelta of that integer. Both 2.997 and 3.004 pass as 3; 2.994 truncates to 2 and fails.
	 */
	private boolean isInt(float checkedDuration) {
		return Math.abs(checkedDuration - (int) (checkedDuration + this.errorDelta)) < this.errorDelta;
	}
	
	/**
	 * Returns the grid index, in smallestDuration steps from the measure start, at which the
	 * tuplet group holding this event begins, or -1 when no start fits; the caller then handles
	 * the event as a plain one.
	 */
	private int getIndexBySmallestDurationOfTupletGroupContainingEvent(MIDINoteEvent event, float measureStartTime, DurationGroupInfo preDurationGroup, TupletType eventTupletType) {
		// Consecutive events of the same tuplet type join the group just started, whatever their
		// onset.
		if(preDurationGroup != null) {
			if(eventTupletType == preDurationGroup.tupletType) {
				return preDurationGroup.index;
			}
		}
		
		// An onset already on the grid starts a group at its own step.
		float dummyCheckDuration = (event.timestamp - measureStartTime) / this.smallestDuration;
		
		if(isInt(dummyCheckDuration)) {
			return (int) (dummyCheckDuration + this.errorDelta);
		}
		
		// Units longer than the distance back to the previous group's start are skipped below, so
		// a new group cannot reach back before it.
		float lastCheckedTimestamp = measureStartTime;
		
		if(preDurationGroup != null) {
			lastCheckedTimestamp = preDurationGroup.index * this.smallestDuration + measureStartTime; 
		}
		
		// Units are tried from longest to shortest; the first that, subtracted from the onset,
		// lands on the grid gives the start. On a 0.125 grid, a triplet at 2.333333 skips
		// 2.666667, then 1.333333 gives (2.333333 - 1.333333) / 0.125 = 8, so the group starts at
		// beat 1.0.
		if(eventTupletType == TupletType.TRIPLET || eventTupletType == TupletType.QUINTUPLET) {
			for(int i = FIT_DURATIONS_TRIPLET.length - 1; i >= 0; i--) {
				float t;
				
				if(eventTupletType == TupletType.TRIPLET) {
					t = FIT_DURATIONS_TRIPLET[i];
				} else {
					t = FIT_DURATIONS_QUINTUPLET[i];
				}
				
				if(t > event.timestamp - lastCheckedTimestamp + this.errorDelta) {
					continue;
				}
				
				// Units shorter than one grid step cannot span a step boundary and are ignored.
				if((t < this.smallestDuration)) {
					continue;
				}
				
				float checkedDuration = (event.timestamp - measureStartTime - t) / this.smallestDuration;
				
				if(isInt(checkedDuration)) {
					return (int) (checkedDuration + this.errorDelta);
				}
			}
		}
		
		return -1;
	}

	/**
	 * Builds a synthetic event with no pitch or channel; it is used for rests and for tied
	 * carry-overs, whose pitch is later copied from the preceding stop.
	 */
	private MIDINoteEvent createEvent(float timestamp, float duration, boolean isRest, boolean isTied) {
		MIDINoteEvent outEvent = new MIDINoteEvent();
		outEvent.isRest = isRest;
		outEvent.isTied = isTied;
		outEvent.timestamp = timestamp;
		MIDINoteMessage outMessage = new MIDINoteMessage();
		outMessage.duration = duration;
		outEvent.midiNoteMessage = outMessage;
		
		return outEvent;
	}
	
	/**
	 * Splits one time-signature section's sorted events into per-measure lists, carries notes that
	 * cross a barline into the next measure as tied events, and fills gaps with rests or by
	 * lengthening notes. Every returned list is non-empty: an empty measure holds a single
	 * whole-measure rest.
	 */
	private List<List<MIDINoteEvent>> getEventsByMeasures(List<MIDINoteEvent> midiEventList, float measureTimeSignatureStartTime, float measureTimeSignatureEndTime, float measureDurationInBeats) {
		List<List<MIDINoteEvent>> outEventListList = new ArrayList<List<MIDINoteEvent>>();
		
		// Whole measures only; callers round the section end so the measure holding the last event
		// is included.
		int numOfMeasures = (int) ((measureTimeSignatureEndTime - measureTimeSignatureStartTime) / measureDurationInBeats); 
		
		for(int i = 0; i < numOfMeasures; i++) {
			outEventListList.add(new ArrayList<MIDINoteEvent>());
		}
		
		for(MIDINoteEvent event : midiEventList) {
			// errorDelta lets an onset a hair before a barline count in the next measure; events
			// at or past the last measure are dropped.
			int index = (int) ((event.timestamp -  measureTimeSignatureStartTime + this.errorDelta) / measureDurationInBeats);
			
			if(index < numOfMeasures) {
				outEventListList.get(index).add(event);
			}
		}
		
		// Carry-over pieces are prepended to the next measure and checked again there, so a long
		// note is cut at every barline. With 4-beat measures, a note at 3.0 lasting 6.0 keeps 1.0
		// and leaves a tied piece at 4.0 lasting 5.0, which keeps 4.0 and leaves another at 8.0
		// lasting 1.0.
		List<MIDINoteEvent> floatOverEventList = new ArrayList<MIDINoteEvent>();
		
		for(int currIndex = 0; currIndex < outEventListList.size(); currIndex++) {
			List<MIDINoteEvent> eventList = outEventListList.get(currIndex);
			
			if(floatOverEventList.size() > 0) {
				List<MIDINoteEvent> newEventList = new ArrayList<MIDINoteEvent>();
				newEventList.addAll(eventList);
				eventList.clear();
				eventList.addAll(floatOverEventList);
				eventList.addAll(newEventList);
				
				floatOverEventList.clear();
			}
			
			for(MIDINoteEvent event : eventList) {
				float measureEndTime = measureTimeSignatureStartTime + (currIndex + 1) * measureDurationInBeats;
				
				float diff = event.timestamp + event.midiNoteMessage.duration - measureEndTime + this.errorDelta;
				
				// Overhangs up to one grid step stay on the note rather than becoming tiny tied
				// pieces.
				if(diff > smallestDuration) {
					//chop the end off and add it to floatOverEventList
					float overDuration = event.timestamp + event.midiNoteMessage.duration - measureEndTime;
					
					MIDINoteEvent overEvent = createEvent(measureEndTime, overDuration, false, true);
					floatOverEventList.add(overEvent);
					
					event.midiNoteMessage.duration = measureEndTime - event.timestamp;
				}
			}
		}

		for(int i = 0; i < numOfMeasures; i++) {
			List<MIDINoteEvent> eventList = outEventListList.get(i);
			
			if(eventList.size() > 0) {
				List<MIDINoteEvent> restNoteList = new ArrayList<MIDINoteEvent>();
				float measureStartTime = measureTimeSignatureStartTime + i * measureDurationInBeats;
				float measureEndTime = measureTimeSignatureStartTime + (i + 1) * measureDurationInBeats;

				MIDINoteEvent firstEvent = eventList.get(0);
				
				// A leading rest is made only when the first event starts at least one grid step
				// after the barline.
				if(firstEvent.timestamp + this.errorDelta - measureStartTime >= this.smallestDuration) {
					//need a rest note
					MIDINoteEvent restEvent = createEvent(measureStartTime, firstEvent.timestamp - measureStartTime, true, false);
					restNoteList.add(restEvent);
				}
				
				for(int index = 0; index < eventList.size(); index++) {
					MIDINoteEvent event = eventList.get(index);
					float nextTimetamp = 0;
					if(index < eventList.size() - 1) {
						MIDINoteEvent nextEvent = eventList.get(index + 1);
						nextTimetamp = nextEvent.timestamp;
					} else {
						//the next timestamp will be the end of the measure
						nextTimetamp = measureEndTime;
					}
					
					// For chord members sharing an onset the next timestamp is the same time,
					// delta is negative and nothing changes; only the last event at a time runs on
					// to the next distinct onset or the barline.
					float delta = nextTimetamp - event.timestamp - event.midiNoteMessage.duration;
					
					// Gaps of at least smallestRestDuration become rests when longer than half a
					// beat or a third of the note; otherwise the note absorbs them. A note at 0
					// lasting 0.5 with the next onset at 2.0 gets a 1.5 rest at 0.5; a note
					// lasting 1.5 with the next onset at 1.75 grows to 1.75.
					if(delta >= smallestRestDuration) {
						//we have 2 choices, either adding to the current note or add rest note after
						if((delta + errorDelta > 0.5f) || (delta + errorDelta > (event.midiNoteMessage.duration / 3f))) {
							//add a rest note that ends at the next timestamp, the current note takes the remainder
							boolean isTriplet = isEventTriplet(event, measureStartTime, measureDurationInBeats);
							if(!isTriplet) {
								isTriplet = isDurationTriplet(delta);
							}
							
							// The rest is cut to an allowed length and placed to end exactly at
							// the next onset; the note takes whatever remains of the gap, so note
							// and rest meet without overlap.
							float outDuration = calculateRestNoteDuration(delta, isTriplet);
							
							MIDINoteEvent restEvent = createEvent(nextTimetamp - outDuration, outDuration, true, false);
							restNoteList.add(restEvent);
							
							event.midiNoteMessage.duration += delta - outDuration;
						} else {
							event.midiNoteMessage.duration += delta;
						}
					} else if(delta > 0) {
						event.midiNoteMessage.duration += delta;
					}
				}
				
				if(restNoteList.size() > 0) {
					eventList.addAll(restNoteList);
					// Rests were appended at the end, so the list is re-sorted by onset only when
					// rests were added.
					Collections.sort(eventList, new Comparator<MIDINoteEvent>() {
						@Override
						public int compare(MIDINoteEvent arg0, MIDINoteEvent arg1) {
							float f = arg0.timestamp - arg1.timestamp;
							
							return f < 0 ? -1 : (f > 0 ? 1 : 0);
						}
					});
				}
			} else {
				//whole measure of rest
				MIDINoteEvent restEvent = createEvent(measureTimeSignatureStartTime + i * measureDurationInBeats, measureDurationInBeats, true, false);
				eventList.add(restEvent);
			}
		}
		
		return outEventListList;
	}
	
	/**
	 * Groups one measure's events by grid index: tuplet events go into groups whose start
	 * getIndexBySmallestDurationOfTupletGroupContainingEvent finds, and other events join the
	 * tuplet group whose span covers their step or form a one-step plain group, with onsets
	 * snapped as they join. The groups are then walked in order to clip durations at the next
	 * group's start and to flag tuplet groups that need a leading rest. Events are modified in
	 * place, and the map is keyed by grid index.
	 */
	private Map<Integer, DurationGroupInfo> buildEventGroupBySmallestDuration(List<MIDINoteEvent> midiEventList, float measureStartTime, float measureDurationInBeats) {
		List<MIDINoteEvent> remainingEventList = new ArrayList<MIDINoteEvent>();
		Map<Integer, DurationGroupInfo> tupletGroupInfoMap = new HashMap<Integer, DurationGroupInfo>();
		DurationGroupInfo lastTupletGroupInfo = null;

		for(int i = 0; i < midiEventList.size(); i++) {
			MIDINoteEvent event = midiEventList.get(i);
			TupletType eventTupletType = getEventTupletType(event, measureStartTime, measureDurationInBeats);
			
			// A plain event breaks the tuplet chain, so a later tuplet event starts its own group
			// instead of joining the previous one.
			if(eventTupletType == TupletType.TUPLET_NONE) {
				remainingEventList.add(event);
				lastTupletGroupInfo = null;
			} else {
				int tupletGroup = getIndexBySmallestDurationOfTupletGroupContainingEvent(event, measureStartTime, lastTupletGroupInfo, eventTupletType);
				
				if(tupletGroup == -1) {
					remainingEventList.add(event);
				} else {
					DurationGroupInfo tupletGroupInfo = tupletGroupInfoMap.get(tupletGroup);
					
					// lastTupletGroupInfo moves only when a new group is created; an event whose
					// index hits an existing group joins it without changing the chain.
					if(tupletGroupInfo == null) {
						tupletGroupInfo = new DurationGroupInfo();
						tupletGroupInfo.tupletType = eventTupletType;
						tupletGroupInfo.index = tupletGroup;
						tupletGroupInfo.eventsForGroup = new ArrayList<MIDINoteEvent>();
						
						tupletGroupInfoMap.put(tupletGroup, tupletGroupInfo);
						
						lastTupletGroupInfo = tupletGroupInfo;
					}
					
					tupletGroupInfo.eventsForGroup.add(event);
				}
			}
		}
		
		//fill span for all tupletGroupInfos in tupletGroupInfoMap
		for(DurationGroupInfo tupletGroupInfo : tupletGroupInfoMap.values()) {
			// Span counts grid steps from the group start to the end of the last event added. E.g.
			// start index 8 on a 0.125 grid and a last event at 1.666667 lasting 0.333333 give
			// (0.666667 + 0.333333 + 0.005) / 0.125 → 8, covering indexes 8 to 15.
			MIDINoteEvent lastEvent = tupletGroupInfo.eventsForGroup.get(tupletGroupInfo.eventsForGroup.size() - 1);
			int numOfTheoricalIndexesThisEventCover = (int) ((lastEvent.timestamp - measureStartTime - tupletGroupInfo.index * this.smallestDuration + lastEvent.midiNoteMessage.duration + this.errorDelta) / this.smallestDuration);  
			tupletGroupInfo.span = numOfTheoricalIndexesThisEventCover;
		}
		
		Map<Integer, DurationGroupInfo> outDurationGroupInfoMap = new HashMap<Integer, DurationGroupInfo>();
		
		// A second map is built so plain groups can be added below while tupletGroupInfoMap stays
		// as it was.
		for(int tupletIndex : tupletGroupInfoMap.keySet()) {
			DurationGroupInfo tupletGroupInfo = tupletGroupInfoMap.get(tupletIndex);
			
			outDurationGroupInfoMap.put(tupletIndex, tupletGroupInfo);
		}
		
		// Plain groups created in this loop also go into outDurationGroupInfoMap, so a later plain
		// event on the same step joins them; that is how chord notes on one step share a group.
		for(MIDINoteEvent remainingEvent : remainingEventList) {
			int eventIndex = (int) ((remainingEvent.timestamp -  measureStartTime + this.errorDelta) / this.smallestDuration);
			
			DurationGroupInfo resultGroupInfo = null; 
			
			for(DurationGroupInfo tupletGroupInfo : outDurationGroupInfoMap.values()) {
				if(tupletGroupInfo.index > eventIndex) {
					continue;
				}
				
				if(tupletGroupInfo.index + tupletGroupInfo.span <= eventIndex) {
					continue;
				}
				
				//OK, this is our group
				resultGroupInfo = tupletGroupInfo;
				tupletGroupInfo.eventsForGroup.add(remainingEvent);
				
				if(tupletGroupInfo.tupletType == TupletType.TUPLET_NONE) {
					// Plain-group members are snapped down to their own step, e.g. an onset of
					// 1.06 on a 0.125 grid becomes 1.0.
					remainingEvent.timestamp = eventIndex * this.smallestDuration + measureStartTime;
				} else if(tupletGroupInfo.tupletType == TupletType.TRIPLET) {
					// Snaps to the triplet sub-grid counted from the group start: with a start at
					// 1.0, an event at 1.35 gives (0.355 / 0.166667) → 2, so its onset becomes
					// 1.333333.
					float remainingEventOffset = remainingEvent.timestamp - measureStartTime - tupletGroupInfo.index * this.smallestDuration;
					
					int offsetIndex = (int) ((remainingEventOffset + this.errorDelta) / this.smallestTripletDuration);

					//we need to update the timestamp of this event
					remainingEvent.timestamp = measureStartTime + tupletGroupInfo.index * this.smallestDuration + offsetIndex * this.smallestTripletDuration;
				} else if(tupletGroupInfo.tupletType == TupletType.QUINTUPLET) {
					float remainingEventOffset = remainingEvent.timestamp - measureStartTime - tupletGroupInfo.index * this.smallestDuration;
					
					int offsetIndex = (int) ((remainingEventOffset + this.errorDelta) / this.smallestQuintupletDuration);

					//we need to update the timestamp of this event
					remainingEvent.timestamp = measureStartTime + tupletGroupInfo.index * this.smallestDuration + offsetIndex * this.smallestQuintupletDuration;
				}
				
				break;
			}
			
			// No group covers this step, so the event gets its own plain group of span 1 and its
			// onset is snapped down to the step.
			if(resultGroupInfo == null) {
				DurationGroupInfo notUsedGroupInfo = new DurationGroupInfo();
				notUsedGroupInfo.tupletType = TupletType.TUPLET_NONE;
				notUsedGroupInfo.index = eventIndex;
				notUsedGroupInfo.span = 1;
				
				notUsedGroupInfo.eventsForGroup = new ArrayList<MIDINoteEvent>();
				notUsedGroupInfo.eventsForGroup.add(remainingEvent);
				outDurationGroupInfoMap.put(eventIndex, notUsedGroupInfo);
				remainingEvent.timestamp = eventIndex * this.smallestDuration + measureStartTime;
			}
		}
		
		//sort eventsForGroup by time for all now
		for(DurationGroupInfo tupletGroupInfo : outDurationGroupInfoMap.values()) {
			Collections.sort(tupletGroupInfo.eventsForGroup, new Comparator<MIDINoteEvent>() {
				@Override
				public int compare(MIDINoteEvent arg0, MIDINoteEvent arg1) {
					float f = arg0.timestamp - arg1.timestamp;
					
					return f < 0 ? -1 : (f > 0 ? 1 : 0);
				}
			});
		}
		
		// HashMap keys come in no set order, so the indexes are sorted to walk groups from
		// earliest to latest.
		Set<Integer> groupIndexSet = outDurationGroupInfoMap.keySet();
		List<Integer> sortedIntegerIndexList = new ArrayList<Integer>();
		sortedIntegerIndexList.addAll(groupIndexSet);

		//sort sortedIntegerIndexList
		Collections.sort(sortedIntegerIndexList, new Comparator<Integer>() {
			@Override
			public int compare(Integer arg0, Integer arg1) {
				int f = arg0 - arg1;
				
				return f < 0 ? -1 : (f > 0 ? 1 : 0);
			}
		});

		TupletType currentEventTupletType = TupletType.TUPLET_NONE;
		
		DurationGroupInfo lastGroupInfo = null;
		
		//calculate needRestNoteAtBeginning for all DurationGroupInfo
		for(int i = 0; i < sortedIntegerIndexList.size(); i++) {
			int smallestIndex = sortedIntegerIndexList.get(i);
			
			DurationGroupInfo groupInfo = outDurationGroupInfoMap.get(smallestIndex);
			currentEventTupletType = groupInfo.tupletType;
			
			if(lastGroupInfo != null) {
				float startTimeOfThisEventGroup = 0;
				
				// Plain groups start at their grid step; tuplet groups start at their first,
				// snapped event, which may lie after the step.
				if(currentEventTupletType == TupletType.TUPLET_NONE) {
					startTimeOfThisEventGroup = (groupInfo.index) * this.smallestDuration + measureStartTime;
				} else {
					//for all tuplet groups, calculated from their first event
					startTimeOfThisEventGroup = groupInfo.eventsForGroup.get(0).timestamp;
				}
					
				//cut off the previous last event's duration
				for(MIDINoteEvent lastGroupInfoEvent : lastGroupInfo.eventsForGroup) {
					if(lastGroupInfoEvent.timestamp + lastGroupInfoEvent.midiNoteMessage.duration > startTimeOfThisEventGroup) {
						lastGroupInfoEvent.midiNoteMessage.duration = startTimeOfThisEventGroup - lastGroupInfoEvent.timestamp;
					}
				}	
			
				// A plain previous group is also stretched so that all its events end exactly
				// where this group starts, leaving no gap between them.
				if(lastGroupInfo.tupletType == TupletType.TUPLET_NONE) { 
					for(MIDINoteEvent lastGroupInfoEvent : lastGroupInfo.eventsForGroup) {
						lastGroupInfoEvent.midiNoteMessage.duration = startTimeOfThisEventGroup - lastGroupInfoEvent.timestamp;
					}
				}				
			}
			
			// A tuplet group needs a leading rest when its first event starts more than one grid
			// step after both its own step and the end of the previous group's events.
			if(groupInfo.tupletType != TupletType.TUPLET_NONE) {
				//calculate needRestNoteAtBeginning for this group
				float checkedLastEventEndTime = (groupInfo.index) * this.smallestDuration + measureStartTime;
				
				if(lastGroupInfo != null) {
					for(MIDINoteEvent lastGroupInfoEvent : lastGroupInfo.eventsForGroup) {
						checkedLastEventEndTime = Math.max(checkedLastEventEndTime, lastGroupInfoEvent.timestamp + lastGroupInfoEvent.midiNoteMessage.duration);
					}
				}
				
				//see if the first event startTime is larger than the lastEndTime, if so then add a rest note before this event group
				groupInfo.needRestNoteAtBeginning = groupInfo.eventsForGroup.get(0).timestamp - checkedLastEventEndTime + this.errorDelta > this.smallestDuration;
			}

			// The last group of a measure is never clipped here, so its events keep the lengths
			// getEventsByMeasures gave them.
			lastGroupInfo = groupInfo;
		}
		
		return outDurationGroupInfoMap;
	}

	/**
	 * Turns one tuplet group into layer-one stops: an optional leading rest, then one stop per
	 * distinct onset with chord notes merged, tied stops copying the preceding stop, and pitches
	 * resolved only after all stops exist. lastNoteStop is the stop before this group, and every
	 * tied event in the group copies from it.
	 */
	private List<NoteStop> getNoteStopsFromTupletGroupForPitchedInstrument(DurationGroupInfo groupInfo, NoteStop lastNoteStop, Clef clef, List<Integer> affectedNoteSemitonesIndexesForTone, List<Integer> affectedNoteLevelInCurrentToneForNoteIndexList, Accidental toneAccidental, float measureStartTime, float measureDurationInBeats, int transposingSemitone, int playbackAddedSemitones) {
		List<NoteStop> stops = new ArrayList<NoteStop>();
		
		Map<NoteStop, List<MIDINoteEvent>> singleNoteStopEventMap = new HashMap<NoteStop, List<MIDINoteEvent>>();
		
		// Starting from the group's grid step makes the leading rest span from that step to the
		// first event.
		float lastEventTime = measureStartTime + groupInfo.index * this.smallestDuration;
		MIDINoteEvent firstEventForGroup = groupInfo.eventsForGroup.get(0);

		if(groupInfo.needRestNoteAtBeginning) {
			//add a beginning rest note
			NoteStop restNote = NoteStop.initAsRestNote();			
			restNote.setDurationInBeats(firstEventForGroup.timestamp - lastEventTime);
			stops.add(restNote);
		}
		
		for(MIDINoteEvent event : groupInfo.eventsForGroup) {
			//isEventInSameNoteStop
			NoteStop stop;
			boolean isNewStop;
			
			// An event less than one grid step after the previous event's onset joins the last
			// stop as a chord note, and the stop keeps the longest duration among its events.
			if(stops.size() > 0 && (event.timestamp - lastEventTime < this.smallestDuration)) {
				stop = stops.get(stops.size() - 1);
				isNewStop = false;
			} else {
				stop = new NoteStop();
				stop.setLayer((byte) 1);
				stops.add(stop);
				singleNoteStopEventMap.put(stop, new ArrayList<MIDINoteEvent>());
				isNewStop = true;
			}
			
			//assign duration for the new stop right away here
			List<MIDINoteEvent> noteStopEvents = singleNoteStopEventMap.get(stop);
			
			if(isNewStop) {
				stop.setDurationInBeats(event.midiNoteMessage.duration);
			} else {
				stop.setDurationInBeats(Math.max(stop.getDurationInBeats(), event.midiNoteMessage.duration));
			}
			
			// A tied event turns its stop into a slur of the preceding stop: the octave sign and
			// the notes with their accidentals are copied, replacing any notes already there. Only
			// the first tied event in a stop does this, because stops already slurred are skipped.
			if(event.isTied) {
				if((lastNoteStop != null) && (!stop.isSlurred())) {
					stop.setSlurred(true);
					stop.setOctaveSign(lastNoteStop.getOctaveSign());
					//copy over all SingleNote from lastNoteStop
					stop.getNotes().clear();
					for(SingleNote note : lastNoteStop.getNotes()) {
						SingleNote copiedNote = new SingleNote();
						copiedNote.setIndex(note.getIndex());
						copiedNote.setAccidental(note.getAccidental());
						stop.getNotes().add(copiedNote);
					}
				}
			}
			
			//collect the events whose notes are set below
			if(!stop.isSlurred()) {
				// Slurred stops collect no pitches and rest events never do; the collected events
				// are resolved below, once the octave sign for the whole stop is known.
				if(!event.isRest) {
					if(noteStopEvents != null) {
						noteStopEvents.add(event);
					}
				}
			}
			
			if(event.lyricEvent != null) {
				if(event.lyricEvent.getLyric() != null) {
					stop.getLyrics().add(event.lyricEvent.getLyric().trim());
				}
			}
			
			lastEventTime = event.timestamp;
		}

		// The octave sign is computed once per stop from all its events, so every chord note in
		// the stop shares it.
		for(NoteStop stop : stops) {
			if(!stop.isSlurred()) {
				List<MIDINoteEvent> noteEvents = singleNoteStopEventMap.get(stop);
				if(noteEvents != null) {
					OctaveSign octaveSign = calculateOctaveSignForMIDIEventList(noteEvents, clef, toneAccidental, transposingSemitone, playbackAddedSemitones);

					if(octaveSign != OctaveSign.OCTAVE_SIGN_NONE) {
						songHas8VaOrVb = true;
					}
					stop.setOctaveSign(octaveSign);
					
					for(MIDINoteEvent event : noteEvents) {
						if(!event.isRest) {
							int topLine = 47;
							if(clef == Clef.G) {
								topLine = 47;
							} else if(clef == Clef.F) {
								topLine = 23;
							} else {
								topLine = 35;
							}
							// The MIDI note becomes a staff semitone index by subtracting the clef
							// offset, the instrument's transposition and its playback shift; e.g.
							// G clef with no transposition turns note 72 into 25. O8VA lowers the
							// index by 12 and O8VB raises it by 12.
							int semitoneIndex = event.midiNoteMessage.note - topLine - transposingSemitone - playbackAddedSemitones;
							
							if(octaveSign != OctaveSign.OCTAVE_SIGN_NONE) {
								semitoneIndex += octaveSign == OctaveSign.O8VA ? -12 : 12;
							}
							
							SingleNote singleNote = MusicTheoryHelper.getSingleNoteFromSemitoneIndex(semitoneIndex, affectedNoteSemitonesIndexesForTone, affectedNoteLevelInCurrentToneForNoteIndexList, toneAccidental, true);
							
							// A null from the helper leaves that pitch out of the stop.
							if(singleNote != null) {
								stop.addSingleNote(singleNote);
							}							
						}
					}
				}
			}
		}

		// Exactly six stops of one length in a triplet group are relabelled as a sextuplet. The
		// first stop's length is the reference, within errorDelta, and a leading rest counts as
		// one of the six.
		if((groupInfo.tupletType == TupletType.TRIPLET) && (stops.size() == 6)) {
			float totalDuration = stops.get(0).getDurationInBeats();
			boolean isSextuplet = true;
			
			//isSextuplet if all durations are all about the same 
			for(NoteStop stop : stops) {
				if(Math.abs(stop.getDurationInBeats() - totalDuration) > this.errorDelta) {
					isSextuplet = false;
					break;
				}
			}
			
			if(isSextuplet) {
				for(int i = 0; i < stops.size(); i++) {
					NoteStop stop = stops.get(i);
					stop.setTupletType(TupletType.SEXTUPLET);
				}
			}
		}
		
		return stops;
	}
	
	/**
	 * Drum counterpart of the pitched builder: the same leading rest, chord merging, slur copying
	 * and sextuplet relabelling, but notes come from the drumset mapping of the MIDI note, stops
	 * go on the given layer, and there are no octave signs or lyrics.
	 */
	private List<NoteStop> getNoteStopsFromTupletGroupForDrumset(DurationGroupInfo groupInfo, NoteStop lastNoteStop, float measureStartTime, float measureDurationInBeats, int layer) {
		List<NoteStop> stops = new ArrayList<NoteStop>();
		
		float lastEventTime = measureStartTime + groupInfo.index * this.smallestDuration;
		MIDINoteEvent firstEventForGroup = groupInfo.eventsForGroup.get(0);

		if(groupInfo.needRestNoteAtBeginning) {
			//add a beginning rest note
			NoteStop restNote = NoteStop.initAsRestNote();			
			restNote.setDurationInBeats(firstEventForGroup.timestamp - lastEventTime);
			stops.add(restNote);
		}
		
		for(MIDINoteEvent event : groupInfo.eventsForGroup) {
			//isEventInSameNoteStop
			NoteStop stop;
			boolean isNewStop;
			
			// As in the pitched builder, onsets closer than one grid step to the previous one
			// share a stop.
			if(stops.size() > 0 && (event.timestamp - lastEventTime < this.smallestDuration)) {
				stop = stops.get(stops.size() - 1);
				isNewStop = false;
			} else {
				stop = new NoteStop();
				stop.setLayer((byte) layer);
				stops.add(stop);
				isNewStop = true;
			}
			
			//assign duration for the new stop right away here
			
			if(isNewStop) {
				stop.setDurationInBeats(event.midiNoteMessage.duration);
			} else {
				stop.setDurationInBeats(Math.max(stop.getDurationInBeats(),event.midiNoteMessage.duration));
			}
			
			// Tied events copy the preceding stop's notes; there is no octave sign to carry over.
			if(event.isTied) {
				if((lastNoteStop != null) && (!stop.isSlurred())) {
					stop.setSlurred(true);
					//drumset doesn't have octave sign
					//copy over all SingleNote from lastNoteStop
					stop.getNotes().clear();
					for(SingleNote note : lastNoteStop.getNotes()) {
						SingleNote copiedNote = new SingleNote();
						copiedNote.setIndex(note.getIndex());
						copiedNote.setAccidental(note.getAccidental());
						stop.getNotes().add(copiedNote);
					}
				}
			}
			
			//set the note index
			if(!stop.isSlurred()) {
				if(!event.isRest) {
					SingleNote singleNote = new SingleNote();
					
					// Drum notes map straight from the MIDI note number through Drumset, with no
					// clef or key involved.
					singleNote.setIndex(event.isRest ? (byte) 50 : (byte) Drumset.getDrumsetNoteIndexFromMidiIndex(event.midiNoteMessage.note));
					
					stop.addSingleNote(singleNote);				
				}
			}
			
			lastEventTime = event.timestamp;
		}
		
		if((groupInfo.tupletType == TupletType.TRIPLET) && (stops.size() == 6)) {
			float totalDuration = stops.get(0).getDurationInBeats();
			boolean isSextuplet = true;
			
			//isSextuplet if all durations are all about the same 
			for(NoteStop stop : stops) {
				if(Math.abs(stop.getDurationInBeats() - totalDuration) > this.errorDelta) {
					isSextuplet = false;
					break;
				}
			}
			
			if(isSextuplet) {
				for(int i = 0; i < stops.size(); i++) {
					NoteStop stop = stops.get(i);
					stop.setTupletType(TupletType.SEXTUPLET);
				}
			}
		}
		
		return stops;
	}
	
	/**
	 * Splits a time-sorted event list into sections, one per time signature event reached, each
	 * tagged with the signature in force. With no time signature events it returns one untagged
	 * section holding the whole list; with signature events and an empty list it returns no
	 * sections.
	 */
	private List<MIDIEventListForMeasureGroup> calculateEventListsForMeasureGroups(List<MIDINoteEvent> midiEventList) {
		List<MIDIEventListForMeasureGroup> outEventListForMeasureGroups = new ArrayList<MIDIEventListForMeasureGroup>();

		if(timeSignatureEvents.isEmpty()) {
			//just use the whole midiEventList
			MIDIEventListForMeasureGroup eventListForMeasureGroup = new MIDIEventListForMeasureGroup();
			eventListForMeasureGroup.events = midiEventList;
			outEventListForMeasureGroups.add(eventListForMeasureGroup);
		} else {
			MIDIChannelEvent currentTimeSignatureEvent = timeSignatureEvents.get(0);
			int nextTimeSignatureEventIndex = 1;
			
			// With a single signature the threshold is 1000000 beats, so every event stays in the
			// first section.
			float nextTimeSignatureEventTime = 1000000;
			if(timeSignatureEvents.size() > 1) {
				nextTimeSignatureEventTime = timeSignatureEvents.get(nextTimeSignatureEventIndex).timestamp;
			} else {
				nextTimeSignatureEventTime = 1000000;
			}
			
			List<MIDINoteEvent> currentMeasureGroupEventList = new ArrayList<MIDINoteEvent>();
			
			for(MIDINoteEvent event : midiEventList) {
				// An event at or past the next change closes the current section and opens the
				// next one with this event. The signature advances one step per such event, so
				// that event goes to the following section even if it lies past several changes.
				if(event.timestamp >= nextTimeSignatureEventTime) {
					//calculate this timeSignature group
					MIDIEventListForMeasureGroup eventListForMeasureGroup = new MIDIEventListForMeasureGroup();
					eventListForMeasureGroup.timeSignatureEvent = currentTimeSignatureEvent;
					
					//insert an artificial rest note for the whole time signature if needed
					if(currentMeasureGroupEventList.size() == 0) {
						// Only the first section can be empty here, when the first event already
						// lies past the second signature; it is filled with one rest up to the
						// change so the section still yields measures.
						MIDINoteEvent artificialRestEvent = createEvent(currentTimeSignatureEvent.timestamp, nextTimeSignatureEventTime - currentTimeSignatureEvent.timestamp, true, false);
						currentMeasureGroupEventList.add(artificialRestEvent);
					}
					
					eventListForMeasureGroup.events = currentMeasureGroupEventList;
					outEventListForMeasureGroups.add(eventListForMeasureGroup);
					
					currentMeasureGroupEventList = new ArrayList<MIDINoteEvent>();
					currentMeasureGroupEventList.add(event);
					
					currentTimeSignatureEvent = timeSignatureEvents.get(nextTimeSignatureEventIndex);
					nextTimeSignatureEventIndex++;
					
					if(timeSignatureEvents.size() > nextTimeSignatureEventIndex) {
						nextTimeSignatureEventTime = timeSignatureEvents.get(nextTimeSignatureEventIndex).timestamp;
					} else {
						nextTimeSignatureEventTime = 1000000;
					}
				} else {
					currentMeasureGroupEventList.add(event);
				}
			}
			
			//final group
			if(currentMeasureGroupEventList.size() > 0) {
				MIDIEventListForMeasureGroup eventListForMeasureGroup = new MIDIEventListForMeasureGroup();
				eventListForMeasureGroup.timeSignatureEvent = currentTimeSignatureEvent;

				eventListForMeasureGroup.events = currentMeasureGroupEventList;
				outEventListForMeasureGroups.add(eventListForMeasureGroup);
			}
		}
		
		return outEventListForMeasureGroups;
	}
	
	/**
	 * Builds the drum track: for each section it finds the signature, start and end, splits events
	 * into measures and groups, and makes several stops per tuplet group or one stop per plain
	 * group, all in one flat list. Durations are then clamped and stored as 1920th counts,
	 * Measure.calculateMeasureFromNoteStops lays the stops out over the song-level measure
	 * signatures and tempos, and each stop is expanded into notated stops.
	 */
	private void processEventListForDrumset(MIDIEventListForInstrument eventListForDrum, List<TimeSignature> measureTimeSignatures, List<Short> measureTempos) {
		//build MIDIEventListForMeasureGroup
		List<MIDIEventListForMeasureGroup> eventListForMeasureGroups = calculateEventListsForMeasureGroups(eventListForDrum.events);
		
		List<NoteStop> allStops = new ArrayList<NoteStop>();
		
		for(int i = 0; i < eventListForMeasureGroups.size(); i++) {
			MIDIEventListForMeasureGroup eventListForMeasureGroup = eventListForMeasureGroups.get(i);
			
			//gap time and set up float over event
			TimeSignature currentTimeSignature;
			
			// The section's signature comes from the MIDI event's numerator and denominator value;
			// an untagged section uses the song default.
			if(eventListForMeasureGroup.timeSignatureEvent != null) {
				MetaEvent timeSignatureEvent = eventListForMeasureGroup.timeSignatureEvent.event;  
				com.pdrogfer.mididroid.event.meta.TimeSignature midiTimeSignature = (com.pdrogfer.mididroid.event.meta.TimeSignature) timeSignatureEvent;
				
				currentTimeSignature = TimeSignature.initWithNumerAndLog((byte) midiTimeSignature.getNumerator(), (byte) midiTimeSignature.getDenominatorValue());
				
			} else {
				currentTimeSignature = song.getTimeSignature();
			}
			
			float measureDurationInBeats = currentTimeSignature.getDurationInBeat(); 
			
			float measureTimeSignatureStartTime = eventListForMeasureGroup.timeSignatureEvent != null ? eventListForMeasureGroup.timeSignatureEvent.timestamp : 0;
			float measureTimeSignatureEndTime = 0f;
			// A section ends where the next one begins; the last is rounded up to whole measures
			// ending after its last event, less one grid step, so a tail shorter than a step adds
			// no measure. With 4-beat measures from 0, a last event ending at 8.0 gives (8 -
			// 0.125) / 4 → 1, plus 1, so an end of 8; ending at 8.5 gives 12.
			if(i < eventListForMeasureGroups.size() - 1) {
				measureTimeSignatureEndTime = eventListForMeasureGroups.get(i+1).timeSignatureEvent.timestamp;
			} else {
				//last piece of event, round up to the measure containing the end of the last event
				List<MIDINoteEvent> lastEvents = eventListForMeasureGroups.get(i).events;
				MIDINoteEvent lastEvent = lastEvents.get(lastEvents.size() - 1);
				
				measureTimeSignatureEndTime = ((int) ((lastEvent.timestamp + lastEvent.midiNoteMessage.duration - smallestDuration - measureTimeSignatureStartTime) / measureDurationInBeats) + 1) * measureDurationInBeats + measureTimeSignatureStartTime;
			}
			
			List<List<MIDINoteEvent>> eventListForMeasures = getEventsByMeasures(eventListForMeasureGroup.events, measureTimeSignatureStartTime, measureTimeSignatureEndTime, measureDurationInBeats);
			
			for(int measureNum = 0; measureNum < eventListForMeasures.size(); measureNum++) {
				List<MIDINoteEvent> eventListForMeasure = eventListForMeasures.get(measureNum);

				float measureStartTime = measureTimeSignatureStartTime + measureNum * measureDurationInBeats;

				Map<Integer, DurationGroupInfo> durationGroupInfoMap = buildEventGroupBySmallestDuration(eventListForMeasure, measureStartTime, measureDurationInBeats);
				
				List<Integer> groupIndexList = new ArrayList<Integer>();
				groupIndexList.addAll(durationGroupInfoMap.keySet());
				
				//sort groupIndexList to make sure we process from beginning to end
				Collections.sort(groupIndexList, new Comparator<Integer>() {
					@Override
					public int compare(Integer arg0, Integer arg1) {
						return arg0 - arg1;
					}
				});
				
				for(int groupIndexIndex = 0; groupIndexIndex < groupIndexList.size(); groupIndexIndex++) {
					int groupIndex = groupIndexList.get(groupIndexIndex);
					DurationGroupInfo durationGroupInfo = durationGroupInfoMap.get(groupIndex);
					
					if(durationGroupInfo.eventsForGroup.size() == 0) {
						continue;
					}

					// The previous stop is the latest one across all measures so far, so a tie at
					// a barline links to the previous measure's last stop.
					NoteStop lastNoteStop = null;

					if(allStops.size() > 0) {
						lastNoteStop = allStops.get(allStops.size() - 1);
					}
					
					if(durationGroupInfo.tupletType != TupletType.TUPLET_NONE) {
						List<NoteStop> stopGroup = getNoteStopsFromTupletGroupForDrumset(durationGroupInfo, lastNoteStop, measureStartTime, measureDurationInBeats, 1);
						
						//put all new stops to all stops
						allStops.addAll(stopGroup);
					} else {
						// A plain group becomes a single stop whose length runs from the group's
						// grid step to the latest event end.
						float startTime = measureStartTime + groupIndex * this.smallestDuration;

						NoteStop newStop = new NoteStop();
						newStop.setLayer((byte) 1);
						
						for(MIDINoteEvent event : durationGroupInfo.eventsForGroup) {
							if(event.isTied) {
								if((lastNoteStop != null) && (!newStop.isSlurred())) {
									newStop.setSlurred(true);

									//drumset doesn't have octave sign
									
									//copy over all SingleNote from lastNoteStop
									newStop.getNotes().clear();
									for(SingleNote note : lastNoteStop.getNotes()) {
										SingleNote copiedNote = new SingleNote();
										copiedNote.setIndex(note.getIndex());
										newStop.getNotes().add(copiedNote);
									}
								}
							}
							
							//set the note index
							if(!newStop.isSlurred()) {
								if(!event.isRest) {
									SingleNote singleNote = new SingleNote();
									singleNote.setIndex(event.isRest ? (byte) 50 : (byte) Drumset.getDrumsetNoteIndexFromMidiIndex(event.midiNoteMessage.note));
									
									newStop.addSingleNote(singleNote);							
								}
							}
							
							// Length from the grid step to this event's end, never negative; it
							// overwrites the stop's length while the stop has no notes, and
							// otherwise the longest end among its events wins.
							float duration = event.timestamp + event.midiNoteMessage.duration - startTime; 
							if(duration < 0) {
								duration = 0;
							}
							
							//assign duration for the new stop right away here
							if(newStop.getNotes().size() == 0) {
								newStop.setDurationInBeats(duration);
							} else {
								newStop.setDurationInBeats(Math.max(newStop.getDurationInBeats(), duration));
							}
						}

						allStops.add(newStop);
					}
				}
			}
		}
		
		List<NoteStop> adjustedStops = new ArrayList<NoteStop>();
		
		for(NoteStop noteStop : allStops) {
			// Stops shorter than one grid step are raised to it.
			if(noteStop.getDurationInBeats() < this.smallestDuration) {
				noteStop.setDurationInBeats(this.smallestDuration);
			}
			
			//put in at least one SingleNote for this drum noteStop
			if(noteStop.getNotes().isEmpty()) {
				// Every stop must hold a note, so stops left empty, such as rests, get a
				// SingleNote with index 50.
				SingleNote singleNote = new SingleNote();
				singleNote.setIndex((byte) 50);
				
				noteStop.getNotes().add(singleNote);
			}
			
			// The exact length is kept as a count of 1920ths, rounded to nearest, for the layout
			// and expansion steps below.
			noteStop.setOverridenNumOf1920ths((short) ( (noteStop.getDurationInBeats() * MusicTheoryHelper.NUM_OF_1920THS_PER_QUARTER_NOTE) + 0.5)); 
			
			adjustedStops.add(noteStop);
		}
		
		//assign rhythm to each note stop
		List<MeasureProperties> measurePropertiesList = new ArrayList<MeasureProperties>();
		// One MeasureProperties per song-level measure, taking signature and tempo from the lists
		// readNoteTracks built and forcing the key to no accidentals.
		for(int i = 0; i < measureTimeSignatures.size(); i++) {
			MeasureProperties measureProperties = new MeasureProperties();
			measureProperties.setTimeSignature(measureTimeSignatures.get(i));
			measureProperties.setTempo(measureTempos.get(i));
			measureProperties.setTone(Tone.NO_ACCIDENTALS);
			
			measurePropertiesList.add(measureProperties);
		}
		
		List<Measure> measures = Measure.calculateMeasureFromNoteStops(adjustedStops, measurePropertiesList, true);
		
		//re-organize stop distribution between layers
		List<Measure> adjustedMeasures = new ArrayList<Measure>();
		for(Measure measure : measures) {
			Measure adjustedMeasure = new Measure();
			adjustedMeasure.setTone(measure.getTone());
			adjustedMeasure.setTimeSignature(measure.getTimeSignature());
			adjustedMeasure.setClef(Clef.NEUTRAL);
			adjustedMeasure.setTempo(measure.getTempo());
			
			// Stops with a zero 1920th count are taken as they are; the others are expanded by
			// NoteStop.getNoteStopsFromNoteStopWith1920ths against the song's time signature, and
			// the new stops get their measure set and their raw length and 1920th count cleared.
			for(NoteStop stop : measure.getNoteStops()) {
				if(stop.getOverridenNumOf1920ths() == 0) {
					adjustedMeasure.getNoteStops().add(stop);
					stop.setMeasure(adjustedMeasure);
					continue;
				}
				
				List<NoteStop> new1920thStops = NoteStop.getNoteStopsFromNoteStopWith1920ths(stop, song.getTimeSignature());

				adjustedMeasure.getNoteStops().addAll(new1920thStops);
				for(NoteStop adjustedStop : new1920thStops) {
					adjustedStop.setMeasure(adjustedMeasure);
					adjustedStop.setDurationInBeats(0);
					adjustedStop.setOverridenNumOf1920ths((short) 0);
				}
			}
			
			for(NoteStop stop : measure.getNoteStops2()) {
				if(stop.getOverridenNumOf1920ths() == 0) {
					adjustedMeasure.getNoteStops2().add(stop);
					continue;
				}
				
				List<NoteStop> new1920thStops = NoteStop.getNoteStopsFromNoteStopWith1920ths(stop, song.getTimeSignature());
				adjustedMeasure.getNoteStops2().addAll(new1920thStops);
			}
			
			adjustedMeasures.add(adjustedMeasure);
		}
		
		//bug filter
		for(Measure adjustedMeasure : adjustedMeasures) {
			// A measure whose only stop is a rest is shown as a whole rest, whatever its length;
			// the second layer gets the same treatment below.
			if(adjustedMeasure.getNoteStops().size() == 1) {
				//a lone rest stop becomes a whole rest
				NoteStop noteStop = adjustedMeasure.getNoteStops().get(0);
				
				if(noteStop.isRestStop()) {
					noteStop.setTiming(Timing.WHOLE);
					noteStop.setTriplet(false);
					noteStop.setHalfAdded(false);
					noteStop.setDurationInBeats(0);
					noteStop.setOverridenNumOf1920ths((short) 0);
				}
			}
			
			if(adjustedMeasure.getNoteStops2().size() == 1) {
				//a lone rest stop becomes a whole rest
				NoteStop noteStop = adjustedMeasure.getNoteStops2().get(0);
				
				if(noteStop.isRestStop()) {
					noteStop.setTiming(Timing.WHOLE);
					noteStop.setTriplet(false);
					noteStop.setHalfAdded(false);
					noteStop.setDurationInBeats(0);
					noteStop.setOverridenNumOf1920ths((short) 0);
				}
			}
		}
		
		NoteTrack noteTrack = new NoteTrack();
		noteTrack.setInstrument(Instrument.DRUM);
		noteTrack.setClef(Clef.NEUTRAL);
		noteTrack.setMeasures(adjustedMeasures);
		
		song.getTracks().add(noteTrack);
	}
	
	/**
	 * Builds one pitched track: instrument and clef come from the program and the previous track,
	 * and the key is transposed for transposing instruments. It then runs the same section,
	 * measure and group steps as the drum path, resolving pitches against the key in force at each
	 * measure. Stops are collected per measure, clamped and stored as 1920ths, placed into
	 * measures that take signature, key and tempo by position, and expanded into notated stops.
	 */
	private void processEventListForPitchedInstrument(MIDIEventListForInstrument eventListForInstrument, List<TimeSignature> measureTimeSignatures, List<Float> measureTimeSignatureStartTimes, List<Tone> measureTones, List<Short> measureTempos, Accidental preferedAccidentalForSong) {
		NoteTrack noteTrack = new NoteTrack();
		
		NoteTrack preTrack = null;
		
		// The previous track lets keyboard-like instruments alternate clefs, so a split pair
		// becomes a G-clef staff followed by an F-clef accompaniment.
		if(song.getTracks().size() > 0) {
			preTrack = song.getTracks().get(song.getTracks().size() - 1);
		}
		
		calculateInstrumentAndClef(eventListForInstrument.events, eventListForInstrument.program, noteTrack, preTrack);
		
		noteTrack.setTransposingSemitone(MusicInstruments.getTransposingSemitoneForInstrument(noteTrack.getInstrument()));

		// The track key is the song key moved by minus the transposition, so a transposing
		// instrument shows its written key; the same shift is applied to every measure's key
		// below.
		if(noteTrack.getTransposingSemitone() == 0) {
			noteTrack.setTone(song.getTone());
		} else {
			noteTrack.setTone(MusicTheoryHelper.getTransposedTone(song.getTone(), -noteTrack.getTransposingSemitone(), preferedAccidentalForSong));
		}
		
		List<Tone> transposedMeasureTones = measureTones;
		
		if(noteTrack.getTransposingSemitone() != 0) {
			transposedMeasureTones = MusicTheoryHelper.getTransposedTones(measureTones, -noteTrack.getTransposingSemitone(), preferedAccidentalForSong, song.getTone(), noteTrack.getTone());
		}
		
		//build MIDIEventListForMeasureGroup
		List<MIDIEventListForMeasureGroup> eventListForMeasureGroups = calculateEventListsForMeasureGroups(eventListForInstrument.events);
		
		List<List<NoteStop>> stopsListForMeasures = new ArrayList<List<NoteStop>>();
		
		for(int i = 0; i < eventListForMeasureGroups.size(); i++) {
			MIDIEventListForMeasureGroup eventListForMeasureGroup = eventListForMeasureGroups.get(i);
			
			//gap time and set up float over event
			TimeSignature currentTimeSignature;
			float measureTimeSignatureStartTime;
			if(eventListForMeasureGroup.timeSignatureEvent != null) {
				MetaEvent timeSignatureEvent = eventListForMeasureGroup.timeSignatureEvent.event;  
				com.pdrogfer.mididroid.event.meta.TimeSignature midiTimeSignature = (com.pdrogfer.mididroid.event.meta.TimeSignature) timeSignatureEvent;
				
				currentTimeSignature = TimeSignature.initWithNumerAndLog((byte) midiTimeSignature.getNumerator(), (byte) midiTimeSignature.getDenominatorValue());
				
				measureTimeSignatureStartTime = eventListForMeasureGroup.timeSignatureEvent.timestamp;
			} else {
				currentTimeSignature = song.getTimeSignature();
				measureTimeSignatureStartTime = 0;
			}
			
			float measureDurationInBeats = currentTimeSignature.getDurationInBeat(); 
			
			float measureTimeSignatureEndTime = 0f;

			if(i < eventListForMeasureGroups.size() - 1) {
				measureTimeSignatureEndTime = eventListForMeasureGroups.get(i+1).timeSignatureEvent.timestamp;
			} else {
				//last piece of event, round up to the measure containing the end of the last event
				List<MIDINoteEvent> lastEvents = eventListForMeasureGroups.get(i).events;
				MIDINoteEvent lastEvent = lastEvents.get(lastEvents.size() - 1);
				float durationOfLastStopInBeats = lastEvent.midiNoteMessage.duration; 
				
				// Unlike the drum path, a very short last note is first raised to one grid step,
				// so a note starting right at a barline still gets its own measure.
				if(durationOfLastStopInBeats < this.smallestDuration) {
					durationOfLastStopInBeats = this.smallestDuration;
				}

				measureTimeSignatureEndTime = ((int) ((lastEvent.timestamp + durationOfLastStopInBeats - this.smallestDuration - measureTimeSignatureStartTime) / measureDurationInBeats) + 1) * measureDurationInBeats + measureTimeSignatureStartTime;
			}
			
			List<List<MIDINoteEvent>> eventListForMeasures = getEventsByMeasures(eventListForMeasureGroup.events, measureTimeSignatureStartTime, measureTimeSignatureEndTime, measureDurationInBeats);
			
			for(int measureNum = 0; measureNum < eventListForMeasures.size(); measureNum++) {
				List<NoteStop> currentStopsForMeasure = new ArrayList<NoteStop>();
				
				List<MIDINoteEvent> eventListForMeasure = eventListForMeasures.get(measureNum);

				float measureStartTime = measureTimeSignatureStartTime + measureNum * measureDurationInBeats;

				// The key of a measure is the song-level key of the latest song measure starting
				// at or before this measure's start; the first key is used when none does.
				Tone currentTone = transposedMeasureTones.get(0); //last resort, just use the first measureTone
				
				for(int tempIndex = measureTones.size() - 1; tempIndex >= 0; tempIndex--) {
					if(measureTimeSignatureStartTimes.get(tempIndex) <= measureStartTime) {
						currentTone = transposedMeasureTones.get(tempIndex);
						break;
					}
				}
				
				List<Integer> affectedNoteSemitonesIndexesForTone = MusicTheoryHelper.getAffectedSemitonesForTone(currentTone);
				List<Integer> affectedNoteLevelInCurrentToneForNoteIndexList = MusicTheoryHelper.getAffectedNoteLevelByTone(currentTone);
				Accidental toneAccidental = MusicTheoryHelper.getToneAccidental(currentTone);
				
				Map<Integer, DurationGroupInfo> durationGroupInfoMap = buildEventGroupBySmallestDuration(eventListForMeasure, measureStartTime, measureDurationInBeats);
 				
				List<Integer> groupIndexList = new ArrayList<Integer>();
				groupIndexList.addAll(durationGroupInfoMap.keySet());
				
				//sort groupIndexList to make sure we process from beginning to end
				Collections.sort(groupIndexList, new Comparator<Integer>() {
					@Override
					public int compare(Integer arg0, Integer arg1) {
						return arg0 - arg1;
					}
				});
				
				for(int groupIndexIndex = 0; groupIndexIndex < groupIndexList.size(); groupIndexIndex++) {
					int groupIndex = groupIndexList.get(groupIndexIndex);
					DurationGroupInfo durationGroupInfo = durationGroupInfoMap.get(groupIndex);
					
					if(durationGroupInfo.eventsForGroup.size() == 0) {
						continue;
					}

					NoteStop lastNoteStop = null;
					
					// For ties, the preceding stop is the last stop of this measure, or the last
					// stop of the previous measure when this measure has none yet.
					if(currentStopsForMeasure.size() > 0) {
						lastNoteStop = currentStopsForMeasure.get(currentStopsForMeasure.size() - 1);
					} else {
						if(stopsListForMeasures.size() > 0) {
							List<NoteStop> lastMeasureStops = stopsListForMeasures.get(stopsListForMeasures.size() - 1);
							lastNoteStop = lastMeasureStops.get(lastMeasureStops.size() - 1);
						}
					}
					
					if(durationGroupInfo.tupletType != TupletType.TUPLET_NONE) {
						List<NoteStop> stopGroup = getNoteStopsFromTupletGroupForPitchedInstrument(durationGroupInfo, lastNoteStop, noteTrack.getClef(), affectedNoteSemitonesIndexesForTone, affectedNoteLevelInCurrentToneForNoteIndexList, toneAccidental, measureStartTime, measureDurationInBeats, noteTrack.getTransposingSemitone(), MusicInstruments.getPlaybackAddedSemitones(noteTrack.getInstrument()));
						
						//put all new stops to all stops
						currentStopsForMeasure.addAll(stopGroup);
					} else {
						float startTime = measureStartTime + groupIndex * this.smallestDuration;

						int transposingSemitone = noteTrack.getTransposingSemitone();  
						
						//calculate the octave sign for the whole duration group before processing, this sign should stay the same for all MIDI events in the same time range
						OctaveSign groupOctaveSign = calculateOctaveSignForMIDIEventList(durationGroupInfo.eventsForGroup, noteTrack.getClef(), toneAccidental, transposingSemitone, MusicInstruments.getPlaybackAddedSemitones(noteTrack.getInstrument()));
						if(groupOctaveSign != OctaveSign.OCTAVE_SIGN_NONE) {
							songHas8VaOrVb = true;
						}
						
						NoteStop newStop = new NoteStop();
						newStop.setLayer((byte) 1);
						
						for(MIDINoteEvent event : durationGroupInfo.eventsForGroup) {
							if(event.isTied) {
								if((lastNoteStop != null) && (!newStop.isSlurred())) {
									newStop.setSlurred(true);
									// A slur takes the preceding stop's octave sign and notes, so
									// the tied continuation is drawn at the same pitch.
									newStop.setOctaveSign(lastNoteStop.getOctaveSign());
									
									//copy over all SingleNote from lastNoteStop
									newStop.getNotes().clear();
									for(SingleNote note : lastNoteStop.getNotes()) {
										SingleNote copiedNote = new SingleNote();
										copiedNote.setIndex(note.getIndex());
										copiedNote.setAccidental(note.getAccidental());
										newStop.getNotes().add(copiedNote);
									}
								}
							}

							if(!newStop.isSlurred()) {
								newStop.setOctaveSign(groupOctaveSign);
								
								if(!event.isRest) {
									//set index for non-slurred, non-rest note
									int topLine = 47;
									
									if(noteTrack.getClef() == Clef.G) {
										topLine = 47;
									} else if(noteTrack.getClef() == Clef.F) {
										topLine = 23;
									} else {
										topLine = 35;
									}

									// Same pitch conversion as the tuplet path, using the octave
									// sign shared by the whole group.
									int semitoneIndex = event.midiNoteMessage.note - topLine - transposingSemitone - MusicInstruments.getPlaybackAddedSemitones(noteTrack.getInstrument());
									if(groupOctaveSign != OctaveSign.OCTAVE_SIGN_NONE) {
										semitoneIndex += groupOctaveSign == OctaveSign.O8VA ? - 12 : 12;
									}
									
									SingleNote singleNote = MusicTheoryHelper.getSingleNoteFromSemitoneIndex(semitoneIndex, affectedNoteSemitonesIndexesForTone, affectedNoteLevelInCurrentToneForNoteIndexList, toneAccidental, true);
									
									if(singleNote != null) {
										newStop.addSingleNote(singleNote);
									}
								}
							}
							
							if(event.lyricEvent != null) {
								if(event.lyricEvent.getLyric() != null) {
									newStop.getLyrics().add(event.lyricEvent.getLyric().trim());
								}
							}
							
							// Length from the group's grid step to this event's end, never
							// negative; it overwrites the stop's length while the stop has no
							// notes, and otherwise the longest end wins.
							float duration = event.timestamp + event.midiNoteMessage.duration - startTime; 
							if(duration < 0) {
								duration = 0;
							}
							
							//assign duration for the new stop right away here
							if(newStop.getNotes().size() == 0) {
								newStop.setDurationInBeats(duration);
							} else {
								newStop.setDurationInBeats(Math.max(newStop.getDurationInBeats(), duration));
							}
						}
						
						currentStopsForMeasure.add(newStop);
					}
				}
				
				if(currentStopsForMeasure.size() == 1) {
					//a single stop fills the whole measure
					NoteStop wholeRestStop = currentStopsForMeasure.get(0);
					wholeRestStop.setDurationInBeats(measureDurationInBeats);
				}
				
				stopsListForMeasures.add(currentStopsForMeasure);
			}
		}
		
		for(List<NoteStop> stopsForMeasure : stopsListForMeasures) {
			for(NoteStop noteStop : stopsForMeasure) {
				if(noteStop.getDurationInBeats() < this.smallestDuration) {
					noteStop.setDurationInBeats(this.smallestDuration);
				}
				
				if(noteStop.getNotes().size() == 0) {
					SingleNote singleNote = new SingleNote();
					singleNote.setIndex((byte) 50);
					
					noteStop.getNotes().add(singleNote);
				}
				
				noteStop.setOverridenNumOf1920ths((short) ( (noteStop.getDurationInBeats() * MusicTheoryHelper.NUM_OF_1920THS_PER_QUARTER_NOTE) + 0.5)); 
			}
		}
		
		List<Measure> measures = new ArrayList<Measure>();
		
		// Measures take signature, key and tempo by position in the song-level lists; once a track
		// has more measures than those lists, the last entry is reused.
		int currentMeasureTimeSignatureIndex = 0;

		for(int i = 0; i < stopsListForMeasures.size(); i++) {
			Measure measure = new Measure();
			
			List<NoteStop> stopsForMeasure = stopsListForMeasures.get(i);
			measure.getNoteStops().addAll(stopsForMeasure);
			
			measure.setTimeSignature(measureTimeSignatures.get(currentMeasureTimeSignatureIndex));
			measure.setTone(transposedMeasureTones.get(currentMeasureTimeSignatureIndex));
			measure.setTempo(measureTempos.get(currentMeasureTimeSignatureIndex));
			
			if(currentMeasureTimeSignatureIndex < measureTimeSignatures.size() - 1) {
				currentMeasureTimeSignatureIndex++;
			}

			measures.add(measure);
		}
		
		//re-organize stop distribution between layers
		for(Measure measure : measures) {
			Measure adjustedMeasure = new Measure();
			adjustedMeasure.setTone(measure.getTone());
			adjustedMeasure.setTimeSignature(measure.getTimeSignature());
			adjustedMeasure.setClef(noteTrack.getClef());
			adjustedMeasure.setTempo(measure.getTempo());
			
			// Only layer-one stops were placed, so only that layer is expanded; zero-count stops
			// are kept as they are and expanded stops get their raw length and count cleared.
			for(NoteStop stop : measure.getNoteStops()) {
				if(stop.getOverridenNumOf1920ths() == 0) {
					adjustedMeasure.getNoteStops().add(stop);
					stop.setMeasure(adjustedMeasure);
					continue;
				}
				
				List<NoteStop> new1920thStops = NoteStop.getNoteStopsFromNoteStopWith1920ths(stop, song.getTimeSignature());

				adjustedMeasure.getNoteStops().addAll(new1920thStops);
				for(NoteStop adjustedStop : new1920thStops) {
					adjustedStop.setMeasure(adjustedMeasure);
					adjustedStop.setDurationInBeats(0);
					adjustedStop.setOverridenNumOf1920ths((short) 0);
				}
			}
			
			noteTrack.getMeasures().add(adjustedMeasure);
		}
		
		//bug filter
		for(Measure adjustedMeasure : noteTrack.getMeasures()) {
			// A measure whose only stop is a rest is shown as a whole rest, whatever its length.
			if(adjustedMeasure.getNoteStops().size() == 1) {
				//a lone rest stop becomes a whole rest
				NoteStop noteStop = adjustedMeasure.getNoteStops().get(0);
				
				if(noteStop.isRestStop()) {
					noteStop.setTiming(Timing.WHOLE);
					noteStop.setTriplet(false);
					noteStop.setHalfAdded(false);
					noteStop.setDurationInBeats(0);
					noteStop.setOverridenNumOf1920ths((short) 0);
				}
			}
		}
		
		song.getTracks().add(noteTrack);
	}
	
	/**
	 * Returns the octave sign for a set of simultaneous events. The first event that is neither a
	 * rest nor tied and whose transposed pitch falls outside the clef's range decides: below gives
	 * O8VB and above gives O8VA, so mixed extremes resolve by event order. A pitch on the low
	 * limit counts as too low unless the key's accidental is FLAT, and one on the high limit as
	 * too high unless it is SHARP; e.g. with the G clef and no transposition, note 98 gives O8VA.
	 */
	private OctaveSign calculateOctaveSignForMIDIEventList(List<MIDINoteEvent> eventList, Clef clef, Accidental toneAcc, int transposingSemitone, int playbackAddedSemitone) {
		OctaveSign octaveSign = OctaveSign.OCTAVE_SIGN_NONE;
		
		for(MIDINoteEvent event : eventList) {
			//ignore rest or tied
			if(event.isRest || event.isTied) {
				continue;
			}
			
			int lowLimit = 35;
			if(clef == Clef.G) {
				lowLimit = 47;
			} else if(clef == Clef.F) {
				lowLimit = 23;
			} else {
				lowLimit = 35;
			}
			
			int highLimit = 85;
			if(clef == Clef.G) {
				highLimit = 97;
			} else if(clef == Clef.F) {
				highLimit = 73;
			} else {
				highLimit = 85;
			}

			int semitoneIndex = event.midiNoteMessage.note - transposingSemitone - playbackAddedSemitone;
			
			if((semitoneIndex < lowLimit) || ((semitoneIndex == lowLimit) && (toneAcc != Accidental.FLAT))) {
				octaveSign = OctaveSign.O8VB;
				break;
			} else if((semitoneIndex > highLimit) || ((semitoneIndex == highLimit) && (toneAcc != Accidental.SHARP))) {
				octaveSign = OctaveSign.O8VA;
				break;
			}
		}
		
		return octaveSign;
	}
	
	/**
	 * Runs the note import: it gathers the event lists, which also fills the key signature events,
	 * and builds a signature, key and tempo for every song measure. It then converts each
	 * non-empty list to a drum or pitched track, caps the track count, pads lyrics and sets
	 * beaming per measure.
	 */
	private void readNoteTracks() {
		// Must come before getTimeSignaturesForMeasures, which reads keySingatureEvents filled
		// here.
		List<MIDIEventListForInstrument> eventListsForInstruments = getMidiEventListsForInstruments();
		
		List<TimeSignature> measureTimeSignatures = getTimeSignaturesForMeasures();
		List<Float> measureTimeSignatureStartTimes = new ArrayList<Float>();
		
		// Each song measure starts at the running sum of the measure lengths before it; e.g. two
		// 4-beat measures and then a 3-beat one start at 0, 4 and 8.
		float currSong8thStartTime = 0;
		for(int i = 0; i < measureTimeSignatures.size(); i++) {
			measureTimeSignatureStartTimes.add(currSong8thStartTime);
			TimeSignature measureTimeSignature = measureTimeSignatures.get(i);
			currSong8thStartTime += measureTimeSignature.getDurationInBeat();
		}
		
		List<Tone> measureTones = getKeysForMeasures(measureTimeSignatures, measureTimeSignatureStartTimes);
		
		List<Short> measureTempos = getTemposForMeasures(measureTimeSignatures, measureTimeSignatureStartTimes);
		
		// The measure list always holds at least one entry, so index 0 exists.
		song.setTempo(measureTempos.get(0));
		song.setTone(measureTones.get(0));
		
		Accidental preferedAccidentalForSong = song.getSongAccidental();
		
		for(MIDIEventListForInstrument eventListForInstrument : eventListsForInstruments) {
			if(eventListForInstrument.events.isEmpty()) {
				continue;
			}
			
			// Channel 9 holds drums; every other channel becomes a pitched track.
			if(eventListForInstrument.channel == 9) {
				//drum
				processEventListForDrumset(eventListForInstrument, measureTimeSignatures, measureTempos);
			} else {
				//pitched instrument
				processEventListForPitchedInstrument(eventListForInstrument, measureTimeSignatures, measureTimeSignatureStartTimes, measureTones, measureTempos, preferedAccidentalForSong);
			}
			// One entry per list turned into a track, in track order; entries are added before the
			// cap below trims the tracks.
			trackChannels.add(eventListForInstrument.channel);
		}
		
		//max out at 16 non-accompanying tracks
		List<NoteTrack> newTracks = new ArrayList<NoteTrack>();
		// Tracks are kept in order up to and including the sixteenth non-accompanying one;
		// accompanying tracks before it are kept without counting, and every track after it is
		// dropped.
		int count = 0;
		
		for(NoteTrack track : song.getTracks()) {
			newTracks.add(track);
			
			if(!track.isAccompany()) {
				count++;
			}
			
			if(count == 16) {
				break;
			}
		}
		
		song.setTracks(newTracks);
		
		if(measureTimeSignatures.size() > 0) {
			song.setTimeSignature(measureTimeSignatures.get(0));
		}
		
		// If any layer-one stop of a track has lyrics, every non-rest layer-one stop without
		// lyrics gets an empty lyric entry.
		for(NoteTrack track : song.getTracks()) {
			boolean isTrackLyricsHasContents = false;
			
			for(Measure measure : track.getMeasures()) {
				for(NoteStop stop : measure.getNoteStops()) {
					if(stop.getLyrics() == null || stop.getLyrics().size() <= 0) {
						continue;
					} else {
						isTrackLyricsHasContents = true;
						break;
					}
				}
				
				if(isTrackLyricsHasContents) {
					break;
				}
			}

			if(isTrackLyricsHasContents) {
				for(Measure measure : track.getMeasures()) {
					for(NoteStop stop : measure.getNoteStops()) {
						if(stop.isRestStop()) {
							continue;
						} else if(stop.getLyrics() == null || stop.getLyrics().isEmpty()) {
							if(stop.getLyrics() == null) {
								stop.setLyrics(new ArrayList<String>());
							}
							
							stop.getLyrics().add("");
						}
					}
				}
			}
		}
		
		song.unprocess();
		
		for(NoteTrack track : song.getTracks()) {
			for(Measure measure : track.getMeasures()) {

				measure.setBeamingTimeSignature(MusicTheoryHelper.calculateDefaultBeamTimeSignatureOfMeasureTimeSignature(measure.getTimeSignature()));
			}
		}
		
		// No tracks means nothing importable; importFromInputStream turns the null song into a
		// null result.
		if(song.getTracks().isEmpty()) {
			song = null;
		}
	}
	
	/**
	 * Returns one time signature per song measure. Each signature but the last repeats for the
	 * whole measures that fit before the next change, and the last adds one measure; the list is
	 * then extended in that last signature up to the latest key or tempo event. Note events do not
	 * extend it; pitched tracks longer than the list reuse its last entry.
	 */
	private List<TimeSignature> getTimeSignaturesForMeasures() {
		List<TimeSignature> outList = new ArrayList<TimeSignature>();
		
		float songEndTime = 0;
		
		float measureTimeSignatureDuration = 0;
		
		// With no signature events the song default fills one measure and the end time stays 0, so
		// later key or tempo events add measures counted from 0.
		if(timeSignatureEvents.size() == 0) {
			//use the song's default time signature
			outList.add(song.getTimeSignature());
			
			measureTimeSignatureDuration = song.getTimeSignature().getDurationInBeat();
		} else {
			for(int i = 0; i< timeSignatureEvents.size(); i++) {
				MIDIChannelEvent midiChannelEvent = timeSignatureEvents.get(i);
				
				MetaEvent timeSignatureEvent = midiChannelEvent.event;  
				com.pdrogfer.mididroid.event.meta.TimeSignature midiTimeSignature = (com.pdrogfer.mididroid.event.meta.TimeSignature) timeSignatureEvent;
				
				TimeSignature timeSignature = TimeSignature.initWithNumerAndLog((byte) midiTimeSignature.getNumerator(), (byte) midiTimeSignature.getDenominatorValue());
				
				if(i < timeSignatureEvents.size() - 1) {
					measureTimeSignatureDuration = timeSignature.getDurationInBeat();
					
					float thisTimeSignatureEventTime = midiChannelEvent.timestamp;
					float nextTimeSignatureEventTime = timeSignatureEvents.get(i+1).timestamp;
					// Whole measures only: with 4-beat measures from 0 and the next change at 10,
					// two measures are added and the partial one is lost.
					int numOfMeasures = (int) ((nextTimeSignatureEventTime - thisTimeSignatureEventTime) / measureTimeSignatureDuration);

					for(int j = 0; j < numOfMeasures; j++) {
						outList.add(timeSignature);
					}
				} else {
					outList.add(timeSignature);
					
					songEndTime = timeSignatureEvents.get(timeSignatureEvents.size() - 1).timestamp;
					measureTimeSignatureDuration = timeSignature.getDurationInBeat();
				}
			}
		}
		
		//make sure the outList is as big as the latest MIDI event (tempo, key or time signature)
		float lastEventTime = -1;
		
		if(keySingatureEvents.size() > 0) {
			KeySignatureEvent lastKeyEvent = keySingatureEvents.get(keySingatureEvents.size() - 1);
			
			if(lastKeyEvent.timestamp > songEndTime) {
				lastEventTime = lastKeyEvent.timestamp;
			}
		}
		
		if(tempoEvents.size() > 0) {
			TempoEvent lastTempoEvent = tempoEvents.get(tempoEvents.size() - 1);
			
			if(lastTempoEvent.timestamp > songEndTime) {
				lastEventTime = Math.max(lastEventTime, lastTempoEvent.timestamp);
			}
		}
		
		// Extra measures fill the span from the last signature to the latest key or tempo event;
		// e.g. a 3-beat signature at 8 and a tempo change at 20 add (20 - 8) / 3 = 4 more
		// measures.
		if(lastEventTime != -1) {
			TimeSignature lastTimeSignature = outList.get(outList.size() - 1);
			
			int numOfExtraMeasures = (int) ((lastEventTime - songEndTime) / measureTimeSignatureDuration); 
			for(int i = 0; i < numOfExtraMeasures; i++) {
				outList.add(lastTimeSignature);
			}
		}
		
		return outList;
	}
	
	/**
	 * For each song measure, picks the latest key signature at or before its start, converts the
	 * MIDI sharp or flat count to a Tone, and moves it by the transposition of the instrument
	 * whose program was tagged on the event. Measures before any key signature, or every measure
	 * when there are none, get NO_ACCIDENTALS.
	 */
	private List<Tone> getKeysForMeasures(List<TimeSignature> measureTimeSignatures, List<Float> measureTimeSignatureStartTimes) {
		List<Tone> outList = new ArrayList<Tone>();
		
		if(keySingatureEvents.size() > 0) {
			for(int i = 0; i < measureTimeSignatures.size(); i++) {
				float currentMeasureTime = measureTimeSignatureStartTimes.get(i);
				int sizeBeforeMeasure = outList.size();
				
				//trace the last KeySignatureEvent
				for(int j = keySingatureEvents.size() - 1; j >= 0; j--) {
					KeySignatureEvent keySignatureEvent = keySingatureEvents.get(j);
					
					if(keySignatureEvent.timestamp <= currentMeasureTime) {
						MetaEvent metaEvent = keySignatureEvent.event;  
						
						KeySignature midiKeySignature = (KeySignature) metaEvent;
						
						byte accidentals = (byte) midiKeySignature.getKey();
						
						Tone newTone = MusicTheoryHelper.getToneFromAccidentalNumber(accidentals);
						
						Instrument inst = MusicInstruments.calculateInstrumentFromMIDIProgram(keySignatureEvent.program);
						if(inst != Instrument.UNDEFINED_INSTRUMENT) {
							int transposingSemitone = MusicInstruments.getTransposingSemitoneForInstrument(inst);
							
							if(transposingSemitone != 0) {
								Accidental keyAcc = MusicTheoryHelper.getToneAccidental(newTone);
								newTone = MusicTheoryHelper.getTransposedTone(newTone, transposingSemitone, keyAcc);
							}
						}
						
						outList.add(newTone);
						break;
					}
				}
				
				if(outList.size() == sizeBeforeMeasure) {
					outList.add(Tone.NO_ACCIDENTALS);
				}
			}
		} else {
			for(int i = 0; i < measureTimeSignatures.size(); i++) {
				outList.add(Tone.NO_ACCIDENTALS);
			}
		}
		
		return outList;
	}
	
	/**
	 * For each song measure, takes the tempo of the latest tempo event at or before its start, or
	 * 120 when none exists.
	 */
	private List<Short> getTemposForMeasures(List<TimeSignature> measureTimeSignatures, List<Float> measureTimeSignatureStartTimes) {
		List<Short> outList = new ArrayList<Short>();
		
		if(tempoEvents.size() > 0) {
			for(int i = 0; i < measureTimeSignatures.size(); i++) {
				float currentMeasureTime = measureTimeSignatureStartTimes.get(i);
				int sizeBeforeMeasure = outList.size();
				
				//trace the last Tempo
				for(int j = tempoEvents.size() - 1; j >= 0; j--) {
					TempoEvent tempoEvent = tempoEvents.get(j);
					
					if(tempoEvent.timestamp <= currentMeasureTime) {
						outList.add(tempoEvent.tempo);
						
						break;
					}
				}
				
				if(outList.size() == sizeBeforeMeasure) {
					outList.add((short) 120);
				}
			}
		} else {
			for(int i = 0; i < measureTimeSignatures.size(); i++) {
				outList.add((short) 120);
			}
		}
		
		return outList;
	}
	
	/**
	 * True only for a program that maps to a known instrument with zero transposition; unknown
	 * programs give false.
	 */
	private boolean isProgramNonTransposingInstrument(int program) {
		Instrument inst = MusicInstruments.calculateInstrumentFromMIDIProgram(program);
		
		if(inst != Instrument.UNDEFINED_INSTRUMENT) {
			int transposingSemitone = MusicInstruments.getTransposingSemitoneForInstrument(inst);
			return transposingSemitone == 0;
		}
		
		return false;
	}
	
	/**
	 * Walks every track, pairing note-ons with note-offs into timed note events, attaching lyrics,
	 * creating one list per (channel, track) pair on program changes, and merging key signatures
	 * across tracks. Notes are then routed to their lists, every list is sorted by time, and lone
	 * keyboard lists are split into two hands at splittingMidiIndex.
	 */
	private List<MIDIEventListForInstrument> getMidiEventListsForInstruments() {
		List<MIDINoteEvent> allMIDINoteEvents = new ArrayList<MIDINoteEvent>();
		List<MIDIEventListForInstrument> outEventListsForInstruments = new ArrayList<MIDIEventListForInstrument>();
		
		keySingatureEvents = new ArrayList<KeySignatureEvent>();
		
		for(int i = 0; i < midi.getTrackCount(); i++) {
			MidiTrack track = midi.getTracks().get(i);
			
			List<KeySignatureEvent> currentKeySignatureEvents = new ArrayList<KeySignatureEvent>();
			
			// Program in force so far in this track, 0 until a program change is seen.
			int currentInstrumentProgram = 0;
			
			List<MIDINoteEvent> activeNotes = new ArrayList<MIDINoteEvent>();
			
			Iterator<MidiEvent> iterator = track.getEvents().iterator();

			MIDINoteEvent lastNoteEvent = null;
			MetaEvent lastLyricEvent = null;
			
			while (iterator.hasNext()) {
				MidiEvent event = iterator.next();

				if (event instanceof TrackName) {
					continue;
				} else if (event instanceof KeySignature) {
					KeySignatureEvent keySignatureEvent = new KeySignatureEvent();
					keySignatureEvent.timestamp = event.getTick() / (float) midi.getResolution();
					keySignatureEvent.event = (MetaEvent) event;
					currentKeySignatureEvents.add(keySignatureEvent);
				} else if (event instanceof Lyrics) {
					//match the lyric right away with the last note event if it's less than 1/16 away
					boolean isOK = true;
					
					// A lyric attaches to the last note only if that note has none and began
					// within 1/16 beat of it; otherwise the lyric waits for the next note-on,
					// replacing any lyric still waiting.
					if(lastNoteEvent != null) {
						if(lastNoteEvent.lyricEvent != null) {
							isOK = false;
						} else {
							float diff = Math.abs(lastNoteEvent.timestamp - event.getTick() / (float) midi.getResolution());
							
							if(diff >= 1 / 16f) {
								isOK = false;
							}
						}
					} else {
						isOK = false;
					}
					
					if(isOK) {
						lastNoteEvent.lyricEvent = (Lyrics) event;
						lastLyricEvent = null;
					} else {
						//hold on to it until we find the next NoteOn event
						lastLyricEvent = (Lyrics) event;
					}
				} else if (event instanceof ProgramChange) {
					ProgramChange pc = (ProgramChange) event;

					currentInstrumentProgram = ((ProgramChange) event).getProgramNumber();
					
					boolean isFound = false;
					
					// Only the first program change of a (channel, track) pair creates a list, so
					// a later change on that pair does not alter the list's program.
					for(MIDIEventListForInstrument outEventListsForInstrument : outEventListsForInstruments) {
						if((outEventListsForInstrument.channel == pc.getChannel()) && (outEventListsForInstrument.trackIndex == i)) {
							isFound = true;
							break;
						}
					}
					
					if(!isFound) {
						MIDIEventListForInstrument eventListsForInstrument = new MIDIEventListForInstrument();
						eventListsForInstrument.channel = pc.getChannel();
						eventListsForInstrument.program = currentInstrumentProgram;
						eventListsForInstrument.trackIndex = i;
						eventListsForInstrument.events = new ArrayList<MIDINoteEvent>();
						outEventListsForInstruments.add(eventListsForInstrument);
					}
				} else if (event instanceof NoteOn) {
					NoteOn noteOn = (NoteOn) event;
					
					// A note-on with velocity zero ends a note under the MIDI standard, so it is
					// handled like a note-off.
					if (noteOn.getVelocity() == 0) {
						List<MIDINoteEvent> toRemove = new ArrayList<MIDINoteEvent>();
						
						// Every open note with this pitch is closed, whatever its channel; its
						// duration is the end tick minus its start, in beats.
						for (MIDINoteEvent activeNote : activeNotes) {
							if ((activeNote.midiNoteMessage.note == noteOn.getNoteValue())) {
								activeNote.midiNoteMessage.duration = noteOn.getTick() / (float) midi.getResolution() - activeNote.timestamp;
								toRemove.add(activeNote);
							}
						}
						
						activeNotes.removeAll(toRemove);
					} else {
						MIDINoteMessage outNoteMessage = new MIDINoteMessage();
						outNoteMessage.channel = noteOn.getChannel();
						outNoteMessage.note = noteOn.getNoteValue();
						// Each note-on opens a new event, even if that pitch is already open; a
						// later note-off closes all open events with the pitch.
						lastNoteEvent = new MIDINoteEvent();
						activeNotes.add(lastNoteEvent);
						lastNoteEvent.timestamp = event.getTick() / (float) midi.getResolution();
						lastNoteEvent.midiNoteMessage = outNoteMessage;
						if(lastLyricEvent != null) {
							lastNoteEvent.lyricEvent = (Lyrics) lastLyricEvent;
							lastLyricEvent = null;
						} else {
							lastNoteEvent.lyricEvent = null;
						}
						
						lastNoteEvent.trackIndex = i;
						
						allMIDINoteEvents.add(lastNoteEvent);
					}
				} else if (event instanceof NoteOff) {
					NoteOff noteOff = (NoteOff) event;
					
					List<MIDINoteEvent> toRemove = new ArrayList<MIDINoteEvent>();

					for (MIDINoteEvent activeNote : activeNotes) {
						if ((activeNote.midiNoteMessage.note == noteOff.getNoteValue())) {
							activeNote.midiNoteMessage.duration = noteOff.getTick() / (float) midi.getResolution()	- activeNote.timestamp;
							toRemove.add(activeNote);
						}
					}
					
					activeNotes.removeAll(toRemove);
				}
			}
			
			for(KeySignatureEvent keySignatureEvent : currentKeySignatureEvents) {
				//check the first KeySignatureEvent at the same timestamp: if it is from a non-transposing instrument, ignore this signature event, otherwise replace it
				KeySignatureEvent foundKeySignatureEvent = null;
				boolean isIgnored = false;
				
				for(KeySignatureEvent cmp : keySingatureEvents) {
					if(cmp.timestamp == keySignatureEvent.timestamp) {
						isIgnored = isProgramNonTransposingInstrument(cmp.program);
						foundKeySignatureEvent = cmp;
						break;
					}
				}
				
				// An accepted event is tagged with the program in force at the end of its whole
				// track, then appended or swapped in for the event found at the same time.
				if(!isIgnored) {
					keySignatureEvent.program = currentInstrumentProgram;
					
					if(foundKeySignatureEvent == null) {
						keySingatureEvents.add(keySignatureEvent);
					} else {
						int idx = keySingatureEvents.indexOf(foundKeySignatureEvent);
						keySingatureEvents.set(idx, keySignatureEvent);
					}
				}
			}
		}

		//add all MIDI note message to the correct instrument channel
		//if listCloseOverflow, there was no instrument list, so all events go to the single default list
		boolean listCloseOverflow = false;
		
		// With no program change anywhere, a single channel-0 list is created and every event that
		// matches no list reaches it through the fallback below.
		if(outEventListsForInstruments.isEmpty()) {
			listCloseOverflow = true;
			
			MIDIEventListForInstrument eventListForInstrument = new MIDIEventListForInstrument();
			eventListForInstrument.channel = 0;
			eventListForInstrument.program = 0;
			eventListForInstrument.events = new ArrayList<MIDINoteEvent>();
			
			outEventListsForInstruments.add(eventListForInstrument);
		}
		
		for(MIDINoteEvent event : allMIDINoteEvents) {
			boolean isEventAdded = false;
			
			for(MIDIEventListForInstrument outEventListsForInstrument : outEventListsForInstruments) {
				// Lists are unique per (channel, track) pair, so an event matches at most one.
				if((outEventListsForInstrument.channel == event.midiNoteMessage.channel) && (outEventListsForInstrument.trackIndex == event.trackIndex)) {
					outEventListsForInstrument.events.add(event);
					isEventAdded = true;
				}
			}
			
			if(!isEventAdded) {
				if(!listCloseOverflow) {
					//create a new list
					MIDIEventListForInstrument eventListForInstrument = new MIDIEventListForInstrument();
					eventListForInstrument.channel = event.midiNoteMessage.channel;
					eventListForInstrument.trackIndex = event.trackIndex;
					
					// A new list takes the program of the first list on the same channel and is
					// inserted right after it, or at the end when no list shares the channel. E.g.
					// notes on channel 2 of a track with no program change join a new list placed
					// right after another track's channel 2 list.
					int addAtIndex = outEventListsForInstruments.size() - 1;
					
					for(MIDIEventListForInstrument ev : outEventListsForInstruments) {
						if(ev.channel == eventListForInstrument.channel) {
							eventListForInstrument.program = ev.program;
							addAtIndex = outEventListsForInstruments.indexOf(ev);
							break;
						}
					}
					
					eventListForInstrument.events = new ArrayList<MIDINoteEvent>();
					eventListForInstrument.events.add(event);
					
					outEventListsForInstruments.add(addAtIndex+1, eventListForInstrument);
					
					isEventAdded = true;
				}
			}
			
			//add to the last instrument in the list in case it can't be closed
			if(!isEventAdded) {
				outEventListsForInstruments.get(outEventListsForInstruments.size() - 1).events.add(event);
			}
		}
		
		// Collections.sort is stable, so events with the same timestamp keep their collection
		// order.
		for(MIDIEventListForInstrument eventListForInstrument : outEventListsForInstruments) {
			//make sure the events are in order
			Collections.sort(eventListForInstrument.events, new Comparator<MIDINoteEvent>() {
				@Override
				public int compare(MIDINoteEvent e1, MIDINoteEvent e2) {
					double diff = e1.timestamp - e2.timestamp;
					if (diff < 0) {
						return -1;
					} else if (diff > 0) {
						return 1;
					}
					return 0;
				}
			});
		}		
		
		//split hands if needed here
		if(this.splittingMidiIndex != -1) {
			// Only single keyboard lists are split (program under 6, not channel 9); a list next
			// to another such list is treated as already one hand of a pair. Notes below
			// splittingMidiIndex move to a new list inserted right after, which the next iteration
			// skips because its neighbour is a keyboard list, and
			// processEventListForPitchedInstrument later gives it the opposite clef.
			for(int i = 0; i < outEventListsForInstruments.size(); i++) {
				MIDIEventListForInstrument outEventListsForInstrument = outEventListsForInstruments.get(i);
				if(outEventListsForInstrument.channel == 9) {
					//drum doesn't have that
					continue;
				}
				
				if(outEventListsForInstrument.program < 6) {
					//only do it for piano
					//look at the previous eventListForInstrument, see if they are also piano, there is no need for a splitting of it is still piano
					boolean isPreviousTrackPiano = ((i > 0) && (outEventListsForInstruments.get(i-1).program < 6));
					boolean isNextTrackPiano = ((i < (outEventListsForInstruments.size() - 1)) && (outEventListsForInstruments.get(i+1).program < 6)); 
					
					if(isPreviousTrackPiano || isNextTrackPiano) {
						continue;
					}
					
					//move the notes below the splitting index to a new list
					List<MIDINoteEvent> newMIDINoteEventList = new ArrayList<MIDINoteEvent>();
					
					for(int eventIndex = 0; eventIndex < outEventListsForInstrument.events.size(); eventIndex++) {
						MIDINoteEvent midiNoteEvent = outEventListsForInstrument.events.get(eventIndex);
						
						if(midiNoteEvent.midiNoteMessage.note < this.splittingMidiIndex) {
							newMIDINoteEventList.add(midiNoteEvent);
						}
					}

					outEventListsForInstrument.events.removeAll(newMIDINoteEventList);
					
					// The placeholder copies the first low note's time, pitch and length but is
					// marked as a rest.
					if((outEventListsForInstrument.events.size() == 0) && (newMIDINoteEventList.size() > 0)) {
						//keep a rest event so the upper list isn't empty
						MIDINoteEvent addedRestNote = newMIDINoteEventList.get(0);
						
						MIDINoteEvent addedRestEvent = new MIDINoteEvent();
						addedRestEvent.isRest = true;
						addedRestEvent.timestamp = addedRestNote.timestamp;
						addedRestEvent.midiNoteMessage = new MIDINoteMessage();
						addedRestEvent.midiNoteMessage.channel = addedRestNote.midiNoteMessage.channel;
						addedRestEvent.midiNoteMessage.note = addedRestNote.midiNoteMessage.note;
						addedRestEvent.midiNoteMessage.duration = addedRestNote.midiNoteMessage.duration;
						
						outEventListsForInstrument.events.add(addedRestEvent);
					}
					
					//add the new List<MIDINoteEvent> into another instrument
					MIDIEventListForInstrument splittedEventListForInstrument = new MIDIEventListForInstrument();
					splittedEventListForInstrument.program = outEventListsForInstrument.program;
					
					splittedEventListForInstrument.events = newMIDINoteEventList;
					// The lower list is inserted even when empty; readNoteTracks skips lists with
					// no events.
					outEventListsForInstruments.add(i+1, splittedEventListForInstrument);
				}
			}
		}
		
		return outEventListsForInstruments;
	}

	/**
	 * Maps the MIDI program number to an instrument and clef. Keyboard-like instruments, harp,
	 * marimba and accordion alternate clefs after a preceding track of the same instrument and are
	 * marked accompanying when on F. Unmapped programs are judged by range: notes at 48 or above
	 * count as upper and notes below 72 as lower, so notes in between count for both; upper ≥
	 * lower gives the G clef and violin, else the F clef and cello. E.g. notes 50, 60 and 80 give
	 * 3 upper and 2 lower, so G.
	 */
	private void calculateInstrumentAndClef(List<MIDINoteEvent> midiEventList, int program, NoteTrack noteTrack, NoteTrack lastNoteTrack) {
		int lowerOctaveOrTooLowNote = 0;
		int upperOctaveOrTooHighNote = 0;
		
		boolean instrumentConfiguredProperly = false;
		
		if(program < 4) {
			noteTrack.setInstrument(Instrument.PIANO);
			
			if(lastNoteTrack != null && lastNoteTrack.getInstrument() == Instrument.PIANO) { 
				// The clef flips from the previous track's: G becomes F and any other clef becomes
				// G, so a third track of the same instrument returns to G.
				noteTrack.setClef(lastNoteTrack.getClef() == Clef.G ? Clef.F : Clef.G);
			} else {
				noteTrack.setClef(Clef.G);
			}
			
			noteTrack.setAccompany(noteTrack.getClef() == Clef.F);
			instrumentConfiguredProperly = true;
		} else if(program < 6) {
			noteTrack.setInstrument(Instrument.ELECTRIC_PIANO);
			
			if(lastNoteTrack != null && lastNoteTrack.getInstrument() == Instrument.ELECTRIC_PIANO) { 
				noteTrack.setClef(lastNoteTrack.getClef() == Clef.G ? Clef.F : Clef.G);
			} else {
				noteTrack.setClef(Clef.G);
			}

			noteTrack.setAccompany(noteTrack.getClef() == Clef.F);
			instrumentConfiguredProperly = true;
		} else if(program == 6) {
			noteTrack.setInstrument(Instrument.HARPSICHORD);
			
			if(lastNoteTrack != null && lastNoteTrack.getInstrument() == Instrument.HARPSICHORD) { 
				noteTrack.setClef(lastNoteTrack.getClef() == Clef.G ? Clef.F : Clef.G);
			} else {
				noteTrack.setClef(Clef.G);
			}

			noteTrack.setAccompany(noteTrack.getClef() == Clef.F);
			instrumentConfiguredProperly = true;
		} else if(program == 7) {
			noteTrack.setInstrument(Instrument.CLAVINET);
			
			if(lastNoteTrack != null && lastNoteTrack.getInstrument() == Instrument.CLAVINET) { 
				noteTrack.setClef(lastNoteTrack.getClef() == Clef.G ? Clef.F : Clef.G);
			} else {
				noteTrack.setClef(Clef.G);
			}

			noteTrack.setAccompany(noteTrack.getClef() == Clef.F);
			instrumentConfiguredProperly = true;
		} else if(program == 8) {
			noteTrack.setInstrument(Instrument.CELESTA);
			
			if(lastNoteTrack != null && lastNoteTrack.getInstrument() == Instrument.CELESTA) { 
				noteTrack.setClef(lastNoteTrack.getClef() == Clef.G ? Clef.F : Clef.G);
			} else {
				noteTrack.setClef(Clef.G);
			}

			noteTrack.setAccompany(noteTrack.getClef() == Clef.F);
			instrumentConfiguredProperly = true;
		} else if(program == 21) {
			noteTrack.setInstrument(Instrument.ACCORDION);
			
			if(lastNoteTrack != null && lastNoteTrack.getInstrument() == Instrument.ACCORDION) { 
				noteTrack.setClef(lastNoteTrack.getClef() == Clef.G ? Clef.F : Clef.G);
			} else {
				noteTrack.setClef(Clef.G);
			}
			
			noteTrack.setAccompany(noteTrack.getClef() == Clef.F);
			instrumentConfiguredProperly = true;
		} else if(program == 9) {
			noteTrack.setInstrument(Instrument.GLOCKENSPIEL);
			noteTrack.setClef(Clef.G);
			instrumentConfiguredProperly = true;
		} else if(program == 14) {
			noteTrack.setInstrument(Instrument.TUBULAR_BELLS);
			noteTrack.setClef(Clef.G);
			instrumentConfiguredProperly = true;
		} else if(program == 15) {
			noteTrack.setInstrument(Instrument.DULCIMER);
			noteTrack.setClef(Clef.G);
			instrumentConfiguredProperly = true;
		} else if(program == 24) {
			noteTrack.setInstrument(Instrument.GUITAR);
			noteTrack.setClef(Clef.G);
			instrumentConfiguredProperly = true;
		} else if(program == 25) {
			noteTrack.setInstrument(Instrument.STEEL_GUITAR);
			noteTrack.setClef(Clef.G);
			instrumentConfiguredProperly = true;
		} else if((program >= 26) && (program < 32)) {
			noteTrack.setInstrument(Instrument.ELECTRIC_GUITAR);
			noteTrack.setClef(Clef.G);
			instrumentConfiguredProperly = true;
		} else if(program == 32) {
			noteTrack.setInstrument(Instrument.GUITAR_BASS);
			noteTrack.setClef(Clef.F);
			instrumentConfiguredProperly = true;
		} else if((program >= 33) && (program < 40)) {
			noteTrack.setInstrument(Instrument.ELECTRIC_GUITAR_BASS);
			noteTrack.setClef(Clef.F);
			instrumentConfiguredProperly = true;
		} else if(program == 40) {
			noteTrack.setInstrument(Instrument.VIOLIN);
			noteTrack.setClef(Clef.G);
			instrumentConfiguredProperly = true;
		} else if(program == 41) {
			noteTrack.setInstrument(Instrument.VIOLA);
			noteTrack.setClef(Clef.C);
			instrumentConfiguredProperly = true;
		} else if(program == 42) {
			noteTrack.setInstrument(Instrument.CELLO);
			noteTrack.setClef(Clef.F);
			instrumentConfiguredProperly = true;
		} else if(program == 43) {
			noteTrack.setInstrument(Instrument.CONTRA_BASS);
			noteTrack.setClef(Clef.F);
			instrumentConfiguredProperly = true;
		} else if(program == 73) {
			noteTrack.setInstrument(Instrument.FLUTE);
			noteTrack.setClef(Clef.G);
			instrumentConfiguredProperly = true;
		} else if(program == 75) {
			noteTrack.setInstrument(Instrument.PAN_FLUTE);
			noteTrack.setClef(Clef.G);
			instrumentConfiguredProperly = true;
		} else if(program == 68) {
			noteTrack.setInstrument(Instrument.OBOE);
			noteTrack.setClef(Clef.G);
			instrumentConfiguredProperly = true;
		} else if(program == 70) {
			noteTrack.setInstrument(Instrument.BASSOON);
			noteTrack.setClef(Clef.F);
			instrumentConfiguredProperly = true;
		} else if(program == 57) {
			noteTrack.setInstrument(Instrument.TROMBONE);
			noteTrack.setClef(Clef.F);
			instrumentConfiguredProperly = true;
		} else if(program == 58) {
			noteTrack.setInstrument(Instrument.TUBA);
			noteTrack.setClef(Clef.F);
			instrumentConfiguredProperly = true;
		} else if(program == 64) {
			noteTrack.setInstrument(Instrument.SOPRANO_SAX);
			noteTrack.setClef(Clef.G);
			instrumentConfiguredProperly = true;
		} else if(program == 65) {
			noteTrack.setInstrument(Instrument.ALTO_SAX);
			noteTrack.setClef(Clef.G);
			instrumentConfiguredProperly = true;
		} else if(program == 66) {
			noteTrack.setInstrument(Instrument.TENOR_SAX);
			noteTrack.setClef(Clef.G);
			instrumentConfiguredProperly = true;
		} else if(program == 67) {
			noteTrack.setInstrument(Instrument.BARITONE_SAX);
			noteTrack.setClef(Clef.G);
			instrumentConfiguredProperly = true;
		} else if(program == 56) {
			noteTrack.setInstrument(Instrument.TRUMPET);
			noteTrack.setClef(Clef.G);
			instrumentConfiguredProperly = true;
		} else if(program == 71) {
			noteTrack.setInstrument(Instrument.CLARINET);
			noteTrack.setClef(Clef.G);
			instrumentConfiguredProperly = true;
		} else if(program == 60) {
			noteTrack.setInstrument(Instrument.FRENCH_HORN);
			noteTrack.setClef(Clef.G);
			instrumentConfiguredProperly = true;
		} else if(program == 69) {
			noteTrack.setInstrument(Instrument.ENGLISH_HORN);
			noteTrack.setClef(Clef.G);
			instrumentConfiguredProperly = true;
		} else if(program == 72) {
			noteTrack.setInstrument(Instrument.PICCOLO);
			noteTrack.setClef(Clef.G);
			instrumentConfiguredProperly = true;
		} else if(program == 46) {
			noteTrack.setInstrument(Instrument.HARP);
			
			if(lastNoteTrack != null && lastNoteTrack.getInstrument() == Instrument.HARP) { 
				noteTrack.setClef(lastNoteTrack.getClef() == Clef.G ? Clef.F : Clef.G);
			} else {
				noteTrack.setClef(Clef.G);
			}

			noteTrack.setAccompany(noteTrack.getClef() == Clef.F);
			instrumentConfiguredProperly = true;
		} else if(program == 11) {
			noteTrack.setInstrument(Instrument.VIBRAPHONE);
			noteTrack.setClef(Clef.G);
			instrumentConfiguredProperly = true;
		} else if(program == 12) {
			noteTrack.setInstrument(Instrument.MARIMBA);

			if(lastNoteTrack != null && lastNoteTrack.getInstrument() == Instrument.MARIMBA) { 
				noteTrack.setClef(lastNoteTrack.getClef() == Clef.G ? Clef.F : Clef.G);
			} else {
				noteTrack.setClef(Clef.G);
			}

			noteTrack.setAccompany(noteTrack.getClef() == Clef.F);

			instrumentConfiguredProperly = true;
		} else if(program == 13) {
			noteTrack.setInstrument(Instrument.XYLOPHONE);
			noteTrack.setClef(Clef.G);
			instrumentConfiguredProperly = true;
		} else if(program == 47) {
			noteTrack.setInstrument(Instrument.TIMPANI);
			noteTrack.setClef(Clef.F);
			instrumentConfiguredProperly = true;
		} else if((program >= 48) && (program <= 55)) {
			noteTrack.setInstrument(Instrument.VOICE);
			noteTrack.setClef(Clef.G);
			instrumentConfiguredProperly = true;
		} else if(program == 104) {
			noteTrack.setInstrument(Instrument.SITAR);
			noteTrack.setClef(Clef.G);
			instrumentConfiguredProperly = true;
		} else if(program == 105) {
			noteTrack.setInstrument(Instrument.BANJO);
			noteTrack.setClef(Clef.G);
			instrumentConfiguredProperly = true;
		} else if(program == 107) {
			noteTrack.setInstrument(Instrument.KOTO);
			noteTrack.setClef(Clef.G);
			instrumentConfiguredProperly = true;
		} else if(program == 79) {
			noteTrack.setInstrument(Instrument.OCARINA);
			noteTrack.setClef(Clef.G);
			instrumentConfiguredProperly = true;
		} else if(program == 109) {
			noteTrack.setInstrument(Instrument.BAG_PILE);
			noteTrack.setClef(Clef.G);
			instrumentConfiguredProperly = true;
		} else if(program == 110) {
			noteTrack.setInstrument(Instrument.FIDDLE);
			noteTrack.setClef(Clef.G);
			instrumentConfiguredProperly = true;
		}

		// Reached only for programs with no mapping above.
		if(!instrumentConfiguredProperly) {
			for(MIDINoteEvent event : midiEventList) {
				if(event.midiNoteMessage.note >= 48) {
					upperOctaveOrTooHighNote++;
				}
				
				if(event.midiNoteMessage.note < 72) {
					lowerOctaveOrTooLowNote++;
				}
			}
			
			Clef clef = upperOctaveOrTooHighNote >= lowerOctaveOrTooLowNote ? Clef.G : Clef.F;
			
			Instrument instrument = clef == Clef.G ? Instrument.VIOLIN : Instrument.CELLO;
			
			noteTrack.setClef(clef);
			noteTrack.setInstrument(instrument);
		}
	}

	/**
	 * Cuts a gap down to the largest allowed rest length not above it: power-of-two counts of
	 * triplet units for triplets, power-of-two or one-and-a-half counts of grid steps otherwise.
	 * On a 0.125 grid, a 1.5 gap gives 12 steps and stays 1.5; a 1.4 gap gives 11 steps, cut to 8,
	 * so 1.0. A gap of under two units yields 0.
	 */
	private float calculateRestNoteDuration(float delta, boolean isTriplet) {
		if(isTriplet) {
			int checkedDuration = (int) ((delta + this.errorDelta) / this.smallestTripletDuration);
			
			int outDurationInt = 0;
			
			for(int i = POWER_OF_TWO.length - 1; i >= 0; i--) {
				if(checkedDuration >= POWER_OF_TWO[i]) {
					outDurationInt = POWER_OF_TWO[i];
					break;
				}
			}
			
			return outDurationInt * this.smallestTripletDuration;
		} else {
			int checkedDuration = (int) ((delta + this.errorDelta) / this.smallestDuration);
			
			int outDurationInt = 0;
			
			for(int i = POWER_OF_TWO_AND_HALF.length - 1; i >= 0; i--) {
				if(checkedDuration >= POWER_OF_TWO_AND_HALF[i]) {
					outDurationInt = POWER_OF_TWO_AND_HALF[i];
					break;
				}
			}
			
			return outDurationInt * this.smallestDuration;
		}
	}

	private float getNearestDurationForOneNote(float duration, float beatRemainingForMeasure) {
		for(int i = startFitDurationIndex; i < FIT_DURATIONS.length; i++) {
			float diff = duration - FIT_DURATIONS[i];
			
			if(diff > -this.errorDelta && diff < this.errorDelta / 2) {
				//round down and live with the consequences
				return FIT_DURATIONS[i];
			} else if (FIT_DURATIONS[i] > beatRemainingForMeasure) {
				break;
			}
		}
		
		for(int i = FIT_DURATIONS.length - 1; i >= startFitDurationIndex; i--) {
			float diff = beatRemainingForMeasure - FIT_DURATIONS[i];
			
			if(diff > -this.errorDelta && diff < this.errorDelta / 2) {
				return beatRemainingForMeasure;
			} else if (beatRemainingForMeasure > FIT_DURATIONS[i]) {
				return FIT_DURATIONS[i];
			}
		}
		
		return smallestDuration;
	}
	
	private float getNearestDurationForOneNoteTriplet(float duration, float beatRemainingForMeasure) {
		for(int i = startFitDurationIndexTriplet; i < FIT_DURATIONS_TRIPLET.length; i++) {
			float diff = duration - FIT_DURATIONS_TRIPLET[i];
			
			if(diff > -this.errorDelta && diff < this.errorDelta / 2) {
				//round down and live with the consequences
				return FIT_DURATIONS_TRIPLET[i];
			} else if (FIT_DURATIONS_TRIPLET[i] > beatRemainingForMeasure) {
				break;
			}
		}
		
		for(int i = FIT_DURATIONS_TRIPLET.length - 1; i >= startFitDurationIndexTriplet; i--) {
			float diff = beatRemainingForMeasure - FIT_DURATIONS_TRIPLET[i];
			
			if(diff > -this.errorDelta && diff < this.errorDelta / 2) {
				return beatRemainingForMeasure;
			} else if (beatRemainingForMeasure > FIT_DURATIONS_TRIPLET[i]) {
				return FIT_DURATIONS_TRIPLET[i];
			}
		}
		
		return smallestTripletDuration;
	}
	
	/**
	 * A positive power of two has a single set bit, so d & (d - 1) is 0; 1 passes, while 0 and 6
	 * do not.
	 */
	private boolean isPowerOfTwo(int d) {
		return (d > 0) && ((d & (d - 1)) == 0);
	}
	
	
}
