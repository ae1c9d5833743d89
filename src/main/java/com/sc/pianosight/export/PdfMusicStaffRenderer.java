/*
 * Lays out and paints one staff of a song onto an Android Canvas inside a given frame, for PDF
 * export. setMusicStaffRenderInfo turns the prepared per-measure render info into flat per-layer
 * lists of note stops, staff x positions, clefs and top y values, and computes beam and tuplet
 * geometry from them. draw then reads those lists to paint glyphs, staff lines, bar lines, beams,
 * tuplet brackets, slurs, hairpins, octave signs and text. Coordinates stay relative to the frame
 * and get its left and top added only at paint time. staffClef and twoLayerMode must be set before
 * setMusicStaffRenderInfo, and song, track and instrument before draw; the public query methods
 * read the same lists afterwards.
 */
package com.sc.pianosight.export;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import com.sc.pianosight.model.music.BarLine;
import com.sc.pianosight.model.music.Clef;
import com.sc.pianosight.model.music.DotType;
import com.sc.pianosight.model.music.Drumset;
import com.sc.pianosight.model.music.Dynamics;
import com.sc.pianosight.model.music.Ending;
import com.sc.pianosight.model.music.GradualChange;
import com.sc.pianosight.model.music.Instrument;
import com.sc.pianosight.model.music.Measure;
import com.sc.pianosight.model.music.MusicInstruments;
import com.sc.pianosight.model.music.MusicTheoryHelper;
import com.sc.pianosight.model.music.NoteStop;
import com.sc.pianosight.model.music.NoteTrack;
import com.sc.pianosight.model.music.OctaveSign;
import com.sc.pianosight.model.music.Ornament;
import com.sc.pianosight.model.music.RepeatDirection;
import com.sc.pianosight.model.music.SingleNote;
import com.sc.pianosight.model.music.SlurType;
import com.sc.pianosight.model.music.Song;
import com.sc.pianosight.model.music.SongFormat;
import com.sc.pianosight.model.music.TimeSignature;
import com.sc.pianosight.model.music.Timing;
import com.sc.pianosight.model.music.Tone;
import com.sc.pianosight.model.music.TupletType;
import com.sc.pianosight.render.ascii.MusicStaffASCII;
import com.sc.pianosight.render.helper.MathHelper;
import com.sc.pianosight.render.helper.MusicStaffFontFactory;
import com.sc.pianosight.render.helper.TextUtils;
import com.sc.pianosight.render.model.BeamingGroup;
import com.sc.pianosight.render.model.BeamingGroupRenderInfo;
import com.sc.pianosight.render.model.CharRenderInfo;
import com.sc.pianosight.render.model.LineEquation;
import com.sc.pianosight.render.model.MeasureRenderInfo;
import com.sc.pianosight.render.model.MusicStaffRenderInfo;
import com.sc.pianosight.render.model.NoteStopRenderInfo;
import com.sc.pianosight.render.model.SlurRenderInfo;
import com.sc.pianosight.render.model.TimeSignatureRenderInfo;
import com.sc.pianosight.render.model.TupletGroup;
import com.sc.pianosight.render.model.TupletGroupRenderInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One instance can lay out several staves in turn. Each setMusicStaffRenderInfo call clears the
 * note-stop, position, clef, grace, beaming and top-y collections before refilling them, while
 * values given through setters stay until they are replaced.
 */
public class PdfMusicStaffRenderer {
	/**
	 * The track info as note source
	 */
    private NoteTrack track;
    /**
     * Asked for the note stop before or after a given one; the answer decides whether a slur is
     * drawn as a tie and whether the open slur at the staff end is tied.
     */
    private Song song;
    /**
     * Clef.NEUTRAL marks a drumset staff and switches beam, tuplet and slur geometry and drawing
     * to their drumset variants. It is read while setMusicStaffRenderInfo computes beams, so it
     * has to be set first. It is also the clef drawn on an empty staff.
     */
    private Clef staffClef;
    /**
     * Read only in the empty-staff branch of draw, where it allows the time signature together
     * with showTimeSignatureForEmptyFirstStaff.
     */
    private boolean firstStaff;
    private boolean lastStaff;
	/**
	 * Measure number drawn at the start of the staff, -1 for none
	 */
    private int measureLineNumber;

    /**
     * Key drawn after the clef on an empty staff; staves with render info draw clef and key from
     * each measure's own clef-and-tone text instead.
     */
    private Tone tone;
    /**
     * Numerator and denominator drawn on an empty first staff when
     * showTimeSignatureForEmptyFirstStaff is set, so it must be non-null in that case.
     */
    private TimeSignature timeSignature;
    /**
     * Whether to apply the 2-layer mode
     */
    private boolean twoLayerMode;
	/**
	 * The render info object that has all info needed for the actual rendering
	 */
    /**
     * The Music Staff Render Info
     */
    private MusicStaffRenderInfo musicStaffRenderInfo;
    /**
     * List of note stops (of the first layer in 2-layer mode).
     */
    private List<NoteStop> noteStops;
	/**
	 * Render x positions of the note stops, in the same order as the note stops.
	 */
    /**
     * The render positions of the note stops.
     */
    private List<Float> noteStopRenderPositions;
    /**
     * For 2-layer mode: list of note stops for second layer.
     */
    private List<NoteStop> noteStops2;
    /**
     * The render positions of the note stops - only of the second layer - for two layer staves only
     */
    private List<Float> noteStopRenderPositions2;
    /**
     * MusicInstruments.useGrandClef on this value decides whether every bar line also gets stacked
     * connector glyphs reaching toward the neighbouring staff; the track's accompany flag then
     * picks the direction.
     */
    private Instrument instrument;

    /**
     * Save grace notes render position and corresponding clef mapping.
     */
    Map<NoteStop, Float> graceNoteStopRenderPostionsMapping;
    /**
     * Both grace maps are keyed by the grace note stop object of either layer, and their x values
     * use the same staff coordinates as noteStopRenderPositions. This clef map wins over the layer
     * lists in findClefForNoteStop, so grace-note beams use the clef of the measure that holds
     * their main note.
     */
    Map<NoteStop, Clef> clefsForGraceNoteStopsMapping;

    /**
     * Corresponds with noteStopRenderPositions, save the top Y of each note stop.
     */
    /**
     * List of top y-Positions of the note stops
     */
    List<Float> noteStopTopYPositions;

    /**
     * Layer-1 beam geometry, one entry per beaming group in measure order. Drawing and slur code
     * find entries by the identity of the group or note stop, not by index.
     */
    List<BeamingGroupRenderInfo> beamingGroupRenderInfos;
    /**
     * Layer-2 counterpart. getBeamingGroupContainingNote searches it after the layer-1 list, so a
     * note stop found in both would resolve to its layer-1 group.
     */
    List<BeamingGroupRenderInfo> beamingGroupRenderInfos2;

	/**
	 * As the connector between when it looks like grand staff
	 */
    private boolean drawAboveStaffConnector;
    /**
     * When set, draw adds a vertical line at the left edge from the bottom staff line down to the
     * frame bottom. The above flag draws the matching line from the frame top down to the top
     * staff line.
     */
    private boolean drawBelowStaffConnector;

    /**
     * Only honoured when firstStaff is set and there is no render info.
     */
    private boolean showTimeSignatureForEmptyFirstStaff; // show the time signature for the first empty staff
    /**
     * Clef of the measure each layer-1 note stop came from, so a clef change in the middle of a
     * staff is respected. Index i refers to the same note stop here as in noteStops,
     * noteStopRenderPositions and noteStopTopYPositions. setMusicStaffRenderInfo appends to all
     * four together, and the layout and drawing methods rely on that alignment.
     */
    List<Clef> clefsForNoteStops;
    /**
     * Layer-2 clefs, aligned index by index with noteStops2 and noteStopRenderPositions2; the
     * second layer has no top-y list.
     */
    List<Clef> clefsForNoteStops2;
	/**
	 * The global format information for the score/song
	 */
    private SongFormat songFormat;
    /**
     * Layer-1 tuplet bracket geometry. drawTupletBars finds entries by the TupletGroup's identity
     * when it paints the brackets.
     */
    List<TupletGroupRenderInfo> tupletGroupRenderInfos;
    List<TupletGroupRenderInfo> tupletGroupRenderInfos2;
	/**
	 * Font and font size for rendering the font
	 * Color is used for font render as well.
	 */
    /**
     * Our font
     */
    Typeface font;
	/**
	 * Commonly used text fonts
	 */
    Typeface textFont;
    /**
     * Our text font
     */
    Typeface textFontBold;
    /**
     * Used for italic measure markers and for the note stop comments of both layers.
     */
    Typeface textFontItalic;
    Typeface textFontBoldItalic;
    /**
     * Font for the dynamics string MusicTheoryHelper returns for a note stop; draw places it just
     * above the lyric area.
     */
    Typeface dynamicFont;
    /**
     * The color for this view.
     */
    int color;
	/**
	 * Width of the staff render
	 */
    float renderWidth;

	/**
	 * Y of the top staff line, relative to the top of the "frame"
	 */
    /**
     * The top y-position of the staff.
     */
    float staffYTop;
	/**
	 * Y of the bottom staff line, relative to the top of the "frame"
	 */
    float staffYBottom;
    /**
     * Reference line for choosing a slur's side: the slur calculations compare it with how far the
     * slurred notes reach above and below it.
     */
    float staffYMiddle;
    /**
     * Staff area height taken from the song format. The staff is centred in it, and
     * checkPointInsideRenderArea uses it as the lower bound.
     */
    float viewHeight;
	/**
	 * The staff height depending on staff size
	 */
    float staffHeight;
	/**
	 * Half the distance between two staff lines
	 */
    /**
     * The height of the half line separating two neighboring staff lines.
     */
    float staffHalfLineHeight;
	/**
	 * For calculating note symbol position "cursor"
	 */
    float emptyNoteCharWidth;
    /**
     * Width of a whole-note glyph. Whole-measure rests are centred using half of it, repeat-end
     * bar lines between measures are pulled left by it, and getNoteStopAtPoint uses it as the hit
     * radius.
     */
    float wholeNoteCharWidth;

	/**
	 * Need to be set by caller for lyrics to render
	 */
    int numOfLyricLines;

	/**
	 * Default height of the slur curves
	 */
    float defaultSlurHeight;

	/**
	 * Dimension/bound of the whole render
	 */
    /**
     * The layout for this view.
     */
    Rect frame;

	/**
	 * Font factory specific to the "Musical" font used in the ASCII characters.
	 */
    /**
     * Helper Font Factory
     */
    MusicStaffFontFactory fontFactory;

    /**
     * Our font size
     */
    float fontSize;

    private String staffSignature;

    /**
     * Text fonts are fetched once here, but the staff font and all size-dependent metrics are set
     * only in setMusicStaffRenderInfo. That call therefore has to run before draw, even with null.
     */
    public PdfMusicStaffRenderer(SongFormat songFormat, Rect frame) {
        fontFactory = MusicStaffFontFactory.getInstance();
        this.songFormat = songFormat;
        // Only the frame's left and top shift painted coordinates. Its width and height bound the
        // render width, the lyric area, the hairpins and the number of connector glyphs.
        this.frame = frame;
        textFont = fontFactory.getTextFont(false, false);
        textFontItalic = fontFactory.getTextFont(true, false);
        textFontBold = fontFactory.getTextFont(false, true);
        textFontBoldItalic = fontFactory.getTextFont(true, true);
        dynamicFont = fontFactory.getDynamicFont();

        // init must run before setMusicStaffRenderInfo, whose clear calls need the collections to
        // exist.
        init();
    }

    void init() {
        // This is the only assignment, so everything painted with this colour is black.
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

        // The leading prefix and the GUITAR clef lookup mirror the clef string draw builds for an
        // empty staff, so the width measured here matches what that branch paints.
        String prefix = "'";
        String staffClefSign = MusicStaffASCII.getClefAscii(clef, Instrument.GUITAR);
        float width = getTextWidth(prefix + staffClefSign + MusicStaffASCII.getToneAscii(tone, clef),
                staffSize);

        // Only the first staff reserves width for the time signature.
        if (firstStaff) {
            // A non-zero char means the time signature is drawn as one indicator glyph. It is
            // measured through the one-argument getTextWidth, which uses the song format's staff
            // size rather than the staffSize argument.
            char c = MusicStaffASCII.getTimeSignatureTextIndicator(timeSignature);
            if (c != 0) {
                width += getTextWidth(c + "");
            } else {
                String upper = MusicStaffASCII.getTimeSignatureNumeratorString(timeSignature.getNumerator());
                String lower = MusicStaffASCII.getTimeSignatureDenominatorString(timeSignature.getDenominator());
                float upperWidth = getTextWidth(upper, staffSize);
                float lowerWidth = getTextWidth(lower, staffSize);
                // Numerator and denominator are stacked at the same x, so only the wider of the
                // two adds to the width. Example: widths 9 and 14 add 14.
                width += Math.max(upperWidth, lowerWidth);
            }
        }

        return width;
    }

    /**
     * Always measures as if the clef were G, using the song's own key and time signature.
     */
    private float getSongSignatureRenderWidth(Song song, boolean firstStaff, float staffSize) {
        return getSignatureRenderWidth(Clef.G, song.getTone(), song.getTimeSignature(),
                firstStaff, staffSize);
    }

    private float getTextWidth(String text) {
        return getTextWidth(text, songFormat.getStaffSize());
    }

    /**
     * Configures a new Paint on every call, with the staff font at the PDF size for staffSize. The
     * result is the width of the tight glyph bounds from getTextBounds, which leaves out side
     * bearings, so it can be smaller than the advance of the drawn string.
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
     * Layout step that must come before draw. It derives all metrics from the staff size and
     * empties the derived collections. It then walks the measures, adding up their widths, to fill
     * the per-layer lists. Finally it computes beam and tuplet geometry and counts lyric lines. A
     * null argument leaves the lists empty, and draw then paints an empty staff.
     */
    public void setMusicStaffRenderInfo(MusicStaffRenderInfo musicStaffRenderInfo) {
        this.musicStaffRenderInfo = musicStaffRenderInfo;
        // The staff font is assigned here rather than in the constructor, so drawChar and the
        // staff-font drawStringOnStaff have it only after this call.
        font = fontFactory.getStaffFont();

        fontSize = fontFactory.getFontSizeOfStaffSizePDF(songFormat.getStaffSize());
        emptyNoteCharWidth = fontFactory.getEmptyNoteCharWidthOfFontSizePDF(songFormat.getStaffSize());
        wholeNoteCharWidth = fontFactory.getWholeNoteCharWidthOfFontSizePDF(songFormat.getStaffSize());
        staffHeight = fontFactory.getStaffHeightOfFontSizePDF(songFormat.getStaffSize());
        viewHeight = songFormat.getStaffHeight();
        // The staff is centred vertically in the staff area. Example: viewHeight 60 and
        // staffHeight 20 give top 20, bottom 40 and middle 30.
        staffYTop = viewHeight / 2.0f - staffHeight / 2.0f;
        staffYBottom = staffYTop + staffHeight;
        staffYMiddle = staffYTop + staffHeight / 2.0f;
        staffHalfLineHeight = fontFactory.getStaffHalfLineHeightOfFontSizePDF(songFormat.getStaffSize());

        // Clearing here lets the same renderer lay out its next staff; otherwise the lists would
        // keep the previous staff's entries in front of the new ones.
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

        // Captured before the loop to set the minimum render width afterwards.
        float frameWidth = frame.width();

        if (musicStaffRenderInfo != null) {
            // x of the current measure's left edge, relative to the staff start; note stop x
            // values inside a measure are added to it.
            float measureRenderXPosition = 0.0f;

            for (MeasureRenderInfo measureRenderInfo : musicStaffRenderInfo.getMeasureRenderInfos()) {
                // Repeated measures add their width but none of their note stops, so slurs, text,
                // ornaments and hit tests never see their notes.
                if (!measureRenderInfo.isRepeatedMeasure()) {

                    for (NoteStopRenderInfo noteStopRenderInfo1 : measureRenderInfo.getNoteStopRenderInfos()) {
                        // Render infos without glyphs are left out entirely, so indices in these
                        // lists count only drawn note stops and can differ from indices within the
                        // measure.
                        if (noteStopRenderInfo1.getCharRenderInfos() != null) {
                            // These appends must happen before the top-y calculation below, which
                            // looks up the note stop and its clef by their index in these lists.
                            this.noteStops.add(noteStopRenderInfo1.getNoteStop());
                            this.noteStopRenderPositions.add(measureRenderXPosition + noteStopRenderInfo1.getX());
                            this.clefsForNoteStops.add(measureRenderInfo.getMeasure().getClef());

                            // Grace notes go only into the two maps, never into the layer lists;
                            // their x is offset by the measure start, like that of their main
                            // notes.
                            if (noteStopRenderInfo1.getGracedNoteStopRenderInfos() != null) {
                                for (NoteStopRenderInfo gracedNoteStopRenderInfo : noteStopRenderInfo1.getGracedNoteStopRenderInfos()) {
                                    graceNoteStopRenderPostionsMapping.put(gracedNoteStopRenderInfo.getNoteStop(),
                                            measureRenderXPosition + gracedNoteStopRenderInfo.getX());
                                    clefsForGraceNoteStopsMapping.put(gracedNoteStopRenderInfo.getNoteStop(),
                                                                      measureRenderInfo.getMeasure().getClef());
                                }
                            }

                            {
                                NoteStop noteStop = noteStopRenderInfo1.getNoteStop();
                                // Index within the measure's own note stop list, which is the
                                // index space isNoteStopBeam compares group ranges in.
                                int noteStopIndex = measureRenderInfo.getMeasure().getNoteStops().indexOf(noteStop);

                                float topY;

                                // Beamed note stops get a placeholder of 0 here, which the pitched
                                // beam calculation later overwrites with the beam line's y.
                                // Unbeamed ones get the top of their notes and stem right away.
                                if (isNoteStopBeam(noteStopIndex, measureRenderInfo)) {
                                    topY = 0.0f;
                                } else {
                                    topY = calculateTopYForNoteStopLayer1(noteStop);
                                }

                                noteStopTopYPositions.add(topY);
                            }
                        }
                    }

                    // Layer 2 is collected the same way, but without top y values.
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

                // The offset advances for every measure, repeated or not, so the x positions of
                // later measures include the widths of repeated ones.
                measureRenderXPosition += measureRenderInfo.getWidth();
            }

            // the render width is at least half of the frame width
            if (measureRenderXPosition < frameWidth / 2) {
                measureRenderXPosition = frameWidth / 2;
            }

            // Example: a 500-wide frame with measures of 120 and 80 gives a sum of 200, below half
            // the frame. renderWidth becomes 250, and the staff lines and final bar line are
            // placed against 250.
            renderWidth = measureRenderXPosition;

            // Runs only after the loop, because the beam calculation finds note stops and clefs in
            // the filled lists and writes into noteStopTopYPositions by index.
            calculateBeamingGroupRenderInfosAndTupletGroupRenderInfos();
        } else {
            // With no render info the staff spans the whole frame.
            renderWidth = frameWidth;
        }

        // Only the first note stop that carries lyrics counts. Example: if it has two verses and a
        // later note stop has three, two lines are reserved and the third verse lands below the
        // reserved area.
        numOfLyricLines = 0;
        for (NoteStop noteStop : noteStops) {
            if (noteStop.getLyrics() != null && noteStop.getLyrics().size() > 0) {
                numOfLyricLines = noteStop.getLyrics().size();
                break;
            }
        }
    }

    /**
     * Both y values are baselines measured from the frame top, not from the staff. The
     * keyboard-font glyph sits at 11, three units into the measure; the text "= " plus the tempo
     * sits at 9, ten units in. Example: tempo 96 in a measure starting at 200 draws "= 96" at x
     * 210.
     */
    private void drawMeasureTempo(Canvas canvas, short tempo, float x) {
        final Typeface font = fontFactory.getKeyboardFont();
        final float fontSize = fontFactory.getTempoFontSizeOfStaffSizePDF(songFormat.getStaffSize());

        String tempoStr = "q";
        float drawX = x + 3.0f;
        drawStringOnStaff(canvas, tempoStr, drawX, 11.0f, color, font, fontSize);

        String tempoValueStr = "= " + (int)tempo;
        float tempoValueX = x + 10.0f;
        drawStringOnStaff(canvas, tempoValueStr, tempoValueX, 9.0f, color, textFont,
                fontFactory.getTempoValueFontSizeOfStaffSizePDF(songFormat.getStaffSize()));
    }

    /**
     * Markers sit at baseline 2, the very top of the frame, in italic or plain text at the marker
     * size.
     */
    private void drawMeasureMarker(Canvas canvas, String str, float x, boolean italic) {
        Typeface font = italic ? textFontItalic : textFont;
        float fontSize = fontFactory.getMarkerFontSizeOfStaffSizePDF(songFormat.getStaffSize());
        drawStringOnStaff(canvas, str, x, 2.0f, color, font, fontSize);
    }

    /**
     * Repeat direction text is bold at the marker size with baseline 9; draw passes an x that
     * right-aligns it to the measure's end.
     */
    private void drawRepeatDirection(Canvas canvas, String str, float x) {
        Typeface font = textFontBold;
        float fontSize = fontFactory.getMarkerFontSizeOfStaffSizePDF(songFormat.getStaffSize());
        drawStringOnStaff(canvas, str, x, 9.0f, color, font, fontSize);
    }

    /**
     * Draws the ending bracket: a vertical stroke from the top staff line up to y 10, then a
     * horizontal stroke of the given width along y 10, labelled 1 or 2 one unit in at baseline 17.
     * xPos and width are staff-relative; the frame offset is added here and in drawStringOnStaff.
     */
    private void drawEnding(Canvas canvas, boolean firstEnding, float xPos, float width) {
        Paint p = new Paint();
        p.setStrokeWidth(0.5f);

        float pathX1 = frame.left + xPos;
        float pathY1 = frame.top + staffYTop + 0;
        float pathX2 = frame.left + xPos;
        float pathY2 = frame.top + 10;
        canvas.drawLine(pathX1, pathY1, pathX2, pathY2, p);

        float pathX3 = frame.left + xPos + width;
        float pathY3 = frame.top + 10;
        canvas.drawLine(pathX2, pathY2, pathX3, pathY3, p);

        String endingStr = (firstEnding) ? "1" : "2";

        final Typeface font = textFontBold;
        final float fontSize = fontFactory.getMarkerFontSizeOfStaffSizePDF(songFormat.getStaffSize());

        drawStringOnStaff(canvas, endingStr, xPos + 1, 17.0f, color, font, fontSize);
    }

    /**
     * Callers pass frame-relative points; the frame offset is added only when the path is built.
     * slurHeight is a distance from the chord between the ends, and slurUp picks the side.
     */
    public void drawSlur(Canvas canvas, float startPosX, float startPosY, float endPosX, float endPosY,
                         boolean slurUp,
                         int slurColor, float slurHeight, float slurWidth) {
        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setStyle(Paint.Style.STROKE);
        p.setColor(slurColor);

        p.setStrokeWidth(slurWidth);

        // The curve bends at the chord's midpoint: the control point lies slurHeight away from it,
        // perpendicular to the line between the end points.
        final float midX = startPosX + (endPosX - startPosX) / 2;
        final float midY = startPosY + (endPosY - startPosY) / 2;
        final double angle = Math.atan2(midY - startPosY, midX - startPosX);
        // rotate the slur angle by 90 degrees to move the control point perpendicular to the slur
        final double slurCurveAngle = angle * (180.0 / Math.PI) - 90;
        // Example: from (0,10) to (20,10) the angle is 0 and the perpendicular is −90°, so cos is
        // 0 and sin is −1. With slurUp and a height of 8 the control point is (10,2), above the
        // chord because y grows downward; with slurUp false it is (10,18).
        final double controlPointAdjustmentDistance = slurUp ? slurHeight : -slurHeight;
        final float controlX = (float)(midX + Math.cos(Math.toRadians(slurCurveAngle)) * controlPointAdjustmentDistance);
        final float controlY = (float)(midY + controlPointAdjustmentDistance * Math.sin(Math.toRadians(slurCurveAngle)));

        Path path = new Path();
        float pathX1 = frame.left + startPosX;
        float pathY1 = frame.top + startPosY;
        float pathX2 = controlX + frame.left;
        float pathY2 = controlY + frame.top;
        float pathX3 = frame.left + endPosX;
        float pathY3 = frame.top + endPosY;

        path.moveTo(pathX1, pathY1);
        // The first control point equals the start point, so the cubic bulges at most 4/9 of
        // slurHeight from the chord (at t = 2/3). Example: about 3.6 for a height of 8.
        path.cubicTo( pathX1, pathY1, pathX2, pathY2, pathX3, pathY3);

        canvas.drawPath(path, p);
    }


    /**
     * Returns whichever is higher of the top staff line and the layer-1 note stop's recorded top.
     * Because y grows downward, the result is never below staffYTop. Other layers always get
     * staffYTop. A layer-1 note stop passed in is expected to be in noteStops.
     */
    public float getTopYForNoteStop(NoteStop noteStop) {
        float y = staffYTop;

        if (noteStop.getLayer() == 1) {
            int noteStopIndex = this.noteStops.indexOf(noteStop);
            if (noteStopIndex < noteStopTopYPositions.size()) {
                // For beamed note stops this holds the beam y written by the pitched beam
                // calculation.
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
        // Stem direction is chosen as in the beam and slur code: fixed by layer in two-layer mode,
        // otherwise taken from the note stop and its clef. The note stop and its clef must already
        // sit at the same index in noteStops and clefsForNoteStops.
        float topY;

        // Rests are placed as if they reached exactly to the top staff line.
        if (noteStop.isRestStop()) {
            topY = staffYTop;
        } else {
            int noteStopIndex = this.noteStops.indexOf(noteStop);
            final Clef clef = clefsForNoteStops.get(noteStopIndex);

            boolean stemUp;
            if (twoLayerMode) {
                stemUp = noteStop.getLayer() == 1;
            } else {
                stemUp = noteStop.isStemUp(clef);
            }

            topY = fontFactory.getNoteTopY(noteStop.getHighestNoteIndex(), clef,
                    staffYTop,
                    staffHalfLineHeight,
                    stemUp);

            // Tuplet note stops leave 12 more units above for the bracket and number. Example: a
            // top of 15 becomes 3.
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
        // The highest note is used for a slur above and the lowest for one below; the resulting
        // head y is truncated to int.
        int noteIndex;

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
        // Unlike getSlurYForNoteStop, this passes the slur side itself where the factory takes the
        // stem direction.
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
        // Each note stop in the inclusive range gives an x and a vertical extent from y1 (top) to
        // y2 (bottom). A beamed stop reads it from its beam; any other stop uses its note heads,
        // extended by 6 half lines of stem on the stem side. The overall extremes decide the side,
        // and a line fitted through that side's extents gives both end points.
        List<Float> controlPoint1XCoordinate = new ArrayList<Float>();
        List<Float> controlPoint1YCoordinateUp = new ArrayList<Float>();
        List<Float> controlPoint1YCoordinateDown = new ArrayList<Float>();

        // Sentinels, so that the first note stop's values replace them.
        float topY = 10000.0f, bottomY = -1.0f;
        for (int i = startNoteStopIndex; i <= endNoteStopIndex; i++) {
            NoteStop noteStop = firstLayer ? noteStops.get(i) : noteStops2.get(i);
            final Clef clef = firstLayer ? clefsForNoteStops.get(i) : clefsForNoteStops2.get(i);

            float x = firstLayer ? noteStopRenderPositions.get(i) : noteStopRenderPositions2.get(i);
            float y1 = 0.0f, y2 = 0.0f;
            BeamingGroupRenderInfo beamingGroupRenderInfo = getBeamingGroupContainingNote(noteStop);
            if (beamingGroupRenderInfo != null) {
                for (int j = 0; j < beamingGroupRenderInfo.getNoteStopRenderInfos().size(); j++) {
                    // The identity match finds this stop's column in the group's parallel
                    // coordinate lists; y1 and y2 there are head y and beam y, in either order.
                    if (beamingGroupRenderInfo.getNoteStopRenderInfos().get(j).getNoteStop() == noteStop) {
                        y1 = Math.min(beamingGroupRenderInfo.getY1Coordinates().get(j), beamingGroupRenderInfo.getY2Coordinates().get(j));
                        y2 = Math.max(beamingGroupRenderInfo.getY1Coordinates().get(j), beamingGroupRenderInfo.getY2Coordinates().get(j));
                    }
                }
            } else {
                // Stemless note stops, such as whole notes, span only their heads.
                if (noteStop.useStem()) {
                    if (noteStop.isStemUp(clef)) {
                        y2 = fontFactory.getNoteHeadY(noteStop.getLowestNoteIndex(), clef,
                                staffYTop,
                                staffHalfLineHeight,
                                true);
                        // Example: a lowest head at y 40 with a half line of 2.5 gives a stem top
                        // at 25.
                        y1 = y2 - 6 * staffHalfLineHeight;
                    } else {
                        y1 = fontFactory.getNoteHeadY(noteStop.getHighestNoteIndex(), clef,
                                staffYTop,
                                staffHalfLineHeight,
                                false);
                        y2 = y1 + 6 * staffHalfLineHeight;
                    }
                } else {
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

        // In one-layer mode the slur goes to the side the notes reach less far from the middle
        // line. Example: middle 30, top 12 and bottom 44 give 18 above against 14 below, so the
        // slur goes below.
        boolean slurUp = twoLayerMode ? firstLayer : (staffYMiddle - topY) <= (bottomY - staffYMiddle);

        // Upper extents are fitted for a slur above and lower ones for a slur below. The last
        // argument matches the slope limits the beam code uses: 0.15 with more than three points,
        // 0.3 otherwise.
        LineEquation le = MathHelper.calculateLineEquation(controlPoint1XCoordinate,
                slurUp ? controlPoint1YCoordinateUp : controlPoint1YCoordinateDown, slurUp,
                controlPoint1XCoordinate.size() > 3 ? 0.15f : 0.3f);

        // Both ends are read off the fitted line at the first and last note stop's x.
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
        // Inclusive count; callers double the arc height when more than two notes are slurred.
        slurRenderInfo.numOfSlurredNotes = endNoteStopIndex - startNoteStopIndex + 1;

        return slurRenderInfo;
    }


	// Function to calculate slur render info (start point, end point)
	private SlurRenderInfo calculateSlurRenderInfoForDrumset(int slurStartIndex, int slurEndIndex, boolean firstLayer) {
		// Collect the x positions and the min/max y values of each note stop in the slur
		List<Float> noteStopStemTipXPositions = new ArrayList<>();
		List<Float> beamMinYPositions = new ArrayList<>();    // smaller y value of each note stop
		List<Float> beamMaxYPositions = new ArrayList<>();    // larger y value of each note stop
		float minTipY = 10000f;
		float maxTipY = -1f;

		// Populate the arrays with info for each note stop in the slur range
		for (int i = slurStartIndex; i <= slurEndIndex; i++) {
			// Select the correct noteStops array based on the firstLayer flag
			NoteStop currentNoteStop = (firstLayer ? noteStops.get(i) : noteStops2.get(i));
			float currentNoteStopStemTipXPosition = (firstLayer ? noteStopRenderPositions.get(i) : noteStopRenderPositions2.get(i));
			noteStopStemTipXPositions.add(currentNoteStopStemTipXPosition);

			// A beamed drum note stop takes its head and beam ends from its group, in either
			// order.
			BeamingGroupRenderInfo group = getBeamingGroupContainingNote(currentNoteStop);
			float y1 = 0f, y2 = 0f; // Define y1 and y2 for use in both branches

			if (group != null) {

				// Extract actual min and max y-coordinates from y1Coordinates and y2Coordinates
				for (int j = 0; j < group.getNoteStopRenderInfos().size(); j++) {
					NoteStopRenderInfo noteStopRenderInfo = group.getNoteStopRenderInfos().get(j);

					if (noteStopRenderInfo.getNoteStop() == currentNoteStop) {
						y1 = (float) Math.min(group.getY1Coordinates().get(j), group.getY2Coordinates().get(j));
						y2 = (float) Math.max(group.getY1Coordinates().get(j), group.getY2Coordinates().get(j));
					}
				}
			} else if (currentNoteStop.useStem()) {
				// If not part of a beaming group and uses a stem, determine stem direction
				boolean isStemUp = twoLayerMode ? firstLayer : Drumset.isNoteStopStemUp(currentNoteStop);
				if (isStemUp) {
					// If the stem is up, set y2 as the base and y1 as the tip (upwards)
					y2 = getSlurYForDrumsetNoteStop(currentNoteStop, true);
					y1 = y2 - staffHalfLineHeight * 6;  // Move upwards for the tip
				} else {
					// If the stem is down, set y1 as the base and y2 as the tip (downwards)
					y1 = getSlurYForDrumsetNoteStop(currentNoteStop, false);
					y2 = y1 + staffHalfLineHeight * 6;  // Move downwards for the tip
				}
			} else {
				// If no stem is involved, calculate y1 and y2 with a fixed span
				y1 = getSlurYForDrumsetNoteStop(currentNoteStop, false);
				y2 = y1 + staffHalfLineHeight * 6;
			}
			beamMinYPositions.add(y1);
			beamMaxYPositions.add(y2);

			// Track the overall min and max tip Y positions
			minTipY = Math.min(minTipY, y1);
			maxTipY = Math.max(maxTipY, y2);
		}

		// Step 1: Determine whether to flip the slur based on relative distances from staffYMiddle
		if (!twoLayerMode)
		{
			// From here on firstLayer serves as the slur-up flag. In two-layer mode it stays the
			// layer, so layer 1 slurs go above and layer 2 slurs below; otherwise it takes the
			// result of this distance test.
			float distanceToStaffTop = staffYMiddle - minTipY; // Distance from the min tip to the middle of the staff
			float distanceToStaffBottom = maxTipY - staffYMiddle; // Distance from the max tip to the middle of the staff
			// Put the slur above if the min tip (top-most stem) is not farther from the middle than the max tip (bottom-most stem)
			firstLayer = distanceToStaffTop <= distanceToStaffBottom;
		}

		// Determine a constant d based on the number of notes in the slur
		// Use a smaller d if the number of notes exceeds 3
		float d = (noteStopStemTipXPositions.size() > 3) ? 0.15f : 0.3f;

		// Create a LineEquation object to store the equation of the slur's midpoint line
		LineEquation slurEquation = MathHelper.calculateLineEquation(
				noteStopStemTipXPositions,
				!firstLayer ? beamMaxYPositions : beamMinYPositions,
					firstLayer,
				d  // Pass the calculated d here
		);

		// Set the slope (a) and y-intercept (b) for the slur's midpoint line from the LineEquation object
		float slurM = slurEquation.a;
		float slurC = slurEquation.b;

		// Calculate the x and y coordinates of the start and end points of the slur
		float x1 = noteStopStemTipXPositions.get(0);
		float y1 = slurM * x1 + slurC;
		float x2 = noteStopStemTipXPositions.get(noteStopStemTipXPositions.size() - 1); // X-coordinate of the last note in the slur
		float y2 = slurM * x2 + slurC;

		// Create a SlurRenderInfo object to store the start and end points, numOfSlurredNotes, and slurUp
		SlurRenderInfo slurRenderInfo = new SlurRenderInfo();
		slurRenderInfo.x1 = x1;
		slurRenderInfo.y1 = y1;
		slurRenderInfo.x2 = x2;
		slurRenderInfo.y2 = y2;
		slurRenderInfo.slurUp = firstLayer;  // Set slurUp flag based on twoLayerMode or flipping logic
		slurRenderInfo.numOfSlurredNotes = slurEndIndex - slurStartIndex + 1; // Calculate the number of slurred notes

		// Return the SlurRenderInfo object containing the points, slur direction, and numOfSlurredNotes
		return slurRenderInfo;
	}

    /**
     * Draws slurs given by SLUR_START and SLUR_END markers on each layer, in two passes. In the
     * forward pass every end is joined to the nearest earlier start, or to the staff's first note
     * stop when no start precedes it. In the backward pass every start after the last end runs to
     * the staff's last note stop. A marker on the first or last note stop gets a 30-unit stub
     * toward the staff edge instead.
     */
    private void drawSlurTypes(Canvas musicCanvas)
    {
		boolean slurUp;
	    // Every arc starts 8 right of its start x and ends 3 left of its end x to clear the note
	    // heads.
	    float x1 = 0, y1 = 0, x2, y2 = 0, slurStartOffset = 8, slurEndOffset = 3;
	    SlurRenderInfo slurRenderInfo;
		float noteXShift;
		float defaultSlurHeight;
		int numOfSlurredNotes;
		BeamingGroupRenderInfo group;
	    float strokeWidth = fontFactory.getStemWidthOfFontSizePDF(songFormat.getStaffSize());

	    // Draw slurs on the first layer
	    for (int i = 0; i < noteStops.size(); i++)
	    {
		    NoteStop currentNoteStop = noteStops.get(i);
		    Clef currentClef = clefsForNoteStops.get(i);

		    // Check if the current note stop is the end of a slur
		    if (currentNoteStop.getSlurType() == SlurType.SLUR_END)
		    {
			    // Search backward to find the corresponding starting note of the slur
			    int j = i > 0 ? i-1 : 0;
			    if (i > 0)
			    {
				    //There is at least one note before the current slur end note.
					for (; j >= 0; j--)
				    {
					    if (noteStops.get(j).getSlurType() == SlurType.SLUR_START)
					    {
						    break;
					    }
				    }
				    //Without a slur start note, the slur starts at the first note stop.
				    if (j < 0)
				    {
					    j = 0;
				    }

				    // Call the calculateSlurRenderInfo function to get start and end coordinates
				    slurRenderInfo = calculateSlurRenderInfo(j, i, true);
				    x1 = slurRenderInfo.x1;
				    y1 = slurRenderInfo.y1;
				    x2 = slurRenderInfo.x2;
				    y2 = slurRenderInfo.y2;
				    slurUp = slurRenderInfo.slurUp;
				    numOfSlurredNotes = slurRenderInfo.numOfSlurredNotes;

				    x1 += slurStartOffset;
				    x2 -= slurEndOffset;

				    // Both end points move half the arc height away from the notes on the slur
				    // side, with y decreasing upward. Example: a height of 8 with the slur above
				    // raises both ends by 4; for more than two notes the arc itself is then drawn
				    // 16 high.
				    defaultSlurHeight = (slurUp ? -this.defaultSlurHeight : this.defaultSlurHeight);
				    y1 += (defaultSlurHeight / 2);
				    y2 += (defaultSlurHeight / 2);

				    // Adjust defaultSlurHeight if numOfSlurredNotes is greater than 2
				    defaultSlurHeight = (numOfSlurredNotes > 2 ? this.defaultSlurHeight * 2 : this.defaultSlurHeight);

				    // Draw the slur arc using the adjusted start and end coordinates
				    drawSlur(musicCanvas, x1, y1, x2, y2,
						    slurUp, color, defaultSlurHeight, strokeWidth);
			    }
			    else
			    {
				    //There's no note before the current slur end note, so
					//draw the slur to the left bar edge.
				    group = getBeamingGroupContainingNote(currentNoteStop);
				    // A beamed note takes the side opposite its beam's stems.
				    if (group != null)
				    {
						slurUp = !group.isStemUp();
				    }
				    else
				    //The current beat is not part of a beaming group.
				    {
					    if (!currentNoteStop.useStem())
					    {
						    //Note stops without a stem always get the slur above, regardless of the clef.
						    slurUp = true;
					    }
					    else
					    {
						    //Otherwise put the slur on the side opposite the stem.
						    slurUp = !currentNoteStop.isStemUp(currentClef);
					    }
				    }
				    // i is 0 here, so x2 is this note stop's own x; after the offsets the stub
				    // spans from x − 22 to x − 3.
				    x2 = noteStopRenderPositions.get(0);  //initialize the x position.
				    y2 = getSlurYForNoteStop(currentNoteStop, slurUp, currentClef);
				    x1 = x2 - 30; //Dragging the little stroke to the left of the x position.
					y1 = y2;

					x1 += slurStartOffset;
					x2 -= slurEndOffset;

					defaultSlurHeight = (slurUp ? -this.defaultSlurHeight : this.defaultSlurHeight);
					y1 += (defaultSlurHeight / 2);
					y2 += (defaultSlurHeight / 2);

					//Slur height no need to be adjusted, because numOfSlurredNotes is just 1.

					// Draw the slur arc using the adjusted start and end coordinates
					drawSlur(musicCanvas, x1, y1, x2, y2,
							slurUp, color, this.defaultSlurHeight, strokeWidth);
			    }
			}
		}
		//Now we scan for slurs to the right, if any.
		    for (int i = noteStops.size() - 1; i >= 0; i--)
		    {
				NoteStop currentNoteStop = noteStops.get(i);
			    Clef currentClef = clefsForNoteStops.get(i);
				// The backward scan stops at the first SLUR_END it meets, so only starts after the
				// last end are drawn open to the right. It does not stop after drawing one, so
				// every such start gets its own arc.
				if (currentNoteStop.getSlurType() == SlurType.SLUR_END)
				{
					//This slur end note has no slur start note after it.
					//We only care about the slur start notes in the segment after this
					//slur end note.
					break;
				}
				else if (currentNoteStop.getSlurType() == SlurType.SLUR_START)
				{
					if (i < noteStops.size() - 1)
					{
						//There is at least one note after the current slur start note.
						// Call the calculateSlurRenderInfo function to get start and end coordinates
						slurRenderInfo = calculateSlurRenderInfo(i, noteStops.size() - 1, true);
						x1 = slurRenderInfo.x1;
						y1 = slurRenderInfo.y1;
						x2 = slurRenderInfo.x2;
						y2 = slurRenderInfo.y2;
						slurUp = slurRenderInfo.slurUp;
						numOfSlurredNotes = slurRenderInfo.numOfSlurredNotes;

						x1 += slurStartOffset;
						x2 -= slurEndOffset;

						defaultSlurHeight = (slurUp? -this.defaultSlurHeight : this.defaultSlurHeight);
						y1 += (defaultSlurHeight / 2);
						y2 += (defaultSlurHeight / 2);

						// Adjust defaultSlurHeight if numOfSlurredNotes is greater than 2
						defaultSlurHeight = (numOfSlurredNotes > 2 ? this.defaultSlurHeight * 2 : this.defaultSlurHeight);

						// Draw the slur arc using the adjusted start and end coordinates
						drawSlur(musicCanvas, x1, y1, x2, y2,
								slurUp, color, defaultSlurHeight, strokeWidth);
					}
					else //the start note is the last note stop
					{
							group = getBeamingGroupContainingNote(currentNoteStop);
							if (group != null)
							{
								slurUp = !group.isStemUp();
							}
							else
							//The current beat is not part of a beaming group.
							{
								if (!currentNoteStop.useStem())
								{
									//Note stops without a stem always get the slur above, regardless of the clef.
									slurUp = true;
								}
								else
								{
									//Otherwise put the slur on the side opposite the stem.
									slurUp = !currentNoteStop.isStemUp(currentClef);
								}
							}

							// The stub runs right from the last note stop, from x + 8 to x + 27
							// after the offsets.
							noteXShift = 30; //Dragging the little stroke to the right of the x position.
							x1 = noteStopRenderPositions.get(noteStopRenderPositions.size() - 1);  //initialize the x position.
							x2 = x1 + noteXShift;
							y1 = getSlurYForNoteStop(currentNoteStop, slurUp, currentClef);
							y2 = y1;

							x1 += slurStartOffset;
							x2 -= slurEndOffset;

							defaultSlurHeight = (slurUp ? -this.defaultSlurHeight : this.defaultSlurHeight);
							y1 += (defaultSlurHeight / 2);
							y2 += (defaultSlurHeight / 2);

							//Slur height no need to be adjusted, because numOfSlurredNotes is just 1.

							// Draw the slur arc using the adjusted start and end coordinates
							drawSlur(musicCanvas, x1, y1, x2, y2,
									slurUp, color, this.defaultSlurHeight, strokeWidth);
						}
					}
			    }

	        // Draw slurs on the second layer
	        for (int i = 0; i < noteStops2.size(); i++)
	        {
		        // Layer 2 repeats both passes with the layer-2 lists; calculateSlurRenderInfo
		        // reads layer-2 data when its flag is false.
		        NoteStop currentNoteStop = noteStops2.get(i);
		        Clef currentClef = clefsForNoteStops2.get(i);

		        // Check if the current note stop is the end of a slur
		        if (currentNoteStop.getSlurType() == SlurType.SLUR_END)
		        {
			        // Search backward to find the corresponding starting note of the slur
			        int j = i > 0 ? i-1 : 0;
			        if (i > 0)
					{
						//There is at least one note before the current slur end note.
						for (; j >= 0; j--) {
							if (noteStops2.get(j).getSlurType() == SlurType.SLUR_START) {
								break;
							}
						}
						//Without a slur start note, the slur starts at the first note stop.
						if (j < 0) {
							j = 0;
						}

						// Call the calculateSlurRenderInfo function to get start and end coordinates
						slurRenderInfo = calculateSlurRenderInfo(j, i, false);
						x1 = slurRenderInfo.x1;
						y1 = slurRenderInfo.y1;
						x2 = slurRenderInfo.x2;
						y2 = slurRenderInfo.y2;
						slurUp = slurRenderInfo.slurUp;
						numOfSlurredNotes = slurRenderInfo.numOfSlurredNotes;

						x1 += slurStartOffset;
						x2 -= slurEndOffset;

						defaultSlurHeight = (slurUp ? -this.defaultSlurHeight : this.defaultSlurHeight);
						y1 += (defaultSlurHeight / 2);
						y2 += (defaultSlurHeight / 2);

						// Adjust defaultSlurHeight if numOfSlurredNotes is greater than 2
						defaultSlurHeight = (numOfSlurredNotes > 2 ? this.defaultSlurHeight * 2 : this.defaultSlurHeight);

						// Draw the slur arc using the adjusted start and end coordinates
						drawSlur(musicCanvas, x1, y1, x2, y2,
								slurUp, color, defaultSlurHeight, strokeWidth);
					}
					else
				    {
					    //There's no note before the current slur end note, so
					    //draw the slur to the left bar edge.
					    group = getBeamingGroupContainingNote(currentNoteStop);
					    if (group != null)
					    {
						    slurUp = !group.isStemUp();
					    }
					    else
					    //The current beat is not part of a beaming group.
					    {
						    if (!currentNoteStop.useStem())
						    {
							    //Note stops without a stem always get the slur above, regardless of the clef.
							    slurUp = true;
						    }
						    else
						    {
							    //Otherwise put the slur on the side opposite the stem.
							    slurUp = !currentNoteStop.isStemUp(currentClef);
						    }
					    }
					    x2 = noteStopRenderPositions2.get(0);  //initialize the x position.
					    y2 = getSlurYForNoteStop(currentNoteStop, slurUp, currentClef);
					    x1 = x2 - 30; //Dragging the little stroke to the left of the x position.
						y1 = y2;

						x1 += slurStartOffset;
						x2 -= slurEndOffset;

						defaultSlurHeight = (slurUp ? -this.defaultSlurHeight : this.defaultSlurHeight);
						y1 += (defaultSlurHeight / 2);
						y2 += (defaultSlurHeight / 2);

						//Slur height no need to be adjusted, because numOfSlurredNotes is just 1.

						// Draw the slur arc using the adjusted start and end coordinates
						drawSlur(musicCanvas, x1, y1, x2, y2,
								slurUp, color, this.defaultSlurHeight, strokeWidth);
					}
				}
			}
			//Now we scan for slurs to the right, if any.
		    for (int i = noteStops2.size() - 1; i >= 0; i--)
		    {
			    NoteStop currentNoteStop = noteStops2.get(i);
			    Clef currentClef = clefsForNoteStops2.get(i);

			    if (currentNoteStop.getSlurType() == SlurType.SLUR_END)
			    {
				    //This slur end note has no slur start note after it.
					//We only care about the slur start notes in the segment after this
				    //slur end note.
					break;
			    }
			    else if (currentNoteStop.getSlurType() == SlurType.SLUR_START)
				{
					if (i < noteStops2.size() - 1)
					{
						//There is at least one note after the current slur start note.
						// Call the calculateSlurRenderInfo function to get start and end coordinates
						slurRenderInfo = calculateSlurRenderInfo(i, noteStops2.size() - 1, false);
						x1 = slurRenderInfo.x1;
						y1 = slurRenderInfo.y1;
						x2 = slurRenderInfo.x2;
						y2 = slurRenderInfo.y2;
						slurUp = slurRenderInfo.slurUp;
						numOfSlurredNotes = slurRenderInfo.numOfSlurredNotes;

						x1 += slurStartOffset;
						x2 -= slurEndOffset;

						defaultSlurHeight = (slurUp ? -this.defaultSlurHeight : this.defaultSlurHeight);
						y1 += (defaultSlurHeight / 2);
						y2 += (defaultSlurHeight / 2);

						// Adjust defaultSlurHeight if numOfSlurredNotes is greater than 2
						defaultSlurHeight = (numOfSlurredNotes > 2 ? this.defaultSlurHeight * 2 : this.defaultSlurHeight);

						// Draw the slur arc using the adjusted start and end coordinates
						drawSlur(musicCanvas, x1, y1, x2, y2,
								slurUp, color, defaultSlurHeight, strokeWidth);
					}
					else //the start note is the last note stop
					{
						group = getBeamingGroupContainingNote(currentNoteStop);
						if (group != null)
						{
							slurUp = !group.isStemUp();
						}
						else
						//The current beat is not part of a beaming group.
						{
							if (!currentNoteStop.useStem())
							{
								//Note stops without a stem always get the slur above, regardless of the clef.
								slurUp = true;
							}
							else
							{
								//Otherwise put the slur on the side opposite the stem.
								slurUp = !currentNoteStop.isStemUp(currentClef);
							}
						}

						noteXShift = 30; //Dragging the little stroke to the right of the x position.
						x1 = noteStopRenderPositions2.get(noteStopRenderPositions2.size() - 1);  //initialize the x position.
						x2 = x1 + noteXShift;
						y1 = getSlurYForNoteStop(currentNoteStop, slurUp, currentClef);
						y2 = y1;

						x1 += slurStartOffset;
						x2 -= slurEndOffset;

						defaultSlurHeight = (slurUp ? -this.defaultSlurHeight : this.defaultSlurHeight);
						y1 += (defaultSlurHeight / 2);
						y2 += (defaultSlurHeight / 2);

						//Slur height no need to be adjusted, because numOfSlurredNotes is just 1.

						// Draw the slur arc using the adjusted start and end coordinates
						drawSlur(musicCanvas, x1, y1, x2, y2,
								slurUp, color, this.defaultSlurHeight, strokeWidth);
					}
				}
			}
	    }
	    
	    /**
	     * Drumset version of drawSlurTypes, with the same two marker passes and offsets. On layer
	     * 1, stubs at the staff edges are placed by the highest drum and drawn above. On layer 2,
	     * stubs use the lowest drum and are drawn below, and every layer-2 arc is drawn below
	     * regardless of the side the render info computed.
	     */
	    private void drawSlurTypesForDrumset(Canvas musicCanvas)
	    {
			boolean slurUp;
			float x1 = 0, y1 = 0, x2, y2 = 0, slurStartOffset = 8, slurEndOffset = 3;
			SlurRenderInfo slurRenderInfo;
			float noteXShift;
			float defaultSlurHeight;
			int numOfSlurredNotes;
			float strokeWidth = fontFactory.getStemWidthOfFontSizePDF(songFormat.getStaffSize());
			
			// Draw slurs on the first layer
			for (int i = 0; i < noteStops.size(); i++)
			{
				NoteStop currentNoteStop = noteStops.get(i);

				// Check if the current note stop is the end of a slur
				if (currentNoteStop.getSlurType() == SlurType.SLUR_END)
				{
					// Search backward to find the corresponding starting note of the slur
					int j = i > 0 ? i-1 : 0;
					if (i > 0)
					{
						//There is at least one note before the current slur end note.
						for (; j >= 0; j--)
						{
							if (noteStops.get(j).getSlurType() == SlurType.SLUR_START)
							{
								break;
							}
						}
						//Without a slur start note, the slur starts at the first note stop.
						if (j < 0)
						{
							j = 0;
						}

						// Call the calculateSlurRenderInfo function to get start and end coordinates
						slurRenderInfo = calculateSlurRenderInfoForDrumset(j, i, true);
						slurUp = slurRenderInfo.slurUp;
						x1 = slurRenderInfo.x1;
						y1 = slurRenderInfo.y1;
						x2 = slurRenderInfo.x2;
						y2 = slurRenderInfo.y2;
						numOfSlurredNotes = slurRenderInfo.numOfSlurredNotes;

						x1 += slurStartOffset;
						x2 -= slurEndOffset;

						defaultSlurHeight = (slurUp ? -this.defaultSlurHeight : this.defaultSlurHeight);
						y1 += (defaultSlurHeight / 2);
						y2 += (defaultSlurHeight / 2);

						// Adjust defaultSlurHeight if numOfSlurredNotes is greater than 2
						defaultSlurHeight = (numOfSlurredNotes > 2 ? this.defaultSlurHeight * 2 : this.defaultSlurHeight);

						// Draw the slur arc using the adjusted start and end coordinates
						drawSlur(musicCanvas, x1, y1, x2, y2,
								slurUp, color, defaultSlurHeight, strokeWidth);
					}
					else
					{
						// First note stop on the staff: after the offsets the stub runs from x −
						// 22 to x − 3, above the highest drum.
						x2 = noteStopRenderPositions.get(0);
						x1 = x2 - 30;
						y1 = y2 = getSlurYForDrumsetNoteStop(currentNoteStop, true);

						x1 += slurStartOffset;
						x2 -= slurEndOffset;

						slurUp = true;
						defaultSlurHeight = (slurUp? -this.defaultSlurHeight : this.defaultSlurHeight);
						y1 += (defaultSlurHeight / 2);
						y2 += (defaultSlurHeight / 2);

						//Slur height no need to be adjusted, because numOfSlurredNotes is just 1.

						// Draw the slur arc using the adjusted start and end coordinates
						drawSlur(musicCanvas, x1, y1, x2, y2,
								slurUp, color, this.defaultSlurHeight, strokeWidth);
					}
				}
			}
			//Now we scan for slurs to the right, if any.
			for (int i = noteStops.size() - 1; i >= 0; i--)
			{
				NoteStop currentNoteStop = noteStops.get(i);

				if (currentNoteStop.getSlurType() == SlurType.SLUR_END)
				{
					//This slur end note has no slur start note after it.
					//We only care about the slur start notes in the segment after this
					//slur end note.
					break;
				}
				else if (currentNoteStop.getSlurType() == SlurType.SLUR_START)
				{
					if (i < noteStops.size() - 1)
					{
						//There is at least one note after the current slur start note.
						// Call the calculateSlurRenderInfo function to get start and end coordinates
						slurRenderInfo = calculateSlurRenderInfoForDrumset(i, noteStops.size() - 1, true);
						slurUp = slurRenderInfo.slurUp;
						x1 = slurRenderInfo.x1;
						y1 = slurRenderInfo.y1;
						x2 = slurRenderInfo.x2;
						y2 = slurRenderInfo.y2;
						numOfSlurredNotes = slurRenderInfo.numOfSlurredNotes;

						x1 += slurStartOffset;
						x2 -= slurEndOffset;

						defaultSlurHeight = (slurUp ? -this.defaultSlurHeight : this.defaultSlurHeight);
						y1 += (defaultSlurHeight / 2);
						y2 += (defaultSlurHeight / 2);

						// Adjust defaultSlurHeight if numOfSlurredNotes is greater than 2
						defaultSlurHeight = (numOfSlurredNotes > 2 ? this.defaultSlurHeight * 2 : this.defaultSlurHeight);

						// Draw the slur arc using the adjusted start and end coordinates
						drawSlur(musicCanvas, x1, y1, x2, y2,
								slurUp, color, defaultSlurHeight, strokeWidth);
					}
					else //the start note is the last note stop
					{
						// Last note stop: after the offsets the stub runs from x + 8 to x + 27,
						// above the highest drum.
						slurUp = true;
						defaultSlurHeight = (slurUp ? -this.defaultSlurHeight : this.defaultSlurHeight);
						noteXShift = 30; //Dragging the little stroke to the right of the x position.

						x1 = noteStopRenderPositions.get(noteStopRenderPositions.size() - 1);  //initialize the x position.
						x2 = x1 + noteXShift;
						y1 = y2 = getSlurYForDrumsetNoteStop(currentNoteStop, true);

						x1 += slurStartOffset;
						x2 -= slurEndOffset;

						y1 += (defaultSlurHeight / 2);
						y2 += (defaultSlurHeight / 2);

						//Slur height no need to be adjusted, because numOfSlurredNotes is just 1.

						// Draw the slur arc using the adjusted start and end coordinates
						drawSlur(musicCanvas, x1, y1, x2, y2,
								slurUp, color, this.defaultSlurHeight, strokeWidth);
					}
				}
			}
		    
		    // Draw slurs on the second layer
		    for (int i = 0; i < noteStops2.size(); i++)
		    {
		        NoteStop currentNoteStop = noteStops2.get(i);

		        // Check if the current note stop is the end of a slur
		        if (currentNoteStop.getSlurType() == SlurType.SLUR_END)
		        {
		            // Search backward to find the corresponding starting note of the slur
		        	int j = i > 0 ? i-1 : 0;
		        	if (i > 0)
					{
						//There is at least one note before the current slur end note.
						for (; j >= 0; j--) {
							if (noteStops2.get(j).getSlurType() == SlurType.SLUR_START) {
								break;
							}
						}
						//Without a slur start note, the slur starts at the first note stop.
						if (j < 0) {
							j = 0;
						}

						// Call the calculateSlurRenderInfo function to get start and end coordinates
						slurRenderInfo = calculateSlurRenderInfoForDrumset(j, i, false);
						x1 = slurRenderInfo.x1;
						y1 = slurRenderInfo.y1;
						x2 = slurRenderInfo.x2;
						y2 = slurRenderInfo.y2;
						numOfSlurredNotes = slurRenderInfo.numOfSlurredNotes;

						x1 += slurStartOffset;
						x2 -= slurEndOffset;

						//Drumset slurs are always pointing down in the second layer.
						slurUp = false;
						defaultSlurHeight = (slurUp ? -this.defaultSlurHeight : this.defaultSlurHeight);
						y1 += (defaultSlurHeight / 2);
						y2 += (defaultSlurHeight / 2);

						// Adjust defaultSlurHeight if numOfSlurredNotes is greater than 2
						defaultSlurHeight = (numOfSlurredNotes > 2 ? this.defaultSlurHeight * 2 : this.defaultSlurHeight);

						// Draw the slur arc using the adjusted start and end coordinates
						drawSlur(musicCanvas, x1, y1, x2, y2,
								slurUp, color, defaultSlurHeight, strokeWidth);
					}
					else
					{
						x2 = noteStopRenderPositions2.get(0);
						x1 = x2 - 30;
						y1 = y2 = getSlurYForDrumsetNoteStop(currentNoteStop, false);

						x1 += slurStartOffset;
						x2 -= slurEndOffset;

						//Drumset slurs are always pointing down in the second layer.
						slurUp = false;
						defaultSlurHeight = (slurUp? -this.defaultSlurHeight : this.defaultSlurHeight);
						y1 += (defaultSlurHeight / 2);
						y2 += (defaultSlurHeight / 2);

						//Slur height no need to be adjusted, because numOfSlurredNotes is just 1.

						// Draw the slur arc using the adjusted start and end coordinates
						drawSlur(musicCanvas, x1, y1, x2, y2,
								slurUp, color, this.defaultSlurHeight, strokeWidth);
					}
				}
			}
			//Now we scan for slurs to the right, if any.
			for (int i = noteStops2.size() - 1; i >= 0; i--)
			{
				NoteStop currentNoteStop = noteStops2.get(i);

				if (currentNoteStop.getSlurType() == SlurType.SLUR_END)
				{
					//This slur end note has no slur start note after it.
					//We only care about the slur start notes in the segment after this
					//slur end note.
					break;
				}
				else if (currentNoteStop.getSlurType() == SlurType.SLUR_START)
				{
					if (i < noteStops2.size() - 1)
					{
						//There is at least one note after the current slur start note.
						// Call the calculateSlurRenderInfo function to get start and end coordinates
						slurRenderInfo = calculateSlurRenderInfoForDrumset(i, noteStops2.size() - 1, false);
						x1 = slurRenderInfo.x1;
						y1 = slurRenderInfo.y1;
						x2 = slurRenderInfo.x2;
						y2 = slurRenderInfo.y2;
						numOfSlurredNotes = slurRenderInfo.numOfSlurredNotes;

						x1 += slurStartOffset;
						x2 -= slurEndOffset;

						slurUp = false;
						defaultSlurHeight = (slurUp ? -this.defaultSlurHeight : this.defaultSlurHeight);
						y1 += (defaultSlurHeight / 2);
						y2 += (defaultSlurHeight / 2);

						// Adjust defaultSlurHeight if numOfSlurredNotes is greater than 2
						defaultSlurHeight = (numOfSlurredNotes > 2 ? this.defaultSlurHeight * 2 : this.defaultSlurHeight);

						// Draw the slur arc using the adjusted start and end coordinates
						drawSlur(musicCanvas, x1, y1, x2, y2,
								slurUp, color, defaultSlurHeight, strokeWidth);
					}
					else //the start note is the last note stop
					{
						slurUp = false;
						// A positive height moves the ends down, the same shift the sign choice
						// elsewhere gives a slur below.
						defaultSlurHeight = this.defaultSlurHeight;
						noteXShift = 30; //Dragging the little stroke to the right of the x position.
						x1 = noteStopRenderPositions2.get(noteStopRenderPositions2.size() - 1);  //initialize the x position.
						x2 = x1 + noteXShift;
						y1 = y2 = getSlurYForDrumsetNoteStop(currentNoteStop, false);

						x1 += slurStartOffset;
						x2 -= slurEndOffset;

						y1 += (defaultSlurHeight / 2);
						y2 += (defaultSlurHeight / 2);

						//Slur height no need to be adjusted, because numOfSlurredNotes is just 1.

						// Draw the slur arc using the adjusted start and end coordinates
						drawSlur(musicCanvas, x1, y1, x2, y2,
								slurUp, color, this.defaultSlurHeight, strokeWidth);
					}
				}
			}
	    }


    /**
     * Searches both layers' groups by identity, layer 1 first, and returns null for an unbeamed
     * note stop. The cost grows with the number of beamed note stops, and callers run it once per
     * slurred note stop.
     */
    private BeamingGroupRenderInfo getBeamingGroupContainingNote(NoteStop noteStop) {
        for (BeamingGroupRenderInfo gri : this.beamingGroupRenderInfos) {
            for (NoteStopRenderInfo nsri : gri.getNoteStopRenderInfos()) {
                if (nsri.getNoteStop() == noteStop) {
                    return gri;
                }
            }
        }
        for (BeamingGroupRenderInfo gri : this.beamingGroupRenderInfos2) {
            for (NoteStopRenderInfo nsri : gri.getNoteStopRenderInfos()) {
                if (nsri.getNoteStop() == noteStop) {
                    return gri;
                }
            }
        }
        return null;
    }

    /**
     * Draws the slurs flagged by isSlurred, each joining a note stop back to its predecessor. It
     * also draws a slur from the first grace note to its main note, and an open slur to the staff
     * end when the render info marks a layer's last note stop. Tied note stops get one arc per
     * note; other slurs get one arc between the two note stops.
     */
    private void drawSlursForPitchInstruments(Canvas canvas) {
        float slurWidth = fontFactory.getStemWidthOfFontSizePDF(this.songFormat.getStaffSize());
        float graceNoteSlurWidth = slurWidth * 0.6f;

        for (int i=0; i<this.noteStops.size(); i++) {
            NoteStop ns = this.noteStops.get(i);
            Clef clef = this.clefsForNoteStops.get(i);
            if (ns.isSlurred()) {

                // The predecessor comes from the song, not from this staff's list; it supplies the
                // dot and tie tests, while the start x comes from the previous entry in this
                // staff's list.
                NoteStop prevNs = song.getNoteStopBeforeNoteStop(ns);
                float xOfNs = noteStopRenderPositions.get(i);
                float noteOffset = 3f;
                float x2 = xOfNs - noteOffset;
                float x1 = 0f;
                if (i > 0) {
                    float xOfPrevNs = noteStopRenderPositions.get(i-1);
                    // The start sits 6 right of the previous note stop, or 11 right when it is
                    // dotted. Example: previous x 100, this x 140, dotted: the arc runs from 111
                    // to 137.
                    float dotOffset = prevNs.getDotType() != DotType.DOT_NONE ? 11 : 6;
                    x1 = xOfPrevNs + dotOffset;
                } else {
                    // For the first note stop on the staff the arc starts 13 before its end,
                    // reaching back toward the staff start. Example: x 30 gives an arc from 14 to
                    // 27.
                    x1 = x2 - 13;
                }

                if (MusicTheoryHelper.isNoteStopTied(ns, prevNs)) {
                    // tied: one slur for each note of this note stop
                    for (int j=0; j<ns.getNotes().size(); j++) {
                        int singleNoteIndex = ns.getNotes().get(j).getIndex();
                        // Each note gets its own side, opposite the stem a single note at that
                        // pitch would have; in two-layer mode, layer-1 ties go above.
                        boolean slurUp = twoLayerMode ? true : !(NoteStop.isStemUp(singleNoteIndex, singleNoteIndex, clef));

                        float slurY = getSlurYForSingleNoteIndex(singleNoteIndex, slurUp, clef);

                        // The arc's ends sit half a line beyond the note head on the slur side.
                        slurY += slurUp ? -staffHalfLineHeight :  staffHalfLineHeight;

                        drawSlur(canvas, x1, slurY, x2, slurY, slurUp, color, defaultSlurHeight, slurWidth);
                    }
                } else {
                    // draw the slur from this note stop to the previous note stop, with x1 and x2
                    int lowestNoteIndex = ns.getLowestNoteIndex();
                    int highestNoteIndex = ns.getHighestNoteIndex();

                    boolean slurUp = true;
                    float slurY1 = 0f;
                    float slurY2 = 0f;
                    if (i > 0) {
                        NoteStop anotherNs = this.noteStops.get(i - 1);
                        if (anotherNs.isRestStop()) {
                            // This continue also skips the note stop's grace-note slur further
                            // down.
                            continue;
                        }
                        int theirLowestNoteIndex = anotherNs.getLowestNoteIndex();
                        int theirHighestNoteIndex = anotherNs.getHighestNoteIndex();
                        // The side is taken from the combined pitch range of both note stops.
                        slurUp = twoLayerMode ? true : !NoteStop.isStemUp(Math.min(lowestNoteIndex, theirLowestNoteIndex), Math.max(highestNoteIndex, theirHighestNoteIndex), clef);
                        slurY1 = getSlurYForNoteStop(ns, slurUp, clef);
                        slurY2 = getSlurYForNoteStop(anotherNs, slurUp, clef);
                    } else {
                        slurUp = twoLayerMode ? true : !NoteStop.isStemUp(lowestNoteIndex, highestNoteIndex, clef);
                        slurY1 = slurY2 = getSlurYForNoteStop(ns, slurUp, clef);
                    }

                    slurY1 += slurUp ? -staffHalfLineHeight : staffHalfLineHeight;
                    slurY2 += slurUp ? -staffHalfLineHeight : staffHalfLineHeight;

                    // The previous note stop's y goes at the left end and this one's at the right.
                    drawSlur(canvas, x1, slurY2, x2, slurY1, slurUp, color, defaultSlurHeight, slurWidth);
                }
            }

            // Only the first grace note stop, and its first note, is joined to the main note stop.
            if (ns.getGracedNotes() != null && ns.getGracedNotes().size() > 0) {
                float x2 = noteStopRenderPositions.get(i);
                NoteStop graceNoteStop = ns.getGracedNotes().get(0);
                SingleNote graceSingleNote = graceNoteStop.getNotes().get(0);

                int highestNoteIndex = ns.getHighestNoteIndex();
                int lowestNoteIndex = ns.getLowestNoteIndex();

                SingleNote mainSingleNote = null;
                // The grace note joins the lowest main note when its index is at or below the
                // chord's integer midpoint, otherwise the highest. Example: chord 10 to 15 and
                // grace 12: the midpoint is 10 + 2 = 12, so the lowest note.
                if (graceSingleNote.getIndex() <= lowestNoteIndex + (highestNoteIndex - lowestNoteIndex)/2) {
                    mainSingleNote = ns.getNoteHavingIndex(lowestNoteIndex);
                } else {
                    mainSingleNote = ns.getNoteHavingIndex(highestNoteIndex);
                }

                float noteOffset = 2;
                // The grace x comes from the map filled during layout, plus 2 units.
                float x1 = graceNoteStopRenderPostionsMapping.get(graceNoteStop) + noteOffset;

                // In two-layer mode, layer-1 grace slurs go below, unlike that layer's ties and
                // slurs.
                boolean slurUp = twoLayerMode ? false :!NoteStop.isStemUp(Math.min(mainSingleNote.getIndex(), graceSingleNote.getIndex()),
                        Math.max(mainSingleNote.getIndex(), graceSingleNote.getIndex()), clef);

                float slurY1 = 0f;
                float slurY2 = 0f;

                slurY1 = getSlurYForSingleNoteIndex(mainSingleNote.getIndex(), slurUp, clef);
                slurY2 = getSlurYForNoteStop(graceNoteStop, slurUp, clef);


                slurY1 += slurUp ? -staffHalfLineHeight : staffHalfLineHeight;
                slurY2 += slurUp ? -staffHalfLineHeight : staffHalfLineHeight;

                // Grace slurs use 0.6 of the usual arc height and stroke width.
                drawSlur(canvas, x1, slurY2, x2, slurY1, slurUp, color, defaultSlurHeight * 0.6f, graceNoteSlurWidth);

            }
        }

        // Draws an arc from the last layer-1 note stop to 2 short of renderWidth. It draws one arc
        // per note when the song's next note stop is tied to this one.
        if (musicStaffRenderInfo != null && musicStaffRenderInfo.isLastNoteStopLayer1OpenSlurred()) {
            // draw an open slur to the end of the staff
            var lastNs = this.noteStops.get(this.noteStops.size()-1);
            var clef = this.clefsForNoteStops.get(this.clefsForNoteStops.size()-1);
            float xOfLastNoteStop = this.noteStopRenderPositions.get(this.noteStopRenderPositions.size()-1);
            float noteDotOffset = lastNs.getDotType() != DotType.DOT_NONE ? 11f : 6 ;
            float x1 = xOfLastNoteStop + noteDotOffset;
            float x2 = renderWidth - 2;

            var nextNs = song.getNoteStopAfterNoteStop(lastNs);
            if (nextNs != null && MusicTheoryHelper.isNoteStopTied(nextNs, lastNs)) {
                // tied: one slur for each note of the last note stop
                for (int j=0; j<lastNs.getNotes().size(); j++) {
                    int singleNoteIndex = lastNs.getNotes().get(j).getIndex();
                    boolean slurUp = twoLayerMode ? true : !(NoteStop.isStemUp(singleNoteIndex, singleNoteIndex, clef));

                    float slurY = getSlurYForSingleNoteIndex(singleNoteIndex, slurUp, clef);

                    slurY += slurUp ? -staffHalfLineHeight :  staffHalfLineHeight;

                    drawSlur(canvas, x1, slurY, x2, slurY, slurUp, color, defaultSlurHeight, slurWidth);
                }
            } else {
                // Outside two-layer mode the side is opposite the last note stop's stem.
                boolean slurUp = twoLayerMode ? true : !(lastNs.isStemUp(clef));

                float slurY = this.getSlurYForNoteStop(lastNs, slurUp, clef);
                slurY += slurUp ? -staffHalfLineHeight :  staffHalfLineHeight;

                drawSlur(canvas, x1, slurY, x2, slurY, slurUp, color, defaultSlurHeight, slurWidth);
            }
        }



        // Layer 2 mirrors the layer-1 pass, except that in two-layer mode its ties and slurs go
        // below and its grace slurs above.
        for (int i=0; i<this.noteStops2.size(); i++) {
            NoteStop ns = this.noteStops2.get(i);
            Clef clef = this.clefsForNoteStops2.get(i);
            if (ns.isSlurred()) {

                NoteStop prevNs = song.getNoteStopBeforeNoteStop(ns);
                float xOfNs = noteStopRenderPositions2.get(i);
                float noteOffset = 3f;
                float x2 = xOfNs - noteOffset;
                float x1 = 0f;
                if (i > 0) {
                    float xOfPrevNs = noteStopRenderPositions2.get(i-1);
                    float dotOffset = prevNs.getDotType() != DotType.DOT_NONE ? 11 : 6;
                    x1 = xOfPrevNs + dotOffset;
                } else {
                    x1 = x2 - 13;
                }

                if (MusicTheoryHelper.isNoteStopTied(ns, prevNs)) {
                    // tied: one slur for each note of this note stop
                    for (int j=0; j<ns.getNotes().size(); j++) {
                        int singleNoteIndex = ns.getNotes().get(j).getIndex();
                        boolean slurUp = twoLayerMode ? false : !(NoteStop.isStemUp(singleNoteIndex, singleNoteIndex, clef));

                        float slurY = getSlurYForSingleNoteIndex(singleNoteIndex, slurUp, clef);

                        slurY += slurUp ? -staffHalfLineHeight :  staffHalfLineHeight;

                        drawSlur(canvas, x1, slurY, x2, slurY, slurUp, color, defaultSlurHeight, slurWidth);
                    }
                } else {
                    // draw the slur from this note stop to the previous note stop, with x1 and x2
                    int lowestNoteIndex = ns.getLowestNoteIndex();
                    int highestNoteIndex = ns.getHighestNoteIndex();

                    boolean slurUp = true;
                    float slurY1 = 0f;
                    float slurY2 = 0f;
                    if (i > 0) {
                        NoteStop anotherNs = this.noteStops2.get(i - 1);
                        if (anotherNs.isRestStop()) {
                            continue;
                        }
                        int theirLowestNoteIndex = anotherNs.getLowestNoteIndex();
                        int theirHighestNoteIndex = anotherNs.getHighestNoteIndex();
                        slurUp = twoLayerMode ? false : !NoteStop.isStemUp(Math.min(lowestNoteIndex, theirLowestNoteIndex), Math.max(highestNoteIndex, theirHighestNoteIndex), clef);
                        slurY1 = getSlurYForNoteStop(ns, slurUp, clef);
                        slurY2 = getSlurYForNoteStop(anotherNs, slurUp, clef);
                    } else {
                        slurUp = twoLayerMode ? false : !NoteStop.isStemUp(lowestNoteIndex, highestNoteIndex, clef);
                        slurY1 = slurY2 = getSlurYForNoteStop(ns, slurUp, clef);
                    }

                    slurY1 += slurUp ? -staffHalfLineHeight : staffHalfLineHeight;
                    slurY2 += slurUp ? -staffHalfLineHeight : staffHalfLineHeight;

                    drawSlur(canvas, x1, slurY2, x2, slurY1, slurUp, color, defaultSlurHeight, slurWidth);
                }
            }

            if (ns.getGracedNotes() != null && ns.getGracedNotes().size() > 0) {
                float x2 = noteStopRenderPositions2.get(i);
                NoteStop graceNoteStop = ns.getGracedNotes().get(0);
                SingleNote graceSingleNote = graceNoteStop.getNotes().get(0);

                int highestNoteIndex = ns.getHighestNoteIndex();
                int lowestNoteIndex = ns.getLowestNoteIndex();

                SingleNote mainSingleNote = null;
                if (graceSingleNote.getIndex() <= lowestNoteIndex + (highestNoteIndex - lowestNoteIndex)/2) {
                    mainSingleNote = ns.getNoteHavingIndex(lowestNoteIndex);
                } else {
                    mainSingleNote = ns.getNoteHavingIndex(highestNoteIndex);
                }

                float noteOffset = 2;
                float x1 = graceNoteStopRenderPostionsMapping.get(graceNoteStop) + noteOffset;

                boolean slurUp = twoLayerMode ? true :!(NoteStop.isStemUp(Math.min(mainSingleNote.getIndex(), graceSingleNote.getIndex()), Math.max(mainSingleNote.getIndex(), graceSingleNote.getIndex()), clef));

                float slurY1 = 0f;
                float slurY2 = 0f;

                slurY1 = getSlurYForSingleNoteIndex(mainSingleNote.getIndex(), slurUp, clef);

                slurY2 = getSlurYForNoteStop(graceNoteStop, slurUp, clef);


                slurY1 += slurUp ? -staffHalfLineHeight : staffHalfLineHeight;
                slurY2 += slurUp ? -staffHalfLineHeight : staffHalfLineHeight;

                drawSlur(canvas, x1, slurY2, x2, slurY1, slurUp, color, defaultSlurHeight * 0.6f, graceNoteSlurWidth);

            }
        }

        // Open slur at the staff end for layer 2, drawn below in two-layer mode.
        if (musicStaffRenderInfo != null && musicStaffRenderInfo.isLastNoteStopLayer2OpenSlurred()) {
            // draw an open slur to the end of the staff
            var lastNs = this.noteStops2.get(this.noteStops2.size()-1);
            var clef = this.clefsForNoteStops2.get(this.clefsForNoteStops2.size()-1);
            float xOfLastNoteStop = this.noteStopRenderPositions2.get(this.noteStopRenderPositions2.size()-1);
            float noteDotOffset = lastNs.getDotType() != DotType.DOT_NONE ? 11f : 6 ;
            float x1 = xOfLastNoteStop + noteDotOffset;
            float x2 = renderWidth - 2;

            var nextNs = song.getNoteStopAfterNoteStop(lastNs);
            if (nextNs != null && MusicTheoryHelper.isNoteStopTied(nextNs, lastNs)) {
                // tied: one slur for each note of the last note stop
                for (int j=0; j<lastNs.getNotes().size(); j++) {
                    int singleNoteIndex = lastNs.getNotes().get(j).getIndex();
                    boolean slurUp = twoLayerMode ? false : !(NoteStop.isStemUp(singleNoteIndex, singleNoteIndex, clef));

                    float slurY = getSlurYForSingleNoteIndex(singleNoteIndex, slurUp, clef);

                    slurY += slurUp ? -staffHalfLineHeight :  staffHalfLineHeight;

                    drawSlur(canvas, x1, slurY, x2, slurY, slurUp, color, defaultSlurHeight, slurWidth);
                }
            } else {
                boolean slurUp = twoLayerMode ? false : !(lastNs.isStemUp(clef));

                float slurY = this.getSlurYForNoteStop(lastNs, slurUp, clef);
                slurY += slurUp ? -staffHalfLineHeight :  staffHalfLineHeight;

                drawSlur(canvas, x1, slurY, x2, slurY, slurUp, color, defaultSlurHeight, slurWidth);
            }
        }

    }

    private void drawOrnaments(Canvas canvas) {
        Paint wavyLinePaint = new Paint();
        wavyLinePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        wavyLinePaint.setAntiAlias(true);
        wavyLinePaint.setStrokeWidth(1f);

        // Ornaments of layer 1
        for (int i=0; i<this.noteStops.size(); i++) {
            NoteStop ns = this.noteStops.get(i);
            Clef clef = this.clefsForNoteStops.get(i);
            if (ns.getOrnament() == Ornament.PORTAMENTO) {
                // not drawn
            } else if (ns.getOrnament() == Ornament.GLISSANDO) {
                // Skipped when the previous note stop is a rest.
                if (i > 0 && this.noteStops.get(i-1).isRestStop()){
                    // ignore all ornaments on the first note of phrases
                    continue;
                }

                float x1 = noteStopRenderPositions.get(i);
                // The start clears the note head: 10 right for a whole note and 7 otherwise, plus
                // 2 or 3 more when dotted.
                if (ns.getTiming() == Timing.WHOLE) {
                    // whole note
                    float offset = ns.getDotType() != DotType.DOT_NONE ? 12 : 10;
                    x1 += offset;
                } else {
                    float offset = ns.getDotType() != DotType.DOT_NONE ? 10 : 7;
                    x1 += offset;
                }
                float y1 = fontFactory.getNoteHeadY(ns.getLowestNoteIndex(), clef, staffYTop, staffHalfLineHeight, true);

                float x2 = 0f;
                float y2 = 0f;
                // The line ends 4 before the next note stop.
                if (i < this.noteStops.size() - 1) {
                    NoteStop nextNs = this.noteStops.get(i+1);
                    x2 = this.noteStopRenderPositions.get(i+1) - 4;
                    y2 = fontFactory.getNoteHeadY(nextNs.getLowestNoteIndex(), clef, staffYTop, staffHalfLineHeight, true);
                } else {
                    // After the last note stop the line runs to 2 short of renderWidth, rising by
                    // 4.
                    x2 = renderWidth-2;
                    y2 = y1-4;
                }

                x1 += frame.left;
                x2 += frame.left;

                y1 += frame.top;
                y2 += frame.top;

                canvas.drawLine(x1, y1, x2, y2, wavyLinePaint);

            } else if (ns.getOrnament() == Ornament.CONNECTED_TREMOLO) {
                // not drawn
            }
        }

        // Ornaments of layer 2
        for (int i=0; i<this.noteStops2.size(); i++) {
            // Layer 2 draws glissandi exactly like layer 1.
            NoteStop ns = this.noteStops2.get(i);
            Clef clef = this.clefsForNoteStops2.get(i);
            if (ns.getOrnament() == Ornament.PORTAMENTO) {
                // not drawn
            } else if (ns.getOrnament() == Ornament.GLISSANDO) {
                if (i > 0 && this.noteStops2.get(i-1).isRestStop()){
                    // ignore all ornaments on the first note of phrases
                    continue;
                }

                float x1 = noteStopRenderPositions2.get(i);
                if (ns.getTiming() == Timing.WHOLE) {
                    // whole note
                    float offset = ns.getDotType() != DotType.DOT_NONE ? 12 : 10;
                    x1 += offset;
                } else {
                    float offset = ns.getDotType() != DotType.DOT_NONE ? 10 : 7;
                    x1 += offset;
                }
                float y1 = fontFactory.getNoteHeadY(ns.getLowestNoteIndex(), clef, staffYTop, staffHalfLineHeight, true);

                float x2 = 0f;
                float y2 = 0f;
                if (i < this.noteStops2.size() - 1) {
                    NoteStop nextNs = this.noteStops2.get(i+1);
                    x2 = this.noteStopRenderPositions2.get(i+1) - 4;
                    y2 = fontFactory.getNoteHeadY(nextNs.getLowestNoteIndex(), clef, staffYTop, staffHalfLineHeight, true);
                } else {
                    x2 = renderWidth-2;
                    y2 = y1-4;
                }

                x1 += frame.left;
                x2 += frame.left;

                y1 += frame.top;
                y2 += frame.top;

                canvas.drawLine(x1, y1, x2, y2, wavyLinePaint);

            } else if (ns.getOrnament() == Ornament.CONNECTED_TREMOLO) {
                // not drawn
            }
        }
    }


    /**
     * Identity lookup over both layers, layer 1 first. drawBeams uses the result without a null
     * check, so every group it draws must have been computed during setMusicStaffRenderInfo.
     */
    private BeamingGroupRenderInfo getRenderInfoForBeamingGroup(BeamingGroup beamingGroup) {
        for (BeamingGroupRenderInfo beamingGroupRenderInfo : beamingGroupRenderInfos) {
            if (beamingGroupRenderInfo.getBeamingGroup() == beamingGroup) {
                return beamingGroupRenderInfo;
            }
        }
        for (BeamingGroupRenderInfo beamingGroupRenderInfo : beamingGroupRenderInfos2) {
            if (beamingGroupRenderInfo.getBeamingGroup() == beamingGroup) {
                return beamingGroupRenderInfo;
            }
        }
        return null; // no render info for this group
    }

    /**
     * Identity lookup of tuplet bracket geometry over both layers, layer 1 first; drawTupletBars
     * uses the result without a null check.
     */
    private TupletGroupRenderInfo getRenderInfoForTupletGroup(TupletGroup tupletGroup) {
        for (TupletGroupRenderInfo tupletGroupRenderInfo : tupletGroupRenderInfos) {
            if (tupletGroupRenderInfo.getTupletGroup() == tupletGroup) {
                return tupletGroupRenderInfo;
            }
        }
        for (TupletGroupRenderInfo tupletGroupRenderInfo : tupletGroupRenderInfos2) {
            if (tupletGroupRenderInfo.getTupletGroup() == tupletGroup) {
                return tupletGroupRenderInfo;
            }
        }
        return null; // no render info for this group
    }

    /**
     * Drumset counterpart of drawSlursForPitchInstruments, without grace slurs and with fixed
     * sides. Layer-1 arcs go above, half a line over the chosen drum; layer-2 arcs go below, half
     * a line under it. x placement follows the pitched version.
     */
    private void drawSlursForDrumset(Canvas canvas) {
        // Slurs for drumset notes in layer 1
        float slurWidth = fontFactory.getStemWidthOfFontSizePDF(songFormat.getStaffSize());
        boolean slurAbove = true; // layer 1 slurs are drawn above, layer 2 slurs below
        for (int noteStopIdx = 0; noteStopIdx < noteStops.size(); noteStopIdx++) {
            NoteStop noteStop = noteStops.get(noteStopIdx);
            boolean isDrawSlurHere = false;
            // Find notes that are slurred to the note stop before it
            if (noteStop.isSlurred()) {
                // A slurred note stop gets an arc when it is first on the staff or its predecessor
                // is not a rest.
                if (noteStopIdx <= 0 || !noteStops.get(noteStopIdx - 1).isRestStop()) {
                    isDrawSlurHere = true;
                }
            }
            if (isDrawSlurHere) {
                NoteStop noteStopBefore = song.getNoteStopBeforeNoteStop(noteStop);
                float slurEndX = noteStopRenderPositions.get(noteStopIdx) - 3;
                float slurStartX;
                if (noteStopIdx > 0) {
                    slurStartX = noteStopRenderPositions.get(noteStopIdx - 1) + (noteStopBefore.getDotType() != DotType.DOT_NONE ? 11.0f : 6.0f);
                } else {
                    // No previous note stop on this staff: start a fixed distance before the note
                    slurStartX = slurEndX - 13.0f;
                }

                if (MusicTheoryHelper.isNoteStopTied(noteStop, noteStopBefore)) {
                    // Draw one sub-slur for each drum
                    for (int j = 0; j < noteStop.getNotes().size(); j++) {
                        // A tie gets one arc per drum, at that drum's staff position raised by
                        // half a line.
                        float slurY = getYCoordinateForDumsetStaffIndex(Drumset.getStaffIndexForNoteIndex(((SingleNote)noteStop.getNotes().get(j)).getIndex())) - staffHalfLineHeight;
                        drawSlur(canvas, slurStartX, slurY, slurEndX, slurY, slurAbove, color, defaultSlurHeight, slurWidth);
                    }
                } else {
                    boolean isStemUp;
                    if (twoLayerMode) {
                        isStemUp = true;
                    } else {
                        // This flag only picks the drum: true gives the highest drum and false the
                        // lowest. Outside two-layer mode it is the inverse of the drumset stem
                        // direction.
                        isStemUp = !Drumset.isNoteStopStemUp(noteStop);
                    }
                    float slurY = getSlurYForDrumsetNoteStop(noteStop, isStemUp);
                    float slurStartY;
                    if (noteStopIdx > 0) {
                        NoteStop noteStopBefore2 = noteStops.get(noteStopIdx - 1);
                        // The start height comes from the previous note stop on this staff, with
                        // the same drum choice.
                        slurStartY = getSlurYForDrumsetNoteStop(noteStopBefore2, isStemUp);
                    } else {
                        slurStartY = slurY;
                    }

                    // Draw a single slur for the note group
                    drawSlur(canvas, slurStartX, slurStartY - staffHalfLineHeight, slurEndX, slurY - staffHalfLineHeight, slurAbove, color, defaultSlurHeight, slurWidth);
                }
            }
        }

        // Slur to the right from last note stop in layer1
        if (musicStaffRenderInfo != null && musicStaffRenderInfo.isLastNoteStopLayer1OpenSlurred()) {
            // Open slur from the last layer-1 note stop, starting 6 right of it (11 when dotted)
            // and ending 2 short of renderWidth.
            NoteStop lastNoteStop = noteStops.get(noteStops.size() - 1);
            float slurStartX = noteStopRenderPositions.get(noteStopRenderPositions.size() - 1) + (lastNoteStop.getDotType() != DotType.DOT_NONE ? 11.0f : 6.0f);
            float slurEndX = renderWidth - 2;
            NoteStop nextNoteStop = song.getNoteStopAfterNoteStop(lastNoteStop);
            if (nextNoteStop != null && MusicTheoryHelper.isNoteStopTied(nextNoteStop, lastNoteStop)) {
                // Draw one sub-slur for each drum
                for (int j = 0; j < lastNoteStop.getNotes().size(); j++) {
                    float slurY = getYCoordinateForDumsetStaffIndex(Drumset.getStaffIndexForNoteIndex(((SingleNote)lastNoteStop.getNotes().get(j)).getIndex())) - staffHalfLineHeight;
                    drawSlur(canvas, slurStartX, slurY, slurEndX, slurY, slurAbove, color, defaultSlurHeight, slurWidth);
                }
            } else {
                // Uses the highest drum in two-layer mode, or when the drumset stem points down.
                float slurY = getSlurYForDrumsetNoteStop(lastNoteStop, twoLayerMode || !Drumset.isNoteStopStemUp(lastNoteStop)) - staffHalfLineHeight;
                drawSlur(canvas, slurStartX, slurY, slurEndX, slurY, slurAbove, color, defaultSlurHeight, slurWidth);
            }
        }

        // Slurs for drumset notes in layer 2
        slurAbove = false;
        // Layer 2 uses the same placement, but below, half a line under the drum.
        for (int noteStopIdx = 0; noteStopIdx < noteStops2.size(); noteStopIdx++) {
            NoteStop noteStop = noteStops2.get(noteStopIdx);
            boolean isDrawSlurHere = false;
            // Find notes that are slurred to the note stop before it
            if (noteStop.isSlurred()) {
                if (noteStopIdx <= 0 || !noteStops2.get(noteStopIdx - 1).isRestStop()) {
                    isDrawSlurHere = true;
                }
            }
            if (isDrawSlurHere) {
                NoteStop noteStopBefore = song.getNoteStopBeforeNoteStop(noteStop);
                float slurEndX = noteStopRenderPositions2.get(noteStopIdx) - 3;
                float slurStartX;
                if (noteStopIdx > 0) {
                    slurStartX = noteStopRenderPositions2.get(noteStopIdx - 1) + (noteStopBefore.getDotType() != DotType.DOT_NONE ? 11.0f : 6.0f);
                } else {
                    // No previous note stop on this staff: start a fixed distance before the note
                    slurStartX = slurEndX - 13.0f;
                }

                if (MusicTheoryHelper.isNoteStopTied(noteStop, noteStopBefore)) {
                    // Draw one sub-slur for each drum
                    for (int j = 0; j < noteStop.getNotes().size(); j++) {
                        float slurY = getYCoordinateForDumsetStaffIndex(Drumset.getStaffIndexForNoteIndex(((SingleNote)noteStop.getNotes().get(j)).getIndex())) + staffHalfLineHeight;
                        drawSlur(canvas, slurStartX, slurY, slurEndX, slurY, slurAbove, color, defaultSlurHeight, slurWidth);
                    }
                } else {
                    boolean isStemUp;
                    if (twoLayerMode) {
                        isStemUp = false;
                    } else {
                        // Outside two-layer mode the layer-2 drum choice uses the same inversion
                        // as layer 1.
                        isStemUp = !Drumset.isNoteStopStemUp(noteStop);
                    }
                    float slurY = getSlurYForDrumsetNoteStop(noteStop, isStemUp);
                    float slurStartY;
                    if (noteStopIdx > 0) {
                        NoteStop noteStopBefore2 = noteStops2.get(noteStopIdx - 1);
                        slurStartY = getSlurYForDrumsetNoteStop(noteStopBefore2, isStemUp);
                    } else {
                        slurStartY = slurY;
                    }

                    // Draw a single slur for the note group
                    drawSlur(canvas, slurStartX, slurStartY + staffHalfLineHeight, slurEndX, slurY + staffHalfLineHeight, slurAbove, color, defaultSlurHeight, slurWidth);
                }
            }
        }

        // Slur to the right from last note stop in layer2
        if (musicStaffRenderInfo != null && musicStaffRenderInfo.isLastNoteStopLayer2OpenSlurred()) {
            NoteStop lastNoteStop = noteStops2.get(noteStops2.size() - 1);
            float slurStartX = noteStopRenderPositions2.get(noteStopRenderPositions2.size() - 1) + (lastNoteStop.getDotType() == DotType.DOT_NONE ? 6.0f : 11.0f);
            float slurEndX = renderWidth - 2;
            NoteStop nextNoteStop = song.getNoteStopAfterNoteStop(lastNoteStop);
            if (nextNoteStop != null && MusicTheoryHelper.isNoteStopTied(nextNoteStop, lastNoteStop)) {
                // Draw one sub-slur for each drum
                for (int j = 0; j < lastNoteStop.getNotes().size(); j++) {
                    float slurY = getYCoordinateForDumsetStaffIndex(Drumset.getStaffIndexForNoteIndex(((SingleNote)lastNoteStop.getNotes().get(j)).getIndex())) + staffHalfLineHeight;
                    drawSlur(canvas, slurStartX, slurY, slurEndX, slurY, slurAbove, color, defaultSlurHeight, slurWidth);
                }
            } else {
                // Passing slurAbove, which is false here, picks the lowest drum.
                float slurY = getSlurYForDrumsetNoteStop(lastNoteStop, slurAbove) + staffHalfLineHeight;
                drawSlur(canvas, slurStartX, slurY, slurEndX, slurY, slurAbove, color, defaultSlurHeight, slurWidth);
            }
        }
    }

    /**
     * Return global y coordinate of upper note or down note for slurs of a note stop.
     */
    private float getSlurYForDrumsetNoteStop(NoteStop lastNoteStop, boolean upperNote) {
        // −1 marks that no note has been seen yet; with an empty note list it stays −1 and is
        // converted as it is. Example: drums at staff indices 3, 7 and 5 give 7 for the upper note
        // and 3 for the lower.
        int staffIndex = -1; // staff index of top or bottom note
        if (upperNote) {
            // Find the highest staff pos
            for (SingleNote singleNote: lastNoteStop.getNotes()) {
                int newStaffIndex = Drumset.getStaffIndexForNoteIndex(singleNote.getIndex());
                if (staffIndex == -1) {
                    staffIndex = newStaffIndex;
                } else if (newStaffIndex >staffIndex) {
                    staffIndex = newStaffIndex;
                }
            }
        } else {
            // Find the lowest staff pos
            for (SingleNote singleNote: lastNoteStop.getNotes()) {
                int newStaffIndex = Drumset.getStaffIndexForNoteIndex(singleNote.getIndex());
                if (staffIndex == -1) {
                    staffIndex = newStaffIndex;
                } else if (newStaffIndex < staffIndex) {
                    staffIndex = newStaffIndex;
                }
            }
        }

        return getYCoordinateForDumsetStaffIndex(staffIndex);
    }

    /**
     * Example: staffYTop 20 and a half line of 2.5 put staff index 5 at 20 + 4 × 2.5 = 30; the
     * result is truncated to int.
     */
    private int getYCoordinateForDumsetStaffIndex(int staffIndex) {
        if (staffIndex == 50) {
            return 50;
        }
        // Staff index 9 maps to staffYTop; each lower index is half a line further down
        return (int)(staffYTop + (9 - staffIndex) * staffHalfLineHeight);
    }

    /**
     * yBottom is the text baseline measured from the frame top, and x is measured from the frame's
     * left edge; a new Paint is made for each call.
     */
    private void drawStringOnStaff(Canvas canvas, String str, float x, float yBottom, int color, Typeface typeface, float size) {
        Paint paint = new Paint();
        paint.setColor(color);
        paint.setTypeface(typeface);
        paint.setTextSize(size);

        canvas.drawText(str, frame.left + x, frame.top + yBottom, paint);
    }

    /**
     * Draws in the staff font with the bottom staff line as baseline.
     */
    private void drawStringOnStaff(Canvas canvas, String str, float x, int color) {
        drawStringOnStaff(canvas, str, x, staffYBottom, color, font, fontSize);
    }

    /**
     * Draws one staff-font glyph on the bottom-line baseline.
     */
    private void drawChar(Canvas canvas, char c, float x, int color) {
        String str = Character.toString(c);
        drawStringOnStaff(canvas, str, x, color);
    }

    /**
     * @param x
     * @param yBottom offset added to the bottom of the staff
     */
    private void drawChar(Canvas canvas, char c, float x, float yBottom) {
        // The baseline is staffYBottom plus yBottom; draw passes the negated CharRenderInfo y, so
        // a positive stored y lifts the glyph.
        String str = Character.toString(c);
        drawStringOnStaff(canvas, str, x, staffYBottom + yBottom, color, font, fontSize);
    }


	
	
	/**
	 * Paints the staff in a fixed order. First, for each measure: tempo, clef, time signature,
	 * repeat and ending marks, note and grace glyphs, repeat text and bar line. Then the five
	 * staff lines and the final bar line. Then beams, tuplets, slurs and hairpins, plus grace
	 * beams, ornaments and octave signs on pitched staves. Then the connectors and measure number,
	 * and last lyrics, chords, dynamics and comments. setMusicStaffRenderInfo must have run;
	 * instrument, track and song are read along the way.
	 */
	public void draw(Canvas canvas) {
		// Set on every draw, so the slur methods called below use 0.2 of the note space. Example:
		// a note space of 40 gives 8.
		defaultSlurHeight = songFormat.getNoteSpace() * 0.2f;

		// Staff x of the current measure's left edge; the measure-relative x values in the render
		// info are added to it.
		float xTravel = 0;
		List<MeasureRenderInfo> measureRenderInfos;

		float wholeNoteCharWidth = fontFactory.getWholeNoteCharWidthOfFontSizePDF(songFormat.getStaffSize());

		// The final bar line is chosen in the last-measure or empty-staff branch but drawn only
		// after the staff lines.
		int barlineAscii = 0;
		float barlineWidth = 0;

		if (musicStaffRenderInfo != null) {
			measureRenderInfos = musicStaffRenderInfo.getMeasureRenderInfos();
			for (int i = 0; i < measureRenderInfos.size(); i++) {
				MeasureRenderInfo measureRenderInfo = measureRenderInfos.get(i);
				if (measureRenderInfo.isShowTempo()) {
					drawMeasureTempo(canvas, measureRenderInfo.getMeasure().getTempo(), xTravel);
				}
				// Clef and key text at a measure's start, positioned within the measure.
				if (measureRenderInfo.getClefAndToneRenderInfo() != null) {
					drawStringOnStaff(canvas, measureRenderInfo.getClefAndToneRenderInfo().getText(), 
							measureRenderInfo.getClefAndToneRenderInfo().getX() + xTravel, color);
				}
				if (measureRenderInfo.getTimeSignatureRenderInfo() != null) {
					TimeSignatureRenderInfo timeSignatureRenderInfo = measureRenderInfo.getTimeSignatureRenderInfo();
					// A text indicator replaces the stacked numbers; otherwise each number is
					// drawn at its own x on the bottom-line baseline.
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
				// The repeat-begin glyph is drawn here only for the first measure; later measures
				// show it through the bar line glyph chosen before them. Its x also shifts the
				// ending bracket and the segno or coda sign that follow.
				if (i == 0 && measureRenderInfo.isRepeatBegin()) {
					drawStringOnStaff(canvas, "#", xStartOfRendering + measureRenderInfo.getxRepeatBegin(), color);
					xShiftDueToTimeSignature = measureRenderInfo.getxRepeatBegin();
				}

				if (measureRenderInfo.getEnding() == Ending.ENDING_FIRST
						|| measureRenderInfo.getEnding() == Ending.ENDING_SECOND) {

					// On the first measure the bracket has to clear the clef and signature:
					// without a repeat begin it starts 30 in and is 30 shorter. Example: a
					// 200-wide first measure gives a bracket from 30 to 200; with a repeat begin
					// at 18 it runs from 18 to 200.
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
					// On a first measure without a repeat begin, segno and coda signs move 25
					// right to get past the clef.
					int xShiftForSign = 0;
					if (i == 0) {
						if (!measureRenderInfo.isRepeatBegin()) {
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
					
					// Measure markers sit 10 right of the measure start.
					drawMeasureMarker(canvas, measureRenderInfo.getMeasureMarker(), 10 + xTravel, true);
				}

				for (NoteStopRenderInfo noteStopRenderInfo : measureRenderInfo.getNoteStopRenderInfos()) {
					if (noteStopRenderInfo.getCharRenderInfos() == null) {
						continue;
					}
					// A whole-measure rest ignores its stored x and centres every glyph on the
					// measure's content centre. Example: a centre of 60 and a whole-note width of
					// 12 put the rest 54 past the measure start.
					boolean drawWholeMeasureRest = noteStopRenderInfo.getNoteStop() != null 
							&& noteStopRenderInfo.getNoteStop().isWholeMeasureRest();

					for (CharRenderInfo charRenderInfo : noteStopRenderInfo.getCharRenderInfos()) {
						float x = -1;
						if (drawWholeMeasureRest) {
							x = xTravel + measureRenderInfo.getXCenterContent() - wholeNoteCharWidth / 2;
						} else {
							x = xTravel + charRenderInfo.getX();
						}
						// Glyphs flagged for y adjustment are lifted by their stored y; the others
						// sit on the bottom-line baseline.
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
					// Second-layer glyphs follow the same rules as the first layer's.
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

				// Advancing here first makes xTravel the measure's right edge, which the repeat
				// text and bar line below align to.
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

				// The text is right-aligned to the measure's end by subtracting its width at the
				// marker size.
				if (repeatTextInd != null) {
					float width = TextUtils.getTextWidth(repeatTextInd, textFontBold, fontFactory.getMarkerFontSizeOfStaffSizePDF(songFormat.getStaffSize()));
					drawRepeatDirection(canvas, repeatTextInd, 
							xTravel - width);
				}

				// the last measure's bar line is drawn after the staff lines
				if (i < measureRenderInfos.size() - 1) {
					MeasureRenderInfo measureRenderInfoNext = measureRenderInfos.get(i + 1);
					char cBar = 0;
					float xTravelskip = 0;

					// The glyph between two measures depends first on the repeat flags (this
					// measure's end and the next measure's start), then on this measure's bar line
					// type. Repeat-end glyphs are pulled left by a whole-note width and plain,
					// double and final lines by an empty-note width; the repeat-begin-only glyph
					// is not pulled at all.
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

					drawChar(canvas, cBar, xTravel - xTravelskip, color);

					// On grand-clef instruments, an accompany track stacks connector glyphs upward
					// from the top staff line; any other track stacks them downward from the
					// bottom line.
					if (MusicInstruments.useGrandClef(instrument)) {
						boolean drawUp = this.track.isAccompany(); // if the staff is an accompany staff, then draw up, otherwise, draw down
						drawBarLineConnector(canvas, drawUp, cBar, xTravel - xTravelskip, drawUp ? this.staffYTop : this.staffYBottom);
					}

				} else {
					// last measure, still need to a bar line
					if (measureRenderInfo.isRepeatEnd()) {
						// The last measure's glyph width comes from the factory so that the glyph
						// can later be right-aligned to renderWidth. Only the repeat-end flag and
						// the bar line type matter here.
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
			// Empty staff: clef and key at x 0, built like the string getSignatureRenderWidth
			// measures.
			drawStringOnStaff(canvas, clef, 0, color);

			if (firstStaff) { // First staff
				if (showTimeSignatureForEmptyFirstStaff) {
					float clefWidth = getTextWidth(clef, songFormat.getStaffSize());
					String tsNumerator = MusicStaffASCII.getTimeSignatureNumeratorString(timeSignature.getNumerator());
					String tsDenominator = MusicStaffASCII.getTimeSignatureDenominatorString(timeSignature.getDenominator());

					float wTSNumerator = getTextWidth(tsNumerator, songFormat.getStaffSize());
					float wTSDenominator = getTextWidth(tsDenominator, songFormat.getStaffSize());

					// Numerator and denominator are right-aligned on a shared edge just after the
					// clef string, placed as far right as the wider number needs. Example: clef
					// width 30 and number widths 8 and 12 put the edge at 42, the numerator at 34
					// and the denominator at 30.
					float xTSNumerator = clefWidth + Math.max(wTSNumerator, wTSDenominator);
					float xTSDenominator = xTSNumerator;

					drawStringOnStaff(canvas, tsNumerator, xTSNumerator - wTSNumerator, color);
					drawStringOnStaff(canvas, tsDenominator, xTSDenominator - wTSDenominator, color);
				}
			}

			barlineWidth = fontFactory.getBarLineSingleWidthOfFontSizePDF(songFormat.getStaffSize());
			barlineAscii = 38;
		}

		// Five staff lines start at staffYTop, two half lines apart, and run across the full
		// renderWidth.
		float currentY = staffYTop;
		Paint paint = new Paint();
		paint.setFlags(Paint.ANTI_ALIAS_FLAG);
		paint.setAntiAlias(true);
		paint.setStrokeWidth(0.4f);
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

		// The final bar line is right-aligned to renderWidth using the width chosen earlier.
		String sBar = "" + (char)barlineAscii;
		drawStringOnStaff(canvas, sBar, xPosForFinalBarLineConnector, color);

		if (MusicInstruments.useGrandClef(instrument)) {
			boolean drawUp = this.track.isAccompany(); // if the staff is an accompany staff, then draw up, otherwise, draw down
			drawBarLineConnector(canvas, drawUp, (char)barlineAscii, xPosForFinalBarLineConnector, drawUp ? this.staffYTop : this.staffYBottom);
		}

		// A NEUTRAL clef selects the drumset drawing set; grace-note beams, glissandi and octave
		// signs are drawn only on pitched staves.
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
		// These left-edge lines join this staff to the staves above and below it.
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
			// The measure number sits at x 0, bold at size 8, with baseline 22 on staves at least
			// 67.5 high and 17 otherwise.
			drawStringOnStaff(canvas, measureLineNumber + "", 0, (songFormat.getStaffHeight() >= 67.5 ? 22 : 17), color, textFontBold, 8.0f);
		}

		// draw lyrics and chord
		int lyricLineStartY = frame.height() - 10 * numOfLyricLines; // 10 per lyric line
		// The lyric area takes 10 units per line at the frame bottom. Verse j is centred under its
		// note stop at baseline start + 10(j+1) − 5. Example: frame height 100 and two lines give
		// a start of 80 and baselines 85 and 95.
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
			// A chord symbol is centred and nudged 3 right. Its baseline is 5 above the note's top
			// y, but at least 12 above the top staff line. A comment on the same note stop pushes
			// the chord 5 higher, so the comment fits beneath it.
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
				

				if (noteStop.getComment() != null && noteStop.getComment().length() > 0) {
					y -= 5;
				}
				drawStringOnStaff(canvas, chordStr, x, y - 5, color, chordFont, songFormat.getChordFontSize());
			}

			// Dynamics are centred under the note stop, with baseline 7 above the lyric area.
			if (Dynamics.DYNAMICS_NONE != noteStop.getDynamics()) {
				String dynamicStr = MusicTheoryHelper.getStringForDynamics(noteStop.getDynamics());
				float dynamicFontSize = fontFactory.getDynamicsFontSizeOfStaffSizePDF(songFormat.getStaffSize());
				float xWidth = TextUtils.getTextWidth(dynamicStr, dynamicFont, dynamicFontSize);

				float x = this.noteStopRenderPositions.get(i) - xWidth / 2; // x is center, y no need for height of texts
				float y = lyricLineStartY - 7;
				drawStringOnStaff(canvas, dynamicStr, x, y, this.color, dynamicFont, dynamicFontSize);
			}

			// Layer-1 comments go above the staff, at the height a chord would take if there were
			// no comment.
			if (noteStop.getComment() != null && noteStop.getComment().length() > 0) {
				String commentStr = noteStop.getComment();

				float fontSizeComment = fontFactory.getMarkerFontSizeOfStaffSizePDF(songFormat.getStaffSize());
				float width = TextUtils.getTextWidth(commentStr, textFontItalic, fontSizeComment);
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
			// Layer-2 comments go below the staff with baseline 5 above the lyric area, centred
			// and nudged 3 right.
			NoteStop noteStop2 = this.noteStops2.get(i);

			if (noteStop2.getComment() != null && noteStop2.getComment().length() > 0) {
				String commentStr = noteStop2.getComment();

				float fontSizeComment = fontFactory.getMarkerFontSizeOfStaffSizePDF(songFormat.getStaffSize());
				float width = TextUtils.getTextWidth(commentStr, textFontItalic, fontSizeComment);
				float xCenter = this.noteStopRenderPositions2.get(i);
				float y = lyricLineStartY - 5;
				float x = xCenter - width / 2 + 3; // x is center, y no need for height of texts

				drawStringOnStaff(canvas, commentStr, x, y, color, textFontItalic, fontSizeComment);
			}
		}
	}

	/**
	 * Maps the bar glyph to its connector glyph (0 for any other glyph) and stacks copies one
	 * staffHeight apart from yStart toward the frame edge. The copy count is ceil(ceil(distance /
	 * half line) / 8). Example: drawing down with frame height 100, yStart 40 and a half line of
	 * 2.5 gives 24 half lines, so 3 copies at 40 plus one, two and three staff heights.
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
		// Upward copies start at yStart itself; downward copies start one staff height below it.
		if (drawUp) {
			float h = this.staffHalfLineHeight;
			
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


    /**
     * Beams the grace notes of one note stop, but only when the first and last of them use flags.
     * The whole run becomes one temporary group. Stems are drawn at 0.6 of the stem width and the
     * main beam at twice that; each shorter value adds lines further inside. preMeasureWidth turns
     * measure x into staff x.
     */
    private void drawBeamForGraceNoteStops(Canvas canvas, List<NoteStopRenderInfo> graceNoteStopRenderInfos, boolean isLayer1
            , float preMeasureWidth
    ) {
        NoteStopRenderInfo firstNoteStopRenderInfo = graceNoteStopRenderInfos.get(0);
        NoteStopRenderInfo lastNoteStopRenderInfo = graceNoteStopRenderInfos.get(graceNoteStopRenderInfos.size() - 1);
        if (!firstNoteStopRenderInfo.getNoteStop().useFlag() || !lastNoteStopRenderInfo.getNoteStop().useFlag()) {
            return;
        }

        BeamingGroup beamingGroup = new BeamingGroup();
        beamingGroup.setBegin(0);
        beamingGroup.setEnd(graceNoteStopRenderInfos.size() - 1);
        BeamingGroupRenderInfo beamingGroupRenderInfo = calculateBeamingGroupRenderInfoForPitchInstruments(beamingGroup
                , graceNoteStopRenderInfos, isLayer1, true);
        Paint paint = new Paint();
        paint.setColor(color);
        float stemWidthOfFontSizePDF = fontFactory.getStemWidthOfFontSizePDF(songFormat.getStaffSize()) * 0.6f;
        paint.setStrokeWidth(stemWidthOfFontSizePDF);
        for (int i = 0; i < beamingGroupRenderInfo.getNoteStopRenderInfos().size(); i++) {
            NoteStopRenderInfo noteStopRenderInfo = beamingGroupRenderInfo.getNoteStopRenderInfos().get(i);
            float x = beamingGroupRenderInfo.getXCoordinates().get(i);
            float y1 = beamingGroupRenderInfo.getY1Coordinates().get(i);
            float y2 = beamingGroupRenderInfo.getY2Coordinates().get(i);
            canvas.drawLine(frame.left + preMeasureWidth + x, frame.top + y1, frame.left + preMeasureWidth + x, frame.top + y2, paint);
        }

        paint.setStrokeWidth(stemWidthOfFontSizePDF * 2);
        float xBeamBegin = beamingGroupRenderInfo.getXCoordinates().get(0);
        float xBeamEnd = beamingGroupRenderInfo.getXCoordinates().get(beamingGroupRenderInfo.getXCoordinates().size() - 1);
        // The main beam joins the first and last stem tips.
        float yBeamBegin = beamingGroupRenderInfo.getY2Coordinates().get(0);
        float yBeamEnd = beamingGroupRenderInfo.getY2Coordinates().get(beamingGroupRenderInfo.getY2Coordinates().size() - 1);
        canvas.drawLine(frame.left + preMeasureWidth + xBeamBegin, frame.top + yBeamBegin, frame.left + preMeasureWidth + xBeamEnd, frame.top + yBeamEnd, paint);
        List<Timing> beamLineTimingList = new ArrayList<>();
        beamLineTimingList.add(Timing.SIXTEENTH);
        beamLineTimingList.add(Timing.T32TH);
        beamLineTimingList.add(Timing.S64TH);
        for (int i = 0; i < beamLineTimingList.size(); i++) {
            Timing timing = beamLineTimingList.get(i);
            // Runs of notes no longer than this value get extra lines; for the i-th value, lines
            // are drawn 1 to i + 1 half lines inside the main beam. Example: a run of 32nd grace
            // notes gets lines at 1 and 2 half lines.
            List<BeamingGroup> beamingGroups = calculateBeamingGroupsOfTiming(timing, beamingGroupRenderInfo.getNoteStopRenderInfos());
            for (BeamingGroup beamingGroup1 : beamingGroups) {
                float x1 = beamingGroupRenderInfo.getXCoordinates().get(beamingGroup1.getBegin());
                float y1 = beamingGroupRenderInfo.getY2Coordinates().get(beamingGroup1.getBegin());
                float x2;
                float y2;
                // A one-note run gets a partial beam 0.6 / 3 of the note space long, pointing
                // right from the first note and left otherwise, with its y taken from the main
                // line. Example: a note space of 30 gives a stub of 6.
                if (beamingGroup1.getBegin() == beamingGroup1.getEnd()) {
                    if (beamingGroup1.getBegin() == 0) {
                        x2 = x1 + (songFormat.getNoteSpace() * 0.6f / 3);
                    } else {
                        x2 = x1 - (songFormat.getNoteSpace() * 0.6f / 3);
                    }
                    y2 = x2 * beamingGroupRenderInfo.getA() + beamingGroupRenderInfo.getB();
                } else {
                    x2 = beamingGroupRenderInfo.getXCoordinates().get(beamingGroup1.getEnd());
                    y2 = beamingGroupRenderInfo.getY2Coordinates().get(beamingGroup1.getEnd());
                }
                for (int k = 0; k <= i; k++) {
                    y1 = y1 + (beamingGroupRenderInfo.isStemUp() ? staffHalfLineHeight : -staffHalfLineHeight);
                    y2 = y2 + (beamingGroupRenderInfo.isStemUp() ? staffHalfLineHeight : -staffHalfLineHeight);
                    canvas.drawLine(frame.left + preMeasureWidth + x1, frame.top + y1, frame.left + preMeasureWidth + x2, frame.top + y2, paint);
                }
            }
        }
    }

    /**
     * Checks whether the measure-level index falls inside any beaming group's inclusive range.
     */
    private boolean isNoteStopBeam(int noteStopIndex, MeasureRenderInfo measureRenderInfo) {
        for (BeamingGroup beamingGroup : measureRenderInfo.getMeasureBeamingGroups()) {
            if (noteStopIndex >= beamingGroup.getBegin() && noteStopIndex <= beamingGroup.getEnd()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Group begin and end are used as indices into the list of render infos that have a note stop,
     * so render infos without one are filtered out first. Drumset staves use the drumset
     * calculations, and results are appended per layer in measure order.
     */
    private void calculateBeamingGroupRenderInfosAndTupletGroupRenderInfos() {
        for (int i = 0; i < musicStaffRenderInfo.getMeasureRenderInfos().size(); i++) {
            MeasureRenderInfo measureRenderInfo = musicStaffRenderInfo.getMeasureRenderInfos().get(i);
            List<NoteStopRenderInfo> beamNoteStopRenderInfos = new ArrayList<>();
            for (NoteStopRenderInfo noteStopRenderInfo : measureRenderInfo.getNoteStopRenderInfos()) {
                if (noteStopRenderInfo.getNoteStop() != null) {
                    beamNoteStopRenderInfos.add(noteStopRenderInfo);
                }
            }
            // A measure with no note stops on a layer gets no beams or tuplets computed for that
            // layer.
            if (beamNoteStopRenderInfos.size() > 0) {
                for (BeamingGroup beamingGroup : measureRenderInfo.getMeasureBeamingGroups()) {
                    if (staffClef == Clef.NEUTRAL) {
                        BeamingGroupRenderInfo beamingGroupRenderInfo = calculateBeamingGroupRenderInfoForDrumset(beamingGroup
                                , beamNoteStopRenderInfos, true);
                        beamingGroupRenderInfos.add(beamingGroupRenderInfo);
                    } else {
                        BeamingGroupRenderInfo beamingGroupRenderInfo = calculateBeamingGroupRenderInfoForPitchInstruments(beamingGroup
                                , beamNoteStopRenderInfos, true, false);
                        beamingGroupRenderInfos.add(beamingGroupRenderInfo);
                    }
                }
                for (TupletGroup tupletGroup : measureRenderInfo.getMeasureTupletGroups()) {
                    if (staffClef == Clef.NEUTRAL) {
                        TupletGroupRenderInfo tupletGroupRenderInfo = calculateTupletGroupRenderInfoForDrumset(tupletGroup
                                , beamNoteStopRenderInfos, true);
                        tupletGroupRenderInfos.add(tupletGroupRenderInfo);
                    } else {
                        TupletGroupRenderInfo tupletGroupRenderInfo = calculateTupletGroupRenderInfoForPitchInstruments(tupletGroup
                                , beamNoteStopRenderInfos, true);
                        tupletGroupRenderInfos.add(tupletGroupRenderInfo);
                    }
                }
            }

            List<NoteStopRenderInfo> beamNoteStopRenderInfos2 = new ArrayList<>();
            for (NoteStopRenderInfo noteStopRenderInfo : measureRenderInfo.getNoteStopRenderInfos2()) {
                if (noteStopRenderInfo.getNoteStop() != null) {
                    beamNoteStopRenderInfos2.add(noteStopRenderInfo);
                }
            }
            if (beamNoteStopRenderInfos2.size() > 0) {
                for (BeamingGroup beamingGroup : measureRenderInfo.getMeasureBeamingGroups2()) {
                    if (staffClef == Clef.NEUTRAL) {
                        BeamingGroupRenderInfo beamingGroupRenderInfo = calculateBeamingGroupRenderInfoForDrumset(beamingGroup
                                , beamNoteStopRenderInfos2, false);
                        beamingGroupRenderInfos2.add(beamingGroupRenderInfo);
                    } else {
                        BeamingGroupRenderInfo beamingGroupRenderInfo = calculateBeamingGroupRenderInfoForPitchInstruments(beamingGroup
                                , beamNoteStopRenderInfos2, false, false);
                        beamingGroupRenderInfos2.add(beamingGroupRenderInfo);
                    }
                }
                for (TupletGroup tupletGroup : measureRenderInfo.getMeasureTupletGroups2()) {
                    if (staffClef == Clef.NEUTRAL) {
                        TupletGroupRenderInfo tupletGroupRenderInfo = calculateTupletGroupRenderInfoForDrumset(tupletGroup
                                , beamNoteStopRenderInfos2, false);
                        tupletGroupRenderInfos2.add(tupletGroupRenderInfo);
                    } else {
                        TupletGroupRenderInfo tupletGroupRenderInfo = calculateTupletGroupRenderInfoForPitchInstruments(tupletGroup
                                , beamNoteStopRenderInfos2, false);
                        tupletGroupRenderInfos2.add(tupletGroupRenderInfo);
                    }
                }
            }
        }
    }

    /**
     * For every group of every measure: draws stems from head y1 to beam y2 (skipping rests), the
     * main beam between the first and last tips, a number for tuplet groups, and extra lines for
     * runs of 16th, 32nd and 64th notes, spaced 1.4 half lines apart. preMeasureWidth converts
     * measure x to staff x.
     */
    private void drawBeams(Canvas canvas) {
        if (musicStaffRenderInfo == null) return;

        Paint linePaint = new Paint();
        linePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        linePaint.setAntiAlias(true);
        float stemWidthOfFontSizePDF = fontFactory.getStemWidthOfFontSizePDF(songFormat.getStaffSize());
        float beamLineWidth = fontFactory.getBeamLineWidthPDFOfFontSize(songFormat.getStaffSize());
        float normalNoteCharWidth = fontFactory.getNormalNoteCharWidthOfFontSizePDF(songFormat.getStaffSize());

        float preMeasureWidth = 0;
        for (int i = 0; i < musicStaffRenderInfo.getMeasureRenderInfos().size(); i++) {
            MeasureRenderInfo measureRenderInfo = musicStaffRenderInfo.getMeasureRenderInfos().get(i);
            for (int j = 0; j < measureRenderInfo.getMeasureBeamingGroups().size(); j++) {
                BeamingGroup beamingGroup = measureRenderInfo.getMeasureBeamingGroups().get(j);
                BeamingGroupRenderInfo beamingGroupRenderInfo = getRenderInfoForBeamingGroup(beamingGroup);
                // stems of all non-rest note stops in the group
                linePaint.setStrokeWidth(stemWidthOfFontSizePDF);
                for (int k = 0; k < beamingGroupRenderInfo.getNoteStopRenderInfos().size(); k++) {
                    NoteStopRenderInfo noteStopRenderInfo = beamingGroupRenderInfo.getNoteStopRenderInfos().get(k);
                    // Rests in a group shape the beam line but draw no stem.
                    if (noteStopRenderInfo.getNoteStop().isRestStop()) continue;
                    float x = beamingGroupRenderInfo.getXCoordinates().get(k);
                    float y1 = beamingGroupRenderInfo.getY1Coordinates().get(k);
                    float y2 = beamingGroupRenderInfo.getY2Coordinates().get(k);
                    linePaint.setColor(color);
                    canvas.drawLine(frame.left + preMeasureWidth + x, frame.top + y1, frame.left + preMeasureWidth + x, frame.top + y2, linePaint);
                }

                linePaint.setStrokeWidth(beamLineWidth);
                linePaint.setColor(color);
                float x1 = beamingGroupRenderInfo.getXCoordinates().get(0);
                float x2 = beamingGroupRenderInfo.getXCoordinates().get(beamingGroupRenderInfo.getXCoordinates().size() - 1);
                float y1 = beamingGroupRenderInfo.getY2Coordinates().get(0);
                float y2 = beamingGroupRenderInfo.getY2Coordinates().get(beamingGroupRenderInfo.getXCoordinates().size() - 1);
                canvas.drawLine(frame.left + preMeasureWidth + x1, frame.top + y1, frame.left + preMeasureWidth + x2, frame.top + y2, linePaint);
                if (beamingGroup.getTupletType() != null && beamingGroup.getTupletType() != TupletType.TUPLET_NONE) {
                    float x = (x1 + x2 - normalNoteCharWidth) / 2;
                    // The number is centred half a note width left of the beam's midpoint. It sits
                    // 2 half lines beyond the beam for stems up and 4 for stems down, because its
                    // y is the text baseline.
                    float y = (y1 + y2) / 2 + (beamingGroupRenderInfo.isStemUp() ? -2 * staffHalfLineHeight : 4 * staffHalfLineHeight);
                    float tupletFontSizeOfStaffSizePDF = fontFactory.getTupletFontSizeOfStaffSizePDF(songFormat.getStaffSize());
                    drawStringOnStaff(canvas, getTupletString(beamingGroup
                            .getTupletType()), preMeasureWidth + x, y, color, textFontBold, tupletFontSizeOfStaffSizePDF);
                }
                // additional beam lines for 16th, 32nd and 64th notes
                List<Timing> beamLineTimingList = new ArrayList<>();
                beamLineTimingList.add(Timing.SIXTEENTH);
                beamLineTimingList.add(Timing.T32TH);
                beamLineTimingList.add(Timing.S64TH);
                for (int k = 0; k < beamLineTimingList.size(); k++) {
                    Timing timing = beamLineTimingList.get(k);
                    List<BeamingGroup> beamingGroups = calculateBeamingGroupsOfTiming(timing, beamingGroupRenderInfo.getNoteStopRenderInfos());
                    for (BeamingGroup beamingGroup1 : beamingGroups) {
                        x1 = beamingGroupRenderInfo.getXCoordinates().get(beamingGroup1.getBegin());
                        y1 = beamingGroupRenderInfo.getY2Coordinates().get(beamingGroup1.getBegin());
                        if (beamingGroup1.getBegin() == beamingGroup1.getEnd()) {
                            if (beamingGroup1.getBegin() == 0) {
                                // A one-note run gets a partial beam a third of the note space
                                // long, pointing right from the first note and left otherwise.
                                x2 = x1 + songFormat.getNoteSpace() / 3.0f;
                            } else {
                                x2 = x1 - songFormat.getNoteSpace() / 3.0f;
                            }
                            y2 = x2 * beamingGroupRenderInfo.getA() + beamingGroupRenderInfo.getB();
                        } else {
                            x2 = beamingGroupRenderInfo.getXCoordinates().get(beamingGroup1.getEnd());
                            y2 = beamingGroupRenderInfo.getY2Coordinates().get(beamingGroup1.getEnd());
                        }
                        for (int l = 0; l <= k; l++) {
                            // Example: a half line of 2.5 gives 3.5 between lines, so a 32nd run
                            // (k = 1) draws lines at 3.5 and 7 inside the main beam, the 16th line
                            // included again.
                            y1 = y1 + 1.4f * (beamingGroupRenderInfo.isStemUp() ? staffHalfLineHeight : -staffHalfLineHeight);
                            y2 = y2 + 1.4f * (beamingGroupRenderInfo.isStemUp() ? staffHalfLineHeight : -staffHalfLineHeight);
                            canvas.drawLine(frame.left + preMeasureWidth + x1, frame.top + y1, frame.left + preMeasureWidth + x2, frame.top + y2, linePaint);

                        }
                    }
                }
            }

            // Layer-2 groups are drawn with the same rules.
            for (int j = 0; j < measureRenderInfo.getMeasureBeamingGroups2().size(); j++) {
                BeamingGroup beamingGroup = measureRenderInfo.getMeasureBeamingGroups2().get(j);
                BeamingGroupRenderInfo beamingGroupRenderInfo = getRenderInfoForBeamingGroup(beamingGroup);

                linePaint.setStrokeWidth(stemWidthOfFontSizePDF);
                for (int k = 0; k < beamingGroupRenderInfo.getNoteStopRenderInfos().size(); k++) {
                    NoteStopRenderInfo noteStopRenderInfo = beamingGroupRenderInfo.getNoteStopRenderInfos().get(k);
                    if (noteStopRenderInfo.getNoteStop().isRestStop()) continue;
                    float x = beamingGroupRenderInfo.getXCoordinates().get(k);
                    float y1 = beamingGroupRenderInfo.getY1Coordinates().get(k);
                    float y2 = beamingGroupRenderInfo.getY2Coordinates().get(k);
                    linePaint.setColor(color);
                    canvas.drawLine(frame.left + preMeasureWidth + x, frame.top + y1, frame.left + preMeasureWidth + x, frame.top + y2, linePaint);
                }

                linePaint.setStrokeWidth(beamLineWidth);
                linePaint.setColor(color);
                float x1 = beamingGroupRenderInfo.getXCoordinates().get(0);
                float x2 = beamingGroupRenderInfo.getXCoordinates().get(beamingGroupRenderInfo.getXCoordinates().size() - 1);
                float y1 = beamingGroupRenderInfo.getY2Coordinates().get(0);
                float y2 = beamingGroupRenderInfo.getY2Coordinates().get(beamingGroupRenderInfo.getXCoordinates().size() - 1);
                canvas.drawLine(frame.left + preMeasureWidth + x1, frame.top + y1, frame.left + preMeasureWidth + x2, frame.top + y2, linePaint);
                if (beamingGroup.getTupletType() != null && beamingGroup.getTupletType() != TupletType.TUPLET_NONE) {
                    float x = (x1 + x2 - normalNoteCharWidth) / 2;
                    float y = (y1 + y2) / 2 + (beamingGroupRenderInfo.isStemUp() ? -2 * staffHalfLineHeight : 4 * staffHalfLineHeight);
                    float tupletFontSizeOfStaffSizePDF = fontFactory.getTupletFontSizeOfStaffSizePDF(songFormat.getStaffSize());
                    drawStringOnStaff(canvas, getTupletString(beamingGroup
                            .getTupletType()), preMeasureWidth + x, y, color, textFontBold, tupletFontSizeOfStaffSizePDF);
                }
                List<Timing> beamLineTimingList = new ArrayList<>();
                beamLineTimingList.add(Timing.SIXTEENTH);
                beamLineTimingList.add(Timing.T32TH);
                beamLineTimingList.add(Timing.S64TH);
                for (int k = 0; k < beamLineTimingList.size(); k++) {
                    Timing timing = beamLineTimingList.get(k);
                    List<BeamingGroup> beamingGroups = calculateBeamingGroupsOfTiming(timing, beamingGroupRenderInfo.getNoteStopRenderInfos());
                    for (BeamingGroup beamingGroup1 : beamingGroups) {

                        x1 = beamingGroupRenderInfo.getXCoordinates().get(beamingGroup1.getBegin());
                        y1 = beamingGroupRenderInfo.getY2Coordinates().get(beamingGroup1.getBegin());
                        if (beamingGroup1.getBegin() == beamingGroup1.getEnd()) {
                            if (beamingGroup1.getBegin() == 0) {
                                x2 = x1 + songFormat.getNoteSpace() / 3.0f;
                            } else {
                                x2 = x1 - songFormat.getNoteSpace() / 3.0f;
                            }
                            y2 = x2 * beamingGroupRenderInfo.getA() + beamingGroupRenderInfo.getB();
                        } else {
                            x2 = beamingGroupRenderInfo.getXCoordinates().get(beamingGroup1.getEnd());
                            y2 = beamingGroupRenderInfo.getY2Coordinates().get(beamingGroup1.getEnd());
                        }
                        for (int l = 0; l <= k; l++) {
                            y1 = y1 + 1.4f * (beamingGroupRenderInfo.isStemUp() ? staffHalfLineHeight : -staffHalfLineHeight);
                            y2 = y2 + 1.4f * (beamingGroupRenderInfo.isStemUp() ? staffHalfLineHeight : -staffHalfLineHeight);
                            canvas.drawLine(frame.left + preMeasureWidth + x1, frame.top + y1, frame.left + preMeasureWidth + x2, frame.top + y2, linePaint);
                        }

                    }

                }

            }
            // Measure widths accumulate so that the next measure's x values are offset correctly.
            preMeasureWidth = preMeasureWidth + measureRenderInfo.getWidth();
        }

    }

    /**
     * Any other tuplet type yields an empty string, so no number is drawn.
     */
    private String getTupletString(TupletType tupletType) {
        switch (tupletType) {
            case TRIPLET:
                return "3";
            case DUPLET:
                return "2";
            case QUADRUPLET:
                return "4";
            case QUINTUPLET:
                return "5";
            case SEXTUPLET:
                return "6";
        }
        return "";
    }

    /**
     * Only runs of at least two grace note stops are beamed, on both layers.
     */
    private void drawBeamsForGraceNoteStops(Canvas canvas) {
        if (musicStaffRenderInfo == null) return;
        float preMeasureWidth = 0;
        for (int i = 0; i < musicStaffRenderInfo.getMeasureRenderInfos().size(); i++) {
            MeasureRenderInfo measureRenderInfo = musicStaffRenderInfo.getMeasureRenderInfos().get(i);
            for (NoteStopRenderInfo noteStopRenderInfo : measureRenderInfo.getNoteStopRenderInfos()) {
                if (noteStopRenderInfo.getGracedNoteStopRenderInfos() == null
                        || noteStopRenderInfo.getGracedNoteStopRenderInfos().size() <= 1) continue;
                drawBeamForGraceNoteStops(canvas, noteStopRenderInfo.getGracedNoteStopRenderInfos(), true, preMeasureWidth);
            }
            for (NoteStopRenderInfo noteStopRenderInfo : measureRenderInfo.getNoteStopRenderInfos2()) {
                if (noteStopRenderInfo.getGracedNoteStopRenderInfos() == null
                        || noteStopRenderInfo.getGracedNoteStopRenderInfos().size() <= 1) continue;
                drawBeamForGraceNoteStops(canvas, noteStopRenderInfo.getGracedNoteStopRenderInfos(), false, preMeasureWidth);
            }
            preMeasureWidth = preMeasureWidth + measureRenderInfo.getWidth();
        }
    }

    /**
     * Draw the tuplet bars.
     */
    private void drawTupletBars(Canvas canvas) {

        // Each bracket has a one-half-line hook at each end, down on layer 1 and up on layer 2,
        // and two sloped segments with a gap in the middle. The number goes in that gap, at the
        // bracket height plus half a line. xOffset turns measure x into staff x.
        if(musicStaffRenderInfo == null) {
            return;
        }

        Paint paint = new Paint();
        float stemWidth = fontFactory.getStemWidthOfFontSizePDF(songFormat.getStaffSize());
        paint.setStrokeWidth(stemWidth);

        float normalNoteCharWidth = fontFactory.getNormalNoteCharWidthOfFontSizePDF(songFormat.getStaffSize());
        float tupletFontSize = fontFactory.getTupletFontSizeOfStaffSizePDF(songFormat.getStaffSize());

        float xOffset = 0;

        for(int m = 0; m < musicStaffRenderInfo.getMeasureRenderInfos().size(); m++) {
            MeasureRenderInfo measureRenderInfo = musicStaffRenderInfo.getMeasureRenderInfos().get(m);
            for(TupletGroup tupletGroup : measureRenderInfo.getMeasureTupletGroups()) {
                TupletGroupRenderInfo tupletGroupRenderInfo = getRenderInfoForTupletGroup(tupletGroup);

                // draw the bars:
                float x1 = tupletGroupRenderInfo.getX1();
                float x2 = tupletGroupRenderInfo.getX2();
                float xMiddle1 = tupletGroupRenderInfo.getXMiddle1();
                float xMiddle2 = tupletGroupRenderInfo.getXMiddle2();
                float y1 = tupletGroupRenderInfo.getY1();
                float y2 = tupletGroupRenderInfo.getY2();
                float yMiddle1 = tupletGroupRenderInfo.getYMiddle1();
                float yMiddle2 = tupletGroupRenderInfo.getYMiddle2();

                canvas.drawLine(frame.left + xOffset + x1, frame.top + y1 + staffHalfLineHeight, frame.left + xOffset + x1, frame.top + y1, paint);
                canvas.drawLine(frame.left + xOffset + x1, frame.top + y1, frame.left + xOffset + xMiddle1, frame.top + yMiddle1, paint);
                drawStringOnStaff(canvas, getTupletString(tupletGroup.getTupletType()), xOffset + xMiddle1 + normalNoteCharWidth/2 - 1, yMiddle1 + staffHalfLineHeight, color, textFontBold, tupletFontSize);
                canvas.drawLine(frame.left + xOffset + xMiddle2, frame.top + yMiddle2, frame.left + xOffset + x2, frame.top + y2, paint);
                canvas.drawLine(frame.left + xOffset + x2, frame.top + y2, frame.left + xOffset + x2, frame.top + y2 + staffHalfLineHeight, paint);

            }
            for(TupletGroup tupletGroup : measureRenderInfo.getMeasureTupletGroups2()) {
                TupletGroupRenderInfo tupletGroupRenderInfo = getRenderInfoForTupletGroup(tupletGroup);

                // draw the bars:
                float x1 = tupletGroupRenderInfo.getX1();
                float x2 = tupletGroupRenderInfo.getX2();
                float xMiddle1 = tupletGroupRenderInfo.getXMiddle1();
                float xMiddle2 = tupletGroupRenderInfo.getXMiddle2();
                float y1 = tupletGroupRenderInfo.getY1();
                float y2 = tupletGroupRenderInfo.getY2();
                float yMiddle1 = tupletGroupRenderInfo.getYMiddle1();
                float yMiddle2 = tupletGroupRenderInfo.getYMiddle2();

                canvas.drawLine(frame.left + xOffset + x1, frame.top + y1 - staffHalfLineHeight, frame.left + xOffset + x1, frame.top + y1, paint);
                canvas.drawLine(frame.left + xOffset + x1, frame.top + y1, frame.left + xOffset + xMiddle1, frame.top + yMiddle1, paint);
                drawStringOnStaff(canvas, getTupletString(tupletGroup.getTupletType()), xOffset + xMiddle1 + normalNoteCharWidth/2- 1, yMiddle1 + staffHalfLineHeight, color, textFontBold, tupletFontSize);
                canvas.drawLine(frame.left + xOffset + xMiddle2, frame.top + yMiddle2, frame.left + xOffset + x2, frame.top + y2, paint);
                canvas.drawLine(frame.left + xOffset + x2, frame.top + y2, frame.left + xOffset + x2, frame.top + y2 - staffHalfLineHeight, paint);
            }
            xOffset += measureRenderInfo.getWidth();
        }
    }

    /**
     * Draw the Crescendos.
     */
    private void drawCrescendos(Canvas canvas) {
        // crescendos in between:
        for(int index = 1; index < noteStops.size(); index++) {
            // Hairpins are read from layer 1 only. An end with no earlier start on this staff is
            // drawn from x 10 and marked open, as continuing from the previous staff.
            NoteStop noteStop = noteStops.get(index);
            if(GradualChange.CRESCENDO_END == noteStop.getGradualChange()) {
                float startX = -1;
                for(int indexBack = index-1; indexBack >= 0; indexBack--) {
                    NoteStop previousNoteStop = noteStops.get(indexBack);
                    if(previousNoteStop.getGradualChange() == GradualChange.CRESCENDO_START) {
                        startX = noteStopRenderPositions.get(indexBack);
                        break;
                    }
                }
                boolean isOpenCres = false;
                if(startX == -1) {
                    isOpenCres = true;
                }
                if(startX == -1) {
                    startX = 10;
                }
                drawCrescendo(canvas, isOpenCres, startX, noteStopRenderPositions.get(index));
            }
        }
        // crescendo from before:
        for(int index = noteStops.size()-1; index >= 0; index--) {
            // Scanning back, a start that comes after the last end is drawn to one note space past
            // the last note stop; only the last such start is drawn.
            NoteStop noteStop = noteStops.get(index);
            if(noteStop.getGradualChange() == GradualChange.CRESCENDO_END) {
                break;
            }
            if(noteStop.getGradualChange() == GradualChange.CRESCENDO_START) {
                float startX =  noteStopRenderPositions.get(index);
                drawCrescendo(canvas, false, startX, noteStopRenderPositions.get(noteStopRenderPositions.size()-1) + songFormat.getNoteSpace());
                break;
            }
        }
    }

    /**
     * Draw the Diminuendos.
     */
    private void drawDiminuendos(Canvas canvas) {
        // diminuendos in between:
        for(int index = 1; index < noteStops.size(); index++) {
            NoteStop noteStop = noteStops.get(index);
            if(GradualChange.DIMINUENDO_END == noteStop.getGradualChange()) {
                float startX = -1;
                for(int indexBack = index-1; indexBack >= 0; indexBack--) {
                    NoteStop previousNoteStop = noteStops.get(indexBack);
                    if(previousNoteStop.getGradualChange() == GradualChange.DIMINUENDO_START) {
                        startX = noteStopRenderPositions.get(indexBack);
                        break;
                    }
                }
                // An end without a start on this staff begins at x 10.
                if(startX == -1) {
                    startX = 10;
                }
                // a diminuendo ending here is always drawn closed at its end
                drawDiminuendo(canvas, false, startX, noteStopRenderPositions.get(index));
            }
        }
        // diminuendo from before:
        for(int index = noteStops.size()-1; index >= 0; index--) {
            NoteStop noteStop = noteStops.get(index);
            if(noteStop.getGradualChange() == GradualChange.DIMINUENDO_END) {
                break;
            }
            // The trailing diminuendo is drawn with an open end, continuing onto the next staff.
            if(noteStop.getGradualChange() == GradualChange.DIMINUENDO_START) {
                float startX =  noteStopRenderPositions.get(index);
                drawDiminuendo(canvas, true, startX, noteStopRenderPositions.get(noteStopRenderPositions.size()-1) + songFormat.getNoteSpace());
                break;
            }
        }
    }

    /**
     * Draw the Octave Signs.
     */
    private void drawOctaveSigns(Canvas canvas) {
        // Each run of equal octave signs gets a glyph at its first note stop and, for longer runs,
        // a dashed line to the last note stop. The baseline and line offsets come from a table for
        // staff sizes 4 to 8; for other sizes the 8va baseline and both offsets stay 0. Layer 2
        // draws only 8vb runs.
        Paint paint = new Paint();
        float stemWidth = fontFactory.getStemWidthOfFontSizePDF(songFormat.getStaffSize());
        // Dashes 3 long with gaps of 2.
        paint.setPathEffect(new DashPathEffect(new float[]{3, 2}, 0));
        paint.setStrokeWidth(stemWidth);

        float y8va = 0;
        // An 8vb sign sits at the frame bottom.
        float y8vb = frame.height();
        float VALineHeight = 0;
        float VBLineStartHeight = 0;

        if(songFormat.getStaffSize() == 4.0f) {
            y8va = 15;
            VALineHeight = 9;
            VBLineStartHeight = 12;
        }
        else if(songFormat.getStaffSize() == 5.0f) {
            y8va = 16;
            VALineHeight = 12;
            VBLineStartHeight = 15;
        }
        else if(songFormat.getStaffSize() == 6.0f) {
            y8va = 17;
            VALineHeight = 14;
            VBLineStartHeight = 17;
        }
        else if(songFormat.getStaffSize() == 7.0f) {
            y8va = 20;
            VALineHeight = 16;
            VBLineStartHeight = 20;
        }
        else if(songFormat.getStaffSize() == 8.0f) {
            y8va = 22;
            VALineHeight = 19;
            VBLineStartHeight = 23;
        }

        for(int index = 0; index < noteStops.size(); index++) {
            NoteStop noteStop = noteStops.get(index);
            if(noteStop.getOctaveSign() != OctaveSign.OCTAVE_SIGN_NONE) {
                int noteStopToIndex;
                if(index < noteStops.size() - 1) {
                    noteStopToIndex = index;
                    // Finds the last index of the run. Example: signs 8va, 8va, none starting at
                    // index 0 end the run at 1.
                    for(int nextIndex = index + 1; nextIndex < noteStops.size(); nextIndex++) {
                        NoteStop nextNoteStop = noteStops.get(nextIndex);
                        if(nextNoteStop.getOctaveSign() != noteStop.getOctaveSign()) {
                            noteStopToIndex = nextIndex-1;
                            break;
                        }
                        if(nextIndex == (noteStops.size()-1)) {
                            noteStopToIndex = noteStops.size()-1;
                        }
                    }
                }
                else {
                    noteStopToIndex = index;
                }
                float startX = noteStopRenderPositions.get(index) -4;
                float y = y8vb;
                if(noteStop.getOctaveSign() == OctaveSign.O8VA) {
                    y = y8va;
                }
                // The glyph starts 4 left of the note stop.
                drawStringOnStaff(canvas, ""+(noteStop.getOctaveSign() == OctaveSign.O8VA ?  MusicStaffASCII.OCTAVA_VA_ASCII : MusicStaffASCII.OCTAVA_VB_ASCII), startX, y, color, font, fontSize);
                // draw the line:
                if(index < noteStopToIndex) {
                    float endX = noteStopRenderPositions.get(noteStopToIndex);
                    // The dashed line starts VBLineStartHeight right of the glyph and VALineHeight
                    // above its baseline, and ends at the last note stop's x.
                    canvas.drawLine(frame.left + startX + VBLineStartHeight, frame.top + y - VALineHeight, frame.left + endX, frame.top +  y - VALineHeight, paint);
                }
                // go on right after the last note stop with this octave sign
                index = noteStopToIndex;
            }
        }

        for(int index = 0; index < noteStops2.size(); index++) {
            NoteStop noteStop = noteStops2.get(index);
            if(noteStop.getOctaveSign() == OctaveSign.O8VB) {
                int noteStopToIndex;
                if(index < noteStops2.size() - 1) {
                    noteStopToIndex = index;
                    for(int nextIndex = index + 1; nextIndex < noteStops2.size(); nextIndex++) {
                        NoteStop nextNoteStop = noteStops2.get(nextIndex);
                        if(nextNoteStop.getOctaveSign() != noteStop.getOctaveSign()) {
                            noteStopToIndex = nextIndex-1;
                            break;
                        }
                        if(nextIndex == (noteStops2.size()-1)) {
                            noteStopToIndex = noteStops2.size()-1;
                        }
                    }
                }
                else {
                    noteStopToIndex = index;
                }
                float startX = noteStopRenderPositions2.get(index) -4;
                float y = y8vb;
                drawStringOnStaff(canvas, ""+MusicStaffASCII.OCTAVA_VB_ASCII, startX, y, color, font, fontSize);
                // draw the line:
                if(index < noteStopToIndex) {
                    float endX = noteStopRenderPositions2.get(noteStopToIndex);
                    canvas.drawLine(frame.left + startX + VBLineStartHeight, frame.top +  y - VALineHeight, frame.left + endX, frame.top +  y - VALineHeight, paint);

                }
                // go on right after the last note stop with this octave sign
                index = noteStopToIndex;
            }
        }

    }

    /**
     * Draw one Crescendo.
     *
     */
    private void drawCrescendo(Canvas canvas, boolean isOpenCres, float startX, float endX) {
        // Two lines open out from the left. With a closed start both begin at height − 4 and end
        // at height − 8 and height; an open start begins 4 apart, at −6 and −2. All move 4 down
        // when there are lyrics. Example: height 100, closed: both lines start at 96 and end at 92
        // and 100.
        float y0 = frame.height();
        if(isOpenCres) {
            y0 = y0 - 6;
        }
        else {
            y0 = y0 -4;
        }
        float y1 = isOpenCres ? (frame.height()-2) : (frame.height()-4);
        float y2 = frame.height() - 8;
        float y3 = frame.height();

        if(numOfLyricLines > 0) {
            y0 += 4;
            y1 += 4;
            y2 += 4;
            y3 += 4;
        }

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
        paint.setStrokeWidth(1);

        canvas.drawLine(startX + frame.left, y0 + frame.top, endX + frame.left, y2 + frame.top, paint);
        canvas.drawLine(startX + frame.left, y1 + frame.top, endX + frame.left, y3 + frame.top, paint);
    }

    /**
     * Draw a Diminuendo.
     *
     */
    private void drawDiminuendo(Canvas canvas, boolean isOpenDim, float startX, float endX) {

        // Mirror of drawCrescendo: the lines start 8 apart, at height − 8 and height. They end
        // meeting at height − 4, or 4 apart at −6 and −2 when the end is open.
        float y0 = frame.height() - 8;
        float y1 = frame.height();
        float y2 = frame.height();
        if(isOpenDim) {
            y2 = y2 - 6;
        }
        else {
            y2 = y2 -4;
        }
        float y3 = isOpenDim ? (frame.height()-2) : (frame.height()-4);

        if(numOfLyricLines > 0) {
            y0 += 4;
            y1 += 4;
            y2 += 4;
            y3 += 4;
        }

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
        paint.setStrokeWidth(1);

        canvas.drawLine(startX + frame.left, y0 + frame.top, endX + frame.left, y2 + frame.top, paint);
        canvas.drawLine(startX + frame.left, y1 + frame.top, endX + frame.left, y3 + frame.top, paint);
    }

    /**
     * Calculate the render info for a beaming group.
     *
     * @param beamingGroup             the beaming group.
     * @param noteStopRenderInfos      the list of (non empty) notestop render infos.
     * @param isFirstLayer             is first layer (only in 2 layer mode)
     * @param isGraceNoteGroup         whether the group consists of grace notes
     * @return the render info of the beaming group
     */
    private BeamingGroupRenderInfo calculateBeamingGroupRenderInfoForPitchInstruments(BeamingGroup beamingGroup, List<NoteStopRenderInfo> noteStopRenderInfos, boolean isFirstLayer, boolean isGraceNoteGroup) {
        // Builds pitched beam geometry. It takes the stem direction from the group's pitch range
        // and works out each stop's stem x, head y1 and unbeamed stem tip. A line through the
        // first and last tips, with clamped slope, is shifted until every tip reaches it, and y2
        // is then replaced by the line's values. For non-grace layer-1 groups it also writes each
        // stop's top y. Indices begin to end refer to noteStopRenderInfos.
        BeamingGroupRenderInfo beamingGroupRenderInfo = new BeamingGroupRenderInfo();
        beamingGroupRenderInfo.setBeamingGroup(beamingGroup);
        beamingGroupRenderInfo.setNoteStopRenderInfos(new ArrayList<>());

        float stemWidth = fontFactory.getStemWidthOfFontSizePDF(songFormat.getStaffSize());
        float normalNoteCharWidth = fontFactory.getNormalNoteCharWidthOfFontSizePDF(songFormat.getStaffSize());
        // Grace groups use half the note width.
        if(isGraceNoteGroup) {
            normalNoteCharWidth *= 0.5f;
        }

        Clef clef = findClefForNoteStop(noteStopRenderInfos.get(beamingGroup.getBegin()).getNoteStop());

        boolean stemUp;

        // stem length in half lines
        int stemXOffset = 6;
        // Grace stems are 3 half lines long instead of 6.
        if(isGraceNoteGroup) {
            stemXOffset = 3;
        }

        int lowestNoteIndex = -1;
        int highestNoteIndex = -1;
        // first build up the beaming infos:
        for(int i = beamingGroup.getBegin(); i <= beamingGroup.getEnd(); i++) {
            // Rests join the group but are left out of the pitch range; −1 marks the range as not
            // yet started.
            NoteStopRenderInfo noteStopRenderInfo = noteStopRenderInfos.get(i);
            beamingGroupRenderInfo.getNoteStopRenderInfos().add(noteStopRenderInfo);
            NoteStop noteStop = noteStopRenderInfo.getNoteStop();
            if(noteStop.isRestStop()) {
                continue;
            }
            if(lowestNoteIndex == -1) {
                lowestNoteIndex = noteStop.getLowestNoteIndex();
            }
            else {
                lowestNoteIndex = Math.min(lowestNoteIndex, noteStop.getLowestNoteIndex());
            }
            if(highestNoteIndex == -1) {
                highestNoteIndex = noteStop.getHighestNoteIndex();
            }
            else {
                highestNoteIndex = Math.max(highestNoteIndex, noteStop.getHighestNoteIndex());
            }
        }

        if(twoLayerMode) {
            // always stem up for first layer
            // always stem down for second layer
            stemUp = isFirstLayer;
        }
        else {
            // adjust splitNoteIndex to middle of staff, depending on clef
            int splitNoteIndex = 15;
            if(clef == Clef.G) {
                splitNoteIndex = 13;
            } else if(clef == Clef.C) {
                splitNoteIndex = 14;
            }
            // Stems go up when the highest note is no farther above the split index than the
            // lowest is below it. Example: G clef (split 13) with notes 9 to 15: 2 above against 4
            // below, so stems up.
            int lowerDist = splitNoteIndex - lowestNoteIndex;
            int higherDist = highestNoteIndex - splitNoteIndex;
            stemUp = higherDist <= lowerDist;
        }

        List<Float> xCoordinates = new ArrayList<>();
        List<Float> y1Coordinates = new ArrayList<>();
        List<Float> y2Coordinates = new ArrayList<>();

        for(int i = beamingGroup.getBegin(); i <= beamingGroup.getEnd(); i++) {
            NoteStopRenderInfo noteStopRenderInfo = noteStopRenderInfos.get(i);
            NoteStop noteStop = noteStopRenderInfo.getNoteStop();
            int noteStartIndex;
            int noteEndIndex;

            // Rests use the clef's split index, 2 lower on layer 2, so the beam line stays near
            // the staff middle.
            if(noteStop.isRestStop()) {
                // do it this way to adjust the beaming position
                // also when rest stops are included in the beaming group
                if(clef == Clef.G) {
                    noteStartIndex = 13;
                } else if(clef == Clef.C){
                    noteStartIndex = 14;
                } else {
                    noteStartIndex = 15;
                }
                if(!isFirstLayer) {
                    noteStartIndex -= 2;
                }
                noteEndIndex = noteStartIndex;
            }
            else {
                if(stemUp) {
                    noteStartIndex = noteStop.getLowestNoteIndex();
                }
                else {
                    noteStartIndex = noteStop.getHighestNoteIndex();
                }
                noteEndIndex = stemUp ? noteStop.getHighestNoteIndex() : noteStop.getLowestNoteIndex();
            }
            // An up stem attaches at the head's right side, 1.5 stem widths in; down stems and
            // grace stems attach at the head's x, and grace up stems one full (halved) note width
            // to the right.
            float x = (isGraceNoteGroup || !stemUp) ? noteStopRenderInfo.getX() : (noteStopRenderInfo.getX()+normalNoteCharWidth-1.5f*stemWidth);
            if(isGraceNoteGroup && stemUp) {
                x += normalNoteCharWidth;
            }

            xCoordinates.add(x);

            // first y1:
            float y1 = fontFactory.getNoteHeadY(noteStartIndex, clef, staffYTop, staffHalfLineHeight, stemUp);
            y1Coordinates.add(y1);
            float y2 = fontFactory.getNoteHeadY(noteEndIndex, clef, staffYTop, staffHalfLineHeight, stemUp);
            float yOffset = (noteStop.getTiming() != Timing.S64TH ? stemXOffset : stemXOffset + 2) * staffHalfLineHeight;
            y2 = stemUp ? (y2 - yOffset) : (y2 + yOffset);
            y2Coordinates.add(y2);
        }

        // calculate the straight line
        float x1 = xCoordinates.get(0);
        float x2 = xCoordinates.get(xCoordinates.size()-1);
        float y_1 = y2Coordinates.get(0);
        float y_2 = y2Coordinates.get(y2Coordinates.size()-1);

        // The slope through the first and last tips is clamped to ±0.3, or ±0.15 for more than
        // three stops. Example: x 10 to 50 with tips 15 to 35 gives 0.5, clamped to 0.3.
        float a = (y_2-y_1)/(x2-x1);

        float maxA = 0.3f;
        if(xCoordinates.size() > 3) {
            maxA = 0.15f;
        }
        if(a > maxA) {
            a = maxA;
        }
        else if (a < -maxA) {
            a = -maxA;
        }

        // b makes the line pass through the first tip.
        float b = y_1-a*x1;

        // adjust b to ensure that no point of the line is on the wrong side
        for(int i = 1; i < xCoordinates.size(); i++) {
            // Any later tip beyond the line moves it in parallel, up for stems up and down for
            // stems down, so no stem ends short of the beam. Example: stems up, a = 0.3, b = 12: a
            // tip at x 30, y 18 lies above the line's 21, so b becomes 9.
            x1 = xCoordinates.get(i);
            float y2 = y2Coordinates.get(i);
            float y = a*x1 + b;
            if(stemUp) {
                if(y > y2) {
                    b = y2-a*x1;
                }
            }
            else {
                if(y < y2) {
                    b = y2-a*x1;
                }
            }
        }

        // now the special-case processing
        // adjusting Y2-Coordinates
        y2Coordinates.clear();
        // y2 is rebuilt from the line for every stop, rests included.
        for(int i = 0; i < xCoordinates.size(); i++) {
            x1 = xCoordinates.get(i);
            float y = a*x1 + b;
            y2Coordinates.add(y);

            if(isGraceNoteGroup) {
                // skip the topY calculations here
            }
            else {
                // The group's i-th stop sits at begin + i in the list.
                NoteStop noteStop = noteStopRenderInfos.get(beamingGroup.getBegin()+i).getNoteStop();
                // adjust the topY-Positions, to make them on the value line:
                if(isFirstLayer) {
                    // With stems up the top is the beam, otherwise the head y1; tuplet groups with
                    // stems up go 7 higher to leave room for the number.
                    float topYPosition = y1Coordinates.get(i);
                    if(stemUp) {
                        topYPosition = y;
                    }
                    if(stemUp && beamingGroup.getTupletType() != TupletType.TUPLET_NONE) {
                        topYPosition -= 7;
                    }
                    int noteStopIndex = noteStops.indexOf(noteStop);
                    // Requires the note stop to be in noteStops; only the first layer keeps top
                    // values.
                    noteStopTopYPositions.set(noteStopIndex, topYPosition);
                }
            }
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
	 * Drumset beam geometry. On layer 1 stems go up in two-layer mode, and otherwise the drum
	 * staff indices around the middle index 5 decide; layer-2 stems stay down. Coordinates, slope
	 * clamp and shifting follow the pitched version, but top y values are left untouched.
	 */
	private BeamingGroupRenderInfo calculateBeamingGroupRenderInfoForDrumset(BeamingGroup beamingGroup, List<NoteStopRenderInfo> nonEmptyNoteStopRenderInfos, boolean firstLayer) {

		BeamingGroupRenderInfo beamingGroupRenderInfo = new BeamingGroupRenderInfo();
		beamingGroupRenderInfo.setBeamingGroup(beamingGroup);
		beamingGroupRenderInfo.setNoteStopRenderInfos(new ArrayList<>());
		float stemWidth = fontFactory.getStemWidthOfFontSizePDF(songFormat.getStaffSize());
		float normalCharWidth = fontFactory.getNormalNoteCharWidthOfFontSizePDF(songFormat.getStaffSize());

		boolean stemUp = false;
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
				// Rests sit at staff index 5 on layer 1 and 3 on layer 2.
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
					// Up stems attach at the head's right side; down stems move right by a
					// fraction of the staff size, 0.055 on layer 1 and 0.07 on layer 2.
					xCoordinates.add(noteStopRenderInfo.getX() + normalCharWidth - 1.5f * stemWidth);
					y1Coordinates.add(Drumset.getNoteHeadY(staffIndexMin, staffYTop, staffHalfLineHeight));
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

		// The line runs through the first and last tips, with the same slope limits as pitched
		// beams.
		float leftMostNoteX1 = xCoordinates.get(0);
		float rightMostNoteX1 = xCoordinates.get(xCoordinates.size() - 1);

		float y1 = y2Coordinates.get(0);
		float y2 = y2Coordinates.get(y2Coordinates.size() - 1);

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


		// Tips beyond the line shift it in parallel, as in the pitched version.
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
	 * Tuplet bracket geometry for pitched staves, placed above the notes, or below for layer 2 in
	 * two-layer mode. Each stop gives a clearance y. The bracket line is fitted through the first
	 * and last of them with clamped slope and shifted to clear the rest, leaving a middle gap of
	 * 1.5 note widths for the number.
	 */
	private TupletGroupRenderInfo calculateTupletGroupRenderInfoForPitchInstruments(TupletGroup tupletGroup, List<NoteStopRenderInfo> nonEmptyNoteStopRenderInfos, boolean firstLayer) {

		TupletGroupRenderInfo tupletGroupRenderInfo = new TupletGroupRenderInfo();
		tupletGroupRenderInfo.setTupletGroup(tupletGroup);
		tupletGroupRenderInfo.setNoteStopRenderInfos(new ArrayList<>());
		float normalCharWidth = fontFactory.getNormalNoteCharWidthOfFontSizePDF(songFormat.getStaffSize());
		float a;
		float b;

		Clef clef = findClefForNoteStop(nonEmptyNoteStopRenderInfos.get(tupletGroup.getBegin()).getNoteStop());

		boolean barBelow = twoLayerMode && !firstLayer;

		//initialize
		List<Float> xCoordinates = new ArrayList<>();
		List<Float> yCoordinates = new ArrayList<>();

		//prefill coordinates
		for (int i = tupletGroup.getBegin(); i <= tupletGroup.getEnd(); i++) {

			NoteStopRenderInfo noteStopRenderInfo = nonEmptyNoteStopRenderInfos.get(i);

			NoteStop noteStop = noteStopRenderInfo.getNoteStop();
			xCoordinates.add(noteStopRenderInfo.getX());
			// Rests use a fixed height: 4 half lines above the top line, or 8 below the bottom
			// line.
			if (noteStop.isRestStop()) {
				if (barBelow) {
					yCoordinates.add(staffYBottom + staffHalfLineHeight * 8);
				} else {
					yCoordinates.add(staffYTop - staffHalfLineHeight * 4);
				}
			} else if (barBelow) {
				// Below: 2 half lines under the lowest head, 6 more with a stem, but at least 4
				// half lines under the bottom line.
				float yMin = fontFactory.getNoteHeadY(noteStop.getLowestNoteIndex(), clef, staffYTop, staffHalfLineHeight, false) + 2 * staffHalfLineHeight;
				if (noteStop.useStem()) {
					yMin += staffHalfLineHeight * 6;
				}
				if (yMin < staffYBottom + 4 * staffHalfLineHeight) {
					yMin = staffYBottom + 4 * staffHalfLineHeight;
				}
				yCoordinates.add(yMin);
			} else {
				// Above: 3 half lines over the highest head, 6 more with an up stem, but at least
				// 2 half lines over the top line.
				float yMax = fontFactory.getNoteHeadY(noteStop.getHighestNoteIndex(), clef, staffYTop, staffHalfLineHeight, false) - 3 * staffHalfLineHeight;
				if (noteStop.useStem() && (twoLayerMode || noteStop.isStemUp(clef))) {
					yMax -= staffHalfLineHeight * 6;
				}
				if (yMax > staffYTop - 2 * staffHalfLineHeight) {
					yMax = staffYTop - 2 * staffHalfLineHeight;
				}
				yCoordinates.add(yMax);
			}

		}

		// The bracket overhangs its notes. Above, it starts 1 left of the first note and ends one
		// note width plus 1 right of the last. Below, it starts half a width left and ends one
		// width right.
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
			// Any point the line misses moves it in parallel: down for a bracket below, up for one
			// above. The checks use the notes' x, not the overhanging ends.
			float x = xCoordinates.get(i);
			float y = yCoordinates.get(i);

			float yEqual = a * x + b;

			if (barBelow) {
				if (yEqual < y) {
					b = y - a * x;
				}
			} else {
				if (yEqual > y) {
					b = y - a * x;
				}
			}
		}

		tupletGroupRenderInfo.setX1(leftMostNoteX1);
		tupletGroupRenderInfo.setY1(a * leftMostNoteX1 + b);
		tupletGroupRenderInfo.setX2(rightMostNoteX1);
		tupletGroupRenderInfo.setY2(a * rightMostNoteX1 + b);
		// Example: ends at 10 and 90 with a note width of 8 leave the number gap from 44 to 56.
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
	 * Drumset version of the tuplet bracket: the layer alone decides the side, with layer 2 below,
	 * and clearances come from the drums' staff positions.
	 */
	private TupletGroupRenderInfo calculateTupletGroupRenderInfoForDrumset(TupletGroup tupletGroup, List<NoteStopRenderInfo> nonEmptyNoteStopRenderInfos, boolean firstLayer) {

		TupletGroupRenderInfo tupletGroupRenderInfo = new TupletGroupRenderInfo();
		tupletGroupRenderInfo.setTupletGroup(tupletGroup);
		tupletGroupRenderInfo.setNoteStopRenderInfos(new ArrayList<>());
		float normalCharWidth = fontFactory.getNormalNoteCharWidthOfFontSizePDF(songFormat.getStaffSize());
		float a;
		float b;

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
				// Below: under the lowest drum, with the same offsets and minimum as the pitched
				// version.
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
				// isStemUp is asked with the clef found for the group's first stop.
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
	 * Defaults to G. getLayer picks which list to search, and the grace map, when it holds the
	 * note stop, overrides the result.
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

	private List<BeamingGroup> calculateBeamingGroupsOfTiming(Timing lowestTiming, List<NoteStopRenderInfo> beamNoteStopRenderInfos) {
		// Splits the list into maximal runs of note stops no longer than lowestTiming, measured in
		// 1920ths, with indices relative to the list. Example: 8th, 16th, 16th, 8th, 16th with
		// SIXTEENTH give the runs 1–2 and 4–4.
		short bakedTiming = MusicTheoryHelper.getNumOf1920thsForTiming(lowestTiming);

		List<BeamingGroup> beamingGroupList = new ArrayList<>();

		int begin = -1;
		for (int i = 0; i < beamNoteStopRenderInfos.size(); i++) {

			short timing = MusicTheoryHelper.getNumOf1920thsForTiming(beamNoteStopRenderInfos.get(i).getNoteStop().getTiming());

			if (timing <= bakedTiming) {

				if (begin == -1) {
					begin = i;
				}
				// A run that reaches the last element is closed here, since no later, longer note
				// would close it.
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

	/**
	 * Must be set before setMusicStaffRenderInfo, which picks the drumset or pitched beam
	 * calculation from it.
	 */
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

	/**
	 * Must be set before setMusicStaffRenderInfo, which uses it for stem directions and top y
	 * values.
	 */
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


  public int getMeasureLineNumber() {
    return measureLineNumber;
  }

  public void setMeasureLineNumber(int measureLineNumber) {
    this.measureLineNumber = measureLineNumber;
  }

  public List<NoteStop> getNoteStops() {
    return noteStops;
  }

  /**
   * Replacing only this list breaks its index alignment with the positions, clefs and top values
   * that the layout and drawing code rely on.
   */
  public void setNoteStops(List<NoteStop> noteStops) {
    this.noteStops = noteStops;
  }

  public List<Float> getNoteStopRenderPositions() {
    return noteStopRenderPositions;
  }

  public void setNoteStopRenderPositions(List<Float> noteStopRenderPositions) {
    this.noteStopRenderPositions = noteStopRenderPositions;
  }

  public List<NoteStop> getNoteStops2() {
    return noteStops2;
  }

  public void setNoteStops2(List<NoteStop> noteStops2) {
    this.noteStops2 = noteStops2;
  }

  public List<Float> getNoteStopRenderPositions2() {
    return noteStopRenderPositions2;
  }

  public void setNoteStopRenderPositions2(List<Float> noteStopRenderPositions2) {
    this.noteStopRenderPositions2 = noteStopRenderPositions2;
  }

  public SongFormat getSongFormat() {
    return songFormat;
  }

  public void setSongFormat(SongFormat songFormat) {
    this.songFormat = songFormat;
  }

  public float getStaffYTop() {
    return staffYTop;
  }

  public List<NoteStop> getGraceNoteStops() {
    // A snapshot of the grace map's keys, in no defined order.
    return new ArrayList<>(graceNoteStopRenderPostionsMapping.keySet());
  }

  /**
   * The render x of a note stop of either layer or of a grace note stop; 0 when it is not on this
   * staff.
   */
  public float getXForNoteStop(NoteStop noteStop) {
    // indexOf compares with equals, so an equal note stop in layer 1 is found before one in layer
    // 2.
    int index = noteStops.indexOf(noteStop);
    if (index != -1) {
      return noteStopRenderPositions.get(index);
    }
    index = noteStops2.indexOf(noteStop);
    if (index != -1) {
      return noteStopRenderPositions2.get(index);
    }
    Float x = graceNoteStopRenderPostionsMapping.get(noteStop);
    return x != null ? x : 0;
  }

  /**
   * The lowest y of a note stop, as getTopYForNoteStop its highest: the stem end or note head
   * below its lowest note, never above the bottom staff line.
   */
  public float getBottomYForNoteStop(NoteStop noteStop) {
    // Rests, and note stops on neither layer, get the bottom staff line. Otherwise the factory's
    // bottom y for the lowest note is used, with the stem direction flipped, but only when it lies
    // lower than that line.
    float y = staffYBottom;
    int index = noteStops.indexOf(noteStop);
    List<Clef> clefs = clefsForNoteStops;
    if (index == -1) {
      index = noteStops2.indexOf(noteStop);
      clefs = clefsForNoteStops2;
    }
    if (index != -1 && !noteStop.isRestStop()) {
      Clef clef = clefs.get(index);
      boolean stemUp = twoLayerMode ? noteStop.getLayer() == 1 : noteStop.isStemUp(clef);
      float bottomY = fontFactory.getNoteBottomY(noteStop.getLowestNoteIndex(), clef, staffYTop, staffHalfLineHeight, !stemUp);
      if (bottomY > y) {
        y = bottomY;
      }
    }
    return y;
  }

  public boolean checkPointInsideRenderArea(PointF point) {
    // Bounds are inclusive and staff-relative, without the frame offset; y is compared with the
    // staff area height.
    return point.x >= 0 && point.x <= renderWidth && point.y >= 0 && point.y <= viewHeight;
  }

  /**
   * The note stop of the layer (1 or 2) whose note head lies under x, the nearest one within a
   * whole note's width; null when none does.
   */
  public NoteStop getNoteStopAtPoint(PointF point, int layer) {
    // Only x is used. Distances are measured to each head's centre, x plus half a whole-note
    // width, and <= lets a later note stop win a tie. Example: with a width of 12 and a note stop
    // at 100 the centre is 106, so x 115 is 9 away and within range.
    List<NoteStop> stops = layer == 1 ? noteStops : noteStops2;
    List<Float> positions = layer == 1 ? noteStopRenderPositions : noteStopRenderPositions2;
    NoteStop found = null;
    float distance = wholeNoteCharWidth;
    for (int i = 0; i < stops.size(); i++) {
      float d = Math.abs(positions.get(i) + wholeNoteCharWidth / 2 - point.x);
      if (d <= distance) {
        distance = d;
        found = stops.get(i);
      }
    }
    return found;
  }

  /**
   * The first-layer note stop nearest to x; null on an empty staff.
   */
  public NoteStop getNoteStopAtXCoordinate(float x) {
    NoteStop found = null;
    // Measured to the stored x, not the head centre; strict < keeps the earlier note stop on a
    // tie.
    float distance = Float.MAX_VALUE;
    for (int i = 0; i < noteStops.size(); i++) {
      float d = Math.abs(noteStopRenderPositions.get(i) - x);
      if (d < distance) {
        distance = d;
        found = noteStops.get(i);
      }
    }
    return found;
  }

  /**
   * The measure whose width on the staff takes in the x of the point; null past the last one.
   */
  public Measure getMeasureAtPoint(PointF point) {
    if (musicStaffRenderInfo == null) {
      return null;
    }
    float x = 0;
    // Ranges are half-open and include repeated measures, whose widths also count in the layout.
    for (MeasureRenderInfo measureRenderInfo : musicStaffRenderInfo.getMeasureRenderInfos()) {
      if (point.x >= x && point.x < x + measureRenderInfo.getWidth()) {
        return measureRenderInfo.getMeasure();
      }
      x += measureRenderInfo.getWidth();
    }
    return null;
  }

}
