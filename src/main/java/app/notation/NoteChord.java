/*
 * Models one chord or rest of a score: its notes, timing, markings, chord symbol, lyrics and grace
 * chords. Lengths are in ticks, where a whole note is 1920 and a quarter 480. getLength derives
 * ticks from the written value, dots and tuplet, and getFermataLength and getBaseStemLength build
 * on it; each of the three first returns its cached value when that is positive. splitIntoBars and
 * splitDuration break a long span into copies made with the copy constructor, each with a standard
 * written value. toXml writes the chord and everything attached to it as a compact tag, recursing
 * into grace chords.
 */
package app.notation;

import app.midi.ScoreHelper;
import app.musicxml.ScoreImporter;
import app.util.AssetHelper;
import com.sc.pianosight.model.music.Accidental;
import com.sc.pianosight.model.music.Articulation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class NoteChord implements Serializable {
	/**
	 * Parallel with tickValues: entry i of each gives a written value and its undotted tick
	 * length, longest first, which the greedy loop in splitDuration relies on.
	 */
	public static final NoteType[] durations = new NoteType[]{NoteType.WHOLE, NoteType.HALF, NoteType.QUARTER, NoteType.EIGHTH, NoteType.SIXTEENTH, NoteType.T32TH, NoteType.S64TH};
	public static final int[] tickValues = new int[]{1920, 960, 480, 240, 120, 60, 30};
	/**
	 * Transient, so it is not serialized and reads back as 0, which makes getFermataLength
	 * recompute.
	 */
	public transient short cachedFermataLength = 0;
	/**
	 * A positive cachedStemLength or cachedLength overrides the computed value, and zero means
	 * compute; cachedLength is also written as d1 by toXml when firstNoteShift is set.
	 */
	public short cachedStemLength = 0, cachedLength;
	/**
	 * Holds grace chords as NoteChord objects; the copy constructor deep-copies them and toXml
	 * nests them.
	 */
	public final ArrayList graceNotes = new ArrayList();
	public Harmony chordSymbol;
	/**
	 * A first note of pitch 50 marks the chord as a rest (see isRest); addNote keeps pitches
	 * unique.
	 */
	public ArrayList<Note> notes = new ArrayList();
	public ArrayList lyrics = new ArrayList();
	public NoteType duration = NoteType.QUARTER;
	public Clef clef;
	public SlurType slurType = SlurType.SLUR_NONE;
	public boolean clefVisible = false;
	public boolean slashed;
	/**
	 * tupletType, dotCount, gradualChangeEnd, graceType and pedalType are one-based, with 1
	 * meaning none. dotCount 2 is one dot (×3/2 in getLength) and any higher count ×7/4;
	 * tupletType 2 to 6 are written as triplet, duplet, quadruplet, quintuplet and sextuplet.
	 */
	public int tupletType = 1;
	public int dotCount = 1;
	public boolean sloped;
	public Dynamics dynamics = Dynamics.DYNAMICS_NONE;
	public GradualChange gradualChange = GradualChange.GRADUAL_CHANGE_NONE;
	public int gradualChangeEnd = 1;
	public OctaveSign octaveShift = OctaveSign.OCTAVE_SIGN_NONE;
	public OrnamentType ornament = OrnamentType.ORNAMENT_NONE;
	/**
	 * Voice 1 or 2 decides which measure list isFullMeasureRest checks; toXml writes the voice
	 * only when it is not 1.
	 */
	public byte voice = 1;
	public Measure measure;
	/**
	 * Length in quarter notes; when positive, getLength uses customLength × 480, rounded, instead
	 * of the written value.
	 */
	public float customLength;
	public boolean cueNote = false;
	public final ArrayList<Articulation> articulations = new ArrayList();
	public int graceType = 1;
	public boolean grace = false;
	public String comment = "";
	public short spacing;
	public int pedalType = 1;
	/**
	 * -1 means unset; any other value makes toXml write both n1fs and d1.
	 */
	public int firstNoteShift = -1;

	public NoteChord() {}

	/**
	 * Deep-copies the notes, the grace chords and the chord symbol's root, bass, kind and add9, so
	 * edits to the copy leave the source's notes alone. Articulation values are added by
	 * reference. measure and customLength are not copied, so a copy's length comes from
	 * cachedLength or its written value.
	 */
	public NoteChord(NoteChord source) {
		this.clefVisible = source.clefVisible;
		this.clef = source.clef;
		this.duration = source.duration;
		this.cueNote = source.cueNote;
		this.slashed = source.slashed;
		this.dotCount = source.dotCount;
		this.tupletType = source.tupletType;
		this.sloped = source.sloped;
		this.slurType = source.slurType;
		this.dynamics = source.dynamics;
		this.gradualChange = source.gradualChange;
		this.gradualChangeEnd = source.gradualChangeEnd;
		this.octaveShift = source.octaveShift;
		this.ornament = source.ornament;
		if (source.chordSymbol != null) {
			Harmony chord = new Harmony(0);
			chord.rootStep = source.chordSymbol.rootStep;
			chord.rootAlter = source.chordSymbol.rootAlter;
			chord.bassStep = source.chordSymbol.bassStep;
			chord.bassAlter = source.chordSymbol.bassAlter;
			chord.kind = source.chordSymbol.kind;
			chord.add9 = source.chordSymbol.add9;
			this.chordSymbol = chord;
		}
		this.voice = source.voice;
		this.notes = new ArrayList();
		for (Object obj : source.notes) {
			Note note = new Note((Note) obj);
			this.notes.add(note);
		}
		this.lyrics = new ArrayList();
		// A rest's lyrics are dropped from the copy.
		if (!source.isRest()) {
			this.lyrics.addAll(source.lyrics);
		}
		this.articulations.addAll(source.articulations);
		this.graceType = source.graceType;
		this.grace = source.grace;
		if (source.graceNotes != null && source.graceNotes.size() > 0) {
			for (Object obj : source.graceNotes) {
				this.graceNotes.add(new NoteChord((NoteChord) obj));
			}
		}
		this.comment = source.comment;
		this.pedalType = source.pedalType;
		this.spacing = source.spacing;
		// Cached lengths are copied too, so a caller that changes duration, as splitDuration does,
		// must reset cachedLength to 0 or the old length sticks.
		this.cachedFermataLength = source.cachedFermataLength;
		this.cachedStemLength = source.cachedStemLength;
		this.cachedLength = source.cachedLength;
		this.firstNoteShift = source.firstNoteShift;
	}

	// Splits the chord into whole bars, then a part up to the next beat, then the remainder.
	public static ArrayList splitIntoBars(NoteChord chord, RhythmValue rhythm, int totalTicks) {
		// ticksPerBar is the beat grid used for the fill step: 720 when the denominator is 8,
		// otherwise 480.
		int ticksPerBar = rhythm.denominator == 8 ? 720 : 480;
		short barTicks = rhythm.getTicks();
		ArrayList result = new ArrayList();
		int remaining = chord.getLength();
		// Each full bar of barTicks becomes a whole-note part holding copies of the notes plus the
		// voice and octave sign; parts after the first are marked sloped. The strict > leaves a
		// chord exactly one bar long to splitDuration below.
		while (remaining > barTicks) {
			NoteChord part = new NoteChord();
			part.duration = NoteType.WHOLE;
			part.sloped = result.size() != 0 ? true : chord.sloped;
			part.voice = chord.voice;
			part.octaveShift = chord.octaveShift;
			for (Object obj : chord.notes) {
				Note note = new Note((Note) obj);
				part.notes.add(note);
			}
			result.add(part);
			remaining -= barTicks;
		}
		// fill is the distance from totalTicks up to the next multiple of ticksPerBar. Example
		// with ticksPerBar 480: totalTicks 1200 leaves a remainder of 240, so fill is 240.
		int remainder = totalTicks % ticksPerBar;
		if (remainder != 0) {
			int fill = ticksPerBar - remainder;
			// With a remainder of 240, the fill part is taken only when remaining exceeds fill and
			// is not exactly 480; otherwise it is taken whenever remaining exceeds fill. Example:
			// remaining 600 gives an eighth of 240 and leaves 360 for a dotted eighth, while
			// remaining 480 stays one quarter.
			boolean fillOk = remainder == 240
					? (remaining <= fill || remaining == 480 ? false : true)
					: remaining > fill;
			if (fillOk) {
				result.addAll(splitDuration(fill, chord));
				remaining -= fill;
			}
		}
		// The rest of the length goes through splitDuration; its first part keeps the source's
		// sloped flag only when no part came before it.
		ArrayList parts = splitDuration(remaining, chord);
		if (parts.size() > 0) {
			for (int i = 0; i < parts.size(); i++) {
				NoteChord nc = (NoteChord) parts.get(i);
				if (i == 0) {
					nc.sloped = result.size() == 0 ? chord.sloped : true;
				} else {
					nc.sloped = true;
				}
			}
			result.addAll(parts);
		}
		return result;
	}

	public final void addNote(Note note) {
		if (!hasPitch(note.pitch)) {
			notes.add(note);
		}
	}

	public final boolean hasPitch(int midiPitch) {
		Note note = findNote(midiPitch);
		return note != null;
	}

	/**
	 * Needs at least one note, since highestNote returns null for an empty list.
	 */
	public final int getStaffLine() {
		Note note = highestNote();
		return note.midiPitch(clef);
	}

	/**
	 * Starts at 0, so an empty chord, or one whose pitches are all negative, yields 0.
	 */
	public final int maxPitch() {
		int max = 0;
		Iterator it = notes.iterator();
		while (it.hasNext()) {
			Note note = (Note) it.next();
			max = Math.max(max, note.pitch);
		}
		return max;
	}

	public final Note highestNote() {
		byte max = Byte.MIN_VALUE;
		Note highest = null;
		Iterator it = notes.iterator();
		while (it.hasNext()) {
			Note note = (Note) it.next();
			// Using >= makes the last of several equal pitches win. The result is null when the
			// list is empty.
			if (note.pitch >= max) {
				highest = note;
				max = note.pitch;
			}
		}
		return highest;
	}

	/**
	 * Example: a quarter with a base of 480 gives 384; whole notes keep 95% of the base and halves
	 * 90%.
	 */
	public final int getStemLength() {
		short base = getBaseStemLength();
		double factor = duration == NoteType.WHOLE ? 0.95d
				: duration == NoteType.HALF ? 0.9d
				: 0.8d;
		return (int) (base * factor);
	}

	/**
	 * Shrinks the fermata-adjusted length once for each articulation in turn; by toXml's ordinal
	 * mapping, 2 is staccatissimo and 1 and 4 are staccato and marcato. Example: a staccato
	 * quarter of 480 gives min(90, 240) = 90. The switch uses ordinals, so reordering Articulation
	 * changes the result.
	 */
	public final short getBaseStemLength() {
		if (cachedStemLength > 0) return cachedStemLength;
		short length = getFermataLength();
		for (Object obj : articulations) {
			switch (((Articulation) obj).ordinal()) {
			case 2:
				length = (short) Math.min(60, (short) (length / 4));
				break;
			case 1:
			case 4:
				length = (short) Math.min(90, (short) (length / 2));
				break;
			}
		}
		return length;
	}

	/**
	 * Starts at 10000, which is also what an empty chord returns.
	 */
	public final int minPitch() {
		int min = 10000;
		Iterator it = notes.iterator();
		while (it.hasNext()) {
			Note note = (Note) it.next();
			min = Math.min(min, note.pitch);
		}
		return min;
	}

	/**
	 * The strict < keeps the first of several equal pitches; returns null when there are no notes.
	 */
	public final Note lowestNote() {
		int min = 10000;
		Note lowest = null;
		Iterator it = notes.iterator();
		while (it.hasNext()) {
			Note note = (Note) it.next();
			if (note.pitch < min) {
				lowest = note;
				min = note.pitch;
			}
		}
		return lowest;
	}

	public final Note findNote(int midiPitch) {
		Iterator it = notes.iterator();
		while (it.hasNext()) {
			Note note = (Note) it.next();
			if (note.pitch == midiPitch) {
				return note;
			}
		}
		return null;
	}

	// Uses a single (dotted) value when the ticks match one, else takes the largest fitting value and recurses.
	public static ArrayList splitDuration(int totalTicks, NoteChord chord) {
		ArrayList result = new ArrayList();
		NoteChord match = null;
		// Each target accepts values within 4 ticks, or within 2 for the three smallest, so a span
		// of 478 still becomes one quarter. dotCount 2 means one dot here, so 720 is a dotted
		// quarter.
		if (Math.abs(totalTicks - 2880) < 5) {
			match = new NoteChord(chord);
			match.duration = NoteType.WHOLE;
			match.dotCount = 2;
		} else if (Math.abs(totalTicks - 1920) < 5) {
			match = new NoteChord(chord);
			match.duration = NoteType.WHOLE;
			match.dotCount = 1;
		} else if (Math.abs(totalTicks - 1440) < 5) {
			match = new NoteChord(chord);
			match.duration = NoteType.HALF;
			match.dotCount = 2;
		} else if (Math.abs(totalTicks - 960) < 5) {
			match = new NoteChord(chord);
			match.duration = NoteType.HALF;
			match.dotCount = 1;
		} else if (Math.abs(totalTicks - 720) < 5) {
			match = new NoteChord(chord);
			match.duration = NoteType.QUARTER;
			match.dotCount = 2;
		} else if (Math.abs(totalTicks - 480) < 5) {
			match = new NoteChord(chord);
			match.duration = NoteType.QUARTER;
			match.dotCount = 1;
		} else if (Math.abs(totalTicks - 360) < 5) {
			match = new NoteChord(chord);
			match.duration = NoteType.EIGHTH;
			match.dotCount = 2;
		} else if (Math.abs(totalTicks - 240) < 5) {
			match = new NoteChord(chord);
			match.duration = NoteType.EIGHTH;
			match.dotCount = 1;
		} else if (Math.abs(totalTicks - 180) < 5) {
			match = new NoteChord(chord);
			match.duration = NoteType.SIXTEENTH;
			match.dotCount = 2;
		} else if (Math.abs(totalTicks - 120) < 5) {
			match = new NoteChord(chord);
			match.duration = NoteType.SIXTEENTH;
			match.dotCount = 1;
		} else if (Math.abs(totalTicks - 90) < 5) {
			match = new NoteChord(chord);
			match.duration = NoteType.T32TH;
			match.dotCount = 2;
		} else if (Math.abs(totalTicks - 60) < 3) {
			match = new NoteChord(chord);
			match.duration = NoteType.T32TH;
			match.dotCount = 1;
		} else if (Math.abs(totalTicks - 45) < 3) {
			match = new NoteChord(chord);
			match.duration = NoteType.S64TH;
			match.dotCount = 2;
		} else if (Math.abs(totalTicks - 30) < 3) {
			match = new NoteChord(chord);
			match.duration = NoteType.S64TH;
			match.dotCount = 1;
		}
		if (match != null) {
			// A part is as long as its written value, not the source's fixed length.
			match.cachedLength = 0;
			result.add(match);
			return result;
		}
		// Greedy fallback: takes the longest value strictly shorter than totalTicks and recurses
		// on what is left. Example: 600 misses every target, so it takes a quarter (480) and
		// recurses on 120, a sixteenth. A span of 30 or less that matches nothing, including 0 or
		// a negative span, yields no parts, so a leftover such as the 5 ticks after a 35-tick span
		// is dropped.
		for (int i = 0; i < 7; i++) {
			int tick = tickValues[i];
			if (totalTicks > tick) {
				NoteChord split = new NoteChord(chord);
				split.duration = durations[i];
				split.dotCount = 1;
				split.cachedLength = 0;
				result.add(split);
				result.addAll(splitDuration(totalTicks - tick, chord));
				return result;
			}
		}
		return result;
	}

	/**
	 * Returns Accidental.NONE both when the matching note has none and when no note has that
	 * pitch.
	 */
	public final Accidental accidentalAt(int midiPitch) {
		Iterator it = notes.iterator();
		while (it.hasNext()) {
			Note note = (Note) it.next();
			if (note.pitch == midiPitch) {
				return note.accidental;
			}
		}
		return Accidental.NONE;
	}

	/**
	 * Compares the room from the highest pitch up to a clef-dependent upper bound with the room
	 * from a lower bound up to the lowest pitch. Example in G clef with min 10 and max 12: up is 5
	 * and down is 1, so true. Any clef other than G or C uses the third pair of bounds.
	 */
	public static boolean stemFlips(int minPitch, int maxPitch, Clef clef) {
		int staffPosition0 = clef == Clef.G ? 9 : clef == Clef.C ? 10 : 11;
		int staffPosition1 = clef == Clef.G ? 17 : clef == Clef.C ? 18 : 19;
		int upDist = staffPosition1 - maxPitch;
		int downDist = minPitch - staffPosition0;
		return upDist > downDist;
	}

	/**
	 * A chord with a single note of pitch 50, which isRest treats as a rest.
	 */
	public static NoteChord createRest() {
		NoteChord chord = new NoteChord();
		Note rest = new Note((byte) 50);
		chord.notes.add(rest);
		return chord;
	}

	/**
	 * Priority: a positive cachedLength, then customLength, then the measure's time signature for
	 * a full-measure rest, then the written value. A tuplet replaces dots entirely: a triplet
	 * quarter is 480 × 2 / 3 = 320 whether or not it is dotted.
	 */
	public final short getLength() {
		if (cachedLength > 0) return cachedLength;
		if (customLength > 0) {
			return (short) ((customLength * 480f) + 0.5d);
		}
		if (isFullMeasureRest()) {
			return measure.timeSignature.getTicks();
		}
		short ticks = NotationUtil.durationTicks(duration);
		if (tupletType != 1) {
			switch (tupletType - 1) {
			case 1:
			case 5:
				return (short) (ticks * 2 / 3);
			case 2:
			case 3:
				return (short) (ticks * 3 / 2);
			case 4:
				return (short) (ticks * 4 / 5);
			default:
				return ticks;
			}
		}
		// Example for a quarter: dotCount 1 gives 480, 2 gives 720, and any other value gives 840.
		switch (dotCount) {
		case 1:
			return ticks;
		case 2:
			return (short) (ticks * 3 / 2);
		default:
			return (short) (ticks * 7 / 4);
		}
	}

	/**
	 * Walks the notes in SwitchedComparator order and counts each note with an accidental whose
	 * pitch is less than 4 above the previous note that had one. Notes without an accidental
	 * neither count nor move the comparison point.
	 */
	public final int countClashes() {
		ArrayList sorted = new ArrayList();
		sorted.addAll(this.notes);
		Collections.sort(sorted, new SwitchedComparator(1));
		int count = 0;
		byte lastPitch = -1;
		Iterator it = sorted.iterator();
		while (it.hasNext()) {
			Note note = (Note) it.next();
			if (note.accidental != Accidental.NONE) {
				if (lastPitch != -1 && note.pitch - lastPitch < 4) {
					count++;
				}
				lastPitch = note.pitch;
			}
		}
		return count;
	}

	/**
	 * Doubles the length when any articulation is FERMATA.
	 */
	public final short getFermataLength() {
		if (cachedFermataLength > 0) return cachedFermataLength;
		short length = getLength();
		Iterator it = articulations.iterator();
		while (it.hasNext()) {
			if ((Articulation) it.next() == Articulation.FERMATA) {
				return (short) (length * 2);
			}
		}
		return length;
	}

	/**
	 * Returns true as soon as two neighbours in FlagComparator order differ by 1 or less, equal
	 * values included. With byInstrument, each pitch is first mapped through
	 * InstrumentTables.registerOf.
	 */
	public final boolean hasAdjacentNotes(boolean byInstrument) {
		int lastPitch = -1;
		ArrayList sorted = new ArrayList();
		sorted.addAll(notes);
		Collections.sort(sorted, new FlagComparator(byInstrument));
		Iterator it = sorted.iterator();
		while (it.hasNext()) {
			Note note = (Note) it.next();
			int pitch = byInstrument
					? InstrumentTables.registerOf(note.pitch)
					: note.pitch;
			if (lastPitch == -1 || pitch - lastPitch > 1) {
				lastPitch = pitch;
			} else {
				return true;
			}
		}
		return false;
	}

	/**
	 * Only the first note is checked for the rest pitch 50.
	 */
	public final boolean isRest() {
		return notes.size() == 0 || ((Note) notes.get(0)).pitch == 50;
	}

	public final boolean isStemFlipped(Clef clef) {
		return stemFlips(minPitch(), maxPitch(), clef);
	}

	/**
	 * A whole, undotted, non-tuplet rest that is the only entry in its measure's list for its
	 * voice: measure.notes for voice 1, measure.graceNotes for voice 2. Any other voice never
	 * qualifies. When this holds, getLength uses the time signature instead of the whole-note
	 * length.
	 */
	public final boolean isFullMeasureRest() {
		return duration == NoteType.WHOLE
				&& isRest()
				&& dotCount == 1
				&& tupletType == 1
				&& measure != null
				&& ((voice == 1 && measure.notes.size() == 1)
				|| (voice == 2 && measure.graceNotes.size() == 1));
	}

	public final boolean isShort() {
		return duration == NoteType.EIGHTH
				|| duration == NoteType.SIXTEENTH
				|| duration == NoteType.T32TH
				|| duration == NoteType.S64TH;
	}

	public final boolean hasStem() {
		return duration != NoteType.WHOLE;
	}

	/**
	 * Emits one s element with attributes only for non-default values, then child elements for the
	 * notes, chord symbol, lyrics, articulations and grace chords. Enum values are mapped by
	 * ordinal, so the enum order must match these switches; an ordinal with no case writes none,
	 * or an empty t for the duration.
	 */
	public final String toXml() {
		StringBuilder sb = new StringBuilder();
		String voiceAttr = "";
		if (voice != 1) {
			voiceAttr = AssetHelper.joinString(new StringBuilder(" la=\""), voice, "\"");
		}
		String slopeAttr = sloped ? " sl=\"true\"" : "";
		String graceAttr = grace ? " gr=\"true\"" : "";
		String typeStr;
		switch (duration.ordinal()) {
		case 0:
			typeStr = "w";
			break;
		case 1:
			typeStr = "h";
			break;
		case 2:
			typeStr = "q";
			break;
		case 3:
			typeStr = "e";
			break;
		case 4:
			typeStr = "s";
			break;
		case 5:
			typeStr = "3";
			break;
		case 6:
			typeStr = "6";
			break;
		default:
			typeStr = "";
			break;
		}
		sb.append("\t\t\t\t\t\t<s");
		sb.append(voiceAttr);
		sb.append(" t=\"");
		sb.append(typeStr);
		sb.append("\"");
		sb.append(slopeAttr);
		sb.append(graceAttr);

		// cl is written only when clefVisible is set.
		if (clefVisible) {
			sb.append(" cl=\"" + ScoreImporter.clefToString(clef) + "\"");
		}

		// dt maps dotCount 2 to single and 3 to double; any other count writes none.
		if (dotCount != 1) {
			String dc = "none";
			switch (dotCount - 1) {
			case 1:
				dc = "single";
				break;
			case 2:
				dc = "double";
				break;
			}
			sb.append(" dt=\"" + dc + "\"");
		}

		if (tupletType != 1) {
			String tt = "none";
			switch (tupletType - 1) {
			case 1:
				tt = "triplet";
				break;
			case 2:
				tt = "duplet";
				break;
			case 3:
				tt = "quadruplet";
				break;
			case 4:
				tt = "quintuplet";
				break;
			case 5:
				tt = "sextuplet";
				break;
			}
			sb.append(" tt=\"" + tt + "\"");
		}

		if (dynamics != Dynamics.DYNAMICS_NONE) {
			String d;
			switch (dynamics.ordinal()) {
			case 1:
				d = "ppp";
				break;
			case 2:
				d = "pp";
				break;
			case 3:
				d = "p";
				break;
			case 4:
				d = "mp";
				break;
			case 5:
				d = "mf";
				break;
			case 6:
				d = "f";
				break;
			case 7:
				d = "ff";
				break;
			case 8:
				d = "fff";
				break;
			case 9:
				d = "sf";
				break;
			default:
				d = "none";
				break;
			}
			sb.append(" d=\"" + d + "\"");
		}

		if (octaveShift != OctaveSign.OCTAVE_SIGN_NONE) {
			String os = "none";
			switch (octaveShift.ordinal()) {
			case 1:
				os = "8va";
				break;
			case 2:
				os = "8vb";
				break;
			}
			sb.append(" os=\"" + os + "\"");
		}

		if (ornament != OrnamentType.ORNAMENT_NONE) {
			String o;
			switch (ornament.ordinal()) {
			case 1:
				o = "regular-turn";
				break;
			case 2:
				o = "inverted-turn";
				break;
			case 3:
				o = "upper-mordent";
				break;
			case 4:
				o = "lower-mordent";
				break;
			case 5:
				o = "trill";
				break;
			case 6:
				o = "arpeggio";
				break;
			case 7:
				o = "tremolo";
				break;
			case 8:
				o = "portamento";
				break;
			case 9:
				o = "glissando";
				break;
			case 10:
				o = "connected-tremolo";
				break;
			default:
				o = "none";
				break;
			}
			sb.append(" or=\"" + o + "\"");
		}

		// Only the comment and the lyrics pass through ScoreHelper.escapeHtml; the other attribute
		// values come from fixed tables or numbers.
		if (comment != null && comment.length() > 0) {
			sb.append(" comment=\"" + ScoreHelper.escapeHtml(comment) + "\"");
		}

		if (gradualChange != GradualChange.GRADUAL_CHANGE_NONE) {
			String gc = "none";
			switch (gradualChange.ordinal()) {
			case 1:
				gc = "crescendo-start";
				break;
			case 2:
				gc = "diminuendo-start";
				break;
			}
			sb.append(" gc=\"" + gc + "\"");
		}

		if (gradualChangeEnd != 1) {
			String changeEndStr = "none";
			switch (gradualChangeEnd - 1) {
			case 1:
				changeEndStr = "crescendo-end";
				break;
			case 2:
				changeEndStr = "diminuendo-end";
				break;
			}
			sb.append(" gcs=\"" + changeEndStr + "\"");
		}

		if (slurType != SlurType.SLUR_NONE) {
			String slt = "none";
			switch (slurType.ordinal()) {
			case 1:
				slt = "slur-start";
				break;
			case 2:
				slt = "slur-end";
				break;
			case 3:
				slt = "slur-both";
				break;
			}
			sb.append(" slt=\"" + slt + "\"");
		}

		if (graceType != 1) {
			String gn = "none";
			switch (graceType - 1) {
			case 1:
				gn = "acci";
				break;
			case 2:
				gn = "appo";
				break;
			}
			sb.append(" gnt=\"" + gn + "\"");
		}

		if (pedalType != 1) {
			String pt = "none";
			switch (pedalType - 1) {
			case 1:
				pt = "mark-start";
				break;
			case 2:
				pt = "mark-stop";
				break;
			case 3:
				pt = "line-start";
				break;
			case 4:
				pt = "line-stop";
				break;
			}
			sb.append(" pt=\"" + pt + "\"");
		}

		// n1fs and d1 are written together, with d1 taking the raw cachedLength.
		if (firstNoteShift != -1) {
			sb.append(" n1fs=\"" + firstNoteShift + "\" d1=\"" + ((int) cachedLength) + "\"");
		}
		sb.append(">");
		Iterator it = notes.iterator();
		while (it.hasNext()) {
			String noteStr;
			Note note = (Note) it.next();
			sb.append("\n");
			// A note with an originalIndex is written only as that index; its pitch, accidental
			// and fingering are left out.
			if (note.originalIndex != -1) {
				noteStr = "\t\t\t\t\t\t\t<n oi=\"" + note.originalIndex + "\"/>";
			} else {
				byte pitch = note.pitch;
				if (pitch < -7) {
					note.pitch += 7;
				}
				String data;
				// Without an accidental, pitch 50 and pitches from 0 up index Note.NAMES, and
				// negative pitches index Note.LOW_NAMES shifted up by 7.
				if (note.accidental == Accidental.NONE) {
					byte p = note.pitch;
					if (p == 50) {
						data = "" + Note.NAMES[note.pitch];
					} else if (p >= 0) {
						data = "" + Note.NAMES[note.pitch];
					} else {
						data = "" + Note.LOW_NAMES[note.pitch + 7];
					}
				} else {
					// A note with an accidental is packed into one hex number: (pitch + 10) × 5,
					// plus 1 for flat, 2 for natural, 3 for double sharp, 4 for double flat, and 0
					// for any other accidental. Example: pitch 3 with a flat gives 13 × 5 + 1 =
					// 66, written 42.
					int i = (note.pitch + 10) * 5;
					if (note.accidental == Accidental.FLAT) {
						i++;
					} else if (note.accidental == Accidental.NATURAL) {
						i += 2;
					} else if (note.accidental == Accidental.DOUBLE_SHARP) {
						i += 3;
					} else if (note.accidental == Accidental.DOUBLE_FLAT) {
						i += 4;
					}
					data = "" + Integer.toHexString(i);
				}
				// Fingering, when present, follows the pitch data after a comma.
				if (note.finger != null) {
					data = data + "," + note.finger;
				}
				noteStr = "\t\t\t\t\t\t\t<n d=\"" + data + "\"/>";
			}
			sb.append(noteStr);
		}
		if (chordSymbol != null) {
			String chAlter = "";
			if (chordSymbol.rootAlter != Accidental.NONE) {
				chAlter = " ra=\"" + ScoreImporter.accidentalToString(chordSymbol.rootAlter) + "\"";
			}
			String chKind = "";
			// A kind of 1 writes no ct. Any other kind is looked up in Harmony.KIND_ORDER and
			// named from the same index of ScoreImporter.chordTypeNames, which gives ct="" when
			// the kind is not among the 24 entries.
			if (chordSymbol.kind != 1) {
				String kindName = "";
				for (int i2 = 0; i2 < 24; i2++) {
					if (chordSymbol.kind == Harmony.KIND_ORDER[i2]) {
						kindName = ScoreImporter.chordTypeNames[i2];
						break;
					}
				}
				chKind = " ct=\"" + kindName + "\"";
			}
			String add9 = "";
			if (chordSymbol.add9) {
				add9 = " a9=\"true\"";
			}
			String chNoteXml;
			// bn and ba are written only when there is a bass step.
			if (chordSymbol.bassStep != null) {
				String bass = ScoreImporter.accidentalToString(chordSymbol.bassAlter);
				chNoteXml = "\n\t\t\t\t\t\t\t<ch rn=\"" + chordSymbol.rootStep + "\"" + chAlter + add9 + " bn=\"" + chordSymbol.bassStep + "\" ba=\"" + bass + "\"" + chKind + "/>";
			} else {
				chNoteXml = "\n\t\t\t\t\t\t\t<ch rn=\"" + chordSymbol.rootStep + "\"" + chAlter + add9 + chKind + "/>";
			}
			sb.append(chNoteXml);
		}
		if (lyrics.size() > 0) {
			sb.append("\n\t\t\t\t\t\t\t<lyrics>");
			Iterator it2 = lyrics.iterator();
			while (it2.hasNext()) {
				String text;
				String lyric = (String) it2.next();
				// A null lyric keeps its slot as an empty lyric element.
				if (lyric == null) {
					text = "";
				} else {
					text = ScoreHelper.escapeHtml(lyric);
				}
				sb.append("\n\t\t\t\t\t\t\t\t<lyric>" + text + "</lyric>");
			}
			sb.append("\n\t\t\t\t\t\t\t</lyrics>");
		}
		if (articulations.size() > 0) {
			sb.append("\n\t\t\t\t\t\t\t<articulations>");
			Iterator it3 = articulations.iterator();
			while (it3.hasNext()) {
				Articulation a = (Articulation) it3.next();
				String type;
				switch (a.ordinal()) {
				case 1:
					type = "staccato";
					break;
				case 2:
					type = "staccatissimo";
					break;
				case 3:
					type = "accento";
					break;
				case 4:
					type = "marcato";
					break;
				case 5:
					type = "tenuto";
					break;
				case 6:
					type = "fermata";
					break;
				default:
					type = "none";
					break;
				}
				sb.append("\n\t\t\t\t\t\t\t<articulation>" + type + "</articulation>");
			}
			sb.append("\n\t\t\t\t\t\t\t</articulations>");
		}
		// Each grace chord writes itself through toXml, so its own grace chords nest inside it in
		// the output.
		if (graceNotes.size() > 0) {
			sb.append("\n\t\t\t\t\t\t\t<grace-notes>");
			Iterator it4 = graceNotes.iterator();
			while (it4.hasNext()) {
				NoteChord gc2 = (NoteChord) it4.next();
				sb.append("\n\t\t\t\t\t\t\t<grace-note>" + gc2.toXml() + "</grace-note>");
			}
			sb.append("\n\t\t\t\t\t\t\t</grace-notes>");
		}
		sb.append("\n\t\t\t\t\t\t</s>");
		return sb.toString();
	}
}
