package com.sc.pianosight;

import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.VideoView;
import com.sc.pianosight.render.helper.SongPlayer64;
import com.sc.pianosight.render.ui.UIMusicStaff;
import com.sc.pianosightfree.R;

import app.audio.PitchDetector;
import java.util.ArrayList;
import java.util.List;
import app.midi.AppSettings;
import app.midi.StaffLayoutManager;
import app.notation.Clef;
import app.notation.Measure;
import notation.Note;
import app.notation.NoteChord;
import app.notation.Placement;
import app.notation.Score;
import app.notation.Staff;
import notation.Tone;
import app.ui2.BaseActivity;
import app.ui2.SongDetailLabelTask;

public class SongDetailActivity extends BaseActivity {
    public static float density;
    public RelativeLayout contextHelpPanel;
    public ImageButton playButton2;
    public RelativeLayout tempoPanel;
    public ImageButton videoButton;
    public ImageButton pianoButton;
    public RelativeLayout practicePanel;
    public RelativeLayout tonePanel;
    public int availableWidth;
    public int gridSpacing;
    public RelativeLayout soundPanel;
    public boolean followPlayback;
    public int blackKeyHeight;
    public RelativeLayout morePanel;
    public LinearLayout staffContainer;
    public LinearLayout handModeContainer;
    public Score altSongData;
    public View spacerLayout;
    public RadioButton clefRadioOne;
    public Score barThird;
    public RelativeLayout helpContainer;
    public RadioButton clefRadioTwo;
    public RelativeLayout bluetoothDevicesContainer;
    public Score accompanimentCopy;
    public int selectedTrackIndex;
    public Switch keyboardType21Switch;
    public int colStart;
    public RelativeLayout hiddenContainer;
    public int currentPage;
    public TextView chordText;
    public int colEnd;
    public int activeMeasure;
    public int activeNoteIndex;
    public int cursorTop;
    public UIMusicStaff firstStaff;
    public View cursorView2;
    public UIMusicStaff secondStaff;
    public TextView beatPositionIndicatorText;
    public Score currentSong;
    public boolean isMetronomeOn;
    public View bottomBar;
    public Tone currentTone;
    public StaffLayoutManager currentSelection;
    public SongPlayer64 songPlayer;
    public RelativeLayout headerLayout;
    public PitchDetector pitchDetector;
    public LinearLayout controlsLayout;
    public LinearLayout footerLayout2;
    public RadioButton beatDivider6Radio;
    public ImageButton fullscreenButton;
    public LinearLayout fullscreenLayout;
    public ImageButton pianoAltButton;
    public LinearLayout keyboard21Option;
    public TextView beatLabel;
    public ImageButton leftArrowButton;
    public Button doneButton;
    public Button backButton;
    public RadioButton beatDividerOffRadio;
    public RelativeLayout videoPanel;
    public ImageButton leftButton;
    public VideoView videoView;
    public MediaController videoController;
    public ImageButton rightButton;
    public TextView connectionStatusView;
    public RelativeLayout overlayLayout;
    public RadioButton selectedPartOnlyRadio;
    public Button applyButton;
    public Button tempoButton;
    public boolean autoAdvance = true;
    public final ArrayList keyLabels = new ArrayList<>();
    public int scrollOffset = 0;
    public int baseNote = 24;
    public Clef currentClef;
    public boolean hasLoop;
    public boolean isPaused;
    public int pageIndex;
    public int displayMode;
    public int adDelay;                   // hand mode picked with the radio buttons: 0, 1 or 2
    public int adCount;
    public int currentIndex;
    public boolean isHintShown;
    public boolean finished;
    public int keyboardType;              // 1 : 7-key, 2 : 14-key, 3: 21-key
    public boolean isTimerRunning;
    public final ArrayList staffViews; // UIMusicStaff
    public final ArrayList noteViews;
    public final ArrayList keyViews; // ImageView keys
    public final ArrayList blackKeyViews;
    public final Handler uiHandler;
    public final ArrayList activeKeyNotes;
    public final ArrayList activeKeyViews;
    public final ArrayList activeKeyTimes;
    public final ArrayList hintTimes;
    public final ArrayList highlightViews;
    public final ArrayList highlightStates;
    public final int highlightColor;
    public boolean useFirstStaff;
    public boolean autoPlayActive;

    public final void closeVideoPlayer() {
        // 8 is View.GONE. Every toolbar button falls back to its normal icon.
        videoPanel.setVisibility(8);
        videoButton.setBackgroundResource(0);
        setButtonIcon(playButton2, true, R.drawable.icon_play);
        setButtonIcon(fullscreenButton, true, R.drawable.icon_play);
        setButtonIcon(pianoButton, true, R.drawable.icon_piano_small);
        setButtonIcon(pianoAltButton, true, R.drawable.icon_piano_small);

        // Playback stops before the controller is hidden and dropped.
        videoView.stopPlayback();
        videoController.setVisibility(8);
        videoController = null;
    }

    public final void resetStaffImages() {
        // Each highlighted key gets back its white or black image by its index in keyViews. Both
        // lists are cleared together so they stay parallel.
        for (int i = 0; i < highlightViews.size(); i++) {
            ImageView iv = (ImageView) highlightViews.get(i);
            iv.setImageResource(isWhiteKey(keyViews.indexOf(iv)) ? R.drawable.w1_ipad : R.drawable.b1_ipad);
        }
        highlightViews.clear();
        highlightStates.clear();
    }

    public final void updateLabelTopMargin() {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) beatPositionIndicatorText.getLayoutParams();
        float staffXTopMargin;
        // The label sits 27 dp above the staff for a single track or a single-hand staff, and 8 dp
        // above it in the other cases. With density 2, staff topMargin 100 and offsetX 10, the
        // single-track case gives 100 + 20 - 54 = 66.
        if (useFirstStaff) {
            UIMusicStaff firstStaff = (UIMusicStaff) staffViews.get(0);
            if (currentSong.tracks.size() == 1) {
                staffXTopMargin = ((RelativeLayout.LayoutParams) firstStaff.getLayoutParams()).topMargin;
                staffXTopMargin += currentSong.layout.offsetX * density;
                layoutParams.topMargin = (int) (staffXTopMargin - (density * 27));
            } else {
                staffXTopMargin = ((RelativeLayout.LayoutParams) firstStaff.getLayoutParams()).topMargin;
                staffXTopMargin += currentSong.layout.offsetX * density;
                layoutParams.topMargin = (int) (staffXTopMargin - (density * 8));
            }
        } else {
            UIMusicStaff staffView = (UIMusicStaff) staffViews.get(adDelay == 2 ? currentSong.indexOfUnflaggedPiano() : currentIndex);
            if (adDelay == 2) {
                staffXTopMargin = ((RelativeLayout.LayoutParams) staffView.getLayoutParams()).topMargin;
                staffXTopMargin += currentSong.layout.offsetX * density;
                layoutParams.topMargin = (int) (staffXTopMargin - (density * 8));
            } else {
                staffXTopMargin = ((RelativeLayout.LayoutParams) staffView.getLayoutParams()).topMargin;
                staffXTopMargin += currentSong.layout.offsetX * density;
                layoutParams.topMargin = (int) (staffXTopMargin - (density * 27));
            }
        }
        // In chord mode the chord text row sits above the staves, so the label moves down by its
        // height.
        if (displayMode == 1) {
            layoutParams.topMargin += chordText.getLayoutParams().height;
        }
    }

    public final void applyTone(Tone tone) {
        // Only staves whose tone differs are updated and redrawn. Every child of staffContainer
        // must be a UIMusicStaff, or the cast throws.
        for (int count = 0; count < staffContainer.getChildCount(); ++count) {
            UIMusicStaff staffRenderer = (UIMusicStaff) staffContainer.getChildAt(count);
            if (staffRenderer.getTone() != tone) {
                staffRenderer.setTone(tone);
                staffRenderer.invalidate();
            }
        }
    }

    public final void updateStaffLayoutHeight() {
        int idx = adDelay == 2 ? currentSong.indexOfUnflaggedPiano() : currentIndex;
        RelativeLayout.LayoutParams ll3 = (RelativeLayout.LayoutParams) cursorView2.getLayoutParams();
        // During auto play the cursor covers one staff, 40 dp tall, at the followed track's row.
        // With idx 1, offsetX 60 and density 2 the top margin is 120 and the height 80. Otherwise
        // it spans all tracks from the top.
        if (autoPlayActive) {
            ll3.topMargin = (int) (idx * currentSong.layout.offsetX * density);
            ll3.height = (int) (40 * density);
        } else {
            ll3.topMargin = 0;
            ll3.height = (int) (currentSong.tracks.size() * currentSong.layout.offsetX * density);
        }
    }

    public final void applyKeyboardType() {
        // 0 is View.VISIBLE. The hand-mode radios are read only while their container is shown.
        if (handModeContainer.getVisibility() == 0) {
            if (clefRadioOne.isChecked()) {
                adDelay = 0;
            } else if (clefRadioTwo.isChecked()) {
                adDelay = 1;
            } else {
                adDelay = 2;
            }

            // adCount holds the last applied hand mode, so staves are rebuilt only when the mode
            // really changes. The rebuild clears both selected notes.
            if (adDelay != adCount) {
                adCount = adDelay;
                // The layout in effect before buildMixerLayout is kept and put back after it.
                Placement placement = new Placement(currentSong.layout);
                buildMixerLayout();
                currentSong.layout = placement;
                currentSelection.song = currentSong;
                isHintShown = false;
                rebuildStaves();
                currentSelection.pendingNote = null;
                currentSelection.focusNote = null;
                resetSectionButton();
                refreshLayout();
            }
        }
        isTimerRunning = keyboardType21Switch.isChecked();
        int oldIdx = currentIndex;
        // Modes 0 and 2 follow the unflagged piano track and mode 1 the flagged one.
        if (adDelay == 2) {
            currentIndex = currentSong.indexOfUnflaggedPiano();
        } else {
            currentIndex = adDelay == 0 ? currentSong.indexOfUnflaggedPiano() : currentSong.indexOfFlaggedPiano();
        }
        selectTrack(currentIndex);
        // The selection is cleared only when the followed track changes.
        if (currentIndex != oldIdx) {
            currentSelection.pendingNote = null;
            currentSelection.focusNote = null;
            resetSectionButton();
        }
    }

    public final void scrollToCursor() {
        // Nothing scrolls once the song is finished.
        if (finished) {
            return;
        }
        int targetX;
        // With the bottom bar shown it is the scroll anchor, measured past the keyboard width.
        // Otherwise the pending note is used, and with no pending note the view scrolls to 0.
        if (bottomBar.getVisibility() == 0) {
            float barX = ((RelativeLayout.LayoutParams) bottomBar.getLayoutParams()).leftMargin - getKeyboardWidth();
            // positions of the first measure
            int measureIndex = 0 / currentSelection.song.tracks.size();
            targetX = (int) (barX - (Float) ((List) currentSelection.measureNotePositions.get(measureIndex)).get(0));
        } else {
            NoteChord focusedNote = currentSelection.pendingNote;
            if (focusedNote == null) {
                currentSelection.scrollToX(0);
                return;
            }
            UIMusicStaff staffView = currentSelection.findStaffForNote(focusedNote);
            float noteX = staffView != null ? (int) staffView.getNoteRenderX(currentSelection.pendingNote) : 0;

            int measureIndex = 0 / currentSelection.song.tracks.size();
            targetX = (int) (noteX - (Float) ((List) currentSelection.measureNotePositions.get(measureIndex)).get(0));
        }

        // Clamp negative values to zero
        if (targetX < 0) {
            targetX = 0;
        }

        currentSelection.scrollToX(targetX);
    }

    public void loBluetoothDevicesPressed(View target) {
        bluetoothDevicesContainer.setVisibility(8);
    }

    public void loContextHelpPressed(View view) {
        contextHelpPanel.setVisibility(8);
    }

    public void loKeyboardType14Pressed(View view) {
        footerLayout2.setBackgroundColor(Color.WHITE);
        fullscreenLayout.setBackgroundColor(highlightColor);
        keyboard21Option.setBackgroundColor(Color.WHITE);
        keyboardType = 2;
        layoutKeys(keyboardType);
        // Keys are relit for the new keyboard only when some are already active.
        if (activeKeyViews.size() > 0) {
            updateTrackViews(activeKeyNotes, activeKeyTimes, hintTimes);
        }
    }

    public void loKeyboardType21Pressed(View view) {
        footerLayout2.setBackgroundColor(Color.WHITE);
        fullscreenLayout.setBackgroundColor(Color.WHITE);
        keyboard21Option.setBackgroundColor(highlightColor);
        keyboardType = 3;
        layoutKeys(keyboardType);
        if (activeKeyViews.size() > 0) {
            updateTrackViews(activeKeyNotes, activeKeyTimes, hintTimes);
        }
    }

    public void loKeyboardType7Pressed(View view) {
        // Only the chosen keyboard option gets the highlight color; the other two are reset to
        // white.
        footerLayout2.setBackgroundColor(highlightColor);
        fullscreenLayout.setBackgroundColor(Color.WHITE);
        keyboard21Option.setBackgroundColor(Color.WHITE);
        keyboardType = 1;
        layoutKeys(keyboardType);
        if (activeKeyViews.size() > 0) {
            updateTrackViews(activeKeyNotes, activeKeyTimes, hintTimes);
        }
    }

    public void loMorePressed(View view) {
        morePanel.setVisibility(8);
    }

    public void loPracticePressed(View view) {
        practicePanel.setVisibility(8);
    }

    public void loSelectedPartOptionsPressed(View view) {
        AppSettings.logEvent("Selected_part_option_pressed");
        overlayLayout.setVisibility(8);
        // Runs only when the radio choice differs from the mode in effect, so pressing with no
        // change does nothing.
        if (isHintShown != selectedPartOnlyRadio.isChecked()) {
            isHintShown = selectedPartOnlyRadio.isChecked();
            if (isHintShown) {
                AppSettings.logEvent("Selected_part_show_selected_only");
                // Snapshots taken before any trimming; the else branch puts them back when the
                // option is switched off.
                barThird = new Score(currentSong);
                if (currentSong.original != null) {
                    accompanimentCopy = new Score(currentSong.original);
                }

                // Track index of the staff holding the pending note; -1 if none
                int trackIdx = -1;
                final NoteChord pendingNote = currentSelection.pendingNote;
                ArrayList tracks = currentSong.tracks;
                int size = tracks.size();

                // Stops at the first track with a bar connected to the pending note. trackIdx
                // stays -1 when no bar matches.
                outer:
                for (int i = 0; i < size; i++) {
                    Staff staff = (Staff) tracks.get(i);
                    ArrayList bars = (ArrayList) staff.bars;

                    int barsSize = bars.size();
                    for (int j = 0; j < barsSize; j++) {
                        Measure bar = (Measure) bars.get(j);
                        if (Score.isConnectedTo(bar, pendingNote)) {
                            trackIdx = tracks.indexOf(staff);
                            break outer;
                        }
                    }
                }

                selectedTrackIndex = trackIdx;
                // Positions are read from the untrimmed score so the selection can be found again
                // after restoring. colStart and colEnd hold the pending note's measure and index
                // in that measure; currentPage and activeMeasure hold the same for the focus note.
                int colStart = currentSong.measureIndexOf(currentSelection.pendingNote),
                        colEnd = currentSong.indexInMeasure(currentSelection.pendingNote),
                        note2Bar = currentSong.measureIndexOf(currentSelection.focusNote),
                        note2Colon = currentSong.indexInMeasure(currentSelection.focusNote);
                this.colStart = colStart;
                currentPage = note2Bar;
                this.colEnd = colEnd;
                activeMeasure = note2Colon;
                Score song = currentSong;
                StaffLayoutManager sly = currentSelection;

                final NoteChord startNote = sly.pendingNote;
                final NoteChord endNote = sly.focusNote;

                int startBarMeasure = song.measureIndexOf(startNote);
                int endBarMeasure = song.measureIndexOf(endNote);

                ArrayList tracks2 = song.tracks;
                int size2 = tracks2.size();

                // Trims currentSong in place to the measures from the pending note's measure
                // through the focus note's measure, in every track. With 7 bars, start measure 2
                // and end measure 4, bars 0-1 and 5-6 are removed and 3 bars remain.
                for (int i = 0; i < size2; i++) {
                    Staff staff = (Staff) tracks2.get(i);
                    ArrayList bars = (ArrayList) staff.bars;

                    ArrayList barsToRemove = new ArrayList();

                    // Add bars before the startBarMeasure range
                    if (startBarMeasure > 0) {
                        int endIndex = Math.min(startBarMeasure, staff.bars.size());
                        // addAll copies the subList's elements, so the later removeAll does not
                        // act on a view of the list it is changing.
                        List sublistFirst = bars.subList(0, endIndex);
                        barsToRemove.addAll(sublistFirst);
                    }

                    // Add bars after the endBarMeasure range
                    int barsSize = staff.bars.size();
                    if (barsSize > endBarMeasure + 1) {
                        List sublistFirst2 = bars.subList(endBarMeasure + 1, bars.size());
                        barsToRemove.addAll(sublistFirst2);
                    }

                    // Remove all bars that should be deleted
                    barsSize = barsToRemove.size();
                    if (barsSize > 0) {
                        staff.bars.removeAll(barsToRemove);
                    }

                    // Now handle modifying individual notes in the bar containing the start note
                    Measure startBar = staff.findBarOf(startNote);
                    if (startBar != null) {
                        int idx = 0;
                        int size1 = startBar.notes.size();
                        // Chords before the start note keep their place in the bar, so the bar's
                        // chord count is unchanged, but their notes are replaced by a single
                        // Note((byte) 50).
                        while (idx < size1) {
                            NoteChord chord = (NoteChord) startBar.notes.get(idx);
                            if (chord == startNote) {
                                break;
                            }
                            // Modify notes before startNote in the bar
                            chord.notes.clear();
                            chord.notes.add(new Note((byte) 50));
                            idx++;
                        }

                        // Handle modifying individual notes in the bar containing the end note
                        Measure endBar = staff.findBarOf(endNote);
                        if (endBar != null) {
                            int startIdx = endBar.notes.indexOf(endNote);
                            if (startIdx != -1) {
                                int barNoteCount = endBar.notes.size();
                                int noteIdx = startIdx + 1;
                                while (noteIdx < barNoteCount) {
                                    NoteChord nc = (NoteChord) endBar.notes.get(noteIdx);
                                    nc.notes.clear();
                                    nc.notes.add(new Note((byte) 50));
                                    noteIdx++;
                                }
                            }
                        }
                    }
                }
                Score original = song.original;
                if (original != null) {
                    // The accompaniment tracks lose whole bars by the same measure range, but
                    // their chords are not rewritten.
                    ArrayList accompanyTracks = original.tracks;
                    int size1 = accompanyTracks.size();
                    for (int i = 0; i < size1; i++) {
                        Staff staff = (Staff) accompanyTracks.get(i);

                        ArrayList barsToRemove = new ArrayList();

                        // Add bars before the startBarMeasure range
                        if (startBarMeasure > 0) {
                            int endIndex = Math.min(startBarMeasure, staff.bars.size());
                            List sublistFirst = staff.bars.subList(0, endIndex);
                            barsToRemove.addAll(sublistFirst);
                        }

                        // Add bars after the endBarMeasure range
                        int barsSize = staff.bars.size();
                        if (barsSize > endBarMeasure + 1) {
                            List sublistFirst = staff.bars.subList(endBarMeasure + 1, staff.bars.size());
                            barsToRemove.addAll(sublistFirst);
                        }

                        // Remove all bars that should be deleted
                        if (barsToRemove.size() > 0) {
                            staff.bars.removeAll(barsToRemove);
                        }
                    }
                }
                resetSectionButton();
            } else {
                currentSong = barThird;
                currentSong.original = accompanimentCopy;
            }
            // The player is cleared because the score it was built for has been trimmed or
            // swapped.
            songPlayer = null;
            currentSelection.song = currentSong;
            rebuildStaves();
            if (!isHintShown) {
                positionStaffMarkers(activeNoteIndex, cursorTop, firstStaff, secondStaff);
                // Notes are looked up again by track, measure and index in the restored score.
                currentSelection.pendingNote = currentSong.noteAt(selectedTrackIndex, colStart, colEnd);
                currentSelection.focusNote = currentSong.noteAt(selectedTrackIndex, currentPage, activeMeasure);
            }
        }
    }

    public void loSoundPressed(View view) {
        soundPanel.setVisibility(8);
    }

    public void loTempoPressed(View view) {
        tempoPanel.setVisibility(8);
    }

    public void loTonePressed(View target) {
        tonePanel.setVisibility(8);
    }

    public void loVideoPlayerPressed(View view) {
        closeVideoPlayer();
    }

    public final void updateOctaveLabel() {
        String buttonText;
        baseNote = computeNoteLimit(currentClef, scrollOffset);
        int colorKey = AppSettings.colorKey0;
        String localiz;
        if ("vi".equals(getString(R.string.app_language))
                || "es".equals(getString(R.string.app_language))) {
            localiz = "Do ";
        } else {
            localiz = "C";
        }
        // baseNote steps by 12 from 24 to 72 and maps to octave labels 1 to 5. For example 60
        // gives "C4", or "Do 4" in Vietnamese and Spanish. Any other value gives an empty label.
        if (baseNote == 24) {
            buttonText = localiz + "1";
        } else if (baseNote == 36) {
            buttonText = localiz + "2";
        } else if (baseNote == 48) {
            buttonText = localiz + "3";
        } else if (baseNote == 60) {
            buttonText = localiz + "4";
        } else if (baseNote == 72) {
            buttonText = localiz + "5";
        } else {
            buttonText = "";
        }
        // The label task is posted only when the text would change.
        if (!buttonText.equals(beatLabel.getText())) {
            SongDetailLabelTask labelUpdateTask = new SongDetailLabelTask(this, buttonText, 2);
            uiHandler.post(labelUpdateTask);
        }
    }

    public final void arrangeStaffViews() {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) cursorView2.getLayoutParams();
        // Mode 0 parks the cursor and position label in the hidden container with a zero-width
        // spacer. Other modes show them in the help container below the chord text row.
        if (displayMode == 0) {
            // A view must leave its current parent before addView, or Android throws
            // IllegalStateException. Each view is therefore removed from the other container
            // first.
            if (cursorView2.getParent() == helpContainer) {
                helpContainer.removeView(cursorView2);
            }
            if (cursorView2.getParent() != hiddenContainer) {
                hiddenContainer.addView(cursorView2);
                layoutParams.topMargin = 0;
            }
            if (beatPositionIndicatorText.getParent() == helpContainer) {
                helpContainer.removeView(beatPositionIndicatorText);
            }
            if (beatPositionIndicatorText.getParent() != hiddenContainer) {
                hiddenContainer.addView(beatPositionIndicatorText);
            }
            spacerLayout.getLayoutParams().width = 0;
        } else {
            if (cursorView2.getParent() == hiddenContainer) {
                hiddenContainer.removeView(cursorView2);
            }
            if (cursorView2.getParent() != helpContainer) {
                helpContainer.addView(cursorView2);
            }
            layoutParams.topMargin = chordText.getLayoutParams().height;

            if (beatPositionIndicatorText.getParent() == hiddenContainer) {
                hiddenContainer.removeView(beatPositionIndicatorText);
            }
            if (beatPositionIndicatorText.getParent() != helpContainer) {
                helpContainer.addView(beatPositionIndicatorText);
            }
            spacerLayout.getLayoutParams().width = availableWidth;
        }
        // Toggling GONE then VISIBLE makes the spacer's new width get laid out.
        spacerLayout.setVisibility(8);
        spacerLayout.setVisibility(View.VISIBLE);
    }
}
