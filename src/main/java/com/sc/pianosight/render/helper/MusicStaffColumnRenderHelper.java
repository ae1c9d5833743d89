/*
 * Justifies a group of staffs to one common width and lines up their note stops in shared columns.
 * One reference staff supplies the x of every column. The spare width (fullWidth minus that
 * staff's summed measure widths) is split evenly over its column count. Each staff's stops are
 * then moved to the reference column x plus their share of the spare width, and their characters
 * and grace notes are shifted by the same share. Each measure is widened so that the last one ends
 * exactly at fullWidth, and all changes are made in place on the passed objects.
 */
package com.sc.pianosight.render.helper;

import com.sc.pianosight.render.model.CharRenderInfo;
import com.sc.pianosight.render.model.MeasureRenderInfo;
import com.sc.pianosight.render.model.MusicStaffRenderInfo;
import com.sc.pianosight.render.model.NoteStopRenderInfo;

import java.util.ArrayList;
import java.util.List;

public class MusicStaffColumnRenderHelper {

    /**
     * Mutates the given render infos, and returns without changes when no staff qualifies as the
     * reference.
     */
    public static void alignJustifiedStaffRenderInfos(List<MusicStaffRenderInfo> staffRenderInfos, float fullWidth) {
        // find the first staff whose last note stop has characters; its stops serve as reference positions
        MusicStaffRenderInfo referenceStaffRenderInfo = null;
        // Records which of the last measure's two stop lists passed the test; every measure of the
        // reference staff then reads positions from that same list first.
        boolean isReferenceStaffFirst = true;
        for (MusicStaffRenderInfo staffRenderInfo : staffRenderInfos) {
            if (staffRenderInfo.getMeasureRenderInfos().size() > 0) {
                MeasureRenderInfo lastMeasureRenderInfo = staffRenderInfo.getMeasureRenderInfos().get(staffRenderInfo.getMeasureRenderInfos().size() - 1);
                if (lastMeasureRenderInfo.getNoteStopRenderInfos() != null && lastMeasureRenderInfo.getNoteStopRenderInfos().size() > 0) {
                    NoteStopRenderInfo lastNoteStopRenderInfo = lastMeasureRenderInfo.getNoteStopRenderInfos().get(lastMeasureRenderInfo.getNoteStopRenderInfos().size() - 1);
                    if (lastNoteStopRenderInfo.getCharRenderInfos() != null && lastNoteStopRenderInfo.getCharRenderInfos().size() > 0) {
                        referenceStaffRenderInfo = staffRenderInfo;
                        break;
                    }
                }

                // Checked only when the first list's last stop gave no match; a match here makes
                // the second list the primary source of reference positions.
                if (lastMeasureRenderInfo.getNoteStopRenderInfos2() != null && lastMeasureRenderInfo.getNoteStopRenderInfos2().size() > 0) {
                    NoteStopRenderInfo lastNoteStopRenderInfo = lastMeasureRenderInfo.getNoteStopRenderInfos2().get(lastMeasureRenderInfo.getNoteStopRenderInfos2().size() - 1);
                    if (lastNoteStopRenderInfo.getCharRenderInfos() != null && lastNoteStopRenderInfo.getCharRenderInfos().size() > 0) {
                        referenceStaffRenderInfo = staffRenderInfo;
                        isReferenceStaffFirst = false;
                        break;
                    }
                }
            }
        }

        // No staff ends in a stop with characters, so there is nothing to align against and the
        // staffs stay untouched.
        if (referenceStaffRenderInfo == null) {
            return;
        }

        // build list of reference stops. Also calculate number of stops and width of measures
        List<Float> referenceStopXPositions = new ArrayList<>();
        float staffWidth = 0;
        int numStops = 0;
        for (MeasureRenderInfo measureRenderInfo : referenceStaffRenderInfo.getMeasureRenderInfos()) {
            // A column exists for each index in either list, so a measure with 3 and 5 stops
            // counts 5 columns.
            numStops += Math.max(measureRenderInfo.getNoteStopRenderInfos().size(), measureRenderInfo.getNoteStopRenderInfos2().size());
            staffWidth += measureRenderInfo.getWidth();
            List<NoteStopRenderInfo> noteStopRenderInfos = isReferenceStaffFirst ? measureRenderInfo.getNoteStopRenderInfos() : measureRenderInfo.getNoteStopRenderInfos2();
            List<NoteStopRenderInfo> otherNoteStopRenderInfos = isReferenceStaffFirst ? measureRenderInfo.getNoteStopRenderInfos2() : measureRenderInfo.getNoteStopRenderInfos();
            for (NoteStopRenderInfo noteStopRenderInfo : noteStopRenderInfos) {
                referenceStopXPositions.add(noteStopRenderInfo.getX());
            }
            // Fill the remaining columns from the other list so each measure contributes one
            // position per column.
            for (int j = noteStopRenderInfos.size(); j < otherNoteStopRenderInfos.size(); j++) {
                referenceStopXPositions.add(otherNoteStopRenderInfos.get(j).getX());
            }
        }

        // Spare width per column: for example, fullWidth 1000, staffWidth 800 and 10 columns give
        // 20. numStops is at least 1 here because the reference staff's last measure holds a stop.
        // A negative result shrinks the staff.
        float stopDeltaWidth = (fullWidth - staffWidth) / numStops;

        // modify the x position of each stop to align and justify,
        // and modify the width of each measure to justify
        for (MusicStaffRenderInfo staffRenderInfo : staffRenderInfos) {
            float widthSpacing = 0;
            int stopSpacing = 0;
            for (MeasureRenderInfo measureRenderInfo : staffRenderInfo.getMeasureRenderInfos()) {
                for (int i = 0; i < measureRenderInfo.getNoteStopRenderInfos().size(); i++) {
                    // stopSpacing counts the columns of earlier measures, so this indexes the flat
                    // reference list built above.
                    int stopIndex = stopSpacing + i;
                    // Stop i of a measure gets i shares of spare width, so spacing grows evenly
                    // inside the measure.
                    float newDeltaWidth = stopDeltaWidth * i;
                    NoteStopRenderInfo noteStopRenderInfo = measureRenderInfo.getNoteStopRenderInfos().get(i);
                    // The first stop of each measure keeps its x; only later stops move.
                    if (i > 0) {
                        noteStopRenderInfo.setX(referenceStopXPositions.get(stopIndex) + newDeltaWidth);
                        if (noteStopRenderInfo.getCharRenderInfos() != null) {
                            for (CharRenderInfo charRenderInfo : noteStopRenderInfo.getCharRenderInfos()) {
                                // Characters and grace notes shift by the delta alone, keeping
                                // their own offsets, rather than being set from the reference x.
                                charRenderInfo.setX(charRenderInfo.getX() + newDeltaWidth);
                            }
                        }
                        if (noteStopRenderInfo.getGracedNoteStopRenderInfos() != null) {
                            for (NoteStopRenderInfo gracedNoteStopRenderInfo : noteStopRenderInfo.getGracedNoteStopRenderInfos()) {
                                gracedNoteStopRenderInfo.setX(gracedNoteStopRenderInfo.getX() + newDeltaWidth);
                                for (CharRenderInfo charRenderInfo : gracedNoteStopRenderInfo.getCharRenderInfos()) {
                                    charRenderInfo.setX(charRenderInfo.getX() + newDeltaWidth);
                                }
                            }
                        }
                    }
                }

                // The second stop list uses the same column indexes and deltas, so both lists of a
                // measure share column positions.
                for (int i = 0; i < measureRenderInfo.getNoteStopRenderInfos2().size(); i++) {
                    int stopIndex = stopSpacing + i;
                    float newDeltaWidth = stopDeltaWidth * i;
                    NoteStopRenderInfo noteStopRenderInfo = measureRenderInfo.getNoteStopRenderInfos2().get(i);
                    if (i > 0) {
                        noteStopRenderInfo.setX(referenceStopXPositions.get(stopIndex) + newDeltaWidth);
                        if (noteStopRenderInfo.getCharRenderInfos() != null) {
                            for (CharRenderInfo charRenderInfo : noteStopRenderInfo.getCharRenderInfos()) {
                                charRenderInfo.setX(charRenderInfo.getX() + newDeltaWidth);
                            }
                        }
                        if (noteStopRenderInfo.getGracedNoteStopRenderInfos() != null) {
                            for (NoteStopRenderInfo gracedNoteStopRenderInfo : noteStopRenderInfo.getGracedNoteStopRenderInfos()) {
                                gracedNoteStopRenderInfo.setX(gracedNoteStopRenderInfo.getX() + newDeltaWidth);
                                for (CharRenderInfo charRenderInfo : gracedNoteStopRenderInfo.getCharRenderInfos()) {
                                    charRenderInfo.setX(charRenderInfo.getX() + newDeltaWidth);
                                }
                            }
                        }
                    }
                }

                // Identity check against the final measure: its width absorbs the remainder, so
                // the staff ends exactly at fullWidth regardless of float rounding.
                if (measureRenderInfo == staffRenderInfo.getMeasureRenderInfos().get(staffRenderInfo.getMeasureRenderInfos().size() - 1)) {
                    measureRenderInfo.setWidth(fullWidth - widthSpacing);
                } else {
                    // Non-last measures grow by one share per column; for example, width 200 with
                    // 4 columns and delta 20 becomes 280. The running totals feed the last
                    // measure's width and later stop indexes.
                    int staffSize = Math.max(measureRenderInfo.getNoteStopRenderInfos().size(), measureRenderInfo.getNoteStopRenderInfos2().size());
                    measureRenderInfo.setWidth(measureRenderInfo.getWidth() + staffSize * stopDeltaWidth);
                    widthSpacing += measureRenderInfo.getWidth();
                    stopSpacing += staffSize;
                }
            }
        }
    }
}
