/*
 * Draws one staff of a score onto an Android Canvas, using note lists, x positions, clefs and beam
 * or tuplet layouts that callers store in the public fields before calling draw. The build methods
 * fit beam runs and tuplet groups to straight lines: the slope is clamped and the intercept is
 * pushed clear of every note. Their results go into upperGroups, lowerGroups, upperTuplets and
 * lowerTuplets, and buildTabBeamGroup also writes upperStemTops, which clampedOffset later reads,
 * so layouts must be built before draw. draw walks the system's columns for barlines, text and
 * glyphs, paints the five staff lines, then calls the beam, tie, slur, hairpin, bracket and
 * octave-sign painters. Every coordinate is relative to bounds and gets its left and top only at
 * the moment of drawing.
 */
package render;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;

import app.midi.AppSettings;
import app.midi.ScoreHelper;
import app.midi.TextMetrics;

import layout.AccidentalPlacement;
import layout.Bar;
import layout.BeamGroup;
import layout.BeamLayout;
import layout.BeamNote;
import layout.ChordSymbol;
import layout.Column;
import layout.CurveSpan;
import layout.Glyph;
import layout.GlyphSpec;
import layout.LineFit;
import layout.NoteMark;
import layout.ScoreSheet;

import app.notation.Clef;
import app.notation.Dynamics;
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
import app.notation.Score;
import app.notation.SlurType;
import app.notation.Staff;
import app.notation.Placement;

import app.codec.CodecUtil;

import app.util.AssetHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class StaffRenderer {
    /**
     * Tuplet bracket geometry for the lower voice. findStemOf searches this list after
     * upperTuplets, matching on the Glyph's group.
     */
    public ArrayList lowerTuplets;
    /**
     * Clef per upper chord, index-aligned with upperNotes and upperXs. directionOf, computeCurve,
     * drawSlurs, drawTies and the glissando pass read it at the chord's own index.
     */
    public ArrayList upperClefs;
    public ArrayList lowerClefs;
    /**
     * Map from chord to clef that directionOf checks after the per-voice lists; an entry here wins
     * over upperClefs or lowerClefs.
     */
    public HashMap clefOverrides;
    /**
     * One Float per upper chord, index-aligned with upperNotes. buildTabBeamGroup replaces entries
     * with beamed stem tops, and clampedOffset reads them to lift chord symbols, comments and
     * fingerings above high stems; entries must already exist, because set does not grow the list.
     */
    public ArrayList upperStemTops;
    /**
     * Maps a grace chord to its x. drawTies reads the entry for each chord's first grace chord and
     * starts the grace tie 2 units to its right.
     */
    public HashMap graceXs;
    /**
     * Right end of the staff lines. The closing barline sits at staffWidth minus its glyph width,
     * and ties or glissandi running past the system end stop 2 units before it.
     */
    public float staffWidth;
    /**
     * Distance subtracted from a column's right edge when placing a barline that has no repeat
     * sign between two columns.
     */
    public float barlineOffset;
    /**
     * Vertical step between stacked copies of a barline extension glyph in drawBarExtension.
     */
    public float barGlyphHeight;
    /**
     * Y of the top staff line inside bounds. The five lines run down from here in steps of two
     * halfSpace, and pitch positions, stem tops and text caps are measured from it.
     */
    public float staffTop;
    /**
     * Y used as the baseline for every symbol-font glyph drawn by drawStaffText and
     * drawRaisedSymbol, and as the base for lower rests and brackets.
     */
    public float staffBottom;
    /**
     * Reference y that computeCurve and computeArcCurve compare with the notes' vertical extent to
     * choose the side of a slur or bracket.
     */
    public float staffMiddle;
    /**
     * Half the gap between staff lines; the unit for stem lengths, tie offsets, beam spacing and
     * bracket ticks.
     */
    public float halfSpace;
    /**
     * Each unit moves the lyric and dynamics baseline lyricTop up by 10 from the bottom of bounds.
     * Any positive value also moves every hairpin down by 4.
     */
    public int systemShift;
    /**
     * Curve height for ties and slurs. draw sets it to noteSpace * 0.2 before drawing anything, so
     * the curve painters depend on draw having run first.
     */
    public float slurThickness;
    /**
     * Shared measurements and fonts; draw also caches the chord-symbol typeface on it after the
     * first load.
     */
    public TextMetrics metrics;
    /**
     * Staff rectangle on the canvas. drawText and every direct line add its left and top, and its
     * height sets the hairpin, octave-sign and lyric baselines.
     */
    public Rect bounds;
    /**
     * Column layout of the system. When it is null, draw prints clef and key text instead of
     * column content, and drawBeams, drawTuplets and the grace-beam pass draw nothing.
     */
    public ScoreSheet systemLayout;
    public Score sheet;
    /**
     * Its locked flag decides whether keyboard barline extensions go up from staffTop or down from
     * staffBottom. It also moves single-note fingerings to the lyric line.
     */
    public Staff staff;
    public Instrument instrument;
    /**
     * Staff clef. Clef.NEUTRAL selects the register-based branch in draw, and column fingering
     * marks are positioned with this clef rather than a per-chord one.
     */
    public Clef clef;
    public KeySignature keySignature;
    /**
     * Turns on fingering text for upper chords that have exactly one note.
     */
    public boolean showFingerings;
    /**
     * drawLeftBar adds a line from the top of bounds to staffTop, and drawEndBar one from
     * staffBottom to the bottom of bounds, both at bounds.left.
     */
    public boolean drawLeftBar;
    public boolean drawEndBar;
    /**
     * Printed at the top left by draw; the value -1 suppresses it.
     */
    public int measureNumber;
    /**
     * Upper-voice chords in order. upperXs, upperClefs and upperStemTops are indexed in step with
     * it, and the lower lists follow the same pattern.
     */
    public ArrayList upperNotes;
    public ArrayList upperXs;
    public ArrayList lowerNotes;
    public ArrayList lowerXs;
    /**
     * Size set for the staff. staffSize picks beam strokes, hairpin, dynamics and octave-sign
     * constants (only 4 to 8 have values); noteSpace sets slur height and beam stubs; staffHeight
     * places pedal brackets and marks.
     */
    public Placement style;
    public Typeface symbolFont;
    /**
     * Text size for every glyph drawn with symbolFont.
     */
    public float symbolSize;
    public Typeface textFont;
    public Typeface markFont;
    public Typeface directionFont;
    public Typeface chordFont;
    public Typeface dynamicsFont;
    /**
     * Beam layouts searched by findGroupOf and findGroupByRange, this list before lowerGroups.
     * drawBeams expects one in either list for each Bar named in a column's beam lists.
     */
    public ArrayList upperGroups;
    public ArrayList lowerGroups;
    public ArrayList upperTuplets;

    /**
     * Builds a fresh Paint on every call and sets the bold size for the given size. The result is
     * the integer width of the glyph's ink bounds from getTextBounds, not its advance width.
     */
    public static float textWidth(float size, String text) {
        Paint paint = new Paint();
        Rect rect = new Rect();
        paint.setTypeface(TextMetrics.getInstance().musiQwikFont);
        paint.setTextSize(TextMetrics.boldTextSize(size));
        paint.getTextBounds(text, 0, text.length(), rect);
        return rect.width();
    }

    /**
     * Switches on tuplet - 1: type 2 prints "3", type 3 prints "2", and types 4, 5 and 6 print
     * their own value. Any other type, including 0 and 1, yields an empty string.
     */
    public static String beatFlagText(int tuplet) {
        switch (tuplet - 1) {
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

    /**
     * True only when the chord has a measure and both that measure's notes and graceNotes lists
     * are non-empty; a chord without a measure counts as false. noteY and drawTies then take stem
     * direction from the voice instead of from the pitches.
     */
    public static boolean hasTwoVoices(NoteChord chord) {
        Measure measure = chord.measure;
        return measure != null && measure.notes.size() > 0 && measure.graceNotes.size() > 0;
    }

    // Splits the notes into consecutive runs whose duration is at most the given type.
    public static ArrayList splitByDuration(NoteType noteType, List list) {
        // The limit is the tick length of noteType, and a note qualifies when its own
        // durationTicks is not above it.
        short limit = NotationUtil.durationTicks(noteType);
        ArrayList ranges = new ArrayList<>();
        int start = -1;
        // A run closes at the first longer note or at the last index. E.g. for short, short, long,
        // short the result is 0..1 and 3..3; a lone qualifying note forms a one-note range, which
        // the beam painters draw as a stub.
        for (int index = 0; index < list.size(); index++) {
            if (NotationUtil.durationTicks(((BeamNote) list.get(index)).noteStop.duration) <= limit) {
                if (start == -1) {
                    start = index;
                }
                if (index != list.size() - 1) {
                    continue;
                }
                Bar bar = new Bar();
                bar.startIndex = start;
                bar.endIndex = index;
                ranges.add(bar);
            } else {
                if (start == -1) {
                    continue;
                }
                Bar bar = new Bar();
                bar.startIndex = start;
                bar.endIndex = index - 1;
                ranges.add(bar);
            }
            start = -1;
        }
        return ranges;
    }

    /**
     * Looks the chord up with indexOf in its voice's list (voice 1 in upperNotes, any other voice
     * in lowerNotes) and takes the clef at the same index. An entry in clefOverrides replaces that
     * result; Clef.G is returned when neither source has the chord.
     */
    public final Clef directionOf(NoteChord chord) {
        HashMap overrides = clefOverrides;
        Clef result = Clef.G;
        if (chord.voice == 1) {
            int index = upperNotes.indexOf(chord);
            if (index != -1) {
                result = (Clef) upperClefs.get(index);
            }
        } else {
            int index = lowerNotes.indexOf(chord);
            if (index != -1) {
                result = (Clef) lowerClefs.get(index);
            }
        }
        if (overrides.containsKey(chord)) {
            return (Clef) overrides.get(chord);
        }
        return result;
    }

    /**
     * Linear identity search over every note of every beam layout, upper groups first, so a chord
     * found in both lists resolves to the upper group. A null result tells callers the chord is
     * unbeamed, and they estimate its stem instead.
     */
    public final BeamLayout findGroupOf(NoteChord chord) {
        ArrayList groups = upperGroups;
        for (int index = 0; index < groups.size(); index++) {
            BeamLayout group = (BeamLayout) groups.get(index);
            ArrayList notes = group.notes;
            for (int i = 0; i < notes.size(); i++) {
                if (((BeamNote) notes.get(i)).noteStop == chord) {
                    return group;
                }
            }
        }
        ArrayList lower = lowerGroups;
        for (int index = 0; index < lower.size(); index++) {
            BeamLayout group = (BeamLayout) lower.get(index);
            ArrayList notes = group.notes;
            for (int i = 0; i < notes.size(); i++) {
                if (((BeamNote) notes.get(i)).noteStop == chord) {
                    return group;
                }
            }
        }
        return null;
    }

    /**
     * Matches the Bar object by identity, not by its indices. drawBeams must therefore pass the
     * same Bar instances that were stored in layout.bar when the groups were built.
     */
    public final BeamLayout findGroupByRange(Bar bar) {
        ArrayList groups = upperGroups;
        for (int index = 0; index < groups.size(); index++) {
            BeamLayout group = (BeamLayout) groups.get(index);
            if (group.bar == bar) {
                return group;
            }
        }
        ArrayList lower = lowerGroups;
        for (int index = 0; index < lower.size(); index++) {
            BeamLayout group = (BeamLayout) lower.get(index);
            if (group.bar == bar) {
                return group;
            }
        }
        return null;
    }

    /**
     * Finds the tuplet bracket built for a group by identity, searching upperTuplets first.
     * drawTuplets reads the result's fields directly, so every group a column lists needs a
     * matching Glyph.
     */
    public final Glyph findStemOf(BeamGroup beamGroup) {
        ArrayList upper = upperTuplets;
        for (int index = 0; index < upper.size(); index++) {
            Glyph glyph = (Glyph) upper.get(index);
            if (glyph.group == beamGroup) {
                return glyph;
            }
        }
        ArrayList lower = lowerTuplets;
        for (int index = 0; index < lower.size(); index++) {
            Glyph glyph = (Glyph) lower.get(index);
            if (glyph.group == beamGroup) {
                return glyph;
            }
        }
        return null;
    }

    /**
     * Takes the highest register (highest true) or the lowest one among the chord's notes and
     * converts it with pitchToY. A chord with no notes leaves register at -1, which pitchToY turns
     * into staffTop + 10 * halfSpace.
     */
    public final float stemEndY(NoteChord chord, boolean highest) {
        int register;
        if (highest) {
            ArrayList notes = chord.notes;
            register = -1;
            for (int index = 0; index < notes.size(); index++) {
                int value = InstrumentTables.registerOf(((Note) notes.get(index)).pitch);
                if (register == -1) {
                    register = value;
                    continue;
                }
                register = Math.max(register, value);
            }
        } else {
            ArrayList notes = chord.notes;
            register = -1;
            for (int index = 0; index < notes.size(); index++) {
                int value = InstrumentTables.registerOf(((Note) notes.get(index)).pitch);
                if (register == -1) {
                    register = value;
                    continue;
                }
                register = Math.min(register, value);
            }
        }
        return pitchToY(register);
    }

    /**
     * Positions the chord's highest pitch when top is true, its lowest otherwise. The stem flag
     * passed on is voice == 1 in a two-voice measure and isStemFlipped(clef) in any other measure.
     */
    public final int noteY(Clef clef, NoteChord chord, boolean top) {
        int pitch = top ? chord.maxPitch() : chord.minPitch();
        boolean stemUp;
        if (hasTwoVoices(chord)) {
            stemUp = chord.voice == 1;
        } else {
            stemUp = chord.isStemFlipped(clef);
        }
        return (int) TextMetrics.computePianoSheetNotePosition(pitch, clef, staffTop, halfSpace, stemUp);
    }

    /**
     * Same position call as noteY but for one pitch, with the stem flag chosen by the caller.
     * drawTies uses it per note, so each tie follows the side chosen for that note.
     */
    public final int pitchY(int pitch, boolean stemUp, Clef clef) {
        return (int) TextMetrics.computePianoSheetNotePosition(pitch, clef, staffTop, halfSpace, stemUp);
    }

    /**
     * For a voice-1 chord whose upperNotes index is below the size of upperStemTops, returns the
     * smaller (higher on screen) of its stored stem top and staffTop; every other chord gets
     * staffTop. E.g. staffTop 20 with a stored top of 8 gives 8, and with 25 gives 20.
     */
    public final float clampedOffset(NoteChord chord) {
        ArrayList tops = upperStemTops;
        float result = staffTop;
        if (chord.voice == 1) {
            int index = upperNotes.indexOf(chord);
            if (index < tops.size()) {
                float top = (Float) tops.get(index);
                float limit = staffTop;
                if (top < limit) {
                    return top;
                }
                return limit;
            }
        }
        return result;
    }

    /**
     * Register 50 is passed through unchanged as y 50. Otherwise each register step below 9 moves
     * one halfSpace down from staffTop. E.g. staffTop 20, halfSpace 4: register 9 gives 20,
     * register 5 gives 36 and register 11 gives 12.
     */
    public final int pitchToY(int register) {
        if (register == 50) {
            return 50;
        }
        return (int) ((9 - register) * halfSpace + staffTop);
    }

    /**
     * Lays out one beam over list[startIndex..endIndex] of the bar. Each note gets a stem x, a
     * head y (stemStarts) and a stem end on the beam line (stemEnds). The range must hold at least
     * one note, because its first and last entries anchor the slope.
     */
    public final BeamLayout buildBeamGroup(Bar bar, ArrayList list, boolean useRange) {
        BeamLayout layout = new BeamLayout();
        layout.bar = bar;
        layout.notes = new ArrayList<>();
        Placement style = this.style;
        float stemWidth = TextMetrics.accidentalScale(style.staffSize);
        float headWidth = TextMetrics.clefSize(style.staffSize);
        boolean up = bar.stemUp;
        ArrayList chords = new ArrayList<>();
        ArrayList xs = new ArrayList<>();
        ArrayList heads = new ArrayList<>();
        ArrayList ends = new ArrayList<>();
        for (int index = bar.startIndex; index <= bar.endIndex; index++) {
            BeamNote note = (BeamNote) list.get(index);
            layout.notes.add(note);
            NoteChord chord = note.noteStop;
            chords.add(chord);
            // Both branches turn registers into y with InstrumentTables.interpolate. Only the
            // useRange branch follows bar.stemUp when placing stems.
            if (useRange) {
                int high;
                int low;
                // Rests have no pitches, so they use register 5 here (register 3 in the other
                // branch). Every index therefore still gets an x, a head and an end.
                if (chord.isRest()) {
                    high = 5;
                    low = 5;
                } else {
                    ArrayList notes = chord.notes;
                    high = -1;
                    low = -1;
                    for (int i = 0; i < notes.size(); i++) {
                        int register = InstrumentTables.registerOf(((Note) notes.get(i)).pitch);
                        if (high == -1) {
                            high = register;
                        } else {
                            high = Math.max(high, register);
                        }
                        if (low == -1) {
                            low = register;
                        } else {
                            low = Math.min(low, register);
                        }
                    }
                }
                // Up stems sit at note.x + headWidth - 1.5 stemWidth, start at the lowest note and
                // reach six half-spaces above the highest. Down stems sit at note.x + 0.055
                // staffSize, start at the highest note and end six half-spaces below the lowest.
                if (up) {
                    xs.add(note.x + headWidth - 1.5F * stemWidth);
                    heads.add(InstrumentTables.interpolate(staffTop, halfSpace, low));
                    ends.add(InstrumentTables.interpolate(staffTop, halfSpace, high) - halfSpace * 6.0F);
                } else {
                    xs.add(style.staffSize * 0.055F + note.x);
                    heads.add(InstrumentTables.interpolate(staffTop, halfSpace, high));
                    ends.add(halfSpace * 6.0F + InstrumentTables.interpolate(staffTop, halfSpace, low));
                }
            } else {
                int high;
                int low;
                if (chord.isRest()) {
                    high = 3;
                    low = 3;
                } else {
                    ArrayList notes = chord.notes;
                    high = -1;
                    low = -1;
                    for (int i = 0; i < notes.size(); i++) {
                        int register = InstrumentTables.registerOf(((Note) notes.get(i)).pitch);
                        if (high == -1) {
                            high = register;
                        } else {
                            high = Math.max(high, register);
                        }
                        if (low != -1) {
                            register = Math.min(low, register);
                        }
                        low = register;
                    }
                }
                // Every stem in this branch is laid out as a down stem: x at note.x + 0.07
                // staffSize, head at the highest note, raw end six half-spaces below the lowest.
                xs.add(style.staffSize * 0.07F + note.x);
                heads.add(InstrumentTables.interpolate(staffTop, halfSpace, high));
                ends.add(halfSpace * 6.0F + InstrumentTables.interpolate(staffTop, halfSpace, low));
            }
        }
        float firstX = (Float) xs.get(0);
        float lastX = (Float) AssetHelper.fromEnd(xs, 1);
        float firstEnd = (Float) ends.get(0);
        // The slope runs through the first and last raw stem ends and is clamped to ±0.15 when
        // more than three notes share the beam, ±0.3 otherwise. E.g. ends 40 and 36 over x 0 to 20
        // give -0.2, which three notes keep unchanged.
        float slope = ((Float) AssetHelper.fromEnd(ends, 1) - firstEnd) / (lastX - firstX);
        float limit = xs.size() > 3 ? 0.15F : 0.3F;
        if (slope > limit) {
            slope = limit;
        } else if (slope < -limit) {
            slope = -limit;
        }
        // The line first passes through the first stem end. Each later note then moves the
        // intercept so the line never sits on the head side of that stem's end. Continuing the
        // example with up stems: a middle end of 30 at x 10 lies above the line's 38, so the
        // intercept becomes 32.
        float intercept = firstEnd - firstX * slope;
        for (int index = 1; index < xs.size(); index++) {
            float x = (Float) xs.get(index);
            float end = (Float) ends.get(index);
            float offset = x * slope;
            float lineY = offset + intercept;
            if (up && lineY > end || !up && lineY < end) {
                intercept = end - offset;
            }
        }
        // The raw ends are discarded so every stem stops exactly on the beam; in the example the
        // ends become 32, 30 and 28. drawBeams draws the primary beam between the first and last
        // of these.
        ends.clear();
        for (int index = 0; index < xs.size(); index++) {
            ends.add((Float) xs.get(index) * slope + intercept);
        }
        layout.xs = xs;
        layout.stemStarts = heads;
        layout.stemEnds = ends;
        layout.slope = slope;
        layout.intercept = intercept;
        layout.stemUp = up;
        return layout;
    }

    /**
     * Beam layout built from pitch positions of the clef-based helper rather than from registers.
     * With grace true it serves grace beams (half head width, three half-space stems, direction
     * from the pitch range). With grace false it serves main beams and also records stem tops for
     * the upper voice.
     */
    public final BeamLayout buildTabBeamGroup(Bar bar, List list, boolean upper, boolean grace) {
        BeamLayout layout = new BeamLayout();
        layout.bar = bar;
        layout.notes = new ArrayList<>();
        Placement style = this.style;
        float stemWidth = TextMetrics.accidentalScale(style.staffSize);
        float headWidth = TextMetrics.clefSize(style.staffSize);
        if (grace) {
            headWidth *= 0.5F;
        }
        // Every note in the beam is positioned with the clef directionOf gives for the first note.
        Clef clef = directionOf(((BeamNote) list.get(bar.startIndex)).noteStop);
        int stemSpaces = grace ? 3 : 6;
        // Rests are skipped here, so a range made only of rests leaves lowest and highest at -1.
        int lowest = -1;
        int highest = -1;
        for (int index = bar.startIndex; index <= bar.endIndex; index++) {
            BeamNote note = (BeamNote) list.get(index);
            layout.notes.add(note);
            NoteChord chord = note.noteStop;
            if (!chord.isRest()) {
                if (lowest == -1) {
                    lowest = chord.minPitch();
                } else {
                    lowest = Math.min(lowest, chord.minPitch());
                }
                if (highest == -1) {
                    highest = chord.maxPitch();
                } else {
                    highest = Math.max(highest, chord.maxPitch());
                }
            }
        }
        boolean up;
        // Grace beams pick direction by which end of the range is nearer a clef-dependent middle
        // value (13 for G, 14 for C, 15 otherwise): up when the top pitch is no farther above it
        // than the bottom pitch is below. E.g. G clef, pitches 8 to 16: 16 - 13 = 3 <= 13 - 8 = 5,
        // so stems go up.
        if (grace) {
            int middle;
            if (clef == Clef.G) {
                middle = 13;
            } else if (clef == Clef.C) {
                middle = 14;
            } else {
                middle = 15;
            }
            up = highest - middle <= middle - lowest;
        } else {
            up = bar.stemUp;
        }
        ArrayList xs = new ArrayList<>();
        ArrayList heads = new ArrayList<>();
        ArrayList ends = new ArrayList<>();
        for (int index = bar.startIndex; index <= bar.endIndex; index++) {
            BeamNote note = (BeamNote) list.get(index);
            NoteChord chord = note.noteStop;
            int headPitch;
            int endPitch;
            // Rests take that same middle value, two lower for the lower voice, with head and raw
            // end at one spot before the stem length is added.
            if (chord.isRest()) {
                if (clef == Clef.G) {
                    headPitch = 13;
                } else if (clef == Clef.C) {
                    headPitch = 14;
                } else {
                    headPitch = 15;
                }
                if (!upper) {
                    headPitch -= 2;
                }
                endPitch = headPitch;
            } else {
                headPitch = up ? chord.minPitch() : chord.maxPitch();
                endPitch = up ? chord.maxPitch() : chord.minPitch();
            }
            // Stem x: grace up stems at note.x plus the halved head width, main up stems at note.x
            // + headWidth - 1.5 stemWidth, and every down stem at note.x.
            xs.add(grace ? up ? note.x + headWidth : note.x : up ? note.x + headWidth - 1.5F * stemWidth : note.x);
            heads.add(TextMetrics.computePianoSheetNotePosition(headPitch, clef, staffTop, halfSpace, up));
            float endY = TextMetrics.computePianoSheetNotePosition(endPitch, clef, staffTop, halfSpace, up);
            // The stem extends stemSpaces half-spaces (6, or 3 for grace) beyond the pitch
            // farthest from the head, with two extra for S64TH notes.
            float length = (chord.duration != NoteType.S64TH ? stemSpaces : stemSpaces + 2) * halfSpace;
            ends.add(up ? endY - length : endY + length);
        }
        float firstX = (Float) xs.get(0);
        float lastX = (Float) AssetHelper.fromEnd(xs, 1);
        float firstEnd = (Float) ends.get(0);
        float slope = ((Float) AssetHelper.fromEnd(ends, 1) - firstEnd) / (lastX - firstX);
        // Slope clamping and the intercept push follow the same rules and the same worked example
        // as buildBeamGroup.
        float limit = xs.size() > 3 ? 0.15F : 0.3F;
        if (slope > limit) {
            slope = limit;
        } else if (slope < -limit) {
            slope = -limit;
        }
        float intercept = firstEnd - firstX * slope;
        for (int index = 1; index < xs.size(); index++) {
            float x = (Float) xs.get(index);
            float end = (Float) ends.get(index);
            float offset = x * slope;
            float lineY = offset + intercept;
            if (up ? lineY > end : lineY < end) {
                intercept = end - offset;
            }
        }
        ends.clear();
        for (int index = 0; index < xs.size(); index++) {
            float y = (Float) xs.get(index) * slope + intercept;
            ends.add(y);
            // For main beams in the upper voice, each chord's stem top goes into upperStemTops at
            // its upperNotes index: the beam y for up stems, 7 higher unless tupletType is 1, or
            // the head y for down stems. The chord must be in upperNotes, and the list must
            // already have that index.
            if (!grace) {
                NoteChord chord = ((BeamNote) list.get(bar.startIndex + index)).noteStop;
                if (upper) {
                    if (!up) {
                        y = (Float) heads.get(index);
                    }
                    if (up && bar.tupletType != 1) {
                        y -= 7.0F;
                    }
                    int position = upperNotes.indexOf(chord);
                    upperStemTops.set(position, y);
                }
            }
        }
        layout.xs = xs;
        layout.stemStarts = heads;
        layout.stemEnds = ends;
        layout.slope = slope;
        layout.intercept = intercept;
        layout.stemUp = up;
        return layout;
    }

    /**
     * Builds a straight reference line for a slur or bracket over chords from..to of one voice. It
     * gathers each chord's vertical extent, picks the side, and fits a line with
     * ScoreHelper.fitLine to that side's edge; the span runs from the first chord's x to the last
     * one's.
     */
    public final CurveSpan computeCurve(int from, int to, boolean upper) {
        ArrayList xs = new ArrayList<>();
        ArrayList lows = new ArrayList<>();
        ArrayList highs = new ArrayList<>();
        // minY starts at 10000 and maxY at -1 so the first chord sets both.
        float minY = 10000.0F;
        float maxY = -1.0F;
        for (int index = from; index <= to; index++) {
            NoteChord chord = (NoteChord) (upper ? upperNotes : lowerNotes).get(index);
            Clef chordClef = (Clef) (upper ? upperClefs : lowerClefs).get(index);
            xs.add((Float) (upper ? upperXs : lowerXs).get(index));
            BeamLayout group = findGroupOf(chord);
            float low;
            float high;
            // Extent per chord: a beamed chord spans from its head to the beam. An unbeamed chord
            // with a stem spans its head plus six half-spaces in the stem's direction, and a
            // stemless chord spans its top and bottom heads.
            if (group != null) {
                low = 0.0F;
                high = 0.0F;
                for (int i = 0; i < group.notes.size(); i++) {
                    if (((BeamNote) group.notes.get(i)).noteStop == chord) {
                        low = Math.min((Float) group.stemStarts.get(i), (Float) group.stemEnds.get(i));
                        high = Math.max((Float) group.stemStarts.get(i), (Float) group.stemEnds.get(i));
                    }
                }
            } else if (chord.hasStem()) {
                if (chord.isStemFlipped(chordClef)) {
                    high = TextMetrics.computePianoSheetNotePosition(chord.minPitch(), chordClef, staffTop, halfSpace, true);
                    low = high - halfSpace * 6.0F;
                } else {
                    low = TextMetrics.computePianoSheetNotePosition(chord.maxPitch(), chordClef, staffTop, halfSpace, false);
                    high = halfSpace * 6.0F + low;
                }
            } else {
                low = TextMetrics.computePianoSheetNotePosition(chord.maxPitch(), chordClef, staffTop, halfSpace, false);
                high = TextMetrics.computePianoSheetNotePosition(chord.minPitch(), chordClef, staffTop, halfSpace, false);
            }
            lows.add(low);
            highs.add(high);
            minY = Math.min(minY, low);
            maxY = Math.max(maxY, high);
        }
        float middle = staffMiddle;
        // above is chosen when the notes reach at least as far below staffMiddle as above it, so
        // the curve goes on the side they reach least. E.g. middle 20, minY 5, maxY 30: 15 <= 10
        // fails, so the curve goes below and is fitted to the highs.
        boolean above = middle - minY <= maxY - middle;
        LineFit fit = ScoreHelper.fitLine(xs, !above ? highs : lows, above, xs.size() > 3 ? 0.15F : 0.3F);
        float startX = (Float) xs.get(0);
        float startY = fit.slope * startX + fit.intercept;
        float endX = (Float) AssetHelper.fromEnd(xs, 1);
        float endY = fit.slope * endX + fit.intercept;
        CurveSpan span = new CurveSpan();
        span.startX = startX;
        span.startY = startY;
        span.endX = endX;
        span.endY = endY;
        span.above = above;
        // count is the number of chords spanned; the slur painters double the curve height when it
        // exceeds 2.
        span.count = to - from + 1;
        return span;
    }

    /**
     * Same fitting as computeCurve, for the neutral clef. Heights come from registers via stemEndY
     * instead of clef positions, and no clef list is read.
     */
    public final CurveSpan computeArcCurve(int from, int to, boolean upper) {
        ArrayList xs = new ArrayList<>();
        ArrayList lows = new ArrayList<>();
        ArrayList highs = new ArrayList<>();
        float minY = 10000.0F;
        float maxY = -1.0F;
        for (int index = from; index <= to; index++) {
            NoteChord chord = (NoteChord) (upper ? upperNotes : lowerNotes).get(index);
            xs.add((Float) (upper ? upperXs : lowerXs).get(index));
            BeamLayout group = findGroupOf(chord);
            float low;
            float high;
            if (group != null) {
                low = 0.0F;
                high = 0.0F;
                for (int i = 0; i < group.notes.size(); i++) {
                    if (((BeamNote) group.notes.get(i)).noteStop == chord) {
                        low = Math.min((Float) group.stemStarts.get(i), (Float) group.stemEnds.get(i));
                        high = Math.max((Float) group.stemStarts.get(i), (Float) group.stemEnds.get(i));
                    }
                }
            } else if (chord.hasStem()) {
                // An unbeamed stemmed chord that fitsSingleStaff spans six half-spaces above its
                // highest register. A chord that does not, and any stemless chord, spans six
                // half-spaces below its lowest.
                if (InstrumentTables.fitsSingleStaff(chord)) {
                    high = stemEndY(chord, true);
                    low = high - halfSpace * 6.0F;
                } else {
                    low = stemEndY(chord, false);
                    high = halfSpace * 6.0F + low;
                }
            } else {
                low = stemEndY(chord, false);
                high = halfSpace * 6.0F + low;
            }
            lows.add(low);
            highs.add(high);
            minY = Math.min(minY, low);
            maxY = Math.max(maxY, high);
        }
        float middle = staffMiddle;
        boolean above = middle - minY <= maxY - middle;
        LineFit fit = ScoreHelper.fitLine(xs, !above ? highs : lows, above, xs.size() > 3 ? 0.15F : 0.3F);
        float startX = (Float) xs.get(0);
        float startY = fit.slope * startX + fit.intercept;
        float endX = (Float) AssetHelper.fromEnd(xs, 1);
        float endY = fit.slope * endX + fit.intercept;
        CurveSpan span = new CurveSpan();
        span.startX = startX;
        span.startY = startY;
        span.endX = endX;
        span.endY = endY;
        span.above = above;
        span.count = to - from + 1;
        return span;
    }

    /**
     * Places the tuplet bracket for list[startIndex..endIndex] on the neutral staff, above the
     * upper voice and below the lower one, and leaves a gap in the middle where drawTuplets prints
     * the number.
     */
    public final Glyph buildNeutralTuplet(BeamGroup group, ArrayList list, boolean upper) {
        Glyph glyph = new Glyph();
        glyph.group = group;
        new ArrayList<>();
        float headWidth = TextMetrics.clefSize(style.staffSize);
        Clef chordClef = directionOf(((BeamNote) list.get(group.startIndex)).noteStop);
        ArrayList xs = new ArrayList<>();
        ArrayList ys = new ArrayList<>();
        for (int index = group.startIndex; index <= group.endIndex; index++) {
            BeamNote note = (BeamNote) list.get(index);
            NoteChord chord = note.noteStop;
            xs.add(note.x);
            float y;
            // Rests sit at fixed heights: four half-spaces above staffTop for the upper voice,
            // eight below staffBottom for the lower.
            if (chord.isRest()) {
                if (upper) {
                    y = staffTop - halfSpace * 4.0F;
                } else {
                    y = staffBottom + halfSpace * 8.0F;
                }
            } else if (upper) {
                int register = InstrumentTables.registerOf(InstrumentTables.topPitch(chord));
                float candidate = InstrumentTables.interpolate(staffTop, halfSpace, register) - halfSpace * 3.0F;
                if (chord.hasStem() && (hasTwoVoices(chord) || chord.isStemFlipped(chordClef))) {
                    candidate -= halfSpace * 6.0F;
                }
                y = staffTop - halfSpace * 2.0F;
                if (!(candidate > y)) {
                    y = candidate;
                }
            } else {
                // Lower notes: two half-spaces below the bottom register, six more with a stem,
                // and never higher than four half-spaces below staffBottom.
                int register = InstrumentTables.registerOf(InstrumentTables.bottomPitch(chord));
                float noteTop = InstrumentTables.interpolate(staffTop, halfSpace, register);
                y = halfSpace * 2.0F + noteTop;
                if (chord.hasStem()) {
                    y = halfSpace * 6.0F + y;
                }
                float limit = staffBottom + halfSpace * 4.0F;
                if (y < limit) {
                    y = limit;
                }
            }
            ys.add(y);
        }
        // The bracket starts 1 unit left of the first note (half a head for the lower voice). It
        // ends a head width plus 1 past the last note (one head width for the lower voice).
        float startX = (Float) xs.get(0) - (upper ? 1.0F : headWidth / 2.0F);
        float endX = (Float) AssetHelper.fromEnd(xs, 1) + (upper ? 1.0F + headWidth : headWidth);
        float startY = (Float) ys.get(0);
        // Slope from the first to the last note y over the widened span, clamped as for beams. The
        // intercept is then pushed so the line stays outside every note, above for the upper voice
        // and below for the lower.
        float slope = ((Float) AssetHelper.fromEnd(ys, 1) - startY) / (endX - startX);
        float limit = xs.size() > 3 ? 0.15F : 0.3F;
        if (slope > limit) {
            slope = limit;
        } else if (slope < -limit) {
            slope = -limit;
        }
        float startOffset = slope * startX;
        float intercept = startY - startOffset;
        for (int index = 1; index < xs.size(); index++) {
            float x = (Float) xs.get(index);
            float y = (Float) ys.get(index);
            float offset = x * slope;
            float lineY = offset + intercept;
            if (upper ? lineY > y : lineY < y) {
                intercept = y - offset;
            }
        }
        glyph.startX = startX;
        glyph.startY = startOffset + intercept;
        glyph.endX = endX;
        glyph.endY = slope * endX + intercept;
        // The number gap spans 0.75 head width either side of the bracket's centre. Both gap ends
        // lie on the fitted line, so the two drawn halves stay collinear.
        float center = (startX + endX) / 2.0F;
        float gap = headWidth * 0.75F;
        glyph.gapStartY = (glyph.gapStartX = center - gap) * slope + intercept;
        glyph.gapEndY = slope * (glyph.gapEndX = center + gap) + intercept;
        return glyph;
    }

    /**
     * Clef-based form of buildNeutralTuplet. The bracket goes below only for the lower voice of a
     * two-voice measure, judged from the first chord; every other group gets it above.
     */
    public final Glyph buildTuplet(BeamGroup group, ArrayList list, boolean upper) {
        Glyph glyph = new Glyph();
        glyph.group = group;
        new ArrayList<>();
        float headWidth = TextMetrics.clefSize(style.staffSize);
        NoteChord first = ((BeamNote) list.get(group.startIndex)).noteStop;
        Clef chordClef = directionOf(first);
        boolean twoVoices = hasTwoVoices(first);
        boolean below = twoVoices && !upper;
        ArrayList xs = new ArrayList<>();
        ArrayList ys = new ArrayList<>();
        for (int index = group.startIndex; index <= group.endIndex; index++) {
            BeamNote note = (BeamNote) list.get(index);
            NoteChord chord = note.noteStop;
            xs.add(note.x);
            float y;
            if (chord.isRest()) {
                if (below) {
                    y = halfSpace * 8.0F + staffBottom;
                } else {
                    y = staffTop - halfSpace * 4.0F;
                }
            } else if (below) {
                // Below: two half-spaces under the lowest head, six more with a stem, and never
                // higher than four half-spaces below staffBottom.
                float noteTop = TextMetrics.computePianoSheetNotePosition(chord.minPitch(), chordClef, staffTop, halfSpace, false);
                y = halfSpace * 2.0F + noteTop;
                if (chord.hasStem()) {
                    y = halfSpace * 6.0F + y;
                }
                float limit = staffBottom + halfSpace * 4.0F;
                if (y < limit) {
                    y = limit;
                }
            } else {
                // Above: three half-spaces over the highest head, six more for up stems, and never
                // lower than two half-spaces above staffTop.
                y = TextMetrics.computePianoSheetNotePosition(chord.maxPitch(), chordClef, staffTop, halfSpace, false) - halfSpace * 3.0F;
                if (chord.hasStem() && (twoVoices || chord.isStemFlipped(chordClef))) {
                    y -= halfSpace * 6.0F;
                }
                float limit = staffTop - halfSpace * 2.0F;
                if (y > limit) {
                    y = limit;
                }
            }
            ys.add(y);
        }
        float startX = (Float) xs.get(0) - (below ? headWidth / 2.0F : 1.0F);
        float endX = (Float) AssetHelper.fromEnd(xs, 1) + (below ? headWidth : 1.0F + headWidth);
        float startY = (Float) ys.get(0);
        float slope = ((Float) AssetHelper.fromEnd(ys, 1) - startY) / (endX - startX);
        float limit = xs.size() > 3 ? 0.15F : 0.3F;
        if (slope > limit) {
            slope = limit;
        } else if (slope < -limit) {
            slope = -limit;
        }
        float startOffset = slope * startX;
        float intercept = startY - startOffset;
        for (int index = 1; index < xs.size(); index++) {
            float x = (Float) xs.get(index);
            float y = (Float) ys.get(index);
            float offset = x * slope;
            float lineY = offset + intercept;
            if (!below ? lineY > y : lineY < y) {
                intercept = y - offset;
            }
        }
        glyph.startX = startX;
        glyph.startY = startOffset + intercept;
        glyph.endX = endX;
        glyph.endY = slope * endX + intercept;
        float center = (startX + endX) / 2.0F;
        float gap = headWidth * 0.75F;
        glyph.gapStartY = (glyph.gapStartX = center - gap) * slope + intercept;
        glyph.gapEndY = slope * (glyph.gapEndX = center + gap) + intercept;
        return glyph;
    }

    /**
     * Paints the staff in a fixed order. First come column content from systemLayout (or clef and
     * key text when it is null), the five staff lines and the closing barline. Then comes either
     * the neutral-clef set or the full clefed set, and last the connector lines, measure number
     * and per-chord text.
     */
    public final void draw(Canvas canvas) {
        Typeface measureFont = markFont;
        Rect bounds = this.bounds;
        Placement style = this.style;
        // Every curve painter called below reads slurThickness, so it is set before anything is
        // drawn.
        slurThickness = style.noteSpace * 0.2F;
        TextMetrics metrics = this.metrics;
        // noteSpan, 2.75 staffSize, both centres full-measure rests and pulls repeat-end barlines
        // left of the column edge.
        float noteSpan = style.staffSize * 2.75F;
        float headWidth = TextMetrics.clefSize(style.staffSize);
        ScoreSheet layout = systemLayout;
        float closingWidth;
        int closingGlyph;
        if (layout != null) {
            List columns = layout.columns;
            // columnX accumulates column widths so each column draws at its own offset. It
            // advances only after the column's glyphs, so jump texts and barlines that follow use
            // the column's right edge.
            float columnX = 0.0F;
            closingWidth = 0.0F;
            closingGlyph = 0;
            for (int index = 0; index < columns.size(); index++) {
                Column column = (Column) columns.get(index);
                // A tempo column draws the glyph "q" in the musiSync font, then "= bpm" 7 units to
                // its right near the top.
                if (column.showTempo) {
                    short bpm = column.measure.tempo;
                    drawText(canvas, "q", columnX + 3.0F, 11.0F, -16777216, metrics.musiSyncFont, TextMetrics.tieOffset(style.staffSize));
                    float tempoSize = TextMetrics.restOffset(style.staffSize);
                    drawText(canvas, AssetHelper.join("= ", bpm), columnX + 10.0F, 9.0F, -16777216, textFont, tempoSize);
                }
                ChordSymbol chordSymbol = column.chordSymbol;
                if (chordSymbol != null) {
                    drawStaffText(canvas, chordSymbol.text, columnX + chordSymbol.x);
                }
                AccidentalPlacement accidentals = column.accidentals;
                // Accidentals come either as one text or, when that text is null, as two texts
                // with their own x positions.
                if (accidentals != null) {
                    String accidentalText = accidentals.text;
                    if (accidentalText != null) {
                        drawStaffText(canvas, accidentalText, columnX + accidentals.x);
                    } else {
                        drawStaffText(canvas, accidentals.text1, columnX + accidentals.x1);
                        drawStaffText(canvas, accidentals.text2, columnX + accidentals.x2);
                    }
                }
                float markX;
                // Only the first column draws its repeat-start glyph here, at repeatStartX, and
                // its ending bracket and jump symbols then start from that x. Repeat starts of
                // later columns appear as barline glyphs of the column before them.
                if (index == 0 && column.repeatStart) {
                    drawStaffText(canvas, "#", column.repeatStartX);
                    markX = column.repeatStartX;
                } else {
                    markX = columnX;
                }
                int ending = column.ending;
                // Ending 2 draws a bracket labelled "1" and ending 3 one labelled "2": a vertical
                // line from staffTop up to y 10 and a horizontal line across the column. In a
                // first column without a repeat start the bracket begins 30 in and is 30 shorter;
                // with one it begins at repeatStartX and is shortened by that amount.
                if (ending == 2 || ending == 3) {
                    float lineLength = column.width;
                    float lineX;
                    if (index == 0) {
                        if (!column.repeatStart) {
                            lineLength -= 30.0F;
                            lineX = markX + 30.0F;
                        } else {
                            lineLength -= column.repeatStartX;
                            lineX = markX;
                        }
                    } else {
                        lineX = markX;
                    }
                    boolean firstEnding = ending == 2;
                    Paint endingPaint = new Paint();
                    endingPaint.setStrokeWidth(0.5F);
                    float verticalX = bounds.left + lineX;
                    int boundsTop = bounds.top;
                    canvas.drawLine(verticalX, staffTop + boundsTop, verticalX, boundsTop + 10, endingPaint);
                    float horizontalX = bounds.left + lineX;
                    float horizontalY = bounds.top + 10;
                    canvas.drawLine(horizontalX, horizontalY, horizontalX + lineLength, horizontalY, endingPaint);
                    String endingLabel = firstEnding ? "1" : "2";
                    float endingSize = TextMetrics.stemLength(style.staffSize);
                    drawText(canvas, endingLabel, lineX + 1.0F, 17.0F, -16777216, directionFont, endingSize);
                }
                int jump = column.jump;
                int jumpOffset = 25;
                // Jump 2 and jump 3 each draw a symbol glyph at the mark x, shifted 25 right in a
                // first column that has no repeat start.
                if (jump == 2) {
                    drawStaffText(canvas, "Y", markX + (index == 0 && !column.repeatStart ? 25 : 0));
                }
                if (column.jump == 3) {
                    if (index != 0 || column.repeatStart) {
                        jumpOffset = 0;
                    }
                    drawStaffText(canvas, "Z", markX + jumpOffset);
                }
                String rehearsalText = column.rehearsalText;
                if (rehearsalText != null && rehearsalText.length() > 0) {
                    columns.get(0);
                    drawText(canvas, column.rehearsalText, columnX + 10.0F, 2.0F, -16777216, markFont, TextMetrics.stemLength(style.staffSize));
                }
                ArrayList columnUpper = column.upperNotes;
                for (int i = 0; i < columnUpper.size(); i++) {
                    BeamNote note = (BeamNote) columnUpper.get(i);
                    if (note.glyphs != null) {
                        NoteChord chord = note.noteStop;
                        // Full-measure rests ignore their glyph x and are centred in the column:
                        // column.centerX() plus the column offset, minus half of noteSpan.
                        boolean centered = chord != null && chord.isFullMeasureRest();
                        ArrayList glyphs = note.glyphs;
                        for (int g = 0; g < glyphs.size(); g++) {
                            GlyphSpec spec = (GlyphSpec) glyphs.get(g);
                            float glyphX;
                            if (centered) {
                                glyphX = column.centerX() + columnX - noteSpan / 2.0F;
                            } else {
                                glyphX = columnX + spec.x;
                            }
                            // Raised glyphs use staffBottom minus the glyph's offset as baseline;
                            // the others sit on staffBottom itself.
                            if (spec.raised) {
                                drawRaisedSymbol(canvas, spec.glyph, glyphX, -spec.offset);
                            } else {
                                drawSymbol(canvas, spec.glyph, glyphX);
                            }
                        }
                        ArrayList marks = note.marks;
                        if (marks != null) {
                            for (int m = 0; m < marks.size(); m++) {
                                NoteMark mark = (NoteMark) marks.get(m);
                                float markTextX = columnX + mark.x;
                                Note markNote = mark.note;
                                byte pitch = markNote.pitch;
                                // Fingering marks go at the note's position for the staff clef,
                                // nudged down by 0.7 for high marks, 2.2 for low ones and 1.4
                                // otherwise, in a 6-point font.
                                float markY = TextMetrics.computePianoSheetNotePosition(pitch, clef, staffTop, halfSpace, false) + (mark.high ? 0.7F : mark.low ? 2.2F : 1.4F);
                                drawText(canvas, markNote.finger, markTextX, markY, -16777216, textFont, 6.0F);
                            }
                        }
                        ArrayList graceNotes = note.graceNotes;
                        if (graceNotes != null) {
                            for (int n = 0; n < graceNotes.size(); n++) {
                                ArrayList graceGlyphs = ((BeamNote) graceNotes.get(n)).glyphs;
                                for (int g = 0; g < graceGlyphs.size(); g++) {
                                    GlyphSpec spec = (GlyphSpec) graceGlyphs.get(g);
                                    drawRaisedSymbol(canvas, spec.glyph, columnX + spec.x, -spec.offset);
                                }
                            }
                        }
                        // Pedal types 2 and 3 each draw one symbol glyph at the note x, with its
                        // baseline 5 above style.staffHeight.
                        int markType = note.noteStop.pedalType;
                        if (markType == 2 || markType == 3) {
                            drawText(canvas, "" + (markType == 2 ? '\u0972' : '\u0973'), columnX + note.x, style.staffHeight - 5.0F, -16777216, symbolFont, symbolSize);
                        }
                    }
                }
                // Lower-voice notes get the same glyph and grace-glyph drawing as the upper voice,
                // but no fingering marks or pedal glyphs.
                ArrayList columnLower = column.lowerNotes;
                for (int i = 0; i < columnLower.size(); i++) {
                    BeamNote note = (BeamNote) columnLower.get(i);
                    if (note.glyphs != null) {
                        NoteChord chord = note.noteStop;
                        boolean centered = chord != null && chord.isFullMeasureRest();
                        ArrayList glyphs = note.glyphs;
                        for (int g = 0; g < glyphs.size(); g++) {
                            GlyphSpec spec = (GlyphSpec) glyphs.get(g);
                            float glyphX;
                            if (centered) {
                                glyphX = column.centerX() + columnX - noteSpan / 2.0F;
                            } else {
                                glyphX = columnX + spec.x;
                            }
                            if (spec.raised) {
                                drawRaisedSymbol(canvas, spec.glyph, glyphX, -spec.offset);
                            } else {
                                drawSymbol(canvas, spec.glyph, glyphX);
                            }
                        }
                        ArrayList graceNotes = note.graceNotes;
                        if (graceNotes != null) {
                            for (int n = 0; n < graceNotes.size(); n++) {
                                ArrayList graceGlyphs = ((BeamNote) graceNotes.get(n)).glyphs;
                                for (int g = 0; g < graceGlyphs.size(); g++) {
                                    GlyphSpec spec = (GlyphSpec) graceGlyphs.get(g);
                                    drawRaisedSymbol(canvas, spec.glyph, columnX + spec.x, -spec.offset);
                                }
                            }
                        }
                    }
                }
                // An end glyph sits three head widths left of the column's right edge.
                GlyphSpec endGlyph = column.endGlyph;
                if (endGlyph != null) {
                    drawSymbol(canvas, endGlyph.glyph, columnX + column.width - headWidth * 3.0F);
                }
                columnX += column.width;
                String jumpText;
                // Jump values 4 to 11 map to a text that is right-aligned to the column's right
                // edge, measured in directionFont; any other value draws nothing here.
                switch (column.jump - 1) {
                    case 3:
                        jumpText = "To Coda";
                        break;
                    case 4:
                        jumpText = "Fine";
                        break;
                    case 5:
                        jumpText = "D.C";
                        break;
                    case 6:
                        jumpText = "D.S";
                        break;
                    case 7:
                        jumpText = "D.C al Fine";
                        break;
                    case 8:
                        jumpText = "D.S al Fine";
                        break;
                    case 9:
                        jumpText = "D.C al Coda";
                        break;
                    case 10:
                        jumpText = "D.S al Coda";
                        break;
                    default:
                        jumpText = null;
                        break;
                }
                if (jumpText != null) {
                    float jumpSize = TextMetrics.stemLength(style.staffSize);
                    float jumpX = columnX - ScoreHelper.measureTextWidth(jumpText, directionFont, jumpSize);
                    drawText(canvas, jumpText, jumpX, 9.0F, -16777216, directionFont, TextMetrics.stemLength(style.staffSize));
                }
                // barGlyph starts at 1025, the value kept when barline 3 separates two columns
                // without repeats.
                int barGlyph = 1025;
                if (index < columns.size() - 1) {
                    Column next = (Column) columns.get(index + 1);
                    boolean repeatEnd = column.repeatEnd;
                    float barX;
                    // Between columns the glyph follows the repeats. A repeat end before a plain
                    // column gives 36, a plain column before a repeat start 35, and both together
                    // 34; 36 and 34 are pulled left by noteSpan while 35 sits on the edge. Without
                    // repeats, barline 2 gives 1024, 3 keeps 1025 and any other value 38, each
                    // barlineOffset left of the edge.
                    if (repeatEnd && !next.repeatStart) {
                        barX = columnX - noteSpan;
                        barGlyph = 36;
                    } else if (!repeatEnd && next.repeatStart) {
                        barGlyph = 35;
                        barX = columnX;
                    } else if (repeatEnd && next.repeatStart) {
                        barX = columnX - noteSpan;
                        barGlyph = 34;
                    } else {
                        int barline = column.barline;
                        if (barline == 2) {
                            barX = columnX - barlineOffset;
                            barGlyph = 1024;
                        } else if (barline == 3) {
                            barX = columnX - barlineOffset;
                        } else {
                            barX = columnX - barlineOffset;
                            barGlyph = 38;
                        }
                    }
                    drawSymbol(canvas, (char) barGlyph, barX);
                    // For a keyboard instrument in a multi-track score, the barline is repeated
                    // toward the neighbouring staff: up from staffTop when the staff is locked,
                    // down from staffBottom otherwise.
                    if (InstrumentTables.usesKeyboardStaff(instrument) && sheet.tracks.size() > 1) {
                        boolean up = staff.locked;
                        drawBarExtension(canvas, up, (char) barGlyph, barX, up ? staffTop : staffBottom);
                    }
                } else if (column.repeatEnd) {
                    float scale = style.staffSize;
                    closingWidth = scale == 4.0F ? metrics.dollarBoldWidthLevel4
                            : scale == 5.0F ? metrics.dollarBoldWidthLevel5 : scale == 6.0F ? metrics.dollarBoldWidthLevel6 : scale == 7.0F ? metrics.dollarBoldWidthLevel7 : scale == 8.0F ? metrics.dollarBoldWidthLevel8 : 0.0F;
                    closingGlyph = 36;
                } else {
                    int barline = column.barline;
                    if (barline == 2) {
                        float scale = style.staffSize;
                        closingWidth = scale == 4.0F ? metrics.cyrillicBoldWidthLevel4
                                : scale == 5.0F ? metrics.cyrillicBoldWidthLevel5 : scale == 6.0F ? metrics.cyrillicBoldWidthLevel6 : scale == 7.0F ? metrics.cyrillicBoldWidthLevel7 : scale == 8.0F ? metrics.cyrillicBoldWidthLevel8 : 0.0F;
                        closingGlyph = 1024;
                    } else if (barline == 3) {
                        float scale = style.staffSize;
                        closingWidth = scale == 4.0F ? metrics.cyrillicIoBoldWidthLevel4
                                : scale == 5.0F ? metrics.cyrillicIoBoldWidthLevel5 : scale == 6.0F ? metrics.cyrillicIoBoldWidthLevel6 : scale == 7.0F ? metrics.cyrillicIoBoldWidthLevel7 : scale == 8.0F ? metrics.cyrillicIoBoldWidthLevel8 : 0.0F;
                        closingGlyph = 1025;
                    } else {
                        // A plain closing barline takes its width from getBoldSymbolWidth for the
                        // staff size rather than from a fixed table.
                        closingWidth = metrics.getBoldSymbolWidth(style.staffSize);
                        closingGlyph = 38;
                    }
                }
            }
        } else {
            // Without a layout, the clef symbol (looked up as for Instrument.GUITAR) and the
            // key-signature text are drawn at x 0, and the closing barline is glyph 38.
            drawStaffText(canvas, "'" + CodecUtil.toSymbol(clef, Instrument.GUITAR) + CodecUtil.mapCharacter(keySignature, clef), 0.0F);
            closingWidth = metrics.getBoldSymbolWidth(style.staffSize);
            closingGlyph = 38;
        }
        Paint paint = new Paint();
        // Flag 1 is Paint.ANTI_ALIAS_FLAG. This paint draws the staff lines and later the left and
        // end connector lines.
        paint.setFlags(1);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(0.4F);
        float lineY = staffTop;
        // Five lines, two half-spaces apart, starting at staffTop. E.g. staffTop 20 and halfSpace
        // 4 give lines at 20, 28, 36, 44 and 52.
        for (int line = 0; line < 5; line++) {
            float left = bounds.left;
            float y = bounds.top + lineY;
            canvas.drawLine(left, y, staffWidth + left, y, paint);
            lineY += halfSpace * 2.0F;
        }
        String closingText = "" + (char) closingGlyph;
        // The closing glyph's right edge meets staffWidth because the width chosen above is
        // subtracted.
        float closingX = staffWidth - closingWidth;
        drawStaffText(canvas, closingText, closingX);
        if (InstrumentTables.usesKeyboardStaff(instrument) && sheet.tracks.size() > 1) {
            boolean up = staff.locked;
            drawBarExtension(canvas, up, (char) closingGlyph, closingX, up ? staffTop : staffBottom);
        }
        // The neutral clef positions ties by register through pitchToY and stemEndY and uses
        // drawNeutralSlurs. It draws no grace beams, glissandi, pedal brackets or octave signs.
        if (clef == Clef.NEUTRAL) {
            drawBeams(canvas);
            drawTuplets(canvas);
            float stroke = TextMetrics.accidentalScale(style.staffSize);
            for (int index = 0; index < upperNotes.size(); index++) {
                float gap = 11.0F;
                NoteChord chord = (NoteChord) upperNotes.get(index);
                // A sloped chord is tied from sheet.previousChord, except when the upper chord
                // before it on this staff is a rest. The tie starts 11 after the previous x (6
                // when that chord has exactly one dot) and ends 3 before this chord; a chord at
                // index 0 gets a tie starting 13 to its left.
                if (chord.sloped && (index <= 0 || !((NoteChord) upperNotes.get(index - 1)).isRest())) {
                    NoteChord previous = sheet.previousChord(chord);
                    float endX = (Float) upperXs.get(index) - 3.0F;
                    float startX;
                    if (index > 0) {
                        float previousX = (Float) upperXs.get(index - 1);
                        if (previous.dotCount == 1) {
                            gap = 6.0F;
                        }
                        startX = previousX + gap;
                    } else {
                        startX = endX - 13.0F;
                    }
                    // Equal pitch sets get one flat tie per note, one half-space above its
                    // register. Otherwise a single tie joins the two chords' stem-end registers,
                    // each raised one half-space.
                    if (NotationUtil.samePitches(chord, previous)) {
                        for (int i = 0; i < chord.notes.size(); i++) {
                            float y = pitchToY(InstrumentTables.registerOf(((Note) chord.notes.get(i)).pitch)) - halfSpace;
                            drawCurve(canvas, startX, y, endX, y, true, -16777216, slurThickness, stroke);
                        }
                    } else {
                        boolean up = !InstrumentTables.fitsSingleStaff(chord);
                        float y = stemEndY(chord, up);
                        float previousY = index > 0 ? stemEndY((NoteChord) upperNotes.get(index - 1), up) : y;
                        float space = halfSpace;
                        drawCurve(canvas, startX, previousY - space, endX, y - space, true, -16777216, slurThickness, stroke);
                    }
                }
            }
            // When the upper voice's tie continues into the next system, a tie runs from the last
            // chord to 2 units before the staff end, one per note when the next chord has the same
            // pitches.
            if (systemLayout != null && systemLayout.upperTieContinues) {
                NoteChord last = (NoteChord) AssetHelper.fromEnd(upperNotes, 1);
                float startX = (Float) AssetHelper.fromEnd(upperXs, 1) + (last.dotCount != 1 ? 11.0F : 6.0F);
                float endX = staffWidth - 2.0F;
                NoteChord next = sheet.nextChord(last);
                if (next != null && NotationUtil.samePitches(next, last)) {
                    for (int i = 0; i < last.notes.size(); i++) {
                        float y = pitchToY(InstrumentTables.registerOf(((Note) last.notes.get(i)).pitch)) - halfSpace;
                        drawCurve(canvas, startX, y, endX, y, true, -16777216, slurThickness, stroke);
                    }
                } else {
                    float y = stemEndY(last, !InstrumentTables.fitsSingleStaff(last)) - halfSpace;
                    drawCurve(canvas, startX, y, endX, y, true, -16777216, slurThickness, stroke);
                }
            }
            // Lower-voice ties mirror the upper ones but sit one half-space below the register and
            // curve downward.
            for (int index = 0; index < lowerNotes.size(); index++) {
                NoteChord chord = (NoteChord) lowerNotes.get(index);
                if (chord.sloped && (index <= 0 || !((NoteChord) lowerNotes.get(index - 1)).isRest())) {
                    NoteChord previous = sheet.previousChord(chord);
                    float endX = (Float) lowerXs.get(index) - 3.0F;
                    float startX;
                    if (index > 0) {
                        startX = (Float) lowerXs.get(index - 1) + (previous.dotCount != 1 ? 11.0F : 6.0F);
                    } else {
                        startX = endX - 13.0F;
                    }
                    if (NotationUtil.samePitches(chord, previous)) {
                        for (int i = 0; i < chord.notes.size(); i++) {
                            float y = pitchToY(InstrumentTables.registerOf(((Note) chord.notes.get(i)).pitch)) + halfSpace;
                            drawCurve(canvas, startX, y, endX, y, false, -16777216, slurThickness, stroke);
                        }
                    } else {
                        float y = stemEndY(chord, false);
                        float previousY = index > 0 ? stemEndY((NoteChord) lowerNotes.get(index - 1), false) : y;
                        float space = halfSpace;
                        drawCurve(canvas, startX, previousY + space, endX, y + space, false, -16777216, slurThickness, stroke);
                    }
                }
            }
            if (systemLayout != null && systemLayout.lowerTieContinues) {
                NoteChord last = (NoteChord) AssetHelper.fromEnd(lowerNotes, 1);
                float startX = (Float) AssetHelper.fromEnd(lowerXs, 1) + (last.dotCount == 1 ? 6.0F : 11.0F);
                float endX = staffWidth - 2.0F;
                NoteChord next = sheet.nextChord(last);
                if (next != null && NotationUtil.samePitches(next, last)) {
                    for (int i = 0; i < last.notes.size(); i++) {
                        float y = pitchToY(InstrumentTables.registerOf(((Note) last.notes.get(i)).pitch)) + halfSpace;
                        drawCurve(canvas, startX, y, endX, y, false, -16777216, slurThickness, stroke);
                    }
                } else {
                    float y = stemEndY(last, false) + halfSpace;
                    drawCurve(canvas, startX, y, endX, y, false, -16777216, slurThickness, stroke);
                }
            }
            drawNeutralSlurs(canvas);
            drawCrescendos(canvas);
            drawDiminuendos(canvas);
        } else {
            drawBeams(canvas);
            float columnX = 0.0F;
            // Grace beams are drawn only for notes with more than one grace note, each shifted by
            // its column's offset.
            for (int index = 0; systemLayout != null && index < systemLayout.columns.size(); index++) {
                Column column = (Column) systemLayout.columns.get(index);
                ArrayList columnUpper = column.upperNotes;
                for (int i = 0; i < columnUpper.size(); i++) {
                    BeamNote note = (BeamNote) columnUpper.get(i);
                    ArrayList graceNotes = note.graceNotes;
                    if (graceNotes != null && graceNotes.size() > 1) {
                        drawGraceBeams(canvas, note.graceNotes, true, columnX);
                    }
                }
                ArrayList columnLower = column.lowerNotes;
                for (int i = 0; i < columnLower.size(); i++) {
                    BeamNote note = (BeamNote) columnLower.get(i);
                    ArrayList graceNotes = note.graceNotes;
                    if (graceNotes != null && graceNotes.size() > 1) {
                        drawGraceBeams(canvas, note.graceNotes, false, columnX);
                    }
                }
                columnX += column.width;
            }
            drawTuplets(canvas);
            drawTies(canvas);
            Paint glissandoPaint = new Paint();
            glissandoPaint.setFlags(1);
            glissandoPaint.setAntiAlias(true);
            glissandoPaint.setStrokeWidth(1.0F);
            for (int index = 0; index < upperNotes.size(); index++) {
                NoteChord chord = (NoteChord) upperNotes.get(index);
                Clef chordClef = (Clef) upperClefs.get(index);
                OrnamentType ornament = chord.ornament;
                // Only glissando chords draw a line, and none is drawn when the upper chord just
                // before it is a rest.
                if (ornament != OrnamentType.PORTAMENTO && ornament == OrnamentType.GLISSANDO && (index <= 0 || !((NoteChord) upperNotes.get(index - 1)).isRest())) {
                    float noteX = (Float) upperXs.get(index);
                    float offset;
                    // The line starts past the head: 12 for whole notes (10 with one dot), 10 for
                    // other notes (7 with one dot). It ends 4 before the next chord, at that
                    // chord's lowest pitch positioned with the current chord's clef; on the last
                    // chord it runs to staffWidth - 2 and rises 4.
                    if (chord.duration == NoteType.WHOLE) {
                        offset = chord.dotCount == 1 ? 10.0F : 12.0F;
                    } else {
                        offset = chord.dotCount == 1 ? 7.0F : 10.0F;
                    }
                    float startX = noteX + offset;
                    float startY = TextMetrics.computePianoSheetNotePosition(chord.minPitch(), chordClef, staffTop, halfSpace, true);
                    float endX;
                    float endY;
                    if (index < upperNotes.size() - 1) {
                        int nextIndex = index + 1;
                        NoteChord next = (NoteChord) upperNotes.get(nextIndex);
                        endX = (Float) upperXs.get(nextIndex) - 4.0F;
                        endY = TextMetrics.computePianoSheetNotePosition(next.minPitch(), chordClef, staffTop, halfSpace, true);
                    } else {
                        endX = staffWidth - 2.0F;
                        endY = startY - 4.0F;
                    }
                    float left = bounds.left;
                    float top = bounds.top;
                    canvas.drawLine(left + startX, startY + top, left + endX, top + endY, glissandoPaint);
                }
            }
            // The lower voice follows the same glissando rule with the same offsets.
            for (int index = 0; index < lowerNotes.size(); index++) {
                NoteChord chord = (NoteChord) lowerNotes.get(index);
                Clef chordClef = (Clef) lowerClefs.get(index);
                OrnamentType ornament = chord.ornament;
                if (ornament != OrnamentType.PORTAMENTO && ornament == OrnamentType.GLISSANDO && (index <= 0 || !((NoteChord) lowerNotes.get(index - 1)).isRest())) {
                    float noteX = (Float) lowerXs.get(index);
                    float offset;
                    if (chord.duration == NoteType.WHOLE) {
                        if (chord.dotCount != 1) {
                            offset = 12.0F;
                        } else {
                            offset = 10.0F;
                        }
                    } else if (chord.dotCount == 1) {
                        offset = 7.0F;
                    } else {
                        offset = 10.0F;
                    }
                    float startX = noteX + offset;
                    float startY = TextMetrics.computePianoSheetNotePosition(chord.minPitch(), chordClef, staffTop, halfSpace, true);
                    float endX;
                    float endY;
                    if (index < lowerNotes.size() - 1) {
                        int nextIndex = index + 1;
                        NoteChord next = (NoteChord) lowerNotes.get(nextIndex);
                        endX = (Float) lowerXs.get(nextIndex) - 4.0F;
                        endY = TextMetrics.computePianoSheetNotePosition(next.minPitch(), chordClef, staffTop, halfSpace, true);
                    } else {
                        endX = staffWidth - 2.0F;
                        endY = startY - 4.0F;
                    }
                    float left = bounds.left;
                    float top = bounds.top;
                    canvas.drawLine(left + startX, top + startY, left + endX, top + endY, glissandoPaint);
                }
            }
            drawSlurs(canvas);
            drawBrackets(canvas);
            drawCrescendos(canvas);
            drawDiminuendos(canvas);
            drawOctaveSigns(canvas);
        }
        // The left connector runs from the top of bounds to staffTop and the end connector from
        // staffBottom to the bottom of bounds, both at bounds.left.
        if (drawLeftBar) {
            float left = bounds.left;
            float top = bounds.top;
            canvas.drawLine(left, top, left, top + staffTop, paint);
        }
        if (drawEndBar) {
            float left = bounds.left;
            float top = bounds.top;
            canvas.drawLine(left, staffBottom + top, left, bounds.bottom, paint);
        }
        if (measureNumber != -1) {
            // Measure numbers sit lower on taller staves: baseline 22 when style.staffHeight is at
            // least 67.5, otherwise 17.
            drawText(canvas, "" + measureNumber, 0.0F, (style.staffHeight >= 67.5 ? 22.0F : 17.0F) + 0.0F, -16777216, directionFont, 8.0F);
        }
        // lyricTop is the bottom of bounds moved up 10 per systemShift unit. Lyrics, dynamics,
        // lower comments and locked-staff fingerings are placed from it.
        int lyricTop = bounds.height() - systemShift * 10;
        // The loop bound is upperXs, so per-chord text is drawn only for upper chords that have an
        // x, and upperNotes must be at least as long.
        for (int index = 0; index < upperXs.size(); index++) {
            NoteChord chord = (NoteChord) upperNotes.get(index);
            ArrayList lyrics = chord.lyrics;
            if (lyrics != null && lyrics.size() > 0) {
                for (int line = 0; line < chord.lyrics.size(); line++) {
                    String lyric = (String) chord.lyrics.get(line);
                    if (lyric != null && lyric.length() > 0) {
                        float lyricWidth = ScoreHelper.measureTextWidth(lyric, textFont, style.lyricFontSize);
                        // Lyric line n (counting from 0) is centred on the chord with baseline
                        // lyricTop + 10(n + 1) - 5. Empty entries are skipped but still keep their
                        // line slot.
                        drawText(canvas, lyric, (Float) upperXs.get(index) - lyricWidth / 2.0F, (line + 1) * 10 + lyricTop - 5, -16777216, textFont, style.lyricFontSize);
                    }
                }
            }
            if (chord.chordSymbol != null) {
                // The chord-symbol typeface is loaded from the app assets on first use and cached
                // on the shared metrics object.
                if (metrics.altFont == null) {
                    metrics.altFont = Typeface.createFromAsset(AppSettings.appContext.getAssets(), "font/HelveticaNeuePT.ttf");
                }
                Typeface typeface = metrics.altFont;
                String chordText = chord.chordSymbol.toString();
                float chordWidth = ScoreHelper.measureTextWidth(chordText, typeface, style.chordFontSize);
                float chordX = (Float) upperXs.get(index) - chordWidth / 2.0F + 3.0F;
                // Chord symbols start from clampedOffset capped at 7 above staffTop. They rise 5
                // more when the chord has a comment, which takes that spot, 5 for the baseline,
                // and 6 more when an unlocked staff shows a single-note fingering. E.g. staffTop
                // 20 and no higher stem: 20 is capped to 13, baseline 8.
                float chordY = clampedOffset(chord);
                float limit = staffTop - 7.0F;
                if (chordY > limit) {
                    chordY = limit;
                }
                String annotation = chord.comment;
                if (annotation != null && annotation.length() > 0) {
                    chordY -= 5.0F;
                }
                float textY = chordY - 5.0F;
                if (!staff.locked && chord.notes.size() == 1) {
                    String fingering = ((Note) chord.notes.get(0)).finger;
                    if (fingering != null && fingering.length() > 0) {
                        textY -= 6.0F;
                    }
                }
                drawText(canvas, chordText, chordX, textY, -16777216, typeface, style.chordFontSize);
            }
            Dynamics dynamics = chord.dynamics;
            if (Dynamics.DYNAMICS_NONE != dynamics) {
                String marking = NotationUtil.dynamicMarking(dynamics);
                // Dynamics size by staffSize: 8 at 4, 8.5 at 5, 9 at 6, 9.5 at 7, 10 at 8, and 8
                // for any other value. The marking is centred on the chord at lyricTop - 7.
                float scale = style.staffSize;
                float dynamicsSize;
                if (scale != 4.0F) {
                    if (scale == 5.0F) {
                        dynamicsSize = 8.5F;
                    } else if (scale == 6.0F) {
                        dynamicsSize = 9.0F;
                    } else if (scale == 7.0F) {
                        dynamicsSize = 9.5F;
                    } else if (scale == 8.0F) {
                        dynamicsSize = 10.0F;
                    } else {
                        dynamicsSize = 8.0F;
                    }
                } else {
                    dynamicsSize = 8.0F;
                }
                float markingWidth = ScoreHelper.measureTextWidth(marking, dynamicsFont, dynamicsSize);
                drawText(canvas, marking, (Float) upperXs.get(index) - markingWidth / 2.0F, lyricTop - 7, -16777216, dynamicsFont, dynamicsSize);
            }
            String annotation = chord.comment;
            if (annotation != null && annotation.length() > 0) {
                String annotationText = chord.comment;
                float annotationSize = TextMetrics.stemLength(style.staffSize);
                float annotationWidth = ScoreHelper.measureTextWidth(annotationText, measureFont, annotationSize);
                float annotationX = (Float) upperXs.get(index) - annotationWidth / 2.0F + 3.0F;
                // Comments use the same clampedOffset and cap as chord symbols, with the baseline
                // 5 higher; that is the spot a chord symbol on the same chord moves up to clear.
                float annotationY = clampedOffset(chord);
                float limit = staffTop - 7.0F;
                if (annotationY > limit) {
                    annotationY = limit;
                }
                drawText(canvas, annotationText, annotationX, annotationY - 5.0F, -16777216, markFont, annotationSize);
            }
            if (showFingerings && chord.notes.size() == 1) {
                Note note = (Note) chord.notes.get(0);
                String fingering = note.finger;
                if (fingering != null && fingering.length() > 0) {
                    float fingeringX = (Float) upperXs.get(index);
                    float fingeringY;
                    // On a locked staff the fingering goes on the lyric line. Otherwise it goes
                    // above the stems, at the same height as a comment would.
                    if (staff.locked) {
                        fingeringY = lyricTop - 5;
                    } else {
                        float offset = clampedOffset(chord);
                        float limit = staffTop - 7.0F;
                        if (offset > limit) {
                            offset = limit;
                        }
                        fingeringY = offset - 5.0F;
                    }
                    drawText(canvas, note.finger, fingeringX, fingeringY, -16777216, Typeface.DEFAULT, 6.0F);
                }
            }
        }
        // Lower-voice chords draw only their comments here, centred on the chord at lyricTop - 5.
        for (int index = 0; index < lowerXs.size(); index++) {
            NoteChord chord = (NoteChord) lowerNotes.get(index);
            String annotation = chord.comment;
            if (annotation != null && annotation.length() > 0) {
                String annotationText = chord.comment;
                float annotationSize = TextMetrics.stemLength(style.staffSize);
                float annotationWidth = ScoreHelper.measureTextWidth(annotationText, measureFont, annotationSize);
                drawText(canvas, annotationText, (Float) lowerXs.get(index) - annotationWidth / 2.0F + 3.0F, lyricTop - 5, -16777216, markFont, annotationSize);
            }
        }
    }

    // Repeats the barline glyph above or below the staff so it spans to the neighbouring staff.
    public final void drawBarExtension(Canvas canvas, boolean up, char barGlyph, float x, float y) {
        int glyph;
        if (barGlyph == '&') {
            glyph = 1488;
        } else if (barGlyph == '\u0400') {
            glyph = 1024;
        } else if (barGlyph == '\u0401') {
            glyph = 1025;
        } else {
            glyph = barGlyph == '"' ? 1491 : barGlyph == '$' ? 1493 : barGlyph == '#' ? 1492 : 0;
        }
        String text = "" + (char) glyph;
        if (up) {
            // Copies needed: ceil(ceil(y / halfSpace) / 8). E.g. y 40 and halfSpace 4 give 10 / 8,
            // rounded up to 2, drawn at y and y - barGlyphHeight.
            int count = (int) Math.ceil(Math.ceil(y / halfSpace) / 8.0);
            for (int i = 0; i < count; i++) {
                drawText(canvas, text, x, y - i * barGlyphHeight, -16777216, symbolFont, symbolSize);
            }
        } else {
            // Downward copies cover the distance from y to the bottom of bounds. The first one
            // sits one barGlyphHeight below y, while upward copies start at y itself.
            int count = (int) Math.ceil(Math.ceil((bounds.height() - y) / halfSpace) / 8.0);
            for (int i = 1; i <= count; i++) {
                drawText(canvas, text, x, i * barGlyphHeight + y, -16777216, symbolFont, symbolSize);
            }
        }
    }

    /**
     * Beams a run of grace notes only when both the first and the last are short. The layout comes
     * from buildTabBeamGroup in grace mode over indices 0 to size - 1, and everything is shifted
     * by the column's x.
     */
    public final void drawGraceBeams(Canvas canvas, List list, boolean upper, float offsetX) {
        Rect bounds = this.bounds;
        Placement style = this.style;
        BeamNote first = (BeamNote) list.get(0);
        BeamNote last = (BeamNote) AssetHelper.fromEnd(list, 1);
        if (first.noteStop.isShort() && last.noteStop.isShort()) {
            Bar bar = new Bar();
            bar.startIndex = 0;
            bar.endIndex = list.size() - 1;
            BeamLayout layout = buildTabBeamGroup(bar, list, upper, true);
            Paint paint = new Paint();
            paint.setColor(-16777216);
            // Grace stems use 0.6 of the normal stem stroke, and the primary grace beam twice
            // that.
            float stroke = TextMetrics.accidentalScale(style.staffSize) * 0.6F;
            paint.setStrokeWidth(stroke);
            for (int index = 0; index < layout.notes.size(); index++) {
                float x = (Float) layout.xs.get(index);
                float head = (Float) layout.stemStarts.get(index);
                float end = (Float) layout.stemEnds.get(index);
                float stemX = bounds.left + offsetX + x;
                float top = bounds.top;
                canvas.drawLine(stemX, head + top, stemX, top + end, paint);
            }
            paint.setStrokeWidth(stroke * 2.0F);
            float firstX = (Float) layout.xs.get(0);
            float lastX = (Float) AssetHelper.fromEnd(layout.xs, 1);
            float firstEnd = (Float) layout.stemEnds.get(0);
            float lastEnd = (Float) AssetHelper.fromEnd(layout.stemEnds, 1);
            float left = bounds.left + offsetX;
            float top = bounds.top;
            canvas.drawLine(firstX + left, firstEnd + top, left + lastX, top + lastEnd, paint);
            // Secondary beams: for each level (16th, 32nd, 64th), splitByDuration finds runs no
            // longer than that type, and level k draws k + 1 lines, each one half-space further
            // toward the heads. A 32nd run thus gets lines one and two half-spaces from the
            // primary beam.
            ArrayList types = new ArrayList<>();
            types.add(NoteType.SIXTEENTH);
            types.add(NoteType.T32TH);
            types.add(NoteType.S64TH);
            for (int level = 0; level < types.size(); level++) {
                ArrayList ranges = splitByDuration((NoteType) types.get(level), layout.notes);
                for (int r = 0; r < ranges.size(); r++) {
                    Bar range = (Bar) ranges.get(r);
                    float startX = (Float) layout.xs.get(range.startIndex);
                    float startY = (Float) layout.stemEnds.get(range.startIndex);
                    int start = range.startIndex;
                    int end = range.endIndex;
                    float endY;
                    float endX;
                    // A one-note run gets a stub of noteSpace * 0.2 along the beam line, pointing
                    // right for the first note and left for any other. E.g. noteSpace 15 gives a
                    // 3-unit stub.
                    if (start == end) {
                        if (start == 0) {
                            endX = style.noteSpace * 0.6F / 3.0F + startX;
                        } else {
                            endX = startX - style.noteSpace * 0.6F / 3.0F;
                        }
                        endY = layout.slope * endX + layout.intercept;
                    } else {
                        endX = (Float) layout.xs.get(end);
                        endY = (Float) layout.stemEnds.get(range.endIndex);
                    }
                    for (int k = 0; k <= level; k++) {
                        boolean up = layout.stemUp;
                        float step = halfSpace;
                        if (!up) {
                            step = -step;
                        }
                        startY += step;
                        float endStep = halfSpace;
                        if (!up) {
                            endStep = -endStep;
                        }
                        endY += endStep;
                        float beamLeft = bounds.left + offsetX;
                        float beamTop = bounds.top;
                        canvas.drawLine(beamLeft + startX, beamTop + startY, beamLeft + endX, beamTop + endY, paint);
                    }
                }
            }
        }
    }

    /**
     * Draws stems, primary beams, tuplet numbers and secondary beams for each Bar in every
     * column's upperBeams and lowerBeams, using the layouts findGroupByRange returns.
     */
    public final void drawBeams(Canvas canvas) {
        Rect bounds = this.bounds;
        Placement style = this.style;
        if (systemLayout != null) {
            Paint paint = new Paint();
            paint.setFlags(1);
            paint.setAntiAlias(true);
            float stemStroke = TextMetrics.accidentalScale(style.staffSize);
            float scale = style.staffSize;
            float beamStroke;
            // Beam stroke by staffSize: 2, 2.5, 3, 3.5 and 4 for sizes 4 to 8, and 1 for any other
            // size.
            if (scale == 4.0F) {
                beamStroke = 2.0F;
            } else if (scale == 5.0F) {
                beamStroke = 2.5F;
            } else if (scale == 6.0F) {
                beamStroke = 3.0F;
            } else if (scale == 7.0F) {
                beamStroke = 3.5F;
            } else if (scale == 8.0F) {
                beamStroke = 4.0F;
            } else {
                beamStroke = 1.0F;
            }
            float headWidth = TextMetrics.clefSize(scale);
            float columnX = 0.0F;
            for (int index = 0; index < systemLayout.columns.size(); index++) {
                Column column = (Column) systemLayout.columns.get(index);
                for (Bar bar : (List<Bar>) column.upperBeams) {
                    BeamLayout group = findGroupByRange(bar);
                    paint.setStrokeWidth(stemStroke);
                    for (int i = 0; i < group.notes.size(); i++) {
                        // Rests keep their slot on the beam line but get no stem.
                        if (!((BeamNote) group.notes.get(i)).noteStop.isRest()) {
                            float x = (Float) group.xs.get(i);
                            float head = (Float) group.stemStarts.get(i);
                            float end = (Float) group.stemEnds.get(i);
                            paint.setColor(-16777216);
                            float stemX = bounds.left + columnX + x;
                            float stemTop = bounds.top;
                            canvas.drawLine(stemX, head + stemTop, stemX, stemTop + end, paint);
                        }
                    }
                    paint.setStrokeWidth(beamStroke);
                    paint.setColor(-16777216);
                    float firstX = (Float) group.xs.get(0);
                    float lastX = (Float) AssetHelper.fromEnd(group.xs, 1);
                    float firstEnd = (Float) group.stemEnds.get(0);
                    float lastEnd = (Float) group.stemEnds.get(group.xs.size() - 1);
                    float left = bounds.left + columnX;
                    float top = bounds.top;
                    canvas.drawLine(left + firstX, top + firstEnd, left + lastX, top + lastEnd, paint);
                    int tuplet = bar.tupletType;
                    // Tuplet types 0 and 1 print no number. Other types print beatFlagText centred
                    // between the first and last stems, two half-spaces above the beam for up
                    // stems or four below it for down stems.
                    if (tuplet != 0 && tuplet != 1) {
                        float textX = (firstX + lastX - headWidth) / 2.0F;
                        float textY = (firstEnd + lastEnd) / 2.0F + (group.stemUp ? halfSpace * -2.0F : halfSpace * 4.0F);
                        float textSize = TextMetrics.stemWidth(style.staffSize);
                        drawText(canvas, beatFlagText(bar.tupletType), columnX + textX, textY, -16777216, directionFont, textSize);
                    }
                    ArrayList types = new ArrayList<>();
                    types.add(NoteType.SIXTEENTH);
                    types.add(NoteType.T32TH);
                    types.add(NoteType.S64TH);
                    for (int level = 0; level < types.size(); level++) {
                        ArrayList ranges = splitByDuration((NoteType) types.get(level), group.notes);
                        for (int r = 0; r < ranges.size(); r++) {
                            Bar range = (Bar) ranges.get(r);
                            float startX = (Float) group.xs.get(range.startIndex);
                            float startY = (Float) group.stemEnds.get(range.startIndex);
                            int start = range.startIndex;
                            int end = range.endIndex;
                            float endY;
                            float endX;
                            if (start == end) {
                                if (start == 0) {
                                    endX = style.noteSpace / 3.0F + startX;
                                } else {
                                    endX = startX - style.noteSpace / 3.0F;
                                }
                                endY = group.slope * endX + group.intercept;
                            } else {
                                endX = (Float) group.xs.get(end);
                                endY = (Float) group.stemEnds.get(range.endIndex);
                            }
                            for (int k = 0; k <= level; k++) {
                                boolean up = group.stemUp;
                                startY = (up ? halfSpace : -halfSpace) * 1.4F + startY;
                                float step = halfSpace;
                                if (!up) {
                                    step = -step;
                                }
                                endY += step * 1.4F;
                                float beamLeft = bounds.left + columnX;
                                float beamTop = bounds.top;
                                canvas.drawLine(beamLeft + startX, beamTop + startY, beamLeft + endX, beamTop + endY, paint);
                            }
                        }
                    }
                }
                // The lower voice repeats the same steps, again taking the beam direction from
                // each layout's stemUp.
                for (Bar bar : (List<Bar>) column.lowerBeams) {
                    BeamLayout group = findGroupByRange(bar);
                    paint.setStrokeWidth(stemStroke);
                    for (int i = 0; i < group.notes.size(); i++) {
                        if (!((BeamNote) group.notes.get(i)).noteStop.isRest()) {
                            float x = (Float) group.xs.get(i);
                            float head = (Float) group.stemStarts.get(i);
                            float end = (Float) group.stemEnds.get(i);
                            paint.setColor(-16777216);
                            float stemX = x + (bounds.left + columnX);
                            float stemTop = bounds.top;
                            canvas.drawLine(stemX, head + stemTop, stemX, end + stemTop, paint);
                        }
                    }
                    paint.setStrokeWidth(beamStroke);
                    paint.setColor(-16777216);
                    float firstX = (Float) group.xs.get(0);
                    float lastX = (Float) AssetHelper.fromEnd(group.xs, 1);
                    float firstEnd = (Float) group.stemEnds.get(0);
                    float lastEnd = (Float) group.stemEnds.get(group.xs.size() - 1);
                    float left = bounds.left + columnX;
                    float top = bounds.top;
                    canvas.drawLine(left + firstX, top + firstEnd, left + lastX, top + lastEnd, paint);
                    int tuplet = bar.tupletType;
                    if (tuplet != 0 && tuplet != 1) {
                        float textX = (firstX + lastX - headWidth) / 2.0F;
                        float textY = (firstEnd + lastEnd) / 2.0F + (group.stemUp ? halfSpace * -2.0F : halfSpace * 4.0F);
                        float textSize = TextMetrics.stemWidth(style.staffSize);
                        drawText(canvas, beatFlagText(bar.tupletType), columnX + textX, textY, -16777216, directionFont, textSize);
                    }
                    ArrayList types = new ArrayList<>();
                    types.add(NoteType.SIXTEENTH);
                    types.add(NoteType.T32TH);
                    types.add(NoteType.S64TH);
                    for (int level = 0; level < types.size(); level++) {
                        ArrayList ranges = splitByDuration((NoteType) types.get(level), group.notes);
                        for (int r = 0; r < ranges.size(); r++) {
                            Bar range = (Bar) ranges.get(r);
                            float startX = (Float) group.xs.get(range.startIndex);
                            float startY = (Float) group.stemEnds.get(range.startIndex);
                            int start = range.startIndex;
                            int end = range.endIndex;
                            float endY;
                            float endX;
                            if (start == end) {
                                if (start == 0) {
                                    endX = style.noteSpace / 3.0F + startX;
                                } else {
                                    endX = startX - style.noteSpace / 3.0F;
                                }
                                endY = group.slope * endX + group.intercept;
                            } else {
                                endX = (Float) group.xs.get(end);
                                endY = (Float) group.stemEnds.get(range.endIndex);
                            }
                            for (int k = 0; k <= level; k++) {
                                boolean up = group.stemUp;
                                startY += (up ? halfSpace : -halfSpace) * 1.4F;
                                float step = halfSpace;
                                if (!up) {
                                    step = -step;
                                }
                                endY = step * 1.4F + endY;
                                float beamLeft = bounds.left + columnX;
                                float beamTop = bounds.top;
                                canvas.drawLine(beamLeft + startX, beamTop + startY, beamLeft + endX, beamTop + endY, paint);
                            }
                        }
                    }
                }
                columnX += column.width;
            }
        }
    }

    /**
     * Draws one glyph on the staffBottom baseline in symbolFont.
     */
    public final void drawSymbol(Canvas canvas, char glyph, float x) {
        drawStaffText(canvas, "" + glyph, x);
    }

    /**
     * Baseline is staffBottom + offsetY; callers pass the negated glyph offset to raise the glyph.
     */
    public final void drawRaisedSymbol(Canvas canvas, char glyph, float x, float offsetY) {
        drawText(canvas, "" + glyph, x, staffBottom + offsetY, -16777216, symbolFont, symbolSize);
    }

    /**
     * Two lines that widen from startX to endX and are 8 apart at the end (height - 8 and height).
     * A closed hairpin starts at a point, height - 4; an open one starts 4 apart, at height - 6
     * and height - 2. E.g. bounds height 40: closed starts at 36 and opens to 32 and 40.
     */
    public final void drawCrescendo(Canvas canvas, boolean open, float startX, float endX) {
        Rect bounds = this.bounds;
        int height = bounds.height();
        if (open) {
            height -= 6;
        } else {
            height -= 4;
        }
        float upperStart = height;
        float lowerStart = open ? bounds.height() - 2 : bounds.height() - 4;
        float upperEnd = bounds.height() - 8;
        float lowerEnd = bounds.height();
        // Any positive systemShift moves the whole hairpin down by 4.
        if (systemShift > 0) {
            upperStart += 4.0F;
            lowerStart += 4.0F;
            upperEnd += 4.0F;
            lowerEnd += 4.0F;
        }
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(-16777216);
        paint.setStrokeWidth(1.0F);
        float left = bounds.left;
        float top = bounds.top;
        canvas.drawLine(startX + left, upperStart + top, endX + left, upperEnd + top, paint);
        canvas.drawLine(startX + left, lowerStart + top, endX + left, lowerEnd + top, paint);
    }

    /**
     * Each chord from index 1 on with gradualChangeEnd 2 closes a crescendo from the nearest
     * earlier CRESCENDO_START. With none before it on the staff, the hairpin is drawn open from x
     * 10. An end on the chord at index 0 is never drawn.
     */
    public final void drawCrescendos(Canvas canvas) {
        ArrayList xs = upperXs;
        ArrayList notes = upperNotes;
        for (int index = 1; index < notes.size(); index++) {
            boolean open = false;
            if (2 == ((NoteChord) notes.get(index)).gradualChangeEnd) {
                int start = index - 1;
                float startX;
                while (true) {
                    if (start < 0) {
                        startX = -1.0F;
                        break;
                    }
                    if (((NoteChord) notes.get(start)).gradualChange == GradualChange.CRESCENDO_START) {
                        startX = (Float) xs.get(start);
                        break;
                    }
                    start--;
                }
                if (startX == -1.0F) {
                    open = true;
                }
                if (startX == -1.0F) {
                    startX = 10.0F;
                }
                drawCrescendo(canvas, open, startX, (Float) xs.get(index));
            }
        }
        // A crescendo start after the last end runs to one noteSpace past the last chord. Scanning
        // backward, the first end met stops the search, so only the nearest unmatched start is
        // drawn.
        for (int index = notes.size() - 1; index >= 0; index--) {
            NoteChord chord = (NoteChord) notes.get(index);
            if (chord.gradualChangeEnd == 2) {
                break;
            }
            if (chord.gradualChange == GradualChange.CRESCENDO_START) {
                drawCrescendo(canvas, false, (Float) xs.get(index), (Float) AssetHelper.fromEnd(xs, 1) + style.noteSpace);
                return;
            }
        }
    }

    /**
     * Mirror of drawCrescendo: 8 apart at startX, narrowing to a point at height - 4, or to a
     * 4-unit opening at height - 6 and height - 2 when open.
     */
    public final void drawDiminuendo(Canvas canvas, boolean open, float startX, float endX) {
        Rect bounds = this.bounds;
        float upperStart = bounds.height() - 8;
        float lowerStart = bounds.height();
        int height = bounds.height();
        if (open) {
            height -= 6;
        } else {
            height -= 4;
        }
        float upperEnd = height;
        float lowerEnd = open ? bounds.height() - 2 : bounds.height() - 4;
        if (systemShift > 0) {
            upperStart += 4.0F;
            lowerStart += 4.0F;
            upperEnd += 4.0F;
            lowerEnd += 4.0F;
        }
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(-16777216);
        paint.setStrokeWidth(1.0F);
        float left = bounds.left;
        float top = bounds.top;
        canvas.drawLine(startX + left, upperStart + top, endX + left, upperEnd + top, paint);
        canvas.drawLine(startX + left, lowerStart + top, endX + left, lowerEnd + top, paint);
    }

    /**
     * Matches diminuendo ends (gradualChangeEnd 3) to the nearest earlier DIMINUENDO_START,
     * starting from x 10 when there is none. Both kinds are drawn closed; only a trailing start
     * without an end is drawn open.
     */
    public final void drawDiminuendos(Canvas canvas) {
        ArrayList xs = upperXs;
        ArrayList notes = upperNotes;
        for (int index = 1; index < notes.size(); index++) {
            if (((NoteChord) notes.get(index)).gradualChangeEnd == 3) {
                int start = index - 1;
                float startX;
                while (true) {
                    if (start < 0) {
                        startX = -1.0F;
                        break;
                    }
                    if (((NoteChord) notes.get(start)).gradualChange == GradualChange.DIMINUENDO_START) {
                        startX = (Float) xs.get(start);
                        break;
                    }
                    start--;
                }
                if (startX == -1.0F) {
                    startX = 10.0F;
                }
                drawDiminuendo(canvas, false, startX, (Float) xs.get(index));
            }
        }
        for (int index = notes.size() - 1; index >= 0; index--) {
            NoteChord chord = (NoteChord) notes.get(index);
            if (chord.gradualChangeEnd == 3) {
                break;
            }
            if (chord.gradualChange == GradualChange.DIMINUENDO_START) {
                drawDiminuendo(canvas, true, (Float) xs.get(index), (Float) AssetHelper.fromEnd(xs, 1) + style.noteSpace);
                return;
            }
        }
    }

    /**
     * Draws an octave sign at the first chord of each run of equal octave shifts. When the run has
     * more than one chord, a dashed line (3 on, 2 off) follows from after the sign to the last
     * chord.
     */
    public final void drawOctaveSigns(Canvas canvas) {
        Paint paint = new Paint();
        Placement style = this.style;
        float stroke = TextMetrics.accidentalScale(style.staffSize);
        paint.setPathEffect(new DashPathEffect(new float[]{3.0F, 2.0F}, 0.0F));
        paint.setStrokeWidth(stroke);
        Rect bounds = this.bounds;
        float belowY = bounds.height();
        float scale = style.staffSize;
        float aboveY;
        float lineRise;
        float signWidth;
        // Baseline above the staff, line rise above the baseline and sign width depend on
        // staffSize. Only sizes 4 to 8 have values; other sizes set all three to 0.
        if (scale == 4.0F) {
            aboveY = 15.0F;
            lineRise = 9.0F;
            signWidth = 12.0F;
        } else if (scale == 5.0F) {
            signWidth = 15.0F;
            lineRise = 12.0F;
            aboveY = 16.0F;
        } else if (scale == 6.0F) {
            lineRise = 14.0F;
            aboveY = 17.0F;
            signWidth = 17.0F;
        } else if (scale == 7.0F) {
            aboveY = 20.0F;
            signWidth = 20.0F;
            lineRise = 16.0F;
        } else if (scale == 8.0F) {
            aboveY = 22.0F;
            lineRise = 19.0F;
            signWidth = 23.0F;
        } else {
            aboveY = 0.0F;
            signWidth = 0.0F;
            lineRise = 0.0F;
        }
        int index = 0;
        while (index < upperNotes.size()) {
            NoteChord chord = (NoteChord) upperNotes.get(index);
            if (chord.octaveShift != OctaveSign.OCTAVE_SIGN_NONE) {
                int last;
                // The scan ends the run just before the first chord with a different shift. If it
                // reaches the final chord without a change, that chord ends the run. E.g. shifts
                // A, A, B: run 0..1, and index 2 starts the next run.
                if (index < upperNotes.size() - 1) {
                    last = index;
                    for (int next = index + 1; next < upperNotes.size(); next++) {
                        if (((NoteChord) upperNotes.get(next)).octaveShift != chord.octaveShift) {
                            last = next - 1;
                            break;
                        }
                        if (next == upperNotes.size() - 1) {
                            last = upperNotes.size() - 1;
                        }
                    }
                } else {
                    last = index;
                }
                float signX = (Float) upperXs.get(index) - 4.0F;
                OctaveSign sign = chord.octaveShift;
                float signY;
                // O8VA signs go above at aboveY; any other shift goes at the bottom of bounds.
                if (sign == OctaveSign.O8VA) {
                    signY = aboveY;
                } else {
                    signY = belowY;
                }
                drawText(canvas, "" + (sign == OctaveSign.O8VA ? '\u05d8' : '\u05d9'), signX, signY, -16777216, symbolFont, symbolSize);
                if (index < last) {
                    float endX = (Float) upperXs.get(last);
                    float left = bounds.left;
                    float lineY = bounds.top + signY - lineRise;
                    canvas.drawLine(signX + left + signWidth, lineY, left + endX, lineY, paint);
                }
                index = last + 1;
            } else {
                index++;
            }
        }
        int lowerIndex = 0;
        // The lower voice draws only O8VB runs, always at the bottom of bounds.
        while (lowerIndex < lowerNotes.size()) {
            NoteChord chord = (NoteChord) lowerNotes.get(lowerIndex);
            if (chord.octaveShift == OctaveSign.O8VB) {
                int last;
                if (lowerIndex < lowerNotes.size() - 1) {
                    last = lowerIndex;
                    for (int next = lowerIndex + 1; next < lowerNotes.size(); next++) {
                        if (((NoteChord) lowerNotes.get(next)).octaveShift != chord.octaveShift) {
                            last = next - 1;
                            break;
                        }
                        if (next == lowerNotes.size() - 1) {
                            last = lowerNotes.size() - 1;
                        }
                    }
                } else {
                    last = lowerIndex;
                }
                float signX = (Float) lowerXs.get(lowerIndex) - 4.0F;
                drawText(canvas, "\u05d9", signX, belowY, -16777216, symbolFont, symbolSize);
                if (lowerIndex < last) {
                    float endX = (Float) lowerXs.get(last);
                    float left = bounds.left;
                    float lineY = bounds.top + belowY - lineRise;
                    canvas.drawLine(signX + left + signWidth, lineY, left + endX, lineY, paint);
                }
                lowerIndex = last + 1;
            } else {
                lowerIndex++;
            }
        }
    }

    /**
     * Pedal brackets: pedalType 4 opens one and 5 closes it. Each close is matched with the
     * nearest earlier open and uses computeCurve's x span. The line sits 10 above
     * style.staffHeight, with a 3-unit tick at the close and, when an open was found, at the open.
     */
    public final void drawBrackets(Canvas canvas) {
        Placement style = this.style;
        Rect bounds = this.bounds;
        Paint paint = new Paint();
        paint.setFlags(1);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(1.0F);
        for (int index = 0; index < upperNotes.size(); index++) {
            if (((NoteChord) upperNotes.get(index)).pedalType == 5) {
                boolean closed;
                float startX;
                float endX;
                // Without an earlier open, the bracket starts at the staff's first chord and has
                // no open tick. A close on the first chord gets a 30-unit bracket ending at that
                // chord.
                if (index > 0) {
                    int start = index - 1;
                    while (true) {
                        if (start < 0) {
                            start = 0;
                            closed = false;
                            break;
                        }
                        if (((NoteChord) upperNotes.get(start)).pedalType == 4) {
                            closed = true;
                            break;
                        }
                        start--;
                    }
                    CurveSpan span = computeCurve(start, index, true);
                    startX = span.startX;
                    endX = span.endX;
                } else {
                    endX = (Float) upperXs.get(0);
                    startX = endX - 30.0F;
                    closed = false;
                }
                // The line reaches 1 left of the span and 10 right of it, 10 above style.staffHeight.
                // Ticks are 3 units tall.
                float left = startX - 1.0F;
                float right = endX + 10.0F;
                if (closed) {
                    float tickX = bounds.left + left;
                    float base = style.staffHeight + bounds.top;
                    canvas.drawLine(tickX, base - 13.0F, tickX, base - 10.0F, paint);
                }
                float boundsLeft = bounds.left;
                float lineY = style.staffHeight + bounds.top - 10.0F;
                canvas.drawLine(boundsLeft + left, lineY, boundsLeft + right, lineY, paint);
                float endTickX = bounds.left + right;
                float endBase = style.staffHeight + bounds.top;
                canvas.drawLine(endTickX, endBase - 13.0F, endTickX, endBase - 10.0F, paint);
            }
        }
        // An open after the last close runs to the last chord, or 30 units past it when the open
        // is the last chord, and always gets its open tick.
        for (int index = upperNotes.size() - 1; index >= 0; index--) {
            int markType = ((NoteChord) upperNotes.get(index)).pedalType;
            if (markType == 5) {
                break;
            }
            if (markType == 4) {
                float startX;
                float endX;
                if (index < upperNotes.size() - 1) {
                    CurveSpan span = computeCurve(index, upperNotes.size() - 1, true);
                    startX = span.startX;
                    endX = span.endX;
                } else {
                    startX = (Float) AssetHelper.fromEnd(upperXs, 1);
                    endX = startX + 30.0F;
                }
                float left = startX - 1.0F;
                float right = endX + 10.0F;
                float tickX = bounds.left + left;
                float base = style.staffHeight + bounds.top;
                canvas.drawLine(tickX, base - 13.0F, tickX, base - 10.0F, paint);
                float boundsLeft = bounds.left;
                float lineY = style.staffHeight + bounds.top - 10.0F;
                canvas.drawLine(boundsLeft + left, lineY, boundsLeft + right, lineY, paint);
            }
        }
        for (int index = 0; index < lowerNotes.size(); index++) {
            if (((NoteChord) lowerNotes.get(index)).pedalType == 5) {
                float startX;
                boolean closed;
                float endX;
                if (index > 0) {
                    int start = index - 1;
                    while (true) {
                        if (start < 0) {
                            start = 0;
                            closed = false;
                            break;
                        }
                        if (((NoteChord) lowerNotes.get(start)).pedalType == 4) {
                            closed = true;
                            break;
                        }
                        start--;
                    }
                    CurveSpan span = computeCurve(start, index, false);
                    startX = span.startX;
                    endX = span.endX;
                } else {
                    endX = (Float) lowerXs.get(0);
                    startX = endX - 30.0F;
                    closed = false;
                }
                float left = startX - 1.0F;
                float right = endX + 10.0F;
                if (closed) {
                    float tickX = bounds.left + left;
                    float base = style.staffHeight + bounds.top;
                    canvas.drawLine(tickX, base - 13.0F, tickX, base - 10.0F, paint);
                }
                float boundsLeft = bounds.left;
                float lineY = style.staffHeight + bounds.top - 10.0F;
                canvas.drawLine(boundsLeft + left, lineY, boundsLeft + right, lineY, paint);
                float endTickX = bounds.left + right;
                float endBase = style.staffHeight + bounds.top;
                canvas.drawLine(endTickX, endBase - 13.0F, endTickX, endBase - 10.0F, paint);
            }
        }
        for (int index = lowerNotes.size() - 1; index >= 0; index--) {
            int markType = ((NoteChord) lowerNotes.get(index)).pedalType;
            if (markType == 5) {
                break;
            }
            if (markType == 4) {
                float startX;
                float endX;
                if (index < lowerNotes.size() - 1) {
                    CurveSpan span = computeCurve(index, lowerNotes.size() - 1, false);
                    startX = span.startX;
                    endX = span.endX;
                } else {
                    startX = (Float) AssetHelper.fromEnd(lowerXs, 1);
                    endX = startX + 30.0F;
                }
                float left = startX - 1.0F;
                float right = endX + 10.0F;
                float tickX = bounds.left + left;
                float base = style.staffHeight + bounds.top;
                canvas.drawLine(tickX, base - 13.0F, tickX, base - 10.0F, paint);
                float boundsLeft = bounds.left;
                float lineY = style.staffHeight + bounds.top - 10.0F;
                canvas.drawLine(boundsLeft + left, lineY, boundsLeft + right, lineY, paint);
            }
        }
    }

    // Draws a cubic curve whose control point sits perpendicular to the chord midpoint.
    public final void drawCurve(Canvas canvas, float startX, float startY, float endX, float endY, boolean above, int color, float height, float strokeWidth) {
        Rect bounds = this.bounds;
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
        paint.setStrokeWidth(strokeWidth);
        Path path = new Path();
        float midX = (endX - startX) / 2.0F + startX;
        float midY = (endY - startY) / 2.0F + startY;
        // The angle is the chord direction turned by -90 degrees. A horizontal chord gives -90°,
        // so cos is 0 and sin is -1, and the control point lands height units above the midpoint
        // when above is true (distance = height) or below it when false.
        double angle = Math.toRadians(Math.atan2(midY - startY, midX - startX) * 57.29577951308232 - 90.0);
        double centerX = midX;
        double distance = !above ? -height : height;
        float controlX = (float) (Math.cos(angle) * distance + centerX);
        float controlY = (float) (Math.sin(angle) * distance + midY);
        path.moveTo(bounds.left + startX, bounds.top + startY);
        int left = bounds.left;
        int top = bounds.top;
        // The first control point equals the start point, so only the offset midpoint control
        // bends the curve.
        path.cubicTo(left + startX, top + startY, left + controlX, top + controlY, left + endX, top + endY);
        canvas.drawPath(path, paint);
    }

    /**
     * Draws slurs per voice. Each SLUR_END takes the nearest earlier SLUR_START, or the first
     * chord when there is none, and uses computeCurve's line. A trailing SLUR_START with no later
     * end runs to the last chord.
     */
    public final void drawSlurs(Canvas canvas) {
        float stroke = TextMetrics.accidentalScale(style.staffSize);
        for (int index = 0; index < upperNotes.size(); index++) {
            NoteChord chord = (NoteChord) upperNotes.get(index);
            Clef chordClef = (Clef) upperClefs.get(index);
            if (chord.slurType == SlurType.SLUR_END) {
                float startX;
                float startY;
                float endX;
                float endY;
                boolean above;
                int count;
                if (index > 0) {
                    int start = index - 1;
                    while (true) {
                        if (start < 0) {
                            start = 0;
                            break;
                        }
                        if (((NoteChord) upperNotes.get(start)).slurType == SlurType.SLUR_START) {
                            break;
                        }
                        start--;
                    }
                    CurveSpan span = computeCurve(start, index, true);
                    startX = span.startX;
                    startY = span.startY;
                    endX = span.endX;
                    endY = span.endY;
                    above = span.above;
                    count = span.count;
                } else {
                    // A slur ending on the first chord comes from before this staff. It is drawn
                    // as a 30-unit curve before the chord, opposite the beam or stem (above
                    // stemless notes), starting at the head on that side.
                    BeamLayout group = findGroupOf(chord);
                    if (group != null) {
                        above = !group.stemUp;
                    } else if (!chord.hasStem()) {
                        above = true;
                    } else {
                        above = !chord.isStemFlipped(chordClef);
                    }
                    endX = (Float) upperXs.get(0);
                    startY = noteY(chordClef, chord, above);
                    startX = endX - 30.0F;
                    count = 1;
                    endY = startY;
                }
                // Endpoints are inset 8 at the start and 3 at the end and moved half a
                // slurThickness away from the notes. Spans of more than two chords get double the
                // curve height. E.g. slurThickness 3 above: both ends rise 1.5, and three chords
                // get height 6.
                float curveStartX = startX + 8.0F;
                float curveEndX = endX - 3.0F;
                float startShift = slurThickness;
                if (above) {
                    startShift = -startShift;
                }
                float curveStartY = startY + startShift / 2.0F;
                float endShift = slurThickness;
                if (above) {
                    endShift = -endShift;
                }
                float curveEndY = endY + endShift / 2.0F;
                drawCurve(canvas, curveStartX, curveStartY, curveEndX, curveEndY, above, -16777216, count <= 2 ? slurThickness : slurThickness * 2.0F, stroke);
            }
        }
        // The backward scan stops at the first SLUR_END it meets, so only a start after the
        // staff's last end is drawn as an open-ended slur.
        for (int index = upperNotes.size() - 1; index >= 0; index--) {
            NoteChord chord = (NoteChord) upperNotes.get(index);
            Clef chordClef = (Clef) upperClefs.get(index);
            SlurType slur = chord.slurType;
            if (slur == SlurType.SLUR_END) {
                break;
            }
            if (slur == SlurType.SLUR_START) {
                float startX;
                float endX;
                float endY;
                int count;
                float startY;
                boolean above;
                if (index < upperNotes.size() - 1) {
                    CurveSpan span = computeCurve(index, upperNotes.size() - 1, true);
                    startX = span.startX;
                    startY = span.startY;
                    endX = span.endX;
                    endY = span.endY;
                    above = span.above;
                    count = span.count;
                } else {
                    BeamLayout group = findGroupOf(chord);
                    if (group != null) {
                        above = !group.stemUp;
                    } else if (!chord.hasStem()) {
                        above = true;
                    } else {
                        above = !chord.isStemFlipped(chordClef);
                    }
                    startX = (Float) AssetHelper.fromEnd(upperXs, 1);
                    startY = noteY(chordClef, chord, above);
                    endX = startX + 30.0F;
                    endY = startY;
                    count = 1;
                }
                float curveStartX = startX + 8.0F;
                float curveEndX = endX - 3.0F;
                float startShift = slurThickness;
                if (above) {
                    startShift = -startShift;
                }
                float curveStartY = startY + startShift / 2.0F;
                float endShift = slurThickness;
                if (above) {
                    endShift = -endShift;
                }
                float curveEndY = endY + endShift / 2.0F;
                drawCurve(canvas, curveStartX, curveStartY, curveEndX, curveEndY, above, -16777216, count <= 2 ? slurThickness : slurThickness * 2.0F, stroke);
            }
        }
        for (int index = 0; index < lowerNotes.size(); index++) {
            NoteChord chord = (NoteChord) lowerNotes.get(index);
            Clef chordClef = (Clef) lowerClefs.get(index);
            if (chord.slurType == SlurType.SLUR_END) {
                float startX;
                float startY;
                float endX;
                float endY;
                boolean above;
                int count;
                if (index > 0) {
                    int start = index - 1;
                    while (true) {
                        if (start < 0) {
                            start = 0;
                            break;
                        }
                        if (((NoteChord) lowerNotes.get(start)).slurType == SlurType.SLUR_START) {
                            break;
                        }
                        start--;
                    }
                    CurveSpan span = computeCurve(start, index, false);
                    startX = span.startX;
                    startY = span.startY;
                    endX = span.endX;
                    endY = span.endY;
                    above = span.above;
                    count = span.count;
                } else {
                    BeamLayout group = findGroupOf(chord);
                    if (group != null) {
                        above = !group.stemUp;
                    } else if (!chord.hasStem()) {
                        above = true;
                    } else {
                        above = !chord.isStemFlipped(chordClef);
                    }
                    endX = (Float) lowerXs.get(0);
                    endY = noteY(chordClef, chord, above);
                    startX = endX - 30.0F;
                    count = 1;
                    startY = endY;
                }
                float curveStartX = startX + 8.0F;
                float curveEndX = endX - 3.0F;
                float startShift = slurThickness;
                if (above) {
                    startShift = -startShift;
                }
                float curveStartY = startY + startShift / 2.0F;
                float endShift = slurThickness;
                if (above) {
                    endShift = -endShift;
                }
                drawCurve(canvas, curveStartX, curveStartY, curveEndX, endY + endShift / 2.0F, above, -16777216, count <= 2 ? slurThickness : slurThickness * 2.0F, stroke);
            }
        }
        for (int index = lowerNotes.size() - 1; index >= 0; index--) {
            NoteChord chord = (NoteChord) lowerNotes.get(index);
            Clef chordClef = (Clef) lowerClefs.get(index);
            SlurType slur = chord.slurType;
            if (slur == SlurType.SLUR_END) {
                break;
            }
            if (slur == SlurType.SLUR_START) {
                float startX;
                float endX;
                float endY;
                boolean above;
                int count;
                float startY;
                if (index < lowerNotes.size() - 1) {
                    CurveSpan span = computeCurve(index, lowerNotes.size() - 1, false);
                    startX = span.startX;
                    startY = span.startY;
                    endX = span.endX;
                    endY = span.endY;
                    above = span.above;
                    count = span.count;
                } else {
                    BeamLayout group = findGroupOf(chord);
                    if (group != null) {
                        above = !group.stemUp;
                    } else if (!chord.hasStem()) {
                        above = true;
                    } else {
                        above = !chord.isStemFlipped(chordClef);
                    }
                    startX = (Float) AssetHelper.fromEnd(lowerXs, 1);
                    startY = noteY(chordClef, chord, above);
                    count = 1;
                    endX = startX + 30.0F;
                    endY = startY;
                }
                float curveStartX = startX + 8.0F;
                float curveEndX = endX - 3.0F;
                float startShift = slurThickness;
                if (above) {
                    startShift = -startShift;
                }
                float curveStartY = startShift / 2.0F + startY;
                float endShift = slurThickness;
                if (above) {
                    endShift = -endShift;
                }
                float curveEndY = endY + endShift / 2.0F;
                drawCurve(canvas, curveStartX, curveStartY, curveEndX, curveEndY, above, -16777216, count <= 2 ? slurThickness : slurThickness * 2.0F, stroke);
            }
        }
    }

    /**
     * Neutral-clef form of drawSlurs using computeArcCurve. Edge slurs on a single upper chord sit
     * at its highest register, and every lower-voice slur curves downward.
     */
    public final void drawNeutralSlurs(Canvas canvas) {
        float stroke = TextMetrics.accidentalScale(style.staffSize);
        for (int index = 0; index < upperNotes.size(); index++) {
            int count = 1;
            NoteChord chord = (NoteChord) upperNotes.get(index);
            if (chord.slurType == SlurType.SLUR_END) {
                float startX;
                float startY;
                float endY;
                float endX;
                boolean above;
                if (index > 0) {
                    int start = index - 1;
                    while (true) {
                        if (start < 0) {
                            start = 0;
                            break;
                        }
                        if (((NoteChord) upperNotes.get(start)).slurType == SlurType.SLUR_START) {
                            break;
                        }
                        start--;
                    }
                    CurveSpan span = computeArcCurve(start, index, true);
                    above = span.above;
                    startX = span.startX;
                    startY = span.startY;
                    endX = span.endX;
                    endY = span.endY;
                    count = span.count;
                } else {
                    endX = (Float) upperXs.get(0);
                    startX = endX - 30.0F;
                    startY = stemEndY(chord, true);
                    endY = startY;
                    above = true;
                }
                float curveStartX = startX + 8.0F;
                float curveEndX = endX - 3.0F;
                float startShift = slurThickness;
                if (above) {
                    startShift = -startShift;
                }
                float curveStartY = startY + startShift / 2.0F;
                float endShift = slurThickness;
                if (above) {
                    endShift = -endShift;
                }
                float curveEndY = endY + endShift / 2.0F;
                drawCurve(canvas, curveStartX, curveStartY, curveEndX, curveEndY, above, -16777216, count <= 2 ? slurThickness : slurThickness * 2.0F, stroke);
            }
        }
        for (int index = upperNotes.size() - 1; index >= 0; index--) {
            NoteChord chord = (NoteChord) upperNotes.get(index);
            SlurType slur = chord.slurType;
            if (slur == SlurType.SLUR_END) {
                break;
            }
            if (slur == SlurType.SLUR_START) {
                boolean above;
                float startX;
                float startY;
                float endX;
                float endY;
                int count;
                if (index < upperNotes.size() - 1) {
                    CurveSpan span = computeArcCurve(index, upperNotes.size() - 1, true);
                    above = span.above;
                    startX = span.startX;
                    startY = span.startY;
                    endX = span.endX;
                    endY = span.endY;
                    count = span.count;
                } else {
                    startX = (Float) AssetHelper.fromEnd(upperXs, 1);
                    endX = startX + 30.0F;
                    startY = stemEndY(chord, true);
                    count = 1;
                    above = true;
                    endY = startY;
                }
                float curveStartX = startX + 8.0F;
                float curveEndX = endX - 3.0F;
                float startShift = slurThickness;
                if (above) {
                    startShift = -startShift;
                }
                float curveStartY = startY + startShift / 2.0F;
                float endShift = slurThickness;
                if (above) {
                    endShift = -endShift;
                }
                float curveEndY = endShift / 2.0F + endY;
                drawCurve(canvas, curveStartX, curveStartY, curveEndX, curveEndY, above, -16777216, count <= 2 ? slurThickness : slurThickness * 2.0F, stroke);
            }
        }
        for (int index = 0; index < lowerNotes.size(); index++) {
            NoteChord chord = (NoteChord) lowerNotes.get(index);
            if (chord.slurType == SlurType.SLUR_END) {
                float startX;
                float startY;
                float endX;
                float endY;
                int count;
                if (index > 0) {
                    int start = index - 1;
                    while (true) {
                        if (start < 0) {
                            start = 0;
                            break;
                        }
                        if (((NoteChord) lowerNotes.get(start)).slurType == SlurType.SLUR_START) {
                            break;
                        }
                        start--;
                    }
                    CurveSpan span = computeArcCurve(start, index, false);
                    startX = span.startX;
                    startY = span.startY;
                    endX = span.endX;
                    endY = span.endY;
                    count = span.count;
                } else {
                    endX = (Float) lowerXs.get(0);
                    startX = endX - 30.0F;
                    startY = stemEndY(chord, false);
                    endY = startY;
                    count = 1;
                }
                float curveStartX = startX + 8.0F;
                float curveEndX = endX - 3.0F;
                float thickness = slurThickness;
                float shift = thickness / 2.0F;
                float curveStartY = startY + shift;
                float curveEndY = shift + endY;
                // The lower voice moves both ends down by half the base thickness and then doubles
                // the height for spans over two chords.
                if (count > 2) {
                    thickness *= 2.0F;
                }
                drawCurve(canvas, curveStartX, curveStartY, curveEndX, curveEndY, false, -16777216, thickness, stroke);
            }
        }
        for (int index = lowerNotes.size() - 1; index >= 0; index--) {
            NoteChord chord = (NoteChord) lowerNotes.get(index);
            SlurType slur = chord.slurType;
            if (slur == SlurType.SLUR_END) {
                break;
            }
            if (slur == SlurType.SLUR_START) {
                float endX;
                float endY;
                int count;
                float startY;
                float startX;
                if (index < lowerNotes.size() - 1) {
                    CurveSpan span = computeArcCurve(index, lowerNotes.size() - 1, false);
                    startX = span.startX;
                    startY = span.startY;
                    endX = span.endX;
                    endY = span.endY;
                    count = span.count;
                } else {
                    startX = (Float) AssetHelper.fromEnd(lowerXs, 1);
                    endX = startX + 30.0F;
                    startY = stemEndY(chord, false);
                    endY = startY;
                    count = 1;
                }
                float curveStartX = startX + 8.0F;
                float curveEndX = endX - 3.0F;
                float thickness = slurThickness;
                float shift = thickness / 2.0F;
                float curveStartY = startY + shift;
                float curveEndY = endY + shift;
                if (count > 2) {
                    thickness *= 2.0F;
                }
                drawCurve(canvas, curveStartX, curveStartY, curveEndX, curveEndY, false, -16777216, thickness, stroke);
            }
        }
    }

    /**
     * Draws ties for sloped chords (tied from sheet.previousChord), ties from a chord's first
     * grace chord to the chord, and ties carried past the system end, for both voices on clefed
     * staves.
     */
    public final void drawTies(Canvas canvas) {
        HashMap graceXs = this.graceXs;
        float stroke = TextMetrics.accidentalScale(style.staffSize);
        float thinStroke = stroke * 0.6F;
        for (int index = 0; index < upperNotes.size(); index++) {
            NoteChord chord = (NoteChord) upperNotes.get(index);
            Clef chordClef = (Clef) upperClefs.get(index);
            boolean twoVoices = hasTwoVoices(chord);
            tieBlock:
            {
                if (chord.sloped) {
                    NoteChord previous = sheet.previousChord(chord);
                    float endX = (Float) upperXs.get(index) - 3.0F;
                    float startX;
                    if (index > 0) {
                        float previousX = (Float) upperXs.get(index - 1);
                        startX = previousX + (previous.dotCount != 1 ? 11.0F : 6.0F);
                    } else {
                        startX = endX - 13.0F;
                    }
                    // Same-pitch ties get one curve per note: above the head, unless the measure
                    // is single-voice and the pitch alone flips the stem, in which case below.
                    if (NotationUtil.samePitches(chord, previous)) {
                        for (int i = 0; i < chord.notes.size(); i++) {
                            byte pitch = ((Note) chord.notes.get(i)).pitch;
                            boolean up = true;
                            if (!twoVoices && NoteChord.stemFlips(pitch, pitch, chordClef)) {
                                up = false;
                            }
                            float headY = pitchY(pitch, up, chordClef);
                            float shift = halfSpace;
                            if (up) {
                                shift = -shift;
                            }
                            float y = headY + shift;
                            drawCurve(canvas, startX, y, endX, y, up, -16777216, slurThickness, stroke);
                        }
                    } else {
                        int lowest = chord.minPitch();
                        int highest = chord.maxPitch();
                        boolean up;
                        float y;
                        float previousY;
                        if (index > 0) {
                            NoteChord prior = (NoteChord) upperNotes.get(index - 1);
                            if (prior.isRest()) {
                                break tieBlock;
                            }
                            int priorLowest = prior.minPitch();
                            int priorHighest = prior.maxPitch();
                            // Different pitches get one curve, whose side is decided from the
                            // combined pitch range of both chords. A rest before the chord cancels
                            // it, and leaving tieBlock there also skips this chord's grace tie.
                            up = twoVoices || !NoteChord.stemFlips(Math.min(lowest, priorLowest), Math.max(highest, priorHighest), chordClef);
                            y = noteY(chordClef, chord, up);
                            previousY = noteY(chordClef, prior, up);
                        } else {
                            up = twoVoices || !NoteChord.stemFlips(lowest, highest, chordClef);
                            y = noteY(chordClef, chord, up);
                            previousY = y;
                        }
                        float endShift = halfSpace;
                        if (up) {
                            endShift = -endShift;
                        }
                        float endY = y + endShift;
                        float startShift = halfSpace;
                        if (up) {
                            startShift = -startShift;
                        }
                        float startY = previousY + startShift;
                        drawCurve(canvas, startX, startY, endX, endY, up, -16777216, slurThickness, stroke);
                    }
                }
                ArrayList graceNotes = chord.graceNotes;
                if (graceNotes != null && graceNotes.size() > 0) {
                    float x = (Float) upperXs.get(index);
                    NoteChord grace = (NoteChord) chord.graceNotes.get(0);
                    Note graceNote = (Note) grace.notes.get(0);
                    int highest = chord.maxPitch();
                    int lowest = chord.minPitch();
                    Note target;
                    // The grace tie targets the chord's lowest note when the grace pitch is at or
                    // below the midpoint of the chord's range, otherwise its highest. E.g. range
                    // 60 to 72, midpoint 66: grace pitch 64 targets 60.
                    if (graceNote.pitch <= (highest - lowest) / 2 + lowest) {
                        target = chord.findNote(lowest);
                    } else {
                        target = chord.findNote(highest);
                    }
                    float startX = (Float) graceXs.get(grace) + 2.0F;
                    boolean up;
                    // It curves below when the measure has two voices or the range from target to
                    // grace pitch flips the stem, and above otherwise. Its height and stroke are
                    // 0.6 of the regular ones.
                    if (twoVoices || NoteChord.stemFlips(Math.min(target.pitch, graceNote.pitch), Math.max(target.pitch, graceNote.pitch), chordClef)) {
                        up = false;
                    } else {
                        up = true;
                    }
                    float targetY = pitchY(target.pitch, up, chordClef);
                    float graceY = noteY(chordClef, grace, up);
                    float endShift = halfSpace;
                    if (up) {
                        endShift = -endShift;
                    }
                    float endY = targetY + endShift;
                    float startShift = halfSpace;
                    if (up) {
                        startShift = -startShift;
                    }
                    float startY = startShift + graceY;
                    drawCurve(canvas, startX, startY, x, endY, up, -16777216, slurThickness * 0.6F, thinStroke);
                }
            }
        }
        // Ties carried past the last upper chord run to 2 before the staff end, one per note when
        // the next chord has the same pitches.
        if (systemLayout != null && systemLayout.upperTieContinues) {
            NoteChord last = (NoteChord) AssetHelper.fromEnd(upperNotes, 1);
            Clef lastClef = (Clef) AssetHelper.fromEnd(upperClefs, 1);
            boolean twoVoices = hasTwoVoices(last);
            float startX = (Float) AssetHelper.fromEnd(upperXs, 1) + (last.dotCount != 1 ? 11.0F : 6.0F);
            float endX = staffWidth - 2.0F;
            NoteChord next = sheet.nextChord(last);
            if (next != null && NotationUtil.samePitches(next, last)) {
                for (int i = 0; i < last.notes.size(); i++) {
                    byte pitch = ((Note) last.notes.get(i)).pitch;
                    boolean up;
                    if (twoVoices || !NoteChord.stemFlips(pitch, pitch, lastClef)) {
                        up = true;
                    } else {
                        up = false;
                    }
                    float headY = pitchY(pitch, up, lastClef);
                    float shift = halfSpace;
                    if (up) {
                        shift = -shift;
                    }
                    float y = shift + headY;
                    drawCurve(canvas, startX, y, endX, y, up, -16777216, slurThickness, stroke);
                }
            } else {
                boolean up;
                if (twoVoices || !last.isStemFlipped(lastClef)) {
                    up = true;
                } else {
                    up = false;
                }
                float headY = noteY(lastClef, last, up);
                float shift = halfSpace;
                float y = (up ? -shift : shift) + headY;
                drawCurve(canvas, startX, y, endX, y, up, -16777216, slurThickness, stroke);
            }
        }
        // Lower-voice ties always curve below, one half-space under the heads. A rest before a
        // sloped chord ends that iteration, including its grace tie.
        for (int index = 0; index < lowerNotes.size(); index++) {
            NoteChord chord = (NoteChord) lowerNotes.get(index);
            Clef chordClef = (Clef) lowerClefs.get(index);
            if (chord.sloped) {
                NoteChord previous = sheet.previousChord(chord);
                float endX = (Float) lowerXs.get(index) - 3.0F;
                float startX;
                if (index > 0) {
                    startX = (Float) lowerXs.get(index - 1) + (previous.dotCount != 1 ? 11.0F : 6.0F);
                } else {
                    startX = endX - 13.0F;
                }
                if (NotationUtil.samePitches(chord, previous)) {
                    for (int i = 0; i < chord.notes.size(); i++) {
                        float y = pitchY(((Note) chord.notes.get(i)).pitch, false, chordClef) + halfSpace;
                        drawCurve(canvas, startX, y, endX, y, false, -16777216, slurThickness, stroke);
                    }
                } else {
                    chord.minPitch();
                    chord.maxPitch();
                    float y;
                    float previousY;
                    if (index > 0) {
                        NoteChord prior = (NoteChord) lowerNotes.get(index - 1);
                        if (prior.isRest()) {
                            continue;
                        }
                        y = noteY(chordClef, chord, false);
                        previousY = noteY(chordClef, prior, false);
                    } else {
                        y = noteY(chordClef, chord, false);
                        previousY = y;
                    }
                    float shift = halfSpace;
                    drawCurve(canvas, startX, previousY + shift, endX, y + shift, false, -16777216, slurThickness, stroke);
                }
            }
            ArrayList graceNotes = chord.graceNotes;
            if (graceNotes != null && graceNotes.size() > 0) {
                float x = (Float) lowerXs.get(index);
                NoteChord grace = (NoteChord) chord.graceNotes.get(0);
                Note graceNote = (Note) grace.notes.get(0);
                int highest = chord.maxPitch();
                int lowest = chord.minPitch();
                Note target = graceNote.pitch <= (highest - lowest) / 2 + lowest ? chord.findNote(lowest) : chord.findNote(highest);
                float startX = (Float) graceXs.get(grace) + 2.0F;
                float targetY = pitchY(target.pitch, false, chordClef);
                float graceY = noteY(chordClef, grace, false);
                float shift = halfSpace;
                drawCurve(canvas, startX, graceY + shift, x, targetY + shift, false, -16777216, slurThickness * 0.6F, thinStroke);
            }
        }
        // Lower ties carried past the system end follow the upper rule, always placed below the
        // heads.
        if (systemLayout != null && systemLayout.lowerTieContinues) {
            NoteChord last = (NoteChord) AssetHelper.fromEnd(lowerNotes, 1);
            Clef lastClef = (Clef) AssetHelper.fromEnd(lowerClefs, 1);
            float startX = (Float) AssetHelper.fromEnd(lowerXs, 1) + (last.dotCount != 1 ? 11.0F : 6.0F);
            float endX = staffWidth - 2.0F;
            NoteChord next = sheet.nextChord(last);
            if (next != null && NotationUtil.samePitches(next, last)) {
                for (int i = 0; i < last.notes.size(); i++) {
                    float headY = pitchY(((Note) last.notes.get(i)).pitch, false, lastClef);
                    float y = halfSpace + headY;
                    drawCurve(canvas, startX, y, endX, y, false, -16777216, slurThickness, stroke);
                }
            } else {
                float headY = noteY(lastClef, last, false);
                float y = halfSpace + headY;
                drawCurve(canvas, startX, y, endX, y, false, -16777216, slurThickness, stroke);
            }
        }
    }

    /**
     * Common path for barlines, clef and key text and column glyphs: symbolFont at symbolSize on
     * the staffBottom baseline.
     */
    public final void drawStaffText(Canvas canvas, String text, float x) {
        drawText(canvas, text, x, staffBottom, -16777216, symbolFont, symbolSize);
    }

    /**
     * Creates a new Paint per call and shifts coordinates by bounds.left and bounds.top, so
     * callers pass positions relative to the staff rectangle.
     */
    public final void drawText(Canvas canvas, String text, float x, float y, int color, Typeface typeface, float size) {
        Paint paint = new Paint();
        paint.setColor(color);
        paint.setTypeface(typeface);
        paint.setTextSize(size);
        Rect bounds = this.bounds;
        canvas.drawText(text, bounds.left + x, bounds.top + y, paint);
    }

    /**
     * Draws each column's stored tuplet brackets as two halves around the number gap. End ticks
     * are one half-space long, pointing down for upper brackets and up for lower ones.
     */
    public final void drawTuplets(Canvas canvas) {
        Placement style = this.style;
        Rect bounds = this.bounds;
        if (systemLayout != null) {
            Paint paint = new Paint();
            paint.setStrokeWidth(TextMetrics.accidentalScale(style.staffSize));
            float headWidth = TextMetrics.clefSize(style.staffSize);
            float textSize = TextMetrics.stemWidth(style.staffSize);
            float columnX = 0.0F;
            for (int index = 0; index < systemLayout.columns.size(); index++) {
                Column column = (Column) systemLayout.columns.get(index);
                for (BeamGroup group : (List<BeamGroup>) column.upperTuplets) {
                    Glyph glyph = findStemOf(group);
                    float startX = glyph.startX;
                    float endX = glyph.endX;
                    float gapStartX = glyph.gapStartX;
                    float gapEndX = glyph.gapEndX;
                    float startY = glyph.startY;
                    float endY = glyph.endY;
                    float gapStartY = glyph.gapStartY;
                    float gapEndY = glyph.gapEndY;
                    float startTickX = bounds.left + columnX + startX;
                    float startTickY = bounds.top + startY;
                    canvas.drawLine(startTickX, startTickY + halfSpace, startTickX, startTickY, paint);
                    float left = bounds.left + columnX;
                    float top = bounds.top;
                    canvas.drawLine(left + startX, top + startY, left + gapStartX, top + gapStartY, paint);
                    // The number starts half a head width minus 1 after the gap start, with its
                    // baseline one half-space below the gap line.
                    drawText(canvas, beatFlagText(group.tupletType), headWidth / 2.0F + (columnX + gapStartX) - 1.0F, gapStartY + halfSpace, -16777216, directionFont, textSize);
                    canvas.drawLine(left + gapEndX, top + gapEndY, left + endX, top + endY, paint);
                    float endTickX = bounds.left + columnX + endX;
                    float endTickY = bounds.top + endY;
                    canvas.drawLine(endTickX, endTickY, endTickX, endTickY + halfSpace, paint);
                }
                for (BeamGroup group : (List<BeamGroup>) column.lowerTuplets) {
                    Glyph glyph = findStemOf(group);
                    float startX = glyph.startX;
                    float endX = glyph.endX;
                    float gapStartX = glyph.gapStartX;
                    float gapEndX = glyph.gapEndX;
                    float startY = glyph.startY;
                    float endY = glyph.endY;
                    float gapStartY = glyph.gapStartY;
                    float gapEndY = glyph.gapEndY;
                    float startTickX = bounds.left + columnX + startX;
                    float startTickY = bounds.top + startY;
                    canvas.drawLine(startTickX, startTickY - halfSpace, startTickX, startTickY, paint);
                    float left = bounds.left + columnX;
                    float top = bounds.top;
                    canvas.drawLine(left + startX, top + startY, left + gapStartX, top + gapStartY, paint);
                    drawText(canvas, beatFlagText(group.tupletType), headWidth / 2.0F + (columnX + gapStartX) - 1.0F, gapStartY + halfSpace, -16777216, directionFont, textSize);
                    canvas.drawLine(left + gapEndX, top + gapEndY, left + endX, top + endY, paint);
                    float endTickX = bounds.left + columnX + endX;
                    float endTickY = bounds.top + endY;
                    canvas.drawLine(endTickX, endTickY, endTickX, endTickY - halfSpace, paint);
                }
                columnX += column.width;
            }
        }
    }
}
