/*
 * Holds one staff's measures together with its clef, instrument, key and layer flags, and flattens
 * those measures into ordered lists of note stops for one layer at a time: layer 1 comes from
 * getNoteStops and any other layer from getNoteStops2. Most lookups build such a list starting at
 * measure 0 and find a stop with indexOf, so a stop's position means measure order first, then
 * stop order within the measure. process and unprocess walk runs of consecutive measures that
 * share a tone and apply or strip key accidentals through SongProcessingHelper.
 * getTransposeCommand captures the current accidentals, calls process, then builds a
 * TrackTransposeCommand whose children hold the note, chord and key changes. toXmlString writes
 * the track element and hands each measure to Measure.toXmlString.
 */
package com.sc.pianosight.model.music;

import com.sc.pianosight.command.Command;
import com.sc.pianosight.command.chord.ChordTransposeCommand;
import com.sc.pianosight.command.note.NoteTransposeCommand;
import com.sc.pianosight.command.track.TrackChangeKeyCommand;
import com.sc.pianosight.command.track.TrackTransposeCommand;
import com.sc.pianosight.persistence.XmlPersistenceHelper;
import com.sc.pianosight.render.helper.SongProcessingHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class NoteTrack implements Serializable {
    private Clef clef;
    private Instrument instrument;
    private Tone tone;
    private boolean accompany;
    private boolean twoLayerMode;
    private boolean splitToAccompanySong = false;
    /**
     * Ordered measures of the track; getMeasures returns this live list, so callers that edit it
     * change the track directly.
     */
    private List<Measure> measures;
    /**
     * Written to XML and copied by the copy constructor; it stays 0 unless set.
     */
    private int transposingSemitone;

    public NoteTrack() {
        clef = Clef.G;
        instrument = Instrument.UNDEFINED_INSTRUMENT;
        tone = Tone.NO_ACCIDENTALS;
        accompany = false;
        twoLayerMode = false;
        measures = new ArrayList<>();
    }

    /**
     * Copies the measures deeply through Measure's copy constructor, so edits to the new track's
     * measures do not reach the source; clef, instrument and tone are shared enum references.
     */
    public NoteTrack(NoteTrack sourceTrack) {
        accompany = sourceTrack.accompany;
        twoLayerMode = sourceTrack.twoLayerMode;
        clef = sourceTrack.clef;
        instrument = sourceTrack.instrument;
        tone = sourceTrack.tone;
        transposingSemitone = sourceTrack.transposingSemitone;
        measures = new ArrayList<>();
        for (Measure sourceMeasure : sourceTrack.measures) {
            measures.add(new Measure(sourceMeasure));
        }
    }

    public List<NoteStop> getAllNoteStopsFromMeasureIndex(int measureIndex) {
        return getAllNoteStopsFromMeasureIndexToMeasureIndex(measureIndex, measures.size(), 1);
    }

    /**
     * Gives the stop's position within its own layer, counted across the whole track; the result
     * is -1 when the stop is not in that layer.
     */
    public int getNoteStopIndex(NoteStop noteStop){
        List<NoteStop> allStops = getAllNoteStopsFromMeasureIndex(0, noteStop.getLayer());
        return allStops.indexOf(noteStop);
    }

    public List<NoteStop> getAllNoteStopsFromMeasureIndex(int measureIndex, int layer) {
        return getAllNoteStopsFromMeasureIndexToMeasureIndex(measureIndex, measures.size(), layer);
    }

    /**
     * The end index is capped at measures.size(), but the start is not, so a start beyond the size
     * simply yields an empty list and a negative start throws; for example, with 4 measures, from
     * 1 to 10 collects measures 1, 2 and 3.
     */
    public List<NoteStop> getAllNoteStopsFromMeasureIndexToMeasureIndex(int fromMeasureIndex, int toMeasureIndex, int layer) {
        List<NoteStop> noteStopList = new ArrayList<>();
        toMeasureIndex = Math.min(toMeasureIndex, measures.size());
        for (int i = fromMeasureIndex; i < toMeasureIndex; i++) {
            Measure measure = measures.get(i);
            // Any layer value other than 1 reads the second layer.
            noteStopList.addAll(layer == 1 ? measure.getNoteStops() : measure.getNoteStops2());
        }
        return noteStopList;
    }

    /**
     * Searches only layer-1 stops, so a layer-2 stop is not found and gives an empty list;
     * otherwise the result starts with the given stop and is a view over a freshly built list.
     */
    public List<NoteStop> getAllNoteStopsFromNoteStop(NoteStop noteStop){
        List<NoteStop> allNoteStopList = getAllNoteStopsFromMeasureIndex(0);
        int index = allNoteStopList.indexOf(noteStop);
        if(index == -1)
            return Collections.emptyList();
        return allNoteStopList.subList(index, allNoteStopList.size());
    }

    /**
     * Picks the layer list that matches the stop's own layer and returns every earlier stop in it,
     * excluding the stop itself; a stop that is not found gives an empty list.
     */
    public List<NoteStop> getAllNoteStopsBeforeNoteStop(NoteStop noteStop){
        if(noteStop.getLayer() == 1) {
            List<NoteStop> allNoteStopList = getAllNoteStopsFromMeasureIndex(0, 1);
            int index = allNoteStopList.indexOf(noteStop);
            if(index == -1)
                return Collections.emptyList();
            return allNoteStopList.subList(0, index);
        }
        List<NoteStop> allNoteStopList = getAllNoteStopsFromMeasureIndex(0, 2);
        int index = allNoteStopList.indexOf(noteStop);
        if(index == -1)
            return Collections.emptyList();
        return allNoteStopList.subList(0, index);
    }

    /**
     * Layer-1 only; unlike getAllNoteStopsFromNoteStop, the given stop itself is excluded because
     * the view starts at index + 1.
     */
    public List<NoteStop> getAllNoteStopsAfterNoteStop(NoteStop noteStop){
        List<NoteStop> allNoteStopList = getAllNoteStopsFromMeasureIndex(0);
        int index = allNoteStopList.indexOf(noteStop);
        if(index == -1)
            return Collections.emptyList();
        return allNoteStopList.subList(index + 1, allNoteStopList.size());
    }

    public List<NoteStop> calculateNoteStopColumns(){
        List<NoteStop> stops = new ArrayList<>();
        for (Measure measure: measures){

        }
        return stops;
    }

    /**
     * Returns the notes of all layer-1 stops followed by all layer-2 stops, with rest stops
     * included, and places each stop's grace-note notes right after that stop's own notes.
     */
    public List<SingleNote> getAllSingleNoteFromMeasureIndex(int measureIndex) {
        List<NoteStop> noteStops1 = getAllNoteStopsFromMeasureIndex(measureIndex, 1);
        List<NoteStop> noteStops2 = getAllNoteStopsFromMeasureIndex(measureIndex, 2);
        // Both lists are fresh ArrayLists, so appending layer 2 to the layer-1 list changes no
        // measure.
        noteStops1.addAll(noteStops2);

        List<SingleNote> notes = new ArrayList<>();
        for(NoteStop noteStop: noteStops1){
            notes.addAll(noteStop.getNotes());
            if(noteStop.getGracedNotes() != null && noteStop.getGracedNotes().size() > 0){
                for(NoteStop gracedNoteStop: noteStop.getGracedNotes()) {
                    notes.addAll(gracedNoteStop.getNotes());
                }
            }
        }
        return notes;
    }

    /**
     * Walks only layer-1 stops; a null first stop means starting from the beginning, and a null
     * second stop means running to the end.
     */
    public List<SingleNote> getAllNonRestSinglesNoteFromNoteStopToNoteStop(NoteStop firstNoteStop, NoteStop secondNoteStop){
        List<NoteStop> allStopList = getAllNoteStopsFromMeasureIndex(0);

        List<NoteStop> subList1 = allStopList;
        // If the first stop is given but absent, the result is an empty list.
        if(firstNoteStop != null) {
            int firstIndex = allStopList.indexOf(firstNoteStop);
            if(firstIndex == -1)
                return new ArrayList<>();
            subList1 = allStopList.subList(firstIndex, allStopList.size());
        }

        List<NoteStop> subList2 = subList1;
        // If the second stop is absent, indexOf gives -1, so the bound becomes 0 and the range is
        // empty; when present, the +1 keeps the second stop itself in the range.
        if(secondNoteStop != null)
            subList2 = subList1.subList(0, subList1.indexOf(secondNoteStop)+1);

        List<SingleNote> notes = new ArrayList<>();
        for(NoteStop noteStop: subList2){
            // Rest stops contribute nothing, and neither do their grace notes.
            if(noteStop.isRestStop())
                continue;
            notes.addAll(noteStop.getNotes());
            if(noteStop.getGracedNotes() != null && noteStop.getGracedNotes().size() > 0){
                for(NoteStop gracedNoteStop: noteStop.getGracedNotes()) {
                    notes.addAll(gracedNoteStop.getNotes());
                }
            }
        }
        return notes;
    }

    /**
     * Scans both layers using each measure's own clef and skips rests and grace notes; because the
     * start value is 100, the result never exceeds 100 and is 100 when the track has no sounding
     * note.
     */
    public int getLowestMidiIndex(){
        int lowest = 100; // initialized at high value
        for (Measure measure: measures){
            for(NoteStop noteStop: measure.getNoteStops()) {
                if(noteStop.isRestStop())
                    continue;
                for(SingleNote note: noteStop.getNotes()) {
                    lowest = Math.min(lowest, note.getMidiIndex(measure.getClef()));
                }
            }
            for(NoteStop noteStop: measure.getNoteStops2()) {
                if(noteStop.isRestStop())
                    continue;
                for(SingleNote note: noteStop.getNotes()) {
                    lowest = Math.min(lowest, note.getMidiIndex(measure.getClef()));
                }
            }
        }
        return lowest;
    }

    /**
     * Mirrors getLowestMidiIndex; it returns -1 when there is no non-rest note in either layer.
     */
    public int getHighestMidiIndex(){
        int highest = -1; // initialized at low value
        for (Measure measure: measures){
            for(NoteStop noteStop: measure.getNoteStops()) {
                if(noteStop.isRestStop())
                    continue;
                for(SingleNote note: noteStop.getNotes()) {
                    highest = Math.max(highest, note.getMidiIndex(measure.getClef()));
                }
            }
            for(NoteStop noteStop: measure.getNoteStops2()) {
                if(noteStop.isRestStop())
                    continue;
                for(SingleNote note: noteStop.getNotes()) {
                    highest = Math.max(highest, note.getMidiIndex(measure.getClef()));
                }
            }
        }
        return highest;
    }

    /**
     * Checks each measure in order: first the stops it owns directly in either layer, then the
     * grace stops attached to those stops; it returns the first match, or null.
     */
    public Measure getMeasureContainingNoteStop(NoteStop unownedNoteStop){
        for (Measure measure: measures){
            if(measure.getNoteStops().contains(unownedNoteStop) || measure.getNoteStops2().contains(unownedNoteStop)) {
                return measure;
            }
            for(NoteStop noteStop: measure.getNoteStops()){
                if(noteStop.getGracedNotes() != null && noteStop.getGracedNotes().contains(unownedNoteStop))
                    return measure;
            }
            for(NoteStop noteStop2: measure.getNoteStops2()){
                if(noteStop2.getGracedNotes() != null && noteStop2.getGracedNotes().contains(unownedNoteStop))
                    return measure;
            }
        }
        return null;
    }

    /**
     * Same search order as getMeasureContainingNoteStop, but it returns the measure index, or -1
     * when the stop is not found.
     */
    public int getMeasureIndexContainingNoteStop(NoteStop unownedNoteStop){
        for (int i = 0; i < measures.size(); i++) {
            Measure measure = measures.get(i);
            if(measure.getNoteStops().contains(unownedNoteStop) || measure.getNoteStops2().contains(unownedNoteStop))
                return i;
            for(NoteStop noteStop: measure.getNoteStops()){
                if(noteStop.getGracedNotes() != null && noteStop.getGracedNotes().contains(unownedNoteStop))
                    return i;
            }
            for(NoteStop noteStop2: measure.getNoteStops2()){
                if(noteStop2.getGracedNotes() != null && noteStop2.getGracedNotes().contains(unownedNoteStop))
                    return i;
            }
        }
        return -1;
    }

    /**
     * Returns the layer-1 or layer-2 stop whose grace list contains the given stop, searching
     * measure by measure, or null when no stop holds it.
     */
    public NoteStop getNoteStopContainingGraceNoteStop(NoteStop graceNoteStop) {
        for (Measure measure: measures){
            for(NoteStop noteStop: measure.getNoteStops()){
                if(noteStop.getGracedNotes() != null && noteStop.getGracedNotes().contains(graceNoteStop))
                    return noteStop;
            }
            for(NoteStop noteStop: measure.getNoteStops2()){
                if(noteStop.getGracedNotes() != null && noteStop.getGracedNotes().contains(graceNoteStop))
                    return noteStop;
            }
        }
        return null;
    }

    /**
     * Counts only layer-1 stops; the result is the largest lyric list size found, and 0 when no
     * stop has lyrics.
     */
    public int getNumberOfLyricLines(){
        int max = 0;
        for (Measure measure: measures){
            for(NoteStop noteStop: measure.getNoteStops()){
                if(noteStop.getLyrics() != null && noteStop.getLyrics().size() > max)
                    max = noteStop.getLyrics().size();
            }
        }
        return max;
    }

    /**
     * Drum tracks are left untouched; for every other instrument, accidentals are applied per run
     * of measures in the same key.
     */
    public void process(){
        if(instrument == Instrument.DRUM)
            return;
        List<List<Measure>> measureGroups = new ArrayList<>();

        Measure previousMeasure = null;
        List<Measure> currentMeasureGroup = null;
        for (Measure measure: measures){
            // A new group starts at the first measure and whenever the tone differs from the
            // previous measure's; for example, tones C, C, G, C give three groups of 2, 1 and 1
            // measures.
            if(previousMeasure == null || measure.getTone() != previousMeasure.getTone()){
                currentMeasureGroup = new ArrayList<>();
                measureGroups.add(currentMeasureGroup);
            }
            currentMeasureGroup.add(measure);
            previousMeasure = measure;
        }
        // The key data comes from the group's first measure, which is valid because every measure
        // in a group has the same tone.
        for (List<Measure> measureList: measureGroups){
            Measure firstMeasure = measureList.get(0);
            List<Integer> affectedNoteLevels = MusicTheoryHelper.getAffectedNoteLevelByTone(firstMeasure.getTone());
            Accidental toneAccidental = MusicTheoryHelper.getToneAccidental(firstMeasure.getTone());
            for(Measure measure: measureList){
                SongProcessingHelper.applyAccidentalForMeasure(measure.getNoteStops(), toneAccidental, affectedNoteLevels);
                SongProcessingHelper.applyAccidentalForMeasure(measure.getNoteStops2(), toneAccidental, affectedNoteLevels);
            }
        }
    }

    /**
     * Reverses process with the same grouping by tone, and it runs for every instrument, drums
     * included.
     */
    public void unprocess(){
        List<List<Measure>> measureGroups = new ArrayList<>();

        Measure previousMeasure = null;
        List<Measure> currentMeasureGroup = null;
        for (Measure measure: measures){
            if(previousMeasure == null || measure.getTone() != previousMeasure.getTone()){
                currentMeasureGroup = new ArrayList<>();
                measureGroups.add(currentMeasureGroup);
            }
            currentMeasureGroup.add(measure);
            previousMeasure = measure;
        }
        for (List<Measure> measureList: measureGroups){
            Measure firstMeasure = measureList.get(0);
            List<Integer> affectedNoteLevels = MusicTheoryHelper.getAffectedNoteLevelByTone(firstMeasure.getTone());
            Accidental toneAccidental = MusicTheoryHelper.getToneAccidental(firstMeasure.getTone());
            for(Measure measure: measureList){
                SongProcessingHelper.unprocessMeasure(measure.getNoteStops(), affectedNoteLevels, toneAccidental);
                SongProcessingHelper.unprocessMeasure(measure.getNoteStops2(), affectedNoteLevels, toneAccidental);
            }
        }
    }

    /**
     * Returns one entry per measure from the given index to the end, with an empty string where
     * there is no marker, so entry k lines up with measure index + k.
     */
    public List<String> getOriginalMarkersFromMeasureIndex(int index){
        List<String> markers = new ArrayList<>();
        for(int i = index; i < this.measures.size(); i++){
            Measure measure = this.measures.get(i);
            markers.add(measure.getMarker() != null ? measure.getMarker() : "");
        }
        return markers;
    }

    /**
     * Builds the command without moving any note itself, except that process() below rewrites the
     * track's accidentals while the command is being built; its result map reports whether every
     * note could be transposed.
     */
    public Command getTransposeCommand(Tone newTone, boolean notes, boolean chords, boolean up) {
        TrackTransposeCommand trackTransposeCommand = new TrackTransposeCommand(this);
        List<Command> subCommands = new ArrayList<>();
        trackTransposeCommand.setChildCommands(subCommands);

        // When notes is false the shift is 0, so note commands only re-spell the notes for the new
        // key.
        int semitones = notes ? MusicTheoryHelper.getSemitonesFromToneToTone(this.tone, newTone) : 0;

        // Forces an upward shift: for example, -5 becomes 7, while -7 would instead become 5.
        if(up && semitones < 0)
            semitones = 12+semitones;
        // Forces a downward shift: for example, 5 becomes -7.
        if(!up && semitones > 0)
            semitones = -(12-semitones);

        List<Integer> affectedSemitones = MusicTheoryHelper.getAffectedSemitonesForTone(newTone);
        List<Integer> affectedLevels = MusicTheoryHelper.getAffectedNoteLevelByTone(newTone);
        Accidental newToneAccidental = MusicTheoryHelper.getToneAccidental(newTone);

        boolean noToneError = true;
        List<SingleNote> notes1 = this.getAllSingleNoteFromMeasureIndex(0);

        // The accidentals are captured before process(), because process() can change them; each
        // saved value is passed to its note's NoteTransposeCommand by the same index.
        Accidental[] oldAccidentals = new Accidental[notes1.size()];
        for (int i = 0; i < notes1.size(); i++) {
            oldAccidentals[i] = notes1.get(i).getAccidental();
        }
        this.process();

        for (int i = 0; i < notes1.size(); i++) {
            SingleNote note = notes1.get(i);
            if(note.getIndex() == 50)
                continue;
            // Notes are taken from both layers and their grace notes, all in the order
            // getAllSingleNoteFromMeasureIndex produced.
            SingleNote newNote = MusicTheoryHelper.getTransposedSingleNote(note, affectedSemitones, affectedLevels, newToneAccidental, semitones, false);
            // A null result produces no command for that note and sets allNotesTransposed to
            // false.
            if(newNote != null)
                subCommands.add(new NoteTransposeCommand(note, oldAccidentals[i], newNote.getIndex(), newNote.getAccidental()));
            else
                noToneError = false;
        }

        if(chords) {
            // Chord roots are always shifted upward: for example, -7 becomes 5, so a downward note
            // transposition moves chords up by the complementary interval.
            if(semitones < 0)
                semitones = 12+semitones;
            // Only layer-1 stops are scanned for chords.
            for (NoteStop noteStop : this.getAllNoteStopsFromMeasureIndex(0)) {
                if (noteStop.getChord() != null) {
                    Chord chord = noteStop.getChord();

                    SingleNote transposedChordRoot = MusicTheoryHelper.getTransposedSingleNote(new SingleNote(chord.getRootIndex(), chord.getRootAccidental()),
                            affectedSemitones, affectedLevels, newToneAccidental, semitones, true);

                    String transposedName = Chord.getNoteNameFromNoteIndex(transposedChordRoot.getIndex());
                    Accidental transposedAccidental = transposedChordRoot.getAccidental();

                    String newBassName = chord.getBassName();
                    Accidental newBassAccidental = chord.getBassAccidental();
                    // A chord without a bass name keeps its existing bass name and accidental.
                    if (newBassName != null) {
                        SingleNote newBass = MusicTheoryHelper.getTransposedSingleNote(new SingleNote(chord.getBassIndex(), chord.getBassAccidental()),
                                affectedSemitones, affectedLevels, newToneAccidental, semitones, true);
                        newBassName = Chord.getNoteNameFromNoteIndex(newBass.getIndex());
                        newBassAccidental = newBass.getAccidental();
                    }

                    subCommands.add(new ChordTransposeCommand(chord, transposedName, transposedAccidental, newBassName, newBassAccidental));
                }
            }
        }

        // The key change is added last, after every note and chord child.
        subCommands.add(new TrackChangeKeyCommand(this, newTone));

        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("allNotesTransposed", noToneError);
        trackTransposeCommand.setCommandResult(resultMap);
        return trackTransposeCommand;
    }

    /**
     * Emits the track element indented by two tabs, with each measure's XML on its own line inside
     * a measures element.
     */
    public String toXmlString(){
        StringBuilder stringBuilder = new StringBuilder();

        // Locale.US keeps the %d values in ASCII digits whatever the device locale is.
        stringBuilder.append(String.format(Locale.US, "\t\t<track clef=\"%s\" instrument=\"%s\" instrument-id=\"%d\" tone=\"%s\" is-accompany=\"%s\" two-layer-mode=\"%s\" transposing-semitone=\"%d\">",
                XmlPersistenceHelper.clefToString(clef),
                MusicInstruments.getInstrumentName(instrument),
                instrument.val,
                XmlPersistenceHelper.toneToString(tone),
                accompany ? "true" : "false",
                twoLayerMode ? "true" : "false",
                transposingSemitone));

        stringBuilder.append("\n\t\t\t<measures>");

        for(Measure measure: measures){
            stringBuilder.append("\n").append(measure.toXmlString());
        }

        stringBuilder.append("\n\t\t\t</measures>");
        stringBuilder.append("\n\t\t</track>");

        return stringBuilder.toString();
    }

    public Clef getClef() {
        return clef;
    }

    public void setClef(Clef clef) {
        this.clef = clef;
    }

    public Instrument getInstrument() {
        return instrument;
    }

    public void setInstrument(Instrument instrument) {
        this.instrument = instrument;
    }

    public Tone getTone() {
        return tone;
    }

    public void setTone(Tone tone) {
        this.tone = tone;
    }

    public int getTransposingSemitone() {
        return transposingSemitone;
    }

    public void setTransposingSemitone(int transposingSemitone) {
        this.transposingSemitone = transposingSemitone;
    }

    public boolean isAccompany() {
        return accompany;
    }

    public void setAccompany(boolean accompany) {
        this.accompany = accompany;
    }

    public boolean isTwoLayerMode() {
        return twoLayerMode;
    }

    public void setTwoLayerMode(boolean twoLayerMode) {
        this.twoLayerMode = twoLayerMode;
    }

    public boolean isSplitToAccompanySong() {
        return splitToAccompanySong;
    }

    public void setSplitToAccompanySong(boolean splitToAccompanySong) {
        this.splitToAccompanySong = splitToAccompanySong;
    }

    public List<Measure> getMeasures() {
        return measures;
    }

    public void setMeasures(List<Measure> measures) {
        this.measures = measures;
    }
}
