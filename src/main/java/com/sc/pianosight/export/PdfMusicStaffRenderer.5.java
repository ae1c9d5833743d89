package com.sc.pianosight.export;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.sc.pianosight.model.music.BarLine;
import com.sc.pianosight.model.music.Clef;
import com.sc.pianosight.model.music.Dynamics;
import com.sc.pianosight.model.music.Ending;
import com.sc.pianosight.model.music.Instrument;
import com.sc.pianosight.model.music.MusicInstruments;
import com.sc.pianosight.model.music.MusicTheoryHelper;
import com.sc.pianosight.model.music.NoteStop;
import com.sc.pianosight.model.music.NoteTrack;
import com.sc.pianosight.model.music.RepeatDirection;
import com.sc.pianosight.model.music.SongFormat;
import com.sc.pianosight.model.music.TimeSignature;
import com.sc.pianosight.model.music.Tone;
import com.sc.pianosight.render.ascii.MusicStaffASCII;
import com.sc.pianosight.render.helper.MusicStaffFontFactory;
import com.sc.pianosight.render.helper.TextUtils;
import com.sc.pianosight.render.model.CharRenderInfo;
import com.sc.pianosight.render.model.MeasureRenderInfo;
import com.sc.pianosight.render.model.MusicStaffRenderInfo;
import com.sc.pianosight.render.model.NoteStopRenderInfo;
import com.sc.pianosight.render.model.TimeSignatureRenderInfo;
import java.util.List;

/**
 * Draws one staff line of a score onto a PDF canvas. Measures are laid out left to right, the
 * staff lines are drawn over them, and beams, slurs, lyrics, chords, dynamics and comments follow.
 * All y values are relative to frame.top.
 */
public class PdfMusicStaffRenderer {

	/**
	 * The render info object that has all info needed for the actual rendering
	 */
	private MusicStaffRenderInfo musicStaffRenderInfo;

	/**
	 * Only read when there are no measures to lay out, to draw clef, key and time signature on an
	 * empty staff.
	 */
	private TimeSignature timeSignature;
	private Tone tone;
	private Clef staffClef;

	private Instrument instrument;

	/**
	 * Render x positions of the note stops, in the same order as the note stops.
	 */
	private List<Float> noteStopRenderPositions;
	/**
	 * Must be parallel to noteStopRenderPositions, with at least as many entries, because draw()
	 * indexes both with the same i.
	 */
	private List<NoteStop> noteStops;

	/**
	 * Second track: x positions parallel to noteStops2, used only for that track's comments.
	 */
	private List<Float> noteStopRenderPositions2;
	private List<NoteStop> noteStops2;

	/**
	 * The track info as note source
	 */
	private NoteTrack track;

	/**
	 * The global format information for the score/song
	 */
	private SongFormat songFormat;

	/**
	 * Dimension/bound of the whole render
	 */
	Rect frame;

	/**
	 * Half the distance between two staff lines
	 */
	float staffHalfLineHeight;

	/**
	 * The staff height depending on staff size
	 */
	float staffHeight;

	/**
	 * Y of the bottom staff line, relative to the top of the "frame"
	 */
	float staffYBottom;

	/**
	 * Y of the top staff line, relative to the top of the "frame"
	 */
	float staffYTop;

	/**
	 * Width of the staff render
	 */
	float renderWidth;
	
	/**
	 * Measure number drawn at the start of the staff, -1 for none
	 */
	private int measureLineNumber;

	/**
	 * Need to be set by caller for lyrics to render
	 */
	int numOfLyricLines;

	/**
	 * Font factory specific to the "Musical" font used in the ASCII characters.
	 */
	MusicStaffFontFactory fontFactory;

	/**
	 * Commonly used text fonts
	 */
	Typeface textFont;
	Typeface textFontItalic;

	Typeface textFontBold;
	Typeface textFontBoldItalic;
	Typeface dynamicFont;


	/**
	 * Default height of the slur curves
	 */
	float defaultSlurHeight;

	/**
	 * Font and font size for rendering the font
	 * Color is used for font render as well.
	 */
	Typeface font;
	float fontSize;
	int color;

	/**
	 * For calculating note symbol position "cursor"
	 */
	float emptyNoteCharWidth;
	/**
	 * Only takes effect on an empty staff that is also the first staff.
	 */
	private boolean showTimeSignatureForEmptyFirstStaff;

	/**
	 * As the connector between when it looks like grand staff
	 */
	private boolean drawAboveStaffConnector;
	private boolean drawBelowStaffConnector;
	
	private boolean firstStaff;

	
	
	/**
	 * Needs songFormat, fontFactory, frame and both position/note-stop list pairs set. With no
	 * render info it also needs staffClef, tone and, on the first staff, timeSignature.
	 */
	public void draw(Canvas canvas) {
		// Example: a note space of 30 gives slurs a default height of 6.
		defaultSlurHeight = songFormat.getNoteSpace() * 0.2f;

		// Running left edge of the current measure. Character x values are relative to their
		// measure, so each one is offset by this.
		float xTravel = 0;
		List<MeasureRenderInfo> measureRenderInfos;

		float wholeNoteCharWidth = fontFactory.getWholeNoteCharWidthOfFontSizePDF(songFormat.getStaffSize());

		int barlineAscii = 0;
		float barlineWidth = 0;

		if (musicStaffRenderInfo != null) {
			measureRenderInfos = musicStaffRenderInfo.getMeasureRenderInfos();
			for (int i = 0; i < measureRenderInfos.size(); i++) {
				MeasureRenderInfo measureRenderInfo = measureRenderInfos.get(i);
				if (measureRenderInfo.isShowTempo()) {
					drawMeasureTempo(canvas, measureRenderInfo.getMeasure().getTempo(), xTravel);
				}
				if (measureRenderInfo.getClefAndToneRenderInfo() != null) {
					drawStringOnStaff(canvas, measureRenderInfo.getClefAndToneRenderInfo().getText(), 
							measureRenderInfo.getClefAndToneRenderInfo().getX() + xTravel, color);
				}
				if (measureRenderInfo.getTimeSignatureRenderInfo() != null) {
					TimeSignatureRenderInfo timeSignatureRenderInfo = measureRenderInfo.getTimeSignatureRenderInfo();
					if (timeSignatureRenderInfo.getTextIndicator() != null) {
						drawStringOnStaff(canvas, timeSignatureRenderInfo.getTextIndicator(), 
								timeSignatureRenderInfo.getTextIndicatorX() + xTravel, color);
					} else {
						drawStringOnStaff(canvas, timeSignatureRenderInfo.getNumeratorText(), 
								timeSignatureRenderInfo.getNumeratorX() + xTravel, color);
						drawStringOnStaff(canvas, timeSignatureRenderInfo.getDenominatorText(), 
								timeSignatureRenderInfo.getDenominatorX() + xTravel, color);
					}
				}
				float xStartOfRendering = xTravel;
				float xShiftDueToTimeSignature = 0;
				// A repeat-begin sign inside the line is drawn as part of the previous measure's
				// bar line, so only the first measure draws its own sign.
				if (i == 0 && measureRenderInfo.isRepeatBegin()) {
					drawStringOnStaff(canvas, "#", xStartOfRendering + measureRenderInfo.getxRepeatBegin(), color);
					xShiftDueToTimeSignature = measureRenderInfo.getxRepeatBegin();
				}

				if (measureRenderInfo.getEnding() == Ending.ENDING_FIRST
						|| measureRenderInfo.getEnding() == Ending.ENDING_SECOND) {

					// On the first measure the bracket clears the clef and key area. Without a
					// repeat begin it starts 30 in and is 30 shorter, so a 200-wide measure gets a
					// bracket from 30 to 200. With a repeat begin, xEnding already includes that
					// offset, and the width shrinks by the same amount.
					float xShiftDueToTimeSignatureFinal = 30;
					float jotWidth = measureRenderInfo.getWidth();
					float xEnding = xShiftDueToTimeSignature + xStartOfRendering;
					if (i == 0) {
						if (!measureRenderInfo.isRepeatBegin()) {
							xEnding += xShiftDueToTimeSignatureFinal;
							jotWidth -= xShiftDueToTimeSignatureFinal;
						} else {

							jotWidth -= measureRenderInfo.getxRepeatBegin();
						}
					}

					if (measureRenderInfo.getEnding() == Ending.ENDING_FIRST) {
						drawEnding(canvas, true, 
								xEnding, jotWidth);
					} else {
						drawEnding(canvas, false, 
								xEnding, jotWidth);
					}
				}

				if (measureRenderInfo.getRepeatDirection() == RepeatDirection.SEGNO) {
					int xShiftForSign = 0;
					if (i == 0) {
						if (!measureRenderInfo.isRepeatBegin()) {
							// Same clearance as the ending bracket, for the segno sign on a first
							// measure without a repeat begin.
							xShiftForSign = 25;
						}
					}
					drawStringOnStaff(canvas, "Y", xShiftForSign + (xShiftDueToTimeSignature + xStartOfRendering), color);
				}
				if (measureRenderInfo.getRepeatDirection() == RepeatDirection.CODA) {
					int xShiftForSign = 0;
					if (i == 0) {
						if (!measureRenderInfo.isRepeatBegin()) {
							xShiftForSign = 25;
						}
					}

					drawStringOnStaff(canvas, "Z", (xShiftDueToTimeSignature + xStartOfRendering) + xShiftForSign, color);
				}
				if (measureRenderInfo.getMeasureMarker() != null 
						&& measureRenderInfo.getMeasureMarker().length() > 0) {
					MeasureRenderInfo firstMeasureRenderInfo 
							= measureRenderInfos.get(0);
					
					drawMeasureMarker(canvas, measureRenderInfo.getMeasureMarker(), 10 + xTravel, true);
				}

				for (NoteStopRenderInfo noteStopRenderInfo : measureRenderInfo.getNoteStopRenderInfos()) {
					if (noteStopRenderInfo.getCharRenderInfos() == null) {
						continue;
					}
					boolean drawWholeMeasureRest = noteStopRenderInfo.getNoteStop() != null 
							&& noteStopRenderInfo.getNoteStop().isWholeMeasureRest();

					for (CharRenderInfo charRenderInfo : noteStopRenderInfo.getCharRenderInfos()) {
						float x = -1;
						// A whole-measure rest ignores its own x and is centred in the measure's
						// content. Example: a centre of 40 and a glyph width of 10 put it at 35.
						if (drawWholeMeasureRest) {
							x = xTravel + measureRenderInfo.getXCenterContent() - wholeNoteCharWidth / 2;
						} else {
							x = xTravel + charRenderInfo.getX();
						}
						if (charRenderInfo.isNeedAdjustY()) {
							// adjust y to be the coordinates
							float y = -charRenderInfo.getY();
							drawChar(canvas, charRenderInfo.getC(), x, y);
						} else {
							drawChar(canvas, charRenderInfo.getC(), x, color);
						}
					}
					// draw the grace note
					if (noteStopRenderInfo.getGracedNoteStopRenderInfos() != null) {
						for (NoteStopRenderInfo noteStopRenderInfoGrace : noteStopRenderInfo.getGracedNoteStopRenderInfos()) {
							for (CharRenderInfo charRenderInfo : noteStopRenderInfoGrace.getCharRenderInfos()) {
								float x = charRenderInfo.getX() + xTravel;
								float y = -charRenderInfo.getY();
								drawChar(canvas, charRenderInfo.getC(), x, y);
							}
						}
					}
				}

				// 2nd staff/track rendering
				for (NoteStopRenderInfo noteStopRenderInfo2 
						: measureRenderInfo.getNoteStopRenderInfos2()) {
					if (noteStopRenderInfo2.getCharRenderInfos() == null) {
						continue;
					}

					boolean drawWholeMeasureRest = noteStopRenderInfo2.getNoteStop() != null 
							&& noteStopRenderInfo2.getNoteStop().isWholeMeasureRest();

					for (CharRenderInfo charRenderInfo : noteStopRenderInfo2.getCharRenderInfos()) {
						float x = -1;
						if (drawWholeMeasureRest) {
							x = measureRenderInfo.getXCenterContent() + xTravel - wholeNoteCharWidth / 2;
						} else {
							x = charRenderInfo.getX() + xTravel;
						}

						if (charRenderInfo.isNeedAdjustY()) {
							// adjust y to be the coordinates
							float y = -charRenderInfo.getY();
							drawChar(canvas, charRenderInfo.getC(), x, y);
						} else {
							drawChar(canvas, charRenderInfo.getC(), x, color);
						}
					}
					// draw the grace note
					if (noteStopRenderInfo2.getGracedNoteStopRenderInfos() != null) {
						for (NoteStopRenderInfo noteStopRenderInfoGrace : noteStopRenderInfo2.getGracedNoteStopRenderInfos()) {
							for (CharRenderInfo charRenderInfo : noteStopRenderInfoGrace.getCharRenderInfos()) {
								float x = charRenderInfo.getX() + xTravel;
								float y = -charRenderInfo.getY();
								drawChar(canvas, charRenderInfo.getC(), x, y);
							}
						}
					}
				}

				// Advanced before the repeat text and bar line, so both are aligned to this
				// measure's right end.
				xTravel += measureRenderInfo.getWidth();
				String repeatTextInd = null;

				switch (measureRenderInfo.getRepeatDirection()) {
				case DA_CAPO:
					repeatTextInd = "D.C";
					break;
				case DA_SEGNO:
					repeatTextInd = "D.S";
					break;
				case DC_AL_FINE:
					repeatTextInd = "D.C al Fine";
					break;
				case DS_AL_FINE:
					repeatTextInd = "D.S al Fine";
					break;
				case DC_AL_CODA:
					repeatTextInd = "D.C al Coda";
					break;
				case DS_AL_CODA:
					repeatTextInd = "D.S al Coda";
					break;
				case TO_CODA:
					repeatTextInd = "To Coda";
					break;
				case FINE:
					repeatTextInd = "Fine";
					break;
				default:
					break;
				}

				if (repeatTextInd != null) {
					float width = TextUtils.getTextWidth(repeatTextInd, fontFactory.getMarkerFontSizeOfStaffSizePDF(songFormat.getStaffSize()));
					drawRepeatDirection(canvas, repeatTextInd, 
							xTravel - width);
				}

				// the last measure's bar line is drawn after the staff lines
				if (i < measureRenderInfos.size() - 1) {
					MeasureRenderInfo measureRenderInfoNext = measureRenderInfos.get(i + 1);
					char cBar = 0;
					float xTravelskip = 0;

					// Repeat flags are checked before the bar line type, so a double or final bar
					// line on a repeating measure is never drawn.
					if (measureRenderInfo.isRepeatEnd() && !measureRenderInfoNext.isRepeatBegin()) {
						cBar = (char) 36;
						xTravelskip = wholeNoteCharWidth;
					} else if (!measureRenderInfo.isRepeatEnd() && measureRenderInfoNext.isRepeatBegin()) {
						cBar = (char) 35;
					} else if (measureRenderInfo.isRepeatEnd() && measureRenderInfoNext.isRepeatBegin()) {
						cBar = (char) 34;
						xTravelskip = wholeNoteCharWidth;
					} else if (measureRenderInfo.getBarLine() == BarLine.BARLINE_DOUBLE) {
						cBar = (char) 1024;						
						xTravelskip = emptyNoteCharWidth;
					} else if (measureRenderInfo.getBarLine() == BarLine.BARLINE_FINAL) {
						cBar = (char) 1025;
						xTravelskip = emptyNoteCharWidth;
					} else {
						cBar = (char) 38;
						xTravelskip = emptyNoteCharWidth;
					}

					// Drawn inside the measure's right edge, shifted left by the glyph's advance.
					drawChar(canvas, cBar, xTravel - xTravelskip, color);

					if (MusicInstruments.useGrandClef(instrument)) {
						// An accompaniment staff joins upward to the staff above. Any other staff
						// joins downward toward the bottom of the frame.
						boolean drawUp = this.track.isAccompany(); // if the staff is an accompany staff, then draw up, otherwise, draw down
						drawBarLineConnector(canvas, drawUp, cBar, xTravel - xTravelskip, drawUp ? this.staffYTop : this.staffYBottom);
					}

				} else {
					// last measure, still need to a bar line
					if (measureRenderInfo.isRepeatEnd()) {
						// The last bar line is only chosen here. It is drawn after the staff
						// lines, right-aligned to renderWidth.
						barlineWidth = fontFactory.getRepeatEndWidthOfFontSizePDF(songFormat.getStaffSize());
						barlineAscii = 36;
					} else {
						if (measureRenderInfo.getBarLine() == BarLine.BARLINE_DOUBLE) {
							barlineWidth = fontFactory.getBarLineDoubleWidthOfFontSizePDF(songFormat.getStaffSize());
							barlineAscii = 1024;		
						} else if (measureRenderInfo.getBarLine() == BarLine.BARLINE_FINAL) {
							barlineWidth = fontFactory.getBarLineFinalWidthOfFontSizePDF(songFormat.getStaffSize()); 
							barlineAscii = 1025;	
						} else {
							barlineWidth = fontFactory.getBarLineSingleWidthOfFontSizePDF(songFormat.getStaffSize());
							barlineAscii = 38;	
						}
					}
				}
			}
		} else {
			// empty staff case, needs to draw clef + tone, if there is time signature, draw that as well

			String clef = "'" + MusicStaffASCII.getClefAscii(staffClef, Instrument.GUITAR)
					+ MusicStaffASCII.getToneAscii(tone, staffClef);
			drawStringOnStaff(canvas, clef, 0, color);

			if (firstStaff) { // First staff
				if (showTimeSignatureForEmptyFirstStaff) {
					float clefWidth = getTextWidth(clef, songFormat.getStaffSize());
					String tsNumerator = MusicStaffASCII.getTimeSignatureNumeratorString(timeSignature.getNumerator());
					String tsDenominator = MusicStaffASCII.getTimeSignatureDenominatorString(timeSignature.getDenominator());

					float wTSNumerator = getTextWidth(tsNumerator, songFormat.getStaffSize());
					float wTSDenominator = getTextWidth(tsDenominator, songFormat.getStaffSize());

					// Numerator and denominator are right-aligned to a shared column just past the
					// clef. Example: clef 30, numerator 8 wide and denominator 12 wide give a
					// column at 42, so the numerator starts at 34 and the denominator at 30.
					float xTSNumerator = clefWidth + Math.max(wTSNumerator, wTSDenominator);
					float xTSDenominator = xTSNumerator;

					drawStringOnStaff(canvas, tsNumerator, xTSNumerator - wTSNumerator, color);
					drawStringOnStaff(canvas, tsDenominator, xTSDenominator - wTSDenominator, color);
				}
			}

			barlineWidth = fontFactory.getBarLineSingleWidthOfFontSizePDF(songFormat.getStaffSize());
			barlineAscii = 38;
		}

		float currentY = staffYTop;
		Paint paint = new Paint();
		paint.setFlags(Paint.ANTI_ALIAS_FLAG);
		paint.setAntiAlias(true);
		paint.setStrokeWidth(0.4f);
		// Five lines, 2 half-line heights apart, starting at staffYTop. They span 8 half-line
		// heights in all.
		for (int i = 0; i < 5; i++) {
			canvas.drawLine(frame.left, 
					frame.top + currentY, 
					frame.left + renderWidth, 
					frame.top + currentY, 
					paint);
			currentY += 2 * staffHalfLineHeight;
		}

		// final bar line
		float xPosForFinalBarLineConnector = renderWidth - barlineWidth;

		String sBar = "" + (char)barlineAscii;
		drawStringOnStaff(canvas, sBar, xPosForFinalBarLineConnector, color);

		if (MusicInstruments.useGrandClef(instrument)) {
			boolean drawUp = this.track.isAccompany(); // if the staff is an accompany staff, then draw up, otherwise, draw down
			drawBarLineConnector(canvas, drawUp, (char)barlineAscii, xPosForFinalBarLineConnector, drawUp ? this.staffYTop : this.staffYBottom);
		}

		// Drawn after the staff lines so they sit on top. A drumset staff (NEUTRAL clef) has no
		// grace-note beams, ornaments or octave signs, and uses its own slur variants.
		if (staffClef == Clef.NEUTRAL) {
			// drumset staff
			drawBeams(canvas);	
			drawTupletBars(canvas);
			drawSlursForDrumset(canvas);
			drawSlurTypesForDrumset(canvas);
			drawCrescendos(canvas);
			drawDiminuendos(canvas);
		} else {
			// pitched instruments
			drawBeams(canvas);
			drawBeamsForGraceNoteStops(canvas);
			drawTupletBars(canvas);
			drawSlursForPitchInstruments(canvas);
			drawOrnaments(canvas);
			drawSlurTypes(canvas);
			drawCrescendos(canvas);
			drawDiminuendos(canvas);
			drawOctaveSigns(canvas);
		}
		// Vertical joins at the left edge that link this staff to the frame edge above or below.
		if (drawAboveStaffConnector) {
			canvas.drawLine(frame.left, frame.top, 
					frame.left, frame.top + staffYTop, paint);
		}
		if (drawBelowStaffConnector) {
			canvas.drawLine(frame.left, frame.top + staffYBottom, 
					frame.left, frame.bottom, paint);
		}

		// Draw measure number/staff if needed
		if (measureLineNumber != -1) { // -1 means don't draw
			// The y offset is larger when the staff height is at least 67.5.
			drawStringOnStaff(canvas, measureLineNumber + "", 0, (songFormat.getStaffHeight() >= 67.5 ? 22 : 17), color, textFontBold, 8.0f);
		}

		// draw lyrics and chord
		int lyricLineStartY = frame.height() - 10 * numOfLyricLines; // 10 per lyric line
		for (int i = 0; i < this.noteStopRenderPositions.size(); i++) {
			NoteStop noteStop = this.noteStops.get(i);
			if (noteStop.getLyrics() != null && noteStop.getLyrics().size() > 0) {
				for (int j = 0; j < noteStop.getLyrics().size(); j++) {
					String lyricStr = (String) noteStop.getLyrics().get(j);
					if (lyricStr != null && lyricStr.length() > 0) {
						// Draw the whole lyric centered
						// x is center, y no need for height of texts
						float xWidth = TextUtils.getTextWidth(lyricStr, textFont, songFormat.getLyricFontSize());
						float x = this.noteStopRenderPositions.get(i) - xWidth / 2;

						float y = lyricLineStartY 
								+ (j + 1) * 10 - 5;
						drawStringOnStaff(canvas, lyricStr, x, y, color, textFont, songFormat.getLyricFontSize());
					}

				}
			}
			if (noteStop.getChord() != null) {
				Typeface chordFont = fontFactory.getChordFont();
				String chordStr = noteStop.getChord().toString();
				float xWidth = TextUtils.getTextWidth(chordStr, chordFont, songFormat.getChordFontSize());

				float x = this.noteStopRenderPositions.get(i) - xWidth / 2 + 3; // x is center, y no need for height of texts
				float y = getTopYForNoteStop(noteStop);

				// keep the chord symbol above the staff
				if (y > staffYTop - 7) {
					y = staffYTop - 7;
				}
				

				// Moves the chord 5 higher so it clears the comment, which is drawn at the same
				// clamped height.
				if (noteStop.getComment() != null && noteStop.getComment().length() > 0) {
					y -= 5;
				}
				drawStringOnStaff(canvas, chordStr, x, y - 5, color, chordFont, songFormat.getChordFontSize());
			}

			if (Dynamics.DYNAMICS_NONE != noteStop.getDynamics()) {
				String dynamicStr = MusicTheoryHelper.getStringForDynamics(noteStop.getDynamics());
				float dynamicFontSize = fontFactory.getDynamicsFontSizeOfStaffSizePDF(songFormat.getStaffSize());
				float xWidth = TextUtils.getTextWidth(dynamicStr, dynamicFont, dynamicFontSize);

				float x = this.noteStopRenderPositions.get(i) - xWidth / 2; // x is center, y no need for height of texts
				// Dynamics sit just above the lyric block, not relative to the notes.
				float y = lyricLineStartY - 7;
				drawStringOnStaff(canvas, dynamicStr, x, y, this.color, dynamicFont, dynamicFontSize);
			}

			if (noteStop.getComment() != null && noteStop.getComment().length() > 0) {
				String commentStr = noteStop.getComment();

				float fontSizeComment = fontFactory.getMarkerFontSizeOfStaffSizePDF(songFormat.getStaffSize());
				float width = TextUtils.getTextWidth(commentStr, textFontBoldItalic, fontSizeComment);
				float xCenter = this.noteStopRenderPositions.get(i);
				float x = xCenter - width / 2 + 3; // x is center, y no need for height of texts
				float y = this.getTopYForNoteStop(noteStop);

				// keep the comment above the staff
				if (y > staffYTop - 7) {
					y = staffYTop - 7;
				}
				 
				drawStringOnStaff(canvas, commentStr, x, y - 5, color, textFontItalic, fontSizeComment);
				
			}
		}

		// music comment rendering
		for (int i = 0; i < this.noteStopRenderPositions2.size(); i++) {
			NoteStop noteStop2 = this.noteStops2.get(i);

			if (noteStop2.getComment() != null && noteStop2.getComment().length() > 0) {
				String commentStr = noteStop2.getComment();

				float fontSizeComment = fontFactory.getMarkerFontSizeOfStaffSizePDF(songFormat.getStaffSize());
				float width = TextUtils.getTextWidth(commentStr, textFontBoldItalic, fontSizeComment);
				float xCenter = this.noteStopRenderPositions2.get(i);
				// Second-track comments go below the staff, just above the lyric block, not above
				// the notes like first-track comments.
				float y = lyricLineStartY - 5;
				float x = xCenter - width / 2 + 3; // x is center, y no need for height of texts

				drawStringOnStaff(canvas, commentStr, x, y, color, textFontItalic, fontSizeComment);
			}
		}
	}

	/**
	 * Draws the vertical bar line continuation between grand-staff parts, using the connector
	 * glyph matching the bar line glyph. An unknown bar glyph maps to character 0.
	 */
	private void drawBarLineConnector(Canvas canvas, boolean drawUp, char cBar, float x, float yStart) {
		int connectorAscii;

		// find the corresponding connector ascii
		switch (cBar) {
		case 38: // single bar line
			connectorAscii = '\u05D0'; 
			break;
		case '\u0400': // double bar line
			connectorAscii = '\u0400'; 
			break;
		case '\u0401': // final bar line
			connectorAscii = '\u0401'; 
			break;
		case 34: // repeat end followed by repeat begin
			connectorAscii = '\u05D3';
			break;
		case '$': // repeat end
			connectorAscii = '\u05D5';
			break;
		case '#': // repeat begin
			connectorAscii = '\u05D4'; 
			break;
		default:
			connectorAscii = 0;
			break;
		}
		// Now draw up or down
		String iStr = "" + (char)connectorAscii;
		if (drawUp) {
			float h = this.staffHalfLineHeight;
			
			// One copy per 8 half-line heights (one staff span) between the frame top and yStart,
			// rounded up. Example: yStart 40 with h 5 gives 8, so one copy. Copies go upward
			// starting at yStart.
			int iTimes = (int)Math.ceil(Math.ceil(yStart / h) / 8);
			for (int i = 0; i < iTimes; i++) {
				drawStringOnStaff(canvas, iStr, x, yStart - i * staffHeight, color, font, fontSize);
			}
		} else {
			// yStart is the lower bound point of the staff
			int iTimes = (int)Math.ceil(Math.ceil((frame.height() - yStart) / staffHalfLineHeight) / 8);
			for (int i = 0; i < iTimes; i++) { 
				drawStringOnStaff(canvas, iStr, x, yStart + (i + 1) * staffHeight, color, font, fontSize);
			}
		}
	}
}
