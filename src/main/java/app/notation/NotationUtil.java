/*
 * Static helpers for piano notation: key-signature arithmetic, beaming and stem direction,
 * sounding-pitch resolution, tick and dynamic conversions, and random exercise-score generation.
 * Key handling rests on the parallel keySignatures and keyTonics arrays, with keyIndex as the
 * bridge from a key to its slot; keyAccidentalSteps and keyAccidental then drive
 * keyChromaticPitches, keyScalePitches, accidentalForPitch, midiPitches and lowestPitch.
 * computeBeams builds beam bars for one voice and merges in tuplet groups of the kind
 * findBeamGroups produces, then picks a stem direction per bar. createScore fills sixteen measures
 * through addRandomSimpleBar, addRandomEighthBar and inline patterns, then gives every chord one
 * random pitch.
 */
package app.notation;

import layout.Bar;
import layout.BeamGroup;
import com.sc.pianosight.model.music.Accidental;
import com.sc.pianosight.model.music.Articulation;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class NotationUtil {
	public static final int[] noPitches = new int[]{};

	// Semitones of pitches 0 to 28 (C to C, four octaves) above the B below pitch 0.
	public static final int[] chromaticPitches = new int[]{1, 3, 5, 6, 8, 10, 12, 13, 15, 17, 18, 20, 22, 24, 25, 27, 29, 30,
			32, 34, 36, 37, 39, 41, 42, 44, 46, 48, 49};

	// Pitch class of the major tonic of each key, in keySignatures order (C is 0, G is 7).
	public static final int[] keyTonics = new int[]{1, 6, 11, 4, 9, 2, 7, 0, 5, 10, 3, 8, 1, 6, 11};

	/**
	 * Semitone offsets of the seven major-scale degrees from the tonic; keyScalePitches indexes it
	 * by staff step.
	 */
	public static final int[] majorScale = new int[] {0, 2, 4, 5, 7, 9, 11};

	public static final Clef[] clefs = new Clef[]{Clef.G, Clef.F, Clef.C, Clef.NEUTRAL};

	/**
	 * Ordered from seven sharps through no accidentals (index 7) to seven flats; keyIndex returns
	 * positions in this array, and those positions are used to read keyTonics.
	 */
	public static final KeySignature[] keySignatures = new KeySignature[] {
			KeySignature.SEVEN_SHARPS, KeySignature.SIX_SHARPS, KeySignature.FIVE_SHARPS,
			KeySignature.FOUR_SHARPS, KeySignature.THREE_SHARPS, KeySignature.TWO_SHARPS,
			KeySignature.ONE_SHARP, KeySignature.NO_ACCIDENTALS,
			KeySignature.ONE_FLAT, KeySignature.TWO_FLATS, KeySignature.THREE_FLATS,
			KeySignature.FOUR_FLATS, KeySignature.FIVE_FLATS, KeySignature.SIX_FLATS,
			KeySignature.SEVEN_FLATS
	};

	/**
	 * Adds halfSteps to the key's tonic, wraps the sum into 0..11, collects every key sharing that
	 * tonic and returns the one with fewest accidentals. Every pitch class 0..11 appears in
	 * keyTonics, so matches is never empty. Example: ONE_SHARP (tonic 7) plus 4 gives 11, shared
	 * by FIVE_SHARPS and SEVEN_FLATS; distances 5 and 7 pick FIVE_SHARPS. On a tie, such as
	 * SIX_SHARPS and SIX_FLATS, the strict comparison keeps the earlier entry, the sharp key.
	 */
	public static KeySignature transposeKey(int halfSteps, KeySignature key) {
		// The while loops wrap any size of shift, including several octaves up or down.
		int tonic = keyTonics[keyIndex(key)] + halfSteps;
		while (tonic < 0) tonic += 12;
		while (tonic >= 12) tonic -= 12;
		ArrayList<KeySignature> matches = new ArrayList<>();
		for (int index = 0;  index < keyTonics.length; index++) {
			if (keyTonics[index] == tonic)
				matches.add(keySignatures[index]);
		}
		if (matches.size() == 1)
			return matches.get(0);
		KeySignature retVal = matches.get(0);
		int minDistance = 1000;
		for (KeySignature match : matches) {
			int distance = keyDistance(match);
			if (distance < minDistance) {
				retVal = match;
				minDistance = distance;
			}
		}
		return retVal;
	}

	/**
	 * Matches by note count and pitch membership, ignoring order and accidentals; chord1 must not
	 * be null, while a null chord2 returns false.
	 */
	public static boolean samePitches(NoteChord chord1, NoteChord chord2) {
		if (chord2 == null || chord1.notes.size() != chord2.notes.size())
			return false;
		for (int index = 0; index < chord1.notes.size(); index++) {
			if (!chord2.hasPitch(chord1.notes.get(index).pitch))
				return false;
		}
		return true;
	}

	/**
	 * Later articulations in the list override earlier ones; a chord with none of these keeps its
	 * existing spacing.
	 */
	public static void applyArticulations(NoteChord note) {
		for (Articulation articulation : note.articulations) {
			if (articulation == Articulation.ACCENTO || articulation == Articulation.MARCATO)
				note.spacing = 96;
			if (articulation == Articulation.TENUTO)
				note.spacing = 70;
		}
	}

	/**
	 * Returns the divisors in descending order, the value itself first when above 1 and 1 last.
	 * Example: 12 gives [12, 6, 4, 3, 2, 1]; 1, 0 and negative values all give [1].
	 */
	public static ArrayList<Integer> divisors(int value) {
		ArrayList<Integer> divs = new ArrayList<>();
		if (value > 1)
			divs.add(value);
		int max = value / 2;
		for (int ind = max; ind > 1; --ind)
			if (value % ind == 0) divs.add(ind);
		divs.add(1);
		return divs;
	}

	/**
	 * Finds beam bars as index ranges into one voice's list (voice 1 uses notes, any other value
	 * graceNotes). It scans at the beaming grain, then at each halved grain down to 240 ticks, so
	 * coarser bars are found first. Overlaps are resolved, rests are trimmed from bar ends, tuplet
	 * groups from dotGroups are added, and each bar gets a stem direction.
	 */
	public static ArrayList<Bar> computeBeams(Measure measure, ArrayList<BeamGroup> dotGroups,
					   				boolean mixedStems, int voice) {
		ArrayList<Bar> bars = new ArrayList<>();
		List<NoteChord> list = voice == 1 ? measure.notes : measure.graceNotes;
		short totalPos = measure.timeSignature.getTicks();
		int grain = measure.beamingTimeSignature.getTicks();
		int barStart;
		// One pass per grain: runs of short non-tuplet chords close into a bar when a chord
		// crosses a grain boundary and the position lands exactly on it. Example at grain 480 with
		// four 240-tick chords: index 1 reaches 480, giving bar 0..1, and index 3 reaches 960,
		// giving bar 2..3. At grain 240 each chord crosses alone, so barStart equals index and no
		// bar is made.
		while (grain >= 240) {
			barStart = -1;
			int pos = 0;
			for (int index = 0; index < list.size(); index++) {
				NoteChord currNote = list.get(index);
				short len = currNote.getLength();
				if (currNote.isShort() && currNote.tupletType == 1) {
					if (barStart == -1) barStart = index;
					int oldGrain = pos / grain;
					pos += len;
					int newGrain = pos / grain;
					if (newGrain > oldGrain) {
						if (pos % grain == 0 && barStart != -1 && barStart < index) {
							Bar bar = new Bar();
							bar.startIndex = barStart;
							bar.endIndex = index;
							bars.add(bar);
						}
						barStart = -1;
					}
				}
				else {
					// A long or tuplet chord ends the current run; pos has not yet added this
					// chord, so the test checks that the run itself ended on a boundary and held
					// at least two chords.
					if (barStart != -1 && barStart < index - 1 && pos % grain == 0) {
						Bar bar = new Bar();
						bar.startIndex = barStart;
						bar.endIndex = index - 1;
						bars.add(bar);
					}
					barStart = -1;
					pos += len;
				}
				// Stops the scan once the position passes the measure length taken from the time
				// signature.
				if (pos > totalPos)
					break;
			}
			grain /= 2;
		}
		// Walks from the last bar backwards against each earlier one. Because finer-grain bars
		// were appended after coarser ones, a bar lying wholly inside an earlier bar is dropped,
		// and one that partly overlaps is trimmed to start after it or end before it.
		for (int index = bars.size() - 1; index > 0; index--) {
			Bar bar = bars.get(index);
			for (int index2 = index - 1; index2 >= 0; index2--) {
				Bar bar2 = bars.get(index2);
				if (bar.startIndex >= bar2.startIndex && bar.endIndex <= bar2.endIndex) {
					bars.remove(bar);
					break;
				}
				if (bar.startIndex >= bar2.startIndex && bar.startIndex < bar2.endIndex &&
						bar.endIndex > bar2.endIndex)
					bar.startIndex = bar2.endIndex + 1;
				else if (bar.startIndex < bar2.startIndex && bar.endIndex > bar2.startIndex &&
						bar.endIndex <= bar2.endIndex)
					bar.endIndex = bar2.startIndex - 1;
			}
		}
		// Shrinks each bar past leading and trailing rests; a bar that is all rests, or that is
		// left with one chord, is removed so no beam joins a single note.
		for (int index = bars.size() - 1; index >= 0; index--) {
			Bar bar = bars.get(index);
			int startIndex = bar.startIndex;
			while (startIndex <= bar.endIndex && list.get(startIndex).isRest())
				startIndex++;
			if (startIndex > bar.endIndex)
				startIndex = -1;
			int endIndex = bar.endIndex;
			while (endIndex >= bar.startIndex && list.get(endIndex).isRest())
				endIndex--;
			if (endIndex < bar.startIndex)
				endIndex = -1;
			if (startIndex == -1 || startIndex == endIndex)
				bars.remove(bar);
			else {
				bar.startIndex = startIndex;
				bar.endIndex = endIndex;
			}
		}
		ArrayList<Bar> retVal = new ArrayList<>();
		retVal.addAll(bars);
		// Tuplet groups are added untrimmed and carry their tupletType; the combined list is then
		// ordered by SwitchedComparator.
		if (dotGroups.size() > 0) {
			for (BeamGroup dotGroup : dotGroups) {
				Bar bar = new Bar();
				bar.startIndex = dotGroup.startIndex;
				bar.endIndex = dotGroup.endIndex;
				bar.tupletType = dotGroup.tupletType;
				retVal.add(bar);
			}
			Collections.sort(retVal, new SwitchedComparator(0));
		}
		// With mixed stems and both voices non-empty, voice 1 stems go up and the other voice's go
		// down; otherwise the direction follows the pitch range.
		boolean mixstem = mixedStems && measure.notes.size() > 0 &&	measure.graceNotes.size() > 0;
		for (Bar bar : retVal) {
			if (mixstem)
				bar.stemUp = voice == 1;
			else {
				int range1 = -1, range2 = -1;
				for (int ind = bar.startIndex; ind <= bar.endIndex; ind++) {
					NoteChord note = list.get(ind);
					if (!note.isRest()) {
						if (range1 == -1)
							range1 = note.minPitch();
						else
							range1 = Math.min(range1, note.minPitch());
						if (range2 == -1)
							range2 = note.maxPitch();
						else
							range2 = Math.max(range2, note.maxPitch());
					}
				}
				// Middle staff pitch used as the reference: 13 for G clef, 14 for C clef, 15
				// otherwise. The stem goes up when the highest note lies no farther above it than
				// the lowest lies below. Example in G clef, range 10..14: 14-13=1 is at most
				// 13-10=3, so up. A bar with only rests keeps both ranges at -1, which also yields
				// up.
				int pitch = 15;
				if (measure.clef == Clef.G)
					pitch = 13;
				else if (measure.clef == Clef.C)
					pitch = 14;
				bar.stemUp = (range2 - pitch <= pitch - range1);
			}
		}
		return retVal;
	}

	/**
	 * Derives the beat unit used for beaming. A numerator divisible by 3 groups in threes when the
	 * denominator is 8 or more (6/8 and 12/8 give 3/8) and in single beats otherwise (3/4 gives
	 * 1/4). An even numerator gives min(num, den/2) (4/4 gives 2/4, 4/8 stays 4/8, 2/2 gives 1/2);
	 * any other odd numerator gives 1 (5/4 gives 1/4).
	 */
	public static RhythmValue beatGrouping(RhythmValue timeSignature) {
		byte num = timeSignature.numerator, den = timeSignature.denominator;
		byte nmod = (byte)(num % 3);
		if (nmod == 0) {
			nmod = (byte) (den >= 8 ? 3 : 1);
		}
		else if (num % 2 == 0)
			nmod = (byte) (num <= den / 2 ? num : den / 2);
		else
			nmod = 1;
		return new RhythmValue(nmod, den);
	}

	/**
	 * Resolves the sounding MIDI pitches of a chord in measure.notes. A rest, a chord not found in
	 * the measure, or any exception gives an empty list, which is immutable.
	 */
	public static List<Integer> midiPitches(Measure measure, NoteChord chord) {
		try {
			if (chord.isRest())
				return Collections.EMPTY_LIST;		// no pitches
			int index = measure.notes.indexOf(chord);
			if (index == -1)
				return Collections.EMPTY_LIST;		// no pitches
			ArrayList<Integer> list = new ArrayList<>();
			for (Note note : chord.notes) {
				// A note without its own accidental takes the pitch of the nearest earlier note in
				// the measure on the same staff pitch that has one, natural included; failing
				// that, the key signature raises or lowers it by one semitone.
				if (note.accidental == Accidental.NONE) {
					boolean found = false;
					for (int index2 = index - 1; index2 >= 0; index2--) {
						NoteChord chord2 = measure.notes.get(index2);
						for (Note note2 : chord2.notes) {
							if (note2.pitch == note.pitch && note2.accidental != Accidental.NONE) {
								list.add(note2.midiPitch(chord.clef));
								found = true;
								break;
							}
						}
						if (found)
							break;
					}
					if (!found) {
						ArrayList<Integer> steps = keyAccidentalSteps(measure.keySignature);
						// pitch % 7 is the step within the octave, with pitch 0 being C, so step 3
						// is F and ONE_SHARP sharpens it. The list is non-empty only for sharp or
						// flat keys, so acc is never NONE here.
						if (steps.contains(note.pitch % 7)) {
							Accidental acc = keyAccidental(measure.keySignature);
							list.add(note.midiPitch(chord.clef) + (acc == Accidental.SHARP ? 1 : -1));
						}
						else
							list.add(note.midiPitch(chord.clef));
					}
				}
				else
					list.add(note.midiPitch(chord.clef));
			}
			return list;
		}
		catch (Exception e){
			return Collections.EMPTY_LIST;		// no pitches
		}
	}

	/**
	 * Groups consecutive tuplet chords (tupletType other than 1) of one voice. Lengths are summed
	 * from the first chord of a run, which cannot close a group on its own. A group closes when
	 * the sum hits a whole number of note values: 1920 down to 60 ticks, or 1.5 times those (2880
	 * down to 90) for types 3 and 4. Type 4 also needs at least three chords and type 6 at least
	 * four. A non-tuplet chord abandons any open run; an unclosed run at the end is dropped.
	 */
	public static ArrayList<BeamGroup> findBeamGroups(Measure  measure, int voice) {
		ArrayList<BeamGroup> retVal = new ArrayList<>();
		List<NoteChord> list = voice == 1 ? measure.notes : measure.graceNotes;
		int sum = 0, startIndex = -1;
		for (int index = 0; index < list.size(); index++) {
			NoteChord chord = list.get(index);
			if (chord.tupletType != 1) {
				sum += chord.getLength();
				if (startIndex == -1) {
					startIndex = index;
					continue;
				}
				int type = chord.tupletType;
				boolean isSum = false;
				if (type == 3 || type == 4) {
					isSum = sum == 2880 || sum == 1440 || sum == 720 ||
							sum == 360 || sum == 180 || sum == 90;
				}
				else {
					isSum = sum == 1920 || sum == 960 || sum == 480 ||
							sum == 240 || sum == 120 || sum == 60;
				}
				if (type == 4 && index - startIndex < 2) isSum = false;
				if (type == 6 && index - startIndex < 3) isSum = false;
				if (isSum) {
					BeamGroup beam = new BeamGroup();
					beam.startIndex = startIndex;
					beam.endIndex = index;
					beam.tupletType = type;
					retVal.add(beam);
					startIndex = -1;
					sum = 0;
				}
			}
			else {
				startIndex = -1;
				sum = 0;
			}
		}
		return retVal;
	}

	/**
	 * Appends one of seven two-beat rhythms chosen uniformly. Each earlier chord is passed with
	 * the measure's list to ListUtils.chainNote, whose result becomes the next chord to set up;
	 * the last chord is added directly. Chords get durations only, and createScore adds pitches
	 * later.
	 */
	public static void addRandomSimpleBar(Measure measure) {
		int rand = (int) (Math.random() * 7.0);
		NoteType q = NoteType.QUARTER, h = NoteType.HALF, e = NoteType.EIGHTH;
		switch (rand) {
			case 0: {// H
				NoteChord chord = new NoteChord();
				chord.duration = h;
				measure.notes.add(chord);
				}
				break;
			case 1: {// Q Q
				NoteChord chord = new NoteChord();
				chord.duration = q;
				chord = ListUtils.chainNote(measure.notes, chord);
				chord.duration = q;
				measure.notes.add(chord);
				}
				break;
			case 2: {// Q E
				NoteChord chord = new NoteChord();
				chord.duration = q;
				chord.dotCount = 2;
				chord = ListUtils.chainNote(measure.notes, chord);
				chord.duration = e;
				measure.notes.add(chord);
				}
				break;
			case 3: {// E E E E
				NoteChord chord = new NoteChord();
				chord.duration = e;
				chord = ListUtils.chainNote(measure.notes, chord);
				chord.duration = e;
				chord = ListUtils.chainNote(measure.notes, chord);
				chord.duration = e;
				chord = ListUtils.chainNote(measure.notes, chord);
				chord.duration = e;
				measure.notes.add(chord);
				}
				break;
			case 4: {// Q E E
				NoteChord chord = new NoteChord();
				chord.duration = q;
				chord = ListUtils.chainNote(measure.notes, chord);
				chord.duration = e;
				chord = ListUtils.chainNote(measure.notes, chord);
				chord.duration = e;
				measure.notes.add(chord);
				}
				break;
			case 5: {// E Q E
				NoteChord chord = new NoteChord();
				chord.duration = e;
				chord = ListUtils.chainNote(measure.notes, chord);
				chord.duration = q;
				chord = ListUtils.chainNote(measure.notes, chord);
				chord.duration = e;
				measure.notes.add(chord);
			}
				break;
			case 6: {// E E Q
				NoteChord chord = new NoteChord();
				chord.duration = e;
				chord = ListUtils.chainNote(measure.notes, chord);
				chord.duration = e;
				chord = ListUtils.chainNote(measure.notes, chord);
				chord.duration = q;
				measure.notes.add(chord);
			}
				break;
		}
	}

	/**
	 * Same scheme as addRandomSimpleBar with four rhythms; the patterns use quarters and eighths
	 * in the measure's notes list.
	 */
	public static void addRandomEighthBar(Measure measure) {
		int rand = (int) (Math.random() * 4.0);
		NoteType q = NoteType.QUARTER, e = NoteType.EIGHTH;
		switch (rand) {
			case 0: {// Q
				NoteChord chord = new NoteChord();
				chord.duration = q;
				chord.dotCount = 2;
				measure.notes.add(chord);
			}
				break;
			case 1: {// Q E
				NoteChord chord = new NoteChord();
				chord.duration = q;
				chord = ListUtils.chainNote(measure.notes, chord);
				chord.duration = e;
				measure.notes.add(chord);
			}
				break;
			case 2: {// E Q
				NoteChord chord = new NoteChord();
				chord.duration = e;
				chord = ListUtils.chainNote(measure.notes, chord);
				chord.duration = q;
				measure.notes.add(chord);
			}
				break;
			case 3: {// E E E
				NoteChord chord = new NoteChord();
				chord.duration = e;
				chord = ListUtils.chainNote(measure.notes, chord);
				chord.duration = e;
				chord = ListUtils.chainNote(measure.notes, chord);
				chord.duration = e;
				measure.notes.add(chord);
			}
				break;
		}
	}

	/**
	 * Builds a one-staff G-clef piano score of 16 measures at tempo 60 with no key accidentals and
	 * fixed layout sizes. The beaming grouping comes from beatGrouping. Rhythms are generated only
	 * for 2/4, 3/4, 4/4, 3/8 and 6/8; other time signatures leave the measures without chords.
	 */
	static public Score createScore(RhythmValue timeSignature) {
		Score score = new Score();
		score.tempo = 60;
		score.keySignature = KeySignature.NO_ACCIDENTALS;
		score.timeSignature = timeSignature;
		Placement placement = new Placement();
		score.layout = placement;
		placement.lyricFontSize = 9;
		placement.chordFontSize = 9;
		placement.quarterNoteSpace = 35;
		placement.staffSize = 5;
		placement.staffHeight = 120;
		placement.beamingTimeSignature = beatGrouping(timeSignature);
		Staff staff = new Staff();
		score.tracks.add(staff);
		staff.clef = Clef.G;
		staff.instrument = Instrument.PIANO;
		for (int index3 = 0; index3 < 16; index3++) {
			Measure measure = new Measure();
			staff.bars.add(measure);
			measure.tempo = score.tempo;
			measure.clef = staff.clef;
			measure.keySignature = score.keySignature;
			measure.timeSignature = score.timeSignature;
			measure.beamingTimeSignature = placement.beamingTimeSignature;
			measure.jump = 1;
			byte num = measure.timeSignature.numerator;
			byte den = measure.timeSignature.denominator;
			if (num == 2 && den == 4)
				addRandomSimpleBar(measure);
			else if (num == 3 && den == 4) {
				// Twelve equally likely 3/4 rhythms built from halves, quarters and eighths, each
				// totalling three quarter beats.
				int rand = (int) (Math.random() * 12.0);
				NoteType h = NoteType.HALF, q = NoteType.QUARTER, e = NoteType.EIGHTH;
				switch (rand) {
					case 0: {
							NoteChord chord = new NoteChord();
							chord.duration = h;
							chord = ListUtils.chainNote(measure.notes, chord);
							chord.duration = q;
							measure.notes.add(chord);
						}
						break;
					case 1: {
							NoteChord chord = new NoteChord();
							chord.duration = h;
							chord = ListUtils.chainNote(measure.notes, chord);
							chord.duration = e;
							chord = ListUtils.chainNote(measure.notes, chord);
							chord.duration = e;
							measure.notes.add(chord);
						}
						break;
					case 2: {
							NoteChord chord = new NoteChord();
							chord.duration = q;
							chord = ListUtils.chainNote(measure.notes, chord);
							chord.duration = h;
							measure.notes.add(chord);
						}
						break;
					case 3: {
							NoteChord chord = new NoteChord();
							chord.duration = q;
							chord = ListUtils.chainNote(measure.notes, chord);
							chord.duration = q;
							chord = ListUtils.chainNote(measure.notes, chord);
							chord.duration = q;
							measure.notes.add(chord);
						}
						break;
					case 4: {
							NoteChord chord = new NoteChord();
							chord.duration = q;
							chord = ListUtils.chainNote(measure.notes, chord);
							chord.duration = q;
							chord = ListUtils.chainNote(measure.notes, chord);
							chord.duration = e;
							chord = ListUtils.chainNote(measure.notes, chord);
							chord.duration = e;
							measure.notes.add(chord);
						}
						break;
					case 5: {
							NoteChord chord = new NoteChord();
							chord.duration = q;
							chord = ListUtils.chainNote(measure.notes, chord);
							chord.duration = e;
							chord = ListUtils.chainNote(measure.notes, chord);
							chord.duration = q;
							chord = ListUtils.chainNote(measure.notes, chord);
							chord.duration = e;
							measure.notes.add(chord);
						}
						break;
					case 6: {
							NoteChord chord = new NoteChord();
							chord.duration = q;
							chord = ListUtils.chainNote(measure.notes, chord);
							chord.duration = e;
							chord = ListUtils.chainNote(measure.notes, chord);
							chord.duration = e;
							chord = ListUtils.chainNote(measure.notes, chord);
							chord.duration = q;
							measure.notes.add(chord);
						}
						break;
					case 7: {
							NoteChord chord = new NoteChord();
							chord.duration = q;
							chord = ListUtils.chainNote(measure.notes, chord);
							chord.duration = e;
							chord = ListUtils.chainNote(measure.notes, chord);
							chord.duration = e;
							chord = ListUtils.chainNote(measure.notes, chord);
							chord.duration = e;
							chord = ListUtils.chainNote(measure.notes, chord);
							chord.duration = e;
							measure.notes.add(chord);
						}
						break;
					case 8: {
							NoteChord chord = new NoteChord();
							chord.duration = e;
							chord = ListUtils.chainNote(measure.notes, chord);
							chord.duration = e;
							chord = ListUtils.chainNote(measure.notes, chord);
							chord.duration = h;
							measure.notes.add(chord);
						}
						break;
					case 9: {
							NoteChord chord = new NoteChord();
							chord.duration = e;
							chord = ListUtils.chainNote(measure.notes, chord);
							chord.duration = e;
							chord = ListUtils.chainNote(measure.notes, chord);
							chord.duration = q;
							chord = ListUtils.chainNote(measure.notes, chord);
							chord.duration = q;
							measure.notes.add(chord);
						}
						break;
					case 10: {
							NoteChord chord = new NoteChord();
							chord.duration = e;
							chord = ListUtils.chainNote(measure.notes, chord);
							chord.duration = e;
							chord = ListUtils.chainNote(measure.notes, chord);
							chord.duration = q;
							chord = ListUtils.chainNote(measure.notes, chord);
							chord.duration = e;
							chord = ListUtils.chainNote(measure.notes, chord);
							chord.duration = e;
							measure.notes.add(chord);
						}
						break;
					case 11: {
							NoteChord chord = new NoteChord();
							chord.duration = e;
							chord = ListUtils.chainNote(measure.notes, chord);
							chord.duration = e;
							chord = ListUtils.chainNote(measure.notes, chord);
							chord.duration = e;
							chord = ListUtils.chainNote(measure.notes, chord);
							chord.duration = e;
							chord = ListUtils.chainNote(measure.notes, chord);
							chord.duration = e;
							chord = ListUtils.chainNote(measure.notes, chord);
							chord.duration = e;
							measure.notes.add(chord);
						}
						break;
				}
			}
			else if (num == 4 && den == 4) {
				// Two-beat patterns are generated into scratch measures, so the chaining works on
				// their own lists, and then their chords are appended to form one four-beat bar.
				Measure mx1 = new Measure();
				addRandomSimpleBar(mx1);
				Measure mx2 = new Measure();
				addRandomSimpleBar(mx2);
				measure.notes.addAll(mx1.notes);
				measure.notes.addAll(mx2.notes);
			}
			else if (num == 3 && den == 8)
				addRandomEighthBar(measure);
			else if (num == 6 && den == 8) {
				Measure mx1 = new Measure();
				addRandomEighthBar(mx1);
				Measure mx2 = new Measure();
				addRandomEighthBar(mx2);
				measure.notes.addAll(mx1.notes);
				measure.notes.addAll(mx2.notes);
			}
			// Each chord gets one note with no accidental at a random staff pitch from 7 to 11, C
			// up to G one octave above pitch 0.
			for (NoteChord chord : measure.notes) {
				chord.clef = staff.clef;
				final Note note = new Note();
				note.accidental = Accidental.NONE;
				note.pitch = (byte) (7 + (int) (Math.random() * 5.0));
				chord.notes.add(note);
			}
		}
		return score;
	}

	/**
	 * Example: pitch 10 is step 3 (F); in ONE_SHARP it returns SHARP, and in NO_ACCIDENTALS the
	 * step list is empty so it returns NONE.
	 */
	public static Accidental accidentalForPitch(int pitch, KeySignature key) {
		if (keyAccidentalSteps(key).contains(pitch % 7))
			return keyAccidental(key);
		return Accidental.NONE;
	}

	/**
	 * Steps follow the order in which accidentals enter the signature: sharps on F C G D A E B (3
	 * 0 4 1 5 2 6), flats on B E A D G C F (6 2 5 1 4 0 3). NO_ACCIDENTALS matches no case and
	 * gives an empty list; a null key makes the switch throw.
	 */
	static public ArrayList<Integer> keyAccidentalSteps(KeySignature key) {
		ArrayList<Integer> values = new ArrayList<>();
		switch (key) {
			case ONE_SHARP:
				values.add(3);
				break;
			case TWO_SHARPS:
				values.add(3); values.add(0);
				break;
			case THREE_SHARPS:
				values.add(3); values.add(0); values.add(4);
				break;
			case FOUR_SHARPS:
				ListUtils.addAll(values, 3, 0, 4, 1);
				break;
			case FIVE_SHARPS:
				ListUtils.addAll(values, 3, 0, 4, 1);
				values.add(5);
				break;
			case SIX_SHARPS:
				ListUtils.addAll(values, 3, 0, 4, 1);
				values.add(5); values.add(2);
				break;
			case SEVEN_SHARPS:
				ListUtils.addAll(values, 3, 0, 4, 1);
				values.add(5); values.add(2); values.add(6);
				break;
			case ONE_FLAT:
				values.add(6);
				break;
			case TWO_FLATS:
				values.add(6); values.add(2);
				break;
			case THREE_FLATS:
				values.add(6); values.add(2); values.add(5);
				break;
			case FOUR_FLATS:
				ListUtils.addAll(values, 6, 2, 5, 1);
				break;
			case FIVE_FLATS:
				ListUtils.addAll(values, 6, 2, 5, 1);
				values.add(4);
				break;
			case SIX_FLATS:
				ListUtils.addAll(values, 6, 2, 5, 1);
				values.add(4); values.add(0);
				break;
			case SEVEN_FLATS:
				ListUtils.addAll(values, 6, 2, 5, 1);
				values.add(4); values.add(0); values.add(3);
				break;
		}
		return values;
	}

	/**
	 * Copies the 29-entry chromaticPitches table, raising or lowering the entries whose step the
	 * key alters. Example: for ONE_SHARP, index 3 (F, 6) becomes 7, as do indices 10, 17 and 24.
	 */
	public static ArrayList<Integer> keyChromaticPitches(KeySignature key) {
		ArrayList<Integer> values = new ArrayList<>();
		ArrayList<Integer> changes = keyAccidentalSteps(key);
		for (int index = 0; index < 29; index++) {
			int value = chromaticPitches[index];
			if (changes.contains(index % 7)) {
				Accidental accidental = keyAccidental(key);
				if (accidental == Accidental.SHARP)
					value++;
				else if (accidental == Accidental.FLAT)
					value--;
			}
			values.add(value);
		}
		return values;
	}

	/**
	 * Gives the key's seven pitch classes in step order from C, wrapped into 0..11. Example:
	 * SEVEN_FLATS turns step 0 (C) into -1, stored as 11; SEVEN_SHARPS turns step 6 (B, 11) into
	 * 12, stored as 0.
	 */
	public static ArrayList<Integer> keyScalePitches(KeySignature key) {
		ArrayList<Integer> values = new ArrayList<>();
		Accidental accidental = keyAccidental(key);
		ArrayList<Integer> changes = keyAccidentalSteps(key);
		for (int index = 0; index < 7; index++) {
			int value = majorScale[index];
			if (changes.contains(index)) {
				if (accidental == Accidental.SHARP)
					value++;
				else if (accidental == Accidental.FLAT)
					value--;
				if (value < 0)
					value += 12;
				else if (value >= 12)
					value -= 12;
			}
			values.add(value);
		}
		return values;
	}

	/**
	 * Returns the lowest sounding MIDI pitch of the measure's non-rest chords, or 1000 when there
	 * are none. An explicit accidental is used as written; otherwise the nearest earlier chord
	 * holding the same staff pitch with an accidental decides, and failing that the key signature.
	 */
	static public int lowestPitch(Measure measure) {
		int pitch = 1000;
		for (NoteChord chord : measure.notes) {
			if (!chord.isRest()) {
				for (Note note : chord.notes) {
					if (note.accidental != Accidental.NONE) {
						pitch = Math.min(note.midiPitch(chord.clef), pitch);
						continue;
					}
					Note check = new Note(note);
					ArrayList<Integer> steps = keyAccidentalSteps(measure.keySignature);
					Accidental accidental = keyAccidental(measure.keySignature);
					// The resolved accidental is written to check, leaving note's own field
					// unchanged; the chord's position is looked up so only earlier chords are
					// searched.
					if (check.accidental == Accidental.NONE && !steps.isEmpty()) {
						int index = -1;
						for (NoteChord chord2 : measure.notes)
							if (chord2.notes.contains(note)) {
								index = measure.notes.indexOf(chord2);
								break;
							}
						// an earlier accidental in the measure wins over the key signature
						boolean found = false;
						for (int index2 = index - 1; index2 >= 0; index2--) {
							NoteChord chord2 = measure.notes.get(index2);
							if (chord2.hasPitch(check.pitch) && chord2.accidentalAt(check.pitch) != Accidental.NONE) {
								check.accidental = chord2.accidentalAt(check.pitch);
								found = true;
								break;
							}
						}
						if (!found && steps.contains(check.pitch % 7))
							check.accidental = accidental;
					}
					pitch = Math.min(check.midiPitch(chord.clef), pitch);
				}
			}
		}
		return pitch;
	}

	/**
	 * Maps dynamics to MIDI velocity in steps of 16 (PPP 15 up to FF 111). FFF and DYNAMICS_NONE
	 * both give the 127 maximum, and MP or anything unlisted falls to 63.
	 */
	static public int dynamicVelocity(Dynamics dynamics) {
		return switch(dynamics) {
			case PPP -> 15;
			case PP -> 31;
			case P -> 47;
			case MF -> 79;
			case F -> 95;
			case FF -> 111;
			case FFF, DYNAMICS_NONE -> 127;
			default -> 63;
		};
	}

	/**
	 * Reverse lookup in chromaticPitches: a semitone with no natural staff pitch gives -1.
	 * Example: 6 gives 3 (F), and 7 gives -1.
	 */
	public static int chromaticIndex(int pitch) {
		for (int index = 0; index < 29; index++)
			if (pitch == chromaticPitches[index])
				return index;
		return -1;
	}


	/**
	 * 480 ticks per quarter, halving per shorter value; any type not listed gives 0.
	 */
	public static short durationTicks(NoteType noteType) {
		return switch (noteType) {
			case WHOLE -> 1920;
			case HALF -> 960;
			case QUARTER -> 480;
			case EIGHTH -> 240;
			case SIXTEENTH -> 120;
			case T32TH -> 60;
			case S64TH -> 30;
			default -> 0;
		};
	}

	/**
	 * Type 2 always gives 60 ticks; type 3 gives the duration's ticks, halved when the chord has
	 * exactly one dot (a quarter with one dot gives 240); any other type gives 0.
	 */
	public static int ticksForType(int tupletType, NoteChord chord) {
		if (tupletType == 2)
			return 60;
		else if (tupletType == 3) {
			int value = durationTicks(chord.duration);
			if (chord.dotCount == 1)
				value /= 2;
			return value;
		}
		else
			return 0;
	}

	/**
	 * Counts the accidentals in a key; transposeKey uses it to prefer the simpler of two
	 * spellings.
	 */
	public static int keyDistance(KeySignature key) {
		return switch (key) {
			case ONE_SHARP, ONE_FLAT -> 1;
			case TWO_SHARPS, TWO_FLATS -> 2;
			case THREE_SHARPS, THREE_FLATS -> 3;
			case FOUR_SHARPS, FOUR_FLATS -> 4;
			case FIVE_SHARPS, FIVE_FLATS -> 5;
			case SIX_SHARPS, SIX_FLATS -> 6;
			case SEVEN_SHARPS, SEVEN_FLATS -> 7;
			default -> 0;
		};
	}

	/**
	 * The difference is not wrapped and lies in -11..11. Example: from NO_ACCIDENTALS (0) to
	 * ONE_SHARP (7) gives 7, and the reverse gives -7; transposeKey accepts either and wraps.
	 */
	public static int keyTonicDifference(KeySignature fromKey, KeySignature toKey) {
		int fromTonic = keyIndex(fromKey);
		int toTonic = keyIndex(toKey);
		return keyTonics[toTonic] - keyTonics[fromTonic];
	}

	/**
	 * Spells a semitone pitch as a staff pitch and accidental. scale is indexed by staff pitch, as
	 * keyChromaticPitches returns. A pitch found in scale takes the key accidental if its step is
	 * altered. A natural pitch outside the key gets NATURAL when allowed, otherwise no accidental.
	 * Anything else is spelled from a neighbouring natural, sharp unless the key accidental is
	 * FLAT. Returns null when nothing fits.
	 */
	public static Note makeNote(int pitch, ArrayList<Integer> scale,
								ArrayList<Integer> accidentalsSteps,
								Accidental accidental, boolean allowNatural) {
		Accidental retAccidental = Accidental.NONE;
		int retPitch = scale.indexOf(pitch);
		if (retPitch != -1) {
			if (accidentalsSteps.contains(retPitch % 7))
				retAccidental = accidental;
		}
		else {
			retPitch = NotationUtil.chromaticIndex(pitch);
			if (retPitch != -1) {
				if (allowNatural)
					retAccidental = Accidental.NATURAL;
			}
			else {
				// The parameter is reassigned locally only. Example with the NO_ACCIDENTALS scale:
				// pitch 2 is neither in scale nor natural, NONE becomes SHARP, and
				// chromaticIndex(1)=0 yields staff pitch 0 with a sharp.
				if (accidental != Accidental.FLAT)
					accidental = Accidental.SHARP;
				retPitch = NotationUtil.chromaticIndex(pitch + (accidental == Accidental.SHARP ? -1 : 1));
				if (retPitch != -1)
					retAccidental = accidental;
				else if (pitch + 1 == scale.get(0)) {
					retAccidental = Accidental.FLAT;
					retPitch = 0;
				}
				else if (pitch - 1 == scale.get(scale.size() - 1)) {
					retAccidental = Accidental.SHARP;
					retPitch = scale.size() - 1;
				}
			}
		}
		if (retPitch != -1)
			return new Note((byte)retPitch, retAccidental);
		else
			return null;
	}

	public static String dynamicMarking(Dynamics dynamics) {
		return switch (dynamics) {
			case PPP -> "ppp";
			case PP -> "pp";
			case P -> "";
			case MP -> "";
			case MF -> "";
			case F -> "";
			case FF -> "ff";
			case FFF -> "fff";
			default -> "";
		};
	}

	/**
	 * Recognises durations at two thirds of the standard tick values (1280 is 2/3 of 1920), within
	 * 4 ticks, or 2 for the two shortest. Example: 642 gives HALF; anything unmatched, such as
	 * 100, gives QUARTER.
	 */
	public static NoteType durationFromTicks(int duration) {
		if (Math.abs(duration - 1280) < 5)
			return NoteType.WHOLE;
		else if (Math.abs(duration - 640) < 5)
			return NoteType.HALF;
		else if (Math.abs(duration - 320) < 5)
			return NoteType.QUARTER;
		else if (Math.abs(duration - 160) < 5)
			return NoteType.EIGHTH;
		else if (Math.abs(duration - 80) < 5)
			return NoteType.SIXTEENTH;
		else if (Math.abs(duration - 40) < 3)
			return NoteType.T32TH;
		else if (Math.abs(duration - 20) < 3)
			return NoteType.S64TH;
		else
			return NoteType.QUARTER;
	}

	/**
	 * Uses == comparisons, so a null key falls through to NONE, as does NO_ACCIDENTALS.
	 */
	static public Accidental keyAccidental(KeySignature key) {
		if (key == KeySignature.ONE_SHARP || key == KeySignature.TWO_SHARPS ||
				key == KeySignature.THREE_SHARPS || key == KeySignature.FOUR_SHARPS ||
				key == KeySignature.FIVE_SHARPS || key == KeySignature.SIX_SHARPS ||
				key == KeySignature.SEVEN_SHARPS)
			return Accidental.SHARP;
		else if (key == KeySignature.ONE_FLAT || key == KeySignature.TWO_FLATS ||
					key == KeySignature.THREE_FLATS || key == KeySignature.FOUR_FLATS ||
					key == KeySignature.FIVE_FLATS || key == KeySignature.SIX_FLATS ||
					key == KeySignature.SEVEN_FLATS)
			return Accidental.FLAT;
		else
			return Accidental.NONE;
	}

	/**
	 * Positive counts select sharp keys and negative counts flat keys; 0 or anything beyond ±7
	 * gives NO_ACCIDENTALS. Example: -3 gives THREE_FLATS.
	 */
	static public KeySignature keyForCount(byte count) {
		return switch (count) {
			case 1 -> KeySignature.ONE_SHARP;
			case 2 -> KeySignature.TWO_SHARPS;
			case 3 -> KeySignature.THREE_SHARPS;
			case 6 -> KeySignature.SIX_SHARPS;
			case 5 -> KeySignature.FIVE_SHARPS;
			case 4 -> KeySignature.FOUR_SHARPS;
			case 7 -> KeySignature.SEVEN_SHARPS;
			case -1 -> KeySignature.ONE_FLAT;
			case -2 -> KeySignature.TWO_FLATS;
			case -6 -> KeySignature.SIX_FLATS;
			case -3 -> KeySignature.THREE_FLATS;
			case -5 -> KeySignature.FIVE_FLATS;
			case -4 -> KeySignature.FOUR_FLATS;
			case -7 -> KeySignature.SEVEN_FLATS;
			default -> KeySignature.NO_ACCIDENTALS;
		};
	}

	/**
	 * A key not found in keySignatures, null included, gives 0, which is the SEVEN_SHARPS slot.
	 */
	public static int keyIndex(KeySignature fromKey) {
		for (int index = 0; index < 15; index++)
			if (fromKey == keySignatures[index])
				return index;
		return 0;
	}
}
