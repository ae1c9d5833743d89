package com.sc.pianosight.export;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import com.sc.pianosight.model.music.Clef;
import com.sc.pianosight.model.music.SongFormat;
import com.sc.pianosight.model.music.Timing;
import com.sc.pianosight.model.music.TupletType;
import com.sc.pianosight.render.helper.MusicStaffFontFactory;
import com.sc.pianosight.render.model.BeamingGroup;
import com.sc.pianosight.render.model.BeamingGroupRenderInfo;
import com.sc.pianosight.render.model.MeasureRenderInfo;
import com.sc.pianosight.render.model.MusicStaffRenderInfo;
import com.sc.pianosight.render.model.NoteStopRenderInfo;
import com.sc.pianosight.render.model.TupletGroup;
import com.sc.pianosight.render.model.TupletGroupRenderInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws stems, beams and tuplet numbers for one staff onto a PDF canvas. Every measure has two
 * layers; the fields and getters ending in "2" belong to the second layer. Render-info coordinates
 * are measure-relative, and each drawLine adds frame.left plus the widths of the earlier measures.
 */
public class PdfMusicStaffRenderer {
    private MusicStaffRenderInfo musicStaffRenderInfo;

    private SongFormat songFormat;
    Rect frame;
    Typeface textFontBold;
    int color;
    MusicStaffFontFactory fontFactory;

    List<BeamingGroupRenderInfo> beamingGroupRenderInfos;
    List<BeamingGroupRenderInfo> beamingGroupRenderInfos2;

    List<TupletGroupRenderInfo> tupletGroupRenderInfos;
    List<TupletGroupRenderInfo> tupletGroupRenderInfos2;

    private Clef staffClef;
    float staffHalfLineHeight;

    /**
     * Draws stems and beams for one run of grace notes. The list must be non-empty, because both
     * ends are read unguarded. The whole run, index 0 to size - 1, is treated as one beaming
     * group.
     */
    private void drawBeamForGraceNoteStops(Canvas canvas, List<NoteStopRenderInfo> graceNoteStopRenderInfos, boolean isLayer1
            , float preMeasureWidth
    ) {
        NoteStopRenderInfo firstNoteStopRenderInfo = graceNoteStopRenderInfos.get(0);
        NoteStopRenderInfo lastNoteStopRenderInfo = graceNoteStopRenderInfos.get(graceNoteStopRenderInfos.size() - 1);
        // If either end of the run does not use a flag, nothing is drawn for the run.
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
        // Grace stems are 0.6 of a normal stem. The main grace beam uses twice that width.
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
        float yBeamBegin = beamingGroupRenderInfo.getY2Coordinates().get(0);
        float yBeamEnd = beamingGroupRenderInfo.getY2Coordinates().get(beamingGroupRenderInfo.getY2Coordinates().size() - 1);
        canvas.drawLine(frame.left + preMeasureWidth + xBeamBegin, frame.top + yBeamBegin, frame.left + preMeasureWidth + xBeamEnd, frame.top + yBeamEnd, paint);
        List<Timing> beamLineTimingList = new ArrayList<>();
        beamLineTimingList.add(Timing.SIXTEENTH);
        beamLineTimingList.add(Timing.T32TH);
        beamLineTimingList.add(Timing.S64TH);
        for (int i = 0; i < beamLineTimingList.size(); i++) {
            Timing timing = beamLineTimingList.get(i);
            List<BeamingGroup> beamingGroups = calculateBeamingGroupsOfTiming(timing, beamingGroupRenderInfo.getNoteStopRenderInfos());
            for (BeamingGroup beamingGroup1 : beamingGroups) {
                float x1 = beamingGroupRenderInfo.getXCoordinates().get(beamingGroup1.getBegin());
                float y1 = beamingGroupRenderInfo.getY2Coordinates().get(beamingGroup1.getBegin());
                float x2;
                float y2;
                if (beamingGroup1.getBegin() == beamingGroup1.getEnd()) {
                    if (beamingGroup1.getBegin() == 0) {
                        // Grace stubs are shortened by the same 0.6 factor as the grace stems.
                        // With noteSpace 30 the stub is 30 * 0.6 / 3 = 6 units long.
                        x2 = x1 + (songFormat.getNoteSpace() * 0.6f / 3);
                    } else {
                        x2 = x1 - (songFormat.getNoteSpace() * 0.6f / 3);
                    }
                    y2 = x2 * beamingGroupRenderInfo.getA() + beamingGroupRenderInfo.getB();
                } else {
                    x2 = beamingGroupRenderInfo.getXCoordinates().get(beamingGroup1.getEnd());
                    y2 = beamingGroupRenderInfo.getY2Coordinates().get(beamingGroup1.getEnd());
                }
                // Each beam level k+1 is drawn k+1 times, one half line further from the main beam
                // each pass, so the lines for shorter levels are drawn again on top of the earlier
                // ones. With stem up, y grows downward on the canvas, so the extra beams stack
                // toward the noteheads.
                for (int k = 0; k <= i; k++) {
                    y1 = y1 + (beamingGroupRenderInfo.isStemUp() ? staffHalfLineHeight : -staffHalfLineHeight);
                    y2 = y2 + (beamingGroupRenderInfo.isStemUp() ? staffHalfLineHeight : -staffHalfLineHeight);
                    canvas.drawLine(frame.left + preMeasureWidth + x1, frame.top + y1, frame.left + preMeasureWidth + x2, frame.top + y2, paint);
                }
            }
        }
    }

    /**
     * Returns true when the index falls within any first-layer beaming group, with begin and end
     * both inclusive.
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
     * Builds beaming and tuplet render infos for both layers of every measure. Results are
     * appended to the four existing lists, which are not cleared here. Neutral-clef staves use the
     * drumset calculations, and all other clefs use the pitch calculations.
     */
    private void calculateBeamingGroupRenderInfosAndTupletGroupRenderInfos() {
        for (int i = 0; i < musicStaffRenderInfo.getMeasureRenderInfos().size(); i++) {
            MeasureRenderInfo measureRenderInfo = musicStaffRenderInfo.getMeasureRenderInfos().get(i);
            List<NoteStopRenderInfo> beamNoteStopRenderInfos = new ArrayList<>();
            // Only entries carrying a NoteStop are passed to the beaming and tuplet calculations.
            // A measure or layer with none produces no render infos.
            for (NoteStopRenderInfo noteStopRenderInfo : measureRenderInfo.getNoteStopRenderInfos()) {
                if (noteStopRenderInfo.getNoteStop() != null) {
                    beamNoteStopRenderInfos.add(noteStopRenderInfo);
                }
            }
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
     * Does nothing when no staff render info has been set. preMeasureWidth accumulates measure
     * widths so each measure's relative x lands at its place on the staff.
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
                    // Rests get no stem, but they still take part in the beam's x range and in the
                    // sub-beam grouping.
                    if (noteStopRenderInfo.getNoteStop().isRestStop()) continue;
                    float x = beamingGroupRenderInfo.getXCoordinates().get(k);
                    float y1 = beamingGroupRenderInfo.getY1Coordinates().get(k);
                    float y2 = beamingGroupRenderInfo.getY2Coordinates().get(k);
                    linePaint.setColor(color);
                    canvas.drawLine(frame.left + preMeasureWidth + x, frame.top + y1, frame.left + preMeasureWidth + x, frame.top + y2, linePaint);
                }

                // The main beam joins the stem tips, Y2, of the first and last entries.
                linePaint.setStrokeWidth(beamLineWidth);
                linePaint.setColor(color);
                float x1 = beamingGroupRenderInfo.getXCoordinates().get(0);
                float x2 = beamingGroupRenderInfo.getXCoordinates().get(beamingGroupRenderInfo.getXCoordinates().size() - 1);
                float y1 = beamingGroupRenderInfo.getY2Coordinates().get(0);
                // The Y2 index is taken from the X list's size, so the X and Y2 coordinate lists
                // must have equal length.
                float y2 = beamingGroupRenderInfo.getY2Coordinates().get(beamingGroupRenderInfo.getXCoordinates().size() - 1);
                canvas.drawLine(frame.left + preMeasureWidth + x1, frame.top + y1, frame.left + preMeasureWidth + x2, frame.top + y2, linePaint);
                // The tuplet digit is drawn only for a beaming group with a real tuplet type. A
                // null type is excluded before getTupletString, because switching on a null enum
                // throws.
                if (beamingGroup.getTupletType() != null && beamingGroup.getTupletType() != TupletType.TUPLET_NONE) {
                    // Centres the tuplet digit over the beam: (x1 + x2 - w) / 2 is the beam
                    // midpoint minus half a note character. For example, x1 10, x2 50 and w 8 give
                    // 26. The digit sits 2 half lines above the beam for stems up and 4 half lines
                    // below it for stems down.
                    float x = (x1 + x2 - normalNoteCharWidth) / 2;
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
                            // A lone note at group index 0 gets a stub pointing right and any
                            // other lone note one pointing left. The length is a third of the note
                            // space, so noteSpace 30 gives a stub of 10.
                            if (beamingGroup1.getBegin() == 0) {
                                x2 = x1 + songFormat.getNoteSpace() / 3.0f;
                            } else {
                                x2 = x1 - songFormat.getNoteSpace() / 3.0f;
                            }
                            // For a single-note stub, y is taken from the main beam line y = a*x +
                            // b, so the stub keeps the main beam's slope. x2 is still
                            // measure-relative here, the same space as a and b.
                            y2 = x2 * beamingGroupRenderInfo.getA() + beamingGroupRenderInfo.getB();
                        } else {
                            x2 = beamingGroupRenderInfo.getXCoordinates().get(beamingGroup1.getEnd());
                            y2 = beamingGroupRenderInfo.getY2Coordinates().get(beamingGroup1.getEnd());
                        }
                        for (int l = 0; l <= k; l++) {
                            // Extra beams are spaced 1.4 half lines apart. For example, with
                            // staffHalfLineHeight 5 the sixteenth beam sits 7 from the main beam,
                            // the 32nd lines at 7 and 14, and the 64th lines at 7, 14 and 21.
                            y1 = y1 + 1.4f * (beamingGroupRenderInfo.isStemUp() ? staffHalfLineHeight : -staffHalfLineHeight);
                            y2 = y2 + 1.4f * (beamingGroupRenderInfo.isStemUp() ? staffHalfLineHeight : -staffHalfLineHeight);
                            canvas.drawLine(frame.left + preMeasureWidth + x1, frame.top + y1, frame.left + preMeasureWidth + x2, frame.top + y2, linePaint);

                        }
                    }
                }
            }

            // The second layer repeats the first layer's drawing unchanged, reading from the
            // layer-2 beaming groups.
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
            // Advance only after both layers are drawn, since they share the same measure offset.
            preMeasureWidth = preMeasureWidth + measureRenderInfo.getWidth();
        }

    }

    /**
     * Maps a tuplet type to the digit shown. TUPLET_NONE and any type not listed yield an empty
     * string.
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
     * Beams grace-note runs attached to note stops of both layers. Runs that are missing or hold a
     * single grace note are skipped, so at least two notes are needed for a beam.
     */
    private void drawBeamsForGraceNoteStops(Canvas canvas) {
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
            // The grace x offsets use the same running measure offset as drawBeams.
            preMeasureWidth = preMeasureWidth + measureRenderInfo.getWidth();
        }
    }
}
