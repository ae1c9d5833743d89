/*
 * Orders pairs of objects in one of four ways chosen by kind, with context supplying what each
 * mode needs: a NoteChord or a Clef whose clef decides between register and raw pitch, a
 * SongLibrary for ordering names, or a list of LineState for ordering line indices. Each branch
 * casts both arguments and the context without checking, so callers must pass the types their kind
 * expects.
 */
package app.notation;

import java.util.ArrayList;
import java.util.Comparator;

public final class ContextComparator implements Comparator {
    /**
     * Selects the branch in compare: 0, 1 or 2, with any other value taking the line-index mode.
     */
    public final int kind;
    public final Object context;

    public ContextComparator(Object obj, int i) {
        this.kind = i;
        this.context = obj;
    }

    @Override
    public final int compare(Object o1, Object o2) {
        int position1, position2;
        switch (this.kind) {
            case 0:
                Note note = (Note) o1;
                Note note2 = (Note) o2;
                // A neutral clef compares InstrumentTables register values instead of raw pitches;
                // either way the order is ascending.
                if (((NoteChord) this.context).clef == Clef.NEUTRAL) {
                    position1 = InstrumentTables.registerOf(note.pitch);
                    position2 = InstrumentTables.registerOf(note2.pitch);
                } else {
                    position1 = note.pitch;
                    position2 = note2.pitch;
                }
                return position1 - position2;
            case 1:
                String str1 = (String) o1;
                String str2 = (String) o2;
                app.musicxml.SongLibrary context = (app.musicxml.SongLibrary) this.context;
                // Only when both names start with "p" are they ordered by page number, then by
                // page index; otherwise, or when both match, case-insensitive name order decides.
                if (str1.startsWith("p") && str2.startsWith("p")) {
                    int p1 = app.musicxml.SongLibrary.pageNumberOf(context, str1);
                    int p2 = app.musicxml.SongLibrary.pageNumberOf(context, str2);
                    if (p1 != p2) {
                        return p1 >= p2 ? 1 : -1;
                    } else {
                        int idx1 = app.musicxml.SongLibrary.pageIndexOf(context, str1);
                        int idx2 = app.musicxml.SongLibrary.pageIndexOf(context, str2);
                        if (idx1 != idx2) {
                            return idx1 >= idx2 ? 1 : -1;
                        }
                    }
                }
                return str1.compareToIgnoreCase(str2);
            case 2:
                Note note3 = (Note) o1;
                Note note4 = (Note) o2;
                if ((Clef) this.context == Clef.NEUTRAL) {
                    position1 = InstrumentTables.registerOf(note3.pitch);
                    position2 = InstrumentTables.registerOf(note4.pitch);
                } else {
                    position1 = note3.pitch;
                    position2 = note4.pitch;
                }
                return position1 - position2;
            default:
                Integer index1 = (Integer) o1;
                Integer index2 = (Integer) o2;
                ArrayList list = (ArrayList) this.context;
                return ((app.midi.LineState) list.get(index2.intValue())).notes.size() - ((app.midi.LineState) list.get(index1.intValue())).notes.size();
        }
    }
}
