/*
 * Shows a tutorial screen whose labels, grouped as notes and chords, measures, songs and others,
 * all forward touches to one shared MultiTouchHandler. onCreate inflates activity_tutorials, looks
 * up 28 TextViews by id, collects them into four lists and attaches the handler to each. onResume
 * preloads an interstitial ad unless ScoreHelper reports sync enabled, and the done button just
 * finishes the activity.
 */
package com.sc.pianosight;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.sc.pianosightfree.R;

import app.midi.InterstitialAdCache;
import app.midi.ScoreHelper;

import java.util.ArrayList;

import app.ui2.BaseActivity;
import app.ui2.MultiTouchHandler;

public class TutorialsActivity extends BaseActivity {
	
	public TextView notesChordLabel1, notesChordLabel2, notesChordLabel3, notesChordLabel4, notesChordLabel5, notesChordLabel6, notesChordLabel7, notesChordLabel8, notesChordLabel9, notesChordLabel10, notesChordLabel11, notesChordLabel12, notesChordLabel13, notesChordLabel14, notesChordLabel15, notesChordLabel16, notesChordLabel17;
	/**
	 * Raw list of the 17 notes-and-chords labels in id order 1 to 17; because it is untyped, each
	 * element is cast back to TextView when the touch handler is attached.
	 */
	public ArrayList notesChordLabels;
	public TextView measureLabel1, measureLabel2, measureLabel3, measureLabel4;
	public ArrayList measureLabels;
	public TextView songLabel1, songLabel2, songLabel3, songLabel4, songLabel5;
	public ArrayList songLabels;
	public TextView otherLabel1, otherLabel2;
	public ArrayList otherLabels;

	public TutorialsActivity() {
		super(1);
	}
	
	/**
	 * Has the public void (View) shape that a layout onClick attribute needs; it ignores the view
	 * and closes this screen.
	 */
	public void btnDonePressed(View v) {
		finish();
	}

    @Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must come before the findViewById calls below, since they search this layout. An id
		// missing from it yields null, and the listener loops would then throw
		// NullPointerException.
		setContentView(R.layout.activity_tutorials);

		// prepare controls
		notesChordLabel1 = (TextView)findViewById(R.id.lblNotesChords1);
		notesChordLabel2 = (TextView)findViewById(R.id.lblNotesChords2);
		notesChordLabel3 = (TextView)findViewById(R.id.lblNotesChords3);
		notesChordLabel4 = (TextView)findViewById(R.id.lblNotesChords4);
		notesChordLabel5 = (TextView)findViewById(R.id.lblNotesChords5);
		notesChordLabel6 = (TextView)findViewById(R.id.lblNotesChords6);
		notesChordLabel7 = (TextView)findViewById(R.id.lblNotesChords7);
		notesChordLabel8 = (TextView)findViewById(R.id.lblNotesChords8);
		notesChordLabel9 = (TextView)findViewById(R.id.lblNotesChords9);
		notesChordLabel10 = (TextView)findViewById(R.id.lblNotesChords10);
		notesChordLabel11 = (TextView)findViewById(R.id.lblNotesChords11);
		notesChordLabel12 = (TextView)findViewById(R.id.lblNotesChords12);
		notesChordLabel13 = (TextView)findViewById(R.id.lblNotesChords13);
		notesChordLabel14 = (TextView)findViewById(R.id.lblNotesChords14);
		notesChordLabel15 = (TextView)findViewById(R.id.lblNotesChords15);
		notesChordLabel16 = (TextView)findViewById(R.id.lblNotesChords16);
		notesChordLabel17 = (TextView)findViewById(R.id.lblNotesChords17);
		// The order of the add calls sets list order, but the loops below treat every label the
		// same, so order only matters to other code reading these public lists.
		notesChordLabels = new ArrayList();
		notesChordLabels.add(notesChordLabel1);
		notesChordLabels.add(notesChordLabel2);
		notesChordLabels.add(notesChordLabel3);
		notesChordLabels.add(notesChordLabel4);
		notesChordLabels.add(notesChordLabel5);
		notesChordLabels.add(notesChordLabel6);
		notesChordLabels.add(notesChordLabel7);
		notesChordLabels.add(notesChordLabel8);
		notesChordLabels.add(notesChordLabel9);
		notesChordLabels.add(notesChordLabel10);
		notesChordLabels.add(notesChordLabel11);
		notesChordLabels.add(notesChordLabel12);
		notesChordLabels.add(notesChordLabel13);
		notesChordLabels.add(notesChordLabel14);
		notesChordLabels.add(notesChordLabel15);
		notesChordLabels.add(notesChordLabel16);
		notesChordLabels.add(notesChordLabel17);
		
		measureLabel1 = (TextView)findViewById(R.id.lblMeasures1);
		measureLabel2 = (TextView)findViewById(R.id.lblMeasures2);
		measureLabel3 = (TextView)findViewById(R.id.lblMeasures3);
		measureLabel4 = (TextView)findViewById(R.id.lblMeasures4);
		measureLabels = new ArrayList();
		measureLabels.add(measureLabel1);
		measureLabels.add(measureLabel2);
		measureLabels.add(measureLabel3);
		measureLabels.add(measureLabel4);
		
		songLabel1 = (TextView)findViewById(R.id.lblSong1);
		songLabel2 = (TextView)findViewById(R.id.lblSong2);
		songLabel3 = (TextView)findViewById(R.id.lblSong3);
		songLabel4 = (TextView)findViewById(R.id.lblSong4);
		songLabel5 = (TextView)findViewById(R.id.lblSong5);
		songLabels = new ArrayList();
		songLabels.add(songLabel1);
		songLabels.add(songLabel2);
		songLabels.add(songLabel3);
		songLabels.add(songLabel4);
		songLabels.add(songLabel5);
		
		otherLabel1 = (TextView)findViewById(R.id.lblOthers1);
		otherLabel2 = (TextView)findViewById(R.id.lblOthers2);
		otherLabels = new ArrayList();
		otherLabels.add(otherLabel1);
		otherLabels.add(otherLabel2);

		// hook up touch handlers
		MultiTouchHandler touchHandler = new MultiTouchHandler(this, 2);

		// The four loops differ only in their list; the Object-to-TextView cast is needed because
		// the lists are raw.
		for (Object obj : notesChordLabels) {
			TextView lbl = (TextView)obj;
			lbl.setOnTouchListener(touchHandler);
		}
		
		for (Object obj : measureLabels) {
			TextView lbl = (TextView)obj;
			lbl.setOnTouchListener(touchHandler);
		}
		
		for (Object obj : songLabels) {
			TextView lbl = (TextView)obj;
			lbl.setOnTouchListener(touchHandler);
		}
		
		for (Object obj : otherLabels) {
			TextView lbl = (TextView)obj;
			lbl.setOnTouchListener(touchHandler);
		}
	}
	
	@Override
	public final void onResume() {
		super.onResume();

		// The ad is requested only while sync is off. Because this runs in onResume, the request
		// repeats each time the screen returns to the foreground, not only after creation.
		if (!ScoreHelper.isSyncEnabled()) {
			InterstitialAdCache.loadAd();
		}
	}
}
