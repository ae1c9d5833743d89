package com.sc.pianosight;

import app.notation.Accidental;
import notation.AccidentalType;
import app.notation.InstrumentTables;
import notation.Key;
import app.notation.Measure;
import notation.Note;
import app.notation.NoteChord;
import app.notation.OctaveSign;
import app.notation.Score;
import app.notation.Staff;
import app.audio.PitchDetector;
import display.Analytics;
import app.midi.StaffLayoutManager;
import app.tasks.SongTickTask;
import app.ui2.BaseActivity;

import android.app.ActivityManager;
import android.media.AudioRecord;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import com.google.android.youtube.player.YouTubePlayerFragment;
import com.sc.pianosight.render.helper.SongPlayer64;
import com.sc.pianosight.render.ui.UIMusicStaff;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;

public class SongDetailActivity extends BaseActivity {

    public static float density;
    public Button applyButton;
    public ImageButton playButton;
    public ImageButton videoButton;
    public boolean hintsUsed;
    public ImageButton practiceButton;
    public RelativeLayout startOverlay;
    public int screenWidth;
    public ImageButton pauseButton;
    public ImageButton stopButton;
    public int screenHeight;
    public ImageButton settingsButton;
    public int staffHeight;
    public int keyboardHeight;
    public int whiteKeyWidth;
    public LinearLayout controlsLayout;
    public int lowestPitch;
    public int highestPitch;
    public Staff currentSection;
    public Score originalSong;
    public Score editedSong;
    public int rightHandCount;
    public int leftHandCount;
    public int cursorTop;
    public int blackKeyHeight;
    public int colStart;
    public int colEnd;
    public UIMusicStaff firstStaff;
    public View cursorView;
    public TextView beatPositionIndicatorText;
    public Score currentSong;
    public RelativeLayout canvasLayer;
    public View loKeyboardContainer;
    public StaffLayoutManager currentSelection;
    public SongPlayer64 songPlayer;
    public RelativeLayout rootLayout;
    public LinearLayout keyboardTypeSelector;
    public PitchDetector pitchDetector;
    public LinearLayout staffLayout;
    public LinearLayout keyboardLayout;
    public RadioButton bothHandsRadio;
    public ImageButton compactPlayButton;
    public ImageButton compactPracticeButton;
    public ImageButton compactPauseButton;
    public RelativeLayout staffContainer;
    public RadioButton leftHandRadio;
    public ImageButton compactStopButton;
    public RelativeLayout keyboardPanel;
    public ImageButton rightArrowButton;
    public RelativeLayout noteNamePanel;
    public Button tempoButton;
    public RelativeLayout overlayPanel;
    public Button keyButton;
    public Button currentClefButton;
    public ImageButton leftArrowButton;
    public YouTubePlayerFragment youTubeFragment;
    public Button hintsButton;
    public ImageButton pianoButton;
    public ImageButton quickStopButton;
    public int savedSpacing;
    public RadioButton rightHandRadio;
    public Button chooseSectionHelpButton;
    public Button doneButton;
    public final ArrayList lessonHintCounts = new ArrayList<>();
    public boolean rhythmExercise = true;
    public final ArrayList exerciseNotes = new ArrayList<>();
    public int scrollOffset = 0;
    public int baseNote = 24;
    public Key currentClef;
    public boolean lessonHintPending;
    public boolean metronomeOn;
    public int playState;
    public int practiceMode;
    public int countInMeasure;
    public int initialCountIn;
    public int layoutMode;
    public boolean skipCountIn;
    public int currentSectionIndex;
    public boolean hintsOn;
    public boolean hintsWereOn;
    public boolean noteNameCompleted;
    public boolean freeTimeCompleted;
    public boolean isPlaybackPaused;
    public int keyboardType;
    public final ArrayList practiceNotes;
    public boolean micEnabled;
    public boolean micPermissionRequested;
    public final ArrayList pendingPitches;
    public final ArrayList playedPitches;
    public boolean practiceStarted;
    public boolean keyboardTypeShown;

    /**
     * Starts a practice run in the mode held by practiceMode. As the analytics events logged in
     * each branch show, 0 is note-name practice, 1 is free time and any other value is tempo
     * practice.
     */
    public final void startPractice() {
        closePopups();
        // The label names what the button will do next. hintsWereOn keeps the hint setting the run
        // began with.
        hintsButton.setText(getString(hintsOn ? com.sc.pianosightfree.R.string.hide_hints : com.sc.pianosightfree.R.string.show_hints));
        hintsWereOn = hintsOn;
        hintsUsed = false;
        if (this.practiceMode != 0 && micEnabled) {
            // The first call without microphone permission only asks for it and returns, so
            // nothing else starts; the answer comes back under request code 3. Later calls never
            // ask again. If permission is still missing, practice goes on without pitch detection.
            if (!micPermissionRequested && ContextCompat.checkSelfPermission(this, "android.permission.RECORD_AUDIO") != 0) {
                micPermissionRequested = true;
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.RECORD_AUDIO"}, 3);
                return;
            }
            if (ContextCompat.checkSelfPermission(this, "android.permission.RECORD_AUDIO") == 0) {
                // The detector is built once and keeps its sample rate, so changing the practice
                // mode later does not change it. Free-time practice always records at 44100 Hz.
                if (this.pitchDetector == null) {
                    PitchDetector newDetector = this.pitchDetector = new PitchDetector(this);
                    if (this.practiceMode == 1) {
                        newDetector.sampleRate = 44100;
                    } else {
                        ActivityManager activityManager = (ActivityManager) getSystemService("activity");
                        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
                        activityManager.getMemoryInfo(memoryInfo);
                        // Devices with less than about 4 GB of memory record at the lower rate
                        if (memoryInfo.totalMem < 4000000000L) {
                            this.pitchDetector.sampleRate = 22050;
                        } else {
                            this.pitchDetector.sampleRate = 44100;
                        }
                    }
                }
                ArrayList sections = currentSong.sections;
                int sectionCount = sections.size();
                // Starting at 1920 ticks (four beats at 480 ticks per beat) also caps the result.
                // Only upper-staff chords are scanned, so lower-staff chords never shorten it.
                int shortestDuration = 1920;
                int sectionIndex = 0;
                while (sectionIndex < sectionCount) {
                    Object section = sections.get(sectionIndex);
                    sectionIndex++;
                    ArrayList measures = ((Staff) section).measures;
                    int measureCount = measures.size();
                    int measureIndex = 0;
                    while (measureIndex < measureCount) {
                        Object measure = measures.get(measureIndex);
                        measureIndex++;
                        for (NoteChord chord : (List<NoteChord>) ((Measure) measure).upperChords) {
                            shortestDuration = Math.min(shortestDuration, chord.getDuration());
                        }
                    }
                }
                Score song = currentSong;
                // Length of the shortest note in milliseconds, at 480 ticks per beat
                int shortestMillis = shortestDuration * 60000 / song.tempo / 480;
                // An eighth note of 240 ticks at tempo 120 gives 240 * 60000 / 120 / 480 = 250 ms.
                // The largest product, 1920 * 60000, still fits in an int. A tempo of 0 would
                // throw ArithmeticException.
                PitchDetector detector = this.pitchDetector;
                detector.minNoteMillis = shortestMillis;
                boolean hasAccidentals;
                // hasAccidentals is false only when the song is marked NO_ACCIDENTALS and no note
                // in any upper or lower chord of any section has an accidental other than NONE.
                // Any other accidentalType makes it true. So does the first such note found.
                decided: {
                    found: {
                        if (song.accidentalType == AccidentalType.NO_ACCIDENTALS) {
                            ArrayList songSections = song.sections;
                            int songSectionCount = songSections.size();
                            int sectionPos = 0;
                            while (sectionPos < songSectionCount) {
                                Object section = songSections.get(sectionPos);
                                sectionPos++;
                                ArrayList measures = ((Staff) section).measures;
                                int measureCount = measures.size();
                                int measurePos = 0;
                                while (measurePos < measureCount) {
                                    Object measureItem = measures.get(measurePos);
                                    measurePos++;
                                    Measure measure = (Measure) measureItem;
                                    Iterator iterator = measure.upperChords.iterator();
                                    // Each measure's upper chords are scanned first. Once that
                                    // iterator runs out, the lower chords are scanned, and the
                                    // final break moves on to the next measure.
                                    upper: while (true) {
                                        boolean hasNext = iterator.hasNext();
                                        Accidental none = Accidental.NONE;
                                        if (hasNext) {
                                            ArrayList notes = ((NoteChord) iterator.next()).notes;
                                            int noteCount = notes.size();
                                            int notePos = 0;
                                            Object note;
                                            do {
                                                if (notePos >= noteCount) {
                                                    continue upper;
                                                }
                                                note = notes.get(notePos);
                                                notePos++;
                                            } while (((Note) note).accidental == none);
                                            break found;
                                        }
                                        lower: for (NoteChord chord : (List<NoteChord>) measure.lowerChords) {
                                            ArrayList notes = chord.notes;
                                            int noteCount = notes.size();
                                            int notePos = 0;
                                            Object note;
                                            do {
                                                if (notePos >= noteCount) {
                                                    continue lower;
                                                }
                                                note = notes.get(notePos);
                                                notePos++;
                                            } while (((Note) note).accidental == none);
                                            break found;
                                        }
                                        break;
                                    }
                                }
                            }
                            hasAccidentals = false;
                            break decided;
                        }
                    }
                    hasAccidentals = true;
                }
                detector.hasAccidentals = hasAccidentals;
                PitchDetector recorder = this.pitchDetector;
                // 512 is the buffer size in bytes, room for 256 16-bit mono samples. Source 0 is
                // the default microphone, 16 is CHANNEL_IN_MONO and 2 is ENCODING_PCM_16BIT.
                recorder.bufferSize = 512;
                (recorder.audioRecord = new AudioRecord(0, recorder.sampleRate, 16, 2, recorder.bufferSize)).startRecording();
                // The flag is set before the thread starts, so it is already true when recordLoop
                // begins.
                recorder.isRecording.set(true);
                new Thread(recorder::recordLoop, "Recording Thread").start();
            }
        }
        // Visibility values: 0 is VISIBLE, 4 is INVISIBLE and 8 is GONE.
        startOverlay.setVisibility(8);
        // The staff layout enters practice mode for every mode except note-name practice.
        this.currentSelection.setPracticeMode(this.practiceMode != 0);
        if (this.practiceMode == 0) {
            noteNamePanel.setVisibility(0);
            keyboardPanel.setVisibility(8);
            this.leftArrowButton.setVisibility(8);
            rightArrowButton.setVisibility(8);
        } else {
            noteNamePanel.setVisibility(8);
            keyboardPanel.setVisibility(0);
            // Layout mode 2 always uses keyboard type 5. Leaving that layout with type 5 still set
            // falls back to type 3.
            if (layoutMode == 2) {
                keyboardType = 5;
            } else if (keyboardType == 5) {
                keyboardType = 3;
            }
            // Types 1, 2 and 3 call loKeyboardType7Pressed, loKeyboardType14Pressed and
            // loKeyboardType21Pressed. Type 4 shows the selector without calling any of them.
            if (keyboardType < 5) {
                keyboardTypeSelector.setVisibility(0);
                int type = keyboardType;
                if (type == 1) {
                    loKeyboardType7Pressed(null);
                } else if (type == 2) {
                    loKeyboardType14Pressed(null);
                } else if (type == 3) {
                    loKeyboardType21Pressed(null);
                }
                keyboardTypeShown = true;
            } else {
                keyboardTypeSelector.setVisibility(8);
                layoutKeys(5);
            }
            hintsButton.setVisibility(0);
            updateOctaveLabel();
        }
        this.overlayPanel.setVisibility(8);
        if ("lesson".equals(currentSong.genre)) {
            if ("Lesson 2 - Exercise 1".equals(currentSong.title)) {
                Analytics.logEvent("Practice_l2_e1");
            } else if ("Lesson 2 - Exercise 2".equals(currentSong.title)) {
                Analytics.logEvent("Practice_l2_e2");
            } else if ("Lesson 2 - Exercise 3".equals(currentSong.title)) {
                Analytics.logEvent("Practice_l2_e3");
            }
        }
        practiceStarted = true;
        // A paused run keeps isPlaybackPaused set, so the per-mode setup below is skipped and
        // playback resumes. Only a start from playState 0 clears it.
        if (playState == 0) {
            isPlaybackPaused = false;
        }
        playState = 1;
        this.rootLayout.setKeepScreenOn(true);
        // The player is created only on the first start, but micEnabled is copied into it on every
        // start.
        if (this.songPlayer == null) {
            createSongPlayer();
        }
        this.songPlayer.micEnabled = micEnabled;
        // This reset comes before the mode-specific setup. That lets the free-time branch replace
        // scrollOffset with the shift it computes from the first chord.
        if (keyboardType < 5) {
            scrollOffset = 0;
            updateOctaveLabel();
        }
        cursorView.setVisibility(0);
        updateStaffLayoutHeight();
        staffContainer.setVisibility(0);
        int mode = this.practiceMode;
        if (mode == 0) {
            noteNameCompleted = false;
            setOverlayVisible(false);
            if (!isPlaybackPaused) {
                countInMeasure = 0;
                resetPlaybackPosition();
                this.songPlayer.countInMeasure = countInMeasure;
                arrangeStaffViews();
                this.songPlayer.prepareSection(currentSectionIndex);
                SongPlayer64 player = this.songPlayer;
                player.currentMeasureIndex = -1;
                int measureIndex = player.findMeasureIndex(-1, player.firstStaffIndex);
                if (measureIndex != -1) {
                    player.currentMeasureIndex = measureIndex;
                }
                List chords = (List) player.chordsByMeasure.get(player.currentMeasureIndex);
                List originalChords = (List) player.originalChordsByMeasure.get(player.currentMeasureIndex);
                player.expectedNotes = new ArrayList<>();
                player.noteRenderer.setChords(originalChords);
                NoteChord chord = player.firstChord = (NoteChord) chords.get(player.firstStaffIndex);
                player.expectedNotes.addAll(player.getPlayableNotes(chord));
                player.resolveChord(player.firstChord);
                NoteChord resolvedOriginal = player.resolveChord((NoteChord) originalChords.get(player.firstStaffIndex));
                Key key = player.getKeyAt(player.firstStaffIndex, resolvedOriginal);
                ArrayList expected = player.expectedNotes;
                int count = expected.size();
                int index = 0;
                while (index < count) {
                    Object item = expected.get(index);
                    index++;
                    Note note = (Note) item;
                    // Each expected note is mapped to its MIDI pitch under the key in force at the
                    // first staff's opening chord.
                    player.notePitches.put(note, note.midiPitch(key));
                }
            }
            Analytics.logEvent("Practice_note_name");
        } else if (mode == 1) {
            freeTimeCompleted = false;
            setOverlayVisible(false);
            if (!isPlaybackPaused) {
                countInMeasure = 0;
                resetPlaybackPosition();
                this.songPlayer.countInMeasure = countInMeasure;
                arrangeStaffViews();
                if (layoutMode == 2) {
                    this.songPlayer.prepareAllSections();
                } else {
                    this.songPlayer.prepareSection(currentSectionIndex);
                }
                SongPlayer64 player = this.songPlayer;
                Score playerSong = player.song;
                SongDetailActivity activity = player.activity;
                player.resetState();
                player.currentMeasureIndex = -1;
                int measureIndex = player.findMeasureIndex(-1, player.firstStaffIndex);
                if (measureIndex != -1) {
                    player.currentMeasureIndex = measureIndex;
                }
                // With both hands, playback starts at whichever staff has the earlier measure. A
                // -1 from either search is ignored.
                if (activity.isBothHandsMode()) {
                    int secondMeasureIndex = player.findMeasureIndex(-1, player.secondStaffIndex);
                    if (secondMeasureIndex != -1) {
                        int current = player.currentMeasureIndex;
                        player.currentMeasureIndex = current != -1 ? Math.min(current, secondMeasureIndex) : secondMeasureIndex;
                    }
                }
                // When neither staff has a measure, playback starts at measure 0.
                if (player.currentMeasureIndex == -1) {
                    player.currentMeasureIndex = 0;
                }
                List chords = (List) player.chordsByMeasure.get(player.currentMeasureIndex);
                List originalChords = (List) player.originalChordsByMeasure.get(player.currentMeasureIndex);
                player.expectedNotes = new ArrayList<>();
                player.firstStaffPitches = new ArrayList<>();
                player.secondStaffPitches = new ArrayList<>();
                player.noteRenderer.setChords(originalChords);
                ArrayList pitches = new ArrayList<>();
                ArrayList labels = new ArrayList<>();
                ArrayList hands = new ArrayList<>();
                boolean bothHands = activity.isBothHandsMode();
                OctaveSign octaveDown = OctaveSign.O8VB;
                OctaveSign octaveUp = OctaveSign.O8VA;
                if (bothHands) {
                    NoteChord firstChord = (NoteChord) chords.get(player.firstStaffIndex);
                    player.firstChord = firstChord;
                    // A missing, empty or rest chord adds no pitches for that hand, and its length
                    // and key are not computed.
                    if (firstChord != null && firstChord.notes.size() > 0 && !player.firstChord.isRest()) {
                        player.firstChordLength = player.getChordLength(player.firstChord);
                        NoteChord resolvedChord = player.resolveChord(player.firstChord);
                        NoteChord resolvedOriginal = player.resolveChord((NoteChord) originalChords.get(player.firstStaffIndex));
                        Key key = player.getKeyAt(player.firstStaffIndex, resolvedOriginal);
                        ArrayList playable = player.getPlayableNotes(player.firstChord);
                        int count = playable.size();
                        int index = 0;
                        while (index < count) {
                            Object item = playable.get(index);
                            index++;
                            Note note = (Note) item;
                            // Notes with zero duration are skipped, so they never become expected
                            // pitches.
                            if (note.duration == 0) {
                                continue;
                            }
                            // Pitch pipeline: take the written pitch in the key, add the track's
                            // transpose unless the song is already transposed, add or subtract 12
                            // for an 8va or 8vb sign on the resolved chord, then add the
                            // instrument's offset. For example, 60 with transpose 2 under 8va and
                            // an offset of 0 gives 74.
                            int pitch = note.midiPitch(key);
                            if (!playerSong.isTransposed) {
                                pitch += player.firstTrack.transpose;
                            }
                            OctaveSign shift = resolvedChord.octaveShift;
                            int shiftedPitch = pitch + (shift == octaveUp ? 12 : shift == octaveDown ? -12 : 0);
                            int keyPitch = InstrumentTables.getPitchOffset(player.firstTrack.instrument) + shiftedPitch;
                            player.firstStaffPitches.add(Integer.valueOf(keyPitch));
                            pitches.add(Integer.valueOf(keyPitch));
                            labels.add(note.getLabel(key));
                            // The first staff is marked as hand 0 and the second as hand 1.
                            // Single-hand practice uses the first track's channel instead.
                            hands.add(Byte.valueOf((byte) 0));
                        }
                    }
                    NoteChord secondChord = (NoteChord) chords.get(player.secondStaffIndex);
                    player.secondChord = secondChord;
                    if (secondChord != null && secondChord.notes.size() > 0 && !player.secondChord.isRest()) {
                        player.secondChordLength = player.getChordLength(player.secondChord);
                        NoteChord resolvedChord = player.resolveChord(player.secondChord);
                        NoteChord resolvedOriginal = player.resolveChord((NoteChord) originalChords.get(player.secondStaffIndex));
                        Key key = player.getKeyAt(player.secondStaffIndex, resolvedOriginal);
                        ArrayList playable = player.getPlayableNotes(player.secondChord);
                        int count = playable.size();
                        int index = 0;
                        while (index < count) {
                            Object item = playable.get(index);
                            index++;
                            Note note = (Note) item;
                            if (note.duration == 0) {
                                continue;
                            }
                            int pitch = note.midiPitch(key);
                            if (!playerSong.isTransposed) {
                                pitch += player.secondTrack.transpose;
                            }
                            OctaveSign shift = resolvedChord.octaveShift;
                            int shiftedPitch = pitch + (shift == octaveUp ? 12 : shift == octaveDown ? -12 : 0);
                            int keyPitch = InstrumentTables.getPitchOffset(player.secondTrack.instrument) + shiftedPitch;
                            player.secondStaffPitches.add(Integer.valueOf(keyPitch));
                            pitches.add(Integer.valueOf(keyPitch));
                            labels.add(note.getLabel(key));
                            hands.add(Byte.valueOf((byte) 1));
                        }
                    }
                    activity.updateTrackViews(pitches, labels, hands);
                } else {
                    player.firstChordLength = player.getChordLength(player.firstChord = (NoteChord) chords.get(player.firstStaffIndex));
                    NoteChord resolvedChord = player.resolveChord(player.firstChord);
                    NoteChord resolvedOriginal = player.resolveChord((NoteChord) originalChords.get(player.firstStaffIndex));
                    Key key = player.getKeyAt(player.firstStaffIndex, resolvedOriginal);
                    ArrayList playable = player.getPlayableNotes(player.firstChord);
                    int count = playable.size();
                    int index = 0;
                    while (index < count) {
                        Object item = playable.get(index);
                        index++;
                        Note note = (Note) item;
                        if (note.duration == 0) {
                            continue;
                        }
                        int pitch = note.midiPitch(key);
                        if (!playerSong.isTransposed) {
                            pitch += player.firstTrack.transpose;
                        }
                        OctaveSign shift = resolvedChord.octaveShift;
                        int shiftedPitch = pitch + (shift == octaveUp ? 12 : shift == octaveDown ? -12 : 0);
                        int keyPitch = InstrumentTables.getPitchOffset(player.firstTrack.instrument) + shiftedPitch;
                        player.firstStaffPitches.add(Integer.valueOf(keyPitch));
                        pitches.add(Integer.valueOf(keyPitch));
                        labels.add(note.getLabel(key));
                        hands.add(Byte.valueOf(player.getTrackChannel(player.firstTrack)));
                    }
                    int lowCount = playable.size();
                    // The lowest note uses a strict comparison, so among equal steps the first one
                    // wins; the highest uses >=, so the last one wins. The 10000 start is above
                    // any byte step. The two pitches decide the keyboard octave shift.
                    int lowestStep = 10000;
                    int lowIndex = 0;
                    Note lowestNote = null;
                    while (lowIndex < lowCount) {
                        Object item = playable.get(lowIndex);
                        lowIndex++;
                        Note candidate = (Note) item;
                        byte step = candidate.step;
                        if (step < lowestStep) {
                            lowestNote = candidate;
                            lowestStep = step;
                        }
                    }
                    int lowPitch = lowestNote.midiPitch(key);
                    int highCount = playable.size();
                    byte highestStep = 0;
                    Note highestNote = null;
                    int highIndex = 0;
                    while (highIndex < highCount) {
                        Object item = playable.get(highIndex);
                        highIndex++;
                        Note candidate = (Note) item;
                        byte step = candidate.step;
                        if (step >= highestStep) {
                            highestNote = candidate;
                            highestStep = step;
                        }
                    }
                    activity.scrollOffset = activity.computeOctaveShift(lowPitch, highestNote.midiPitch(key));
                    activity.updateOctaveLabel();
                    activity.updateTrackViews(pitches, labels, hands);
                }
            }
            Analytics.logEvent("Practice_free_time");
        } else {
            // Only tempo practice shows the overlay, and only when hints are on.
            setOverlayVisible(hintsOn);
            // Only the lesson genres with a single section get the automatic hint, and only when
            // the first hint count is positive. That count is read only after the other conditions
            // hold.
            lessonHintPending = ("lesson".equals(currentSong.genre) || "lesson_bs".equals(currentSong.genre)) && currentSong.sections.size() == 1
                    && ((Integer) lessonHintCounts.get(0)).intValue() > 0;
            if (!isPlaybackPaused) {
                // Tempo practice counts in one measure unless skipCountIn is set; the other modes
                // always start at 0. A countInMeasure of 1 later moves the cursor to the first
                // note.
                countInMeasure = initialCountIn = !skipCountIn ? 1 : 0;
                resetPlaybackPosition();
                this.songPlayer.countInMeasure = countInMeasure;
                arrangeStaffViews();
                ArrayList notesToPlay = practiceNotes;
                notesToPlay.clear();
                StaffLayoutManager layoutManager = this.currentSelection;
                NoteChord selectionFrom = layoutManager.selectionStart;
                NoteChord selectionTo;
                // The whole section is played unless both selection ends are set. The ends are
                // swapped when needed so that selectionFrom comes before selectionTo; equal
                // indices also take the swapped order.
                if (selectionFrom != null && layoutManager.selectionEnd != null) {
                    Staff selectedSection = currentSong.findSection(selectionFrom);
                    NoteChord start = this.currentSelection.selectionStart;
                    int startIndex = selectedSection.getChordList(0, start.hand).indexOf(start);
                    NoteChord end = this.currentSelection.selectionEnd;
                    // Order the selection so that it runs forward
                    if (startIndex < selectedSection.getChordList(0, end.hand).indexOf(end)) {
                        StaffLayoutManager manager = this.currentSelection;
                        selectionFrom = manager.selectionStart;
                        selectionTo = manager.selectionEnd;
                    } else {
                        StaffLayoutManager manager = this.currentSelection;
                        selectionFrom = manager.selectionEnd;
                        selectionTo = manager.selectionStart;
                    }
                } else {
                    selectionTo = null;
                }
                // In layout mode 2, the first section and the one right after it are both played.
                // The lowest pitch comes only from the first and the highest only from the second,
                // with rests excluded. With no notes, they stay at 100 and -1.
                if (layoutMode == 2) {
                    this.songPlayer.prepareAllSections();
                    int sectionIndex = currentSong.getFirstSectionIndex();
                    Staff firstSection = (Staff) currentSong.sections.get(sectionIndex);
                    ArrayList firstMeasures = firstSection.measures;
                    int firstMeasureCount = firstMeasures.size();
                    int lowest = 100;
                    int firstMeasurePos = 0;
                    while (firstMeasurePos < firstMeasureCount) {
                        Object item = firstMeasures.get(firstMeasurePos);
                        firstMeasurePos++;
                        Measure measure = (Measure) item;
                        for (NoteChord chord : (List<NoteChord>) measure.upperChords) {
                            if (!chord.isRest()) {
                                ArrayList notes = chord.notes;
                                int noteCount = notes.size();
                                int notePos = 0;
                                while (notePos < noteCount) {
                                    Object note = notes.get(notePos);
                                    notePos++;
                                    lowest = Math.min(lowest, ((Note) note).midiPitch(measure.key));
                                }
                            }
                        }
                        for (NoteChord chord : (List<NoteChord>) measure.lowerChords) {
                            if (!chord.isRest()) {
                                ArrayList notes = chord.notes;
                                int noteCount = notes.size();
                                int notePos = 0;
                                while (notePos < noteCount) {
                                    Object note = notes.get(notePos);
                                    notePos++;
                                    lowest = Math.min(lowest, ((Note) note).midiPitch(measure.key));
                                }
                            }
                        }
                    }
                    lowestPitch = lowest;
                    // Each selection end is looked up again inside this section with findChord,
                    // and a null end is passed on as null.
                    notesToPlay.addAll(firstSection.getChordsBetween(selectionFrom != null ? currentSong.findChord(sectionIndex, selectionFrom) : null, selectionTo != null ? currentSong.findChord(sectionIndex, selectionTo) : null));
                    sectionIndex++;
                    Staff secondSection = (Staff) currentSong.sections.get(sectionIndex);
                    ArrayList secondMeasures = secondSection.measures;
                    int secondMeasureCount = secondMeasures.size();
                    int highest = -1;
                    int secondMeasurePos = 0;
                    while (secondMeasurePos < secondMeasureCount) {
                        Object item = secondMeasures.get(secondMeasurePos);
                        secondMeasurePos++;
                        Measure measure = (Measure) item;
                        for (NoteChord chord : (List<NoteChord>) measure.upperChords) {
                            if (!chord.isRest()) {
                                ArrayList notes = chord.notes;
                                int noteCount = notes.size();
                                int notePos = 0;
                                while (notePos < noteCount) {
                                    Object note = notes.get(notePos);
                                    notePos++;
                                    highest = Math.max(highest, ((Note) note).midiPitch(measure.key));
                                }
                            }
                        }
                        for (NoteChord chord : (List<NoteChord>) measure.lowerChords) {
                            if (!chord.isRest()) {
                                ArrayList notes = chord.notes;
                                int noteCount = notes.size();
                                int notePos = 0;
                                while (notePos < noteCount) {
                                    Object note = notes.get(notePos);
                                    notePos++;
                                    highest = Math.max(highest, ((Note) note).midiPitch(measure.key));
                                }
                            }
                        }
                    }
                    highestPitch = highest;
                    notesToPlay.addAll(secondSection.getChordsBetween(selectionFrom != null ? currentSong.findChord(sectionIndex, selectionFrom) : null, selectionTo != null ? currentSong.findChord(sectionIndex, selectionTo) : null));
                } else {
                    this.songPlayer.prepareSection(currentSectionIndex);
                    // Other layouts play only the section at currentSectionIndex, and the clef is
                    // taken from that section's key.
                    notesToPlay.addAll((currentSection = (Staff) currentSong.sections.get(currentSectionIndex)).getChordsBetween(selectionFrom, selectionTo));
                    currentClef = currentSection.key;
                    updateOctaveLabel();
                }
                this.songPlayer.start();
            } else {
                // When a paused tempo run resumes, elapsedTicks restarts at 0, and the first tick
                // fires after 1000 ms and then every tickInterval ms. Timer.schedule rejects a
                // period that is not positive, hence the check.
                SongPlayer64 player = this.songPlayer;
                if (!player.isPrepared) {
                    player.prepare();
                }
                player.isPaused = false;
                player.elapsedTicks = 0;
                if (player.tickInterval > 0) {
                    (player.timer = new Timer()).schedule(new SongTickTask(player, 1), 1000L, player.tickInterval);
                }
            }
            Analytics.logEvent("Practice_tempo");
            if (rhythmExercise) {
                Analytics.logEvent("Practice_tempo_rhythm_exercise");
            }
        }
        // The lesson hint opens after the mode-specific setup has run.
        if (lessonHintPending) {
            openLessonHint();
        }
        // Only a count-in places the cursor here, at the first note's x plus the controls width
        // and the keyboard width. The beat indicator's right edge sits 9 dp left of the cursor,
        // which is 18 px at density 2.
        if (countInMeasure == 1) {
            float cursorX = (Float) ((List) this.currentSelection.notePositions.get(0)).get(0) + controlsLayout.getLayoutParams().width + getKeyboardWidth();
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) cursorView.getLayoutParams();
            layoutParams.leftMargin = (int) cursorX;
            ((RelativeLayout.LayoutParams) beatPositionIndicatorText.getLayoutParams()).leftMargin = layoutParams.leftMargin
                    - beatPositionIndicatorText.getLayoutParams().width - (int) (density * 9.0F);
        }
        // For the run, pause and stop are updated with true and play, video and settings with
        // false. The key, clef and tempo controls are hidden or disabled.
        setKeyBackground(practiceButton, true, true);
        setKeyBackground(this.compactPracticeButton, true, true);
        updateIconButton(videoButton, false, com.sc.pianosightfree.R.drawable.icon_video);
        updateIconButton(playButton, false, com.sc.pianosightfree.R.drawable.icon_play);
        updateIconButton(compactPlayButton, false, com.sc.pianosightfree.R.drawable.icon_play);
        updateIconButton(pauseButton, true, com.sc.pianosightfree.R.drawable.icon_pause);
        updateIconButton(compactPauseButton, true, com.sc.pianosightfree.R.drawable.icon_pause);
        updateIconButton(stopButton, true, com.sc.pianosightfree.R.drawable.icon_stop);
        updateIconButton(compactStopButton, true, com.sc.pianosightfree.R.drawable.icon_stop);
        updateIconButton(settingsButton, false, com.sc.pianosightfree.R.drawable.icon_settings);
        keyButton.setEnabled(false);
        currentClefButton.setEnabled(false);
        this.tempoButton.setVisibility(4);
        keyButton.setVisibility(4);
        currentClefButton.setVisibility(4);
        pianoButton.setVisibility(8);
        this.quickStopButton.setVisibility(8);
        this.chooseSectionHelpButton.setVisibility(8);
        applyButton.setVisibility(8);
    }
}
