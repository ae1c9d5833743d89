/*
 * Runs one of eleven UI actions picked by an int kind fixed at construction, each casting the
 * stored target to the type that kind expects. Kind 0 prepares a loaded song on the song detail
 * screen: it picks or builds the score, applies free-version limits, splits accompaniment tracks
 * into a separate score, resets display settings and builds the staves. Kind 1 transposes every
 * score copy the activity holds to a new key. Kinds 4 and 7 run an import or a one-time activation
 * and post the outcome to the activity's Handler. The remaining kinds show message dialogs or
 * change or remove image views.
 */
package app.ui2;

import android.app.AlertDialog;
import android.os.Handler;
import android.view.View;

import app.midi.AppSettings;
import app.midi.ScoreHelper;
import app.midi.StaffLayoutManager;
import app.musicxml.SongLibrary;
import app.notation.KeySignature;
import app.notation.NotationUtil;
import app.notation.RhythmValue;
import app.notation.Score;
import app.notation.Staff;
import app.task2.TaskDispatcher;

import com.sc.pianosight.SongDetailActivity;
import com.sc.pianosight.SongsActivity;
import com.sc.pianosight.UpgradeActivity;
import com.sc.pianosight.UserImportedSongsActivity;
import com.sc.pianosight.WelcomeActivity;
import com.sc.pianosightfree.R;

import java.util.ArrayList;

/**
 * The target and kind must agree: each case casts target to its own type, so a mismatched pair
 * throws ClassCastException when run is called.
 */
public final class DispatchTask implements Runnable {
  public final Object target;
  public final int kind;

  public DispatchTask(Object target, int kind) {
    this.kind = kind;
    this.target = target;
  }

  @Override
  public final void run() {
    // Kinds 0 to 10 have their own case; any other value does nothing.
    switch (this.kind) {
      case 0:
        // Loads the song named by AppSettings.songTitle. The three rhythm exercise names
        // build a generated score in 4/4, 2/4 or 3/4. Any other non-null name is looked up in
        // SongLibrary, and only that path turns autoAdvance off.
        SongDetailActivity songDetailActivity = ((ScanStopTask) this.target)
            .activity;
        songDetailActivity.autoAdvance = true;
        // getString returns the localized resource text, so the exercise titles are matched in the
        // app's current language.
        if (songDetailActivity.getString(R.string.rhythms_practice_exercise_4_4)
            .equals(AppSettings.songTitle)) {
          songDetailActivity.currentSong = NotationUtil
              .createScore(new RhythmValue((byte) 4, (byte) 4));
          songDetailActivity.currentSong.genre = "rhythm";
        } else if (songDetailActivity.getString(R.string.rhythms_practice_exercise_2_4)
            .equals(AppSettings.songTitle)) {
          songDetailActivity.currentSong = NotationUtil
              .createScore(new RhythmValue((byte) 2, (byte) 4));
          songDetailActivity.currentSong.genre = "rhythm";
        } else if (songDetailActivity.getString(R.string.rhythms_practice_exercise_3_4)
            .equals(AppSettings.songTitle)) {
          songDetailActivity.currentSong = NotationUtil
              .createScore(new RhythmValue((byte) 3, (byte) 4));
          songDetailActivity.currentSong.genre = "rhythm";
        } else if (AppSettings.songTitle != null) {
          songDetailActivity.currentSong = SongLibrary.getInstance()
              .findSong(AppSettings.songTitle, AppSettings.songFolderName);
          songDetailActivity.autoAdvance = false;
        }
        // With no song the random exercise dialog shows, and its OK loads the song it generates.
        if (songDetailActivity.currentSong == null) {
          AppSettings.logEvent("Null_song");
          songDetailActivity.findViewById(R.id.loRandomExercise).setVisibility(View.VISIBLE);
        } else {
          // A staffHeight below 90 is treated as settings never having been loaded, so they are
          // reloaded before the layout further down copies staffHeight and quarterNoteSpace from
          // AppSettings.
          if (AppSettings.staffHeight < 90) {
            AppSettings.logEvent("Application_data_not_init");
            AppSettings.loadSettings();
          }
          // The score's comment field is compared with vi and es only to choose which analytics
          // event to log; vi songs with genre vi_c log a separate children's event.
          if ("vi".equals(songDetailActivity.currentSong.comment)) {
            if ("vi_c".equals(songDetailActivity.currentSong.genre)) {
              AppSettings.logEvent("Open_VN_song_children");
            } else {
              AppSettings.logEvent("Open_VN_song");
            }
          } else if ("es".equals(songDetailActivity.currentSong.comment)) {
            AppSettings.logEvent("Open_ES_song");
          }
          // hasSong ends up true only for a user who has not purchased and opens a song outside
          // the three lesson genres. Lesson songs for such users are cut to their first eight bars
          // instead, and purchasers leave it false.
          songDetailActivity.hasSong = false;
          if (!AppSettings.hasPurchased) {
            if ("lesson".equals(songDetailActivity.currentSong.genre)
                || "lesson_bs".equals(songDetailActivity.currentSong.genre)
                || "lesson_adv".equals(songDetailActivity.currentSong.genre)) {
              songDetailActivity.currentSong.keepFirstEightBars();
            } else {
              songDetailActivity.hasSong = true;
            }
            // Every user who has not purchased sees this prompt on each song load; OK uses
            // DismissDialogListener kind 5 and the upgrade button uses DialogClickListener kind 0
            // on this activity.
            final AlertDialog.Builder builder = new AlertDialog.Builder(songDetailActivity);
            builder.setTitle(songDetailActivity.getString(R.string.upgrade_to_full_version));
            builder.setMessage(songDetailActivity.getString(R.string.open_song_limitation));
            builder.setCancelable(true);
            builder.setNegativeButton(songDetailActivity.getString(R.string.question_ok),
                new DismissDialogListener(5));
            builder.setPositiveButton(songDetailActivity.getString(R.string.upgrade_to_full_version),
                new DialogClickListener(songDetailActivity, 0));
            builder.create().show();
          }
          // Read before cleanUpScore runs, so it holds the key exactly as the score was loaded.
          songDetailActivity.originalKeySignature = songDetailActivity.currentSong.keySignature;
          songDetailActivity.currentSong.cleanUpScore();
          // tracks.get(0) needs at least one track. The flag is true when the first track is not
          // split to accompany, and it later decides whether extraInfo is shown.
          songDetailActivity.firstTrackNotSplit =
              !((Staff) songDetailActivity.currentSong.tracks.get(0)).splitToAccompany;
          // Split-to-accompany tracks are split off into a separate score
          final ArrayList<Staff> appendedTracks = new ArrayList<>();
          for (final Object trackItem : songDetailActivity.currentSong.tracks) {
            final Staff track = (Staff) trackItem;
            if (track.splitToAccompany) {
              appendedTracks.add(track);
            }
          }
          // Both copies are taken before removeAll, so altSongData (reset) and mainScore start
          // with every track. Afterwards currentSong keeps only the tracks not split off, and
          // mainScore, stored as original, keeps only the split-off ones.
          if (appendedTracks.size() > 0) {
            final Score mainScore = new Score(songDetailActivity.currentSong);
            songDetailActivity.altSongData = new Score(mainScore);
            // Accidentals are recomputed on each new copy once its track list is settled:
            // altSongData still has every track, and mainScore after its tracks are replaced by
            // the split-off ones.
            Score.updateAllAccidentals(songDetailActivity.altSongData);
            songDetailActivity.currentSong.original = mainScore;
            songDetailActivity.currentSong.tracks.removeAll(appendedTracks);
            mainScore.tracks.clear();
            mainScore.tracks.addAll(appendedTracks);
            Score.updateAllAccidentals(mainScore);
          }
          // barFirst copies currentSong after the split, so it holds only the tracks not split off.
          songDetailActivity.barFirst = new Score(songDetailActivity.currentSong);
          // This replaces the full copy made above with currentSong.original: the split-off score
          // when tracks were split, otherwise whatever original the loaded score already carried,
          // which may be null.
          songDetailActivity.altSongData = songDetailActivity.currentSong.original;
          if (songDetailActivity.altSongData != null) {
            for (final Object trackItem : songDetailActivity.altSongData.tracks) {
              final Staff track = (Staff) trackItem;
              if (track.midiProgram != -1) {
                break;
              }
            }
          }
          // The float cast keeps the division from truncating, which would turn 2/4 into 0.
          // Examples: 4/4 gives 1.0 and 2/4 gives 0.5, both above 0.49, so the fifth beat-divider
          // option stays; 3/8 gives 0.375 and hides it. Compound time relabels it as a dotted
          // quarter when kept, and always hides the seventh option.
          if ((float) songDetailActivity.currentSong
              .timeSignature.numerator
              / songDetailActivity.currentSong
              .timeSignature.denominator > 0.49) {
            if (songDetailActivity.currentSong.isCompoundTime()) {
              songDetailActivity.beatDivider5Radio.setText(R.string.dotted_quarter_note);
              songDetailActivity.beatDivider7Radio.setVisibility(View.GONE);
            }
          } else {
            songDetailActivity.beatDivider5Radio.setVisibility(View.GONE);
            if (songDetailActivity.currentSong.isCompoundTime()) {
              songDetailActivity.beatDivider7Radio.setVisibility(View.GONE);
            }
          }
          // A single track has no second hand to choose, so the hand selector is hidden.
          if (songDetailActivity.currentSong.tracks
              .size() == 1) {
            songDetailActivity.handLayout.setVisibility(View.GONE);
            songDetailActivity.adCount = 0;
          } else {
            songDetailActivity.adCount = 2;
          }
          // These are static AppSettings fields, so the reset values remain after this screen
          // closes and each new song load sets them again.
          AppSettings.metronomeEnabled = false;
          AppSettings.colorCodedNotes = false;
          // Single-track lesson or lesson_bs songs start with CDE note names on the staff and C4D4E4
          // on the keys, or DoReMi and Do4Re4Mi4 when the app language is "vi". Every other song
          // resets both modes to 0.
          if (songDetailActivity.currentSong.tracks
              .size() == 1
              && ("lesson".equals(
              songDetailActivity.currentSong.genre) || "lesson_bs".equals(
              songDetailActivity.currentSong.genre))) {
            if ("vi".equals(songDetailActivity.getString(R.string.app_language))) {
              AppSettings.sheetMusicNoteNameMode = 2;
              AppSettings.pianoKeyNameMode = 4;
            } else {
              AppSettings.sheetMusicNoteNameMode = 1;
              AppSettings.pianoKeyNameMode = 3;
            }
          } else {
            AppSettings.sheetMusicNoteNameMode = 0;
            AppSettings.pianoKeyNameMode = 0;
          }
          AppSettings.beatDividerMode = 0;
          songDetailActivity.currentSong.showTrackNames = false;
          songDetailActivity.currentSong.staffSplitting =
              songDetailActivity.compactMode;
          if (songDetailActivity.isTablet) {
            if (songDetailActivity.currentSong.layout.staffHeight
                < 150.0f) {
              songDetailActivity.currentSong.layout.staffHeight = 150.0f;
            }
          } else if ("lesson".equals(songDetailActivity.currentSong.genre)) {
          } else if ("children".equals(songDetailActivity.currentSong.genre)) {
          }
          // Spacing is set from AppSettings.staffSize first; the score layout then takes its staff
          // height and quarter-note space from AppSettings, so the global settings decide the
          // final sizes.
          songDetailActivity.setSongSpacing(AppSettings.staffSize);
          songDetailActivity.currentSong.layout.staffHeight
              = AppSettings.staffHeight;
          songDetailActivity.currentSong.layout.quarterNoteSpace
              = AppSettings.quarterNoteSpace;
          songDetailActivity.updateOctaveLabel();
          songDetailActivity.layoutKeys(5);
          final Score currentSong = songDetailActivity.currentSong;
          // A new StaffLayoutManager is made on each load and given the prepared score before
          // rebuildStaves runs.
          songDetailActivity.currentSelection = new StaffLayoutManager(songDetailActivity);
          songDetailActivity.currentSelection.song = currentSong;
          songDetailActivity.rebuildStaves();
          // Lesson genres show the version name, with extraInfo appended only when it is non-empty
          // and the first track is not split to accompany. Other genres show the song title.
          if ("lesson".equals(currentSong.genre)
              || "lesson_bs".equals(currentSong.genre) || "lesson_adv".equals(currentSong.genre)) {
            if (currentSong.extraInfo != null && currentSong.extraInfo.length() > 0
                && songDetailActivity.firstTrackNotSplit) {
              final String topText = AppSettings.appVersionName + " ----- " + currentSong.extraInfo;
              songDetailActivity.chordText.setText(topText);
            } else {
              songDetailActivity.chordText
                  .setText(AppSettings.appVersionName);
            }
          } else {
            songDetailActivity.chordText.setText(currentSong.title);
          }
          // The mixer is built last, after the track split has settled which tracks stay in
          // currentSong.
          songDetailActivity.buildMixerLayout();
        }
        // Reached whether or not a song was found, so the loading panel is hidden on both paths.
        songDetailActivity.loadingPanel.setVisibility(View.INVISIBLE);
        break;
      case 1:
        // Transposes to the KeySignature held in dispatcher.primary, on the activity held in
        // dispatcher.secondary. currentSong and barFirst are always transposed and rebuilt;
        // original and altSongData only when non-null, and those two also get their accidentals
        // recomputed.
        TaskDispatcher dispatcher = (TaskDispatcher) target;
        SongDetailActivity songDetailActivity2 = (SongDetailActivity) dispatcher.secondary;
        KeySignature clef = (KeySignature) dispatcher.primary;
        songDetailActivity2.currentSong
            .transposeTo(clef).rebuild();
        songDetailActivity2.barFirst.transposeTo(clef).rebuild();
        if (songDetailActivity2.currentSong.original
            != null) {
          songDetailActivity2.currentSong.original
              .transposeTo(clef).rebuild();
          Score.updateAllAccidentals(songDetailActivity2.currentSong.original);
        }
        if (songDetailActivity2.altSongData
            != null) {
          songDetailActivity2.altSongData.transposeTo(clef).rebuild();
          Score.updateAllAccidentals(songDetailActivity2.altSongData);
        }
        // Only midi_gen scores get chord-region octaves adjusted after transposing, and only
        // currentSong and barFirst.
        if ("midi_gen".equals(songDetailActivity2.currentSong.genre)) {
          songDetailActivity2.currentSong.adjustChordRegionOctaves();
          songDetailActivity2.barFirst.adjustChordRegionOctaves();
        }
        // Staves are redrawn once, after every copy has been transposed.
        songDetailActivity2.rebuildStaves();
        songDetailActivity2.loadingPanel.setVisibility(View.INVISIBLE);
        break;
      case 2:
        // Removes the task's image view from the activity's hiddenContainer.
        ImageUpdateTask imageUpdateTask = (ImageUpdateTask) target;
        imageUpdateTask.activity.hiddenContainer.removeView(imageUpdateTask.imageView);
        break;
      case 3:
        // The visible flag picks w1_ipad; otherwise b1_ipad is shown.
        DelayedImageTask delayedImageTask = (DelayedImageTask) target;
        if (delayedImageTask.visible) {
          delayedImageTask.imageView.setImageResource(R.drawable.w1_ipad);
        } else {
          delayedImageTask.imageView.setImageResource(R.drawable.b1_ipad);
        }
        break;
      case 4:
        // Outcomes reach the screen only through posts to uiHandler. A file name containing
        // activate00_ is used as a one-time activation code rather than imported. Activation posts
        // ActivationResultRunnable2 kind 0, an import posts ResultRunnable kind 7 with
        // importSongs' boolean, and any exception from either path posts ActivationResultRunnable2
        // kind 1.
        final SongsActivity songsActivity = (SongsActivity) this.target;
        final Handler mHandler = songsActivity.uiHandler;
        try {
          if (songsActivity.fileName.contains("activate00_")) {
            ScoreHelper.activateWithOneTimeCode(songsActivity.fileName);
            mHandler.post(new ActivationResultRunnable2(this, 0));
          } else {
            boolean retValue = SongsActivity.importSongs(songsActivity);
            mHandler.post(new ResultRunnable(7, this, retValue));
          }
        } catch (Exception e) {
          mHandler.post(new ActivationResultRunnable2(this, 1));
        }
        break;
      case 5:
        // The activity comes from the dispatcher's primary slot. The title depends only on
        // ScoreHelper.isOfflineAllowed: activated_successfully when true, activation_code_invalid
        // otherwise, and MultiCallbackHandler kind 2 is passed as the dialog callback.
        final UpgradeActivity upgradeActivity = (UpgradeActivity) ((TaskDispatcher) this.target).primary;
        final String title = ScoreHelper.isOfflineAllowed() ? upgradeActivity.getString(
            R.string.activated_successfully) : upgradeActivity.getString(R.string.activation_code_invalid);
        ScoreHelper.showMessageDialog(upgradeActivity, title, new MultiCallbackHandler(this, 2));
        break;
      case 6:
        ((AlertDialog.Builder) this.target).create().show();
        break;
      case 7:
        // Follows the same steps as kind 4 for imported user songs, with two differences: after
        // importFile the ResultRunnable kind 8 is posted only when midiOptionsNeeded is false, and
        // an exception's stack trace is printed before ActivationResultTask kind 1 is posted.
        UserImportedSongsActivity userImportedSongsActivity = (UserImportedSongsActivity) this.target;
        Handler mHandler2 = userImportedSongsActivity.uiHandler;
        try {
          if (userImportedSongsActivity.chosenFileName.contains("activate00_")) {
            ScoreHelper.activateWithOneTimeCode(userImportedSongsActivity.chosenFileName);
            mHandler2.post(new ActivationResultTask(this, 0));
          } else {
            final boolean imported = UserImportedSongsActivity.importFile(userImportedSongsActivity);
            if (!userImportedSongsActivity.midiOptionsNeeded) {
              mHandler2.post(new ResultRunnable(8, this, imported));
            }
          }
        } catch (Exception e2) {
          e2.printStackTrace();
          mHandler2.post(new ActivationResultTask(this, 1));
        }
        break;
      case 8:
        // Hides the waiting layout first, then shows the no_class_found message with no callback.
        final WelcomeBillingListener welcomeBillingListener = (WelcomeBillingListener) this.target;
        welcomeBillingListener.activity.waitingLayout.setVisibility(View.GONE);
        final WelcomeActivity welcomeActivity = welcomeBillingListener.activity;
        final String title2 = welcomeActivity.getString(R.string.no_class_found);
        ScoreHelper.showMessageDialog(welcomeActivity, title2, null);
        break;
      case 9:
        // Same title choice as kind 5, shown on the WelcomeActivity held by the ServerRequestTask,
        // with UiCallbackAdapter kind 4 as the callback.
        final WelcomeActivity welcomeActivity2 = ((ServerRequestTask) this.target).activity;
        final String title3 = ScoreHelper.isOfflineAllowed() ? welcomeActivity2.getString(
            R.string.activated_successfully) : welcomeActivity2.getString(R.string.activation_code_invalid);
        ScoreHelper.showMessageDialog(welcomeActivity2, title3, new UiCallbackAdapter(this, 4));
        break;
      case 10:
        // Shows a fixed message on the ActivationTask's activity, with no callback.
        ScoreHelper.showMessageDialog(((ActivationTask) this.target).activity,
            "Liên kết mã kích hoạt và địa chỉ email Google thành công!", null);
        break;
    }
  }
}
