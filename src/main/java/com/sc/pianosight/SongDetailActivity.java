package com.sc.pianosight;

import android.bluetooth.le.BluetoothLeScanner;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.VideoView;
import app.audio.PitchDetector;
import app.midi.AppSettings;
import app.midi.StaffLayoutManager;
import app.midi2.MidiController;
import app.notation.KeySignature;
import app.notation.Clef;
import app.notation.Staff;
import app.notation.ResultRecord;
import app.notation.Score;
import app.ui2.BaseActivity;
import app.ui2.DeviceScanCallback;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.youtube.player.YouTubePlayerFragment;
import com.google.android.youtube.player.internal.YouTubePlayerHandle;
import com.sc.pianosight.render.helper.SongPlayer64;
import com.sc.pianosight.render.ui.UIMusicStaff;
import com.sc.pianosight.render.ui.VerticalPaddingTextView;
import java.util.ArrayList;
import android.util.TypedValue;
import android.view.Gravity;
import app.notation.Instrument;
import app.notation.InstrumentTables;
import app.ui2.CheckedToggleListener;
import ui.MixerSeekBarListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ArrayAdapter;
import androidx.viewpager.widget.ViewPager;
import com.sc.pianosightfree.R;
import app.midi.TextMetrics;
import listener.BluetoothItemClickListener;
import app.ui2.PracticeTouchListener;
import app.ui2.HelpPagerAdapter;
import app.ui2.SeekBarProgressListener;
import app.ui2.ActivityClickListener;
import app.ui2.NoteTouchListener;
import java.util.HashMap;
import java.util.List;
import app.notation.NoteChord;
import app.notation.OctaveSign;
import app.notation.NotationUtil;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.ParcelUuid;
import app.codec.CodecUtil;
import app.midi.ScoreHelper;
import app.ui.SendClickListener;
import app.ui2.BluetoothEnableListener;
import app.ui2.ScanStopTask;
import app.ui2.SongDetailRunnable;
import app.ui2.WorkerThreadTask;
import app.ui2.StatusDisplayRunnable;
import app.util.AssetHelper;
import java.util.Iterator;
import app.dispatch.NsdChatClient;
import app.dispatch.ServiceResolveListener;
import app.ui2.DialogClickListener;
import app.ui2.SongDetailBillingListener;
import app.util.OldClassStore;
import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.midi.MidiInputPort;
import android.media.midi.MidiOutputPort;
import android.net.Uri;
import android.net.nsd.NsdServiceInfo;
import android.view.ViewGroup;
import android.content.SharedPreferences;
import app.notation.Placement;
import app.tasks.SongTickTask;
import app.ui2.TextLabelRunnable;
import java.util.Timer;
import android.content.ActivityNotFoundException;
import android.os.Parcel;
import android.os.RemoteException;
import android.text.TextUtils;
import callback.ActivityCallback;
import app.task2.TaskDispatcher;
import ipc.EmbeddedPlayerProxy;
import app.task.BackgroundTask;
import ui.VideoPlayerInitListener;
import com.sc.pianosight.model.music.Accidental;
import com.sc.pianosight.model.music.SongGeneratorHelper;
import app.musicxml.SongAdapter;
import app.notation.Measure;
import android.app.ActivityManager;
import android.media.AudioRecord;
import app.ui2.SongDetailLabelTask;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import app.midi.InterstitialAdCache;
import app.notation.Note;
import app.pdfexport.SheetPdfExporter;
import app.ui2.HideViewTask;
import com.google.android.gms.ads.MobileAds;
import ads.AdRequestBuilder;
import ads.BannerAdRequest;
import ads.BannerAdSize;
import ads.BannerAdView;
import java.io.OutputStream;

/**
 * Holds the keyboard views for one song and tracks which notes sent to MIDI are still sounding,
 * along with the overlays drawn over their keys. It can also export a PDF.
 *
 * Screen for one song. It holds a reference to every control of its layout, wired up once by
 * initViews, plus the state that practice mode and track selection read.
 *
 * Song screen with an on-screen keyboard. Key presses are scored against the player's expected
 * notes, either in free-time or in timed practice.
 *
 * Song screen: builds the staff views, the key highlights and hint markers, sets the control
 * buttons, and scans for BLE MIDI devices.
 */
public class SongDetailActivity extends BaseActivity {
    /**
     * Set to the newest screen in onCreate, so code without a reference to this activity can still
     * reach it; nothing shown here resets it when the screen finishes.
     */
    public static SongDetailActivity activeInstance;
    /**
     * Fifteen white-key names from C3 up to C5. initViews uses the range-from seek bar's progress
     * as the index, so that bar's positions must stay within 0 to 14.
     */
    public static final String[] octave3NoteNames = {"C3", "D3", "E3", "F3", "G3", "A3", "B3", "C4", "D4", "E4", "F4", "G4", "A4",
            "B4", "C5"};
    /**
     * Fifteen white-key names from C5 up to C7, indexed by the range-to seek bar's progress in
     * initViews. They sit two octaves, fourteen steps, above the from list, which matches the 14
     * that btnRandomExerciseOKPressed adds to that bar's progress.
     */
    public static final String[] octave5NoteNames = {"C5", "D5", "E5", "F5", "G5", "A5", "B5", "C6", "D6", "E6", "F6", "G6", "A6",
            "B6", "C7"};
    /**
     * Fifteen white-key names from C1 up to C3, one entry per white key, in the same layout as the
     * other name tables.
     */
    public static final String[] octave1NoteNames = {"C1", "D1", "E1", "F1", "G1", "A1", "B1", "C2", "D2", "E2", "F2", "G2", "A2",
            "B2", "C3"};
    /**
     * The same fifteen names as octave3NoteNames, C3 to C5.
     */
    public static final String[] lowOctaveNoteNames = {"C3", "D3", "E3", "F3", "G3", "A3", "B3", "C4", "D4", "E4", "F4", "G4", "A4",
            "B4", "C5"};
    /**
     * Built anew by btnSendResultPressed each time a result is sent to a joined class.
     */
    public ResultRecord resultRecord;
    /**
     * Taken from the system Bluetooth adapter in onCreate. When that fails or gives null, onCreate
     * hides the Bluetooth button and its text line.
     */
    public BluetoothLeScanner bleScanner;
    public ScrollView scrollView;
    public HorizontalScrollView horizontalScrollView;
    /**
     * Created lazily by createSongPlayer when Play or a practice run starts without one. Stop,
     * result and score-changing paths set it to null, so the next run builds a player for the
     * current song and selection.
     */
    public SongPlayer64 songPlayer;
    /**
     * Microphone listener that startPractice creates when the microphone option is on and
     * permission is granted; resetSession, btnPausePressed and btnStopPressed stop its recording
     * and drop it.
     */
    public PitchDetector pitchDetector;
    public RelativeLayout noteOverlayLayout;
    public VideoView videoView;
    public boolean autoAdvance = true;
    /**
     * Octave shift of the practice keyboard window, kept between 0 and 4 by computeOctaveShift;
     * computeNoteLimit turns it into the MIDI note of the leftmost key.
     */
    public int scrollOffset = 0;
    /**
     * Clef of the random note exercise. btnRandomExerciseOKPressed maps it by ordinal onto the
     * generator's own Clef enum, so the two enums must list their clefs in the same order.
     */
    public Clef clef2;
    /**
     * The same Handler object as uiHandler, created on the thread that constructs the activity.
     */
    public final Handler handler;
    public final ArrayList activeNotes;
    public final ArrayList noteOverlayViews;
    public final ArrayList activeNoteInfo;
    public final ArrayList noteOverlayLabels;
    public final ArrayList activeNoteChannels;
    public final ArrayList highlightedKeys;

    /**
     * Creates every list field empty, sets both clef fields to Clef.G and fixes the colours used
     * later: highlightColor marks the chosen keyboard size, and blueKeyOffset and blackKeyOffset
     * are the two hint colours that getKeyPosition returns when colour coding is off.
     */
    public SongDetailActivity() {
        super(0);
        Clef defaultClef = currentClef = Clef.G;
        trackLabels = new ArrayList<>();
        new ArrayList<>();
        practiceNotes = new ArrayList<>();
        pendingPitches = new ArrayList<>();
        playedPitches = new ArrayList<>();
        heldNotes = new ArrayList<>();
        markerNotes = new ArrayList<>();
        heldNoteTimes = new ArrayList<>();
        markerViews = new ArrayList<>();
        heldNoteViews = new ArrayList<>();
        // currentClef and clef2 both start as Clef.G.
        clef2 = defaultClef;
        pendingNoteOffs = new ArrayList<>();
        new ArrayList<>();
        staffViews = new ArrayList<>();
        noteViews = new ArrayList<>();
        keyViews = new ArrayList<>();
        blackKeyViews = new ArrayList<>();
        whiteKeyWidths = new ArrayList<>();
        keyLabelViews = new ArrayList<>();
        highNotes = new ArrayList<>();
        keyLabelViews2 = new ArrayList<>();
        // A Handler built with no looper argument binds to the constructing thread's looper, so
        // runnables posted through uiHandler later run on that thread, the one the activity's
        // views belong to.
        handler = new Handler();
        uiHandler = handler;
        activeNotes = new ArrayList<>();
        noteOverlayViews = new ArrayList<>();
        activeNoteInfo = new ArrayList<>();
        noteOverlayLabels = new ArrayList<>();
        activeNoteChannels = new ArrayList<>();
        highlightedKeys = new ArrayList<>();
        activeKeyNotes = new ArrayList<>();
        activeKeyViews = new ArrayList<>();
        activeKeyTimes = new ArrayList<>();
        labelViews = new ArrayList<>();
        hintTimes = new ArrayList<>();
        highlightViews = new ArrayList<>();
        highlightStates = new ArrayList<>();
        new ArrayList<>();
        highlightColor = Color.parseColor("#FFA500");
        Color.parseColor("#4000dd00");
        Color.parseColor("#000000");
        Color.parseColor("#c0c0c0");
        Color.parseColor("#63f656");
        blueKeyOffset = Color.parseColor("#1e90ff");
        blackKeyOffset = Color.parseColor("#f00000");
        // One callback object is kept for the life of the screen because toggleBluetoothScan
        // passes the same object to startScan and to stopScan; a scan is stopped by naming the
        // callback it was started with.
        midiListener = new DeviceScanCallback(this);
    }

    /**
     * Chooses the image for one key. With pressed false the plain white or black image is returned
     * whatever the other flags are. With colour coding on, the colour comes from the pitch class
     * and highlighted is ignored; with it off, highlighted picks the red variant. Example: note 62
     * (pitch class 2), white, pressed, colour coding on, gives colour index 1 and the orange
     * white-key image.
     */
    public static int getKeyDrawable(int note, boolean white, boolean highlighted, boolean pressed) {
        if (!pressed) {
            if (white) {
                return com.sc.pianosightfree.R.drawable.w1_ipad;
            }
            return com.sc.pianosightfree.R.drawable.b1_ipad;
        }
        if (AppSettings.colorCodedNotes) {
            // Maps the pitch class to one of seven rainbow colours (red for C up to violet for B)
            int colorIndex;
            // Each sharp takes the colour of the white key just below it: C# (1) stays with C at
            // index 0, D# (3) with D at 1, F# (6) with F at 3, G# (8) with G at 4 and A# (10) with
            // A at 5. A negative note leaves a negative remainder and so lands in the default
            // case.
            switch (note % 12 % 12) {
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
            // Black keys walk the chain from index 0 upward: red, orange, yellow, green, blue,
            // indigo, and violet for index 6.
            if (!white) {
                if (colorIndex != 0) {
                    if (colorIndex != 1) {
                        if (colorIndex != 2) {
                            if (colorIndex != 3) {
                                if (colorIndex != 4) {
                                    if (colorIndex != 5) {
                                        return com.sc.pianosightfree.R.drawable.b2_ipad_violet;
                                    }
                                    return com.sc.pianosightfree.R.drawable.b2_ipad_indigo;
                                }
                                return com.sc.pianosightfree.R.drawable.b2_ipad_blue;
                            }
                            return com.sc.pianosightfree.R.drawable.b2_ipad_green;
                        }
                        return com.sc.pianosightfree.R.drawable.b2_ipad_yellow;
                    }
                    return com.sc.pianosightfree.R.drawable.b2_ipad_orange;
                }
                return com.sc.pianosightfree.R.drawable.b2_ipad_red;
            }
            // White keys use the same chain, but index 0 has no branch of its own here and falls
            // through to the red white-key image at the end.
            if (colorIndex != 0) {
                if (colorIndex != 1) {
                    if (colorIndex != 2) {
                        if (colorIndex != 3) {
                            if (colorIndex != 4) {
                                if (colorIndex != 5) {
                                    return com.sc.pianosightfree.R.drawable.w2_ipad_violet;
                                }
                                return com.sc.pianosightfree.R.drawable.w2_ipad_indigo;
                            }
                            return com.sc.pianosightfree.R.drawable.w2_ipad_blue;
                        }
                        return com.sc.pianosightfree.R.drawable.w2_ipad_green;
                    }
                    return com.sc.pianosightfree.R.drawable.w2_ipad_yellow;
                }
                return com.sc.pianosightfree.R.drawable.w2_ipad_orange;
            }
        } else {
            // Without colour coding each key colour has two pressed looks: the red image when
            // highlighted and the plain pressed image otherwise.
            if (!white) {
                if (highlighted) {
                    return com.sc.pianosightfree.R.drawable.b2_ipad_red;
                }
                return com.sc.pianosightfree.R.drawable.b2_ipad;
            }
            if (!highlighted) {
                return com.sc.pianosightfree.R.drawable.w2_ipad;
            }
        }
        // Reached by a white key in colour index 0 with colour coding on, and by a highlighted
        // white key with colour coding off.
        return com.sc.pianosightfree.R.drawable.w2_ipad_red;
    }

    /**
     * True for the pitch classes of C, D, E, F, G, A and B. Example: 61 gives 1 and false, 64
     * gives 4 and true. Callers also pass a position in keyViews; that works because keyViews
     * starts on a C and repeats the twelve-key pattern, and a position of -1 (view not found)
     * gives remainder -1 and so false.
     */
    public static boolean isWhiteKey(int note) {
        int pitchClass = note % 12;
        return pitchClass == 0 || pitchClass == 2 || pitchClass == 4 || pitchClass == 5 || pitchClass == 7 || pitchClass == 9 || pitchClass == 11;
    }

    /**
     * The green gradient marks an active button; false sets resource 0, which removes the
     * background entirely rather than restoring any earlier one.
     */
    public static void setButtonHighlighted(ImageButton button, boolean highlighted, boolean rounded) {
        if (highlighted) {
            button.setBackgroundResource(rounded ? com.sc.pianosightfree.R.drawable.rounded_corner_linear_gradient_green
                    : com.sc.pianosightfree.R.drawable.linear_gradient_green);
            return;
        }
        button.setBackgroundResource(0);
    }

    /**
     * Opens the system document creator for a PDF with the given file name filled in. The choice
     * comes back to onActivityResult under request code 3, which opens the document's output
     * stream and hands it to exportPdf.
     */
    public static void chooseExportLocation(SongDetailActivity activity, String title) {
        Intent intent = new Intent("android.intent.action.CREATE_DOCUMENT");
        intent.addCategory("android.intent.category.OPENABLE");
        intent.setType("application/pdf");
        intent.putExtra("android.intent.extra.TITLE", title);
        activity.startActivityForResult(Intent.createChooser(intent, "Please choose the exported file location"), 3);
    }

    /**
     * Stops one held hint note. activeKeyNotes, activeKeyTimes and hintTimes are parallel, so the
     * entry found in the first is removed from all three at the same index, and the channel read
     * from hintTimes at that index is the one its note-on used. A note not in the list sends
     * nothing and changes nothing.
     */
    public final void releaseNote(int note) {
        // Boxing makes indexOf compare by value; the int index it returns is then used with
        // remove, which for an int argument removes by position.
        Integer integer = note;
        ArrayList activeNotes = this.activeKeyNotes;
        int indexOf = activeNotes.indexOf(integer);
        if (indexOf != -1) {
            ArrayList activeNoteChannels = this.hintTimes;
            byte channel = (Byte) activeNoteChannels.get(indexOf);
            // Sends the note-off for the released note
            MidiController.getInstance().sendMidiNoteEventToDevices(channel, (byte) note, (byte) 32, false);
            activeNotes.remove(indexOf);
            activeKeyTimes.remove(indexOf);
            activeNoteChannels.remove(indexOf);
            ArrayList noteOverlayViews = this.activeKeyViews;
            // The marker lists can be shorter than the note lists, because updateTrackViews adds a
            // marker only for notes inside the visible keys and a label only when there is text,
            // so each removal is guarded by a size check.
            if (indexOf < noteOverlayViews.size()) {
                View view = (View) noteOverlayViews.get(indexOf);
                canvasLayer.removeView(view);
                noteOverlayViews.remove(indexOf);
            }
            ArrayList noteOverlayLabels = this.labelViews;
            if (indexOf < noteOverlayLabels.size()) {
                TextView view = (TextView) noteOverlayLabels.get(indexOf);
                canvasLayer.removeView(view);
                noteOverlayLabels.remove(indexOf);
            }
        }
    }

    /**
     * Removes every hint marker and label, hides the marker layer, puts the plain image back on
     * each key that was recoloured, then forgets those keys.
     */
    public final void clearKeyHighlights() {
        canvasLayer.removeAllViews();
        activeKeyViews.clear();
        labelViews.clear();
        // 8 is View.GONE.
        canvasLayer.setVisibility(8);
        int index = 0;
        ArrayList highlightedKeys;
        while (true) {
            highlightedKeys = this.highlightViews;
            if (index >= highlightedKeys.size()) {
                break;
            }
            ImageView view = (ImageView) highlightedKeys.get(index);
            // The key's position in keyViews decides white or black, which matches pitch classes
            // because keyViews starts on a C.
            view.setImageResource(isWhiteKey(keyViews.indexOf(view)) ? com.sc.pianosightfree.R.drawable.w1_ipad
                    : com.sc.pianosightfree.R.drawable.b1_ipad);
            index++;
        }
        highlightedKeys.clear();
    }

    // Session lifecycle
    public final void resetSession() {
        rootLayout.setKeepScreenOn(false);

        // resetControlButtons lays the keyboard out again at five octaves and restores the enabled
        // and disabled look of every toolbar button before the run flags are cleared below.
        resetControlButtons();
        applyTone(currentSong.keySignature);
        exitContainer.setVisibility(View.GONE);
        keyboardContainer.setVisibility(View.VISIBLE);
        if (hasBanner) bottomBar2.setVisibility(View.VISIBLE);
        calibrateButton.setVisibility(View.VISIBLE);
        setOverlayVisible(false);
        scrollToCursor();

        // With these flags cleared, a later Play or practice prepares the song from its start
        // instead of resuming.
        autoPlayActive = false;
        followPlayback = false;
        finished = false;

        if (pitchDetector != null) {
            pitchDetector.stopRecording();
            pitchDetector = null;
        }
        if (songPlayer != null) {
            songPlayer.stopPlayback();
        }

        cursorView.setVisibility(View.GONE);
        beatPositionIndicatorText.setVisibility(View.GONE);
        canvasLayer.removeAllViews();
        activeKeyViews.clear();
        labelViews.clear();

        // countdownTicks counts every key press in onPianoKeyPressed while a player exists, so
        // zero means the run had no presses and nothing to score.
        if (countdownTicks > 0) {
            // No percent score is shown when hints were used, unless the practice mode is 0.
            if (hintsShown && practiceMode != 0) {
                noteLatency = -1;
            } else {
                // The score divides by the larger of expected notes and presses, so extra presses
                // lower it. Example: 18 correct, 20 expected and 25 presses give 1800 / 25 = 72.
                // Free-time and note-name runs do not refill exerciseNotes, and with it empty the
                // divisor is just the press count: 10 correct of 12 presses give 83.
                noteLatency = (int) ((correctCount * 100.0f) / Math.max(exerciseNotes.size(), countdownTicks));
            }
            // -1 means no percentage; the message about hints is shown in smaller text than a
            // number would be.
            if (noteLatency == -1) {
                scoreText.setText(getString(com.sc.pianosightfree.R.string.score_only_displayed_when_not_use_hints));
                scoreText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            } else {
                scoreText.setText(getString(com.sc.pianosightfree.R.string.your_score) + " " + noteLatency + "%");
                scoreText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 27);
            }

            // Modes other than note-name (0) and free-time (1), that is timed practice, report
            // against the player's per-note lists and offer the detailed result.
            if (practiceMode != 0 && practiceMode != 1) {
                neededNotesText.setText(getString(com.sc.pianosightfree.R.string.number_of_notes_needed_to_play) + " " + exerciseNotes.size());

                // Missed notes are the expected ones that were neither hit in time (activeNotesA)
                // nor pressed at the wrong time for the next chord (activeNotesB) or the current
                // chord (activeNotesC). removeAll drops every equal entry.
                chordNotes = new ArrayList<>();
                chordNotes.addAll(exerciseNotes);
                chordNotes.removeAll(songPlayer.activeNotesA);
                chordNotes.removeAll(songPlayer.activeNotesB);
                chordNotes.removeAll(songPlayer.activeNotesC);

                // Copies of the player's lists kept on the activity, so they remain after
                // songPlayer is set to null by btnResultOKPressed or btnViewDetailedResultPressed.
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
                detailedResultButton.setVisibility(View.VISIBLE);
            } else {
                // Untimed modes report presses and wrong presses. Example: 12 presses with 10
                // correct show 10 needed, 12 pressed and 2 incorrect.
                neededNotesText.setText(getString(com.sc.pianosightfree.R.string.number_of_notes_needed_to_play) + " " + correctCount);
                pressedNotesText.setText(getString(com.sc.pianosightfree.R.string.number_of_pressed_notes) + " " + countdownTicks);
                incorrectNotesText.setText(getString(com.sc.pianosightfree.R.string.number_of_incorrect_notes) + " " + (countdownTicks - correctCount));
                incorrectNotesText.setVisibility(View.VISIBLE);
                detailedResultButton.setVisibility(View.GONE);
            }

            resultContainer.setVisibility(View.VISIBLE);

            // Counters are cleared so the next run starts from zero; songPlayer is kept here so
            // the result lists above were read from it first.
            countdownTicks = 0;
            correctCount = 0;
            hintButton.setVisibility(View.VISIBLE);
        } else {
            // With no presses there is no result; dropping the player makes the next Play or
            // practice create a fresh one.
            songPlayer = null;
        }
    }

    /**
     * Returns a colour, not a position: the colour of a hint marker and its label in
     * updateTrackViews. With colour coding on, AppSettings.getColorKey gets the same pitch-class
     * index as getKeyDrawable (F#, 66, gives index 3); otherwise selected, which is the hint's
     * channel byte being 1, picks blueKeyOffset and anything else blackKeyOffset.
     */
    public final int getKeyPosition(int pitch, boolean selected) {
        if (AppSettings.colorCodedNotes) {
            int colorIndex;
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
            return (selected ? blueKeyOffset : blackKeyOffset);
        }
    }

    /**
     * Width in pixels set aside left of the staves, used to turn staff x positions into layout
     * margins. With onCreate's values at density 2 it is 120 + 42 = 162 when the song shows track
     * names and 100 otherwise.
     */
    public final int getKeyboardWidth() {
        // A song that shows track names uses a width made from firstKeyIndex plus keyboardWidthRight instead of the
        // full keyboard width.
        return currentSong.showTrackNames ? (firstKeyIndex + keyboardWidthRight) : fullKeyboardWidth;
    }

    /**
     * Restore the default icon of the "choose section" button when no section is set,
     * and hide the section controls.
     */
    public final void resetSectionButton() {
        // The icon is reset only when the selection lacks an end; with both ends set the button
        // keeps whatever look it has.
        if (currentSelection.pendingNote == null || currentSelection.focusNote == null) {
            chooseSectionButton.setBackgroundResource(0);
            chooseSectionButton.setImageResource(com.sc.pianosightfree.R.drawable.icon_choose_section);
        }
        // The two note indicators and the section bar are hidden in every case.
        controlRowA.setVisibility(View.GONE);
        controlRowB.setVisibility(View.GONE);
        bottomBar.setVisibility(View.GONE);
    }

    // Mixer layout
    public final void buildMixerLayout() {
        int position;
        Integer def = 100;
        Integer zero = 0;

        // The metronome volume survives a rebuild: the old first entry is read before the lists
        // are cleared, and -1 means there was none yet.
        if (trackVolumes.size() > 0) {
            position = (Integer) trackVolumes.get(0);
        } else {
            position = -1;
        }
        trackLabels.clear();
        trackVolumes.clear();

        trackLabels.add("MT");
        // On the first build the metronome starts silent, except in lesson_bs songs with zoomLevel
        // from 2 to 11, where it starts at 100. Example: zoomLevel 5 gives 100, while zoomLevel 1
        // or 12 gives 0.
        if (position != -1) {
            trackVolumes.add(Integer.valueOf(position));
        } else if ("lesson_bs".equals(currentSong.genre)) {
            int zoomLevel = AppSettings.zoomLevel;
            if (zoomLevel <= 1 || zoomLevel >= 12) {
                trackVolumes.add(zero);
            } else {
                trackVolumes.add(def);
            }
        } else {
            trackVolumes.add(zero);
        }

        if (currentSong.tracks.size() == 1) {
            trackLabels.add("Piano");
            trackVolumes.add(def);
        } else {
            for (Object obj : currentSong.tracks) {
                Staff track = (Staff) obj;
                String instrumentName;
                // Piano tracks are named by hand from their locked flag, locked giving the
                // left-hand label; other instruments use their instrument name.
                if (track.instrument == Instrument.PIANO) {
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
            // Accompaniment starts at 80, but in lesson_bs songs below zoomLevel 3 it starts
            // silent. Example: a two-track lesson_bs song at zoomLevel 5 on its first build gets
            // MT 100, both hands 100 and accompaniment 80.
            if (!"lesson_bs".equals(currentSong.genre) || AppSettings.zoomLevel >= 3) {
                trackVolumes.add(Integer.valueOf(80));
            } else {
                trackVolumes.add(zero);
            }
        }

        // Rows are rebuilt from nothing, so the views of an earlier build do not pile up.
        handsContainer.removeAllViews();
        for (int i = 0; i < trackLabels.size(); i++) {
            LinearLayout rowContainer = new LinearLayout(this);
            rowContainer.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            rowLp.bottomMargin = (int) (density * 10.0f);
            handsContainer.addView(rowContainer, rowLp);

            String trackName = (String) trackLabels.get(i);
            // The metronome row shows an icon in place of a text label; both take the same left
            // slot before the seek bar.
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
            // Volumes run 0 to 100, matching setMax just above.
            volumeBar.setProgress(((Integer) trackVolumes.get(i)).intValue());
            rowContainer.addView(volumeBar, new LinearLayout.LayoutParams((int) (density * 180.0f), (int) (density * 30.0f)));
            // The listener receives row index i, the same index as in trackLabels and
            // trackVolumes.
            volumeBar.setOnSeekBarChangeListener(new MixerSeekBarListener(this, i, 0));
        }

        // A last row holds a switch bound to isLeftHandOn, labelled with the loop string and
        // handled by CheckedToggleListener kind 1.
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
        // AppSettings.screenDensity and density hold the same value; onCreate sets both before any
        // staff or mixer is built.
        toggleLp.topMargin = (int) (AppSettings.screenDensity * 10.0f);
        loopRow.addView(loopToggle, toggleLp);
        loopToggle.setChecked(isLeftHandOn);
        loopToggle.setOnCheckedChangeListener(new CheckedToggleListener(this, 1));
    }

    /**
     * Set in onCreate to 60 dp, 21 dp and 50 dp in pixels; getKeyboardWidth combines them.
     */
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
    /**
     * Volumes of the sound panel rows, parallel to trackLabels, entry 0 being the metronome.
     * btnPlayPressed and startPractice read entry 0, so buildMixerLayout must have filled it
     * before them.
     */
    public final ArrayList trackVolumes = new ArrayList<>();
    public final ArrayList trackLabels;
    /**
     * The score on screen and in play. prepareScore, btnOkOptionsPressed,
     * loSelectedPartOptionsPressed and btnRandomExerciseOKPressed replace it, and barFirst keeps
     * the whole song for rebuilding it.
     */
    public Score currentSong;
    /**
     * Holds the staff layout and the chosen section: pendingNote and focusNote are the section's
     * two ends, in either order.
     */
    public StaffLayoutManager currentSelection;
    public ArrayList chordNotes, lateNotes, earlyNotes, bottomStaffNotes, lessonItems;
    public PitchDetector audioPlayer;
    public RelativeLayout canvasLayer;
    public final ArrayList activeKeyViews;
    public final ArrayList labelViews;
    public boolean hintsOn, autoPlayActive, followPlayback, finished, isLeftHandOn, hasBanner;
    /**
     * countdownTicks is the press count of a run, correctCount the correct presses, and
     * noteLatency the percent score or -1 when none is shown.
     */
    public int countdownTicks, correctCount, noteLatency, cursorTop, currentPage;
    public int scrollLimit;
    public int currentIndex = 0;
    public boolean layoutReady;
    /**
     * Hint colours that getKeyPosition returns with colour coding off, for channel 1 and for every
     * other channel.
     */
    public final int blueKeyOffset, blackKeyOffset;

	public static float screenDensity;
	public Button zoomOutButton;
	public RelativeLayout contextHelpPanel;
	public ImageButton playButton2;
	public RelativeLayout tempoPanel;
	public WebView contextHelpWebView;
	public ImageButton videoButton;
	public TextView currentTimeText;
	public ImageButton pianoButton;
	public SeekBar tempoSeekBar;
	public RelativeLayout practicePanel;
	public RelativeLayout tonePanel;
	public Button practiceNoteNameButton;
	public Spinner toneSpinner;
	public ImageButton pauseButton2;
	public RelativeLayout soundPanel;
	public boolean isTablet;
	public ImageButton stopButton3;
	public Button detailedResultButton;
	/**
	 * Piano-roll height: 250 dp on tablets and 220 dp on phones, set in initViews.
	 */
	public int currentBeat;
	public ImageButton settingsButton;
	public int reducedPianoRollHeight;
	public ImageButton moreButton;
	public RelativeLayout chooseClassPanel;
	/**
	 * Height of both keyboards and of the keyboard cover: 150 dp on tablets and 100 dp on phones.
	 */
	public int bannerHeight;
	public Button exportButton;
	public RadioGroup classChooserGroup;
	/**
	 * Black-key height: 75 dp on tablets and 50 dp on phones.
	 */
	public int keySize;
	public LinearLayout controlsLayout;
	public RelativeLayout featuresPanel;
	public EditText studentNameEditText;
	public RadioGroup tabGroup;
	public RelativeLayout optionsPanel;
	public Score barFirst;
	public LinearLayout staffContainer;
	public LinearLayout handModeContainer;
	public Staff currentSection;
	public View spacerView;
	public RadioButton clefRadioOne;
	public RelativeLayout songContainer;
	public RadioButton clefRadioTwo;
	public RelativeLayout bluetoothDevicesContainer;
	public RadioButton bothHandsRadioButton;
	public ListView bluetoothDeviceList;
	public Switch listenToMicroSwitch;
	public RelativeLayout bluetoothDevicesCover;
	public RelativeLayout hiddenContainer;
	public RadioButton handLeftRadio;
	public TextView bluetoothSearchStatusText;
	public int viewState;
	public TextView chordText;
	public RadioButton fixedCursorRadioButton;
	public ArrayList bluetoothDeviceNames;
	public RelativeLayout countdownContainer;
	public LinearLayout handLayout;
	public ArrayList bluetoothDeviceAddresses;
	public View keyHighlightView;
	public RadioButton bothHandsRadio;
	public VerticalPaddingTextView clefGText;
	public LinearLayout footerLayout;
	public RadioButton handRadioTwo;
	public VerticalPaddingTextView clefFText;
	public TextView countInText;
	public RadioButton handRadioThree;
	public RadioButton volumeRadioOne;
	public TextView rangeFromText;
	public RadioButton noWrapLinesRadioButton;
	public SeekBar rangeFromSeekBar;
	public TextView leftPanelText;
	public TextView rangeToText;
	public Switch metronomeSwitch;
	public SeekBar balanceSeekBar;
	public RelativeLayout adContainer;
	public Switch colorCodedSwitch;
	public TextView numberOfMeasuresText;
	public TextView adLabel;
	public LinearLayout leftPanel;
	public RadioButton gradeRadioOne;
	public SeekBar numberOfMeasuresSeekBar;
	public RelativeLayout hintPanel;
	public RadioButton gradeRadioTwo;
	public LinearLayout bottomControls;
	public RadioButton gradeRadioThree;
	public AppBarLayout appBar;
	public RadioButton modeRadioOne;
	public ImageButton toolbarToggleButton;
	public LinearLayout keyboardTypeContainer;
	public RadioButton modeRadioTwo;
	public RadioButton beatDividerOffRadio;
	public ImageButton fullscreenButton;
	public LinearLayout keyboard14Option;
	public RadioButton beatDivider1Radio;
	public ImageButton pianoAltButton;
	public LinearLayout keyboard21Option;
	public RadioButton beatDivider2Radio;
	public TextView beatLabel;
	public ImageButton quickPauseButton;
	public RadioButton beatDivider3Radio;
	public ImageButton stopButton2;
	public RadioButton beatDivider4Radio;
	public ImageButton keysButton;
	public RadioButton beatDividersNoneRadioButton;
	public Button btnDone;
	public RadioButton beatDivider5Radio;
	public Button tempoButton;
	public RelativeLayout loadingPanel;
	public RadioButton beatDivider6Radio;
	public Button keyButton;
	public RelativeLayout videoPanel;
	public RadioButton beatDivider7Radio;
	public ImageButton btnShowHints;
	public SeekBar adProgressSeekBar;
	public LinearLayout showHideHintsLayout;
	public SeekBar musicStaffHeightSeekBar;
	public Button showHideHintsButton;
	public TextView musicStaffHeightValueText;
	public SeekBar quarterNoteSpaceSeekBar;
	public ImageButton chooseSectionHelpButton;
	public TextView connectionStatusView;
	public TextView quarterNoteSpaceValueText;
	public RelativeLayout overlayLayout;
	public RelativeLayout chooseMidiDeviceContainer;
	public Switch metronomeSwitch2;
	public RadioButton selectedPartOnlyRadio;
	public RadioGroup midiDeviceChooserGroup;
	public Switch countInSwitch;
	public RadioButton bothRadio;
	public TextView noDevicesView;
	public Button bluetoothConnectButton;
	public Button zoomInButton;
	public Button connectMidiDevicesButton;
	public RelativeLayout helpPanel;
	public final ArrayList noteViews;
	public final ArrayList blackKeyViews;
	public final ArrayList keyViews;
	public final ArrayList keyLabelViews;
	public final ArrayList highNotes;
	public final ArrayList keyLabelViews2;

	/**
	 * Finds every control of the layout and wires its listener, fills the key view lists, sets
	 * heights from screen density and the tablet flag, then restores the idle button look and any
	 * remembered MIDI connection. It reads screenDensity and isTablet, so onCreate sets those
	 * first.
	 */
	public final void initViews() {
		rootLayout = findViewById(R.id.loRootContainer);
		adContainer = findViewById(R.id.adContainer);
		adLabel = findViewById(R.id.lblAdPlaceHolder);
		appBar = findViewById(R.id.appBarLayout);
		RelativeLayout showHideToolbarBtnContainer = findViewById(R.id.loShowHideToolbarBtnContainer);
		this.toolbarToggleButton = (ImageButton) findViewById(R.id.btnShowHideToolbar);
		controlsLayout2 = findViewById(R.id.loQuickToolbar);
		fullscreenButton = findViewById(R.id.btnQuickPlay);
		pianoAltButton = findViewById(R.id.btnQuickPractice);
		quickPauseButton = findViewById(R.id.btnQuickPause);
		stopButton2 = findViewById(R.id.btnQuickStop);
		RelativeLayout showHideKeyboardBtnContainer = findViewById(R.id.loShowHideKeyboardBtnContainer);
		keysButton = findViewById(R.id.btnShowHideKeyboard);
		btnDone = findViewById(R.id.btnDone);
		tempoButton = findViewById(R.id.btnTempo);
		keyButton = findViewById(R.id.btnTone);
		btnShowHints = (ImageButton)findViewById(R.id.btnShowHints);
		showHideHintsLayout = findViewById(R.id.loShowHideHints);
		((Switch) findViewById(R.id.swShowHints)).setOnClickListener(new ActivityClickListener(this, 5));
		showHideHintsButton = findViewById(R.id.btnShowHideHints);
		
		chooseSectionButton = findViewById(R.id.btnChooseSection);
		chooseSectionHelpButton = findViewById(R.id.btnChooseSectionHelp);
		overlayLayout = findViewById(R.id.loSelectedPartOptions);

		selectedPartOnlyRadio = findViewById(R.id.rbShowSelectedPart);
		bothRadio = findViewById(R.id.rbShowWholeSong);
		zoomInButton = findViewById(R.id.btnZoomIn);
		zoomOutButton = findViewById(R.id.btnZoomOut);

		playButton2 = findViewById(R.id.btnPlay);
		videoButton = findViewById(R.id.btnVideo);
		ImageButton quickHelpButton = findViewById(R.id.btnQuickHelp);

		// The quick help button is shown only during the trial period.
		if (AppSettings.isInTrialPeriod()) {
			quickHelpButton.setVisibility(View.VISIBLE);
		} else {
			quickHelpButton.setVisibility(View.GONE);
		}

		pianoButton = findViewById(R.id.btnPractice);
		practicePanel = findViewById(R.id.loPractice);
		practiceNoteNameButton = findViewById(R.id.btnPracticeNoteName);
		Button practiceFreeTimeButton = findViewById(R.id.btnPracticeFreeTime);
		Button practiceTimeButton = findViewById(R.id.btnPracticeTempo);

		pauseButton2 = findViewById(R.id.btnPause);
		stopButton3 = findViewById(R.id.btnStop);
		ImageButton soundButton = findViewById(R.id.btnSound);
		settingsButton = findViewById(R.id.btnOptions);
		Button helpButton = findViewById(R.id.btnHelp);

		exportButton = (Button) findViewById(R.id.btnExport);
		// Shown by default; btnMorePressed hides it for some genres each time the more panel
		// opens.
		exportButton.setVisibility(View.VISIBLE);


		RelativeLayout mainContainer = findViewById(R.id.loMainContainer);
		controlsLayout = findViewById(R.id.loTrackChooser);
		tabGroup = findViewById(R.id.rgTrackChooser);
		staffContainer = findViewById(R.id.loTrackSignatures);
		songContainer = findViewById(R.id.loSongContainer);
		scrollView = findViewById(R.id.verticalScrollView);
		horizontalScrollView = findViewById(R.id.horizontalScrollView);
		hiddenContainer = findViewById(R.id.horizontalScrollViewContent);
		chordText = findViewById(R.id.tvSongName);
		countdownContainer = findViewById(R.id.loTracksContainer);
		// The staves area and the keyboard cover pass their touches to PracticeTouchListener, told
		// apart by the last argument, 0 here and 1 for the cover.
		countdownContainer.setOnTouchListener(new PracticeTouchListener(this, 0));
		spacerView = findViewById(R.id.viewTracksBuffer);
		keyHighlightView = findViewById(R.id.vMusicStaffCover);
		footerLayout = (LinearLayout)findViewById(R.id.vHideSheetMusic);
		countInText = findViewById(R.id.lblCountIn);
		cursorView = findViewById(R.id.vPlayingIndicator);
		beatPositionIndicatorText = (TextView)findViewById(R.id.vBeatPositionIndicator);
		controlRowA = (LinearLayout)findViewById(R.id.loSelectedNoteIndicator);
		controlRowB = findViewById(R.id.loSelectedNote2Indicator);
		bottomBar = findViewById(R.id.vSelectedSection);
		leftPanel = findViewById(R.id.loInstrumentNamesAndBraces);
		RelativeLayout bottomContainer = findViewById(R.id.loBottomContainer);
		hintPanel = findViewById(R.id.loPianoRoll);
		bottomControls = (LinearLayout)findViewById(R.id.loKeyboardTypeChooser);
		calibrateButton = findViewById(R.id.btnShowHideKeyboardTypeContainer);
		keyboardTypeContainer = findViewById(R.id.loKeyboardTypeContainer);
		footerLayout2 = (LinearLayout)findViewById(R.id.loKeyboardType7);
		keyboard14Option = findViewById(R.id.loKeyboardType14);
		keyboard21Option = findViewById(R.id.loKeyboardType21);
		canvasLayer = findViewById(R.id.loFreeTimeHintsAndKeyPressResult);
		keyboardContainer = findViewById(R.id.loKeyboardContainer);
		exitContainer = findViewById(R.id.loNoteNameKeyboardContainer);
		bottomBar2 = findViewById(R.id.loKeyboardCover);
		bottomBar2.setOnTouchListener(new PracticeTouchListener(this, 1));
		LinearLayout octaveChooser = findViewById(R.id.loOctaveChooser);
		loadingPanel = findViewById(R.id.loWaiting);

		// Piano roll and keyboard heights, scaled by screen density
		final float density = screenDensity;
		// Example on a phone at density 2: piano roll 440 px, reduced roll 300 px, keyboards 200
		// px and black keys 100 px. On a tablet the roll and its reduced height are both 250 dp.
		if (isTablet) {
			reducedPianoRollHeight = currentBeat = (int) (250 * density);
			bannerHeight = (int) (150 * density);
			keySize = (int) (75 * density);
		} else {
			currentBeat = (int) (220 * density);
			reducedPianoRollHeight = (int) (150 * density);
			bannerHeight = (int) (100 * density);
			keySize = (int) (50 * density);

		}
		// The white keys of both keyboards are as tall as the keyboard, the black keys keySize.
		whiteKeyHeight = endIndex = bannerHeight;
		blackKeyHeight = keySize;

		// The layout param objects are changed in place; this runs from onCreate, before the first
		// layout pass reads them, so no setLayoutParams call follows.
		LayoutParams scoreSize = hintPanel.getLayoutParams();
		scoreSize.height = currentBeat;
		LayoutParams keyboardSize = keyboardContainer.getLayoutParams();
		keyboardSize.height = bannerHeight;
		LayoutParams keyboardSize2 = exitContainer.getLayoutParams();
		keyboardSize2.height = bannerHeight;
		LayoutParams coverSize = bottomBar2.getLayoutParams();
		coverSize.height = bannerHeight;


		beatLabel = (TextView)findViewById(R.id.tvFirstKeyName);

		// 35 white keys, five octaves of seven, in left-to-right order; index i here matches index
		// i of keyLabelViews.
		ImageView key1 = findViewById(R.id.ivWhiteKey1);
		this.noteViews.add(key1);
		ImageView key2 = findViewById(R.id.ivWhiteKey2);
		this.noteViews.add(key2);
		ImageView key3 = findViewById(R.id.ivWhiteKey3);
		this.noteViews.add(key3);
		ImageView key4 = findViewById(R.id.ivWhiteKey4);
		this.noteViews.add(key4);
		ImageView key5 = findViewById(R.id.ivWhiteKey5);
		this.noteViews.add(key5);
		ImageView key6 = findViewById(R.id.ivWhiteKey6);
		this.noteViews.add(key6);
		ImageView key7 = findViewById(R.id.ivWhiteKey7);
		this.noteViews.add(key7);
		ImageView key8 = findViewById(R.id.ivWhiteKey8);
		this.noteViews.add(key8);
		ImageView key9 = findViewById(R.id.ivWhiteKey9);
		this.noteViews.add(key9);
		ImageView key10 = findViewById(R.id.ivWhiteKey10);
		this.noteViews.add(key10);
		ImageView key11 = findViewById(R.id.ivWhiteKey11);
		this.noteViews.add(key11);
		ImageView key12 = findViewById(R.id.ivWhiteKey12);
		this.noteViews.add(key12);
		ImageView key13 = findViewById(R.id.ivWhiteKey13);
		this.noteViews.add(key13);
		ImageView key14 = findViewById(R.id.ivWhiteKey14);
		this.noteViews.add(key14);
		ImageView key15 = findViewById(R.id.ivWhiteKey15);
		this.noteViews.add(key15);
		ImageView key16 = findViewById(R.id.ivWhiteKey16);
		this.noteViews.add(key16);
		ImageView key17 = findViewById(R.id.ivWhiteKey17);
		this.noteViews.add(key17);
		ImageView key18 = findViewById(R.id.ivWhiteKey18);
		this.noteViews.add(key18);
		ImageView key19 = findViewById(R.id.ivWhiteKey19);
		this.noteViews.add(key19);
		ImageView key20 = findViewById(R.id.ivWhiteKey20);
		this.noteViews.add(key20);
		ImageView key21 = findViewById(R.id.ivWhiteKey21);
		this.noteViews.add(key21);
		ImageView key22 = findViewById(R.id.ivWhiteKey22);
		this.noteViews.add(key22);
		ImageView key23 = findViewById(R.id.ivWhiteKey23);
		this.noteViews.add(key23);
		ImageView key24 = findViewById(R.id.ivWhiteKey24);
		this.noteViews.add(key24);
		ImageView key25 = findViewById(R.id.ivWhiteKey25);
		this.noteViews.add(key25);
		ImageView key26 = findViewById(R.id.ivWhiteKey26);
		this.noteViews.add(key26);
		ImageView key27 = findViewById(R.id.ivWhiteKey27);
		this.noteViews.add(key27);
		ImageView key28 = findViewById(R.id.ivWhiteKey28);
		this.noteViews.add(key28);
		ImageView key29 = findViewById(R.id.ivWhiteKey29);
		this.noteViews.add(key29);
		ImageView key30 = findViewById(R.id.ivWhiteKey30);
		this.noteViews.add(key30);
		ImageView key31 = findViewById(R.id.ivWhiteKey31);
		this.noteViews.add(key31);
		ImageView key32 = findViewById(R.id.ivWhiteKey32);
		this.noteViews.add(key32);
		ImageView key33 = findViewById(R.id.ivWhiteKey33);
		this.noteViews.add(key33);
		ImageView key34 = findViewById(R.id.ivWhiteKey34);
		this.noteViews.add(key34);
		ImageView key35 = findViewById(R.id.ivWhiteKey35);
		this.noteViews.add(key35);

		// White keys report to NoteTouchListener with kind 1, black keys with kind 2 and the
		// note-name pad with kind 0.
		for (Object item : this.noteViews) {
			ImageView view = (ImageView) item;
			view.setOnTouchListener(new NoteTouchListener(this, view, 1));
		}

		// 25 black keys, five octaves of five, left to right.
		ImageView blackKey1 = findViewById(R.id.ivBlackKey1);
		this.blackKeyViews.add(blackKey1);
		ImageView blackKey2 = findViewById(R.id.ivBlackKey2);
		this.blackKeyViews.add(blackKey2);
		ImageView blackKey3 = findViewById(R.id.ivBlackKey3);
		this.blackKeyViews.add(blackKey3);
		ImageView blackKey4 = findViewById(R.id.ivBlackKey4);
		this.blackKeyViews.add(blackKey4);
		ImageView blackKey5 = findViewById(R.id.ivBlackKey5);
		this.blackKeyViews.add(blackKey5);
		ImageView blackKey6 = findViewById(R.id.ivBlackKey6);
		this.blackKeyViews.add(blackKey6);
		ImageView blackKey7 = findViewById(R.id.ivBlackKey7);
		this.blackKeyViews.add(blackKey7);
		ImageView blackKey8 = findViewById(R.id.ivBlackKey8);
		this.blackKeyViews.add(blackKey8);
		ImageView blackKey9 = findViewById(R.id.ivBlackKey9);
		this.blackKeyViews.add(blackKey9);
		ImageView blackKey10 = findViewById(R.id.ivBlackKey10);
		this.blackKeyViews.add(blackKey10);
		ImageView blackKey11 = findViewById(R.id.ivBlackKey11);
		this.blackKeyViews.add(blackKey11);
		ImageView blackKey12 = findViewById(R.id.ivBlackKey12);
		this.blackKeyViews.add(blackKey12);
		ImageView blackKey13 = findViewById(R.id.ivBlackKey13);
		this.blackKeyViews.add(blackKey13);
		ImageView blackKey14 = findViewById(R.id.ivBlackKey14);
		this.blackKeyViews.add(blackKey14);
		ImageView blackKey15 = findViewById(R.id.ivBlackKey15);
		this.blackKeyViews.add(blackKey15);
		ImageView blackKey16 = findViewById(R.id.ivBlackKey16);
		this.blackKeyViews.add(blackKey16);
		ImageView blackKey17 = findViewById(R.id.ivBlackKey17);
		this.blackKeyViews.add(blackKey17);
		ImageView blackKey18 = findViewById(R.id.ivBlackKey18);
		this.blackKeyViews.add(blackKey18);
		ImageView blackKey19 = findViewById(R.id.ivBlackKey19);
		this.blackKeyViews.add(blackKey19);
		ImageView blackKey20 = findViewById(R.id.ivBlackKey20);
		this.blackKeyViews.add(blackKey20);
		ImageView blackKey21 = findViewById(R.id.ivBlackKey21);
		this.blackKeyViews.add(blackKey21);
		ImageView blackKey22 = findViewById(R.id.ivBlackKey22);
		this.blackKeyViews.add(blackKey22);
		ImageView blackKey23 = findViewById(R.id.ivBlackKey23);
		this.blackKeyViews.add(blackKey23);
		ImageView blackKey24 = findViewById(R.id.ivBlackKey24);
		this.blackKeyViews.add(blackKey24);
		ImageView blackKey25 = findViewById(R.id.ivBlackKey25);
		this.blackKeyViews.add(blackKey25);
		for (Object item : this.blackKeyViews) {
			ImageView view = (ImageView) item;
			view.setOnTouchListener(new NoteTouchListener(this, view, 2));
		}

		// All keys in keyboard order, white and black interleaved
		this.keyViews.add(this.noteViews.get(0));
		// The interleaving repeats white, black, white, black, white, white, black, white, black,
		// white, black, white every twelve entries, 60 in all. Position i therefore sounds
		// baseNote + i in onPianoKeyPressed, and i % 12 is the pitch class, which isWhiteKey and
		// the key-shape choice rely on.
		this.keyViews.add(this.blackKeyViews.get(0));
		this.keyViews.add(this.noteViews.get(1));
		this.keyViews.add(this.blackKeyViews.get(1));
		this.keyViews.add(this.noteViews.get(2));
		this.keyViews.add(this.noteViews.get(3));
		this.keyViews.add(this.blackKeyViews.get(2));
		this.keyViews.add(this.noteViews.get(4));
		this.keyViews.add(this.blackKeyViews.get(3));
		this.keyViews.add(this.noteViews.get(5));
		this.keyViews.add(this.blackKeyViews.get(4));
		this.keyViews.add(this.noteViews.get(6));
		this.keyViews.add(this.noteViews.get(7));
		this.keyViews.add(this.blackKeyViews.get(5));
		this.keyViews.add(this.noteViews.get(8));
		this.keyViews.add(this.blackKeyViews.get(6));
		this.keyViews.add(this.noteViews.get(9));
		this.keyViews.add(this.noteViews.get(10));
		this.keyViews.add(this.blackKeyViews.get(7));
		this.keyViews.add(this.noteViews.get(11));
		this.keyViews.add(this.blackKeyViews.get(8));
		this.keyViews.add(this.noteViews.get(12));
		this.keyViews.add(this.blackKeyViews.get(9));
		this.keyViews.add(this.noteViews.get(13));
		this.keyViews.add(this.noteViews.get(14));
		this.keyViews.add(this.blackKeyViews.get(10));
		this.keyViews.add(this.noteViews.get(15));
		this.keyViews.add(this.blackKeyViews.get(11));
		this.keyViews.add(this.noteViews.get(16));
		this.keyViews.add(this.noteViews.get(17));
		this.keyViews.add(this.blackKeyViews.get(12));
		this.keyViews.add(this.noteViews.get(18));
		this.keyViews.add(this.blackKeyViews.get(13));
		this.keyViews.add(this.noteViews.get(19));
		this.keyViews.add(this.blackKeyViews.get(14));
		this.keyViews.add(this.noteViews.get(20));
		this.keyViews.add(this.noteViews.get(21));
		this.keyViews.add(this.blackKeyViews.get(15));
		this.keyViews.add(this.noteViews.get(22));
		this.keyViews.add(this.blackKeyViews.get(16));
		this.keyViews.add(this.noteViews.get(23));
		this.keyViews.add(this.noteViews.get(24));
		this.keyViews.add(this.blackKeyViews.get(17));
		this.keyViews.add(this.noteViews.get(25));
		this.keyViews.add(this.blackKeyViews.get(18));
		this.keyViews.add(this.noteViews.get(26));
		this.keyViews.add(this.blackKeyViews.get(19));
		this.keyViews.add(this.noteViews.get(27));
		this.keyViews.add(this.noteViews.get(28));
		this.keyViews.add(this.blackKeyViews.get(20));
		this.keyViews.add(this.noteViews.get(29));
		this.keyViews.add(this.blackKeyViews.get(21));
		this.keyViews.add(this.noteViews.get(30));

		this.keyViews.add(this.noteViews.get(31));
		this.keyViews.add(this.blackKeyViews.get(22));
		this.keyViews.add(this.noteViews.get(32));
		this.keyViews.add(this.blackKeyViews.get(23));
		this.keyViews.add(this.noteViews.get(33));
		this.keyViews.add(this.blackKeyViews.get(24));
		this.keyViews.add(this.noteViews.get(34));

		// 35 white-key labels, one per white key, placed by layoutKeys at the same x and width as
		// their key.
		TextView label0 = findViewById(R.id.tvKeyName0);
		this.keyLabelViews.add(label0);
		TextView label1 = findViewById(R.id.tvKeyName1);
		this.keyLabelViews.add(label1);
		TextView label2 = findViewById(R.id.tvKeyName2);
		this.keyLabelViews.add(label2);
		TextView label3 = findViewById(R.id.tvKeyName3);
		this.keyLabelViews.add(label3);
		TextView label4 = findViewById(R.id.tvKeyName4);
		this.keyLabelViews.add(label4);
		TextView label5 = findViewById(R.id.tvKeyName5);
		this.keyLabelViews.add(label5);
		TextView label6 = findViewById(R.id.tvKeyName6);
		this.keyLabelViews.add(label6);
		TextView label7 = findViewById(R.id.tvKeyName7);
		this.keyLabelViews.add(label7);
		TextView label8 = findViewById(R.id.tvKeyName8);
		this.keyLabelViews.add(label8);
		TextView label9 = findViewById(R.id.tvKeyName9);
		this.keyLabelViews.add(label9);
		TextView label10 = findViewById(R.id.tvKeyName10);
		this.keyLabelViews.add(label10);
		TextView label11 = findViewById(R.id.tvKeyName11);
		this.keyLabelViews.add(label11);
		TextView label12 = findViewById(R.id.tvKeyName12);
		this.keyLabelViews.add(label12);
		TextView label13 = findViewById(R.id.tvKeyName13);
		this.keyLabelViews.add(label13);
		TextView label14 = findViewById(R.id.tvKeyName14);
		this.keyLabelViews.add(label14);
		TextView label15 = findViewById(R.id.tvKeyName15);
		this.keyLabelViews.add(label15);
		TextView label16 = findViewById(R.id.tvKeyName16);
		this.keyLabelViews.add(label16);
		TextView label17 = findViewById(R.id.tvKeyName17);
		this.keyLabelViews.add(label17);
		TextView label18 = findViewById(R.id.tvKeyName18);
		this.keyLabelViews.add(label18);
		TextView label19 = findViewById(R.id.tvKeyName19);
		this.keyLabelViews.add(label19);
		TextView label20 = findViewById(R.id.tvKeyName20);
		this.keyLabelViews.add(label20);
		TextView label21 = findViewById(R.id.tvKeyName21);
		this.keyLabelViews.add(label21);
		TextView label22 = findViewById(R.id.tvKeyName22);
		this.keyLabelViews.add(label22);
		TextView label23 = findViewById(R.id.tvKeyName23);
		this.keyLabelViews.add(label23);
		TextView label24 = findViewById(R.id.tvKeyName24);
		this.keyLabelViews.add(label24);
		TextView label25 = findViewById(R.id.tvKeyName25);
		this.keyLabelViews.add(label25);
		TextView label26 = findViewById(R.id.tvKeyName26);
		this.keyLabelViews.add(label26);
		TextView label27 = findViewById(R.id.tvKeyName27);
		this.keyLabelViews.add(label27);
		TextView label28 = findViewById(R.id.tvKeyName28);
		this.keyLabelViews.add(label28);
		TextView label29 = findViewById(R.id.tvKeyName29);
		this.keyLabelViews.add(label29);
		TextView label30 = findViewById(R.id.tvKeyName30);
		this.keyLabelViews.add(label30);
		TextView label31 = findViewById(R.id.tvKeyName31);
		this.keyLabelViews.add(label31);
		TextView label32 = findViewById(R.id.tvKeyName32);
		this.keyLabelViews.add(label32);
		TextView label33 = findViewById(R.id.tvKeyName33);
		this.keyLabelViews.add(label33);
		TextView label34 = findViewById(R.id.tvKeyName34);
		this.keyLabelViews.add(label34);

		// The seven buttons of the note-name pad, C to B; onCreate sizes them to share the screen
		// width.
		ImageView noteNameC = findViewById(R.id.ivNoteNameC);
		this.highNotes.add(noteNameC);
		ImageView noteNameD = findViewById(R.id.ivNoteNameD);
		this.highNotes.add(noteNameD);
		ImageView noteNameE = findViewById(R.id.ivNoteNameE);
		this.highNotes.add(noteNameE);
		ImageView noteNameF = findViewById(R.id.ivNoteNameF);
		this.highNotes.add(noteNameF);
		ImageView noteNameG = findViewById(R.id.ivNoteNameG);
		this.highNotes.add(noteNameG);
		ImageView noteNameA = findViewById(R.id.ivNoteNameA);
		this.highNotes.add(noteNameA);
		ImageView noteNameB = findViewById(R.id.ivNoteNameB);
		this.highNotes.add(noteNameB);
		for (Object item : this.highNotes) {
			ImageView image = (ImageView) item;
			image.setOnTouchListener(new NoteTouchListener(this, image, 0));
		}

		// Labels of the note-name pad in the same C-to-B order, renamed just below for some
		// languages.
		TextView label0_1 = findViewById(R.id.tvNoteNameC);
		this.keyLabelViews2.add(label0_1);
		TextView label1_1 = findViewById(R.id.tvNoteNameD);
		this.keyLabelViews2.add(label1_1);
		TextView label2_1 = findViewById(R.id.tvNoteNameE);
		this.keyLabelViews2.add(label2_1);
		TextView label3_1 = findViewById(R.id.tvNoteNameF);
		this.keyLabelViews2.add(label3_1);
		TextView label4_1 = findViewById(R.id.tvNoteNameG);
		this.keyLabelViews2.add(label4_1);
		TextView label5_1 = findViewById(R.id.tvNoteNameA);
		this.keyLabelViews2.add(label5_1);
		TextView label6_1 = findViewById(R.id.tvNoteNameB);
		this.keyLabelViews2.add(label6_1);



		int lang = AppSettings.colorKey0;
		// Solfège note names for Vietnamese and Spanish
		if ("vi".equals(getString(R.string.app_language))
				|| "es".equals(getString(R.string.app_language))) {
			((TextView) this.keyLabelViews2.get(0)).setText("Do");
			((TextView) this.keyLabelViews2.get(1)).setText("Re");
			((TextView) this.keyLabelViews2.get(2)).setText("Mi");
			((TextView) this.keyLabelViews2.get(3)).setText("Fa");
			((TextView) this.keyLabelViews2.get(4)).setText("Sol");
			((TextView) this.keyLabelViews2.get(5)).setText("La");
			((TextView) this.keyLabelViews2.get(6)).setText("Si");
		}
		tempoPanel = findViewById(R.id.loTempo);
		currentTimeText = (TextView)findViewById(R.id.tvTempoValue);
		tempoSeekBar = (SeekBar)findViewById(R.id.sbTempo);
		// One listener class serves every seek bar here, told apart by the number: 0 tempo, 1 note
		// size, 2 staff height, 3 quarter-note space, and 4, 5 and 6 the random exercise bars.
		tempoSeekBar.setOnSeekBarChangeListener(new SeekBarProgressListener(this, 0));
		tonePanel = findViewById(R.id.loTone);
		TextView toneText = (TextView)findViewById(R.id.tvToneValue);
		toneSpinner = (Spinner)findViewById(R.id.cbTone);

		// sound controller
		soundPanel = findViewById(R.id.loSound);
		LinearLayout handsOption = findViewById(R.id.loSoundContainer);
		handsContainer = findViewById(R.id.loSoundContent);
		moreButton = findViewById(R.id.btnMore);
		featuresPanel = findViewById(R.id.loMore);
		handModeContainer = findViewById(R.id.loHandMode);
		RadioGroup handModeOption = findViewById(R.id.rgHandMode);
		clefRadioOne = findViewById(R.id.rbRightHand);
		clefRadioOne.setOnClickListener(new ActivityClickListener(this, 0));
		clefRadioTwo = findViewById(R.id.rbLeftHand);
		clefRadioTwo.setOnClickListener(new ActivityClickListener(this, 1));
		bothHandsRadioButton = findViewById(R.id.rbBothHands);
		bothHandsRadioButton.setOnClickListener(new ActivityClickListener(this, 2));

		LinearLayout listenToMicroRow = findViewById(R.id.loListenToMicro);
		listenToMicroSwitch = findViewById(R.id.swListenToMicro);
		optionsPanel = findViewById(R.id.loOptions);
		LinearLayout scrollingModeOption = findViewById(R.id.loOptionsContainer);
		RadioGroup scrollingModeOption1 = (RadioGroup)findViewById(R.id.rgScrollingMode);
		handLeftRadio = (RadioButton)findViewById(R.id.rbMovingCursor);
		fixedCursorRadioButton = (RadioButton)findViewById(R.id.rbFixedCursor);
		handLayout = (LinearLayout)findViewById(R.id.loStaffDisplayMode);
		bothHandsRadio = (RadioButton)findViewById(R.id.rbStaffDisplayRightHand);
		handRadioTwo = (RadioButton)findViewById(R.id.rbStaffDisplayLeftHand);
		handRadioThree = (RadioButton)findViewById(R.id.rbStaffDisplayBothHands);
		volumeRadioOne = (RadioButton)findViewById(R.id.rbWrapLines);
		noWrapLinesRadioButton = (RadioButton)findViewById(R.id.rbNoWrapLines);
		metronomeSwitch = (Switch)findViewById(R.id.swShowKeyPositions);
		colorCodedSwitch = (Switch)findViewById(R.id.swColoredNotes);
		leftPanelText = (TextView)findViewById(R.id.lblMusicNoteSizeValue);
		adProgressSeekBar = (SeekBar)findViewById(R.id.slMusicNoteSize);
		// Note size runs 0 to 3; btnOkOptionsPressed stores progress + 5, so staff sizes 5 to 8.
		adProgressSeekBar.setMax(3);
		adProgressSeekBar.setOnSeekBarChangeListener(new SeekBarProgressListener(this, 1));

		musicStaffHeightValueText = (TextView)findViewById(R.id.lblMusicStaffHeightValue);
		musicStaffHeightSeekBar = (SeekBar)findViewById(R.id.slMusicStaffHeight);
		// Staff height runs 0 to 6; btnOkOptionsPressed stores 15 * (6 + progress), so 90 to 180.
		// Example: progress 2 gives 120.
		musicStaffHeightSeekBar.setMax(6);
		musicStaffHeightSeekBar.setOnSeekBarChangeListener(new SeekBarProgressListener(this, 2));

		quarterNoteSpaceValueText = (TextView)findViewById(R.id.lblQuarterNoteSpaceValue);
		quarterNoteSpaceSeekBar = (SeekBar)findViewById(R.id.slQuarterNoteSpace);
		// Quarter-note space runs 0 to 70; btnOkOptionsPressed stores 30 + progress, so 30 to 100.
		quarterNoteSpaceSeekBar.setMax(70);
		quarterNoteSpaceSeekBar.setOnSeekBarChangeListener(new SeekBarProgressListener(this, 3));

		gradeRadioOne = (RadioButton)findViewById(R.id.rbSheetMusicNoteNamesNone);
		gradeRadioTwo = (RadioButton)findViewById(R.id.rbSheetMusicNoteNamesCDE);
		gradeRadioThree = (RadioButton)findViewById(R.id.rbSheetMusicNoteNamesDoReMi);
		modeRadioOne = (RadioButton)findViewById(R.id.rbSheetMusicNoteNamesC4D4E4);
		modeRadioTwo = (RadioButton)findViewById(R.id.rbSheetMusicNoteNamesDo4Re4Mi4);
		beatDividerOffRadio = (RadioButton)findViewById(R.id.rbPianoKeyNamesNone);
		beatDivider1Radio = (RadioButton)findViewById(R.id.rbPianoKeyNamesCDE);
		beatDivider2Radio = (RadioButton)findViewById(R.id.rbPianoKeyNamesDoReMi);
		beatDivider3Radio = (RadioButton)findViewById(R.id.rbPianoKeyNamesC4D4E4);
		beatDivider4Radio = (RadioButton)findViewById(R.id.rbPianoKeyNamesDo4Re4Mi4);
		beatDividersNoneRadioButton = (RadioButton)findViewById(R.id.rbBeatDividersNone);
		beatDivider5Radio = (RadioButton)findViewById(R.id.rbBeatDividersQuarter);
		beatDivider6Radio = (RadioButton)findViewById(R.id.rbBeatDividersEighth);
		beatDivider7Radio = (RadioButton)findViewById(R.id.rbBeatDividersSixteenth);

		metronomeSwitch2 = (Switch)findViewById(R.id.swSimpleChordMode);
		countInSwitch = (Switch)findViewById(R.id.swSimpleOctaveMode);
		bluetoothConnectButton = (Button)findViewById(R.id.btnBluetoothConnect);

		helpPanel = findViewById(R.id.loHelp);
		ViewPager viewpager = (ViewPager)findViewById(R.id.vpHelp);
		viewpager.setAdapter(new HelpPagerAdapter(getSupportFragmentManager()));
		contextHelpPanel = (RelativeLayout)findViewById(R.id.loContextHelp);
		contextHelpWebView = (WebView)findViewById(R.id.wvContextHelpContent);
		resultContainer = findViewById(R.id.loResult);
		ImageView resultIcon = findViewById(R.id.ivStar);
		scoreText = (TextView)findViewById(R.id.lblScore);

		neededNotesText = (TextView)findViewById(R.id.lblResultValue1);
		pressedNotesText = (TextView)findViewById(R.id.lblResultValue2);
		incorrectNotesText = (TextView)findViewById(R.id.lblResultValue3);

		detailedResultButton = (Button)findViewById(R.id.btnViewDetailedResult);
		hintButton = (Button)findViewById(R.id.btnSendResult);
		// The send-result button starts hidden; resetSession shows it once a run has a result.
		hintButton.setVisibility(View.GONE);

		chooseClassPanel = findViewById(R.id.loJoinClass);
		classChooserGroup = findViewById(R.id.rgClassChooser);
		studentNameEditText = findViewById(R.id.etStudentName);

		bluetoothDevicesContainer = findViewById(R.id.loBluetoothDevices);
		bluetoothDeviceList = (ListView)findViewById(R.id.lvBluetoothDevices);
		bluetoothDevicesCover = findViewById(R.id.loBluetoothDevicesCover);
		bluetoothSearchStatusText = (TextView)findViewById(
				R.id.tvBluetoothDevicesSearchingStatus);
		bluetoothDeviceNames = new ArrayList();
		// Addresses run parallel to bluetoothDeviceNames, and btnBluetoothConnectPressed clears
		// both together.
		bluetoothDeviceAddresses = new ArrayList();
		// The adapter displays bluetoothDeviceNames and keeps that list itself, not a copy.
		// The list must be changed in place and then announced with notifyDataSetChanged. If it
		// were replaced by a new list, the view would stop following it.
		ArrayAdapter bluetoothDeviceListAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, bluetoothDeviceNames);
		bluetoothDeviceList.setAdapter(bluetoothDeviceListAdapter);
		// Item clicks go to BluetoothItemClickListener with kind 2.
		bluetoothDeviceList.setOnItemClickListener(new BluetoothItemClickListener(this, 2));

		RelativeLayout randomExerciseLayout = findViewById(R.id.loRandomExercise);

		clefGText = (VerticalPaddingTextView)findViewById(R.id.tvClefG);
		clefGText.setTypeface(TextMetrics.getInstance().musiQwikFont);
		// The clef glyph is drawn 30% of its view's height higher. Example: a view 100 px tall
		// gets an offset of -30.
		clefGText.verticalOffset = clefGText.getLayoutParams().height * (-0.3f);
		// Tapping the G clef sends kind 3 and the F clef kind 4 to ActivityClickListener.
		clefGText.setOnClickListener(new ActivityClickListener(this, 3));
		clefFText = (VerticalPaddingTextView) findViewById(R.id.tvClefF);
		clefFText.setTypeface(TextMetrics.getInstance().musiQwikFont);
		clefFText.verticalOffset = clefFText.getLayoutParams().height * (-0.3f);
		clefFText.setOnClickListener(new ActivityClickListener(this, 4));
		rangeFromText = (TextView)findViewById(R.id.tvRangeFrom);
		rangeFromSeekBar = (SeekBar)findViewById(R.id.sbRangeFrom);
		rangeToText = (TextView)findViewById(R.id.tvRangeTo);
		balanceSeekBar = (SeekBar)findViewById(R.id.sbRangeTo);
		numberOfMeasuresText = (TextView)findViewById(R.id.tvNumberOfMeasures);
		numberOfMeasuresSeekBar = (SeekBar)findViewById(R.id.sbNumberOfMeasures);

		rangeFromSeekBar.setOnSeekBarChangeListener(new SeekBarProgressListener(this, 4));
		balanceSeekBar.setOnSeekBarChangeListener(new SeekBarProgressListener(this, 5));
		numberOfMeasuresSeekBar.setOnSeekBarChangeListener(new SeekBarProgressListener(this, 6));
		// The labels show the bars' values from the start, in the G clef that clef2 starts with.
		rangeFromText.setText(octave3NoteNames[rangeFromSeekBar.getProgress()]);
		// The to bar's label comes from the C5-to-C7 list.
		rangeToText.setText(octave5NoteNames[balanceSeekBar.getProgress()]);
		numberOfMeasuresText.setText(String.valueOf(numberOfMeasuresSeekBar.getProgress()));

		videoPanel = findViewById(R.id.loVideoPlayer);
		videoView = findViewById(R.id.videoView);

		connectionStatusView = findViewById(R.id.tvExternalKeyboardLine1);
		// Shows the remembered cable-connected device, or the no-device text when none is
		// remembered.
		connectionStatusView.setText(AppSettings.connectedMidiDeviceName == null ? getString(R.string.no_connected_piano_with_cable) : (getString(R.string.connected_piano_with_cable) + " " + AppSettings.connectedMidiDeviceName));

		chooseMidiDeviceContainer = findViewById(R.id.loChooseMidiDevice);
		midiDeviceChooserGroup = findViewById(R.id.rgMidiDeviceChooser);
		noDevicesView = findViewById(R.id.tvNoMidiDeviceMsg);

		connectMidiDevicesButton = findViewById(R.id.btnConnectMidiDevices);
		connectMidiDevicesButton.setText(getString(AppSettings.connectedMidiDeviceName == null ? R.string.connect : R.string.disconnect));

		// resetControlButtons touches most of the buttons found above and calls layoutKeys, so it
		// runs only after every view has been found.
		resetControlButtons();

		// A device name remembered from earlier is reconnected when the controller is not already
		// connected; refreshMidiState then picks the keyboard type from the device list.
		if (AppSettings.connectedMidiDeviceName != null && !MidiController.getInstance().isConnected()) {
			MidiController.getInstance().connectByName(AppSettings.connectedMidiDeviceName, false);
		}
		refreshMidiState();
	}

	/**
	 * Closes the panels opened from the toolbar.
	 */
	public final void closePopups() {
		// helpPanel, contextHelpPanel and videoPanel are left as they are.
		this.tempoPanel.setVisibility(View.GONE);
		this.tonePanel.setVisibility(View.GONE);
		this.practicePanel.setVisibility(View.GONE);
		this.soundPanel.setVisibility(View.GONE);
		this.optionsPanel.setVisibility(View.GONE);
		this.featuresPanel.setVisibility(View.GONE);
	}

	/**
	 * Hand mode 2 (both hands): the player follows both piano staves, each on its own channel.
	 */
	public final boolean isPracticeMode() {
		// adDelay is set from the practice panel's hand radios by applyKeyboardType: 0 right hand,
		// 1 left hand, 2 both.
		return this.adDelay == 2;
	}

	/**
	 * True when the current section is the left-hand piano part: in a multi-track song its locked
	 * flag says so, as buildMixerLayout labels it, and in a one-track song an F clef does. With no
	 * current section it is false. onPianoKeyPressed uses it to pick the red key images.
	 */
	public final boolean isSingleTrackSelected() {
		if(this.currentSection != null) {
			if (this.currentSong.tracks.size() != 1) {
				return this.currentSection.locked;
			}
			return this.currentSection.clef == Clef.F;
		} else {
			return false;
		}
	}

    /**
     * Set by onPianoKeyPressed on every press while a player exists.
     */
    public boolean keyPressed;
    /**
     * Set to show the mark of a note-name answer over the pressed button rather than at the cursor.
     */
    public boolean useButtonLayout;
    public int keyWidth;
    public int keyHeight;
    public int blackKeyWidth;
    public int blackKeyHeight;
    public int keyboardHeight;
    public int rightHandLowestNote;
    public int leftHandHighestNote;
    public Score previousSong;
    public Score nextSong;
    public int selectedTrack;
    public int tempo;
    public int transpose;
    public Score song;
    public boolean isLoaded;
    public RelativeLayout keyboardLayout;
    public SongPlayer64 player;
    public LinearLayout topBar;
    public RadioButton rightHandRadio;
    public ImageButton leftArrowButton;
    public RadioButton leftHandRadio;
    public MediaController videoController;
    public int songLength;
    public Button playButton;
    public final ArrayList pressedKeys = new ArrayList<>();
    public final ArrayList keyLabels = new ArrayList<>();
    /**
     * MIDI note of the leftmost key of the on-screen piano; updateOctaveLabel recomputes it from
     * the clef and scrollOffset. Every value computeNoteLimit returns is a multiple of 12, so key
     * positions and pitch classes line up.
     */
    public int baseNote = 24;
    public boolean countInOn;
    /**
     * 0 note-name practice, 1 free-time, 2 timed practice, set by the three practice buttons.
     */
    public int practiceMode;
    /**
     * 2 colours keys by the split at leftHandHighestNote and rightHandLowestNote; other values ask
     * isSingleTrackSelected().
     */
    public int handColorMode;
    /**
     * Copied from handsTogether and countInOn in btnOkOptionsPressed: chordByAnyNote lets one
     * right note clear a staff's whole pending chord, and ignoreOctave compares pitch classes
     * only.
     */
    public boolean chordByAnyNote;
    public boolean ignoreOctave;
    public int noteCount;
    /**
     * Set when a free-time run passes its last chord; onPianoKeyPressed then calls resetSession
     * after colouring the key.
     */
    public boolean practiceFinished;
    public boolean scoringEnabled;
    public int keyPressCount;
    public int correctPressCount;

    /**
     * Handles a press of an on-screen piano key: plays it, checks it against the
     * notes the song expects and paints the key as correct or incorrect.
     */
    public final void onPianoKeyPressed(ImageView view, boolean playSound) {
        // With no player the press is ignored entirely, countdownTicks included.
        if (this.songPlayer != null) {
            // Key position plus baseNote gives the MIDI note. Example: baseNote 48 and the eighth
            // key, position 7, a G, give 55.
            int keyIndex = keyViews.indexOf(view);
            keyPressed = true;
            // Counted before any practice check, so presses outside practice also add to the count
            // that resetSession reads.
            countdownTicks++;
            int note = baseNote + keyIndex;
            if (playSound) {
                this.songPlayer.playKeyPreview(note);
            }
            // Without scoring a press only plays. The key image is left as it is and
            // correctCount does not move.
            if (practiceStarted) {
                // Only mode 1 waits for the pending lists; any other mode goes through the timed
                // matching below.
                if (practiceMode == 1) {
                    // Free-time practice: the song waits until every expected note is hit.
                    SongPlayer64 player = this.songPlayer;
                    Score playerSong = player.score;
                    SongDetailActivity activity = player.activity;
                    // leftPitches holds the pending pitches from rightHandTrack and rightPitches
                    // those from leftHandTrack, as startPractice and the advance step below fill
                    // them.
                    ArrayList upperNotes = player.leftPitches;
                    int size = upperNotes.size();
                    int index = 0;
                    int matchedNote;
                    while (true) {
                        if (index >= size) {
                            // -1 marks no match; otherwise matchedNote holds the pending value
                            // that matched.
                            matchedNote = -1;
                            break;
                        }
                        Object o = upperNotes.get(index);
                        index++;
                        matchedNote = (Integer) o;
                        // countInOn compares pitch classes, so 60 matches 48 or 72. The upper
                        // list is searched first, so a note pending on both staves counts for the
                        // upper one.
                        if (activity.ignoreOctave ? matchedNote % 12 == note % 12 : matchedNote == note) {
                            player.hitUpperStaff = true;
                            break;
                        }
                    }
                    if (matchedNote == -1) {
                        // The lower list is searched only when the upper one had no match.
                        ArrayList lowerNotes = player.rightPitches;
                        int lowerSize = lowerNotes.size();
                        int lowerIndex = 0;
                        while (lowerIndex < lowerSize) {
                            Object o = lowerNotes.get(lowerIndex);
                            lowerIndex++;
                            int value = (Integer) o;
                            if (activity.ignoreOctave ? value % 12 == note % 12 : value == note) {
                                player.hitUpperStaff = false;
                                matchedNote = value;
                                break;
                            }
                        }
                    }
                    boolean hit = matchedNote != -1;
                    // lastHitCorrect is read after both branches to count the press and choose the
                    // key image.
                    player.lastHitCorrect = hit;
                    if (hit) {
                        // With handsTogether, one right note clears that staff's whole pending
                        // chord. Otherwise only the matched note is cleared and the rest stay
                        // pending.
                        if (activity.chordByAnyNote) {
                            // Each cleared pitch also has its held hint note released through
                            // releaseNote before the list is emptied.
                            if (player.hitUpperStaff) {
                                ArrayList pending = player.leftPitches;
                                int pendingSize = pending.size();
                                int i = 0;
                                while (i < pendingSize) {
                                    Object o = pending.get(i);
                                    i++;
                                    activity.releaseNote((Integer) o);
                                }
                                player.leftPitches.clear();
                            } else {
                                ArrayList pending = player.rightPitches;
                                int pendingSize = pending.size();
                                int i = 0;
                                while (i < pendingSize) {
                                    Object o = pending.get(i);
                                    i++;
                                    activity.releaseNote((Integer) o);
                                }
                                player.rightPitches.clear();
                            }
                        } else {
                            // matchedNote is the pending value, not the pressed note. With
                            // countInOn, pressing 72 against a pending 60 clears and removes
                            // 60.
                            activity.releaseNote(matchedNote);
                            // indexOf boxes matchedNote and finds the first equal entry; remove
                            // then gets an int and removes by position, so only one copy of a
                            // repeated pitch goes.
                            if (player.hitUpperStaff) {
                                int position = player.leftPitches.indexOf(matchedNote);
                                player.leftPitches.remove(position);
                            } else {
                                int position = player.rightPitches.indexOf(matchedNote);
                                player.rightPitches.remove(position);
                            }
                        }
                    }
                    // Only when both lists are empty does the run move on; a press that leaves any
                    // pitch pending just waits for more presses.
                    if (player.leftPitches.size() == 0 && player.rightPitches.size() == 0) {
                        // Every expected note was played: move on to the next event.
                        int next = player.findNextPlayableColumn(player.currentColumn, player.rightHandTrack);
                        if (next == -1) {
                            next = -1;
                        }
                        if (activity.isPracticeMode()) {
                            int lowerNext = player.findNextPlayableColumn(player.currentColumn, player.leftHandTrack);
                            if (lowerNext != -1) {
                                if (next == -1) {
                                    next = lowerNext;
                                } else {
                                    next = Math.min(next, lowerNext);
                                }
                            }
                        }
                        // -1 means no playable column is left, which ends the run in the else
                        // branch.
                        if (next != -1) {
                            player.currentColumn = next;
                            // The noteGrid chords supply the expected pitches; the altNoteGrid
                            // chords at the same column drive scrolling and key resolution.
                            List playChords = (List) player.noteGrid.get(next);
                            List sourceChords = (List) player.altNoteGrid.get(player.currentColumn);
                            player.playedNotes = new ArrayList<>();
                            player.arranger.scrollToChords(sourceChords);
                            ArrayList pitches = new ArrayList<>();
                            ArrayList labels = new ArrayList<>();
                            ArrayList hands = new ArrayList<>();
                            // Both hands: pitches from rightHandTrack go to leftPitches with hand
                            // byte 0, those from leftHandTrack to rightPitches with byte 1.
                            // updateTrackViews uses the byte as MIDI channel, and getKeyPosition
                            // picks the marker colour from it.
                            if (activity.isPracticeMode()) {
                                NoteChord upper = (NoteChord) playChords.get(player.rightHandTrack);
                                player.leftNote = upper;
                                // An empty or rest chord adds nothing, so only the other staff
                                // then has to be played.
                                if (upper != null && upper.notes.size() > 0 && !player.leftNote.isRest()) {
                                    player.leftHoldTicks = player.getFirstLength(player.leftNote);
                                    NoteChord octaveChord = player.pickPlayableNote(player.leftNote);
                                    NoteChord keyChord = player.pickPlayableNote((NoteChord) sourceChords.get(player.rightHandTrack));
                                    Clef key = player.resolveAccidental(player.rightHandTrack, keyChord);
                                    ArrayList notes = player.collectPlayableNotes(player.leftNote);
                                    int notesSize = notes.size();
                                    int i = 0;
                                    while (i < notesSize) {
                                        Object o = notes.get(i);
                                        i++;
                                        Note expected = (Note) o;
                                        // Notes of zero length add no expected pitch.
                                        if (expected.tickLength == 0) {
                                            continue;
                                        }
                                        // Expected pitch: the written pitch in the resolved key,
                                        // plus the staff's transposing semitones unless the song
                                        // uses concert pitch, plus 12 for 8va or -12 for 8vb, plus
                                        // the instrument's transposition. Example: 60 with -2
                                        // semitones, 8va and transposition 0 gives 60 - 2 + 12 =
                                        // 70.
                                        int pitch = expected.midiPitch(key);
                                        if (!playerSong.useConcertPitch) {
                                            pitch += player.rightHandStaff.transposingSemitone;
                                        }
                                        OctaveSign sign = octaveChord.octaveShift;
                                        int shifted = pitch + (sign == OctaveSign.O8VA ? 12 : sign == OctaveSign.O8VB ? -12 : 0);
                                        int midiNote = InstrumentTables.transpositionOf(player.rightHandStaff.instrument) + shifted;
                                        player.leftPitches.add(Integer.valueOf(midiNote));
                                        pitches.add(Integer.valueOf(midiNote));
                                        labels.add(expected.displayName(key));
                                        hands.add(Byte.valueOf((byte) 0));
                                    }
                                }
                                NoteChord lower = (NoteChord) playChords.get(player.leftHandTrack);
                                if (lower != null && lower.notes.size() > 0 && !lower.isRest()) {
                                    player.rightHoldTicks = player.getFirstLength(lower);
                                    NoteChord octaveChord = player.pickPlayableNote(lower);
                                    NoteChord keyChord = player.pickPlayableNote((NoteChord) sourceChords.get(player.leftHandTrack));
                                    Clef key = player.resolveAccidental(player.leftHandTrack, keyChord);
                                    ArrayList notes = player.collectPlayableNotes(lower);
                                    int notesSize = notes.size();
                                    int i = 0;
                                    while (i < notesSize) {
                                        Object o = notes.get(i);
                                        i++;
                                        Note expected = (Note) o;
                                        if (expected.tickLength == 0) {
                                            continue;
                                        }
                                        int pitch = expected.midiPitch(key);
                                        if (!playerSong.useConcertPitch) {
                                            pitch += player.leftHandStaff.transposingSemitone;
                                        }
                                        OctaveSign sign = octaveChord.octaveShift;
                                        int shifted = pitch + (sign == OctaveSign.O8VA ? 12 : sign == OctaveSign.O8VB ? -12 : 0);
                                        int midiNote = InstrumentTables.transpositionOf(player.leftHandStaff.instrument) + shifted;
                                        player.rightPitches.add(Integer.valueOf(midiNote));
                                        pitches.add(Integer.valueOf(midiNote));
                                        labels.add(expected.displayName(key));
                                        hands.add(Byte.valueOf((byte) 1));
                                    }
                                }
                                // Replaces the held hint notes and markers with this column's.
                                activity.updateTrackViews(pitches, labels, hands);
                            } else {
                                // One hand: only rightHandTrack is expected, each note with the
                                // channel that getHandChannel gives for that staff.
                                player.leftHoldTicks = player.getFirstLength(player.leftNote = (NoteChord) playChords.get(player.rightHandTrack));
                                NoteChord octaveChord = player.pickPlayableNote(player.leftNote);
                                NoteChord keyChord = player.pickPlayableNote((NoteChord) sourceChords.get(player.rightHandTrack));
                                Clef key = player.resolveAccidental(player.rightHandTrack, keyChord);
                                ArrayList notes = player.collectPlayableNotes(player.leftNote);
                                int notesSize = notes.size();
                                int i = 0;
                                while (i < notesSize) {
                                    Object o = notes.get(i);
                                    i++;
                                    Note expected = (Note) o;
                                    if (expected.tickLength == 0) {
                                        continue;
                                    }
                                    int pitch = expected.midiPitch(key);
                                    if (!playerSong.useConcertPitch) {
                                        pitch += player.rightHandStaff.transposingSemitone;
                                    }
                                    OctaveSign sign = octaveChord.octaveShift;
                                    int shifted = pitch + (sign == OctaveSign.O8VA ? 12 : sign == OctaveSign.O8VB ? -12 : 0);
                                    int midiNote = InstrumentTables.transpositionOf(player.rightHandStaff.instrument) + shifted;
                                    player.leftPitches.add(Integer.valueOf(midiNote));
                                    pitches.add(Integer.valueOf(midiNote));
                                    labels.add(expected.displayName(key));
                                    hands.add(Byte.valueOf(player.getHandChannel(player.rightHandStaff)));
                                }
                                // Scroll the keyboard so the chord's lowest and highest notes are visible.
                                int lowestPosition = 10000;
                                // The lowest note is chosen by its step value with <, so the first
                                // of equal steps wins; the highest search below uses >=, so the
                                // last of equal steps wins.
                                Note lowest = null;
                                int j = 0;
                                while (j < notesSize) {
                                    Object o = notes.get(j);
                                    j++;
                                    Note candidate = (Note) o;
                                    byte position = candidate.pitch;
                                    if (position < lowestPosition) {
                                        lowest = candidate;
                                        lowestPosition = position;
                                    }
                                }
                                int lowestPitch = lowest.midiPitch(key);
                                byte highestPosition = 0;
                                Note highest = null;
                                int k = 0;
                                while (k < notesSize) {
                                    Object o = notes.get(k);
                                    k++;
                                    Note candidate = (Note) o;
                                    byte position = candidate.pitch;
                                    if (position >= highestPosition) {
                                        highest = candidate;
                                        highestPosition = position;
                                    }
                                }
                                // computeOctaveShift moves the keyboard window so the chord's
                                // lowest and highest pitches fit, and the base note and label are
                                // refreshed before the hints are drawn.
                                activity.scrollOffset = activity.computeOctaveShift(lowestPitch, highest.midiPitch(key));
                                activity.updateOctaveLabel();
                                activity.updateTrackViews(pitches, labels, hands);
                            }
                        } else {
                            // End of song. The genre events below add to the general finish event;
                            // genres without a branch log only the general one.
                            activity.practiceFinished = true;
                            AppSettings.logEvent("Finish_practice_free_time");
                            if ("lesson".equals(activity.currentSong.genre)) {
                                AppSettings.logEvent("Finish_practice_free_time_lesson_" + (AppSettings.zoomLevel + 1));
                            } else if ("lesson_bs".equals(activity.currentSong.genre)) {
                                AppSettings.logEvent("Finish_practice_free_time_lesson_ch_" + (AppSettings.zoomLevel + 1));
                            } else if ("lesson_adv".equals(activity.currentSong.genre)) {
                                AppSettings.logEvent("Finish_practice_free_time_lesson_adv_" + (AppSettings.zoomLevel + 1));
                            } else if ("begin".equals(activity.currentSong.genre)) {
                                AppSettings.logEvent("Finish_practice_free_time_begin");
                            } else if ("children".equals(activity.currentSong.genre)) {
                                AppSettings.logEvent("Finish_practice_free_time_children");
                            } else if ("folk".equals(activity.currentSong.genre)) {
                                AppSettings.logEvent("Finish_practice_free_time_folk");
                            } else if ("classical".equals(activity.currentSong.genre)) {
                                AppSettings.logEvent("Finish_practice_free_time_classical");
                            } else if ("christmas".equals(activity.currentSong.genre)) {
                                AppSettings.logEvent("Finish_practice_free_time_christmas");
                            } else if ("vi".equals(activity.currentSong.genre)) {
                                AppSettings.logEvent("Finish_practice_free_time_vi");
                            } else if ("vi_c".equals(activity.currentSong.genre)) {
                                AppSettings.logEvent("Finish_practice_free_time_vi_c");
                            } else if ("hanon".equals(activity.currentSong.genre)) {
                                AppSettings.logEvent("Finish_practice_free_time_hanon");
                            } else if ("cze".equals(activity.currentSong.genre)) {
                                AppSettings.logEvent("Finish_practice_free_time_cze");
                            } else if ("notes".equals(activity.currentSong.genre)) {
                                AppSettings.logEvent("Finish_practice_free_time_notes");
                            } else if ("rhythm".equals(activity.currentSong.genre)) {
                                AppSettings.logEvent("Finish_practice_free_time_rhythm");
                            }
                        }
                    }
                } else {
                    // Timed play: the pressed note must fall in the timing window of the
                    // current or the next chord of either staff.
                    matching: {
                        // Timed matching looks in turn at the current upper chord, the next upper
                        // chord, then in both-hands mode the current and next lower chords; the
                        // first match in time wins and the labelled block is left.
                        SongPlayer64 player = this.songPlayer;
                        ArrayList nextMistimed = player.activeNotesB;
                        ArrayList currentMistimed = player.activeNotesC;
                        HashMap noteTimes = player.pendingProgram;
                        HashMap timingOffsets = player.pendingOff;
                        HashMap notesByKey = player.pendingOn;
                        ArrayList hitNotes = player.activeNotesA;
                        SongDetailActivity activity = player.activity;
                        HashMap noteLookup = player.noteTieMap;
                        int window;
                        // Window in ticks after a chord starts during which a press counts as on
                        // time for that chord: 240 with the microphone on and 120 otherwise.
                        if (player.micEnabled) {
                            window = 240;
                        } else {
                            window = 120;
                        }
                        int timing;

                        NoteChord currentUpper = player.leftNote;
                        boolean upperInTime;
                        Note upperMatch = null;
                        boolean upperFound = false;
                        if (currentUpper != null) {
                            // leftWait is how far into the current upper chord playback is.
                            // Example: window 120 and leftWait 50 are in time, and timing becomes
                            // pendingOffset - 50.
                            int elapsed = player.leftWait;
                            if (elapsed < window) {
                                timing = player.pendingOffset - elapsed;
                                upperInTime = true;
                            } else {
                                upperInTime = false;
                                timing = 0;
                            }
                            // Here the key for spelling comes from the chord itself through
                            // getNoteKey, not from the altNoteGrid chord as in free-time
                            // advancing.
                            Clef key = player.getNoteKey(currentUpper);
                            ArrayList notes = player.collectPlayableNotes(player.leftNote);
                            int size = notes.size();
                            int i = 0;
                            while (i < size) {
                                Object o = notes.get(i);
                                i++;
                                Note candidate = (Note) o;
                                int pitch = candidate.midiPitch(key);
                                if (activity.ignoreOctave ? pitch % 12 == note % 12 : pitch == note) {
                                    upperMatch = candidate;
                                    upperFound = true;
                                    break;
                                }
                            }
                        } else {
                            upperInTime = false;
                            timing = 0;
                        }
                        // A press counts only when its pitch is in the chord and it falls inside
                        // the window; a right pitch at the wrong time is recorded as mistimed
                        // further down.
                        boolean upperHit = upperFound && upperInTime;
                        player.lastHitCorrect = upperHit;
                        if (upperHit) {
                            player.hitUpperStaff = true;
                            // The matched note is mapped through noteTieMap to the displayed note,
                            // which is recorded as hit, linked to the pressed pitch, and given its
                            // timing and its chord's first length.
                            Note shown = (Note) noteLookup.get(upperMatch);
                            hitNotes.add(shown);
                            notesByKey.put(note, shown);
                            timingOffsets.put(shown, timing);
                            noteTimes.put(shown, player.getFirstLength(player.leftNote));
                        } else {
                            // An early press for the next upper chord is accepted as well.
                            NoteChord nextUpper = player.leftNextNote;
                            boolean nextUpperInTime;
                            Note nextUpperMatch = null;
                            boolean nextUpperFound = false;
                            if (nextUpper != null) {
                                int earlyTiming;
                                if (player.leftNote == null) {
                                    // With no current upper chord, seekTicks counts up from below
                                    // zero towards the next one. Example: seekTicks -80 gives 80,
                                    // under 120, so the press counts.
                                    int untilNext = -player.seekTicks;
                                    nextUpperInTime = untilNext < 120;
                                    earlyTiming = player.pendingOffset + untilNext;
                                } else {
                                    int elapsed = player.leftWait;
                                    int duration = player.leftHoldTicks;
                                    // With a current chord the press counts for the next one
                                    // during the current chord's last 120 ticks. Example: duration
                                    // 480 and elapsed 400 give 520 > 480, in time; elapsed 300
                                    // gives 420, not. This window stays 120 even with the
                                    // microphone on.
                                    nextUpperInTime = elapsed + 120 > duration;
                                    earlyTiming = player.pendingOffset - elapsed + duration;
                                }
                                timing = earlyTiming;
                                Clef key = player.getNoteKey(nextUpper);
                                ArrayList notes = player.collectPlayableNotes(player.leftNextNote);
                                int size = notes.size();
                                int i = 0;
                                while (i < size) {
                                    Object o = notes.get(i);
                                    i++;
                                    Note candidate = (Note) o;
                                    int pitch = candidate.midiPitch(key);
                                    if (activity.ignoreOctave ? pitch % 12 == note % 12 : pitch == note) {
                                        nextUpperMatch = candidate;
                                        nextUpperFound = true;
                                        break;
                                    }
                                }
                            } else {
                                nextUpperInTime = false;
                            }
                            boolean nextUpperHit = nextUpperFound && nextUpperInTime;
                            player.lastHitCorrect = nextUpperHit;
                            if (nextUpperHit) {
                                player.hitUpperStaff = true;
                                Note shown = (Note) noteLookup.get(nextUpperMatch);
                                hitNotes.add(shown);
                                notesByKey.put(note, shown);
                                timingOffsets.put(shown, timing);
                                noteTimes.put(shown, player.getFirstLength(player.leftNextNote));
                            } else {
                                Note lowerMatch = null;
                                boolean lowerFound = false;
                                Note nextLowerMatch = null;
                                boolean nextLowerFound = false;
                                // Lower-staff chords are checked only in both-hands mode.
                                if (activity.isPracticeMode()) {
                                    NoteChord currentLower = player.rightNote;
                                    boolean lowerInTime;
                                    if (currentLower != null) {
                                        int elapsed = player.rightWait;
                                        if (elapsed < window) {
                                            timing = player.pendingOffset - elapsed;
                                            lowerInTime = true;
                                        } else {
                                            lowerInTime = false;
                                        }
                                        Clef key = player.getNoteKey(currentLower);
                                        ArrayList notes = player.collectPlayableNotes(player.rightNote);
                                        int size = notes.size();
                                        int i = 0;
                                        while (i < size) {
                                            Object o = notes.get(i);
                                            i++;
                                            Note candidate = (Note) o;
                                            int pitch = candidate.midiPitch(key);
                                            if (activity.ignoreOctave ? pitch % 12 == note % 12 : pitch == note) {
                                                lowerMatch = candidate;
                                                lowerFound = true;
                                                break;
                                            }
                                        }
                                    } else {
                                        lowerInTime = false;
                                    }
                                    boolean lowerHit = lowerFound && lowerInTime;
                                    player.lastHitCorrect = lowerHit;
                                    if (lowerHit) {
                                        player.hitUpperStaff = false;
                                        Note shown = (Note) noteLookup.get(lowerMatch);
                                        hitNotes.add(shown);
                                        notesByKey.put(note, shown);
                                        timingOffsets.put(shown, timing);
                                        noteTimes.put(shown, player.getFirstLength(player.rightNote));
                                        // Leaving the labelled block skips the mistimed recording
                                        // below.
                                        break matching;
                                    }
                                    NoteChord nextLower = player.rightNextNote;
                                    boolean nextLowerInTime;
                                    if (nextLower != null) {
                                        int earlyTiming;
                                        if (player.rightNote == null) {
                                            int untilNext = -player.seekTicks;
                                            nextLowerInTime = untilNext < 120;
                                            earlyTiming = player.pendingOffset + untilNext;
                                        } else {
                                            int elapsed = player.rightWait;
                                            int duration = player.rightHoldTicks;
                                            nextLowerInTime = elapsed + 120 > duration;
                                            earlyTiming = player.pendingOffset - elapsed + duration;
                                        }
                                        timing = earlyTiming;
                                        Clef key = player.getNoteKey(nextLower);
                                        ArrayList notes = player.collectPlayableNotes(player.rightNextNote);
                                        int size = notes.size();
                                        int i = 0;
                                        while (i < size) {
                                            Object o = notes.get(i);
                                            i++;
                                            Note candidate = (Note) o;
                                            int pitch = candidate.midiPitch(key);
                                            if (activity.ignoreOctave ? pitch % 12 == note % 12 : pitch == note) {
                                                nextLowerMatch = candidate;
                                                nextLowerFound = true;
                                                break;
                                            }
                                        }
                                    } else {
                                        nextLowerInTime = false;
                                    }
                                    boolean nextLowerHit = nextLowerFound && nextLowerInTime;
                                    player.lastHitCorrect = nextLowerHit;
                                    if (nextLowerHit) {
                                        player.hitUpperStaff = false;
                                        Note shown = (Note) noteLookup.get(nextLowerMatch);
                                        hitNotes.add(shown);
                                        notesByKey.put(note, shown);
                                        timingOffsets.put(shown, timing);
                                        noteTimes.put(shown, player.getFirstLength(player.rightNextNote));
                                        break matching;
                                    }
                                }
                                // Right note, wrong time: remember it as mistimed.
                                if (upperFound) {
                                    Note shown = (Note) noteLookup.get(upperMatch);
                                    // contains keeps a note from being listed twice when it is
                                    // pressed at the wrong time more than once; current-chord
                                    // notes go to activeNotesC and next-chord notes to
                                    // activeNotesB.
                                    if (!currentMistimed.contains(shown)) {
                                        currentMistimed.add(shown);
                                    }
                                }
                                if (nextUpperFound) {
                                    Note shown = (Note) noteLookup.get(nextUpperMatch);
                                    if (!nextMistimed.contains(shown)) {
                                        nextMistimed.add(shown);
                                    }
                                }
                                if (lowerFound) {
                                    Note shown = (Note) noteLookup.get(lowerMatch);
                                    if (!currentMistimed.contains(shown)) {
                                        currentMistimed.add(shown);
                                    }
                                }
                                if (nextLowerFound) {
                                    Note shown = (Note) noteLookup.get(nextLowerMatch);
                                    if (!nextMistimed.contains(shown)) {
                                        nextMistimed.add(shown);
                                    }
                                }
                            }
                        }
                    }
                }
                // Both matching paths end here: the press is counted as correct or not and the
                // pressed key is repainted.
                SongPlayer64 player = this.songPlayer;
                boolean correct = player.lastHitCorrect;
                if (correct) {
                    correctCount++;
                }
                boolean redKey;
                // Mode 2 decides red by the hand split. When the hands do not overlap (highest
                // below lowest), every note up to leftHandHighestNote is red: with 59 and 60, note
                // 57 is red and 64 is not. When they overlap, notes below rightHandLowestNote are
                // red, and notes in the shared range are red unless the press was correct on the
                // upper staff.
                if (handColorMode == 2) {
                    int highest = leftHandHighestNote;
                    int lowest = rightHandLowestNote;
                    if (highest < lowest ? note <= highest : note < lowest || note <= highest && (!correct || !player.hitUpperStaff)) {
                        redKey = true;
                    } else {
                        redKey = false;
                    }
                } else {
                    redKey = isSingleTrackSelected();
                }
                // White keys have three cut shapes chosen from the key position: C and F use the
                // left shape, D, G and A the centre, E and B the right. The position matches the
                // pitch class because baseNote is a multiple of 12.
                if (isWhiteKey(note)) {
                    if (correct) {
                        int keyInOctave = keyIndex % 12;
                        if (keyInOctave != 0) {
                            if (keyInOctave != 2) {
                                if (keyInOctave == 5) {
                                    view.setImageResource(redKey ? com.sc.pianosightfree.R.drawable.w2_ipad_red_correct_left
                                            : com.sc.pianosightfree.R.drawable.w2_ipad_correct_left);
                                } else if (keyInOctave != 7 && keyInOctave != 9) {
                                    view.setImageResource(redKey
                                            ? com.sc.pianosightfree.R.drawable.w2_ipad_red_correct_right
                                            : com.sc.pianosightfree.R.drawable.w2_ipad_correct_right);
                                } else {
                                    view.setImageResource(redKey
                                            ? com.sc.pianosightfree.R.drawable.w2_ipad_red_correct_center
                                            : com.sc.pianosightfree.R.drawable.w2_ipad_correct_center);
                                }
                            } else {
                                view.setImageResource(redKey ? com.sc.pianosightfree.R.drawable.w2_ipad_red_correct_center
                                        : com.sc.pianosightfree.R.drawable.w2_ipad_correct_center);
                            }
                        } else {
                            view.setImageResource(redKey ? com.sc.pianosightfree.R.drawable.w2_ipad_red_correct_left
                                    : com.sc.pianosightfree.R.drawable.w2_ipad_correct_left);
                        }
                    } else {
                        int keyInOctave = keyIndex % 12;
                        if (keyInOctave != 0) {
                            if (keyInOctave != 2) {
                                if (keyInOctave == 5) {
                                    view.setImageResource(redKey
                                            ? com.sc.pianosightfree.R.drawable.w2_ipad_red_incorrect_left
                                            : com.sc.pianosightfree.R.drawable.w2_ipad_incorrect_left);
                                } else if (keyInOctave != 7 && keyInOctave != 9) {
                                    view.setImageResource(redKey
                                            ? com.sc.pianosightfree.R.drawable.w2_ipad_red_incorrect_right
                                            : com.sc.pianosightfree.R.drawable.w2_ipad_incorrect_right);
                                } else {
                                    view.setImageResource(redKey
                                            ? com.sc.pianosightfree.R.drawable.w2_ipad_red_incorrect_center
                                            : com.sc.pianosightfree.R.drawable.w2_ipad_incorrect_center);
                                }
                            } else {
                                view.setImageResource(redKey ? com.sc.pianosightfree.R.drawable.w2_ipad_red_incorrect_center
                                        : com.sc.pianosightfree.R.drawable.w2_ipad_incorrect_center);
                            }
                        } else {
                            view.setImageResource(redKey ? com.sc.pianosightfree.R.drawable.w2_ipad_red_incorrect_left
                                    : com.sc.pianosightfree.R.drawable.w2_ipad_incorrect_left);
                        }
                    }
                } else if (correct) {
                    view.setImageResource(redKey ? com.sc.pianosightfree.R.drawable.b2_ipad_red_correct
                            : com.sc.pianosightfree.R.drawable.b2_ipad_correct);
                } else {
                    view.setImageResource(com.sc.pianosightfree.R.drawable.b2_ipad_red_incorrect);
                }
                // resetSession runs after the last key has been coloured; lesson-specific finish
                // events are then logged and the method returns.
                if (practiceMode == 1 && practiceFinished) {
                    resetSession();
                    if ("lesson".equals(currentSong.genre)) {
                        if ("Lesson 2 - Exercise 1".equals(currentSong.title)) {
                            AppSettings.logEvent("Finish_l2_e1_freetime");
                            return;
                        }
                        if ("Lesson 2 - Exercise 2".equals(currentSong.title)) {
                            AppSettings.logEvent("Finish_l2_e2_freetime");
                            return;
                        }
                        if ("Lesson 2 - Exercise 3".equals(currentSong.title)) {
                            AppSettings.logEvent("Finish_l2_e3_freetime");
                            return;
                        }
                        if ("Lesson 4 - Exercise 6".equals(currentSong.title)) {
                            AppSettings.logEvent("Finish_l4_e4_freetime");
                            return;
                        }
                        if ("Lesson 4 - Exercise 7".equals(currentSong.title)) {
                            AppSettings.logEvent("Finish_l4_e5_freetime");
                            return;
                        }
                    } else if ("lesson_bs".equals(currentSong.genre)) {
                        if ("Lesson 3 - Exercise 1".equals(currentSong.title)) {
                            AppSettings.logEvent("Finish_l3_e1_freetime_ch");
                            return;
                        }
                        if ("Lesson 5 - Exercise 3".equals(currentSong.title)) {
                            AppSettings.logEvent("Finish_l5_e3_freetime_ch");
                            return;
                        }
                        if ("Lesson 5 - Exercise 4".equals(currentSong.title)) {
                            AppSettings.logEvent("Finish_l5_e4_freetime_ch");
                        }
                    }
                }
            }
        }
    }

    /**
     * Values stored in keyboardType, where 1 to 3 select the 7, 14 and 21-key layouts and 5 the
     * full five-octave keyboard; startPractice's keyboardType < 5 check separates the small
     * layouts from the full one.
     */
    private static final int KEYBOARD_MIDI = 3;
    private static final int KEYBOARD_MIDI_ACTIVE = 5;
    /**
     * Display density, set in onCreate before initViews; every dp size here is multiplied by it.
     */
    public static float density;
    /**
     * Screen width and height in pixels, read in onCreate; layoutKeys shares availableWidth among
     * the keys.
     */
    public int availableWidth;
    public int gridSpacing;
    public ImageButton pauseButton;
    public ImageButton stopButton;
    /**
     * Toggled by toggleBluetoothScan: set when it starts a BLE scan and cleared when it stops one.
     */
    public boolean isConnected;
    public Score songCopy;
    public Score accompanimentCopy;
    public Score barThird;
    /**
     * colStart and colEnd hold the measure index and the position in its bar of the section's
     * first end, saved by loSelectedPartOptionsPressed.
     */
    public int colStart;
    public int colEnd;
    public int rowStart;
    public int lastRowIndex;
    public int currentTabIndex;
    public UIMusicStaff firstStaff;
    public UIMusicStaff secondStaff;
    public LinearLayout controlRow;
    public ImageButton quickStopButton;
    public ImageButton exitButton;
    public Button doneButton;
    public LinearLayout adLayout;
    public Button hintsButton;
    public Button secondaryButton;
    /**
     * Clef of the current track, set by selectTrack and startPractice; computeNoteLimit uses it to
     * place the keyboard window.
     */
    public Clef currentClef;
    public boolean isPaused;
    /**
     * 0 puts the cursor in the scrolling content and 1 in the fixed song container, as
     * arrangeStaffViews does; btnPlayPressed sets 0.
     */
    public int displayMode;
    /**
     * Wrapped-lines mode, read from the options' wrap radio.
     */
    public boolean compactMode;
    public boolean hintsEnabled;
    public boolean hasToolbar;
    /**
     * Zoom level, kept within 0 to 4 by the zoom buttons' visibility; applyZoomLevel turns it into
     * staff sizes.
     */
    public int hintCount;
    /**
     * rebuildStaves places the footer overlay only when this is set.
     */
    public boolean hasSong;
    /**
     * Number of keys shown, numOctaves * 12, set by layoutKeys; 60 means the full five-octave
     * keyboard, which updateStaffNoteHighlight and computeNoteLimit test for.
     */
    public int staffKeyOffset = 60;
    /**
     * Filled by rebuildStaves with one text per track, in track order, built from the staff's clef
     * and key signature characters.
     */
    public final ArrayList pendingNoteOffs;
    public final Handler uiHandler;
    /**
     * Parallel lists of held hint notes: the MIDI note, its label text and its channel byte share
     * one index; releaseNote, updateTrackViews and btnStopPressed keep them in step.
     */
    public final ArrayList activeKeyNotes;
    public final ArrayList activeKeyTimes;
    public final ArrayList hintTimes;
    /**
     * Parallel lists of recoloured key views and whether each was drawn highlighted;
     * resetStaffImages and clearKeyHighlights restore the views.
     */
    public final ArrayList highlightViews;
    public final ArrayList highlightStates;
    /**
     * Field read by refreshMidiState, separate from the isPracticeMode() method, which tests
     * adDelay.
     */
    public boolean isPracticeMode;
    public final DeviceScanCallback midiListener;

    /**
     * Sets keyboardType from the MIDI devices. With none it falls back to the 21-key type unless
     * the isPracticeMode field is set; with any device it picks the full keyboard once a MIDI
     * event has been received, else 21 keys. The connection event is logged on every call that
     * finds devices.
     */
    public final void refreshMidiState() {
        int connectedMidiDeviceCount = MidiController.getInstance().devices.size();
        if (connectedMidiDeviceCount == 0) {
            if (!this.isPracticeMode) {
                this.keyboardType = KEYBOARD_MIDI;
            }
        } else {
            AppSettings.logEvent("Connected_midi_device");
            this.keyboardType = AppSettings.receivedMidiEvent ? KEYBOARD_MIDI_ACTIVE : KEYBOARD_MIDI;
        }
    }

    /**
     * Rebuilds the staves from currentSong: the layout manager re-creates the staff views, the
     * footer overlay is placed past a fixed measure, the left column of clef and key signatures is
     * rebuilt, and the cover, cursor and indicator heights and the tempo and key button texts are
     * refreshed.
     */
    public final void rebuildStaves() {
        this.countdownContainer.removeAllViews();
        this.staffViews.clear();
        // staffViews is emptied just above and read at index 0 further down, so rebuildLayout must
        // leave at least one staff view in it.
        this.currentSelection.rebuildLayout();
        this.controlsLayout.setVisibility(this.compactMode ? View.GONE : View.VISIBLE);
        if (this.hasSong) {
            int measureCount = this.currentSong.maxBarCount();
            // generated songs show more measures before the footer overlay starts
            int footerMeasure = "midi_gen".equals(this.currentSong.genre) ? 15 : 8;
            // Example: a 12-measure song shows the footer from measure 8, while a 12-measure
            // generated song shows none.
            if (measureCount > footerMeasure) {
                this.footerLayout.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams footerParams = (RelativeLayout.LayoutParams) this.footerLayout.getLayoutParams();
                // Wrapped lines: the footer starts at the row whose first measure is the last one
                // at or before footerMeasure and covers every staff below it. Example: row starts
                // 0, 4, 8, 12 with footerMeasure 8 pick row 2; with two tracks the first covered
                // staff is 4, and with 10 staff views the height is (10 - 4 + 1) staff heights.
                if (this.compactMode) {
                    ArrayList measureStartIndices = this.currentSelection.measureStartIndices;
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
                    int firstStaffIndex = this.currentSelection.song.tracks.size() * measureIndex;
                    UIMusicStaff firstStaffView = (UIMusicStaff) this.staffViews.get(firstStaffIndex);
                    footerParams.topMargin = ((RelativeLayout.LayoutParams) firstStaffView.getLayoutParams()).topMargin;
                    footerParams.leftMargin = this.leftPanel.getLayoutParams().width;
                    footerParams.width = firstStaffView.getLayoutParams().width;
                    footerParams.height = (int) ((this.staffViews.size() - firstStaffIndex + 1) * this.currentSong.layout.staffHeight * density);
                } else {
                    // One long line: the footer begins at measure footerMeasure's first note,
                    // shifted by firstKeyIndex, and reaches 300 dp past the last measure's first
                    // note, over every track.
                    footerParams.topMargin = 0;
                    footerParams.leftMargin = this.currentSelection.getFirstNoteXAtIndex(footerMeasure) + firstKeyIndex;
                    float lastNoteX = this.currentSelection.getFirstNoteXAtIndex(measureCount - 1);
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

        // One signature view per track in staffContainer, one staff tall and as wide as the
        // column; clicking it sends that track's index through SendClickListener.
        for (int staffIndex = 0; staffIndex < this.currentSong.tracks.size(); ++staffIndex) {
            Staff selectedStaff = (Staff) this.currentSong.tracks.get(staffIndex);
            String staffName = "'" + CodecUtil.toSymbol(selectedStaff.clef, selectedStaff.instrument);
            String staffNameTemp = (selectedStaff.keySignature == KeySignature.NO_ACCIDENTALS
                    ? staffName + "("
                    : AssetHelper.builderOf(staffName).append(CodecUtil.mapCharacter(selectedStaff.keySignature, selectedStaff.clef)).toString()) + "(";
            this.pendingNoteOffs.add(staffNameTemp + "(");
            UIMusicStaff staffImageView = new UIMusicStaff(AppSettings.appContext);
            staffImageView.setSong(this.currentSong);
            staffImageView.setSongFormat(this.currentSong.layout);
            staffImageView.setTrack(selectedStaff);
            staffImageView.setInstrument(selectedStaff.instrument);
            staffImageView.setStaffClef(selectedStaff.clef);
            staffImageView.setTimeSignature(this.currentSong.timeSignature);
            staffImageView.setTone(selectedStaff.keySignature);
            this.staffContainer.addView(staffImageView, new LinearLayout.LayoutParams(singleStaffWidth, (int) (this.currentSong.layout.staffHeight * density)));
            staffImageView.setMusicStaffRenderInfo(null);
            staffImageView.setOnClickListener(new SendClickListener(staffIndex, 1, this));
        }

        // The staff cover spans the keyboard offset plus the first staff's width, and each
        // indicator takes the first staff's height; the cursor spans all tracks.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this.keyHighlightView.getLayoutParams();
        int staffWidth = ((UIMusicStaff) this.staffViews.get(0)).getLayoutParams().width;
        layoutParams.width = this.getKeyboardWidth() + staffWidth;
        layoutParams.height = ((UIMusicStaff) this.staffViews.get(0)).getLayoutParams().height;
        this.cursorView.getLayoutParams().height = (int) (this.currentSong.tracks.size() * this.currentSong.layout.staffHeight * density);
        this.controlRowA.getLayoutParams().height = layoutParams.height;
        this.controlRowB.getLayoutParams().height = layoutParams.height;
        this.bottomBar.getLayoutParams().height = layoutParams.height;
        this.tempoButton.setText(String.valueOf(this.currentSong.tempo) + " bpm");
        // The fifteen names run from seven sharps through C - Am at index 7 to seven flags.
        // btnTonePressed uses the same keyIndex for the spinner, and btnToneDialogOKPressed maps a
        // spinner position back through NotationUtil.keySignatures, so all three must share this
        // order.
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
     * Starts or stops a BLE MIDI scan. It needs Bluetooth present and on; when it is off, the
     * dialog's listener is given this screen, and onActivityResult calls this method again when
     * request code 2 comes back with RESULT_OK.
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
                // With no device listed yet, a cover shows the searching text until results
                // arrive.
                if (this.bluetoothDeviceNames.size() == 0) {
                    this.bluetoothDevicesCover.setVisibility(View.VISIBLE);
                    this.bluetoothSearchStatusText.setText(this.getString(R.string.searching_for_devices));
                }

                if (!this.isConnected) {
                    // ScanStopTask kind 2 is posted to run five seconds later on the UI handler;
                    // isConnected is set at once, so a second press stops the scan.
                    ScanStopTask setToast = new ScanStopTask(this, 2);
                    this.uiHandler.postDelayed(setToast, 5000L);
                    this.isConnected = true;
                    // BLE MIDI service UUID
                    ArrayList<ScanFilter> filters = new ArrayList<>();
                    filters.add((new ScanFilter.Builder()).setServiceUuid(ParcelUuid.fromString("03B80E5A-EDE8-4B33-A751-6CE34EC4C700")).build());
                    ScanSettings settings = (new ScanSettings.Builder()).build();
                    // Only devices advertising the filter's service UUID are reported to
                    // midiListener.
                    this.bleScanner.startScan(filters, settings, this.midiListener);
                } else {
                    this.isConnected = false;
                    this.bleScanner.stopScan(this.midiListener);
                }

            }
        }
    }

    /**
     * In wrapped-line mode, scrolls vertically so the staves at staffIndex are in view. The
     * visible height is the screen height less 45 dp, less the toolbar and banner when shown.
     * Example: 1600 px at density 2 with neither leaves 1600 - 50 - 40 = 1510.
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
            // One staff must fit, or two (or the track count, if smaller) while following playback
            // or practising both hands.
            int visibleStaffCount = !this.followPlayback && this.adDelay != 2 ? 1 : Math.min(2, this.currentSong.tracks.size());

            int bottomRowHeight = this.chordText.getHeight()
                    + ((RelativeLayout.LayoutParams) ((UIMusicStaff) this.staffViews.get(staffIndex)).getLayoutParams()).topMargin;
            float staffTopY = bottomRowHeight;
            float staffHeight = this.currentSong.layout.staffHeight;
            int staffBottomY = (int) (visibleStaffCount * staffHeight * density + staffTopY);
            // Scrolling happens only when the staff's top is above the visible area or its bottom
            // below it.
            if (bottomRowHeight < currentScrollY || staffBottomY > screenContentHeight) {
                // On tablets the target moves up one staff height when there is room below,
                // keeping the staff above in view, and never goes below zero.
                if (this.isTablet) {
                    float visibleStaffHeight = staffHeight * density;
                    if (staffBottomY + visibleStaffHeight < bottomRowHeight + totalHeight) {
                        bottomRowHeight = (int) (staffTopY - visibleStaffHeight);
                        if (bottomRowHeight <= 0) {
                            bottomRowHeight = 0;
                        }
                    }
                }

                View lastStaffView = (UIMusicStaff) AssetHelper.fromEnd(this.staffViews, 1);
                int contentBottom = this.chordText.getHeight() + ((RelativeLayout.LayoutParams) lastStaffView.getLayoutParams()).topMargin
                        + lastStaffView.getLayoutParams().height;
                // The target is clamped so the view does not scroll past the last staff. Example:
                // content bottom 3000, visible 1510 and target 2000 give 3510 > 3000, so it
                // scrolls to 1490.
                int nextScrollY = bottomRowHeight + totalHeight > contentBottom ? contentBottom - totalHeight : bottomRowHeight;
                this.scrollView.scrollTo(0, nextScrollY);
            }
        }
    }

    /**
     * Posts the scroll to run later on the UI handler, and skips it when displayMode is 1 or lines
     * are wrapped.
     */
    public final void scrollToStaffLater(int staffIndex) {
        if (this.displayMode != 1 && !this.compactMode) {
            SongDetailRunnable runnable = new SongDetailRunnable(this, staffIndex, 0);
            this.uiHandler.post(runnable);
        }
    }

    /**
     * A staff view below the others for SongRenderer (the Song form of StaffLayoutManager), made
     * as StaffLayoutManager.rebuildLayout makes one.
     */
    public UIMusicStaff addNewMusicStaff(boolean firstStaff) {
        // Stacks the new staff below the existing ones, leaving width 0. Example: three staves 200
        // px tall already present put the new one at top margin 600.
        UIMusicStaff musicStaff = new UIMusicStaff(AppSettings.appContext);
        musicStaff.setSong(currentSong);
        int itemHeight = (int) (currentSong.layout.staffHeight * density);
        RelativeLayout.LayoutParams staffParams = new RelativeLayout.LayoutParams(0, itemHeight);
        staffParams.topMargin = itemHeight * staffViews.size();
        countdownContainer.addView(musicStaff, staffParams);
        staffViews.add(musicStaff);
        return musicStaff;
    }

    /**
     * SongRenderer's selection of several note stops: the selected-section view over x1 to x2 of
     * the staff.
     */
    public void showSelectedNotesSection(int x1, int x2) {
        // Example: x1 100, x2 300 and a keyboard width of 100 place the section bar at 200 with
        // width 200.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bottomBar.getLayoutParams();
        params.leftMargin = x1 + getKeyboardWidth();
        params.width = x2 - x1;
        bottomBar.setLayoutParams(params);
        bottomBar.setVisibility(View.VISIBLE);
    }

    public void hideSelectedNotesSection() {
        bottomBar.setVisibility(View.GONE);
    }

    /**
     * SongRenderer's selection of one note stop: the cursor at x of the staff.
     */
    public void showSelectedNoteIndicator(int x) {
        showPlayingIndicator(x);
    }

    /**
     * The cursor at x of the staff, placed as TextLabelRunnable places it.
     */
    public void showPlayingIndicator(int x) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) cursorView.getLayoutParams();
        params.leftMargin = x + leftPanel.getLayoutParams().width;
        // Hiding and showing the cursor makes it request a new layout, so the margin just changed
        // takes effect.
        cursorView.setVisibility(View.GONE);
        cursorView.setVisibility(View.VISIBLE);
    }

    /**
     * The index wraps by the track count. Example: 3 tracks and index 4 select track 1. That
     * track's clef becomes currentClef, which moves the keyboard window through updateOctaveLabel.
     */
    public final void selectTrack(int trackIndex) {
        this.currentIndex = trackIndex % this.currentSong.tracks.size();
        this.currentSection = (Staff) this.currentSong.tracks.get(this.currentIndex);
        this.currentClef = this.currentSection.clef;
        this.updateOctaveLabel();
        this.currentSong.tracks.size();

        if (trackIndex != 0) {
            AppSettings.logEvent("Select_track_not_0");
        }
    }

    /**
     * Puts the toolbar in its idle state: play, video, practice, settings and more enabled with no
     * highlight, pause and stop greyed out, the tempo, key, done and section buttons shown, and
     * the full five-octave keyboard laid out with its key images reset.
     */
    public final void resetControlButtons() {
        this.videoButton.setBackgroundResource(0);
        this.playButton2.setBackgroundResource(0);
        this.fullscreenButton.setBackgroundResource(0);
        this.pianoButton.setBackgroundResource(0);
        this.pianoAltButton.setBackgroundResource(0);
        this.tempoButton.setEnabled(true);
        this.keyButton.setEnabled(true);
        this.btnDone.setVisibility(View.VISIBLE);
        this.tempoButton.setVisibility(View.VISIBLE);
        this.keyButton.setVisibility(View.VISIBLE);
        this.chooseSectionButton.setVisibility(View.VISIBLE);
        this.keyboardTypeContainer.setVisibility(View.GONE);
        this.showHideHintsButton.setVisibility(View.GONE);
        setButtonIcon(this.videoButton, true, R.drawable.icon_video);
        setButtonIcon(this.playButton2, true, R.drawable.icon_play);
        setButtonIcon(this.fullscreenButton, true, R.drawable.icon_play);
        setButtonIcon(this.pianoButton, true, R.drawable.icon_piano_small);
        setButtonIcon(this.pianoAltButton, true, R.drawable.icon_piano_small);
        setButtonIcon(this.pauseButton2, false, R.drawable.icon_pause);
        setButtonIcon(this.quickPauseButton, false, R.drawable.icon_pause);
        setButtonIcon(this.stopButton3, false, R.drawable.icon_stop);
        setButtonIcon(this.stopButton2, false, R.drawable.icon_stop);
        setButtonIcon(this.settingsButton, true, R.drawable.icon_settings);
        setButtonIcon(this.moreButton, true, R.drawable.icon_more);
        this.bottomControls.setVisibility(View.GONE);
        this.chooseSectionHelpButton.setVisibility(View.VISIBLE);
        this.layoutKeys(5);

        // With hintCount 0 only zoomInButton shows, from 1 to 3 both show, and from 4 only
        // zoomOutButton shows. INVISIBLE keeps the space, so the row does not shift.
        this.zoomInButton.setVisibility(this.hintCount < 4 ? View.VISIBLE : View.INVISIBLE);
        this.zoomOutButton.setVisibility(this.hintCount > 0 ? View.VISIBLE : View.INVISIBLE);
        this.resetStaffImages();
    }

    /**
     * mutate gives this drawable its own state, so the grey filter does not change other users of
     * the same image resource. Enabled icons are set with no filter.
     */
    public final void setButtonIcon(ImageButton imageButton, boolean enabled, int iconResourceId) {
        imageButton.setEnabled(enabled);
        Drawable buttonDrawable = this.getResources().getDrawable(iconResourceId);
        if (!enabled) {
            buttonDrawable = buttonDrawable == null ? null : buttonDrawable.mutate();
            if (buttonDrawable != null) {
                // grey out disabled icons
                buttonDrawable.setColorFilter(-3355444, PorterDuff.Mode.SRC_IN);
            }
        }

        imageButton.setImageDrawable(buttonDrawable);
    }

    /**
     * During playback with the full keyboard, repaints the key of a played note. The key position
     * is the note's distance from the window start. Example: start 36 and note 50 give position
     * 14. The last argument is passed as getKeyDrawable's pressed flag and param2 == 1 as its
     * highlighted flag; the change is posted to run on the UI handler.
     */
    public final void updateStaffNoteHighlight(int noteValue, byte param2, boolean isWhiteKey) {
        if (this.staffKeyOffset >= 60 && this.followPlayback) {
            int clefStartIndex = this.computeNoteLimit(this.currentClef, this.scrollOffset);
            if (noteValue >= clefStartIndex && noteValue < this.staffKeyOffset + clefStartIndex) {
                ImageView noteHighlightView = (ImageView) this.keyViews.get(noteValue - clefStartIndex);
                if (noteHighlightView != null) {
                    int getCr = getKeyDrawable(noteValue, isWhiteKey(noteValue), param2 == 1, isWhiteKey);
                    StatusDisplayRunnable bleConnectionTask = new StatusDisplayRunnable(getCr, 5, noteHighlightView);

                    this.uiHandler.post(bleConnectionTask);
                }
            }
        }

    }

    /**
     * Shows or hides the piano roll; when shown, the marker layer is pulled up by its own height
     * so it lies over the roll. Example: height 200 gives top margin -200.
     */
    public final void setOverlayVisible(boolean paramBoolean) {
        this.hintPanel.setVisibility(paramBoolean ? View.VISIBLE : View.GONE);
        RelativeLayout.LayoutParams bottomRow = (RelativeLayout.LayoutParams) this.canvasLayer.getLayoutParams();
        bottomRow.topMargin = paramBoolean ? -bottomRow.height : 0;
    }

    /**
     * Only staffSize of the layout changes; applyZoomLevel and btnOkOptionsPressed rebuild the
     * staves after calling this.
     */
    public final void setSongSpacing(int i) {
        this.currentSong.layout.staffSize = i;
    }

    /**
     * Loads a bundled help page for the app language. Example: language en and Choose_section.html
     * load context_help/en/Choose_section.html from the assets.
     */
    public final void showContextHelp(String assetName) {
        this.contextHelpPanel.setVisibility(View.VISIBLE);
        String assetPath = "file:///android_asset/context_help/" + this.getString(R.string.app_language) + "/" + assetName;
        this.contextHelpWebView.loadUrl(assetPath);
    }

    /**
     * Shows hints for a new set of expected notes: when the list is new it releases the held notes
     * and stores the new notes, labels and channels, and when hints are shown it sends a note-on
     * for each and draws a bar and label over its key.
     */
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
        // The reference test lets callers pass the activity's own lists, as btnShowHintsPressed
        // and the keyboard-size handlers do, to redraw only. Clearing a list and then adding it to
        // itself would empty it, and the held notes would be released although they are meant to
        // stay.
        if (this.activeKeyNotes != noteIndexes) {
            if (this.activeKeyNotes.size() > 0) {
                // release the notes that were held for the previous hint
                for (int i = 0; i < this.activeKeyNotes.size(); ++i) {
                    int songPlaying = (Integer) this.activeKeyNotes.get(i);
                    byte noteId1 = (Byte) this.hintTimes.get(i);
                    MidiController.getInstance().sendMidiNoteEventToDevices(noteId1, (byte) songPlaying, (byte) 32, false);
                }
            }

            // The new notes, labels and channel bytes are stored even when hints are hidden, so
            // showing hints later can draw them.
            this.activeKeyNotes.clear();
            this.activeKeyNotes.addAll(noteIndexes);
            this.activeKeyTimes.clear();
            this.activeKeyTimes.addAll(labelTexts);
            this.hintTimes.clear();
            this.hintTimes.addAll(mappedKeys);
        }

        int staffKeyIndex;
        // The release above happens whether or not hints are on. Note-on events and on-screen
        // markers are only produced when hintsShown is set.
        if (this.hintsShown) {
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
            // Key images recoloured by the previous hint go back to plain before new ones are
            // painted.
            this.resetStaffImages();
            if (noteIndexes.size() != 0) {
                for (int i = 0; i < noteIndexes.size(); ++i) {
                    noteId = (Integer) noteIndexes.get(i);
                    String noteNameLabelText = (String) labelTexts.get(i);
                    byte noteName = (Byte) mappedKeys.get(i);
                    isSustained = noteName == 1;
                    screenX = this.getKeyPosition(noteId, isSustained);
                    // Velocity 1 with true is the note-on; the channel is the hand byte.
                    MidiController.getInstance().sendMidiNoteEventToDevices(noteName, (byte) noteId, (byte) 1, true);
                    staffKeyIndex = this.computeNoteLimit(this.currentClef, this.scrollOffset);
                    // Only notes inside the visible window get a key image and marker. Example:
                    // window start 48 with 24 keys covers 48 to 71.
                    if (noteId >= staffKeyIndex && noteId < this.staffKeyOffset + staffKeyIndex) {
                        highlightKeyView = (ImageView) this.keyViews.get(noteId - staffKeyIndex);
                        if (highlightKeyView != null) {
                            keyColor = getKeyDrawable(noteId, isWhiteKey(noteId), isSustained, true);
                            highlightKeyView.setImageResource(keyColor);
                            this.highlightViews.add(highlightKeyView);
                            this.highlightStates.add(isSustained);

                            highlightParams = (RelativeLayout.LayoutParams) highlightKeyView.getLayoutParams();

                            int keyHeight;
                            int keyWidth;
                            int noteLabelX;
                            // Despite their names, keyHeight holds the key's left margin and
                            // keyWidth its width.
                            keyHeight = highlightParams.leftMargin;
                            keyWidth = highlightParams.width;
                            noteLabelX = (int) (density * 20.0F);

                            // rounded bar along the bottom of the pressed key
                            keyHighlightIndicator = new View(this);
                            // Marker: a bar as wide as the key and 20 dp tall, aligned to the
                            // layer's bottom (rule 12 is ALIGN_PARENT_BOTTOM), added in the GONE
                            // state.
                            highlightParams = new RelativeLayout.LayoutParams(keyWidth, noteLabelX);
                            highlightParams.leftMargin = keyHeight;
                            highlightParams.addRule(12);
                            GradientDrawable fillStyle = new GradientDrawable();
                            fillStyle.setCornerRadius(15.0F);
                            fillStyle.setColor(screenX);
                            keyHighlightIndicator.setBackground(fillStyle);
                            this.canvasLayer.addView(keyHighlightIndicator, highlightParams);
                            keyHighlightIndicator.setVisibility(View.GONE);
                            this.activeKeyViews.add(keyHighlightIndicator);
                            if (noteNameLabelText != null) {
                                // Label: 60 dp wide, centred on the key, 10 dp below the layer's
                                // top (rule 10 is ALIGN_PARENT_TOP). Example: key at 300, 80 wide,
                                // density 2: 300 + 40 - 60 = 280.
                                MaxWidth = (int) (density * 60.0F);
                                noteLabelX = keyHeight + keyWidth / 2 - MaxWidth / 2;
                                TextView noteNameLabelX1 = new TextView(this);
                                highlightParams = new RelativeLayout.LayoutParams(MaxWidth, (int) (density * 20.0F));
                                highlightParams.leftMargin = noteLabelX;
                                highlightParams.topMargin = (int) (density * 10.0F);
                                highlightParams.addRule(10);
                                noteNameLabelX1.setText(noteNameLabelText);
                                noteNameLabelX1.setTextColor(screenX);
                                noteNameLabelX1.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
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

    public int whiteKeyHeight;

    /**
     * Position in its bar of the section's second end, saved by loSelectedPartOptionsPressed with
     * currentPage as its measure index.
     */
    public int activeMeasure;

    public Button backButton;

    /**
     * The chosen MIDI device name, cleared when the chooser opens and on disconnect;
     * btnOKChooseMidiDevicePressed connects by it.
     */
    public String selectedDeviceAddress;

    /**
     * Toggled by the choose-section button while a section has only its first end; the button is
     * highlighted while it is set.
     */
    public boolean choosingSection;
    public boolean showSelectedPartOnly;

    /**
     * Name typed in the join-class panel; btnOkChooseClassPressed refuses an empty one.
     */
    public String studentName;

    /**
     * The classes found over NSD, and the radio button of each in classChooserGroup.
     */
    public final ArrayList classNames = new ArrayList();
    public final ArrayList classRadioButtons = new ArrayList();

    // white key views, black key views, white key widths and white key labels
    public final ArrayList whiteKeyWidths;

    /**
     * Lays out numOctaves octaves of keys, shows the views it uses and hides the rest. numOctaves
     * must be at least 1, or the division below throws ArithmeticException. noteViews and
     * keyLabelViews need at least numOctaves * 7 entries, and blackKeyViews at least
     * numOctaves * 5.
     */
    public final void layoutKeys(int numOctaves) {
        // Example: a 1080 px screen with 5 octaves gives 35 white keys of 30 px with 30 px left
        // over; the first 15 and last 15 keys get 31 px and the middle 5 keep 30, which sums to
        // 1080.
        staffKeyOffset = numOctaves * 12;
        int whiteKeysPerOctave = 7;
        int numWhiteKeys = numOctaves * whiteKeysPerOctave;
        int whiteKeyWidth = availableWidth / numWhiteKeys;
        int remainder = availableWidth % numWhiteKeys;
        // the pixels left over are spread over the keys at both ends
        int remainderLeft = remainder / 2;
        int remainderRight = remainder - remainderLeft;
        int width;
        // Black keys are 60% of a white key, 18 px in that example.
        int blackKeyWidth = (int) (whiteKeyWidth * 0.6F);
        int index = 0;
        whiteKeyWidths.clear();
        for (int o = 0; o < numOctaves; o++) {
            // layout the white keys
            for (int i = 0; i < whiteKeysPerOctave; i++) {
                int keyIndex = o * whiteKeysPerOctave + i;
                ImageView imageView = (ImageView) noteViews.get(keyIndex);
                imageView.setVisibility(View.VISIBLE);
                width = keyIndex >= remainderLeft && keyIndex < numWhiteKeys - remainderRight
                        ? whiteKeyWidth : whiteKeyWidth + 1;
                whiteKeyWidths.add(width);
                RelativeLayout.LayoutParams parms = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
                parms.topMargin = 0;
                parms.leftMargin = index;
                parms.width = width;
                parms.height = whiteKeyHeight;
                TextView textView = (TextView) keyLabelViews.get(keyIndex);
                RelativeLayout.LayoutParams parms2 = (RelativeLayout.LayoutParams) textView.getLayoutParams();
                parms2.leftMargin = index;
                parms2.width = width;
                textView.setVisibility(View.VISIBLE);
                index += width;
            }
            // layout the black keys
            width = blackKeyWidth;
            int ib = o * 5;
            // c#
            ImageView n = (ImageView) blackKeyViews.get(ib);
            n.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) n.getLayoutParams();
            p.topMargin = 0;
            // Each black key crosses the left edge of the white key above it: C# and F# with 70%
            // of their width to its left, D# and A# with 30%, G# centred. Example: D at 31 with
            // black width 18 puts C# at 31 - 12.6, truncated to 18.
            p.leftMargin = (int) ((((RelativeLayout.LayoutParams) ((ImageView) noteViews.get(o * whiteKeysPerOctave + 1)).getLayoutParams()).leftMargin) - (blackKeyWidth * 0.7f));
            p.width = width;
            p.height = blackKeyHeight;
            // d#
            n = (ImageView) blackKeyViews.get(ib + 1);
            n.setVisibility(View.VISIBLE);
            p = (RelativeLayout.LayoutParams) n.getLayoutParams();
            p.topMargin = 0;
            p.leftMargin = (int) ((((RelativeLayout.LayoutParams) ((ImageView) noteViews.get(o * whiteKeysPerOctave + 2)).getLayoutParams()).leftMargin) - (blackKeyWidth * 0.3f));
            p.width = width;
            p.height = blackKeyHeight;
            // f#
            n = (ImageView) blackKeyViews.get(ib + 2);
            n.setVisibility(View.VISIBLE);
            p = (RelativeLayout.LayoutParams) n.getLayoutParams();
            p.topMargin = 0;
            p.leftMargin = (int) ((((RelativeLayout.LayoutParams) ((ImageView) noteViews.get(o * whiteKeysPerOctave + 4)).getLayoutParams()).leftMargin) - (blackKeyWidth * 0.7f));
            p.width = width;
            p.height = blackKeyHeight;
            // g#
            n = (ImageView) blackKeyViews.get(ib + 3);
            n.setVisibility(View.VISIBLE);
            p = (RelativeLayout.LayoutParams) n.getLayoutParams();
            p.topMargin = 0;
            p.leftMargin = (int) ((((RelativeLayout.LayoutParams) ((ImageView) noteViews.get(o * whiteKeysPerOctave + 5)).getLayoutParams()).leftMargin) - (blackKeyWidth * 0.5f));
            p.width = width;
            p.height = blackKeyHeight;
            // a#
            n = (ImageView) blackKeyViews.get(ib + 4);
            n.setVisibility(View.VISIBLE);
            p = (RelativeLayout.LayoutParams) n.getLayoutParams();
            p.topMargin = 0;
            p.leftMargin = (int) ((((RelativeLayout.LayoutParams) ((ImageView) noteViews.get(o * whiteKeysPerOctave + 6)).getLayoutParams()).leftMargin) - (blackKeyWidth * 0.3f));
            p.width = width;
            p.height = blackKeyHeight;
        }
        // hide the remaining
        for (int i = numWhiteKeys; i < noteViews.size(); i++) {
            ImageView iv = (ImageView) noteViews.get(i);
            iv.setVisibility(View.GONE);
            TextView tv = (TextView) keyLabelViews.get(i);
            tv.setVisibility(View.GONE);
        }
        for (int i = numOctaves * 5; i < blackKeyViews.size(); i++) {
            ImageView iv = (ImageView) blackKeyViews.get(i);
            iv.setVisibility(View.GONE);
        }
        // The beat label is shown only when AppSettings.pianoKeyNameMode is 0.
        beatLabel.setVisibility(AppSettings.pianoKeyNameMode == 0 ? View.VISIBLE : View.GONE);
    }

    public void btnBeatDividerHelpPressed(View v) {
        showContextHelp(isTablet ? "Beat_divider_tablet.html" : "Beat_divider.html");
    }

    /**
     * Empties the device list and starts a scan, first asking for location access when neither
     * location permission is held; onRequestPermissionsResult then starts the scan only when the
     * first result, coarse location, is granted.
     */
    public void btnBluetoothConnectPressed(View v) {
        bluetoothDeviceNames.clear();
        bluetoothDeviceAddresses.clear();
        bluetoothDeviceList.invalidateViews();
        boolean hasAccessFineLocationPermission = (checkSelfPermission(
                Manifest.permission.ACCESS_FINE_LOCATION)) == PackageManager
                .PERMISSION_GRANTED;
        boolean hasAccessCoarseLocationPermission = (checkSelfPermission(
                Manifest.permission.ACCESS_COARSE_LOCATION)) == PackageManager.PERMISSION_GRANTED;
        if (!hasAccessFineLocationPermission && !hasAccessCoarseLocationPermission) {
            requestPermissions(new String[] { Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION }, 1);
        } else {
            toggleBluetoothScan();
        }
    }

    public void btnBluetoothDevicesClosePressed(View v) {
        bluetoothDevicesContainer.setVisibility(View.GONE);
    }

    public void btnCancelChooseClassPressed(View v) {
        chooseClassPanel.setVisibility(View.GONE);
    }

    public void btnCancelChooseMidiDevicePressed(View v) {
        chooseMidiDeviceContainer.setVisibility(View.GONE);
    }

    public void btnCancelOptionsPressed(View v) {
        optionsPanel.setVisibility(View.GONE);
    }

    public void btnCancelTransposePressed(View v) {
        tonePanel.setVisibility(View.GONE);
    }

    public void btnChooseSectionHelpPressed(View v) {
        showContextHelp(isTablet ? "Choose_section_tablet.html" : "Choose_section.html");
    }

    public void btnChooseSectionPressed(View v) {
        // Three cases: with no pendingNote it shows help, with a focusNote it toggles the overlay,
        // and otherwise it toggles choosingSection.
        if (currentSelection.pendingNote == null) {
            showContextHelp(isTablet ? "Choose_section_tablet.html" : "Choose_section.html");
        } else if (currentSelection.focusNote != null) {
            if (overlayLayout.getVisibility() == View.VISIBLE) {
                overlayLayout.setVisibility(View.GONE);
            } else {
                overlayLayout.setVisibility(View.VISIBLE);
                selectedPartOnlyRadio.setChecked(showSelectedPartOnly);
                bothRadio.setChecked(!showSelectedPartOnly);
            }
        } else {
            choosingSection = !choosingSection;
            // The button looks highlighted while the first end is being chosen.
            setButtonHighlighted(chooseSectionButton, choosingSection, false);
        }
    }

    public void btnChooseStavesHelpPressed(View v) {
        showContextHelp(isTablet ? "Show_staves_tablet.html" : "Show_staves.html");
    }

    /**
     * With no remembered device, opens the chooser with a radio row for each of at most four MIDI
     * device names; with one, closes that device and its ports and forgets it.
     */
    public void btnConnectMidiDevicesPressed(View v) {
        if (AppSettings.connectedMidiDeviceName == null) {
            // need to choose which device to connect to
            chooseMidiDeviceContainer.setVisibility(View.VISIBLE);
            midiDeviceChooserGroup.removeAllViews();
            selectedDeviceAddress = null;
            List deviceNames = MidiController.getInstance().deviceNames;
            if (deviceNames.size() > 4) {
                deviceNames = deviceNames.subList(0, 4);
            }
            if (deviceNames.size() == 0) {
                noDevicesView.setVisibility(View.VISIBLE);
            } else {
                noDevicesView.setVisibility(View.GONE);
                ArrayList radioButtons = new ArrayList();
                // Every radio's listener gets the same radioButtons list object, so it also sees
                // the rows added after it.
                for (int i = 0; i < deviceNames.size(); i++) {
                    String deviceName = (String) deviceNames.get(i);
                    LinearLayout deviceLine = new LinearLayout(this);
                    deviceLine.setOrientation(LinearLayout.HORIZONTAL);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    layoutParams.bottomMargin = (int) (5 * AppSettings.screenDensity);
                    midiDeviceChooserGroup.addView(deviceLine, layoutParams);
                    RadioButton radioButton = new RadioButton(this);
                    deviceLine.addView(radioButton, new LinearLayout.LayoutParams((int) (40 * AppSettings.screenDensity),
                            (int) (30 * AppSettings.screenDensity)));
                    radioButton.setOnClickListener(new OldClassStore(this, deviceName, radioButtons, radioButton));
                    radioButtons.add(radioButton);
                    TextView textView = new TextView(this);
                    textView.setText(deviceName);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                    textView.setTextColor(Color.BLACK);
                    deviceLine.addView(textView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            (int) (25 * AppSettings.screenDensity)));
                }
            }
        } else {
            // disconnect
            MidiController midiController = MidiController.getInstance();
            if (midiController.connectedDevice != null) {
                try {
                    // A failure while closing is ignored, and connectedDevice is cleared either
                    // way.
                    midiController.connectedDevice.close();
                    for (MidiInputPort port : (List<MidiInputPort>) midiController.inputPortsByDevice.get(midiController.connectedDevice)) {
                        port.close();
                    }
                    for (MidiOutputPort port : (List<MidiOutputPort>) midiController.outputPortsByDevice.get(midiController.connectedDevice)) {
                        port.close();
                    }
                } catch (Exception ex) {
                }
                midiController.connectedDevice = null;
            }
            AppSettings.setConnectedMidiDeviceName(null);
            connectionStatusView.setText(getString(R.string.no_connected_piano_with_cable));
            selectedDeviceAddress = null;
            AppSettings.setConnectedMidiDeviceName(null);
            connectMidiDevicesButton.setText(getString(R.string.connect));
            // After disconnecting, the keyboard type is recomputed from the remaining devices.
            refreshMidiState();
        }
    }

    public void btnContextHelpOKPressed(View v) {
        contextHelpPanel.setVisibility(View.GONE);
    }

    /**
     * Leaves the screen: stops playback, detaches this activity from the MIDI controller, marks no
     * song open and finishes. The back key comes here too.
     */
    public void btnDonePressed(View v) {
        if (songPlayer != null) {
            songPlayer.stopPlayback();
        }
        MidiController.getInstance().activity = null;
        AppSettings.songOpen = false;
        finish();
    }

    /**
     * Asks for portrait or landscape; each button's DialogClickListener receives the matching
     * Configuration constant.
     */
    public void btnExportPressed(View v) {
        AlertDialog.Builder orientationDialog = new AlertDialog.Builder(this);
        orientationDialog.setTitle(getString(R.string.which_orientation));
        orientationDialog.setNegativeButton(getString(R.string.portrait),
                new DialogClickListener(
                        this,
                        Configuration.ORIENTATION_PORTRAIT));
        orientationDialog.setPositiveButton(getString(R.string.landscape),
                new DialogClickListener(
                        this,
                        Configuration.ORIENTATION_LANDSCAPE));
        AlertDialog portraitLandscape = orientationDialog.create();
        portraitLandscape.show();
    }

    public void btnExternalKeyboardHelpPressed(View v) {
        AppSettings.logEvent("Show_help_external_keyboard");
        String filename;
        // English and Spanish pick a country page where one exists. Example: English, country au,
        // on a tablet loads Connect_external_keyboard_tablet_au.html; every other case uses the
        // general page.
        if ("en".equals(getString(R.string.app_language))) {
            String country = AppSettings.getCountryCode();
            if ("au".equalsIgnoreCase(country)) {
                filename = isTablet ? "Connect_external_keyboard_tablet_au.html" : "Connect_external_keyboard_au.html";
            } else if ("nz".equalsIgnoreCase(country)) {
                filename = isTablet ? "Connect_external_keyboard_tablet_nz.html" : "Connect_external_keyboard_nz.html";
            } else if ("hk".equalsIgnoreCase(country)) {
                filename = isTablet ? "Connect_external_keyboard_tablet_hk.html" : "Connect_external_keyboard_hk.html";
            } else if ("ca".equalsIgnoreCase(country)) {
                filename = isTablet ? "Connect_external_keyboard_tablet_ca.html" : "Connect_external_keyboard_ca.html";
            } else {
                filename = isTablet ? "Connect_external_keyboard_tablet.html" : "Connect_external_keyboard.html";
            }
        } else if ("es".equals(getString(R.string.app_language))) {
            String country = AppSettings.getCountryCode();
            if ("mx".equalsIgnoreCase(country)) {
                filename = isTablet ? "Connect_external_keyboard_tablet_mx.html" : "Connect_external_keyboard_mx.html";
            } else {
                filename = isTablet ? "Connect_external_keyboard_tablet.html" : "Connect_external_keyboard.html";
            }
        } else {
            filename = isTablet ? "Connect_external_keyboard_tablet.html" : "Connect_external_keyboard.html";
        }
        showContextHelp(filename);
    }

    public void btnHelpOKPressed(View v) {
        helpPanel.setVisibility(View.GONE);
    }

    public void btnHelpPressed(View v) {
        AppSettings.logEvent("Open_help_dialog");
        if (helpPanel.getVisibility() == View.VISIBLE) {
            helpPanel.setVisibility(View.GONE);
        } else {
            helpPanel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Plays the bundled demo video, Vietnamese or English by app language. The first time it
     * builds the controller and sets the source; later it resumes. closeVideoPlayer drops the
     * controller, so after closing, the next call starts over.
     */
    public void btnLearnMorePracticeModePressed(View v) {
        appBar.setVisibility(View.GONE);
        int resId = "vi".equals(getString(R.string.app_language)) ? R.raw.demo_vi : R.raw.demo_en;
        videoPanel.setVisibility(View.VISIBLE);
        if (videoController == null) {
            videoController = new MediaController(this);
            videoController.setAnchorView(videoView);
            videoView.setMediaController(videoController);
            String uri = "android.resource://" + getPackageName() + "/" + resId;
            videoView.setVideoURI(Uri.parse(uri));
            fitVideoToScreen();
            videoView.start();
        } else {
            fitVideoToScreen();
            videoView.resume();
        }
        AppSettings.logEvent("Watch_learn_more_practice");
    }

    public void btnListenToMicroHelpPressed(View v) {
        showContextHelp(isTablet ? "Listen_to_micro_tablet.html" : "Listen_to_micro.html");
    }

    public void btnMorePressed(View v) {
        featuresPanel.setVisibility(View.VISIBLE);
        // Export is hidden when the genre is null, cze or be, compared ignoring case.
        exportButton.setVisibility(currentSong.genre != null && !"cze".equalsIgnoreCase(currentSong.genre) &&
                !"be".equalsIgnoreCase((currentSong.genre)) ? View.VISIBLE : View.GONE);
        tempoPanel.setVisibility(View.GONE);
        tonePanel.setVisibility(View.GONE);
        practicePanel.setVisibility(View.GONE);
        optionsPanel.setVisibility(View.GONE);
        soundPanel.setVisibility(View.GONE);
    }

    public void btnOKChooseMidiDevicePressed(View v) {
        // Nothing is connected until a device row has been chosen.
        if (selectedDeviceAddress == null) {
            ScoreHelper.showMessageDialog(this, getString(R.string.need_to_choose_a_midi_device_to_connect), null);
        } else {
            MidiController.getInstance().connectByName(selectedDeviceAddress, true);
        }
    }

    public void btnOkChooseClassPressed(View v) {
        // An empty name stops with a message; otherwise the loading panel shows while the class is
        // resolved.
        studentName = studentNameEditText.getText().toString();
        if (studentName == null || studentName.length() == 0) {
            ScoreHelper.showMessageDialog(this, getString(R.string.please_enter_student_name), null);
        } else {
            loadingPanel.setVisibility(View.VISIBLE);
            // now search for the matching service
            NsdChatClient nsdChatClient = NsdChatClient.getInstance();
            // The class is the one whose radio button is checked.
            for (int i = 0; i < classRadioButtons.size(); i++) {
                // The service name is overwritten for each checked radio; with none checked it
                // keeps its earlier value.
                if (((RadioButton) classRadioButtons.get(i)).isChecked()) {
                    nsdChatClient.serviceName = (String) classNames.get(i);
                }
            }
            nsdChatClient.connectCallback = new BluetoothEnableListener(this);
            ServiceResolveListener serviceResolveListener = new ServiceResolveListener(nsdChatClient);
            NsdServiceInfo service = (NsdServiceInfo) nsdChatClient.services.get(nsdChatClient.serviceName);
            // The service is resolved only when the chosen name is among the discovered services;
            // otherwise nothing more happens here.
            if (service != null) {
                nsdChatClient.nsdManager.resolveService(service, serviceResolveListener);
            }
        }
    }

    /**
     * Accompaniment score attached as currentSong.original by prepareScore and by the both-hands
     * branch of btnOkOptionsPressed.
     */
    public Score altSongData;
    public Switch keyboardType21Switch;
    public RadioButton wrapLinesRadioButton;
    /**
     * exportPdf compares it by reference with the song's key signature.
     */
    public KeySignature originalKeySignature;
    public SeekBar adVolumeSeekBar;
    /**
     * Staff size, height and quarter-note space captured by btnOptionsPressed while the piano-keys
     * option is off, and put back when it is turned off again.
     */
    public int savedStaffWidth;
    public int savedStaffHeight;
    public int savedSpacing;
    public final ArrayList noteList = new ArrayList<>();
    public boolean hasLoop;
    public boolean countInVisible;
    public int pageIndex;
    /**
     * Scroll mode from the options: 0 moving cursor, 1 fixed cursor.
     */
    public int handChoice;
    public int practiceTrackChoice;
    /**
     * Staff display choice from the options: 0 right hand, 1 left hand, 2 both hands, the default.
     */
    public int adCount = 2;
    public boolean handsTogether;
    public boolean hintsVisible;
    public boolean keyboardType21Enabled;

    /**
     * Applies the options panel. It reads the old values first, then applies the hand display,
     * wrap, overlay, note-name, beat-divider and key-name choices and the three size sliders,
     * saving two of them to preferences. The hand and octave modes always take effect; the staves
     * are rebuilt only when a layout setting changed.
     */
    public void btnOkOptionsPressed(View v) {
        optionsPanel.setVisibility(View.GONE);

        // Capture old settings to check if we need to act
        int oldAdVolume = AppSettings.staffSize;
        int oldAdProgress = AppSettings.staffHeight;
        int oldQuarterNoteSpace = AppSettings.quarterNoteSpace;
        boolean oldCompactMode = this.compactMode;
        boolean oldMetronome = AppSettings.metronomeEnabled;
        boolean oldColorCoded = AppSettings.colorCodedNotes;
        int oldSheetMusicNoteNameMode = AppSettings.sheetMusicNoteNameMode;
        int oldBeatDividerMode = AppSettings.beatDividerMode;

        this.handChoice = handLeftRadio.isChecked() ? 0 : 1;
        // The staff display choice is read only while its row is shown.
        if (this.handLayout.getVisibility() == View.VISIBLE) {
            int oldAdCount = this.adCount;
            this.adCount = bothHandsRadio.isChecked() ? 0 :
                    handRadioTwo.isChecked() ? 1 : 2;

            if (oldAdCount != this.adCount) {
                // The layout is copied before the score is replaced and put back afterwards, so
                // the sizes the user set carry over.
                Placement oldPlacement = new Placement(this.currentSong.layout);
                // One hand: prepareScore builds a new score, the first track is selected and the
                // player dropped. Both hands: the whole song from barFirst comes back with its
                // accompaniment.
                if (this.adCount != 2) {
                    AppSettings.logEvent("Choose_left_or_right_hand_to_show");
                    prepareScore();
                    this.currentIndex = 0;
                    selectTrack(0);
                    this.songPlayer = null;
                } else {
                    this.currentSong = this.barFirst;
                    this.currentSong.original = this.altSongData;
                    this.songPlayer = null;
                }
                this.currentSong.layout = oldPlacement;
                this.currentSelection.song = this.currentSong;
                this.showSelectedPartOnly = false;
                // After the rebuild the section is cleared and the mixer rebuilt for the new set
                // of tracks.
                rebuildStaves();
                this.currentSelection.pendingNote = null;
                this.currentSelection.focusNote = null;
                resetSectionButton();
                buildMixerLayout();
            }
        }
        // Wrap mode comes from the wrap radio, and the same flag is stored on both the whole song
        // and the current score.
        this.compactMode = volumeRadioOne
                .isChecked();
        barFirst.staffSplitting = this.compactMode;
        currentSong.staffSplitting = this.compactMode;
        if (this.compactMode) {
            AppSettings.logEvent("Choose_wrap_line");
        }
        AppSettings.metronomeEnabled = metronomeSwitch.isChecked();
        AppSettings.colorCodedNotes = colorCodedSwitch.isChecked();
        // If none of these radios is checked, sheetMusicNoteNameMode keeps its old value; the same holds
        // for the two chains below.
        if (gradeRadioOne
                .isChecked()) AppSettings.sheetMusicNoteNameMode = 0;
        else if (gradeRadioTwo
                .isChecked()) AppSettings.sheetMusicNoteNameMode = 1;
        else if (gradeRadioThree
                .isChecked()) AppSettings.sheetMusicNoteNameMode = 2;
        else if (modeRadioOne
                .isChecked()) AppSettings.sheetMusicNoteNameMode = 3;
        else if (modeRadioTwo
                .isChecked()) AppSettings.sheetMusicNoteNameMode = 4;

        if (AppSettings.sheetMusicNoteNameMode != 0) {
            AppSettings.logEvent("Show_note_names");
        }

        if (beatDividersNoneRadioButton
                .isChecked()) AppSettings.beatDividerMode = 0;
        else if (beatDivider5Radio
                .isChecked()) AppSettings.beatDividerMode = 1;
        else if (beatDivider6Radio
                .isChecked()) AppSettings.beatDividerMode = 2;
        else if (beatDivider7Radio
                .isChecked()) AppSettings.beatDividerMode = 3;

        if (AppSettings.beatDividerMode != 0) {
            AppSettings.logEvent("Show_beat_dividers");
        }

        // pianoKeyNameMode is not part of the early-exit check below, so a change here only repositions
        // labels and does not trigger rebuildStaves on its own.
        int oldPianoKeyNameMode = AppSettings.pianoKeyNameMode;
        if (this.beatDividerOffRadio
                .isChecked()) AppSettings.pianoKeyNameMode = 0;
        else if (beatDivider1Radio
                .isChecked())
            AppSettings.pianoKeyNameMode = 1;
        else if (beatDivider2Radio
                .isChecked())
            AppSettings.pianoKeyNameMode = 2;
        else if (beatDivider3Radio
                .isChecked())
            AppSettings.pianoKeyNameMode = 3;
        else if (beatDivider4Radio
                .isChecked())
            AppSettings.pianoKeyNameMode = 4;

        // Reposition labels only if this setting actually changed
        if (oldPianoKeyNameMode != AppSettings.pianoKeyNameMode) {
            // oct is the white-key count, 35 for 60 keys; position is the octave number of
            // baseNote, 3 for 48.
            int oct = this.staffKeyOffset / 12 * 7;
            int position = this.baseNote / 12 - 1;
            uiHandler.post(
                    new TextLabelRunnable(this, oct, position, 2));
            // The beat label is shown only when pianoKeyNameMode is 0.
            this.beatLabel
                    .setVisibility(
                            AppSettings.pianoKeyNameMode == 0 ? View.VISIBLE
                                    : View.GONE);
        }

        // Example: note size progress 2 gives staff size 7, staff height progress 2 gives 15 * 8 =
        // 120, and quarter-note progress 40 gives 70.
        AppSettings.setStaffSize(adProgressSeekBar.getProgress() + 5);
        AppSettings.staffHeight = 15
                * (6 + musicStaffHeightSeekBar.getProgress());
        // Staff height and quarter-note space are saved to the pianosight preferences; commit
        // writes synchronously.
        SharedPreferences.Editor prefEdit = AppSettings.appContext
                .getSharedPreferences(
                        "pianosight", 0)
                .edit();
        prefEdit.putInt(
                "staffHeight", AppSettings.staffHeight);//save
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

        // Read on every OK, so they take effect even when the early exit below skips the rebuild.
        this.handsTogether = metronomeSwitch2.isChecked();
        this.countInOn = countInSwitch.isChecked();
        this.chordByAnyNote = this.handsTogether;
        this.ignoreOctave = this.countInOn;

        // Early exit if nothing changed
        if (oldAdVolume == AppSettings.staffSize &&
            oldAdProgress == AppSettings.staffHeight &&
            oldQuarterNoteSpace == AppSettings.quarterNoteSpace &&
            oldCompactMode == this.compactMode &&
            oldMetronome == AppSettings.metronomeEnabled &&
            oldColorCoded == AppSettings.colorCodedNotes &&
            oldSheetMusicNoteNameMode == AppSettings.sheetMusicNoteNameMode &&
            oldBeatDividerMode == AppSettings.beatDividerMode) {
            // Returning here skips the staff rebuild; a staff display change has already rebuilt
            // the staves above.
            return;
        }

        if (!oldMetronome && AppSettings.metronomeEnabled) {
            AppSettings.logEvent("Show_piano_keys_on_sheet_music");
        }
        if (!oldColorCoded && AppSettings.colorCodedNotes) {
            AppSettings.logEvent("Color_coded");
        }

        // Toggling metronomeEnabled swaps the staff layout. Turning it on with all three sliders
        // untouched applies a fixed layout of spacing 7, staffHeight 120 and quarterNoteSpace 70.
        // Turning it off restores the sizes that btnOptionsPressed captured when the panel was
        // opened.
        if (oldMetronome != AppSettings.metronomeEnabled) {
            if (AppSettings.metronomeEnabled) {
                if (oldAdVolume == AppSettings.staffSize &&
                    oldAdProgress == AppSettings.staffHeight &&
                    oldQuarterNoteSpace == AppSettings.quarterNoteSpace) {
                    setSongSpacing(7);
                    this.currentSong.layout.staffHeight = 120.0f;
                    this.currentSong.layout.quarterNoteSpace = 70.0f;
                } else {
                    if (oldAdVolume != AppSettings.staffSize) {
                        setSongSpacing(AppSettings.staffSize);
                    }
                    if (oldAdProgress != AppSettings.staffHeight) {
                        this.currentSong.layout.staffHeight = AppSettings.staffHeight;
                    }
                    if (oldQuarterNoteSpace != AppSettings.quarterNoteSpace) {
                        this.currentSong.layout.quarterNoteSpace = AppSettings.quarterNoteSpace;
                    }
                }
            } else {
                setSongSpacing(this.savedStaffWidth);
                this.currentSong.layout.staffHeight = this.savedStaffHeight;
                this.currentSong.layout.quarterNoteSpace = this.savedSpacing;
            }
        } else {
            if (oldAdVolume != AppSettings.staffSize) {
                setSongSpacing(AppSettings.staffSize);
            }
            if (oldAdProgress != AppSettings.staffHeight) {
                this.currentSong.layout.staffHeight = AppSettings.staffHeight;
            }
            if (oldQuarterNoteSpace != AppSettings.quarterNoteSpace) {
                this.currentSong.layout.quarterNoteSpace = AppSettings.quarterNoteSpace;
            }
        }
        rebuildStaves();
    }

    /**
     * Opens the options panel, closing the others, and sets every control from the current
     * settings with the reverse of btnOkOptionsPressed's mappings. Example: staffHeight 120 sets
     * its slider to 120 / 15 - 6 = 2. A press while the panel is open does nothing.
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
            volumeRadioOne.setChecked(this.compactMode);
            this.noWrapLinesRadioButton.setChecked(!this.compactMode);
            this.metronomeSwitch.setChecked(AppSettings.metronomeEnabled);
            this.colorCodedSwitch.setChecked(AppSettings.colorCodedNotes);
            this.gradeRadioOne
                    .setChecked(AppSettings.sheetMusicNoteNameMode == 0);
            this.gradeRadioTwo
                    .setChecked(AppSettings.sheetMusicNoteNameMode == 1);
            this.gradeRadioThree
                    .setChecked(AppSettings.sheetMusicNoteNameMode == 2);
            this.modeRadioOne
                    .setChecked(AppSettings.sheetMusicNoteNameMode == 3);
            this.modeRadioTwo
                    .setChecked(AppSettings.sheetMusicNoteNameMode == 4);
            this.beatDividerOffRadio
                    .setChecked(AppSettings.pianoKeyNameMode == 0);
            this.beatDivider1Radio
                    .setChecked(AppSettings.pianoKeyNameMode == 1);
            this.beatDivider2Radio
                    .setChecked(AppSettings.pianoKeyNameMode == 2);
            this.beatDivider3Radio
                    .setChecked(AppSettings.pianoKeyNameMode == 3);
            this.beatDivider4Radio
                    .setChecked(AppSettings.pianoKeyNameMode == 4);

            this.beatDividersNoneRadioButton
                    .setChecked(AppSettings.beatDividerMode == 0);
            this.beatDivider5Radio
                    .setChecked(AppSettings.beatDividerMode == 1);
            this.beatDivider6Radio
                    .setChecked(AppSettings.beatDividerMode == 2);
            this.beatDivider7Radio
                    .setChecked(AppSettings.beatDividerMode == 3);
            this.leftPanelText.setText(String.valueOf(AppSettings.staffSize));
            this.adProgressSeekBar.setProgress(AppSettings.staffSize - 5);
            this.musicStaffHeightValueText.setText(String.valueOf(AppSettings.staffHeight));
            this.musicStaffHeightSeekBar.setProgress(AppSettings.staffHeight / 15 - 6);
            this.quarterNoteSpaceValueText.setText(String.valueOf(AppSettings.quarterNoteSpace));
            this.quarterNoteSpaceSeekBar.setProgress(AppSettings.quarterNoteSpace - 30);
            this.metronomeSwitch2.setChecked(this.handsTogether);
            this.countInSwitch.setChecked(this.countInOn);
            // Sizes are saved only while the piano-keys option is off, so turning it off later
            // returns to the sizes from before it was turned on.
            if (!AppSettings.metronomeEnabled) {
                this.savedStaffWidth = AppSettings.staffSize;
                this.savedStaffHeight = AppSettings.staffHeight;
                this.savedSpacing = AppSettings.quarterNoteSpace;
            }
        }
    }

    /**
     * Pauses: stops the player and the microphone and sets finished, which btnPlayPressed and
     * startPractice read to resume instead of starting over. Pause ends disabled and stop enabled.
     */
    public void btnPausePressed(View v) {
        int resId = com.sc.pianosightfree.R.drawable.icon_play;
        this.playButton2.setBackgroundResource(0);
        this.fullscreenButton.setBackgroundResource(0);
        this.pianoButton.setBackgroundResource(0);
        this.pianoAltButton.setBackgroundResource(0);
        if (this.songPlayer != null) {
            this.songPlayer.stopPlayback();
        }

        this.finished = true;

        if (this.pitchDetector != null) {
            this.pitchDetector.stopRecording();
            this.pitchDetector = null;
        }

        this.countInText.setVisibility(View.GONE);
        if (this.hasBanner) {
            this.bottomBar2.setVisibility(View.VISIBLE);
        }

        // While following playback the practice buttons stay disabled; after auto play, play stays
        // disabled and practice is enabled.
        if (this.followPlayback) {
            int resId2 = com.sc.pianosightfree.R.drawable.icon_piano_small;
            setButtonIcon(this.pianoButton, false, resId2);
            setButtonIcon(this.pianoAltButton, false, resId2);
        } else {
            if (this.autoPlayActive) {
                setButtonIcon(this.playButton2, false, resId);
                setButtonIcon(this.fullscreenButton, false, resId);
                int resId3 = com.sc.pianosightfree.R.drawable.icon_piano_small;
                setButtonIcon(this.pianoButton, true, resId3);
                setButtonIcon(this.pianoAltButton, true, resId3);
            }
        }

        setButtonIcon(this.stopButton3, true, com.sc.pianosightfree.R.drawable.icon_stop);
        setButtonIcon(this.stopButton2, true, com.sc.pianosightfree.R.drawable.icon_stop);
        setButtonIcon(this.pauseButton2, false, com.sc.pianosightfree.R.drawable.icon_pause);
        setButtonIcon(this.quickPauseButton, false, com.sc.pianosightfree.R.drawable.icon_pause);

        this.followPlayback = false;
        this.autoPlayActive = false;

        setOverlayVisible(false);
    }

    /**
     * Starts playback. Ignored while already following playback or with the options panel open;
     * otherwise the screen stays on, the counters reset, the controls switch to their playing
     * state, the full keyboard is laid out and the player is created when there is none.
     */
    public void btnPlayPressed(View v) {
        clearKeyHighlights();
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

        // pageIndex 1 forces a fresh start by clearing finished; pageIndex is then reset to 0.
        if (this.pageIndex == 1) {
            this.finished = false;
        }

        this.pageIndex = 0;

        this.cursorView.setVisibility(View.VISIBLE);
        updateStaffLayoutHeight();
        this.hasLoop = false;
        // When the genre is lesson_bs and zoomLevel is below 11, trackVolumes must hold at least one
        // Integer or get(0) throws.
        if ("lesson_bs".equals(this.currentSong.genre)
                && AppSettings.zoomLevel < 11
                && ((Integer)this.trackVolumes.get(0)) > 0) {
            // An audible metronome in a lesson_bs song below zoomLevel 11 turns on hasLoop and
            // moves the beat label.
            this.hasLoop = true;
            updateLabelTopMargin();
        }

        this.tempoButton.setEnabled(false);
        this.keyButton.setEnabled(false);

        this.btnDone.setVisibility(View.INVISIBLE);
        this.tempoButton.setVisibility(View.INVISIBLE);
        this.keyButton.setVisibility(View.INVISIBLE);
        this.chooseSectionButton.setVisibility(View.GONE);
        this.chooseSectionHelpButton.setVisibility(View.GONE);

        setButtonIcon(this.videoButton, false, com.sc.pianosightfree.R.drawable.icon_video);
        setButtonIcon(this.pianoButton, false, iconId);
        setButtonIcon(this.pianoAltButton, false, iconId);
        setButtonIcon(this.pauseButton2, true, com.sc.pianosightfree.R.drawable.icon_pause);
        setButtonIcon(this.quickPauseButton, true, com.sc.pianosightfree.R.drawable.icon_pause);
        setButtonIcon(this.stopButton3, true, com.sc.pianosightfree.R.drawable.icon_stop);
        setButtonIcon(this.stopButton2, true, com.sc.pianosightfree.R.drawable.icon_stop);
        setButtonIcon(this.settingsButton, false, com.sc.pianosightfree.R.drawable.icon_settings);

        setButtonIcon(this.moreButton, false, com.sc.pianosightfree.R.drawable.icon_more);

        setButtonHighlighted(this.playButton2, true, true);
        setButtonHighlighted(this.fullscreenButton, true, true);

        this.showHideHintsButton.setVisibility(View.VISIBLE);
        this.showHideHintsButton.setText(getString(this.hintsShown
                ? com.sc.pianosightfree.R.string.hide_hints
                : com.sc.pianosightfree.R.string.show_hints));

        this.hintPanel.setVisibility(
                this.hintsShown
                        ? View.VISIBLE : View.GONE);
        this.zoomInButton.setVisibility(View.GONE);
        this.zoomOutButton.setVisibility(View.GONE);
        this.bottomControls.setVisibility(View.GONE);

        layoutKeys(5);
        if (this.songPlayer == null) {
            createSongPlayer();
        }

        scrollToCursor();
        // -1 tells the player to follow no piano track during plain playback.
        this.songPlayer.setPianoTrack(-1);
        // finished is set by a pause: false prepares from the start, true restarts the tick timer
        // where the player stopped.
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
            p.seekTicks = 0;
            if (p.msPerTick > 0) {
                p.playbackTimer = new Timer();
                // Ticks start after one second and then come every msPerTick ms; with msPerTick 0
                // or less no timer starts.
                p.playbackTimer.schedule(new SongTickTask(p, 1), 1000L, p.msPerTick);
            }
        }

        // Genre-specific play events; genres without a branch log nothing here.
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
     * The three practice buttons set practiceMode (1 free-time, 0 note-name, 2 timed), apply the
     * hand and microphone choices, and start.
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

    public void btnPracticeNoteNamePressed(View v) {
        this.practiceMode = 0;
        applyKeyboardType();
        startPractice();
    }

    public void btnPracticePressed(View v) {
        // Ignored while the options panel is open. During auto play it only closes panels; after a
        // pause it resumes practice directly; otherwise it opens the practice panel.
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

            // With several tracks the hand radios are preset: both hands when practiceTrackChoice
            // is 2, otherwise left hand when the current track is the first locked piano staff,
            // else right hand. A single track resets practiceTrackChoice and hides the choice.
            if (this.barFirst.tracks.size() > 1) {
                int selectedTrack = this.practiceTrackChoice == 2
                        ? 2
                        : (this.currentIndex == this.currentSong.firstLockedPianoStaff()
                            ? 1 : 0);
                this.clefRadioOne.setChecked(selectedTrack == 0);
                this.clefRadioTwo.setChecked(selectedTrack == 1);
                this.bothHandsRadioButton.setChecked(selectedTrack == 2);
                this.handModeContainer.setVisibility(View.VISIBLE);
            } else {
                this.practiceTrackChoice = 0;
                this.handModeContainer.setVisibility(View.GONE);
            }
            this.listenToMicroSwitch.setChecked(this.micEnabled);
        }
    }

    public TextView tempoText;
    public RelativeLayout resultPanel;
    public boolean highlightNotesLocked;
    public int songIndex;
    public RelativeLayout blockingPanel;
    public Score originalScore;
    public Score accompanimentScore;
    public int layoutWidth;
    public TextView titleText;
    public int layoutHeight;
    public int staffHeight;
    public int firstStaffLeft;
    public int secondStaffLeft;
    public TextView statusText;
    public Score score;
    public LinearLayout firstKeySignaturePanel;
    public LinearLayout secondKeySignaturePanel;
    public KeySignature selectedKeySignature;
    public RelativeLayout keyHintPanel;
    public LinearLayout keyboardTypeBar;
    public Button keyboardTypeToggleButton;
    public LinearLayout compactHeader;
    public RadioButton defaultModeRadio;
    public ImageButton playButtonAlt;
    public ImageButton pianoButtonAlt;
    public RelativeLayout noteMarkerLayer;
    public ImageButton keyboardToggleButton;
    public RelativeLayout listenPanel;
    public RelativeLayout keyboardOptionsPanel;
    public YouTubePlayerFragment youTubeFragment;
    public YouTubePlayerHandle youTubePlayer;
    public ImageButton menuButton;
    public Button startButton;
    public RelativeLayout quickHelpPanel;
    public boolean firstLaunch = true;
    public boolean openedResultDetail;
    public int practiceStep;
    public int handMode;
    public boolean hintsShown;
    public boolean highlightNotes;
    public boolean keyHintsShown;
    public boolean toolbarShown;
    public boolean keyboardShown;
    public int zoomLevel;
    public boolean isPlaying;
    public boolean keyboardTypeContainerShown;
    public final ArrayList heldNotes;
    public final ArrayList markerNotes;
    public final ArrayList heldNoteTimes;
    public final ArrayList markerViews;
    public final ArrayList heldNoteViews;
    public boolean keyHintMode;
    public boolean keyboardPracticeActive;
    public boolean keyboardTypeChosen;
    public int finalScore;

    public void btnPracticeTempoPressed(View view) {
        practiceMode = 2;
        applyKeyboardType();
        startPractice();
    }

    public void btnQuickHelpPressed(View view) {
        AppSettings.logEvent("Open_quick_help");
        if (helpPanel.getVisibility() == 0) {
            helpPanel.setVisibility(8);
            return;
        }
        helpPanel.setVisibility(0);
    }

    /**
     * Generates a random exercise from the clef and the three bars and loads it by running
     * ScanStopTask kind 1 on this thread; onCreate runs the same kind on a new thread.
     */
    public void btnRandomExerciseOKPressed(View view) throws Exception {
        findViewById(R.id.loRandomExercise).setVisibility(View.GONE);
        // The to bar starts two octaves (14 steps) above the from bar, as their labels do.
        currentSong = SongAdapter.toScore(SongGeneratorHelper.generateSong(com.sc.pianosight.model.music.Clef.values()[clef2.ordinal()],
                rangeFromSeekBar.getProgress(), balanceSeekBar.getProgress() + 14, numberOfMeasuresSeekBar.getProgress()));
        currentSong.title = "Random note exercise";
        new ScanStopTask(this, 1).run();
    }

    /**
     * Closes the result and drops the player. Unless offline use is allowed an interstitial is
     * shown, or one is loaded for next time when none is ready.
     */
    public void btnResultOKPressed(View view) {
        resultContainer.setVisibility(8);
        songPlayer = null;
        if (!ScoreHelper.isOfflineAllowed()) {
            if (!InterstitialAdCache.showAd(this)) {
                InterstitialAdCache.loadAd();
            }
        }
    }

    public void btnSendResultPressed(View view) {
        NsdChatClient client = NsdChatClient.getInstance();
        // Outside a class the classes nearby are looked for first; the one joined gets the result
        // on the next press.
        if (client.socket == null) {
            classChooserGroup.removeAllViews();
            classNames.clear();
            classRadioButtons.clear();
            client.startDiscovery(new SongDetailBillingListener(this));
            return;
        }
        // The record carries the student name, the song's current key, title and tempo, and
        // noteLatency as its score.
        resultRecord = new ResultRecord();
        resultRecord.timestamp = System.currentTimeMillis();
        ResultRecord record = resultRecord;
        record.station = client.studentName;
        Score current = currentSong;
        // The record carries the key and tempo of score as currently set, not those of
        // barFirst.
        record.tone = current.keySignature;
        record.name = current.title;
        record.tempo = current.tempo;
        record.scale = noteLatency;
        // Only a score of exactly 0 is refused; -1, the value when hints were used, passes this
        // check.
        if (record.scale == 0) {
            ScoreHelper.showMessageDialog(this, "Score is 0", null);
            return;
        }
        loadingPanel.setVisibility(0);
        ResultRecord toSend = resultRecord;
        ActivityCallback callback = new ActivityCallback(this, 25);
        // Sending runs on a new thread; ActivityCallback kind 25 receives the outcome.
        new Thread(new BackgroundTask(client, toSend, callback, 2, false)).start();
    }

    /**
     * Toggles the keyboard. When shown, the cover, keyboard-size bar, piano roll and marker layer
     * come back as the practice state needs; when hidden they all go. 0 is VISIBLE and 8 GONE.
     */
    public void btnShowHideKeyboardPressed(View view) {
        boolean wasShown = keyboardShown;
        keyboardShown = !wasShown;
        keyboardContainer.setVisibility(!wasShown ? 0 : 8);
        if (keyboardShown) {
            // The cover is hidden only when practice has started and isPlaying is false.
            bottomBar2.setVisibility(practiceStarted && !isPlaying ? 8 : 0);
            bottomControls.setVisibility(practiceStarted && practiceMode != 0 ? 0 : 8);
            hintPanel.setVisibility(practiceMode == 2 && hintsShown ? 0 : 8);
            canvasLayer.setVisibility(!practiceStarted ? 8 : 0);
        } else {
            bottomBar2.setVisibility(8);
            bottomControls.setVisibility(8);
            hintPanel.setVisibility(8);
            canvasLayer.setVisibility(8);
        }
        keysButton.setImageResource(keyboardShown ? com.sc.pianosightfree.R.drawable.icon_expand
                : com.sc.pianosightfree.R.drawable.icon_collapse);
    }

    public void btnShowHideKeyboardTypeContainerPressed(View view) {
        boolean wasShown = keyboardTypeContainerShown;
        keyboardTypeContainerShown = !wasShown;
        calibrateButton.setText(!wasShown ? ">>" : "<<");
        keyboardTypeContainer.setVisibility(keyboardTypeContainerShown ? 0 : 8);
    }

    public void btnShowHideToolbarPressed(View view) {
        boolean wasShown = toolbarShown;
        toolbarShown = !wasShown;
        appBar.setVisibility(!wasShown ? 0 : 8);
        // 4 is INVISIBLE, so the song title keeps its space when the toolbar hides, and the quick
        // toolbar shows in the toolbar's place.
        chordText.setVisibility(toolbarShown ? 0 : 4);
        controlsLayout2.setVisibility(!toolbarShown ? 0 : 8);
        toolbarToggleButton.setImageResource(toolbarShown ? com.sc.pianosightfree.R.drawable.icon_collapse
                : com.sc.pianosightfree.R.drawable.icon_expand);
    }

    /**
     * Toggles hints. keyHintMode keeps a separate flag that only drives the piano roll. Otherwise
     * hintsShown flips: timed practice shows or hides the roll overlay, and the other modes redraw
     * the held hints or remove their markers.
     */
    public void btnShowHintsPressed(View view) {
        int showHintsText = com.sc.pianosightfree.R.string.show_hints;
        if (keyHintMode) {
            boolean wasShown = keyHintsShown;
            keyHintsShown = !wasShown;
            showHideHintsButton.setText(getString(!wasShown ? com.sc.pianosightfree.R.string.hide_hints : showHintsText));
            hintPanel.setVisibility(!keyHintsShown ? 8 : 0);
            return;
        }
        boolean wasShown = hintsShown;
        hintsShown = !wasShown;
        showHideHintsButton.setText(getString(!wasShown ? com.sc.pianosightfree.R.string.hide_hints : showHintsText));
        boolean shown = hintsShown;
        // Showing hints always turns note highlighting on; hiding turns it off unless
        // highlightNotesLocked is set.
        if (shown) {
            highlightNotes = true;
        } else if (!highlightNotesLocked) {
            highlightNotes = false;
        }
        if (practiceMode == 2) {
            setOverlayVisible(shown);
            return;
        }
        if (shown) {
            // Passing the activity's own lists redraws the current hints without releasing their
            // notes.
            updateTrackViews(activeKeyNotes, activeKeyTimes, hintTimes);
            return;
        }
        canvasLayer.removeAllViews();
        activeKeyViews.clear();
        labelViews.clear();
        resetStaffImages();
    }

    public void btnSimpleChordModeHelpPressed(View view) {
        showContextHelp(isTablet ? "Simple_chord_mode_tablet.html" : "Simple_chord_mode.html");
    }

    public void btnSimpleOctaveModeHelpPressed(View view) {
        showContextHelp(isTablet ? "Simple_octave_mode_tablet.html" : "Simple_octave_mode.html");
    }

    public void btnSoundPressed(View view) {
        // Ignored while the more panel is open.
        if (featuresPanel.getVisibility() == 0) {
            return;
        }
        if (soundPanel.getVisibility() == 0) {
            soundPanel.setVisibility(8);
        } else {
            soundPanel.setVisibility(0);
        }
        tonePanel.setVisibility(8);
        tempoPanel.setVisibility(8);
        practicePanel.setVisibility(8);
        featuresPanel.setVisibility(8);
        optionsPanel.setVisibility(8);
    }

    /**
     * Sets up the chosen practice keyboard. Unless offline use is allowed, a ready interstitial is
     * shown and the method returns; otherwise one is loaded and the keyboard is set up.
     */
    public void btnStartPracticingPressed(View view) {
        practicePanel.setVisibility(8);
        if (!ScoreHelper.isOfflineAllowed()) {
            if (InterstitialAdCache.showAd(this)) {
                return;
            }
            InterstitialAdCache.loadAd();
        }
        currentSelection.setChordLabelsVisible(practiceMode != 0);
        if (practiceMode == 0) {
            exitContainer.setVisibility(0);
            keyboardContainer.setVisibility(8);
            btnShowHints.setVisibility(8);
        } else {
            exitContainer.setVisibility(8);
            keyboardContainer.setVisibility(0);
            // Types 1 to 3 select the 7, 14 or 21-key layouts with their size bar shown; type 5
            // lays out the full keyboard.
            if (keyboardType < 5) {
                bottomControls.setVisibility(0);
                int type = keyboardType;
                if (type == 1) {
                    loKeyboardType7Pressed(null);
                } else if (type == 2) {
                    loKeyboardType14Pressed(null);
                } else if (type == 3) {
                    loKeyboardType21Pressed(null);
                }
                keyboardTypeChosen = true;
            } else {
                bottomControls.setVisibility(8);
                layoutKeys(5);
            }
            btnShowHints.setVisibility(0);
            updateOctaveLabel();
        }
        bottomBar2.setVisibility(8);
        if ("lesson_bs".equals(currentSong.genre)) {
            if ("Lesson 2 - Exercise 1".equals(currentSong.title)) {
                AppSettings.logEvent("Practice_l2_e1");
                return;
            }
            if ("Lesson 2 - Exercise 2".equals(currentSong.title)) {
                AppSettings.logEvent("Practice_l2_e2");
                return;
            }
            if ("Lesson 2 - Exercise 3".equals(currentSong.title)) {
                AppSettings.logEvent("Practice_l2_e3");
            }
        }
    }

    public void btnStopPressed(View view) {
        // Stopping lets the screen turn off again, ends and drops the player and any playback
        // session, and clears the practice and playback flags as resetSession does, so that Play
        // prepares the song again from its beginning.
        rootLayout.setKeepScreenOn(false);
        SongPlayer64 player = songPlayer;
        if (player != null) {
            player.stopPlayback();
        }
        songPlayer = null;
        beatPositionIndicatorText.setVisibility(8);
        cursorView.setVisibility(8);
        beatPositionIndicatorText.setVisibility(8);
        if (keyboardShown) {
            bottomBar2.setVisibility(0);
        }
        setOverlayVisible(false);
        showHideHintsButton.setVisibility(8);
        resetControlButtons();
        isPlaying = false;
        PitchDetector session = pitchDetector;
        if (session != null) {
            session.stopRecording();
            pitchDetector = null;
        }
        canvasLayer.removeAllViews();
        activeKeyViews.clear();
        labelViews.clear();
        // Held keys are released here, before practiceStarted is cleared below, because
        // this check reads it.
        if (practiceStarted && practiceMode == 1) {
            ArrayList notes = activeKeyNotes;
            if (notes.size() > 0) {
                int size = notes.size();
                int index = 0;
                // Release every key that is still held down
                while (index < size) {
                    byte channel = (Byte) hintTimes.get(index);
                    Object o = notes.get(index);
                    index++;
                    int note = (Integer) o;
                    MidiController.getInstance().sendMidiNoteEventToDevices((byte) channel, (byte) note, (byte) 32, false);
                }
                notes.clear();
                activeKeyTimes.clear();
                hintTimes.clear();
            }
        }
        keyHintMode = false;
        practiceStarted = false;
        autoPlayActive = false;
        followPlayback = false;
        finished = false;
        clearKeyHighlights();
        // The staves go back to the song's own key signature.
        applyTone(currentSong.keySignature);
        exitContainer.setVisibility(8);
        keyboardContainer.setVisibility(0);
    }

    /**
     * Toggles the tempo panel, closing the others. Example: tempo 100 sets the slider to 70, since
     * it starts at 30 bpm.
     */
    public void btnTempoPressed(View view) {
        if (tempoPanel.getVisibility() == 0) {
            tempoPanel.setVisibility(8);
        } else {
            tempoPanel.setVisibility(0);
            currentTimeText.setText("Tempo: " + (int) currentSong.tempo);
            tempoSeekBar.setProgress(currentSong.tempo - 30);
        }
        tonePanel.setVisibility(8);
        practicePanel.setVisibility(8);
        soundPanel.setVisibility(8);
        featuresPanel.setVisibility(8);
        optionsPanel.setVisibility(8);
    }

    /**
     * Applies the chosen key. The spinner position maps through NotationUtil.keySignatures, and
     * only a different key starts TaskDispatcher kind 13 on a new thread behind the loading panel.
     */
    public void btnToneDialogOKPressed(View view) {
        tonePanel.setVisibility(8);
        int selectedItemPosition = toneSpinner.getSelectedItemPosition();
        KeySignature keySignature = NotationUtil.keySignatures[selectedItemPosition];
        if (keySignature != currentSong.keySignature) {
            loadingPanel.setVisibility(0);
            new Thread(new TaskDispatcher(this, keySignature, 13, false)).start();
        }
    }

    /**
     * Toggles the key panel; the spinner starts at the song's key by keyIndex.
     */
    public void btnTonePressed(View view) {
        if (tonePanel.getVisibility() == 0) {
            tonePanel.setVisibility(8);
        } else {
            tonePanel.setVisibility(0);
            int position = NotationUtil.keyIndex(currentSong.keySignature);
            toneSpinner.setSelection(position);
        }
        tempoPanel.setVisibility(8);
        practicePanel.setVisibility(8);
        soundPanel.setVisibility(8);
        featuresPanel.setVisibility(8);
        optionsPanel.setVisibility(8);
    }

    public void btnVideoPlayerOKPressed(View view) {
        appBar.setVisibility(0);
        closeVideoPlayer();
    }

    /**
     * Toggles the video panel. Opening it disables play and practice. The first time it sets up
     * the player fragment with the developer key; later it calls the existing embedded player
     * directly.
     */
    public void btnVideoPressed(View view) {
        if (videoPanel.getVisibility() == 0) {
            closeVideoPlayer();
            return;
        }
        videoPanel.setVisibility(0);
        setButtonHighlighted(videoButton, true, true);
        setButtonIcon(playButton2, false, com.sc.pianosightfree.R.drawable.icon_play);
        setButtonIcon(fullscreenButton, false, com.sc.pianosightfree.R.drawable.icon_play);
        setButtonIcon(pianoButton, false, com.sc.pianosightfree.R.drawable.icon_piano_small);
        setButtonIcon(pianoAltButton, false, com.sc.pianosightfree.R.drawable.icon_piano_small);
        YouTubePlayerHandle player = youTubePlayer;
        if (player == null) {
            if ((youTubeFragment = (YouTubePlayerFragment) getFragmentManager()
                    .findFragmentById(com.sc.pianosightfree.R.id.youtubeFragment)) != null) {
                // The developer key is split over three string resources
                String developerKey = getString(com.sc.pianosightfree.R.string.key_p1)
                        + getString(com.sc.pianosightfree.R.string.key_p2)
                        + getString(com.sc.pianosightfree.R.string.key_p3);
                YouTubePlayerFragment fragment = youTubeFragment;
                VideoPlayerInitListener listener = new VideoPlayerInitListener(this);
                // An empty key is refused before the fragment is set up.
                if (TextUtils.isEmpty(developerKey)) {
                    throw new IllegalArgumentException("Developer key cannot be null or empty");
                }
                fragment.n = developerKey;
                fragment.o = listener;
                fragment.a();
            }
        } else {
            try {
                EmbeddedPlayerProxy proxy = (EmbeddedPlayerProxy) player.embeddedPlayer;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // Direct binder call (transaction 8) to the already created embedded player
                    data.writeInterfaceToken("com.google.android.youtube.player.internal.IEmbeddedPlayer");
                    proxy.remote.transact(8, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            } catch (RemoteException e) {
                // A remote failure is rethrown unchecked.
                throw new com.google.android.youtube.player.internal.UncheckedRemoteException(e);
            }
        }
        AppSettings.logEvent("Watch_song_video");
        if ("lesson_bs".equals(currentSong.genre)) {
            if ("Lesson 2 - Exercise 1".equals(currentSong.title)) {
                AppSettings.logEvent("Watch_song_video_l2_e1");
                return;
            }
            if ("Lesson 2 - Exercise 2".equals(currentSong.title)) {
                AppSettings.logEvent("Watch_song_video_l2_e2");
                return;
            }
            if ("Lesson 2 - Exercise 3".equals(currentSong.title)) {
                AppSettings.logEvent("Watch_song_video_l2_e3");
            }
        }
    }

    /**
     * Opens the detailed result screen; resetSession copied the result lists before the player is
     * dropped here.
     */
    public void btnViewDetailedResultPressed(View view) {
        resultContainer.setVisibility(8);
        songPlayer = null;
        openedResultDetail = true;
        startActivity(new Intent(this, ResultDetailActivity.class));
    }

    /**
     * Tries the video app's URI first and falls back to the web page when no activity handles it.
     */
    public void btnWatchOnYoutubePressed(View view) {
        AppSettings.logEvent("Watch_video_on_youtube");
        Intent appIntent = new Intent("android.intent.action.VIEW", Uri.parse("vnd.youtube:" + currentSong.videoUrl));
        Intent webIntent = new Intent("android.intent.action.VIEW", Uri.parse("http://www.youtube.com/watch?v=" + currentSong.videoUrl));
        try {
            startActivity(appIntent);
        } catch (ActivityNotFoundException e) {
            startActivity(webIntent);
        }
    }

    /**
     * The zoom buttons are hidden at levels 4 and 0, which keeps hintCount within 0 to 4.
     */
    public void btnZoomInPressed(View view) {
        hintCount++;
        applyZoomLevel();
    }

    public void btnZoomOutPressed(View view) {
        hintCount--;
        applyZoomLevel();
    }

    /**
     * Places the two note indicators at the given x positions over their staves and stores the
     * positions and staves, so loSelectedPartOptionsPressed can put them back after restoring the
     * whole song.
     */
    public final void positionKeySignaturePanels(int firstLeft, int secondLeft, UIMusicStaff staff, UIMusicStaff staff1) {
        firstStaffLeft = firstLeft;
        secondStaffLeft = secondLeft;
        firstStaff = staff;
        secondStaff = staff1;
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) controlRowA.getLayoutParams();
        layoutParams.leftMargin = firstLeft + leftPanel.getLayoutParams().width;
        layoutParams.topMargin = ((RelativeLayout.LayoutParams) staff.getLayoutParams()).topMargin;
        // Hide and show again to force a relayout
        controlRowA.setVisibility(8);
        controlRowA.setVisibility(0);
        RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams) controlRowB.getLayoutParams();
        // The second indicator sits 12 dp further left than its x position.
        layoutParams1.leftMargin = secondLeft + leftPanel.getLayoutParams().width - (int) (density * 12.0F);
        layoutParams1.topMargin = ((RelativeLayout.LayoutParams) staff1.getLayoutParams()).topMargin;
        controlRowB.setVisibility(8);
        controlRowB.setVisibility(0);
    }

    /**
     * Rebuilds score from a fresh copy of barFirst, so it can run again after handMode
     * changes without earlier removals piling up. handMode 0 practices the right-hand track, 1 the
     * left-hand track, any other value no single hand.
     */
    public final void prepareScore() {
        // A copy of barFirst, the whole song, so tracks removed here are not removed from it.
        Score copy = new Score(barFirst);
        currentSong = copy;
        int hand = adCount;
        int trackIndex;
        if (hand == 0) {
            trackIndex = copy.firstUnlockedPianoStaff();
        } else if (hand == 1) {
            trackIndex = copy.firstLockedPianoStaff();
        } else {
            trackIndex = -1;
        }
        // The chosen piano track leaves the displayed score and becomes the first track of a new
        // accompaniment score, followed by copies of the altSongData tracks; the remaining piano
        // tracks are unlocked.
        if (trackIndex != -1) {
            Staff practiceTrack = (Staff) currentSong.tracks.get(trackIndex);
            practiceTrack.locked = false;
            currentSong.tracks.remove(practiceTrack);
            ArrayList tracks = currentSong.tracks;
            int size = tracks.size();
            int index = 0;
            while (index < size) {
                Object o = tracks.get(index);
                index++;
                Staff track = (Staff) o;
                if (track.instrument == Instrument.PIANO) {
                    track.locked = false;
                }
            }
            // Accompaniment: the practiced track plus copies of the accompaniment tracks
            Score accompanimentSource = new Score(currentSong);
            accompanimentSource.tracks.clear();
            accompanimentSource.tracks.add(practiceTrack);
            Score extra = altSongData;
            if (extra != null) {
                ArrayList extraTracks = extra.tracks;
                int extraSize = extraTracks.size();
                int extraIndex = 0;
                while (extraIndex < extraSize) {
                    Object o = extraTracks.get(extraIndex);
                    extraIndex++;
                    Staff track = (Staff) o;
                    // Copied so this score does not share Track objects with altSongData.
                    Staff trackCopy = new Staff(track);
                    accompanimentSource.tracks.add(trackCopy);
                }
            }
            // Accidentals are recomputed for the combined tracks, repeats are unrolled, and the
            // result is attached as the accompaniment.
            Score.updateAllAccidentals(accompanimentSource);
            Score accompaniment = accompanimentSource.unrollRepeats();
            currentSong.original = accompaniment;
            return;
        }
        // Without a practiced hand, score keeps all its tracks and altSongData is attached
        // as is, not copied.
        Score extra = altSongData;
        if (extra != null) {
            currentSong.original = extra;
        }
    }

    /**
     * Cleared by startPractice at the start of each run.
     */
    public boolean hintsUsed;
    public RelativeLayout startOverlay;
    public int screenWidth;
    public int screenHeight;
    public int whiteKeyWidth;
    public int lowestPitch;
    public int highestPitch;
    public Score originalSong;
    public Score editedSong;
    public int rightHandCount;
    public int leftHandCount;
    public View loKeyboardContainer;
    public LinearLayout keyboardTypeSelector;
    public LinearLayout staffLayout;
    public ImageButton compactPlayButton;
    public ImageButton compactPracticeButton;
    public ImageButton compactPauseButton;
    public ImageButton compactStopButton;
    public RelativeLayout keyboardPanel;
    public ImageButton rightArrowButton;
    public RelativeLayout noteNamePanel;
    public RelativeLayout overlayPanel;
    public Button currentClefButton;
    public final ArrayList lessonHintCounts = new ArrayList<>();
    public boolean rhythmExercise = true;
    public final ArrayList exerciseNotes = new ArrayList<>();
    public boolean lessonHintPending;
    public boolean metronomeOn;
    public int playState;
    public int countInMeasure;
    public int initialCountIn;
    public int layoutMode;
    public boolean skipCountIn;
    public int currentSectionIndex;
    public boolean hintsWereOn;
    public boolean noteNameCompleted;
    public boolean freeTimeCompleted;
    public boolean isPlaybackPaused;
    public final ArrayList practiceNotes;
    /**
     * Microphone option from the practice panel, read by applyKeyboardType; startPractice uses it
     * for every mode except note-name.
     */
    public boolean micEnabled;
    public boolean micPermissionRequested;
    public final ArrayList pendingPitches;
    public final ArrayList playedPitches;
    /**
     * Set by startPractice and cleared by btnStopPressed; onPianoKeyPressed scores presses only
     * while it is set.
     */
    public boolean practiceStarted;
    public boolean keyboardTypeShown;

    /**
     * Starts or resumes practice in practiceMode. It first sets up the microphone when asked, then
     * the keyboard for the mode, then the player. A run not resumed from a pause seeks the first
     * playable column and seeds the expected notes: note-name mode stores them with their pitches,
     * free-time mode fills the pending lists and hints, and timed mode collects exerciseNotes for
     * the section and prepares playback.
     */
    public final void startPractice() {
        closePopups();
        showHideHintsButton.setText(getString(hintsShown ? com.sc.pianosightfree.R.string.hide_hints : com.sc.pianosightfree.R.string.show_hints));
        // hintsWereOn keeps the hint state at the start of the run.
        hintsWereOn = hintsShown;
        hintsUsed = false;
        practiceFinished = false;
        if (this.practiceMode != 0 && micEnabled) {
            // The first time without permission the request is made once and the method returns;
            // onRequestPermissionsResult with code 3 calls it again, and micPermissionRequested
            // keeps it from asking again, so a denied run goes on without the microphone.
            if (!micPermissionRequested && checkSelfPermission("android.permission.RECORD_AUDIO") != 0) {
                micPermissionRequested = true;
                requestPermissions(new String[]{"android.permission.RECORD_AUDIO"}, 3);
                return;
            }
            if (checkSelfPermission("android.permission.RECORD_AUDIO") == 0) {
                if (this.pitchDetector == null) {
                    PitchDetector newDetector = this.pitchDetector = new PitchDetector(this);
                    // sampleCount is passed below as the recording's sample rate: 44100 for
                    // free-time.
                    if (this.practiceMode == 1) {
                        newDetector.sampleCount = 44100;
                    } else {
                        ActivityManager activityManager = (ActivityManager) getSystemService("activity");
                        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
                        activityManager.getMemoryInfo(memoryInfo);
                        // Devices with less than about 4 GB of memory record at the lower rate
                        if (memoryInfo.totalMem < 4000000000L) {
                            this.pitchDetector.sampleCount = 22050;
                        } else {
                            this.pitchDetector.sampleCount = 44100;
                        }
                    }
                }
                ArrayList sections = currentSong.tracks;
                int sectionCount = sections.size();
                // Shortest chord length over every track, capped at 1920 ticks.
                int shortestDuration = 1920;
                int sectionIndex = 0;
                while (sectionIndex < sectionCount) {
                    Object section = sections.get(sectionIndex);
                    sectionIndex++;
                    ArrayList measures = ((Staff) section).bars;
                    int measureCount = measures.size();
                    int measureIndex = 0;
                    while (measureIndex < measureCount) {
                        Object measure = measures.get(measureIndex);
                        measureIndex++;
                        for (NoteChord chord : (List<NoteChord>) ((Measure) measure).notes) {
                            shortestDuration = Math.min(shortestDuration, chord.getLength());
                        }
                    }
                }
                Score song = currentSong;
                // Length of the shortest note in milliseconds, at 480 ticks per beat
                int shortestMillis = shortestDuration * 60000 / song.tempo / 480;
                // Example: a shortest length of 240 ticks at tempo 120 gives 240 * 60000 / 120 /
                // 480 = 250 ms.
                PitchDetector detector = this.pitchDetector;
                detector.noteIndex = shortestMillis;
                boolean hasAccidentals;
                decided: {
                    found: {
                        // hasAccidentals is true when the key signature has accidentals or any
                        // note or grace note carries one; the labelled blocks end the search at
                        // the first such note.
                        if (song.keySignature == KeySignature.NO_ACCIDENTALS) {
                            ArrayList songSections = song.tracks;
                            int songSectionCount = songSections.size();
                            int sectionPos = 0;
                            while (sectionPos < songSectionCount) {
                                Object section = songSections.get(sectionPos);
                                sectionPos++;
                                ArrayList measures = ((Staff) section).bars;
                                int measureCount = measures.size();
                                int measurePos = 0;
                                while (measurePos < measureCount) {
                                    Object measureItem = measures.get(measurePos);
                                    measurePos++;
                                    Measure measure = (Measure) measureItem;
                                    Iterator iterator = measure.notes.iterator();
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
                                        lower: for (NoteChord chord : (List<NoteChord>) measure.graceNotes) {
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
                detector.enabled = hasAccidentals;
                PitchDetector recorder = this.pitchDetector;
                recorder.readSize = 512;
                (recorder.audioRecord = new AudioRecord(0, recorder.sampleCount, 16, 2, recorder.readSize)).startRecording();
                // The recording flag is set before the worker thread starts, so the thread finds
                // it already set.
                recorder.recording.set(true);
                new Thread(new WorkerThreadTask(recorder, 15), "Recording Thread").start();
            }
        }
        bottomBar2.setVisibility(8);
        this.currentSelection.setChordLabelsVisible(this.practiceMode != 0);
        if (this.practiceMode == 0) {
            exitContainer.setVisibility(0);
            keyboardContainer.setVisibility(8);
            this.quickPauseButton.setVisibility(8);
            stopButton2.setVisibility(8);
        } else {
            exitContainer.setVisibility(8);
            keyboardContainer.setVisibility(0);
            // Both hands force the full keyboard, type 5; leaving both hands from type 5 falls
            // back to the 21-key type.
            if (adDelay == 2) {
                keyboardType = 5;
            } else if (keyboardType == 5) {
                keyboardType = 3;
            }
            if (keyboardType < 5) {
                bottomControls.setVisibility(0);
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
                bottomControls.setVisibility(8);
                layoutKeys(5);
            }
            showHideHintsButton.setVisibility(0);
            updateOctaveLabel();
        }
        this.overlayLayout.setVisibility(8);
        if ("lesson".equals(currentSong.genre)) {
            if ("Lesson 2 - Exercise 1".equals(currentSong.title)) {
                AppSettings.logEvent("Practice_l2_e1");
            } else if ("Lesson 2 - Exercise 2".equals(currentSong.title)) {
                AppSettings.logEvent("Practice_l2_e2");
            } else if ("Lesson 2 - Exercise 3".equals(currentSong.title)) {
                AppSettings.logEvent("Practice_l2_e3");
            }
        }
        practiceStarted = true;
        // A paused run keeps finished set, so the per-mode setup below is skipped and
        // playback resumes. Only a start from playState 0 clears it.
        if (playState == 0) {
            finished = false;
        }
        playState = 1;
        this.rootLayout.setKeepScreenOn(true);
        if (this.songPlayer == null) {
            createSongPlayer();
        }
        // The player is told whether the microphone is on; timed matching widens its window with
        // it.
        this.songPlayer.micEnabled = micEnabled;
        // Small keyboards start at octave shift 0.
        if (keyboardType < 5) {
            scrollOffset = 0;
            updateOctaveLabel();
        }
        cursorView.setVisibility(0);
        updateStaffLayoutHeight();
        canvasLayer.setVisibility(0);
        int mode = this.practiceMode;
        // Note-name mode: the first playable column of rightHandTrack becomes current, its chord
        // is stored as leftNote, and each playable note is stored in noteStates with its MIDI
        // pitch in the resolved key.
        if (mode == 0) {
            noteNameCompleted = false;
            setOverlayVisible(false);
            if (!finished) {
                countInMeasure = 0;
                scrollToCursor();
                this.songPlayer.lastPitch = countInMeasure;
                arrangeStaffViews();
                this.songPlayer.setPianoTrack(currentIndex);
                SongPlayer64 player = this.songPlayer;
                player.currentColumn = -1;
                int measureIndex = player.findNextPlayableColumn(-1, player.rightHandTrack);
                if (measureIndex != -1) {
                    player.currentColumn = measureIndex;
                }
                List chords = (List) player.noteGrid.get(player.currentColumn);
                List originalChords = (List) player.altNoteGrid.get(player.currentColumn);
                player.recordedNotes = new ArrayList<>();
                player.arranger.scrollToChords(originalChords);
                NoteChord chord = player.leftNote = (NoteChord) chords.get(player.rightHandTrack);
                player.recordedNotes.addAll(player.collectPlayableNotes(chord));
                player.pickPlayableNote(player.leftNote);
                NoteChord resolvedOriginal = player.pickPlayableNote((NoteChord) originalChords.get(player.rightHandTrack));
                Clef key = player.resolveAccidental(player.rightHandTrack, resolvedOriginal);
                ArrayList expected = player.recordedNotes;
                int count = expected.size();
                int index = 0;
                while (index < count) {
                    Object item = expected.get(index);
                    index++;
                    Note note = (Note) item;
                    player.noteStates.put(note, note.midiPitch(key));
                }
            }
            AppSettings.logEvent("Practice_note_name");
        } else if (mode == 1) {
            freeTimeCompleted = false;
            setOverlayVisible(false);
            if (!finished) {
                countInMeasure = 0;
                scrollToCursor();
                this.songPlayer.lastPitch = countInMeasure;
                arrangeStaffViews();
                if (adDelay == 2) {
                    this.songPlayer.findPianoStaves();
                } else {
                    this.songPlayer.setPianoTrack(currentIndex);
                }
                SongPlayer64 player = this.songPlayer;
                Score playerSong = player.score;
                SongDetailActivity activity = player.activity;
                player.updateTiedNotes();
                player.currentColumn = -1;
                int measureIndex = player.findNextPlayableColumn(-1, player.rightHandTrack);
                if (measureIndex != -1) {
                    player.currentColumn = measureIndex;
                }
                if (activity.isPracticeMode()) {
                    int secondMeasureIndex = player.findNextPlayableColumn(-1, player.leftHandTrack);
                    if (secondMeasureIndex != -1) {
                        int current = player.currentColumn;
                        // Example: first columns 3 and 1 give 1.
                        player.currentColumn = current != -1 ? Math.min(current, secondMeasureIndex) : secondMeasureIndex;
                    }
                }
                if (player.currentColumn == -1) {
                    player.currentColumn = 0;
                }
                List chords = (List) player.noteGrid.get(player.currentColumn);
                List originalChords = (List) player.altNoteGrid.get(player.currentColumn);
                player.recordedNotes = new ArrayList<>();
                // Fresh pending lists, so nothing from an earlier run stays pending.
                player.leftPitches = new ArrayList<>();
                player.rightPitches = new ArrayList<>();
                player.arranger.scrollToChords(originalChords);
                ArrayList pitches = new ArrayList<>();
                ArrayList labels = new ArrayList<>();
                ArrayList hands = new ArrayList<>();
                boolean bothHands = activity.isPracticeMode();
                OctaveSign octaveDown = OctaveSign.O8VB;
                OctaveSign octaveUp = OctaveSign.O8VA;
                if (bothHands) {
                    NoteChord firstChord = (NoteChord) chords.get(player.rightHandTrack);
                    player.leftNote = firstChord;
                    if (firstChord != null && firstChord.notes.size() > 0 && !player.leftNote.isRest()) {
                        player.leftHoldTicks = player.getFirstLength(player.leftNote);
                        NoteChord resolvedChord = player.pickPlayableNote(player.leftNote);
                        NoteChord resolvedOriginal = player.pickPlayableNote((NoteChord) originalChords.get(player.rightHandTrack));
                        Clef key = player.resolveAccidental(player.rightHandTrack, resolvedOriginal);
                        ArrayList playable = player.collectPlayableNotes(player.leftNote);
                        int count = playable.size();
                        int index = 0;
                        while (index < count) {
                            Object item = playable.get(index);
                            index++;
                            Note note = (Note) item;
                            if (note.tickLength == 0) {
                                continue;
                            }
                            int pitch = note.midiPitch(key);
                            if (!playerSong.useConcertPitch) {
                                pitch += player.rightHandStaff.transposingSemitone;
                            }
                            OctaveSign shift = resolvedChord.octaveShift;
                            int shiftedPitch = pitch + (shift == octaveUp ? 12 : shift == octaveDown ? -12 : 0);
                            int keyPitch = InstrumentTables.transpositionOf(player.rightHandStaff.instrument) + shiftedPitch;
                            player.leftPitches.add(Integer.valueOf(keyPitch));
                            pitches.add(Integer.valueOf(keyPitch));
                            labels.add(note.displayName(key));
                            hands.add(Byte.valueOf((byte) 0));
                        }
                    }
                    NoteChord secondChord = (NoteChord) chords.get(player.leftHandTrack);
                    player.rightNote = secondChord;
                    if (secondChord != null && secondChord.notes.size() > 0 && !player.rightNote.isRest()) {
                        player.rightHoldTicks = player.getFirstLength(player.rightNote);
                        NoteChord resolvedChord = player.pickPlayableNote(player.rightNote);
                        NoteChord resolvedOriginal = player.pickPlayableNote((NoteChord) originalChords.get(player.leftHandTrack));
                        Clef key = player.resolveAccidental(player.leftHandTrack, resolvedOriginal);
                        ArrayList playable = player.collectPlayableNotes(player.rightNote);
                        int count = playable.size();
                        int index = 0;
                        while (index < count) {
                            Object item = playable.get(index);
                            index++;
                            Note note = (Note) item;
                            if (note.tickLength == 0) {
                                continue;
                            }
                            int pitch = note.midiPitch(key);
                            if (!playerSong.useConcertPitch) {
                                pitch += player.leftHandStaff.transposingSemitone;
                            }
                            OctaveSign shift = resolvedChord.octaveShift;
                            int shiftedPitch = pitch + (shift == octaveUp ? 12 : shift == octaveDown ? -12 : 0);
                            int keyPitch = InstrumentTables.transpositionOf(player.leftHandStaff.instrument) + shiftedPitch;
                            player.rightPitches.add(Integer.valueOf(keyPitch));
                            pitches.add(Integer.valueOf(keyPitch));
                            labels.add(note.displayName(key));
                            hands.add(Byte.valueOf((byte) 1));
                        }
                    }
                    activity.updateTrackViews(pitches, labels, hands);
                } else {
                    player.leftHoldTicks = player.getFirstLength(player.leftNote = (NoteChord) chords.get(player.rightHandTrack));
                    NoteChord resolvedChord = player.pickPlayableNote(player.leftNote);
                    NoteChord resolvedOriginal = player.pickPlayableNote((NoteChord) originalChords.get(player.rightHandTrack));
                    Clef key = player.resolveAccidental(player.rightHandTrack, resolvedOriginal);
                    ArrayList playable = player.collectPlayableNotes(player.leftNote);
                    int count = playable.size();
                    int index = 0;
                    while (index < count) {
                        Object item = playable.get(index);
                        index++;
                        Note note = (Note) item;
                        if (note.tickLength == 0) {
                            continue;
                        }
                        int pitch = note.midiPitch(key);
                        if (!playerSong.useConcertPitch) {
                            pitch += player.rightHandStaff.transposingSemitone;
                        }
                        OctaveSign shift = resolvedChord.octaveShift;
                        int shiftedPitch = pitch + (shift == octaveUp ? 12 : shift == octaveDown ? -12 : 0);
                        int keyPitch = InstrumentTables.transpositionOf(player.rightHandStaff.instrument) + shiftedPitch;
                        player.leftPitches.add(Integer.valueOf(keyPitch));
                        pitches.add(Integer.valueOf(keyPitch));
                        labels.add(note.displayName(key));
                        hands.add(Byte.valueOf(player.getHandChannel(player.rightHandStaff)));
                    }
                    int lowCount = playable.size();
                    int lowestStep = 10000;
                    int lowIndex = 0;
                    Note lowestNote = null;
                    while (lowIndex < lowCount) {
                        Object item = playable.get(lowIndex);
                        lowIndex++;
                        Note candidate = (Note) item;
                        byte step = candidate.pitch;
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
                        byte step = candidate.pitch;
                        if (step >= highestStep) {
                            highestNote = candidate;
                            highestStep = step;
                        }
                    }
                    // The keyboard window is shifted so the first chord's lowest and highest notes
                    // fit.
                    activity.scrollOffset = activity.computeOctaveShift(lowPitch, highestNote.midiPitch(key));
                    activity.updateOctaveLabel();
                    activity.updateTrackViews(pitches, labels, hands);
                }
            }
            AppSettings.logEvent("Practice_free_time");
        } else {
            setOverlayVisible(hintsShown);
            // hasLoop is on for one-track lesson and lesson_bs songs whose metronome is audible.
            hasLoop = ("lesson".equals(currentSong.genre) || "lesson_bs".equals(currentSong.genre)) && currentSong.tracks.size() == 1
                    && ((Integer) trackVolumes.get(0)).intValue() > 0;
            if (!finished) {
                // One count-in measure unless skipCountIn; the player's lastPitch gets the same
                // value.
                countInMeasure = initialCountIn = !skipCountIn ? 1 : 0;
                scrollToCursor();
                this.songPlayer.lastPitch = countInMeasure;
                arrangeStaffViews();
                ArrayList notesToPlay = exerciseNotes;
                notesToPlay.clear();
                StaffLayoutManager layoutManager = this.currentSelection;
                NoteChord selectionFrom = layoutManager.pendingNote;
                NoteChord selectionTo;
                // With both section ends set, they are ordered by position in the start note's
                // voice so the section runs forward.
                if (selectionFrom != null && layoutManager.focusNote != null) {
                    Staff selectedSection = currentSong.staffOf(selectionFrom);
                    NoteChord start = this.currentSelection.pendingNote;
                    int startIndex = selectedSection.notesFrom(0, start.voice).indexOf(start);
                    NoteChord end = this.currentSelection.focusNote;
                    // Order the selection so that it runs forward
                    if (startIndex < selectedSection.notesFrom(0, end.voice).indexOf(end)) {
                        StaffLayoutManager manager = this.currentSelection;
                        selectionFrom = manager.pendingNote;
                        selectionTo = manager.focusNote;
                    } else {
                        StaffLayoutManager manager = this.currentSelection;
                        selectionFrom = manager.focusNote;
                        selectionTo = manager.pendingNote;
                    }
                } else {
                    selectionTo = null;
                }
                // Both hands: lowestPitch is the lowest note of the first unlocked piano staff
                // (starting from 100) and highestPitch the highest of the track after it (starting
                // from -1). The expected notes are those of each staff between the chords at the
                // section ends' times.
                if (adDelay == 2) {
                    this.songPlayer.findPianoStaves();
                    int sectionIndex = currentSong.firstUnlockedPianoStaff();
                    Staff firstSection = (Staff) currentSong.tracks.get(sectionIndex);
                    ArrayList firstMeasures = firstSection.bars;
                    int firstMeasureCount = firstMeasures.size();
                    int lowest = 100;
                    int firstMeasurePos = 0;
                    while (firstMeasurePos < firstMeasureCount) {
                        Object item = firstMeasures.get(firstMeasurePos);
                        firstMeasurePos++;
                        Measure measure = (Measure) item;
                        for (NoteChord chord : (List<NoteChord>) measure.notes) {
                            if (!chord.isRest()) {
                                ArrayList notes = chord.notes;
                                int noteCount = notes.size();
                                int notePos = 0;
                                while (notePos < noteCount) {
                                    Object note = notes.get(notePos);
                                    notePos++;
                                    lowest = Math.min(lowest, ((Note) note).midiPitch(measure.clef));
                                }
                            }
                        }
                        for (NoteChord chord : (List<NoteChord>) measure.graceNotes) {
                            if (!chord.isRest()) {
                                ArrayList notes = chord.notes;
                                int noteCount = notes.size();
                                int notePos = 0;
                                while (notePos < noteCount) {
                                    Object note = notes.get(notePos);
                                    notePos++;
                                    lowest = Math.min(lowest, ((Note) note).midiPitch(measure.clef));
                                }
                            }
                        }
                    }
                    lowestPitch = lowest;
                    notesToPlay.addAll(firstSection.notesBetween(selectionFrom != null ? currentSong.chordAtSameTime(sectionIndex, selectionFrom) : null, selectionTo != null ? currentSong.chordAtSameTime(sectionIndex, selectionTo) : null));
                    // The second staff is the track right after the first unlocked piano staff.
                    sectionIndex++;
                    Staff secondSection = (Staff) currentSong.tracks.get(sectionIndex);
                    ArrayList secondMeasures = secondSection.bars;
                    int secondMeasureCount = secondMeasures.size();
                    int highest = -1;
                    int secondMeasurePos = 0;
                    while (secondMeasurePos < secondMeasureCount) {
                        Object item = secondMeasures.get(secondMeasurePos);
                        secondMeasurePos++;
                        Measure measure = (Measure) item;
                        for (NoteChord chord : (List<NoteChord>) measure.notes) {
                            if (!chord.isRest()) {
                                ArrayList notes = chord.notes;
                                int noteCount = notes.size();
                                int notePos = 0;
                                while (notePos < noteCount) {
                                    Object note = notes.get(notePos);
                                    notePos++;
                                    highest = Math.max(highest, ((Note) note).midiPitch(measure.clef));
                                }
                            }
                        }
                        for (NoteChord chord : (List<NoteChord>) measure.graceNotes) {
                            if (!chord.isRest()) {
                                ArrayList notes = chord.notes;
                                int noteCount = notes.size();
                                int notePos = 0;
                                while (notePos < noteCount) {
                                    Object note = notes.get(notePos);
                                    notePos++;
                                    highest = Math.max(highest, ((Note) note).midiPitch(measure.clef));
                                }
                            }
                        }
                    }
                    highestPitch = highest;
                    notesToPlay.addAll(secondSection.notesBetween(selectionFrom != null ? currentSong.chordAtSameTime(sectionIndex, selectionFrom) : null, selectionTo != null ? currentSong.chordAtSameTime(sectionIndex, selectionTo) : null));
                } else {
                    this.songPlayer.setPianoTrack(currentIndex);
                    // Other layouts play only the section at currentIndex, and the clef is
                    // taken from that section's key.
                    notesToPlay.addAll((currentSection = (Staff) currentSong.tracks.get(currentIndex)).notesBetween(selectionFrom, selectionTo));
                    currentClef = currentSection.clef;
                    updateOctaveLabel();
                }
                // Playback is prepared from the start of the section.
                this.songPlayer.preparePlayback();
            } else {
                SongPlayer64 player = this.songPlayer;
                if (!player.libraryLoaded) {
                    player.loadSynth();
                }
                player.stopped = false;
                player.seekTicks = 0;
                if (player.msPerTick > 0) {
                    (player.playbackTimer = new Timer()).schedule(new SongTickTask(player, 1), 1000L, player.msPerTick);
                }
            }
            AppSettings.logEvent("Practice_tempo");
            if (rhythmExercise) {
                AppSettings.logEvent("Practice_tempo_rhythm_exercise");
            }
        }
        if (hasLoop) {
            updateLabelTopMargin();
        }
        // During a count-in the cursor starts at the first note of the first measure, and the beat
        // label sits left of it by its own width plus 9 dp.
        if (countInMeasure == 1) {
            float cursorX = (Float) ((List) this.currentSelection.measureNotePositions.get(0)).get(0) + controlsLayout.getLayoutParams().width + getKeyboardWidth();
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) cursorView.getLayoutParams();
            layoutParams.leftMargin = (int) cursorX;
            ((RelativeLayout.LayoutParams) beatPositionIndicatorText.getLayoutParams()).leftMargin = layoutParams.leftMargin
                    - beatPositionIndicatorText.getLayoutParams().width - (int) (density * 9.0F);
        }
        // For the run, pause and stop are updated with true and play, video and settings with
        // false. The done, tempo and key controls are hidden or disabled.
        setButtonHighlighted(pianoButton, true, true);
        setButtonHighlighted(this.pianoAltButton, true, true);
        setButtonIcon(videoButton, false, com.sc.pianosightfree.R.drawable.icon_video);
        setButtonIcon(playButton2, false, com.sc.pianosightfree.R.drawable.icon_play);
        setButtonIcon(fullscreenButton, false, com.sc.pianosightfree.R.drawable.icon_play);
        setButtonIcon(pauseButton2, true, com.sc.pianosightfree.R.drawable.icon_pause);
        setButtonIcon(quickPauseButton, true, com.sc.pianosightfree.R.drawable.icon_pause);
        setButtonIcon(stopButton3, true, com.sc.pianosightfree.R.drawable.icon_stop);
        setButtonIcon(stopButton2, true, com.sc.pianosightfree.R.drawable.icon_stop);
        setButtonIcon(settingsButton, false, com.sc.pianosightfree.R.drawable.icon_settings);
        tempoButton.setEnabled(false);
        keyButton.setEnabled(false);
        this.btnDone.setVisibility(4);
        tempoButton.setVisibility(4);
        keyButton.setVisibility(4);
        chooseSectionButton.setVisibility(8);
        this.chooseSectionHelpButton.setVisibility(8);
        this.zoomInButton.setVisibility(8);
        zoomOutButton.setVisibility(8);
    }

    public RelativeLayout morePanel;
    public View spacerLayout;
    public RelativeLayout helpContainer;
    public int selectedTrackIndex;
    public int activeNoteIndex;
    public View cursorView2;
    public boolean firstTrackNotSplit;
    public KeySignature currentTone;
    public RelativeLayout headerLayout;
    public LinearLayout fullscreenLayout;
    public ImageButton leftButton;
    public ImageButton rightButton;
    public int adDelay;                   // hand mode picked with the radio buttons: 0, 1 or 2
    public int keyboardType = 2;           // 1 : 7-key, 2 : 14-key, 3: 21-key
    public boolean isTimerRunning;
    public final ArrayList staffViews; // UIMusicStaff
    public final int highlightColor;
    public boolean useFirstStaff;

    /**
     * Closes the video panel, re-enables play and practice, stops the video and drops its
     * controller so the next opening builds a new one.
     */
    public final void closeVideoPlayer() {
        videoPanel.setVisibility(8);
        videoButton.setBackgroundResource(0);
        setButtonIcon(playButton2, true, R.drawable.icon_play);
        setButtonIcon(fullscreenButton, true, R.drawable.icon_play);
        setButtonIcon(pianoButton, true, R.drawable.icon_piano_small);
        setButtonIcon(pianoAltButton, true, R.drawable.icon_piano_small);

        videoView.stopPlayback();
        if (videoController != null) {
            videoController.setVisibility(8);
        }
        videoController = null;
    }

    /**
     * Restores the plain image of each recoloured key and forgets them; the shape follows the
     * key's position in keyViews.
     */
    public final void resetStaffImages() {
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
        // above it in the other cases. With density 2, staff topMargin 100 and staffHeight 10, the
        // single-track case gives 100 + 20 - 54 = 66.
        if (useFirstStaff) {
            UIMusicStaff firstStaff = (UIMusicStaff) staffViews.get(0);
            if (currentSong.tracks.size() == 1) {
                staffXTopMargin = ((RelativeLayout.LayoutParams) firstStaff.getLayoutParams()).topMargin;
                staffXTopMargin += currentSong.layout.staffHeight * density;
                layoutParams.topMargin = (int) (staffXTopMargin - (density * 27));
            } else {
                staffXTopMargin = ((RelativeLayout.LayoutParams) firstStaff.getLayoutParams()).topMargin;
                staffXTopMargin += currentSong.layout.staffHeight * density;
                layoutParams.topMargin = (int) (staffXTopMargin - (density * 8));
            }
        } else {
            // The label follows the first unlocked piano staff in both-hands mode, otherwise the
            // current track.
            UIMusicStaff staffView = (UIMusicStaff) staffViews.get(adDelay == 2 ? currentSong.firstUnlockedPianoStaff() : currentIndex);
            if (adDelay == 2) {
                staffXTopMargin = ((RelativeLayout.LayoutParams) staffView.getLayoutParams()).topMargin;
                staffXTopMargin += currentSong.layout.staffHeight * density;
                layoutParams.topMargin = (int) (staffXTopMargin - (density * 8));
            } else {
                staffXTopMargin = ((RelativeLayout.LayoutParams) staffView.getLayoutParams()).topMargin;
                staffXTopMargin += currentSong.layout.staffHeight * density;
                layoutParams.topMargin = (int) (staffXTopMargin - (density * 27));
            }
        }
        // In displayMode 1 the label sits in the fixed song container below the title, so the
        // title height is added.
        if (displayMode == 1) {
            layoutParams.topMargin += chordText.getLayoutParams().height;
        }
    }

    /**
     * Sets the key signature on each signature view and redraws only those whose key differs.
     */
    public final void applyTone(KeySignature tone) {
        for (int count = 0; count < staffContainer.getChildCount(); ++count) {
            UIMusicStaff staffRenderer = (UIMusicStaff) staffContainer.getChildAt(count);
            if (staffRenderer.getTone() != tone) {
                staffRenderer.setTone(tone);
                staffRenderer.invalidate();
            }
        }
    }

    public final void updateStaffLayoutHeight() {
        int idx = adDelay == 2 ? currentSong.firstUnlockedPianoStaff() : currentIndex;
        RelativeLayout.LayoutParams ll3 = (RelativeLayout.LayoutParams) cursorView.getLayoutParams();
        // During auto play the cursor covers one staff, 40 dp tall, at the followed track's row.
        // With idx 1, staffHeight 60 and density 2 the top margin is 120 and the height 80. Otherwise
        // it spans all tracks from the top.
        if (autoPlayActive) {
            ll3.topMargin = (int) (idx * currentSong.layout.staffHeight * density);
            ll3.height = (int) (40 * density);
        } else {
            ll3.topMargin = 0;
            ll3.height = (int) (currentSong.tracks.size() * currentSong.layout.staffHeight * density);
        }
    }

    /**
     * Reads the practice panel's hand choice into adDelay. A change from the displayed-hand choice
     * adopts it, keeping the layout and rebuilding the mixer and staves with the section cleared.
     * The microphone choice is then read and the track to practise selected: the first unlocked
     * piano staff for right or both hands, the first locked one for left.
     */
    public final void applyKeyboardType() {
        if (handModeContainer.getVisibility() == 0) {
            if (clefRadioOne.isChecked()) {
                adDelay = 0;
            } else if (clefRadioTwo.isChecked()) {
                adDelay = 1;
            } else {
                adDelay = 2;
            }

            if (adDelay != adCount) {
                adCount = adDelay;
                Placement placement = new Placement(currentSong.layout);
                buildMixerLayout();
                currentSong.layout = placement;
                currentSelection.song = currentSong;
                showSelectedPartOnly = false;
                rebuildStaves();
                currentSelection.pendingNote = null;
                currentSelection.focusNote = null;
                resetSectionButton();
                updateStaffLayoutHeight();
            }
        }
        micEnabled = listenToMicroSwitch.isChecked();
        int oldIdx = currentIndex;
        if (adDelay == 2) {
            currentIndex = currentSong.firstUnlockedPianoStaff();
        } else {
            currentIndex = adDelay == 0 ? currentSong.firstUnlockedPianoStaff() : currentSong.firstLockedPianoStaff();
        }
        selectTrack(currentIndex);
        // A different track clears the section, since its ends belong to the old one.
        if (currentIndex != oldIdx) {
            currentSelection.pendingNote = null;
            currentSelection.focusNote = null;
            resetSectionButton();
        }
    }

    /**
     * Scrolls the staves to the section start or the selected note; a paused run leaves the view
     * where it is.
     */
    public final void scrollToCursor() {
        if (finished) {
            return;
        }
        int targetX;
        if (bottomBar.getVisibility() == 0) {
            // With the section bar shown, its left edge less the keyboard offset is lined up with
            // the first measure's first note.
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
            // Example: the note at x 500 with the first note at 40 scrolls to 460; a negative
            // result becomes 0 below.
            UIMusicStaff staffView = currentSelection.findStaffForNote(focusedNote);
            float noteX = staffView != null ? (int) staffView.getNoteX(currentSelection.pendingNote) : 0;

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

    /**
     * Each keyboard-size option highlights itself, lays out 2 octaves here (1 and 3 in the others)
     * and redraws hints already on screen.
     */
    public void loKeyboardType14Pressed(View view) {
        footerLayout2.setBackgroundColor(Color.WHITE);
        keyboard14Option.setBackgroundColor(highlightColor);
        keyboard21Option.setBackgroundColor(Color.WHITE);
        keyboardType = 2;
        layoutKeys(keyboardType);
        if (activeKeyViews.size() > 0) {
            updateTrackViews(activeKeyNotes, activeKeyTimes, hintTimes);
        }
    }

    public void loKeyboardType21Pressed(View view) {
        footerLayout2.setBackgroundColor(Color.WHITE);
        keyboard14Option.setBackgroundColor(Color.WHITE);
        keyboard21Option.setBackgroundColor(highlightColor);
        keyboardType = 3;
        layoutKeys(keyboardType);
        if (activeKeyViews.size() > 0) {
            updateTrackViews(activeKeyNotes, activeKeyTimes, hintTimes);
        }
    }

    public void loKeyboardType7Pressed(View view) {
        footerLayout2.setBackgroundColor(highlightColor);
        keyboard14Option.setBackgroundColor(Color.WHITE);
        keyboard21Option.setBackgroundColor(Color.WHITE);
        keyboardType = 1;
        layoutKeys(keyboardType);
        if (activeKeyViews.size() > 0) {
            updateTrackViews(activeKeyNotes, activeKeyTimes, hintTimes);
        }
    }

    public void loMorePressed(View view) {
        featuresPanel.setVisibility(8);
    }

    public void loPracticePressed(View view) {
        practicePanel.setVisibility(8);
    }

    /**
     * Applies the selected-part choice. Showing only the part keeps copies for restoring, cuts
     * every track and the accompaniment down to the section's bars, and empties the chords outside
     * the section in its first and last bars. Showing the whole song restores the copies and puts
     * the section and indicators back.
     */
    public void loSelectedPartOptionsPressed(View view) {
        AppSettings.logEvent("Selected_part_option_pressed");
        overlayLayout.setVisibility(8);
        if (showSelectedPartOnly != selectedPartOnlyRadio.isChecked()) {
            showSelectedPartOnly = selectedPartOnlyRadio.isChecked();
            if (showSelectedPartOnly) {
                AppSettings.logEvent("Selected_part_show_selected_only");
                // Copies kept so the whole song can be restored later.
                barThird = new Score(currentSong);
                if (currentSong.original != null) {
                    accompanimentCopy = new Score(currentSong.original);
                }

                // Track index of the staff holding the pending note; -1 if none
                int trackIdx = -1;
                final NoteChord pendingNote = currentSelection.pendingNote;
                ArrayList tracks = currentSong.tracks;
                int size = tracks.size();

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
                // The section ends are saved as measure index and position in bar, so they can be
                // found again in the restored song.
                int colStart = currentSong.measureIndexOf(currentSelection.pendingNote),
                        colEnd = currentSong.indexInBar(currentSelection.pendingNote),
                        note2Bar = currentSong.measureIndexOf(currentSelection.focusNote),
                        note2Colon = currentSong.indexInBar(currentSelection.focusNote);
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

                for (int i = 0; i < size2; i++) {
                    Staff staff = (Staff) tracks2.get(i);
                    ArrayList bars = (ArrayList) staff.bars;

                    ArrayList barsToRemove = new ArrayList();

                    // Add bars before the startBarMeasure range
                    if (startBarMeasure > 0) {
                        // The bar count bounds the cut, so a short track does not go past its end.
                        int endIndex = Math.min(startBarMeasure, staff.bars.size());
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
                // The accompaniment is cut to the same bars, without changing notes inside them.
                Score original = song.original;
                if (original != null) {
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
            // The player is dropped and the staves rebuilt for the changed score.
            songPlayer = null;
            currentSelection.song = currentSong;
            rebuildStaves();
            if (!showSelectedPartOnly) {
                positionKeySignaturePanels(activeNoteIndex, cursorTop, firstStaff, secondStaff);
                // The section ends are looked up again in the restored song by track, measure and
                // position.
                currentSelection.pendingNote = currentSong.chordAt(selectedTrackIndex, colStart, colEnd);
                currentSelection.focusNote = currentSong.chordAt(selectedTrackIndex, currentPage, activeMeasure);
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

    /**
     * Recomputes baseNote and names the C at the window's left edge: 24 gives C1 and each 12 up
     * adds one, to C5 for 72, with Do in Vietnamese and Spanish; any other base shows nothing.
     * Example: baseNote 48 shows C3. The label changes on the UI handler only when the text
     * differs.
     */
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
        if (!buttonText.equals(beatLabel.getText())) {
            SongDetailLabelTask labelUpdateTask = new SongDetailLabelTask(this, buttonText, 2);
            uiHandler.post(labelUpdateTask);
        }
    }

    /**
     * Moves the cursor and beat indicator between the scrolling content (displayMode 0) and the
     * fixed song container, and sets the spacer width to 0 or the screen width; in the fixed
     * container the cursor sits below the title.
     */
    public final void arrangeStaffViews() {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) cursorView.getLayoutParams();
        if (displayMode == 0) {
            if (cursorView.getParent() == songContainer) {
                songContainer.removeView(cursorView);
            }
            if (cursorView.getParent() != hiddenContainer) {
                hiddenContainer.addView(cursorView);
                layoutParams.topMargin = 0;
            }
            if (beatPositionIndicatorText.getParent() == songContainer) {
                songContainer.removeView(beatPositionIndicatorText);
            }
            if (beatPositionIndicatorText.getParent() != hiddenContainer) {
                hiddenContainer.addView(beatPositionIndicatorText);
            }
            spacerView.getLayoutParams().width = 0;
        } else {
            if (cursorView.getParent() == hiddenContainer) {
                hiddenContainer.removeView(cursorView);
            }
            if (cursorView.getParent() != songContainer) {
                songContainer.addView(cursorView);
            }
            layoutParams.topMargin = chordText.getLayoutParams().height;

            if (beatPositionIndicatorText.getParent() == hiddenContainer) {
                hiddenContainer.removeView(beatPositionIndicatorText);
            }
            if (beatPositionIndicatorText.getParent() != songContainer) {
                songContainer.addView(beatPositionIndicatorText);
            }
            spacerView.getLayoutParams().width = availableWidth;
        }
        // Hiding and showing the spacer makes it request layout for its new width.
        spacerView.setVisibility(8);
        spacerView.setVisibility(View.VISIBLE);
    }

    /**
     * Set in onCreate to 30 dp, 3 dp and 75 dp in pixels, and remainingWidth to the screen width
     * less the left panel.
     */
    public static int lastKeyIndex;
    public static int pressedKeyCount;
    public static int remainingWidth;
    public static int size75dp;
    public boolean exportFlag;
    /**
     * Keyboard height, equal to bannerHeight; onCreate uses it as the note-name pad's height.
     */
    public int endIndex;
    public BannerAdView adView;
    public ImageButton adCloseButton;
    public int adHeight;

    /**
     * Sizes the video to a fixed step below the available height, at 16:9. Example: a 1920 px
     * screen with no padding at density 3 leaves 1800, which is not above 600 dp (1800), so the
     * step is 400 dp: 1200 px high and 2133 px wide.
     */
    public final void fitVideoToScreen() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int screenHeight = size.y;

        int space = 40;
        float density = AppSettings.appContext.getResources().getDisplayMetrics().density;

        float videoHeight = screenHeight - videoPanel.getPaddingBottom() - (space * density);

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
        float videoWidth = videoHeight * 16 / 9f;
        ViewGroup.LayoutParams lp = videoView.getLayoutParams();
        lp.width = (int) videoWidth;
        lp.height = (int) videoHeight;
    }

    @Override
    public final void onActivityResult(int i, int i2, Intent intent) {
        super.onActivityResult(i, i2, intent);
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
                ScoreHelper.showMessageDialog(this, "Export failed", null);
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
        isTablet = AppSettings.isExtraLargeScreen;
        AppSettings.screenDensity = AppSettings.appContext.getResources().getDisplayMetrics().density;
        density = AppSettings.screenDensity;
        screenDensity = density;
        initViews();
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
        remainingWidth = availableWidth - leftPanel.getLayoutParams().width;
        bottomControls.setVisibility(View.GONE);
        // The seven pad keys share the width, with the remainder given to the end keys. Example:
        // 1080 px gives 154 each with 2 left, so the first and last keys get 155.
        int keyWidth = availableWidth / 7;
        int remainingKeys = availableWidth % 7;
        int pressedKeys = remainingKeys / 2;
        int marginRight = remainingKeys - pressedKeys;
        int currentMarginLeft = 0;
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
            // The banner is set up only on tablets and only when offline use is not allowed; an
            // earlier banner is removed and destroyed first.
            if (isTablet) {
                adContainer.setVisibility(View.VISIBLE);
                adHeight = isTablet ? (int) (90 * density) : (int) (50 * density);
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

                // The adaptive banner size takes the width in dp, and its height comes back in dp
                // and is scaled to pixels.
                int adWidth = (int) (widthPixels / density);

                // Get adaptive ad size and return for setting on the ad view.
                BannerAdSize adSize = BannerAdSize.forWidth(this, adWidth);
                adHeight = (int) (adSize.height * AppSettings.screenDensity);

                adContainer.getLayoutParams().height = adHeight;
                adLabel.getLayoutParams().height = adHeight;

                // The ads library is initialised once per process, recorded in
                // AppSettings.debugLoggingEnabled.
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
        // Any failure to get the scanner leaves it null, which hides the Bluetooth controls below.
        try {
            bleScanner = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().getBluetoothLeScanner();
        } catch (Exception ignored) {
        }
        if (bleScanner == null) {
            findViewById(R.id.tvExternalKeyboardLine2).setVisibility(View.GONE);
            bluetoothConnectButton.setVisibility(View.GONE);
        }
        // When isPaused is set the song is not loaded again; otherwise the loading panel shows,
        // the MIDI controller is pointed at this screen and ScanStopTask kind 1 runs on a new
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
                if (InterstitialAdCache.showAd(this)) {
                    return;
                }
                InterstitialAdCache.loadAd();
            }
            isPaused = false;
        }
    }

    /**
     * Example: level 2 sets spacing 12, staffHeight 180 and quarterNoteSpace 75.
     */
    public final void applyZoomLevel() {
        int zoomLevel = hintCount;
        // Level 0 restores the user's stored settings. Levels 1 to 4 add 2 to spacing, 15 to
        // staffHeight and 5 to quarterNoteSpace per level. Other values leave the layout as it is but still
        // rebuild the staves.
        if (zoomLevel == 0) {
            setSongSpacing(AppSettings.staffSize);
            currentSong.layout.staffHeight = AppSettings.staffHeight;
            currentSong.layout.quarterNoteSpace = AppSettings.quarterNoteSpace;
        } else if (zoomLevel == 1) {
            setSongSpacing(10);
            currentSong.layout.staffHeight = 120 + 45;
            currentSong.layout.quarterNoteSpace = 55 + 15;
        } else if (zoomLevel == 2) {
            setSongSpacing(12);
            currentSong.layout.staffHeight = 120 + 60;
            currentSong.layout.quarterNoteSpace = 55 + 20;
        } else if (zoomLevel == 3) {
            setSongSpacing(14);
            currentSong.layout.staffHeight = 120 + 75;
            currentSong.layout.quarterNoteSpace = 55 + 25;
        } else if (zoomLevel == 4) {
            setSongSpacing(16);
            currentSong.layout.staffHeight = 120 + 90;
            currentSong.layout.quarterNoteSpace = 55 + 30;
        }
        rebuildStaves();
        // Zoom in is hidden at the top level (4) and zoom out at the bottom level (0).
        zoomInButton.setVisibility(hintCount < 4 ? View.VISIBLE : View.INVISIBLE);
        zoomOutButton.setVisibility(hintCount > 0 ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Exports a copy of the current song, so the cuts and settings here do not change the screen.
     * Without a purchase only the first eight bars are kept. Track names are hidden, a fixed
     * composer note is set and quarter-note space is 30. Any failure shows the export-failed
     * message.
     */
    public final void exportPdf(OutputStream output) {
        try {
            Score currentSong2 = new Score(currentSong);
            // On supprime s'il y a lieu les mesures additionnelles
            if (!AppSettings.hasPurchased) {
                currentSong2.keepFirstEightBars();
            }
            currentSong2.extraInfo = "";
            currentSong2.showTrackNames = false;
            currentSong2.composerNote = "Piano eTutor app";
            currentSong2.layout.quarterNoteSpace = 30;
            // The last argument is a reference comparison. It is true only when originalKeySignature is the
            // very object held as the song's key signature.
            SheetPdfExporter pdfExporter = new SheetPdfExporter(currentSong2, exportFlag, output, originalKeySignature == currentSong.keySignature);
            pdfExporter.writePdf();
            AppSettings.logEvent("Exported_to_pdf");
            ScoreHelper.showMessageDialog(this, getString(R.string.export_file_success), null);
        } catch (Exception ignored) {
            ScoreHelper.showMessageDialog(this, "Export failed", null);
        }
    }

    /**
     * Copies the expected notes into keyLabels only with the microphone on; the lock is keyLabels'
     * own monitor, so code reading it under the same lock sees a whole list.
     */
    public final void replaceItems(List list) {
        if (!micEnabled)
            return;
        synchronized (keyLabels) {
            keyLabels.clear();
            keyLabels.addAll(list);
        }
    }

    // Octave shift (0..4) needed so that notes from first to last fit the visible keyboard range.
    public final int computeOctaveShift(int first, int last) {
        if (first < baseNote)
            return Math.max(0, scrollOffset - (baseNote - first + 11) / 12);
        if (last >= baseNote + staffKeyOffset)
            return Math.min(4, scrollOffset + (last - (baseNote + staffKeyOffset - 1) + 11) / 12);
        return scrollOffset;
    }

    /**
     * Creates the player over the selection, passing its two ends in forward order by position in
     * the current track's notes; with no second end the first is passed as it is.
     */
    public final void createSongPlayer() {
        if (currentSelection.focusNote == null)
            songPlayer = currentSong.createPlayer(this, currentSelection.pendingNote, currentSelection.focusNote, currentSelection, autoPlayActive);
        else {
            ArrayList allNotes = ((Staff) currentSong.tracks.get(currentIndex)).allNotes();
            if (allNotes.indexOf(currentSelection.pendingNote) < allNotes.indexOf(currentSelection.focusNote))
                songPlayer = currentSong.createPlayer(this, currentSelection.pendingNote, currentSelection.focusNote, currentSelection, autoPlayActive);
            else
                songPlayer = currentSong.createPlayer(this, currentSelection.focusNote, currentSelection.pendingNote, currentSelection, autoPlayActive);
        }
    }

    /**
     * Returns the MIDI note of the leftmost key. With the full 60-key keyboard the arguments are
     * ignored: 24 when any F-clef note or grace note has a step value below 7, else 36. Smaller
     * keyboards start at 48 for the G clef and 24 otherwise, plus 12 per octave of shift. Example:
     * G clef with shift 1 gives 60.
     */
    public final int computeNoteLimit(Clef clef, int currentLimit) {
        if (staffKeyOffset == 60) {

            for (Staff track : (List<Staff>) currentSong.tracks) {
                for (Measure measure : (List<Measure>) track.bars) {
                    if (measure.clef == Clef.F) {
                        for (NoteChord note : (List<NoteChord>) measure.notes) {
                            for (Note note2 : (List<Note>) note.notes) {
                                if (note2.pitch < 7)
                                    return 24;
                            }
                        }
                        for (NoteChord note : (List<NoteChord>) measure.graceNotes) {
                            for (Note note2 : (List<Note>) note.notes) {
                                if (note2.pitch < 7)
                                    return 24;
                            }
                        }
                    }
                }
            }
            return 36;
        }
        if (clef == Clef.G) {
            return 48 + currentLimit * 12;
        }
        return 24 + currentLimit * 12;
    }
}
