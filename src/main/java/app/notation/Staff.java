/*
 * Models one staff as an ordered list of Measure bars plus an optional flat elements list of
 * NoteChords, with clef, key, instrument and MIDI settings. The query methods walk the bars to
 * gather chords from each bar's main notes list or its graceNotes list, or to find the bar holding
 * a chord. linkGroups and relinkGroups split the bars into runs sharing one key signature and hand
 * each run's chords to ScoreHelper, which propagates or resolves accidentals.
 */
package app.notation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.midi.ScoreHelper;
import com.sc.pianosight.model.music.Accidental;

public final class Staff implements Serializable {
    public boolean splitToAccompany = false;
    public List elements;
    public ArrayList bars;
    public boolean locked;
    public boolean twoLayerMode;
    /**
     * -1 means no program is set; linkGroups does its work only while it is -1.
     */
    public int midiProgram = -1;
    public Clef clef = Clef.G;
    public Instrument instrument = Instrument.UNDEFINED_INSTRUMENT;
    public KeySignature keySignature = KeySignature.NO_ACCIDENTALS;
    public int transposingSemitone;
    public int endMark;

    public Staff() {
        this.locked = false;
        this.twoLayerMode = false;
        this.bars = new ArrayList();
    }

    /**
     * Deep copy: each Measure and NoteChord is rebuilt through its copy constructor. The copy starts
     * with splitToAccompany off. Elements stays null if the source has none.
     */
    public Staff(Staff staff) {
        this.locked = false;
        this.twoLayerMode = false;
        this.locked = staff.locked;
        this.twoLayerMode = staff.twoLayerMode;
        this.clef = staff.clef;
        this.instrument = staff.instrument;
        this.keySignature = staff.keySignature;
        this.transposingSemitone = staff.transposingSemitone;
        this.bars = new ArrayList();
        Iterator<Measure> it = staff.bars.iterator();
        while (it.hasNext()) {
            this.bars.add(new Measure(it.next()));
        }
        this.midiProgram = staff.midiProgram;
        this.endMark = staff.endMark;
        if (staff.elements != null) {
            this.elements = new ArrayList();
            for (NoteChord chord : (List<NoteChord>) staff.elements) {
                this.elements.add(new NoteChord(chord));
            }
        }
    }

    /**
     * Returns the chord's own notes followed by those of each grace chord, recursing depth-first
     * so grace chords of grace chords are included too.
     */
    public static ArrayList collectNotes(NoteChord chord) {
        ArrayList allNotes = new ArrayList();
        allNotes.addAll(chord.notes);
        if (chord.graceNotes != null) {
            Iterator it = chord.graceNotes.iterator();
            while (it.hasNext()) {
                allNotes.addAll(collectNotes((NoteChord) it.next()));
            }
        }
        return allNotes;
    }

    // Notes of the chords from "from" up to and including "to" (either may be null for an open end).
    public final ArrayList notesBetween(NoteChord from, NoteChord to) {
        // from and to are looked up among the main-list chords of all bars. A missing from gives
        // indexOf -1 and subList throws, while a missing to gives -1 + 1 = 0 and an empty range.
        // With chords A, B, C, from B and to null yields B and C.
        ArrayList arrayList = allNotes();
        List range = arrayList;
        if (from != null) {
            range = arrayList.subList(arrayList.indexOf(from), arrayList.size());
        }
        List bounded = to != null ? range.subList(0, range.indexOf(to) + 1) : range;
        ArrayList result = new ArrayList();
        for (NoteChord chord : (List<NoteChord>) bounded) {
            // Rests add nothing; grace chords add only their own notes, one level deep, unlike
            // collectNotes.
            if (chord.isRest()) {
                continue;
            }
            result.addAll(chord.notes);
            if (chord.graceNotes != null && chord.graceNotes.size() > 0) {
                Iterator it = chord.graceNotes.iterator();
                while (it.hasNext()) {
                    result.addAll(((NoteChord) it.next()).notes);
                }
            }
        }
        return result;
    }

    public final ArrayList allNotes() {
        return notesInRange(0, this.bars.size(), 1);
    }

    public final ArrayList notesFrom(int i, int i2) {
        return notesInRange(i, this.bars.size(), i2);
    }

    /**
     * Collects bars from index i up to but not including i2, clamped to the bar count, so an i2
     * past the end does not fail. i3 == 1 takes each bar's notes list and any other value its
     * graceNotes list.
     */
    public final ArrayList notesInRange(int i, int i2, int i3) {
        ArrayList arrayList = new ArrayList();
        int min = Math.min(i2, this.bars.size());
        for (int i4 = i; i4 < min; i4++) {
            arrayList.addAll(i3 == 1 ? ((Measure) this.bars.get(i4)).notes : ((Measure) this.bars.get(i4)).graceNotes);
        }
        return arrayList;
    }

    /**
     * Checks each bar in order: first whether the chord sits directly in notes or graceNotes, then
     * whether it is a grace chord of a chord in either list. The first match wins and null means
     * no bar holds it. Deeper grace chords are not searched.
     */
    public final Measure findBarOf(NoteChord chord) {
        Iterator it = this.bars.iterator();
        while (it.hasNext()) {
            Measure bar = (Measure) it.next();
            if (bar.notes.contains(chord) || bar.graceNotes.contains(chord)) {
                return bar;
            }
            Iterator it2 = bar.notes.iterator();
            while (it2.hasNext()) {
                ArrayList arrayList = ((NoteChord) it2.next()).graceNotes;
                if (arrayList != null && arrayList.contains(chord)) {
                    return bar;
                }
            }
            Iterator it3 = bar.graceNotes.iterator();
            while (it3.hasNext()) {
                ArrayList arrayList2 = ((NoteChord) it3.next()).graceNotes;
                if (arrayList2 != null && arrayList2.contains(chord)) {
                    return bar;
                }
            }
        }
        return null;
    }

    public final void linkGroups() {
        // Skipped for drum staves and when midiProgram is already set.
        if (this.midiProgram == -1 && this.instrument != Instrument.DRUM) {
            // Splits the bars into runs of consecutive bars whose key signatures are equal under
            // !=: keys G, G, F, G give three runs, [G, G], [F] and [G].
            ArrayList<List<Measure>> arrayList = new ArrayList<>();
            List<Measure> list = null;
            Measure bar = null;
            for (Measure bar2 : (List<Measure>) this.bars) {
                if (bar == null || bar2.keySignature != bar.keySignature) {
                    list = new ArrayList();
                    arrayList.add(list);
                }
                list.add(bar2);
                bar = bar2;
            }
            for (List<Measure> list2 : arrayList) {
                Measure bar3 = (Measure) list2.get(0);
                // Each run's accidental steps and key accidental come from its first bar and are
                // applied to the notes and grace notes of every bar in the run.
                ArrayList keyAccidentalSteps = NotationUtil.keyAccidentalSteps(bar3.keySignature);
                Accidental keyAccidental = NotationUtil.keyAccidental(bar3.keySignature);
                for (Measure bar4 : list2) {
                    ScoreHelper.propagateAccidentals(keyAccidental, keyAccidentalSteps, bar4.notes);
                    ScoreHelper.propagateAccidentals(keyAccidental, keyAccidentalSteps, bar4.graceNotes);
                }
            }
        }
    }

    public final void relinkGroups() {
        // Same run split as linkGroups, but with no midiProgram or drum guard, and each run goes
        // to ScoreHelper.resolveAccidentals instead.
        ArrayList<List<Measure>> arrayList = new ArrayList<>();
        List<Measure> list = null;
        Measure bar = null;
        for (Measure bar2 : (List<Measure>) this.bars) {
            if (bar == null || bar2.keySignature != bar.keySignature) {
                list = new ArrayList();
                arrayList.add(list);
            }
            list.add(bar2);
            bar = bar2;
        }
        for (List<Measure> list2 : arrayList) {
            Measure bar3 = (Measure) list2.get(0);
            ArrayList keyAccidentalSteps = NotationUtil.keyAccidentalSteps(bar3.keySignature);
            Accidental keyAccidental = NotationUtil.keyAccidental(bar3.keySignature);
            for (Measure bar4 : list2) {
                ScoreHelper.resolveAccidentals(keyAccidental, keyAccidentalSteps, bar4.notes);
                ScoreHelper.resolveAccidentals(keyAccidental, keyAccidentalSteps, bar4.graceNotes);
            }
        }
    }
}
