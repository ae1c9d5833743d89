package com.sc.pianosight.export;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import com.sc.pianosight.model.music.DotType;
import com.sc.pianosight.model.music.Drumset;
import com.sc.pianosight.model.music.MusicTheoryHelper;
import com.sc.pianosight.model.music.NoteStop;
import com.sc.pianosight.model.music.SingleNote;
import com.sc.pianosight.model.music.Song;
import com.sc.pianosight.model.music.SongFormat;
import com.sc.pianosight.render.helper.MusicStaffFontFactory;
import com.sc.pianosight.render.model.BeamingGroup;
import com.sc.pianosight.render.model.BeamingGroupRenderInfo;
import com.sc.pianosight.render.model.MusicStaffRenderInfo;
import com.sc.pianosight.render.model.TupletGroup;
import com.sc.pianosight.render.model.TupletGroupRenderInfo;
import java.util.List;

/**
 * Renders one staff of a drumset song onto a PDF canvas. Layer 1 uses noteStops and its positions
 * and draws slurs above; layer 2 uses the "2" lists and draws slurs below.
 */
public class PdfMusicStaffRenderer {

    private SongFormat songFormat;
    private Song song;
    private MusicStaffRenderInfo musicStaffRenderInfo;

    MusicStaffFontFactory fontFactory;
    Rect frame;
    float staffYTop;
    float staffYBottom;
    float staffHalfLineHeight;

    float renderWidth;
    Typeface font;
    float fontSize;
    float defaultSlurHeight;

    private List<NoteStop> noteStops;
    private List<NoteStop> noteStops2;

    private List<Float> noteStopRenderPositions;
    private List<Float> noteStopRenderPositions2;

    List<BeamingGroupRenderInfo> beamingGroupRenderInfos;
    List<BeamingGroupRenderInfo> beamingGroupRenderInfos2;
    List<TupletGroupRenderInfo> tupletGroupRenderInfos;
    List<TupletGroupRenderInfo> tupletGroupRenderInfos2;

    private boolean twoLayerMode;

    int color;

    /**
     * Matches by identity, searching layer 1 before layer 2. Returns null when neither layer holds
     * the group.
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

    private void drawSlursForDrumset(Canvas canvas) {
        // Slurs for drumset notes in layer 1
        float slurWidth = fontFactory.getStemWidthOfFontSizePDF(songFormat.getStaffSize());
        boolean slurAbove = true; // layer 1 slurs are drawn above, layer 2 slurs below
        for (int noteStopIdx = 0; noteStopIdx < noteStops.size(); noteStopIdx++) {
            NoteStop noteStop = noteStops.get(noteStopIdx);
            boolean isDrawSlurHere = false;
            // Find notes that are slurred to the note stop before it
            if (noteStop.isSlurred()) {
                // The first stop on this staff always gets a slur. A later stop gets one only if
                // the stop before it on the staff is not a rest.
                if (noteStopIdx <= 0 || !noteStops.get(noteStopIdx - 1).isRestStop()) {
                    isDrawSlurHere = true;
                }
            }
            if (isDrawSlurHere) {
                // The previous stop comes from the whole song, so for the first stop on a staff it
                // lies on an earlier staff.
                NoteStop noteStopBefore = song.getNoteStopBeforeNoteStop(noteStop);
                float slurEndX = noteStopRenderPositions.get(noteStopIdx) - 3;
                float slurStartX;
                if (noteStopIdx > 0) {
                    // The slur starts 11 units right of the previous stop when that stop is
                    // dotted, and 6 units otherwise.
                    slurStartX = noteStopRenderPositions.get(noteStopIdx - 1) + (noteStopBefore.getDotType() != DotType.DOT_NONE ? 11.0f : 6.0f);
                } else {
                    // No previous note stop on this staff: start a fixed distance before the note
                    slurStartX = slurEndX - 13.0f;
                }

                // A tie draws one flat slur per note at that note's own staff height, raised half
                // a line.
                if (MusicTheoryHelper.isNoteStopTied(noteStop, noteStopBefore)) {
                    // Draw one sub-slur for each drum
                    for (int j = 0; j < noteStop.getNotes().size(); j++) {
                        float slurY = getYCoordinateForDumsetStaffIndex(Drumset.getStaffIndexForNoteIndex(((SingleNote)noteStop.getNotes().get(j)).getIndex())) - staffHalfLineHeight;
                        drawSlur(canvas, slurStartX, slurY, slurEndX, slurY, slurAbove, color, defaultSlurHeight, slurWidth);
                    }
                } else {
                    boolean isStemUp;
                    // This flag is passed as upperNote. In two-layer mode layer 1 always uses its
                    // highest note; otherwise the highest note is used only when the stem points
                    // down.
                    if (twoLayerMode) {
                        isStemUp = true;
                    } else {
                        isStemUp = !Drumset.isNoteStopStemUp(noteStop);
                    }
                    float slurY = getSlurYForDrumsetNoteStop(noteStop, isStemUp);
                    float slurStartY;
                    if (noteStopIdx > 0) {
                        // The start height uses the previous stop on this staff, with the same
                        // choice of highest or lowest note as the current stop.
                        NoteStop noteStopBefore2 = noteStops.get(noteStopIdx - 1);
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
        if (musicStaffRenderInfo.isLastNoteStopLayer1OpenSlurred()) {
            // The open-slur flag implies layer 1 has at least one stop and position. An empty list
            // would throw here.
            NoteStop lastNoteStop = noteStops.get(noteStops.size() - 1);
            float slurStartX = noteStopRenderPositions.get(noteStopRenderPositions.size() - 1) + (lastNoteStop.getDotType() != DotType.DOT_NONE ? 11.0f : 6.0f);
            // An open slur runs to 2 units short of the right end of the render width.
            float slurEndX = renderWidth - 2;
            NoteStop nextNoteStop = song.getNoteStopAfterNoteStop(lastNoteStop);
            // With no following stop in the song, the single-slur branch is drawn.
            if (nextNoteStop != null && MusicTheoryHelper.isNoteStopTied(nextNoteStop, lastNoteStop)) {
                // Draw one sub-slur for each drum
                for (int j = 0; j < lastNoteStop.getNotes().size(); j++) {
                    float slurY = getYCoordinateForDumsetStaffIndex(Drumset.getStaffIndexForNoteIndex(((SingleNote)lastNoteStop.getNotes().get(j)).getIndex())) - staffHalfLineHeight;
                    drawSlur(canvas, slurStartX, slurY, slurEndX, slurY, slurAbove, color, defaultSlurHeight, slurWidth);
                }
            } else {
                float slurY = getSlurYForDrumsetNoteStop(lastNoteStop, twoLayerMode || !Drumset.isNoteStopStemUp(lastNoteStop)) - staffHalfLineHeight;
                drawSlur(canvas, slurStartX, slurY, slurEndX, slurY, slurAbove, color, defaultSlurHeight, slurWidth);
            }
        }

        // Slurs for drumset notes in layer 2
        slurAbove = false;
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
        if (musicStaffRenderInfo.isLastNoteStopLayer2OpenSlurred()) {
            NoteStop lastNoteStop = noteStops2.get(noteStops2.size() - 1);
            // The condition is inverted compared with layer 1, but the offsets are the same: 6
            // units undotted, 11 dotted.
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
                // slurAbove is false at this point, so this always uses the lowest note, whatever
                // the stem direction or mode.
                float slurY = getSlurYForDrumsetNoteStop(lastNoteStop, slurAbove) + staffHalfLineHeight;
                drawSlur(canvas, slurStartX, slurY, slurEndX, slurY, slurAbove, color, defaultSlurHeight, slurWidth);
            }
        }
    }

    /**
     * Return global y coordinate of upper note or down note for slurs of a note stop.
     */
    private float getSlurYForDrumsetNoteStop(NoteStop lastNoteStop, boolean upperNote) {
        // -1 marks "none found yet". A stop with no notes keeps -1, which maps to staffYTop + 10 *
        // staffHalfLineHeight.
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
     * Example: staffYTop 100, staffHalfLineHeight 5, index 7 gives 100 + 2 * 5 = 110, and index 11
     * gives 90. The int cast truncates any fraction.
     */
    private int getYCoordinateForDumsetStaffIndex(int staffIndex) {
        // Index 50 skips the staff mapping and returns 50 unchanged, without adding staffYTop.
        if (staffIndex == 50) {
            return 50;
        }
        // Staff index 9 maps to staffYTop; each lower index is half a line further down
        return (int)(staffYTop + (9 - staffIndex) * staffHalfLineHeight);
    }

    /**
     * x and yBottom are relative to the frame, and yBottom is the text baseline. A new Paint is
     * built on every call.
     */
    private void drawStringOnStaff(Canvas canvas, String str, float x, float yBottom, int color, Typeface typeface, float size) {
        Paint paint = new Paint();
        paint.setColor(color);
        paint.setTypeface(typeface);
        paint.setTextSize(size);

        canvas.drawText(str, frame.left + x, frame.top + yBottom, paint);
    }

    private void drawStringOnStaff(Canvas canvas, String str, float x, int color) {
        // Draws with the staff's default font and size, with the baseline on the staff bottom.
        drawStringOnStaff(canvas, str, x, staffYBottom, color, font, fontSize);
    }

    private void drawChar(Canvas canvas, char c, float x, int color) {
        String str = Character.toString(c);
        drawStringOnStaff(canvas, str, x, color);
    }

    /**
     * @param x
     * @param yBottom offset added to the bottom of the staff
     */
    private void drawChar(Canvas canvas, char c, float x, float yBottom) {
        String str = Character.toString(c);
        drawStringOnStaff(canvas, str, x, staffYBottom + yBottom, color, font, fontSize);
    }

}
