/*
 * For each beaming group, scans the note stops from getBegin to getEnd inclusive and tracks the
 * lowest and highest note index over all of them. It then compares those extremes with a reference
 * index chosen by the clef, giving how far the group reaches above and below it.
 */
package com.sc.pianosight.render.helper;

import com.sc.pianosight.model.music.Clef;
import com.sc.pianosight.model.music.NoteStop;
import com.sc.pianosight.render.model.BeamingGroup;
import com.sc.pianosight.render.model.NoteStopRenderInfo;

import java.util.List;

public class BeamingNoteStopsRenderer {
    public BeamingNoteStopsRenderer() {
    }

    public void renderBeamingGroups(List<NoteStopRenderInfo> noteStopRenderInfos, List<BeamingGroup> beamingGroups, Clef clef) {
        for (BeamingGroup g : beamingGroups) {
            int groupFirstBeam = -1;
            int groupLastBeam = -1;
            for (int groupNumber = g.getBegin(); groupNumber <= g.getEnd(); groupNumber++) {
                NoteStop noteStop = noteStopRenderInfos.get(groupNumber).getNoteStop();
                // -1 means no stop has been scanned yet, so the first stop seeds both bounds.
                if (groupFirstBeam == -1) {
                    groupFirstBeam = noteStop.getLowestNoteIndex();
                } else {
                    groupFirstBeam = Math.min(groupFirstBeam, noteStop.getLowestNoteIndex());
                }
                if (groupLastBeam == -1) {
                    groupLastBeam = noteStop.getHighestNoteIndex();
                } else {
                    groupLastBeam = Math.max(groupLastBeam, noteStop.getHighestNoteIndex());
                }
            }
            // Still -1 when no stop was scanned, for example when begin exceeds end; return leaves
            // the whole method, so later groups are not visited.
            if (groupFirstBeam == -1) {
                return;
            }
            // Reference note index for the clef.
            int center;
            if (clef == Clef.G) {
                center = 13;
            } else if (clef == Clef.C) {
                center = 14;
            } else {
                center = 15;
            }
            // Example: with clef G (13) and indices 10 to 17, distanceFromTop is 4 and
            // distanceFromBase is 3.
            int distanceFromTop = groupLastBeam - center;
            int distanceFromBase = center - groupFirstBeam;
            for (int i = g.getBegin(); i <= g.getEnd(); i++) {
                noteStopRenderInfos.get(i).getNoteStop();
            }
        }
    }

}
