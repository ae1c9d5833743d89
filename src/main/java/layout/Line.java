package layout;

import app.notation.Measure;

import java.util.ArrayList;
import java.util.List;

/**
 * The layout of one measure column (one measure per track) as StaffLayout places it on a line.
 * The per-track lists are indexed by track; chordLists, tickLengths, noteGlyphs and positions
 * are indexed by chord row (the chords of all tracks that start at the same tick).
 */
public class Line {
    public List measures;
    public ArrayList bars;
    public ArrayList beamGroups;
    public ArrayList graceBars;
    public ArrayList graceBeamGroups;
    public ArrayList chordSymbols;
    public ArrayList accidentals;
    public ArrayList pianoClefs;
    public ArrayList chordLists;
    public ArrayList tickLengths;
    public ArrayList noteGlyphs;
    public ArrayList positions;
    public float staffY;
    public float repeatY;
    public float width;
    public boolean showTempo;

    /**
     * One Column per track, in track order, each holding that track's chords of every row. A
     * GroupLayout (two voices) puts its first member in the upper list and its second in the
     * lower list.
     */
    public final ArrayList getColumns() {
        ArrayList columns = new ArrayList();
        for (int row = 0; row < noteGlyphs.size(); row++) {
            List rowNotes = (List) noteGlyphs.get(row);
            for (int track = 0; track < rowNotes.size(); track++) {
                if (track >= columns.size()) {
                    Column column = new Column();
                    column.width = width;
                    if (chordSymbols != null && chordSymbols.size() > track) {
                        ChordSymbol chordSymbol = (ChordSymbol) chordSymbols.get(track);
                        if (chordSymbol.text != null && chordSymbol.text.length() > 0) {
                            column.chordSymbol = chordSymbol;
                        }
                    }
                    if (accidentals != null && accidentals.size() > track) {
                        column.accidentals = (AccidentalPlacement) accidentals.get(track);
                    }
                    if (pianoClefs != null && pianoClefs.size() > track) {
                        column.endGlyph = (GlyphSpec) pianoClefs.get(track);
                    }
                    columns.add(track, column);
                }
                Column column = (Column) columns.get(track);
                BeamNote note = (BeamNote) rowNotes.get(track);
                if (note instanceof GroupLayout) {
                    column.upperNotes.add(((GroupLayout) note).members.get(0));
                    column.lowerNotes.add(((GroupLayout) note).members.get(1));
                } else if (note != null) {
                    column.upperNotes.add(note);
                }
            }
        }
        for (int track = 0; track < measures.size() && track < columns.size(); track++) {
            Measure measure = (Measure) measures.get(track);
            Column column = (Column) columns.get(track);
            column.measure = measure;
            column.upperBeams = (ArrayList) bars.get(track);
            column.upperTuplets = (ArrayList) beamGroups.get(track);
            column.lowerBeams = (ArrayList) graceBars.get(track);
            column.lowerTuplets = (ArrayList) graceBeamGroups.get(track);
            column.repeatStart = measure.repeatStart;
            column.repeatEnd = measure.repeatEnd;
            column.jump = measure.jump;
            column.ending = measure.ending;
            column.barline = measure.barline;
            column.offset = staffY;
            column.repeatStartX = repeatY;
            column.showTempo = showTempo;
            if (measure.text != null && measure.text.length() > 0) {
                column.rehearsalText = measure.text;
            }
        }
        return columns;
    }
}
