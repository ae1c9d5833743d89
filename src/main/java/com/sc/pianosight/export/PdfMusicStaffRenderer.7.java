package com.sc.pianosight.export;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import com.sc.pianosight.model.music.Clef;
import com.sc.pianosight.model.music.GradualChange;
import com.sc.pianosight.model.music.NoteStop;
import com.sc.pianosight.model.music.OctaveSign;
import com.sc.pianosight.model.music.SongFormat;
import com.sc.pianosight.model.music.Timing;
import com.sc.pianosight.model.music.TupletType;
import com.sc.pianosight.render.ascii.MusicStaffASCII;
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

public class PdfMusicStaffRenderer {

    /**
     * The layout for this view.
     */
    Rect frame;

    /**
     * The height of the half line separating two neighboring staff lines.
     */
    float staffHalfLineHeight;

    /**
     * Our font
     */
    Typeface font;

    /**
     * Our font size
     */
    float fontSize;

    /**
     * The color for this view.
     */
    int color;

    /**
     * Our text font
     */
    Typeface textFontBold;

    /**
     * The top y-position of the staff.
     */
    float staffYTop;

    /**
     * The render positions of the note stops.
     */
    private List<Float> noteStopRenderPositions;

    /**
     * The render positions of the note stops - only of the second layer - for two layer staves only
     */
    private List<Float> noteStopRenderPositions2;

    /**
     * The Music Staff Render Info
     */
    private MusicStaffRenderInfo musicStaffRenderInfo;

    /**
     * List of note stops (of the first layer in 2-layer mode).
     */
    private List<NoteStop> noteStops;

    /**
     * For 2-layer mode: list of note stops for second layer.
     */
    private List <NoteStop> noteStops2;

    /**
     * Helper Font Factory
     */
    MusicStaffFontFactory fontFactory;

    private SongFormat songFormat;

    /**
     * Whether to apply the 2-layer mode
     */
    private boolean twoLayerMode;

    /**
     * When greater than 0, crescendos and diminuendos are drawn 4 lower.
     */
    int numOfLyricLines;


    /**
     * List of top y-Positions of the note stops
     */
    List<Float> noteStopTopYPositions;




    /**
     * Draw the tuplet bars.
     */
    private void drawTupletBars(Canvas canvas) {

        // Nothing is drawn before the staff render info is set.
        if(musicStaffRenderInfo == null) {
            return;
        }

        Paint paint = new Paint();
        float stemWidth = fontFactory.getStemWidthOfFontSizePDF(songFormat.getStaffSize());
        paint.setStrokeWidth(stemWidth);

        float normalNoteCharWidth = fontFactory.getNormalNoteCharWidthOfFontSizePDF(songFormat.getStaffSize());
        float tupletFontSize = fontFactory.getTupletFontSizeOfStaffSizePDF(songFormat.getStaffSize());

        float xOffset = 0;

        // Tuplet coordinates are relative to their measure, so xOffset adds the widths of the
        // preceding measures.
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

                // First-layer brackets have hooks hanging down one half line from the bar. The gap
                // between xMiddle1 and xMiddle2 holds the tuplet number.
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

                // Second-layer brackets have hooks pointing up instead.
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
            NoteStop noteStop = noteStops.get(index);
            if(GradualChange.CRESCENDO_END == noteStop.getGradualChange()) {
                float startX = -1;
                // Uses the nearest earlier start. With none, the crescendo began on an earlier
                // staff: it is drawn from x = 10 with an open start.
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
                // With no start on this staff, the diminuendo began earlier and is drawn from x =
                // 10.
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
            if(noteStop.getGradualChange() == GradualChange.DIMINUENDO_START) {
                float startX =  noteStopRenderPositions.get(index);
                // An unfinished diminuendo is drawn with an open end, since it continues on the
                // next staff.
                drawDiminuendo(canvas, true, startX, noteStopRenderPositions.get(noteStopRenderPositions.size()-1) + songFormat.getNoteSpace());
                break;
            }
        }
    }

    /**
     * Draw the Octave Signs.
     */
    private void drawOctaveSigns(Canvas canvas) {
        Paint paint = new Paint();
        float stemWidth = fontFactory.getStemWidthOfFontSizePDF(songFormat.getStaffSize());
        // Dash pattern of 3 on, 2 off.
        paint.setPathEffect(new DashPathEffect(new float[]{3, 2}, 0));
        paint.setStrokeWidth(stemWidth);

        float y8va = 0;
        float y8vb = frame.height();
        float VALineHeight = 0;
        float VBLineStartHeight = 0;

        // Offsets exist only for staff sizes exactly 4 to 8; any other size leaves them 0, and 8va
        // signs are then drawn at y = 0.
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
                // Finds the last index of the run of consecutive stops sharing this octave sign.
                // For example, signs NONE, 8va, 8va, 8va, NONE give a run from 1 to 3. A run
                // reaching the end of the list ends at the last index.
                int noteStopToIndex;
                if(index < noteStops.size() - 1) {
                    noteStopToIndex = index;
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
                drawStringOnStaff(canvas, ""+(noteStop.getOctaveSign() == OctaveSign.O8VA ?  MusicStaffASCII.OCTAVA_VA_ASCII : MusicStaffASCII.OCTAVA_VB_ASCII), startX, y, color, font, fontSize);
                // draw the line:
                if(index < noteStopToIndex) {
                    float endX = noteStopRenderPositions.get(noteStopToIndex);
                    canvas.drawLine(frame.left + startX + VBLineStartHeight, frame.top + y - VALineHeight, frame.left + endX, frame.top +  y - VALineHeight, paint);
                }
                // go on right after the last note stop with this octave sign
                index = noteStopToIndex;
            }
        }

        // Only 8vb signs are drawn for the second layer. This needs noteStops2 and
        // noteStopRenderPositions2 to be set.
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
        // With a frame height of 100, a closed start has both lines begin at 96 (the point). An
        // open start begins them at 94 and 98, 4 apart. Both end at 92 and 100. Lyric lines shift
        // everything 4 lower.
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

        // Mirrors drawCrescendo: the start is fully open (92 and 100 for height 100). The end
        // meets at 96 when closed, or stays 4 apart (94 and 98) when open.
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
        BeamingGroupRenderInfo beamingGroupRenderInfo = new BeamingGroupRenderInfo();
        beamingGroupRenderInfo.setBeamingGroup(beamingGroup);
        beamingGroupRenderInfo.setNoteStopRenderInfos(new ArrayList<>());

        float stemWidth = fontFactory.getStemWidthOfFontSizePDF(songFormat.getStaffSize());
        float normalNoteCharWidth = fontFactory.getNormalNoteCharWidthOfFontSizePDF(songFormat.getStaffSize());
        if(isGraceNoteGroup) {
            normalNoteCharWidth *= 0.5f;
        }

        // The clef for the whole group is taken from its first stop.
        Clef clef = findClefForNoteStop(noteStopRenderInfos.get(beamingGroup.getBegin()).getNoteStop());

        boolean stemUp;

        // stem length in half lines
        int stemXOffset = 6;
        if(isGraceNoteGroup) {
            stemXOffset = 3;
        }

        int lowestNoteIndex = -1;
        int highestNoteIndex = -1;
        // first build up the beaming infos:
        for(int i = beamingGroup.getBegin(); i <= beamingGroup.getEnd(); i++) {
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
            // Chooses the stem side by which extreme lies further from the staff middle; a tie
            // gives stems up. For example, in G clef with lowest 10 and highest 18, lowerDist is 3
            // and higherDist is 5, so stems go down. If the group holds only rests, both indexes
            // stay -1 and stems go up.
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
                // The stem starts at the head farthest from the beam and is extended from the head
                // nearest to it.
                if(stemUp) {
                    noteStartIndex = noteStop.getLowestNoteIndex();
                }
                else {
                    noteStartIndex = noteStop.getHighestNoteIndex();
                }
                noteEndIndex = stemUp ? noteStop.getHighestNoteIndex() : noteStop.getLowestNoteIndex();
            }
            // Stems up sit at the right edge of the note head and stems down at its left edge;
            // grace notes use the halved head width.
            float x = (isGraceNoteGroup || !stemUp) ? noteStopRenderInfo.getX() : (noteStopRenderInfo.getX()+normalNoteCharWidth-1.5f*stemWidth);
            if(isGraceNoteGroup && stemUp) {
                x += normalNoteCharWidth;
            }

            xCoordinates.add(x);

            // first y1:
            float y1 = fontFactory.getNoteHeadY(noteStartIndex, clef, staffYTop, staffHalfLineHeight, stemUp);
            y1Coordinates.add(y1);
            float y2 = fontFactory.getNoteHeadY(noteEndIndex, clef, staffYTop, staffHalfLineHeight, stemUp);
            // 64th notes get two extra half lines of stem length.
            float yOffset = (noteStop.getTiming() != Timing.S64TH ? stemXOffset : stemXOffset + 2) * staffHalfLineHeight;
            y2 = stemUp ? (y2 - yOffset) : (y2 + yOffset);
            y2Coordinates.add(y2);
        }

        // calculate the straight line
        float x1 = xCoordinates.get(0);
        float x2 = xCoordinates.get(xCoordinates.size()-1);
        float y_1 = y2Coordinates.get(0);
        float y_2 = y2Coordinates.get(y2Coordinates.size()-1);

        // The beam runs through the first and last stem ends, e.g. stem ends at (0, 50) and (50,
        // 80) give a = 0.6, which the clamp below cuts to 0.3, or to 0.15 when the group has more
        // than three stems.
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

        float b = y_1-a*x1;

        // adjust b to ensure that no point of the line is on the wrong side
        for(int i = 1; i < xCoordinates.size(); i++) {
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
        for(int i = 0; i < xCoordinates.size(); i++) {
            x1 = xCoordinates.get(i);
            float y = a*x1 + b;
            y2Coordinates.add(y);

            if(isGraceNoteGroup) {
                // skip the topY calculations here
            }
            else {
                // noteStopTopYPositions is indexed like noteStops. The stop must be present in
                // noteStops, and the list must be at least as long as noteStops.
                NoteStop noteStop = noteStopRenderInfos.get(beamingGroup.getBegin()+i).getNoteStop();
                // adjust the topY-Positions, to make them on the value line:
                if(isFirstLayer) {
                    float topYPosition = y1Coordinates.get(i);
                    if(stemUp) {
                        topYPosition = y;
                    }
                    // In tuplet groups the top position is moved 7 higher than the beam.
                    if(stemUp && beamingGroup.getTupletType() != TupletType.TUPLET_NONE) {
                        topYPosition -= 7;
                    }
                    int noteStopIndex = noteStops.indexOf(noteStop);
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






}
