/*
 * Lays out a score horizontally: each column of bars, one bar per track, is turned into a
 * positioned Line, and the Lines are packed into screen lines. layoutSystem builds one column. It
 * computes beam bars and groups per bar, then a shared header of clef, key and time-signature
 * text. Next it walks the note rows from Score.buildStream, placing each row's chord glyphs at a
 * cursor that advances by spacing derived from the shortest duration. layoutLines calls
 * layoutSystem per column and wraps columns that overflow the remaining width. It then stretches
 * every full line so its note rows spread over the available width, shifting the glyph x values
 * stored in the Lines.
 */
package app.midi;

import app.codec.CodecUtil;
import com.sc.pianosight.render.ui.UIMusicStaff;
import layout.AccidentalPlacement;
import layout.Bar;
import layout.BeamGroup;
import layout.BeamNote;
import layout.ChordSymbol;
import layout.GlyphSpec;
import layout.GroupLayout;
import layout.Line;
import com.sc.pianosight.model.music.Accidental;
import app.notation.Clef;
import app.notation.Instrument;
import app.notation.Measure;
import app.notation.Beam;
import app.notation.NotationUtil;
import app.notation.Note;
import app.notation.NoteChord;
import app.notation.KeySignature;
import app.notation.NoteType;
import app.notation.Score;
import app.notation.Staff;
import render.StaffRenderer;
import app.util.AssetHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Holds the layout settings for one pass; all fields are fixed at construction and only the Lines
 * built from them are mutated.
 */
public final class StaffLayout {
    public final Score score;
    public final boolean compact;
    /**
     * lineWidth is the space for the first screen line; nextLineWidth is used for every line after
     * a wrap, both when packing and when justifying.
     */
    public final float lineWidth;
    public final float nextLineWidth;
    /**
     * Used three ways: as the start offset of a column that opens with a repeat and is not first
     * on its line, as extra width after a column that closes a repeat, and as an argument to the
     * chord glyph builder.
     */
    public final float indent;
    /**
     * Basic horizontal spacing step; padding for stems, fingered accidentals, clefs and note
     * clashes is counted in multiples of it.
     */
    public final float gap;
    /**
     * Passed to Score.barColumns to pick the columns; zero also means the first column shows the
     * score's time signature unconditionally.
     */
    public final int systemIndex;
    /**
     * Base advance after a note row before the duration scale is applied; a third of it also sets
     * a lower bound on the space after the header.
     */
    public final float unitWidth;
    /**
     * Read once from AppSettings.noteSpaceScaleFactor, so a setting changed later does not affect
     * this instance.
     */
    public final float durationScale;
    /**
     * Chords compared by identity in markNote; a built glyph whose noteStop is one of them gets
     * state 1.
     */
    public final List markedNotes;
    /**
     * Chords compared with contains in markNote, applied only to the grace-note glyphs of a built
     * glyph.
     */
    public final List selectedNotes;
    public final boolean showLabels;

    /**
     * Lists are stored as given, not copied, so later changes by the caller are seen by markNote.
     */
    public StaffLayout(boolean compact, Score score, float lineWidth, float nextLineWidth, float indent, float gap, int systemIndex, float unitWidth, ArrayList markedNotes, ArrayList selectedNotes, boolean showLabels) {
        this.compact = compact;
        this.score = score;
        this.lineWidth = lineWidth;
        this.nextLineWidth = nextLineWidth;
        this.indent = indent;
        this.gap = gap;
        this.systemIndex = systemIndex;
        this.unitWidth = unitWidth;
        this.durationScale = AppSettings.noteSpaceScaleFactor;
        this.markedNotes = markedNotes;
        this.selectedNotes = selectedNotes;
        this.showLabels = showLabels;
        new ArrayList();
    }

    /**
     * Searches bar by bar, regular notes first, then grace notes; noteBars and graceBars must be
     * indexed like measures, one list of Bar per bar. Returns the first Bar whose inclusive range
     * holds the chord's index, or null when none does.
     */
    public static Bar findSpan(NoteChord note, List measures, ArrayList noteBars, ArrayList graceBars) {
        for (int i = 0; i < measures.size(); i++) {
            Measure measure = (Measure) measures.get(i);
            if (measure.notes.contains(note)) {
                int index = measure.notes.indexOf(note);
                // indexOf gives the first equal chord in the bar, so a chord repeated in a bar
                // always resolves to the span of its first occurrence.
                for (Bar bar : (List<Bar>) noteBars.get(i)) {
                    if (bar.startIndex <= index && bar.endIndex >= index) {
                        return bar;
                    }
                }
            }
            // Reached even when the chord was found among regular notes but no regular Bar covered
            // it.
            if (measure.graceNotes.contains(note)) {
                int index2 = measure.graceNotes.indexOf(note);
                for (Bar bar : (List<Bar>) graceBars.get(i)) {
                    if (bar.startIndex <= index2 && bar.endIndex >= index2) {
                        return bar;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the first non-null bar that has any regular or grace note, or null when every bar is
     * empty or null; used to read a column's tempo.
     */
    public static Measure firstPopulated(List measures) {
        for (Measure measure : (List<Measure>) measures) {
            if (measure != null && (measure.notes.size() > 0 || measure.graceNotes.size() > 0)) {
                return measure;
            }
        }
        return null;
    }

    /**
     * Same search as findSpan but over BeamGroup lists, so a chord with no Bar may still report
     * the group it belongs to.
     */
    public static BeamGroup findPart(NoteChord note, List measures, ArrayList noteGroups, ArrayList graceGroups) {
        for (int i = 0; i < measures.size(); i++) {
            Measure measure = (Measure) measures.get(i);
            if (measure.notes.contains(note)) {
                int index = measure.notes.indexOf(note);
                for (BeamGroup group : (List<BeamGroup>) noteGroups.get(i)) {
                    if (group.startIndex <= index && group.endIndex >= index) {
                        return group;
                    }
                }
            }
            if (measure.graceNotes.contains(note)) {
                int index2 = measure.graceNotes.indexOf(note);
                for (BeamGroup group2 : (List<BeamGroup>) graceGroups.get(i)) {
                    if (group2.startIndex <= index2 && group2.endIndex >= index2) {
                        return group2;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Builds a Line for one column: measures holds one bar per track, in the same order as
     * score.tracks. firstSystem forces the time signature to be shown; firstLine adds the clef and
     * key signature and allows the repeat-start slot.
     */
    public final Line layoutSystem(List measures, boolean firstSystem, boolean firstLine) {
        ArrayList noteRows = new ArrayList();
        ArrayList tickLengths = new ArrayList();
        // noteRows receives the column's chords row by row, one slot per track; tickLengths is
        // passed through unchanged to the Line.
        this.score.buildStream(measures, false, noteRows, tickLengths);
        ArrayList widths = new ArrayList();
        ArrayList noteGlyphs = new ArrayList();
        new ArrayList();
        ArrayList chordSymbols = new ArrayList();
        ArrayList placements = new ArrayList();
        boolean includeRepeatStart = false;
        boolean hasRepeatEnd = false;
        if (measures.size() > 0) {
            Measure measure1 = (Measure) measures.get(0);
            includeRepeatStart = measure1.repeatStart;
            hasRepeatEnd = measure1.repeatEnd;
        }
        ArrayList noteBars = new ArrayList();
        ArrayList noteBeamGroups = new ArrayList();
        ArrayList barNotes = new ArrayList();
        ArrayList graceBars = new ArrayList();
        ArrayList graceBeamGroups = new ArrayList();
        ArrayList graceBarNotes = new ArrayList();
        // A column that starts a repeat but is not first on its line is pushed right by the
        // indent, e.g. indent 20 gives startOffset 20.
        float startOffset = (!firstLine && includeRepeatStart) ? this.indent : 0.0f;
        float unitWidth = this.unitWidth;
        // Non-compact sizes scale with screen density; barHeight is the larger of this and a third
        // of unitWidth, e.g. unitWidth 60 at density 1 gives max(18, 20) = 20.
        float defaultStaff = this.compact ? 13.0f : AppSettings.screenDensity * 18.0f;
        float barHeight = Math.max(defaultStaff, unitWidth / 3.0f);
        ArrayList clefChangeFlags = new ArrayList();
        ArrayList nextClefs = new ArrayList();
        boolean hasNotation = false;
        boolean hasGlyphs = false;
        for (int idx = 0; idx < measures.size(); idx++) {
            Measure measure = (Measure) measures.get(idx);
            // Track idx supplies the two-layer mode and instrument for the bar at the same index.
            Staff staff = (Staff) this.score.tracks.get(idx);
            ArrayList groups = NotationUtil.findBeamGroups(measure, 1);
            // The list is stored before removeAll below, so the stored groups end up holding only
            // groups with at least one note failing isRest.
            noteBeamGroups.add(groups);
            // Groups whose every note passes isRest() are handed to computeBeams
            ArrayList restGroups = new ArrayList();
            for (BeamGroup group : (List<BeamGroup>) groups) {
                int noteIdx = group.startIndex;
                while (true) {
                    if (noteIdx > group.endIndex) {
                        restGroups.add(group);
                        break;
                    }
                    if (!((NoteChord) measure.notes.get(noteIdx)).isRest()) {
                        break;
                    }
                    noteIdx++;
                }
            }
            groups.removeAll(restGroups);
            ArrayList bars = NotationUtil.computeBeams(measure, restGroups, staff.twoLayerMode, 1);
            noteBars.add(bars);
            for (Bar bar : (List<Bar>) bars) {
                for (int i3 = bar.startIndex; i3 <= bar.endIndex; ++i3)
                    barNotes.add((NoteChord) measure.notes.get(i3));
            }

            // Grace notes repeat the same steps with beam kind 2, indexing measure.graceNotes
            // instead of measure.notes.
            ArrayList graceGroups = NotationUtil.findBeamGroups(measure, 2);
            graceBeamGroups.add(graceGroups);
            ArrayList graceRestGroups = new ArrayList();
            for (BeamGroup group : (List<BeamGroup>) graceGroups) {
                int i4 = group.startIndex;
                while (true) {
                    if (i4 > group.endIndex) {
                        graceRestGroups.add(group);
                        break;
                    }
                    if (!((NoteChord) measure.graceNotes.get(i4)).isRest()) {
                        break;
                    }
                    i4++;
                }
            }
            graceGroups.removeAll(graceRestGroups);
            ArrayList graceBarList = NotationUtil.computeBeams(measure, graceRestGroups, staff.twoLayerMode, 2);
            graceBars.add(graceBarList);
            for (Bar bar : (List<Bar>) graceBarList) {
                for (int i5 = bar.startIndex; i5 <= bar.endIndex; ++i5)
                    graceBarNotes.add((NoteChord) measure.graceNotes.get(i5));
            }

            String str;
            // On the first line the header opens with a quote character and the clef symbol for
            // the track's instrument, then always adds the key signature.
            if (firstLine) {
                str = "'" + CodecUtil.toSymbol(measure.clef, staff.instrument);
            } else {
                str = "";
            }
            Clef clefGClef = Clef.G;
            if (firstLine) {
                str = AssetHelper.builderOf(str).append(CodecUtil.mapCharacter(measure.keySignature, measure.clef)).toString();
            } else {
                // On later lines a key glyph appears only when the key differs from the previous
                // bar's; with no previous bar nothing is added.
                Measure prevMeasure = this.score.previousBar(measure);
                if (prevMeasure != null) {
                    KeySignature key0 = measure.keySignature;
                    if (key0 != prevMeasure.keySignature) {
                        if (key0 != KeySignature.NO_ACCIDENTALS) {
                            str = AssetHelper.builderOf(str).append(CodecUtil.mapCharacter(measure.keySignature, measure.clef)).toString();
                        } else {
                            // Cancel the previous key signature with a glyph chosen per clef
                            StringBuilder sb8 = AssetHelper.builderOf(str);
                            KeySignature key = prevMeasure.keySignature;
                            Clef clef22 = measure.clef;
                            int c;
                            // The glyph depends on the previous key's ordinal and on whether the
                            // current clef is G, F or another clef; ordinals without a case, such
                            // as 7, map to character 0.
                            switch (key.ordinal()) {
                                case 0:
                                    c = (clef22 == clefGClef ? 731 : clef22 == Clef.F ? 739 : 956);
                                    break;
                                case 1:
                                    c = (clef22 == clefGClef ? 732 : clef22 == Clef.F ? 740 : 957);
                                    break;
                                case 2:
                                    c = (clef22 == clefGClef ? 733 : clef22 == Clef.F ? 741 : 958);
                                    break;
                                case 3:
                                    c = (clef22 == clefGClef ? 734 : clef22 == Clef.F ? 742 : 959);
                                    break;
                                case 4:
                                    c = (clef22 == clefGClef ? 735 : clef22 == Clef.F ? 743 : 960);
                                    break;
                                case 5:
                                    c = (clef22 == clefGClef ? 736 : clef22 == Clef.F ? 744 : 961);
                                    break;
                                case 6:
                                    c = (clef22 == clefGClef ? 737 : clef22 == Clef.F ? 745 : 962);
                                    break;
                                case 8:
                                    c = (clef22 == clefGClef ? 747 : clef22 == Clef.F ? 755 : 949);
                                    break;
                                case 9:
                                    c = (clef22 == clefGClef ? 748 : clef22 == Clef.F ? 756 : 950);
                                    break;
                                case 10:
                                    c = (clef22 == clefGClef ? 749 : clef22 == Clef.F ? 757 : 951);
                                    break;
                                case 11:
                                    c = (clef22 == clefGClef ? 750 : clef22 == Clef.F ? 758 : 952);
                                    break;
                                case 12:
                                    c = (clef22 == clefGClef ? 751 : clef22 == Clef.F ? 759 : 953);
                                    break;
                                case 13:
                                    c = (clef22 == clefGClef ? 752 : clef22 == Clef.F ? 760 : 954);
                                    break;
                                case 14:
                                    c = (clef22 == clefGClef ? 753 : clef22 == Clef.F ? 761 : 955);
                                    break;
                                default:
                                    c = 0;
                                    break;
                            }
                            str = sb8.append((char) c).toString();
                        }
                    }
                }
            }
            ChordSymbol chordSymbol = new ChordSymbol();
            chordSymbols.add(chordSymbol);
            // An empty header leaves the ChordSymbol text unset but the symbol is still stored,
            // keeping one entry per bar.
            if (str.length() > 0) {
                chordSymbol.text = str;
                hasNotation = true;
            }
            AccidentalPlacement accidentalPlacement;
            // On the first system the score-level time signature is always shown, as one flag
            // character when CodecUtil.flagChar returns one, else as numerator and denominator
            // texts.
            if (firstSystem) {
                accidentalPlacement = new AccidentalPlacement();
                char flagChar = CodecUtil.flagChar(this.score.timeSignature);
                if (flagChar != '\0') {
                    accidentalPlacement.text = "" + flagChar;
                } else {
                    accidentalPlacement.text1 = CodecUtil.encodeIndex(this.score.timeSignature.numerator);
                    accidentalPlacement.text2 = CodecUtil.log2Char(this.score.timeSignature.denominator);
                }
                hasNotation = true;
            } else {
                Measure prevMeasure2 = this.score.previousBar(measure);
                int prevMeasureIndex = this.score.barIndex(prevMeasure2);
                // Since && binds tighter than ||, no time signature is shown if a pickup exists
                // and the previous bar has index 0, or there is no previous bar, or the signature
                // is unchanged.
                if (this.score.pickupTimeSignature != null && prevMeasureIndex == 0 || prevMeasure2 == null || measure.timeSignature.equals(prevMeasure2.timeSignature)) {
                    accidentalPlacement = null;
                } else {
                    accidentalPlacement = new AccidentalPlacement();
                    char flagChar2 = CodecUtil.flagChar(measure.timeSignature);
                    if (flagChar2 != '\0') {
                        accidentalPlacement.text = "" + flagChar2;
                    } else {
                        accidentalPlacement.text1 = CodecUtil.encodeIndex(measure.timeSignature.numerator);
                        accidentalPlacement.text2 = CodecUtil.log2Char(measure.timeSignature.denominator);
                    }
                    hasNotation = true;
                }
            }
            // placements, chordSymbols, clefChangeFlags and nextClefs each get exactly one entry per
            // measure, null where nothing is shown.
            placements.add(accidentalPlacement);
            // Defaults to G, which is also used when the bar is last in its track and no following
            // bar is found.
            Clef nextClef = clefGClef;
            if (measure.clefChangesNext) {
                clefChangeFlags.add(Boolean.TRUE);
                // The clef shown comes from the measure that follows in its track
                Measure nextMeasure = null;
                for (Iterator iterator3 = this.score.tracks.iterator(); iterator3.hasNext(); ) {
                    Staff staff2 = (Staff) iterator3.next();
                    if (staff2.bars.contains(measure)) {
                        int indexOfMeasure = staff2.bars.indexOf(measure);
                        // The search stops only when a following bar exists; a track holding the
                        // bar as its last one is skipped and the loop continues.
                        if (indexOfMeasure < staff2.bars.size() - 1) {
                            nextMeasure = (Measure) staff2.bars.get(indexOfMeasure + 1);
                            break;
                        }
                    }
                }
                if (nextMeasure != null) {
                    nextClef = nextMeasure.clef;
                }
                nextClefs.add(nextClef);
                hasGlyphs = true;
            } else {
                clefChangeFlags.add(Boolean.FALSE);
                nextClefs.add(nextClef);
            }
        }
        // A header on a non-first line is set off by one gap, e.g. startOffset 20 and gap 5 give
        // startX 25; the first line never adds this gap.
        float startX = hasNotation && !firstLine ? startOffset + gap : startOffset;
        float textSize = score.layout.staffSize;
        float textWidth = 0.0f;

        // Header width is the widest bar's header text plus its time signature, so all tracks
        // share one note start regardless of which one has the longest header.
        for (int i = 0; i < chordSymbols.size(); ++i) {
            ChordSymbol chordSymbol = (ChordSymbol) chordSymbols.get(i);
            if (hasNotation) chordSymbol.x = startX;
            String text = chordSymbol.text;
            float width;
            // Compact layouts measure with StaffRenderer.textWidth, others with
            // UIMusicStaff.measureText; the same choice recurs for every width below.
            if (text != null && text.length() > 0) {
                width = (compact ? StaffRenderer.textWidth(textSize, text)
                        : UIMusicStaff.measureText(textSize, text)) + 0.0f;
            } else {
                width = 0.0f;
            }
            if (placements.get(i) != null) {
                AccidentalPlacement accPlacement = (AccidentalPlacement) placements.get(i);
                if (accPlacement.text != null) {
                    width += compact ? StaffRenderer.textWidth(score.layout.staffSize, accPlacement.text)
                            : UIMusicStaff.measureText(score.layout.staffSize, accPlacement.text);
                } else {
                    // A stacked signature takes the width of its wider half, e.g. numerator 12
                    // wider than denominator 8 sets the width.
                    float width2 = Math.max(compact ? StaffRenderer.textWidth(textSize, accPlacement.text1)
                            : UIMusicStaff.measureText(textSize, accPlacement.text1),
                            compact ? StaffRenderer.textWidth(textSize, accPlacement.text2)
                                    : UIMusicStaff.measureText(textSize, accPlacement.text2));
                    width += width2;
                }
            }
            // hasNotation is set here too, so any nonzero width forces the header branch below.
            if (width > 0.0f) {
                textWidth = Math.max(textWidth, width);
                hasNotation = true;
            }
        }
        float cursorX;
        float staffTop;
        float repeatX;
        // Example: startX 0, textWidth 40, gap 5, barHeight 18 gives staffTop 40; with a repeat
        // start repeatX is 45 and notes begin at 68, without it at 58.
        if (firstLine) {
            staffTop = startX + textWidth;
            if (includeRepeatStart) {
                repeatX = staffTop + gap;
                cursorX = repeatX + gap + barHeight;
            } else {
                cursorX = staffTop + barHeight;
                repeatX = 0.0f;
            }
        } else if (!hasNotation) {
            cursorX = startX + barHeight;
            repeatX = 0.0f;
            staffTop = 0.0f;
        } else {
            staffTop = startX + textWidth;
            cursorX = staffTop + barHeight;
            repeatX = 0.0f;
        }
        // Time signatures are right-aligned against staffTop, so each x is staffTop minus its own
        // text width.
        for (int i = 0; i < placements.size(); ++i) {
            if (placements.get(i) != null) {
                AccidentalPlacement accPlacement = (AccidentalPlacement) placements.get(i);
                if (accPlacement.text != null) {
                    float w = compact ? StaffRenderer.textWidth(score.layout.staffSize, accPlacement.text)
                            : UIMusicStaff.measureText(score.layout.staffSize, accPlacement.text);
                    accPlacement.x = staffTop - w;
                } else {
                    float w1 = compact ? StaffRenderer.textWidth(textSize, accPlacement.text1)
                            : UIMusicStaff.measureText(textSize, accPlacement.text1);
                    float w2 = compact ? StaffRenderer.textWidth(textSize, accPlacement.text2)
                            : UIMusicStaff.measureText(textSize, accPlacement.text2);
                    accPlacement.x1 = staffTop - w1;
                    accPlacement.x2 = staffTop - w2;
                }
            }
        }
        boolean prevStemDown = false;
        // Each row's slot position is cursorX plus padding; cursorX then advances by the
        // duration-based space, so rows are laid out strictly left to right.
        for (Iterator<?> nr = noteRows.iterator(); nr.hasNext(); ) {
            List noteRow = (List) nr.next();
            // A row whose stems pointed down adds one gap before the next row, via prevStemDown.
            float extraGap = cursorX + (prevStemDown ? gap : 0.0f);
            NoteType minDuration = NoteType.QUARTER;
            NoteType[] durs = { NoteType.S64TH, NoteType.T32TH, NoteType.SIXTEENTH, NoteType.EIGHTH, NoteType.QUARTER, NoteType.HALF, NoteType.WHOLE };
            NoteType[] arr = durs;
            // Durations are checked from shortest to longest and the first one present in the row
            // wins; a row where none matches, such as all slots null, keeps QUARTER.
            for (int k = 0; k < 7; k++) {
                NoteType d = arr[k];
                boolean found = false;
                for (Iterator<?> nt = noteRow.iterator(); nt.hasNext(); ) {
                    NoteChord nc = (NoteChord) nt.next();
                    if (nc != null) {
                        if (nc instanceof Beam) {
                            ArrayList pair = ((Beam) nc).beamedChords;
                            NoteChord p0 = (NoteChord) pair.get(0);
                            if (p0 != null && p0.duration == d) {
                                found = true;
                            } else {
                                NoteChord p1 = (NoteChord) pair.get(1);
                                if (p1 != null && p1.duration == d) found = true;
                            }
                        } else {
                            if (nc.duration == d) found = true;
                        }
                    }
                    if (found) break;
                }
                if (found) {
                    minDuration = d;
                    break;
                }
            }

            // Space after the row follows the shortest duration found in it
            float scale = this.durationScale;
            float advance;
            // Choice depends on the NoteType ordinal. With unitWidth 30 and scale 1.5, ordinal 1
            // gives 45, 2 gives 30, 3 gives 20 and 4 about 13.3; 5 and 6 give max(floor, 8.9);
            // others give 67.5.
            switch (minDuration.ordinal()) {
                case 1:
                    advance = unitWidth * scale;
                    break;
                case 2:
                    advance = unitWidth;
                    break;
                case 3:
                    advance = unitWidth / scale;
                    break;
                case 4:
                    advance = unitWidth / scale / scale;
                    break;
                case 5:
                case 6:
                    // The floor is 6 when compact, else 9 times screen density, because the
                    // ternary binds before the multiplication.
                    advance = Math.max(compact ? 6.0f : 9.0f * AppSettings.screenDensity, unitWidth / scale / scale / scale);
                    break;
                default:
                    advance = unitWidth * scale * scale;
                    break;
            }

            // Only chords with adjacent notes count. In a beam pair the first chord sets stemDown
            // and the second sets stemUp; a single chord uses its Bar's stemUp, or without a Bar a
            // non-whole chord's isStemFlipped result.
            boolean stemUp = false;
            boolean stemDown = false;
            for (int k = 0; k < noteRow.size(); k++) {
                NoteChord note = (NoteChord) noteRow.get(k);
                Staff staff = (Staff) score.tracks.get(k);
                Measure measure = (Measure) measures.get(k);
                boolean isDrum = staff.instrument == Instrument.DRUM;
                if (note == null) continue;
                if (note instanceof Beam) {
                    Beam nm = (Beam) note;
                    NoteChord nc = (NoteChord) nm.beamedChords.get(0);
                    if (nc != null && nc.hasAdjacentNotes(isDrum)) {
                        stemDown = true;
                    }
                    nc = (NoteChord) nm.beamedChords.get(1);
                    if (nc != null && nc.hasAdjacentNotes(isDrum)) {
                        stemUp = true;
                    }
                } else if (note.hasAdjacentNotes(isDrum)) {
                    // Grace bars are not searched here, so only spans of regular notes decide the
                    // direction.
                    Bar bar = findSpan(note, measures, noteBars, null);
                    boolean ud = (bar != null) ? bar.stemUp
                            : (note.duration != NoteType.WHOLE && note.isStemFlipped(measure.clef));
                    if (ud) {
                        stemDown = true;
                    } else {
                        stemUp = true;
                    }
                }
            }
            // stemDir encodes 1 for up only, 2 for down only and 3 for both; 0 means no stem
            // padding.
            int stemDir = 0;
            if (stemUp && stemDown) stemDir = 3;
            else if (stemUp) stemDir = 1;
            else if (stemDown) stemDir = 2;
            // Up padding is added before this row, while down padding is deferred to the next row
            // through prevStemDown.
            if (stemDir == 1 || stemDir == 3) {
                extraGap += gap;
            }

            // One extra gap is reserved when a non-beam chord of two or more notes has a note
            // carrying both an accidental and a non-empty fingering.
            boolean needSlot = false;
            for (Iterator<?> nt = noteRow.iterator(); nt.hasNext(); ) {
                NoteChord nc = (NoteChord) nt.next();
                if (nc != null && !(nc instanceof Beam) && nc.notes.size() > 1) {
                    for (Iterator<?> nti = nc.notes.iterator(); nti.hasNext(); ) {
                        Note n = (Note) nti.next();
                        if (n.accidental != Accidental.NONE && n.finger != null && n.finger.length() > 0) {
                            needSlot = true;
                            break;
                        }
                    }
                }
                if (needSlot) break;
            }
            if (needSlot) extraGap += gap;

            boolean clefRow = false;
            for (Iterator<?> nt = noteRow.iterator(); nt.hasNext(); ) {
                NoteChord nc = (NoteChord) nt.next();
                if (nc != null && nc.clefVisible) { clefRow = true; break; }
            }
            if (clefRow) extraGap += gap * 3.0f;

            // Must be computed after the padding for this row so that it only affects the
            // following row.
            prevStemDown = stemDir == 2 || stemDir == 3;

            // The largest clash count of any chord in the row, including both chords of a beam
            // pair, sets how many gaps go before the notes.
            int clashes = 0;
            for (int k = 0; k < noteRow.size(); k++) {
                NoteChord nc = (NoteChord) noteRow.get(k);
                if (nc != null) {
                    if (nc instanceof Beam) {
                        ArrayList pair = ((Beam) nc).beamedChords;
                        NoteChord p0 = (NoteChord) pair.get(0);
                        if (p0 != null) clashes = Math.max(clashes, p0.countClashes());
                        NoteChord p1 = (NoteChord) pair.get(1);
                        if (p1 != null) clashes = Math.max(clashes, p1.countClashes());
                    } else {
                        clashes = Math.max(clashes, nc.countClashes());
                    }
                }
            }
            // Example: cursorX 58, previous row stems down and gap 5 give 63; stems up here gives
            // 68; two clashes give slotRight 78.
            float slotRight = clashes * gap + extraGap;

            TextMetrics.getInstance();
            // Compact glyphs use 0.5625 of the staff size, others 0.75 scaled by density, e.g.
            // staffSize 32 at density 2 gives 48.
            float glyphSize = compact ? (score.layout.staffSize * 0.5625f) : (score.layout.staffSize * 0.75f * AppSettings.screenDensity);
            ArrayList rowNotes = new ArrayList();
            // rowNotes keeps one entry per track slot so index k always matches track k.
            for (Iterator<?> nt = noteRow.iterator(); nt.hasNext(); ) {
                NoteChord nc = (NoteChord) nt.next();
                BeamNote bn;
                // An empty slot still gets a placeholder glyph at slotRight so positions stay
                // aligned across tracks.
                if (nc == null) {
                    BeamNote bv = new BeamNote();
                    bv.x = slotRight;
                    bn = bv;
                } else {
                    noteRow.indexOf(nc);
                    // A beam pair becomes a GroupLayout of exactly two members, each built from
                    // one chord with the other passed as its partner, or a placeholder at
                    // slotRight when that chord has no notes.
                    if (nc instanceof Beam) {
                        ArrayList pair = ((Beam) nc).beamedChords;
                        NoteChord p0 = (NoteChord) pair.get(0);
                        NoteChord p1 = (NoteChord) pair.get(1);
                        BeamNote bv;
                        if (p0 != null && p0.notes != null && !p0.notes.isEmpty()) {
                            Bar bar = findSpan(p0, measures, noteBars, graceBars);
                            BeamGroup group0 = findPart(p0, measures, noteBeamGroups, graceBeamGroups);
                            // Both spans and groups are searched in regular and grace lists,
                            // because paired chords may come from either.
                            bv = ScoreHelper.buildChordGlyphs(p0, p1, p0.clef, slotRight, bar, group0,
                                    (p0.measure != null && p0.measure.graceNotes.size() > 0),
                                    true, indent, gap, glyphSize, showLabels, compact);
                            markNote(bv);
                        } else {
                            bv = new BeamNote();
                            bv.x = slotRight;
                        }
                        BeamNote bvv;
                        if (p1 != null && p1.notes != null && !p1.notes.isEmpty()) {
                            Bar bar1 = findSpan(p1, measures, noteBars, graceBars);
                            BeamGroup group1b = findPart(p1, measures, noteBeamGroups, graceBeamGroups);
                            bvv = ScoreHelper.buildChordGlyphs(p1, p0, p1.clef, slotRight, bar1, group1b,
                                    true, false, indent, gap, glyphSize, showLabels, compact);
                            markNote(bvv);
                        } else {
                            bvv = new BeamNote();
                            bvv.x = slotRight;
                        }
                        GroupLayout gl = new GroupLayout();
                        gl.members = new ArrayList();
                        gl.members.add(bv);
                        gl.members.add(bvv);
                        bn = gl;
                    } else if (nc.notes == null || nc.notes.size() <= 0) {
                        bn = null;
                    } else {
                        // Plain chords are looked up among regular notes only, with the grace
                        // lists passed as null.
                        Bar bar0 = findSpan(nc, measures, noteBars, null);
                        BeamGroup group1b = findPart(nc, measures, noteBeamGroups, null);
                        BeamNote bv = ScoreHelper.buildChordGlyphs(nc, null, nc.clef, slotRight, bar0, group1b,
                                false, true, indent, gap, glyphSize, showLabels, compact);
                        markNote(bv);
                        bn = bv;
                    }
                }
                rowNotes.add(bn);
            }
            noteGlyphs.add(rowNotes);

            // positions records each row's slot x; layoutLines later shifts these entries by the
            // same amount as the row's glyphs.
            widths.add(Float.valueOf(slotRight));
            // Next row starts after this row's slot plus its duration spacing.
            cursorX = slotRight + advance;
        }

        ArrayList clefGlyphs = new ArrayList();
        if (hasGlyphs) {
            // Entries follow the bar order and are null for bars without a clef change; the x is
            // truncated to int, e.g. 212.7 becomes 212.
            for (int i2 = 0; i2 < clefChangeFlags.size(); ++i2) {
                if ((Boolean) clefChangeFlags.get(i2)) {
                    char symbol = CodecUtil.toSymbol((Clef) nextClefs.get(i2), Instrument.PIANO);
                    // Next-bar clefs sit at the final x after all rows and use the PIANO symbol
                    // whatever the track's instrument. Three gaps are then reserved after them.
                    clefGlyphs.add(new GlyphSpec(symbol, (int) cursorX));
                } else {
                    clefGlyphs.add(null);
                }
            }
            cursorX += gap * 3.0f;
        }
        Line line = new Line();
        line.measures = measures;
        line.bars = noteBars;
        line.beamGroups = noteBeamGroups;
        line.graceBars = graceBars;
        line.graceBeamGroups = graceBeamGroups;
        if (chordSymbols.size() > 0) {
            line.chordSymbols = chordSymbols;
        }
        if (placements.size() > 0) {
            line.accidentals = placements;
        }
        line.chordLists = noteRows;
        line.tickLengths = tickLengths;
        line.noteGlyphs = noteGlyphs;
        line.staffY = staffTop;
        line.repeatY = repeatX;
        line.width = cursorX;
        line.positions = widths;
        line.pianoClefs = clefGlyphs;
        // A column ending a repeat reserves one indent after its notes, e.g. cursorX 200 and
        // indent 20 give width 220.
        if (hasRepeatEnd) {
            line.width = cursorX + this.indent;
        }
        return line;
    }

    /**
     * Packs columns into screen lines, each line a list of Lines, then justifies every line except
     * the last.
     */
    public final ArrayList layoutLines() {
        int systemIndex = this.systemIndex;
        // Each element is one column, a list holding one bar per track, laid out by layoutSystem.
        ArrayList systems = this.score.barColumns(systemIndex);
        ArrayList lines = new ArrayList();
        ArrayList currentLine = new ArrayList();
        boolean firstSystem = systemIndex == 0;
        float remaining = this.lineWidth;
        boolean firstLine = true;
        // The first column of a line is laid out with firstLine true so it gets clef and key;
        // later columns on the same line get false.
        for (int idx = 0; idx < systems.size(); ++idx) {
            List group = (List) systems.get(idx);
            Line line = layoutSystem(group, firstSystem, firstLine);
            // A column that does not fit starts a new line and is laid out again as a line opener;
            // a column placed on an empty line is kept even if it is too wide.
            if (!(line.width <= remaining) && currentLine.size() != 0) {
                line = layoutSystem(group, false, true);
                lines.add(currentLine);
                currentLine = new ArrayList();
                currentLine.add(line);
                // Example: lineWidth 300, columns 120 and 110 leave 70; a third of 90 wraps, and
                // with nextLineWidth 300 and a re-laid width of 130 leaves 170.
                remaining = this.nextLineWidth - line.width;
            } else {
                currentLine.add(line);
                remaining -= line.width;
            }
            // Mark the line when its tempo differs from the preceding one
            if (idx > 0) {
                Measure measureA = firstPopulated((List) systems.get(idx - 1));
                if (firstPopulated(group).tempo != measureA.tempo) line.showTempo = true;
            } else if (systemIndex > 0) {
                Measure measureA = firstPopulated(group);
                Measure measureB = (Measure) this.score.staffOfBar(measureA).bars.get(systemIndex - 1);
                if (measureA.tempo != measureB.tempo) line.showTempo = true;
            }
            firstSystem = false;
            firstLine = false;
        }
        if (currentLine.size() > 0) {
            lines.add(currentLine);
        }
        // Spread the spare width of every full line over its note rows
        for (int idx = 0; idx < lines.size() - 1; ++idx) {
            // Lines that already overflow are left as they are; the last line is never stretched.
            List list14 = (List) lines.get(idx);
            float preceding = 0.0f;
            float avail = idx == 0 ? this.lineWidth : this.nextLineWidth;
            float total = 0.0f;
            int rowNoteCount = 0;
            for (Line line3 : (List<Line>) list14) {
                rowNoteCount += line3.noteGlyphs.size();
                total += line3.width;
            }
            if (total > avail) continue;
            // Spare width is split evenly over all note rows of the line, counted across all its
            // columns.
            float shift = (avail - total) / rowNoteCount;
            for (int i5 = 0; i5 < list14.size(); ++i5) {
                Line line4 = (Line) list14.get(i5);
                for (int idx3 = 0; idx3 < line4.noteGlyphs.size(); idx3++) {
                    List list21 = (List) line4.noteGlyphs.get(idx3);
                    // Row k of a column moves right by k times shift, so the column's own start
                    // row stays put. Example: avail 300, total 270 and 6 rows give shift 5, moving
                    // three rows by 0, 5 and 10.
                    float increment = (float) idx3 * shift;
                    float width = (Float) line4.positions.get(idx3);
                    line4.positions.set(idx3, width + increment);
                    for (Iterator it = list21.iterator(); it.hasNext(); ) {
                        BeamNote beamNote4 = (BeamNote) it.next();
                        if (beamNote4 == null) continue;
                        ArrayList members = new ArrayList();
                        // Both members of a beam pair are shifted, and for each built glyph so are
                        // its glyph specs and its grace notes with their specs.
                        if (beamNote4 instanceof GroupLayout) {
                            members.addAll(((GroupLayout) beamNote4).members);
                        } else {
                            members.add(beamNote4);
                        }
                        for (Iterator memberIter = members.iterator(); memberIter.hasNext(); ) {
                            BeamNote beamNote0 = (BeamNote) memberIter.next();
                            beamNote0.x = beamNote0.x + increment;
                            if (beamNote0.glyphs != null) {
                                for (Iterator iterB = beamNote0.glyphs.iterator(); iterB.hasNext(); ) {
                                    GlyphSpec glyphSpec = (GlyphSpec) iterB.next();
                                    glyphSpec.x = glyphSpec.x + increment;
                                }
                            }
                            if (beamNote0.graceNotes != null) {
                                for (Iterator<?> iterSub = beamNote0.graceNotes.iterator(); iterSub.hasNext(); ) {
                                    BeamNote beamNote1 = (BeamNote) iterSub.next();
                                    beamNote1.x = beamNote1.x + increment;
                                    for (Iterator iterSubB = beamNote1.glyphs.iterator(); iterSubB.hasNext(); ) {
                                        GlyphSpec glyphSpec2 = (GlyphSpec) iterSubB.next();
                                        glyphSpec2.x = glyphSpec2.x + increment;
                                    }
                                }
                            }
                        }
                    }
                }
                if (i5 == list14.size() - 1) {
                    // The last system takes exactly the width left over, so the line sums to
                    // its available width despite float rounding.
                    line4.width = avail - preceding;
                } else {
                    // A column that is not last grows by its row count times shift, e.g. 3 rows at
                    // shift 5 add 15; preceding sums these grown widths for the last column.
                    line4.width = (float) line4.noteGlyphs.size() * shift + line4.width;
                    preceding += line4.width;
                }
            }
        }
        return lines;
    }

    /**
     * Sets state 1 on a built glyph when its noteStop is one of markedNotes by identity, and on
     * each grace glyph whose noteStop is in selectedNotes by contains.
     */
    public final void markNote(BeamNote beamNote) {
        // With null markedNotes the main glyph is left unchanged, but grace glyphs are still
        // checked.
        if (this.markedNotes != null) {
            NoteChord note = beamNote.noteStop;
            for (Iterator<?> iterator = this.markedNotes.iterator(); iterator.hasNext(); ) {
                NoteChord e = (NoteChord) iterator.next();
                // Comparison is by reference, so an equal but distinct chord does not mark the
                // glyph.
                if (e == note) {
                    beamNote.state = 1;
                    break;
                }
            }
        }
        // Grace glyphs follow selectedNotes rather than markedNotes; null selectedNotes leaves
        // them unchanged.
        if (beamNote.graceNotes != null) {
            for (Iterator<?> iterator = beamNote.graceNotes.iterator(); iterator.hasNext(); ) {
                BeamNote subNote = (BeamNote) iterator.next();
                NoteChord note2 = subNote.noteStop;
                if (this.selectedNotes != null && this.selectedNotes.contains(note2)) {
                    subNote.state = 1;
                }
            }
        }
    }
}
