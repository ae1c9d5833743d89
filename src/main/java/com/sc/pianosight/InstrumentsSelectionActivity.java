/*
 * Lets the user pick which of the export song's tracks to keep. It reads the song and any earlier
 * choice from ExportActivity.instance, so it only works while that activity exists. onCreate adds
 * one switch and one instrument-name label per track from unlockedStaves into the grid.
 * btnDonePressed pairs the switches with the tracks by index and stores the checked tracks in
 * ExportActivity.instrumentSelection, which btnDonePressed in ExportActivity applies later.
 */
package com.sc.pianosight;

import app.midi.AppSettings;
import app.midi.ScoreHelper;
import app.notation.InstrumentTables;
import app.notation.Score;
import app.notation.Staff;
import app.ui2.BaseActivity;

import android.os.Bundle;
import android.view.View;
import android.widget.GridLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.sc.pianosightfree.R;

import tracks.TrackSelection;

import java.util.ArrayList;
import java.util.Iterator;

public class InstrumentsSelectionActivity extends BaseActivity {
    public Score song;
    public GridLayout trackContainer;
    public ArrayList<Switch> trackSwitches;

    public InstrumentsSelectionActivity() {
        super(1);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instruments_selection);
        // getClass() throws NullPointerException right away if no ExportActivity is registered.
        ExportActivity.instance.getClass();
        this.song = ExportActivity.instance.song;
        this.trackContainer = (GridLayout) findViewById(R.id.loContainer);
        this.trackSwitches = new ArrayList<>();
        // One switch and one instrument label per track.
        Iterator<Staff> it = this.song.unlockedStaves().iterator();
        while (it.hasNext()) {
            Staff track = it.next();
            Switch s = new Switch(this);
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            // The width is 60 density-independent units turned into pixels, for example 120 px at
            // a density of 2.0; -2 is WRAP_CONTENT.
            params.width = (int) (AppSettings.screenDensity * 60.0f);
            params.height = -2;
            this.trackContainer.addView(s, params);
            this.trackSwitches.add(s);
            TrackSelection selection = ExportActivity.instance.instrumentSelection;
            if (selection != null) {
                // A switch starts checked only if its track is in the earlier selection; with no
                // earlier selection, every switch starts checked.
                s.setChecked(selection.tracks.indexOf(track) != -1);
            } else {
                s.setChecked(true);
            }
            TextView t = new TextView(this);
            GridLayout.LayoutParams labelParams = new GridLayout.LayoutParams();
            // -1 is MATCH_PARENT, so the label fills the rest of the grid row.
            labelParams.width = -1;
            labelParams.height = -2;
            t.setText(InstrumentTables.nameOfInstrument(track.instrument));
            this.trackContainer.addView(t, labelParams);
        }
    }

    public void btnDonePressed(View view) {
        ArrayList<Staff> tracks = new ArrayList<>();
        ArrayList<Staff> unflaggedTracks = this.song.unlockedStaves();
        // Switches pair with tracks by index, so unlockedStaves must return the same order as in
        // onCreate.
        for (int i = 0; i < unflaggedTracks.size(); i++) {
            if (this.trackSwitches.get(i).isChecked()) {
                tracks.add(unflaggedTracks.get(i));
            }
        }
        // Keeping no track is refused with a dialog, and the screen stays open.
        if (tracks.isEmpty()) {
            ScoreHelper.showMessageDialog(this, getString(R.string.you_have_to_select_one_track), null);
            return;
        }
        ExportActivity activity = ExportActivity.instance;
        TrackSelection trackSelection = activity.instrumentSelection;
        // An existing selection object is updated in place, so ExportActivity sees the new list
        // through the same object.
        if (trackSelection != null) {
            trackSelection.tracks = tracks;
        } else {
            TrackSelection newSelection = new TrackSelection();
            newSelection.tracks = tracks;
            activity.instrumentSelection = newSelection;
        }
        finish();
    }

    public void btnCancelPressed(View view) {
        finish();
    }
}
