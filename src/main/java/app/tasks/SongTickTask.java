package app.tasks;

import app.midi.MidiRenderTask;
import app.midi.PlaybackStartTask;
import app.midi.TrackState;
import app.midi2.MidiController;
import app.notation.NoteChord;
import app.notation.Staff;

import com.sc.pianosight.SongDetailActivity;
import com.sc.pianosight.render.helper.SongPlayer64;

import java.util.Iterator;
import java.util.List;
import java.util.TimerTask;

/**
 * The playback clock of a SongPlayer64. Kind 1 runs on the player's timer once per step of
 * tickResolution ticks: it releases the notes whose length has run out, clicks the metronome on
 * the beats, sounds each column of noteGrid when the one before has lasted its length, and moves
 * the hints and the cursor. Kind 0, posted to the screen once the song has played through, ends
 * the session there.
 */
public final class SongTickTask extends TimerTask {
    public final SongPlayer64 player;
    public final int kind;

    public SongTickTask(SongPlayer64 player, int kind) {
        this.player = player;
        this.kind = kind;
    }

    @Override
    public final void run() {
        SongPlayer64 p = player;
        if (kind == 0) {
            p.activity.resetSession();
            return;
        }
        // A tick that was already running when stopPlayback cancelled the timer ends here.
        if (p.stopped) {
            return;
        }
        SongDetailActivity activity = p.activity;
        synchronized (p.pendingEvents) {
            Iterator iterator = p.pendingEvents.iterator();
            while (iterator.hasNext()) {
                TrackState state = (TrackState) iterator.next();
                if (state.trackIndex <= p.currentTick) {
                    p.sendNote(state.noteValue, state.octave, (byte) 127, false);
                    if (activity != null && state.pendingNote != -1) {
                        if (state.pendingNote != 9 && !state.active) {
                            activity.updateStaffNoteHighlight(state.octave, state.pendingNote, false);
                        }
                        MidiController.getInstance().sendMidiNoteEventToDevices(state.pendingNote, state.octave, (byte) 32, false);
                    }
                    iterator.remove();
                }
            }
        }
        // leftNoteTicks holds the bar starts and rightNoteTicks the other beats; a player without a
        // screen (the import screen's preview) counts and clicks no beats.
        if (activity != null && p.leftNoteTicks.contains(p.currentTick)) {
            p.onBeatTick(true);
        } else if (activity != null && p.rightNoteTicks.contains(p.currentTick)) {
            p.onBeatTick(false);
        }
        // The notes start once the count-in and the rest of a pickup bar, tickLimit, have passed.
        if (p.currentTick >= p.tickLimit) {
            if (p.seekTicks < 0) {
                p.seekTicks += p.tickResolution;
            } else if (p.currentColumn < p.noteGrid.size()) {
                List column = (List) p.altNoteGrid.get(p.currentColumn);
                // Playback mode 1 starts the MIDI files rendered for this column and renders the next.
                if (p.mode == 1) {
                    new PlaybackStartTask(p, (List) p.noteGrid.get(p.currentColumn)).start();
                    if (p.currentColumn + 1 < p.noteGrid.size()) {
                        new MidiRenderTask(p, p.currentColumn + 1, p.score.tempo).start();
                    }
                }
                int length = p.playColumnNotes((List) p.noteGrid.get(p.currentColumn), column);
                // In display mode 0 the staff scrolls and the cursor moves to the column played.
                if (p.instrumentMode == 0 && activity != null) {
                    activity.uiHandler.post(() -> p.arranger.scrollToChords(column));
                }
                p.currentColumn++;
                p.seekTicks = -(length - p.tickResolution);
            } else if (activity != null && activity.isLeftHandOn) {
                // Loop: the song starts again after its last column.
                p.currentColumn = 0;
                p.pendingOffset = 0;
                p.currentTick = p.tickLimit;
            } else {
                p.stopPlayback();
                if (activity != null) {
                    activity.uiHandler.post(new SongTickTask(p, 0));
                }
                return;
            }
            playAccompaniment(p);
            p.pendingOffset += p.tickResolution;
            p.leftWait += p.tickResolution;
            p.rightWait += p.tickResolution;
        }
        p.updateNoteHighlights();
        p.currentTick += p.tickResolution;
    }

    /**
     * Sounds what the accompaniment (the score's original) starts at this tick of the song: the
     * chords of its MIDI staves in noteTimes, and the steps of its melody staves in noteOffsets.
     * Its volume is the last row of the mixer.
     */
    public static void playAccompaniment(SongPlayer64 p) {
        if (p.score.original == null) {
            return;
        }
        int volume = p.activity != null && p.activity.trackVolumes.size() > 0
                ? (Integer) p.activity.trackVolumes.get(p.activity.trackVolumes.size() - 1) : 100;
        Integer tick = p.startTick + p.pendingOffset;
        List midiChords = p.noteTimes == null ? null : (List) p.noteTimes.get(tick);
        if (midiChords != null) {
            for (int i = 0; i < midiChords.size(); i++) {
                Object entry = midiChords.get(i);
                List chords = entry instanceof List ? (List) entry : entry == null ? List.of() : List.of(entry);
                for (Object chord : chords) {
                    NoteChord noteChord = (NoteChord) chord;
                    int base = noteChord.spacing > 0 ? noteChord.spacing : 90;
                    p.playRawNote(noteChord, (Staff) p.measureNotes.get(i), (byte) (base * volume / 100));
                }
            }
        }
        List step = p.noteOffsets == null ? null : (List) p.noteOffsets.get(tick);
        if (step != null) {
            for (int i = 0; i < step.size(); i++) {
                Staff staff = (Staff) p.ties.get(i);
                for (Object part : SongPlayer64.splitDoubleNote((NoteChord) step.get(i))) {
                    NoteChord chord = (NoteChord) part;
                    if (chord != null && !chord.isRest()) {
                        int base = chord.spacing > 0 ? chord.spacing : 90;
                        p.playNoteWithDelay(chord, staff, chord.clef != null ? chord.clef : staff.clef,
                                (byte) (base * volume / 100), 0, -1);
                    }
                }
            }
        }
    }
}
