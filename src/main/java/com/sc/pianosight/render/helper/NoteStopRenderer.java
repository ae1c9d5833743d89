/*
 * Turns one note stop (a chord or a rest) into a list of positioned characters for a staff, plus
 * finger-number placements, wrapped in a NoteStopRenderInfo. The main builder sorts the notes by
 * staff position, picks a stem direction and works out any sideways shift against the note stop
 * sounding in the other voice layer. It then emits heads, ledger lines, stem pieces and flag,
 * articulations, ornament, accidentals, dots and a tuplet mark, in that order. X values are built
 * from noteHeadX in steps of the supplied character widths; Y values are a staff index times
 * halfLineHeight, with 2 added for the G clef and 1 for the C clef. Drum staves (Clef.NEUTRAL) get
 * their staff indices and characters from Drumset, and every method is static and keeps no state
 * between calls.
 */
package com.sc.pianosight.render.helper;

import com.sc.pianosight.model.music.Accidental;
import com.sc.pianosight.model.music.Articulation;
import com.sc.pianosight.model.music.Clef;
import com.sc.pianosight.model.music.DotType;
import com.sc.pianosight.model.music.Drumset;
import com.sc.pianosight.model.music.GraceNoteType;
import com.sc.pianosight.model.music.NoteStop;
import com.sc.pianosight.model.music.Ornament;
import com.sc.pianosight.model.music.SingleNote;
import com.sc.pianosight.model.music.Timing;
import com.sc.pianosight.model.music.TupletType;
import com.sc.pianosight.render.ascii.MusicStaffASCII;
import com.sc.pianosight.render.model.BeamingGroup;
import com.sc.pianosight.render.model.CharRenderInfo;
import com.sc.pianosight.render.model.FingerNumberRenderInfo;
import com.sc.pianosight.render.model.NoteStopRenderInfo;
import com.sc.pianosight.render.model.TupletGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Stateless holder of static layout helpers; each call works only on its arguments and the note
 * stops passed in.
 */
public class NoteStopRenderer {

    public static final int RENDER_STATE_NORMAL = 0;
    public static final int RENDER_STATE_SELECTED = 1;
    public static final int RENDER_STATE_PLAYING = 2;

    /**
     * Builds the full render info for one note stop. otherLayNoteStop is the stop sounding at the
     * same time in the other layer and may be null. A non-null beamingGroup means this method
     * draws no stem or flag, and a non-null beamingGroup or tupletGroup means it draws no tuplet
     * number. The result's x is always noteHeadX, even when the heads are shifted sideways, and
     * its width runs from there to the right edge after any dots. A stop with a null or empty note
     * list yields an empty NoteStopRenderInfo.
     */
    public static NoteStopRenderInfo getNoteStopRenderInfo(
        NoteStop noteStop, NoteStop otherLayNoteStop, final Clef clef, float noteHeadX,
        BeamingGroup beamingGroup, TupletGroup tupletGroup, boolean useLayer, boolean firstLayer,
        float whoteNoteCharWidth, float normalNoteCharWidth, float noteSpace, float halfLineHeight,
        boolean showFingerNumbers)
    {

        List<SingleNote> singleNotes = noteStop.getNotes();
        Timing timing = noteStop.getTiming();
        List<CharRenderInfo> charRenderInfos = new ArrayList<>();
        List<FingerNumberRenderInfo> fingerNumberRenderInfo = new ArrayList<>();
        // This early return matters: the code below reads the first and last sorted notes and
        // would throw on an empty list.
        if (null == singleNotes || singleNotes.size() == 0) {
            return new NoteStopRenderInfo();
        }

        // Sorts a copy, so the note stop's own list keeps its order. The result runs from lowest
        // to highest staff position, and every later loop depends on that order.
        List<SingleNote> cachedSingleNotes = new ArrayList<>();
        cachedSingleNotes.addAll(singleNotes);
        Collections.sort(cachedSingleNotes, new Comparator<SingleNote>() {
            @Override
            public int compare(SingleNote sn1, SingleNote sn2) {
                int sniIndex1, sniIndex2;
                // On a drum staff notes are compared by the staff index Drumset maps them to, so
                // "lowest" means lowest on the staff, not the smallest raw index.
                if(clef == Clef.NEUTRAL) {
                    sniIndex1 = Drumset.getStaffIndexForNoteIndex(sn1.getIndex());
                    sniIndex2 = Drumset.getStaffIndexForNoteIndex(sn2.getIndex());
                } else {
                    sniIndex1 = sn1.getIndex();
                    sniIndex2 = sn2.getIndex();
                }
                // Plain subtraction is enough as a comparator here; byte-sized indices cannot
                // overflow an int.
                return sniIndex1 - sniIndex2;
            }
        });

        // Raw note indices of the first and last sorted notes. On a drum staff these are the notes
        // lowest and highest by staff index, which need not be the smallest and largest raw
        // values. They set the stem span and flag position on clef staves, and the tuplet
        // character on drum staves.
        byte lowestIndex = cachedSingleNotes.get(0).getIndex();
        byte highestIndex = cachedSingleNotes.get(cachedSingleNotes.size() - 1).getIndex();

        // whether a stem needs to be drawn for this note stop
        boolean drawStem = !noteStop.isRestStop() && timing != Timing.WHOLE;

        // Order of precedence: a layered voice is forced up in the first layer and down in the
        // second; otherwise a beaming group's direction wins, so every stem under one beam
        // matches; then the drum rule applies, and last the clef-based rule of the stop itself.
        boolean stemUp;
        if(useLayer) {
            stemUp = firstLayer;
        } else if(beamingGroup != null) {
            stemUp = beamingGroup.isStemUp();
        } else if(clef == Clef.NEUTRAL) {
            stemUp = Drumset.isNoteStopStemUp(noteStop);
        } else {
            stemUp = noteStop.isStemUp(clef);
        }

        // The sideways-shift flags below can only be set for a second-layer stop, so a first-layer
        // stop always keeps its heads at noteHeadX.
        boolean needsRightShift = false;
        boolean needsLeftShift = false;
        boolean doubleShift = false;

        // Shifting only applies when both this second-layer stop and the other layer's stop hold
        // notes. doubleShift records whether any two notes of the two stops lie within one staff
        // step of each other.
        if(noteStop.getLayer() == 2 && !noteStop.isRestStop() && otherLayNoteStop != null && !otherLayNoteStop.isRestStop()) {
            doubleShift = checkTwoNoteStopsOverlap(noteStop, otherLayNoteStop, clef);
            // Against a whole note in the other layer, no left shift is tried; that case can only
            // shift right.
            if(otherLayNoteStop.getTiming() != Timing.WHOLE) {
                int indexLayer1 = otherLayNoteStop.getLowestNoteIndex();
                // The voices cross when this stop's highest note is above the other layer's lowest
                // note, for example 12 against 10, and then the stop moves left.
                if(noteStop.getHighestNoteIndex() > indexLayer1) {
                    needsLeftShift = true;
                }

                // A whole note in layer 2 that collides with a stemmed layer-1 note also moves
                // left, even without crossing.
                if(!needsLeftShift && noteStop.getTiming() == Timing.WHOLE) {
                    needsLeftShift = checkTwoNoteStopsOverlap(noteStop, otherLayNoteStop, clef);
                }
            }

            // A right shift happens only for colliding stops that were not moved left, so at most
            // one of the two flags is ever true.
            if(!needsLeftShift) {
                needsRightShift = doubleShift;
            }
        }

        // offsetX is the column for unshifted heads, stems, flags, articulations and ledger lines.
        // With normalNoteCharWidth 10, a colliding left-shifted whole note moves 10 + 5 + 5 = 20
        // left, plus the whole-note width when isNeedAdjustIndices reports true.
        float offsetX = noteHeadX;
        if(needsLeftShift) {
            offsetX -= normalNoteCharWidth;
            if(noteStop.getTiming() == Timing.WHOLE) {
                offsetX -= normalNoteCharWidth / 2.0f;
            }

            if(doubleShift) {
                offsetX -= normalNoteCharWidth / 2.0f;
            }

            if(noteStop.isNeedAdjustIndices(clef == Clef.NEUTRAL)) {
                offsetX -= noteStop.getTiming() == Timing.WHOLE ? whoteNoteCharWidth: normalNoteCharWidth;
            }

        } else if(needsRightShift) {
            offsetX += normalNoteCharWidth;
            if(otherLayNoteStop.getTiming() == Timing.WHOLE) {
                offsetX += normalNoteCharWidth;
            }
        }

        // startX and endX track the leftmost and rightmost head columns; they start at noteHeadX,
        // not offsetX, so that point is always inside the span. The two index lists record both
        // notes of each second found in a stem-down chord, so the accidental pass can push those
        // accidentals further left.
        float startX = noteHeadX;
        float endX = noteHeadX;
        List<Integer> rightShiftedIndices = new ArrayList<>();
        List<Integer> leftShiftedIndices = new ArrayList<>();

        // A rest draws only the first entry of the stop's note list, as the character getHeadAscii
        // returns for this timing and layer.
        if(noteStop.isRestStop()) {
            SingleNote restNote = noteStop.getNotes().get(0);
            char restChar = restNote.getHeadAscii(clef, noteStop.getTiming(), useLayer, firstLayer, false);
            CharRenderInfo restCharRenderInfo = new CharRenderInfo(restChar, offsetX);

            charRenderInfos.add(restCharRenderInfo);
            // need to adjust its y coordinate?
            if(null != otherLayNoteStop && !otherLayNoteStop.isRestStop()) {
                // move the rest out of the way of the notes in the other layer
                if(clef == Clef.NEUTRAL) {
                    // On a drum staff, a layer-1 rest is moved when the other layer reaches past
                    // staff index 6; with a highest index of 9 the offset is 3 half-lines. A
                    // layer-2 rest is moved when the other layer goes below 4, which gives a
                    // negative offset.
                    if(noteStop.getLayer() == 1) {
                        int maxStaffIndex = Drumset.getHighestStaffIndex(otherLayNoteStop);
                        if(maxStaffIndex > 6) {
                            restCharRenderInfo.setY((maxStaffIndex - 6) * halfLineHeight);
                            restCharRenderInfo.setNeedAdjustY(true);
                        }
                    } else {
                        int minStaffIndex = Drumset.getLowestStaffIndex(otherLayNoteStop);
                        if(minStaffIndex < 4) {
                            restCharRenderInfo.setY((minStaffIndex - 4) * halfLineHeight);
                            restCharRenderInfo.setNeedAdjustY(true);
                        }
                    }
                } else {
                    if(noteStop.getLayer() == 1) {
                        // On clef staves, the note index is converted to a line index with the
                        // same clef offset used everywhere else and compared with 14. For a G clef
                        // with a highest note of 15, the line index is 17 and the offset is 3
                        // half-lines.
                        int maxLineIndex = otherLayNoteStop.getHighestNoteIndex() + (clef == Clef.G ? 2 : (clef == Clef.C ? 1 : 0));
                        if(maxLineIndex > 14) {
                            restCharRenderInfo.setY((maxLineIndex - 14) * halfLineHeight);
                            restCharRenderInfo.setNeedAdjustY(true);
                        }
                    } else {
                        int minLineIndex = otherLayNoteStop.getLowestNoteIndex() + (clef == Clef.G ? 2 : (clef == Clef.C ? 1 : 0));
                        if(minLineIndex < 14) {
                            restCharRenderInfo.setY((minLineIndex - 14) * halfLineHeight);
                            restCharRenderInfo.setNeedAdjustY(true);
                        }
                    }
                }
            }

        } else if(!stemUp && drawStem) {
            int prevIndex = -1;
            boolean isPrevShifted = false;
            for(int i=cachedSingleNotes.size() - 1; i>=0; i--) {
                SingleNote pitchInfo = cachedSingleNotes.get(i);
                char singleHeadChar = pitchInfo.getHeadAscii(clef, noteStop.getTiming(), useLayer, firstLayer, false);
                int noteIndex = clef == Clef.NEUTRAL ? Drumset.getStaffIndexForNoteIndex(pitchInfo.getIndex()) : pitchInfo.getIndex();

                float cx = offsetX;
                // Equal indices also count as adjacent here, since the difference is then 0.
                if(prevIndex != - 1 && prevIndex - noteIndex <= 1 && !isPrevShifted) {
                    cx -= normalNoteCharWidth;
                    isPrevShifted = true;
                    rightShiftedIndices.add(noteIndex);
                    leftShiftedIndices.add(prevIndex);
                }
                else
                    isPrevShifted = false;

                CharRenderInfo headCharRenderInfo = new CharRenderInfo(singleHeadChar, cx);
                headCharRenderInfo.setSn(pitchInfo);
                charRenderInfos.add(headCharRenderInfo);
                prevIndex = noteIndex;

                startX = Math.min(startX, cx);
                endX = Math.max(endX, cx);

                // On clef staves each head gets its Y from its own index; drum heads get no Y
                // offset and no ledger lines in this method.
                if(clef != Clef.NEUTRAL) {
                    headCharRenderInfo.setY(getExtraHeightForSingleNoteIndex(pitchInfo.getIndex(), clef, halfLineHeight));
                    headCharRenderInfo.setNeedAdjustY(true);
                    // add possible ledger line
                    List<CharRenderInfo> ledgerLineNotes = getLedgerLineRenderInfos(pitchInfo.getIndex(), clef, timing, offsetX, halfLineHeight);
                    if(ledgerLineNotes.size() > 0) {
                        charRenderInfos.addAll(ledgerLineNotes);
                    }
                }
            }
        } else {
            int prevIndex = -1;
            boolean isPrevShifted = false;
            for(int si=0; si<cachedSingleNotes.size(); si++) {
                SingleNote pitchInfo = cachedSingleNotes.get(si);
                char singleHeadChar = pitchInfo.getHeadAscii(clef, noteStop.getTiming(), useLayer, firstLayer, false);
                int noteIndex = clef == Clef.NEUTRAL ? Drumset.getStaffIndexForNoteIndex(pitchInfo.getIndex()) : pitchInfo.getIndex();

                float cx = offsetX;
                // shift the head right when it is adjacent to the previous, unshifted one
                if(prevIndex != - 1 && noteIndex - prevIndex <= 1 && !isPrevShifted) {
                    if(drawStem) {
                        cx += normalNoteCharWidth;
                    } else {
                        cx += whoteNoteCharWidth;
                    }
                    isPrevShifted = true;
                } else {
                    isPrevShifted = false;
                }

                CharRenderInfo headCharRenderInfo = new CharRenderInfo(singleHeadChar, cx);
                headCharRenderInfo.setSn(pitchInfo);
                charRenderInfos.add(headCharRenderInfo);
                prevIndex = noteIndex;

                startX = Math.min(startX, cx);
                endX = Math.max(endX, cx);

                if(clef != Clef.NEUTRAL) {
                    headCharRenderInfo.setY(getExtraHeightForSingleNoteIndex(pitchInfo.getIndex(), clef, halfLineHeight));
                    headCharRenderInfo.setNeedAdjustY(true);
                    // add possible ledger line
                    List<CharRenderInfo> ledgerLineNotes = getLedgerLineRenderInfos(pitchInfo.getIndex(), clef, timing, offsetX, halfLineHeight);
                    if(ledgerLineNotes.size() > 0) {
                        charRenderInfos.addAll(ledgerLineNotes);
                    }
                }
            }
        }

        // draw stem
        if(null == beamingGroup && drawStem) {
            boolean hasFlag = noteStop.useFlag();

            // Drum stems start from the character Drumset gives for the lowest note, and each
            // piece's character code is offset by its distance from that note. For staff indices 2
            // to 13, pieces are placed at offsets 0, 5 and 10, and a final piece at 11.
            if(clef == Clef.NEUTRAL) {
                SingleNote minSingleNote = cachedSingleNotes.get(0);
                SingleNote maxSingleNote = cachedSingleNotes.get(cachedSingleNotes.size() - 1);
                int minIndex = Drumset.getStaffIndexForNoteIndex(minSingleNote.getIndex());
                int maxIndex = Drumset.getStaffIndexForNoteIndex(maxSingleNote.getIndex());
                char stem = Drumset.getStemAsciiForNoteIndex(minSingleNote.getIndex(), stemUp);
                if(minIndex < maxIndex) {
                    for(int i=minIndex; i<maxIndex; i+=5) {
                        charRenderInfos.add(new CharRenderInfo((char) (stem + i - minIndex), offsetX));
                    }
                }
                charRenderInfos.add(new CharRenderInfo((char)(stem + maxIndex - minIndex), offsetX));

                if(hasFlag) {
                    // The flag sits at the far end of the stem: at the highest note when the stem
                    // points up, at the lowest when it points down.
                    char flag = Drumset.getFlagAsciiForNoteIndex(stemUp ? maxSingleNote.getIndex() : minSingleNote.getIndex(), timing, stemUp);
                    charRenderInfos.add(new CharRenderInfo(flag, offsetX));
                }
            } else {
                // On clef staves the same stem character is repeated every 5 steps, each copy
                // given the Y of its step. From 8 to 20 that gives copies at 8, 13 and 18 and a
                // final one at 20. A single note gets just the final copy.
                char stem = stemUp ? (char) 624 : (char) 656;
                if(lowestIndex < highestIndex) {
                    for(int i=lowestIndex; i<highestIndex; i+=5) {
                        CharRenderInfo stemRenderInfo = new CharRenderInfo(stem, offsetX);
                        stemRenderInfo.setY(getExtraHeightForSingleNoteIndex(i, clef, halfLineHeight));
                        stemRenderInfo.setNeedAdjustY(true);
                        charRenderInfos.add(stemRenderInfo);
                    }
                }
                CharRenderInfo stemRenderInfo = new CharRenderInfo(stem, offsetX);
                stemRenderInfo.setY(getExtraHeightForSingleNoteIndex(highestIndex, clef, halfLineHeight));
                stemRenderInfo.setNeedAdjustY(true);
                charRenderInfos.add(stemRenderInfo);

                if(hasFlag) {
                    // Normal notes pass GRACE_NOTE_NONE, so the flag comes from the timing switch
                    // in getFlagChar.
                    char flag = getFlagChar(stemUp ? highestIndex : lowestIndex, clef, timing, stemUp, GraceNoteType.GRACE_NOTE_NONE);
                    CharRenderInfo flagRenderInfo = new CharRenderInfo(flag, offsetX);
                    flagRenderInfo.setY(getExtraHeightForSingleNoteIndex(stemUp ? highestIndex : lowestIndex, clef, halfLineHeight));
                    flagRenderInfo.setNeedAdjustY(true);
                    charRenderInfos.add(flagRenderInfo);
                }
            }
        }

        // draw articulations
        for (Articulation articulation : noteStop.getArticulations()) {
            CharRenderInfo articulationRenderInfo = getArticulationCharRenderInfo(noteStop,
                offsetX, articulation, useLayer, firstLayer, stemUp, clef, halfLineHeight);

            charRenderInfos.add(articulationRenderInfo);
        }

        // draw ornaments
        CharRenderInfo ornamentCharRenderInfo = getOrnamentCharRenderInfo(
            noteStop, startX, drawStem, stemUp, clef, normalNoteCharWidth, halfLineHeight);
        if(null != ornamentCharRenderInfo) {
            charRenderInfos.add(ornamentCharRenderInfo);
        }

        // need to draw finger numbers?
        boolean isChord = noteStop.getNotes().size() > 1;

        // draw accidentals
        {
            float cx = 0;
            byte latestIndex = -1;

            for(int si=0; si<cachedSingleNotes.size(); si++) {
                SingleNote sn = cachedSingleNotes.get(si);

                boolean drawFingerNumber = false;
                // A note takes part in the column walk when it has an accidental, or when finger
                // numbers are shown, the stop is a chord and the note has a non-empty finger
                // string.
                if(showFingerNumbers && isChord && sn.getFinger() != null && sn.getFinger().length() > 0) {
                    drawFingerNumber = true;
                }

                if(sn.getAccidental() != Accidental.NONE || drawFingerNumber) {
                    boolean isDoubleSharp = sn.getAccidental() == Accidental.DOUBLE_SHARP;

                    boolean adjust;
                    // check whether the accidentals need to be adjusted in order not to overlay each other
                    if(sn.getAccidental() != Accidental.NONE) {
                        // An accidental clashes with the previous mark when it lies less than 4
                        // steps above it; a finger-only mark needs to be less than 2 steps away.
                        // With w = 10 and noteHeadX = 100, accidentals at 10, 12 and 17 land at
                        // 90, 80 and 90.
                        if(latestIndex != -1 && (sn.getIndex() - latestIndex) < 4) {
                            adjust = true;
                        } else {
                            adjust = false;
                        }
                    } else {
                        if(latestIndex != -1 && (sn.getIndex() - latestIndex) < 2) {
                            adjust = true;
                        } else {
                            adjust = false;
                        }
                    }

                    // A double sharp is wider, so it moves 1.5 widths instead of one, both when
                    // stacking and when resetting.
                    if(adjust) {
                        if(isDoubleSharp) {
                            cx -= normalNoteCharWidth * 1.5f;
                        } else {
                            cx -= normalNoteCharWidth;
                        }
                    } else {
                        if(isDoubleSharp) {
                            cx = noteHeadX - normalNoteCharWidth * 1.5f;
                        } else {
                            cx = noteHeadX - normalNoteCharWidth;
                        }

                        // A note that is part of a second in a stem-down chord has a head pushed
                        // left, so its accidental starts one more width to the left. The lookup
                        // uses the raw note index.
                        if(rightShiftedIndices.contains((int) sn.getIndex()) || leftShiftedIndices.contains((int) sn.getIndex())) {
                            cx -= normalNoteCharWidth;
                        }
                    }

                    // The stacking test compares against this value, so both accidentals and
                    // finger-only notes count as the previous mark.
                    latestIndex = sn.getIndex();
                    if(sn.getAccidental() != Accidental.NONE) {
                        char accidentialAscii = sn.getAccidentalChar(clef, false);
                        CharRenderInfo accCharRenderInfo = new CharRenderInfo(accidentialAscii, cx);
                        accCharRenderInfo.setY(getExtraHeightForSingleNoteIndex(sn.getIndex(), clef, halfLineHeight));
                        accCharRenderInfo.setNeedAdjustY(true);
                        charRenderInfos.add(accCharRenderInfo);

                        // Only accidentals widen startX here; finger numbers lower it by one width
                        // further down.
                        startX = Math.min(startX, cx);
                    }

                    if(drawFingerNumber) {
                        // A finger number sits in the same column as the note's accidental, or one
                        // whole-note width further left when the note also has an accidental. The
                        // highest and lowest flags mark the top and bottom notes of the sorted
                        // chord.
                        float fingerX = cx;
                        if(sn.getAccidental() != Accidental.NONE) {
                            fingerX -= whoteNoteCharWidth;
                        }

                        FingerNumberRenderInfo fingerNumberRenderInfo1 = new FingerNumberRenderInfo();
                        fingerNumberRenderInfo1.setX(fingerX);
                        fingerNumberRenderInfo1.setSingleNote(sn);
                        fingerNumberRenderInfo1.setHighestSingleNote(si == cachedSingleNotes.size() - 1);
                        fingerNumberRenderInfo1.setLowestSingleNote(si == 0);
                        fingerNumberRenderInfo.add(fingerNumberRenderInfo1);

                        startX -= normalNoteCharWidth;
                    }
                }
            }
        }

        float rightX;
        // The right edge is one normal width past the rightmost head, but whole notes and half
        // rests use the whole-note width instead.
        if(timing != Timing.WHOLE && (timing != Timing.HALF || !noteStop.isRestStop())) {
            rightX = endX + normalNoteCharWidth;
        } else {
            rightX = endX + whoteNoteCharWidth;
        }

        // draw dots
        if(noteStop.getDotType() != DotType.DOT_NONE) {
            boolean isRest = noteStop.isRestStop();
            for(SingleNote sn: cachedSingleNotes) {
                char ascii = sn.getDotChar(noteStop.getDotType(), clef, useLayer, firstLayer);
                CharRenderInfo dotCharRenderInfo = new CharRenderInfo(ascii, rightX);
                if(!isRest && clef != Clef.NEUTRAL) {
                    dotCharRenderInfo.setY(getExtraHeightForSingleNoteIndex(sn.getIndex(), clef, halfLineHeight));
                    dotCharRenderInfo.setNeedAdjustY(true);
                }
                charRenderInfos.add(dotCharRenderInfo);
            }
            rightX += normalNoteCharWidth;
        }

        // draw tuplet number if necessary
        if(noteStop.getTupletType() != TupletType.TUPLET_NONE && beamingGroup == null && tupletGroup == null) {
            // The drum branch passes highestIndex, the raw index of the top note by staff
            // position.
            char ascii = clef == Clef.NEUTRAL ? Drumset.getTupletAsciiForNoteIndex(highestIndex, noteStop.getTupletType(), firstLayer)
               : getTupletChar(noteStop, clef, useLayer, firstLayer, stemUp);
            CharRenderInfo tupletCharRenderInfo = new CharRenderInfo(ascii, offsetX);
            charRenderInfos.add(tupletCharRenderInfo);
        }

        NoteStopRenderInfo noteStopRenderInfo = new NoteStopRenderInfo();
        noteStopRenderInfo.setNoteStop(noteStop);
        noteStopRenderInfo.setCharRenderInfos(charRenderInfos);
        // Finger infos are attached only when at least one was produced; otherwise they are left
        // unset on the result.
        if(fingerNumberRenderInfo.size() > 0) {
            noteStopRenderInfo.setFingerRenderInfos(fingerNumberRenderInfo);
        }

        noteStopRenderInfo.setX(noteHeadX);
        // Width is measured from noteHeadX, not from offsetX or startX, so left shifts and
        // accidentals are not counted in it.
        noteStopRenderInfo.setWidth(rightX - noteHeadX);

        return noteStopRenderInfo;
    }

    /**
     * Grace-note counterpart of the main builder. It draws only the first entry of the stop's note
     * list, unsorted, with no layer shift, articulations, dots or finger numbers. Every character
     * here is built with the four-argument CharRenderInfo constructor given a Y and true. The
     * width is always one normal width.
     */
    private static NoteStopRenderInfo getNoteStopRenderInfoForGraceNoteStop(
        NoteStop graceNoteStop, Clef clef,
        float x, boolean beamed, boolean useLayer,
        boolean firstLayer, float normalNoteCharWidth, float halfLineHeight)
    {
        List<SingleNote> singleNotes = graceNoteStop.getNotes();
        Timing timing = graceNoteStop.getTiming();
        List<CharRenderInfo> noteStopCharRenderInfo = new ArrayList<>();
        if(null == singleNotes || singleNotes.size() == 0) {
            return new NoteStopRenderInfo();
        }

        // Stem direction follows the layer when layers are in use, otherwise the stop's own clef
        // rule; a beaming group is not consulted here.
        boolean hasStem = !graceNoteStop.isRestStop() && timing != Timing.WHOLE;
        boolean stemUp;
        if(useLayer) {
            stemUp = firstLayer;
        } else {
            stemUp = graceNoteStop.isStemUp(clef);
        }

        SingleNote note = singleNotes.get(0);
        byte index = note.getIndex();
        // Same clef offset as getExtraHeightForSingleNoteIndex: 2 for the G clef, 1 for the C
        // clef, 0 otherwise.
        int lineIndex = index;
        if(clef == Clef.G) {
            lineIndex += 2;
        } else if(clef == Clef.C) {
            lineIndex += 1;
        }

        float y = lineIndex * halfLineHeight;
        char ascii = note.getHeadAscii(clef, graceNoteStop.getTiming(), useLayer, firstLayer, true);

        // Ledger lines go on odd line indices outside the staff's range from 10 to 20. A line
        // index of 6 gets lines at 7 and 9, and 23 gets lines at 21 and 23.
        if(lineIndex < 10) {
            for(lineIndex=lineIndex; lineIndex<10; lineIndex++) {
                if(lineIndex % 2 == 1) {
                    CharRenderInfo ledgerLine = new CharRenderInfo(MusicStaffASCII.LEDGER_LINE_GRACE_ASCII, x, lineIndex * halfLineHeight, true);
                    noteStopCharRenderInfo.add(ledgerLine);
                }
            }
        } else if(lineIndex > 20) {
            for(int i=21; i<=lineIndex; i++) {
                if(i % 2 == 1) {
                    CharRenderInfo ledgerLine = new CharRenderInfo(MusicStaffASCII.LEDGER_LINE_GRACE_ASCII, x, i * halfLineHeight, true);
                    noteStopCharRenderInfo.add(ledgerLine);
                }
            }
        }

        CharRenderInfo noteHeadCharRenderInfo = new CharRenderInfo(ascii, x, y, true);
        noteStopCharRenderInfo.add(noteHeadCharRenderInfo);

        // draw stem ascii
        if(!beamed && hasStem) {
            boolean hasFlag = graceNoteStop.useFlag();

            // On a drum staff every note adds its own stem character at Y 0. The flag uses the
            // last note in list order, not a sorted one.
            if(clef == Clef.NEUTRAL) {
                for(SingleNote sn: singleNotes) {
                    char stem = Drumset.getStemAsciiForNoteIndex(sn.getIndex(), stemUp);
                    CharRenderInfo stemCharRenderInfo = new CharRenderInfo(stem, x, 0, true);
                    noteStopCharRenderInfo.add(stemCharRenderInfo);
                }

                if(hasFlag) {
                    char flag = Drumset.getFlagAsciiForNoteIndex(singleNotes.get(singleNotes.size() - 1).getIndex(), timing, stemUp);
                    CharRenderInfo flagCharRenderInfo = new CharRenderInfo(flag, x, 0, true);
                    noteStopCharRenderInfo.add(flagCharRenderInfo);
                }
            } else {
                // On clef staves a single grace stem character is drawn at the head's Y, and the
                // flag comes from getFlagChar with the stop's grace type, so acciaccatura and
                // appoggiatura flags replace the timing-based ones.
                char stem = stemUp ? MusicStaffASCII.STEM_UP_GRACE_ASCII : MusicStaffASCII.STEM_DOWN_GRACE_ASCII;
                CharRenderInfo stemCharRenderInfo = new CharRenderInfo(stem, x, y, true);
                noteStopCharRenderInfo.add(stemCharRenderInfo);
                if(hasFlag) {
                    char flag = getFlagChar(index, clef, timing, stemUp, graceNoteStop.getGraceNoteType());
                    CharRenderInfo flagCharRenderInfo = new CharRenderInfo(flag, x, y, true);
                    noteStopCharRenderInfo.add(flagCharRenderInfo);
                }
            }
        }

        // draw accidental ascii
        if(note.getAccidental() != Accidental.NONE) {
            char accidentalAscii = note.getAccidentalChar(clef, true);
            CharRenderInfo accidentalCharRenderInfo = new CharRenderInfo(accidentalAscii, x, y, true);
            noteStopCharRenderInfo.add(accidentalCharRenderInfo);
        }

        NoteStopRenderInfo graceNoteStopRenderInfo = new NoteStopRenderInfo();
        graceNoteStopRenderInfo.setNoteStop(graceNoteStop);
        graceNoteStopRenderInfo.setCharRenderInfos(noteStopCharRenderInfo);
        graceNoteStopRenderInfo.setX(x);
        graceNoteStopRenderInfo.setWidth(normalNoteCharWidth);

        return graceNoteStopRenderInfo;
    }

    /**
     * Converts a note index to a Y offset with the clef offset added. For a G clef and index 12,
     * this gives 14 times halfLineHeight. F and drum staves add nothing.
     */
    private static float getExtraHeightForSingleNoteIndex(int noteIndex, Clef clef, float halfLineHeight) {
        if(clef == Clef.G) {
            noteIndex += 2;
        } else if(clef == Clef.C) {
            noteIndex += 1;
        }

        return noteIndex * halfLineHeight;
    }

    /**
     * Same ledger-line rule as the grace builder: odd line indices below 10 or from 21 up to the
     * note's line. The character code depends only on whether the timing is whole, and every line
     * uses the given x.
     */
    private static List<CharRenderInfo> getLedgerLineRenderInfos(int noteIndex, Clef clef, Timing timing, float x, float halfLineHeight) {
        List<CharRenderInfo> ledgerLineRenderInfos = new ArrayList<>();

        if(clef == Clef.G) {
            noteIndex += 2;
        } else if(clef == Clef.C) {
            noteIndex += 1;
        }

        if(noteIndex < 10) {
            for(noteIndex=noteIndex; noteIndex<10; noteIndex++) {
                if(noteIndex % 2 == 1) {
                    int ledgerCharCode = timing == Timing.WHOLE ? 1398 : 1399;
                    CharRenderInfo ledgerLine = new CharRenderInfo((char)ledgerCharCode, x);
                    ledgerLine.setNeedAdjustY(true);
                    ledgerLine.setY(noteIndex * halfLineHeight);
                    ledgerLineRenderInfos.add(ledgerLine);
                }
            }
        } else if(noteIndex > 20) {
            for(int i=21; i<=noteIndex; i++) {
                if(i % 2 == 1) {
                    int ledgerCharCode = timing == Timing.WHOLE ? 1398 : 1399;
                    CharRenderInfo ledgerLine = new CharRenderInfo((char)ledgerCharCode, x);
                    ledgerLine.setNeedAdjustY(true);
                    ledgerLine.setY(i * halfLineHeight);
                    ledgerLineRenderInfos.add(ledgerLine);
                }
            }
        }

        return ledgerLineRenderInfos;
    }

    /**
     * Reports a clash between a second-layer stop and prevNoteStop. Both must hold notes and
     * neither may be a rest, they must differ in timing, dot type or tuplet type, and some pair of
     * their notes must lie within one step of each other. A null prevNoteStop gives false.
     */
    private static boolean checkNoteStopNeedsAdjustment(NoteStop noteStop, NoteStop prevNoteStop, Clef clef) {
        if(noteStop.isRestStop() || (prevNoteStop != null && prevNoteStop.isRestStop())) {
            return false;
        }

        if(noteStop.getLayer() == 2 &&
            prevNoteStop != null && prevNoteStop.getNotes().size() > 0 &&
            (noteStop.getTiming() != prevNoteStop.getTiming() || noteStop.getDotType() != prevNoteStop.getDotType() || noteStop.getTupletType() != prevNoteStop.getTupletType()))
        {
            for (SingleNote pi : noteStop.getNotes()) {
                for (SingleNote pi2 : prevNoteStop.getNotes()) {
                    if(clef == Clef.NEUTRAL) {
                        int staffIndex1 = Drumset.getStaffIndexForNoteIndex(pi.getIndex());
                        int staffIndex2 = Drumset.getStaffIndexForNoteIndex(pi2.getIndex());
                        if(staffIndex1 == staffIndex2 || staffIndex1 == staffIndex2 + 1 || staffIndex1 == staffIndex2 - 1)
                            return true;
                    } else {
                        if (pi.getIndex() == pi2.getIndex() || pi.getIndex() == pi2.getIndex() + 1 || pi.getIndex() == pi2.getIndex() - 1)
                            return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * True when some note of one stop lies within one step of a note of the other; null or empty
     * stops give false. When the stops share timing and dot type but differ in tuplet type, only
     * notes exactly one step apart count. In that case 10 against 10 gives false, while 10 against
     * 11 gives true.
     */
    private static boolean checkTwoNoteStopsOverlap(NoteStop noteStop1, NoteStop noteStop2, Clef clef) {
        if(noteStop1 == null || noteStop1.getNotes().size() == 0 || noteStop2 == null || noteStop2.getNotes().size() == 0) {
            return false;
        }

        boolean checkOnlyAdjacent = noteStop1.getTiming() == noteStop2.getTiming()
            && noteStop1.getDotType() == noteStop2.getDotType()
            && noteStop1.getTupletType() != noteStop2.getTupletType();

        for(SingleNote sn1: noteStop1.getNotes()) {
            for(SingleNote sn2: noteStop2.getNotes()) {
                if(clef == Clef.NEUTRAL) {
                    int staffIndex1 = Drumset.getStaffIndexForNoteIndex(sn1.getIndex());
                    int staffIndex2 = Drumset.getStaffIndexForNoteIndex(sn2.getIndex());
                    if(checkOnlyAdjacent) {
                        if(staffIndex1 == staffIndex2 + 1 || staffIndex1 == staffIndex2 - 1)
                            return true;
                    } else {
                        if(staffIndex1 == staffIndex2 || staffIndex1 == staffIndex2 + 1 || staffIndex1 == staffIndex2 - 1)
                            return true;
                    }
                } else {
                    if(checkOnlyAdjacent) {
                        if(sn1.getIndex() == sn2.getIndex() + 1 || sn1.getIndex() == sn2.getIndex() - 1)
                            return true;
                    } else {
                        if(sn1.getIndex() == sn2.getIndex() || sn1.getIndex() == sn2.getIndex() + 1 || sn1.getIndex() == sn2.getIndex() - 1)
                            return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Picks the tuplet-number character. Rests use a fixed character per tuplet type and layer;
     * other types of rest, and TUPLET_NONE for notes, give 0.
     */
    public static char getTupletChar(NoteStop noteStop, Clef clef, boolean useLayer, boolean firstLayer, boolean stemUp) {
        if(noteStop.isRestStop()) {
            switch (noteStop.getTupletType()) {
                case TRIPLET:
                    return useLayer ? (firstLayer ? MusicStaffASCII.REST_NOTE_TRIPLET_LAYER1_ASCII : MusicStaffASCII.REST_NOTE_TRIPLET_LAYER2_ASCII)
                        : MusicStaffASCII.REST_NOTE_TRIPLET_ASCII;
                case DUPLET:
                    return useLayer ? (firstLayer ? '\u0637' : '\u0622') : '\u0633';
                case QUADRUPLET:
                    return useLayer ? (firstLayer ? '\u065e' : '\u0649') : '\u065a';
                case QUINTUPLET:
                    return useLayer ? (firstLayer ? '\u0685' : '\u0670') : '\u0681';
                case SEXTUPLET:
                    return useLayer ? (firstLayer ? '\u06ac' : '\u0697') : '\u06a8';
            }
        } else {
            if(noteStop.getTupletType() != TupletType.TUPLET_NONE) {
                // For notes the code starts from a base per tuplet type and clef (G, F, or any
                // other) and adds the highest note index. For a G-clef triplet whose highest note
                // is 10, stemmed up as an eighth, the result is 696 + 10 = 706.
                int baseChar = 0;
                switch (noteStop.getTupletType()) {
                    case TRIPLET:
                        baseChar = clef == Clef.G ? 696 : (clef == Clef.F ? 694 : 695);
                        break;
                    case DUPLET:
                        baseChar = clef == Clef.G ? 1578 : (clef == Clef.F ? 1576 : 1577);
                        break;
                    case QUADRUPLET:
                        baseChar = clef == Clef.G ? 1617 : (clef == Clef.F ? 1615 : 1616);
                        break;
                    case QUINTUPLET:
                        baseChar = clef == Clef.G ? 1656 : (clef == Clef.F ? 1654 : 1655);
                        break;
                    case SEXTUPLET:
                        baseChar = clef == Clef.G ? 1695 : (clef == Clef.F ? 1693 : 1694);
                        break;
                    default:
                        return 0;
                }

                char tupletAscii = (char) (baseChar + noteStop.getHighestNoteIndex());
                // Whole notes and stem-down notes drop 6 codes, and stem-up 32nd and 64th notes
                // rise by 1 and 2.
                if (noteStop.getTiming() == Timing.WHOLE || !stemUp) {
                    tupletAscii -= 6;
                }

                if (noteStop.getTiming() == Timing.T32TH && stemUp) {
                    tupletAscii += 1;
                }

                if (noteStop.getTiming() == Timing.S64TH && stemUp) {
                    tupletAscii += 2;
                }

                // Stem-down notes drop 1 or 2 more, depending on clef and height. The G-clef
                // eighth above, stemmed down, goes 706, then 700, then 699 because 10 is at most
                // 19. F and other clefs return before this extra drop.
                if (noteStop.getTiming() != Timing.WHOLE && !stemUp) {
                    int shiftBy = 2;
                    if (clef == Clef.G) {
                        if (noteStop.getHighestNoteIndex() <= 19) {
                            shiftBy = 1;
                        }
                    } else if (clef == Clef.C) {
                        if (noteStop.getHighestNoteIndex() <= 20) {
                            shiftBy = 1;
                        }
                    } else {
                        return tupletAscii;
                    }
                    tupletAscii -= shiftBy;
                }
                return tupletAscii;
            }
        }

        return 0;
    }

    /**
     * The character depends only on the grace type, the timing and the stem direction. Grace flags
     * ignore the timing; for normal notes, timings other than the four listed give 0.
     */
    public static char getFlagChar(int index, Clef clef, Timing timing, boolean stemUp, GraceNoteType graceNoteType) {
        char ascii = 0;
        if(graceNoteType == GraceNoteType.GRACE_NOTE_ACCI) {
            ascii = stemUp ? MusicStaffASCII.FLAG_UP_ACCI_ASCII : MusicStaffASCII.FLAG_DOWN_ACCI_ASCII;
        } else if(graceNoteType == GraceNoteType.GRACE_NOTE_APPO) {
            ascii = stemUp ? MusicStaffASCII.FLAG_UP_APPO_ASCII : MusicStaffASCII.FLAG_DOWN_APPO_ASCII;
        } else {
            switch (timing) {
                case EIGHTH:
                    ascii = stemUp ? '\u00f0' : '\u0110';
                    break;
                case SIXTEENTH:
                    ascii = stemUp ? '\u0130' : '\u0150';
                    break;
                case T32TH:
                    ascii = stemUp ? '\u0170' : '\u0190';
                    break;
                case S64TH:
                    ascii = stemUp ? '\u01b0' : '\u01d0';
                    break;
            }
        }

        return ascii;
    }

    /**
     * Builds one articulation character at x. Drum staves take the character from Drumset, and the
     * clef character chosen below is not applied to them. In layers, first-layer marks go above
     * the highest note and second-layer marks below the lowest. Otherwise stem-up marks go below
     * the lowest note and stem-down marks above the highest. Any articulation outside the switch
     * returns null.
     */
    public static CharRenderInfo getArticulationCharRenderInfo(NoteStop noteStop,
        float x, Articulation articulation, boolean useLayer, boolean firstLayer, boolean stemUp, Clef clef, float halfLineHeight)
    {
        CharRenderInfo articulationRenderInfo = new CharRenderInfo();
        if(clef == Clef.NEUTRAL) {
            articulationRenderInfo.setC(Drumset.getArticulationsAsciiForNoteStop(noteStop, articulation));
        }

        char ascii = 0;
        int lineIndex = -1;
        switch(articulation) {
            case STACCATO:
                if(useLayer) {
                    if(firstLayer) {
                        ascii = MusicStaffASCII.FIRST_STACCATO_STEM_UP_STACCATO_ABOVE;
                        lineIndex = noteStop.getHighestNoteIndex();
                    } else {
                        ascii = MusicStaffASCII.FIRST_STACCATO_STEM_DOWN_STACCATO_BELOW;
                        lineIndex = noteStop.getLowestNoteIndex();
                    }
                } else {
                    if(stemUp) {
                        ascii = MusicStaffASCII.FIRST_STACCATO_STEM_UP_STACCATO_BELOW;
                        lineIndex = noteStop.getLowestNoteIndex();
                    } else {
                        ascii = MusicStaffASCII.FIRST_STACCATO_STEM_DOWN_STACCATO_ABOVE;
                        lineIndex = noteStop.getHighestNoteIndex();
                    }
                }
                break;
            case STACCATISSIMO:
                if(useLayer) {
                    if(firstLayer) {
                        ascii = MusicStaffASCII.FIRST_STACCATISSIMO_STEM_UP_STACCATISSIMO_ABOVE;
                        lineIndex = noteStop.getHighestNoteIndex();
                    } else {
                        ascii = MusicStaffASCII.FIRST_STACCATISSIMO_STEM_DOWN_STACCATISSIMO_BELOW;
                        lineIndex = noteStop.getLowestNoteIndex();
                    }
                } else {
                    if(stemUp) {
                        ascii = MusicStaffASCII.FIRST_STACCATISSIMO_STEM_UP_STACCATISSIMO_BELOW;
                        lineIndex = noteStop.getLowestNoteIndex();
                    } else {
                        ascii = MusicStaffASCII.FIRST_STACCATISSIMO_STEM_DOWN_STACCATISSIMO_ABOVE;
                        lineIndex = noteStop.getHighestNoteIndex();
                    }
                }
                break;
            case ACCENTO:
                if(useLayer) {
                    if(firstLayer) {
                        ascii = MusicStaffASCII.FIRST_ACCENTO_STEM_UP_ACCENTO_ABOVE;
                        lineIndex = noteStop.getHighestNoteIndex();
                    } else {
                        ascii = MusicStaffASCII.FIRST_ACCENTO_STEM_DOWN_ACCENTO_BELOW;
                        lineIndex = noteStop.getLowestNoteIndex();
                    }
                } else {
                    if(stemUp) {
                        ascii = MusicStaffASCII.FIRST_ACCENTO_STEM_UP_ACCENTO_BELOW;
                        lineIndex = noteStop.getLowestNoteIndex();
                    } else {
                        ascii = MusicStaffASCII.FIRST_ACCENTO_STEM_DOWN_ACCENTO_ABOVE;
                        lineIndex = noteStop.getHighestNoteIndex();
                    }
                }
                break;
            case MARCATO:
                if(useLayer) {
                    if(firstLayer) {
                        ascii = MusicStaffASCII.FIRST_MARCATO_STEM_UP_MARCATO_ABOVE;
                        lineIndex = noteStop.getHighestNoteIndex();
                    } else {
                        ascii = MusicStaffASCII.FIRST_MARCATO_STEM_DOWN_MARCATO_BELOW;
                        lineIndex = noteStop.getLowestNoteIndex();
                    }
                } else {
                    if(stemUp) {
                        ascii = MusicStaffASCII.FIRST_MARCATO_STEM_UP_MARCATO_BELOW;
                        lineIndex = noteStop.getLowestNoteIndex();
                    } else {
                        ascii = MusicStaffASCII.FIRST_MARCATO_STEM_DOWN_MARCATO_ABOVE;
                        lineIndex = noteStop.getHighestNoteIndex();
                    }
                }
                break;
            case TENUTO:
                if(useLayer) {
                    if(firstLayer) {
                        ascii = MusicStaffASCII.FIRST_TENUTO_STEM_UP_TENUTO_ABOVE;
                        lineIndex = noteStop.getHighestNoteIndex();
                    } else {
                        ascii = MusicStaffASCII.FIRST_TENUTO_STEM_DOWN_TENUTO_BELOW;
                        lineIndex = noteStop.getLowestNoteIndex();
                    }
                } else {
                    if(stemUp) {
                        ascii = MusicStaffASCII.FIRST_TENUTO_STEM_UP_TENUTO_BELOW;
                        lineIndex = noteStop.getLowestNoteIndex();
                    } else {
                        ascii = MusicStaffASCII.FIRST_TENUTO_STEM_DOWN_TENUTO_ABOVE;
                        lineIndex = noteStop.getHighestNoteIndex();
                    }
                }
                break;
            // Fermatas leave lineIndex at -1, so they get no Y offset; their height is chosen
            // through the character code itself. The first layer places them above the stop and
            // the second below; without layers, stem-down stops place them below and stem-up stops
            // above.
            case FERMATA:
                if(useLayer) {
                    if(noteStop.isRestStop()) {
                        ascii = firstLayer ? MusicStaffASCII.FERMATA_REST_LAYER1 : MusicStaffASCII.FERMATA_REST_LAYER2;
                    } else {
                        if(!firstLayer) {
                            // Below-fermata code: FIRST_FERMATA_BELOW plus the lowest index capped
                            // at 14 + (2 for F, 1 for C, 0 otherwise), then plus 0 for F, 1 for C
                            // and 2 otherwise. For a G clef, a lowest index of 10 gives base + 12,
                            // and 20 gives base + 16.
                            int lowestNoteIdx = noteStop.getLowestNoteIndex();
                            int clefIndex;
                            if (clef == Clef.F) {
                                clefIndex = 2;
                            } else if (clef == Clef.C) {
                                clefIndex = 1;
                            } else {
                                clefIndex = 0;
                            }
                            clefIndex += 14;

                            char firstDownFermata = lowestNoteIdx <= clefIndex ?
                                (char) (MusicStaffASCII.FIRST_FERMATA_BELOW + lowestNoteIdx) : (char) (MusicStaffASCII.FIRST_FERMATA_BELOW + clefIndex);
                            clefIndex = clef == Clef.F ? 0 : (clef == Clef.C ? 1 : 2);
                            ascii = (char) (firstDownFermata + clefIndex);
                        } else {
                            // Above-fermata code: FIRST_FERMATA_UP while the highest index is at
                            // most 11 + the clef value, then one code per step above that. For a G
                            // clef, a highest index of 15 gives FIRST_FERMATA_UP + 4.
                            int highestNoteIdx = noteStop.getHighestNoteIndex();
                            int clefIndex;
                            if (clef == Clef.F) {
                                clefIndex = 2;
                            } else if (clef == Clef.C) {
                                clefIndex = 1;
                            } else {
                                clefIndex = 0;
                            }
                            clefIndex += 11;

                            ascii = highestNoteIdx <= clefIndex ? MusicStaffASCII.FIRST_FERMATA_UP :
                                (char)(MusicStaffASCII.FIRST_FERMATA_UP + highestNoteIdx - clefIndex);
                        }
                    }
                } else {
                    if(noteStop.isRestStop()) {
                        ascii = MusicStaffASCII.FERMATA_REST;
                    } else {
                        if(!stemUp) {
                            int lowestNoteIdx = noteStop.getLowestNoteIndex();
                            int clefIndex;
                            if (clef == Clef.F) {
                                clefIndex = 2;
                            } else if (clef == Clef.C) {
                                clefIndex = 1;
                            } else {
                                clefIndex = 0;
                            }
                            clefIndex += 14;

                            char firstDownFermata = lowestNoteIdx <= clefIndex ? (char)(MusicStaffASCII.FIRST_FERMATA_BELOW + lowestNoteIdx) : (char)(MusicStaffASCII.FIRST_FERMATA_BELOW + clefIndex);
                            clefIndex = clef == Clef.F ? 0 : (clef == Clef.C ? 1 : 2);
                            ascii = (char)(firstDownFermata + clefIndex);
                        } else {
                            int highestNoteIdx = noteStop.getHighestNoteIndex();
                            int clefIndex;
                            if (clef == Clef.F) {
                                clefIndex = 2;
                            } else if (clef == Clef.C) {
                                clefIndex = 1;
                            } else {
                                clefIndex = 0;
                            }
                            clefIndex += 11;

                            ascii = highestNoteIdx <= clefIndex ? MusicStaffASCII.FIRST_FERMATA_UP :
                                (char)(MusicStaffASCII.FIRST_FERMATA_UP + highestNoteIdx - clefIndex);
                        }
                    }
                }
                break;
            default:
                return null;
        }

        // On drum staves the character from Drumset is kept, so the switch's result is dropped.
        if(clef != Clef.NEUTRAL) {
            articulationRenderInfo.setC(ascii);
        }
        articulationRenderInfo.setX(x);

        // Marks tied to a note get that note's Y with the usual clef offset (2 for G, 1 for C).
        if(lineIndex != -1) {
            int extraOffset = 0;
            if (clef == Clef.G) {
                extraOffset = 2;
            } else if(clef == Clef.C) {
                extraOffset = 1;
            }
            articulationRenderInfo.setY((lineIndex + extraOffset) * halfLineHeight);
            articulationRenderInfo.setNeedAdjustY(true);
        }

        return articulationRenderInfo;
    }

    /**
     * Builds the ornament character, or null for rests and for ornaments this method does not
     * handle. noteHeadCharRenderInfoX is the leftmost head column passed in by the caller.
     */
    private static CharRenderInfo getOrnamentCharRenderInfo(NoteStop noteStop,
        float noteHeadCharRenderInfoX, boolean drawStem, boolean stemUp, Clef clef, float normalNoteCharWidth, float halfLineHeight) {

        if(noteStop.isRestStop()) {
            return null;
        }

        CharRenderInfo ornamentCharRenderInfo = null;
        if (noteStop.getOrnament() == Ornament.REGULAR_TURN
            || noteStop.getOrnament() == Ornament.INVERTED_TURN
            || noteStop.getOrnament() == Ornament.UPPER_MORDENT
            || noteStop.getOrnament() == Ornament.LOWER_MORDENT
            || noteStop.getOrnament() == Ornament.TRILL) {

            // Turns, mordents and trills choose their character by offset from a first code. The
            // offset is the highest index minus 16 for G, 18 for F and 17 otherwise. To that is
            // added 6 for an unstemmed-up non-tuplet stop's stem when one is drawn upward, or 3
            // for a tuplet stop without a flag. The sum is clamped to 0 to 16: a G clef with a
            // highest index of 20 and a stem up gives 4 + 6 = 10, and a highest index of 30 is
            // clamped to 16.
            int ornamentCharOffset = 0;
            int startCharIndex = clef == Clef.G ? 16 : (clef == Clef.F ? 18 : 17);
            int delta = noteStop.getHighestNoteIndex() - startCharIndex;
            int indexOffset = 0;
            if (noteStop.getTupletType() == TupletType.TUPLET_NONE) {
                indexOffset = drawStem && stemUp ? 6 : 0;
            } else {
                indexOffset = noteStop.useFlag() ? 0 : 3;
            }
            ornamentCharOffset = delta + indexOffset;
            if (ornamentCharOffset < 0) {
                ornamentCharOffset = 0;
            }
            if (ornamentCharOffset > 16) {
                ornamentCharOffset = 16;
            }

            char ascii = 0;
            if (noteStop.getOrnament() == Ornament.REGULAR_TURN) {
                ascii = (char) (MusicStaffASCII.FIRST_REGULAR_TURN_ASCII + ornamentCharOffset);
            } else if (noteStop.getOrnament() == Ornament.INVERTED_TURN) {
                ascii = (char) (MusicStaffASCII.FIRST_INVERTED_TURN_ASCII + ornamentCharOffset);
            } else if (noteStop.getOrnament() == Ornament.UPPER_MORDENT) {
                ascii = (char) (MusicStaffASCII.FIRST_UPPER_MORDENT_ASCII + ornamentCharOffset);
            } else if (noteStop.getOrnament() == Ornament.LOWER_MORDENT) {
                ascii = (char) (MusicStaffASCII.FIRST_LOWER_MORDENT_ASCII + ornamentCharOffset);
            } else if (noteStop.getOrnament() == Ornament.TRILL) {
                ascii = (char) (MusicStaffASCII.FIRST_TRILL_ASCII + ornamentCharOffset);
            }

            ornamentCharRenderInfo = new CharRenderInfo(ascii, noteHeadCharRenderInfoX);
        } else if(noteStop.getOrnament() == Ornament.ARPEGGIO) {
            int startIndex = noteStop.getLowestNoteIndex();
            int endIndex = noteStop.getHighestNoteIndex();

            int startOffset = 0;
            int realIndex = startIndex;
            if (clef == Clef.G) {
                realIndex += 2;
            } else  if(clef == Clef.F) {
                // adjust nothing
            } else {
                realIndex += 1;
            }

            char ornamentChar = 0;
            if(endIndex - startIndex <= 8) {
                ornamentChar = MusicStaffASCII.ARPEGGIO_5_LINES_ASCII;
                int diff = startIndex + 8 - endIndex;
                int halfDiff = diff / 2;
                startOffset = realIndex - halfDiff;
            } else {
                ornamentChar = MusicStaffASCII.ARPEGGIO_7_LINES_ASCII;
                int diff = startIndex + 12 - endIndex;
                int halfDiff = diff / 2;
                startOffset = realIndex - halfDiff;
            }

            float indexY = startOffset * halfLineHeight;
            List<SingleNote> singleNotes = new ArrayList<>();
            singleNotes.addAll(noteStop.getNotes());
            // This sorts its own copy by raw index, so the accidental stacking below follows the
            // same upward walk as the main builder's accidental pass.
            Collections.sort(singleNotes, new Comparator<SingleNote>() {
                @Override
                public int compare(SingleNote sn1, SingleNote sn2) {
                    return sn1.getIndex() - sn2.getIndex();
                }
            });
            // The arpeggio sits one width plus 2 units left of the head, and further left past the
            // leftmost accidental column. Accidental columns are found with the same
            // less-than-4-steps stacking rule as the main builder.
            float baseX = noteHeadCharRenderInfoX - normalNoteCharWidth - 2;
            float cx = 0;
            float minX = baseX;
            byte prevIndex = -1;
            for(int si=0; si<singleNotes.size(); si++) {
                SingleNote sn = singleNotes.get(si);
                if (sn.getAccidental() != Accidental.NONE) {
                    if (prevIndex != -1 && sn.getIndex() - prevIndex < 4) {
                        cx -= normalNoteCharWidth;
                    } else {
                        cx = baseX - normalNoteCharWidth;
                    }

                    minX = Math.min(minX, cx);

                    prevIndex = sn.getIndex();
                }
            }
            ornamentCharRenderInfo = new CharRenderInfo(ornamentChar, minX, indexY, true);
        } else if(noteStop.getOrnament() == Ornament.TREMOLO) {
            if(noteStop.getTiming() == Timing.T32TH || noteStop.getTiming() == Timing.S64TH) {
                // do not draw tremolo for timing of 32th or 64th
            } else {
                int ornamentChar = 0;
                int startIndex = 0;
                if(!stemUp && drawStem) {
                    if(!noteStop.useFlag()) {
                        ornamentChar = MusicStaffASCII.TREMOLO_3_LINES_STEM_DOWN_ASCII;
                    } else if(noteStop.getTiming() == Timing.EIGHTH) {
                        ornamentChar = MusicStaffASCII.TREMOLO_2_LINES_STEM_DOWN_ASCII;
                    } else if(noteStop.getTiming() == Timing.SIXTEENTH) {
                        ornamentChar = MusicStaffASCII.TREMOLO_1_LINE_STEM_DOWN_ASCII;
                    }

                    // The stem-down version is placed from the lowest note and the stem-up version
                    // from the highest. Clef staves add the clef offset; drum staves use the
                    // Drumset staff index plus 10.
                    if(clef != Clef.NEUTRAL) {
                        startIndex = noteStop.getLowestNoteIndex();
                        if(clef == Clef.G) {
                            startIndex += 2;
                        } else if(clef == Clef.F) {
                            startIndex += 0;
                        } else {
                            startIndex += 1;
                        }
                    } else {
                        startIndex = Drumset.getLowestStaffIndex(noteStop);
                        startIndex += 10;
                    }
                } else {
                    if(!noteStop.useFlag()) {
                        ornamentChar = MusicStaffASCII.TREMOLO_3_LINES_STEM_UP_ASCII;
                    } else if(noteStop.getTiming() == Timing.EIGHTH) {
                        ornamentChar = MusicStaffASCII.TREMOLO_2_LINES_STEM_UP_ASCII;
                    } else if(noteStop.getTiming() == Timing.SIXTEENTH) {
                        ornamentChar = MusicStaffASCII.TREMOLO_1_LINE_STEM_UP_ASCII;
                    }

                    if(clef != Clef.NEUTRAL) {
                        startIndex = noteStop.getHighestNoteIndex();
                        if(clef == Clef.G) {
                            startIndex += 2;
                        } else if(clef == Clef.F) {
                            startIndex += 0;
                        } else {
                            startIndex += 1;
                        }
                    } else {
                        startIndex = Drumset.getHighestStaffIndex(noteStop);
                        startIndex += 10;
                    }
                }

                ornamentCharRenderInfo = new CharRenderInfo((char)ornamentChar, noteHeadCharRenderInfoX, startIndex * halfLineHeight, true);
            }
        }

        return ornamentCharRenderInfo;
    }
}
