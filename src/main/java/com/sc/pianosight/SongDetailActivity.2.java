package com.sc.pianosight;

import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import app.audio.PitchDetector;
import app.midi.AppSettings;
import app.midi.StaffLayoutManager;
import app.notation.Instrument;
import app.notation.InstrumentTables;
import app.notation.Score;
import app.notation.Staff;
import app.ui2.BaseActivity;
import app.ui2.CheckedToggleListener;
import ui.MixerSeekBarListener;
import com.sc.pianosight.render.helper.SongPlayer64;
import java.util.ArrayList;

public class SongDetailActivity extends BaseActivity {

    // Session lifecycle
    public final void resetSession() {
        // Lets the screen sleep again once the session ends.
        rootLayout.setKeepScreenOn(false);

        resetControlButtons();
        applyTone(currentSong.keySignature);
        exitContainer.setVisibility(View.GONE);
        keyboardContainer.setVisibility(View.VISIBLE);
        if (hasBanner) bottomBar2.setVisibility(View.VISIBLE);
        calibrateButton.setVisibility(View.VISIBLE);
        setOverlayVisible(false);
        scrollToCursor();

        autoPlayActive = false;
        followPlayback = false;
        finished = false;

        // Recording is stopped before the reference is cleared.
        if (audioPlayer != null) {
            audioPlayer.stopRecording();
            audioPlayer = null;
        }
        if (songPlayer != null) {
            songPlayer.stopPlayback();
        }

        cursorView.setVisibility(View.GONE);
        beatPositionIndicatorText.setVisibility(View.GONE);
        canvasLayer.removeAllViews();
        activeKeyViews.clear();
        labelViews.clear();

        // Results are shown only if countdownTicks is above zero. With no ticks, no result panel
        // is shown and the player reference is dropped.
        if (countdownTicks > 0) {
            // No percent score is shown when hints were used, unless the practice mode is 0.
            if (hintsOn && practiceMode != 0) {
                // -1 is a sentinel: the next check shows the "score only without hints" message in
                // place of a percentage.
                noteLatency = -1;
            } else {
                // The divisor is the larger of the exercise size and countdownTicks, so extra
                // presses lower the score. For example, 8 correct, 10 notes and 12 presses give
                // 800 / 12 = 66%. The outer check keeps countdownTicks above zero, so this never
                // divides by zero.
                noteLatency = (int) ((correctCount * 100.0f) / Math.max(exerciseNotes.size(), countdownTicks));
            }
            if (noteLatency == -1) {
                scoreText.setText(getString(com.sc.pianosightfree.R.string.score_only_displayed_when_not_use_hints));
                scoreText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            } else {
                scoreText.setText(getString(com.sc.pianosightfree.R.string.your_score) + " " + noteLatency + "%");
                scoreText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 27);
            }

            if (practiceMode != 0 && practiceMode != 1) {
                neededNotesText.setText(getString(com.sc.pianosightfree.R.string.number_of_notes_needed_to_play) + " " + exerciseNotes.size());

                // The missed count is the exercise notes left after removing everything in
                // activeNotesA, B and C. removeAll drops every equal element, so duplicated notes
                // are all removed together.
                chordNotes = new ArrayList<>();
                chordNotes.addAll(exerciseNotes);
                chordNotes.removeAll(songPlayer.activeNotesA);
                chordNotes.removeAll(songPlayer.activeNotesB);
                chordNotes.removeAll(songPlayer.activeNotesC);

                lateNotes = new ArrayList<>();
                lateNotes.addAll(songPlayer.activeNotesB);
                earlyNotes = new ArrayList<>();
                earlyNotes.addAll(songPlayer.activeNotesC);
                bottomStaffNotes = new ArrayList<>();
                bottomStaffNotes.addAll(songPlayer.activeNotesD);
                lessonItems = new ArrayList<>();
                lessonItems.addAll(songPlayer.activeNotesE);

                String missed = getString(com.sc.pianosightfree.R.string.number_of_missed_notes_no_desc) + " " + String.valueOf(chordNotes.size());
                pressedNotesText.setText(missed);
                incorrectNotesText.setVisibility(View.GONE);
                practiceButton.setVisibility(View.VISIBLE);
            } else {
                neededNotesText.setText(getString(com.sc.pianosightfree.R.string.number_of_notes_needed_to_play) + " " + correctCount);
                pressedNotesText.setText(getString(com.sc.pianosightfree.R.string.number_of_pressed_notes) + " " + countdownTicks);
                incorrectNotesText.setText(getString(com.sc.pianosightfree.R.string.number_of_incorrect_notes) + " " + (countdownTicks - correctCount));
                incorrectNotesText.setVisibility(View.VISIBLE);
                practiceButton.setVisibility(View.GONE);
            }

            resultContainer.setVisibility(View.VISIBLE);

            int activeMode = AppSettings.activeMode;

            // The counters are cleared only after the result texts have read them. Moving this
            // earlier would show zeros.
            countdownTicks = 0;
            correctCount = 0;
            hintButton.getVisibility();
        } else {
            songPlayer = null;
        }
    }

    public final int getKeyPosition(int pitch, boolean selected) {
        if (AppSettings.colorKey) {
            int colorIndex;
            // Pitches sharing a value of pitch % 12 get the same colour, giving seven colour
            // indexes (0–6) across twelve values. A negative pitch gives a negative remainder and
            // falls to index 0.
            switch (pitch % 12) {
                case 2:
                case 3:
                    colorIndex = 1;
                    break;
                case 4:
                    colorIndex = 2;
                    break;
                case 5:
                case 6:
                    colorIndex = 3;
                    break;
                case 7:
                case 8:
                    colorIndex = 4;
                    break;
                case 9:
                case 10:
                    colorIndex = 5;
                    break;
                case 11:
                    colorIndex = 6;
                    break;
                default:
                    colorIndex = 0;
                    break;
            }
            return AppSettings.getColorKey(colorIndex);
        } else {
            // With colour keys off, the selected flag alone picks between the two offsets.
            return (selected ? blueKeyOffset : blackKeyOffset);
        }
    }

    public final int getKeyboardWidth() {
        // A muted song uses a width made from firstKeyIndex plus keyboardWidthRight instead of the
        // full keyboard width.
        return currentSong.muted ? (firstKeyIndex + keyboardWidthRight) : fullKeyboardWidth;
    }

    /**
     * Restore the default icon of the "choose section" button when no section is set,
     * and hide the section controls.
     */
    public final void resetSectionButton() {
        // The default icon is restored only when either note is missing. The section rows and
        // bottom bar are hidden in every case.
        if (currentSelection.pendingNote == null || currentSelection.focusNote == null) {
            chooseSectionButton.setBackgroundResource(0);
            chooseSectionButton.setImageResource(com.sc.pianosightfree.R.drawable.icon_choose_section);
        }
        controlRowA.setVisibility(View.GONE);
        controlRowB.setVisibility(View.GONE);
        bottomBar.setVisibility(View.GONE);
    }

    // Mixer layout
    public final void buildMixerLayout() {
        int position;
        Integer def = 100;
        Integer zero = 0;

        // The first volume belongs to the metronome row. It is read before the lists are cleared
        // so that a rebuild keeps the user's setting; -1 means no earlier value exists.
        if (trackVolumes.size() > 0) {
            position = (Integer) trackVolumes.get(0);
        } else {
            position = -1;
        }
        trackLabels.clear();
        trackVolumes.clear();

        trackLabels.add("MT");
        if (position != -1) {
            trackVolumes.add(Integer.valueOf(position));
        } else if ("lesson_bs".equals(currentSong.genre)) {
            int zoomLevel = AppSettings.zoomLevel;
            // For "lesson_bs" with no kept value, the metronome starts muted at zoom levels 1 and
            // below or 12 and above, and at 100 in between.
            if (zoomLevel <= 1 || zoomLevel >= 12) {
                trackVolumes.add(zero);
            } else {
                trackVolumes.add(def);
            }
        } else {
            trackVolumes.add(zero);
        }

        // A single-track song gets one "Piano" row instead of a row per staff.
        if (currentSong.tracks.size() == 1) {
            trackLabels.add("Piano");
            trackVolumes.add(def);
        } else {
            for (Object obj : currentSong.tracks) {
                Staff track = (Staff) obj;
                String instrumentName;
                if (track.instrument == Instrument.PIANO) {
                    // A locked piano staff is labelled left hand; any other piano staff is
                    // labelled right hand.
                    if (track.locked) {
                        instrumentName = getString(com.sc.pianosightfree.R.string.left_hand);
                    } else {
                        instrumentName = getString(com.sc.pianosightfree.R.string.right_hand);
                    }
                } else {
                    instrumentName = InstrumentTables.nameOfInstrument(track.instrument);
                }
                trackLabels.add(instrumentName);
                trackVolumes.add(def);
            }
        }

        if (currentSong.original != null) {
            trackLabels.add(getString(com.sc.pianosightfree.R.string.accompaniment));
            // Accompaniment starts at 80, except in "lesson_bs" below zoom level 3, where it
            // starts muted.
            if (!"lesson_bs".equals(currentSong.genre) || AppSettings.zoomLevel >= 3) {
                trackVolumes.add(Integer.valueOf(80));
            } else {
                trackVolumes.add(zero);
            }
        }

        handsContainer.removeAllViews();
        // trackLabels and trackVolumes are filled in step, so index i matches across both lists
        // and is passed to the seek bar listener.
        for (int i = 0; i < trackLabels.size(); i++) {
            LinearLayout rowContainer = new LinearLayout(this);
            rowContainer.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            rowLp.bottomMargin = (int) (density * 10.0f);
            handsContainer.addView(rowContainer, rowLp);

            String trackName = (String) trackLabels.get(i);
            // "MT" is the label added first for the metronome row. That row shows an icon instead
            // of text.
            if (trackName.equals("MT")) {
                ImageView metronome = new ImageView(this);
                metronome.setBackgroundResource(com.sc.pianosightfree.R.drawable.metronome);
                int size = (int) (density * 24.0f);
                LinearLayout.LayoutParams metLp = new LinearLayout.LayoutParams(size, size);
                metLp.setMarginEnd((int) (density * 20.0f));
                rowContainer.addView(metronome, metLp);
            } else {
                TextView label = new TextView(this);
                label.setText(trackName);
                label.setGravity(Gravity.CENTER_VERTICAL);
                label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                rowContainer.addView(label, new LinearLayout.LayoutParams((int) (density * 60.0f), (int) (density * 30.0f)));
            }

            SeekBar volumeBar = new SeekBar(this);
            volumeBar.setMax(100);
            volumeBar.setProgress(((Integer) trackVolumes.get(i)).intValue());
            rowContainer.addView(volumeBar, new LinearLayout.LayoutParams((int) (density * 180.0f), (int) (density * 30.0f)));
            volumeBar.setOnSeekBarChangeListener(new MixerSeekBarListener(this, i, 0));
        }

        LinearLayout loopRow = new LinearLayout(this);
        loopRow.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams loopLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        loopLp.topMargin = (int) (density * 5.0f);
        handsContainer.addView(loopRow, loopLp);

        TextView loopLabel = new TextView(this);
        loopLabel.setText(getString(com.sc.pianosightfree.R.string.loop));
        loopLabel.setGravity(Gravity.CENTER_VERTICAL);
        loopLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        loopRow.addView(loopLabel, new LinearLayout.LayoutParams((int) (density * 60.0f), (int) (density * 20.0f)));

        Switch loopToggle = new Switch(this);
        LinearLayout.LayoutParams toggleLp = new LinearLayout.LayoutParams((int) (density * 60.0f), (int) (density * 30.0f));
        toggleLp.topMargin = (int) (AppSettings.screenDensity * 10.0f);
        loopRow.addView(loopToggle, toggleLp);
        loopToggle.setChecked(isLeftHandOn);
        loopToggle.setOnCheckedChangeListener(new CheckedToggleListener(this, 1));
    }

    public static float density;
    public static int firstKeyIndex;
    public static int keyboardWidthRight;
    public static int fullKeyboardWidth;
    public RelativeLayout rootLayout;
    public LinearLayout handsContainer;
    public LinearLayout controlRowA, controlRowB, controlsLayout2, footerLayout2;
    public ImageButton chooseSectionButton;
    public View bottomBar;
    public RelativeLayout bottomBar2, keyboardContainer, exitContainer, resultContainer;
    public TextView scoreText, neededNotesText, pressedNotesText, incorrectNotesText, beatPositionIndicatorText;
    public Button practiceButton, hintButton, calibrateButton, applyButton;
    public View cursorView;
    public final ArrayList trackVolumes = new ArrayList<>();
    public final ArrayList trackLabels;
    public final ArrayList exerciseNotes;
    public Score currentSong;
    public StaffLayoutManager currentSelection;
    public ArrayList chordNotes, lateNotes, earlyNotes, bottomStaffNotes, lessonItems;
    public SongPlayer64 songPlayer;
    public PitchDetector audioPlayer;
    public RelativeLayout canvasLayer;
    public final ArrayList activeKeyViews;
    public final ArrayList labelViews;
    public boolean hintsOn, autoPlayActive, followPlayback, finished, isLeftHandOn, isTablet, hasBanner;
    public int countdownTicks, correctCount, noteLatency, cursorTop, practiceMode, currentPage;
    public int scrollOffset;
    public int scrollLimit;
    public int currentIndex = 0;
    public boolean layoutReady;
    public final int blueKeyOffset, blackKeyOffset;

}
