/*
 * Resolves and reverses accidentals for notes within a measure. Resolving gives each note with no
 * accidental the nearest explicit accidental on the same note index in an earlier stop, or else
 * the key signature's accidental when the note's degree (index % 7) is one the key alters.
 * Unprocessing works the other way, turning resolved accidentals back into only the ones that must
 * be written, with naturals where an earlier stop or the key would otherwise alter the note. Both
 * directions walk stops from first to last and change SingleNote objects in place.
 */
package com.sc.pianosight.render.helper;

import com.sc.pianosight.model.music.Accidental;
import com.sc.pianosight.model.music.Measure;
import com.sc.pianosight.model.music.MusicTheoryHelper;
import com.sc.pianosight.model.music.NoteStop;
import com.sc.pianosight.model.music.SingleNote;

import java.util.List;

public class SongProcessingHelper {
    /**
     * The backward scan covers only earlier stops of this same list, so accidentals never carry
     * across measures or between separate stop lists.
     */
    public static void applyAccidentalForMeasure(List<NoteStop> measureNoteStops, Accidental accidental, List<Integer> affectedByToneNoteDegrees) {
        for (int i = 0; i < measureNoteStops.size(); i++) {
            NoteStop tempStop = measureNoteStops.get(i);
            if (!tempStop.isRestStop()) {
                for (SingleNote sn : tempStop.getNotes()) {
                    if (sn.getAccidental() == Accidental.NONE) {
                        boolean found = false;
                        // Walks back from the previous stop and takes the nearest stop that holds
                        // this note index with an explicit accidental, so a later sharp overrides
                        // an earlier flat on the same index.
                        for (int k = i - 1; k >= 0; k--) {
                            NoteStop prevStop = measureNoteStops.get(k);
                            if (prevStop.containNoteIndex(sn.getIndex()) && prevStop.getAccidentalForNoteIndex(sn.getIndex()) != Accidental.NONE) {
                                sn.setAccidental(prevStop.getAccidentalForNoteIndex(sn.getIndex()));
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            // Used only when no earlier stop set this note, so an accidental
                            // already in the measure wins over the key signature.
                            applyAccidentalForSingleNote(sn, affectedByToneNoteDegrees, accidental);
                        }
                    }
                }
                // Grace notes are resolved against the stops before their host stop, i, not
                // against earlier grace notes or the host stop's own notes.
                if (tempStop.getGracedNotes() != null && tempStop.getGracedNotes().size() > 0) {
                    for (NoteStop gracedNote : tempStop.getGracedNotes()) {
                        List<SingleNote> gracedSingleNotes = gracedNote.getNotes();
                        for (SingleNote sn : gracedSingleNotes) {
                            if (sn.getAccidental() == Accidental.NONE) {
                                boolean found = false;
                                for (int k = i - 1; k >= 0; k--) {
                                    NoteStop prevStop = measureNoteStops.get(k);
                                    if (prevStop.containNoteIndex(sn.getIndex()) && prevStop.getAccidentalForNoteIndex(sn.getIndex()) != Accidental.NONE) {
                                        sn.setAccidental(prevStop.getAccidentalForNoteIndex(sn.getIndex()));
                                        found = true;
                                        break;
                                    }
                                }
                                if (!found) {
                                    applyAccidentalForSingleNote(sn, affectedByToneNoteDegrees, accidental);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Leaves notes that already carry an accidental untouched; an empty degree list means the key
     * alters nothing. For example, index 10 gives degree 3, and if 3 is in the list the note takes
     * the key's accidental.
     */
    public static void applyAccidentalForSingleNote(SingleNote sn, List<Integer> affectedByToneNoteDegrees, Accidental accidental) {
        if (sn.getAccidental() == Accidental.NONE) {
            if (!affectedByToneNoteDegrees.isEmpty()) {
                int indexInOctave = sn.getIndex() % 7;
                if (affectedByToneNoteDegrees.indexOf(indexInOctave) != -1) {
                    sn.setAccidental(accidental);
                }
            }
        }
    }

    /**
     * Resolves one note on its own, using the key of measure m and only its main stop list,
     * m.getNoteStops(). When the key alters no degree the method returns without changes, even if
     * an earlier stop carries an accidental for this note.
     */
    public static void applyAccidentalForSingleNoteInMeasure(SingleNote n, Measure m) {
        List<Integer> affectedByToneNoteDegrees = MusicTheoryHelper.getAffectedNoteLevelByTone(m.getTone());
        Accidental accidental = MusicTheoryHelper.getToneAccidental(m.getTone());

        if (n.getAccidental() == Accidental.NONE) {
            if (!affectedByToneNoteDegrees.isEmpty()) {
                int noteStopIndex = -1;
                // contains and indexOf use equals on the notes and stops. If no stop holds n, the
                // index stays -1, becomes -2 after the decrement, and the scan is skipped so only
                // the key signature applies.
                for (NoteStop s : m.getNoteStops()) {
                    if (s.getNotes().contains(n)) {
                        noteStopIndex = m.getNoteStops().indexOf(s);
                        break;
                    }
                }
                // Starts the scan at the stop before the one holding n; a note in stop 0 therefore
                // goes straight to the key-signature check.
                noteStopIndex--;
                boolean found = false;
                while (noteStopIndex >= 0) {
                    NoteStop tempStop = m.getNoteStops().get(noteStopIndex);
                    if (tempStop.containNoteIndex(n.getIndex()) &&
                            tempStop.getAccidentalForNoteIndex(n.getIndex()) != Accidental.NONE) {
                        n.setAccidental(tempStop.getAccidentalForNoteIndex(n.getIndex()));
                        found = true;
                        break;
                    }
                    noteStopIndex--;
                }

                if (!found) {
                    if (affectedByToneNoteDegrees.contains(n.getIndex() % 7)) {
                        n.setAccidental(accidental);
                    }
                }
            }
        }
    }

    /**
     * Applies unprocessSingleNote to each note and grace note of every non-rest stop, passing the
     * host stop's position so grace notes compare against the stops before it.
     */
    public static void unprocessMeasure(List<NoteStop> measureNoteStops, List<Integer> affectedByToneNoteDegrees, Accidental accidental) {
        for (int i = 0; i < measureNoteStops.size(); i++) {
            NoteStop tempStop = measureNoteStops.get(i);
            if (!tempStop.isRestStop()) {
                for (SingleNote sn : tempStop.getNotes()) {
                    unprocessSingleNote(sn, measureNoteStops, i, affectedByToneNoteDegrees, accidental);
                }
                if (tempStop.getGracedNotes() != null && tempStop.getGracedNotes().size() > 0) {
                    for (NoteStop gracedNote : tempStop.getGracedNotes()) {
                        List<SingleNote> gracedSingleNotes = gracedNote.getNotes();
                        for (SingleNote sn : gracedSingleNotes) {
                            unprocessSingleNote(sn, measureNoteStops, i, affectedByToneNoteDegrees, accidental);
                        }
                    }
                }
            }
        }
    }

    /**
     * Decides whether a resolved accidental must be written explicitly, given the nearest earlier
     * same-index accidental or, failing that, the key signature.
     */
    private static void unprocessSingleNote(SingleNote sn, List<NoteStop> measureNoteStops, int noteStopIndex, List<Integer> affectedByToneNoteDegrees, Accidental accidental) {
        // A natural is first reset to none, so the checks below decide afresh whether a natural
        // sign is needed.
        if (sn.getAccidental() == Accidental.NATURAL) {
            sn.setAccidental(Accidental.NONE);
        }
        if (sn.getAccidental() == Accidental.NONE) {
            boolean found = false;
            // A plain note after an earlier sharp, flat, double sharp or double flat on the same
            // index would sound altered, so it needs an explicit natural. After an earlier natural
            // it stays NONE.
            for (int k = noteStopIndex - 1; k >= 0; k--) {
                NoteStop prevStop = measureNoteStops.get(k);
                if (prevStop.containNoteIndex(sn.getIndex()) && prevStop.getAccidentalForNoteIndex(sn.getIndex()) != Accidental.NONE) {
                    found = true;
                    Accidental prevNoteAccidental = prevStop.getAccidentalForNoteIndex(sn.getIndex());
                    if (prevNoteAccidental == Accidental.SHARP || prevNoteAccidental == Accidental.FLAT
                            || prevNoteAccidental == Accidental.DOUBLE_SHARP || prevNoteAccidental == Accidental.DOUBLE_FLAT) {
                        sn.setAccidental(Accidental.NATURAL);
                    }
                    break;
                }
            }
            // With no earlier accidental, a plain note on a key-altered degree needs a natural.
            // For example, degree 3 sharpened by the key with note index 10 gives NATURAL.
            if (!found) {
                if (affectedByToneNoteDegrees.contains(sn.getIndex() % 7)) {
                    sn.setAccidental(Accidental.NATURAL);
                }
            }
        }
        else {
            // The note carries an accidental; it is dropped when it only repeats what the measure
            // or key already implies, and kept otherwise.
            boolean found = false;
            for (int k = noteStopIndex - 1; k >= 0; k--) {
                NoteStop prevStop = measureNoteStops.get(k);
                if (prevStop.containNoteIndex(sn.getIndex()) && prevStop.getAccidentalForNoteIndex(sn.getIndex()) != Accidental.NONE) {
                    found = true;
                    // Same accidental as the nearest earlier one, so it is already implied and
                    // becomes NONE; a different one is kept.
                    if (prevStop.getAccidentalForNoteIndex(sn.getIndex()) == sn.getAccidental()) {
                        sn.setAccidental(Accidental.NONE);
                    }
                    break;
                }
            }
            if (!found) {
                // Dropped only when the key alters this degree with the very same accidental; for
                // example, SHARP on a degree the key sharpens becomes NONE.
                if (affectedByToneNoteDegrees.contains(sn.getIndex() % 7) && sn.getAccidental() == accidental) {
                    sn.setAccidental(Accidental.NONE);
                }
            }
        }
    }

    /**
     * The group must be non-empty, because get(0) throws on an empty list.
     */
    public static void unprocessMeasureGroup(List<Measure> measureGroup) {
        // The key of the first measure is applied to every measure in the group, even if later
        // measures report another tone.
        Measure m = measureGroup.get(0);
        List<Integer> affectedByToneNoteDegrees = MusicTheoryHelper.getAffectedNoteLevelByTone(m.getTone());
        Accidental accidental = MusicTheoryHelper.getToneAccidental(m.getTone());

        for (Measure measure : measureGroup) {
            // Each stop list is unprocessed on its own, so accidentals in one list never affect
            // the other.
            unprocessMeasure(measure.getNoteStops(), affectedByToneNoteDegrees, accidental);
            unprocessMeasure(measure.getNoteStops2(), affectedByToneNoteDegrees, accidental);
        }
    }
}
