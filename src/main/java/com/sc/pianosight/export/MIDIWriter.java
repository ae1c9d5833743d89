/*
 * Serialises a song into Standard MIDI File bytes and appends them to the caller's byte list. The
 * constructor takes the song's processed, flattened form and replaces repeat appearances of a
 * measure object with copies. write() then emits the MThd header and a meta track holding the name
 * plus the time signature, key signature and tempo changes, all taken from the track with the most
 * measures. It follows these with one MTrk chunk per flattened track. For each track,
 * getEventsForTrack merges grace notes and ties into a timeline for two voices, assigns velocities
 * and held lengths, and expands ornaments into several notes. It then orders the note-on, note-off
 * and lyric events by absolute tick and converts them to deltas.
 */
package com.sc.pianosight.export;

import com.sc.pianosight.model.music.Accidental;
import com.sc.pianosight.model.music.Clef;
import com.sc.pianosight.model.music.Dynamics;
import com.sc.pianosight.model.music.GradualChange;
import com.sc.pianosight.model.music.Instrument;
import com.sc.pianosight.model.music.Measure;
import com.sc.pianosight.model.music.MusicInstruments;
import com.sc.pianosight.model.music.MusicTheoryHelper;
import com.sc.pianosight.model.music.NoteStop;
import com.sc.pianosight.model.music.NoteTrack;
import com.sc.pianosight.model.music.OctaveSign;
import com.sc.pianosight.model.music.Ornament;
import com.sc.pianosight.model.music.SingleNote;
import com.sc.pianosight.model.music.SlurType;
import com.sc.pianosight.model.music.Song;
import com.sc.pianosight.model.music.TimeSignature;
import com.sc.pianosight.model.music.Timing;
import com.sc.pianosight.model.music.Tone;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Each write() call appends one complete file to data without clearing it. Writing also changes
 * the lengths, velocities and held lengths stored on the flattened song's note stops.
 */
public class MIDIWriter implements ISongWriter {

	/**
	 * The song as given; it supplies the name, key accidental, tempo, header track count and the
	 * display options read during writing.
	 */
	Song song;
	/**
	 * Flattened form from getProcessedSong(); its tracks are the ones written as note tracks and
	 * searched for the meta track.
	 */
	Song flattenedSong;
	/**
	 * Output sink; writeArray appends to it and nothing here reads it back.
	 */
	List<Byte> data;
	/**
	 * Ticks per quarter note, written as the header's division; every event time is in these
	 * ticks.
	 */
	short ticksPerBeat = 480;
	/**
	 * When true, the note-off of each voice's last note stop is placed 100000 ticks after its
	 * onset.
	 */
	boolean playInfinitive = false;
	/**
	 * When true, dynamics, articulation and slur processing is skipped, and a note's own playing
	 * length, if set, decides its note-off.
	 */
	boolean playback = false;
	public MIDIWriter(Song song, List<Byte> data)
	{
		this.song = song;
		this.data = data;
		
		// Note data for every track is read from this flattened form, so the measure copies below
		// and the edits made during writing land on it.
		flattenedSong = song.getProcessedSong().getFlattenedSong();
		
		// A measure object can appear more than once in a track's list. Each appearance after the
		// first is swapped for a copy made with the Measure copy constructor, so one Measure
		// object never fills two positions.
		for(NoteTrack track : flattenedSong.getTracks())
		{
			List<Measure> measures = track.getMeasures();
			List<Measure> newMeasures = new ArrayList<>();
			for(int i = 0; i < measures.size(); i++)
			{
				Measure m1 = measures.get(i);
				Measure m1ToAdd = null;
				if(i > 0)
				{
					//we check for previous measures, if we have a measure that has the same
					//reference, we will need to add the copy
					for(int j = i - 1; j >= 0; j --)
					{
						Measure m0 = measures.get(j);
						if(m1 == m0)
						{
							//these two objects have the same reference
							m1ToAdd = new Measure(m1);
							break;
						}
					}
				}
				
				if(m1ToAdd != null)
				{
					//so it's valid to add without conflict
					newMeasures.add(m1ToAdd);
				}else
				{
					newMeasures.add(m1);
				}
			}
			
			//now we replace
			measures.clear();
			measures.addAll(newMeasures);
		}
	}
	
	/**
	 * Encodes a non-negative value as a MIDI variable-length quantity: seven bits per byte, most
	 * significant group first, with the top bit set on every byte but the last. Example: 200 gives
	 * val 0x48, and one loop pass makes it 0x4881, so the output is 0x81 then 0x48. Zero yields
	 * the single byte 0x00.
	 */
	private List<Byte> getVariableLengthValue(int value)
	{
		List<Byte> bytes = new ArrayList<>();
		
		// The lowest seven bits become the last byte written, the only one without the
		// continuation bit.
		int val = value & 0x7F;
		
		// Each further seven-bit group is placed below the groups already held, with 0x80 flagging
		// that another byte follows, so the highest group ends up in the low byte of val.
		while((value >>= 7) > 0)
		{
			//get the 7 bits i want and then continue
			val <<= 8;
			val |= 0x80;
			val |= (value & 0x7F);
		}		
		
		// Bytes are taken from the low end of val, so the most significant group comes out first;
		// the loop stops after the first byte lacking 0x80.
		bytes.add((byte)val);
		
		while((val & 0x80) == 0x80)
		{
			val >>= 8;
			bytes.add((byte)val);
		}
		
		return bytes;
	}
	
	/**
	 * Maps each char to a single byte for meta-event text. Curly single and double quotes become
	 * straight quotes first, and each char is then cast to its low eight bits.
	 */
	private List<Byte> stringToAscii(String string)
	{
		List<Byte> bytes = new ArrayList<>();
		
		for(int i = 0; i < string.length(); i++)
		{
			char ch = string.charAt(i);
			if(ch == '‘' || ch == '’')
			{
				//change to '
				ch = '\'';
			}
			
			if(ch == '“' || ch == '”')
			{
				//change to "
				ch = '"';
			}
			
			// A byte below 32 is replaced by a space. Java bytes are signed, so a char whose low
			// byte is 0x80 or above is negative here and also becomes a space. The output always
			// has one byte per char, which the length bytes written by callers rely on.
			byte b = (byte) ch;
			if(b < 32)
			{
				b = 32;
			}
			bytes.add(b);
		}
		
		return bytes;
	}
	
	/**
	 * Two bytes, high byte first, as the header's 16-bit fields need.
	 */
	private List<Byte> getByteInBigEndienForShort(short val)
	{
		List<Byte> bytes = new ArrayList<>();
		
		bytes.add((byte)((val >> 8) & 0xff));
		bytes.add((byte)((val >> 0) & 0xff));
		return bytes;
	}

	/**
	 * Four bytes, most significant first, used for the header and chunk lengths. Example: 6 gives
	 * 00 00 00 06.
	 */
	private List<Byte> getByteInBigEndienForInt(int val)
	{
		List<Byte> bytes = new ArrayList<>();
		
		byte b0 = (byte)((val >> 24) & 0xff);
		byte b1 = (byte)((val >> 16) & 0xff);
		byte b2 = (byte)((val >> 8) & 0xff);
		byte b3 = (byte)((val >> 0) & 0xff);
		

		bytes.add(b0);
		bytes.add(b1);
		bytes.add(b2);
		bytes.add(b3);
		
		return bytes;
	}

	/**
	 * Appends to data in list order; every chunk reaches the output through this.
	 */
	private void writeArray(List<Byte> bytes)
	{
		for(byte b : bytes)
		{
			data.add(b);
		}
	}
	
	/**
	 * Writes the MThd chunk: body length 6, format 1 (several tracks played together), the track
	 * count, and ticksPerBeat as the division.
	 */
	private void writeHeader()
	{
		writeArray(stringToAscii("MThd"));
		writeArray(getByteInBigEndienForInt(6));
		writeArray(getByteInBigEndienForShort((short)1));
		// The count is the song's track count plus one for the meta track written by writeTrack0.
		writeArray(getByteInBigEndienForShort((short)(song.getTracks().size() + 1)));
		writeArray(getByteInBigEndienForShort(ticksPerBeat));
	}
	
	/**
	 * Writes the meta track: the song name, then time signature, key signature and tempo at tick 0
	 * and wherever they change between measures. Changes are read from the flattened track with
	 * the most measures. Events are gathered with absolute ticks stored in their delta field,
	 * sorted, and only then turned into relative deltas.
	 */
	private void writeTrack0()
	{
		//we write the meta information track
		writeArray(stringToAscii("MTrk"));
		
		

		List<Byte> bytes = new ArrayList<>();
		
		//first 0 delta, with arrangement track name

		
		bytes.add((byte)0);
		bytes.add((byte)0xFF);
		bytes.add((byte)0x03);
		// The name's length goes in one byte ahead of its text; stringToAscii yields one byte per
		// char, so the byte count matches the char count.
		bytes.add((byte)song.getName().length());
		bytes.addAll(stringToAscii(song.getName()));
		
		//we need to add the time signature 
		//we get the longest track
		NoteTrack ntrack = null;
		// The strict < below keeps the earliest track when several share the highest measure
		// count.
		for(NoteTrack track : flattenedSong.getTracks())
		{
			if(ntrack == null)
			{
				ntrack = track;
			}else
			{
				
				
				if(ntrack.getMeasures().size() < track.getMeasures().size())
				{
					ntrack = track;
				}
				
			}
		}
		
		// With no measures there is nothing to time, so the chunk holds only the name and
		// end-of-track.
		if(ntrack.getMeasures().size() == 0)
		{
			writeTrackEnd(bytes);
			return;
		}
		
		Accidental sharpOrFlat = song.getSongAccidental();
		// When the chosen track's instrument transposes, the written key signatures are moved by
		// the same number of semitones, spelled with the song's sharp or flat preference.
		int transposingSemitone = MusicInstruments.getTransposingSemitoneForInstrument(ntrack.getInstrument());
		
        List<Event> events = new ArrayList<>();
        
        TimeSignature timeSignature = song.getTimeSignature();
        if(ntrack.getMeasures().size() > 0)
        {
        	timeSignature = ntrack.getMeasures().get(0).getTimeSignature();
        }
        
        TimeSignatureChangeEvent timeSignatureChangeEvent = new TimeSignatureChangeEvent();
        timeSignatureChangeEvent.delta = 0;
        timeSignatureChangeEvent.timeSignature = timeSignature;
        events.add(timeSignatureChangeEvent);
        
        // The opening key comes from the chosen track's first measure, as does the opening time
        // signature above, which replaces the song-level one.
        Tone tone = ntrack.getMeasures().get(0).getTone();
        
        if(transposingSemitone != 0)
        {
        	//this is necessary only for transposing instruments
        	
        	//we need to transpose it
        	tone = MusicTheoryHelper.getTransposedTone(tone, transposingSemitone, sharpOrFlat);
        }
        
        KeySignatureChangeEvent keySignatureChangeEvent = new KeySignatureChangeEvent();
        keySignatureChangeEvent.delta = 0;
        keySignatureChangeEvent.tone = tone;

        
        events.add(keySignatureChangeEvent);
        
        
        TempoChangeEvent tempoChangeEvent = new TempoChangeEvent();
        tempoChangeEvent.delta = 0;
        tempoChangeEvent.tempo = song.getTempo();
        events.add(tempoChangeEvent);
        
        // Running count of beats up to the start of the measure being examined; it is a float so
        // fractional measure lengths add up before conversion.
        float beatIndex = 0;
        
        if(ntrack.getMeasures().size() > 0)
        {
        	
	        Measure previousMeasure = ntrack.getMeasures().get(0);
	        for(int i = 1; i < ntrack.getMeasures().size(); i++)
	        {
	        	Measure measure = ntrack.getMeasures().get(i);
	        		        	
	        	//time signature, key signature and tempo changes happen at the start of a measure
	        	
	        	beatIndex += previousMeasure.getTimeSignature().getDurationInBeat();
	        	// A measure's offset is the sum of all earlier measures' lengths. Example: two
	        	// earlier measures of 4 beats each give beatIndex 8 and delta 480 * 8 = 3840
	        	// ticks.
	        	int delta = (int)(ticksPerBeat * beatIndex);
	        	
	        	// A change event is emitted only when a measure differs from the one before it;
	        	// time signatures are compared with equals().
	        	if(measure.getTimeSignature().equals(previousMeasure.getTimeSignature()) == false)
	        	{
	        		//first we check for time signature
	        		
	        		timeSignatureChangeEvent = new TimeSignatureChangeEvent();
	        		timeSignatureChangeEvent.delta = delta;
	        		timeSignatureChangeEvent.timeSignature = measure.getTimeSignature();
	    	        events.add(timeSignatureChangeEvent);

	        	} 
	        	
	        	// Key changes are transposed the same way as the opening key.
	        	if(measure.getTone() != previousMeasure.getTone())
	        	{
	        		
	        		tone = measure.getTone();
	        		if(transposingSemitone != 0)
	        		{
	        			tone = MusicTheoryHelper.getTransposedTone(tone, transposingSemitone, sharpOrFlat);
	        		}
	        		
	    	        keySignatureChangeEvent = new KeySignatureChangeEvent();
	    	        keySignatureChangeEvent.delta = delta;
	    	        keySignatureChangeEvent.tone = tone;

	    	        
	    	        events.add(keySignatureChangeEvent);
	        	}
	        	
	        	if(measure.getTempo() != previousMeasure.getTempo())
	        	{
			        
	    	        tempoChangeEvent = new TempoChangeEvent();
	    	        tempoChangeEvent.delta = delta;
	    	        tempoChangeEvent.tempo = measure.getTempo();
	    	        events.add(tempoChangeEvent);
	        	}
	        	
	        	
	        	previousMeasure = measure;
	        	
	        }
        }

        // Events were added in tick order, time signature before key before tempo at a shared
        // tick. Collections.sort is stable, so that order survives for events with equal ticks.
        Collections.sort(events, new Comparator<Event>() {

			@Override
			public int compare(Event o1, Event o2) {
				return o1.delta - o2.delta;
			}
		});
        
        // Converts absolute ticks to deltas. Example: events at 0, 0 and 1920 are written with
        // deltas 0, 0 and 1920, and a later event at 3840 gets 1920.
        for(int i = 0; i < events.size(); i++)
        {
        	Event e = events.get(i);
        	int delta = e.delta;
        	if(i > 0)
        	{
        		delta -= events.get(i - 1).delta;
        	}
        	
        	
        	//we need to write the important meta events. First is the time sig
        	if(e instanceof TimeSignatureChangeEvent)
        	{
        		TimeSignature ts = ((TimeSignatureChangeEvent)e).timeSignature;
        		
        		bytes.addAll(getVariableLengthValue(delta));
                bytes.add((byte)0xff);
                bytes.add((byte)0x58);
                bytes.add((byte)0x04);
                // Time-signature meta FF 58 04 holds the numerator, the denominator as a power of
                // two, 24 MIDI clocks per metronome click, and 8 thirty-second notes per quarter
                // note.
                bytes.add(ts.getNumerator());
                bytes.add(ts.getDenominatorLog());
                bytes.add((byte)24);
                bytes.add((byte)0x8);
        		
        	}else if (e instanceof KeySignatureChangeEvent)
        	{
        		Tone tone2 = ((KeySignatureChangeEvent)e).tone;
        		bytes.addAll(getVariableLengthValue(delta));
                bytes.add((byte)0xff);
                bytes.add((byte)0x59);
                bytes.add((byte)0x2);
                
                // Key-signature meta FF 59 02 holds the signed count of sharps or flats from
                // getKeySignatureNumber, then 0 for major mode.
                byte keySignature = (byte)MusicTheoryHelper.getKeySignatureNumber(tone2);
                
                bytes.add((byte)keySignature);
                bytes.add((byte)0x0);
        		
        	} else if (e instanceof TempoChangeEvent)
        	{
        		TempoChangeEvent evt = (TempoChangeEvent)e;
        		bytes.addAll(getVariableLengthValue(delta));
	            bytes.add((byte)0xff);
	            bytes.add((byte)0x51);
	            bytes.add((byte)0x3);
	            
	            // Set-tempo meta FF 51 03 holds microseconds per quarter note, big-endian over
	            // three bytes. Example: tempo 120 gives 500000 = 0x07A120, written as 0x07, 0xA1,
	            // 0x20.
	            int scaledTempo = 60000000 / evt.tempo;
	            int scaledLower = scaledTempo % 256;
	            scaledTempo /= 256;
	            int scaledMiddle = scaledTempo % 256;
	            scaledTempo /= 256;
	            
	            bytes.add((byte)scaledTempo);
	            bytes.add((byte)scaledMiddle);
	            bytes.add((byte)scaledLower);
        	}
        	
        }
        
        writeTrackEnd(bytes);
		
	}
	
	/**
	 * Ends a track body with the end-of-track event (FF 2F 00) and writes it as its chunk: the
	 * chunk length comes before the body, so the body is built first and its size taken afterwards.
	 */
	private void writeTrackEnd(List<Byte> bytes)
	{
		bytes.add((byte)0x0);
		bytes.add((byte)0xFF);
		bytes.add((byte)0x2F);
		bytes.add((byte)0x0);
		writeArray(getByteInBigEndienForInt(bytes.size()));
		writeArray(bytes);
	}
	
	/**
	 * Counts how many earlier positions in the list hold this very object, which is how a repeated
	 * pass over the same note stop in a flattened song is recognised. Example: an object at
	 * indexes 2, 10 and 18 gives 0, 1 and 2 respectively.
	 */
	private int countNumberOfRepeatedTimesBefore(List<NoteStop> noteStops, int indexInNoteStops)
	{
		NoteStop target = noteStops.get(indexInNoteStops);
		
		int count = 0;
		for(int i = indexInNoteStops - 1; i >= 0; i--)
		{
			if(noteStops.get(i) == target)
			{
				count ++;
			}
		}
		
		return count;
	}
	
	/**
	 * True when the list holds this very NoteStop object.
	 */
	private boolean containsReference(List<NoteStop> noteStops, NoteStop target)
	{
		for(NoteStop ns : noteStops)
		{
			if(ns == target)
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Writes one note track: channel prefix, track and instrument name, program change, then the
	 * note and lyric events from getEventsForTrack with their deltas. The channel chosen here goes
	 * into every channel message of the track.
	 */
	private void writeTrack(NoteTrack track)
	{
		//we write the track header
		writeArray(stringToAscii("MTrk"));
		

		
		List<Byte> bytes = new ArrayList<>();		
		
		int trackIndex = 0;
		
		if(track.getInstrument() != Instrument.DRUM)
		{
			// The channel follows the track's position in flattenedSong but skips channel 9, which
			// is left to the drum track. Example: positions 0 to 8 use channels 0 to 8, position 9
			// uses 10, and position 14 uses 15.
			int index = flattenedSong.getTracks().indexOf(track);
			if(index >= 9)
			{
				trackIndex = index + 1;
			}else
			{
				trackIndex = index;
			}
			
			// Positions from 15 on would need channel 16 or above, beyond the four channel bits.
			// Such a track's chunk is still written but carries only end-of-track.
			if(trackIndex > 15)
			{
				writeTrackEnd(bytes);
				//we have too many tracks so that it can't fit into a MIDI file. Rare. 
				return;
			}
		}else
		{
			//percussion track is 9
			trackIndex = 9;
		}
		
		//MIDI channel prefix
		bytes.add((byte)0); //zero delta
		// Channel-prefix meta FF 20 01 ties the meta events that follow to this channel.
		bytes.add((byte)0xFF);
        bytes.add((byte)0x20);
        bytes.add((byte)0x1);
        bytes.add((byte)(trackIndex));
        
        bytes.add((byte)0); //zero delta
        bytes.add((byte)0xFF);
        // Track name (FF 03) and instrument name (FF 04) below carry the same text, which is empty
        // when the song hides track names; an empty name still writes a zero length byte.
        bytes.add((byte)0x3);
        String trackName = "";
        trackName = song.isShowTrackNames() ? MusicInstruments.getInstrumentName(track.getInstrument()) : "";
        bytes.add((byte)(trackName.length()));
		bytes.addAll(stringToAscii(trackName));
		
		bytes.add((byte)0); //zero delta
		bytes.add((byte)0xFF);
        bytes.add((byte)0x4);
        bytes.add((byte)(trackName.length()));
		bytes.addAll(stringToAscii(trackName));
		
		//we write midi program change, 0 delta
		bytes.add((byte)0x0);
		// Program change is a two-byte message: status 0xC0 with the channel in the low bits, then
		// the program. The data byte runs 0 to 127, so getMidiProgramIndex's result is lowered by
		// one.
		bytes.add((byte)(0xC0 | trackIndex));
        bytes.add((byte)(MusicInstruments.getMidiProgramIndex(track.getInstrument()) - 1));
        
        
        //and insert notes and lyrics if any
        List<Event> events = getEventsForTrack(track, trackIndex);
		
        // Every event, of either kind, starts with its variable-length delta. Running status is
        // not used, so each channel message repeats its status byte.
        for(Event e: events)
        {
			bytes.addAll(getVariableLengthValue(e.delta));
			
			if(e.msg instanceof MidiMessage)
			{
				MidiMessage mmsg = (MidiMessage)e.msg;
				// A channel message is written as the status with channel, then the note number
				// and velocity.
				bytes.add(mmsg.eventTypeAndChanel);
	            bytes.add((byte)mmsg.param1);
	            bytes.add((byte)mmsg.param2);
			}else if(e.msg instanceof LyricMessage)
			{
				LyricMessage lmsg = (LyricMessage)e.msg;
				bytes.add((byte)0xFF);
				bytes.add((byte)0x5);
				// Lyric meta FF 05 is written as the length in variable-length form, then the text
				// bytes.
				bytes.addAll(getVariableLengthValue(lmsg.len));
				bytes.addAll(lmsg.data);
			}
        }
        
        writeTrackEnd(bytes);
	}
	

	/**
	 * Finds the clef of the measure holding the stop. It searches measure by measure: first voice,
	 * second voice, then the grace notes attached to stops of either voice, and the first hit
	 * wins. Stops not found, such as the rests made for empty measures, fall back to the track's
	 * clef. contains() uses equals().
	 */
	private Clef getClefForNoteStop(NoteStop noteStop, NoteTrack track)
	{
		for(Measure measure : track.getMeasures())
		{
			if(measure.getNoteStops().contains(noteStop))
			{
				return measure.getClef();
			}
			
			if(measure.getNoteStops2().contains(noteStop))
			{
				return measure.getClef();
			}
			
			for (NoteStop ns : measure.getNoteStops())
			{
				if (ns.getGracedNotes() != null)
				{
					if (ns.getGracedNotes().contains(noteStop))
					{
						return measure.getClef();
					}
				}
			}
			
			for (NoteStop ns : measure.getNoteStops2())
			{
				if (ns.getGracedNotes() != null)
				{
					if (ns.getGracedNotes().contains(noteStop))
					{
						return measure.getClef();
					}
				}
			}
			
			
		}
		
		return track.getClef();
	}
	
	
	/**
	 * Builds the track's timeline as events with absolute timestamps in ticks and matching deltas.
	 * Both voices, from getNoteStops() and getNoteStops2(), are prepared the same way: rests fill
	 * empty measures, grace notes take their time from the stop they decorate, and tied stops
	 * merge into their predecessor. Velocities and held lengths are then assigned. Each voice
	 * keeps its own running timestamp from tick 0, and one sort merges the events of both.
	 */
	private List<Event> getEventsForTrack(NoteTrack track, int trackIndex)
	{
		//now we iterate over the notes
        List<Event> events = new ArrayList<>();
        
        // Collects the stops absorbed by a tie, from either voice; they are removed from both
        // lists once both have been scanned.
        List<NoteStop> slurredNoteStops = new ArrayList<>();
        List<NoteStop> noteStops = new ArrayList<>();
		for(Measure measure : track.getMeasures())
		{
			// An empty voice in a measure becomes one rest as long as the measure, so later
			// measures keep their timing. The rest is new and belongs to no measure.
			if(measure.getNoteStops().size() == 0)
			{
				//we create a fake NoteStop which is rest note. For MIDI
				NoteStop noteStop = NoteStop.initAsRestNote();
				noteStop.setOverridenNumOf1920ths(measure.getTimeSignature().getNumOf1920ths());
				noteStops.add(noteStop);
			}else
			{
				noteStops.addAll(measure.getNoteStops());
			}
		}

		List<NoteStop> finalNoteStops = new ArrayList<>();
		for (NoteStop noteStop : noteStops)
		{
			// A stop with grace notes gives up the grace length returned by the helper, which is
			// chosen by the first grace note's type. Its graces split that length evenly and are
			// placed before it.
			if (noteStop.getGracedNotes() != null && noteStop.getGracedNotes().size() > 0)
			{
				//the length will be shared between graced note stops (and itself)
				
				int valInTick = MusicTheoryHelper.getNumOf1920thsTakenByGraceNoteStop(noteStop, noteStop.getGracedNotes().get(0).getGraceNoteType());
				
				// The same object can recur in a flattened song, and it is shortened only on its
				// first appearance so that repeats do not cut it again. Example: length 480 and
				// grace length 120 leave 360 once, not 240 after a second pass.
				if(containsReference(finalNoteStops, noteStop) == false)
				{
					noteStop.setOverridenNumOf1920ths((short)(noteStop.getNumOf1920ths() - valInTick));
				}
				
				//distribute graced note stops evenly
				int valInTickForGracedNoteStop = valInTick / noteStop.getGracedNotes().size();
				// Integer division drops the remainder: 120 shared by 3 graces gives 40 each, but
				// 100 gives 33 each, one unit short. Graces are reset on every appearance, always
				// to the same value.
				for(NoteStop graced : noteStop.getGracedNotes())
				{
					graced.setOverridenNumOf1920ths((short)valInTickForGracedNoteStop);
				}
				
				
				finalNoteStops.addAll(noteStop.getGracedNotes());
				finalNoteStops.add(noteStop);
			}else
			{
				finalNoteStops.add(noteStop);
			}
		}
        
		List<NoteStop> noteStops2 = new ArrayList<>();
		for(Measure measure : track.getMeasures())
		{
			if(measure.getNoteStops2().size() == 0)
			{
				//we create a fake NoteStop which is rest note. For MIDI
				NoteStop noteStop = NoteStop.initAsRestNote();
				noteStop.setOverridenNumOf1920ths(measure.getTimeSignature().getNumOf1920ths());
				noteStops2.add(noteStop);
			}else
			{
				noteStops2.addAll(measure.getNoteStops2());
			}
			
		}	
		List<NoteStop> finalNoteStops2 = new ArrayList<>();
		for (NoteStop noteStop : noteStops2)
		{
			if (noteStop.getGracedNotes() != null && noteStop.getGracedNotes().size() > 0)
			{
				//the length will be shared between graced note stops (and itself)
				
				int valInTick = MusicTheoryHelper.getNumOf1920thsTakenByGraceNoteStop(noteStop, noteStop.getGracedNotes().get(0).getGraceNoteType());
				
				if(containsReference(finalNoteStops2, noteStop) == false)
				{
					noteStop.setOverridenNumOf1920ths((short)(noteStop.getNumOf1920ths() - valInTick));
				}
				
				//distribute graced note stops evenly
				int valInTickForGracedNoteStop = valInTick / noteStop.getGracedNotes().size();
				for(NoteStop graced : noteStop.getGracedNotes())
				{
					graced.setOverridenNumOf1920ths((short)valInTickForGracedNoteStop);
				}
				
				
				finalNoteStops2.addAll(noteStop.getGracedNotes());
				finalNoteStops2.add(noteStop);
			}else
			{
				finalNoteStops2.add(noteStop);
			}
		}
		
		// From here both lists include grace stops in playing order.
		noteStops = finalNoteStops;
		noteStops2 = finalNoteStops2;
			
		
		
		
		//we go from the back, so that the durations of a long series of tied note stops
		//accumulate into the first note stop of the series
		for(int i = noteStops.size() - 1; i > 0; i--)
		{
			// A slurred stop whose every note is tied to the previous stop is a continuation: it
			// is dropped later and its length added to the stop before it. Walking backwards lets
			// a chain accumulate. Example: tied stops A, B, C of 480 each: C adds to B (960), then
			// B adds to A, giving 1440.
			NoteStop noteStop = noteStops.get(i);
			
			if(noteStop.isSlurred())
			{
				//we check the notes of the notestop slurred
				List<SingleNote> tiedNotes = new ArrayList<>();
				NoteStop noteStopTied = null;
				if(i > 0)
				{
					noteStopTied = noteStops.get(i - 1);
				}
				
				for(SingleNote note : noteStop.getNotes())
				{
					// isNoteTied is asked about the stop just before, which after grace insertion
					// may be a grace note.
					if(note.isNoteTied(noteStopTied))
					{
						tiedNotes.add(note);
					}
				}
				
				
				// Only full ties merge; if any note is not tied, the stop plays normally. A stop
				// with no notes counts as fully tied.
				if(noteStop.getNotes().size() == tiedNotes.size())
				{
					slurredNoteStops.add(noteStop);
					
					//and we need to match the duration
					if(noteStopTied != null && countNumberOfRepeatedTimesBefore(noteStops, i) == 0)
					{
						// The length is added only on the first appearance of the tied stop, so a
						// repeated passage sharing these objects does not lengthen the previous
						// stop again.
						noteStopTied.setOverridenNumOf1920ths((short)(noteStopTied.getNumOf1920ths() + noteStop.getNumOf1920ths()));
					}
				}
				
				
				
			}
		}for(int i = noteStops2.size() - 1; i > 0; i--)
		{
			NoteStop noteStop = noteStops2.get(i);
			
			if(noteStop.isSlurred())
			{
				//we check the notes of the notestop slurred
				List<SingleNote> tiedNotes = new ArrayList<>();
				NoteStop noteStopTied = null;
				if(i > 0)
				{
					noteStopTied = noteStops2.get(i - 1);
				}
				
				for(SingleNote note : noteStop.getNotes())
				{
					if(note.isNoteTied(noteStopTied))
					{
						tiedNotes.add(note);
					}
				}
				
				
				if(noteStop.getNotes().size() == tiedNotes.size())
				{
					slurredNoteStops.add(noteStop);
					
					//and we need to match the duration
					if(noteStopTied != null && countNumberOfRepeatedTimesBefore(noteStops2, i) == 0)
					{
						noteStopTied.setOverridenNumOf1920ths((short)(noteStopTied.getNumOf1920ths() + noteStop.getNumOf1920ths()));
					}
				}
				
				
				
			}
		}
		
		// removeAll drops every element found in the given list, so each merged object also
		// disappears from its repeated positions. Both voices are filtered with the combined list.
		noteStops.removeAll(slurredNoteStops);
		noteStops2.removeAll(slurredNoteStops);
        
        
        // In playback mode the velocities and held lengths the note stops already carry are used
        // as they are.
        if(playback == false)
        {
	        //we need to find out the intensity
	        processDynamicsArticulationsAndSlurs(noteStops);
	        processDynamicsArticulationsAndSlurs(noteStops2);
        }
        

        
		// Converts NoteStop length units into ticks. The division is integer, so any remainder of
		// ticksPerBeat over the per-quarter constant is dropped.
		int numOfTicksPerNumerator = ticksPerBeat / MusicTheoryHelper.NUM_OF_1920THS_PER_QUARTER_NOTE;
        
		 // Start tick of the current stop in the first voice. It advances by every stop's full
		 // length, rests included, so a note's onset is the sum of the lengths before it.
		 int timestampPrimary = 0;
	        for(int i = 0; i < noteStops.size(); i++)
	        {
        		NoteStop noteStop = noteStops.get(i);
        		Clef clefForNoteStop = getClefForNoteStop(noteStop, track);
        		// numOfTicks moves the timeline on, while numOfTicksForPlayBack, taken from the
        		// held length that processDynamicsArticulationsAndSlurs may set, decides when the
        		// notes stop sounding.
        		int numOfTicks = (int)(noteStop.getNumOf1920ths() * numOfTicksPerNumerator);
	        	int numOfTicksForPlayBack = (int)(noteStop.getHoldingNumOf1920thsForPlayBack() * numOfTicksPerNumerator);
	        	if(noteStop.isRestStop() == false)
	        	{
	        		List<Event> ornamentEvents = null;
	        		if (noteStop.getOrnament() != Ornament.ORNAMENT_NONE)
	        		{
	        			// Ornaments see the next stop of the same voice, which a glissando needs
	        			// as its target. A null result falls back to sounding the stop's notes as
	        			// a plain chord.
	        			NoteStop followingNoteStop = null;
	        			if(i < noteStops.size() - 1)
	        			{
	        				followingNoteStop = noteStops.get(i + 1);
	        			}
	        			
	        			
	        			ornamentEvents = getMidiEventsForNoteStopWithOrnament(noteStop, followingNoteStop, track, trackIndex, clefForNoteStop, timestampPrimary, numOfTicksPerNumerator);
	        		}
	        		
	        		// Events from an ornament replace the plain notes, so such a stop sends no
	        		// lyric.
	        		if (ornamentEvents != null)
	        		{
	        			//we use the ornament values
	        			events.addAll(ornamentEvents);
	        			
	        		}else
	        		{
	        			
	        			//default
		        		for(int j = 0; j < noteStop.getNotes().size(); j++)
		        		{
		        			//we send the note out
			        		SingleNote singleNote = noteStop.getNotes().get(j);
			        		
			        		//we send lyric if possible
			        		if(j == 0 && noteStop.getLyrics() != null && noteStop.getLyrics().size() > 0)
			        		{
			        			String currentLyric;
			        			// With several lyrics, the verse is picked by how many times this
			        			// same object has already played. Example: two lyrics and a third
			        			// appearance (2 before) give 2 % 2 = 0, the first lyric again.
			        			if (noteStop.getLyrics().size() == 1)
			        			{
			        				currentLyric = noteStop.getLyrics().get(0);
			        			}else
			        			{
			        				int numOfRepeatedTimesBefore = countNumberOfRepeatedTimesBefore(noteStops, i);
			        				numOfRepeatedTimesBefore %= noteStop.getLyrics().size();
			        				
			        				currentLyric = noteStop.getLyrics().get(numOfRepeatedTimesBefore);
			        			}
			        			
			        			// A trailing space separates syllables when lyric events are
			        			// joined; len is taken after the space is added, so length and
			        			// text agree.
			        			currentLyric += " ";
			        			LyricMessage msg = new LyricMessage();
			        			msg.len = currentLyric.length();
			        			msg.data = stringToAscii(currentLyric);
			        			Event evt = new Event();
			        			evt.msg = msg;
			        			evt.timestamp = timestampPrimary;
			        			events.add(evt);
			        		}
			        		
			        		// The pitch is the note's MIDI number under its clef, plus the track's
			        		// transposition unless concert pitch is used, plus or minus 12 for an
			        		// 8va or 8vb sign, plus the instrument's playback offset. Example: 60
			        		// with an 8va sign and no other shifts gives 72.
			        		int numSemitones = singleNote.getMidiIndex(clefForNoteStop);
			        		if(song.isUseConcertPitch() == false)
			        		{
			        			numSemitones += track.getTransposingSemitone();
			        		}
							numSemitones += (noteStop.getOctaveSign() == OctaveSign.O8VA) ? 12 : ((noteStop.getOctaveSign() == OctaveSign.O8VB) ? -12 : 0);
							numSemitones += MusicInstruments.getPlaybackAddedSemitones(track.getInstrument());
			        		
								
			        		MidiMessage midiMessage = new MidiMessage();
			        		// The note-on uses this channel and the stop's velocity; the matching
			        		// note-off below uses a fixed velocity of 63.
			        		midiMessage.eventTypeAndChanel = (byte)(0x90 | trackIndex);
			        		midiMessage.param1 = (byte)(numSemitones);
			        		midiMessage.param2 = (byte)(noteStop.getVelocity());
			        		midiMessage.noteOn = true;
			            	Event event = new Event();
			            	event.timestamp = timestampPrimary;
			            	
			            	event.msg = midiMessage;
			            	events.add(event);
			            	
			            	Event offEvent = new Event();
			            	midiMessage = new MidiMessage();
			        		midiMessage.eventTypeAndChanel = (byte)(0x80 | trackIndex);
			        		midiMessage.param1 = (byte)(numSemitones);
			        		midiMessage.param2 = (byte)(63);
			        		midiMessage.noteOn = false;
			        		
			        		offEvent.msg = midiMessage;
			        		// With playInfinitive, the voice's last stop rings for 100000 ticks.
			        		// Otherwise a playback note's own playing length is used when it is
			        		// not -1, and the stop's held length in every other case.
			        		if(this.playInfinitive && i == noteStops.size() - 1)
			        		{
			        			offEvent.timestamp = timestampPrimary + 100000;
			        		}else
			        		{
			        			offEvent.timestamp = timestampPrimary + (playback && singleNote.getPlayingNumberOf1920ths() != -1 ? (int)(singleNote.getPlayingNumberOf1920ths() * numOfTicksPerNumerator) : numOfTicksForPlayBack);
			        		}
			        		events.add(offEvent);
			        		
		        		}
	        		}
	        		
	        	}
	        	
	        	// Rests send no notes but still advance time.
	        	timestampPrimary += numOfTicks;
	           
	        }
	        
	        // The second voice restarts at tick 0 and so plays alongside the first; unlike the
	        // first voice, it sends no lyrics.
	        int timestampSecondary = 0;
	        for(int i = 0; i < noteStops2.size(); i++)
	        {
        		NoteStop noteStop = noteStops2.get(i);
        		Clef clefForNoteStop = getClefForNoteStop(noteStop, track);
	        	int numOfTicks = (int)(noteStop.getNumOf1920ths() * numOfTicksPerNumerator);
	        	int numOfTicksForPlayBack = (int)(noteStop.getHoldingNumOf1920thsForPlayBack() * numOfTicksPerNumerator);
	        	
	        	if(noteStop.isRestStop() == false)
	        	{
	        		List<Event> ornamentEvents = null;
	        		if (noteStop.getOrnament() != Ornament.ORNAMENT_NONE)
	        		{
	        			NoteStop followingNoteStop = null;
	        			if(i < noteStops2.size() - 1)
	        			{
	        				followingNoteStop = noteStops2.get(i + 1);
	        			}
	        			
	        			
	        			ornamentEvents = getMidiEventsForNoteStopWithOrnament(noteStop, followingNoteStop, track, trackIndex, clefForNoteStop, timestampSecondary, numOfTicksPerNumerator);
	        		}
	        		
	        		if (ornamentEvents != null)
	        		{
	        			//we use the ornament values
	        			events.addAll(ornamentEvents);
	        			
	        		}else
	        		{
	        			
	        			//default
		        		for(int j = 0; j < noteStop.getNotes().size(); j++)
		        		{
		        			//we send the note out
			        		SingleNote singleNote = noteStop.getNotes().get(j);
			        		
			        		int numSemitones = singleNote.getMidiIndex(clefForNoteStop);
			        		if(song.isUseConcertPitch() == false)
			        		{
			        			numSemitones += track.getTransposingSemitone();
			        		}
								
			        		numSemitones += (noteStop.getOctaveSign() == OctaveSign.O8VA) ? 12 : ((noteStop.getOctaveSign() == OctaveSign.O8VB) ? -12 : 0);
			        		numSemitones += MusicInstruments.getPlaybackAddedSemitones(track.getInstrument());
								
								
								
			        		MidiMessage midiMessage = new MidiMessage();
			        		midiMessage.eventTypeAndChanel = (byte)(0x90 | trackIndex);
			        		midiMessage.param1 = (byte)(numSemitones);
			        		midiMessage.param2 = (byte)(noteStop.getVelocity());
			        		midiMessage.noteOn = true;
			            	Event event = new Event();
			            	event.timestamp = timestampSecondary;
			            	
			            	event.msg = midiMessage;
			            	events.add(event);
			            	
			            	Event offEvent = new Event();
			            	midiMessage = new MidiMessage();
			        		midiMessage.eventTypeAndChanel = (byte)(0x80 | trackIndex);
			        		midiMessage.param1 = (byte)(numSemitones);
			        		midiMessage.param2 = (byte)(63);
			        		midiMessage.noteOn = false;
			        		
			        		offEvent.msg = midiMessage;
			        		
			        		if(this.playInfinitive && i == noteStops2.size() - 1)
			        		{
			        			offEvent.timestamp = timestampSecondary + 100000;
			        		}else
			        		{
			        			offEvent.timestamp = timestampSecondary + (playback && singleNote.getPlayingNumberOf1920ths() != -1 ? (int)(singleNote.getPlayingNumberOf1920ths() * numOfTicksPerNumerator) : numOfTicksForPlayBack);
			        		}
			        		
			        		
			        		events.add(offEvent);
		        		}
	        		}
	        	}
	        	
	        	timestampSecondary += numOfTicks;
	           
	        }
	        
	        //we sort the events
	        Collections.sort(events, new Comparator<Event>() {

				// Events are ordered by tick; at the same tick a note-off comes before a note-on,
				// so a pitch that ends and restarts there is released before it is struck again.
				@Override
				public int compare(Event o1, Event o2) {
					if(o1.timestamp != o2.timestamp)
					{
						return o1.timestamp - o2.timestamp;
					}
					if(o1.msg instanceof MidiMessage && o2.msg instanceof MidiMessage)
					{
						//we put Note Off first and Note On last
						return (((MidiMessage)o1.msg).noteOn ? 1 :  0) - (((MidiMessage)o2.msg).noteOn ? 1 :  0);
					}
					
					// Other pairs, such as a lyric against a note, compare equal, which leaves
					// their relative order to the stable sort.
					return 0;
					
				}
			});
	        
	        //we set the delta
	        for(int i = 0; i < events.size(); i++)
	        {
	        	Event evt = events.get(i);
	        	// Deltas are the differences between neighbouring timestamps in sorted order; the
	        	// first event's delta is its own timestamp.
	        	if(i == 0)
	        	{
	        		evt.delta = evt.timestamp;
	        	}else
	        	{
	        		Event prevEvt = events.get(i - 1);
	        		evt.delta = evt.timestamp - prevEvt.timestamp;
	        	}
	        }
		
		return events;
	}
	
	/**
	 * Expands an ornamented stop into a sequence of notes, with lengths in note units, and hands
	 * them to getMidiEventsFromListSingleNotes at the stop's start tick. A branch that cannot
	 * build its ornament returns null and the caller then plays the stop normally; an ornament not
	 * handled here also gives null. Neighbour notes are new SingleNotes one index above or below,
	 * with the accidental the measure's key gives that index.
	 */
	private List<Event> getMidiEventsForNoteStopWithOrnament(NoteStop ornamentedNoteStop, 
																NoteStop followingNoteStop,
																NoteTrack track,
																int trackIndex,
																Clef clefForNoteStop, 
																int timestamp,
																int numOfTicksPerNumerator)
	{
		if (ornamentedNoteStop.getOrnament() == Ornament.REGULAR_TURN || ornamentedNoteStop.getOrnament() == Ornament.INVERTED_TURN)
		{
			//turn
			
			SingleNote principalNote = ornamentedNoteStop.getNotes().get(0);
			
			SingleNote upperNote = null;
			// Only indexes below 29 get an upper neighbour, and only indexes from 0 up get a lower
			// one; at either limit the principal note is used again.
			if (principalNote.getIndex() + 1 < 29)
			{
				//we can take the upper note
				upperNote = new SingleNote();
				upperNote.setIndex((byte)(principalNote.getIndex() + 1));
				upperNote.setAccidental(MusicTheoryHelper.getAccidentalOfNoteIndexInTone(upperNote.getIndex(), ornamentedNoteStop.getMeasure().getTone()));
				upperNote.setVolume(principalNote.getVolume());
			}else
			{
				//we take the same note
				upperNote = principalNote;
			}
			
			SingleNote lowerNote = null;
			if (principalNote.getIndex() - 1 >= 0)
			{
				//we can take the lower note
				lowerNote = new SingleNote();
				lowerNote.setIndex((byte)(principalNote.getIndex() - 1));
				lowerNote.setAccidental(MusicTheoryHelper.getAccidentalOfNoteIndexInTone(lowerNote.getIndex(), ornamentedNoteStop.getMeasure().getTone()));
				lowerNote.setVolume(principalNote.getVolume());
			}else
			{
				//we take the same note
				lowerNote = principalNote;
			}
			
			List<SingleNote> baseNotes = new ArrayList<>();
			// A regular turn plays upper, principal, lower, principal; an inverted turn swaps the
			// two neighbours.
			if (ornamentedNoteStop.getOrnament() == Ornament.REGULAR_TURN)
			{
				baseNotes.add(upperNote);
				baseNotes.add(principalNote);
				baseNotes.add(lowerNote);
				baseNotes.add(principalNote);
			}else
			{
				//inverted turn
				baseNotes.add(lowerNote);
				baseNotes.add(principalNote);
				baseNotes.add(upperNote);
				baseNotes.add(principalNote);
			}
			
			
			
			// Lengths here are in the same units as getPlayingNumOf1920ths; ticks come later, by
			// multiplying with numOfTicksPerNumerator.
			short totalTicks = ornamentedNoteStop.getPlayingNumOf1920ths();
			int tickForOrnamentNotes = totalTicks / 4;
			int maxDuration = 60;
			// Each of the first three notes gets a quarter of the playing length, at most 120, and
			// the final principal note takes the rest. Example: 960 gives 240, capped to 120,
			// leaving 960 - 360 = 600 for the last note; 320 gives 80 four times.
			if(tickForOrnamentNotes > maxDuration * 2)
			{
				tickForOrnamentNotes = maxDuration * 2;
			}
			
			int tickingForPrincipalNote = totalTicks - tickForOrnamentNotes * 3;
			
			List<Integer> individualDurations = new ArrayList<>();
			individualDurations.add(tickForOrnamentNotes);
			individualDurations.add(tickForOrnamentNotes);
			individualDurations.add(tickForOrnamentNotes);
			individualDurations.add(tickingForPrincipalNote);
			
			
			//now we join the two lists together
			
			return getMidiEventsFromListSingleNotes(baseNotes, individualDurations, ornamentedNoteStop, track, trackIndex, clefForNoteStop, false, timestamp, numOfTicksPerNumerator);

		}else if(ornamentedNoteStop.getOrnament() == Ornament.UPPER_MORDENT || ornamentedNoteStop.getOrnament() == Ornament.LOWER_MORDENT)
		{
			//mordent
			
			SingleNote principalNote = ornamentedNoteStop.getNotes().get(0);
			
			List<SingleNote> baseNotes = new ArrayList<>();
			baseNotes.add(principalNote);

			// A mordent plays principal, one neighbour (above for upper, below for lower), then
			// principal again; the neighbour follows the same index limit and key accidental rule
			// as the turn.
			if (ornamentedNoteStop.getOrnament() == Ornament.UPPER_MORDENT)
			{
				SingleNote mordentNote = null;
				if (principalNote.getIndex() + 1 < 29)
				{
					mordentNote = new SingleNote();
					mordentNote.setIndex((byte)(principalNote.getIndex() + 1));
					mordentNote.setAccidental(MusicTheoryHelper.getAccidentalOfNoteIndexInTone(mordentNote.getIndex(), ornamentedNoteStop.getMeasure().getTone()));
				}else
				{
					//we take the same note
					mordentNote = principalNote;
				}
				
				baseNotes.add(mordentNote);
			}else
			{
				SingleNote mordentNote = null;
				if (principalNote.getIndex() - 1 >= 0)
				{
					mordentNote = new SingleNote();
					mordentNote.setIndex((byte)(principalNote.getIndex() - 1));
					mordentNote.setAccidental(MusicTheoryHelper.getAccidentalOfNoteIndexInTone(mordentNote.getIndex(), ornamentedNoteStop.getMeasure().getTone()));
				}else
				{
					//we take the same note
					mordentNote = principalNote;
				}
				
				baseNotes.add(mordentNote);
			}
			
			baseNotes.add(principalNote);
			
			
			
			short totalTicks = ornamentedNoteStop.getPlayingNumOf1920ths();
			int tickForOrnamentNotes = totalTicks / 4;
			int maxDuration = 60;
			// The two short notes take a quarter of the length each, capped at 60, and the
			// principal note takes the rest. Example: 960 gives 60, 60 and 840.
			if(tickForOrnamentNotes > maxDuration)
			{
				tickForOrnamentNotes = maxDuration;
			}
			
			int tickingForPrincipalNote = totalTicks - tickForOrnamentNotes * 2;
			
			List<Integer> individualDurations = new ArrayList<>();
			individualDurations.add(tickForOrnamentNotes);
			individualDurations.add(tickForOrnamentNotes);
			individualDurations.add(tickingForPrincipalNote);
			
			
			//now we join the two lists together
			
			return getMidiEventsFromListSingleNotes(baseNotes, individualDurations, ornamentedNoteStop, track, trackIndex, clefForNoteStop, false, timestamp, numOfTicksPerNumerator);

		}else if(ornamentedNoteStop.getOrnament() == Ornament.TRILL)
		{
			short totalTicks = ornamentedNoteStop.getPlayingNumOf1920ths();
			
			
			SingleNote principalNote = ornamentedNoteStop.getNotes().get(0);
			
			
			List<SingleNote> baseNotes = new ArrayList<>();
			List<Integer> individualDurations = new ArrayList<>();
			

			// At 32nd or 64th timing the trill is not split, and the principal note takes the
			// whole length.
			if (ornamentedNoteStop.getTiming() == Timing.T32TH || ornamentedNoteStop.getTiming() == Timing.S64TH)
			{
				//not really noticeable
				
				//in this case, there is no trill, we just play the single note
				baseNotes.add(principalNote);
				individualDurations.add((int)totalTicks);
				
			}else
			{
				SingleNote trillNote = null;
				if (principalNote.getIndex() + 1 < 29)
				{
					trillNote = new SingleNote();
					trillNote.setIndex((byte)(principalNote.getIndex() + 1));
					trillNote.setAccidental(MusicTheoryHelper.getAccidentalOfNoteIndexInTone(trillNote.getIndex(), ornamentedNoteStop.getMeasure().getTone()));
				}else
				{
					//we take the same note
					trillNote = principalNote;
				}
				
				
				int maxDuration = 60;
				int tickForTrillNote = maxDuration;
				
				
				// The trill alternates principal and upper note in steps of 60 units, starting on
				// the principal, and the last note absorbs the remainder. Example: 250 gives 4
				// notes of 60, 60, 60 and 70.
				int numOfTrillNotes = totalTicks / tickForTrillNote;
				
				//the last note takes the remaining ticks
				int tickForLeftTrillNote = totalTicks - tickForTrillNote * (numOfTrillNotes - 1);
				
				for(int i = 0; i < numOfTrillNotes; i++)
				{
					baseNotes.add(i % 2 == 0 ? principalNote : trillNote);
				}
				
				for(int i = 0; i < numOfTrillNotes - 1; i++)
				{
					individualDurations.add(tickForTrillNote);
				}
				individualDurations.add(tickForLeftTrillNote);
			}
			

			
			
			//now we join the two lists together
			
			return getMidiEventsFromListSingleNotes(baseNotes, individualDurations, ornamentedNoteStop, track, trackIndex, clefForNoteStop, false, timestamp, numOfTicksPerNumerator);
			
			
			
			
		}else if(ornamentedNoteStop.getOrnament() == Ornament.TREMOLO)
		{
			//tremolo repeats the single principal note
			
			short totalTicks = ornamentedNoteStop.getPlayingNumOf1920ths();
			
			
			SingleNote principalNote = ornamentedNoteStop.getNotes().get(0);
			
			
			List<SingleNote> baseNotes = new ArrayList<>();
			List<Integer> individualDurations = new ArrayList<>();
			

			if (ornamentedNoteStop.getTiming() == Timing.T32TH || ornamentedNoteStop.getTiming() == Timing.S64TH)
			{
				//not really noticeable
				
				//in this case, there is no tremolo, we just play the single note
				baseNotes.add(principalNote);
				individualDurations.add((int)totalTicks);
				
			}else
			{
				
				int maxDuration = 60;
				int tickForTrillNote = maxDuration;
				
				
				// The same slicing as the trill, but every slice repeats the principal note.
				// Example: 480 gives 8 notes of 60.
				int numOfTrillNotes = totalTicks / tickForTrillNote;
				
				
				int tickForLeftTrillNote = totalTicks - tickForTrillNote * (numOfTrillNotes - 1);
				
				for(int i = 0; i < numOfTrillNotes; i++)
				{
					baseNotes.add(principalNote);
				}
				
				for(int i = 0; i < numOfTrillNotes - 1; i++)
				{
					individualDurations.add(tickForTrillNote);
				}
				individualDurations.add(tickForLeftTrillNote);
			}
			

			
			
			//now we join the two lists together
			
			return getMidiEventsFromListSingleNotes(baseNotes, individualDurations, ornamentedNoteStop, track, trackIndex, clefForNoteStop, false, timestamp, numOfTicksPerNumerator);
			
		}else if(ornamentedNoteStop.getOrnament() == Ornament.ARPEGGIO)
		{
			// A 64th-timed arpeggio returns null and sounds as a plain chord.
			if(ornamentedNoteStop.getTiming() == Timing.S64TH)
			{
				//the notes arrive too fast to play
				return null;
			}
			
			
			
			

			short totalPlayingTicks = ornamentedNoteStop.getPlayingNumOf1920ths();
			
			// Each note but the last starts a fixed step after the previous one: the length
			// divided by the note count, capped at 60. The last note's entry is the rest of the
			// length.
			int tickForEachNote = totalPlayingTicks / ornamentedNoteStop.getNotes().size();
			short denominatorTick = 60;
			if(tickForEachNote > denominatorTick)
			{
				tickForEachNote = denominatorTick;
			}
						
			int nonTickedForLastNote = totalPlayingTicks -
						tickForEachNote * (ornamentedNoteStop.getNotes().size() - 1);
			
			
			
			List<Integer> individualDurations = new ArrayList<>();
			for(int i = 0; i < ornamentedNoteStop.getNotes().size() - 1; i++)
			{
				individualDurations.add(tickForEachNote);
			}
			
			individualDurations.add(nonTickedForLastNote);
			
			List<SingleNote> baseNotes = new ArrayList<>();
			// The notes are sorted by index, lowest first; the duration list is positional, so the
			// highest note gets the remainder entry. With sustainNotes true, every note stays on
			// until the end of the whole length. Example: three notes over 480 give a step of 60
			// (160 capped), onsets at 0, 60 and 120, and every note-off at 480.
			baseNotes.addAll(ornamentedNoteStop.getNotes());
			
			//arpeggio goes from the lowest note to the highest
			Collections.sort(baseNotes, new Comparator<SingleNote>() {

				@Override
				public int compare(SingleNote o1, SingleNote o2) {
					
					return o1.getIndex() - o2.getIndex();
				}
			});
			
			
			return getMidiEventsFromListSingleNotes(baseNotes, individualDurations, ornamentedNoteStop, track, trackIndex, clefForNoteStop, true, timestamp, numOfTicksPerNumerator);
			
		}else if(ornamentedNoteStop.getOrnament() == Ornament.GLISSANDO)
		{
			if(followingNoteStop == null)
			{
				//if there is no following note stop, we can't really create glissando
				return null;
			}
			
			SingleNote principalNote = ornamentedNoteStop.getNotes().get(0);
			SingleNote followingNote = followingNoteStop.getNotes().get(0);

			// Equal indexes leave nothing to slide through, so the stop plays normally.
			if (principalNote.getIndex() == followingNote.getIndex())
			{
				return null;
			}
			List<SingleNote> baseNotes = new ArrayList<>();
			int numOfNoteInbetween = 0;
			
			// The slide lists the principal note and each index strictly between it and the
			// target, rising or falling. The target itself is left out because the following stop
			// sounds it. Example: 10 up to 14 gives 10, 11, 12, 13.
			if (principalNote.getIndex() < followingNote.getIndex())
			{
				//we go from low pitch to high pitch
				numOfNoteInbetween = followingNote.getIndex() - principalNote.getIndex();
				
				baseNotes.add(principalNote);
				for(int i = principalNote.getIndex() + 1; i < followingNote.getIndex(); i++)
				{
					SingleNote middleNote = new SingleNote();
					middleNote.setIndex((byte)(i));
					middleNote.setAccidental(MusicTheoryHelper.getAccidentalOfNoteIndexInTone(middleNote.getIndex(), ornamentedNoteStop.getMeasure().getTone()));
					baseNotes.add(middleNote);
				}
				
			}else
			{
				numOfNoteInbetween = principalNote.getIndex() - followingNote.getIndex();
				
				baseNotes.add(principalNote);
				
				for(int i = principalNote.getIndex() - 1; i > followingNote.getIndex(); i--)
				{
					SingleNote middleNote = new SingleNote();
					middleNote.setIndex((byte)(i));
					middleNote.setAccidental(MusicTheoryHelper.getAccidentalOfNoteIndexInTone(middleNote.getIndex(), ornamentedNoteStop.getMeasure().getTone()));
					baseNotes.add(middleNote);
				}
			}
			
			short totalPlayingTicks = ornamentedNoteStop.getPlayingNumOf1920ths();
			
			// numOfNoteInbetween equals the number of notes in the slide, so the length is split
			// evenly and the last note takes what the division leaves. Example: 510 over 4 notes
			// gives 127, 127, 127 and 129.
			int tickForEachNote = totalPlayingTicks / numOfNoteInbetween;
			numOfNoteInbetween --;
			int nonTickedForLastNote = totalPlayingTicks -
						tickForEachNote * (numOfNoteInbetween);
			
			List<Integer> individualDurations = new ArrayList<>();
			for(int i = 0; i < numOfNoteInbetween; i++)
			{
				individualDurations.add(tickForEachNote);
			}
			
			individualDurations.add(nonTickedForLastNote);
			
			//now we join the two lists together
			return getMidiEventsFromListSingleNotes(baseNotes, individualDurations, ornamentedNoteStop, track, trackIndex, clefForNoteStop, false, timestamp, numOfTicksPerNumerator);
			
		}
		
		return null;
	}
	
	
	/**
	 * Turns parallel lists of notes and lengths, in note units, into note-on and note-off pairs
	 * that start at timestamp and follow one another. individualDurations needs at least as many
	 * entries as singleNotes; each note's onset is the sum of the lengths before it.
	 */
	private List<Event> getMidiEventsFromListSingleNotes(List<SingleNote> singleNotes, 
			List<Integer> individualDurations,
			NoteStop principalNoteStop,
			NoteTrack track,
			int trackIndex,
			Clef clefForNoteStop,
			boolean sustainNotes,
			int timestamp,
			int numOfTicksPerNumerator
			)
	{
		int totalDuration = 0;
		// For sustained notes, as in an arpeggio, every note-off is placed at the end of the
		// summed length instead of at the note's own end.
		if (sustainNotes)
		{
			for(int i = 0; i < individualDurations.size(); i++)
			{
				totalDuration += individualDurations.get(i);
			}
		}
		List<Event> events = new ArrayList<>();
		
		int timeOffset = 0;
		for(int i = 0; i < singleNotes.size(); i++)
		{
			SingleNote singleNote = singleNotes.get(i);
			
			int duration = individualDurations.get(i);
			
			// The onset in ticks is the accumulated note units times numOfTicksPerNumerator.
			int numOfTicks = timeOffset * numOfTicksPerNumerator;
			int numSemitones = singleNote.getMidiIndex(clefForNoteStop);
			// Transposition, octave sign and instrument offset are applied only when the clef is
			// not NEUTRAL; under a NEUTRAL clef the plain MIDI index is sent.
			if (clefForNoteStop != Clef.NEUTRAL)
			{
				numSemitones = singleNote.getMidiIndex(clefForNoteStop);
				if(song.isUseConcertPitch() == false)
				{
					numSemitones += track.getTransposingSemitone();
				}
				
				numSemitones += (principalNoteStop.getOctaveSign() == OctaveSign.O8VA) ? 12 : ((principalNoteStop.getOctaveSign() == OctaveSign.O8VB) ? -12 : 0);
				numSemitones += MusicInstruments.getPlaybackAddedSemitones(track.getInstrument());
			}
			
			MidiMessage midiMessage = new MidiMessage();
    		midiMessage.eventTypeAndChanel = (byte)(0x90 | trackIndex);
    		midiMessage.param1 = (byte)(numSemitones);
    		// Every note takes the ornamented stop's velocity, and its octave sign above.
    		midiMessage.param2 = (byte)(principalNoteStop.getVelocity());
    		midiMessage.noteOn = true;
        	Event event = new Event();
        	event.timestamp = timestamp + numOfTicks;
        	
        	event.msg = midiMessage;
        	events.add(event);
        	
        	Event offEvent = new Event();
        	midiMessage = new MidiMessage();
    		midiMessage.eventTypeAndChanel = (byte)(0x80 | trackIndex);
    		midiMessage.param1 = (byte)(numSemitones);
    		midiMessage.param2 = (byte)(63);
    		midiMessage.noteOn = false;
    		
    		offEvent.msg = midiMessage;
    		// Example without sustain: lengths 60, 60 and 840 at timestamp T give note-offs at
    		// T+60k, T+120k and T+960k, where k is ticks per unit.
    		offEvent.timestamp = timestamp + (sustainNotes ? totalDuration : (timeOffset + duration)) * numOfTicksPerNumerator;
    		
    		events.add(offEvent);
    		
    		timeOffset += duration;
			
		}
		
		return events;
	}
	
	
	/**
	 * Sets velocity and held length on each stop of one voice. Every stop first gets 63. Each stop
	 * with a dynamics marking then sets velocities from itself up to the next marking, ramping
	 * linearly when a matching hairpin lies between them. Articulations are then applied per stop,
	 * and slurs make stops hold for their full playing length.
	 */
	private void processDynamicsArticulationsAndSlurs(List<NoteStop> noteStops)
	{	
		for(int i = 0; i < noteStops.size(); i++)
		{
			noteStops.get(i).setVelocity((short)63); //default
		}
		
		for(int i = 0; i < noteStops.size(); i++)
		{
			NoteStop noteStop = noteStops.get(i);
			if(noteStop.getDynamics() != Dynamics.DYNAMICS_NONE)
			{
				int velocity = MusicTheoryHelper.getMIDIVelocityForDynamics(noteStop.getDynamics());
				
				//we look for the next note stop with dynamics
				int index = -1;
				
				int indexDiminuendoStart = -1;
				int indexCrescendoStart = -1;
				int indexDiminuendoEnd = -1;
				int indexCrescendoEnd = -1;
				
				// Scans from the marked stop to the next marked one; hairpin starts and ends seen
				// on the way are recorded, and the last one of each kind wins.
				for(int j = i; j < noteStops.size(); j++)
				{
					NoteStop targetNoteStop = noteStops.get(j);
					if(j != i && targetNoteStop.getDynamics() != Dynamics.DYNAMICS_NONE)
					{
						index = j;
						break;
					}
					
					if(targetNoteStop.getGradualChange() == GradualChange.CRESCENDO_START)
					{
						indexCrescendoStart = j;
					}
					
					if(targetNoteStop.getGradualChange() == GradualChange.CRESCENDO_END)
					{
						indexCrescendoEnd = j;
					}
					
					if(targetNoteStop.getGradualChange() == GradualChange.DIMINUENDO_START)
					{
						indexDiminuendoStart = j;
					}
					
					if(targetNoteStop.getGradualChange() == GradualChange.DIMINUENDO_END)
					{
						indexDiminuendoEnd = j;
					}
					
				}
				
				if(index != -1)
				{
					NoteStop targetNoteStop = noteStops.get(index);
					
					int targetVelocity = MusicTheoryHelper.getMIDIVelocityForDynamics(targetNoteStop.getDynamics());
					
					// A quieter target with a diminuendo start ramps down, and a louder target
					// with a crescendo start ramps up. The ramp ends at the recorded hairpin end
					// if it lies after i, otherwise at the next marking. indexDiminuendoEnd serves
					// as the ramp end in both cases, and -1 means no ramp.
					if(targetVelocity < velocity && indexDiminuendoStart != -1)
					{
						//we can calculate a linear diminuendo
						if(indexDiminuendoEnd <= i)
						{
							indexDiminuendoEnd = index;
						}
						
					}else if(targetVelocity > velocity && indexCrescendoStart != -1)
					{
						//crescendo
						if(indexCrescendoEnd <= i)
						{
							indexCrescendoEnd = index;
						}
						indexDiminuendoEnd = indexCrescendoEnd;
						
					}else
					{
						indexDiminuendoEnd = -1;
					}
					
					if(indexDiminuendoEnd != -1)
					{
						//Gradual change indices
						int velocityDelta = targetVelocity - velocity;
						// An integer step per note stop is spread over the stops from i up to the
						// ramp end. Example: velocity 80 at i = 0, target 40 at index 4 and no
						// hairpin end give a step of -10 and velocities 80, 70, 60, 50. When the
						// ramp ends before the next marking, the stops between are not changed
						// here.
						int deltaPerTick = velocityDelta /  (indexDiminuendoEnd - i);
						
						for(int j = i; j < indexDiminuendoEnd; j++)
						{
							NoteStop noteStopToInfluence = noteStops.get(j);
							noteStopToInfluence.setVelocity((short)((j - i) * deltaPerTick + velocity));
						}
						
						
					}else
					{
						//we set the velocity uniformly
						for(int j = i; j < index; j++)
						{
							NoteStop noteStopToInfluence = noteStops.get(j);
							noteStopToInfluence.setVelocity((short)velocity);
						}
						
					}
					
				}else
				{
					//we set the velocity uniformly
					for(int j = i; j < noteStops.size(); j++)
					{
						// With no later marking, the velocity holds to the end of the voice.
						NoteStop noteStopToInfluence = noteStops.get(j);
						noteStopToInfluence.setVelocity((short)velocity);
					}
				}
				
			}
			
			
			// Each iteration writes velocities only from its own index onward, so no later pass
			// changes this stop's velocity and the articulation helper sees its final value.
			MusicTheoryHelper.applyArticulationForNoteStop(noteStop);
			
			
			// From a slur start up to, but not including, its end, each stop holds for its whole
			// playing length; without an end nothing changes.
			if(noteStop.getSlurType() == SlurType.SLUR_START)
			{
				//we search for slur end
				for(int j = i + 1; j < noteStops.size(); j++)
				{
					NoteStop targetNoteStop = noteStops.get(j);
					
					if(targetNoteStop.getSlurType() == SlurType.SLUR_END)
					{
						for(int k = i; k < j; k++)
						{
							//we need to make the noteStops held
							NoteStop targetNoteStopToInflunece = noteStops.get(k);
							
							targetNoteStopToInflunece.setHoldingNumOf1920ths(targetNoteStopToInflunece.getPlayingNumOf1920ths());
						}
						
						break;
					}
				}
			}
			
			
			//the previous note stop is held into a slurred note stop
			if(noteStop.isSlurred())
			{
				// A slurred stop makes its predecessor hold for its full playing length, so the
				// two connect.
				if(i > 0)
				{
					NoteStop prevNoteStop = noteStops.get(i - 1);
					
					prevNoteStop.setHoldingNumOf1920ths(prevNoteStop.getPlayingNumOf1920ths());
				}
			}
			
		}
	}
	
	
	/**
	 * Nothing is held open; output goes straight to the caller's list.
	 */
	@Override
	public void close() {
		
	}

	/**
	 * The order matters: header, then the meta track, then the note tracks, since all are appended
	 * to data in sequence.
	 */
	@Override
	public void write() {
		
		writeHeader();
		writeTrack0();
		
		for(NoteTrack track : flattenedSong.getTracks())
		{
			writeTrack(track);
		}
	}

	public boolean isPlayInfinitive() {
		return playInfinitive;
	}

	/**
	 * This flag is read while events are built, so it affects only writes made after it is set.
	 */
	public void setPlayInfinitive(boolean playInfinitive) {
		this.playInfinitive = playInfinitive;
	}

	public boolean isPlayback() {
		return playback;
	}

	/**
	 * This flag is read while events are built, so it affects only writes made after it is set.
	 */
	public void setPlayback(boolean playback) {
		this.playback = playback;
	}
}
