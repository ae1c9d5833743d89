/*
 * Shows the result of a practice run. The note counts come from lists on
 * SongDetailActivity.activeInstance, and the staff is redrawn through a new StaffLayoutManager.
 * onResume rebuilds everything on each resume and does nothing if no SongDetailActivity instance
 * is active. labelBaseText caches each label's layout text so counts are not appended twice.
 * addNewMusicStaff stacks UIMusicStaff views down tracksContainer, using arrayListTouchables both
 * to track them and to compute each new staff's offset.
 */
package com.sc.pianosight;

import app.notation.Score;

import android.os.Bundle;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sc.pianosightfree.R;

import app.midi.AppSettings;
import app.midi.StaffLayoutManager;

import com.sc.pianosight.render.ui.UIMusicStaff;

import java.util.ArrayList;
import java.util.HashMap;

import app.ui2.BaseActivity;

import app.midi2.MidiController;

public class ResultDetailActivity extends BaseActivity {

    public TextView numNotesNeeded, numNotesMissed;
    public TextView numNotesPlayedSooner, numNotesPlayedLater;
    public TextView numNotesReleasedSooner, numNotesReleasedLater;

    public LinearLayout instrumentNamesLayout;
    public RelativeLayout tracksContainer;

    public Score trackView;

    public StaffLayoutManager resultPresenter;

    /**
     * Holds every staff added by addNewMusicStaff, in order. Its size gives the vertical slot for
     * the next staff.
     */
    public final ArrayList<View> arrayListTouchables = new ArrayList<View>();

    /**
     * Maps each count label to its original layout text, captured the first time labelBaseText
     * sees it.
     */
    private final HashMap<TextView, CharSequence> labelBaseTexts = new HashMap<TextView, CharSequence>();

    public ResultDetailActivity() {
        super(0);
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setContentView(R.layout.activity_result_detail);

        numNotesNeeded = (TextView)findViewById(R.id.lblNumOfNotesNeededToPlay);
        numNotesMissed = (TextView)findViewById(R.id.lblNumOfNotesMissed);
        numNotesPlayedSooner = (TextView)findViewById(R.id.lblNumOfNotesPlayedSooner);
        numNotesPlayedLater = (TextView)findViewById(R.id.lblNumOfNotesPlayedLater);
        numNotesReleasedSooner = (TextView)findViewById(R.id.lblNumOfNotesReleasedSooner);
        numNotesReleasedLater = (TextView)findViewById(R.id.lblNumOfNotesReleasedLater);

        ScrollView scrollView = (ScrollView)findViewById(R.id.scrollView);

        HorizontalScrollView horizontalScrollView = (HorizontalScrollView)findViewById(R.id.horizontalScrollView);

        instrumentNamesLayout = (LinearLayout)findViewById(R.id.loInstrumentNamesAndBraces);
        tracksContainer = (RelativeLayout)findViewById(R.id.loTracksContainer);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Without an active SongDetailActivity there is no data, so the labels keep their layout
        // text and no staff is built.
        if (SongDetailActivity.activeInstance == null)
            return;

        trackView = SongDetailActivity.activeInstance.currentSong;

        ArrayList exerciseNotes = SongDetailActivity.activeInstance.exerciseNotes;
        ArrayList missedNotes = SongDetailActivity.activeInstance.chordNotes;
        // Each label takes its count from one named list on SongDetailActivity: played-sooner from
        // lateNotes, played-later from earlyNotes, released-sooner from bottomStaffNotes and
        // released-later from lessonItems.
        ArrayList earlyNotes = SongDetailActivity.activeInstance.lateNotes;
        ArrayList lateNotes = SongDetailActivity.activeInstance.earlyNotes;
        ArrayList prematureReleaseNotes = SongDetailActivity.activeInstance.bottomStaffNotes;
        ArrayList lateReleaseNotes = SongDetailActivity.activeInstance.lessonItems;

        // Each count is appended to the label's original layout text, so every later resume
        // replaces the earlier count.
        numNotesNeeded.setText(labelBaseText(numNotesNeeded) + " " + String.valueOf(exerciseNotes.size()));
        numNotesMissed.setText(labelBaseText(numNotesMissed) + " " + String.valueOf(missedNotes.size()));
        numNotesPlayedSooner.setText(labelBaseText(numNotesPlayedSooner) + " " + String.valueOf(earlyNotes.size()));
        numNotesPlayedLater.setText(labelBaseText(numNotesPlayedLater) + " " + String.valueOf(lateNotes.size()));
        // Release timing counts appear only when MidiController lists at least one device;
        // otherwise the label gets the not-connected message instead of a number.
        numNotesReleasedSooner.setText(labelBaseText(numNotesReleasedSooner) +
                (MidiController.getInstance().devices.size() > 0 ?
                        (" " + String.valueOf(prematureReleaseNotes.size())) :
                        (" " + getString(R.string.only_supported_when_connected_to_piano))
                ));
        numNotesReleasedLater.setText(labelBaseText(numNotesReleasedLater) +
                (MidiController.getInstance().devices.size() > 0 ?
                        (" " + String.valueOf(lateReleaseNotes.size())) :
                        (" " + getString(R.string.only_supported_when_connected_to_piano))
                ));

        // A new manager is built on each resume and points at the current song before
        // rebuildLayout runs.
        resultPresenter = new StaffLayoutManager(this);
        resultPresenter.song = trackView;
        resultPresenter.rebuildLayout();
    }

    public void btnOKPressed(View view) {
        finish();
    }

    /**
     * Stores the label's text on first use and then always returns that stored text. For example,
     * "Missed:" becomes "Missed: 3" and later "Missed: 5", not "Missed: 3 5".
     */
    private CharSequence labelBaseText(TextView label) {
        if (!labelBaseTexts.containsKey(label))
            labelBaseTexts.put(label, label.getText());
        return labelBaseTexts.get(label);
    }

    /**
     * A staff view below the others for SongRenderer (the Song form of StaffLayoutManager), made
     * as StaffLayoutManager.rebuildLayout makes one.
     */
    public UIMusicStaff addNewMusicStaff(boolean firstStaff) {
        UIMusicStaff musicStaff = new UIMusicStaff(AppSettings.appContext);
        musicStaff.setSong(trackView);
        // Converts the song layout's staff height to pixels with the screen density, e.g. 60 × 2.0
        // = 120 px.
        int itemHeight = (int) (trackView.layout.staffHeight * AppSettings.screenDensity);
        RelativeLayout.LayoutParams staffParams = new RelativeLayout.LayoutParams(0, itemHeight);
        // Places the staff below those already added: with two staffs present and 120 px height,
        // the top margin is 240 px.
        staffParams.topMargin = itemHeight * arrayListTouchables.size();
        tracksContainer.addView(musicStaff, staffParams);
        // The staff is added to the list after its margin is computed, so the next call gets the
        // next slot.
        arrayListTouchables.add(musicStaff);
        return musicStaff;
    }
}
