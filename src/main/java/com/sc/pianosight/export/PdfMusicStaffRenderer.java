package com.sc.pianosight.export;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import com.sc.pianosight.model.music.Clef;
import com.sc.pianosight.model.music.Instrument;
import com.sc.pianosight.model.music.NoteStop;
import com.sc.pianosight.model.music.NoteTrack;
import com.sc.pianosight.model.music.Song;
import com.sc.pianosight.model.music.SongFormat;
import com.sc.pianosight.model.music.TimeSignature;
import com.sc.pianosight.model.music.Tone;
import com.sc.pianosight.model.music.TupletType;
import com.sc.pianosight.render.ascii.MusicStaffASCII;
import com.sc.pianosight.render.helper.MathHelper;
import com.sc.pianosight.render.helper.MusicStaffFontFactory;
import com.sc.pianosight.render.model.BeamingGroupRenderInfo;
import com.sc.pianosight.render.model.LineEquation;
import com.sc.pianosight.render.model.MeasureRenderInfo;
import com.sc.pianosight.render.model.MusicStaffRenderInfo;
import com.sc.pianosight.render.model.NoteStopRenderInfo;
import com.sc.pianosight.render.model.SlurRenderInfo;
import com.sc.pianosight.render.model.TupletGroupRenderInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PdfMusicStaffRenderer {
    private NoteTrack track;
    private Song song;
    private Clef staffClef;
    private boolean firstStaff;
    private boolean lastStaff;
    private int measureLineNumber;

    private Tone tone;
    private TimeSignature timeSignature;
    private boolean twoLayerMode;
    private MusicStaffRenderInfo musicStaffRenderInfo;
    private List<NoteStop> noteStops;
    private List<Float> noteStopRenderPositions;
    private List<NoteStop> noteStops2;
    private List<Float> noteStopRenderPositions2;
    private Instrument instrument;

    /**
     * Save grace notes render position and corresponding clef mapping.
     */
    Map<NoteStop, Float> graceNoteStopRenderPostionsMapping;
    Map<NoteStop, Clef> clefsForGraceNoteStopsMapping;

    /**
     * Corresponds with noteStopRenderPositions, save the top Y of each note stop.
     */
    List<Float> noteStopTopYPositions;

    List<BeamingGroupRenderInfo> beamingGroupRenderInfos;
    List<BeamingGroupRenderInfo> beamingGroupRenderInfos2;

    private boolean drawAboveStaffConnector;
    private boolean drawBelowStaffConnector;

    private boolean showTimeSignatureForEmptyFirstStaff; // show the time signature for the first empty staff
    List<Clef> clefsForNoteStops;
    List<Clef> clefsForNoteStops2;
    private SongFormat songFormat;
    List<TupletGroupRenderInfo> tupletGroupRenderInfos;
    List<TupletGroupRenderInfo> tupletGroupRenderInfos2;
    Typeface font;
    Typeface textFont;
    Typeface textFontBold;
    Typeface textFontItalic;
    Typeface textFontBoldItalic;
    Typeface dynamicFont;
    int color;
    float renderWidth;

    float staffYTop;
    float staffYBottom;
    float staffYMiddle;
    float viewHeight;
    float staffHeight;
    float staffHalfLineHeight;
    float emptyNoteCharWidth;
    float wholeNoteCharWidth;

    int numOfLyricLines;

    float defaultSlurHeight;

    Rect frame;

    MusicStaffFontFactory fontFactory;

    float fontSize;

    private String staffSignature;

    public PdfMusicStaffRenderer(SongFormat songFormat, Rect frame) {
        fontFactory = MusicStaffFontFactory.getInstance();
        this.songFormat = songFormat;
        this.frame = frame;
        textFont = fontFactory.getTextFont(false, false);
        textFontItalic = fontFactory.getTextFont(true, false);
        textFontBold = fontFactory.getTextFont(false, true);
        textFontBoldItalic = fontFactory.getTextFont(true, true);
        dynamicFont = fontFactory.getDynamicFont();

        init();
    }

    /**
     * Allocates the collections once. setMusicStaffRenderInfo clears and refills them rather than
     * replacing them.
     */
    void init() {
        color = Color.BLACK;

        noteStops = new ArrayList<NoteStop>();
        noteStopRenderPositions = new ArrayList<Float>();
        noteStops2 = new ArrayList<NoteStop>();
        noteStopRenderPositions2 = new ArrayList<Float>();

        beamingGroupRenderInfos = new ArrayList<BeamingGroupRenderInfo>();
        beamingGroupRenderInfos2 = new ArrayList<BeamingGroupRenderInfo>();

        tupletGroupRenderInfos = new ArrayList<TupletGroupRenderInfo>();
        tupletGroupRenderInfos2 = new ArrayList<TupletGroupRenderInfo>();

        clefsForNoteStops = new ArrayList<Clef>();
        clefsForNoteStops2 = new ArrayList<Clef>();

        clefsForGraceNoteStopsMapping = new HashMap<NoteStop, Clef>();

        noteStopTopYPositions = new ArrayList<Float>();
        graceNoteStopRenderPostionsMapping = new HashMap<NoteStop, Float>();
    }

    /**
     * Get the music signature render width for the clef, tone and time signature to be displayed
     *
     * @param firstStaff If the time signature is included in the width
     * @param staffSize  The staff size
     * @return The width in float of the music signature to be rendered.
     */
    private float getSignatureRenderWidth(Clef clef, Tone tone, TimeSignature timeSignature, boolean firstStaff,
                                          float staffSize) {

        String prefix = "'";
        String staffClefSign = MusicStaffASCII.getClefAscii(clef, Instrument.GUITAR);
        float width = getTextWidth(prefix + staffClefSign + MusicStaffASCII.getToneAscii(tone, clef),
                staffSize);

        // Only the first staff includes the time signature in the width.
        if (firstStaff) {
            char c = MusicStaffASCII.getTimeSignatureTextIndicator(timeSignature);
            // A zero char means no single-glyph indicator. The numerator and denominator then
            // stack, so only the wider one counts.
            if (c != 0) {
                width += getTextWidth(c + "");
            } else {
                String upper = MusicStaffASCII.getTimeSignatureNumeratorString(timeSignature.getNumerator());
                String lower = MusicStaffASCII.getTimeSignatureDenominatorString(timeSignature.getDenominator());
                float upperWidth = getTextWidth(upper, staffSize);
                float lowerWidth = getTextWidth(lower, staffSize);
                width += Math.max(upperWidth, lowerWidth);
            }
        }

        return width;
    }

    /**
     * Always measured with clef G, whatever clef the staff uses.
     */
    private float getSongSignatureRenderWidth(Song song, boolean firstStaff, float staffSize) {
        return getSignatureRenderWidth(Clef.G, song.getTone(), song.getTimeSignature(),
                firstStaff, staffSize);
    }

    private float getTextWidth(String text) {
        return getTextWidth(text, songFormat.getStaffSize());
    }

    /**
     * Measures the glyph bounding box, not the advance width, in the PDF staff font size for
     * staffSize. Each call creates a new Paint.
     */
    public static float getTextWidth(String text, float staffSize) {
        Paint p = new Paint();
        Rect r = new Rect();
        p.setTypeface(MusicStaffFontFactory.getInstance().getStaffFont());
        p.setTextSize(MusicStaffFontFactory.getInstance().getFontSizeOfStaffSizePDF(staffSize));
        p.getTextBounds(text, 0, text.length(), r);
        return r.width();
    }

    /**
     * Rebuilds all per-staff state from the given info, clearing the lists first so a renderer can
     * be reused across staves. A null info leaves the lists empty.
     */
    public void setMusicStaffRenderInfo(MusicStaffRenderInfo musicStaffRenderInfo) {
        this.musicStaffRenderInfo = musicStaffRenderInfo;
        font = fontFactory.getStaffFont();

        fontSize = fontFactory.getFontSizeOfStaffSizePDF(songFormat.getStaffSize());
        emptyNoteCharWidth = fontFactory.getEmptyNoteCharWidthOfFontSizePDF(songFormat.getStaffSize());
        wholeNoteCharWidth = fontFactory.getWholeNoteCharWidthOfFontSizePDF(songFormat.getStaffSize());
        staffHeight = fontFactory.getStaffHeightOfFontSizePDF(songFormat.getStaffSize());
        viewHeight = songFormat.getStaffHeight();
        // The staff is centred vertically in the view. Example: viewHeight 120 and staffHeight 40
        // give top 40, bottom 80, middle 60.
        staffYTop = viewHeight / 2.0f - staffHeight / 2.0f;
        staffYBottom = staffYTop + staffHeight;
        staffYMiddle = staffYTop + staffHeight / 2.0f;
        staffHalfLineHeight = fontFactory.getStaffHalfLineHeightOfFontSizePDF(songFormat.getStaffSize());

        this.noteStops.clear();
        this.noteStops2.clear();
        this.noteStopRenderPositions.clear();
        this.noteStopRenderPositions2.clear();
        beamingGroupRenderInfos.clear();
        beamingGroupRenderInfos2.clear();
        clefsForNoteStops.clear();
        clefsForNoteStops2.clear();
        graceNoteStopRenderPostionsMapping.clear();
        clefsForGraceNoteStopsMapping.clear();
        noteStopTopYPositions.clear();

        float frameWidth = frame.width();

        if (musicStaffRenderInfo != null) {
            float measureRenderXPosition = 0.0f;

            for (MeasureRenderInfo measureRenderInfo : musicStaffRenderInfo.getMeasureRenderInfos()) {
                if (!measureRenderInfo.isRepeatedMeasure()) {

                    for (NoteStopRenderInfo noteStopRenderInfo1 : measureRenderInfo.getNoteStopRenderInfos()) {
                        // Stops without char render infos are skipped entirely, so they get no
                        // index in any of the parallel lists.
                        if (noteStopRenderInfo1.getCharRenderInfos() != null) {
                            this.noteStops.add(noteStopRenderInfo1.getNoteStop());
                            // Positions are staff-relative: the measure's running x offset plus
                            // the stop's x within the measure.
                            this.noteStopRenderPositions.add(measureRenderXPosition + noteStopRenderInfo1.getX());
                            this.clefsForNoteStops.add(measureRenderInfo.getMeasure().getClef());

                            if (noteStopRenderInfo1.getGracedNoteStopRenderInfos() != null) {
                                for (NoteStopRenderInfo gracedNoteStopRenderInfo : noteStopRenderInfo1.getGracedNoteStopRenderInfos()) {
                                    // Grace stops are keyed by NoteStop in a HashMap, so a stop
                                    // seen twice keeps only its last position and clef.
                                    graceNoteStopRenderPostionsMapping.put(gracedNoteStopRenderInfo.getNoteStop(),
                                            measureRenderXPosition + gracedNoteStopRenderInfo.getX());
                                    clefsForGraceNoteStopsMapping.put(gracedNoteStopRenderInfo.getNoteStop(),
                                                                      measureRenderInfo.getMeasure().getClef());
                                }
                            }

                            {
                                NoteStop noteStop = noteStopRenderInfo1.getNoteStop();
                                int noteStopIndex = measureRenderInfo.getMeasure().getNoteStops().indexOf(noteStop);

                                float topY;

                                // Beamed stops store 0 as their top, which is above staffYTop
                                // whenever the staff is centred lower in the view, so
                                // getTopYForNoteStop reports the very top of the view for them.
                                // Example: viewHeight 100 and staffHeight 40 give staffYTop 30,
                                // and 0 < 30.
                                if (isNoteStopBeam(noteStopIndex, measureRenderInfo)) {
                                    topY = 0.0f;
                                } else {
                                    // This must run after the stop and its clef are appended:
                                    // calculateTopYForNoteStopLayer1 finds the clef by the stop's
                                    // indexOf in noteStops. Run earlier, indexOf gives -1 and
                                    // clefsForNoteStops.get(-1) throws.
                                    topY = calculateTopYForNoteStopLayer1(noteStop);
                                }

                                // noteStopTopYPositions stays index-aligned with noteStops,
                                // noteStopRenderPositions and clefsForNoteStops, since all four
                                // are appended together for the same stop.
                                noteStopTopYPositions.add(topY);
                            }
                        }
                    }

                    for (NoteStopRenderInfo noteStopRenderInfo2 : measureRenderInfo.getNoteStopRenderInfos2()) {
                        if (noteStopRenderInfo2.getCharRenderInfos() != null) {
                            this.noteStops2.add(noteStopRenderInfo2.getNoteStop());
                            this.noteStopRenderPositions2.add(measureRenderXPosition + noteStopRenderInfo2.getX());
                            this.clefsForNoteStops2.add(measureRenderInfo.getMeasure().getClef());

                            if (noteStopRenderInfo2.getGracedNoteStopRenderInfos() != null) {
                                for (NoteStopRenderInfo gracedNoteStopRenderInfo : noteStopRenderInfo2.getGracedNoteStopRenderInfos()) {
                                    graceNoteStopRenderPostionsMapping.put(gracedNoteStopRenderInfo.getNoteStop(),
                                            measureRenderXPosition + gracedNoteStopRenderInfo.getX());
                                    clefsForGraceNoteStopsMapping.put(gracedNoteStopRenderInfo.getNoteStop(),
                                                                      measureRenderInfo.getMeasure().getClef());
                                }
                            }
                        }
                    }
                }

                // The offset advances for repeated measures too, so they take up width but
                // contribute no note stops.
                measureRenderXPosition += measureRenderInfo.getWidth();
            }

            // the render width is at least half of the frame width
            if (measureRenderXPosition < frameWidth / 2) {
                measureRenderXPosition = frameWidth / 2;
            }

            renderWidth = measureRenderXPosition;

            // Runs only after the note stop lists are filled for this staff.
            calculateBeamingGroupRenderInfosAndTupletGroupRenderInfos();
        } else {
            // With no render info the staff is empty and spans the whole frame width.
            renderWidth = frameWidth;
        }

        numOfLyricLines = 0;
        // The line count comes from the first layer-one stop that has lyrics. Later stops with
        // more lines do not raise it.
        for (NoteStop noteStop : noteStops) {
            if (noteStop.getLyrics() != null && noteStop.getLyrics().size() > 0) {
                numOfLyricLines = noteStop.getLyrics().size();
                break;
            }
        }
    }

    private void drawMeasureTempo(Canvas canvas, short tempo, float x) {
        final Typeface font = fontFactory.getKeyboardFont();
        final float fontSize = fontFactory.getTempoFontSizeOfStaffSizePDF(songFormat.getStaffSize());

        String tempoStr = "q";
        // The glyph and the "= n" value are placed at fixed offsets right of x, at fixed heights
        // on the staff.
        float drawX = x + 3.0f;
        drawStringOnStaff(canvas, tempoStr, drawX, 11.0f, color, font, fontSize);

        String tempoValueStr = "= " + (int)tempo;
        float tempoValueX = x + 10.0f;
        drawStringOnStaff(canvas, tempoValueStr, tempoValueX, 9.0f, color, textFont,
                fontFactory.getTempoValueFontSizeOfStaffSizePDF(songFormat.getStaffSize()));
    }

    private void drawMeasureMarker(Canvas canvas, String str, float x, boolean italic) {
        Typeface font = italic ? textFontItalic : textFont;
        float fontSize = fontFactory.getMarkerFontSizeOfStaffSizePDF(songFormat.getStaffSize());
        drawStringOnStaff(canvas, str, x, 2.0f, color, font, fontSize);
    }

    private void drawRepeatDirection(Canvas canvas, String str, float x) {
        Typeface font = textFontBold;
        float fontSize = fontFactory.getMarkerFontSizeOfStaffSizePDF(songFormat.getStaffSize());
        drawStringOnStaff(canvas, str, x, 9.0f, color, font, fontSize);
    }

    private void drawEnding(Canvas canvas, boolean firstEnding, float xPos, float width) {
        Paint p = new Paint();
        p.setStrokeWidth(0.5f);

        // A vertical line runs from the staff top up to 10 below the frame top, then a horizontal
        // line runs across the ending's width.
        float pathX1 = frame.left + xPos;
        float pathY1 = frame.top + staffYTop + 0;
        float pathX2 = frame.left + xPos;
        float pathY2 = frame.top + 10;
        canvas.drawLine(pathX1, pathY1, pathX2, pathY2, p);

        float pathX3 = frame.left + xPos + width;
        float pathY3 = frame.top + 10;
        canvas.drawLine(pathX2, pathY2, pathX3, pathY3, p);

        // Only two endings are labelled: anything other than the first shows "2".
        String endingStr = (firstEnding) ? "1" : "2";

        final Typeface font = textFontBold;
        final float fontSize = fontFactory.getMarkerFontSizeOfStaffSizePDF(songFormat.getStaffSize());

        drawStringOnStaff(canvas, endingStr, xPos + 1, 17.0f, color, font, fontSize);
    }

    public void drawSlur(Canvas canvas, float startPosX, float startPosY, float endPosX, float endPosY,
                         boolean slurUp,
                         int slurColor, float slurHeight, float slurWidth) {
        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setStyle(Paint.Style.STROKE);
        p.setColor(slurColor);

        p.setStrokeWidth(slurWidth);

        final float midX = startPosX + (endPosX - startPosX) / 2;
        final float midY = startPosY + (endPosY - startPosY) / 2;
        final double angle = Math.atan2(midY - startPosY, midX - startPosX);
        // rotate the slur angle by 90 degrees to move the control point perpendicular to the slur
        final double slurCurveAngle = angle * (180.0 / Math.PI) - 90;
        final double controlPointAdjustmentDistance = slurUp ? slurHeight : -slurHeight;
        final float controlX = (float)(midX + Math.cos(Math.toRadians(slurCurveAngle)) * controlPointAdjustmentDistance);
        final float controlY = (float)(midY + controlPointAdjustmentDistance * Math.sin(Math.toRadians(slurCurveAngle)));

        Path path = new Path();
        // Inputs are frame-relative; frame.left and frame.top are added only when building the
        // path.
        float pathX1 = frame.left + startPosX;
        float pathY1 = frame.top + startPosY;
        float pathX2 = controlX + frame.left;
        float pathY2 = controlY + frame.top;
        float pathX3 = frame.left + endPosX;
        float pathY3 = frame.top + endPosY;

        path.moveTo(pathX1, pathY1);
        // The first control point equals the start point, so the curve bends only toward the
        // offset midpoint control.
        path.cubicTo( pathX1, pathY1, pathX2, pathY2, pathX3, pathY3);

        canvas.drawPath(path, p);
    }


    private float getTopYForNoteStop(NoteStop noteStop) {
        float y = staffYTop;

        if (noteStop.getLayer() == 1) {
            int noteStopIndex = this.noteStops.indexOf(noteStop);
            // Only layer-one stops use the stored top. The result is never below staffYTop,
            // because a stored value is taken only when it is higher.
            if (noteStopIndex < noteStopTopYPositions.size()) {
                float topY = noteStopTopYPositions.get(noteStopIndex);
                if (topY < staffYTop) {
                    y = topY;
                }
            }
        }

        return y;
    }

    /**
     * For first layer of each noteStop, get its top y coordinate. Rest stops use the top of the staff.
     * @return the render y coordinate.
     */
    private float calculateTopYForNoteStopLayer1(NoteStop noteStop) {
        float topY;

        // Rests always use the top staff line.
        if (noteStop.isRestStop()) {
            topY = staffYTop;
        } else {
            int noteStopIndex = this.noteStops.indexOf(noteStop);
            final Clef clef = clefsForNoteStops.get(noteStopIndex);

            boolean stemUp;
            // In two-layer mode layer one always has stems up and the other layer stems down,
            // whatever the pitch.
            if (twoLayerMode) {
                stemUp = noteStop.getLayer() == 1;
            } else {
                stemUp = noteStop.isStemUp(clef);
            }

            topY = fontFactory.getNoteTopY(noteStop.getHighestNoteIndex(), clef,
                    staffYTop,
                    staffHalfLineHeight,
                    stemUp);

            // Tuplet stops report a top 12 units higher.
            if (noteStop.getTupletType() != TupletType.TUPLET_NONE) {
                topY -= 12;
            }
        }

        return topY;
    }

    /**
     * For each noteStop, get its slur y coordinate.
     * @return y coordinate
     */
    @SuppressWarnings("ConstantConditions")
    private int getSlurYForNoteStop(NoteStop startNoteStop, boolean slurUp, Clef clef) {
        int noteIndex;

        // An upward slur attaches to the highest note head, a downward one to the lowest. The
        // returned y is truncated to int.
        if (slurUp) {
            noteIndex = startNoteStop.getHighestNoteIndex();
        } else {
            noteIndex = startNoteStop.getLowestNoteIndex();
        }

        boolean stemUp;
        if (twoLayerMode) {
            stemUp = startNoteStop.getLayer() == 1;
        } else {
            stemUp = startNoteStop.isStemUp(clef);
        }

        return (int)fontFactory.getNoteHeadY(noteIndex, clef,
                staffYTop,
                staffHalfLineHeight,
                stemUp);
    }

    /**
     * For a single note index, get its slur y coordinate.
     * @return y coordinate
     */
    @SuppressWarnings("ConstantConditions")
    private int getSlurYForSingleNoteIndex(int noteIndex, boolean slurUp, Clef clef) {
        // slurUp is passed where the stem direction is expected.
        return (int)fontFactory.getNoteHeadY(noteIndex, clef,
                staffYTop,
                staffHalfLineHeight,
                slurUp);
    }

    /**
     * Calculate slur render info for the note stops from the starting noteStopIndex to the ending noteStopIndex
     * of the given layer.
     * @param startNoteStopIndex The starting noteStopIndex
     * @param endNoteStopIndex The ending noteStopIndex
     */
    private SlurRenderInfo calculateSlurRenderInfo(int startNoteStopIndex, int endNoteStopIndex, boolean firstLayer) {
        List<Float> controlPoint1XCoordinate = new ArrayList<Float>();
        List<Float> controlPoint1YCoordinateUp = new ArrayList<Float>();
        List<Float> controlPoint1YCoordinateDown = new ArrayList<Float>();

        // These start values lose to any real note y, so the first stop sets both bounds.
        float topY = 10000.0f, bottomY = -1.0f;
        for (int i = startNoteStopIndex; i <= endNoteStopIndex; i++) {
            NoteStop noteStop = firstLayer ? noteStops.get(i) : noteStops2.get(i);
            final Clef clef = firstLayer ? clefsForNoteStops.get(i) : clefsForNoteStops2.get(i);

            float x = firstLayer ? noteStopRenderPositions.get(i) : noteStopRenderPositions2.get(i);
            float y1 = 0.0f, y2 = 0.0f;
            BeamingGroupRenderInfo beamingGroupRenderInfo = getBeamingGroupContainingNote(noteStop);
            if (beamingGroupRenderInfo != null) {
                for (int j = 0; j < beamingGroupRenderInfo.getNoteStopRenderInfos().size(); j++) {
                    // The match is by identity. If the stop is not found in its group, y1 and y2
                    // stay 0.
                    if (beamingGroupRenderInfo.getNoteStopRenderInfos().get(j).getNoteStop() == noteStop) {
                        y1 = Math.min(beamingGroupRenderInfo.getY1Coordinates().get(j), beamingGroupRenderInfo.getY2Coordinates().get(j));
                        y2 = Math.max(beamingGroupRenderInfo.getY1Coordinates().get(j), beamingGroupRenderInfo.getY2Coordinates().get(j));
                    }
                }
            } else {
                if (noteStop.useStem()) {
                    if (noteStop.isStemUp(clef)) {
                        y2 = fontFactory.getNoteHeadY(noteStop.getLowestNoteIndex(), clef,
                                staffYTop,
                                staffHalfLineHeight,
                                true);
                        // A stemmed stop spans 6 half-lines (three staff spaces) from the note
                        // head to the stem end.
                        y1 = y2 - 6 * staffHalfLineHeight;
                    } else {
                        y1 = fontFactory.getNoteHeadY(noteStop.getHighestNoteIndex(), clef,
                                staffYTop,
                                staffHalfLineHeight,
                                false);
                        y2 = y1 + 6 * staffHalfLineHeight;
                    }
                } else {
                    // Without a stem the span is just the highest to the lowest note head.
                    y1 = fontFactory.getNoteHeadY(noteStop.getHighestNoteIndex(), clef,
                                                  staffYTop,
                                                  staffHalfLineHeight,
                                                  false);
                    y2 = fontFactory.getNoteHeadY(noteStop.getLowestNoteIndex(), clef,
                                                  staffYTop,
                                                  staffHalfLineHeight,
                                                  false);
                }
            }

            controlPoint1YCoordinateUp.add(y1);
            controlPoint1YCoordinateDown.add(y2);

            topY = Math.min(topY, y1);
            bottomY = Math.max(bottomY, y2);

            controlPoint1XCoordinate.add(x);
        }

        // Outside two-layer mode the slur goes up when the notes reach no farther above the middle
        // line than below it. Example: middle 60, top 40 and bottom 90 give 20 <= 30, so the slur
        // goes up.
        boolean slurUp = twoLayerMode ? firstLayer : (staffYMiddle - topY) <= (bottomY - staffYMiddle);

        LineEquation le = MathHelper.calculateLineEquation(controlPoint1XCoordinate,
                slurUp ? controlPoint1YCoordinateUp : controlPoint1YCoordinateDown, slurUp,
                controlPoint1XCoordinate.size() > 3 ? 0.15f : 0.3f);

        // The endpoints lie on the fitted line at the first and last x, not on the note heads
        // themselves.
        float x1 = controlPoint1XCoordinate.get(0);
        float y1 = le.a * x1 + le.b;

        float x2 = controlPoint1XCoordinate.get(controlPoint1XCoordinate.size() - 1);
        float y2 = le.a * x2 + le.b;

        SlurRenderInfo slurRenderInfo = new SlurRenderInfo();
        slurRenderInfo.x1 = x1;
        slurRenderInfo.y1 = y1;
        slurRenderInfo.x2 = x2;
        slurRenderInfo.y2 = y2;
        slurRenderInfo.slurUp = slurUp;
        // Inclusive count. Example: indices 3 to 5 give 3.
        slurRenderInfo.numOfSlurredNotes = endNoteStopIndex - startNoteStopIndex + 1;

        return slurRenderInfo;
    }

}
