package com.sc.pianosight;

import app.notation.Clef;
import app.notation.Instrument;
import app.notation.KeySignature;
import app.notation.NotationUtil;
import app.notation.ResultRecord;
import app.notation.Score;
import notation.Track;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import audio.PlaybackSession;
import callback.ActivityCallback;
import com.google.android.gms.internal.measurement.f3_2;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.youtube.player.YouTubePlayerFragment;
import com.sc.pianosight.render.helper.SongPlayer64;
import com.sc.pianosight.render.ui.UIMusicStaff;

import ipc.EmbeddedPlayer;
import ipc.EmbeddedPlayerProxy;

import java.util.ArrayList;

import app.midi2.MidiController;
import sync.SyncClient;
import app.task.BackgroundTask;
import app.ui2.BaseActivity;
import ui.VideoPlayerInitListener;
import util.Analytics;
import util.AppUtils;
import util.InterstitialAds;
import util.PracticeController;
import work.ActivityTask;

public class SongDetailActivity extends BaseActivity {
    public static float density;
    public ImageButton playButton;
    public RelativeLayout tempoPanel;
    public ImageButton videoButton;
    public TextView tempoText;
    public RelativeLayout resultPanel;
    public boolean highlightNotesLocked;
    public ImageButton pianoButton;
    public SeekBar tempoSeekBar;
    public RelativeLayout practicePanel;
    public RelativeLayout tonePanel;
    public Spinner toneSpinner;
    public RelativeLayout soundPanel;
    public ResultRecord resultRecord;
    public boolean isTablet;
    public int songIndex;
    public RelativeLayout optionsPanel;
    public RelativeLayout blockingPanel;
    public Score originalScore;
    public Score accompanimentScore;
    public int layoutWidth;
    public TextView titleText;
    public int layoutHeight;
    public int staffHeight;
    public int firstStaffLeft;
    public int secondStaffLeft;
    public UIMusicStaff firstStaff;
    public View cursorView;
    public UIMusicStaff secondStaff;
    public TextView statusText;
    public Score score;
    public LinearLayout firstKeySignaturePanel;
    public LinearLayout secondKeySignaturePanel;
    public boolean isPaused;
    public KeySignature selectedKeySignature;
    public LinearLayout leftPanel;
    public PracticeController practiceController;
    public RelativeLayout keyHintPanel;
    public SongPlayer64 songPlayer;
    public RelativeLayout rootLayout;
    public LinearLayout keyboardTypeBar;
    public PlaybackSession playbackSession;
    public AppBarLayout appBar;
    public Button keyboardTypeToggleButton;
    public ImageButton toolbarToggleButton;
    public LinearLayout keyboardTypeContainer;
    public LinearLayout compactHeader;
    public LinearLayout bottomControls;
    public RadioButton defaultModeRadio;
    public ImageButton playButtonAlt;
    public ImageButton pianoButtonAlt;
    public RelativeLayout noteMarkerLayer;
    public RelativeLayout keyboardLayout;
    public ImageButton keyboardToggleButton;
    public RelativeLayout listenPanel;
    public RelativeLayout keyboardOptionsPanel;
    public RelativeLayout loadingPanel;
    public RelativeLayout videoPanel;
    public ImageButton practiceButton;
    public YouTubePlayerFragment youTubeFragment;
    public f3_2 youTubePlayer;
    public Button hintsButton;
    public ImageButton menuButton;
    public Button startButton;
    public RelativeLayout quickHelpPanel;
    public boolean firstLaunch = true;
    public int pageIndex = 0;
    public Clef currentClef;
    public boolean isLoaded;
    public boolean openedResultDetail;
    public int practiceMode;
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
    public int keyboardType;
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
        // practiceMode is set first so applyPracticeMode and startPractice both see mode 2.
        practiceMode = 2;
        applyPracticeMode();
        startPractice();
    }

    public void btnQuickHelpPressed(View view) {
        Analytics.logEvent("Open_quick_help");
        // Visibility values: 0 is VISIBLE, 8 is GONE.
        if (quickHelpPanel.getVisibility() == 0) {
            quickHelpPanel.setVisibility(8);
            return;
        }
        quickHelpPanel.setVisibility(0);
    }

    public void btnRandomExerciseOKPressed(View view) {}

    public void btnResultOKPressed(View view) {
        resultPanel.setVisibility(8);
        songPlayer = null;
        if (!AppUtils.isPremium()) {
            int state = Analytics.state;
            // Non-premium users see an interstitial if one is ready; otherwise a load starts so
            // one can be ready later.
            if (!InterstitialAds.show(this)) {
                InterstitialAds.load();
            }
        }
    }

    public void btnSendResultPressed(View view) {
        SyncClient client = SyncClient.getInstance();
        resultRecord = new ResultRecord();
        resultRecord.timestamp = System.currentTimeMillis();
        ResultRecord record = resultRecord;
        record.userId = client.userId;
        Score current = score;
        // The record carries the key and tempo of score as currently set, not those of
        // originalScore.
        record.keySignature = current.keySignature;
        record.tempo = current.tempo;
        record.score = finalScore;
        // A zero score is refused with a message before the loading panel or any thread starts.
        if (record.score == 0) {
            AppUtils.showMessage(this, "Score is 0", null);
            return;
        }
        loadingPanel.setVisibility(0);
        ResultRecord toSend = resultRecord;
        ActivityCallback callback = new ActivityCallback(this, 25);
        new Thread(new BackgroundTask(client, toSend, callback, 2, false)).start();
    }

    public void btnShowHideKeyboardPressed(View view) {
        boolean wasShown = keyboardShown;
        keyboardShown = !wasShown;
        keyboardLayout.setVisibility(!wasShown ? 0 : 8);
        if (keyboardShown) {
            // While the keyboard is shown: options are hidden only during keyboard practice that
            // is not playing; the type bar needs keyboard practice outside mode 0; the key hint
            // panel needs mode 2 with hints on; the note markers need keyboard practice.
            keyboardOptionsPanel.setVisibility(keyboardPracticeActive && !isPlaying ? 8 : 0);
            keyboardTypeBar.setVisibility(keyboardPracticeActive && practiceMode != 0 ? 0 : 8);
            keyHintPanel.setVisibility(practiceMode == 2 && hintsShown ? 0 : 8);
            noteMarkerLayer.setVisibility(!keyboardPracticeActive ? 8 : 0);
        } else {
            // Hiding the keyboard always hides all four of its side panels.
            keyboardOptionsPanel.setVisibility(8);
            keyboardTypeBar.setVisibility(8);
            keyHintPanel.setVisibility(8);
            noteMarkerLayer.setVisibility(8);
        }
        keyboardToggleButton.setImageResource(keyboardShown ? com.sc.pianosightfree.R.drawable.icon_expand
                : com.sc.pianosightfree.R.drawable.icon_collapse);
    }

    public void btnShowHideKeyboardTypeContainerPressed(View view) {
        boolean wasShown = keyboardTypeContainerShown;
        keyboardTypeContainerShown = !wasShown;
        keyboardTypeToggleButton.setText(!wasShown ? ">>" : "<<");
        keyboardTypeContainer.setVisibility(keyboardTypeContainerShown ? 0 : 8);
    }

    public void btnShowHideToolbarPressed(View view) {
        boolean wasShown = toolbarShown;
        toolbarShown = !wasShown;
        appBar.setVisibility(!wasShown ? 0 : 8);
        // The title goes INVISIBLE (4), not GONE (8), so it keeps its space; the compact header
        // stands in while the toolbar is hidden.
        titleText.setVisibility(toolbarShown ? 0 : 4);
        compactHeader.setVisibility(!toolbarShown ? 0 : 8);
        toolbarToggleButton.setImageResource(toolbarShown ? com.sc.pianosightfree.R.drawable.icon_collapse
                : com.sc.pianosightfree.R.drawable.icon_expand);
    }

    public void btnShowHintsPressed(View view) {
        int showHintsText = com.sc.pianosightfree.R.string.show_hints;
        // In key hint mode the button toggles keyHintsShown and the key hint panel only, leaving
        // hintsShown and highlighting untouched.
        if (keyHintMode) {
            boolean wasShown = keyHintsShown;
            keyHintsShown = !wasShown;
            hintsButton.setText(getString(!wasShown ? com.sc.pianosightfree.R.string.hide_hints : showHintsText));
            keyHintPanel.setVisibility(!keyHintsShown ? 8 : 0);
            return;
        }
        boolean wasShown = hintsShown;
        hintsShown = !wasShown;
        hintsButton.setText(getString(!wasShown ? com.sc.pianosightfree.R.string.hide_hints : showHintsText));
        boolean shown = hintsShown;
        // Turning hints on always turns highlighting on; turning them off leaves it on while
        // highlightNotesLocked is set.
        if (shown) {
            highlightNotes = true;
        } else if (!highlightNotesLocked) {
            highlightNotes = false;
        }
        // Mode 2 hands both on and off to showTempoHints; other modes draw markers for held keys
        // or clear them and redraw.
        if (practiceMode == 2) {
            showTempoHints(shown);
            return;
        }
        if (shown) {
            showKeyHints(heldNotes, heldNoteTimes, heldNoteViews);
            return;
        }
        noteMarkerLayer.removeAllViews();
        markerNotes.clear();
        markerViews.clear();
        redrawStaves();
    }

    public void btnSimpleChordModeHelpPressed(View view) {
        openHelpPage(isTablet ? "Simple_chord_mode_tablet.html" : "Simple_chord_mode.html");
    }

    public void btnSimpleOctaveModeHelpPressed(View view) {
        openHelpPage(isTablet ? "Simple_octave_mode_tablet.html" : "Simple_octave_mode.html");
    }

    public void btnSoundPressed(View view) {
        // Ignored while the blocking panel is visible. Toggling this panel also closes the tone,
        // tempo, practice and options panels, so at most one is open.
        if (blockingPanel.getVisibility() == 0) {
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
        blockingPanel.setVisibility(8);
        optionsPanel.setVisibility(8);
    }

    public void btnStartPracticingPressed(View view) {
        practicePanel.setVisibility(8);
        if (!AppUtils.isPremium()) {
            int state = Analytics.state;
            // When an interstitial is shown, the handler returns here with the practice panel
            // already hidden, and none of the setup below runs on this press. Otherwise a new ad
            // load starts.
            if (InterstitialAds.show(this)) {
                return;
            }
            InterstitialAds.load();
        }
        // Mode 0 is listening only, so key input is off and the listen panel takes the keyboard's
        // place.
        practiceController.setInputEnabled(practiceMode != 0);
        if (practiceMode == 0) {
            listenPanel.setVisibility(0);
            keyboardLayout.setVisibility(8);
            practiceButton.setVisibility(8);
        } else {
            listenPanel.setVisibility(8);
            keyboardLayout.setVisibility(0);
            // Types 1, 2 and 3 run the 7, 14 and 21 key handlers; any other value below 5 only
            // shows the bar. From 5 up the bar is hidden and type 5 is applied.
            if (keyboardType < 5) {
                keyboardTypeBar.setVisibility(0);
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
                keyboardTypeBar.setVisibility(8);
                selectKeyboardType(5);
            }
            practiceButton.setVisibility(0);
            refreshKeyboard();
        }
        keyboardOptionsPanel.setVisibility(8);
        // The early returns only end the title checks; each exercise logs one event.
        if ("lesson_bs".equals(score.category)) {
            if ("Lesson 2 - Exercise 1".equals(score.title)) {
                Analytics.logEvent("Practice_l2_e1");
                return;
            }
            if ("Lesson 2 - Exercise 2".equals(score.title)) {
                Analytics.logEvent("Practice_l2_e2");
                return;
            }
            if ("Lesson 2 - Exercise 3".equals(score.title)) {
                Analytics.logEvent("Practice_l2_e3");
            }
        }
    }

    public void btnStopPressed(View view) {
        // Stopping lets the screen turn off again, ends and drops the player and any playback
        // session, and clears the practice flags.
        rootLayout.setKeepScreenOn(false);
        SongPlayer64 player = songPlayer;
        if (player != null) {
            player.stop();
        }
        songPlayer = null;
        statusText.setVisibility(8);
        cursorView.setVisibility(8);
        statusText.setVisibility(8);
        if (keyboardShown) {
            keyboardOptionsPanel.setVisibility(0);
        }
        showTempoHints(false);
        hintsButton.setVisibility(8);
        restoreControls();
        isPlaying = false;
        PlaybackSession session = playbackSession;
        if (session != null) {
            session.stop();
            playbackSession = null;
        }
        noteMarkerLayer.removeAllViews();
        markerNotes.clear();
        markerViews.clear();
        // Held keys are released here, before keyboardPracticeActive is cleared below, because
        // this check reads it.
        if (keyboardPracticeActive && practiceMode == 1) {
            ArrayList notes = heldNotes;
            if (notes.size() > 0) {
                int channel = usesSecondChannel() ? 1 : 0;
                int size = notes.size();
                int index = 0;
                // Release every key that is still held down
                while (index < size) {
                    Object o = notes.get(index);
                    index++;
                    int note = (Integer) o;
                    // Each message is a note-off (last argument false) at velocity 32.
                    MidiController.getInstance().sendNote((byte) channel, (byte) note, (byte) 32, false);
                }
                // The times list is emptied together with the notes, so neither keeps entries the
                // other has lost.
                notes.clear();
                heldNoteTimes.clear();
            }
        }
        keyHintMode = false;
        keyboardPracticeActive = false;
        resetStaffViews();
        applyKeySignature(score.keySignature);
        listenPanel.setVisibility(8);
        keyboardLayout.setVisibility(0);
    }

    public void btnTempoPressed(View view) {
        if (tempoPanel.getVisibility() == 0) {
            tempoPanel.setVisibility(8);
        } else {
            tempoPanel.setVisibility(0);
            tempoText.setText("Tempo: " + (int) score.tempo);
            // The seek bar is offset by 30: tempo 30 is progress 0, tempo 120 is progress 90.
            tempoSeekBar.setProgress(score.tempo - 30);
        }
        tonePanel.setVisibility(8);
        practicePanel.setVisibility(8);
        soundPanel.setVisibility(8);
        blockingPanel.setVisibility(8);
        optionsPanel.setVisibility(8);
    }

    public void btnToneDialogOKPressed(View view) {
        tonePanel.setVisibility(8);
        int selectedItemPosition = toneSpinner.getSelectedItemPosition();
        // The spinner position indexes NotationUtil.keySignatures directly, so the spinner entries
        // must be in the same order as that array.
        KeySignature keySignature = NotationUtil.keySignatures[selectedItemPosition];
        // Picking the current key does nothing; any other key is handled on a new thread while the
        // loading panel is shown.
        if (keySignature != score.keySignature) {
            loadingPanel.setVisibility(0);
            new Thread(new ActivityTask(this, keySignature, 13, false)).start();
        }
    }

    public void btnTonePressed(View view) {
        if (tonePanel.getVisibility() == 0) {
            tonePanel.setVisibility(8);
        } else {
            tonePanel.setVisibility(0);
            // Preselects the current key; relies on the same ordering of spinner entries and
            // NotationUtil.keySignatures.
            int position = NotationUtil.indexOf(score.keySignature);
            toneSpinner.setSelection(position);
        }
        tempoPanel.setVisibility(8);
        practicePanel.setVisibility(8);
        soundPanel.setVisibility(8);
        blockingPanel.setVisibility(8);
        optionsPanel.setVisibility(8);
    }

    public void btnVideoPlayerOKPressed(View view) {
        appBar.setVisibility(0);
        closeVideoPanel();
    }

    public void btnVideoPressed(View view) {
        if (videoPanel.getVisibility() == 0) {
            closeVideoPanel();
            return;
        }
        videoPanel.setVisibility(0);
        // Opening the video marks the video button active and gives the play and piano buttons
        // their idle look.
        setButtonHighlighted(videoButton, true, true);
        setButtonIcon(playButton, false, com.sc.pianosightfree.R.drawable.icon_play);
        setButtonIcon(playButtonAlt, false, com.sc.pianosightfree.R.drawable.icon_play);
        setButtonIcon(pianoButton, false, com.sc.pianosightfree.R.drawable.icon_piano_small);
        setButtonIcon(pianoButtonAlt, false, com.sc.pianosightfree.R.drawable.icon_piano_small);
        f3_2 player = youTubePlayer;
        // The first open creates the player through the fragment; later opens go straight to the
        // existing player.
        if (player == null) {
            if ((youTubeFragment = (YouTubePlayerFragment) getFragmentManager()
                    .findFragmentById(com.sc.pianosightfree.R.id.youtubeFragment)) != null) {
                // The developer key is split over three string resources
                String developerKey = getString(com.sc.pianosightfree.R.string.key_p1)
                        + getString(com.sc.pianosightfree.R.string.key_p2)
                        + getString(com.sc.pianosightfree.R.string.key_p3);
                YouTubePlayerFragment fragment = youTubeFragment;
                VideoPlayerInitListener listener = new VideoPlayerInitListener(this);
                // An empty key stops with an exception before the fragment is touched.
                if (TextUtils.isEmpty(developerKey)) {
                    throw new IllegalArgumentException("Developer key cannot be null or empty");
                }
                fragment.n = developerKey;
                fragment.o = listener;
                fragment.a();
            }
        } else {
            try {
                EmbeddedPlayerProxy proxy = (EmbeddedPlayerProxy) (EmbeddedPlayer) player.m;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // Direct binder call (transaction 8) to the already created embedded player
                    data.writeInterfaceToken("com.google.android.youtube.player.internal.IEmbeddedPlayer");
                    proxy.remote.transact(8, data, reply, 0);
                    // Rethrows on this thread any exception the remote side reported.
                    reply.readException();
                } finally {
                    // Both parcels are recycled even when the call throws.
                    reply.recycle();
                    data.recycle();
                }
            } catch (RemoteException e) {
                // A failed binder call becomes an unchecked exception, so the click handler does
                // not declare RemoteException.
                throw new androidx.fragment.app.q_2(e);
            }
        }
        Analytics.logEvent("Watch_song_video");
        if ("lesson_bs".equals(score.category)) {
            if ("Lesson 2 - Exercise 1".equals(score.title)) {
                Analytics.logEvent("Watch_song_video_l2_e1");
                return;
            }
            if ("Lesson 2 - Exercise 2".equals(score.title)) {
                Analytics.logEvent("Watch_song_video_l2_e2");
                return;
            }
            if ("Lesson 2 - Exercise 3".equals(score.title)) {
                Analytics.logEvent("Watch_song_video_l2_e3");
            }
        }
    }

    public void btnViewDetailedResultPressed(View view) {
        resultPanel.setVisibility(8);
        songPlayer = null;
        openedResultDetail = true;
        startActivity(new Intent(this, ResultDetailActivity.class));
    }

    public void btnWatchOnYoutubePressed(View view) {
        Analytics.logEvent("Watch_video_on_youtube");
        Intent appIntent = new Intent("android.intent.action.VIEW", Uri.parse("vnd.youtube:" + score.videoId));
        Intent webIntent = new Intent("android.intent.action.VIEW", Uri.parse("http://www.youtube.com/watch?v=" + score.videoId));
        try {
            // The YouTube app is tried first; if nothing handles vnd.youtube, startActivity throws
            // and the web page opens instead.
            startActivity(appIntent);
        } catch (ActivityNotFoundException e) {
            startActivity(webIntent);
        }
    }

    public void btnZoomInPressed(View view) {
        zoomLevel++;
        applyZoom();
    }

    public void btnZoomOutPressed(View view) {
        zoomLevel--;
        applyZoom();
    }

    public final void positionKeySignaturePanels(int firstLeft, int secondLeft, UIMusicStaff staff, UIMusicStaff staff1) {
        firstStaffLeft = firstLeft;
        secondStaffLeft = secondLeft;
        firstStaff = staff;
        secondStaff = staff1;
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) firstKeySignaturePanel.getLayoutParams();
        // The panel sits right of the left panel at the staff's x offset and shares the staff's
        // top margin.
        layoutParams.leftMargin = firstLeft + leftPanel.getLayoutParams().width;
        layoutParams.topMargin = ((RelativeLayout.LayoutParams) staff.getLayoutParams()).topMargin;
        // Hide and show again to force a relayout
        firstKeySignaturePanel.setVisibility(8);
        firstKeySignaturePanel.setVisibility(0);
        RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams) secondKeySignaturePanel.getLayoutParams();
        // The second panel sits 12 dp further left, e.g. 24 px at density 2.0.
        layoutParams1.leftMargin = secondLeft + leftPanel.getLayoutParams().width - (int) (density * 12.0F);
        layoutParams1.topMargin = ((RelativeLayout.LayoutParams) staff1.getLayoutParams()).topMargin;
        // Same hide-and-show relayout as for the first panel.
        secondKeySignaturePanel.setVisibility(8);
        secondKeySignaturePanel.setVisibility(0);
    }

    /**
     * Rebuilds score from a fresh copy of originalScore, so it can run again after handMode
     * changes without earlier removals piling up. handMode 0 practices the right-hand track, 1 the
     * left-hand track, any other value no single hand.
     */
    public final void prepareScore() {
        Score copy = new Score(originalScore);
        score = copy;
        int hand = handMode;
        int trackIndex;
        if (hand == 0) {
            trackIndex = copy.rightHandTrackIndex();
        } else if (hand == 1) {
            trackIndex = copy.leftHandTrackIndex();
        } else {
            trackIndex = -1;
        }
        // A hand lookup that returns -1 takes the same path as practicing no single hand.
        if (trackIndex != -1) {
            Track practiceTrack = (Track) score.tracks.get(trackIndex);
            // The practiced track is taken out of score and does not play by itself; the user
            // supplies those notes.
            practiceTrack.autoPlay = false;
            score.tracks.remove(practiceTrack);
            ArrayList tracks = score.tracks;
            int size = tracks.size();
            int index = 0;
            while (index < size) {
                Object o = tracks.get(index);
                index++;
                Track track = (Track) o;
                // Remaining piano tracks are muted too, so only non-piano parts in score play
                // automatically.
                if (track.instrument == Instrument.PIANO) {
                    track.autoPlay = false;
                }
            }
            // Accompaniment: the practiced track plus copies of the accompaniment tracks
            Score accompanimentSource = new Score(score);
            // The practiced track goes in as the same object, not a copy, with autoPlay already
            // false.
            accompanimentSource.tracks.clear();
            accompanimentSource.tracks.add(practiceTrack);
            Score extra = accompanimentScore;
            if (extra != null) {
                ArrayList extraTracks = extra.tracks;
                int extraSize = extraTracks.size();
                int extraIndex = 0;
                while (extraIndex < extraSize) {
                    Object o = extraTracks.get(extraIndex);
                    extraIndex++;
                    Track track = (Track) o;
                    // Copied so this score does not share Track objects with accompanimentScore.
                    Track trackCopy = new Track(track);
                    accompanimentSource.tracks.add(trackCopy);
                }
            }
            Score.prepare(accompanimentSource);
            Score accompaniment = accompanimentSource.createAccompaniment();
            score.accompaniment = accompaniment;
            return;
        }
        // Without a practiced hand, score keeps all its tracks and accompanimentScore is attached
        // as is, not copied.
        Score extra = accompanimentScore;
        if (extra != null) {
            score.accompaniment = extra;
        }
    }
}
