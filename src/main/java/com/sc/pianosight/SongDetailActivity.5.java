package com.sc.pianosight;

import app.notation.Clef;
import app.notation.KeySignature;
import app.notation.NotationUtil;
import app.notation.Song;
import app.notation.Staff;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.ParcelUuid;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import com.google.android.material.appbar.AppBarLayout;
import com.sc.pianosight.render.ui.UIMusicStaff;
import com.sc.pianosightfree.R;

import app.codec.CodecUtil;
import app.detail.DetailHelper;
import app.midi.AppSettings;
import app.midi.ScoreHelper;
import app.midi.StaffLayoutManager;
import app.midi.TextMetrics;
import app.midi2.MidiController;
import app.ui.SendClickListener;
import app.ui2.BaseActivity;
import app.ui2.BluetoothEnableListener;
import app.ui2.DeviceScanCallback;
import app.ui2.ScanStopTask;
import app.ui2.SongDetailRunnable;
import app.util.AssetHelper;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Song screen: builds the staff views, the key highlights and hint markers, sets the control
 * buttons, and scans for BLE MIDI devices.
 */
public class SongDetailActivity extends BaseActivity {

    private static final int KEYBOARD_MIDI = 3;
    private static final int KEYBOARD_MIDI_ACTIVE = 5;
    /**
     * This is shared by all instances, and every dp-to-pixel conversion here multiplies by it, so
     * it must be set before any layout method runs.
     */
    public static float density;
    public static int firstKeyIndex;
    public Button playButton;
    public RelativeLayout contextHelpPanel;
    public ImageButton playButton2;
    public WebView contextHelpWebView;
    public ImageButton videoButton;
    public ImageButton pianoButton;
    public int availableWidth;
    public int gridSpacing;
    public ImageButton pauseButton;
    public boolean isTablet;
    public ImageButton stopButton;
    public BluetoothLeScanner bleScanner;
    public ImageButton settingsButton;
    public boolean isConnected;
    public int bannerHeight;
    public ImageButton moreButton;
    public int cursorTop;
    public LinearLayout controlsLayout;
    public RadioGroup tabGroup;
    public Song songCopy;
    public LinearLayout staffContainer;
    public Song accompanimentCopy;
    public Staff currentSection;
    public Song barFirst;
    public RelativeLayout bluetoothDevicesContainer;
    public Song barThird;
    public ScrollView scrollView;
    public int colStart;
    public RelativeLayout bluetoothDevicesCover;
    public int colEnd;
    public TextView bluetoothSearchStatusText;
    public int rowStart;
    public TextView chordText;
    public ArrayList bluetoothDeviceNames;
    public int lastRowIndex;
    public RelativeLayout countdownContainer;
    public View keyHighlightView;
    public int currentPage;
    public LinearLayout footerLayout;
    public int currentTabIndex;
    public UIMusicStaff firstStaff;
    public View cursorView;
    public UIMusicStaff secondStaff;
    public Song currentSong;
    public LinearLayout controlRowA;
    public LinearLayout controlRowB;
    public View bottomBar;
    public LinearLayout leftPanel;
    public StaffLayoutManager currentSelection;
    public RelativeLayout hintPanel;
    public RelativeLayout rootLayout;
    public LinearLayout bottomControls;
    public DetailHelper detailHelper;
    public AppBarLayout appBar;
    public LinearLayout controlRow;
    public LinearLayout controlsLayout2;
    public RadioButton beatDividerOffRadio;
    public ImageButton fullscreenButton;
    public ImageButton pianoAltButton;
    public ImageButton leftArrowButton;
    public RelativeLayout canvasLayer;
    public ImageButton quickStopButton;
    public ImageButton exitButton;
    public Button doneButton;
    public Button tempoButton;
    public Button keyButton;
    public LinearLayout adLayout;
    public Button hintsButton;
    public ImageButton chooseSectionButton;
    public RadioButton bothRadio;
    public Button applyButton;
    public Button secondaryButton;
    public boolean autoAdvance = true;
    public int scrollOffset = 0;
    public Clef currentClef;
    public boolean isPaused;
    public int displayMode;
    public int adDelay;
    public boolean compactMode;
    public int currentIndex;
    public boolean hintsEnabled;
    public boolean hasToolbar;
    public boolean hasBanner;
    public int hintCount;
    public boolean hasSong;
    public int keyboardType;
    public int staffKeyOffset;
    public final ArrayList pendingNoteOffs;
    public final ArrayList staffViews;
    public final ArrayList noteViews;
    public final ArrayList keyViews;
    public final ArrayList blackKeyViews;
    public final Handler uiHandler;
    public final ArrayList activeKeyNotes;
    public final ArrayList activeKeyViews;
    public final ArrayList activeKeyTimes;
    public final ArrayList labelViews;
    public final ArrayList hintTimes;
    public final ArrayList highlightViews;
    public final ArrayList highlightStates;
    public boolean followPlayback;
    public boolean isPracticeMode;
    public final DeviceScanCallback midiListener;

    /**
     * With no MIDI devices, keyboardType falls back to KEYBOARD_MIDI, except in practice mode,
     * where it is left unchanged. With devices, it becomes KEYBOARD_MIDI_ACTIVE only after a MIDI
     * event has been received.
     */
    public final void refreshMidiState() {
        int connectedMidiDeviceCount = MidiController.getInstance().devices.size();
        if (connectedMidiDeviceCount == 0) {
            if (!this.isPracticeMode) {
                this.keyboardType = KEYBOARD_MIDI;
            }
        } else {
            // This is logged on every call while a device is connected, not once per connection.
            AppSettings.logEvent("Connected_midi_device");
            this.keyboardType = AppSettings.receivedMidiEvent ? KEYBOARD_MIDI_ACTIVE : KEYBOARD_MIDI;
        }
    }

    public final void rebuildStaves() {
        this.countdownContainer.removeAllViews();
        // The staffViews.get calls further down run after this clear, so they depend on
        // rebuildLayout refilling the list. On an empty list they throw.
        this.staffViews.clear();
        this.currentSelection.rebuildLayout();
        this.controlsLayout.setVisibility(this.compactMode ? View.GONE : View.VISIBLE);
        if (this.hasSong) {
            int measureCount = this.currentSong.maxMeasureCount();
            // generated songs show more measures before the footer overlay starts
            int footerMeasure = "midi_gen".equals(this.currentSong.sourceType) ? 15 : 8;
            // The footer is shown only when the song is longer than the threshold. Otherwise its
            // visibility is left as it was.
            if (measureCount > footerMeasure) {
                this.footerLayout.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams footerParams = (RelativeLayout.LayoutParams) this.footerLayout.getLayoutParams();
                if (this.compactMode) {
                    ArrayList measureStartIndices = this.currentSelection.measureStartIndices;
                    // Scan back from the last row start to find the last row that begins at or
                    // before the threshold measure. If none does, row 0 is used.
                    int measureIndex = measureStartIndices.size() - 1;
                    while (true) {
                        if (measureIndex < 0) {
                            measureIndex = 0;
                            break;
                        }
                        if ((Integer) measureStartIndices.get(measureIndex) <= footerMeasure) {
                            break;
                        }
                        measureIndex--;
                    }
                    // Staff views are stored row by row, one per track, so row r starts at index
                    // tracks × r. With 2 tracks and row 3 that is index 6.
                    int firstStaffIndex = this.currentSelection.song.tracks.size() * measureIndex;
                    UIMusicStaff firstStaffView = (UIMusicStaff) this.staffViews.get(firstStaffIndex);
                    footerParams.topMargin = ((RelativeLayout.LayoutParams) firstStaffView.getLayoutParams()).topMargin;
                    footerParams.leftMargin = this.leftPanel.getLayoutParams().width;
                    footerParams.width = firstStaffView.getLayoutParams().width;
                    // This covers the rows from that one to the end, plus one extra staff height.
                    // With 10 views and a start index of 6, that is 5 staff heights.
                    footerParams.height = (int) ((this.staffViews.size() - firstStaffIndex + 1) * this.currentSong.layout.staffHeight * density);
                } else {
                    footerParams.topMargin = 0;
                    footerParams.leftMargin = this.currentSelection.getFirstNoteXAtIndex(footerMeasure) + firstKeyIndex;
                    float lastNoteX = this.currentSelection.getFirstNoteXAtIndex(measureCount - 1);
                    // The width is the last measure's x plus 300 dp, taken from the layout origin.
                    // With density 2 and x 1000 that gives 1600 px.
                    footerParams.width = (int) (density * 300.0F + lastNoteX);
                    footerParams.height = (int) (this.currentSong.tracks.size() * this.currentSong.layout.staffHeight * density);
                }
            }
        }

        this.tabGroup.removeAllViews();
        this.staffContainer.removeAllViews();
        this.pendingNoteOffs.clear();
        TextMetrics.getInstance();
        int singleStaffWidth = this.staffContainer.getLayoutParams().width;

        for (int staffIndex = 0; staffIndex < this.currentSong.tracks.size(); ++staffIndex) {
            Staff selectedStaff = (Staff) this.currentSong.tracks.get(staffIndex);
            String staffName = "'" + CodecUtil.toSymbol(selectedStaff.key, selectedStaff.instrument);
            String staffNameTemp = (selectedStaff.accidentalType == KeySignature.NO_ACCIDENTALS
                    ? staffName + "("
                    : AssetHelper.newBuilder(staffName).append(CodecUtil.mapCharacter(selectedStaff.accidentalType, selectedStaff.key)).toString()) + "(";
            // One entry is added per track, in track order, so entry i matches track i.
            this.pendingNoteOffs.add(staffNameTemp + "(");
            UIMusicStaff staffImageView = new UIMusicStaff(AppSettings.appContext);
            staffImageView.setSong(this.currentSong);
            staffImageView.setSongFormat(this.currentSong.layout);
            staffImageView.setTrack(selectedStaff);
            staffImageView.setInstrument(selectedStaff.instrument);
            staffImageView.setStaffClef(selectedStaff.key);
            staffImageView.setTimeSignature(this.currentSong.timeSignature);
            staffImageView.setTone(selectedStaff.accidentalType);
            // These views go into staffContainer, not staffViews. The sizing below reads
            // staffViews, which must hold at least one view.
            this.staffContainer.addView(staffImageView, new LinearLayout.LayoutParams(singleStaffWidth, (int) (this.currentSong.layout.staffHeight * density)));
            staffImageView.setMusicStaffRenderInfo(null);
            staffImageView.setOnClickListener(new SendClickListener(staffIndex, 1, this));
        }

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this.keyHighlightView.getLayoutParams();
        int staffWidth = ((UIMusicStaff) this.staffViews.get(0)).getLayoutParams().width;
        layoutParams.width = this.getKeyboardWidth() + staffWidth;
        layoutParams.height = ((UIMusicStaff) this.staffViews.get(0)).getLayoutParams().height;
        this.cursorView.getLayoutParams().height = (int) (this.currentSong.tracks.size() * this.currentSong.layout.staffHeight * density);
        this.controlRowA.getLayoutParams().height = layoutParams.height;
        this.controlRowB.getLayoutParams().height = layoutParams.height;
        this.bottomBar.getLayoutParams().height = layoutParams.height;
        this.tempoButton.setText(String.valueOf(this.currentSong.tempo) + " bpm");
        // The table runs from seven sharps down to seven flats, with C at index 7. keyIndex must
        // return 0 to 14, or get throws.
        int songToneIndex = NotationUtil.keyIndex(this.currentSong.keySignature);
        ArrayList notes = new ArrayList<>();
        notes.add("C# - A#m");
        notes.add("F# - D#m");
        notes.add("B - G#m");
        notes.add("E - C#m");
        notes.add("A - F#m");
        notes.add("D - Bm");
        notes.add("G - Em");
        notes.add("C - Am");
        notes.add("F - Dm");
        notes.add("Bb - Gm");
        notes.add("Eb - Cm");
        notes.add("Ab - Fm");
        notes.add("Db - Bbm");
        notes.add("Gb - Ebm");
        notes.add("Cb - Abm");
        String toneName = (String) notes.get(songToneIndex);
        this.keyButton.setText(toneName);
    }

    /**
     * Each call either starts or stops a BLE scan. isConnected records whether a scan started here
     * is running, not whether a device is connected.
     */
    public final void toggleBluetoothScan() {
        BluetoothAdapter bluetoothManager = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothManager == null) {
            // Device doesn't even support Bluetooth
            ScoreHelper.showMessageDialog(this, "Your device doesn't support Bluetooth", null);
        } else {
            if (!bluetoothManager.isEnabled()) {

                ScoreHelper.showMessageDialog(this, "Please enable Bluetooth to use this feature.", new BluetoothEnableListener(this));
            } else {
                this.bluetoothDevicesContainer.setVisibility(View.VISIBLE);
                // The searching cover appears only while no device names have been collected, so
                // devices found earlier stay listed on a rescan.
                if (this.bluetoothDeviceNames.size() == 0) {
                    this.bluetoothDevicesCover.setVisibility(View.VISIBLE);
                    this.bluetoothSearchStatusText.setText(this.getString(R.string.searching_for_devices));
                }

                if (!this.isConnected) {
                    ScanStopTask setToast = new ScanStopTask(this, 2);
                    // This task is scheduled 5 seconds after the scan starts. The stop branch does
                    // not remove it, so it still runs after a manual stop.
                    this.uiHandler.postDelayed(setToast, 5000L);
                    // The flag is set before startScan, so a second call takes the stop branch
                    // even while the scan is still starting.
                    this.isConnected = true;
                    // BLE MIDI service UUID
                    ArrayList<ScanFilter> filters = new ArrayList<>();
                    // Only devices advertising the BLE MIDI service are reported. stopScan must
                    // get the same midiListener for the stop to match this scan.
                    filters.add((new ScanFilter.Builder()).setServiceUuid(ParcelUuid.fromString("03B80E5A-EDE8-4B33-A751-6CE34EC4C700")).build());
                    ScanSettings settings = (new ScanSettings.Builder()).build();
                    this.bleScanner.startScan(filters, settings, this.midiListener);
                } else {
                    this.isConnected = false;
                    this.bleScanner.stopScan(this.midiListener);
                }

            }
        }
    }

    /**
     * This only acts in compact mode. It only scrolls when the target staff is not fully inside
     * the visible area.
     */
    public final void scrollToStaff(int staffIndex) {
        if (this.compactMode) {
            float screenHeight = this.gridSpacing;
            // visible height of the staff area inside the scroll view
            int totalHeight = (int) ((int) (screenHeight - 25.0F * density) - density * 20.0F);
            if (this.hasToolbar) {
                totalHeight -= this.appBar.getHeight();
            }
            if (this.hasBanner) {
                totalHeight -= this.bannerHeight;
            }

            int currentScrollY = this.scrollView.getScrollY();
            int screenContentHeight = currentScrollY + totalHeight;
            // Two staves must fit when following playback or when adDelay is 2, capped by the
            // track count. Otherwise one must fit.
            int visibleStaffCount = !this.followPlayback && this.adDelay != 2 ? 1 : Math.min(2, this.currentSong.tracks.size());

            int bottomRowHeight = this.chordText.getHeight()
                    + ((RelativeLayout.LayoutParams) ((UIMusicStaff) this.staffViews.get(staffIndex)).getLayoutParams()).topMargin;
            float staffTopY = bottomRowHeight;
            float staffHeight = this.currentSong.layout.staffHeight;
            int staffBottomY = (int) (visibleStaffCount * staffHeight * density + staffTopY);
            // Scroll when the staff's top is above the scroll position or its bottom is below the
            // visible bottom.
            if (bottomRowHeight < currentScrollY || staffBottomY > screenContentHeight) {
                if (this.isTablet) {
                    float visibleStaffHeight = staffHeight * density;
                    // On tablets, when there is room, scroll one staff height higher so the
                    // previous staff stays in view. The result is clamped at 0.
                    if (staffBottomY + visibleStaffHeight < bottomRowHeight + totalHeight) {
                        bottomRowHeight = (int) (staffTopY - visibleStaffHeight);
                        if (bottomRowHeight <= 0) {
                            bottomRowHeight = 0;
                        }
                    }
                }

                View lastStaffView = (UIMusicStaff) AssetHelper.getFromEnd(this.staffViews, 1);
                int contentBottom = this.chordText.getHeight() + ((RelativeLayout.LayoutParams) lastStaffView.getLayoutParams()).topMargin
                        + lastStaffView.getLayoutParams().height;
                // Never scroll the view's bottom past the bottom edge of the staff taken from
                // staffViews. In that case the two bottoms are aligned instead.
                int nextScrollY = bottomRowHeight + totalHeight > contentBottom ? contentBottom - totalHeight : bottomRowHeight;
                this.scrollView.scrollTo(0, nextScrollY);
            }
        }
    }

    /**
     * The work is posted rather than run directly, so it runs after the current message on
     * uiHandler. Nothing is posted in display mode 1 or in compact mode.
     */
    public final void scrollToStaffLater(int staffIndex) {
        if (this.displayMode != 1 && !this.compactMode) {
            SongDetailRunnable runnable = new SongDetailRunnable(this, staffIndex, 0);
            this.uiHandler.post(runnable);
        }
    }

    public final void selectTrack(int trackIndex) {
        // The index wraps by the track count: with 3 tracks, index 4 selects track 1. A negative
        // index or a song with no tracks throws.
        this.currentIndex = trackIndex % this.currentSong.tracks.size();
        this.currentSection = (Staff) this.currentSong.tracks.get(this.currentIndex);
        this.currentClef = this.currentSection.key;
        this.updateOctaveLabel();
        this.currentSong.tracks.size();

        // The log uses the raw argument, so index 3 with 3 tracks logs even though track 0 is
        // chosen.
        if (trackIndex != 0) {
            AppSettings.logEvent("Select_track_not_0");
        }
    }

    public final void resetControlButtons() {
        this.videoButton.setBackgroundResource(0);
        this.playButton2.setBackgroundResource(0);
        this.fullscreenButton.setBackgroundResource(0);
        this.pianoButton.setBackgroundResource(0);
        this.pianoAltButton.setBackgroundResource(0);
        this.tempoButton.setEnabled(true);
        this.keyButton.setEnabled(true);
        this.doneButton.setVisibility(View.VISIBLE);
        this.tempoButton.setVisibility(View.VISIBLE);
        this.keyButton.setVisibility(View.VISIBLE);
        this.chooseSectionButton.setVisibility(View.VISIBLE);
        this.adLayout.setVisibility(View.GONE);
        this.hintsButton.setVisibility(View.GONE);
        // The flag passed here also enables or disables the button itself, not just its icon.
        setButtonIcon(this.videoButton, true, R.drawable.icon_video);
        setButtonIcon(this.playButton2, true, R.drawable.icon_play);
        setButtonIcon(this.fullscreenButton, true, R.drawable.icon_play);
        setButtonIcon(this.pianoButton, true, R.drawable.icon_piano_small);
        setButtonIcon(this.pianoAltButton, true, R.drawable.icon_piano_small);
        setButtonIcon(this.pauseButton, false, R.drawable.icon_pause);
        setButtonIcon(this.leftArrowButton, false, R.drawable.icon_pause);
        setButtonIcon(this.stopButton, false, R.drawable.icon_stop);
        setButtonIcon(this.quickStopButton, false, R.drawable.icon_stop);
        setButtonIcon(this.settingsButton, true, R.drawable.icon_settings);
        setButtonIcon(this.moreButton, true, R.drawable.icon_more);
        this.bottomControls.setVisibility(View.GONE);
        this.exitButton.setVisibility(View.VISIBLE);
        this.layoutKeys(5);

        // With hintCount 0 only applyButton shows, from 1 to 3 both show, and from 4 only
        // playButton shows. INVISIBLE keeps the space, so the row does not shift.
        this.applyButton.setVisibility(this.hintCount < 4 ? View.VISIBLE : View.INVISIBLE);
        this.playButton.setVisibility(this.hintCount > 0 ? View.VISIBLE : View.INVISIBLE);
        this.resetStaffImages();
    }

    public final void setButtonIcon(ImageButton imageButton, boolean enabled, int iconResourceId) {
        imageButton.setEnabled(enabled);
        Drawable buttonDrawable = this.getResources().getDrawable(iconResourceId);
        if (!enabled) {
            // mutate() gives this drawable its own state. Without it, the grey filter could reach
            // other drawables loaded from the same resource that are shown enabled.
            buttonDrawable = buttonDrawable == null ? null : buttonDrawable.mutate();
            if (buttonDrawable != null) {
                // grey out disabled icons
                buttonDrawable.setColorFilter(-3355444, PorterDuff.Mode.SRC_IN);
            }
        }

        imageButton.setImageDrawable(buttonDrawable);
    }

    /**
     * This only runs with at least 60 keys drawn and while following playback. The view change is
     * posted to uiHandler, not made here. A param2 of 1 is passed on as the sustained flag.
     */
    public final void updateStaffNoteHighlight(int noteValue, byte param2, boolean isWhiteKey) {
        if (this.staffKeyOffset >= 60 && this.followPlayback) {
            int clefStartIndex = this.computeNoteLimit(this.currentClef, this.scrollOffset);
            if (noteValue >= clefStartIndex && noteValue < this.staffKeyOffset + clefStartIndex) {
                // If computeNoteLimit returns 36, note 60 uses keyViews index 24.
                ImageView noteHighlightView = (ImageView) this.keyViews.get(noteValue - clefStartIndex);
                if (noteHighlightView != null) {
                    int getCr = noteHighlightColor(noteValue, isWhiteKey(noteValue), param2 == 1, isWhiteKey);
                    androidx.emoji2.text.h_2 bleConnectionTask = new androidx.emoji2.text.h_2(getCr, 5, noteHighlightView);

                    this.uiHandler.post(bleConnectionTask);
                }
            }
        }

    }

    public final void setOverlayVisible(boolean paramBoolean) {
        this.hintPanel.setVisibility(paramBoolean ? View.VISIBLE : View.GONE);
        RelativeLayout.LayoutParams bottomRow = (RelativeLayout.LayoutParams) this.canvasLayer.getLayoutParams();
        // A negative top margin equal to its own height shifts the canvas layer fully up while the
        // hint panel shows. A margin of 0 puts it back.
        bottomRow.topMargin = paramBoolean ? -bottomRow.height : 0;
    }

    public final void setSongSpacing(int i) {
        this.currentSong.layout.spacing = i;
    }

    public final void showContextHelp(String assetName) {
        this.contextHelpPanel.setVisibility(View.VISIBLE);
        // Help pages live in one asset folder per app_language value, so each language folder
        // needs a file with this exact name.
        String assetPath = "file:///android_asset/context_help/" + this.getString(R.string.app_language) + "/" + assetName;
        this.contextHelpWebView.loadUrl(assetPath);
    }

    public final void updateTrackViews(ArrayList noteIndexes, ArrayList labelTexts, ArrayList mappedKeys) {
        TextView noteNameLabel;
        int noteId;
        boolean isSustained;
        int screenX;
        int MaxWidth;
        View keyHighlightIndicator;
        RelativeLayout.LayoutParams highlightParams;
        ImageView highlightKeyView;
        int keyColor;
        this.replaceItems(noteIndexes);
        // This compares list identity, not contents. Passing the list object that is already
        // active skips both the release and the re-copy. An equal but separate list still releases
        // every held note first.
        if (this.activeKeyNotes != noteIndexes) {
            if (this.activeKeyNotes.size() > 0) {
                // release the notes that were held for the previous hint
                for (int i = 0; i < this.activeKeyNotes.size(); ++i) {
                    // activeKeyNotes and hintTimes are read pairwise by index. They must always be
                    // filled together and kept the same length, as the copies below do.
                    int songPlaying = (Integer) this.activeKeyNotes.get(i);
                    byte noteId1 = (Byte) this.hintTimes.get(i);
                    MidiController.getInstance().sendNoteEvent(noteId1, (byte) songPlaying, (byte) 32, false);
                }
            }

            // The caller's lists are copied, not kept, so later edits by the caller do not change
            // what gets released on the next call.
            this.activeKeyNotes.clear();
            this.activeKeyNotes.addAll(noteIndexes);
            this.activeKeyTimes.clear();
            this.activeKeyTimes.addAll(labelTexts);
            this.hintTimes.clear();
            this.hintTimes.addAll(mappedKeys);
        }

        int staffKeyIndex;
        // The release above happens whether or not hints are on. Note-on events and on-screen
        // markers are only produced when hintsEnabled is set.
        if (this.hintsEnabled) {
            Iterator highlightKeyIndicator1 = this.activeKeyViews.iterator();

            while (highlightKeyIndicator1.hasNext()) {
                keyHighlightIndicator = (View) highlightKeyIndicator1.next();
                this.canvasLayer.removeView(keyHighlightIndicator);
            }

            this.activeKeyViews.clear();
            Iterator isActiveKey = this.labelViews.iterator();

            while (isActiveKey.hasNext()) {
                noteNameLabel = (TextView) isActiveKey.next();
                this.canvasLayer.removeView(noteNameLabel);
            }

            this.labelViews.clear();
            this.resetStaffImages();
            if (noteIndexes.size() != 0) {
                // noteIndexes, labelTexts and mappedKeys are parallel lists and must be the same
                // length. A null label only skips the text above the key.
                for (int i = 0; i < noteIndexes.size(); ++i) {
                    noteId = (Integer) noteIndexes.get(i);
                    String noteNameLabelText = (String) labelTexts.get(i);
                    byte noteName = (Byte) mappedKeys.get(i);
                    isSustained = noteName == 1;
                    // The value returned here is used only as the colour of the bar and the label,
                    // never as a position.
                    screenX = this.getKeyPosition(noteId, isSustained);
                    MidiController.getInstance().sendNoteEvent(noteName, (byte) noteId, (byte) 1, true);
                    staffKeyIndex = this.computeNoteLimit(this.currentClef, this.scrollOffset);
                    // A note outside the drawn key range still gets its note-on event but no
                    // highlight. The key view index is the note's offset from the first drawn
                    // note.
                    if (noteId >= staffKeyIndex && noteId < this.staffKeyOffset + staffKeyIndex) {
                        highlightKeyView = (ImageView) this.keyViews.get(noteId - staffKeyIndex);
                        if (highlightKeyView != null) {
                            keyColor = noteHighlightColor(noteId, isWhiteKey(noteId), isSustained, true);
                            highlightKeyView.setImageResource(keyColor);
                            this.highlightViews.add(highlightKeyView);
                            this.highlightStates.add(isSustained);

                            highlightParams = (RelativeLayout.LayoutParams) highlightKeyView.getLayoutParams();

                            int keyHeight;
                            int keyWidth;
                            int noteLabelX;
                            keyHeight = highlightParams.leftMargin;
                            keyWidth = highlightParams.width;
                            // keyHeight holds the key's left margin, and noteLabelX first holds
                            // the 20 dp bar height.
                            noteLabelX = (int) (density * 20.0F);

                            // rounded bar along the bottom of the pressed key
                            keyHighlightIndicator = new View(this);
                            highlightParams = new RelativeLayout.LayoutParams(keyWidth, noteLabelX);
                            highlightParams.leftMargin = keyHeight;
                            // Rule 12 is ALIGN_PARENT_BOTTOM, so the bar sits on the bottom edge
                            // of the canvas layer.
                            highlightParams.addRule(12);
                            GradientDrawable fillStyle = new GradientDrawable();
                            fillStyle.setCornerRadius(15.0F);
                            fillStyle.setColor(screenX);
                            keyHighlightIndicator.setBackground(fillStyle);
                            this.canvasLayer.addView(keyHighlightIndicator, highlightParams);
                            // The bar is added hidden, and nothing in this method makes it
                            // visible.
                            keyHighlightIndicator.setVisibility(View.GONE);
                            this.activeKeyViews.add(keyHighlightIndicator);
                            if (noteNameLabelText != null) {
                                MaxWidth = (int) (density * 60.0F);
                                // This centres a 60 dp label over the key. With density 2, margin
                                // 100 and width 40, the label is 120 px wide and starts at 100 +
                                // 20 - 60 = 60.
                                noteLabelX = keyHeight + keyWidth / 2 - MaxWidth / 2;
                                TextView noteNameLabelX1 = new TextView(this);
                                highlightParams = new RelativeLayout.LayoutParams(MaxWidth, (int) (density * 20.0F));
                                highlightParams.leftMargin = noteLabelX;
                                highlightParams.topMargin = (int) (density * 10.0F);
                                // Rule 10 is ALIGN_PARENT_TOP, so the label sits 10 dp below the
                                // top edge.
                                highlightParams.addRule(10);
                                noteNameLabelX1.setText(noteNameLabelText);
                                noteNameLabelX1.setTextColor(screenX);
                                noteNameLabelX1.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                                // Unit 1 is dp, so the text keeps the same physical size across
                                // screen densities.
                                noteNameLabelX1.setTextSize(1, 13.0F);
                                this.canvasLayer.addView(noteNameLabelX1, highlightParams);
                                this.labelViews.add(noteNameLabelX1);
                            }
                        }
                    }
                }
            }
        }
    }

}
