package com.sc.pianosight;

import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import app.midi.AppSettings;
import app.midi.InterstitialAdCache;
import app.midi.ScoreHelper;
import app.midi.StaffLayoutManager;
import app.midi2.MidiController;
import app.notation.Clef;
import app.notation.KeySignature;
import app.notation.Measure;
import app.notation.Note;
import app.notation.NoteChord;
import app.notation.Score;
import app.notation.Staff;
import app.pdfexport.SheetPdfExporter;
import app.ui2.BaseActivity;
import app.ui2.HideViewTask;
import app.ui2.ScanStopTask;

import com.google.android.gms.ads.MobileAds;
import com.sc.pianosight.render.helper.SongPlayer64;
import com.sc.pianosight.render.ui.UIMusicStaff;
import com.sc.pianosightfree.R;

import adrequest.AdRequestBuilder;

import ads.BannerAdRequest;
import ads.BannerAdSize;
import ads.BannerAdView;

import dialogs.DialogAction;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class SongDetailActivity extends BaseActivity {
    public static SongDetailActivity activeInstance;
    public static float density;
    public static int firstKeyIndex;
    public static int lastKeyIndex;
    public static int keyboardWidthRight;
    public static int pressedKeyCount;
    public static int fullKeyboardWidth;
    public static int remainingWidth;
    public static int size75dp;
    public Button playButton;
    public boolean exportFlag;
    public int availableWidth;
    public int gridSpacing;
    public boolean isTablet;
    public BluetoothLeScanner bleScanner;
    public int currentBeat;
    public int endIndex;
    public Score altSongData;
    public Score barThird;
    public UIMusicStaff firstStaff;
    public Score currentSong;
    public RelativeLayout adContainer;
    public KeySignature audioEngine;
    public TextView adLabel;
    public LinearLayout leftPanel;
    public StaffLayoutManager currentSelection;
    public BannerAdView adView;
    public SongPlayer64 songPlayer;
    public LinearLayout bottomControls;
    public LinearLayout footerLayout2;
    public RadioButton beatDividerOffRadio;
    public ImageButton leftArrowButton;
    public RelativeLayout canvasLayer;
    public Button doneButton;
    public RelativeLayout bottomBar2;
    public RelativeLayout loadingPanel;
    public RelativeLayout videoPanel;
    public ImageButton adCloseButton;
    public VideoView videoView;
    public ImageButton chooseSectionButton;
    public Button bluetoothConnectButton;
    public Button applyButton;
    public final ArrayList keyLabels = new ArrayList<>();
    public int scrollOffset = 0;
    public int baseNote = 24;
    public boolean isPaused;
    public int practiceMode;
    public int displayMode;
    public int handChoice;
    public int currentIndex;
    public int hintCount;
    public int staffKeyOffset;
    public int adHeight;
    public boolean isTimerRunning;
    public final ArrayList blackKeyViews;
    public final ArrayList highNotes;
    public final ArrayList keyLabelViews2;
    public boolean autoPlayActive;

    public final void fitVideoToScreen() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int screenHeight = size.y;

        int space = 40;
        float density = AppSettings.appContext.getResources().getDisplayMetrics().density;

        // Removes the panel's bottom padding and a 40dp margin from the screen height.
        float videoHeight = screenHeight - videoPanel.getPaddingBottom() - (space * density);

        // Snaps the height down to the largest listed step, in dp, that it exceeds. Anything under
        // 150dp falls back to 100dp, even if less space is available.
        if (videoHeight > 1280 * density) {
            videoHeight = 1280f * density;
        } else if (videoHeight > 800 * density) {
            videoHeight = 800f * density;
        } else if (videoHeight > 600 * density) {
            videoHeight = 600f * density;
        } else if (videoHeight > 400 * density) {
            videoHeight = 400f * density;
        } else if (videoHeight > 300 * density) {
            videoHeight = 300f * density;
        } else if (videoHeight > 200 * density) {
            videoHeight = 200f * density;
        } else if (videoHeight > 150 * density) {
            videoHeight = 150f * density;
        } else {
            videoHeight = 100f * density;
        }
        // Width follows a 16:9 ratio. For example, a height of 400dp gives a width of about 711dp.
        float videoWidth = videoHeight * 16 / 9f;
        ViewGroup.LayoutParams lp = videoView.getLayoutParams();
        lp.width = (int) videoWidth;
        lp.height = (int) videoHeight;
    }

    @Override
    public final void onActivityResult(int i, int i2, Intent intent) {
        super.onActivityResult(i, i2, intent);
        // Request code 2 with RESULT_OK reruns the Bluetooth scan toggle.
        if (i == 2) {
            if (i2 == RESULT_OK) {
                toggleBluetoothScan();
            }
        } else if (i == 3 && i2 == RESULT_OK && intent != null) {
            Uri data = intent.getData();
            try {
                OutputStream output = getContentResolver().openOutputStream(data);
                exportPdf(output);
                output.flush();
                output.close();
            } catch (Exception e) {
            }
        }
    }

    @Override
    public final void onBackPressed() {
        btnDonePressed(null);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activeInstance = this;
        setContentView(R.layout.activity_song_detail);
        isTablet = AppSettings.isNetworkConnected;
        AppSettings.screenDensity = AppSettings.appContext.getResources().getDisplayMetrics().density;
        density = AppSettings.screenDensity;
        initViews();
        // These convert dp to pixels. For example, density 2 turns 60dp into 120px.
        firstKeyIndex = (int) (60 * density);
        lastKeyIndex = (int) (30 * density);
        keyboardWidthRight = (int) (21 * density);
        pressedKeyCount = (int) (3 * density);
        fullKeyboardWidth = (int) (50 * density);
        size75dp = (int) (75 * density);
        Display display = getWindowManager().getDefaultDisplay();
        Point screenSize = new Point();
        display.getSize(screenSize);
        availableWidth = screenSize.x;
        gridSpacing = screenSize.y;
        // This reads leftPanel's layout width, so it must run after initViews.
        remainingWidth = availableWidth - leftPanel.getLayoutParams().width;
        bottomControls.setVisibility(View.GONE);
        // Seven keys share the width. The leftover pixels give one extra pixel to the first
        // remainder/2 keys and to the last remainder - remainder/2 keys. For example, a width of
        // 1080 gives 154 per key with a remainder of 2, so the widths are 155, 154 ×5, 155, which
        // adds up to exactly 1080.
        int keyWidth = availableWidth / 7;
        int remainingKeys = availableWidth % 7;
        int pressedKeys = remainingKeys / 2;
        int marginRight = remainingKeys - pressedKeys;
        int currentMarginLeft = 0;
        // highNotes and keyLabelViews2 must already hold at least 7 views here. Each image and its
        // label get the same left margin and width, so they stay aligned.
        for (int i = 0; i < 7; i++) {
            int newKeyWidth = (i >= pressedKeys && i < 7 - marginRight) ? keyWidth : keyWidth + 1;
            RelativeLayout.LayoutParams currentViewLayoutParamsimageview = (RelativeLayout.LayoutParams) ((ImageView) highNotes.get(i)).getLayoutParams();
            currentViewLayoutParamsimageview.topMargin = 0;
            currentViewLayoutParamsimageview.leftMargin = currentMarginLeft;
            currentViewLayoutParamsimageview.width = newKeyWidth;
            currentViewLayoutParamsimageview.height = endIndex;

            RelativeLayout.LayoutParams currentViewLayoutParamstextView = (RelativeLayout.LayoutParams) ((TextView) keyLabelViews2.get(i)).getLayoutParams();
            currentViewLayoutParamstextView.topMargin = 0;
            currentViewLayoutParamstextView.leftMargin = currentMarginLeft;
            currentViewLayoutParamstextView.width = newKeyWidth;
            currentViewLayoutParamstextView.height = endIndex;

            currentMarginLeft += newKeyWidth;
        }
        if (!ScoreHelper.isOfflineAllowed()) {
            int colorKey = AppSettings.colorKey0;
            if (isTablet) {
                adContainer.setVisibility(View.VISIBLE);
                // isTablet is already true at this point, so this gives 90dp. The adaptive size
                // below overwrites it anyway.
                adHeight = isTablet ? (int) (90 * density) : (int) (50 * density);
                // Tears down any earlier banner so that a repeated onCreate does not leave two ad
                // views in the container.
                if (adView != null) {
                    adContainer.removeView(adView);
                    adView.setAdListener(null);
                    adView.destroy();
                }
                Display display2 = getWindowManager().getDefaultDisplay();
                DisplayMetrics outMetrics = new DisplayMetrics();
                display2.getMetrics(outMetrics);

                float widthPixels = outMetrics.widthPixels;
                float density = outMetrics.density;

                // The adaptive banner API takes the width in dp, so the pixel width is divided by
                // density.
                int adWidth = (int) (widthPixels / density);

                // Get adaptive ad size and return for setting on the ad view.
                BannerAdSize adSize = BannerAdSize.forWidth(this, adWidth);
                adHeight = (int) (adSize.height * AppSettings.screenDensity);

                adContainer.getLayoutParams().height = adHeight;
                adLabel.getLayoutParams().height = adHeight;

                // The flag makes MobileAds initialization run only once per process.
                if (!AppSettings.debugLoggingEnabled) {
                    MobileAds.a(this);
                    AppSettings.debugLoggingEnabled = true;
                }

                adView = new BannerAdView(this);
                String AD_UNIT_ID = AppSettings.themeName != null ? "ca-app-pub-0000000000000000/1111111111" : "ca-app-pub-0000000000000000/2222222222";

                adView.setAdUnitId(AD_UNIT_ID);
                RelativeLayout.LayoutParams layoutParamsAd = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                layoutParamsAd.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

                adContainer.addView(adView, layoutParamsAd);
                adView.setAdSize(adSize);

                AdRequestBuilder adRequest = new AdRequestBuilder();
                adView.loadAd(new BannerAdRequest(adRequest));
                adView.setAdListener(new HideViewTask(this, 0));
            }
        }
        try {
            // A missing Bluetooth service or adapter throws here. That leaves bleScanner null,
            // which hides the external-keyboard controls below.
            bleScanner = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().getBluetoothLeScanner();
        } catch (Exception ignored) {
        }
        if (bleScanner == null) {
            findViewById(R.id.tvExternalKeyboardLine2).setVisibility(View.GONE);
            bluetoothConnectButton.setVisibility(View.GONE);
        }
        // When resuming from a pause, this skips the loading panel and the background start
        // thread.
        if (isPaused) {
            isPaused = false;
        } else {
            loadingPanel.setVisibility(View.VISIBLE);
            MidiController midiController = MidiController.getInstance();
            midiController.activity = this;
            Thread createThread = new Thread(new ScanStopTask(this, 1));
            createThread.start();
            songPlayer = null;
        }
    }

    @Override
    public final void onRequestPermissionsResult(int i, String[] strArr, int[] iArr) {
        super.onRequestPermissionsResult(i, strArr, iArr);
        // Request code 1 scans only if permission was granted. Request code 3 starts practice
        // whatever the result was.
        if (i == 1) {
            if (iArr.length > 0 && iArr[0] == PackageManager.PERMISSION_GRANTED) {
                toggleBluetoothScan();
            }
        } else if (i == 3) {
            startPractice();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (isPaused) {
            if (!ScoreHelper.isOfflineAllowed()) {
                int colorKey = AppSettings.colorKey0;
                // The early return leaves isPaused true, so the next onResume tries again.
                if (InterstitialAdCache.showAd(this)) {
                    return;
                }
                InterstitialAdCache.preload();
            }
            isPaused = false;
        }
    }

    public final void applyZoomLevel() {
        int zoomLevel = hintCount;
        // Level 0 restores the user's stored settings. Levels 1 to 4 add 2 to spacing, 15 to
        // offsetX and 5 to height per level. Other values leave the layout as it is but still
        // rebuild the staves.
        if (zoomLevel == 0) {
            setSongSpacing(AppSettings.staffSize);
            currentSong.layout.offsetX = AppSettings.staffHeight;
            currentSong.layout.height = AppSettings.quarterNoteSpace;
        } else if (zoomLevel == 1) {
            setSongSpacing(10);
            currentSong.layout.offsetX = 120 + 45;
            currentSong.layout.height = 55 + 15;
        } else if (zoomLevel == 2) {
            setSongSpacing(12);
            currentSong.layout.offsetX = 120 + 60;
            currentSong.layout.height = 55 + 20;
        } else if (zoomLevel == 3) {
            setSongSpacing(14);
            currentSong.layout.offsetX = 120 + 75;
            currentSong.layout.height = 55 + 25;
        } else if (zoomLevel == 4) {
            setSongSpacing(16);
            currentSong.layout.offsetX = 120 + 90;
            currentSong.layout.height = 55 + 30;
        }
        rebuildStaves();
        // Apply is hidden at the top level (4) and play at the bottom level (0).
        applyButton.setVisibility(hintCount < 4 ? View.VISIBLE : View.INVISIBLE);
        playButton.setVisibility(hintCount > 0 ? View.VISIBLE : View.INVISIBLE);
    }

    public final void exportPdf(OutputStream output) {
        try {
            // Works on a copy, so trimming and the overrides below do not touch the displayed
            // song.
            Score currentSong2 = new Score(currentSong);
            // On supprime s'il y a lieu les mesures additionnelles
            if (!AppSettings.hasPurchased) {
                currentSong2.trimExtraMeasures();
            }
            currentSong2.extraInfo = "";
            currentSong2.muted = false;
            currentSong2.composerNote = "Piano eTutor app";
            currentSong2.layout.height = 30;
            // The last argument is a reference comparison. It is true only when audioEngine is the
            // very object held as the song's key signature.
            SheetPdfExporter pdfExporter = new SheetPdfExporter(currentSong2, exportFlag, output, audioEngine == currentSong.keySignature);
            pdfExporter.writePdf();
            AppSettings.logEvent("Exported_to_pdf");
        } catch (Exception ignored) {
        }
        ScoreHelper.showMessageDialog(this, getString(R.string.export_file_success), new DialogAction(27));
    }

    public final void replaceItems(List list) {
        // Updates are ignored while the timer is not running.
        if (!isTimerRunning)
            return;
        // Clearing and refilling under the lock means a reader that also synchronizes on keyLabels
        // never sees a half-filled list.
        synchronized (keyLabels) {
            keyLabels.clear();
            keyLabels.addAll(list);
        }
    }

    // Octave shift (0..4) needed so that notes from first to last fit the visible keyboard range.
    public final int computeOctaveShift(int first, int last) {
        // When the lowest note lies below baseNote, shift down by the number of whole octaves it
        // falls short, rounded up, and never below 0. For example, baseNote 24, first 13 and
        // scrollOffset 2 give (24 - 13 + 11) / 12 = 1, so the result is 1. The low end is checked
        // first, so when both ends overflow only the low end is handled.
        if (first < baseNote)
            return Math.max(0, scrollOffset - (baseNote - first + 11) / 12);
        // The highest visible note is baseNote + staffKeyOffset - 1. Shift up by the overshoot in
        // whole octaves, rounded up, and never above 4. For example, baseNote 24, staffKeyOffset
        // 36 and last 62 give a top of 59 and an overshoot of 3, so the shift is scrollOffset + 1.
        if (last >= baseNote + staffKeyOffset)
            return Math.min(4, scrollOffset + (last - (baseNote + staffKeyOffset - 1) + 11) / 12);
        return scrollOffset;
    }

    public final void createSongPlayer() {
        // With no focus note, the range starts at the pending note.
        if (currentSelection.focusNote == null)
            songPlayer = currentSong.createPlayer(this, currentSelection.pendingNote, currentSelection.focusNote, currentSelection, autoPlayActive);
        else {
            ArrayList allNotes = ((Staff) currentSong.tracks.get(currentIndex)).allNotes();
            // Orders the two notes by their position in the current track, so the player always
            // receives the earlier note first.
            if (allNotes.indexOf(currentSelection.pendingNote) < allNotes.indexOf(currentSelection.focusNote))
                songPlayer = currentSong.createPlayer(this, currentSelection.pendingNote, currentSelection.focusNote, currentSelection, autoPlayActive);
            else
                songPlayer = currentSong.createPlayer(this, currentSelection.focusNote, currentSelection.pendingNote, currentSelection, autoPlayActive);
        }
    }

    public final int computeNoteLimit(Clef clef, int currentLimit) {
        // With staffKeyOffset 60 the result depends only on the score, and clef and currentLimit
        // are ignored. It is 24 if any F-clef note or grace note on any track has staffStep below
        // 7, and 36 otherwise.
        if (staffKeyOffset == 60) {

            for (Staff track : (List<Staff>) currentSong.tracks) {
                for (Measure measure : (List<Measure>) track.bars) {
                    if (measure.clef == Clef.F) {
                        for (NoteChord note : (List<NoteChord>) measure.notes) {
                            for (Note note2 : (List<Note>) note.notes) {
                                if (note2.staffStep < 7)
                                    return 24;
                            }
                        }
                        for (NoteChord note : (List<NoteChord>) measure.graceNotes) {
                            for (Note note2 : (List<Note>) note.notes) {
                                if (note2.staffStep < 7)
                                    return 24;
                            }
                        }
                    }
                }
            }
            return 36;
        }
        if (clef == Clef.G) {
            // For example, currentLimit 1 gives 60 for clef G, and 36 on the line below for any
            // other clef.
            return 48 + currentLimit * 12;
        }
        return 24 + currentLimit * 12;
    }

}
