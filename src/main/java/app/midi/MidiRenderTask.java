/*
 * Builds the audio for one column of the player's note grid on a background thread. For each staff
 * it copies the column's chord into a one-measure 4/4 staff, scales chord spacing by that staff's
 * entry in activity.trackVolumes, and expands glissandos toward the next sounding chord. Any chord
 * that carries a chord symbol is also voiced into its own single-staff MIDI file, and that file's
 * MediaPlayer is stored in lastNoteMap under the source chord. The staves that end up with notes
 * are written in groups of up to 15 into further MIDI files, and their MediaPlayers are stored in
 * cachedTieMap under the column list, where PlaybackStartTask looks them up.
 */
package app.midi;

import com.sc.pianosight.model.music.Accidental;
import app.notation.Beam;
import app.notation.Clef;
import app.notation.Harmony;
import app.notation.KeySignature;
import app.notation.ListUtils;
import app.notation.Measure;
import app.notation.Note;
import app.notation.NotationUtil;
import app.notation.NoteChord;
import app.notation.OrnamentType;
import app.notation.Placement;
import app.notation.RhythmValue;
import app.notation.Score;
import app.notation.Staff;
import app.util.AssetHelper;

import android.media.MediaPlayer;
import android.net.Uri;

import app.musicxml.SongAdapter;

import com.sc.pianosight.export.MIDIWriter;
import com.sc.pianosight.render.helper.SongPlayer64;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * All the work happens in run(); each shared collection it fills on the player is updated inside a
 * synchronized block on that same collection.
 */
public final class MidiRenderTask extends Thread {
    public final SongPlayer64 player;
    /**
     * Column index into noteGrid and altNoteGrid, whose column lists are indexed in parallel with
     * player.score.tracks.
     */
    public final int measureIndex;
    /**
     * Used as the tempo of every generated staff measure and chunk score, not as a note velocity.
     */
    public final short velocity;

    public MidiRenderTask(SongPlayer64 songPlayer, int measureIndex, short velocity) {
        this.player = songPlayer;
        this.measureIndex = measureIndex;
        this.velocity = velocity;
    }

    @Override
    public final void run() {
        // Checked only once, at the start; a stopped player gets no new files or players from this
        // task.
        if (this.player.stopped) {
            return;
        }
        // The loop below reads both columns and player.score.tracks with the same i, so all three
        // must have at least as many entries as this column.
        var columnChords = (List) this.player.noteGrid.get(this.measureIndex);
        var altColumnChords = (List) this.player.altNoteGrid.get(this.measureIndex);
        var chunkStaves = new ArrayList<Staff>();
        // chordSpeed scales the spacing of voiced chord symbols; it is read from trackVolumes
        // through AssetHelper.fromEnd, apart from the per-staff values.
        int chordSpeed = (Integer) AssetHelper.fromEnd(this.player.activity.trackVolumes, 1);
        for (int i = 0; i < columnChords.size(); i++) {
            var chord = (NoteChord) columnChords.get(i);
            var altChord = (NoteChord) altColumnChords.get(i);
            var staff = (Staff) this.player.score.tracks.get(i);
            // The copy keeps the source staff's clef, instrument, transposition and layer mode but
            // holds only this column's measure; the chords themselves are shared, so the spacing
            // and note changes below act on the grid's own chord objects.
            var staffCopy = new Staff();
            staffCopy.clef = staff.clef;
            staffCopy.instrument = staff.instrument;
            staffCopy.transposingSemitone = staff.transposingSemitone;
            staffCopy.twoLayerMode = staff.twoLayerMode;
            // The measure has no key signature and a 4/4 time signature, and it takes its tempo
            // from velocity.
            var measure = new Measure();
            // A staff that starts no chord in this column (null in the alt grid) takes its own clef.
            measure.clef = altChord != null ? altChord.clef : staff.clef;
            measure.tempo = (short) this.velocity;
            measure.timeSignature = new RhythmValue((byte) 4, (byte) 4);
            measure.keySignature = KeySignature.NO_ACCIDENTALS;
            staffCopy.bars.add(measure);
            // A locked staff uses the entry of the track just before it, and the trackList
            // position is shifted by one to index trackVolumes: a staff at trackList index 2 reads
            // trackVolumes.get(3). If the staff is not in trackList, indexOf gives -1 and entry 0
            // is read.
            int speedIndex = this.player.trackList.indexOf(staff.locked ? (Staff) this.player.score.tracks.get(i - 1) : staff) + 1;
            int staffSpeed = (Integer) this.player.activity.trackVolumes.get(speedIndex);
            // Each played voice is paired with its alt-grid counterpart, one entry for a plain
            // chord and two for a beam, for the chord-symbol and repeat passes below.
            var chords = new ArrayList<NoteChord>();
            var altChords = new ArrayList<NoteChord>();
            // A Beam carries two voices: the first goes into measure.notes and the second into
            // measure.graceNotes. The alt grid is cast to Beam without a check, so it must hold a
            // Beam at the same place.
            if (chord instanceof Beam) {
                var beam = (Beam) chord;
                var altBeam = (Beam) altChord;
                var firstChord = (NoteChord) beam.beamedChords.get(0);
                chords.add(firstChord);
                altChords.add((NoteChord) altBeam.beamedChords.get(0));
                if (!firstChord.isRest() && !firstChord.notes.isEmpty()) {
                    // A non-positive spacing is replaced by 63, and the result is scaled by the
                    // staff's percentage: spacing 0 with staffSpeed 50 gives 63 * 50 / 100 = 31
                    // after integer division.
                    firstChord.spacing = (short) ((firstChord.spacing > 0 ? firstChord.spacing : (short) 63) * staffSpeed / 100);
                    var it = firstChord.notes.iterator();
                    while (it.hasNext()) {
                        it.next();
                    }
                    // A glissando is expanded only when later columns exist; in the last column,
                    // or with any other ornament, the chord goes in unchanged.
                    if (firstChord.ornament != OrnamentType.GLISSANDO || this.measureIndex >= this.player.noteGrid.size() - 1) {
                        measure.notes.add(firstChord);
                    } else {
                        NoteChord nextChord = null;
                        // Scans forward for the first later column whose first-voice chord for
                        // this staff has notes; the unchecked cast expects a Beam at that place in
                        // every column it visits.
                        for (int column = this.measureIndex + 1; column < this.player.noteGrid.size(); column++) {
                            nextChord = (NoteChord) ((Beam) ((List) this.player.noteGrid.get(column)).get(i)).beamedChords.get(0);
                            if (!nextChord.notes.isEmpty()) {
                                break;
                            } else {
                                nextChord = null;
                            }
                        }
                        if (nextChord != null) {
                            // The chords returned by interpolateNotes for this start and target
                            // replace the start chord in the measure.
                            measure.notes.addAll(SongPlayer64.interpolateNotes(this.player, firstChord, nextChord));
                        } else {
                            measure.notes.add(firstChord);
                        }
                    }
                }
                // The second voice goes through the same steps, but it lands in graceNotes and
                // searches for its glissando target in voice 1 of later beams.
                var secondChord = (NoteChord) beam.beamedChords.get(1);
                chords.add(secondChord);
                altChords.add((NoteChord) altBeam.beamedChords.get(1));
                if (!secondChord.isRest() && !secondChord.notes.isEmpty()) {
                    secondChord.spacing = (short) ((secondChord.spacing > 0 ? secondChord.spacing : (short) 63) * staffSpeed / 100);
                    var it = secondChord.notes.iterator();
                    while (it.hasNext()) {
                        it.next();
                    }
                    if (secondChord.ornament != OrnamentType.GLISSANDO || this.measureIndex >= this.player.noteGrid.size() - 1) {
                        measure.graceNotes.add(secondChord);
                    } else {
                        NoteChord nextChord = null;
                        for (int column = this.measureIndex + 1; column < this.player.noteGrid.size(); column++) {
                            nextChord = (NoteChord) ((Beam) ((List) this.player.noteGrid.get(column)).get(i)).beamedChords.get(1);
                            if (!nextChord.notes.isEmpty()) {
                                break;
                            } else {
                                nextChord = null;
                            }
                        }
                        if (nextChord != null) {
                            measure.graceNotes.addAll(SongPlayer64.interpolateNotes(this.player, secondChord, nextChord));
                        } else {
                            measure.graceNotes.add(secondChord);
                        }
                    }
                }
            } else {
                chords.add(chord);
                altChords.add(altChord);
                // Unlike the beam branch, a plain chord's spacing is scaled even when the chord is
                // a rest or has no notes.
                chord.spacing = (short) ((chord.spacing > 0 ? chord.spacing : (short) 63) * staffSpeed / 100);
                if (!chord.isRest() && !chord.notes.isEmpty()) {
                    var it = chord.notes.iterator();
                    while (it.hasNext()) {
                        it.next();
                    }
                    if (chord.ornament != OrnamentType.GLISSANDO || this.measureIndex >= this.player.noteGrid.size() - 1) {
                        measure.notes.add(chord);
                    } else {
                        NoteChord nextChord = null;
                        for (int column = this.measureIndex + 1; column < this.player.noteGrid.size(); column++) {
                            nextChord = (NoteChord) ((List) this.player.noteGrid.get(column)).get(i);
                            if (!nextChord.notes.isEmpty()) {
                                break;
                            } else {
                                nextChord = null;
                            }
                        }
                        if (nextChord != null) {
                            measure.notes.addAll(SongPlayer64.interpolateNotes(this.player, chord, nextChord));
                        } else {
                            measure.notes.add(chord);
                        }
                    }
                }
            }
            // Second pass over the one or two voices: each chord symbol is voiced into its own
            // MIDI file, then notes repeated from the previous sounding chord are trimmed.
            for (int j = 0; j < chords.size(); j++) {
                var source = (NoteChord) chords.get(j);
                var altSource = (NoteChord) altChords.get(j);
                if (source.chordSymbol != null) {
                    // render the chord symbol into its own single-staff MIDI file
                    SongPlayer64 songPlayer = this.player;
                    // Narrowed to a byte: values up to 127 pass unchanged, while 128 would become
                    // -128.
                    byte speed = (byte) chordSpeed;
                    // A standalone score with one G-clef staff in the player's default instrument,
                    // holding a single chord that voices the symbol.
                    var chordScore = new Score();
                    chordScore.title = "";
                    // The tempo comes from the source chord's measure, or 100 when the
                    // chord has no measure.
                    chordScore.tempo = source.measure != null ? source.measure.tempo : (short) 100;
                    chordScore.timeSignature = new RhythmValue((byte) 4, (byte) 4);
                    chordScore.layout = new Placement();
                    var chordStaff = new Staff();
                    chordScore.tracks.add(chordStaff);
                    chordStaff.instrument = songPlayer.defaultInstrument;
                    chordStaff.clef = Clef.G;
                    var chordMeasure = new Measure();
                    // This measure takes the main score's tempo, while chordScore takes the tempo
                    // of the source chord's measure.
                    chordMeasure.tempo = songPlayer.score.tempo;
                    chordStaff.bars.add(chordMeasure);
                    chordMeasure.keySignature = KeySignature.NO_ACCIDENTALS;
                    chordMeasure.timeSignature = chordScore.timeSignature;
                    var harmonyChord = new NoteChord();
                    chordMeasure.notes.add(harmonyChord);
                    // length sums the source chord and every following chord in the same list of
                    // its measure, up to the next chord with a symbol. For example, lengths 8, 4
                    // and 4, followed by a chord with a symbol, give 16.
                    short length = source.getLength();
                    if (source.measure != null) {
                        if (source.measure.notes.contains(source)) {
                            for (int index = source.measure.notes.indexOf(source) + 1; index < source.measure.notes.size(); index++) {
                                var following = (NoteChord) source.measure.notes.get(index);
                                if (following.chordSymbol != null) {
                                    break;
                                }
                                length = (short) (following.getLength() + length);
                            }
                        }
                        // Both lists are checked; whichever one holds the source contributes the
                        // following lengths.
                        if (source.measure.graceNotes.contains(source)) {
                            for (int index = source.measure.graceNotes.indexOf(source) + 1; index < source.measure.graceNotes.size(); index++) {
                                var following = (NoteChord) source.measure.graceNotes.get(index);
                                if (following.chordSymbol != null) {
                                    break;
                                }
                                length = (short) (following.getLength() + length);
                            }
                        }
                    }
                    // This is a reference comparison: the chord sustains only when its alt chord
                    // carries the very Harmony object held in songPlayer.harmony. Only then do the
                    // voiced notes get the summed length; otherwise the writer gets
                    // setPlayInfinitive(true).
                    boolean sustain = altSource.chordSymbol == songPlayer.harmony;
                    if (sustain) {
                        harmonyChord.cachedFermataLength = length;
                    }
                    // With chordSpeed 100 this gives 100 * 63 / 100 = 63, the same default spacing
                    // the staff chords use.
                    harmonyChord.spacing = (short) (speed * 63 / 100);
                    Harmony harmony = source.chordSymbol;
                    int[] stepSemitones = Harmony.STEP_SEMITONES;
                    var pitches = new ArrayList<Integer>();
                    // the bass note is placed an octave below the chord
                    if (harmony.bassStep != null) {
                        Accidental bassAlter = harmony.bassAlter;
                        // A sharp adds 1 and a flat subtracts 1; any other Accidental leaves the
                        // step's semitone unchanged.
                        pitches.add(stepSemitones[harmony.bassStep()]
                                + (bassAlter == Accidental.SHARP ? 1 : bassAlter == Accidental.FLAT ? -1 : 0) - 12);
                    }
                    // semitone intervals above the root for each chord kind
                    var intervals = new ArrayList<Integer>();
                    // kind is 1-based here, so kind 1 selects case 0. The sets cover the major
                    // (0,4,7), minor (0,3,7), augmented and diminished triads, then sixth and
                    // seventh chords, with 14, 17 and 21 adding the ninth, eleventh and
                    // thirteenth. A kind outside 1..24 adds no intervals, which leaves only the
                    // bass pitch, if there is one.
                    switch (harmony.kind - 1) {
                        case 0:
                            intervals.add(0);
                            intervals.add(4);
                            intervals.add(7);
                            break;
                        case 1:
                            intervals.add(0);
                            intervals.add(3);
                            intervals.add(7);
                            break;
                        case 2:
                            intervals.add(0);
                            intervals.add(4);
                            intervals.add(8);
                            break;
                        case 3:
                            intervals.add(0);
                            intervals.add(3);
                            intervals.add(6);
                            break;
                        case 4:
                            ListUtils.addAll(intervals, 0, 4, 7, 10);
                            break;
                        case 5:
                            ListUtils.addAll(intervals, 0, 3, 7, 10);
                            break;
                        case 6:
                            ListUtils.addAll(intervals, 0, 4, 7, 11);
                            break;
                        case 7:
                            ListUtils.addAll(intervals, 0, 3, 7, 10);
                            break;
                        case 8:
                            ListUtils.addAll(intervals, 0, 4, 7, 9);
                            break;
                        case 9:
                            ListUtils.addAll(intervals, 0, 3, 7, 9);
                            break;
                        case 10:
                            ListUtils.addAll(intervals, 0, 4, 7, 10);
                            intervals.add(14);
                            break;
                        case 11:
                            ListUtils.addAll(intervals, 0, 3, 7, 10);
                            intervals.add(14);
                            break;
                        case 12:
                            ListUtils.addAll(intervals, 0, 4, 7, 11);
                            intervals.add(14);
                            break;
                        case 13:
                            intervals.add(0);
                            intervals.add(2);
                            intervals.add(7);
                            break;
                        case 14:
                            intervals.add(0);
                            intervals.add(5);
                            intervals.add(7);
                            break;
                        case 15:
                            ListUtils.addAll(intervals, 0, 3, 6, 9);
                            break;
                        case 16:
                            ListUtils.addAll(intervals, 0, 4, 8, 10);
                            break;
                        case 17:
                            ListUtils.addAll(intervals, 0, 3, 6, 10);
                            break;
                        case 18:
                            ListUtils.addAll(intervals, 0, 4, 7, 10);
                            intervals.add(17);
                            break;
                        case 19:
                            ListUtils.addAll(intervals, 0, 4, 7, 11);
                            intervals.add(17);
                            break;
                        case 20:
                            ListUtils.addAll(intervals, 0, 3, 7, 10);
                            intervals.add(17);
                            break;
                        case 21:
                            ListUtils.addAll(intervals, 0, 4, 7, 10);
                            intervals.add(21);
                            break;
                        case 22:
                            ListUtils.addAll(intervals, 0, 4, 7, 11);
                            intervals.add(21);
                            break;
                        case 23:
                            ListUtils.addAll(intervals, 0, 3, 7, 10);
                            intervals.add(21);
                            break;
                        default:
                            break;
                    }
                    int root = stepSemitones[harmony.rootStep()];
                    // Starts at -1, the flat case, then becomes 1 for a sharp and 0 for anything
                    // other than a flat.
                    int rootAlter = -1;
                    if (harmony.rootAlter == Accidental.SHARP) {
                        rootAlter = 1;
                    } else if (harmony.rootAlter != Accidental.FLAT) {
                        rootAlter = 0;
                    }
                    root += rootAlter;
                    for (int interval : intervals) {
                        // For root table value r with no alteration and kind 1, this adds r, r + 4
                        // and r + 7 after any bass pitch.
                        pitches.add(interval + root);
                    }
                    for (int pitch : pitches) {
                        // Each pitch is offset by 13 before makeNote and spelled against a key
                        // with no accidentals; a null result drops that pitch silently.
                        Note makeNote = NotationUtil.makeNote(pitch + 13,
                                NotationUtil.keyChromaticPitches(KeySignature.NO_ACCIDENTALS), new ArrayList<>(),
                                Accidental.SHARP, false);
                        if (makeNote != null) {
                            harmonyChord.addNote(makeNote);
                            if (sustain) {
                                // A sustained chord's notes last for the summed length, which runs
                                // up to the next chord symbol.
                                makeNote.tickLength = length;
                            }
                        }
                    }
                    var midiBytes = new ArrayList<Byte>();
                    // SongAdapter.toSong converts the score, and MIDIWriter then fills midiBytes
                    // when write() is called.
                    var midiWriter = new MIDIWriter(SongAdapter.toSong(chordScore), midiBytes);
                    if (!sustain) {
                        midiWriter.setPlayInfinitive(true);
                    }
                    midiWriter.setPlayback(true);
                    midiWriter.write();
                    try {
                        // playCount is shared with the chunk files below, which wrap at 3000; here
                        // it resets only when it equals 2000. Once names repeat, FileOutputStream
                        // overwrites the earlier file of the same name.
                        if (songPlayer.playCount == 2000) {
                            songPlayer.playCount = 0;
                        }
                        String fileName = "b" +
                                String.format("%d.mid",
                                        songPlayer.playCount++);
                        // The temp directory must already exist, because FileOutputStream does not
                        // create missing directories.
                        var file = new File(AppSettings.appContext.getFilesDir().getPath() + "/temp/" + fileName);
                        var bytes = new byte[midiBytes.size()];
                        for (int k = 0; k < midiBytes.size(); k++) {
                            bytes[k] = midiBytes.get(k).byteValue();
                        }
                        try (var fileOutputStream = new FileOutputStream(file)) {
                            fileOutputStream.write(bytes);
                        }
                        // The player is prepared but not started; it is stored under the source
                        // chord so PlaybackStartTask can start it when that chord is reached.
                        var mediaPlayer = MediaPlayer.create(AppSettings.appContext, Uri.fromFile(file));
                        // Any failure in this block, including MediaPlayer.create returning null,
                        // is swallowed, and the chord then has no entry in lastNoteMap.
                        mediaPlayer.setOnCompletionListener(new ReleaseOnCompletion(0));
                        synchronized (songPlayer.lastNoteMap) {
                            songPlayer.lastNoteMap.put(source, mediaPlayer);
                        }
                        synchronized (songPlayer.pendingFiles) {
                            songPlayer.pendingFiles.add(file);
                        }
                    } catch (Exception ignored) {
                    }
                }
                if (source.isRest()) {
                    continue;
                } else {
                    // drop sloped notes that repeat the previous sounding chord of this staff
                    var duplicates = new ArrayList<Note>();
                    for (Object element : source.notes) {
                        var note = (Note) element;
                        var songPlayer = this.player;
                        boolean repeated = false;
                        // Only sloped chords are checked, and never in the first column.
                        if (source.sloped && this.measureIndex > 0) {
                            int column = this.measureIndex - 1;
                            // Walks back to the nearest earlier column where this staff's chord
                            // has notes. For a Beam, the voice is chosen by source.voice: 1 takes
                            // voice 0 and anything else takes voice 1. The note counts as repeated
                            // when tiesTo returns true for that chord.
                            while (true) {
                                if (column < 0) {
                                    break;
                                }
                                var previous = (NoteChord) ((List) songPlayer.noteGrid.get(column)).get(i);
                                if (previous instanceof Beam) {
                                    var previousVoice = (NoteChord) ((Beam) previous).beamedChords
                                            .get(source.voice == 1 ? 0 : 1);
                                    if (!previousVoice.notes.isEmpty()) {
                                        repeated = note.tiesTo(previousVoice);
                                        break;
                                    }
                                    column--;
                                } else {
                                    if (!previous.notes.isEmpty()) {
                                        repeated = note.tiesTo(previous);
                                        break;
                                    }
                                    column--;
                                }
                            }
                        }
                        if (repeated) {
                            duplicates.add(note);
                        }
                    }
                    // When the chord was added to the measure directly, the measure holds this
                    // same object, so the removal also shapes the chunk MIDI written after the
                    // loop; the chord-symbol file above was already written.
                    source.notes.removeAll(duplicates);
                }
            }
            // Staves with nothing to play are left out of the chunk files.
            if (!measure.notes.isEmpty() || !measure.graceNotes.isEmpty()) {
                chunkStaves.add(staffCopy);
            }
        }
        if (!chunkStaves.isEmpty()) {
            // at most 15 staves go into one MIDI file
            int size = chunkStaves.size();
            // Ceiling division: 31 staves give (31 + 14) / 15 = 3 chunks, holding staves 0-14,
            // 15-29 and 30.
            int chunkCount = (size + 14) / 15;
            var chunkMediaPlayers = new ArrayList<MediaPlayer>();
            for (int chunk = 0; chunk < chunkCount; chunk++) {
                var subList = chunkStaves.subList(chunk * 15, Math.min((chunk + 1) * 15, size));
                var chunkScore = new Score();
                chunkScore.title = "";
                chunkScore.tempo = this.velocity;
                chunkScore.layout = new Placement();
                chunkScore.useConcertPitch = this.player.score.useConcertPitch;
                chunkScore.tracks.addAll(subList);
                var chunkBytes = new ArrayList<Byte>();
                var chunkWriter = new MIDIWriter(SongAdapter.toSong(chunkScore), chunkBytes);
                chunkWriter.setPlayback(true);
                chunkWriter.write();
                try {
                    // This counter also names the chord-symbol files and is reset here only when
                    // it equals 3000.
                    if (this.player.playCount == 3000) {
                        this.player.playCount = 0;
                    }
                    String fileName = "a" + String.format("%d.mid", this.player.playCount++);
                    var file = new File(AppSettings.appContext.getFilesDir().getPath() + "/temp/" + fileName);
                    var bytes = new byte[chunkBytes.size()];
                    for (int k = 0; k < chunkBytes.size(); k++) {
                        bytes[k] = chunkBytes.get(k).byteValue();
                    }
                    try (var fileOutputStream = new FileOutputStream(file)) {
                        fileOutputStream.write(bytes);
                    }
                    var mediaPlayer = MediaPlayer.create(AppSettings.appContext, Uri.fromFile(file));
                    // Chunk players are collected without being started; PlaybackStartTask starts
                    // them.
                    mediaPlayer.setOnCompletionListener(new ReleaseOnCompletion(2));
                    chunkMediaPlayers.add(mediaPlayer);
                    synchronized (this.player.tempFiles) {
                        this.player.tempFiles.add(file);
                    }
                } catch (Exception e) {
                    // A failed chunk is printed and skipped, so the stored list can hold fewer
                    // players than there are chunks.
                    e.printStackTrace();
                }
            }
            synchronized (this.player.cachedTieMap) {
                // The key is the column list itself, which PlaybackStartTask must pass to find
                // these players. When no staff had notes, nothing is stored for this column.
                this.player.cachedTieMap.put(columnChords, chunkMediaPlayers);
            }
        }
    }
}
