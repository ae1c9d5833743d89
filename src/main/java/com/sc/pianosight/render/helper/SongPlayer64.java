package com.sc.pianosight.render.helper;

import app.notation.RhythmValue;
import app.notation.NoteType;
import app.notation.Harmony;
import app.notation.Beam;
import app.notation.Clef;
import app.notation.Dynamics;
import app.notation.Instrument;
import app.notation.Measure;
import app.notation.SwitchedComparator;
import app.notation.NotationUtil;
import app.notation.NoteChord;
import app.notation.Staff;
import app.notation.OctaveSign;
import app.notation.OrnamentType;
import app.notation.Note;
import app.notation.Score;
import app.notation.InstrumentTables;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;

import com.sc.pianosight.SongDetailActivity;
import com.sc.pianosight.model.music.Song;

import app.tasks.SongTickTask;

import app.midi.AppSettings;
import app.midi.MidiRenderTask;
import app.midi.SoundTimerTask;
import app.midi.StaffLayoutManager;
import app.midi.TrackState;
import app.midi.NoteTimerTask;
import app.musicxml.SongAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.Timer;

import app.ui2.MainThreadTask;
import app.ui2.SongDetailLabelTask;
import app.ui2.ScanStopTask;
import app.ui2.FloatingLabelAnimator;

import app.midi2.MidiController;

public class SongPlayer64 {

    /**
     * Hold time in ticks for the chord at rightHandTrack: preparePlayback seeds it with
     * getFirstLength of the first chord, and playColumnNotes replaces it with the shortest fermata
     * length among that staff's playable voices in the column.
     */
    public int leftHoldTicks;
    /**
     * Lead-in length in ticks from setPlayingInfo. updateNoteHighlights plays no column until
     * tickAccumulator reaches it, and onBeatTick treats any currentTick below it as lead-in, with
     * a fixed click volume of 70.
     */
    public int tickLimit;
    public int rightHoldTicks;
    /**
     * Bar-start ticks copied from setPlayingInfo. onBeatTick takes the first entry above
     * currentTick as a candidate release tick for the click.
     */
    public ArrayList leftNoteTicks;
    public boolean paused;
    /**
     * Beat ticks copied from setPlayingInfo. onBeatTick compares the first entry above currentTick
     * with the bar-start candidate and keeps the earlier one.
     */
    public ArrayList rightNoteTicks;
    public boolean muted;
    /**
     * Count of beats added before the first column. preparePlayback copies it into countdownBeats,
     * so each start replays the same count-in.
     */
    public int startBar;
    public ArrayList activeNotesA;
    /**
     * Remaining count-in beats. Each onBeatTick posts the current number as a label and decrements
     * it until it reaches zero.
     */
    public int countdownBeats;
    public ArrayList activeNotesB;
    /**
     * Files deleted and forgotten under this list's own lock at the end of stopPlayback.
     */
    public ArrayList tempFiles;
    public ArrayList activeNotesC;
    public MediaPlayer mediaPlayer;
    public ArrayList activeNotesD;
    public int playCount;
    public ArrayList activeNotesE;
    public ArrayList pendingCallbacks;
    public ArrayList recordedNotes;
    public ArrayList leftPitches;
    public ArrayList rightPitches;
    /**
     * Chords emptied by the tie merge over originalGrid go into removedNotes below; this map is
     * not read in this class.
     */
    public HashMap noteStates;
    /**
     * Maps a chord from the playing grid to the key-range value that computeOctaveShift returned
     * for its lowest and highest pitch; written by updateNoteHighlights.
     */
    public HashMap noteXPositions;
    public ArrayList trackList;
    /**
     * Index into score.tracks of the unlocked piano staff whose chords feed leftNote and
     * leftNextNote; -1 turns hand tracking off (see setPianoTrack).
     */
    public int rightHandTrack;
    /**
     * Index into score.tracks of the locked piano staff whose chords feed rightNote and
     * rightNextNote.
     */
    public int leftHandTrack;
    public Staff rightHandStaff;
    public Staff leftHandStaff;
    /**
     * Ticks per scheduling step. Delays are turned into milliseconds as (int)(ticks /
     * tickResolution) * msPerTick, and updateNoteHighlights advances its counters by this amount
     * on each call.
     */
    public int tickResolution;
    /**
     * Divides the seconds of one beat to give secondsPerTick, so it has to be non-zero before
     * preparePlayback runs.
     */
    public int beatDivisor;
    public float secondsPerTick;
    /**
     * Timer period for SongTickTask and the multiplier for every scheduled delay; it is
     * secondsPerTick in milliseconds, rounded up when the fraction is at least 0.1.
     */
    public int msPerTick;
    public SongDetailActivity activity;
    public Timer playbackTimer;
    public int seekTicks;
    public boolean synthReady;
    public int currentColumn;
    /**
     * Guards every native noteOn, noteOff and stopSynthesizer call, so a note arriving from a
     * timer thread cannot overlap the synthesizer shutdown in stopPlayback.
     */
    public Object synthLock;
    public boolean measureRhythmOn;
    public Score score;
    public int tickCountdown;
    /**
     * The screen's layout manager, taken from activity.currentSelection; preparePlayback scrolls
     * it to the first column and onBeatTick reads its beat starts and note positions.
     */
    public StaffLayoutManager arranger;
    public int playColumn;
    /**
     * Playback mode from the settings. With 0, clearPendingNotes releases pendingKeys on the
     * synthesizer; with 1, it stops MediaPlayer objects and deletes pending files, and
     * preparePlayback starts a MidiRenderTask.
     */
    public int mode;
    /**
     * Chords whose every note was merged into an earlier tied chord by updateTiedNotes. All the
     * playable-note pickers skip chords in this list, so it must be non-null before any of them
     * run.
     */
    public ArrayList tiedNotes;
    public boolean looping;
    public ArrayList removedNotes;
    public int instrumentMode;
    /**
     * Note-to-note pairs written by mapTieTargets; the first target recorded for a note is kept
     * and later pairs for it are ignored.
     */
    public HashMap noteTieMap;
    public boolean libraryLoaded;
    public HashMap pendingOn;
    public boolean stopped;
    public HashMap pendingOff;
    public HashMap trackChannels;
    public HashMap pendingProgram;
    public HashMap channelTypes;
    /**
     * Keys of the form "pitch-random" for previews still sounding; the pitch prefix lets
     * playKeyPreview cut off an earlier preview of the same pitch.
     */
    public ArrayList scheduledKeys;
    public boolean hasDrumTrack;
    /**
     * Release records for sounding notes: trackIndex is the tick at which the note ends, noteValue
     * the synthesizer channel, pendingNote the device channel and octave the pitch. Every access
     * is synchronized on the list itself because timer threads and the caller share it.
     */
    public ArrayList pendingEvents;
    /**
     * Same column layout as noteGrid (setPlayingInfo's allNoteStops). Entries at equal positions
     * are paired: getNoteKey and updateNoteHighlights read clefs from here, and mapTieTargets
     * links notes across the two grids.
     */
    public List altNoteGrid;
    public Instrument defaultInstrument;
    /**
     * Columns to play: each element is a List indexed by staff, holding a NoteChord or a Beam of
     * two voices. Most methods here index it as noteGrid.get(column).get(staff).
     */
    public List noteGrid;
    public Harmony harmony;
    public ArrayList originalGrid;
    public ArrayList pendingKeys;
    public HashMap noteVelocities;
    // The levels of a player without a song screen, as its trackVolumes: the song editor's sound panel.
    public List trackLevels;
    public ArrayList playedNotes;
    public HashMap noteOffsets;
    public int lastPitch;
    public ArrayList ties;
    public HashMap lastNoteMap;
    public ArrayList measureNotes;
    public HashMap noteTimes;
    /**
     * Current chord of the rightHandTrack staff that the guide lights show; set by preparePlayback
     * from column 0 or by playColumnNotes as columns pass.
     */
    public NoteChord leftNote;
    public ArrayList activePlayers;
    public NoteChord rightNote;
    public ArrayList pendingFiles;
    /**
     * Next playable chord after leftNote on the same staff. showCurrentNotes shows the next pair
     * instead of the current pair whenever this is set.
     */
    public NoteChord leftNextNote;
    public HashMap cachedTieMap;
    public NoteChord rightNextNote;
    /**
     * Ticks counted by updateNoteHighlights since preparePlayback reset it; compared against
     * tickLimit to end the lead-in.
     */
    public int tickAccumulator;
    public int startTick;
    public int pendingOffset;
    public int leftWait;
    /**
     * Ticks covering two seconds at the current tempo, scaled by tickResolution; set in
     * preparePlayback.
     */
    public int lookaheadTicks;
    public int rightWait;
    /**
     * Playback position in ticks. Release records store currentTick plus a length, and onBeatTick
     * compares it with tickLimit and the metronome tick lists.
     */
    public int currentTick;
    /**
     * Practice state: whether the microphone listens, whether the last pressed key was right and
     * whether it matched the staff at rightHandTrack.
     */
    public boolean micEnabled;
    public boolean lastHitCorrect;
    public boolean hitUpperStaff;

    public SongPlayer64() {
    }

    /**
     * A player for a Song (model.music) on the song screen, set up as Score.createPlayer sets one
     * up for a Score: the song as a Score, the screen's layout manager, the playback mode of the
     * settings, and the lock and lists that single notes and stopPlayback use. The renderer (the
     * Song form of the layout manager) is not kept.
     */
    public SongPlayer64(Song song, SongDetailActivity activity, SongRenderer renderer) {
        // Any failure of the conversion is rethrown as IllegalArgumentException, so construction
        // either yields a score or fails without a partly built player.
        try {
            score = SongAdapter.toScore(song);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        this.activity = activity;
        // The layout manager is taken at construction; a later change of the screen's selection is
        // not seen by this player.
        arranger = activity.currentSelection;
        mode = AppSettings.playbackMode;
        // These are the collections that sendNote, stopPlayback, playKeyPreview and
        // clearPendingNotes lock or iterate. tiedNotes, the activeNotes lists and the pendingOn,
        // pendingOff and pendingProgram maps are cleared or read by preparePlayback, so they have
        // to be assigned before it runs.
        synthLock = new Object();
        scheduledKeys = new ArrayList();
        pendingKeys = new ArrayList();
        pendingEvents = new ArrayList();
        pendingCallbacks = new ArrayList();
        lastNoteMap = new HashMap();
        cachedTieMap = new HashMap();
        tempFiles = new ArrayList();
        pendingFiles = new ArrayList();
        activePlayers = new ArrayList();
    }

    /**
     * What Score.createPlayer sets last, from Song.getPlayer: the columns of note stops from the
     * start (all of them, and those to play), the lead-in ticks, the bar-start and beat ticks of the
     * metronome and the count of beats added before the first column. The tempo changes are in the
     * measures the columns come from.
     */
    public void setPlayingInfo(List allNoteStops, List noteStopsToPlay, List tempoInfos, int leadInTicks,
            List barStartTicks, List beatTicks, int beatsAdded) {
        // Position counters are reset so that a new set of columns starts playing at column 0 and
        // tick 0.
        currentTick = 0;
        currentColumn = 0;
        pendingOffset = 0;
        altNoteGrid = allNoteStops;
        noteGrid = noteStopsToPlay;
        tickLimit = leadInTicks;
        // Both tick lists are copied into new ArrayLists, so onBeatTick keeps reading the values
        // given here even if the caller's lists change.
        leftNoteTicks = new ArrayList(barStartTicks);
        rightNoteTicks = new ArrayList(beatTicks);
        startBar = beatsAdded;
    }

    /**
     * Returns a Clef. For a beam, the first voice with notes supplies its clef, then the second,
     * with Clef.G when both are empty. A plain chord gives its own clef, and null falls back to the
     * staff's key.
     */
    public final Clef resolveAccidental(int staffIndex, NoteChord parent) {
        if (parent instanceof Beam) {
            Beam beam = (Beam) parent;
            // A Beam is expected to hold at least two voices; get(0) and get(1) are read without a
            // size check.
            NoteChord current = (NoteChord) beam.beamedChords.get(0);
            if (current != null && current.notes.size() > 0) {
                return current.clef;
            }

            current = (NoteChord) beam.beamedChords.get(1);
            if (current != null && current.notes.size() > 0) {
                return current.clef;
            }

            // defaults
            return Clef.G;

        } else {
            // A null parent is the only case that falls back to the staff's own clef, so
            // staffIndex must be a valid track index then.
            return parent != null ? parent.clef : ((Staff) score.tracks.get(staffIndex)).clef;
        }
    }

    /**
     * Scans score.tracks for piano staves: an unlocked one becomes the right-hand staff and a
     * locked one the left-hand staff, with a later staff of the same kind overwriting an earlier
     * one. The loop breaks once neither index is -1, so both are set to -1 first for the scan to
     * continue until one of each kind has been seen.
     */
    public final void findPianoStaves() {
        Score current = score;
        for (int index = 0; index < current.tracks.size(); index++) {
            Staff staff = (Staff) current.tracks.get(index);
            if (staff.instrument == Instrument.PIANO) {
                if (staff.locked == false) {
                    rightHandTrack = index;
                    rightHandStaff = (Staff) current.tracks.get(index);
                } else {
                    leftHandTrack = index;
                    leftHandStaff = (Staff) current.tracks.get(index);
                }
            }

            if (rightHandTrack != -1 && leftHandTrack != -1) {
                break;
            }
        }
    }

    /**
     * Sets the right-hand staff by index. A negative index leaves rightHandStaff unchanged, and
     * only -1 also clears leftHandTrack; for example setPianoTrack(-1) turns both hand tracks off
     * while the Staff fields keep their old values.
     */
    public final void setPianoTrack(int index) {
        rightHandTrack = index;
        if (index >= 0) {
            rightHandStaff = (Staff) score.tracks.get(index);
        }
        if (rightHandTrack == -1) {
            leftHandTrack = -1;
        }
    }

    /**
     * Pairs the notes of two chords by position, source note i to target note i, recording only
     * the first target for each source note. Callers pass a chord from noteGrid and the chord at
     * the same grid position from altNoteGrid, so the target needs at least as many notes as the
     * source.
     */
    public final void mapTieTargets(NoteChord source, NoteChord target) {
        HashMap map = noteTieMap;
        for (int index = 0; index < source.notes.size(); index++) {
            Note start = (Note) source.notes.get(index);
            Note end = (Note) target.notes.get(index);
            if (map.containsKey(start) == false) {
                map.put(start, end);
            }
        }
    }

    /**
     * For a Beam, returns the first voice that has notes, is not a rest and is not in tiedNotes,
     * or null when neither voice qualifies. A plain chord, or null, is returned as given without
     * those checks, so callers such as findPlayableNoteInColumn test the result again.
     */
    public final NoteChord pickPlayableNote(NoteChord parent) {
        ArrayList list = tiedNotes;
        if (parent instanceof Beam) {
            Beam beam = (Beam) parent;
            NoteChord current = (NoteChord) beam.beamedChords.get(0);
            if (current != null
                    && current.notes.size() > 0
                    && current.isRest() == false
                    && list.contains(current) == false) {

                return current;
            }

            current = (NoteChord) beam.beamedChords.get(1);
            if (current != null
                    && current.notes.size() > 0
                    && current.isRest() == false
                    && list.contains(current) == false) {

                return current;
            }

            return null;
        } else {
            return parent;
        }
    }

    /**
     * Gathers the Note objects to sound for a grid entry: a Beam contributes each voice that has
     * notes, is not a rest and is not tied away, while a plain chord contributes all its notes
     * unchecked. An empty list comes back when both voices of a Beam are excluded.
     */
    public final ArrayList collectPlayableNotes(NoteChord parent) {
        ArrayList list = tiedNotes;
        ArrayList collection = new ArrayList<>();
        if (parent instanceof Beam) {
            Beam beam = (Beam) parent;
            NoteChord current = (NoteChord) beam.beamedChords.get(0);
            if (current.notes.size() > 0
                    && current.isRest() == false
                    && list.contains(current) == false) {

                collection.addAll(current.notes);
            }

            current = (NoteChord) beam.beamedChords.get(1);
            if (current.notes.size() > 0
                    && current.isRest() == false
                    && list.contains(current) == false) {

                collection.addAll(current.notes);
            }
        } else {
            collection.addAll(parent.notes);
        }
        return collection;
    }

    /**
     * Returns the first column after previousColumn whose entry for staffIndex has a playable
     * chord, or -1 when none remains; -1 as input starts the scan at column 0. For example, with
     * column 0 a rest, column 1 in tiedNotes and column 2 a note, findNextPlayableColumn(-1, s)
     * returns 2 and findNextPlayableColumn(2, s) searches from column 3.
     */
    public final int findNextPlayableColumn(int previousColumn, int staffIndex) {
        ArrayList list = tiedNotes;
        if (previousColumn == -1 || previousColumn < noteGrid.size()) {
            for (int index = previousColumn + 1; index < noteGrid.size(); index++) {
                List allTracks = (List) noteGrid.get(index);

                // Null grid entries are skipped. For a Beam, voice 0 is accepted as soon as it
                // passes the checks; voice 1 is only tested when voice 0 fails.
                NoteChord parent = (NoteChord) allTracks.get(staffIndex);
                if (parent != null) {
                    boolean condition;

                    if (parent instanceof Beam) {
                        Beam beam = (Beam) parent;
                        NoteChord current = (NoteChord) beam.beamedChords.get(0);
                        if (current.notes.size() <= 0
                                || current.isRest()
                                || list.contains(current)) {

                            current = (NoteChord) beam.beamedChords.get(1);
                            condition = current.notes.size() > 0
                                    && current.isRest() == false
                                    && list.contains(current) == false;
                        } else {
                            condition = true;
                        }
                    } else {
                        condition = parent.notes.size() > 0
                                && parent.isRest() == false
                                && list.contains(parent) == false;
                    }

                    if (condition) {
                        return index;
                    }
                }
            }
        }

        return -1;
    }

    /**
     * Scans every column from 0 and returns the grid entry itself (the Beam, not its voice) for
     * the first column whose playable voice passes the checks; null when no column does. Because
     * pickPlayableNote returns null for a null entry, empty grid slots are skipped here.
     */
    public final NoteChord findPlayableNoteInColumn(int staffIndex) {
        for (int index = 0; index < noteGrid.size(); index++) {
            List allTracks = (List) noteGrid.get(index);
            NoteChord parent = (NoteChord) allTracks.get(staffIndex);
            NoteChord next = pickPlayableNote(parent);
            if (next != null
                    && next.notes.size() > 0
                    && next.isRest() == false
                    && tiedNotes.contains(next) == false) {

                return parent;
            }
        }

        return null;
    }

    /**
     * Same playability checks as findNextPlayableColumn, but returns the chosen voice.
     * useAlternate reads altNoteGrid at the same position, which is how callers obtain the partner
     * chord that mapTieTargets pairs with the playing chord.
     */
    public final NoteChord getPlayableNote(int columnIndex, int staffIndex, boolean useAlternate) {
        ArrayList list = tiedNotes;
        List grid = useAlternate ? altNoteGrid : noteGrid;
        NoteChord noteChord = (NoteChord) ((List) grid.get(columnIndex)).get(staffIndex);
        if (noteChord != null) {
            if (noteChord instanceof Beam) {
                Beam beam = (Beam) noteChord;
                NoteChord current = (NoteChord) beam.beamedChords.get(0);
                if (current.notes.size() > 0
                        && current.isRest() == false
                        && list.contains(current) == false) {

                    return current;
                }

                current = (NoteChord) beam.beamedChords.get(1);
                if (current.notes.size() > 0
                        && current.isRest() == false
                        && list.contains(current) == false) {

                    return current;
                }
            } else if (noteChord.notes.size() > 0
                    && noteChord.isRest() == false
                    && list.contains(noteChord) == false) {

                return noteChord;
            }
        }

        return null;
    }

    /**
     * Only a sloped chord can continue a tie. The search walks back from the column before
     * previousColumn to the nearest column where the same staff has notes; for a Beam it checks
     * the voice at index 0 when parent.voice is 1 and index 1 otherwise. The result is true when
     * any note of parent ties to that chord.
     */
    public final boolean hasTiedNoteBefore(NoteChord parent, int previousColumn, int staffIndex) {
        if (parent.sloped == false) {
            return false;
        } else {
            NoteChord stopParent;

            int index = previousColumn - 1;
            while (true) {
                if (index < 0) {
                    stopParent = null;
                    break;
                }

                // A null entry for a plain staff is not expected here; the notes size is read
                // directly.
                stopParent = (NoteChord) ((List) noteGrid.get(index)).get(staffIndex);
                if (stopParent instanceof Beam) {
                    Beam beam = (Beam) stopParent;
                    NoteChord current = (NoteChord) beam.beamedChords.get(parent.voice == 1 ? 0 : 1);
                    if (current.notes.size() > 0) {
                        stopParent = current;
                        break;
                    }
                } else if (stopParent.notes.size() > 0) {
                    break;
                }

                // Empty chords are passed over, so a tie can bridge columns in which this staff
                // has no notes.
                index--;
            }

            if (stopParent == null) {
                return false;
            } else {
                for (Object value : parent.notes) {
                    if (((Note) value).tiesTo(stopParent)) {
                        return true;
                    }
                }

                return false;
            }
        }
    }

    /**
     * Returns one entry for a plain chord and the two voices for a Beam. playColumnNotes indexes
     * the lists from both grids with the same index, so both grid entries at a position must have
     * the same shape.
     */
    public static ArrayList splitDoubleNote(NoteChord parent) {
        ArrayList list = new ArrayList<>();
        if (parent instanceof Beam == false) {
            list.add(parent);
        } else {
            Beam beam = (Beam) parent;
            list.add((NoteChord) beam.beamedChords.get(0));
            list.add((NoteChord) beam.beamedChords.get(1));
        }

        return list;
    }

    /**
     * For a Beam, the shortest fermata length among voices that have notes and are not tied away;
     * 100000 is returned when neither voice qualifies. A plain chord returns its own fermata
     * length without checks.
     */
    public final int getFirstLength(NoteChord parent) {
        ArrayList list = tiedNotes;
        if (parent instanceof Beam == false) {
            return parent.getFermataLength();
        } else {
            Beam beam = (Beam) parent;
            NoteChord current = (NoteChord) beam.beamedChords.get(0);
            int min = 100000;
            if (current.notes.size() > 0 && list.contains(current) == false) {
                min = Math.min(current.getFermataLength(), min);
            }

            current = (NoteChord) beam.beamedChords.get(1);
            if (current.notes.size() > 0 && list.contains(current) == false) {
                min = Math.min(current.getFermataLength(), min);
            }

            return min;
        }
    }

    /**
     * Same rule as getFirstLength, applied to stem length, with 100000 when neither voice of a
     * Beam qualifies.
     */
    public final int getFirstDelay(NoteChord parent) {
        ArrayList list = tiedNotes;
        if (parent instanceof Beam == false) {
            return parent.getStemLength();
        } else {
            Beam beam = (Beam) parent;
            NoteChord current = (NoteChord) beam.beamedChords.get(0);
            int min = 100000;
            if (current.notes.size() > 0 && list.contains(current) == false) {
                min = Math.min(current.getStemLength(), min);
            }

            current = (NoteChord) beam.beamedChords.get(1);
            if (current.notes.size() > 0 && list.contains(current) == false) {
                min = Math.min(current.getStemLength(), min);
            }

            return min;
        }
    }

    /**
     * Sounds every note of the chord with a non-zero tickLength at its raw pitch, with no clef or
     * transposition applied. Drum staves and staves with the NEUTRAL clef go to device channel 9;
     * other staves use their synthesizer channel for the devices as well.
     */
    public final void playRawNote(NoteChord noteChord, Staff track, byte velocity) {
        byte channel;
        if (track.instrument != Instrument.DRUM && track.clef != Clef.NEUTRAL) {
            channel = (byte) ((Integer) trackChannels.get(track)).intValue();
        } else {
            channel = 9;
        }

        int channelIndex = (Integer) trackChannels.get(track);

        for (Object value : noteChord.notes) {
            Note note = (Note) value;
            if (note.tickLength != 0) {
                // The release tick uses the chord's cachedLength rather than each note's own
                // length, so all notes of the chord end together.
                short tickLength = noteChord.cachedLength;

                System.out.println("Play raw note: " + note.pitch);

                playTrackNote(track, (byte) note.pitch, velocity);
                // A velocity of 0 or 1 sounds only on the synthesizer and is not echoed to the
                // devices.
                if (channel != -1 && velocity > 1) {
                    MidiController.getInstance().sendMidiNoteEventToDevices(channel, (byte) note.pitch, velocity, true);
                }

                TrackState trackState = new TrackState();
                trackState.trackIndex = currentTick + tickLength;
                trackState.noteValue = (byte) channelIndex;
                trackState.pendingNote = channel;
                trackState.octave = (byte) note.pitch;
                // active marks a record made here; stopPlayback skips the staff highlight removal
                // for these records but still sends their note-offs.
                trackState.active = true;

                synchronized (pendingEvents) {
                    pendingEvents.add(trackState);
                }
            }
        }
    }

    /**
     * Sounds each note with a non-zero tickLength after delay ticks and records when it ends. The
     * synthesizer uses the staff's channel from trackChannels, while highlights and devices use
     * the hand channel from getHandChannel, which is 0 or 1.
     */
    public final void playNoteWithDelay(NoteChord note, Staff staff, Clef key, byte velocity, int delay, int noteLength) {
        byte channel = getHandChannel(staff);
        int trackIndex = (Integer) trackChannels.get(staff);

        for (Object value : note.notes) {
            Note item = (Note) value;
            if (item.tickLength != 0) {
                int actualLength;
                // Sounding pitch is the written pitch, plus the staff's transposing semitones when
                // the score does not use concert pitch, ±12 for an 8va or 8vb sign, plus the
                // instrument's transposition. pitchIn 60 under 8va with transposition -2 gives 70.
                int midiValue = item.midiPitch(key);
                if (score.useConcertPitch == false) {
                    midiValue += staff.transposingSemitone;
                }

                OctaveSign octaveShift = note.octaveShift;
                int offset = octaveShift == OctaveSign.O8VA ? 12 : (octaveShift == OctaveSign.O8VB ? -12 : 0);
                midiValue += offset;
                int transposition = InstrumentTables.transpositionOf(staff.instrument);
                midiValue += transposition;
                // With noteLength -1 the note keeps its own length, or the chord's base stem
                // length when its tickLength is -1. Otherwise the release falls at delay +
                // noteLength, so a grace note with delay 40 and step 20 ends 60 ticks after
                // currentTick.
                if (noteLength == -1) {
                    actualLength = item.tickLength == -1 ? note.getBaseStemLength() : item.tickLength;
                } else {
                    actualLength = delay + noteLength;
                }

                if (delay == 0) {
                    playTrackNote(staff, (byte) midiValue, velocity);

                    if (channel != -1 && activity != null) {
                        activity.updateStaffNoteHighlight(midiValue, channel, true);
                        MidiController.getInstance().sendMidiNoteEventToDevices(channel, (byte) midiValue, velocity, true);
                    }
                } else {
                    // The tick ratio is truncated before it is scaled, so with tickResolution 60
                    // and msPerTick 125 a delay of 30 gives (int)0.5 * 125 = 0 ms and a delay of
                    // 120 gives 250 ms. Each delayed note gets its own Timer.
                    int duration = (int) ((float) delay / tickResolution) * msPerTick;
                    Timer timer = new Timer();
                    timer.schedule(new NoteTimerTask(this, staff, midiValue, velocity, 1), duration);
                }

                TrackState trackState = new TrackState();
                trackState.trackIndex = currentTick + actualLength;
                trackState.noteValue = (byte) trackIndex;
                trackState.pendingNote = channel;
                trackState.octave = (byte) midiValue;
                synchronized (pendingEvents) {
                    pendingEvents.add(trackState);
                }
            }
        }
    }

    /**
     * Sends on or off events for the playable notes of a grid entry to the devices at velocity 1,
     * using the clef from getNoteKey. Unlike playNoteWithDelay, no transposition or octave sign is
     * applied, which matches the raw pitches that showCurrentNotes hands to the screen.
     */
    public final void sendChannelNotes(NoteChord note, byte channel, boolean on) {
        Clef key = getNoteKey(note);
        ArrayList list = collectPlayableNotes(note);

        for (Object value : list) {
            int index = ((Note) value).midiPitch(key);
            MidiController.getInstance().sendMidiNoteEventToDevices(channel, (byte) index, (byte) 1, on);
        }

    }

    /**
     * Shows the pitches of the next chord pair when leftNextNote is set, otherwise those of the
     * current pair, and passes them to activity.replaceItems. Null chords are left out, so an
     * empty list is passed when all four are null; activity must be non-null.
     */
    public final void showCurrentNotes() {
        ArrayList pitches = new ArrayList<>();
        NoteChord first = leftNextNote;
        NoteChord second;
        if (first == null) {
            first = leftNote;
            second = rightNote;
        } else {
            second = rightNextNote;
        }

        ArrayList chords = new ArrayList<>();
        if (first != null) {
            chords.add(first);
        }
        if (second != null) {
            chords.add(second);
        }

        ArrayList parts = new ArrayList<>();
        for (Object value : chords) {
            if (value instanceof NoteChord) {
                parts.add((NoteChord) value);
                continue;
            }
            List pair = (List) value;
            parts.add((NoteChord) pair.get(0));
            parts.add((NoteChord) pair.get(1));
        }

        for (Object value : parts) {
            NoteChord chord = (NoteChord) value;
            Clef key = getNoteKey(chord);
            for (Object noteValue : collectPlayableNotes(chord)) {
                pitches.add(Integer.valueOf(((Note) noteValue).midiPitch(key)));
            }
        }

        activity.replaceItems(pitches);
    }

    /**
     * Does nothing until loadSynth has set synthReady. Each native call is taken under synthLock,
     * so a note from a timer thread waits while stopSynthesizer runs in stopPlayback, and after
     * that synthReady is false and the note is dropped.
     */
    public final void sendNote(byte channel, byte pitch, byte velocity, boolean on) {
        if (synthReady) {
            if (on) {
                synchronized (synthLock) {
                    noteOn(channel, pitch, velocity);
                }
            } else {
                synchronized (synthLock) {
                    noteOff(channel, pitch);
                }
            }
        }
    }

    /**
     * The staff must already be in trackChannels; the channel is read before the try block. Both
     * branches send the same note-on, and exceptions thrown while sending are printed and
     * swallowed.
     */
    public final void playTrackNote(Staff track, byte pitch, byte velocity) {
        int channel = (Integer) trackChannels.get(track);
        try {
            if (track.midiProgram == -1) {
                sendNote((byte) channel, pitch, velocity, true);
                return;
            }
            sendNote((byte) channel, pitch, velocity, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds the column holding parent and resolves the key from the altNoteGrid entry at the same
     * position. Returns Clef.G when no column yields one.
     */
    public final Clef getNoteKey(NoteChord parent) {
        for (int index = 0; index < noteGrid.size(); index++) {
            List allNotes = (List) noteGrid.get(index);
            // The first column containing parent decides the clef; when its altNoteGrid entry is
            // null the search moves on to later columns instead of returning.
            if (allNotes.contains(parent)) {
                List allAlternate = (List) altNoteGrid.get(index);
                int noteIndex = allNotes.indexOf(parent);
                NoteChord parentChord = (NoteChord) allAlternate.get(noteIndex);
                if (parentChord != null) {
                    return resolveAccidental(noteIndex, parentChord);
                }
            }
        }

        return Clef.G;
    }

    /**
     * Plays noteList one after another, note i lasting numList[i] ticks: the first sounds at once
     * and the rest through NoteTimerTask at msPerTick * (int)(start / tickResolution) ms. With sum
     * set, every note is held to the total of all lengths, as an arpeggio needs; otherwise each
     * note ends where its own slot ends.
     */
    public final void scheduleChord(ArrayList noteList, ArrayList numList, NoteChord note, Staff track, Clef key, byte velocity, boolean sum) {
        int total;
        int offset = tickResolution;
        if (sum) {
            total = 0;

            for (int index = 0; index < numList.size(); index++) {
                total += ((Integer) numList.get(index)).intValue();
            }
        } else {
            total = 0;
        }

        int start = 0;
        for (int index = 0; index < noteList.size(); index++) {
            Note item = (Note) noteList.get(index);
            int length = (Integer) numList.get(index);

            int value = item.midiPitch(key);
            // With the NEUTRAL clef the raw midiPitch is used; any other clef gets the
            // concert-pitch offset, the chord's octave sign and the instrument transposition.
            if (key != Clef.NEUTRAL) {
                int midiIndex = item.midiPitch(key);
                if (score.useConcertPitch == false) {
                    midiIndex += track.transposingSemitone;
                }

                OctaveSign octaveShift = note.octaveShift;
                int shift = octaveShift == OctaveSign.O8VA ? 12 : (octaveShift == OctaveSign.O8VB ? -12 : 0);
                midiIndex += shift;
                int transposition = InstrumentTables.transpositionOf(track.instrument);
                midiIndex += transposition;

                value = midiIndex;
            }

            if (start == 0) {
                playTrackNote(track, (byte) value, velocity);
            } else {
                int playStart = msPerTick * (int) ((float) start / offset);
                Timer timer = new Timer();
                timer.schedule(new NoteTimerTask(this, track, value, velocity, 0), playStart);
            }

            int elapsed = sum ? total : start + length;
            int finish = (int) ((float) elapsed / offset) * msPerTick;
            // The release comes 5 ms early for sum chords, for the last note and when the next
            // note repeats the same pitch, so that its note-off lands before the following
            // note-on. With tickResolution 120, msPerTick 125 and lengths 120,120,120,240, the
            // onsets fall at 0, 125, 250 and 375 ms and the last note ends at 625 - 5 = 620 ms.
            if (sum || index == noteList.size() - 1 || ((Note) noteList.get(index + 1)).pitch == item.pitch) {
                finish -= 5;
            }

            Timer stopTimer = new Timer();
            // A release at 0 ms or earlier schedules nothing, so that note is left without a
            // note-off from here.
            if (finish > 0) {
                stopTimer.schedule(new SoundTimerTask(this, track, value, 0), finish);
            }

            start += length;
        }
    }

    /**
     * Plays one column: selected is the column from noteGrid and group the same column from
     * altNoteGrid, both indexed by staff. For each staff it updates the current and next practice
     * chords of the hand staves, then sounds every non-rest voice through the tie, grace, plain or
     * ornament path. Returns the shortest fermata length among all voices of all staves, rests
     * included, or -1 when selected is empty.
     */
    public final int playColumnNotes(List selected, List group) {
        ArrayList list = tiedNotes;
        Score current = score;
        SongDetailActivity instance = activity;
        int minimum = -1;

        for (int index = 0; index < selected.size(); index++) {
            NoteChord first = (NoteChord) selected.get(index);
            NoteChord second = (NoteChord) group.get(index);

            Staff staff = (Staff) current.tracks.get(index);
            // Entry 0 of activity.trackVolumes (trackLevels without an activity) is the click volume
            // read by onBeatTick. Staff i reads entry i + 1 as a percentage, and 100 is used when
            // there are no levels or no such entry.
            List levels = instance != null ? instance.trackVolumes : trackLevels;
            int loudness = levels != null && index + 1 < levels.size()
                    ? (Integer) levels.get(index + 1)
                    : 100;

            ArrayList firstList = splitDoubleNote(first);
            ArrayList secondList = splitDoubleNote(second);
            // Per-staff minima for the two hand staves; they stay -1 when the staff had no
            // playable voice, and leftHoldTicks or rightHoldTicks then keep their earlier values.
            int smallest = -1;
            int delay = -1;

            for (int listIndex = 0; listIndex < firstList.size(); listIndex++) {
                NoteChord current2 = (NoteChord) firstList.get(listIndex);
                NoteChord current4 = (NoteChord) secondList.get(listIndex);

                // Column 0 is excluded because preparePlayback has already chosen the first hand
                // chords and their tie targets.
                boolean condition = currentColumn > 0
                        && index == rightHandTrack
                        && current2 != null
                        && current2.isRest() == false
                        && list.contains(current2) == false;

                if (condition) {
                    leftNote = current2;
                    mapTieTargets(current2, current4);
                    // The next playable chord on the same staff becomes leftNextNote and is paired
                    // with its altNoteGrid partner; when none remains, leftNextNote keeps its
                    // previous value.
                    int column = findNextPlayableColumn(currentColumn, rightHandTrack);

                    if (column != -1) {
                        leftNextNote = getPlayableNote(column, rightHandTrack, false);
                        NoteChord current3 = getPlayableNote(column, rightHandTrack, true);
                        mapTieTargets(leftNextNote, current3);
                    }

                    leftWait = 0;
                    int result = current2.getFermataLength();
                    if (smallest != -1) {
                        result = Math.min(smallest, result);
                    }

                    smallest = result;
                }

                boolean condition2 = currentColumn > 0
                        && index == leftHandTrack
                        && current2 != null
                        && current2.isRest() == false
                        && list.contains(current2) == false;

                // The same bookkeeping for the leftHandTrack staff fills rightNote, rightNextNote
                // and rightHoldTicks.
                if (condition2) {
                    rightNote = current2;
                    mapTieTargets(current2, current4);
                    int column = findNextPlayableColumn(currentColumn, leftHandTrack);

                    if (column != -1) {
                        rightNextNote = getPlayableNote(column, leftHandTrack, false);
                        NoteChord current3 = getPlayableNote(column, leftHandTrack, true);
                        mapTieTargets(rightNextNote, current3);
                    }

                    rightWait = 0;
                    int result = current2.getFermataLength();
                    if (delay != -1) {
                        result = Math.min(delay, result);
                    }

                    delay = result;
                }

                boolean condition3 = current2.isRest() == false;
                if (condition3) {
                    Clef key = current4.clef;

                    // Velocity is the chord's spacing (written by preparePlayback from dynamics)
                    // or 90 when unset, times 0.7 on a locked staff, then scaled by the staff's
                    // percentage. For example spacing 0, a locked staff and level 80 give (int)(90
                    // * 0.7) = 63, then 63 * 80 / 100 = 50.
                    int spacing = current2.spacing;
                    int threshold = spacing > 0 ? spacing : 90;
                    if (staff.locked) {
                        threshold = (int) (threshold * 0.7);
                    }

                    byte velocity = (byte) (threshold * loudness / 100);
                    boolean tiedBefore = hasTiedNoteBefore(current2, currentColumn, index);

                    // A chord that continues a tie is sounded plainly at once, without grace notes
                    // or ornaments.
                    if (tiedBefore) {
                        playNoteWithDelay(current2, staff, key, velocity, 0, -1);
                    } else if (current2.graceNotes != null && current2.graceNotes.size() > 0) {
                        // Grace notes share the span given by the first grace note's type equally,
                        // and the main chord starts after the whole span. With a span of 60 and
                        // three grace notes, step is 20, the grace notes start at 0, 20 and 40
                        // ticks with length 20 each, and the chord starts at 60.
                        int start = NotationUtil.ticksForType(((NoteChord) current2.graceNotes.get(0)).graceType, current2);
                        int step = start / current2.graceNotes.size();

                        for (int graceIndex = 0; graceIndex < current2.graceNotes.size(); graceIndex++) {
                            playNoteWithDelay((NoteChord) current2.graceNotes.get(graceIndex), staff, key, velocity, graceIndex * step, step);
                        }

                        playNoteWithDelay(current2, staff, key, velocity, start, -1);
                    } else {
                        // A hand staff is not sent to the synthesizer here. Its current pitches
                        // are sent to the devices as note-offs at velocity 32, and the next chord
                        // of that hand is lit with sendChannelNotes, so the device shows what to
                        // press next; other staves are played normally.
                        if (current2.ornament == OrnamentType.ORNAMENT_NONE) {
                            boolean isLeftOrRight = index == rightHandTrack || index == leftHandTrack;
                            if (isLeftOrRight) {
                                // In practice mode the right-hand staff uses channel 0 and the
                                // left-hand staff channel 1; outside practice mode both use the
                                // channel of rightHandStaff.
                                byte channel = instance != null && instance.isPracticeMode()
                                        ? (index == rightHandTrack ? (byte) 0 : (byte) 1)
                                        : getHandChannel(rightHandStaff);

                                for (Object value : current2.notes) {
                                    Note note2 = (Note) value;
                                    if (note2.tickLength != 0) {
                                        int midiIndex = note2.midiPitch(key);
                                        if (current.useConcertPitch == false) {
                                            midiIndex += staff.transposingSemitone;
                                        }

                                        OctaveSign octaveShift = current2.octaveShift;
                                        int shift = octaveShift == OctaveSign.O8VA
                                                ? 12
                                                : (octaveShift == OctaveSign.O8VB ? -12 : 0);

                                        midiIndex += shift;

                                        int transposition = InstrumentTables.transpositionOf(staff.instrument);
                                        midiIndex += transposition;

                                        MidiController.getInstance().sendMidiNoteEventToDevices(
                                                channel,
                                                (byte) midiIndex,
                                                (byte) 32,
                                                false);
                                    }
                                }

                                if (index == rightHandTrack && leftNextNote != null) {
                                    sendChannelNotes(leftNextNote, channel, true);
                                } else if (index == leftHandTrack && rightNextNote != null) {
                                    sendChannelNotes(rightNextNote, channel, true);
                                }
                            } else {
                                playNoteWithDelay(current2, staff, key, velocity, 0, -1);
                            }
                        } else {
                            // Finds the next chord with notes in the same staff and voice,
                            // searching every later column; it is only used as the target of a
                            // glissando.
                            NoteChord current6 = null;
                            if (currentColumn < noteGrid.size() - 1) {
                                for (int column = currentColumn + 1; column < noteGrid.size(); column++) {
                                    List allNotes = (List) noteGrid.get(column);
                                    NoteChord parentNoteChord = (NoteChord) allNotes.get(index);
                                    ArrayList pairList = new ArrayList<>();
                                    if (!(parentNoteChord instanceof Beam)) {
                                        pairList.add(parentNoteChord);
                                    } else {
                                        Beam beam = (Beam) parentNoteChord;
                                        pairList.add((NoteChord) beam.beamedChords.get(0));
                                        pairList.add((NoteChord) beam.beamedChords.get(1));
                                    }

                                    NoteChord candidate = (NoteChord) pairList.get(listIndex);
                                    if (candidate.notes.size() > 0) {
                                        current6 = candidate;
                                        break;
                                    }
                                }
                            }

                            // Per-step length in ticks for the trill and tremolo patterns below.
                            Integer val = 60;
                            // A turn uses the neighbours one pitch step above and below, with
                            // accidentals from the measure's key signature; at pitch 29 and above,
                            // or below 0, the main note is reused. A regular turn plays upper,
                            // main, lower, main and an inverted turn plays lower, main, upper,
                            // main.
                            if (current2.ornament == OrnamentType.REGULAR_TURN || current2.ornament == OrnamentType.INVERTED_TURN) {
                                Note note1 = (Note) current2.notes.get(0);

                                int maxNote = note1.pitch + 1;
                                Note maxParent;
                                if (maxNote < 29) {
                                    maxParent = new Note();
                                    maxParent.pitch = (byte) maxNote;
                                    maxParent.accidental = NotationUtil.accidentalForPitch(maxParent.pitch, current2.measure.keySignature);
                                } else {
                                    maxParent = note1;
                                }

                                int minNote = note1.pitch - 1;
                                Note minParent;
                                if (minNote >= 0) {
                                    minParent = new Note();
                                    minParent.pitch = (byte) minNote;
                                    minParent.accidental = NotationUtil.accidentalForPitch(minParent.pitch, current2.measure.keySignature);
                                } else {
                                    minParent = note1;
                                }

                                ArrayList<Note> chords = new ArrayList<>();
                                if (current2.ornament == OrnamentType.REGULAR_TURN) {
                                    chords.add(maxParent);
                                    chords.add(note1);
                                    chords.add(minParent);
                                    chords.add(note1);
                                } else {
                                    chords.add(minParent);
                                    chords.add(note1);
                                    chords.add(maxParent);
                                    chords.add(note1);
                                }

                                // The first three notes get a quarter of the length capped at 120
                                // ticks and the last gets the rest: 480 gives 120,120,120,120,
                                // while 960 gives 120,120,120,600.
                                int length = current2.getFermataLength();
                                int offset = length / 4;
                                if (offset > 120) {
                                    offset = 120;
                                }
                                int remaining = length - offset * 3;

                                ArrayList<Integer> offsets = new ArrayList<>();
                                offsets.add(offset);
                                offsets.add(offset);
                                offsets.add(offset);
                                offsets.add(remaining);

                                scheduleChord(chords, offsets, current2, staff, key, velocity, false);

                            } else if (current2.ornament != OrnamentType.UPPER_MORDENT && current2.ornament != OrnamentType.LOWER_MORDENT) {
                                // 32nd and 64th notes are too short to ornament and sound plainly.
                                // Longer notes alternate the main note with the note one step up
                                // every 60 ticks, the last note taking the remainder: 240 ticks
                                // give main, upper, main, upper at 60 each, and 250 ticks make the
                                // last note 70.
                                if (current2.ornament == OrnamentType.TRILL) {
                                    NoteType duration = current2.duration;
                                    if (duration == NoteType.T32TH || duration == NoteType.S64TH) {
                                        playNoteWithDelay(current2, staff, key, velocity, 0, -1);
                                    } else {
                                        Note note2 = (Note) current2.notes.get(0);
                                        int noteIndex2 = note2.pitch + 1;
                                        Note altParent;
                                        if (noteIndex2 < 29) {
                                            altParent = new Note();
                                            altParent.pitch = (byte) noteIndex2;
                                            altParent.accidental = NotationUtil.accidentalForPitch(altParent.pitch, current2.measure.keySignature);
                                        } else {
                                            altParent = note2;
                                        }

                                        int num = current2.getFermataLength();
                                        int frequency = num / 60;
                                        int endCount = frequency - 1;

                                        // Below 60 ticks the pattern is empty and scheduleChord
                                        // sounds nothing for this chord.
                                        int remaining = num - endCount * 60;

                                        ArrayList<Note> notes = new ArrayList<>();

                                        for (int trillIndex = 0; trillIndex < frequency; trillIndex++) {
                                            Note selected2 = trillIndex % 2 == 0 ? note2 : altParent;
                                            notes.add(selected2);
                                        }

                                        ArrayList<Integer> response = new ArrayList<>();
                                        for (int trillIdx = 0; trillIdx < endCount; trillIdx++) {
                                            response.add(val);
                                        }

                                        response.add(remaining);
                                        scheduleChord(notes, response, current2, staff, key, velocity, false);
                                    }
                                } else if (current2.ornament == OrnamentType.TREMOLO) {
                                    NoteType type = current2.duration;
                                    if (type == NoteType.T32TH || type == NoteType.S64TH) {
                                        playNoteWithDelay(current2, staff, key, velocity, 0, -1);
                                    } else {
                                        Note note2 = (Note) current2.notes.get(0);
                                        int num = current2.getFermataLength();
                                        int frequency = num / 60;
                                        int endCount = frequency - 1;
                                        int remaining = num - endCount * 60;
                                        ArrayList<Note> tremNotes = new ArrayList<>();

                                        for (int tremIndex = 0; tremIndex < frequency; tremIndex++) {
                                            tremNotes.add(note2);
                                        }

                                        ArrayList<Integer> frame = new ArrayList<>();
                                        for (int tremEnd = 0; tremEnd < endCount; tremEnd++) {
                                            frame.add(val);
                                        }

                                        frame.add(remaining);
                                        scheduleChord(tremNotes, frame, current2, staff, key, velocity, false);
                                    }
                                } else if (current2.ornament == OrnamentType.ARPEGGIO) {
                                    if (current2.duration == NoteType.S64TH) {
                                        playNoteWithDelay(current2, staff, key, velocity, 0, -1);
                                    } else {
                                        int length = current2.getFermataLength();
                                        int timeSlice = length / current2.notes.size();

                                        if (timeSlice > 60) {
                                            timeSlice = 60;
                                        }

                                        int lastNoteLength = length - (current2.notes.size() - 1) * timeSlice;
                                        ArrayList<Integer> arpFrame = new ArrayList<>();

                                        for (int arpIndex = 0; arpIndex < current2.notes.size() - 1; arpIndex++) {
                                            arpFrame.add(timeSlice);
                                        }

                                        arpFrame.add(lastNoteLength);
                                        ArrayList arpNotes = new ArrayList<>();
                                        arpNotes.addAll(current2.notes);
                                        Collections.sort(arpNotes, new SwitchedComparator(22));

                                        scheduleChord(arpNotes, arpFrame, current2, staff, key, velocity, true);
                                    }
                                } else {
                                    // A glissando runs stepwise from this chord's first pitch
                                    // toward the next chord's first pitch, stopping one step short
                                    // of it. From 10 to 14 that is 10, 11, 12, 13: span 4, each of
                                    // the first three gets length / 4 and the last gets the
                                    // remainder.
                                    if (current2.ornament == OrnamentType.GLISSANDO && current6 != null && !current6.isRest()) {
                                        Note note1 = (Note) current2.notes.get(0);
                                        Note note2 = (Note) current6.notes.get(0);
                                        if (note1.pitch != note2.pitch) {
                                            int span;
                                            ArrayList<Note> glissNotes = new ArrayList<>();
                                            if (note1.pitch < note2.pitch) {
                                                span = note2.pitch - note1.pitch;
                                                glissNotes.add(note1);
                                                for (int pitch = note1.pitch + 1; pitch < note2.pitch; pitch++) {
                                                    Note glissNote = new Note();
                                                    glissNote.pitch = (byte) pitch;
                                                    glissNote.accidental = NotationUtil.accidentalForPitch(glissNote.pitch, current2.measure.keySignature);
                                                    glissNotes.add(glissNote);
                                                }
                                            } else {
                                                span = note1.pitch - note2.pitch;
                                                glissNotes.add(note1);
                                                for (int pitch = note1.pitch - 1; pitch > note2.pitch; pitch--) {
                                                    Note glissNote = new Note();
                                                    glissNote.pitch = (byte) pitch;
                                                    glissNote.accidental = NotationUtil.accidentalForPitch(glissNote.pitch, current2.measure.keySignature);
                                                    glissNotes.add(glissNote);
                                                }
                                            }
                                            int length = current2.getFermataLength();
                                            int step = length / span;
                                            int endCount = span - 1;
                                            ArrayList<Integer> glissFrame = new ArrayList<>();
                                            int remaining = length - endCount * step;

                                            for (int pitchIdx = 0; pitchIdx < endCount; pitchIdx++) {
                                                glissFrame.add(step);
                                            }

                                            glissFrame.add(remaining);
                                            scheduleChord(glissNotes, glissFrame, current2, staff, key, velocity, false);
                                        }
                                    }
                                    // Reached for a glissando and for any other ornament not
                                    // handled above, so the chord also sounds at full length from
                                    // the start whether or not a glissando was scheduled.
                                    playNoteWithDelay(current2, staff, key, velocity, 0, -1);
                                }
                            } else {
                                // A mordent plays main, neighbour, main, with the neighbour one
                                // step up for the upper and one step down for the lower form. The
                                // first two get a quarter of the length capped at 60 and the last
                                // the rest: 480 ticks give 60, 60, 360.
                                Note note2 = (Note) current2.notes.get(0);
                                ArrayList<Note> extraList = new ArrayList<>();
                                extraList.add(note2);

                                Note neighbour;
                                if (current2.ornament == OrnamentType.UPPER_MORDENT) {
                                    int upperIndex = note2.pitch + 1;
                                    if (upperIndex < 29) {
                                        neighbour = new Note();
                                        neighbour.pitch = (byte) upperIndex;
                                        neighbour.accidental = NotationUtil.accidentalForPitch(neighbour.pitch, current2.measure.keySignature);
                                    } else {
                                        neighbour = note2;
                                    }
                                } else {
                                    int lowerIndex = note2.pitch - 1;
                                    if (lowerIndex >= 0) {
                                        neighbour = new Note();
                                        neighbour.pitch = (byte) lowerIndex;
                                        neighbour.accidental = NotationUtil.accidentalForPitch(neighbour.pitch, current2.measure.keySignature);
                                    } else {
                                        neighbour = note2;
                                    }
                                }
                                extraList.add(neighbour);
                                extraList.add(note2);

                                int length = current2.getFermataLength();
                                int step = length / 4;
                                if (step > 60) {
                                    step = 60;
                                }
                                int leftover = length - step * 2;

                                ArrayList<Integer> offsetList = new ArrayList<>();
                                offsetList.add(step);
                                offsetList.add(step);
                                offsetList.add(leftover);
                                scheduleChord(extraList, offsetList, current2, staff, key, velocity, false);
                            }
                        }
                    }
                }

                // Rests count toward the column minimum too, so a column of rests still returns
                // how long it lasts.
                int delayVal = current2.getFermataLength();
                if (minimum != -1) {
                    delayVal = Math.min(minimum, delayVal);
                }
                minimum = delayVal;
            }

            if (smallest != -1) {
                leftHoldTicks = smallest;
            }

            if (delay != -1) {
                rightHoldTicks = delay;
            }
        }

        return minimum;
    }

    /**
     * Sounds a short preview of a pitch on synthesizer channel 15 for 500 ms. Channels are rebuilt
     * when their count no longer matches the unlocked staves, and the synthesizer is loaded on
     * first use.
     */
    public final void playKeyPreview(int value) {
        ArrayList list = trackList;
        if (list == null || list.size() != score.unlockedStaves().size()) {
            initTrackChannels();
        }

        if (libraryLoaded == false) {
            loadSynth();
        }

        synchronized (scheduledKeys) {
            ArrayList<String> targetKeys = new ArrayList<>();

            ArrayList keyList = scheduledKeys;
            for (Object entry : keyList) {
                String key = (String) entry;
                // Any preview of the same pitch still sounding is ended first; the trailing dash
                // keeps pitch 6 from matching a key such as "60-1234".
                if (key.startsWith(value + "-")) {
                    sendNote((byte) 15, (byte) value, (byte) 127, false);
                    targetKeys.add(key);
                }
            }

            scheduledKeys.removeAll(targetKeys);
        }

        sendNote((byte) 15, (byte) value, (byte) 63, true);
        // A random suffix tells apart repeated previews of the same pitch, so the SoundTimerTask
        // for an older one can find its own key.
        String keyValue = value + "-" + ((int) (Math.random() * 10000.0));
        synchronized (scheduledKeys) {
            scheduledKeys.add(keyValue);
        }

        Timer timer = new Timer();
        timer.schedule(new SoundTimerTask(this, keyValue, value, 1), 500L);
    }

    /**
     * Merges ties: walking columns from last to 1, each note of a sloped chord that ties to the
     * nearest earlier chord with notes in the same staff and voice is removed, and its length is
     * added to the matching note there. Chords left empty go into tiedNotes, which makes every
     * playable-note method skip them.
     */
    public final void updateTiedNotes() {
        ArrayList list = tiedNotes;
        list.clear();

        int index = noteGrid.size() - 1;

        // Back-to-front order lets chains accumulate: for chords A, B, C with fermata lengths 480
        // and 480 and C's note 240, B's note becomes 720 first, then A's note becomes 480 + 720 =
        // 1200.
        while (index > 0) {
            List allNotes = (List) noteGrid.get(index);
            for (int trackIdx = 0; trackIdx < allNotes.size(); trackIdx++) {
                if (allNotes.get(trackIdx) instanceof Beam == false) {
                    NoteChord noteChord = (NoteChord) allNotes.get(trackIdx);
                    if (noteChord.sloped) {
                        NoteChord glissChord = null;

                        for (int index2 = index - 1; index2 >= 0; index2--) {
                            glissChord = (NoteChord) ((List) noteGrid.get(index2)).get(trackIdx);
                            if (glissChord.notes.size() > 0) {
                                break;
                            }
                        }

                        ArrayList tiedNoteList = new ArrayList<>();
                        for (Object value : noteChord.notes) {
                            Note note = (Note) value;
                            if (glissChord != null && note.tiesTo(glissChord)) {
                                // A note length of -1 means the note takes the chord's length.
                                short length = note.tickLength;
                                if (length == -1) {
                                    length = noteChord.getLength();
                                }

                                glissChord.findNote(note.pitch).tickLength = (short) (glissChord.getFermataLength() + length);
                                tiedNoteList.add(note);
                            }
                        }

                        noteChord.notes.removeAll(tiedNoteList);
                        if (noteChord.notes.size() == 0) {
                            list.add(noteChord);
                        }
                    }
                } else {
                    Beam beam = (Beam) allNotes.get(trackIdx);

                    for (int glissIdx = 0; glissIdx < beam.beamedChords.size(); glissIdx++) {
                        NoteChord noteChord = (NoteChord) beam.beamedChords.get(glissIdx);
                        if (noteChord.sloped) {
                            NoteChord glissChord = null;

                            for (int glissIdx2 = index - 1; glissIdx2 >= 0; glissIdx2--) {
                                glissChord = (NoteChord) ((Beam) ((List) noteGrid.get(glissIdx2)).get(trackIdx)).beamedChords.get(glissIdx);
                                if (glissChord.notes.size() > 0) {
                                    break;
                                }
                            }

                            ArrayList tiedNoteList = new ArrayList<>();

                            for (Object value : noteChord.notes) {
                                Note note = (Note) value;
                                if (glissChord != null && note.tiesTo(glissChord)) {
                                    short length = note.tickLength;
                                    if (length == -1) {
                                        length = noteChord.getLength();
                                    }

                                    glissChord.findNote(note.pitch).tickLength = (short) (glissChord.getFermataLength() + length);
                                    tiedNoteList.add(note);
                                }
                            }

                            noteChord.notes.removeAll(tiedNoteList);
                            if (noteChord.notes.size() == 0) {
                                list.add(noteChord);
                            }
                        }
                    }
                }
            }

            index--;
        }
    }

    /**
     * In mode 0, sends a note-off for each pitch in pendingKeys on channel trackList.size() + 1,
     * so initTrackChannels must have set trackList. Otherwise stops and releases every
     * MediaPlayer, ignoring failures, and deletes the pending files, each list under its own lock.
     */
    public final void clearPendingNotes() {
        if (mode == 0) {
            ArrayList keys = pendingKeys;
            if (keys.size() > 0) {
                for (Object next : keys) {
                    int targetNote = (Integer) next;
                    int offset = trackList.size() + 1;
                    sendNote((byte) offset, (byte) targetNote, (byte) 64, false);
                }
            }
        } else {
            synchronized (activePlayers) {
                ArrayList mediaPlayers = activePlayers;
                for (Object value : mediaPlayers) {
                    MediaPlayer player = (MediaPlayer) value;
                    try {
                        player.stop();
                        player.release();
                    } catch (Exception e) {
                    }
                }

                activePlayers.clear();
            }

            synchronized (pendingFiles) {
                ArrayList fileList = pendingFiles;
                for (Object file : fileList) {
                    ((File) file).delete();
                }

                pendingFiles.clear();
            }
        }
    }

    /**
     * Pending synth notes are released while synthReady still lets sendNote through.
     * stopSynthesizer runs last under synthLock, and after that sendNote does nothing until the
     * next start loads the synthesizer again.
     */
    public final void stopPlayback() {
        System.gc();
        stopped = true;

        // The two tie maps are only reset in mode 1.
        if (mode == 1) {
            lastNoteMap.clear();
            cachedTieMap.clear();
        }

        clearPendingNotes();
        synchronized (pendingEvents) {
            ArrayList events = pendingEvents;
            // Every recorded release is sent now, whatever its tick, on its synthesizer channel.
            // The device note-off goes out only when there is an activity, and the highlight is
            // removed only for records not on channel 9 and not marked active.
            for (Object value : events) {
                TrackState state = (TrackState) value;
                sendNote(state.noteValue, state.octave, (byte) 127, false);

                SongDetailActivity instance = activity;
                if (instance != null) {
                    byte pending = state.pendingNote;
                    if (pending != -1) {
                        if (pending != 9 && state.active == false) {
                            instance.updateStaffNoteHighlight(state.octave, pending, false);
                        }

                        MidiController.getInstance().sendMidiNoteEventToDevices(state.pendingNote, state.octave, (byte) 32, false);
                    }
                }
            }
        }

        synchronized (pendingCallbacks) {
            ArrayList callbacks = pendingCallbacks;
            for (Object value : callbacks) {
                Object callback = value;
                try {
                    callback.getClass();
                    throw null;
                } catch (Exception e) {
                }
            }
        }

        // Releases the device guide lights. With practiceMode 2 it uses the current and next
        // chords of each hand (channels 0 and 1 in practice mode, or the right-hand channel for
        // leftNote and leftNextNote only); otherwise it uses the leftPitches and rightPitches
        // lists.
        if (activity != null) {
            int handMode = activity.practiceMode;
            SongDetailActivity instance = SongDetailActivity.activeInstance;
            if (handMode == 2) {
                if (activity.isPracticeMode()) {
                    if (leftNote != null) {
                        sendChannelNotes(leftNote, (byte) 0, false);
                    }
                    if (leftNextNote != null) {
                        sendChannelNotes(leftNextNote, (byte) 0, false);
                    }
                    if (rightNote != null) {
                        sendChannelNotes(rightNote, (byte) 1, false);
                    }
                    if (rightNextNote != null) {
                        sendChannelNotes(rightNextNote, (byte) 1, false);
                    }
                } else if (rightHandStaff != null) {
                    byte channel = getHandChannel(rightHandStaff);
                    if (leftNote != null) {
                        sendChannelNotes(leftNote, channel, false);
                    }
                    if (leftNextNote != null) {
                        sendChannelNotes(leftNextNote, channel, false);
                    }
                }
            } else if (activity.isPracticeMode()) {
                if (leftPitches != null) {
                    ArrayList pitchesList = leftPitches;
                    for (Object pitch : pitchesList) {
                        int targetPitch = (Integer) pitch;
                        MidiController.getInstance().sendMidiNoteEventToDevices((byte) 0, (byte) targetPitch, (byte) 32, false);
                    }
                }

                if (rightPitches != null) {
                    ArrayList pitchesList = rightPitches;
                    for (Object pitch : pitchesList) {
                        int targetPitch = (Integer) pitch;
                        MidiController.getInstance().sendMidiNoteEventToDevices((byte) 1, (byte) targetPitch, (byte) 32, false);
                    }
                }
            } else if (leftPitches != null) {
                byte channel = getHandChannel(rightHandStaff);
                ArrayList pitchesList = leftPitches;
                for (Object pitch : pitchesList) {
                    int targetPitch = (Integer) pitch;
                    MidiController.getInstance().sendMidiNoteEventToDevices(channel, (byte) targetPitch, (byte) 32, false);
                }
            }
        }

        synchronized (tempFiles) {
            ArrayList fileList = tempFiles;
            for (Object file : fileList) {
                ((File) file).delete();
            }

            tempFiles.clear();
        }

        // Cancelling the timer stops further SongTickTask runs; a task already running is not
        // interrupted.
        if (playbackTimer != null) {
            playbackTimer.cancel();
        }

        // synthReady and libraryLoaded are cleared together, so the next preparePlayback or
        // playKeyPreview loads the synthesizer again.
        if (synthReady) {
            synchronized (synthLock) {
                stopSynthesizer();
            }

            synthReady = false;
            libraryLoaded = false;
        }
    }

    /**
     * Called once per step; advances tickAccumulator by tickResolution and, once the lead-in has
     * passed, shows the notes of the column at playColumn. tickCountdown counts up to 0 through
     * the previous column's length; at the end of the grid it restarts from column 0 only while
     * isLeftHandOn is set.
     */
    public final void updateNoteHighlights() {
        Score current = score;
        int offset = tickResolution;
        SongDetailActivity instance = activity;
        if (instance == null) {
            return;
        } else {
            Handler handler = instance.uiHandler;
            tickAccumulator += offset;

            if (tickAccumulator >= tickLimit) {
                if (tickCountdown < 0) {
                    tickCountdown += offset;
                } else if (playColumn == noteGrid.size()) {
                    if (instance.isLeftHandOn) {
                        playColumn = 0;
                    }
                } else {
                    List altList = (List) altNoteGrid.get(playColumn);
                    List allList = (List) noteGrid.get(playColumn);

                    int minimum = -1;
                    for (int index = 0; index < allList.size(); index++) {
                        NoteChord noteChord = (NoteChord) allList.get(index);
                        NoteChord altChord = (NoteChord) altList.get(index);
                        Staff staff = (Staff) current.tracks.get(index);

                        ArrayList noteList = new ArrayList<>();
                        ArrayList altList2 = new ArrayList<>();

                        if (noteChord instanceof Beam == false) {
                            noteList.add(noteChord);
                            altList2.add(altChord);
                        } else {
                            Beam beam = (Beam) noteChord;
                            noteList.add((NoteChord) beam.beamedChords.get(0));
                            noteList.add((NoteChord) beam.beamedChords.get(1));

                            Beam altBeam = (Beam) altChord;
                            altList2.add((NoteChord) altBeam.beamedChords.get(0));
                            altList2.add((NoteChord) altBeam.beamedChords.get(1));
                        }

                        for (int listIndex = 0; listIndex < noteList.size(); listIndex++) {
                            NoteChord first = (NoteChord) noteList.get(listIndex);
                            NoteChord second = (NoteChord) altList2.get(listIndex);

                            // Labels are only made for non-rest chords that do not continue a tie,
                            // on the hand staves or on any staff when hints are shown.
                            if (first.isRest() == false) {
                                Clef key = resolveAccidental(index, second);
                                if (instance.hintsShown || index == rightHandTrack || index == leftHandTrack) {
                                    if (hasTiedNoteBefore(first, playColumn, index) == false) {
                                        int lowest = first.lowestNote().midiPitch(key);
                                        int highest = first.highestNote().midiPitch(key);
                                        int midPoint = instance.computeOctaveShift(lowest, highest);

                                        noteXPositions.put(first, midPoint);

                                        for (Object value : first.notes) {
                                            Note note = (Note) value;
                                            if (note.tickLength != 0) {
                                                int midiIndex = note.midiPitch(key);
                                                if (current.useConcertPitch == false) {
                                                    midiIndex += staff.transposingSemitone;
                                                }

                                                OctaveSign octaveShift = first.octaveShift;
                                                int offsetValue = octaveShift == OctaveSign.O8VA
                                                        ? 12
                                                        : (octaveShift == OctaveSign.O8VB ? -12 : 0);

                                                midiIndex += offsetValue;

                                                int transposition = InstrumentTables.transpositionOf(staff.instrument);
                                                midiIndex += transposition;

                                                // Two label modes: during auto play the hand
                                                // channels follow practice mode as in
                                                // playColumnNotes, while in follow mode each staff
                                                // uses its own hand channel. In both, a label is
                                                // posted only when the pitch lies in the visible key
                                                // window [startAt, startAt + staffKeyOffset), at
                                                // position midiIndex - startAt; with startAt 48 and
                                                // staffKeyOffset 24, pitches 48 to 71 are shown.
                                                if (instance.autoPlayActive && instance.hintsShown) {
                                                    byte channel;

                                                    if (instance.isPracticeMode()) {
                                                        channel = index == rightHandTrack ? (byte) 0 : (byte) 1;
                                                    } else {
                                                        channel = getHandChannel(rightHandStaff);
                                                    }

                                                    String label = note.displayName(key);
                                                    int startAt = instance.computeNoteLimit(instance.currentClef, midPoint);
                                                    if (midiIndex >= startAt && midiIndex < instance.staffKeyOffset + startAt) {
                                                        handler.post(new FloatingLabelAnimator(
                                                                instance,
                                                                midiIndex - startAt,
                                                                label,
                                                                channel,
                                                                midiIndex));
                                                    }
                                                } else if (instance.followPlayback && instance.hintsShown) {
                                                    byte channel = getHandChannel(staff);
                                                    String label = note.displayName(key);
                                                    int startAt = instance.computeNoteLimit(instance.currentClef, midPoint);

                                                    if (midiIndex >= startAt && midiIndex < instance.staffKeyOffset + startAt) {
                                                        handler.post(new FloatingLabelAnimator(
                                                                instance,
                                                                midiIndex - startAt,
                                                                label,
                                                                channel,
                                                                midiIndex));
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            // The minimum uses the whole grid entry's fermata length, not the
                            // voice's, so a Beam counts once per voice with the same value.
                            int ticksLength = noteChord.getFermataLength();
                            if (minimum != -1) {
                                ticksLength = Math.min(minimum, ticksLength);
                            }

                            minimum = ticksLength;
                        }
                    }

                    playColumn++;
                    // The next column waits for the shortest chord: with tickResolution 60 and
                    // minimum 240, tickCountdown becomes -180 and rises through -120, -60 and 0,
                    // so the fourth call after this one shows the next column.
                    tickCountdown = -(minimum - offset);
                }
            }
        }
    }

    public final void preparePlayback() {
        SongDetailActivity instance = activity;
        Integer.parseInt(((AudioManager) AppSettings.appContext.getSystemService("audio"))
                .getProperty("android.media.property.OUTPUT_FRAMES_PER_BUFFER"));
        // Instrument for chord playback, taken from the settings' program number.
        defaultInstrument = InstrumentTables.instrumentForProgram(AppSettings.chordPlaybackSound);
        Score current = score;

        // Last measure that carries a chord symbol
        Measure selectedBar = null;
        search:
        for (int targetBar = current.maxBarCount() - 1; targetBar >= 0; targetBar--) {
            for (Object trackValue : current.tracks) {
                Staff staff = (Staff) trackValue;
                if (targetBar < staff.bars.size()) {
                    Measure currentBar = (Measure) staff.bars.get(targetBar);
                    for (Object chordValue : currentBar.notes) {
                        if (((NoteChord) chordValue).chordSymbol != null) {
                            selectedBar = currentBar;
                            break search;
                        }
                    }
                }
            }
        }

        if (selectedBar != null) {
            // The last chord symbol in that measure, scanning from the end, becomes the player's
            // harmony.
            for (int noteIndex = selectedBar.notes.size() - 1; noteIndex >= 0; noteIndex--) {
                NoteChord noteChord = (NoteChord) selectedBar.notes.get(noteIndex);
                if (noteChord.chordSymbol != null) {
                    harmony = noteChord.chordSymbol;
                    noteChord.getLength();

                    for (int nextIndex = noteIndex + 1; nextIndex < selectedBar.notes.size(); nextIndex++) {
                        ((NoteChord) selectedBar.notes.get(nextIndex)).getLength();
                    }
                    break;
                }
            }
        }

        // Dynamics pass: the outer loop runs over the entries of a column (the staves) and the
        // inner loop over the columns. When an entry carries a dynamic, the walk looks ahead in
        // the same staff to the next dynamic, or to the last column when there is none.
        int columnCount = noteGrid.size() > 0 ? ((List) noteGrid.get(0)).size() : 0;
        for (int column = 0; column < columnCount; column++) {
            for (int track = 0; track < noteGrid.size(); track++) {
                NoteChord selectedNote = (NoteChord) ((List) noteGrid.get(track)).get(column);
                Dynamics initialDynamic = getDynamics(selectedNote);
                Dynamics currentDynamic = Dynamics.DYNAMICS_NONE;
                if (initialDynamic != currentDynamic) {
                    int startVelocity = NotationUtil.dynamicVelocity(initialDynamic);
                    int index = track + 1;
                    int nextVelocity = 0;

                    while (true) {
                        if (index >= noteGrid.size()) {
                            index = -1;
                            break;
                        }

                        NoteChord candidate = (NoteChord) ((List) noteGrid.get(index)).get(column);
                        boolean gradualChange;
                        if (candidate instanceof Beam == false) {
                            gradualChange = candidate.gradualChangeEnd == 1;
                        } else {
                            Beam beam = (Beam) candidate;
                            gradualChange = ((NoteChord) beam.beamedChords.get(0)).gradualChangeEnd == 1;
                        }

                        // Interpolation is turned on as soon as any visited entry, the one
                        // carrying the next dynamic included, is not marked as the end of a
                        // gradual change.
                        if (gradualChange == false) {
                            nextVelocity = 1;
                        }

                        Dynamics candidateDynamic = getDynamics(candidate);
                        if (candidateDynamic != currentDynamic) {
                            currentDynamic = candidateDynamic;
                            break;
                        }

                        index++;
                    }

                    if (index == -1) {
                        index = noteGrid.size() - 1;
                    }

                    // With interpolation, the spacings step linearly from one dynamic toward the
                    // next. If dynamicVelocity gave 50 and 90 for dynamics four columns apart, the
                    // increment is 10 and the columns get 50, 60, 70, 80, 90; without
                    // interpolation they all get 50. The end column is written as well and is
                    // rewritten when its own dynamic is processed.
                    int increment = 0;
                    if (nextVelocity != 0) {
                        int endVelocity = NotationUtil.dynamicVelocity(currentDynamic);
                        increment = (endVelocity - startVelocity) / (index - track);
                    }

                    for (int gradualIndex = track; gradualIndex <= index; gradualIndex++) {
                        NoteChord updatedNote = (NoteChord) ((List) noteGrid.get(gradualIndex)).get(column);
                        short spacingValue = (short) ((gradualIndex - track) * increment + startVelocity);

                        if (updatedNote instanceof Beam == false) {
                            updatedNote.spacing = spacingValue;
                        } else {
                            Beam beam = (Beam) updatedNote;
                            ((NoteChord) beam.beamedChords.get(0)).spacing = spacingValue;
                            ((NoteChord) beam.beamedChords.get(1)).spacing = spacingValue;
                        }
                    }
                }
            }
        }

        for (int row = 0; row < noteGrid.size(); row++) {
            List rowList = (List) noteGrid.get(row);
            for (int index = 0; index < rowList.size(); index++) {
                NoteChord noteChord = (NoteChord) rowList.get(index);
                // Articulations are applied after the velocities are set, to every grid entry.
                NotationUtil.applyArticulations(noteChord);
            }
        }

        stopped = false;
        // Ties are merged before the first hand chords are picked below, because the pickers skip
        // chords in tiedNotes.
        updateTiedNotes();

        // When the score has an original, the same back-to-front tie merge runs over originalGrid,
        // collecting emptied chords in removedNotes; it is skipped when ties is empty.
        if (current.original != null) {
            ArrayList list = removedNotes;
            ArrayList blockList = originalGrid;
            if (ties.size() != 0) {
                list.clear();
                int rowIndex = blockList.size() - 1;
                while (rowIndex > 0) {
                    List rowList = (List) blockList.get(rowIndex);
                    for (int colIndex = 0; colIndex < rowList.size(); colIndex++) {
                        if (rowList.get(colIndex) instanceof Beam == false) {
                            NoteChord noteChord = (NoteChord) rowList.get(colIndex);
                            if (noteChord.sloped) {
                                NoteChord matchChord = null;

                                for (int matchIndex = rowIndex - 1; matchIndex >= 0; matchIndex--) {
                                    List matchList = (List) blockList.get(matchIndex);
                                    matchChord = (NoteChord) matchList.get(colIndex);
                                    if (matchChord.notes.size() > 0) {
                                        break;
                                    }
                                }

                                ArrayList noteList = new ArrayList<>();

                                for (Object value : noteChord.notes) {
                                    Note note = (Note) value;
                                    if (matchChord != null && note.tiesTo(matchChord)) {
                                        short length = note.tickLength;
                                        if (length == -1) {
                                            length = noteChord.getLength();
                                        }

                                        matchChord.findNote(note.pitch).tickLength = (short) (matchChord.getFermataLength() + length);
                                        noteList.add(note);
                                    }

                                }

                                noteChord.notes.removeAll(noteList);
                                if (noteChord.notes.size() == 0) {
                                    list.add(noteChord);
                                }
                            }
                        } else {
                            Beam beam = (Beam) rowList.get(colIndex);
                            for (int beamIndex = 0; beamIndex < beam.beamedChords.size(); beamIndex++) {
                                NoteChord noteChord = (NoteChord) beam.beamedChords.get(beamIndex);
                                if (noteChord.sloped) {
                                    NoteChord matchChord = null;
                                    for (int matchIndex = rowIndex - 1; matchIndex >= 0; matchIndex--) {
                                        List matchRow = (List) blockList.get(matchIndex);
                                        Beam matchBeam = (Beam) matchRow.get(colIndex);
                                        matchChord = (NoteChord) matchBeam.beamedChords.get(beamIndex);
                                        if (matchChord.notes.size() > 0) {
                                            break;
                                        }
                                    }

                                    ArrayList matchedNotes = new ArrayList<>();

                                    for (Object value : noteChord.notes) {
                                        Note note = (Note) value;
                                        if (matchChord != null && note.tiesTo(matchChord)) {
                                            short length = note.tickLength;
                                            if (length == -1) {
                                                length = noteChord.getLength();
                                            }

                                            matchChord.findNote(note.pitch).tickLength = (short) (matchChord.getFermataLength() + length);
                                            matchedNotes.add(note);
                                        }
                                    }

                                    noteChord.notes.removeAll(matchedNotes);
                                    if (noteChord.notes.size() == 0) {
                                        list.add(noteChord);
                                    }
                                }
                            }
                        }
                    }

                    rowIndex--;
                }
            }
        }

        if (libraryLoaded == false) {
            loadSynth();
        }

        pendingKeys.clear();
        currentColumn = 0;
        playColumn = 0;

        // Timing from the tempo: at tempo 120 and beatDivisor 4, a beat is 0.5 s, secondsPerTick
        // is 0.125 and msPerTick is (int)(125 + 0.9) = 125, while lookaheadTicks is (int)(2 /
        // 0.125) * tickResolution = 16 * tickResolution.
        float delay = 60.0F / current.tempo;
        secondsPerTick = delay / beatDivisor;
        msPerTick = (int) (secondsPerTick * 1000.0F + 0.9F);
        lookaheadTicks = (int) (2.0F / secondsPerTick) * tickResolution;

        if (mode == 1 && noteGrid.size() > 0) {
            new MidiRenderTask(this, 0, current.tempo).start();
        }

        // A full-measure rest gets its fermata length set to the measure length, so column
        // minimums and updateNoteHighlights wait out the whole bar.
        for (Object rowValue : noteGrid) {
            List rowList = (List) rowValue;
            for (int colIndex = 0; colIndex < rowList.size(); colIndex++) {
                NoteChord chordInfo = (NoteChord) rowList.get(colIndex);
                if (chordInfo instanceof Beam == false) {
                    if (chordInfo.isFullMeasureRest()) {
                        chordInfo.cachedFermataLength = chordInfo.getLength();
                    }
                } else {
                    Beam beam = (Beam) chordInfo;
                    NoteChord firstBeam = (NoteChord) beam.beamedChords.get(0);
                    if (firstBeam.isFullMeasureRest()) {
                        firstBeam.cachedFermataLength = firstBeam.getLength();
                    }
                    NoteChord secondBeam = (NoteChord) beam.beamedChords.get(1);
                    if (secondBeam.isFullMeasureRest()) {
                        secondBeam.cachedFermataLength = secondBeam.getLength();
                    }
                }
            }
        }

        int rightTrack = rightHandTrack;
        if (rightTrack != -1) {
            leftWait = 0;
            rightWait = 0;

            // When the first playable right-hand chord is in column 0 it becomes the current chord
            // with its successor as the next; otherwise there is no current chord yet and that
            // first chord becomes the next one to press.
            int trackIdx = findNextPlayableColumn(-1, rightTrack);
            NoteChord leftCandidate = findPlayableNoteInColumn(rightHandTrack);
            if (trackIdx == 0) {
                leftNote = leftCandidate;
                NoteChord parentChord = getPlayableNote(trackIdx, rightHandTrack, true);
                mapTieTargets(leftNote, parentChord);

                int nextIdx = findNextPlayableColumn(trackIdx, rightHandTrack);
                if (nextIdx != -1) {
                    leftNextNote = getPlayableNote(nextIdx, rightHandTrack, false);
                    parentChord = getPlayableNote(nextIdx, rightHandTrack, true);
                    mapTieTargets(leftNextNote, parentChord);
                }

                leftHoldTicks = getFirstLength(leftNote);
            } else {
                leftNote = null;
                leftNextNote = leftCandidate;
                NoteChord parentChord = getPlayableNote(trackIdx, rightHandTrack, true);
                mapTieTargets(leftNextNote, parentChord);
            }

            // Only practice mode follows the left-hand staff as well, filling rightNote and
            // rightNextNote the same way.
            if (instance != null && instance.isPracticeMode()) {
                int leftIdx = findNextPlayableColumn(-1, leftHandTrack);
                NoteChord rightCandidate = findPlayableNoteInColumn(leftHandTrack);
                if (leftIdx == 0) {
                    rightNote = rightCandidate;
                    NoteChord parentChord = getPlayableNote(leftIdx, leftHandTrack, true);
                    mapTieTargets(rightNote, parentChord);

                    int nextIdx = findNextPlayableColumn(leftIdx, leftHandTrack);
                    if (nextIdx != -1) {
                        rightNextNote = getPlayableNote(nextIdx, leftHandTrack, false);
                        parentChord = getPlayableNote(nextIdx, leftHandTrack, true);
                        mapTieTargets(rightNextNote, parentChord);
                    }

                    rightHoldTicks = getFirstLength(rightNote);
                } else {
                    rightNote = null;
                    rightNextNote = rightCandidate;
                    NoteChord parentChord = getPlayableNote(leftIdx, leftHandTrack, true);
                    mapTieTargets(rightNextNote, parentChord);
                }
            }

            int currentMode = instrumentMode;
            SongDetailActivity activeInstance = SongDetailActivity.activeInstance;
            // With instrumentMode 0 the layout scrolls to the alternate chords of the current
            // column, which is 0 here.
            if (currentMode == 0) {
                List noteList = (List) altNoteGrid.get(currentColumn);
                arranger.scrollToChords(noteList);
            }

            tickAccumulator = 0;
        }

        if (instance != null) {
            showCurrentNotes();

            // Lights the first chord of each hand on the devices: the current chord, or the next
            // one when no current chord exists. The right-hand staff uses channel 0 in practice
            // mode and its hand channel otherwise, and the left-hand staff always uses channel 1.
            if (leftNote != null || leftNextNote != null) {
                byte channel2;
                if (instance.isPracticeMode()) {
                    channel2 = 0;
                } else {
                    channel2 = getHandChannel(rightHandStaff);
                }

                NoteChord parentChord = leftNote == null ? leftNextNote : leftNote;
                sendChannelNotes(parentChord, channel2, true);
            }

            if (rightNote != null || rightNextNote != null) {
                NoteChord parentChord = rightNote == null ? rightNextNote : rightNote;
                sendChannelNotes(parentChord, (byte) 1, true);
            }
        }

        currentTick = 0;
        pendingOffset = 0;
        countdownBeats = startBar;

        // These collections are cleared on every start, so each must already be non-null here.
        activeNotesA.clear();
        activeNotesB.clear();
        activeNotesC.clear();
        activeNotesD.clear();
        activeNotesE.clear();

        pendingOn.clear();
        pendingOff.clear();
        pendingProgram.clear();

        // Device channels 0 and 1 are set to program 0 before the original score's staves get
        // their own programs on their assigned channels.
        MidiController.getInstance().sendProgramChange((byte) 0, (byte) 0);
        MidiController.getInstance().sendProgramChange((byte) 1, (byte) 0);

        Score original = current.original;
        if (original != null) {
            for (Object trackValue : original.tracks) {
                Staff track = (Staff) trackValue;
                Instrument trackInstrument = track.instrument;
                if (trackInstrument != Instrument.DRUM && track.clef != Clef.NEUTRAL) {
                    int val2 = track.midiProgram;
                    if (val2 == -1) {
                        int position = InstrumentTables.indexOfInstrument(trackInstrument);
                        val2 = InstrumentTables.instrumentCodes[position] - 1;
                    }

                    MidiController.getInstance().sendProgramChange((byte) ((Integer) trackChannels.get(track)).intValue(), (byte) val2);
                }
            }
        }

        // Timer rejects a period of 0, so a msPerTick of 0 leaves playback without a tick timer.
        // The first SongTickTask fires after one second.
        if (msPerTick > 0) {
            playbackTimer = new Timer();
            playbackTimer.schedule(new SongTickTask(this, 1), 1000L, msPerTick);
        }
    }

    /**
     * Metronome step: counts down the count-in, posts the scan or beat label, and sounds the click
     * on channel 9 at pitch 56 for both the synthesizer and the devices. flag picks the accented
     * level: volume 50 gives velocity 60 with flag set and 40 without.
     */
    public final void onBeatTick(boolean flag) {
        float volume;

        int beats = countdownBeats;
        if (beats > 0) {
            SongDetailActivity instance = activity;
            String beatNumber = String.valueOf(beats);
            instance.uiHandler.post(new SongDetailLabelTask(instance, beatNumber, 1));
            countdownBeats--;
        }

        boolean condition = currentTick < tickLimit;
        if (condition) {
            SongDetailActivity instance = activity;
            instance.uiHandler.post(new ScanStopTask(instance, 0));
        } else if ("lesson_bs".equals(score.genre)) {
            if (seekTicks < 0) {
                StaffLayoutManager layout = arranger;
                int offsetTicks = startTick + pendingOffset;
                Score current = score;
                // The beat index is the playing offset in ticks divided by the ticks of one beat,
                // minus a pickup measure when there is one: offset 1440 with 480-tick beats gives
                // 3, and with a 240-tick pickup gives (1440 - 240) / 480 = 2.
                short beatTicks = Score.simplifyTimeSignature(current.timeSignature).getTicks();
                int beatIndex;
                if (current.usePickupMeasure) {
                    beatIndex = (offsetTicks - current.pickupTimeSignature.getTicks()) / beatTicks;
                } else {
                    beatIndex = offsetTicks / beatTicks;
                }

                boolean rhythmOn = measureRhythmOn;
                ArrayList measureStarts = layout.beatStartIndices;
                SongDetailActivity layoutActivity = layout.songActivity;
                if (beatIndex >= 0) {
                    int measureIndex = measureStarts.size() - 1;
                    // Walks back to the last measure whose start beat is at or below beatIndex. A
                    // beat before the first measure start shows nothing.
                    while (measureIndex >= 0 && ((Integer) measureStarts.get(measureIndex)).intValue() > beatIndex) {
                        measureIndex--;
                    }

                    List positions;
                    int beatInMeasure;
                    if (measureIndex >= 0) {
                        positions = (List) layout.measureNotePositions.get(measureIndex);
                        beatInMeasure = beatIndex - ((Integer) measureStarts.get(measureIndex)).intValue();
                    } else {
                        positions = null;
                        beatInMeasure = 0;
                        measureIndex = 0;
                    }

                    if (positions != null && beatInMeasure < positions.size()) {
                        Score layoutScore = layout.song;
                        RhythmValue timeSignature = layoutScore.timeSignature;
                        // Beat numbers are shown only for time signatures with a denominator of 4.
                        // With the measure rhythm on, beat 5 of a 4/4 measure gives 5 % 4 + 1 = 2;
                        // with it off the label is always 2.
                        if (timeSignature.denominator == 4) {
                            int beatNumber;
                            if (rhythmOn) {
                                beatNumber = beatInMeasure % timeSignature.numerator + 1;
                            } else {
                                beatNumber = 2;
                            }

                            int scrollMode = layoutActivity.displayMode;
                            SongDetailActivity activeInstance = SongDetailActivity.activeInstance;
                            if (scrollMode == 0) {
                                int row = layoutScore.tracks.size() * measureIndex;
                                // The scroll position is the stored note position minus twice
                                // pressedKeyCount, and the row is the measure index times the
                                // number of staves.
                                int position = (int) (((Float) positions.get(beatInMeasure)).intValue() - SongDetailActivity.pressedKeyCount * 2.0F);
                                String label = String.valueOf(beatNumber);
                                if (layoutActivity.hasLoop) {
                                    layoutActivity.uiHandler.post(new MainThreadTask(layoutActivity, label, position, row));
                                }
                                layoutActivity.scrollToStaffLater(position);
                                layoutActivity.scrollToStaff(row);
                            } else {
                                String label = String.valueOf(beatNumber);
                                if (layoutActivity.hasLoop) {
                                    layoutActivity.uiHandler.post(new SongDetailLabelTask(layoutActivity, label, 0));
                                }
                            }
                        }
                    }
                }
            } else {
                SongDetailActivity instance = activity;
                instance.uiHandler.post(new ScanStopTask(instance, 0));
            }
        }

        // During the lead-in the click volume is 70; afterwards entry 0 of activity.trackVolumes
        // is used, so activity must be set by then. A volume below 5 skips the click and its
        // release record.
        if (condition) {
            volume = 70.0F;
        } else {
            volume = ((Integer) activity.trackVolumes.get(0)).intValue();
        }

        if (volume < 5.0F) {
            return;
        }

        byte velocity = (byte) (int) (volume / 100.0F * (flag ? 120 : 80));

        sendNote((byte) 9, (byte) 56, velocity, true);
        MidiController.getInstance().sendMidiNoteEventToDevices((byte) 9, (byte) 56, velocity, true);

        // The click ends at the earliest bar start or beat tick after currentTick; when neither
        // list has one, the release tick is -1.
        int trackIndex = -1;
        for (Object value : leftNoteTicks) {
            Integer tick = (Integer) value;
            if (tick.intValue() > currentTick) {
                trackIndex = tick;
                break;
            }
        }

        for (Object value : rightNoteTicks) {
            Integer tick = (Integer) value;
            if (tick.intValue() <= currentTick) {
                continue;
            }
            if (trackIndex == -1) {
                trackIndex = tick;
            } else {
                trackIndex = Math.min(trackIndex, tick.intValue());
            }
            break;
        }

        TrackState midiInfo = new TrackState();
        midiInfo.trackIndex = trackIndex;
        midiInfo.noteValue = 9;
        midiInfo.octave = 56;

        synchronized (pendingEvents) {
            pendingEvents.add(midiInfo);
        }
    }

    /**
     * Loads the native library, starts the synthesizer with the sound font and sets each channel's
     * program from trackChannels, so initTrackChannels has to run first. Any exception leaves
     * synthReady false but libraryLoaded true, so the callers do not try loadSynth again, and
     * stopPlayback resets libraryLoaded only when synthReady was true.
     */
    public final void loadSynth() {
        boolean flag = false;
        try {
            System.loadLibrary("native-lib");
            initSynthesizer(AppSettings.getSoundFontPath());

            Set<Staff> allTracks = (Set<Staff>) trackChannels.keySet();
            for (Staff track : allTracks) {
                int index = (Integer) trackChannels.get(track);
                int instrumentIndex;

                // midiProgram -1 means the instrument table's code minus one; any other value is
                // used directly as the program number.
                if (track.midiProgram == -1) {
                    int position = InstrumentTables.indexOfInstrument(track.instrument);
                    instrumentIndex = InstrumentTables.instrumentCodes[position] - 1;
                } else {
                    instrumentIndex = track.midiProgram;
                }

                programChange(index, instrumentIndex);
            }

            flag = true;
        } catch (final Exception exception) {
            exception.printStackTrace();
        }

        synthReady = flag;
        libraryLoaded = true;
    }

    /**
     * Gives each staff of the score its own channel in track order, with drum staves on channel 9,
     * and records each channel's instrument in channelTypes. trackList holds the unlocked staves,
     * and playKeyPreview compares its size to decide whether to rebuild.
     */
    public final void initTrackChannels() {
        Score current = score;
        trackList = current.unlockedStaves();
        trackChannels = new HashMap<>();
        channelTypes = new HashMap<>();

        Integer reservedChannel = 9;
        channelTypes.put(reservedChannel, Instrument.DRUM);
        hasDrumTrack = false;
        int channel = 0;

        for (Object trackValue : current.tracks) {
            Staff track = (Staff) trackValue;
            if (track.instrument == Instrument.DRUM) {
                trackChannels.put(track, reservedChannel);
                hasDrumTrack = true;
            } else {
                trackChannels.put(track, channel);
                channelTypes.put(channel, track.instrument);
                channel++;
            }
        }

        // Channels for the original score start at 2 or later, so they never reuse 0 or 1.
        if (channel < 2) {
            channel = 2;
        }

        Score original = current.original;
        if (original != null) {
            // Original-score staves that are not drums and not NEUTRAL get the following channels,
            // skipping 9; for example, after channel 8 is given out the next one is 10. Drum and
            // NEUTRAL staves share channel 9.
            for (Object trackValue : original.tracks) {
                Staff track = (Staff) trackValue;
                if (track.instrument != Instrument.DRUM && track.clef != Clef.NEUTRAL) {
                    int nextChannel = channel + 1;
                    trackChannels.put(track, channel);

                    channelTypes.put(channel, track.instrument);
                    channel = nextChannel;

                    // channel 9 is reserved for drums
                    if (nextChannel == 9) {
                        channel = nextChannel + 1;
                    }
                } else {
                    trackChannels.put(track, reservedChannel);
                }
            }
        }
    }

    /**
     * Device channel for a staff: with several staves a locked staff uses 1 and an unlocked one 0;
     * with a single staff a G clef uses 0 and any other clef 1.
     */
    public final byte getHandChannel(Staff track) {
        if (score.tracks.size() != 1) {
            return track.locked ? (byte) 1 : (byte) 0;
        } else {
            return track.clef == Clef.G ? (byte) 0 : (byte) 1;
        }
    }

    /**
     * Native synthesizer calls. noteOn, noteOff and stopSynthesizer are made under synthLock;
     * initSynthesizer and programChange are called from loadSynth without it.
     */
    public native void initSynthesizer(String value);

    public native void stopSynthesizer();

    public native void noteOn(int channel, int octave, int velocity);

    public native void noteOff(int channel, int octave);

    public native void programChange(int channel, int program);

    /**
     * Returns the chord's dynamic, or for a Beam the dynamic of voice 0 only; DYNAMICS_NONE when
     * none is set.
     */
    public static Dynamics getDynamics(NoteChord parent) {
        Dynamics none = Dynamics.DYNAMICS_NONE;
        if (parent instanceof Beam == false) {
            Dynamics value = parent.dynamics;
            if (value != none) {
                return value;
            }
        } else {
            Dynamics value = ((NoteChord) ((Beam) parent).beamedChords.get(0)).dynamics;
            if (value != none) {
                return value;
            }
        }
        return none;
    }

    /**
     * Builds single-note copies of left that step from its first pitch toward right's first pitch,
     * stopping one step short, with the ornament cleared. Each copy lasts base = fermata length /
     * distance ticks and the last takes the remainder: from 10 to 13 over 320 ticks, base is 106
     * and the chords are 10 and 11 at 106 and 12 at 320 - 2 * 106 = 108.
     */
    public static ArrayList interpolateNotes(SongPlayer64 player, NoteChord left, NoteChord right) {
        ArrayList list = new ArrayList<>();
        Note note1 = (Note) left.notes.get(0);
        Note note2 = (Note) right.notes.get(0);

        // Equal pitches give only left itself, unchanged.
        if (note1.pitch == note2.pitch) {
            list.add(left);
            return list;
        }

        int diff = Math.abs(note2.pitch - note1.pitch);
        short finalTick = left.getFermataLength();
        int base = finalTick / diff;
        int spare = diff - 1;
        int result = finalTick - spare * base;

        NoteChord copy = new NoteChord(left);
        copy.ornament = OrnamentType.ORNAMENT_NONE;
        copy.notes.clear();
        // The first copy holds left's own Note object rather than a new one.
        copy.notes.add(note1);
        copy.cachedLength = (short) base;
        list.add(copy);

        if (note1.pitch < note2.pitch) {
            for (int index = note1.pitch + 1; index < note2.pitch; index++) {
                Note newNote = new Note();
                newNote.pitch = (byte) index;
                newNote.accidental = NotationUtil.accidentalForPitch(newNote.pitch, left.measure.keySignature);

                NoteChord cloned = new NoteChord(left);
                cloned.ornament = OrnamentType.ORNAMENT_NONE;
                cloned.notes.clear();
                cloned.notes.add(newNote);

                cloned.cachedLength = index < note2.pitch - 1
                        ? (short) base
                        : (short) result;

                list.add(cloned);
            }
            return list;
        }
        for (int index = note1.pitch - 1; index > note2.pitch; --index) {
            Note newNote = new Note();
            newNote.pitch = (byte) index;
            newNote.accidental = NotationUtil.accidentalForPitch(newNote.pitch, left.measure.keySignature);

            NoteChord cloned = new NoteChord(left);
            cloned.ornament = OrnamentType.ORNAMENT_NONE;
            cloned.notes.clear();
            cloned.notes.add(newNote);

            cloned.cachedLength = index > note2.pitch + 1
                    ? (short) base
                    : (short) result;

            list.add(cloned);
        }

        return list;
    }
}
