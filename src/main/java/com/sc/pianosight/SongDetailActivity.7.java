package com.sc.pianosight;

import android.content.SharedPreferences;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import app.audio.PitchDetector;
import app.midi.AppSettings;
import app.midi.StaffLayoutManager;
import app.notation.Clef;
import app.notation.KeySignature;
import app.notation.Placement;
import app.notation.Score;
import app.tasks.SongTickTask;
import app.ui2.BaseActivity;
import app.ui2.TextLabelRunnable;
import com.sc.pianosight.render.helper.SongPlayer64;
import com.sc.pianosight.render.ui.UIMusicStaff;

import java.util.ArrayList;
import java.util.Timer;

public class SongDetailActivity extends BaseActivity {
    public Button backButton;
    public ImageButton playButton2;
    public RelativeLayout tempoPanel;
    public ImageButton videoButton;
    public ImageButton pianoButton;
    public RelativeLayout practicePanel;
    public RelativeLayout tonePanel;
    public int gridSpacing;
    public ImageButton pauseButton;
    public RelativeLayout soundPanel;
    public boolean isTablet;
    public ImageButton stopButton;
    public ImageButton settingsButton;
    public ImageButton moreButton;
    public RelativeLayout featuresPanel;
    public RelativeLayout optionsPanel;
    public Score barFirst;
    public LinearLayout handModeContainer;
    public Score altSongData;
    public RadioButton clefRadioOne;
    public RadioButton clefRadioTwo;
    public RadioButton bothHandsRadioButton;
    public Switch keyboardType21Switch;
    public int colStart;
    public RadioButton handLeftRadio;
    public RadioButton fixedCursorRadioButton;
    public int colEnd;
    public LinearLayout handLayout;
    public int cursorTop;
    public RadioButton bothHandsRadio;
    public RadioButton handRadioTwo;
    public int activeMeasure;
    public TextView countInText;
    public RadioButton handRadioThree;
    public UIMusicStaff firstStaff;
    public View cursorView;
    public RadioButton wrapLinesRadioButton;
    public UIMusicStaff secondStaff;
    public RadioButton volumeRadioOne;
    public Score currentSong;
    public TextView leftPanelText;
    public Switch metronomeSwitch;
    public Switch colorCodedSwitch;
    public KeySignature audioEngine;
    public RadioButton gradeRadioOne;
    public StaffLayoutManager currentSelection;
    public RelativeLayout hintPanel;
    public RadioButton gradeRadioTwo;
    public SongPlayer64 songPlayer;
    public RelativeLayout rootLayout;
    public LinearLayout bottomControls;
    public RadioButton gradeRadioThree;
    public PitchDetector audioPlayer;
    public RadioButton modeRadioOne;
    public RadioButton modeRadioTwo;
    public RadioButton beatDividerOffRadio;
    public ImageButton playButton;
    public RadioButton beatDivider1Radio;
    public ImageButton pianoAltButton;
    public RadioButton beatDivider2Radio;
    public TextView beatLabel;
    public ImageButton leftArrowButton;
    public RadioButton beatDivider3Radio;
    public ImageButton quickStopButton;
    public RadioButton beatDivider4Radio;
    public RadioButton beatDividersNoneRadioButton;
    public Button doneButton;
    public RelativeLayout bottomBar2;
    public RadioButton beatDivider5Radio;
    public Button tempoButton;
    public RadioButton beatDivider6Radio;
    public Button keyButton;
    public RadioButton beatDivider7Radio;
    public SeekBar adVolumeSeekBar;
    public SeekBar adProgressSeekBar;
    public Button hintsButton;
    public TextView musicStaffHeightValueText;
    public ImageButton chooseSectionButton;
    public SeekBar quarterNoteSpaceSeekBar;
    public ImageButton chooseSectionHelpButton;
    public TextView quarterNoteSpaceValueText;
    public int savedStaffWidth;
    public Switch metronomeSwitch2;
    public int savedStaffHeight;
    public Switch countInSwitch;
    public int savedSpacing;
    public Button applyButton;
    /**
     * Holds Integer values; btnPlayPressed casts the first element.
     */
    public final ArrayList noteList = new ArrayList<>();
    public boolean autoAdvance = true;
    public final ArrayList keyLabels = new ArrayList<>();
    public int baseNote = 24;
    public Clef currentClef;
    public boolean hasLoop;
    public boolean countInVisible;
    public int pageIndex;
    public int practiceMode;
    public int displayMode;
    public int handChoice;
    public int practiceTrackChoice;
    public int adCount;
    public boolean compactMode;
    public boolean handsTogether;
    public boolean countInOn;
    public int currentIndex;
    public boolean hintsVisible;
    public boolean hasBanner;
    public boolean isHintShown;
    public boolean finished;
    public int staffKeyOffset;
    public boolean keyboardType21Enabled;
    public final Handler uiHandler;
    public boolean followPlayback;
    public boolean autoPlayActive;
    public int countdownTicks;
    public int correctCount;
    public int noteLatency;


    /**
     * Reads every control of the options panel back into fields and AppSettings, persists
     * staffHeight and quarterNoteSpace, and rebuilds the staves only when a tracked display value
     * changed.
     */
    public void btnOkOptionsPressed(View v) {
        optionsPanel.setVisibility(View.GONE);

        // Capture old settings to check if we need to act
        int oldAdVolume = AppSettings.staffSize;
        int oldAdProgress = AppSettings.staffHeight;
        int oldQuarterNoteSpace = AppSettings.quarterNoteSpace;
        boolean oldCompactMode = this.compactMode;
        boolean oldMetronome = AppSettings.metronomeEnabled;
        boolean oldColorCoded = AppSettings.keepScreenOn;
        int oldGrade = AppSettings.lastNoteIndex;
        int oldScroll = AppSettings.scrollPosition;

        // handChoice 1 corresponds to fixedCursorRadioButton when the panel is filled in
        // btnOptionsPressed.
        this.handChoice = handLeftRadio.isChecked() ? 0 : 1;
        // adCount is read only while the hand selector is shown, otherwise it keeps its previous
        // value.
        if (this.handLayout.getVisibility() == View.VISIBLE) {
            int oldAdCount = this.adCount;
            // The mapping 0 = bothHandsRadio, 1 = handRadioTwo, 2 = handRadioThree must stay in
            // step with btnOptionsPressed.
            this.adCount = bothHandsRadio.isChecked() ? 0 :
                    handRadioTwo.isChecked() ? 1 : 2;

            if (oldAdCount != this.adCount) {
                // The placement is copied before the score is swapped and reassigned afterwards,
                // so the new score keeps the current scroll and layout.
                Placement oldPlacement = new Placement(this.currentSong.layout);
                // Mode 2 switches back to barFirst with altSongData as its original; any other
                // mode prepares the song again and selects track 0.
                if (this.adCount != 2) {
                    AppSettings.logEvent("Choose_left_or_right_hand_to_show");
                    prepareSong();
                    this.currentIndex = 0;
                    selectTrack(0);
                    // Dropping the player makes btnPlayPressed build a new one for the new score
                    // instead of replaying the old one.
                    this.songPlayer = null;
                } else {
                    this.currentSong = this.barFirst;
                    this.currentSong.original = this.altSongData;
                    this.songPlayer = null;
                }
                this.currentSong.layout = oldPlacement;
                this.currentSelection.song = this.currentSong;
                this.isHintShown = false;
                rebuildStaves();
                // Both notes refer to the previous score, so they are cleared before the section
                // button and mixer are rebuilt.
                this.currentSelection.pendingNote = null;
                this.currentSelection.focusNote = null;
                resetSectionButton();
                buildMixerLayout();
            }
        }
        this.compactMode = wrapLinesRadioButton
                .isChecked();
        // Both scores get the flag, so switching hand mode later does not lose the wrap setting.
        Score songToUpdate = barFirst;
        songToUpdate.playable = this.compactMode;
        Score songToUpdate2 = currentSong;
        songToUpdate2.playable = this.compactMode;
        if (this.compactMode) {
            AppSettings.logEvent("Choose_wrap_line");
        }
        AppSettings.metronomeEnabled = metronomeSwitch.isChecked();
        AppSettings.keepScreenOn = colorCodedSwitch.isChecked();
        // If none of these radios is checked, lastNoteIndex keeps its old value; the same holds
        // for the two chains below.
        if (gradeRadioOne
                .isChecked()) AppSettings.lastNoteIndex = 0;
        else if (gradeRadioTwo
                .isChecked()) AppSettings.lastNoteIndex = 1;
        else if (gradeRadioThree
                .isChecked()) AppSettings.lastNoteIndex = 2;
        else if (modeRadioOne
                .isChecked()) AppSettings.lastNoteIndex = 3;
        else if (modeRadioTwo
                .isChecked()) AppSettings.lastNoteIndex = 4;

        if (AppSettings.lastNoteIndex != 0) {
            AppSettings.logEvent("Show_note_names");
        }

        if (beatDividersNoneRadioButton
                .isChecked()) AppSettings.scrollPosition = 0;
        else if (beatDivider5Radio
                .isChecked()) AppSettings.scrollPosition = 1;
        else if (beatDivider6Radio
                .isChecked()) AppSettings.scrollPosition = 2;
        else if (beatDivider7Radio
                .isChecked()) AppSettings.scrollPosition = 3;

        if (AppSettings.scrollPosition != 0) {
            AppSettings.logEvent("Show_beat_dividers");
        }

        // noteCount is not part of the early-exit check below, so a change here only repositions
        // labels and does not trigger rebuildStaves on its own.
        int oldLinesPerRow = AppSettings.noteCount;
        if (this.beatDividerOffRadio
                .isChecked()) AppSettings.noteCount = 0;
        else if (beatDivider1Radio
                .isChecked())
            AppSettings.noteCount = 1;
        else if (beatDivider2Radio
                .isChecked())
            AppSettings.noteCount = 2;
        else if (beatDivider3Radio
                .isChecked())
            AppSettings.noteCount = 3;
        else if (beatDivider4Radio
                .isChecked())
            AppSettings.noteCount = 4;

        // Reposition labels only if this setting actually changed
        if (oldLinesPerRow != AppSettings.noteCount) {
            // Integer division on both lines, e.g. staffKeyOffset 26 gives 26 / 12 * 7 = 14, and
            // the default baseNote 24 gives 24 / 12 - 1 = 1.
            int oct = this.staffKeyOffset / 12 * 7;
            int position = this.baseNote / 12 - 1;
            uiHandler.post(
                    new TextLabelRunnable(this, oct, position, 2));
            // The beat label is shown only when noteCount is 0.
            this.beatLabel
                    .setVisibility(
                            AppSettings.noteCount == 0 ? View.VISIBLE
                                    : View.GONE);
        }

        // Slider progress is offset to the stored value: staffSize = progress + 5, staffHeight =
        // 15 * (6 + progress), e.g. progress 2 gives 120, and quarterNoteSpace = 30 + progress.
        // btnOptionsPressed applies the inverse formulas.
        AppSettings.setStaffSize(adVolumeSeekBar.getProgress() + 5);
        AppSettings.staffHeight = 15
                * (6 + adProgressSeekBar.getProgress());
        SharedPreferences.Editor prefEdit = AppSettings.appContext
                .getSharedPreferences(
                        "pianosight", 0)
                .edit();
        prefEdit.putInt(
                "staffHeight", AppSettings.staffHeight);//save
        // commit() writes synchronously, so both values are on disk even if the early return below
        // is taken.
        prefEdit.commit();
        AppSettings.quarterNoteSpace = 30
                + quarterNoteSpaceSeekBar.getProgress();
        SharedPreferences.Editor prefEdit2 = AppSettings.appContext
                .getSharedPreferences(
                        "pianosight", 0)
                .edit();
        prefEdit2.putInt(
                "quarterNoteSpace", AppSettings.quarterNoteSpace);//save
        prefEdit2.commit();

        // These two flags are stored but are not compared in the early-exit check, so changing
        // only them never rebuilds the staves.
        this.handsTogether = metronomeSwitch2.isChecked();
        this.countInOn = countInSwitch.isChecked();

        // Early exit if nothing changed
        if (oldAdVolume == AppSettings.staffSize &&
            oldAdProgress == AppSettings.staffHeight &&
            oldQuarterNoteSpace == AppSettings.quarterNoteSpace &&
            oldCompactMode == this.compactMode &&
            oldMetronome == AppSettings.metronomeEnabled &&
            oldColorCoded == AppSettings.keepScreenOn &&
            oldGrade == AppSettings.lastNoteIndex &&
            oldScroll == AppSettings.scrollPosition) {
            return;
        }

        // These events are logged only on an off-to-on transition, not on every confirm.
        if (!oldMetronome && AppSettings.metronomeEnabled) {
            AppSettings.logEvent("Show_piano_keys_on_sheet_music");
        }
        if (!oldColorCoded && AppSettings.keepScreenOn) {
            AppSettings.logEvent("Color_coded");
        }

        // Toggling metronomeEnabled swaps the staff layout. Turning it on with all three sliders
        // untouched applies a fixed layout of spacing 7, offsetX 120 and height 70. Turning it off
        // restores the sizes that btnOptionsPressed captured when the panel was opened.
        if (oldMetronome != AppSettings.metronomeEnabled) {
            if (AppSettings.metronomeEnabled) {
                // If any slider moved in the same confirm, only the changed values are applied and
                // the fixed layout is skipped.
                if (oldAdVolume == AppSettings.staffSize &&
                    oldAdProgress == AppSettings.staffHeight &&
                    oldQuarterNoteSpace == AppSettings.quarterNoteSpace) {
                    setSongSpacing(7);
                    this.currentSong.layout.offsetX = 120.0f;
                    this.currentSong.layout.height = 70.0f;
                } else {
                    if (oldAdVolume != AppSettings.staffSize) {
                        setSongSpacing(AppSettings.staffSize);
                    }
                    if (oldAdProgress != AppSettings.staffHeight) {
                        this.currentSong.layout.offsetX = AppSettings.staffHeight;
                    }
                    if (oldQuarterNoteSpace != AppSettings.quarterNoteSpace) {
                        this.currentSong.layout.height = AppSettings.quarterNoteSpace;
                    }
                }
            } else {
                // These saved values are written only when the panel is opened while
                // metronomeEnabled is false, so they hold the sizes from before the metronome
                // layout was applied.
                setSongSpacing(this.savedStaffWidth);
                this.currentSong.layout.offsetX = this.savedStaffHeight;
                this.currentSong.layout.height = this.savedSpacing;
            }
        } else {
            if (oldAdVolume != AppSettings.staffSize) {
                setSongSpacing(AppSettings.staffSize);
            }
            if (oldAdProgress != AppSettings.staffHeight) {
                this.currentSong.layout.offsetX = AppSettings.staffHeight;
            }
            if (oldQuarterNoteSpace != AppSettings.quarterNoteSpace) {
                this.currentSong.layout.height = AppSettings.quarterNoteSpace;
            }
        }
        // The staves are rebuilt once, after every layout value has been applied.
        rebuildStaves();
    }

    /**
     * Opens the options panel, hiding the others, and loads every control from the current state.
     * Calling it while the panel is already visible does nothing.
     */
    public void btnOptionsPressed(View v) {
        if (this.optionsPanel.getVisibility() != View.VISIBLE) {
            this.tempoPanel.setVisibility(View.GONE);
            this.tonePanel.setVisibility(View.GONE);
            this.practicePanel.setVisibility(View.GONE);
            this.soundPanel.setVisibility(View.GONE);
            this.featuresPanel.setVisibility(View.GONE);
            optionsPanel.setVisibility(View.VISIBLE);
            this.handLeftRadio.setChecked(this.handChoice == 0);
            this.fixedCursorRadioButton.setChecked(this.handChoice == 1);
            this.bothHandsRadio.setChecked(this.adCount == 0);
            this.handRadioTwo.setChecked(this.adCount == 1);
            this.handRadioThree.setChecked(this.adCount == 2);
            wrapLinesRadioButton.setChecked(this.compactMode);
            this.volumeRadioOne.setChecked(!this.compactMode);
            this.metronomeSwitch.setChecked(AppSettings.metronomeEnabled);
            this.colorCodedSwitch.setChecked(AppSettings.keepScreenOn);
            this.gradeRadioOne
                    .setChecked(AppSettings.lastNoteIndex == 0);
            this.gradeRadioTwo
                    .setChecked(AppSettings.lastNoteIndex == 1);
            this.gradeRadioThree
                    .setChecked(AppSettings.lastNoteIndex == 2);
            this.modeRadioOne
                    .setChecked(AppSettings.lastNoteIndex == 3);
            this.modeRadioTwo
                    .setChecked(AppSettings.lastNoteIndex == 4);
            this.beatDividerOffRadio
                    .setChecked(AppSettings.noteCount == 0);
            this.beatDivider1Radio
                    .setChecked(AppSettings.noteCount == 1);
            this.beatDivider2Radio
                    .setChecked(AppSettings.noteCount == 2);
            this.beatDivider3Radio
                    .setChecked(AppSettings.noteCount == 3);
            this.beatDivider4Radio
                    .setChecked(AppSettings.noteCount == 4);

            this.beatDividersNoneRadioButton
                    .setChecked(AppSettings.scrollPosition == 0);
            this.beatDivider5Radio
                    .setChecked(AppSettings.scrollPosition == 1);
            this.beatDivider6Radio
                    .setChecked(AppSettings.scrollPosition == 2);
            this.beatDivider7Radio
                    .setChecked(AppSettings.scrollPosition == 3);
            this.leftPanelText.setText(String.valueOf(AppSettings.staffSize));
            this.adVolumeSeekBar.setProgress(AppSettings.staffSize - 5);
            this.musicStaffHeightValueText.setText(String.valueOf(AppSettings.staffHeight));
            // Inverse of the staffHeight formula with integer division, e.g. 120 / 15 - 6 = 2. A
            // height that is not a multiple of 15 is rounded down.
            this.adProgressSeekBar.setProgress(AppSettings.staffHeight / 15 - 6);
            this.quarterNoteSpaceValueText.setText(String.valueOf(AppSettings.quarterNoteSpace));
            this.quarterNoteSpaceSeekBar.setProgress(AppSettings.quarterNoteSpace - 30);
            this.metronomeSwitch2.setChecked(this.handsTogether);
            this.countInSwitch.setChecked(this.countInOn);
            // Snapshot taken only while the metronome layout is off, so btnOkOptionsPressed can
            // restore these sizes when the metronome is turned off again.
            if (!AppSettings.metronomeEnabled) {
                this.savedStaffWidth = AppSettings.staffSize;
                this.savedStaffHeight = AppSettings.staffHeight;
                this.savedSpacing = AppSettings.quarterNoteSpace;
            }
        }
    }

    /**
     * Stops playback and pitch detection and sets finished, so the next play resumes rather than
     * preparing from scratch.
     */
    public void btnPausePressed(View v) {
        int resId = com.sc.pianosightfree.R.drawable.icon_play;
        this.playButton2.setBackgroundResource(0);
        this.playButton.setBackgroundResource(0);
        this.pianoButton.setBackgroundResource(0);
        this.pianoAltButton.setBackgroundResource(0);
        if (this.songPlayer != null) {
            this.songPlayer.stopPlayback();
        }

        this.finished = true;

        if (this.audioPlayer != null) {
            this.audioPlayer.stopRecording();
            // Cleared so a second pause does not stop the same detector again.
            this.audioPlayer = null;
        }

        this.countInText.setVisibility(View.GONE);
        if (this.hasBanner) {
            this.bottomBar2.setVisibility(View.VISIBLE);
        }

        // Reads followPlayback and autoPlayActive before both are cleared below, to choose which
        // buttons go back to their idle icons.
        if (this.followPlayback) {
            int resId2 = com.sc.pianosightfree.R.drawable.icon_piano_small;
            setButtonIcon(this.pianoButton, false, resId2);
            setButtonIcon(this.pianoAltButton, false, resId2);
        } else {
            if (this.autoPlayActive) {
                setButtonIcon(this.playButton2, false, resId);
                setButtonIcon(this.playButton, false, resId);
                int resId3 = com.sc.pianosightfree.R.drawable.icon_piano_small;
                setButtonIcon(this.pianoButton, true, resId3);
                setButtonIcon(this.pianoAltButton, true, resId3);
            }
        }

        setButtonIcon(this.stopButton, true, com.sc.pianosightfree.R.drawable.icon_stop);
        setButtonIcon(this.quickStopButton, true, com.sc.pianosightfree.R.drawable.icon_stop);
        setButtonIcon(this.pauseButton, false, com.sc.pianosightfree.R.drawable.icon_pause);
        setButtonIcon(this.leftArrowButton, false, com.sc.pianosightfree.R.drawable.icon_pause);

        this.followPlayback = false;
        this.autoPlayActive = false;

        setOverlayVisible(false);
    }

    /**
     * Starts or resumes playback. Ignored while already following playback or while the options
     * panel is open.
     */
    public void btnPlayPressed(View v) {
        // The staff views are cleared even when the call returns early.
        clearStaffViews();
        if (this.followPlayback || this.optionsPanel.getVisibility() == View.VISIBLE) {
            return;
        }

        int iconId = com.sc.pianosightfree.R.drawable.icon_piano_small;
        this.rootLayout.setKeepScreenOn(true);
        this.displayMode = 0;

        this.countdownTicks = 0;
        this.correctCount = 0;
        this.noteLatency = 0;
        this.followPlayback = true;

        // Leaving page 1 forces a full preparation instead of a resume.
        if (this.pageIndex == 1) {
            this.finished = false;
        }

        this.pageIndex = 0;

        this.cursorView.setVisibility(View.VISIBLE);
        updateStaffLayoutHeight();
        this.hasLoop = false;
        // When the genre is lesson_bs and zoomLevel is below 11, noteList must hold at least one
        // Integer or get(0) throws.
        if ("lesson_bs".equals(this.currentSong.genre)
                && AppSettings.zoomLevel < 11
                && ((Integer)this.noteList.get(0)) > 0) {
            this.hasLoop = true;
            updateLabelTopMargin();
        }

        this.tempoButton.setEnabled(false);
        this.keyButton.setEnabled(false);

        this.doneButton.setVisibility(View.INVISIBLE);
        this.tempoButton.setVisibility(View.INVISIBLE);
        this.keyButton.setVisibility(View.INVISIBLE);
        this.chooseSectionButton.setVisibility(View.GONE);
        this.chooseSectionHelpButton.setVisibility(View.GONE);

        setButtonIcon(this.videoButton, false, com.sc.pianosightfree.R.drawable.icon_video);
        setButtonIcon(this.pianoButton, false, iconId);
        setButtonIcon(this.pianoAltButton, false, iconId);
        setButtonIcon(this.pauseButton, true, com.sc.pianosightfree.R.drawable.icon_pause);
        setButtonIcon(this.leftArrowButton, true, com.sc.pianosightfree.R.drawable.icon_pause);
        setButtonIcon(this.stopButton, true, com.sc.pianosightfree.R.drawable.icon_stop);
        setButtonIcon(this.quickStopButton, true, com.sc.pianosightfree.R.drawable.icon_stop);
        setButtonIcon(this.settingsButton, false, com.sc.pianosightfree.R.drawable.icon_settings);

        setButtonIcon(this.moreButton, false, com.sc.pianosightfree.R.drawable.icon_more);

        setKeyBackground(this.playButton2, true, true);
        setKeyBackground(this.playButton, true, true);

        this.hintsButton.setVisibility(View.VISIBLE);
        this.hintsButton.setText(getString(this.hintsVisible
                ? com.sc.pianosightfree.R.string.hide_hints
                : com.sc.pianosightfree.R.string.show_hints));

        this.hintPanel.setVisibility(
                this.hintsVisible
                        ? View.VISIBLE : View.GONE);
        this.applyButton.setVisibility(View.GONE);
        this.backButton.setVisibility(View.GONE);
        this.bottomControls.setVisibility(View.GONE);

        layoutKeys(5);
        // The player is created lazily; btnOkOptionsPressed nulls it when the hand mode changes.
        if (this.songPlayer == null) {
            createSongPlayer();
        }

        scrollToCursor();
        this.songPlayer.setPianoTrack(-1);
        // A fresh start arranges the views and prepares playback; after a pause, the existing
        // player is resumed instead.
        if (!this.finished) {
            arrangeStaffViews();
            this.songPlayer.instrumentMode = this.displayMode;
            applyZoomLevel();
            this.songPlayer.preparePlayback();
        } else {
            // Resume playback and restart the tick timer
            SongPlayer64 p = this.songPlayer;
            if (!p.libraryLoaded) {
                p.loadSynth();
            }
            p.stopped = false;
            // Ticks restart from 0 and the first tick fires after a 1000 ms delay. A new Timer is
            // created because a cancelled java.util.Timer cannot schedule new tasks.
            p.tickCount = 0;
            // Timer.schedule rejects a period of zero or less, so no timer is started then.
            if (p.msPerTick > 0) {
                p.playbackTimer = new Timer();
                p.playbackTimer.schedule(new SongTickTask(p, 1), 1000L, p.msPerTick);
            }
        }

        // Lesson events carry zoomLevel + 1, e.g. zoomLevel 0 logs "Play_song_lesson_1". A genre
        // not listed here logs nothing.
        if ("lesson".equals(this.currentSong.genre)) {
            AppSettings
                    .logEvent("Play_song_lesson_" + (AppSettings.zoomLevel + 1));
        } else if ("lesson_bs".equals(this.currentSong.genre)) {
            AppSettings
                    .logEvent("Play_song_lesson_ch_" + (AppSettings.zoomLevel + 1));
        } else if ("lesson_adv".equals(this.currentSong.genre)) {
            AppSettings
                    .logEvent("Play_song_lesson_adv_" + (AppSettings.zoomLevel + 1));
        } else if ("begin".equals(this.currentSong.genre)) {
            AppSettings.logEvent("Play_song_begin");
        } else if ("children".equals(this.currentSong.genre)) {
            AppSettings.logEvent("Play_song_children");
        } else if ("folk".equals(this.currentSong.genre)) {
            AppSettings.logEvent("Play_song_folk");
        } else if ("pop".equals(this.currentSong.genre)) {
            AppSettings.logEvent("Play_song_pop");
        } else if ("classical".equals(this.currentSong.genre)) {
            AppSettings.logEvent("Play_song_classical");
        } else if ("christmas".equals(this.currentSong.genre)) {
            AppSettings.logEvent("Play_song_christmas");
        } else if ("vi".equals(this.currentSong.genre)) {
            AppSettings.logEvent("Play_song_vi");
        } else if ("vi_c".equals(this.currentSong.genre)) {
            AppSettings.logEvent("Play_song_vi_c");
        } else if ("hanon".equals(this.currentSong.genre)) {
            AppSettings.logEvent("Play_song_hanon");
        } else if ("cze".equals(this.currentSong.genre)) {
            AppSettings.logEvent("Play_song_cze");
        } else if ("gu".equals(this.currentSong.genre)) {
            AppSettings.logEvent("Play_song_gurlitt");
        } else if ("be".equals(this.currentSong.genre)) {
            AppSettings.logEvent("Play_song_beyer");
        } else if ("alre".equals(this.currentSong.genre)) {
            AppSettings.logEvent("Play_song_alre");
        } else if ("mph49".equals(this.currentSong.genre)) {
            AppSettings.logEvent("Play_song_mph49");
        } else if ("notes".equals(this.currentSong.genre)) {
            AppSettings.logEvent("Play_song_notes");
        } else if ("rhythm".equals(this.currentSong.genre)) {
            AppSettings.logEvent("Play_song_rhythm");
        }
    }

    /**
     * Free-time practice is practiceMode 1; the keyboard type is applied before practice starts.
     */
    public void btnPracticeFreeTimePressed(View v) {
        this.practiceMode = 1;
        applyKeyboardType();
        startPractice();
    }

    public void btnPracticeModeHelpPressed(View v) {
        showContextHelp(this.isTablet
                ? "Practice_mode_tablet.html"
                : "Practice_mode.html");
    }

    /**
     * Note-name practice is practiceMode 0.
     */
    public void btnPracticeNoteNamePressed(View v) {
        this.practiceMode = 0;
        applyKeyboardType();
        startPractice();
    }

    /**
     * Does nothing while the options panel is open or auto play is active. After a pause it
     * restarts practice directly, without showing the panel.
     */
    public void btnPracticePressed(View v) {
        if (optionsPanel.getVisibility() != View.VISIBLE) {
            this.tonePanel.setVisibility(View.GONE);
            this.tempoPanel.setVisibility(View.GONE);
            this.soundPanel.setVisibility(View.GONE);
            this.optionsPanel.setVisibility(View.GONE);
            this.featuresPanel.setVisibility(View.GONE);
            if (this.autoPlayActive) {
                return;
            }
            if (this.finished) {
                startPractice();
                return;
            }
            this.practicePanel
                    .setVisibility(View.VISIBLE);

            // A hand choice is offered only when barFirst has more than one track; otherwise the
            // choice falls back to 0.
            if (this.barFirst.tracks.size() > 1) {
                // 2 keeps the both-hands choice. Otherwise 1 means the current track is the
                // flagged piano track and 0 means any other track.
                int selectedTrack = this.practiceTrackChoice == 2
                        ? 2
                        : (this.currentIndex == this.currentSong.indexOfFlaggedPiano()
                            ? 1 : 0);
                this.clefRadioOne.setChecked(selectedTrack == 0);
                this.clefRadioTwo.setChecked(selectedTrack == 1);
                this.bothHandsRadioButton.setChecked(selectedTrack == 2);
                this.handModeContainer.setVisibility(View.VISIBLE);
            } else {
                this.practiceTrackChoice = 0;
                this.handModeContainer.setVisibility(View.GONE);
            }
            this.keyboardType21Switch.setChecked(this.keyboardType21Enabled);
        }
    }

}
