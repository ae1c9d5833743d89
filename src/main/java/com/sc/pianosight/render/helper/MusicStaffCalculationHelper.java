/*
 * Lays out a song's measures into staff rows and works out the horizontal positions needed to draw
 * them. The caller sets up an instance with staff widths, spacing units and selection lists, then
 * calls calculateStaffColumnRenderInfosByWidth. That method fetches one column of measures per
 * position, with one measure per track, and passes each column to
 * calculateMeasureColumnRenderInfo. For each column, calculateMeasureColumnRenderInfo builds
 * beaming and tuplet groups, the clef, key and time-signature header, and the x of every note-stop
 * column. It then places the columns greedily into staves by their widths. Text widths and font
 * metrics come from the PDF renderer or the on-screen staff, depending on the pdfRendering flag.
 */
package com.sc.pianosight.render.helper;

import com.sc.pianosight.export.PdfMusicStaffRenderer;
import com.sc.pianosight.model.music.Accidental;
import com.sc.pianosight.model.music.Clef;
import com.sc.pianosight.model.music.Instrument;
import com.sc.pianosight.model.music.Measure;
import com.sc.pianosight.model.music.MusicTheoryHelper;
import com.sc.pianosight.model.music.NoteStop;
import com.sc.pianosight.model.music.NoteTrack;
import com.sc.pianosight.model.music.SingleNote;
import com.sc.pianosight.model.music.Song;
import com.sc.pianosight.model.music.Timing;
import com.sc.pianosight.model.music.Tone;
import com.sc.pianosight.model.music.TwoLayerNoteStop;
import com.sc.pianosight.render.ascii.MusicStaffASCII;
import com.sc.pianosight.render.model.BeamingGroup;
import com.sc.pianosight.render.model.MeasureColumnRenderInfo;
import com.sc.pianosight.render.model.NoteStopRenderInfo;
import com.sc.pianosight.render.model.TextRenderInfo;
import com.sc.pianosight.render.model.TimeSignatureRenderInfo;
import com.sc.pianosight.render.model.TupletGroup;
import com.sc.pianosight.render.model.TwoLayerNoteStopRenderInfo;
import com.sc.pianosight.render.ui.UIMusicStaff;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the layout parameters fixed at construction. The layout methods read them and return fresh
 * render-info objects for each call.
 */
public class MusicStaffCalculationHelper {
    /**
     * Bit-like codes returned by checkNoteStopColumnNeedAdjustIndices and compared with ==.
     * ADJUST_BOTH (3) is returned only when both the left and the right shift are needed.
     */
    static int ADJUST_NONE = 0;
    static int ADJUST_LEFT = 1;
    static int ADJUST_RIGHT = 2;
    static int ADJUST_BOTH = 3;

    /**
     * When true, widths are measured with PdfMusicStaffRenderer and the staff half-line height
     * uses the PDF metric. The floor for the shortest spacing is also 6 instead of 9 times the
     * density.
     */
    private boolean pdfRendering;

    private Song song;
    /**
     * Width budget for the first staff row. Every row after a wrap starts from normalStaffWidth
     * instead.
     */
    private float firstStaffWidth;
    private float normalStaffWidth;
    /**
     * wholeNoteCharWidth is the gap before a mid-staff repeat-begin and the extra width after a
     * repeat-end. normalNoteCharWidth is the unit for every other shift.
     */
    private float wholeNoteCharWidth;
    private float normalNoteCharWidth;
    /**
     * Index of the first measure laid out. 0 marks the first column as the track's start, so the
     * song's time signature is shown there.
     */
    private int fromMeasureIndex;
    private float quarterNoteStopSpace;
    /**
     * Read once from ApplicationData in the constructor, so a later change there does not affect
     * this instance. It is the ratio between spacings of neighbouring timings.
     */
    private float noteSpaceScaleFactor;
    /**
     * selectedNoteStops and playingNoteStops are matched by identity. selectedGraceNoteStops is
     * matched with contains, which uses equals.
     */
    private List<NoteStop> selectedNoteStops;
    private List<NoteStop> selectedGraceNoteStops;
    private List<NoteStop> playingNoteStops;
    private boolean drawFingerNumbers;

    private List<BeamingGroup> beamingGroups;
    public MusicStaffCalculationHelper(boolean _pdfRendering, Song _song, float _firstStaffWidth, float _normalStaffWidth, float _wholeNoteCharWidth, float _normalNoteCharWidth, int _fromMeasureIndex, float _quarterNoteStopSpace, List<NoteStop> _selectedNoteStops, List<NoteStop> _selectedGraceNoteStops, List<NoteStop> _playingNoteStops, boolean _drawFingerNumbers) {
        // The lists are stored as references, not copied, so changes the caller makes to them
        // before a layout call show up in its result.
        pdfRendering = _pdfRendering;
        song = _song;
        firstStaffWidth = _firstStaffWidth;
        normalStaffWidth = _normalStaffWidth;
        wholeNoteCharWidth = _wholeNoteCharWidth;
        normalNoteCharWidth = _normalNoteCharWidth;
        fromMeasureIndex = _fromMeasureIndex;
        quarterNoteStopSpace = _quarterNoteStopSpace;
        noteSpaceScaleFactor = ApplicationData.noteSpaceScaleFactor;
        selectedNoteStops = _selectedNoteStops;
        selectedGraceNoteStops = _selectedGraceNoteStops;
        playingNoteStops = _playingNoteStops;
        drawFingerNumbers = _drawFingerNumbers;
        beamingGroups = new ArrayList<>();
    }

    //measure columns fill the remaining width of the current staff first, and then overflow to the next staff
    public List<List<MeasureColumnRenderInfo>> calculateStaffColumnRenderInfosByWidth() {
        // Each inner list is one measure column, with one measure per track, starting at
        // fromMeasureIndex. The greedy fill works like this: with firstStaffWidth 500 and columns
        // 200, 250 and 120 wide, the first two fit with 50 left. The third is then wrapped to a
        // new staff.
        List<List<Measure>> measureColumns = song.calculateMeasureColumnsFromMeasureIndex(fromMeasureIndex);
        List<List<MeasureColumnRenderInfo>> staffColumnRenderInfos = new ArrayList<>();
        float staffWidth = firstStaffWidth;

        List<MeasureColumnRenderInfo> measureColumnRenderInfos = new ArrayList<>();
        // Only the very first column of a layout that starts at measure 0 counts as the track's
        // first measure. That flag makes the song time signature appear.
        boolean firstMeasureOfTrack = fromMeasureIndex == 0;
        boolean firstMeasureOfStaff = true;
        for (int i = 0; i < measureColumns.size(); i++) {
            List<Measure> measureColumn = measureColumns.get(i);
            MeasureColumnRenderInfo info = calculateMeasureColumnRenderInfo(measureColumn, firstMeasureOfTrack, firstMeasureOfStaff);
            // The size check keeps a column that is wider than the space left, or than a whole
            // staff, on the current row when the row is still empty. This way an empty staff is
            // never emitted.
            if (info.getWidth() > staffWidth && measureColumnRenderInfos.size() != 0) {
                // A wrapped column becomes the first of a new staff, so it is recomputed with a
                // full clef and key header. That changes its width, and the new width is the one
                // used for the remaining space.
                info = calculateMeasureColumnRenderInfo(measureColumn, false, true);
                staffColumnRenderInfos.add(measureColumnRenderInfos);
                measureColumnRenderInfos = new ArrayList<>();
                measureColumnRenderInfos.add(info);
                // The new row's budget is the normal staff width minus the recomputed width of the
                // column that opens it.
                staffWidth = normalStaffWidth - info.getWidth();
            } else {
                measureColumnRenderInfos.add(info);
                staffWidth -= info.getWidth();
            }
            // A tempo mark is shown when the first measure with notes in this column has a
            // different tempo from the previous column's. When either column has no such measure,
            // nothing is shown.
            if (i > 0) {
                Measure measure = getNonNilMeasure(measureColumns.get(i-1));
                Measure measure2 = getNonNilMeasure(measureColumn);
                if (measure != null && measure2 != null && measure2.getTempo() != measure.getTempo()) {
                    info.setShowTempo(true);
                }
            } else if (fromMeasureIndex > 0) {
                Measure measure2 = getNonNilMeasure(measureColumn);
                Measure measure = song.getTrackContainingMeasure(measure2).getMeasures().get(fromMeasureIndex-1);
                if (measure2.getTempo() != measure.getTempo()) {
                    info.setShowTempo(true);
                }
            }
            // After the first column both flags stay false. Later columns become the first of a
            // staff only through the recompute above.
            firstMeasureOfTrack = false;
            firstMeasureOfStaff = false;
        }
        // Flushes the last row. An empty list of measure columns gives an empty result.
        if (measureColumnRenderInfos.size() > 0) {
            staffColumnRenderInfos.add(measureColumnRenderInfos);
        }
        return staffColumnRenderInfos;
    }

    /**
     * Returns the first measure in the column that has note stops in either layer. Returns null
     * when every measure is null or empty.
     */
    private Measure getNonNilMeasure(List<Measure> measureColumn) {
        for (Measure measure : measureColumn) {
            if (measure != null && (measure.getNoteStops().size() > 0 || measure.getNoteStops2().size() > 0)) {
                return measure;
            }
        }
        return null;
    }

    /**
     * Positions are measured from the column's left edge. The steps are: groups for each track and
     * layer, the header texts, the header width, right-aligned time signatures, then the note-stop
     * columns one after another. The returned width is the x reached after the last note-stop
     * column, plus the repeat-end extra.
     */
    private MeasureColumnRenderInfo calculateMeasureColumnRenderInfo(List<Measure> measureColumn, boolean firstMeasureOfTrack, boolean firstMeasureOfStaff) {
        // Each inner list holds one entry per track, and the same index selects the measure and
        // the track further down. An entry is null where a track has no note stop at that point in
        // time.
        List<List<NoteStop>> noteStopColumns = song.calculateNoteStopsColumnsForMeasureColumn(measureColumn, false);
        List<Float> noteStopColumnRenderPositions = new ArrayList<>();
        List<List<NoteStopRenderInfo>> noteStopColumnRenderInfos = new ArrayList<>();
        List<TextRenderInfo> clefAndToneRenderInfos = new ArrayList<>();
        List<TimeSignatureRenderInfo> timeSignatureRenderInfos = new ArrayList<>();
        boolean repeatBegin = false, repeatEnd = false;
        // Repeat-begin and repeat-end are read from the first track's measure only, and then apply
        // to the whole column.
        if (measureColumn.size() > 0) {
            Measure measure = measureColumn.get(0);
            repeatBegin = measure.isRepeatBegin();
            repeatEnd = measure.isRepeatEnd();
        }

        //beaming and tuplet connected notes
        List<List<BeamingGroup>> measureBeamingGroupsColumn = new ArrayList<>();
        // Every list here is indexed by track. The lists ending in 2 hold the lower layer, read
        // from getNoteStops2 of each measure.
        List<List<TupletGroup>> measureTupletGroupsColumn = new ArrayList<>();
        List<NoteStop> beamedNoteStopsColumn = new ArrayList<>();
        List<List<BeamingGroup>> measureBeamingGroupsColumn2 = new ArrayList<>();
        List<List<TupletGroup>> measureTupletGroupsColumn2 = new ArrayList<>();
        List<NoteStop> beamedNoteStopsColumn2 = new ArrayList<>();

        float xc;
        // On the first measure of a staff, the repeat-begin sign is placed after the header (see
        // xRepeatBegin below), so no leading gap is added. A mid-staff repeat-begin gets a leading
        // gap of wholeNoteCharWidth.
        if (firstMeasureOfStaff || !repeatBegin) {
            xc = 0;
        } else {
            xc = wholeNoteCharWidth;
        }
        float xBeforeFirstNote = getSpaceBeforeFirstNoteOfMeasure();
        boolean hasClefOrTone = false;
        for (int i = 0; i < measureColumn.size(); i++) {
            Measure measure = measureColumn.get(i);
            // Tracks and measures share the index i. The cast expects each track at these indices
            // to be a NoteTrack.
            NoteTrack track = (NoteTrack) song.getTracks().get(i);

            //beaming groups and tuplet groups for upper part
            List<TupletGroup> tupletGroups = MusicTheoryHelper.calculateTupletGroups(measure, track.isTwoLayerMode(), 1);
            measureTupletGroupsColumn.add(tupletGroups);
            List<TupletGroup> cancelledTupletGroups = new ArrayList<>();
            // A tuplet group is cancelled only when useFlag() is true for every note stop from
            // begin to end, both inclusive. A single note stop that returns false keeps the group.
            for (TupletGroup tupletGroup : tupletGroups) {
                boolean cancelled = true;
                for (int j = tupletGroup.getBegin(); j <= tupletGroup.getEnd(); j++) {
                    NoteStop noteStop = measure.getNoteStops().get(j);
                    if (!noteStop.useFlag()) {
                        cancelled = false;
                        break;
                    }
                }
                if (cancelled) {
                    cancelledTupletGroups.add(tupletGroup);
                }
            }
            // The removal happens after the loop, because removing from tupletGroups while
            // iterating it would throw ConcurrentModificationException. Cancelled groups are then
            // passed on for beaming.
            tupletGroups.removeAll(cancelledTupletGroups);
            // The last argument selects the layer: 1 for the upper layer here, 2 for the lower
            // layer below.
            List<BeamingGroup> beamingGroups = MusicTheoryHelper.calculateBeamingGroups(measure, cancelledTupletGroups, track.isTwoLayerMode(), 1);
            measureBeamingGroupsColumn.add(beamingGroups);
            for (BeamingGroup beamingGroup : beamingGroups) {
                for (int j = beamingGroup.getBegin(); j <= beamingGroup.getEnd(); j++) {
                    NoteStop noteStop = measure.getNoteStops().get(j);
                    beamedNoteStopsColumn.add(noteStop);
                }
            }

            //beaming groups and tuplet groups for lower part
            tupletGroups = MusicTheoryHelper.calculateTupletGroups(measure, track.isTwoLayerMode(), 2);
            // Same cancellation rule as for the upper layer, but the indices are looked up in
            // getNoteStops2.
            measureTupletGroupsColumn2.add(tupletGroups);
            cancelledTupletGroups = new ArrayList<>();
            for (TupletGroup tupletGroup : tupletGroups) {
                boolean cancelled = true;
                for (int j = tupletGroup.getBegin(); j <= tupletGroup.getEnd(); j++) {
                    NoteStop noteStop = measure.getNoteStops2().get(j);
                    if (!noteStop.useFlag()) {
                        cancelled = false;
                        break;
                    }
                }
                if (cancelled) {
                    cancelledTupletGroups.add(tupletGroup);
                }
            }
            tupletGroups.removeAll(cancelledTupletGroups);
            beamingGroups = MusicTheoryHelper.calculateBeamingGroups(measure, cancelledTupletGroups, track.isTwoLayerMode(), 2);
            measureBeamingGroupsColumn2.add(beamingGroups);
            for (BeamingGroup beamingGroup : beamingGroups) {
                for (int j = beamingGroup.getBegin(); j <= beamingGroup.getEnd(); j++) {
                    NoteStop noteStop = measure.getNoteStops2().get(j);
                    beamedNoteStopsColumn2.add(noteStop);
                }
            }

            // At the start of a staff, the clef is always written with a quote character in front
            // of it. Mid-staff, it is written only when it differs from the previous measure's
            // clef.
            String strClef, strTone;
            if (firstMeasureOfStaff) {
                strClef = "";
                strClef += "'" + MusicStaffASCII.getClefAscii(measure.getClef(), track.getInstrument());
            } else {
                Measure previousMeasure = song.getMeasureBeforeMeasure(measure);
                if (previousMeasure != null && measure.getClef() != previousMeasure.getClef()) {
                    strClef = "" + MusicStaffASCII.getClefAscii(measure.getClef(), track.getInstrument());
                } else {
                    strClef = "";
                }
            }

            // At the start of a staff, the full key signature is written. Mid-staff, it is written
            // only on a key change. A change to a key with no accidentals instead writes naturals
            // for the previous key.
            if (firstMeasureOfStaff) {
                strTone = MusicStaffASCII.getToneAscii(measure.getTone(), measure.getClef());
            } else {
                Measure previousMeasure = song.getMeasureBeforeMeasure(measure);
                if (previousMeasure != null && measure.getTone() != previousMeasure.getTone()) {
                    if (measure.getTone() != Tone.NO_ACCIDENTALS) {
                        strTone = MusicStaffASCII.getToneAscii(measure.getTone(), measure.getClef());
                    } else {
                        strTone = MusicStaffASCII.getNaturalAsciiForTone(previousMeasure.getTone(), measure.getClef());
                    }
                } else {
                    strTone = "";
                }
            }

            // One TextRenderInfo is added for each track even when its text is empty, so that
            // entries stay aligned with track indices.
            TextRenderInfo textRenderInfo = new TextRenderInfo();
            clefAndToneRenderInfos.add(textRenderInfo);
            String strClefAndTone = strClef + strTone;
            if (strClefAndTone.length() > 0) {
                textRenderInfo.setText(strClefAndTone);
                hasClefOrTone = true;
            }

            // The time signature is always shown at the track's first measure, using the song's
            // time signature. Elsewhere it is shown only when it changes. It is left out when
            // there is no previous measure, or when the previous measure is index 0 and the song
            // has a pickup time signature.
            TimeSignatureRenderInfo timeSignatureRenderInfo;
            if (!firstMeasureOfTrack) {
                Measure previousMeasure = song.getMeasureBeforeMeasure(measure);
                int index = song.getMeasureIndex(previousMeasure);
                if ((song.getPickUpTimeSignature() != null && index == 0) || previousMeasure == null || measure.getTimeSignature().equals(previousMeasure.getTimeSignature())) {
                    timeSignatureRenderInfo = null;
                } else {
                    timeSignatureRenderInfo = new TimeSignatureRenderInfo();
                    char ch = MusicStaffASCII.getTimeSignatureTextIndicator(measure.getTimeSignature());
                    // A char value of 0 means the time signature has no single-character
                    // indicator. In that case the numerator and denominator strings are used.
                    if (ch != 0) {
                        timeSignatureRenderInfo.setTextIndicator("" + ch);
                    } else {
                        timeSignatureRenderInfo.setNumeratorText(MusicStaffASCII.getTimeSignatureNumeratorString(measure.getTimeSignature().getNumerator()));
                        timeSignatureRenderInfo.setDenominatorText(MusicStaffASCII.getTimeSignatureDenominatorString(measure.getTimeSignature().getDenominator()));
                    }
                    hasClefOrTone = true;
                }
            } else {
                timeSignatureRenderInfo = new TimeSignatureRenderInfo();
                char ch = MusicStaffASCII.getTimeSignatureTextIndicator(song.getTimeSignature());
                if (ch != 0) {
                    timeSignatureRenderInfo.setTextIndicator("" + ch);
                } else {
                    timeSignatureRenderInfo.setNumeratorText(MusicStaffASCII.getTimeSignatureNumeratorString(song.getTimeSignature().getNumerator()));
                    timeSignatureRenderInfo.setDenominatorText(MusicStaffASCII.getTimeSignatureDenominatorString(song.getTimeSignature().getDenominator()));
                }
                hasClefOrTone = true;
            }
            // A null entry still takes a slot, which keeps the list aligned with the tracks.
            timeSignatureRenderInfos.add(timeSignatureRenderInfo);
        }
        // A mid-staff measure that shows any header gets one normalNoteCharWidth of space before
        // the header.
        if (hasClefOrTone && !firstMeasureOfStaff) xc += normalNoteCharWidth;


        // w is the staff size, used as the font size for every width measured below. wc collects
        // the widest header across all tracks.
        float wc = 0, w = song.getSongFormat().getStaffSize();
        float xSignature, xRepeatBegin;
        for (int i = 0; i < clefAndToneRenderInfos.size(); i++) {
            TextRenderInfo clefAndToneRenderInfo = clefAndToneRenderInfos.get(i);
            // The x is set only when at least one track shows a header, so empty entries keep
            // their default x when no header exists.
            if (hasClefOrTone) {
                clefAndToneRenderInfo.setX(xc);
            }
            float w0 = 0;
            String str = clefAndToneRenderInfo.getText();
            if (str != null && str.length() > 0) {
                w0 += pdfRendering ? PdfMusicStaffRenderer.getTextWidth(str, w) : UIMusicStaff.getTextWidth(str, w);
            }
            if (timeSignatureRenderInfos.get(i) != null) {
                TimeSignatureRenderInfo timeSignatureRenderInfo = timeSignatureRenderInfos.get(i);
                if (timeSignatureRenderInfo.getTextIndicator() != null) {
                    w0 += pdfRendering ? PdfMusicStaffRenderer.getTextWidth(timeSignatureRenderInfo.getTextIndicator(), song.getSongFormat().getStaffSize()) : UIMusicStaff.getTextWidth(timeSignatureRenderInfo.getTextIndicator(), song.getSongFormat().getStaffSize());
                } else {
                    float w1 = pdfRendering ? PdfMusicStaffRenderer.getTextWidth(timeSignatureRenderInfo.getNumeratorText(), w) : UIMusicStaff.getTextWidth(timeSignatureRenderInfo.getNumeratorText(), w);
                    float w2 = pdfRendering ? PdfMusicStaffRenderer.getTextWidth(timeSignatureRenderInfo.getDenominatorText(), w) : UIMusicStaff.getTextWidth(timeSignatureRenderInfo.getDenominatorText(), w);
                    // The numerator and denominator are stacked, so the wider of the two counts.
                    // For example, 12 over 8 takes the width of "12".
                    w0 += Math.max(w1, w2);
                }
            }
            if (w0 > 0) {
                // Taking the maximum across tracks makes every track's header end at the same x,
                // which becomes xSignature.
                wc = Math.max(wc, w0);
                hasClefOrTone = true;
            }
        }
        // Example with xc = 0, wc = 60, normalNoteCharWidth = 10 and xBeforeFirstNote = 20 on the
        // first measure of a staff with a repeat-begin: xSignature is 60, xRepeatBegin is 70, and
        // notes start at 100.
        if (firstMeasureOfStaff) {
            xSignature = xc + wc;
            if (repeatBegin) {
                xRepeatBegin = xSignature + normalNoteCharWidth;
                xc = xRepeatBegin + normalNoteCharWidth + xBeforeFirstNote;
            } else {
                xc = xSignature + xBeforeFirstNote;
                xRepeatBegin = 0;
            }
        } else {
            // Without a header, the signature and repeat-begin positions are 0, and only the gap
            // before the first note is added.
            if (!hasClefOrTone) {
                xc += xBeforeFirstNote;
                xSignature = 0;
                xRepeatBegin = 0;
            } else {
                xSignature = xc + wc;
                xc = xSignature + xBeforeFirstNote;
                xRepeatBegin = 0;
            }
        }

        // Time signatures are right-aligned to xSignature, so the numerator and denominator share
        // a right edge whatever their widths are.
        for (int i = 0; i < clefAndToneRenderInfos.size(); i++) {
            if (timeSignatureRenderInfos.get(i) != null) {
                TimeSignatureRenderInfo timeSignatureRenderInfo = timeSignatureRenderInfos.get(i);
                if (timeSignatureRenderInfo.getTextIndicator() != null) {
                    timeSignatureRenderInfo.setTextIndicatorX(xSignature - (pdfRendering ? PdfMusicStaffRenderer.getTextWidth(timeSignatureRenderInfo.getTextIndicator(), song.getSongFormat().getStaffSize()) : UIMusicStaff.getTextWidth(timeSignatureRenderInfo.getTextIndicator(), song.getSongFormat().getStaffSize())));
                } else {
                    float w1 = pdfRendering ? PdfMusicStaffRenderer.getTextWidth(timeSignatureRenderInfo.getNumeratorText(), w) : UIMusicStaff.getTextWidth(timeSignatureRenderInfo.getNumeratorText(), w);
                    float w2 = pdfRendering ? PdfMusicStaffRenderer.getTextWidth(timeSignatureRenderInfo.getDenominatorText(), w) : UIMusicStaff.getTextWidth(timeSignatureRenderInfo.getDenominatorText(), w);
                    timeSignatureRenderInfo.setNumeratorX(xSignature - w1);
                    timeSignatureRenderInfo.setDenominatorX(xSignature - w2);
                }
            }
        }

        // A right-side shift that one column needs is applied at the start of the next column,
        // through this flag.
        boolean lastNoteStopColumnNeedAdjusted = false;
        for (List<NoteStop> noteStopColumn : noteStopColumns) {
            // xColumnBegin is built from these shifts in turn. For example, a right shift carried
            // from the previous column, a left shift here and two accidentals, with a unit of 10,
            // give xc + 40.
            float xColumnBegin = xc;
            if (lastNoteStopColumnNeedAdjusted) {
                xColumnBegin += normalNoteCharWidth;
            }
            // The spacing after this column depends on the shortest timing found in any track or
            // layer of the column.
            float columnSpace = calculateNoteSpaceForNoteStopColumn(noteStopColumn, quarterNoteStopSpace, noteSpaceScaleFactor);
            int adjustFlag = checkNoteStopColumnNeedAdjustIndices(noteStopColumn, measureColumn, measureBeamingGroupsColumn);
            if (adjustFlag == ADJUST_LEFT || adjustFlag == ADJUST_BOTH) xColumnBegin += normalNoteCharWidth;

            boolean needAdjustForFingerNumber = checkNoteStopColumnNeedAdjustForFingerNumbers(noteStopColumn);
            if (needAdjustForFingerNumber) xColumnBegin += normalNoteCharWidth;
            if (adjustFlag == ADJUST_RIGHT || adjustFlag == ADJUST_BOTH) lastNoteStopColumnNeedAdjusted = true;
            else lastNoteStopColumnNeedAdjusted = false;

            int accidentalCount = getNumberOfAccidentalsNeedAdjustedForNoteStopColumn(noteStopColumn);
            // The shift is the largest accidental count over all tracks and layers, times one
            // character width, because all tracks share the column's x.
            xColumnBegin += accidentalCount * normalNoteCharWidth;

            // The half-line height depends only on the staff size and the output target. It is
            // passed to NoteStopRenderer for each note stop.
            float staffHalfLineHeight;
            if (pdfRendering) {
                staffHalfLineHeight = MusicStaffFontFactory.getInstance().getStaffHalfLineHeightOfFontSizePDF(song.getSongFormat().getStaffSize());
            } else {
                staffHalfLineHeight = MusicStaffFontFactory.getInstance().getStaffHalfLineHeightOfFontSize(song.getSongFormat().getStaffSize());
            }

            List<NoteStopRenderInfo> noteStopRenderInfos = new ArrayList<>();
            noteStopColumnRenderInfos.add(noteStopRenderInfos);
            // The recorded position is the shifted start of the column, not the plain running x.
            noteStopColumnRenderPositions.add(xColumnBegin);
            for (NoteStop noteStop : noteStopColumn) {
                // The row is the track index, and it picks the measure whose clef the note stop is
                // drawn with.
                int noteStopColumnRow = noteStopColumn.indexOf(noteStop);
                NoteStopRenderInfo item = null;
                // A track with no note stop here gets an empty render info at the column's x. A
                // single-layer note stop with no notes gets null instead.
                if (noteStop == null) {
                    NoteStopRenderInfo noteStopRenderInfo = new NoteStopRenderInfo();
                    noteStopRenderInfo.setX(xColumnBegin);
                    item = noteStopRenderInfo;
                } else {
                    Measure measure = measureColumn.get(noteStopColumnRow);
                    Clef clef = measure.getClef();
                    // For two layers, element 0 is the upper layer and element 1 the lower. Each
                    // layer is rendered with the other as its partner, and group lookups search
                    // the lists of both layers.
                    if (noteStop instanceof TwoLayerNoteStop) {
                        TwoLayerNoteStop twoLayerNoteStop = (TwoLayerNoteStop) noteStop;
                        NoteStop noteStopUpper = twoLayerNoteStop.getNoteStops().get(0);
                        NoteStop noteStopLower = twoLayerNoteStop.getNoteStops().get(1);
                        NoteStopRenderInfo noteStopRenderInfoUpper = null;
                        // A layer without notes becomes an empty render info at the column's x.
                        // The two-layer item therefore always holds exactly two entries.
                        if (noteStopUpper != null && noteStopUpper.getNotes() != null && !noteStopUpper.getNotes().isEmpty()) {
                            noteStopRenderInfoUpper = NoteStopRenderer.getNoteStopRenderInfo(noteStopUpper, noteStopLower, clef, xColumnBegin, getBeamingGroupContainingNoteStop(noteStopUpper, measureColumn, measureBeamingGroupsColumn, measureBeamingGroupsColumn2), getTupletGroupContainingNoteStop(noteStopUpper, measureColumn, measureTupletGroupsColumn, measureTupletGroupsColumn2), true, true, wholeNoteCharWidth, normalNoteCharWidth, columnSpace, staffHalfLineHeight, drawFingerNumbers);
                            updateNoteStopInfoRenderState(noteStopRenderInfoUpper);
                        } else {
                            noteStopRenderInfoUpper = new NoteStopRenderInfo();
                            noteStopRenderInfoUpper.setX(xColumnBegin);
                        }

                        NoteStopRenderInfo noteStopRenderInfoLower = null;
                        if (noteStopLower != null && noteStopLower.getNotes() != null && !noteStopLower.getNotes().isEmpty()) {
                            noteStopRenderInfoLower = NoteStopRenderer.getNoteStopRenderInfo(noteStopLower, noteStopUpper, clef, xColumnBegin, getBeamingGroupContainingNoteStop(noteStopLower, measureColumn, measureBeamingGroupsColumn, measureBeamingGroupsColumn2), getTupletGroupContainingNoteStop(noteStopLower, measureColumn, measureTupletGroupsColumn, measureTupletGroupsColumn2), true, false, wholeNoteCharWidth, normalNoteCharWidth, columnSpace, staffHalfLineHeight, drawFingerNumbers);
                            updateNoteStopInfoRenderState(noteStopRenderInfoLower);
                        } else {
                            noteStopRenderInfoLower = new NoteStopRenderInfo();
                            noteStopRenderInfoLower.setX(xColumnBegin);
                        }

                        TwoLayerNoteStopRenderInfo twoLayerNoteStopRenderInfo = new TwoLayerNoteStopRenderInfo();
                        twoLayerNoteStopRenderInfo.setNoteStopRenderInfos(new ArrayList<>());
                        twoLayerNoteStopRenderInfo.getNoteStopRenderInfos().add(noteStopRenderInfoUpper);
                        twoLayerNoteStopRenderInfo.getNoteStopRenderInfos().add(noteStopRenderInfoLower);
                        item = twoLayerNoteStopRenderInfo;
                    } else {
                        NoteStopRenderInfo noteStopRenderInfo;
                        if (noteStop != null && noteStop.getNotes() != null && noteStop.getNotes().size() > 0) {
                            // Single-layer note stops look up their groups in the upper-layer
                            // lists only, so null is passed for the second lists.
                            noteStopRenderInfo = NoteStopRenderer.getNoteStopRenderInfo(noteStop, null, clef, xColumnBegin, getBeamingGroupContainingNoteStop(noteStop, measureColumn, measureBeamingGroupsColumn, null), getTupletGroupContainingNoteStop(noteStop, measureColumn, measureTupletGroupsColumn, null), false, true, wholeNoteCharWidth, normalNoteCharWidth, columnSpace, staffHalfLineHeight, drawFingerNumbers);
                            updateNoteStopInfoRenderState(noteStopRenderInfo);
                        } else {
                            noteStopRenderInfo = null;
                        }
                        item = noteStopRenderInfo;
                    }
                }

                noteStopRenderInfos.add(item);
            }

            // The next column starts right after this column's space, so xc ends up as the total
            // width.
            xc = xColumnBegin + columnSpace;
        }
        MeasureColumnRenderInfo measureColumnRenderInfo = new MeasureColumnRenderInfo();
        measureColumnRenderInfo.setMeasureColumn(measureColumn);
        measureColumnRenderInfo.setMeasureBeamingGroupsColumn(measureBeamingGroupsColumn);
        measureColumnRenderInfo.setMeasureTupletGroupsColumn(measureTupletGroupsColumn);
        measureColumnRenderInfo.setMeasureBeamingGroupsColumn2(measureBeamingGroupsColumn2);
        measureColumnRenderInfo.setMeasureTupletGroupsColumn2(measureTupletGroupsColumn2);
        // These lists are set only when non-empty, which happens only for a measure column with no
        // tracks.
        if (clefAndToneRenderInfos.size() > 0) {
            measureColumnRenderInfo.setClefAndToneRenderInfos(clefAndToneRenderInfos);
        }
        if (timeSignatureRenderInfos.size() > 0) {
            measureColumnRenderInfo.setTimeSignatureRenderInfos(timeSignatureRenderInfos);
        }
        measureColumnRenderInfo.setNoteStopColumnRenderInfos(noteStopColumnRenderInfos);
        measureColumnRenderInfo.setXSignatureEnd(xSignature);
        measureColumnRenderInfo.setxRepeatBegin(xRepeatBegin);
        measureColumnRenderInfo.setWidth(xc);
        measureColumnRenderInfo.setNoteStopColumnRenderPositions(noteStopColumnRenderPositions);
        // A repeat-end adds wholeNoteCharWidth to the width.
        if (repeatEnd) measureColumnRenderInfo.setWidth(measureColumnRenderInfo.getWidth() + wholeNoteCharWidth);
        return measureColumnRenderInfo;
    }

    /**
     * The gap is the larger of a density-scaled minimum and a third of the quarter-note space. For
     * example, quarter 90 at density 2 gives max(40, 30) = 40.
     */
    private float getSpaceBeforeFirstNoteOfMeasure() {
        return Math.max(20 * ApplicationData.density, quarterNoteStopSpace / 3);
    }

    private float calculateNoteSpaceForNoteStopColumn(List<NoteStop> noteStopColumn, float quarterNoteSpace, float noteSpaceScaleFactor) {
        // The timings are ordered from shortest to longest, so the first one that matches in the
        // column is its shortest. QUARTER is the result when none match, for example when every
        // entry is null.
        Timing[] values = new Timing[]{Timing.S64TH, Timing.T32TH, Timing.SIXTEENTH, Timing.EIGHTH, Timing.QUARTER, Timing.HALF, Timing.WHOLE};
        Timing target = Timing.QUARTER;
        for (Timing timing : values) {
            boolean found = false;
            for (NoteStop noteStop : noteStopColumn) {
                if (noteStop == null) continue;
                if (noteStop instanceof TwoLayerNoteStop) {
                    TwoLayerNoteStop twoLayerNoteStop = (TwoLayerNoteStop) noteStop;
                    NoteStop noteStopUpper = twoLayerNoteStop.getNoteStops().get(0);
                    if (noteStopUpper != null && noteStopUpper.getTiming() == timing) {
                        target = timing;
                        found = true;
                        break;
                    }
                    NoteStop noteStopLower = twoLayerNoteStop.getNoteStops().get(1);
                    if (noteStopLower != null && noteStopLower.getTiming() == timing) {
                        target = timing;
                        found = true;
                        break;
                    }
                } else {
                    if (noteStop.getTiming() == timing) {
                        target = timing;
                        found = true;
                        break;
                    }
                }
            }
            // The outer loop stops as soon as a timing matches, so longer timings are never
            // checked.
            if (found) break;
        }

        float noteSpace;
        // Each step away from the quarter divides or multiplies by the factor. With quarter 60 and
        // factor 1.5: an eighth is 40, a sixteenth about 26.7, a half 90, a whole 135.
        switch (target) {
            case S64TH:
            case T32TH:
                // 32nd and 64th notes share a third division by the factor, but never go below the
                // floor for the output target.
                return Math.max(pdfRendering ? 6 : 9 * ApplicationData.density, quarterNoteSpace / noteSpaceScaleFactor / noteSpaceScaleFactor / noteSpaceScaleFactor);
            case SIXTEENTH:
                noteSpace = quarterNoteSpace / noteSpaceScaleFactor / noteSpaceScaleFactor;
                break;
            case EIGHTH:
                noteSpace = quarterNoteSpace / noteSpaceScaleFactor;
                break;
            case HALF:
                noteSpace = quarterNoteSpace * noteSpaceScaleFactor;
                break;
            case WHOLE:
                return quarterNoteSpace * noteSpaceScaleFactor * noteSpaceScaleFactor;
            default:
                noteSpace = quarterNoteSpace;
        }
        return noteSpace;
    }

    //whether the index positions of the column need shifting by a normal char width on the left, the right or both sides
    private int checkNoteStopColumnNeedAdjustIndices(List<NoteStop> noteStopColumn, List<Measure> measureColumn, List<List<BeamingGroup>> measureBeamingGroupsColumn) {
        // In two-layer mode, an upper-layer stop needing adjustment asks for a right shift and a
        // lower-layer stop asks for a left shift. A single-layer stop shifts right when its stem
        // is up and left when it is down. Flags from all tracks are combined into one code.
        boolean adjustLeftFlag, adjustRightFlag;
        adjustLeftFlag = adjustRightFlag = false;
        for (int i = 0; i < noteStopColumn.size(); i++) {
            NoteStop noteStop = noteStopColumn.get(i);
            NoteTrack track = (NoteTrack) song.getTracks().get(i);
            Measure measure = measureColumn.get(i);
            // The drum flag is passed on to isNeedAdjustIndices for each stop of this track.
            boolean drumTrack = track.getInstrument() == Instrument.DRUM;
            if (noteStop != null) {
                if (noteStop instanceof TwoLayerNoteStop) {
                    TwoLayerNoteStop twoLayerNoteStop = (TwoLayerNoteStop) noteStop;
                    NoteStop noteStopUpper = twoLayerNoteStop.getNoteStops().get(0);
                    if (noteStopUpper != null && noteStopUpper.isNeedAdjustIndices(drumTrack)) {
                        adjustRightFlag = true;
                    }
                    NoteStop noteStopLower = twoLayerNoteStop.getNoteStops().get(1);
                    if (noteStopLower != null && noteStopLower.isNeedAdjustIndices(drumTrack)) {
                        adjustLeftFlag = true;
                    }
                } else if (noteStop != null && noteStop.isNeedAdjustIndices(drumTrack)) {
                    BeamingGroup beamingGroup = getBeamingGroupContainingNoteStop(noteStop, measureColumn, measureBeamingGroupsColumn, null);
                    boolean stemUp;
                    // The stem direction comes from the beaming group when the stop is beamed. A
                    // whole note counts as stem down. Otherwise the stop decides from its
                    // measure's clef.
                    if (beamingGroup != null) {
                        stemUp = beamingGroup.isStemUp();
                    } else {
                        if (noteStop.getTiming() == Timing.WHOLE) {
                            stemUp = false;
                        } else {
                            stemUp = noteStop.isStemUp(measure.getClef());
                        }
                    }
                    if (stemUp) {
                        adjustRightFlag = true;
                    } else {
                        adjustLeftFlag = true;
                    }
                }
            }
        }
        if (adjustLeftFlag && adjustRightFlag) return ADJUST_BOTH;
        if (adjustLeftFlag) return ADJUST_LEFT;
        if (adjustRightFlag) return ADJUST_RIGHT;
        return ADJUST_NONE;
    }

    /**
     * Returns true only when a single-layer chord of more than one note has a note with both an
     * accidental and a non-empty finger string. Two-layer stops are skipped.
     */
    private boolean checkNoteStopColumnNeedAdjustForFingerNumbers(List<NoteStop> noteStopColumn) {
        for (NoteStop noteStop : noteStopColumn) {
            if (noteStop == null || noteStop instanceof TwoLayerNoteStop) continue;
            if (noteStop.getNotes().size() > 1) {
                for (SingleNote singleNote : noteStop.getNotes()) {
                    if (singleNote.getAccidental() != Accidental.NONE && singleNote.getFinger() != null && singleNote.getFinger().length() > 0) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Uses the largest count rather than the sum, because every track in the column shares a
     * single shift. Null entries and null layers are skipped.
     */
    private int getNumberOfAccidentalsNeedAdjustedForNoteStopColumn(List<NoteStop> noteStopColumn) {
        int maxAccidentals = 0;
        for (int i = 0; i < noteStopColumn.size(); i++) {
            NoteStop noteStop = noteStopColumn.get(i);
            if (noteStop == null) continue;
            if (noteStop instanceof TwoLayerNoteStop) {
                TwoLayerNoteStop twoLayerNoteStop = (TwoLayerNoteStop) noteStop;
                NoteStop noteStopUpper = twoLayerNoteStop.getNoteStops().get(0);
                if (noteStopUpper != null) {
                    maxAccidentals = Math.max(maxAccidentals, noteStopUpper.getNumberOfAccidentalsNeedAdjusted());
                }
                NoteStop noteStopLower = twoLayerNoteStop.getNoteStops().get(1);
                if (noteStopLower != null) {
                    maxAccidentals = Math.max(maxAccidentals, noteStopLower.getNumberOfAccidentalsNeedAdjusted());
                }
            } else if (noteStop != null) {
                maxAccidentals = Math.max(maxAccidentals, noteStop.getNumberOfAccidentalsNeedAdjusted());
            }
        }
        return maxAccidentals;
    }

    private void updateNoteStopInfoRenderState(NoteStopRenderInfo noteStopRenderInfo) {
        // Selected note stops get render state 1. Grace notes attached to a stop are marked on
        // their own, whether or not the main stop is selected.
        if (selectedNoteStops != null && isNoteStopSelected(noteStopRenderInfo.getNoteStop())) {
            noteStopRenderInfo.setRenderState(1);
        }
        if (noteStopRenderInfo.getGracedNoteStopRenderInfos() != null) {
            for (NoteStopRenderInfo graceNoteStopRenderInfo : noteStopRenderInfo.getGracedNoteStopRenderInfos()) {
                if (isGraceNoteStopSelected(graceNoteStopRenderInfo.getNoteStop())) {
                    graceNoteStopRenderInfo.setRenderState(1);
                }
            }
        }
    }

    /**
     * Matches by identity, so an equal but distinct NoteStop instance does not count as selected.
     */
    private boolean isNoteStopSelected(NoteStop noteStop) {
        for (NoteStop selectedNoteStop : selectedNoteStops) {
            if (selectedNoteStop == noteStop) return true;
        }
        return false;
    }

    /**
     * A null grace-selection list means nothing is selected. Matching uses equals through
     * contains.
     */
    private boolean isGraceNoteStopSelected(NoteStop noteStop) {
        return selectedGraceNoteStops != null && selectedGraceNoteStops.contains(noteStop);
    }

    private boolean isNoteStopPlaying(NoteStop noteStop) {
        // Matches by identity. A null list, or any exception thrown while scanning it, gives
        // false.
        try {
            if (playingNoteStops != null) {
                for (NoteStop playingNoteStop : playingNoteStops) {
                    if (playingNoteStop == noteStop) return true;
                }
            }
        } catch (Exception e) {}
        return false;
    }

    /**
     * For each track, the upper list is searched first and then the lower list. The first group
     * whose inclusive range covers the stop's indexOf position is returned, for example begin 2
     * and end 4 for a stop at index 3. Returns null when no group covers it.
     */
    private BeamingGroup getBeamingGroupContainingNoteStop(NoteStop noteStop, List<Measure> measureColumn, List<List<BeamingGroup>> measureBeamingGroupsColumn, List<List<BeamingGroup>> measureBeamingGroupsColumn2) {
        for (int i = 0; i < measureColumn.size(); i++) {
            Measure measure = measureColumn.get(i);
            if (measure.getNoteStops().contains(noteStop)) {
                int index = measure.getNoteStops().indexOf(noteStop);
                for (BeamingGroup beamingGroup : measureBeamingGroupsColumn.get(i)) {
                    if (beamingGroup.getBegin() <= index && beamingGroup.getEnd() >= index) {
                        return beamingGroup;
                    }
                }
            }
            if (measure.getNoteStops2().contains(noteStop)) {
                int index = measure.getNoteStops2().indexOf(noteStop);
                for (BeamingGroup beamingGroup : measureBeamingGroupsColumn2.get(i)) {
                    if (beamingGroup.getBegin() <= index && beamingGroup.getEnd() >= index) {
                        return beamingGroup;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Uses the same search as the beaming lookup, over tuplet groups: upper layer first, then
     * lower, matching on the inclusive begin..end range, and null when nothing covers the stop.
     */
    private TupletGroup getTupletGroupContainingNoteStop(NoteStop noteStop, List<Measure> measureColumn, List<List<TupletGroup>> measureTupletGroupsColumn, List<List<TupletGroup>> measureTupletGroupsColumn2) {
        for (int i = 0; i < measureColumn.size(); i++) {
            Measure measure = measureColumn.get(i);
            if (measure.getNoteStops().contains(noteStop)) {
                int index = measure.getNoteStops().indexOf(noteStop);
                for (TupletGroup tupletGroup : measureTupletGroupsColumn.get(i)) {
                    if (tupletGroup.getBegin() <= index && tupletGroup.getEnd() >= index) {
                        return tupletGroup;
                    }
                }
            }
            if (measure.getNoteStops2().contains(noteStop)) {
                int index = measure.getNoteStops2().indexOf(noteStop);
                for (TupletGroup tupletGroup : measureTupletGroupsColumn2.get(i)) {
                    if (tupletGroup.getBegin() <= index && tupletGroup.getEnd() >= index) {
                        return tupletGroup;
                    }
                }
            }
        }
        return null;
    }
}
