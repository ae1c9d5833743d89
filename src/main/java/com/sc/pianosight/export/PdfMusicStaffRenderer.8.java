package com.sc.pianosight.export;
import com.sc.pianosight.model.music.Clef;
import com.sc.pianosight.model.music.Drumset;
import com.sc.pianosight.model.music.Instrument;
import com.sc.pianosight.model.music.MusicTheoryHelper;
import com.sc.pianosight.model.music.NoteStop;
import com.sc.pianosight.model.music.NoteTrack;
import com.sc.pianosight.model.music.SingleNote;
import com.sc.pianosight.model.music.Song;
import com.sc.pianosight.model.music.SongFormat;
import com.sc.pianosight.model.music.TimeSignature;
import com.sc.pianosight.model.music.Timing;
import com.sc.pianosight.model.music.Tone;
import com.sc.pianosight.render.helper.MusicStaffFontFactory;
import com.sc.pianosight.render.model.BeamingGroup;
import com.sc.pianosight.render.model.BeamingGroupRenderInfo;
import com.sc.pianosight.render.model.MusicStaffRenderInfo;
import com.sc.pianosight.render.model.NoteStopRenderInfo;
import com.sc.pianosight.render.model.TupletGroup;
import com.sc.pianosight.render.model.TupletGroupRenderInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Computes beam and tuplet-bracket geometry for one staff of the PDF export. All per-staff state
 * comes through fields and setters, so they must be set before any calculate method runs.
 */
public class PdfMusicStaffRenderer {

	MusicStaffFontFactory fontFactory;

	/**
	 * noteStops and clefsForNoteStops are parallel lists: the clef at index i belongs to the stop
	 * at index i. noteStops2 and clefsForNoteStops2 pair up the same way.
	 */
	private List<NoteStop> noteStops;
	List<Clef> clefsForNoteStops;
	Map<NoteStop, Clef> clefsForGraceNoteStopsMapping;
	private List<NoteStop> noteStops2;
	List<Clef> clefsForNoteStops2;

	private MusicStaffRenderInfo musicStaffRenderInfo;

	private Song song;
	private NoteTrack track;
	private Instrument instrument;
	private String staffSignature;
	private Clef staffClef;
	private Tone tone;
	private TimeSignature timeSignature;
	private boolean firstStaff, lastStaff;
	private boolean twoLayerMode;
	private boolean showTimeSignatureForEmptyFirstStaff;
	private boolean drawAboveStaffConnector, drawBelowStaffConnector;

	/**
	 * Y grows downward: positions above the staff are staffYTop minus some half-line heights, and
	 * positions below are staffYBottom plus some.
	 */
	float staffYTop, staffYBottom, staffHalfLineHeight;

	private SongFormat songFormat;

	/**
	 * Beam line for one drumset beaming group. begin..end index nonEmptyNoteStopRenderInfos and
	 * must cover at least one stop, or get(0) below throws.
	 */
	private BeamingGroupRenderInfo calculateBeamingGroupRenderInfoForDrumset(BeamingGroup beamingGroup, List<NoteStopRenderInfo> nonEmptyNoteStopRenderInfos, boolean firstLayer) {

		BeamingGroupRenderInfo beamingGroupRenderInfo = new BeamingGroupRenderInfo();
		beamingGroupRenderInfo.setBeamingGroup(beamingGroup);
		beamingGroupRenderInfo.setNoteStopRenderInfos(new ArrayList<>());
		float stemWidth = fontFactory.getStemWidthOfFontSizePDF(songFormat.getStaffSize());
		float normalCharWidth = fontFactory.getNormalNoteCharWidthOfFontSizePDF(songFormat.getStaffSize());

		boolean stemUp = false;
		// The second layer always gets stemUp false. In two-layer mode the first layer is always
		// stem up.
		if (firstLayer) {
			if (twoLayerMode) {
				stemUp = true;
			} else {
				int maxStaffIndex = -1;
				int minStaffIndex = -1;
				for (int i = beamingGroup.getBegin(); i <= beamingGroup.getEnd(); i++) {
					NoteStop noteStop = nonEmptyNoteStopRenderInfos.get(i).getNoteStop();
					if (noteStop.isRestStop()) {
						continue;
					}
					for (int j = 0; j < noteStop.getNotes().size(); j++) {
						int noteIndex = noteStop.getNotes().get(j).getIndex();
						int staffIndex = Drumset.getStaffIndexForNoteIndex(noteIndex);
						if (minStaffIndex == -1 || minStaffIndex > staffIndex) {
							minStaffIndex = staffIndex;
						}
						if (maxStaffIndex == -1 || maxStaffIndex < staffIndex) {
							maxStaffIndex = staffIndex;
						}
					}
				}

				// stems point away from the side of the middle staff index (5) the notes reach farther to
				if (maxStaffIndex - 5 > 5 - minStaffIndex) {
					stemUp = false;
				} else {
					stemUp = true;
				}
			}
		}


		float a;
		float b;


		//initialize
		List<NoteStop> beamNoteStops = new ArrayList<>();
		List<Float> xCoordinates = new ArrayList<>();
		List<Float> y1Coordinates = new ArrayList<>();
		List<Float> y2Coordinates = new ArrayList<>();

		//prefill coordinates
		for (int i = beamingGroup.getBegin(); i <= beamingGroup.getEnd(); i++) {

			NoteStopRenderInfo noteStopRenderInfo = nonEmptyNoteStopRenderInfos.get(i);
			beamingGroupRenderInfo.getNoteStopRenderInfos().add(noteStopRenderInfo);

			NoteStop noteStop = noteStopRenderInfo.getNoteStop();
			beamNoteStops.add(noteStop);
			if (firstLayer) {

				int staffIndexMin;
				int staffIndexMax;
				if (noteStop.isRestStop()) {
					staffIndexMin = 5;
					staffIndexMax = 5;
				} else {
					staffIndexMax = -1;
					staffIndexMin = -1;
					for (SingleNote singleNote : noteStop.getNotes()) {
						int staffIndex = Drumset.getStaffIndexForNoteIndex(singleNote.getIndex());
						if (staffIndexMax == -1) {
							staffIndexMax = staffIndex;
						} else {
							staffIndexMax = Math.max(staffIndexMax, staffIndex);
						}
						if (staffIndexMin == -1) {
							staffIndexMin = staffIndex;
						} else {
							staffIndexMin = Math.min(staffIndexMin, staffIndex);
						}
					}
				}

				if (stemUp) {
					xCoordinates.add(noteStopRenderInfo.getX() + normalCharWidth - 1.5f * stemWidth);
					y1Coordinates.add(Drumset.getNoteHeadY(staffIndexMin, staffYTop, staffHalfLineHeight));
					// The stem runs from the head at one extreme of the chord to 6 half-line
					// heights beyond the head at the other extreme.
					y2Coordinates.add(Drumset.getNoteHeadY(staffIndexMax, staffYTop, staffHalfLineHeight) - 6 * staffHalfLineHeight);
				} else {
					xCoordinates.add(noteStopRenderInfo.getX() + songFormat.getStaffSize() * 0.055f);
					y1Coordinates.add(Drumset.getNoteHeadY(staffIndexMax, staffYTop, staffHalfLineHeight));
					y2Coordinates.add(Drumset.getNoteHeadY(staffIndexMin, staffYTop, staffHalfLineHeight) + 6 * staffHalfLineHeight);
				}
			} else {

				int staffIndexMin;
				int staffIndexMax;
				if (noteStop.isRestStop()) {
					// Second-layer rests sit at staff index 3, below the first-layer rest position
					// of 5.
					staffIndexMin = 3;
					staffIndexMax = 3;
				} else {
					staffIndexMax = -1;
					staffIndexMin = -1;
					for (SingleNote singleNote : noteStop.getNotes()) {
						int staffIndex = Drumset.getStaffIndexForNoteIndex(singleNote.getIndex());
						if (staffIndexMax == -1) {
							staffIndexMax = staffIndex;
						} else {
							staffIndexMax = Math.max(staffIndexMax, staffIndex);
						}
						if (staffIndexMin == -1) {
							staffIndexMin = staffIndex;
						} else {
							staffIndexMin = Math.min(staffIndexMin, staffIndex);
						}
					}
				}

				xCoordinates.add(noteStopRenderInfo.getX() + songFormat.getStaffSize() * 0.07f);
				y1Coordinates.add(Drumset.getNoteHeadY(staffIndexMax, staffYTop, staffHalfLineHeight));
				y2Coordinates.add(Drumset.getNoteHeadY(staffIndexMin, staffYTop, staffHalfLineHeight) + 6 * staffHalfLineHeight);
			}
		}

		float leftMostNoteX1 = xCoordinates.get(0);
		float rightMostNoteX1 = xCoordinates.get(xCoordinates.size() - 1);

		float y1 = y2Coordinates.get(0);
		float y2 = y2Coordinates.get(y2Coordinates.size() - 1);

		// Slope of the straight line through the first and last stem ends. For example, y going
		// from 100 at x=10 to 130 at x=50 gives 0.75.
		float dydx = (y2 - y1) / (rightMostNoteX1 - leftMostNoteX1);

		// The slope is capped at 0.15 for more than 3 stops and at 0.3 otherwise. The 0.75 from
		// the example becomes 0.3 for a group of three.
		if (xCoordinates.size() > 3) {
			float k = 0.15f;
			if (dydx > k) {
				dydx = k;
			} else if (dydx < -k) {
				dydx = -k;
			}
		} else {
			float k = 0.3f;
			if (dydx > k) {
				dydx = k;
			} else if (dydx < -k) {
				dydx = -k;
			}
		}

		a = dydx;
		// b makes the line pass exactly through the first stem end, so the loop below starts at
		// index 1.
		b = y1 - a * leftMostNoteX1;


		// Only b is shifted, never the slope. The beam moves outward until no stem end lies beyond
		// it, so each stem keeps at least its minimum length. With stem up, a line value larger
		// than y means the beam would sit below that stem's tip.
		for (int i = 1; i < xCoordinates.size(); i++) {
			float x = xCoordinates.get(i);
			float y = y2Coordinates.get(i);

			float yEqual = a * x + b;
			if (stemUp) {
				if (yEqual > y) {
					b = y - a * x;
				}
			} else {
				if (yEqual < y) {
					b = y - a * x;
				}
			}
		}

		// The stem ends are replaced by points on the final beam line, so every stem ends exactly
		// on the beam.
		y2Coordinates.clear();
		for (int i = 0; i < xCoordinates.size(); i++) {
			float x = xCoordinates.get(i);
			float y = a * x + b;
			y2Coordinates.add(y);
		}

		beamingGroupRenderInfo.setXCoordinates(xCoordinates);
		beamingGroupRenderInfo.setY1Coordinates(y1Coordinates);
		beamingGroupRenderInfo.setY2Coordinates(y2Coordinates);

		beamingGroupRenderInfo.setA(a);
		beamingGroupRenderInfo.setB(b);

		beamingGroupRenderInfo.setStemUp(stemUp);

		return beamingGroupRenderInfo;

	}


	/**
	 * Tuplet bracket line for pitched instruments. The clef of the first stop in the group is used
	 * for the whole group.
	 */
	private TupletGroupRenderInfo calculateTupletGroupRenderInfoForPitchInstruments(TupletGroup tupletGroup, List<NoteStopRenderInfo> nonEmptyNoteStopRenderInfos, boolean firstLayer) {

		TupletGroupRenderInfo tupletGroupRenderInfo = new TupletGroupRenderInfo();
		tupletGroupRenderInfo.setTupletGroup(tupletGroup);
		tupletGroupRenderInfo.setNoteStopRenderInfos(new ArrayList<>());
		float normalCharWidth = fontFactory.getNormalNoteCharWidthOfFontSizePDF(songFormat.getStaffSize());
		float a;
		float b;

		Clef clef = findClefForNoteStop(nonEmptyNoteStopRenderInfos.get(tupletGroup.getBegin()).getNoteStop());

		// The bracket goes below the notes only for the second layer in two-layer mode. A
		// single-layer staff always puts it above.
		boolean barBelow = twoLayerMode && !firstLayer;

		//initialize
		List<Float> xCoordinates = new ArrayList<>();
		List<Float> yCoordinates = new ArrayList<>();

		//prefill coordinates
		for (int i = tupletGroup.getBegin(); i <= tupletGroup.getEnd(); i++) {

			NoteStopRenderInfo noteStopRenderInfo = nonEmptyNoteStopRenderInfos.get(i);

			NoteStop noteStop = noteStopRenderInfo.getNoteStop();
			xCoordinates.add(noteStopRenderInfo.getX());
			if (noteStop.isRestStop()) {
				if (barBelow) {
					// Rests give fixed heights: 8 half-lines below the bottom line, or 4 above the
					// top line.
					yCoordinates.add(staffYBottom + staffHalfLineHeight * 8);
				} else {
					yCoordinates.add(staffYTop - staffHalfLineHeight * 4);
				}
			} else if (barBelow) {
				// The bracket is placed 2 half-lines below the lowest head, plus 6 more when the
				// stem points down past the head.
				float yMin = fontFactory.getNoteHeadY(noteStop.getLowestNoteIndex(), clef, staffYTop, staffHalfLineHeight, false) + 2 * staffHalfLineHeight;
				if (noteStop.useStem()) {
					yMin += staffHalfLineHeight * 6;
				}
				// The bracket is never placed closer than 4 half-lines below the bottom staff
				// line.
				if (yMin < staffYBottom + 4 * staffHalfLineHeight) {
					yMin = staffYBottom + 4 * staffHalfLineHeight;
				}
				yCoordinates.add(yMin);
			} else {
				float yMax = fontFactory.getNoteHeadY(noteStop.getHighestNoteIndex(), clef, staffYTop, staffHalfLineHeight, false) - 3 * staffHalfLineHeight;
				// Room for the stem is added only when it points up. In two-layer mode first-layer
				// stems are always up.
				if (noteStop.useStem() && (twoLayerMode || noteStop.isStemUp(clef))) {
					yMax -= staffHalfLineHeight * 6;
				}
				// The bracket is never placed closer than 2 half-lines above the top staff line.
				if (yMax > staffYTop - 2 * staffHalfLineHeight) {
					yMax = staffYTop - 2 * staffHalfLineHeight;
				}
				yCoordinates.add(yMax);
			}

		}

		// The bracket extends past the outer stops to cover the note heads. The extra width
		// differs between the below and above placements.
		float leftMostNoteX1 = xCoordinates.get(0) - (barBelow ? normalCharWidth / 2 : 1);
		float rightMostNoteX1 = xCoordinates.get(xCoordinates.size() - 1) + (barBelow ? normalCharWidth : 1 + normalCharWidth);

		float y1 = yCoordinates.get(0);
		float y2 = yCoordinates.get(yCoordinates.size() - 1);

		float dydx = (y2 - y1) / (rightMostNoteX1 - leftMostNoteX1);

		if (xCoordinates.size() > 3) {
			float k = 0.15f;
			if (dydx > k) {
				dydx = k;
			} else if (dydx < -k) {
				dydx = -k;
			}
		} else {
			float k = 0.3f;
			if (dydx > k) {
				dydx = k;
			} else if (dydx < -k) {
				dydx = -k;
			}
		}

		a = dydx;
		b = y1 - a * leftMostNoteX1;


		for (int i = 1; i < xCoordinates.size(); i++) {
			float x = xCoordinates.get(i);
			float y = yCoordinates.get(i);

			float yEqual = a * x + b;

			if (barBelow) {
				if (yEqual < y) {
					b = y - a * x;
				}
			} else {
				// For a bracket above the notes, a smaller y is higher, so b is lowered whenever a
				// stop would poke above the line.
				if (yEqual > y) {
					b = y - a * x;
				}
			}
		}

		tupletGroupRenderInfo.setX1(leftMostNoteX1);
		tupletGroupRenderInfo.setY1(a * leftMostNoteX1 + b);
		tupletGroupRenderInfo.setX2(rightMostNoteX1);
		tupletGroupRenderInfo.setY2(a * rightMostNoteX1 + b);
		// The two middle points leave a gap 1.5 note-character widths wide, centered on the
		// bracket.
		tupletGroupRenderInfo.setXMiddle1(((tupletGroupRenderInfo.getX1() + tupletGroupRenderInfo.getX2()) / 2) - 0.75f * normalCharWidth);
		tupletGroupRenderInfo.setYMiddle1(a * tupletGroupRenderInfo.getXMiddle1() + b);
		tupletGroupRenderInfo.setXMiddle2(((tupletGroupRenderInfo.getX1() + tupletGroupRenderInfo.getX2()) / 2) + 0.75f * normalCharWidth);
		tupletGroupRenderInfo.setYMiddle2(a * tupletGroupRenderInfo.getXMiddle2() + b);

		tupletGroupRenderInfo.setA(a);
		tupletGroupRenderInfo.setB(b);
		tupletGroupRenderInfo.setTupletBarBelow(barBelow);

		return tupletGroupRenderInfo;
	}

	/**
	 * Same as the pitched version, but positions come from drumset staff indices. Here the bracket
	 * goes below for any second-layer group, whatever the value of twoLayerMode.
	 */
	private TupletGroupRenderInfo calculateTupletGroupRenderInfoForDrumset(TupletGroup tupletGroup, List<NoteStopRenderInfo> nonEmptyNoteStopRenderInfos, boolean firstLayer) {

		TupletGroupRenderInfo tupletGroupRenderInfo = new TupletGroupRenderInfo();
		tupletGroupRenderInfo.setTupletGroup(tupletGroup);
		tupletGroupRenderInfo.setNoteStopRenderInfos(new ArrayList<>());
		float normalCharWidth = fontFactory.getNormalNoteCharWidthOfFontSizePDF(songFormat.getStaffSize());
		float a;
		float b;

		// In this method the clef only feeds isStemUp.
		Clef clef = findClefForNoteStop(nonEmptyNoteStopRenderInfos.get(tupletGroup.getBegin()).getNoteStop());

		//initialize
		List<Float> xCoordinates = new ArrayList<>();
		List<Float> yCoordinates = new ArrayList<>();

		//prefill coordinates
		for (int i = tupletGroup.getBegin(); i <= tupletGroup.getEnd(); i++) {

			NoteStopRenderInfo noteStopRenderInfo = nonEmptyNoteStopRenderInfos.get(i);

			NoteStop noteStop = noteStopRenderInfo.getNoteStop();
			xCoordinates.add(noteStopRenderInfo.getX());
			if (noteStop.isRestStop()) {
				if (!firstLayer) {
					yCoordinates.add(staffYBottom + staffHalfLineHeight * 8);
				} else {
					yCoordinates.add(staffYTop - staffHalfLineHeight * 4);
				}
			} else if (!firstLayer) {
				int noteIndexWithLowestStaffIndex = Drumset.getNoteIndexHasLowestStaffIndex(noteStop);
				int staffIndexLowest = Drumset.getStaffIndexForNoteIndex(noteIndexWithLowestStaffIndex);
				float yMin = Drumset.getNoteHeadY(staffIndexLowest, staffYTop, staffHalfLineHeight) + 2 * staffHalfLineHeight;
				if (noteStop.useStem()) {
					yMin += staffHalfLineHeight * 6;
				}
				if (yMin < staffYBottom + 4 * staffHalfLineHeight) {
					yMin = staffYBottom + 4 * staffHalfLineHeight;
				}
				yCoordinates.add(yMin);
			} else {
				int noteIndexWithHighestStaffIndex = Drumset.getNoteIndexHasHighestStaffIndex(noteStop);
				int staffIndexHighest = Drumset.getStaffIndexForNoteIndex(noteIndexWithHighestStaffIndex);
				float yMax = Drumset.getNoteHeadY(staffIndexHighest, staffYTop, staffHalfLineHeight) - 3 * staffHalfLineHeight;
				if (noteStop.useStem() && (twoLayerMode || noteStop.isStemUp(clef))) {
					yMax -= staffHalfLineHeight * 6;
				}
				if (yMax > staffYTop - 2 * staffHalfLineHeight) {
					yMax = staffYTop - 2 * staffHalfLineHeight;
				}
				yCoordinates.add(yMax);
			}

		}

		float leftMostNoteX1 = xCoordinates.get(0) - (firstLayer ? 1 : normalCharWidth / 2);
		float rightMostNoteX1 = xCoordinates.get(xCoordinates.size() - 1) + (firstLayer ? 1 + normalCharWidth : normalCharWidth);

		//trendline y = ax + b through the first and last positions
		float y1 = yCoordinates.get(0);
		float y2 = yCoordinates.get(yCoordinates.size() - 1);

		float dydx = (y2 - y1) / (rightMostNoteX1 - leftMostNoteX1);

		if (xCoordinates.size() > 3) {
			float k = 0.15f;
			if (dydx > k) {
				dydx = k;
			} else if (dydx < -k) {
				dydx = -k;
			}
		} else {
			float k = 0.3f;
			if (dydx > k) {
				dydx = k;
			} else if (dydx < -k) {
				dydx = -k;
			}
		}

		a = dydx;
		b = y1 - a * leftMostNoteX1;


		for (int i = 1; i < xCoordinates.size(); i++) {
			float x = xCoordinates.get(i);
			float y = yCoordinates.get(i);

			float yEqual = a * x + b;

			if (firstLayer) {
				if (yEqual > y) {
					b = y - a * x;
				}
			} else {
				if (yEqual < y) {
					b = y - a * x;
				}
			}
		}

		tupletGroupRenderInfo.setX1(leftMostNoteX1);
		tupletGroupRenderInfo.setY1(a * leftMostNoteX1 + b);
		tupletGroupRenderInfo.setX2(rightMostNoteX1);
		tupletGroupRenderInfo.setY2(a * rightMostNoteX1 + b);
		tupletGroupRenderInfo.setXMiddle1(((tupletGroupRenderInfo.getX1() + tupletGroupRenderInfo.getX2()) / 2) - 0.75f * normalCharWidth);
		tupletGroupRenderInfo.setYMiddle1(a * tupletGroupRenderInfo.getXMiddle1() + b);
		tupletGroupRenderInfo.setXMiddle2(((tupletGroupRenderInfo.getX1() + tupletGroupRenderInfo.getX2()) / 2) + 0.75f * normalCharWidth);
		tupletGroupRenderInfo.setYMiddle2(a * tupletGroupRenderInfo.getXMiddle2() + b);

		tupletGroupRenderInfo.setA(a);
		tupletGroupRenderInfo.setB(b);
		tupletGroupRenderInfo.setTupletBarBelow(!firstLayer);

		return tupletGroupRenderInfo;
	}

	/**
	 * Returns G when the stop is found in neither list. Layer 1 looks in noteStops; every other
	 * layer value looks in noteStops2. A grace-note mapping entry overrides both. The lookup is by
	 * indexOf, which is linear in the list size.
	 */
	private Clef findClefForNoteStop(NoteStop noteStop) {
		Clef clef = Clef.G;
		int index;
		if (noteStop.getLayer() == 1) {
			index = noteStops.indexOf(noteStop);
			if (index != -1) {
				clef = clefsForNoteStops.get(index);
			}
		} else {
			index = noteStops2.indexOf(noteStop);
			if (index != -1) {
				clef = clefsForNoteStops2.get(index);
			}
		}
		if (clefsForGraceNoteStopsMapping.containsKey(noteStop)) {
			clef = clefsForGraceNoteStopsMapping.get(noteStop);
		}
		return clef;
	}

	/**
	 * Splits the stops into runs of consecutive stops whose length in 1920ths is at most that of
	 * lowestTiming. A longer stop ends the current run. For example, with lowestTiming worth 240
	 * and stop lengths 240, 240, 480, 240, the groups are [0,1] and [3,3]. A single-stop group is
	 * possible. An empty input gives an empty list.
	 */
	private List<BeamingGroup> calculateBeamingGroupsOfTiming(Timing lowestTiming, List<NoteStopRenderInfo> beamNoteStopRenderInfos) {
		short bakedTiming = MusicTheoryHelper.getNumOf1920thsForTiming(lowestTiming);

		List<BeamingGroup> beamingGroupList = new ArrayList<>();

		int begin = -1;
		for (int i = 0; i < beamNoteStopRenderInfos.size(); i++) {

			short timing = MusicTheoryHelper.getNumOf1920thsForTiming(beamNoteStopRenderInfos.get(i).getNoteStop().getTiming());

			if (timing <= bakedTiming) {

				if (begin == -1) {
					begin = i;
				}
				// A run still open at the last stop is closed here, because no longer stop follows
				// to close it.
				if (i == beamNoteStopRenderInfos.size() - 1) {
					//one last beam group
					BeamingGroup beamingGroup = new BeamingGroup();
					beamingGroup.setBegin(begin);
					beamingGroup.setEnd(i);
					beamingGroupList.add(beamingGroup);
					begin = -1;
				}
			} else {
				if (begin != -1) {
					BeamingGroup beamingGroup = new BeamingGroup();
					beamingGroup.setBegin(begin);
					beamingGroup.setEnd(i - 1);
					beamingGroupList.add(beamingGroup);
					begin = -1;
				}
			}

		}
		return beamingGroupList;
	}

	public MusicStaffRenderInfo getMusicStaffRenderInfo() {
		return musicStaffRenderInfo;
	}

	public String getStaffSignature() {
		return staffSignature;
	}

    public void setStaffSignature(String staffSignature) {
        this.staffSignature = staffSignature;
    }

    public Song getSong() {
		return song;
	}

	public void setSong(Song song) {
		this.song = song;
	}

	public NoteTrack getTrack() {
		return track;
	}

	public void setTrack(NoteTrack track) {
		this.track = track;
	}

	public Instrument getInstrument() {
		return instrument;
	}

	public void setInstrument(Instrument instrument) {
		this.instrument = instrument;
	}

	public Clef getStaffClef() {
		return staffClef;
	}

	public void setStaffClef(Clef staffClef) {
		this.staffClef = staffClef;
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

	public boolean isFirstStaff() {
		return firstStaff;
	}

	public void setFirstStaff(boolean firstStaff) {
		this.firstStaff = firstStaff;
	}

	public boolean isLastStaff() {
		return lastStaff;
	}

	public void setLastStaff(boolean lastStaff) {
		this.lastStaff = lastStaff;
	}

	public boolean isTwoLayerMode() {
		return twoLayerMode;
	}

	public void setTwoLayerMode(boolean twoLayerMode) {
		this.twoLayerMode = twoLayerMode;
	}

	public boolean isShowTimeSignatureForEmptyFirstStaff() {
		return showTimeSignatureForEmptyFirstStaff;
	}

	public void setShowTimeSignatureForEmptyFirstStaff(boolean showTimeSignatureForEmptyFirstStaff) {
		this.showTimeSignatureForEmptyFirstStaff = showTimeSignatureForEmptyFirstStaff;
	}

	public boolean isDrawAboveStaffConnector() {
		return drawAboveStaffConnector;
	}

	public void setDrawAboveStaffConnector(boolean drawAboveStaffConnector) {
		this.drawAboveStaffConnector = drawAboveStaffConnector;
	}

	public boolean isDrawBelowStaffConnector() {
		return drawBelowStaffConnector;
	}

	public void setDrawBelowStaffConnector(boolean drawBelowStaffConnector) {
		this.drawBelowStaffConnector = drawBelowStaffConnector;
	}

}
