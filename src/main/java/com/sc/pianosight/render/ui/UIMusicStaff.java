/*
 * Draws one line of music notation for an Android view from a ScoreSheet of measure columns.
 * setMusicStaffRenderInfo takes the staff geometry from songFormat. It then flattens each column's
 * upper and lower renders into index-aligned lists of chords, x positions, states and clefs, and
 * builds beam and tuplet layouts ahead of drawing. onDraw draws staff lines, glyphs and barlines,
 * then calls the draw helpers, which find chords in those lists by identity or index.
 * setSongFormat must run before setMusicStaffRenderInfo, and onDraw sets slurHeight before any
 * slur or tie helper reads it. Setters that take Song model types pass their values to a
 * PdfMusicStaffRenderer made on first use.
 */
package com.sc.pianosight.render.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.TextView;

import app.codec.CodecUtil;
import app.midi.AppSettings;
import app.midi.ScoreHelper;
import app.midi.TextMetrics;
import app.midi.UiColors;
import app.util.AssetHelper;
import com.sc.pianosight.export.PdfMusicStaffRenderer;
import com.sc.pianosight.model.music.NoteStop;
import com.sc.pianosight.model.music.NoteTrack;
import com.sc.pianosight.model.music.SongFormat;
import com.sc.pianosight.model.music.TimeSignature;
import com.sc.pianosight.model.music.Tone;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import layout.Bar;
import layout.BeamLayout;
import layout.BeatDivider;
import layout.LineFit;
import layout.Column;
import layout.ChordSymbol;
import layout.GlyphSpec;
import layout.NoteMark;
import layout.BeamNote;
import layout.CurveSpan;
import layout.ScoreSheet;
import layout.AccidentalPlacement;
import layout.BeamGroup;
import layout.Glyph;

import app.notation.Clef;
import app.notation.GradualChange;
import app.notation.Instrument;
import app.notation.InstrumentTables;
import app.notation.KeySignature;
import app.notation.Measure;
import app.notation.NotationUtil;
import app.notation.Note;
import app.notation.NoteChord;
import app.notation.NoteType;
import app.notation.OctaveSign;
import app.notation.OrnamentType;
import app.notation.Placement;
import app.notation.RhythmValue;
import app.notation.Score;
import app.notation.SlurType;
import app.notation.Staff;

import com.sc.pianosightfree.R;

/**
 * The upper lists noteStops, noteStopRenderPositions, noteStates, noteStopClefs, noteTopPositions
 * and noteBottomPositions hold one entry per chord at the same index. The lower lists with suffix
 * 2 do the same, except that they have no top or bottom lists. Any change to one list must keep
 * the others aligned, because most helpers take an index from one list and read the matching entry
 * from another.
 */
public class UIMusicStaff extends TextView {
    /**
     * Grace chords found under upper renders, in column and note order. Their x positions are in
     * graceNotePositions and their clefs in graceNoteClefs, both keyed by the grace chord itself.
     */
    public ArrayList graceNoteStops;
    /**
     * getTupletLayout searches this list after tupletLayouts when a tuplet group has no match
     * there. setMusicStaffRenderInfo clears it together with the other lists.
     */
    public ArrayList lowerTupletLayouts;
    /**
     * Lower-staff chords that had glyphs. Index i here matches index i in
     * noteStopRenderPositions2, noteStates2 and noteStopClefs2.
     */
    public List noteStops2;
    /**
     * Clef of the measure each upper chord came from, at the same index as noteStops. getClef, the
     * slur and tie helpers and the glissando loop in onDraw read it.
     */
    public ArrayList noteStopClefs;
    /**
     * View x of each chord in noteStops2: the render's x inside its column plus the running offset
     * of all earlier columns.
     */
    public List noteStopRenderPositions2;
    public ArrayList noteStopClefs2;
    public ArrayList graceNoteStops2;
    /**
     * Clef of the measure that held each grace chord's parent render. getClef returns this in
     * place of the per-list clef whenever the chord is a key here.
     */
    public HashMap graceNoteClefs;
    /**
     * Beat divider lines for onDraw. Null skips them, and each divider's label picks its colour.
     */
    public List beatDividerPositions;
    /**
     * Top extent of each upper chord, at the same index as noteStops. Beamed chords get a 0
     * placeholder that layoutBeam later overwrites, and rests get staffTop. getNoteTop reads it.
     */
    public ArrayList noteTopPositions;
    /**
     * Bottom extent of each upper chord, filled in the same way as noteTopPositions: 0 for beamed
     * chords until layoutBeam writes the real value, and staffBottom for rests.
     */
    public ArrayList noteBottomPositions;
    /**
     * Notes drawn in missedColor. onDraw checks this list before the other four result lists, so a
     * note found in several lists takes the missed colour. Null turns the check off.
     */
    public List allSingleNotesMissed;
    /**
     * Width of all columns laid end to end, or 250 dp with no render info. Staff lines and the
     * final barline are drawn against it, and ties that run past the last chord stop 2 dp before
     * it.
     */
    public float staffWidth;
    public List allSingleNotesPlayedSooner;
    /**
     * Distance left of a measure's right edge at which onDraw places an inner barline glyph that
     * is not a repeat. Its value comes from TextMetrics per staff size in setMusicStaffRenderInfo.
     */
    public float barlineOffset;
    public List allSingleNotesPlayedLater;
    /**
     * Height of the five-line staff in pixels: staffSize times 6 dp. Staff size 6 at density 2
     * gives 72.
     */
    public float staffHeight;
    public List allSingleNotesReleasedSooner;
    /**
     * y of the top staff line. setMusicStaffRenderInfo centres the staff vertically in
     * songFormat.staffHeight, and almost every position on the staff is measured from this value.
     */
    public float staffTop;
    public List allSingleNotesReleasedLater;
    public float staffBottom;
    /**
     * View x of every grace chord from either staff, keyed by the chord. drawTies reads it to
     * start grace-to-note slurs.
     */
    public HashMap graceNotePositions;
    public float staffMiddle;
    public ArrayList measures;
    /**
     * Half the gap between two staff lines, equal to staffHeight / 8, since the four gaps make
     * eight halves. A staff 72 px high gives 9.
     */
    public float halfSpace;
    public ArrayList measureOffsets;
    /**
     * How far slurs and ties bulge. onDraw sets it to 0.2 times noteSpace in dp on every draw, so
     * a helper that runs before the first onDraw reads 0.
     */
    public float slurHeight;
    /**
     * Size settings for the staff. staffSize picks glyph and stroke sizes, staffHeight sets the
     * vertical area, and noteSpace and quarterNoteSpace scale slurs, beam stubs and keyboards.
     */
    public Placement songFormat;
    public TextMetrics metrics;
    /**
     * Extra pixels added on top of staffWidth when setMusicStaffRenderInfo widens the layout
     * params.
     */
    public int widthIncrementalStep;
    /**
     * True from setMusicStaffRenderInfo until the end of the next onDraw. While true, stems,
     * glyphs and slurs take their colour from each render's state. After that, colour comes from
     * membership in warningNoteStops and errorNoteStops, with warning checked first.
     */
    public boolean freshLayout;
    public Typeface musicTypeface;
    public float musicTextSize;
    public Typeface labelTypeface;
    public Typeface italicTypeface;
    public Typeface tempoTypeface;
    public Typeface boldTypeface;
    public Typeface directionTypeface;
    public float measureNumberTextSize;
    /**
     * The colour fields are set once in init and read by every draw helper. Each holds a packed
     * ARGB int as Paint.setColor takes it.
     */
    public int defaultColor;
    public int errorColor;
    public int warningColor;
    public int beatDividerColor;
    public int ampersandDividerColor;
    public int accentDividerColor;
    public int missedColor;
    public int playedSoonerColor;
    public String name;
    public int playedLaterColor;
    /**
     * Column layout the view draws. When null, onDraw draws only the clef, the key and optionally
     * the time signature, then the final barline.
     */
    public ScoreSheet musicStaffRenderInfo;
    public String staffSignature;
    public int releasedSoonerColor;
    public Score song;
    public int releasedLaterColor;
    public Staff track;
    /**
     * The five keyboard drawables are loaded in init. drawKeyboards picks one by
     * songFormat.quarterNoteSpace and draws it at a width and height that match.
     */
    public Drawable keyboard126;
    public Instrument instrument;
    public Drawable keyboard105;
    public Clef staffClef;
    public Drawable keyboard84;
    public KeySignature tone;
    public Drawable keyboard74;
    /**
     * Time signature used when no columns exist. onDraw draws it on an empty first staff from its
     * numerator and denominator, or as one glyph when CodecUtil.flagChar gives one.
     */
    public RhythmValue timeSignature;
    public Drawable keyboard63;
    /**
     * render.state for each upper chord as setMusicStaffRenderInfo read it. State 1 also adds the
     * chord to errorNoteStops and state 2 adds it to warningNoteStops.
     */
    public ArrayList noteStates;
    public boolean firstStaff;
    public ArrayList noteStates2;
    /**
     * Chords whose render state was 1. Once freshLayout is false, stems, glyphs, slurs and ties of
     * these chords are drawn in errorColor.
     */
    public ArrayList errorNoteStops;
    /**
     * With firstStaff, lets onDraw draw the time signature after the clef and key when there is no
     * render info.
     */
    public boolean showTimeSignatureForEmptyFirstStaff;
    public ArrayList warningNoteStops;
    /**
     * When true, onDraw draws a vertical line at x 0 from the view top down to staffTop, and beat
     * dividers start at the view top instead of 15 dp down.
     */
    public boolean drawAboveStaffConnector;
    public ArrayList errorGraceNoteStops;
    /**
     * When true, onDraw draws a vertical line at x 0 from staffBottom to the view bottom, and beat
     * dividers run the full height instead of stopping 10 dp short.
     */
    public boolean drawBelowStaffConnector;
    /**
     * Beam layouts for upper groups, built in column order. drawBeams finds each one by the
     * identity of its Bar, and findBeamLayout finds one by any chord it holds.
     */
    public ArrayList upperBeamLayouts;
    public List noteStops;
    public ArrayList lowerBeamLayouts;
    public List noteStopRenderPositions;
    /**
     * Tuplet layouts from both staves, as setMusicStaffRenderInfo adds them. drawTuplets finds
     * each one by its BeamGroup.
     */
    public ArrayList tupletLayouts;
    /**
     * Measure number of the first column on this line. Zero or below turns numbering off, and the
     * default is -1.
     */
    public int measureLineNumber = -1;
    public boolean showBeatDividerText = false;
    /**
     * Lyric lines reserved at the bottom of the view. The value is the lyric count of the first
     * upper chord that has lyrics, or 0 when none does.
     */
    public int lyricLines;

    public UIMusicStaff(Context context) {
        super(context);
        // Both constructors run init, so colours, typefaces, drawables and empty lists exist
        // before any setter is called.
        init();
    }

    public UIMusicStaff(Context context, AttributeSet set) {
        super(context, set);
        init();
    }

    public static float measureText(float noteSize, String text) {
        // Makes a new Paint and Rect on every call. The width comes from the integer text bounds
        // in the music font at the regular text size for noteSize, so the result is a whole number
        // of pixels.
        Paint paint = new Paint();
        Rect bounds = new Rect();
        paint.setTypeface(TextMetrics.getInstance().musiQwikFont);
        paint.setTextSize(TextMetrics.regularTextSize(noteSize));
        paint.getTextBounds(text, 0, text.length(), bounds);
        return bounds.width();
    }

    /**
     * measureText with the Song model's argument order (MusicStaffCalculationHelper).
     */
    public static float getTextWidth(String text, float staffSize) {
        // Only reorders the arguments. Width and size come from measureText.
        return measureText(staffSize, text);
    }

    public static String tupletLabel(int tupletType) {
        // The switch is on tupletType - 1. Type 2 gives "3", type 3 gives "2", and types 4, 5 and
        // 6 give their own digit. Type 1 and any other value give an empty string, which matches
        // drawBeams skipping labels for types 0 and 1.
        switch (tupletType - 1) {
            case 1:
                return "3";
            case 2:
                return "2";
            case 3:
                return "4";
            case 4:
                return "5";
            case 5:
                return "6";
            default:
                return "";
        }
    }

    public static boolean hasBothStaves(NoteChord noteStop) {
        Measure measure = noteStop.measure;
        // True only when the chord has a measure and that measure's notes and graceNotes lists are
        // both non-empty. Callers use this to take stem direction from the chord's voice instead
        // of from isStemFlipped.
        return measure != null && measure.notes.size() > 0 && measure.graceNotes.size() > 0;
    }

    // Groups consecutive renders whose duration is at most the given one.
    public static ArrayList findShortRuns(NoteType duration, List renders) {
        // The limit is the duration's tick count, so any shorter value with fewer ticks counts as
        // short. For example, with a sixteenth limit and durations sixteenth, eighth, sixteenth,
        // sixteenth, the runs are 0..0 and 2..3.
        short limit = NotationUtil.durationTicks(duration);
        ArrayList runs = new ArrayList<>();
        int start = -1;
        for (int index = 0; index < renders.size(); index++) {
            if (NotationUtil.durationTicks(((BeamNote) renders.get(index)).noteStop.duration) <= limit) {
                if (start == -1) {
                    start = index;
                }
                // A short note leaves the run open unless it is the last render; at the last index
                // the run is closed here so a trailing run is not lost.
                if (index != renders.size() - 1) {
                    continue;
                }
                Bar run = new Bar();
                run.startIndex = start;
                run.endIndex = index;
                runs.add(run);
            } else {
                // A long note ends the open run one index earlier. With no open run there is
                // nothing to close and start stays -1.
                if (start == -1) {
                    continue;
                }
                Bar run = new Bar();
                run.startIndex = start;
                run.endIndex = index - 1;
                runs.add(run);
            }
            // Reached only after a run has been added, so the next short note begins a new run.
            start = -1;
        }
        return runs;
    }

    private float getSongSignatureWidth() {
        // Width of the clef-and-key text with its leading apostrophe, measured as one string. On
        // the first staff the time signature width is added. The numerator and denominator are
        // stacked, so the wider of the two counts, not their sum.
        Clef clef = staffClef;
        KeySignature currentTone = tone;
        RhythmValue signature = this.timeSignature;
        boolean first = firstStaff;
        float noteSize = songFormat.staffSize;
        float width = measureText(noteSize, "'" + CodecUtil.toSymbol(clef, Instrument.GUITAR)
                + CodecUtil.mapCharacter(currentTone, clef));
        if (first) {
            char symbol = CodecUtil.flagChar(signature);
            float timeWidth;
            // A non-zero char from flagChar means the time signature is drawn as that single glyph
            // instead of two stacked numbers.
            if (symbol != '\0') {
                timeWidth = measureText(noteSize, "" + symbol);
            } else {
                String upper = CodecUtil.encodeIndex(signature.numerator);
                String lower = CodecUtil.log2Char(signature.denominator);
                timeWidth = Math.max(measureText(noteSize, upper), measureText(noteSize, lower));
            }
            return timeWidth + width;
        }
        return width;
    }

    public static void drawSlur(Canvas canvas, float startX, float startY, float endX, float endY, boolean above,
                                int color, float height) {
        // A new Paint is made per slur, stroked one density unit wide with anti-aliasing.
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
        paint.setStrokeWidth(AppSettings.screenDensity);
        Path path = new Path();
        float midX = (endX - startX) / 2.0F + startX;
        float midY = (endY - startY) / 2.0F + startY;
        // atan2 is turned into degrees, 90 is taken off, and the result goes back to radians,
        // giving the direction at right angles to the chord. A level chord from (0,100) to
        // (40,100) gives -90 degrees, so with height 10 above the control point is (20,90), 10 px
        // higher on the canvas.
        double angle = Math.toRadians(Math.atan2(midY - startY, midX - startX) * 57.29577951308232 - 90.0);
        // Below the notes the offset is negated, so the control point falls under the chord line.
        double offset = !above ? -height : height;
        float controlX = (float) (Math.cos(angle) * offset + midX);
        float controlY = (float) (Math.sin(angle) * offset + midY);
        path.moveTo(startX, startY);
        // The first control point equals the start point, so the curve leaves straight from the
        // start and bends through the single computed control point toward the end.
        path.cubicTo(startX, startY, controlX, controlY, endX, endY);
        canvas.drawPath(path, paint);
    }

    public static void drawText(Canvas canvas, String text, float x, float y, int color, Typeface typeface,
                                float textSize) {
        Paint paint = new Paint();
        // Flag 1 is Paint.ANTI_ALIAS_FLAG. x and y are the left end of the text baseline, as
        // Canvas.drawText takes them.
        paint.setFlags(1);
        paint.setAntiAlias(true);
        paint.setColor(color);
        paint.setTypeface(typeface);
        paint.setTextSize(textSize);
        canvas.drawText(text, x, y, paint);
    }

    public final void drawMusicText(Canvas canvas, String text, float x, int color) {
        // Music font glyphs are drawn with their baseline on the bottom staff line; the glyphs
        // themselves carry their height above it.
        drawText(canvas, text, x, staffBottom, color, musicTypeface, musicTextSize);
    }

    public final void drawTuplets(Canvas canvas) {
        // Tuplet layouts hold x values inside their own column, so offsetX adds up the widths of
        // the earlier columns. Every group in a column is expected to have a layout from
        // setMusicStaffRenderInfo.
        if (musicStaffRenderInfo != null) {
            Paint paint = new Paint();
            paint.setStrokeWidth(TextMetrics.dotSize(songFormat.staffSize));
            float noteWidth = TextMetrics.beamSpacing(songFormat.staffSize);
            float textSize = TextMetrics.barlineWidth(songFormat.staffSize);
            float offsetX = 0.0F;
            for (int index = 0; index < musicStaffRenderInfo.columns.size(); index++) {
                Column measureRender = (Column) musicStaffRenderInfo.columns.get(index);
                for (BeamGroup tuplet : (List<BeamGroup>) measureRender.upperTuplets) {
                    Glyph layout = getTupletLayout(tuplet);
                    float startX = layout.startX + offsetX;
                    // Upper brackets start with a hook reaching halfSpace down from the bracket
                    // line, then run to the gap, where the bold label sits, and resume after it.
                    canvas.drawLine(startX, halfSpace + layout.startY, startX, layout.startY, paint);
                    float gapStartX = offsetX + layout.gapStartX;
                    canvas.drawLine(startX, layout.startY, gapStartX, layout.gapStartY, paint);
                    // The label's baseline sits halfSpace below the gap start, and its x is half a
                    // note width right of the gap start, less one density unit.
                    drawText(canvas, tupletLabel(tuplet.tupletType), noteWidth / 2.0F + gapStartX - AppSettings.screenDensity,
                            layout.gapStartY + halfSpace, defaultColor, Typeface.defaultFromStyle(1), textSize);
                    float endX = layout.endX + offsetX;
                    canvas.drawLine(offsetX + layout.gapEndX, layout.gapEndY, endX, layout.endY, paint);
                    canvas.drawLine(endX, layout.endY, endX, layout.endY + halfSpace, paint);
                }
                for (BeamGroup tuplet : (List<BeamGroup>) measureRender.lowerTuplets) {
                    Glyph layout = getTupletLayout(tuplet);
                    float startX = layout.startX + offsetX;
                    // Lower brackets have hooks that point up by halfSpace, so they open toward
                    // the notes above them.
                    canvas.drawLine(startX, layout.startY - halfSpace, startX, layout.startY, paint);
                    float gapStartX = offsetX + layout.gapStartX;
                    canvas.drawLine(startX, layout.startY, gapStartX, layout.gapStartY, paint);
                    drawText(canvas, tupletLabel(tuplet.tupletType), noteWidth / 2.0F + gapStartX - AppSettings.screenDensity,
                            layout.gapStartY + halfSpace, defaultColor, Typeface.defaultFromStyle(1), textSize);
                    float endX = layout.endX + offsetX;
                    canvas.drawLine(offsetX + layout.gapEndX, layout.gapEndY, endX, layout.endY, paint);
                    canvas.drawLine(endX, layout.endY, endX, layout.endY - halfSpace, paint);
                }
                // Moving on by the column width keeps the next column's local x values lined up in
                // view coordinates.
                offsetX += measureRender.width;
            }
        }
    }

    public final Clef getClef(NoteChord noteStop) {
        // Voice 1 chords are looked up in the upper lists and all others in the lower lists, by
        // equals through indexOf. A chord found in neither list gets the G clef unless
        // graceNoteClefs holds it.
        byte staff = noteStop.voice;
        Clef clef = Clef.G;
        if (staff == 1) {
            int index = noteStops.indexOf(noteStop);
            if (index != -1) {
                clef = (Clef) noteStopClefs.get(index);
            }
        } else {
            int index = noteStops2.indexOf(noteStop);
            if (index != -1) {
                clef = (Clef) noteStopClefs2.get(index);
            }
        }
        // Grace chords use the clef of their measure as recorded in graceNoteClefs, and this takes
        // priority over any list match.
        if (graceNoteClefs.containsKey(noteStop)) {
            return (Clef) graceNoteClefs.get(noteStop);
        }
        return clef;
    }

    public final BeamLayout findBeamLayout(NoteChord noteStop) {
        // Compares chords by identity, searching upper layouts first and then lower ones. The cost
        // grows with layouts times chords, and null means the chord is in no beam.
        for (int index = 0; index < upperBeamLayouts.size(); index++) {
            BeamLayout layout = (BeamLayout) upperBeamLayouts.get(index);
            ArrayList notes = layout.notes;
            for (int noteIndex = 0; noteIndex < notes.size(); noteIndex++) {
                if (((BeamNote) notes.get(noteIndex)).noteStop == noteStop) {
                    return layout;
                }
            }
        }
        for (int index = 0; index < lowerBeamLayouts.size(); index++) {
            BeamLayout layout = (BeamLayout) lowerBeamLayouts.get(index);
            ArrayList notes = layout.notes;
            for (int noteIndex = 0; noteIndex < notes.size(); noteIndex++) {
                if (((BeamNote) notes.get(noteIndex)).noteStop == noteStop) {
                    return layout;
                }
            }
        }
        return null;
    }

    public final int getNoteColor(NoteChord noteStop) {
        // A fresh layout draws everything in the default colour. Otherwise warning is checked
        // before error, so a chord in both lists is drawn in warningColor.
        if (freshLayout) {
            return defaultColor;
        }
        if (warningNoteStops.contains(noteStop)) {
            return warningColor;
        }
        if (errorNoteStops.contains(noteStop)) {
            return errorColor;
        }
        return defaultColor;
    }

    public final BeamLayout getBeamLayout(Bar group) {
        // Matches on the identity of the Bar, which is the same object setMusicStaffRenderInfo
        // passed to layoutBeam.
        for (int index = 0; index < upperBeamLayouts.size(); index++) {
            BeamLayout layout = (BeamLayout) upperBeamLayouts.get(index);
            if (layout.bar == group) {
                return layout;
            }
        }
        for (int index = 0; index < lowerBeamLayouts.size(); index++) {
            BeamLayout layout = (BeamLayout) lowerBeamLayouts.get(index);
            if (layout.bar == group) {
                return layout;
            }
        }
        return null;
    }

    public final Glyph getTupletLayout(BeamGroup tuplet) {
        // Upper and lower tuplets are both searched. Null comes back when no layout was built for
        // the group.
        for (int index = 0; index < tupletLayouts.size(); index++) {
            Glyph layout = (Glyph) tupletLayouts.get(index);
            if (layout.group == tuplet) {
                return layout;
            }
        }
        for (int index = 0; index < lowerTupletLayouts.size(); index++) {
            Glyph layout = (Glyph) lowerTupletLayouts.get(index);
            if (layout.group == tuplet) {
                return layout;
            }
        }
        return null;
    }

    public final float getNeutralNoteY(NoteChord noteStop, boolean top) {
        // Takes the highest register among the chord's notes when top is true, else the lowest,
        // then turns it into a y. A chord with no notes leaves line at -1, which lineToY maps to
        // 10 half spaces below staffTop.
        int line = -1;
        ArrayList notes = noteStop.notes;
        for (int index = 0; index < notes.size(); index++) {
            int noteLine = InstrumentTables.registerOf(((Note) notes.get(index)).pitch);
            if (line == -1) {
                line = noteLine;
                continue;
            }
            line = top ? Math.max(line, noteLine) : Math.min(line, noteLine);
        }
        return lineToY(line);
    }

    public final int getNoteY(Clef clef, NoteChord noteStop, boolean top) {
        // Uses the chord's highest pitch when top is true, else its lowest. The stem direction
        // passed on follows the voice for two-staff measures and isStemFlipped otherwise, and the
        // position is cut to an int.
        int key = top ? noteStop.maxPitch() : noteStop.minPitch();
        boolean stemUp;
        if (hasBothStaves(noteStop)) {
            stemUp = noteStop.voice == 1;
        } else {
            stemUp = noteStop.isStemFlipped(clef);
        }
        return (int) TextMetrics.computePianoSheetNotePosition(key, clef, staffTop, halfSpace, stemUp);
    }

    public final int getKeyY(int key, boolean stemUp, Clef clef) {
        // Same positioning as getNoteY, but for one key with a stem direction the caller has
        // already chosen.
        return (int) TextMetrics.computePianoSheetNotePosition(key, clef, staffTop, halfSpace, stemUp);
    }

    public final float getNoteTop(NoteChord noteStop) {
        // An upper chord found within the stored tops gets the smaller of its top and staffTop, so
        // the result is at or above the top line. Any other chord gets staffTop.
        float top = staffTop;
        if (noteStop.voice == 1) {
            int index = noteStops.indexOf(noteStop);
            if (index < noteTopPositions.size()) {
                float value = (Float) noteTopPositions.get(index);
                float limit = staffTop;
                if (value < limit) {
                    return value;
                }
                return limit;
            }
        }
        return top;
    }

    public final float getNoteX(NoteChord noteStop) {
        // Identity search over the upper list and then the lower list. It returns -1 when the
        // chord is in neither.
        for (int index = 0; index < noteStops.size(); index++) {
            if (noteStops.get(index) == noteStop) {
                return (Float) noteStopRenderPositions.get(index);
            }
        }
        for (int index = 0; index < noteStops2.size(); index++) {
            if (noteStops2.get(index) == noteStop) {
                return (Float) noteStopRenderPositions2.get(index);
            }
        }
        return -1.0F;
    }

    public final int lineToY(int line) {
        // The value 50 is passed through unchanged instead of being mapped to a staff position.
        if (line == 50) {
            return 50;
        }
        return (int) ((9 - line) * halfSpace + staffTop);
    }

    /**
     * Needs AppSettings.appContext before construction to load the five keyboard drawables. The colours
     * are packed ARGB ints as taken by Paint.setColor.
     */
    public final void init() {
        // The typefaces come from the object returned by TextMetrics.getInstance. Label and tempo
        // text use the same plain face, and italic and direction text use the same italic face.
        TextMetrics instance = TextMetrics.getInstance();
        metrics = instance;
        musicTypeface = instance.musiQwikFont;
        labelTypeface = instance.getTypeface(false, false);
        italicTypeface = metrics.getTypeface(false, true);
        tempoTypeface = metrics.getTypeface(false, false);
        boldTypeface = metrics.getTypeface(true, false);
        directionTypeface = metrics.getTypeface(false, true);
        // These ints are the values of Color.BLACK, RED, YELLOW, BLUE, CYAN and GREEN.
        // playedLaterColor shares red with errorColor, and releasedLaterColor shares blue with
        // beatDividerColor.
        defaultColor = -16777216;
        errorColor = -65536;
        warningColor = -256;
        beatDividerColor = -16776961;
        ampersandDividerColor = -16711681;
        accentDividerColor = Color.rgb(51, 153, 255);
        missedColor = Color.rgb(253, 238, 75);
        playedSoonerColor = Color.rgb(255, 128, 0);
        playedLaterColor = -65536;
        releasedSoonerColor = -16711936;
        releasedLaterColor = -16776961;
        // AppSettings.appContext must be set before a view is built, or these loads fail.
        keyboard126 = AppSettings.appContext.getResources()
                .getDrawable(com.sc.pianosightfree.R.drawable.piano_keys_oatave_transparent_bg_126, null);
        keyboard105 = AppSettings.appContext.getResources()
                .getDrawable(com.sc.pianosightfree.R.drawable.piano_keys_oatave_transparent_bg_105, null);
        keyboard84 = AppSettings.appContext.getResources()
                .getDrawable(com.sc.pianosightfree.R.drawable.piano_keys_oatave_transparent_bg_84, null);
        keyboard74 = AppSettings.appContext.getResources()
                .getDrawable(com.sc.pianosightfree.R.drawable.piano_keys_oatave_transparent_bg_74, null);
        keyboard63 = AppSettings.appContext.getResources()
                .getDrawable(com.sc.pianosightfree.R.drawable.piano_keys_oatave_transparent_bg_63, null);
        // Every list starts empty, so the lookups and the note loops in onDraw work before any
        // render info is set.
        noteStops = new ArrayList<>();
        graceNoteStops = new ArrayList<>();
        noteStopRenderPositions = new ArrayList<>();
        noteTopPositions = new ArrayList<>();
        noteBottomPositions = new ArrayList<>();
        noteStops2 = new ArrayList<>();
        graceNoteStops2 = new ArrayList<>();
        noteStopRenderPositions2 = new ArrayList<>();
        noteStates = new ArrayList<>();
        noteStates2 = new ArrayList<>();
        errorNoteStops = new ArrayList<>();
        warningNoteStops = new ArrayList<>();
        errorGraceNoteStops = new ArrayList<>();
        upperBeamLayouts = new ArrayList<>();
        lowerBeamLayouts = new ArrayList<>();
        tupletLayouts = new ArrayList<>();
        lowerTupletLayouts = new ArrayList<>();
        noteStopClefs = new ArrayList<>();
        noteStopClefs2 = new ArrayList<>();
        graceNotePositions = new HashMap<>();
        graceNoteClefs = new HashMap<>();
        measures = new ArrayList<>();
        measureOffsets = new ArrayList<>();
    }

    // Beam layout for staves without a clef, based on staff lines only.
    public final BeamLayout layoutNeutralBeam(Bar group, ArrayList renders, boolean upper) {
        // Neutral staves place notes by InstrumentTables registers, not by clef. Stems span from
        // the nearest note to 6 half spaces past the farthest one.
        BeamLayout layout = new BeamLayout();
        layout.bar = group;
        layout.notes = new ArrayList<>();
        float noteWidth = TextMetrics.beamSpacing(songFormat.staffSize);
        boolean stemUp = group.stemUp;
        ArrayList groupNoteStops = new ArrayList<>();
        ArrayList xs = new ArrayList<>();
        ArrayList stemStarts = new ArrayList<>();
        ArrayList stemEnds = new ArrayList<>();
        for (int index = group.startIndex; index <= group.endIndex; index++) {
            BeamNote render = (BeamNote) renders.get(index);
            layout.notes.add(render);
            NoteChord noteStop = render.noteStop;
            groupNoteStops.add(noteStop);
            if (upper) {
                int highest;
                int lowest;
                // Upper rests stand at register 5 for both ends, so a rest in a beam still gives a
                // stem position the beam line can pass.
                if (noteStop.isRest()) {
                    highest = 5;
                    lowest = 5;
                } else {
                    ArrayList notes = noteStop.notes;
                    highest = -1;
                    lowest = -1;
                    for (int noteIndex = 0; noteIndex < notes.size(); noteIndex++) {
                        int line = InstrumentTables.registerOf(((Note) notes.get(noteIndex)).pitch);
                        if (highest == -1) {
                            highest = line;
                        } else {
                            highest = Math.max(highest, line);
                        }
                        if (lowest != -1) {
                            // Folds the new register into the running lowest value. The first note
                            // sets lowest directly, because lowest starts at -1.
                            line = Math.min(lowest, line);
                        }
                        lowest = line;
                    }
                }
                if (stemUp) {
                    // Up stems sit at the right edge of the head, 0.05 staffSize in from render.x
                    // plus noteWidth. They run from the lowest note to 6 half spaces above the
                    // highest.
                    xs.add(Float.valueOf(render.x + noteWidth - songFormat.staffSize * 0.05F));
                    stemStarts.add(Float.valueOf(InstrumentTables.interpolate(staffTop, halfSpace, lowest)));
                    stemEnds.add(Float.valueOf(InstrumentTables.interpolate(staffTop, halfSpace, highest) - halfSpace * 6.0F));
                } else {
                    // Down stems sit at render.x and run from the highest note to 6 half spaces
                    // below the lowest.
                    xs.add(Float.valueOf(render.x));
                    stemStarts.add(Float.valueOf(InstrumentTables.interpolate(staffTop, halfSpace, highest)));
                    float lowestY = InstrumentTables.interpolate(staffTop, halfSpace, lowest);
                    stemEnds.add(Float.valueOf(halfSpace * 6.0F + lowestY));
                }
            } else {
                // Lower groups use register 3 for rests. Every lower stem is placed as a down stem
                // whatever group.stemUp says, though layout.stemUp still records the group value.
                int lowest;
                int highest = 3;
                if (noteStop.isRest()) {
                    lowest = 3;
                } else {
                    ArrayList notes = noteStop.notes;
                    lowest = -1;
                    highest = -1;
                    for (int noteIndex = 0; noteIndex < notes.size(); noteIndex++) {
                        int line = InstrumentTables.registerOf(((Note) notes.get(noteIndex)).pitch);
                        if (highest == -1) {
                            highest = line;
                        } else {
                            highest = Math.max(highest, line);
                        }
                        if (lowest == -1) {
                            lowest = line;
                            continue;
                        }
                        lowest = Math.min(lowest, line);
                    }
                }
                xs.add(Float.valueOf(render.x));
                stemStarts.add(Float.valueOf(InstrumentTables.interpolate(staffTop, halfSpace, highest)));
                float lowestY = InstrumentTables.interpolate(staffTop, halfSpace, lowest);
                stemEnds.add(Float.valueOf(halfSpace * 6.0F + lowestY));
            }
        }
        float firstX = (Float) xs.get(0);
        float lastX = (Float) AssetHelper.fromEnd(xs, 1);
        float firstEnd = (Float) stemEnds.get(0);
        // The beam slope runs from the first stem end to the last. It is limited to ±0.15 for
        // groups of more than three stems and to ±0.3 otherwise, so wide pitch jumps still give a
        // gently sloped beam.
        float slope = ((Float) AssetHelper.fromEnd(stemEnds, 1) - firstEnd) / (lastX - firstX);
        float maxSlope;
        if (xs.size() > 3) {
            maxSlope = 0.15F;
        } else {
            maxSlope = 0.3F;
        }
        if (!(slope > maxSlope)) {
            maxSlope = -maxSlope;
            if (slope < maxSlope) {
                slope = maxSlope;
            }
        } else {
            slope = maxSlope;
        }
        // The beam line first passes through the first stem end. Each later stem can then shift it
        // so that no stem ends short of the beam.
        float intercept = firstEnd - firstX * slope;
        for (int index = 1; index < xs.size(); index++) {
            float x = (Float) xs.get(index);
            float end = (Float) stemEnds.get(index);
            float scaled = x * slope;
            float y = scaled + intercept;
            // With stems up, a line lower on the canvas than a stem end would leave that stem
            // short, so the line is lifted to meet it. Stems down are handled the mirror way.
            if (stemUp && y > end || !stemUp && y < end) {
                intercept = end - scaled;
            }
        }
        // Stem ends are replaced by points on the final beam line, so every stem meets the beam
        // exactly.
        stemEnds.clear();
        for (int index = 0; index < xs.size(); index++) {
            stemEnds.add(Float.valueOf(((Float) xs.get(index)).floatValue() * slope + intercept));
        }
        layout.xs = xs;
        layout.stemStarts = stemStarts;
        layout.stemEnds = stemEnds;
        layout.slope = slope;
        layout.intercept = intercept;
        layout.stemUp = stemUp;
        return layout;
    }

    public final BeamLayout layoutBeam(Bar group, List renders, boolean upper, boolean grace) {
        BeamLayout layout = new BeamLayout();
        layout.bar = group;
        layout.notes = new ArrayList<>();
        float noteWidth = TextMetrics.beamSpacing(songFormat.staffSize);
        // Grace notes use half the note width, so their up stems attach half as far to the right.
        if (grace) {
            noteWidth *= 0.5F;
        }
        // The clef of the group's first chord positions every note in the group.
        Clef clef = getClef(((BeamNote) renders.get(group.startIndex)).noteStop);
        int lowest = -1;
        int highest = -1;
        for (int index = group.startIndex; index <= group.endIndex; index++) {
            BeamNote render = (BeamNote) renders.get(index);
            layout.notes.add(render);
            NoteChord noteStop = render.noteStop;
            // Rests add no pitches, so a group made only of rests leaves lowest and highest at -1.
            if (!noteStop.isRest()) {
                if (lowest == -1) {
                    lowest = noteStop.minPitch();
                } else {
                    lowest = Math.min(lowest, noteStop.minPitch());
                }
                if (highest == -1) {
                    highest = noteStop.maxPitch();
                } else {
                    highest = Math.max(highest, noteStop.maxPitch());
                }
            }
        }
        Clef altoClef = Clef.C;
        Clef trebleClef = Clef.G;
        boolean stemUp;
        if (grace) {
            int middle;
            // Grace groups take their stem direction from a clef-dependent middle key: 13 for G,
            // 14 for C and 15 otherwise. Stems go up when the highest note is no farther above it
            // than the lowest is below. With G, lowest 10 and highest 14, that is 1 against 3, so
            // the stems go up.
            if (clef == trebleClef) {
                middle = 13;
            } else if (clef == altoClef) {
                middle = 14;
            } else {
                middle = 15;
            }
            stemUp = highest - middle <= middle - lowest;
        } else {
            stemUp = group.stemUp;
        }
        ArrayList xs = new ArrayList<>();
        ArrayList stemStarts = new ArrayList<>();
        ArrayList stemEnds = new ArrayList<>();
        int stemLength;
        // Stem length is counted in half spaces: 3 for grace notes, 4 above staff size 10, and 6
        // otherwise.
        if (grace) {
            stemLength = 3;
        } else if (songFormat.staffSize > 10.0F) {
            stemLength = 4;
        } else {
            stemLength = 6;
        }
        for (int index = group.startIndex; index <= group.endIndex; index++) {
            BeamNote render = (BeamNote) renders.get(index);
            NoteChord noteStop = render.noteStop;
            int startKey;
            int endKey;
            if (noteStop.isRest()) {
                // Rests in a beam stand at the clef's middle key, so their stem ends sit near the
                // staff centre.
                startKey = clef == trebleClef ? 13 : clef == altoClef ? 14 : 15;
                endKey = startKey;
            } else {
                startKey = stemUp ? noteStop.minPitch() : noteStop.maxPitch();
                endKey = stemUp ? noteStop.maxPitch() : noteStop.minPitch();
            }
            float x;
            if (grace) {
                x = stemUp ? render.x + noteWidth : render.x;
            } else if (stemUp) {
                // Regular up stems attach near the right edge of the head. Down stems attach 0.055
                // staffSize right of render.x.
                x = render.x + noteWidth - songFormat.staffSize * 0.05F;
            } else {
                float renderX = render.x;
                x = songFormat.staffSize * 0.055F + renderX;
            }
            xs.add(Float.valueOf(x));
            stemStarts.add(Float.valueOf(TextMetrics.computePianoSheetNotePosition(startKey, clef, staffTop, halfSpace, stemUp)));
            float endY = TextMetrics.computePianoSheetNotePosition(endKey, clef, staffTop, halfSpace, stemUp);
            // Sixty-fourth notes get two more half spaces of stem, leaving room for their extra
            // beams.
            float length = (noteStop.duration != NoteType.S64TH ? stemLength : stemLength + 2) * halfSpace;
            stemEnds.add(Float.valueOf(stemUp ? endY - length : endY + length));
        }
        float firstX = (Float) xs.get(0);
        float lastX = (Float) AssetHelper.fromEnd(xs, 1);
        float firstEnd = (Float) stemEnds.get(0);
        // Slope is limited and the line fitted as in layoutNeutralBeam. For example, ends at y 100
        // for x 10 and y 120 for x 60 give a slope of 0.4. With two stems that is cut to 0.3, the
        // intercept becomes 97, and the second end becomes 115.
        float slope = ((Float) AssetHelper.fromEnd(stemEnds, 1) - firstEnd) / (lastX - firstX);
        float maxSlope;
        if (xs.size() > 3) {
            maxSlope = 0.15F;
        } else {
            maxSlope = 0.3F;
        }
        if (!(slope > maxSlope)) {
            maxSlope = -maxSlope;
            if (slope < maxSlope) {
                slope = maxSlope;
            }
        } else {
            slope = maxSlope;
        }
        float intercept = firstEnd - firstX * slope;
        for (int index = 1; index < xs.size(); index++) {
            float x = (Float) xs.get(index);
            float end = (Float) stemEnds.get(index);
            float scaled = x * slope;
            float y = scaled + intercept;
            if (stemUp ? y > end : y < end) {
                intercept = end - scaled;
            }
        }
        stemEnds.clear();
        for (int index = 0; index < xs.size(); index++) {
            float y = (Float) xs.get(index) * slope + intercept;
            stemEnds.add(Float.valueOf(y));
            // Regular beamed upper chords now replace the 0 placeholders in noteTopPositions and
            // noteBottomPositions with the real stem and beam extent. Each beamed upper chord must
            // therefore already be in noteStops, or indexOf returns -1 and set fails.
            if (!grace) {
                NoteChord noteStop = ((BeamNote) renders.get(group.startIndex + index)).noteStop;
                if (upper) {
                    float top;
                    if (stemUp) {
                        top = y;
                    } else {
                        top = (Float) stemStarts.get(index);
                    }
                    // Any tupletType other than 1 moves the top up another 10 dp when stems go up,
                    // and moves the bottom down 10 dp when stems go down.
                    if (stemUp && group.tupletType != 1) {
                        top -= AppSettings.screenDensity * 10.0F;
                    }
                    int position = noteStops.indexOf(noteStop);
                    noteTopPositions.set(position, top);
                    // With stems up the bottom is the stem start at the head. With stems down the
                    // bottom is the beam point computed above.
                    if (stemUp) {
                        y = (Float) stemStarts.get(index);
                    }
                    if (!stemUp && group.tupletType != 1) {
                        y += AppSettings.screenDensity * 10.0F;
                    }
                    noteBottomPositions.set(position, y);
                }
            }
        }
        layout.xs = xs;
        layout.stemStarts = stemStarts;
        layout.stemEnds = stemEnds;
        layout.slope = slope;
        layout.intercept = intercept;
        layout.stemUp = stemUp;
        return layout;
    }

    public final CurveSpan computeSlurSpan(int from, int to, boolean upper) {
        // For each chord in the range, finds how far it reaches up and down on the canvas, then
        // fits a line under or over those extents for the slur ends.
        ArrayList xs = new ArrayList<>();
        ArrayList tops = new ArrayList<>();
        ArrayList bottoms = new ArrayList<>();
        float minTop = 10000.0F;
        float maxBottom = -1.0F;
        for (int index = from; index <= to; index++) {
            NoteChord noteStop = (NoteChord) (upper ? noteStops : noteStops2).get(index);
            Clef clef = (Clef) (upper ? noteStopClefs : noteStopClefs2).get(index);
            xs.add((Float) (upper ? noteStopRenderPositions : noteStopRenderPositions2).get(index));
            BeamLayout beam = findBeamLayout(noteStop);
            float top;
            float bottom;
            // A beamed chord uses the two ends of its own stem from the beam layout. A chord
            // missing from that layout keeps 0 for both.
            if (beam != null) {
                top = 0.0F;
                bottom = 0.0F;
                for (int noteIndex = 0; noteIndex < beam.notes.size(); noteIndex++) {
                    if (((BeamNote) beam.notes.get(noteIndex)).noteStop == noteStop) {
                        top = Math.min(((Float) beam.stemStarts.get(noteIndex)).floatValue(),
                                ((Float) beam.stemEnds.get(noteIndex)).floatValue());
                        bottom = Math.max(((Float) beam.stemStarts.get(noteIndex)).floatValue(),
                                ((Float) beam.stemEnds.get(noteIndex)).floatValue());
                    }
                }
            } else if (noteStop.hasStem()) {
                // A flipped stem is measured up from the lowest head for 6 half spaces; otherwise
                // it is measured down from the highest head for 6 half spaces.
                if (noteStop.isStemFlipped(clef)) {
                    bottom = TextMetrics.computePianoSheetNotePosition(noteStop.minPitch(), clef, staffTop, halfSpace, true);
                    top = bottom - halfSpace * 6.0F;
                } else {
                    top = TextMetrics.computePianoSheetNotePosition(noteStop.maxPitch(), clef, staffTop, halfSpace, false);
                    bottom = halfSpace * 6.0F + top;
                }
            } else {
                // A chord without a stem spans only from its highest head to its lowest head.
                top = TextMetrics.computePianoSheetNotePosition(noteStop.maxPitch(), clef, staffTop, halfSpace, false);
                bottom = TextMetrics.computePianoSheetNotePosition(noteStop.minPitch(), clef, staffTop, halfSpace, false);
            }
            tops.add(Float.valueOf(top));
            bottoms.add(Float.valueOf(bottom));
            minTop = Math.min(minTop, top);
            maxBottom = Math.max(maxBottom, bottom);
        }
        float middle = staffMiddle;
        // The slur goes above when the notes reach no farther above the middle line than below it.
        // A top 20 px above and a bottom 30 px below puts the slur above, fitted to the tops.
        boolean above = middle - minTop <= maxBottom - middle;
        // ScoreHelper.fitLine gets the same slope limits as beams: 0.15 for more than three chords
        // and 0.3 otherwise. The span's ends are then read off the fitted line at the first and
        // last x.
        LineFit fit = ScoreHelper.fitLine(xs, !above ? bottoms : tops, above, xs.size() > 3 ? 0.15F : 0.3F);
        float firstX = (Float) xs.get(0);
        float firstY = fit.slope * firstX + fit.intercept;
        float lastX = (Float) AssetHelper.fromEnd(xs, 1);
        float lastY = fit.slope * lastX + fit.intercept;
        CurveSpan span = new CurveSpan();
        span.startX = firstX;
        span.startY = firstY;
        span.endX = lastX;
        span.endY = lastY;
        span.above = above;
        // count is the number of chords covered. Slur drawers double the curve height when it
        // exceeds 2.
        span.count = to - from + 1;
        return span;
    }

    public final CurveSpan computeNeutralSlurSpan(int from, int to, boolean upper) {
        // Same method as computeSlurSpan, but on neutral staves: unbeamed extents come from
        // InstrumentTables registers through getNeutralNoteY instead of clef positions.
        ArrayList xs = new ArrayList<>();
        ArrayList tops = new ArrayList<>();
        ArrayList bottoms = new ArrayList<>();
        float minTop = 10000.0F;
        float maxBottom = -1.0F;
        for (int index = from; index <= to; index++) {
            NoteChord noteStop = (NoteChord) (upper ? noteStops : noteStops2).get(index);
            xs.add((Float) (upper ? noteStopRenderPositions : noteStopRenderPositions2).get(index));
            BeamLayout beam = findBeamLayout(noteStop);
            float top;
            float bottom;
            if (beam != null) {
                top = 0.0F;
                bottom = 0.0F;
                for (int noteIndex = 0; noteIndex < beam.notes.size(); noteIndex++) {
                    if (((BeamNote) beam.notes.get(noteIndex)).noteStop == noteStop) {
                        top = Math.min(((Float) beam.stemStarts.get(noteIndex)).floatValue(),
                                ((Float) beam.stemEnds.get(noteIndex)).floatValue());
                        bottom = Math.max(((Float) beam.stemStarts.get(noteIndex)).floatValue(),
                                ((Float) beam.stemEnds.get(noteIndex)).floatValue());
                    }
                }
            } else if (noteStop.hasStem()) {
                // A stemmed chord that fits a single staff counts as stem up, reaching 6 half
                // spaces above its highest note. Other stemmed chords reach 6 half spaces below
                // their lowest note, and so do stemless ones.
                if (InstrumentTables.fitsSingleStaff(noteStop)) {
                    bottom = getNeutralNoteY(noteStop, true);
                    top = bottom - halfSpace * 6.0F;
                } else {
                    top = getNeutralNoteY(noteStop, false);
                    bottom = halfSpace * 6.0F + top;
                }
            } else {
                top = getNeutralNoteY(noteStop, false);
                bottom = halfSpace * 6.0F + top;
            }
            tops.add(Float.valueOf(top));
            bottoms.add(Float.valueOf(bottom));
            minTop = Math.min(minTop, top);
            maxBottom = Math.max(maxBottom, bottom);
        }
        float middle = staffMiddle;
        boolean above = middle - minTop <= maxBottom - middle;
        LineFit fit = ScoreHelper.fitLine(xs, !above ? bottoms : tops, above, xs.size() > 3 ? 0.15F : 0.3F);
        float firstX = (Float) xs.get(0);
        float firstY = fit.slope * firstX + fit.intercept;
        float lastX = (Float) AssetHelper.fromEnd(xs, 1);
        float lastY = fit.slope * lastX + fit.intercept;
        CurveSpan span = new CurveSpan();
        span.startX = firstX;
        span.startY = firstY;
        span.endX = lastX;
        span.endY = lastY;
        span.above = above;
        span.count = to - from + 1;
        return span;
    }

    public final Glyph layoutNeutralTuplet(BeamGroup tuplet, ArrayList renders, boolean upper) {
        Glyph layout = new Glyph();
        layout.group = tuplet;
        new ArrayList<>();
        // Bracket heights come from InstrumentTables registers. The clef is only used for the stem
        // flip test on the upper side.
        float noteWidth = TextMetrics.beamSpacing(songFormat.staffSize);
        Clef clef = getClef(((BeamNote) renders.get(tuplet.startIndex)).noteStop);
        ArrayList xs = new ArrayList<>();
        ArrayList ys = new ArrayList<>();
        for (int index = tuplet.startIndex; index <= tuplet.endIndex; index++) {
            BeamNote render = (BeamNote) renders.get(index);
            NoteChord noteStop = render.noteStop;
            xs.add(Float.valueOf(render.x));
            float y;
            if (noteStop.isRest()) {
                // Rests put the bracket 4 half spaces above the staff when upper, or 8 half spaces
                // below the bottom line when lower.
                if (upper) {
                    y = staffTop - halfSpace * 4.0F;
                } else {
                    y = staffBottom + halfSpace * 8.0F;
                }
            } else if (upper) {
                int line = InstrumentTables.registerOf(InstrumentTables.topPitch(noteStop));
                // An upper bracket clears the top note by 3 half spaces, and by 6 more when the
                // stem points up. It then sits no lower than 2 half spaces above the top line.
                float noteTop = InstrumentTables.interpolate(staffTop, halfSpace, line) - halfSpace * 3.0F;
                if (noteStop.hasStem() && (hasBothStaves(noteStop) || noteStop.isStemFlipped(clef))) {
                    noteTop -= halfSpace * 6.0F;
                }
                y = staffTop - halfSpace * 2.0F;
                if (!(noteTop > y)) {
                    y = noteTop;
                }
            } else {
                int line = InstrumentTables.registerOf(InstrumentTables.bottomPitch(noteStop));
                float lineY = InstrumentTables.interpolate(staffTop, halfSpace, line);
                // A lower bracket sits 2 half spaces under the bottom note, 6 more with a stem,
                // and no higher than 4 half spaces below the bottom line.
                y = halfSpace * 2.0F + lineY;
                if (noteStop.hasStem()) {
                    y = halfSpace * 6.0F + y;
                }
                float limit = staffBottom + halfSpace * 4.0F;
                if (y < limit) {
                    y = limit;
                }
            }
            ys.add(Float.valueOf(y));
        }
        // The bracket reaches past the first and last notes. Upper brackets extend one density
        // unit left and one density unit plus a note width right. Lower ones extend half a note
        // width left and a full note width right.
        float startX = (Float) xs.get(0) - (upper ? AppSettings.screenDensity : noteWidth / 2.0F);
        float endX = (Float) AssetHelper.fromEnd(xs, 1) + (upper ? AppSettings.screenDensity + noteWidth : noteWidth);
        float firstY = (Float) ys.get(0);
        // The slope is measured across the padded bracket and limited like a beam slope. The line
        // then moves so that it clears every note's limit: upward for upper brackets, downward for
        // lower ones.
        float slope = ((Float) AssetHelper.fromEnd(ys, 1) - firstY) / (endX - startX);
        float maxSlope;
        if (xs.size() > 3) {
            maxSlope = 0.15F;
        } else {
            maxSlope = 0.3F;
        }
        if (!(slope > maxSlope)) {
            maxSlope = -maxSlope;
            if (slope < maxSlope) {
                slope = maxSlope;
            }
        } else {
            slope = maxSlope;
        }
        float startOffset = slope * startX;
        float intercept = firstY - startOffset;
        for (int index = 1; index < xs.size(); index++) {
            float x = (Float) xs.get(index);
            float limit = (Float) ys.get(index);
            float scaled = x * slope;
            float y = scaled + intercept;
            if (upper ? y > limit : y < limit) {
                intercept = limit - scaled;
            }
        }
        layout.startX = startX;
        layout.startY = startOffset + intercept;
        layout.endX = endX;
        layout.endY = slope * endX + intercept;
        // The label gap is centred on the bracket and reaches 0.75 note width each side. Its ends
        // are points on the same bracket line.
        float middle = (startX + endX) / 2.0F;
        float gap = noteWidth * 0.75F;
        layout.gapStartY = (layout.gapStartX = middle - gap) * slope + intercept;
        layout.gapEndY = slope * (layout.gapEndX = middle + gap) + intercept;
        return layout;
    }

    public final Glyph layoutTuplet(BeamGroup tuplet, ArrayList renders, boolean upper) {
        Glyph layout = new Glyph();
        layout.group = tuplet;
        new ArrayList<>();
        // Same method as layoutNeutralTuplet with clef positions. Here a bracket goes below only
        // for lower renders of a two-staff measure; any other lower tuplet is placed above like an
        // upper one.
        float noteWidth = TextMetrics.beamSpacing(songFormat.staffSize);
        NoteChord firstNoteStop = ((BeamNote) renders.get(tuplet.startIndex)).noteStop;
        Clef clef = getClef(firstNoteStop);
        boolean bothStaves = hasBothStaves(firstNoteStop);
        boolean below = bothStaves && !upper;
        ArrayList xs = new ArrayList<>();
        ArrayList ys = new ArrayList<>();
        for (int index = tuplet.startIndex; index <= tuplet.endIndex; index++) {
            BeamNote render = (BeamNote) renders.get(index);
            NoteChord noteStop = render.noteStop;
            xs.add(Float.valueOf(render.x));
            float y;
            if (noteStop.isRest()) {
                if (below) {
                    float bottom = staffBottom;
                    y = halfSpace * 8.0F + bottom;
                } else {
                    y = staffTop - halfSpace * 4.0F;
                }
            } else {
                float limit;
                if (below) {
                    float noteY = TextMetrics.computePianoSheetNotePosition(noteStop.minPitch(), clef, staffTop, halfSpace, false);
                    y = halfSpace * 2.0F + noteY;
                    if (noteStop.hasStem()) {
                        y = halfSpace * 6.0F + y;
                    }
                    limit = staffBottom + halfSpace * 4.0F;
                    if (y < limit) {
                        y = limit;
                    }
                } else {
                    y = TextMetrics.computePianoSheetNotePosition(noteStop.maxPitch(), clef, staffTop, halfSpace, false)
                            - halfSpace * 3.0F;
                    // An up stem, either forced by a two-staff measure or shown by isStemFlipped,
                    // raises an above bracket by another 6 half spaces.
                    if (noteStop.hasStem() && (bothStaves || noteStop.isStemFlipped(clef))) {
                        y -= halfSpace * 6.0F;
                    }
                    limit = staffTop - halfSpace * 2.0F;
                    if (y > limit) {
                        y = limit;
                    }
                }
            }
            ys.add(Float.valueOf(y));
        }
        // Padding follows the side the bracket is on, not the staff list it came from.
        float startX = (Float) xs.get(0) - (below ? noteWidth / 2.0F : AppSettings.screenDensity);
        float endX = (Float) AssetHelper.fromEnd(xs, 1) + (below ? noteWidth : AppSettings.screenDensity + noteWidth);
        float firstY = (Float) ys.get(0);
        float slope = ((Float) AssetHelper.fromEnd(ys, 1) - firstY) / (endX - startX);
        float maxSlope;
        if (xs.size() > 3) {
            maxSlope = 0.15F;
        } else {
            maxSlope = 0.3F;
        }
        if (!(slope > maxSlope)) {
            maxSlope = -maxSlope;
            if (slope < maxSlope) {
                slope = maxSlope;
            }
        } else {
            slope = maxSlope;
        }
        float startOffset = slope * startX;
        float intercept = firstY - startOffset;
        for (int index = 1; index < xs.size(); index++) {
            float x = (Float) xs.get(index);
            float limit = (Float) ys.get(index);
            float scaled = x * slope;
            float y = scaled + intercept;
            if (!below ? y > limit : y < limit) {
                intercept = limit - scaled;
            }
        }
        layout.startX = startX;
        layout.startY = startOffset + intercept;
        layout.endX = endX;
        layout.endY = slope * endX + intercept;
        float middle = (startX + endX) / 2.0F;
        float gap = noteWidth * 0.75F;
        layout.gapStartY = (layout.gapStartX = middle - gap) * slope + intercept;
        layout.gapEndY = slope * (layout.gapEndX = middle + gap) + intercept;
        return layout;
    }

    public List<NoteChord> getGraceNoteStops() {
        // Returns the live list, not a copy, so a caller's changes show up in the next draw.
        return graceNoteStops;
    }

    public List<NoteChord> getGraceNoteStops2() {
        return graceNoteStops2;
    }

    public Instrument getInstrument() {
        return instrument;
    }

    public ScoreSheet getMusicStaffRenderInfo() {
        return musicStaffRenderInfo;
    }

    public String getName() {
        return name;
    }

    public List<Float> getNoteStopRenderPositions() {
        return noteStopRenderPositions;
    }

    public List<Float> getNoteStopRenderPositions2() {
        return noteStopRenderPositions2;
    }

    public List<NoteChord> getNoteStops() {
        return noteStops;
    }

    public List<NoteChord> getNoteStops2() {
        return noteStops2;
    }

    public Score getSong() {
        return song;
    }

    public Placement getSongFormat() {
        return songFormat;
    }

    public Clef getStaffClef() {
        return staffClef;
    }

    public String getStaffSignature() {
        return staffSignature;
    }

    public float getStaffYTop() {
        return staffTop;
    }

    public RhythmValue getTimeSignature() {
        return timeSignature;
    }

    public KeySignature getTone() {
        return tone;
    }

    public Staff getTrack() {
        return track;
    }

    // Repeats a barline glyph above or below the staff so it reaches the neighbouring staff.
    public final void drawExtendedBarline(Canvas canvas, boolean up, char glyph, float x, float y, int color) {
        // Maps each barline glyph that has a tall companion in the music font to that companion.
        // Any other glyph maps to the null char.
        String text = "" + (glyph == '&' ? '\u05d0'
                : glyph == '\u0400' ? '\u05d1'
                : glyph == '\u0401' ? '\u05d2' : glyph == '"' ? '\u05d3' : glyph == '$' ? '\u05d5' : glyph == '#' ? '\u05d4' : '\0');
        if (up) {
            // Upward copies start at y and climb one staff height each time. With y 64 and
            // halfSpace 9, ceil(64 / 9) is 8 and 8 / 8 is 1, so one copy is drawn at y.
            int count = (int) Math.ceil(Math.ceil(y / halfSpace) / 8.0);
            for (int index = 0; index < count; index++) {
                drawText(canvas, text, x, y - index * staffHeight, color, musicTypeface, musicTextSize);
            }
        } else {
            // Downward copies fill from y to the view bottom, and the first copy is one staff
            // height below y. With height 300, y 136 and halfSpace 9, 164 / 9 / 8 rounds up to 3
            // copies.
            int count = (int) Math.ceil(Math.ceil(getLayoutParams().height - y) / halfSpace / 8.0);
            int index = 0;
            while (index < count) {
                index++;
                drawText(canvas, text, x, index * staffHeight + y, color, musicTypeface, musicTextSize);
            }
        }
    }

    public final void drawGraceBeams(Canvas canvas, List renders, boolean upper, float offsetX) {
        BeamNote first = (BeamNote) renders.get(0);
        BeamNote last = (BeamNote) AssetHelper.fromEnd(renders, 1);
        // Grace beams are drawn only when the first and last grace chords are both short. The
        // whole grace list forms a single group laid out with grace sizes, which leaves the top
        // and bottom lists alone.
        if (first.noteStop.isShort() && last.noteStop.isShort()) {
            Bar group = new Bar();
            group.startIndex = 0;
            group.endIndex = renders.size() - 1;
            BeamLayout layout = layoutBeam(group, renders, upper, true);
            Paint paint = new Paint();
            float strokeWidth = TextMetrics.dotSize(songFormat.staffSize) * 0.6F;
            paint.setStrokeWidth(strokeWidth);
            for (int index = 0; index < layout.notes.size(); index++) {
                BeamNote render = (BeamNote) layout.notes.get(index);
                int state;
                // Stem colour follows render state while the layout is fresh, and the warning and
                // error lists after that, with warning first.
                if (freshLayout) {
                    state = render.state;
                } else if (warningNoteStops.contains(render.noteStop)) {
                    state = 2;
                } else if (errorNoteStops.contains(render.noteStop)) {
                    state = 1;
                } else {
                    state = 0;
                }
                float x = (Float) layout.xs.get(index);
                float stemStart = (Float) layout.stemStarts.get(index);
                float stemEnd = (Float) layout.stemEnds.get(index);
                paint.setColor(state == 0 ? defaultColor : state == 1 ? errorColor : warningColor);
                float stemX;
                canvas.drawLine(stemX = offsetX + x, stemStart, stemX, stemEnd, paint);
            }
            paint.setColor(defaultColor);
            // The main grace beam is twice the stem width.
            paint.setStrokeWidth(strokeWidth * 2.0F);
            float firstX = (Float) layout.xs.get(0);
            float lastX = (Float) AssetHelper.fromEnd(layout.xs, 1);
            canvas.drawLine(offsetX + firstX, (Float) layout.stemEnds.get(0), offsetX + lastX,
                    (Float) AssetHelper.fromEnd(layout.stemEnds, 1), paint);
            ArrayList durations = new ArrayList<>();
            durations.add(NoteType.SIXTEENTH);
            durations.add(NoteType.T32TH);
            durations.add(NoteType.S64TH);
            // Levels 0, 1 and 2 handle runs of sixteenths or shorter, thirty-seconds or shorter,
            // and sixty-fourths. Level n draws n + 1 extra lines a half space apart toward the
            // heads. A run of thirty-seconds is found at levels 0 and 1, which gives two extra
            // beams.
            for (int level = 0; level < durations.size(); level++) {
                ArrayList runs = findShortRuns((NoteType) durations.get(level), layout.notes);
                for (int runIndex = 0; runIndex < runs.size(); runIndex++) {
                    Bar run = (Bar) runs.get(runIndex);
                    float runStartX = (Float) layout.xs.get(run.startIndex);
                    float runStartY = (Float) layout.stemEnds.get(run.startIndex);
                    int start = run.startIndex;
                    int end = run.endIndex;
                    float runEndY;
                    float runEndX;
                    // A single short note gets a stub on the beam slope, 0.6 × noteSpace dp / 3
                    // long. The stub points right for the first note and left for any other.
                    if (start == end) {
                        if (start == 0) {
                            runEndX = songFormat.noteSpace * AppSettings.screenDensity * 0.6F / 3.0F + runStartX;
                        } else {
                            runEndX = runStartX - songFormat.noteSpace * AppSettings.screenDensity * 0.6F / 3.0F;
                        }
                        runEndY = layout.slope * runEndX + layout.intercept;
                    } else {
                        runEndX = (Float) layout.xs.get(end);
                        runEndY = (Float) layout.stemEnds.get(run.endIndex);
                    }
                    for (int step = 0; step <= level; step++) {
                        boolean stemUp = layout.stemUp;
                        float shift = halfSpace;
                        if (!stemUp) {
                            shift = -shift;
                        }
                        runStartY += shift;
                        runEndY += stemUp ? halfSpace : -halfSpace;
                        canvas.drawLine(offsetX + runStartX, runStartY, offsetX + runEndX, runEndY, paint);
                    }
                }
            }
        }
    }

    public final void drawBeams(Canvas canvas) {
        // Layout positions are relative to their column, so offsetX moves on by each column's
        // width as the loop goes.
        if (musicStaffRenderInfo != null) {
            Paint paint = new Paint();
            paint.setFlags(1);
            paint.setAntiAlias(true);
            float stemWidth = TextMetrics.dotSize(songFormat.staffSize);
            float noteSize = songFormat.staffSize;
            float beamWidth;
            // Beam thickness comes from a table for staff sizes 4 to 8, rising 0.5 dp per size.
            // Any other size uses the same rate scaled to 0.2 per unit, so size 10 gives 4.6 dp
            // and size 3 gives 3.2 dp.
            if (noteSize == 4.0F) {
                beamWidth = AppSettings.screenDensity * 2.2F;
            } else if (noteSize == 5.0F) {
                beamWidth = AppSettings.screenDensity * 2.7F;
            } else if (noteSize == 6.0F) {
                beamWidth = AppSettings.screenDensity * 3.2F;
            } else if (noteSize == 7.0F) {
                beamWidth = AppSettings.screenDensity * 3.7F;
            } else if (noteSize == 8.0F) {
                beamWidth = AppSettings.screenDensity * 4.2F;
            } else {
                beamWidth = ((noteSize - 8.0F) * 0.2F + 4.2F) * AppSettings.screenDensity;
            }
            float noteWidth = TextMetrics.beamSpacing(songFormat.staffSize);
            float offsetX = 0.0F;
            for (int measureIndex = 0; measureIndex < musicStaffRenderInfo.columns.size(); measureIndex++) {
                Column measureRender = (Column) musicStaffRenderInfo.columns.get(measureIndex);
                for (Bar group : (List<Bar>) measureRender.upperBeams) {
                    BeamLayout layout = getBeamLayout(group);
                    paint.setStrokeWidth(stemWidth);
                    for (int index = 0; index < layout.notes.size(); index++) {
                        BeamNote render = (BeamNote) layout.notes.get(index);
                        // Rests in a beam get no stem, but their positions still set the beam
                        // line.
                        if (!render.noteStop.isRest()) {
                            int state;
                            if (freshLayout) {
                                state = render.state;
                            } else if (warningNoteStops.contains(render.noteStop)) {
                                state = 2;
                            } else if (errorNoteStops.contains(render.noteStop)) {
                                state = 1;
                            } else {
                                state = 0;
                            }
                            float x = (Float) layout.xs.get(index);
                            float stemStart = (Float) layout.stemStarts.get(index);
                            float stemEnd = (Float) layout.stemEnds.get(index);
                            int color;
                            if (state == 0) {
                                color = defaultColor;
                            } else {
                                color = state == 1 ? errorColor : warningColor;
                            }
                            paint.setColor(color);
                            float stemX = offsetX + x;
                            canvas.drawLine(stemX, stemStart, stemX, stemEnd, paint);
                        }
                    }
                    paint.setColor(defaultColor);
                    paint.setStrokeWidth(beamWidth);
                    float firstX = (Float) layout.xs.get(0);
                    float lastX = (Float) AssetHelper.fromEnd(layout.xs, 1);
                    float firstEnd = (Float) layout.stemEnds.get(0);
                    float lastEnd = (Float) layout.stemEnds.get(layout.xs.size() - 1);
                    // The main beam joins the first and last stem ends. After layoutBeam these lie
                    // on one line, so every stem meets it.
                    canvas.drawLine(offsetX + firstX, firstEnd, offsetX + lastX, lastEnd, paint);
                    int tuplet = group.tupletType;
                    // Tuplet groups other than types 0 and 1 get a bold number centred on the
                    // beam. It sits 2 half spaces above for up stems and 4 below for down stems.
                    if (tuplet != 0 && tuplet != 1) {
                        float textX = (firstX + lastX - noteWidth) / 2.0F;
                        float textY = (firstEnd + lastEnd) / 2.0F + (layout.stemUp ? halfSpace * -2.0F : halfSpace * 4.0F);
                        float textSize = TextMetrics.barlineWidth(songFormat.staffSize);
                        drawText(canvas, tupletLabel(group.tupletType), offsetX + textX, textY, defaultColor,
                                Typeface.defaultFromStyle(1), textSize);
                    }
                    ArrayList durations = new ArrayList<>();
                    durations.add(NoteType.SIXTEENTH);
                    durations.add(NoteType.T32TH);
                    durations.add(NoteType.S64TH);
                    for (int level = 0; level < durations.size(); level++) {
                        ArrayList runs = findShortRuns((NoteType) durations.get(level), layout.notes);
                        for (int runIndex = 0; runIndex < runs.size(); runIndex++) {
                            Bar run = (Bar) runs.get(runIndex);
                            float runStartX = (Float) layout.xs.get(run.startIndex);
                            float runStartY = (Float) layout.stemEnds.get(run.startIndex);
                            int start = run.startIndex;
                            int end = run.endIndex;
                            float runEndY;
                            float runEndX;
                            // A lone short note gets a stub one third of noteSpace dp long, along
                            // the beam slope, pointing right only when it is first in the group.
                            if (start == end) {
                                Placement format = songFormat;
                                if (start == 0) {
                                    runEndX = format.noteSpace * AppSettings.screenDensity / 3.0F + runStartX;
                                } else {
                                    runEndX = runStartX - format.noteSpace * AppSettings.screenDensity / 3.0F;
                                }
                                runEndY = layout.slope * runEndX + layout.intercept;
                            } else {
                                runEndX = (Float) layout.xs.get(end);
                                runEndY = (Float) layout.stemEnds.get(run.endIndex);
                            }
                            // Each extra beam is 1.4 half spaces from the one before, toward the
                            // heads. At level n a run gets n + 1 lines, so shorter values build up
                            // their stacks over the levels.
                            for (int step = 0; step <= level; step++) {
                                double startY = runStartY;
                                boolean stemUp = layout.stemUp;
                                float shift;
                                if (stemUp) {
                                    shift = halfSpace;
                                } else {
                                    shift = -halfSpace;
                                }
                                runStartY = (float) (startY + shift * 1.4);
                                double endY = runEndY;
                                float endShift = halfSpace;
                                if (!stemUp) {
                                    endShift = -endShift;
                                }
                                runEndY = (float) (endY + endShift * 1.4);
                                canvas.drawLine(offsetX + runStartX, runStartY, offsetX + runEndX, runEndY, paint);
                            }
                        }
                    }
                }
                // Lower groups are drawn the same way as upper ones, with the same colouring,
                // label and extra beam rules.
                for (Bar group : (List<Bar>) measureRender.lowerBeams) {
                    BeamLayout layout = getBeamLayout(group);
                    paint.setStrokeWidth(stemWidth);
                    for (int index = 0; index < layout.notes.size(); index++) {
                        BeamNote render = (BeamNote) layout.notes.get(index);
                        if (!render.noteStop.isRest()) {
                            int state;
                            if (freshLayout) {
                                state = render.state;
                            } else if (warningNoteStops.contains(render.noteStop)) {
                                state = 2;
                            } else if (errorNoteStops.contains(render.noteStop)) {
                                state = 1;
                            } else {
                                state = 0;
                            }
                            float x = (Float) layout.xs.get(index);
                            float stemStart = (Float) layout.stemStarts.get(index);
                            float stemEnd = (Float) layout.stemEnds.get(index);
                            int color;
                            if (state == 0) {
                                color = defaultColor;
                            } else {
                                color = state == 1 ? errorColor : warningColor;
                            }
                            paint.setColor(color);
                            float stemX = offsetX + x;
                            canvas.drawLine(stemX, stemStart, stemX, stemEnd, paint);
                        }
                    }
                    paint.setColor(defaultColor);
                    paint.setStrokeWidth(beamWidth);
                    float firstX = (Float) layout.xs.get(0);
                    float lastX = (Float) AssetHelper.fromEnd(layout.xs, 1);
                    float firstEnd = (Float) layout.stemEnds.get(0);
                    float lastEnd = (Float) layout.stemEnds.get(layout.xs.size() - 1);
                    canvas.drawLine(offsetX + firstX, firstEnd, offsetX + lastX, lastEnd, paint);
                    int tuplet = group.tupletType;
                    if (tuplet != 0 && tuplet != 1) {
                        float textX = (firstX + lastX - noteWidth) / 2.0F;
                        float textY = (firstEnd + lastEnd) / 2.0F + (layout.stemUp ? halfSpace * -2.0F : halfSpace * 4.0F);
                        float textSize = TextMetrics.barlineWidth(songFormat.staffSize);
                        drawText(canvas, tupletLabel(group.tupletType), offsetX + textX, textY, defaultColor,
                                Typeface.defaultFromStyle(1), textSize);
                    }
                    ArrayList durations = new ArrayList<>();
                    durations.add(NoteType.SIXTEENTH);
                    durations.add(NoteType.T32TH);
                    durations.add(NoteType.S64TH);
                    for (int level = 0; level < durations.size(); level++) {
                        ArrayList runs = findShortRuns((NoteType) durations.get(level), layout.notes);
                        for (int runIndex = 0; runIndex < runs.size(); runIndex++) {
                            Bar run = (Bar) runs.get(runIndex);
                            float runStartX = (Float) layout.xs.get(run.startIndex);
                            float runStartY = (Float) layout.stemEnds.get(run.startIndex);
                            int start = run.startIndex;
                            int end = run.endIndex;
                            float runEndY;
                            float runEndX;
                            if (start == end) {
                                Placement format = songFormat;
                                if (start == 0) {
                                    runEndX = format.noteSpace * AppSettings.screenDensity / 3.0F + runStartX;
                                } else {
                                    runEndX = runStartX - format.noteSpace * AppSettings.screenDensity / 3.0F;
                                }
                                runEndY = layout.slope * runEndX + layout.intercept;
                            } else {
                                runEndX = (Float) layout.xs.get(end);
                                runEndY = (Float) layout.stemEnds.get(run.endIndex);
                            }
                            for (int step = 0; step <= level; step++) {
                                boolean stemUp;
                                runStartY += ((stemUp = layout.stemUp) ? halfSpace : -halfSpace) * 1.4F;
                                float endShift = halfSpace;
                                if (!stemUp) {
                                    endShift = -endShift;
                                }
                                runEndY += endShift * 1.4F;
                                canvas.drawLine(offsetX + runStartX, runStartY, offsetX + runEndX, runEndY, paint);
                            }
                        }
                    }
                }
                offsetX += measureRender.width;
            }
        }
    }

    public final void drawShiftedGlyph(Canvas canvas, char glyph, float x, float offsetY, int color) {
        // Raised glyphs have their baseline offsetY pixels above the bottom staff line.
        drawText(canvas, "" + glyph, x, staffBottom - offsetY, color, musicTypeface, musicTextSize);
    }

    public final void drawGlyph(Canvas canvas, char glyph, float x, int color) {
        // The glyph is drawn as a one-character string in the music font on the bottom line.
        drawMusicText(canvas, "" + glyph, x, color);
    }

    public final void drawCrescendo(Canvas canvas, boolean continued, float startX, float endX) {
        // The hairpin is drawn near the view bottom and opens toward endX. Fresh, its start is one
        // point at height minus 5 dp. Continued, the start is already open from height minus 7 dp
        // to height minus 3 dp. The end always spans from height minus 10 dp to the view bottom.
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        float lowerFactor = 5.0F;
        float height = layoutParams.height;
        float upperStartY = continued ? height - AppSettings.screenDensity * 7.0F : height - AppSettings.screenDensity * 5.0F;
        float bottom;
        if (continued) {
            bottom = layoutParams.height;
            lowerFactor = 3.0F;
        } else {
            bottom = layoutParams.height;
        }
        float lowerStartY = bottom - AppSettings.screenDensity * lowerFactor;
        int viewHeight = layoutParams.height;
        float upperEndY = viewHeight - AppSettings.screenDensity * 10.0F;
        Paint paint = new Paint();
        paint.setStrokeWidth(1.0F);
        canvas.drawLine(startX, upperStartY, endX, upperEndY, paint);
        canvas.drawLine(startX, lowerStartY, endX, viewHeight, paint);
    }

    public final void drawCrescendos(Canvas canvas) {
        GradualChange crescendoStart = GradualChange.CRESCENDO_START;
        // Each crescendo end marker, gradualChangeEnd 2, looks back for the nearest crescendo
        // start. With no start on this line, the hairpin begins 15 dp from the left edge with an
        // open mouth, so it carries on from the line before.
        for (int index = 0; index < noteStops.size(); index++) {
            boolean continued = true;
            if (((NoteChord) noteStops.get(index)).gradualChangeEnd == 2) {
                int previous = index - 1;
                float startX;
                while (true) {
                    if (previous < 0) {
                        startX = -1.0F;
                        break;
                    }
                    if (((NoteChord) noteStops.get(previous)).gradualChange == crescendoStart) {
                        startX = (Float) noteStopRenderPositions.get(previous);
                        break;
                    }
                    previous--;
                }
                if (startX != -1.0F) {
                    continued = false;
                }
                if (startX == -1.0F) {
                    startX = 15.0F * AppSettings.screenDensity;
                }
                drawCrescendo(canvas, continued, startX, (Float) noteStopRenderPositions.get(index));
            }
        }
        // Looks back from the last chord for a start that has no end after it. Such a hairpin runs
        // to one noteSpace past the last chord. The scan stops at the first end marker, so only
        // the latest open start is drawn.
        for (int index = noteStops.size() - 1; index >= 0; index--) {
            NoteChord noteStop = (NoteChord) noteStops.get(index);
            if (noteStop.gradualChangeEnd == 2) {
                break;
            }
            if (noteStop.gradualChange == crescendoStart) {
                float startX = (Float) noteStopRenderPositions.get(index);
                float lastX = (Float) AssetHelper.fromEnd(noteStopRenderPositions, 1);
                drawCrescendo(canvas, false, startX, songFormat.noteSpace * AppSettings.screenDensity + lastX);
                return;
            }
        }
    }

    public final void drawDiminuendo(Canvas canvas, boolean continued, float startX, float endX) {
        // Mirror of drawCrescendo. The open end is at startX, spanning height minus 10 dp to the
        // view bottom, and at endX it closes to a point at height minus 5 dp. Continued, it closes
        // only to a 4 dp gap.
        float height = getLayoutParams().height;
        float density = AppSettings.screenDensity;
        float upperStartY = height - 10.0F * density;
        float upperEndY = height - (continued ? 7.0F * density : density * 5.0F);
        float lowerEndY = height - (continued ? density * 3.0F : density * 5.0F);
        Paint paint = new Paint();
        paint.setStrokeWidth(1.0F);
        canvas.drawLine(startX, upperStartY, endX, upperEndY, paint);
        canvas.drawLine(startX, height, endX, lowerEndY, paint);
    }

    public final void drawDiminuendos(Canvas canvas) {
        GradualChange diminuendoStart = GradualChange.DIMINUENDO_START;
        // Each diminuendo end, gradualChangeEnd 3, looks back for its start, or starts 15 dp from
        // the left, and is always drawn closed.
        for (int index = 0; index < noteStops.size(); index++) {
            if (((NoteChord) noteStops.get(index)).gradualChangeEnd == 3) {
                int previous = index - 1;
                float startX;
                while (true) {
                    if (previous < 0) {
                        startX = -1.0F;
                        break;
                    }
                    if (((NoteChord) noteStops.get(previous)).gradualChange == diminuendoStart) {
                        startX = (Float) noteStopRenderPositions.get(previous);
                        break;
                    }
                    previous--;
                }
                if (startX == -1.0F) {
                    startX = 15.0F * AppSettings.screenDensity;
                }
                drawDiminuendo(canvas, false, startX, (Float) noteStopRenderPositions.get(index));
            }
        }
        // A diminuendo still open at the end of the line is drawn with the narrowed end, as it
        // goes on to the next line.
        for (int index = noteStops.size() - 1; index >= 0; index--) {
            NoteChord noteStop = (NoteChord) noteStops.get(index);
            if (noteStop.gradualChangeEnd == 3) {
                break;
            }
            if (noteStop.gradualChange == diminuendoStart) {
                float startX = (Float) noteStopRenderPositions.get(index);
                float lastX = (Float) AssetHelper.fromEnd(noteStopRenderPositions, 1);
                drawDiminuendo(canvas, true, startX, songFormat.noteSpace * AppSettings.screenDensity + lastX);
                return;
            }
        }
    }

    public final void drawMeasureNumber(Canvas canvas, int number, float x) {
        // Measure numbers are drawn in italics, 15 dp above the top line, at 12 dp text size.
        drawText(canvas, AssetHelper.join("", number), x, staffTop - AppSettings.screenDensity * 15.0F, defaultColor,
                italicTypeface, measureNumberTextSize);
    }

    public final void drawOctaveSigns(Canvas canvas) {
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        Paint paint = new Paint();
        float stemWidth = TextMetrics.dotSize(songFormat.staffSize);
        float density = AppSettings.screenDensity;
        // Dashed lines of 3 dp on and 2 dp off show how far an octave shift reaches.
        float[] intervals = new float[2];
        intervals[0] = 3.0F * density;
        intervals[1] = density * 2.0F;
        paint.setPathEffect(new DashPathEffect(intervals, 0.0F));
        paint.setStrokeWidth(stemWidth);
        float belowY = layoutParams.height;
        float noteSize = songFormat.staffSize;
        float aboveY;
        float lineOffsetX;
        float lineDrop;
        // Each staff size from 4 to 8 gets its own sign height, dash offset and drop. Lower signs
        // sit 5 dp above the view bottom. Any other size leaves the above height, offset and drop
        // at 0 and draws lower signs at the very bottom. At size 4 and density 2, a sign for a
        // chord at x 100 is drawn at x 90, and its dashed line starts at x 124, 24 px above the
        // sign's baseline.
        if (noteSize != 4.0F) {
            if (noteSize == 5.0F) {
                aboveY = AppSettings.screenDensity * 20.0F;
                belowY -= AppSettings.screenDensity * 5.0F;
                lineDrop = AppSettings.screenDensity * 15.0F;
                lineOffsetX = aboveY;
            } else if (noteSize == 6.0F) {
                lineOffsetX = AppSettings.screenDensity * 23.0F;
                aboveY = AppSettings.screenDensity * 22.0F;
                belowY -= AppSettings.screenDensity * 5.0F;
                lineDrop = AppSettings.screenDensity * 19.0F;
            } else if (noteSize == 7.0F) {
                aboveY = AppSettings.screenDensity * 26.0F;
                belowY -= AppSettings.screenDensity * 5.0F;
                lineDrop = AppSettings.screenDensity * 22.0F;
                lineOffsetX = aboveY;
            } else if (noteSize != 8.0F) {
                aboveY = 0.0F;
                lineOffsetX = 0.0F;
                lineDrop = 0.0F;
            } else {
                aboveY = AppSettings.screenDensity * 28.0F;
                belowY -= AppSettings.screenDensity * 5.0F;
                lineDrop = AppSettings.screenDensity * 25.0F;
                lineOffsetX = aboveY;
            }
        } else {
            lineOffsetX = AppSettings.screenDensity * 17.0F;
            aboveY = AppSettings.screenDensity * 20.0F;
            belowY -= AppSettings.screenDensity * 5.0F;
            lineDrop = AppSettings.screenDensity * 12.0F;
        }
        int index = 0;
        while (index < noteStops.size()) {
            NoteChord noteStop = (NoteChord) noteStops.get(index);
            // A run covers the next chords that have the same shift. For shifts none, 8va, 8va,
            // 8va, none, the run is from index 1 to index 3, and the scan goes on at index 4.
            if (noteStop.octaveShift != OctaveSign.OCTAVE_SIGN_NONE) {
                int end;
                if (index < noteStops.size() - 1) {
                    end = index;
                    for (int next = index + 1; next < noteStops.size(); next++) {
                        if (((NoteChord) noteStops.get(next)).octaveShift != noteStop.octaveShift) {
                            end = next - 1;
                            break;
                        }
                        if (next == noteStops.size() - 1) {
                            end = noteStops.size() - 1;
                        }
                    }
                } else {
                    end = index;
                }
                float x = (Float) noteStopRenderPositions.get(index) - AppSettings.screenDensity * 5.0F;
                OctaveSign sign = noteStop.octaveShift;
                float y;
                // 8va signs go at the upper height and every other shift goes at the lower height,
                // each with its own glyph.
                if (sign == OctaveSign.O8VA) {
                    y = aboveY;
                } else {
                    y = belowY;
                }
                drawText(canvas, "" + (sign == OctaveSign.O8VA ? '\u05d8' : '\u05d9'), x, y, defaultColor,
                        musicTypeface, musicTextSize);
                // A run of one chord gets only the sign. Longer runs add a dashed line from just
                // past the sign to the x of the last chord in the run.
                if (index < end) {
                    float endX = (Float) noteStopRenderPositions.get(end);
                    float lineY;
                    canvas.drawLine(x + lineOffsetX, lineY = y - lineDrop, endX, lineY, paint);
                }
                index = end + 1;
                continue;
            }
            index++;
        }
        int lowerIndex = 0;
        while (lowerIndex < noteStops2.size()) {
            NoteChord noteStop = (NoteChord) noteStops2.get(lowerIndex);
            // On the lower staff only O8VB shifts are drawn, always at the lower height.
            if (noteStop.octaveShift == OctaveSign.O8VB) {
                int end;
                if (lowerIndex < noteStops2.size() - 1) {
                    end = lowerIndex;
                    for (int next = lowerIndex + 1; next < noteStops2.size(); next++) {
                        if (((NoteChord) noteStops2.get(next)).octaveShift != noteStop.octaveShift) {
                            end = next - 1;
                            break;
                        }
                        if (next == noteStops2.size() - 1) {
                            end = noteStops2.size() - 1;
                        }
                    }
                } else {
                    end = lowerIndex;
                }
                float x = (Float) noteStopRenderPositions2.get(lowerIndex) - AppSettings.screenDensity * 5.0F;
                drawText(canvas, "\u05d9", x, belowY, defaultColor, musicTypeface, musicTextSize);
                if (lowerIndex < end) {
                    float endX = (Float) noteStopRenderPositions2.get(end);
                    float lineY;
                    canvas.drawLine(x + lineOffsetX, lineY = belowY - lineDrop, endX, lineY, paint);
                }
                lowerIndex = end + 1;
                continue;
            }
            lowerIndex++;
        }
    }

    public final void drawPedals(Canvas canvas) {
        Paint paint = new Paint();
        paint.setFlags(1);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(1.0F);
        int height = getLayoutParams().height;
        for (int index = 0; index < noteStops.size(); index++) {
            // Pedal type 5 closes a bracket opened by the nearest earlier type 4 on this line.
            // With no type 4 found, the bracket reaches back to the first chord and has no opening
            // hook. A closing chord at index 0 gets a 30 dp lead-in.
            if (((NoteChord) noteStops.get(index)).pedalType == 5) {
                boolean hasStart;
                float startX;
                float endX;
                if (index > 0) {
                    int start = index - 1;
                    while (true) {
                        if (start < 0) {
                            start = 0;
                            hasStart = false;
                            break;
                        }
                        if (((NoteChord) noteStops.get(start)).pedalType == 4) {
                            hasStart = true;
                            break;
                        }
                        start--;
                    }
                    // The bracket's horizontal reach comes from the first and last x of a slur
                    // span over the same chords.
                    CurveSpan span = computeSlurSpan(start, index, true);
                    startX = span.startX;
                    endX = span.endX;
                } else {
                    endX = (Float) noteStopRenderPositions.get(0);
                    startX = endX - AppSettings.screenDensity * 30.0F;
                    hasStart = false;
                }
                // The bracket line is 10 dp above the view bottom. It runs from 1 dp before the
                // start x to 10 dp past the end, and hooks of 5 dp rise at its ends.
                float lineStartX = startX - AppSettings.screenDensity * 1.0F;
                float tick = AppSettings.screenDensity * 10.0F;
                float lineEndX = tick + endX;
                if (hasStart) {
                    float bottom = height;
                    canvas.drawLine(lineStartX, bottom - AppSettings.screenDensity * 15.0F, lineStartX, bottom - tick, paint);
                }
                float bottom = height;
                float lineY;
                canvas.drawLine(lineStartX, lineY = bottom - AppSettings.screenDensity * 10.0F, lineEndX, lineY, paint);
                canvas.drawLine(lineEndX, bottom - 15.0F * AppSettings.screenDensity, lineEndX,
                        bottom - AppSettings.screenDensity * 10.0F, paint);
            }
        }
        // A type 4 with no type 5 after it is drawn open to the last chord on the line, or 30 dp
        // past it when it is the last chord itself. It has a start hook and no end hook, and the
        // scan stops at the first type 5 from the end.
        for (int index = noteStops.size() - 1; index >= 0; index--) {
            int pedal = ((NoteChord) noteStops.get(index)).pedalType;
            if (pedal == 5) {
                break;
            }
            if (pedal == 4) {
                float startX;
                float endX;
                if (index < noteStops.size() - 1) {
                    CurveSpan span = computeSlurSpan(index, noteStops.size() - 1, true);
                    startX = span.startX;
                    endX = span.endX;
                } else {
                    startX = (Float) AssetHelper.fromEnd(noteStopRenderPositions, 1);
                    endX = AppSettings.screenDensity * 30.0F + startX;
                }
                float lineStartX = startX - AppSettings.screenDensity * 1.0F;
                float lineEndX = endX + AppSettings.screenDensity * 10.0F;
                float bottom = height;
                canvas.drawLine(lineStartX, bottom - AppSettings.screenDensity * 15.0F, lineStartX,
                        bottom - AppSettings.screenDensity * 10.0F, paint);
                float lineY;
                canvas.drawLine(lineStartX, lineY = bottom - AppSettings.screenDensity * 10.0F, lineEndX, lineY, paint);
            }
        }
        // The lower staff uses the same pedal rules, with spans from its own lists.
        for (int index = 0; index < noteStops2.size(); index++) {
            if (((NoteChord) noteStops2.get(index)).pedalType == 5) {
                boolean hasStart;
                float startX;
                float endX;
                if (index > 0) {
                    int start = index - 1;
                    while (true) {
                        if (start < 0) {
                            start = 0;
                            hasStart = false;
                            break;
                        }
                        if (((NoteChord) noteStops2.get(start)).pedalType == 4) {
                            hasStart = true;
                            break;
                        }
                        start--;
                    }
                    CurveSpan span = computeSlurSpan(start, index, false);
                    startX = span.startX;
                    endX = span.endX;
                } else {
                    endX = (Float) noteStopRenderPositions2.get(0);
                    startX = endX - AppSettings.screenDensity * 30.0F;
                    hasStart = false;
                }
                float lineStartX = startX - AppSettings.screenDensity * 1.0F;
                float tick = AppSettings.screenDensity * 10.0F;
                float lineEndX = tick + endX;
                if (hasStart) {
                    float bottom = height;
                    canvas.drawLine(lineStartX, bottom - AppSettings.screenDensity * 15.0F, lineStartX, bottom - tick, paint);
                }
                float bottom = height;
                float lineY;
                canvas.drawLine(lineStartX, lineY = bottom - AppSettings.screenDensity * 10.0F, lineEndX, lineY, paint);
                canvas.drawLine(lineEndX, bottom - AppSettings.screenDensity * 15.0F, lineEndX,
                        bottom - AppSettings.screenDensity * 10.0F, paint);
            }
        }
        for (int index = noteStops2.size() - 1; index >= 0; index--) {
            int pedal = ((NoteChord) noteStops2.get(index)).pedalType;
            if (pedal == 5) {
                break;
            }
            if (pedal == 4) {
                float startX;
                float endX;
                if (index < noteStops2.size() - 1) {
                    CurveSpan span = computeSlurSpan(index, noteStops2.size() - 1, false);
                    startX = span.startX;
                    endX = span.endX;
                } else {
                    startX = (Float) AssetHelper.fromEnd(noteStopRenderPositions2, 1);
                    endX = AppSettings.screenDensity * 30.0F + startX;
                }
                float lineStartX = startX - AppSettings.screenDensity * 1.0F;
                float tick = AppSettings.screenDensity * 10.0F;
                float bottom = height;
                canvas.drawLine(lineStartX, bottom - AppSettings.screenDensity * 15.0F, lineStartX, bottom - tick, paint);
                float lineY;
                canvas.drawLine(lineStartX, lineY = bottom - AppSettings.screenDensity * 10.0F, tick + endX, lineY, paint);
            }
        }
    }

    /**
     * The five result lists are kept by reference. onDraw colours a glyph's note when the note is
     * in any of them.
     */
    public void setAllSingleNotesMissed(List<Note> list) {
        allSingleNotesMissed = list;
    }

    public void setAllSingleNotesPlayedLater(List<Note> list) {
        allSingleNotesPlayedLater = list;
    }

    public void setAllSingleNotesPlayedSooner(List<Note> list) {
        allSingleNotesPlayedSooner = list;
    }

    public void setAllSingleNotesReleasedLater(List<Note> list) {
        allSingleNotesReleasedLater = list;
    }

    public void setAllSingleNotesReleasedSooner(List<Note> list) {
        allSingleNotesReleasedSooner = list;
    }

    public void setBeatDividerPositions(List<BeatDivider> list) {
        beatDividerPositions = list;
    }

    public void setDrawAboveStaffConnector(boolean drawAboveStaffConnector) {
        this.drawAboveStaffConnector = drawAboveStaffConnector;
    }

    public void setDrawBelowStaffConnector(boolean drawBelowStaffConnector) {
        this.drawBelowStaffConnector = drawBelowStaffConnector;
    }

    public void setFirstStaff(boolean firstStaff) {
        this.firstStaff = firstStaff;
    }

    public void setInstrument(Instrument instrument) {
        this.instrument = instrument;
    }

    /**
     * Accepts the flag and keeps no state.
     */
    public void setLastStaff(boolean lastStaff) {}

    public void setMeasureLineNumber(int measureLineNumber) {
        this.measureLineNumber = measureLineNumber;
    }

    /**
     * Rebuilds every per-note list from the measures of renderInfo. It must run after
     * setSongFormat, because the staff geometry comes from songFormat.staffSize and
     * songFormat.staffHeight. It also needs layout params to be set already, since it may widen
     * them at the end. Passing null leaves every list empty and gives an empty staff 250dp wide.
     */
    public void setMusicStaffRenderInfo(ScoreSheet renderInfo) {
        // Whole-size steps from 4 to 8 use the measured barline widths from TextMetrics. Any other
        // size uses 1.833 × size dp.
        musicStaffRenderInfo = renderInfo;
        musicTextSize = TextMetrics.regularTextSize(songFormat.staffSize);
        measureNumberTextSize = AppSettings.screenDensity * 12.0F;
        float noteSize = songFormat.staffSize;
        float barline;
        if (noteSize == 4.0F) {
            barline = metrics.symbolWidthLevel4;
        } else if (noteSize == 5.0F) {
            barline = metrics.symbolWidthLevel5;
        } else if (noteSize == 6.0F) {
            barline = metrics.symbolWidthLevel6;
        } else if (noteSize == 7.0F) {
            barline = metrics.symbolWidthLevel7;
        } else if (noteSize == 8.0F) {
            barline = metrics.symbolWidthLevel8;
        } else {
            barline = AppSettings.screenDensity * (noteSize * 1.833F);
        }
        barlineOffset = barline;
        float density = AppSettings.screenDensity;
        // At staff size 6, staffHeight 100 and density 2, the staff is 72 px high and centred on
        // 100. That gives a top line at 64, a bottom line at 136, a middle line at 100 and a
        // halfSpace of 9.
        float height = songFormat.staffSize * 6.0F * density;
        staffHeight = height;
        float center = songFormat.staffHeight * density / 2.0F;
        float halfHeight = height / 2.0F;
        float top = center - halfHeight;
        staffTop = top;
        staffBottom = top + height;
        staffMiddle = halfHeight + top;
        halfSpace = height / 8.0F;
        // Every list is cleared at once, so that index alignment starts over for the new layout.
        noteStops.clear();
        graceNoteStops.clear();
        noteStops2.clear();
        graceNoteStops2.clear();
        noteStopRenderPositions.clear();
        noteStopRenderPositions2.clear();
        noteStates.clear();
        noteStates2.clear();
        noteTopPositions.clear();
        noteBottomPositions.clear();
        errorNoteStops.clear();
        warningNoteStops.clear();
        errorGraceNoteStops.clear();
        upperBeamLayouts.clear();
        lowerBeamLayouts.clear();
        tupletLayouts.clear();
        lowerTupletLayouts.clear();
        noteStopClefs.clear();
        noteStopClefs2.clear();
        graceNotePositions.clear();
        graceNoteClefs.clear();
        measures.clear();
        measureOffsets.clear();
        // The first draw after a rebuild colours chords by their render state.
        freshLayout = true;
        if (renderInfo != null) {
            float offsetX = 0.0F;
            for (int measureIndex = 0; measureIndex < renderInfo.columns.size(); measureIndex++) {
                Column measureRender = (Column) renderInfo.columns.get(measureIndex);
                if (measureIndex == 0) {
                    float offset = measureRender.offset;
                }
                Measure measure = measureRender.measure;
                if (measure != null) {
                    measures.add(measure);
                }
                // measureOffsets gets an entry for every column, even those without a measure,
                // while measures skips null measures, so the two lists can differ in length.
                measureOffsets.add(Float.valueOf(offsetX));
                ArrayList upperNotes = measureRender.upperNotes;
                for (int noteIndex = 0; noteIndex < upperNotes.size(); noteIndex++) {
                    BeamNote render = (BeamNote) upperNotes.get(noteIndex);
                    // Only renders with glyphs become listed chords. Their x values become view
                    // coordinates by adding the running column offset.
                    if (render.glyphs != null) {
                        noteStops.add(render.noteStop);
                        noteStopRenderPositions.add(Float.valueOf(render.x + offsetX));
                        noteStates.add(Integer.valueOf(render.state));
                        noteStopClefs.add(measureRender.measure.clef);
                        if (render.state == 1) {
                            errorNoteStops.add(render.noteStop);
                        }
                        if (render.state == 2) {
                            warningNoteStops.add(render.noteStop);
                        }
                        // Grace chords of a listed render keep their view x and measure clef in
                        // the maps. State 1 grace chords also go into errorGraceNoteStops.
                        ArrayList graceRenders = render.graceNotes;
                        if (graceRenders != null) {
                            for (int graceIndex = 0; graceIndex < graceRenders.size(); graceIndex++) {
                                BeamNote grace = (BeamNote) graceRenders.get(graceIndex);
                                graceNoteStops.add(grace.noteStop);
                                graceNotePositions.put(grace.noteStop, grace.x + offsetX);
                                if (grace.state == 1) {
                                    errorGraceNoteStops.add(grace.noteStop);
                                }
                                graceNoteClefs.put(grace.noteStop, measureRender.measure.clef);
                            }
                        }
                        // This is the position of the stop within its own measure, which is what
                        // Bar start and end refer to when deciding whether the note is
                        // beamed.
                        NoteChord noteStop = render.noteStop;
                        int position = measureRender.measure.notes.indexOf(noteStop);
                        boolean beamed = false;
                        for (Bar group : (List<Bar>) measureRender.upperBeams) {
                            if (position >= group.startIndex && position <= group.endIndex) {
                                beamed = true;
                                break;
                            }
                        }
                        // Beamed chords get 0 as a placeholder, which layoutBeam overwrites in the
                        // second pass. Rests get staffTop. Other chords reach from their top head
                        // up through an up stem of 6 half spaces, and another 20 dp when
                        // tupletType is not 1.
                        float noteTop;
                        if (beamed) {
                            noteTop = 0.0F;
                        } else if (noteStop.isRest()) {
                            noteTop = staffTop;
                        } else {
                            int index = noteStops.indexOf(noteStop);
                            Clef clef = (Clef) noteStopClefs.get(index);
                            boolean stemUp;
                            if (hasBothStaves(noteStop)) {
                                stemUp = noteStop.voice == 1;
                            } else {
                                stemUp = noteStop.isStemFlipped(clef);
                            }
                            float spacing = halfSpace;
                            noteTop = TextMetrics.computePianoSheetNotePosition(noteStop.maxPitch(), clef, staffTop, spacing, stemUp);
                            if (stemUp) {
                                noteTop -= spacing * 6.0F;
                            }
                            if (noteStop.tupletType != 1) {
                                noteTop -= AppSettings.screenDensity * 20.0F;
                            }
                        }
                        noteTopPositions.add(Float.valueOf(noteTop));
                        float noteBottom;
                        if (beamed) {
                            noteBottom = 0.0F;
                        } else if (noteStop.isRest()) {
                            noteBottom = staffBottom;
                        } else {
                            int index = noteStops.indexOf(noteStop);
                            Clef clef = (Clef) noteStopClefs.get(index);
                            boolean stemUp;
                            if (hasBothStaves(noteStop)) {
                                stemUp = noteStop.voice == 1;
                            } else {
                                stemUp = noteStop.isStemFlipped(clef);
                            }
                            // Whole notes keep the head position as their bottom. Other notes with
                            // down stems add 6 half spaces below the lowest head.
                            boolean hasStemLength = noteStop.duration != NoteType.WHOLE;
                            float spacing = halfSpace;
                            noteBottom = TextMetrics.computePianoSheetNotePosition(noteStop.minPitch(), clef, staffTop, spacing, stemUp);
                            if (hasStemLength && !stemUp) {
                                noteBottom += spacing * 6.0F;
                            }
                        }
                        noteBottomPositions.add(Float.valueOf(noteBottom));
                    }
                }
                ArrayList lowerNotes = measureRender.lowerNotes;
                for (int noteIndex = 0; noteIndex < lowerNotes.size(); noteIndex++) {
                    BeamNote render = (BeamNote) lowerNotes.get(noteIndex);
                    if (render.glyphs != null) {
                        noteStops2.add(render.noteStop);
                        noteStopRenderPositions2.add(Float.valueOf(render.x + offsetX));
                        noteStates2.add(Integer.valueOf(render.state));
                        noteStopClefs2.add(measureRender.measure.clef);
                        if (render.state == 1) {
                            errorNoteStops.add(render.noteStop);
                        }
                        if (render.state == 2) {
                            warningNoteStops.add(render.noteStop);
                        }
                    }
                    // Grace chords of lower renders are gathered even for renders without glyphs,
                    // using the same maps as the upper staff.
                    ArrayList graceRenders = render.graceNotes;
                    if (graceRenders != null) {
                        for (int graceIndex = 0; graceIndex < graceRenders.size(); graceIndex++) {
                            BeamNote grace = (BeamNote) graceRenders.get(graceIndex);
                            graceNoteStops2.add(grace.noteStop);
                            graceNotePositions.put(grace.noteStop, grace.x + offsetX);
                            if (grace.state == 1) {
                                errorGraceNoteStops.add(grace.noteStop);
                            }
                            graceNoteClefs.put(grace.noteStop, measureRender.measure.clef);
                        }
                    }
                }
                offsetX += measureRender.width;
            }
            // The second pass runs only after every list is full. Beam layout writes through
            // noteStops.indexOf and getClef reads the clef lists, so both need the complete lists.
            staffWidth = offsetX;
            for (int measureIndex = 0; measureIndex < musicStaffRenderInfo.columns.size(); measureIndex++) {
                Column measureRender = (Column) musicStaffRenderInfo.columns.get(measureIndex);
                ArrayList upperRenders = new ArrayList<>();
                ArrayList upperNotes = measureRender.upperNotes;
                for (int noteIndex = 0; noteIndex < upperNotes.size(); noteIndex++) {
                    BeamNote render = (BeamNote) upperNotes.get(noteIndex);
                    // The render lists for layout keep every render with a chord, with or without
                    // glyphs. Their indices are the ones Bar and BeamGroup start and end refer to.
                    if (render.noteStop != null) {
                        upperRenders.add(render);
                    }
                }
                // A neutral staff clef lays out beams and tuplets from InstrumentTables staff lines
                // instead of clef-based note positions.
                Clef neutral = Clef.NEUTRAL;
                if (upperRenders.size() > 0) {
                    for (Bar group : (List<Bar>) measureRender.upperBeams) {
                        BeamLayout layout = staffClef == neutral ? layoutNeutralBeam(group, upperRenders, true)
                                : layoutBeam(group, upperRenders, true, false);
                        upperBeamLayouts.add(layout);
                    }
                    for (BeamGroup tuplet : (List<BeamGroup>) measureRender.upperTuplets) {
                        Glyph layout = staffClef == neutral ? layoutNeutralTuplet(tuplet, upperRenders, true)
                                : layoutTuplet(tuplet, upperRenders, true);
                        tupletLayouts.add(layout);
                    }
                }
                ArrayList lowerRenders = new ArrayList<>();
                ArrayList lowerNotes = measureRender.lowerNotes;
                for (int noteIndex = 0; noteIndex < lowerNotes.size(); noteIndex++) {
                    BeamNote render = (BeamNote) lowerNotes.get(noteIndex);
                    if (render.noteStop != null) {
                        lowerRenders.add(render);
                    }
                }
                if (lowerRenders.size() > 0) {
                    for (Bar group : (List<Bar>) measureRender.lowerBeams) {
                        BeamLayout layout = staffClef == neutral ? layoutNeutralBeam(group, lowerRenders, false)
                                : layoutBeam(group, lowerRenders, false, false);
                        lowerBeamLayouts.add(layout);
                    }
                    for (BeamGroup tuplet : (List<BeamGroup>) measureRender.lowerTuplets) {
                        Glyph layout = staffClef == neutral ? layoutNeutralTuplet(tuplet, lowerRenders, false)
                                : layoutTuplet(tuplet, lowerRenders, false);
                        tupletLayouts.add(layout);
                    }
                }
            }
        } else {
            staffWidth = AppSettings.screenDensity * 250.0F;
        }
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        float width = staffWidth;
        // The view is widened when the staff plus a 50 dp margin is wider than the params. For
        // example, with staffWidth 900 at density 2 and width 950, 1000 is over 950, so the width
        // becomes 900 plus widthIncrementalStep. The params object is changed in place.
        if (AppSettings.screenDensity * 50.0F + width > layoutParams.width) {
            layoutParams.width = (int) (width + widthIncrementalStep);
        }
        // As the PDF's systemShift: the lyric lines of the first note that has lyrics, which onDraw
        // stacks up from the view bottom.
        lyricLines = 0;
        // Only the first chord with lyrics counts, so a later chord with more lines still uses
        // this count.
        for (NoteChord noteStop : (List<NoteChord>) noteStops) {
            ArrayList annotations = noteStop.lyrics;
            if (annotations != null && annotations.size() > 0) {
                lyricLines = noteStop.lyrics.size();
                break;
            }
        }
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNoteStopRenderPositions(List<Float> noteStopRenderPositions) {
        this.noteStopRenderPositions = noteStopRenderPositions;
    }

    public void setNoteStopRenderPositions2(List<Float> list) {
        noteStopRenderPositions2 = list;
    }

    /**
     * Replaces the list object itself. The caller must keep the position, state and clef lists
     * aligned with it, because the helpers index them together.
     */
    public void setNoteStops(List<NoteChord> noteStops) {
        this.noteStops = noteStops;
    }

    public void setNoteStops2(List<NoteChord> list) {
        noteStops2 = list;
    }

    public void setShowBeatDividerText(boolean showBeatDividerText) {
        this.showBeatDividerText = showBeatDividerText;
    }

    public void setShowTimeSignatureForEmptyFirstStaff(boolean show) {
        showTimeSignatureForEmptyFirstStaff = show;
    }

    public void setSong(Score song) {
        this.song = song;
    }

    public void setSongFormat(Placement songFormat) {
        this.songFormat = songFormat;
    }

    public void setStaffClef(Clef staffClef) {
        this.staffClef = staffClef;
    }

    public void setStaffSelected(boolean selected) {
        staffSelected = selected;
    }

    public void setStaffSignature(String staffSignature) {
        this.staffSignature = staffSignature;
    }

    public void setTimeSignature(RhythmValue timeSignature) {
        this.timeSignature = timeSignature;
    }

    public void setTone(KeySignature tone) {
        this.tone = tone;
    }

    public void setTrack(Staff track) {
        this.track = track;
    }

    public void setWidthIncrementalStep(int step) {
        widthIncrementalStep = step;
    }

    /**
     * The staff of a Song (model.music) as SongRenderer, the Song form of StaffLayoutManager, sets
     * it up: a PdfMusicStaffRenderer over the view's size lays it out and places its note stops
     * and measures for the queries below. getSongStaff makes it on first use.
     */
    public PdfMusicStaffRenderer songStaff;
    /**
     * Stored for isStaffSelected. No drawing in this class reads it.
     */
    public boolean staffSelected;
    public com.sc.pianosight.model.music.Measure selectedMeasure;
    public List<NoteStop> selectedNoteStops;
    public List<NoteStop> selectedGraceNoteStops;

    public PdfMusicStaffRenderer getSongStaff() {
        // Made on first use from the layout params size at that moment. Later size changes do not
        // reach an existing renderer.
        if (songStaff == null) {
            songStaff = new PdfMusicStaffRenderer(null, new Rect(0, 0, getLayoutParams().width, getLayoutParams().height));
        }
        return songStaff;
    }

    public void setTrack(NoteTrack track) {
        // Each of these Song model setters passes its value to the renderer and does not touch
        // this view's own fields of the same name.
        getSongStaff().setTrack(track);
    }

    public void setInstrument(com.sc.pianosight.model.music.Instrument instrument) {
        getSongStaff().setInstrument(instrument);
    }

    public void setStaffClef(com.sc.pianosight.model.music.Clef staffClef) {
        getSongStaff().setStaffClef(staffClef);
    }

    public void setTimeSignature(TimeSignature timeSignature) {
        getSongStaff().setTimeSignature(timeSignature);
    }

    public void setTone(Tone tone) {
        getSongStaff().setTone(tone);
    }

    public void setTwoLayerMode(boolean twoLayerMode) {
        getSongStaff().setTwoLayerMode(twoLayerMode);
    }

    public void setSongFormat(SongFormat songFormat) {
        getSongStaff().setSongFormat(songFormat);
    }

    public boolean isStaffSelected() {
        return staffSelected;
    }

    public void updateSelectedMeasure(com.sc.pianosight.model.music.Measure measure) {
        // The selection values are only stored here.
        selectedMeasure = measure;
    }

    public void updateSelectedNoteStops(List<NoteStop> noteStops) {
        selectedNoteStops = noteStops;
    }

    public void updateSelectedGraceNoteStops(List<NoteStop> noteStops) {
        selectedGraceNoteStops = noteStops;
    }

    public float getXForNoteStop(NoteStop noteStop) {
        // Each Song model query is answered by the renderer, so it reflects what was set through
        // the Song model setters, not through setMusicStaffRenderInfo.
        return getSongStaff().getXForNoteStop(noteStop);
    }

    public float getTopYForNoteStop(NoteStop noteStop) {
        return getSongStaff().getTopYForNoteStop(noteStop);
    }

    public float getBottomYForNoteStop(NoteStop noteStop) {
        return getSongStaff().getBottomYForNoteStop(noteStop);
    }

    public boolean checkPointInsideRenderArea(PointF point) {
        return getSongStaff().checkPointInsideRenderArea(point);
    }

    public NoteStop getNoteStopAtPoint(PointF point, int layer) {
        return getSongStaff().getNoteStopAtPoint(point, layer);
    }

    public NoteStop getNoteStopAtXCoordinate(float x) {
        return getSongStaff().getNoteStopAtXCoordinate(x);
    }

    public com.sc.pianosight.model.music.Measure getMeasureAtPoint(PointF point) {
        return getSongStaff().getMeasureAtPoint(point);
    }

    // Draws a small keyboard under each note stop with its keys highlighted.
    public final void drawKeyboards(Canvas canvas) {
        // Skips rests. Each keyboard is centred on its chord's x plus half a note width, and it
        // sits against the bottom of songFormat's staff area.
        float noteWidth = TextMetrics.beamSpacing(songFormat.staffSize);
        for (int index = 0; index < noteStops.size(); index++) {
            NoteChord noteStop = (NoteChord) noteStops.get(index);
            if (!noteStop.isRest()) {
                float centerX = noteWidth / 2.0F + (Float) noteStopRenderPositions.get(index);
                Placement format = songFormat;
                float keyboardSize = format.quarterNoteSpace;
                Drawable keyboard;
                float width;
                float height;
                // Keyboard size steps with quarterNoteSpace: above 70 uses the 42 by 12 dp
                // drawable, above 60 the 35 by 12, above 48 the 28 by 11, above 40 the 24.5 by 10,
                // and anything else the 21 by 10.
                if (keyboardSize > 70.0F) {
                    keyboard = keyboard126;
                    width = 42.0F * AppSettings.screenDensity;
                    height = AppSettings.screenDensity * 12.0F;
                } else if (!(keyboardSize > 60.0F)) {
                    if (keyboardSize > 48.0F) {
                        keyboard = keyboard84;
                        width = 28.0F * AppSettings.screenDensity;
                        height = AppSettings.screenDensity * 11.0F;
                    } else {
                        float factor;
                        if (keyboardSize > 40.0F) {
                            keyboard = keyboard74;
                            factor = 24.5F;
                        } else {
                            keyboard = keyboard63;
                            factor = 21.0F;
                        }
                        width = factor * AppSettings.screenDensity;
                        height = 10.0F * AppSettings.screenDensity;
                    }
                } else {
                    keyboard = keyboard105;
                    width = 35.0F * AppSettings.screenDensity;
                    height = AppSettings.screenDensity * 12.0F;
                }
                // The keyboard is one octave wide, so each of the seven white keys gets one
                // seventh of it.
                float keyWidth = width / 7.0F;
                int left = (int) (centerX - width / 2.0F);
                int top = (int) (format.staffHeight * AppSettings.screenDensity - height);
                keyboard.setBounds(left, top, (int) width + left, (int) height + top);
                keyboard.draw(canvas);
                for (Integer key : (List<Integer>) NotationUtil.midiPitches(noteStop.measure, noteStop)) {
                    // Finds the highest white key whose entry in NotationUtil.majorScale is at
                    // most this semitone. A larger semitone means the black key just above that
                    // white key.
                    int semitone = key.intValue() % 12;
                    int whiteKey = 6;
                    boolean black;
                    while (true) {
                        if (whiteKey >= 0) {
                            int whiteSemitone = NotationUtil.majorScale[whiteKey];
                            if (semitone < whiteSemitone) {
                                whiteKey--;
                                continue;
                            }
                            black = semitone > whiteSemitone;
                        } else {
                            whiteKey = -1;
                            black = false;
                        }
                        break;
                    }
                    int color;
                    // With colour coding the marker colour comes from the white key index. Without
                    // it, markers are blue for a locked track and red otherwise.
                    if (AppSettings.colorCodedNotes) {
                        color = AppSettings.getColorKey(whiteKey % 7);
                    } else {
                        Staff currentTrack = track;
                        color = currentTrack != null && currentTrack.locked ? UiColors.blue : UiColors.red;
                    }
                    Paint paint = new Paint();
                    paint.setAntiAlias(true);
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(color);
                    // A black key marker is half a key wide and 1.5 times that high. It is placed
                    // a quarter key left of the next white key's left edge, so it sits across the
                    // key boundary. At a 70 px keyboard with 10 px keys, a black key after white
                    // key 2 starts at left + 27.5.
                    if (black) {
                        float size = keyWidth / 2.0F;
                        whiteKey++;
                        float x = whiteKey * keyWidth + left - keyWidth / 4.0F;
                        float y = top + AppSettings.screenDensity;
                        canvas.drawRect(x, y, x + size, y + 1.5F * size, paint);
                    } else {
                        // A white key marker is a square one density unit narrower than the key,
                        // inset half a unit, resting on the bottom of the keyboard.
                        float size = keyWidth - AppSettings.screenDensity;
                        float x = AppSettings.screenDensity * 0.5F + (whiteKey * keyWidth + left);
                        float y = top + height - keyWidth;
                        canvas.drawRect(x, y, x + size, y + size, paint);
                    }
                }
            }
        }
    }

    public final void drawSlurs(Canvas canvas) {
        SlurType slurStart = SlurType.SLUR_START;
        SlurType slurEnd = SlurType.SLUR_END;
        SlurType slurBoth = SlurType.SLUR_BOTH;
        // Four passes run in turn: slur ends on the upper staff, an open slur at the end of the
        // upper staff, then the same two for the lower staff. SLUR_BOTH counts both as an end and
        // as a start.
        for (int index = 0; index < noteStops.size(); index++) {
            int noteCount = 1;
            NoteChord noteStop = (NoteChord) noteStops.get(index);
            Clef clef = (Clef) noteStopClefs.get(index);
            SlurType slur = noteStop.slurType;
            if (slur == slurEnd || slur == slurBoth) {
                float endX;
                float startX;
                float startY;
                float endY;
                boolean above;
                if (index > 0) {
                    int start = index - 1;
                    boolean crossesBreak;
                    // Searches back for the nearest start or both. If an earlier chord from a
                    // different measure has breaksSlurs set before any start is found, the slur is
                    // drawn as a 20 dp lead-in into this chord instead of a full span.
                    while (true) {
                        if (start < 0) {
                            start = 0;
                            crossesBreak = false;
                            break;
                        }
                        NoteChord previous = (NoteChord) noteStops.get(start);
                        SlurType previousSlur = previous.slurType;
                        if (previousSlur == slurStart || previousSlur == slurBoth) {
                            crossesBreak = false;
                            break;
                        }
                        Measure measure = previous.measure;
                        if (measure != noteStop.measure && measure.breaksSlurs) {
                            start = 0;
                            crossesBreak = true;
                            break;
                        }
                        start--;
                    }
                    if (!crossesBreak) {
                        CurveSpan span = computeSlurSpan(start, index, true);
                        startX = span.startX;
                        startY = span.startY;
                        endX = span.endX;
                        endY = span.endY;
                        above = span.above;
                        noteCount = span.count;
                    } else {
                        endX = (Float) noteStopRenderPositions.get(index);
                        startX = endX - AppSettings.screenDensity * 20.0F;
                        BeamLayout beam = findBeamLayout(noteStop);
                        // Without a full span, a beamed chord gets its slur on the side away from
                        // its stems. A stemless chord gets it above, and any other chord gets it
                        // opposite its isStemFlipped direction.
                        if (beam != null) {
                            above = !beam.stemUp;
                        } else if (!noteStop.hasStem()) {
                            above = true;
                        } else {
                            above = !noteStop.isStemFlipped(clef);
                        }
                        startY = getNoteY(clef, noteStop, above);
                        endY = startY;
                    }
                } else {
                    BeamLayout beam = findBeamLayout(noteStop);
                    if (beam != null) {
                        above = !beam.stemUp;
                    } else if (!noteStop.hasStem()) {
                        above = true;
                    } else {
                        above = !noteStop.isStemFlipped(clef);
                    }
                    endX = (Float) noteStopRenderPositions.get(0);
                    startX = endX - AppSettings.screenDensity * 30.0F;
                    startY = getNoteY(clef, noteStop, above);
                    endY = startY;
                }
                // The curve starts 8 dp after the first chord and ends 3 dp before the last. Both
                // ends move half slurHeight away from the heads. For example, with noteSpace 20 at
                // density 2, slurHeight is 8, so the ends move 4 px, up for a slur above.
                float fromX = 8.0F * AppSettings.screenDensity + startX;
                float toX = endX - AppSettings.screenDensity * 3.0F;
                int color = freshLayout ? defaultColor : warningNoteStops.contains(noteStop) ? warningColor
                        : errorNoteStops.contains(noteStop) ? errorColor : defaultColor;
                float startShift = slurHeight;
                if (above) {
                    startShift = -startShift;
                }
                float fromY = startY + startShift / 2.0F;
                float endShift = slurHeight;
                if (above) {
                    endShift = -endShift;
                }
                float toY = endY + endShift / 2.0F;
                float height = slurHeight;
                // Slurs over more than two chords bulge twice as far.
                if (noteCount > 2) {
                    height *= 2.0F;
                }
                drawSlur(canvas, fromX, fromY, toX, toY, above, color, height);
            }
        }
        // Searches from the end of the line for a slur that opens with no end after it. Only the
        // latest such slur is drawn, out to the last chord, or 30 dp past it when the start is the
        // last chord. The scan stops at the first SLUR_END.
        for (int index = noteStops.size() - 1; index >= 0; index--) {
            NoteChord noteStop = (NoteChord) noteStops.get(index);
            Clef clef = (Clef) noteStopClefs.get(index);
            SlurType slur = noteStop.slurType;
            if (slur == slurEnd) {
                break;
            }
            if (slur != slurStart && slur != slurBoth) {
                continue;
            }
            float startX;
            float startY;
            float endX;
            float endY;
            int noteCount;
            boolean above;
            if (index < noteStops.size() - 1) {
                CurveSpan span = computeSlurSpan(index, noteStops.size() - 1, true);
                startX = span.startX;
                startY = span.startY;
                endX = span.endX;
                endY = span.endY;
                above = span.above;
                noteCount = span.count;
            } else {
                BeamLayout beam = findBeamLayout(noteStop);
                if (beam != null) {
                    above = !beam.stemUp;
                } else if (!noteStop.hasStem()) {
                    above = true;
                } else {
                    above = !noteStop.isStemFlipped(clef);
                }
                startX = (Float) AssetHelper.fromEnd(noteStopRenderPositions, 1);
                endX = AppSettings.screenDensity * 30.0F + startX;
                startY = getNoteY(clef, noteStop, above);
                noteCount = 1;
                endY = startY;
            }
            float fromX = 8.0F * AppSettings.screenDensity + startX;
            float toX = endX - AppSettings.screenDensity * 3.0F;
            int color = freshLayout ? defaultColor : warningNoteStops.contains(noteStop) ? warningColor
                    : errorNoteStops.contains(noteStop) ? errorColor : defaultColor;
            float fromY = startY + (above ? -slurHeight : slurHeight) / 2.0F;
            drawSlur(canvas, fromX, fromY, toX, endY + (above ? -slurHeight : slurHeight) / 2.0F, above, color,
                    noteCount <= 2 ? slurHeight : slurHeight * 2.0F);
            break;
        }
        // Lower staff slurs follow the same rules with the lower lists. The span's above flag
        // decides which side each slur is drawn on.
        for (int index = 0; index < noteStops2.size(); index++) {
            NoteChord noteStop = (NoteChord) noteStops2.get(index);
            Clef clef = (Clef) noteStopClefs2.get(index);
            SlurType slur = noteStop.slurType;
            if (slur == slurEnd || slur == slurBoth) {
                float startX;
                float startY;
                float endY;
                float endX;
                int noteCount;
                boolean above;
                if (index > 0) {
                    int start = index - 1;
                    boolean crossesBreak;
                    while (true) {
                        if (start < 0) {
                            start = 0;
                            crossesBreak = false;
                            break;
                        }
                        NoteChord previous = (NoteChord) noteStops2.get(start);
                        if (previous.slurType == slurStart || previous.slurType == slurBoth) {
                            crossesBreak = false;
                            break;
                        }
                        Measure measure = previous.measure;
                        if (measure != noteStop.measure && measure.breaksSlurs) {
                            start = 0;
                            crossesBreak = true;
                            break;
                        }
                        start--;
                    }
                    if (!crossesBreak) {
                        CurveSpan span = computeSlurSpan(start, index, false);
                        startX = span.startX;
                        startY = span.startY;
                        endX = span.endX;
                        endY = span.endY;
                        above = span.above;
                        noteCount = span.count;
                    } else {
                        endX = (Float) noteStopRenderPositions2.get(index);
                        startX = endX - AppSettings.screenDensity * 20.0F;
                        BeamLayout beam = findBeamLayout(noteStop);
                        if (beam != null) {
                            above = !beam.stemUp;
                        } else if (!noteStop.hasStem()) {
                            above = true;
                        } else {
                            above = !noteStop.isStemFlipped(clef);
                        }
                        startY = getNoteY(clef, noteStop, above);
                        endY = startY;
                        noteCount = 1;
                    }
                } else {
                    BeamLayout beam = findBeamLayout(noteStop);
                    if (beam != null) {
                        above = !beam.stemUp;
                    } else if (!noteStop.hasStem()) {
                        above = true;
                    } else {
                        above = !noteStop.isStemFlipped(clef);
                    }
                    endX = (Float) noteStopRenderPositions2.get(0);
                    startX = endX - AppSettings.screenDensity * 30.0F;
                    startY = getNoteY(clef, noteStop, above);
                    endY = startY;
                    noteCount = 1;
                }
                float fromX = AppSettings.screenDensity * 8.0F + startX;
                float toX = endX - AppSettings.screenDensity * 3.0F;
                int color = freshLayout ? defaultColor : warningNoteStops.contains(noteStop) ? warningColor
                        : errorNoteStops.contains(noteStop) ? errorColor : defaultColor;
                float startShift = slurHeight;
                if (above) {
                    startShift = -startShift;
                }
                float fromY = startY + startShift / 2.0F;
                float endShift = slurHeight;
                if (above) {
                    endShift = -endShift;
                }
                float toY = endY + endShift / 2.0F;
                float height = slurHeight;
                if (noteCount > 2) {
                    height *= 2.0F;
                }
                drawSlur(canvas, fromX, fromY, toX, toY, above, color, height);
            }
        }
        for (int index = noteStops2.size() - 1; index >= 0; index--) {
            int noteCount = 1;
            NoteChord noteStop = (NoteChord) noteStops2.get(index);
            Clef clef = (Clef) noteStopClefs2.get(index);
            SlurType slur = noteStop.slurType;
            if (slur == slurEnd) {
                break;
            }
            if (slur != slurStart && slur != slurBoth) {
                continue;
            }
            float startX;
            float startY;
            float endX;
            float endY;
            boolean above;
            if (index < noteStops2.size() - 1) {
                CurveSpan span = computeSlurSpan(index, noteStops2.size() - 1, false);
                startX = span.startX;
                startY = span.startY;
                endX = span.endX;
                endY = span.endY;
                above = span.above;
                noteCount = span.count;
            } else {
                BeamLayout beam = findBeamLayout(noteStop);
                if (beam != null) {
                    above = !beam.stemUp;
                } else if (!noteStop.hasStem()) {
                    above = true;
                } else {
                    above = !noteStop.isStemFlipped(clef);
                }
                startX = (Float) AssetHelper.fromEnd(noteStopRenderPositions2, 1);
                endX = AppSettings.screenDensity * 30.0F + startX;
                startY = getNoteY(clef, noteStop, above);
                endY = startY;
            }
            float fromX = AppSettings.screenDensity * 8.0F + startX;
            float toX = endX - AppSettings.screenDensity * 3.0F;
            int color = freshLayout ? defaultColor : warningNoteStops.contains(noteStop) ? warningColor
                    : errorNoteStops.contains(noteStop) ? errorColor : defaultColor;
            float fromY = startY + (above ? -slurHeight : slurHeight) / 2.0F;
            float toY = endY + (above ? -slurHeight : slurHeight) / 2.0F;
            float height = slurHeight;
            drawSlur(canvas, fromX, fromY, toX, toY, above, color, noteCount > 2 ? height * 2.0F : height);
            break;
        }
    }

    public final void drawNeutralSlurs(Canvas canvas) {
        SlurType slurStart = SlurType.SLUR_START;
        SlurType slurEnd = SlurType.SLUR_END;
        // Neutral staves match only SLUR_START and SLUR_END. Measure breaks are not checked, and a
        // slur ending on the first chord is drawn above as a 30 dp lead-in.
        for (int index = 0; index < noteStops.size(); index++) {
            int noteCount = 1;
            NoteChord noteStop = (NoteChord) noteStops.get(index);
            if (noteStop.slurType == slurEnd) {
                float startX;
                float startY;
                float endX;
                float endY;
                boolean above;
                if (index > 0) {
                    int start = index - 1;
                    while (true) {
                        if (start < 0) {
                            start = 0;
                            break;
                        }
                        if (((NoteChord) noteStops.get(start)).slurType == slurStart) {
                            break;
                        }
                        start--;
                    }
                    CurveSpan span = computeNeutralSlurSpan(start, index, true);
                    above = span.above;
                    startX = span.startX;
                    startY = span.startY;
                    endX = span.endX;
                    endY = span.endY;
                    noteCount = span.count;
                } else {
                    endX = (Float) noteStopRenderPositions.get(0);
                    startX = endX - AppSettings.screenDensity * 30.0F;
                    startY = getNeutralNoteY(noteStop, true);
                    endY = startY;
                    above = true;
                }
                float fromX = 8.0F * AppSettings.screenDensity + startX;
                float toX = endX - AppSettings.screenDensity * 3.0F;
                int color = freshLayout ? defaultColor : warningNoteStops.contains(noteStop) ? warningColor
                        : errorNoteStops.contains(noteStop) ? errorColor : defaultColor;
                float startShift = slurHeight;
                if (above) {
                    startShift = -startShift;
                }
                float fromY = startY + startShift / 2.0F;
                float endShift = slurHeight;
                if (above) {
                    endShift = -endShift;
                }
                float toY = endY + endShift / 2.0F;
                float height = slurHeight;
                if (noteCount > 2) {
                    height *= 2.0F;
                }
                drawSlur(canvas, fromX, fromY, toX, toY, above, color, height);
            }
        }
        for (int index = noteStops.size() - 1; index >= 0; index--) {
            NoteChord noteStop = (NoteChord) noteStops.get(index);
            SlurType slur = noteStop.slurType;
            if (slur == slurEnd) {
                break;
            }
            if (slur == slurStart) {
                float startX;
                float startY;
                float endX;
                float endY;
                int noteCount;
                boolean above;
                if (index < noteStops.size() - 1) {
                    CurveSpan span = computeNeutralSlurSpan(index, noteStops.size() - 1, true);
                    above = span.above;
                    startX = span.startX;
                    startY = span.startY;
                    endX = span.endX;
                    endY = span.endY;
                    noteCount = span.count;
                } else {
                    startX = (Float) AssetHelper.fromEnd(noteStopRenderPositions, 1);
                    endX = AppSettings.screenDensity * 30.0F + startX;
                    startY = getNeutralNoteY(noteStop, true);
                    noteCount = 1;
                    above = true;
                    endY = startY;
                }
                float fromX = AppSettings.screenDensity * 8.0F + startX;
                float toX = endX - AppSettings.screenDensity * 3.0F;
                int color = freshLayout ? defaultColor : warningNoteStops.contains(noteStop) ? warningColor
                        : errorNoteStops.contains(noteStop) ? errorColor : defaultColor;
                float startShift = slurHeight;
                if (above) {
                    startShift = -startShift;
                }
                float fromY = startY + startShift / 2.0F;
                float endShift = slurHeight;
                if (above) {
                    endShift = -endShift;
                }
                float toY = endY + endShift / 2.0F;
                float height = slurHeight;
                if (noteCount > 2) {
                    height *= 2.0F;
                }
                drawSlur(canvas, fromX, fromY, toX, toY, above, color, height);
            }
        }
        // Lower neutral slurs are always drawn below, with both ends moved half slurHeight down,
        // whatever side the span chose.
        for (int index = 0; index < noteStops2.size(); index++) {
            NoteChord noteStop = (NoteChord) noteStops2.get(index);
            if (noteStop.slurType == slurEnd) {
                float startX;
                float startY;
                float endX;
                float endY;
                int noteCount;
                if (index > 0) {
                    int start = index - 1;
                    while (true) {
                        if (start < 0) {
                            start = 0;
                            break;
                        }
                        if (((NoteChord) noteStops2.get(start)).slurType == slurStart) {
                            break;
                        }
                        start--;
                    }
                    CurveSpan span = computeNeutralSlurSpan(start, index, false);
                    startX = span.startX;
                    startY = span.startY;
                    endX = span.endX;
                    endY = span.endY;
                    noteCount = span.count;
                } else {
                    endX = (Float) noteStopRenderPositions2.get(0);
                    startX = endX - AppSettings.screenDensity * 30.0F;
                    startY = getNeutralNoteY(noteStop, false);
                    noteCount = 1;
                    endY = startY;
                }
                float fromX = AppSettings.screenDensity * 8.0F + startX;
                float toX = endX - AppSettings.screenDensity * 3.0F;
                int color = freshLayout ? defaultColor : warningNoteStops.contains(noteStop) ? warningColor
                        : errorNoteStops.contains(noteStop) ? errorColor : defaultColor;
                float height = slurHeight;
                float halfHeight = height / 2.0F;
                float fromY = halfHeight + startY;
                float toY = halfHeight + endY;
                if (noteCount > 2) {
                    height *= 2.0F;
                }
                drawSlur(canvas, fromX, fromY, toX, toY, false, color, height);
            }
        }
        for (int index = noteStops2.size() - 1; index >= 0; index--) {
            NoteChord noteStop = (NoteChord) noteStops2.get(index);
            SlurType slur = noteStop.slurType;
            if (slur == slurEnd) {
                break;
            }
            if (slur == slurStart) {
                float startX;
                float startY;
                float endX;
                float endY;
                int noteCount;
                if (index < noteStops2.size() - 1) {
                    CurveSpan span = computeNeutralSlurSpan(index, noteStops2.size() - 1, false);
                    startX = span.startX;
                    startY = span.startY;
                    endX = span.endX;
                    endY = span.endY;
                    noteCount = span.count;
                } else {
                    startX = (Float) AssetHelper.fromEnd(noteStopRenderPositions2, 1);
                    endX = AppSettings.screenDensity * 30.0F + startX;
                    startY = getNeutralNoteY(noteStop, false);
                    noteCount = 1;
                    endY = startY;
                }
                float fromX = AppSettings.screenDensity * 8.0F + startX;
                float toX = endX - AppSettings.screenDensity * 3.0F;
                int color = freshLayout ? defaultColor : warningNoteStops.contains(noteStop) ? warningColor
                        : errorNoteStops.contains(noteStop) ? errorColor : defaultColor;
                float height = slurHeight;
                float halfHeight = height / 2.0F;
                float fromY = halfHeight + startY;
                float toY = halfHeight + endY;
                if (noteCount > 2) {
                    height *= 2.0F;
                }
                drawSlur(canvas, fromX, fromY, toX, toY, false, color, height);
            }
        }
    }

    public final void drawNeutralTies(Canvas canvas) {
        for (int index = 0; index < noteStops.size(); index++) {
            boolean top = true;
            NoteChord noteStop = (NoteChord) noteStops.get(index);
            // A sloped chord is tied back to the chord before it on this line, unless that chord
            // is a rest. The first chord gets a 17 dp lead-in instead.
            if (noteStop.sloped && (index <= 0 || !((NoteChord) noteStops.get(index - 1)).isRest())) {
                int color = getNoteColor(noteStop);
                NoteChord previous = song.previousChord(noteStop);
                float x = (Float) noteStopRenderPositions.get(index);
                float endX = x - 3.0F * AppSettings.screenDensity;
                // The tie starts 8 dp after the previous chord when that chord has exactly one
                // dot, and 13 dp after it otherwise. The previous chord comes from
                // song.previousChord, while its x comes from this line's list.
                float startX = index > 0
                        ? ((Float) noteStopRenderPositions.get(index - 1)).floatValue()
                        + (previous.dotCount != 1 ? AppSettings.screenDensity * 13.0F : AppSettings.screenDensity * 8.0F)
                        : endX - AppSettings.screenDensity * 17.0F;
                // When the pitches match, each note gets its own tie one half space above its
                // line. When they differ, one tie joins the outer notes of the two chords.
                if (NotationUtil.samePitches(noteStop, previous)) {
                    for (int noteIndex = 0; noteIndex < noteStop.notes.size(); noteIndex++) {
                        float y = lineToY(InstrumentTables.registerOf(((Note) noteStop.notes.get(noteIndex)).pitch)) - halfSpace;
                        drawSlur(canvas, startX, y, endX, y, true, color, slurHeight);
                    }
                } else {
                    // A chord that fits a single staff outside a two-staff measure is measured
                    // from its lowest note; any other upper chord is measured from its highest.
                    if (!hasBothStaves(noteStop) && InstrumentTables.fitsSingleStaff(noteStop)) {
                        top = false;
                    }
                    float y = getNeutralNoteY(noteStop, top);
                    float previousY = index > 0 ? getNeutralNoteY((NoteChord) noteStops.get(index - 1), top) : y;
                    float shift = halfSpace;
                    drawSlur(canvas, startX, previousY - shift, endX, y - shift, true, color, slurHeight);
                }
            }
        }
        // When the upper tie continues onto the next line, the last chord is tied to 2 dp before
        // the end of the staff. The tie is per note when the next chord in the song has the same
        // pitches.
        if (musicStaffRenderInfo.upperTieContinues) {
            NoteChord last = (NoteChord) AssetHelper.fromEnd(noteStops, 1);
            float startX = (Float) AssetHelper.fromEnd(noteStopRenderPositions, 1)
                    + (last.dotCount != 1 ? AppSettings.screenDensity * 13.0F : AppSettings.screenDensity * 8.0F);
            float endX = staffWidth - AppSettings.screenDensity * 2.0F;
            NoteChord next = song.nextChord(last);
            if (next != null && NotationUtil.samePitches(next, last)) {
                for (int noteIndex = 0; noteIndex < last.notes.size(); noteIndex++) {
                    float y = lineToY(InstrumentTables.registerOf(((Note) last.notes.get(noteIndex)).pitch)) - halfSpace;
                    drawSlur(canvas, startX, y, endX, y, true, defaultColor, slurHeight);
                }
            } else {
                float y = getNeutralNoteY(last, hasBothStaves(last) || !InstrumentTables.fitsSingleStaff(last)) - halfSpace;
                drawSlur(canvas, startX, y, endX, y, true, defaultColor, slurHeight);
            }
        }
        // Lower neutral ties follow the same rules, placed one half space below the notes and
        // curving downward.
        for (int index = 0; index < noteStops2.size(); index++) {
            NoteChord noteStop = (NoteChord) noteStops2.get(index);
            if (noteStop.sloped && (index <= 0 || !((NoteChord) noteStops2.get(index - 1)).isRest())) {
                int color = getNoteColor(noteStop);
                NoteChord previous = song.previousChord(noteStop);
                float x = (Float) noteStopRenderPositions2.get(index);
                float endX = x - AppSettings.screenDensity * 3.0F;
                float startX = index > 0
                        ? ((Float) noteStopRenderPositions2.get(index - 1)).floatValue()
                        + (previous.dotCount != 1 ? AppSettings.screenDensity * 13.0F : AppSettings.screenDensity * 8.0F)
                        : endX - AppSettings.screenDensity * 17.0F;
                if (NotationUtil.samePitches(noteStop, previous)) {
                    for (int noteIndex = 0; noteIndex < noteStop.notes.size(); noteIndex++) {
                        float y = lineToY(InstrumentTables.registerOf(((Note) noteStop.notes.get(noteIndex)).pitch)) + halfSpace;
                        drawSlur(canvas, startX, y, endX, y, false, color, slurHeight);
                    }
                } else {
                    float y = getNeutralNoteY(noteStop, false);
                    float previousY = index > 0 ? getNeutralNoteY((NoteChord) noteStops2.get(index - 1), false) : y;
                    float shift = halfSpace;
                    drawSlur(canvas, startX, previousY + shift, endX, y + shift, false, color, slurHeight);
                }
            }
        }
        if (musicStaffRenderInfo.lowerTieContinues) {
            NoteChord last = (NoteChord) AssetHelper.fromEnd(noteStops2, 1);
            float startX = (Float) AssetHelper.fromEnd(noteStopRenderPositions2, 1)
                    + (last.dotCount != 1 ? AppSettings.screenDensity * 13.0F : AppSettings.screenDensity * 8.0F);
            float endX = staffWidth - AppSettings.screenDensity * 2.0F;
            NoteChord next = song.nextChord(last);
            if (next != null && NotationUtil.samePitches(next, last)) {
                for (int noteIndex = 0; noteIndex < last.notes.size(); noteIndex++) {
                    float y = lineToY(InstrumentTables.registerOf(((Note) last.notes.get(noteIndex)).pitch)) + halfSpace;
                    drawSlur(canvas, startX, y, endX, y, false, defaultColor, slurHeight);
                }
            } else {
                float y = getNeutralNoteY(last, false) + halfSpace;
                drawSlur(canvas, startX, y, endX, y, false, defaultColor, slurHeight);
            }
        }
    }

    public final void drawTies(Canvas canvas) {
        for (int index = 0; index < noteStops.size(); index++) {
            // above is reset for each chord and only used for the grace-note slur at the end of
            // this iteration.
            boolean above = true;
            NoteChord noteStop = (NoteChord) noteStops.get(index);
            Clef clef = (Clef) noteStopClefs.get(index);
            boolean bothStaves = hasBothStaves(noteStop);
            if (noteStop.sloped) {
                int color = getNoteColor(noteStop);
                NoteChord previous = song.previousChord(noteStop);
                // Chords with no previous chord in the song get no tie.
                if (previous == null) {
                    continue;
                }
                float x = (Float) noteStopRenderPositions.get(index);
                float endX = x - 3.0F * AppSettings.screenDensity;
                float startX = index > 0
                        ? ((Float) noteStopRenderPositions.get(index - 1)).floatValue()
                        + (previous.dotCount != 1 ? AppSettings.screenDensity * 13.0F : AppSettings.screenDensity * 8.0F)
                        : endX - AppSettings.screenDensity * 17.0F;
                if (NotationUtil.samePitches(noteStop, previous)) {
                    for (int noteIndex = 0; noteIndex < noteStop.notes.size(); noteIndex++) {
                        byte key = ((Note) noteStop.notes.get(noteIndex)).pitch;
                        // Each tie is drawn above unless NoteChord.stemFlips reports a flip for
                        // that single key. Two-staff measures force it above.
                        boolean up = bothStaves || !NoteChord.stemFlips(key, key, clef);
                        float keyY = getKeyY(key, up, clef);
                        float shift = halfSpace;
                        if (up) {
                            shift = -shift;
                        }
                        float y = keyY + shift;
                        drawSlur(canvas, startX, y, endX, y, up, color, slurHeight);
                    }
                } else {
                    int lowest = noteStop.minPitch();
                    int highest = noteStop.maxPitch();
                    float y;
                    float previousY;
                    boolean up;
                    if (index > 0) {
                        NoteChord before = (NoteChord) noteStops.get(index - 1);
                        // A rest just before this chord skips both the tie and this chord's grace
                        // slur, since continue jumps to the next chord.
                        if (before.isRest()) {
                            continue;
                        }
                        int beforeLowest = before.minPitch();
                        int beforeHighest = before.maxPitch();
                        // For chords whose pitches differ, the tie side comes from the combined
                        // range of both chords, so both ends are drawn on the same side.
                        up = bothStaves || !NoteChord.stemFlips(Math.min(lowest, beforeLowest),
                                Math.max(highest, beforeHighest), clef);
                        y = getNoteY(clef, noteStop, up);
                        previousY = getNoteY(clef, before, up);
                    } else {
                        up = bothStaves || !NoteChord.stemFlips(lowest, highest, clef);
                        y = getNoteY(clef, noteStop, up);
                        previousY = y;
                    }
                    float shift = halfSpace;
                    if (up) {
                        shift = -shift;
                    }
                    float toY = y + shift;
                    float previousShift = halfSpace;
                    if (up) {
                        previousShift = -previousShift;
                    }
                    drawSlur(canvas, startX, previousY + previousShift, endX, toY, up, color, slurHeight);
                }
            }
            ArrayList graceNotes = noteStop.graceNotes;
            if (graceNotes != null && graceNotes.size() > 0) {
                float x = (Float) noteStopRenderPositions.get(index);
                NoteChord grace = (NoteChord) noteStop.graceNotes.get(0);
                Note graceNote = (Note) grace.notes.get(0);
                int highest = noteStop.maxPitch();
                int lowest = noteStop.minPitch();
                Note target;
                // The grace slur aims at the chord's lowest note when the first grace pitch is at
                // or below the midpoint of the chord's range, and at the highest note otherwise.
                // For a chord from 60 to 67 the midpoint is 63, so a grace at 62 aims at 60.
                if (graceNote.pitch <= (highest - lowest) / 2 + lowest) {
                    target = noteStop.findNote(lowest);
                } else {
                    target = noteStop.findNote(highest);
                }
                // Grace slurs start 2 dp after the grace note and end at the chord's x. Their
                // bulge is 0.6 of slurHeight. Two-staff measures, or ranges where stemFlips
                // reports true, put them below.
                if (graceNotePositions.containsKey(grace)) {
                    float graceX = (Float) graceNotePositions.get(grace);
                    float startX = AppSettings.screenDensity * 2.0F + graceX;
                    if (bothStaves || NoteChord.stemFlips(Math.min(target.pitch, graceNote.pitch),
                            Math.max(target.pitch, graceNote.pitch), clef)) {
                        above = false;
                    }
                    float targetY = getKeyY(target.pitch, above, clef);
                    float graceY = getNoteY(clef, grace, above);
                    float shift = halfSpace;
                    if (above) {
                        shift = -shift;
                    }
                    float toY = targetY + shift;
                    float graceShift = halfSpace;
                    if (above) {
                        graceShift = -graceShift;
                    }
                    float fromY = graceY + graceShift;
                    float height = slurHeight * 0.6F;
                    drawSlur(canvas, startX, fromY, x, toY, above, defaultColor, height);
                }
            }
        }
        // A tie that continues from the last upper chord runs to 2 dp before the end of the staff,
        // on the side its stems or its two-staff measure imply.
        if (musicStaffRenderInfo.upperTieContinues) {
            NoteChord last = (NoteChord) AssetHelper.fromEnd(noteStops, 1);
            Clef clef = (Clef) AssetHelper.fromEnd(noteStopClefs, 1);
            boolean bothStaves = hasBothStaves(last);
            float startX = (Float) AssetHelper.fromEnd(noteStopRenderPositions, 1)
                    + (last.dotCount != 1 ? AppSettings.screenDensity * 13.0F : AppSettings.screenDensity * 8.0F);
            float endX = staffWidth - AppSettings.screenDensity * 2.0F;
            NoteChord next = song.nextChord(last);
            if (next != null && NotationUtil.samePitches(next, last)) {
                for (int noteIndex = 0; noteIndex < last.notes.size(); noteIndex++) {
                    byte key = ((Note) last.notes.get(noteIndex)).pitch;
                    boolean up = bothStaves || !NoteChord.stemFlips(key, key, clef);
                    float keyY = getKeyY(key, up, clef);
                    float shift = halfSpace;
                    if (up) {
                        shift = -shift;
                    }
                    float y = keyY + shift;
                    drawSlur(canvas, startX, y, endX, y, up, defaultColor, slurHeight);
                }
            } else {
                boolean up = bothStaves || !last.isStemFlipped(clef);
                float noteY = getNoteY(clef, last, up);
                float shift = halfSpace;
                float y = noteY + (up ? -shift : shift);
                drawSlur(canvas, startX, y, endX, y, up, defaultColor, slurHeight);
            }
        }
        // Lower staff ties and grace slurs are always drawn below the notes.
        for (int index = 0; index < noteStops2.size(); index++) {
            NoteChord noteStop = (NoteChord) noteStops2.get(index);
            Clef clef = (Clef) noteStopClefs2.get(index);
            if (noteStop.sloped) {
                int color = getNoteColor(noteStop);
                NoteChord previous = song.previousChord(noteStop);
                if (previous == null) {
                    continue;
                }
                float x = (Float) noteStopRenderPositions2.get(index);
                float endX = x - AppSettings.screenDensity * 3.0F;
                float startX = index > 0
                        ? ((Float) noteStopRenderPositions2.get(index - 1)).floatValue()
                        + (previous.dotCount != 1 ? AppSettings.screenDensity * 13.0F : AppSettings.screenDensity * 8.0F)
                        : endX - AppSettings.screenDensity * 17.0F;
                if (NotationUtil.samePitches(noteStop, previous)) {
                    for (int noteIndex = 0; noteIndex < noteStop.notes.size(); noteIndex++) {
                        float y = getKeyY(((Note) noteStop.notes.get(noteIndex)).pitch, false, clef) + halfSpace;
                        drawSlur(canvas, startX, y, endX, y, false, color, slurHeight);
                    }
                } else {
                    noteStop.minPitch();
                    noteStop.maxPitch();
                    float y;
                    float previousY;
                    if (index > 0) {
                        NoteChord before = (NoteChord) noteStops2.get(index - 1);
                        if (before.isRest()) {
                            continue;
                        }
                        y = getNoteY(clef, noteStop, false);
                        previousY = getNoteY(clef, before, false);
                    } else {
                        y = getNoteY(clef, noteStop, false);
                        previousY = y;
                    }
                    float shift = halfSpace;
                    drawSlur(canvas, startX, previousY + shift, endX, y + shift, false, color, slurHeight);
                }
            }
            ArrayList graceNotes = noteStop.graceNotes;
            if (graceNotes != null && graceNotes.size() > 0) {
                float x = (Float) noteStopRenderPositions2.get(index);
                NoteChord grace = (NoteChord) noteStop.graceNotes.get(0);
                Note graceNote = (Note) grace.notes.get(0);
                int highest = noteStop.maxPitch();
                int lowest = noteStop.minPitch();
                Note target = graceNote.pitch <= (highest - lowest) / 2 + lowest
                        ? noteStop.findNote(lowest) : noteStop.findNote(highest);
                // Each grace chord of a lower chord is expected to have a position in
                // graceNotePositions.
                float graceX = (Float) graceNotePositions.get(grace);
                float startX = AppSettings.screenDensity * 2.0F + graceX;
                float targetY = getKeyY(target.pitch, false, clef);
                float graceY = getNoteY(clef, grace, false);
                float shift = halfSpace;
                float height = slurHeight * 0.6F;
                drawSlur(canvas, startX, graceY + shift, x, targetY + shift, false, defaultColor, height);
            }
        }
        if (musicStaffRenderInfo.lowerTieContinues) {
            NoteChord last = (NoteChord) AssetHelper.fromEnd(noteStops2, 1);
            Clef clef = (Clef) AssetHelper.fromEnd(noteStopClefs2, 1);
            float startX = (Float) AssetHelper.fromEnd(noteStopRenderPositions2, 1)
                    + (last.dotCount != 1 ? AppSettings.screenDensity * 13.0F : AppSettings.screenDensity * 8.0F);
            float endX = staffWidth - AppSettings.screenDensity * 2.0F;
            NoteChord next = song.nextChord(last);
            if (next != null && NotationUtil.samePitches(next, last)) {
                for (int noteIndex = 0; noteIndex < last.notes.size(); noteIndex++) {
                    float y = getKeyY(((Note) last.notes.get(noteIndex)).pitch, false, clef) + halfSpace;
                    drawSlur(canvas, startX, y, endX, y, false, defaultColor, slurHeight);
                }
            } else {
                float y = getNoteY(clef, last, false) + halfSpace;
                drawSlur(canvas, startX, y, endX, y, false, defaultColor, slurHeight);
            }
        }
    }

    @Override
    public final void onDraw(Canvas canvas) {
        Placement format = songFormat;
        if (format == null) {
            return;
        }
        // slurHeight is set before any slur, tie or pedal helper runs below.
        slurHeight = format.noteSpace * AppSettings.screenDensity * 0.2F;
        // The width of a wide glyph, used to centre full-measure rests and to pull repeat barlines
        // left of a measure end.
        float wideGlyphWidth = format.staffSize * 2.5F * AppSettings.screenDensity;
        float noteWidth = TextMetrics.beamSpacing(songFormat.staffSize);
        ScoreSheet renderInfo = musicStaffRenderInfo;
        if (renderInfo != null) {
            AssetHelper.fromEnd(renderInfo.columns, 1);
        }
        Paint paint = new Paint();
        paint.setFlags(1);
        paint.setAntiAlias(true);
        float lineWidth = 0.7F * AppSettings.screenDensity;
        float currentSize = songFormat.staffSize;
        // Staff lines are at least 1 px wide. Above size 8 they grow by 0.05 dp per size, so at
        // density 2 size 10 gives 1.4 plus 0.2, which is 1.6 px.
        paint.setStrokeWidth(Math.max(1.0F,
                currentSize > 8.0F ? lineWidth + (currentSize - 8.0F) * 0.05F * AppSettings.screenDensity : lineWidth));
        float lineY = staffTop;
        // Five lines, two half spaces apart, take the staff from staffTop down to staffBottom.
        for (int line = 0; line < 5; line++) {
            canvas.drawLine(0.0F, lineY, staffWidth, lineY, paint);
            lineY += halfSpace * 2.0F;
        }
        ScoreSheet info = musicStaffRenderInfo;
        float offsetX = 0.0F;
        float finalBarlineWidth;
        int finalBarline;
        if (info != null) {
            List measureRenders = info.columns;
            finalBarlineWidth = 0.0F;
            finalBarline = 0;
            for (int index = 0; index < measureRenders.size(); index++) {
                Column measureRender = (Column) measureRenders.get(index);
                // The tempo mark is the music-font "q" at a size-dependent height and baseline 19
                // dp, then "= tempo" 10 dp to its right. Sizes outside 4 to 8 get a plain 24 px,
                // not scaled by density.
                if (measureRender.showTempo) {
                    short tempo = measureRender.measure.tempo;
                    Typeface tempoFace = metrics.musiSyncFont;
                    float size = songFormat.staffSize;
                    float noteTextSize;
                    if (size == 5.0F) {
                        noteTextSize = 35.0F * AppSettings.screenDensity;
                    } else if (size == 6.0F) {
                        noteTextSize = 42.0F * AppSettings.screenDensity;
                    } else if (size == 7.0F) {
                        noteTextSize = 49.0F * AppSettings.screenDensity;
                    } else if (size == 8.0F) {
                        noteTextSize = 56.0F * AppSettings.screenDensity;
                    } else {
                        noteTextSize = AppSettings.screenDensity * 28.0F;
                    }
                    drawText(canvas, "q", offsetX, AppSettings.screenDensity * 19.0F, defaultColor, tempoFace, noteTextSize);
                    float tempoSize = songFormat.staffSize;
                    float tempoTextSize = tempoSize == 4.0F ? AppSettings.screenDensity * 10.0F
                            : tempoSize == 5.0F ? AppSettings.screenDensity * 15.0F
                            : tempoSize == 6.0F ? AppSettings.screenDensity * 18.0F
                            : tempoSize == 7.0F ? 21.0F * AppSettings.screenDensity
                            : tempoSize == 8.0F ? AppSettings.screenDensity * 24.0F : 24.0F;
                    String text = AssetHelper.join("= ", tempo);
                    drawText(canvas, text, AppSettings.screenDensity * 10.0F + offsetX, AppSettings.screenDensity * 17.0F, defaultColor,
                            tempoTypeface, tempoTextSize);
                }
                // A measureLineNumber at or below 0 turns numbering off. With wrapped lines
                // (song.staffSplitting), only the first measure is numbered, and only when its number
                // is above 1.
                // Otherwise every number divisible by 5 is drawn, 5dp left of the measure.
                int measureNumber = measureLineNumber;
                if (measureNumber > 0) {
                    if (song.staffSplitting) {
                        if (index == 0 && measureNumber > 1) {
                            drawMeasureNumber(canvas, measureNumber, offsetX);
                        }
                    } else {
                        int number = measureNumber + index;
                        if (number % 5 == 0 && number > 1) {
                            drawMeasureNumber(canvas, number, offsetX - AppSettings.screenDensity * 5.0F);
                        }
                    }
                }
                // Key and time signature glyphs are placed at x values relative to their column. A
                // time signature is either one text or two texts, each with its own x.
                ChordSymbol keySignature = measureRender.chordSymbol;
                if (keySignature != null) {
                    drawMusicText(canvas, keySignature.text, keySignature.x + offsetX, defaultColor);
                }
                AccidentalPlacement timeSignatureRender = measureRender.accidentals;
                if (timeSignatureRender != null) {
                    String symbol = timeSignatureRender.text;
                    if (symbol != null) {
                        drawMusicText(canvas, symbol, timeSignatureRender.x + offsetX, defaultColor);
                    } else {
                        drawMusicText(canvas, timeSignatureRender.text1, timeSignatureRender.x1 + offsetX, defaultColor);
                        drawMusicText(canvas, timeSignatureRender.text2, timeSignatureRender.x2 + offsetX, defaultColor);
                    }
                }
                float contentX;
                // A repeat start on the first column is drawn at repeatStartX, and later marks in
                // the column start from there.
                if (index == 0 && measureRender.repeatStart) {
                    drawMusicText(canvas, "#", measureRender.repeatStartX, defaultColor);
                    contentX = measureRender.repeatStartX;
                } else {
                    contentX = offsetX;
                }
                int volta = measureRender.ending;
                // Endings 2 and 3 get a bracket that rises from staffTop to 18 dp and runs across
                // the measure, labelled "1" for ending 2 and "2" for ending 3. On the first column
                // it skips the repeat start, or indents 15 dp when there is none.
                if (volta == 2 || volta == 3) {
                    float voltaWidth = measureRender.width;
                    float voltaX;
                    if (index == 0) {
                        if (!measureRender.repeatStart) {
                            float indent = AppSettings.screenDensity * 15.0F;
                            voltaX = indent + contentX;
                            voltaWidth -= indent;
                        } else {
                            voltaWidth -= measureRender.repeatStartX;
                            voltaX = contentX;
                        }
                    } else {
                        voltaX = contentX;
                    }
                    boolean firstEnding = volta == 2;
                    Paint voltaPaint = new Paint();
                    voltaPaint.setStrokeWidth(1.0F);
                    canvas.drawLine(voltaX, staffTop, voltaX, AppSettings.screenDensity * 18.0F, voltaPaint);
                    float voltaY = AppSettings.screenDensity * 18.0F;
                    canvas.drawLine(voltaX, voltaY, voltaX + voltaWidth, voltaY, voltaPaint);
                    String label = firstEnding ? "1" : "2";
                    float textSize = TextMetrics.staffSpacing(songFormat.staffSize);
                    drawText(canvas, label, AppSettings.screenDensity * 1.0F + voltaX, AppSettings.screenDensity * 27.0F, defaultColor,
                            italicTypeface, textSize);
                }
                // Jump values 2 and 3 draw their own music-font glyph. On the first column without
                // a repeat start, it is moved 25 dp right.
                if (measureRender.jump == 2) {
                    drawMusicText(canvas, "Y",
                            contentX + (index == 0 && !measureRender.repeatStart ? AppSettings.screenDensity * 25.0F : 0.0F),
                            defaultColor);
                }
                if (measureRender.jump == 3) {
                    drawMusicText(canvas, "Z",
                            contentX + (index == 0 && !measureRender.repeatStart ? 25.0F * AppSettings.screenDensity : 0.0F),
                            defaultColor);
                }
                String measureText = measureRender.rehearsalText;
                // Rehearsal text is bold, 10 px right of the column start, with baseline 8 dp from
                // the top.
                if (measureText != null && measureText.length() > 0) {
                    measureRenders.get(0);
                    String directions = measureRender.rehearsalText;
                    float textSize = TextMetrics.staffSpacing(songFormat.staffSize);
                    drawText(canvas, directions, offsetX + 10.0F, AppSettings.screenDensity * 8.0F, defaultColor, boldTypeface,
                            textSize);
                }
                ArrayList upperNotes = measureRender.upperNotes;
                for (int noteIndex = 0; noteIndex < upperNotes.size(); noteIndex++) {
                    BeamNote render = (BeamNote) upperNotes.get(noteIndex);
                    if (render.glyphs != null) {
                        NoteChord noteStop = render.noteStop;
                        // Full-measure rests are centred in their column instead of using the
                        // glyph x.
                        boolean centered = noteStop != null && noteStop.isFullMeasureRest();
                        int state;
                        if (freshLayout) {
                            state = render.state;
                        } else if (warningNoteStops.contains(render.noteStop)) {
                            state = 2;
                        } else if (errorNoteStops.contains(render.noteStop)) {
                            state = 1;
                        } else {
                            state = 0;
                        }
                        ArrayList glyphs = render.glyphs;
                        for (int glyphIndex = 0; glyphIndex < glyphs.size(); glyphIndex++) {
                            GlyphSpec glyph = (GlyphSpec) glyphs.get(glyphIndex);
                            float x;
                            if (centered) {
                                x = measureRender.centerX() + offsetX - wideGlyphWidth / 2.0F;
                            } else {
                                x = glyph.x + offsetX;
                            }
                            Note note = glyph.note;
                            int color;
                            // Note colour priority is missed, played sooner, played later,
                            // released sooner, released later. After those, only the upper staff
                            // applies AppSettings.colorCodedNotes. Glyphs without a note use the state
                            // colour.
                            if (note != null) {
                                List missed = allSingleNotesMissed;
                                if (missed != null && missed.contains(note)) {
                                    color = missedColor;
                                } else {
                                    List playedSooner = allSingleNotesPlayedSooner;
                                    if (playedSooner != null && playedSooner.contains(glyph.note)) {
                                        color = playedSoonerColor;
                                    } else {
                                        List playedLater = allSingleNotesPlayedLater;
                                        if (playedLater != null && playedLater.contains(glyph.note)) {
                                            color = playedLaterColor;
                                        } else {
                                            List releasedSooner = allSingleNotesReleasedSooner;
                                            if (releasedSooner != null && releasedSooner.contains(glyph.note)) {
                                                color = releasedSoonerColor;
                                            } else {
                                                List releasedLater = allSingleNotesReleasedLater;
                                                if (releasedLater != null && releasedLater.contains(glyph.note)) {
                                                    color = releasedLaterColor;
                                                } else if (AppSettings.colorCodedNotes) {
                                                    color = AppSettings.getColorKey(glyph.note.pitch % 7);
                                                } else {
                                                    color = defaultColor;
                                                }
                                            }
                                        }
                                    }
                                }
                            } else if (state == 0) {
                                color = defaultColor;
                            } else if (state == 1) {
                                color = errorColor;
                            } else {
                                color = warningColor;
                            }
                            if (glyph.raised) {
                                drawShiftedGlyph(canvas, glyph.glyph, x, glyph.offset, color);
                            } else {
                                drawGlyph(canvas, glyph.glyph, x, color);
                            }
                        }
                        // Finger labels use the staff clef for their height and sit just below the
                        // note position: 1 dp for high labels, 3 px for low ones and 2 px
                        // otherwise, coloured by state.
                        ArrayList labels = render.marks;
                        if (labels != null) {
                            for (int labelIndex = 0; labelIndex < labels.size(); labelIndex++) {
                                NoteMark label = (NoteMark) labels.get(labelIndex);
                                float x = centered ? measureRender.centerX() + offsetX - wideGlyphWidth / 2.0F
                                        : label.x + offsetX;
                                int color = state == 0 ? defaultColor : state == 1 ? errorColor : warningColor;
                                Note note = label.note;
                                float noteY = TextMetrics.computePianoSheetNotePosition(note.pitch, staffClef, staffTop, halfSpace, false);
                                float y = label.high ? AppSettings.screenDensity * 1.0F + noteY
                                        : label.low ? noteY + 3.0F : noteY + 2.0F;
                                drawText(canvas, label.note.finger, x, y, color, labelTypeface, AppSettings.screenDensity * 11.0F);
                            }
                        }
                        ArrayList graceRenders = render.graceNotes;
                        if (graceRenders != null) {
                            for (int graceIndex = 0; graceIndex < graceRenders.size(); graceIndex++) {
                                BeamNote grace = (BeamNote) graceRenders.get(graceIndex);
                                boolean error = errorGraceNoteStops.contains(grace.noteStop);
                                ArrayList graceGlyphs = grace.glyphs;
                                for (int glyphIndex = 0; glyphIndex < graceGlyphs.size(); glyphIndex++) {
                                    GlyphSpec glyph = (GlyphSpec) graceGlyphs.get(glyphIndex);
                                    float x = glyph.x + offsetX;
                                    // Grace glyphs are drawn in errorColor when in
                                    // errorGraceNoteStops and in the default colour otherwise.
                                    int color = !error ? defaultColor : error ? errorColor : warningColor;
                                    drawShiftedGlyph(canvas, glyph.glyph, x, glyph.offset, color);
                                }
                            }
                        }
                        // Pedal types 2 and 3 are single glyphs 5 px above the view bottom; types
                        // 4 and 5 are bracket ends drawn by drawPedals.
                        int pedal = render.noteStop.pedalType;
                        if (pedal == 2 || pedal == 3) {
                            drawText(canvas, "" + (pedal == 2 ? '\u0972' : '\u0973'), render.x + offsetX,
                                    getLayoutParams().height - 5, defaultColor, musicTypeface, musicTextSize);
                        }
                    }
                }
                // Lower glyphs follow the same colour priority but never apply
                // AppSettings.colorCodedNotes, and they draw no finger labels or pedal glyphs.
                ArrayList lowerNotes = measureRender.lowerNotes;
                for (int noteIndex = 0; noteIndex < lowerNotes.size(); noteIndex++) {
                    BeamNote render = (BeamNote) lowerNotes.get(noteIndex);
                    if (render.glyphs != null) {
                        NoteChord noteStop = render.noteStop;
                        boolean centered = noteStop != null && noteStop.isFullMeasureRest();
                        int state;
                        if (freshLayout) {
                            state = render.state;
                        } else if (warningNoteStops.contains(render.noteStop)) {
                            state = 2;
                        } else if (errorNoteStops.contains(render.noteStop)) {
                            state = 1;
                        } else {
                            state = 0;
                        }
                        ArrayList glyphs = render.glyphs;
                        for (int glyphIndex = 0; glyphIndex < glyphs.size(); glyphIndex++) {
                            GlyphSpec glyph = (GlyphSpec) glyphs.get(glyphIndex);
                            float x;
                            if (centered) {
                                x = measureRender.centerX() + offsetX - wideGlyphWidth / 2.0F;
                            } else {
                                x = offsetX + glyph.x;
                            }
                            Note note = glyph.note;
                            int color;
                            if (note != null) {
                                List missed = allSingleNotesMissed;
                                if (missed != null && missed.contains(note)) {
                                    color = missedColor;
                                } else {
                                    List playedSooner = allSingleNotesPlayedSooner;
                                    if (playedSooner != null && playedSooner.contains(glyph.note)) {
                                        color = playedSoonerColor;
                                    } else {
                                        List playedLater = allSingleNotesPlayedLater;
                                        if (playedLater != null && playedLater.contains(glyph.note)) {
                                            color = playedLaterColor;
                                        } else {
                                            List releasedSooner = allSingleNotesReleasedSooner;
                                            if (releasedSooner != null && releasedSooner.contains(glyph.note)) {
                                                color = releasedSoonerColor;
                                            } else {
                                                List releasedLater = allSingleNotesReleasedLater;
                                                if (releasedLater != null && releasedLater.contains(glyph.note)) {
                                                    color = releasedLaterColor;
                                                } else {
                                                    color = defaultColor;
                                                }
                                            }
                                        }
                                    }
                                }
                            } else if (state == 0) {
                                color = defaultColor;
                            } else if (state == 1) {
                                color = errorColor;
                            } else {
                                color = warningColor;
                            }
                            if (glyph.raised) {
                                drawShiftedGlyph(canvas, glyph.glyph, x, glyph.offset, color);
                            } else {
                                drawGlyph(canvas, glyph.glyph, x, color);
                            }
                        }
                        ArrayList graceRenders = render.graceNotes;
                        if (graceRenders != null) {
                            for (int graceIndex = 0; graceIndex < graceRenders.size(); graceIndex++) {
                                BeamNote grace = (BeamNote) graceRenders.get(graceIndex);
                                boolean error = errorGraceNoteStops.contains(grace.noteStop);
                                ArrayList graceGlyphs = grace.glyphs;
                                for (int glyphIndex = 0; glyphIndex < graceGlyphs.size(); glyphIndex++) {
                                    GlyphSpec glyph = (GlyphSpec) graceGlyphs.get(glyphIndex);
                                    float x = glyph.x + offsetX;
                                    int color = !error ? defaultColor : error ? errorColor : warningColor;
                                    drawShiftedGlyph(canvas, glyph.glyph, x, glyph.offset, color);
                                }
                            }
                        }
                    }
                }
                GlyphSpec endGlyph = measureRender.endGlyph;
                if (endGlyph != null) {
                    // The column's end glyph is drawn three note widths before the column's right
                    // edge.
                    float x = measureRender.width + offsetX - 3.0F * noteWidth;
                    drawGlyph(canvas, endGlyph.glyph, x, defaultColor);
                }
                // offsetX now points at the column's right edge, so jump text and barlines are
                // placed against it.
                offsetX += measureRender.width;
                String mark;
                // Jump values 4 to 11 give text from "To Coda" to "D.S al Coda". The text ends at
                // the right edge of the column, in italics at staff-spacing size.
                switch (measureRender.jump - 1) {
                    case 3:
                        mark = "To Coda";
                        break;
                    case 4:
                        mark = "Fine";
                        break;
                    case 5:
                        mark = "D.C";
                        break;
                    case 6:
                        mark = "D.S";
                        break;
                    case 7:
                        mark = "D.C al Fine";
                        break;
                    case 8:
                        mark = "D.S al Fine";
                        break;
                    case 9:
                        mark = "D.C al Coda";
                        break;
                    case 10:
                        mark = "D.S al Coda";
                        break;
                    default:
                        mark = null;
                        break;
                }
                if (mark != null) {
                    float measureSize = TextMetrics.staffSpacing(songFormat.staffSize);
                    float x = offsetX - ScoreHelper.measureTextWidth(mark, directionTypeface, measureSize);
                    float textSize = TextMetrics.staffSpacing(songFormat.staffSize);
                    drawText(canvas, mark, x, AppSettings.screenDensity * 17.0F, defaultColor, directionTypeface, textSize);
                }
                int lastIndex = measureRenders.size() - 1;
                int glyph = 1024;
                // Inner barlines depend on this column's repeat end and the next column's repeat
                // start. A repeat end shifts the glyph left by wideGlyphWidth; a start alone puts
                // it at the edge; a plain barline type picks its glyph and shifts it by
                // barlineOffset.
                if (index < lastIndex) {
                    Column next = (Column) measureRenders.get(index + 1);
                    boolean endRepeat = measureRender.repeatEnd;
                    float barX;
                    if (endRepeat && !next.repeatStart) {
                        barX = offsetX - wideGlyphWidth;
                        glyph = 36;
                    } else if (!endRepeat && next.repeatStart) {
                        glyph = 35;
                        barX = offsetX;
                    } else if (endRepeat && next.repeatStart) {
                        barX = offsetX - wideGlyphWidth;
                        glyph = 34;
                    } else {
                        int barType = measureRender.barline;
                        if (barType == 2) {
                            barX = offsetX - barlineOffset;
                        } else if (barType != 3) {
                            barX = offsetX - barlineOffset;
                            glyph = 38;
                        } else {
                            barX = offsetX - barlineOffset;
                            glyph = 1025;
                        }
                    }
                    drawGlyph(canvas, (char) glyph, barX, defaultColor);
                    // On a keyboard staff of a song with more than one track, the barline is
                    // extended up from staffTop when the track is locked, else down from
                    // staffBottom.
                    if (InstrumentTables.usesKeyboardStaff(instrument) && song.tracks.size() > 1) {
                        boolean rightHand = track.locked;
                        drawExtendedBarline(canvas, rightHand, (char) glyph, barX, rightHand ? staffTop : staffBottom,
                                defaultColor);
                    }
                } else if (measureRender.repeatEnd) {
                    TextMetrics sizes = metrics;
                    float size = songFormat.staffSize;
                    finalBarlineWidth = size == 4.0F ? sizes.dollarWidthLevel4
                            : size == 5.0F ? sizes.dollarWidthLevel5 : size == 6.0F ? sizes.dollarWidthLevel6
                            : size == 7.0F ? sizes.dollarWidthLevel7 : size == 8.0F ? sizes.dollarWidthLevel8 : sizes.dollarWidthLevel8;
                    finalBarline = 36;
                } else {
                    int barType = measureRender.barline;
                    if (barType == 2) {
                        TextMetrics sizes = metrics;
                        float size = songFormat.staffSize;
                        finalBarlineWidth = size == 4.0F ? sizes.cyrillicWidthLevel4
                                : size == 5.0F ? sizes.cyrillicWidthLevel5
                                : size == 6.0F ? sizes.cyrillicWidthLevel6 : size == 7.0F ? sizes.cyrillicWidthLevel7
                                : size == 8.0F ? sizes.cyrillicWidthLevel8 : sizes.cyrillicWidthLevel8;
                        finalBarline = 1024;
                    } else if (barType == 3) {
                        TextMetrics sizes = metrics;
                        float size = songFormat.staffSize;
                        finalBarlineWidth = size == 4.0F ? sizes.cyrillicIoWidthLevel4
                                : size == 5.0F ? sizes.cyrillicIoWidthLevel5
                                : size == 6.0F ? sizes.cyrillicIoWidthLevel6 : size == 7.0F ? sizes.cyrillicIoWidthLevel7
                                : size == 8.0F ? sizes.cyrillicIoWidthLevel8 : sizes.cyrillicIoWidthLevel8;
                        finalBarline = 1025;
                    } else {
                        finalBarlineWidth = metrics.getSymbolWidth(songFormat.staffSize);
                        finalBarline = 38;
                    }
                }
            }
            // Dividers labelled "a" or "b", ignoring case, use the accent colour, "&" uses the
            // ampersand colour, and every other label uses the beat colour. Each line is half a
            // note width right of the divider x.
            if (beatDividerPositions != null) {
                paint.setStrokeWidth(AppSettings.screenDensity);
                float top;
                if (drawAboveStaffConnector) {
                    top = 0.0F;
                } else {
                    top = AppSettings.screenDensity * 15.0F;
                }
                float bottom = drawBelowStaffConnector ? getLayoutParams().height
                        : getLayoutParams().height - AppSettings.screenDensity * 10.0F;
                for (BeatDivider divider : (List<BeatDivider>) beatDividerPositions) {
                    String label = divider.label;
                    int color = !label.equalsIgnoreCase("a") && !label.equalsIgnoreCase("b")
                            ? label.equalsIgnoreCase("&") ? ampersandDividerColor : beatDividerColor
                            : accentDividerColor;
                    paint.setColor(color);
                    float x;
                    canvas.drawLine(x = noteWidth / 2.0F + divider.x, top, x, bottom, paint);
                    if (showBeatDividerText) {
                        drawText(canvas, divider.label, divider.x, AppSettings.screenDensity * 10.0F, color, italicTypeface,
                                AppSettings.screenDensity * 15.0F);
                    }
                }
            }
        } else {
            // With no columns, only clef and key are drawn from the left edge, plus the time
            // signature for a first staff that asks for it.
            String signature = "'" + CodecUtil.toSymbol(staffClef, Instrument.GUITAR)
                    + CodecUtil.mapCharacter(tone, staffClef);
            drawMusicText(canvas, signature, 0.0F, defaultColor);
            if (firstStaff && showTimeSignatureForEmptyFirstStaff) {
                float signatureWidth = measureText(songFormat.staffSize, signature);
                char symbol = CodecUtil.flagChar(timeSignature);
                if (symbol != '\0') {
                    drawMusicText(canvas, "" + symbol, signatureWidth, defaultColor);
                } else {
                    String upper = CodecUtil.encodeIndex(timeSignature.numerator);
                    String lower = CodecUtil.log2Char(timeSignature.denominator);
                    float upperWidth = measureText(songFormat.staffSize, upper);
                    float lowerWidth = measureText(songFormat.staffSize, lower);
                    // Stacked time signature numbers are right-aligned after the clef and key.
                    // With a signature width of 40 and number widths 10 and 14, the right edge is
                    // 54, so the upper number starts at 44 and the lower at 40.
                    float right = Math.max(upperWidth, lowerWidth) + signatureWidth;
                    drawMusicText(canvas, upper, right - upperWidth, defaultColor);
                    drawMusicText(canvas, lower, right - lowerWidth, defaultColor);
                }
            }
            finalBarlineWidth = metrics.getSymbolWidth(songFormat.staffSize);
            finalBarline = 38;
        }
        // The final barline is drawn from its own width left of the staff end, and extended toward
        // the other staff under the same keyboard rule as inner barlines.
        String barlineText = "" + (char) finalBarline;
        float barlineX = staffWidth - finalBarlineWidth;
        drawMusicText(canvas, barlineText, barlineX, defaultColor);
        if (InstrumentTables.usesKeyboardStaff(instrument) && song.tracks.size() > 1) {
            boolean rightHand = track.locked;
            drawExtendedBarline(canvas, rightHand, (char) finalBarline, barlineX, rightHand ? staffTop : staffBottom,
                    defaultColor);
        }
        if (-1.0F > 0.0F) {
            paint.setColor(errorColor);
            float y = staffTop;
            for (int line = 0; line < 5; line++) {
                canvas.drawLine(-1.0F, y, AppSettings.screenDensity * 20.0F + -1.0F, y, paint);
                y += halfSpace * 2.0F;
            }
            paint.setColor(defaultColor);
        }
        if (musicStaffRenderInfo != null) {
            // Clef staves get grace beams, glissando lines, pedals, octave signs and optional
            // keyboards besides beams, tuplets, ties, slurs and hairpins. Neutral staves get only
            // beams, tuplets, their own ties and slurs, and hairpins.
            if (staffClef != Clef.NEUTRAL) {
                drawBeams(canvas);
                float graceOffsetX = 0.0F;
                for (int index = 0; index < musicStaffRenderInfo.columns.size(); index++) {
                    Column measureRender = (Column) musicStaffRenderInfo.columns.get(index);
                    ArrayList upperNotes = measureRender.upperNotes;
                    for (int noteIndex = 0; noteIndex < upperNotes.size(); noteIndex++) {
                        BeamNote render = (BeamNote) upperNotes.get(noteIndex);
                        ArrayList graceRenders = render.graceNotes;
                        // Grace beams are only tried for two or more grace chords. graceOffsetX
                        // carries the column offset because grace layouts use x values inside the
                        // column.
                        if (graceRenders != null && graceRenders.size() > 1) {
                            drawGraceBeams(canvas, render.graceNotes, true, graceOffsetX);
                        }
                    }
                    ArrayList lowerNotes = measureRender.lowerNotes;
                    for (int noteIndex = 0; noteIndex < lowerNotes.size(); noteIndex++) {
                        BeamNote render = (BeamNote) lowerNotes.get(noteIndex);
                        ArrayList graceRenders = render.graceNotes;
                        if (graceRenders != null && graceRenders.size() > 1) {
                            drawGraceBeams(canvas, render.graceNotes, false, graceOffsetX);
                        }
                    }
                    graceOffsetX += measureRender.width;
                }
                drawTuplets(canvas);
                drawTies(canvas);
                Paint slidePaint = new Paint();
                slidePaint.setFlags(1);
                slidePaint.setAntiAlias(true);
                slidePaint.setStrokeWidth(AppSettings.screenDensity * 1.3F);
                NoteType whole = NoteType.WHOLE;
                OrnamentType glissando = OrnamentType.GLISSANDO;
                OrnamentType portamento = OrnamentType.PORTAMENTO;
                // A glissando chord that does not follow a rest gets a straight line from just
                // after its head to 5 dp before the next chord. Both ends sit at the lowest note
                // of each chord, or rise 5 dp toward the staff end for the last chord.
                for (int index = 0; index < noteStops.size(); index++) {
                    NoteChord noteStop = (NoteChord) noteStops.get(index);
                    Clef clef = (Clef) noteStopClefs.get(index);
                    OrnamentType slide = noteStop.ornament;
                    if (slide != portamento && slide == glissando
                            && (index <= 0 || !((NoteChord) noteStops.get(index - 1)).isRest())) {
                        float x = (Float) noteStopRenderPositions.get(index);
                        float offset;
                        // The start gap after the head is 16 dp for whole notes, or 13 dp with
                        // exactly one dot. For other notes it is 10 dp with exactly one dot and 13
                        // dp otherwise.
                        if (noteStop.duration == whole) {
                            if (noteStop.dotCount != 1) {
                                offset = AppSettings.screenDensity * 16.0F;
                            } else {
                                offset = AppSettings.screenDensity * 13.0F;
                            }
                        } else if (noteStop.dotCount == 1) {
                            offset = AppSettings.screenDensity * 10.0F;
                        } else {
                            offset = AppSettings.screenDensity * 13.0F;
                        }
                        float startX = x + offset;
                        float startY = TextMetrics.computePianoSheetNotePosition(noteStop.minPitch(), clef, staffTop, halfSpace, true);
                        float endX;
                        float endY;
                        if (index < noteStops.size() - 1) {
                            int nextIndex = index + 1;
                            NoteChord next = (NoteChord) noteStops.get(nextIndex);
                            endX = (Float) noteStopRenderPositions.get(nextIndex) - AppSettings.screenDensity * 5.0F;
                            endY = TextMetrics.computePianoSheetNotePosition(next.minPitch(), clef, staffTop, halfSpace, true);
                        } else {
                            endX = staffWidth - AppSettings.screenDensity * 2.0F;
                            endY = startY - AppSettings.screenDensity * 5.0F;
                        }
                        canvas.drawLine(startX, startY, endX, endY, slidePaint);
                    }
                }
                for (int index = 0; index < noteStops2.size(); index++) {
                    NoteChord noteStop = (NoteChord) noteStops2.get(index);
                    Clef clef = (Clef) noteStopClefs2.get(index);
                    OrnamentType slide = noteStop.ornament;
                    if (slide != portamento && slide == glissando
                            && (index <= 0 || !((NoteChord) noteStops2.get(index - 1)).isRest())) {
                        float x = (Float) noteStopRenderPositions2.get(index);
                        float offset;
                        if (noteStop.duration == whole) {
                            if (noteStop.dotCount != 1) {
                                offset = AppSettings.screenDensity * 16.0F;
                            } else {
                                offset = AppSettings.screenDensity * 13.0F;
                            }
                        } else if (noteStop.dotCount == 1) {
                            offset = AppSettings.screenDensity * 10.0F;
                        } else {
                            offset = AppSettings.screenDensity * 13.0F;
                        }
                        float startX = x + offset;
                        float startY = TextMetrics.computePianoSheetNotePosition(noteStop.minPitch(), clef, staffTop, halfSpace, true);
                        float endX;
                        float endY;
                        if (index < noteStops2.size() - 1) {
                            int nextIndex = index + 1;
                            NoteChord next = (NoteChord) noteStops2.get(nextIndex);
                            endX = (Float) noteStopRenderPositions2.get(nextIndex) - AppSettings.screenDensity * 5.0F;
                            endY = TextMetrics.computePianoSheetNotePosition(next.minPitch(), clef, staffTop, halfSpace, true);
                        } else {
                            endX = staffWidth - AppSettings.screenDensity * 2.0F;
                            endY = startY - AppSettings.screenDensity * 5.0F;
                        }
                        canvas.drawLine(startX, startY, endX, endY, slidePaint);
                    }
                }
                drawSlurs(canvas);
                drawPedals(canvas);
                drawCrescendos(canvas);
                drawDiminuendos(canvas);
                drawOctaveSigns(canvas);
                // Keyboards under the notes are drawn only while AppSettings.metronomeEnabled is
                // set.
                if (AppSettings.metronomeEnabled) {
                    drawKeyboards(canvas);
                }
            } else {
                drawBeams(canvas);
                drawTuplets(canvas);
                drawNeutralTies(canvas);
                drawNeutralSlurs(canvas);
                drawCrescendos(canvas);
                drawDiminuendos(canvas);
            }
        }
        // Each lyric line under its note, centred on it, 10 dp a line as StaffRenderer draws them.
        float lyricTop = getLayoutParams().height - lyricLines * 10.0F * AppSettings.screenDensity;
        float lyricSize = songFormat.lyricFontSize * AppSettings.screenDensity;
        for (int index = 0; index < noteStops.size(); index++) {
            ArrayList lyrics = ((NoteChord) noteStops.get(index)).lyrics;
            for (int line = 0; lyrics != null && line < lyrics.size(); line++) {
                String lyric = (String) lyrics.get(line);
                float lyricWidth = ScoreHelper.measureTextWidth(lyric, labelTypeface, lyricSize);
                drawText(canvas, lyric, (Float) noteStopRenderPositions.get(index) - lyricWidth / 2.0F,
                        lyricTop + ((line + 1) * 10 - 5) * AppSettings.screenDensity, defaultColor, labelTypeface, lyricSize);
            }
        }
        // Connector lines at x 0 join this staff to the view edge above or below, drawn with the
        // staff-line paint.
        if (drawAboveStaffConnector) {
            canvas.drawLine(0.0F, 0.0F, 0.0F, (int) staffTop, paint);
        }
        if (drawBelowStaffConnector) {
            canvas.drawLine(0.0F, (int) staffBottom, 0.0F, getLayoutParams().height, paint);
        }
        // Clearing freshLayout makes later draws colour by the warning and error lists until
        // setMusicStaffRenderInfo runs again.
        freshLayout = false;
    }
}
