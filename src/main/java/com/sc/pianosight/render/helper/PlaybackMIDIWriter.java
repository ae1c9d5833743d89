/*
 * Builds a format-1 Standard MIDI File from a Song by appending bytes to a list the caller
 * supplies. The constructor takes the song's flattened form and gives each repeated measure its
 * own copy. write() then emits three things in order: the header chunk, a conductor track, and one
 * chunk per flattened track. The conductor track holds the song name and the time-signature and
 * tempo changes taken from the longest track. Each note track comes from getEventsForTrack, which
 * lays both voices on absolute tick timelines, merges them by timestamp and turns timestamps into
 * deltas. All timing derives from ticksPerBeat, and small helpers encode big-endian integers,
 * ASCII text and variable-length quantities.
 */
package com.sc.pianosight.render.helper;

import com.sc.pianosight.model.music.Clef;
import com.sc.pianosight.model.music.Instrument;
import com.sc.pianosight.model.music.Measure;
import com.sc.pianosight.model.music.MusicInstruments;
import com.sc.pianosight.model.music.MusicTheoryHelper;
import com.sc.pianosight.model.music.NoteStop;
import com.sc.pianosight.model.music.NoteTrack;
import com.sc.pianosight.model.music.SingleNote;
import com.sc.pianosight.model.music.Song;
import com.sc.pianosight.model.music.TimeSignature;
import com.sc.pianosight.model.music.Tone;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlaybackMIDIWriter {
	
	/**
	 * Division written into the header and the basis of every tick value; beat counts are
	 * multiplied by it, so two 4-beat measures span 3840 ticks.
	 */
	short ticksPerBeat = 480;
	
	/**
	 * When set, the last note stop of each voice gets its note-off 100000 ticks after its start
	 * instead of after its own duration, so the final sound is held long.
	 */
	boolean playInfinitive = false;
	Song song;
	/**
	 * Output sink; the writer only appends to it, so any bytes already present stay in front of
	 * the file.
	 */
	List<Byte> data;
	
	/**
	 * Flattened song whose measure lists the constructor edits; the conductor track's timing and
	 * every track chunk read from it.
	 */
	Song flattenedSong;
	
	public PlaybackMIDIWriter(Song song, List<Byte> data) {
		super();
		this.song = song;
		this.data = data;
		
		flattenedSong = song.getProcessedSong().getFlattenedSong();
		
		for (NoteTrack trk : flattenedSong.getTracks()) {
			List<Measure> measures = trk.getMeasures();
			
			List<Measure> newMeasures = new ArrayList<Measure>();
			
			// Repeated measure instances are replaced by copies so each one can be modified independently
			for (int i = 0; i < measures.size(); i++) {
				Measure m = measures.get(i);
				Measure newm = null;
				
				// Compares by reference: only a later occurrence of the very same Measure object
				// is copied, and the first one stays the original. For measures [A, B, A] the
				// third entry becomes new Measure(A).
				if (i > 0) {
					for (int j = i - 1; j >= 0; j--) {
						if (m == measures.get(j)) {
							newm = new Measure(m);
							break;
						}
					}
				}
				
				if (newm != null) {
					m = newm;
				}
				
				newMeasures.add(m);
			}
			
			// The track's own list is refilled in place rather than replaced, so the flattened
			// song's track sees the copies.
			measures.clear();
			measures.addAll(newMeasures);
		}
	}

	/**
	 * Encodes a non-negative value as a MIDI variable-length quantity: seven bits per byte, most
	 * significant group first, high bit set on every byte but the last. The first loop packs the
	 * groups into buffer with the flagged high group in the lowest byte. For 200 (groups 1 and
	 * 72), buffer becomes 0x4881, and the second loop emits 0x81 then 0x48, stopping at the byte
	 * without the flag.
	 */
	private List<Byte> getVariableLengthValue(int iVal) {
		List<Byte> bs = new ArrayList<Byte>();
		
		int buffer = iVal & 0x7F;

        while(true) {
        	
        	iVal >>= 7;
            if(iVal > 0)
            	buffer = (buffer << 8) | 0x80 | (iVal & 0x7F);
            else
                break;
        }
        
        bs.add((byte)buffer);

        while(true) {
            if((buffer & 0x80) == 0x80)
            	buffer >>= 8;
            else
                break;
            
            bs.add((byte)buffer);
        }
        
        return bs;
	}
	
	/**
	 * Narrows each char to its low byte, giving one byte per char; only characters up to U+00FF
	 * survive unchanged.
	 */
	private List<Byte> stringToAscii(String str) {
		List<Byte> bs = new ArrayList<Byte>();
		
		for (int i = 0; i < str.length(); i++) {
			bs.add((byte)str.charAt(i));
		}
		
		return bs;
	}
	
	/**
	 * Two bytes, high byte first, as the header's 16-bit fields need.
	 */
	private List<Byte> getByteInBigEndienForShort(short iVal) {
		List<Byte> bs = new ArrayList<Byte>();
		
		byte b3 = (byte)((iVal >> 8) & 0xFF);
		byte b4 = (byte)((iVal >> 0) & 0xFF);

		bs.add(b3);
		bs.add(b4);
		
        return bs;
	}
	
	/**
	 * Four bytes, most significant first; used for chunk lengths and the header length.
	 */
	private List<Byte> getByteInBigEndienForInt(int iVal) {
		List<Byte> bs = new ArrayList<Byte>();
		
		byte b1 = (byte)((iVal >> 24) & 0xFF);
		byte b2 = (byte)((iVal >> 16) & 0xFF);
		byte b3 = (byte)((iVal >> 8) & 0xFF);
		byte b4 = (byte)((iVal >> 0) & 0xFF);

		bs.add(b1);
		bs.add(b2);
		bs.add(b3);
		bs.add(b4);
		
        return bs;
	}
	
	private void writeArray(List<Byte> b) {
		for (byte b1: b)
			data.add(b1);
	}
	
	/**
	 * Header chunk: length 6, format 1 (tracks played together), track count and division. The
	 * count is one more than the song's track list because the conductor track from writeTrack0
	 * comes before the note tracks.
	 */
	private void writeHeader() {
		writeArray(stringToAscii("MThd"));
		writeArray(getByteInBigEndienForInt(6));
		writeArray(getByteInBigEndienForShort((short) 1));
		writeArray(getByteInBigEndienForShort((short)(song.getTracks().size() + 1)));
		writeArray(getByteInBigEndienForShort(ticksPerBeat));
	}
	
	private void writeTrack0() {
		writeArray(stringToAscii("MTrk"));
		
		// The body is collected first because the chunk length written after MTrk must be known
		// before the body bytes.
		List<Byte> bs0 = new ArrayList<Byte>();
		
		bs0.add((byte)0);
		bs0.add((byte)0xFF);
		bs0.add((byte)0x03);
		
		// Name length goes in a single byte, not as a variable-length value, and the name follows
		// as ASCII.
		bs0.add((byte)song.getName().length());
		bs0.addAll(stringToAscii(song.getName()));
		
		// The track with the most measures supplies the time signatures and tempos; on a tie the
		// earlier track is kept, since only a strictly longer one replaces it.
		NoteTrack longestTrack = null;
		
		for (NoteTrack trk : flattenedSong.getTracks()) {
			if (longestTrack == null) {
				longestTrack = trk;
			} else {
				if (longestTrack.getMeasures().size() < trk.getMeasures().size())
					longestTrack = trk;
			}
		}
		
		List<Event> timeEvents = new ArrayList<Event>();
		
		TimeSignature prevTs;
		
		// With no measures, the song-wide time signature opens the track instead.
		if (longestTrack.getMeasures().size() > 0)
			prevTs = longestTrack.getMeasures().get(0).getTimeSignature();
		else
			prevTs = song.getTimeSignature();
		
		TimeSignatureChangeEvent firstSigEvent = new TimeSignatureChangeEvent();
		firstSigEvent.delta = 0;
		firstSigEvent.timeSignature = prevTs;
		
		timeEvents.add(firstSigEvent);
		
		TempoChangeEvent firstTempoChangeEvent = new TempoChangeEvent();
		firstTempoChangeEvent.delta = 0;
		firstTempoChangeEvent.tempo = song.getTempo();
		
		timeEvents.add(firstTempoChangeEvent);
		
		// Beats elapsed before the current measure. Each event's delta first holds its absolute
		// tick time and is made relative after sorting; a change at the third of three 4-beat
		// measures sits at 8 × 480 = 3840.
		float totalBeats = 0;
		
		if (longestTrack.getMeasures().size() > 0) {
			Measure prevM = longestTrack.getMeasures().get(0);
			
			for (int i = 1; i < longestTrack.getMeasures().size(); i++) {
				totalBeats += prevM.getTimeSignature().getDurationInBeat();
				Measure curM = longestTrack.getMeasures().get(i);
				
				if (!curM.getTimeSignature().equals(prevM.getTimeSignature())) {
					TimeSignatureChangeEvent sigEvent = new TimeSignatureChangeEvent();
					sigEvent.delta = (int)(totalBeats * ticksPerBeat);
					sigEvent.timeSignature = curM.getTimeSignature();
					
					timeEvents.add(sigEvent);
				}
				
				if (curM.getTempo() != prevM.getTempo()) {
					TempoChangeEvent tempoChangeEvent = new TempoChangeEvent();
					tempoChangeEvent.delta = (int)(totalBeats * ticksPerBeat);
					tempoChangeEvent.tempo = curM.getTempo();
					timeEvents.add(tempoChangeEvent);
				}
				
				prevM = curM;
			}
		}
		
		// Collections.sort is stable, so at an equal time the time signature, added first, stays
		// ahead of the tempo change.
		Collections.sort(timeEvents, new Comparator<Event>() {
			@Override
			public int compare(Event lhs, Event rhs) {
				int delta = lhs.delta - rhs.delta;
				return delta;
			}
		});
		
		// Converts absolute ticks to deltas against the previous event; changes at 0, 3840 and
		// 3840 give deltas 0, 3840 and 0.
		for (int i = 0; i < timeEvents.size(); i++) {
			Event evt = timeEvents.get(i);
			int offset = evt.delta;
			
			if (i > 0) {
				Event prevEvt = timeEvents.get(i - 1);
				
				offset = (int)(offset - prevEvt.delta);
			}
			
			if (evt instanceof TimeSignatureChangeEvent) {
				TimeSignatureChangeEvent tsce = (TimeSignatureChangeEvent)evt;
				
				TimeSignature ts = tsce.timeSignature;
				
				bs0.addAll(getVariableLengthValue(offset));
				bs0.add((byte)0xFF);
				bs0.add((byte)0x58);
				bs0.add((byte)0x04);
				// Numerator, then the denominator as a power of two, then 24 MIDI clocks per
				// metronome click and 8 thirty-second notes per quarter note.
				bs0.add(ts.getNumerator());
				bs0.add(ts.getDenominatorLog());
				bs0.add((byte)0x18);
				bs0.add((byte)0x08);
			} else if (evt instanceof TempoChangeEvent) {
				TempoChangeEvent tpce = (TempoChangeEvent)evt;
				
				bs0.addAll(getVariableLengthValue(offset));
				bs0.add((byte)0xFF);
				bs0.add((byte)0x51);
				bs0.add((byte)0x03);
				
				// microseconds per quarter note
				int newVal = 60 * 1000 * 1000 / tpce.tempo;
				
				// Splits the value into three big-endian bytes; tempo 120 gives 500000 = 0x07A120,
				// written as 0x07, 0xA1, 0x20. Only the low 24 bits fit the field.
				int newVal1 = newVal % 0x100;
				newVal /= 0x100;
				int newVal2 = newVal % 0x100;
				newVal /= 0x100;
				int newVal3 = newVal % 0x100;
				
				bs0.add((byte)newVal3);
				bs0.add((byte)newVal2);
				bs0.add((byte)newVal1);
			}
		}
		
		// End-of-track meta event; it has to be inside bs0 before the length is taken.
		bs0.add((byte)0);
		bs0.add((byte)0xFF);
		bs0.add((byte)0x2F);
		bs0.add((byte)0);
		
		writeArray(getByteInBigEndienForInt(bs0.size()));
		writeArray(bs0);
	}
	
	/**
	 * Maps the first note stop of the first measure, and of each measure where the tone changes,
	 * to a key signature event. The event's delta holds that measure's start in absolute ticks.
	 * Lookups go through NoteStop's equals and hashCode.
	 */
	private Map<NoteStop, KeySignatureChangeEvent> getKeySignatureEventMappingForTrack(NoteTrack trk) {
		Map<NoteStop, KeySignatureChangeEvent> masterMap = new HashMap<NoteStop, KeySignatureChangeEvent>();
		
		if (trk.getMeasures().size() > 0) {
			float totalBeats = 0;
			
			for (int i = 0; i < trk.getMeasures().size(); i++) {
				Measure prevM;
				
				if (i == 0)
					prevM = null;
				else
					prevM = trk.getMeasures().get(i - 1);
				
				Measure curM = trk.getMeasures().get(i);
				
				if (prevM == null || curM.getTone() != prevM.getTone()) {
					KeySignatureChangeEvent evt = new KeySignatureChangeEvent();
					evt.delta = (int)(totalBeats * ticksPerBeat);
					evt.tone = curM.getTone();
					
					masterMap.put(curM.getNoteStops().get(0), evt);
				}
				
				totalBeats += curM.getTimeSignature().getDurationInBeat();
			}
		}
		
		return masterMap;
	}
	
	/**
	 * Counts earlier positions holding the very same NoteStop object. For [a, b, a, c, a] with k =
	 * 4 the result is 2, which callers treat as the number of earlier passes through that stop.
	 */
	private int countNumberOfRepeatedTimesBefore(List<NoteStop> stops, int k) {
		NoteStop ns = stops.get(k);
		
		int c = 0;
		
		for (int i = k - 1; i >= 0; i--) {
			if (stops.get(i) == ns)
				c++;
		}
		return c;
	}
	
	private void writeTrack(NoteTrack trk) {
		writeArray(stringToAscii("MTrk"));
		
		List<Byte> trackBs = new ArrayList<Byte>();
		
		final int PERCUSSION_MIDI_TRACK = 9;
		// Drum tracks always use channel 9.
		int midiTrackNum = PERCUSSION_MIDI_TRACK;
		
		if (trk.getInstrument() != Instrument.DRUM) {
			// Other tracks take their list index as channel, skipping 9: index 9 becomes 10. An
			// index of 15 or more would exceed the 16 channels, so that track is written as an
			// empty chunk holding only the end-of-track event.
			midiTrackNum = flattenedSong.getTracks().indexOf(trk);
			
			if (midiTrackNum >= PERCUSSION_MIDI_TRACK)
				midiTrackNum++;
			if (midiTrackNum > 0x0F) {
				writeTrackEnd(trackBs);
				return;
			}
		}
		
		// Channel prefix meta event, tying the following meta events to this channel.
		trackBs.add((byte)0); //delta
		trackBs.add((byte)0xFF); //meta event type
		trackBs.add((byte)0x20); //meta event content type
		trackBs.add((byte)0x01); //midi channel length = 1 byte
		
		trackBs.add((byte)midiTrackNum); //midi track number
		
		// Track name meta event; with track names hidden it is written with length 0.
		trackBs.add((byte)0); // delta
		trackBs.add((byte)0xFF); // meta event type
		trackBs.add((byte)0x03); // meta event content type
		
		String instrumentName = "";
		if (song.isShowTrackNames())
			instrumentName = MusicInstruments.getInstrumentName(trk.getInstrument());
		
		trackBs.add((byte)instrumentName.length()); // data len
		
		trackBs.addAll(stringToAscii(instrumentName));
		
		// Instrument name meta event carrying the same text.
		trackBs.add((byte)0); // delta
		trackBs.add((byte)0xFF);
		trackBs.add((byte)0x04);
		
		trackBs.add((byte)instrumentName.length()); // data len
		
		trackBs.addAll(stringToAscii(instrumentName));
		
		// Program change on this channel; the byte written is one less than the instrument's
		// program index.
		trackBs.add((byte)0); // delta
		
		trackBs.add((byte)(0xC0 | midiTrackNum));
		trackBs.add((byte)(MusicInstruments.getMidiProgramIndex(trk.getInstrument()) - 1));
		
		// Each delta is written as a variable-length quantity before its message. A channel
		// message takes three bytes; a lyric takes FF 05, a variable-length length and the text.
		List<Event> allEvents = getEventsForTrack(trk, midiTrackNum);
		
		for (Event e: allEvents) {
			trackBs.addAll(getVariableLengthValue(e.delta));
			
			if (e.msg instanceof MidiMessage) {
				MidiMessage msg = (MidiMessage)e.msg;
				
				trackBs.add(msg.eventTypeAndChanel);
				trackBs.add(msg.param1);
				trackBs.add(msg.param2);
			}
			
			else if (e.msg instanceof LyricMessage) {
				
				LyricMessage msg = (LyricMessage)e.msg;
				
				trackBs.add((byte)0xFF);
				trackBs.add((byte)0x05);
				
				trackBs.addAll(getVariableLengthValue(msg.len));
				
				trackBs.addAll(msg.data);
			} else if (e instanceof KeySignatureChangeEvent) {
				KeySignatureChangeEvent ksce = (KeySignatureChangeEvent)e;
				Tone t = ksce.tone;
				
				// Key signature meta event: sharps or flats count from the helper, then 0, which
				// marks a major key in MIDI.
				trackBs.add((byte)0xFF);
				trackBs.add((byte)0x59);
				trackBs.add((byte)0x02);
				
				trackBs.add((byte)MusicTheoryHelper.getKeySignatureNumber(t));
				trackBs.add((byte)0);
			}
			
		}
		
		writeTrackEnd(trackBs);
	}
	
	/**
	 * Ends a track body with the end-of-track event and writes it as its chunk. The chunk length is
	 * taken from the finished body, so it must follow the end-of-track event.
	 */
	private void writeTrackEnd(List<Byte> trackBs) {
		trackBs.add((byte)0); // delta
		trackBs.add((byte)0xFF);
		trackBs.add((byte)0x2F);
		trackBs.add((byte)0x00);
		writeArray(getByteInBigEndienForInt(trackBs.size()));
		writeArray(trackBs);
	}
	
	/**
	 * Builds events with relative deltas directly, for one voice. Rests and key changes accumulate
	 * into offset, which the next event takes as its delta before it resets to 0. It also mutates
	 * the note stops by removing tied notes and lengthening predecessors.
	 */
	private List<Event> getEventsForPitchedInstruments(NoteTrack trk, int midiTrackNum) {
		List<Event> events = new ArrayList<Event>();
		
		int offset = 0;

		List<NoteStop> allNoteStops = trk.getAllNoteStopsFromMeasureIndex(0);
		
		Map<NoteStop, KeySignatureChangeEvent> mapping = getKeySignatureEventMappingForTrack(trk);
		
		List<NoteStop> noteStopsToRemove = new ArrayList<NoteStop>();
		
		// Walks from the end down to index 1, since stop 0 has no predecessor to tie to. Notes
		// tied to the previous stop are removed; a stop left empty is dropped and its length is
		// added to the previous stop's overridden length.
		for (int i = allNoteStops.size() - 1; i > 0; i--) {
			NoteStop ns = allNoteStops.get(i);
			
			if (ns.isSlurred()) {
				List<SingleNote> tiedNotes = new ArrayList<SingleNote>();
				
				NoteStop lastNs = null;
				if (i > 0)
					lastNs = allNoteStops.get(i - 1);
				
				for (SingleNote sn : ns.getNotes()) {
					if (sn.isNoteTied(lastNs))
						tiedNotes.add(sn);
				}
				
				ns.getNotes().removeAll(tiedNotes);
				
				if (ns.getNotes().isEmpty()) {
					noteStopsToRemove.add(ns);
					
					if (lastNs != null) {
						lastNs.setOverridenNumOf1920ths((short) (lastNs.getNumOf1920ths() + ns.getNumOf1920ths()));
					}
				}
			}
		}
		
		allNoteStops.removeAll(noteStopsToRemove);
		
		// Ticks per unit of getNumOf1920ths; integer division drops any remainder.
		final int ticksPerSixteenthNote = ticksPerBeat / MusicTheoryHelper.NUM_OF_1920THS_PER_QUARTER_NOTE;
		
		for (int i = 0; i < allNoteStops.size(); i++) {
			NoteStop ns = allNoteStops.get(i);
			
			Clef clef = getClefForNoteStop(ns, trk);
			
			KeySignatureChangeEvent ksce = mapping.get(ns);
			
			if (ksce != null) {
				ksce.delta = offset;
				events.add(ksce);
				offset = 0;
			}
			
			if (ns.isRestStop()) {
				offset += ns.getNumOf1920ths() * ticksPerSixteenthNote;
			} else {
				int currentOffset = ns.getNumOf1920ths() * ticksPerSixteenthNote;
				
				List<Event> tmpEvents = new ArrayList<Event>();
				List<Event> tmpEvents2 = new ArrayList<Event>();
				
				// Note-ons go to tmpEvents and note-offs to tmpEvents2, so a chord starts and
				// stops together. Only the first note-on carries the pending offset and only the
				// first note-off carries the stop's duration; the rest get delta 0.
				for (int normalIndex = 0; normalIndex < ns.getNotes().size(); normalIndex++) {
					SingleNote sn = ns.getNotes().get(normalIndex);
					
					if (normalIndex == 0) {
						if (ns.getLyrics() != null && ns.getLyrics().size() > 0) {
							String lyric;
							
							if (ns.getLyrics().size() == 1) {
								lyric = ns.getLyrics().get(0);
							} else {
								// With several lyric lines, the number of earlier passes through
								// this same stop picks the line, wrapping around; a third pass
								// over two lines picks index 0.
								int k = countNumberOfRepeatedTimesBefore(allNoteStops, i) % ns.getLyrics().size();
								
								lyric = ns.getLyrics().get(k);
							}
							
							lyric = lyric + " ";
							
							LyricMessage lrcMsg = new LyricMessage();
							
							lrcMsg.len = lyric.length();
							
							lrcMsg.data = stringToAscii(lyric);
							
							Event e = new Event();
							e.msg = lrcMsg;
							e.delta = offset;
							offset = 0;
							
							tmpEvents.add(e);
						}
					}
					
					if (normalIndex != 0)
						offset = 0;
					
					int midiIndex = sn.getMidiIndex(clef);		
					
					midiIndex += trk.getTransposingSemitone();
					
					MidiMessage noteOnMsg = new MidiMessage();
					noteOnMsg.eventTypeAndChanel = (byte)(0x90 | midiTrackNum);
					noteOnMsg.param1 = (byte)midiIndex;
					noteOnMsg.param2 = 0x40;
					
					Event eon = new Event();
					eon.delta = offset;
					eon.msg = noteOnMsg;
					offset = 0;
					tmpEvents.add(eon);
					
					MidiMessage noteOffMsg = new MidiMessage();
					noteOffMsg.eventTypeAndChanel = (byte)(0x80 | midiTrackNum);
					noteOffMsg.param1 = (byte)midiIndex;
					noteOffMsg.param2 = 0x40;
					
					Event eoff = new Event();
					eoff.msg = noteOffMsg;
					
					if (normalIndex == 0) {
						eoff.delta = currentOffset;
					} else {
						eoff.delta = 0;
					}
					
					tmpEvents2.add(eoff);
				}
				
				events.addAll(tmpEvents);
				events.addAll(tmpEvents2);
				offset = 0;
			}
		}
		
		// Closing note-off for the first note of the last stop, with the remaining offset as its
		// delta.
		if (allNoteStops.size() > 0) {
			if (!allNoteStops.get(allNoteStops.size() - 1).isRestStop()) {
				SingleNote lastSn = allNoteStops.get(allNoteStops.size() - 1).getNotes().get(0);
				
				MidiMessage endMsg1 = new MidiMessage();
				endMsg1.eventTypeAndChanel = (byte)(0x80 | midiTrackNum);
				endMsg1.param1 = (byte)lastSn.getMidiIndex(getClefForNoteStop(allNoteStops.get(allNoteStops.size() - 1), trk));
				endMsg1.param2 = 0x40;
				
				Event eEndMsg = new Event();
				eEndMsg.delta = offset;
				eEndMsg.msg = endMsg1;
				events.add(eEndMsg);
			}
		}
		
		return events;
	}
	
	/**
	 * Searches both voice lists of each measure in order and returns the clef of the first measure
	 * containing the stop; a stop found nowhere falls back to the track clef.
	 */
	private Clef getClefForNoteStop(NoteStop ns, NoteTrack trk) {
		for (Measure m: trk.getMeasures()) {
			if (m.getNoteStops().contains(ns))
				return m.getClef();
			
			if (m.getNoteStops2().contains(ns))
				return m.getClef();
		}
		
		return trk.getClef();
	}
	
	/**
	 * Places voice 1 and voice 2 on separate absolute timelines that both start at tick 0, merges
	 * them by timestamp and fills in deltas. Slurred stops are first removed and their length
	 * moved to the preceding stop.
	 */
	private List<Event> getEventsForTrack(NoteTrack trk, int midiTrackNum) {
		List<Event> events = new ArrayList<Event>();
		
		List<NoteStop> allNoteStops1 = trk.getAllNoteStopsFromMeasureIndex(0, 1);
		List<NoteStop> allNoteStops2 = trk.getAllNoteStopsFromMeasureIndex(0, 2);
		
		List<NoteStop> noteStopsToRemove = new ArrayList<NoteStop>();
		
		for (int i = allNoteStops1.size() - 1; i > 0; i--) {
			NoteStop ns = allNoteStops1.get(i);
			
			if (ns.isSlurred()) {
				List<SingleNote> tiedNotes = new ArrayList<SingleNote>();
				
				NoteStop lastNs = null;
				if (i > 0)
					lastNs = allNoteStops1.get(i - 1);
				
				for (SingleNote sn : ns.getNotes()) {
					if (sn.isNoteTied(lastNs))
						tiedNotes.add(sn);
				}
				
				// Voice 1 drops a stop only when every note in it is tied to the previous stop; a
				// stop with some untied notes keeps all its notes.
				if (ns.getNotes().size() == tiedNotes.size()) {
					noteStopsToRemove.add(ns);
					
					// Length is added only at the first occurrence of a repeated stop, because
					// later occurrences are the same object and would add it again.
					if (lastNs != null && countNumberOfRepeatedTimesBefore(allNoteStops1, i) == 0) {
						lastNs.setOverridenNumOf1920ths((short) (lastNs.getNumOf1920ths() + ns.getNumOf1920ths()));
					}
				}
			}
		}
		
		// Voice 2 drops any slurred stop without checking individual ties.
		for (int i = allNoteStops2.size() - 1; i > 0; i--) {
			NoteStop ns = allNoteStops2.get(i);
			
			if (ns.isSlurred()) {
				noteStopsToRemove.add(ns);
				
				NoteStop lastNs = null;
				if (i > 0)
					lastNs = allNoteStops2.get(i - 1);
				
				if (lastNs != null && countNumberOfRepeatedTimesBefore(allNoteStops2, i) == 0) {
					lastNs.setOverridenNumOf1920ths((short) (lastNs.getNumOf1920ths() + ns.getNumOf1920ths()));
				}
			}
		}
		
		// Both lists share one removal set, and removeAll drops every equal element, so each
		// occurrence of a removed stop goes from both voices.
		allNoteStops1.removeAll(noteStopsToRemove);
		allNoteStops2.removeAll(noteStopsToRemove);
		
		final int ticksPerSixteenthNote = ticksPerBeat / MusicTheoryHelper.NUM_OF_1920THS_PER_QUARTER_NOTE;
		
		// Absolute tick position of the current stop; rests advance it without producing events.
		int smallestTimelineOffset = 0;
		
		for (int i = 0; i < allNoteStops1.size(); i++) {
			NoteStop ns = allNoteStops1.get(i);
			
			Clef clef = getClefForNoteStop(ns, trk);
			
			int offset = ns.getNumOf1920ths() * ticksPerSixteenthNote;
			
			if (!ns.isRestStop()) {
			
				for (int normalIndex = 0; normalIndex < ns.getNotes().size(); normalIndex++) {
					SingleNote sn = ns.getNotes().get(normalIndex);
					
					if (normalIndex == 0) {
						if (ns.getLyrics() != null && ns.getLyrics().size() > 0) {
							String lyric;
							
							if (ns.getLyrics().size() == 1) {
								lyric = ns.getLyrics().get(0);
							} else {
								int k = countNumberOfRepeatedTimesBefore(allNoteStops1, i) % ns.getLyrics().size();
								
								lyric = ns.getLyrics().get(k);
							}
							
							lyric = lyric + " ";
							
							LyricMessage lrcMsg = new LyricMessage();
							
							lrcMsg.len = lyric.length();
							
							lrcMsg.data = stringToAscii(lyric);
							
							Event e = new Event();
							e.msg = lrcMsg;
							// Lyrics come only from voice 1 and share the timestamp of the stop's
							// note-ons.
							e.timestamp = smallestTimelineOffset;
							
							events.add(e);
						}
					}
					
					int midiIndex = sn.getMidiIndex(clef);		
					
					midiIndex += trk.getTransposingSemitone();
					
					MidiMessage noteOnMsg = new MidiMessage();
					noteOnMsg.eventTypeAndChanel = (byte)(0x90 | midiTrackNum);
					noteOnMsg.param1 = (byte)midiIndex;
					noteOnMsg.param2 = 0x40;
					
					Event eon = new Event();
					eon.timestamp = smallestTimelineOffset;
					eon.msg = noteOnMsg;
					
					events.add(eon);
					
					MidiMessage noteOffMsg = new MidiMessage();
					noteOffMsg.eventTypeAndChanel = (byte)(0x80 | midiTrackNum);
					noteOffMsg.param1 = (byte)midiIndex;
					noteOffMsg.param2 = 0x40;
					
					Event eoff = new Event();
					eoff.msg = noteOffMsg;
					// A stop at tick 960 lasting 480 ticks gives its note-on at 960 and note-off
					// at 1440; in play-infinitive mode the last stop's note-off sits at 960 +
					// 100000.
					if (playInfinitive && (i == allNoteStops1.size() - 1))
						eoff.timestamp = smallestTimelineOffset + 100000;
					else
						eoff.timestamp = smallestTimelineOffset + offset;
					
		
					events.add(eoff);
				}
			}
			
			smallestTimelineOffset += offset;
		}
		
		// Voice 2 restarts from tick 0 so both voices share one timeline.
		smallestTimelineOffset = 0;
		
		for (int i = 0; i < allNoteStops2.size(); i++) {
			NoteStop ns = allNoteStops2.get(i);
			
			Clef clef = getClefForNoteStop(ns, trk);
			
			int offset = ns.getNumOf1920ths() * ticksPerSixteenthNote;
						
			if (!ns.isRestStop()) {
			
				for (int normalIndex = 0; normalIndex < ns.getNotes().size(); normalIndex++) {
					SingleNote sn = ns.getNotes().get(normalIndex);
					
					int midiIndex = sn.getMidiIndex(clef);		
					
					midiIndex += trk.getTransposingSemitone();
					
					MidiMessage noteOnMsg = new MidiMessage();
					noteOnMsg.eventTypeAndChanel = (byte)(0x90 | midiTrackNum);
					noteOnMsg.param1 = (byte)midiIndex;
					noteOnMsg.param2 = 0x40;
					
					Event eon = new Event();
					eon.timestamp = smallestTimelineOffset;
					eon.msg = noteOnMsg;
					
					events.add(eon);
					
					MidiMessage noteOffMsg = new MidiMessage();
					noteOffMsg.eventTypeAndChanel = (byte)(0x80 | midiTrackNum);
					noteOffMsg.param1 = (byte)midiIndex;
					noteOffMsg.param2 = 0x40;
					
					Event eoff = new Event();
					eoff.msg = noteOffMsg;
					if (playInfinitive && (i == allNoteStops2.size() - 1))
						eoff.timestamp = smallestTimelineOffset + 100000;
					else
						eoff.timestamp = smallestTimelineOffset + offset;
					
		
					events.add(eoff);
				}
			}
			
			smallestTimelineOffset += offset;
		}
		
		// The sort is stable, so equal timestamps keep insertion order. A stop's note-off
		// therefore stays ahead of the next stop's note-on at the same tick, and voice 1 events
		// precede voice 2 events.
		Collections.sort(events, new Comparator<Event>() {
			@Override
			public int compare(Event lhs, Event rhs) {
				int delta = lhs.timestamp - rhs.timestamp;
				return delta;
			}
		});
		
		// Turns timestamps into deltas; timestamps 0, 0, 480, 960 become 0, 0, 480, 480.
		for (int i = 0; i < events.size(); i++) {
			Event e = events.get(i);
			
			if (i == 0) {
				e.delta = e.timestamp;
			} else {
				Event lastE = events.get(i - 1);
				
				e.delta = e.timestamp - lastE.timestamp;
			}
		}
		
		return events;
	}
	
	/**
	 * Only appends to the byte list: the header, then the conductor track, then one chunk per
	 * flattened track, in that order.
	 */
	public void write() {
		writeHeader();
		
		writeTrack0();
		
		for (NoteTrack trk: flattenedSong.getTracks())
			writeTrack(trk);
	}

	public boolean isPlayInfinitive() {
		return playInfinitive;
	}

	/**
	 * Takes effect only if set before write(), since it is read while note-off times are computed.
	 */
	public void setPlayInfinitive(boolean playInfinitive) {
		this.playInfinitive = playInfinitive;
	}

}
