package com.sc.pianosight.export;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import com.sc.pianosight.model.music.Clef;
import com.sc.pianosight.model.music.DotType;
import com.sc.pianosight.model.music.MusicTheoryHelper;
import com.sc.pianosight.model.music.NoteStop;
import com.sc.pianosight.model.music.Ornament;
import com.sc.pianosight.model.music.SingleNote;
import com.sc.pianosight.model.music.Song;
import com.sc.pianosight.model.music.SongFormat;
import com.sc.pianosight.model.music.Timing;
import com.sc.pianosight.render.helper.MusicStaffFontFactory;
import com.sc.pianosight.render.model.BeamingGroupRenderInfo;
import com.sc.pianosight.render.model.MusicStaffRenderInfo;
import com.sc.pianosight.render.model.NoteStopRenderInfo;
import java.util.List;
import java.util.Map;

/**
 * Draws slurs, ties and glissando lines for one staff on a PDF canvas. It handles two voice
 * layers: noteStops/noteStops2, each with its own positions, clefs and beaming groups.
 */
public class PdfMusicStaffRenderer {

    private Song song;
    private List<NoteStop> noteStops;
    /**
     * Read by the same index as noteStops and clefsForNoteStops, so all three lists must have the
     * same length.
     */
    private List<Float> noteStopRenderPositions;
    List<Clef> clefsForNoteStops;
    private List<NoteStop> noteStops2;
    private List<Float> noteStopRenderPositions2;
    List<Clef> clefsForNoteStops2;
    List<BeamingGroupRenderInfo> beamingGroupRenderInfos;
    List<BeamingGroupRenderInfo> beamingGroupRenderInfos2;
    /**
     * Keyed by grace note stop. Each note stop's first grace note stop must be present, or
     * unboxing the missing value throws a NullPointerException.
     */
    Map<NoteStop, Float> graceNoteStopRenderPostionsMapping;

    private MusicStaffRenderInfo musicStaffRenderInfo;
    MusicStaffFontFactory fontFactory;

    float staffYTop;
    float staffHalfLineHeight;
    float renderWidth;
    int color;

    float defaultSlurHeight;

    Rect frame;
    private SongFormat songFormat;

    /**
     * When true, each layer's slur side is fixed instead of taken from the stem direction.
     */
    private boolean twoLayerMode;

    /**
     * Finds a note stop by identity (==), not equals(). Layer 1 is searched before layer 2.
     * Returns null if neither layer holds it.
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
     * For each note stop, draws the slur or ties that end at it, then a slur from its first grace
     * note. An open slur runs to the staff's right edge when the last note stop continues onto the
     * next staff. Layer 2 repeats layer 1 with the opposite fixed side in two-layer mode.
     */
    private void drawSlursForPitchInstruments(Canvas canvas) {
        float slurWidth = fontFactory.getStemWidthOfFontSizePDF(this.songFormat.getStaffSize());
        // Grace slurs use 60% of the normal stroke width and 60% of the normal arc height.
        float graceNoteSlurWidth = slurWidth * 0.6f;

        for (int i=0; i<this.noteStops.size(); i++) {
            NoteStop ns = this.noteStops.get(i);
            Clef clef = this.clefsForNoteStops.get(i);
            if (ns.isSlurred()) {

                // Taken from the song, not the staff, so it may lie on an earlier staff. At i == 0
                // it is only used for the tie test.
                NoteStop prevNs = song.getNoteStopBeforeNoteStop(ns);
                float xOfNs = noteStopRenderPositions.get(i);
                float noteOffset = 3f;
                // The slur ends 3 units before this head and starts 6 units after the previous
                // head, or 11 after it if that note is dotted. Example: heads at 60 and 100,
                // undotted: x1 = 66, x2 = 97.
                float x2 = xOfNs - noteOffset;
                float x1 = 0f;
                if (i > 0) {
                    float xOfPrevNs = noteStopRenderPositions.get(i-1);
                    float dotOffset = prevNs.getDotType() != DotType.DOT_NONE ? 11 : 6;
                    x1 = xOfPrevNs + dotOffset;
                } else {
                    // The first note stop on the staff has no previous head here, so a 13-unit
                    // stub comes in from the left. Example: x2 = 97 gives x1 = 84.
                    x1 = x2 - 13;
                }

                // A tie is drawn as one flat arc per note at that note's own height, not as a
                // single arc over the chord.
                if (MusicTheoryHelper.isNoteStopTied(ns, prevNs)) {
                    // tied: one slur for each note of this note stop
                    for (int j=0; j<ns.getNotes().size(); j++) {
                        int singleNoteIndex = ns.getNotes().get(j).getIndex();
                        // The slur goes on the side opposite the stem.
                        boolean slurUp = twoLayerMode ? true : !(NoteStop.isStemUp(singleNoteIndex, singleNoteIndex, clef));

                        float slurY = getSlurYForSingleNoteIndex(singleNoteIndex, slurUp, clef);

                        // Canvas y grows downward, so an upward slur moves half a staff space up
                        // and a downward one moves half a space down, clear of the head.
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
                            // No slur is drawn from a rest. This continue also skips this note
                            // stop's grace-note slur below.
                            continue;
                        }
                        int theirLowestNoteIndex = anotherNs.getLowestNoteIndex();
                        int theirHighestNoteIndex = anotherNs.getHighestNoteIndex();
                        // The stem side is computed over the combined pitch range of both note
                        // stops, so both ends of the slur fall on the same side.
                        slurUp = twoLayerMode ? true : !NoteStop.isStemUp(Math.min(lowestNoteIndex, theirLowestNoteIndex), Math.max(highestNoteIndex, theirHighestNoteIndex), clef);
                        slurY1 = getSlurYForNoteStop(ns, slurUp, clef);
                        slurY2 = getSlurYForNoteStop(anotherNs, slurUp, clef);
                    } else {
                        slurUp = twoLayerMode ? true : !NoteStop.isStemUp(lowestNoteIndex, highestNoteIndex, clef);
                        slurY1 = slurY2 = getSlurYForNoteStop(ns, slurUp, clef);
                    }

                    slurY1 += slurUp ? -staffHalfLineHeight : staffHalfLineHeight;
                    slurY2 += slurUp ? -staffHalfLineHeight : staffHalfLineHeight;

                    // The left end uses the previous note stop's height and the right end uses
                    // this one's.
                    drawSlur(canvas, x1, slurY2, x2, slurY1, slurUp, color, defaultSlurHeight, slurWidth);
                }
            }

            // Only the first grace note stop, and only its first note, gets a slur.
            if (ns.getGracedNotes() != null && ns.getGracedNotes().size() > 0) {
                float x2 = noteStopRenderPositions.get(i);
                NoteStop graceNoteStop = ns.getGracedNotes().get(0);
                SingleNote graceSingleNote = graceNoteStop.getNotes().get(0);

                int highestNoteIndex = ns.getHighestNoteIndex();
                int lowestNoteIndex = ns.getLowestNoteIndex();

                SingleNote mainSingleNote = null;
                // The slur lands on the chord's lowest note if the grace note is at or below the
                // midpoint, otherwise on the highest. Integer division: lowest 10, highest 17
                // gives midpoint 13, so 13 picks the lowest and 14 the highest.
                if (graceSingleNote.getIndex() <= lowestNoteIndex + (highestNoteIndex - lowestNoteIndex)/2) {
                    mainSingleNote = ns.getNoteHavingIndex(lowestNoteIndex);
                } else {
                    mainSingleNote = ns.getNoteHavingIndex(highestNoteIndex);
                }

                float noteOffset = 2;
                float x1 = graceNoteStopRenderPostionsMapping.get(graceNoteStop) + noteOffset;

                boolean slurUp = twoLayerMode ? false :!NoteStop.isStemUp(Math.min(mainSingleNote.getIndex(), graceSingleNote.getIndex()),
                        Math.max(mainSingleNote.getIndex(), graceSingleNote.getIndex()), clef);

                float slurY1 = 0f;
                float slurY2 = 0f;

                slurY1 = getSlurYForSingleNoteIndex(mainSingleNote.getIndex(), slurUp, clef);
                slurY2 = getSlurYForNoteStop(graceNoteStop, slurUp, clef);


                slurY1 += slurUp ? -staffHalfLineHeight : staffHalfLineHeight;
                slurY2 += slurUp ? -staffHalfLineHeight : staffHalfLineHeight;

                // The arc runs from just after the grace note to this note stop's x, with no inset
                // on the right.
                drawSlur(canvas, x1, slurY2, x2, slurY1, slurUp, color, defaultSlurHeight * 0.6f, graceNoteSlurWidth);

            }
        }

        // Requires a non-empty layer 1, otherwise get(size - 1) throws.
        if (musicStaffRenderInfo.isLastNoteStopLayer1OpenSlurred()) {
            // draw an open slur to the end of the staff
            var lastNs = this.noteStops.get(this.noteStops.size()-1);
            var clef = this.clefsForNoteStops.get(this.clefsForNoteStops.size()-1);
            float xOfLastNoteStop = this.noteStopRenderPositions.get(this.noteStopRenderPositions.size()-1);
            float noteDotOffset = lastNs.getDotType() != DotType.DOT_NONE ? 11f : 6 ;
            float x1 = xOfLastNoteStop + noteDotOffset;
            // The slur stops 2 units short of the staff's right edge.
            float x2 = renderWidth - 2;

            var nextNs = song.getNoteStopAfterNoteStop(lastNs);
            // The tie test looks at the following note stop in the song, which is on the next
            // staff.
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
                boolean slurUp = twoLayerMode ? true : !(lastNs.isStemUp(clef));

                float slurY = this.getSlurYForNoteStop(lastNs, slurUp, clef);
                slurY += slurUp ? -staffHalfLineHeight :  staffHalfLineHeight;

                drawSlur(canvas, x1, slurY, x2, slurY, slurUp, color, defaultSlurHeight, slurWidth);
            }
        }



        // Layer 2: same steps as layer 1. In two-layer mode its slurs go down.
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

        if (musicStaffRenderInfo.isLastNoteStopLayer2OpenSlurred()) {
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

    /**
     * Only glissando is drawn, as a single straight 1-unit line. Portamento and connected tremolo
     * are skipped.
     */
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
                if (i > 0 && this.noteStops.get(i-1).isRestStop()){
                    // ignore all ornaments on the first note of phrases
                    continue;
                }

                float x1 = noteStopRenderPositions.get(i);
                if (ns.getTiming() == Timing.WHOLE) {
                    // whole note
                    float offset = ns.getDotType() != DotType.DOT_NONE ? 12 : 10;
                    x1 += offset;
                } else {
                    float offset = ns.getDotType() != DotType.DOT_NONE ? 10 : 7;
                    x1 += offset;
                }
                // The line is anchored at the lowest note of each chord.
                float y1 = fontFactory.getNoteHeadY(ns.getLowestNoteIndex(), clef, staffYTop, staffHalfLineHeight, true);

                float x2 = 0f;
                float y2 = 0f;
                if (i < this.noteStops.size() - 1) {
                    NoteStop nextNs = this.noteStops.get(i+1);
                    x2 = this.noteStopRenderPositions.get(i+1) - 4;
                    // The next note stop's height uses the current note stop's clef, not its own.
                    y2 = fontFactory.getNoteHeadY(nextNs.getLowestNoteIndex(), clef, staffYTop, staffHalfLineHeight, true);
                } else {
                    // With no next note stop on this staff, the line rises 4 units to 2 units
                    // before the right edge.
                    x2 = renderWidth-2;
                    y2 = y1-4;
                }

                // Positions are relative to the frame and are shifted into canvas coordinates only
                // here, just before drawing.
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

}
